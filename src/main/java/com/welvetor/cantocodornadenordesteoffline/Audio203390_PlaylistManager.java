/*
 * Runs playlist jobs on an IntentService worker: a LOAD intent reads a saved playlist file and
 * rejects it if it is older than a maximum age, EXPAND builds a larger playlist from four
 * string-array resources around the current one, and SAVE writes the current playlist to a file. A
 * loaded or expanded playlist is kept in a static field that other classes read through
 * getCurrentPlaylist, and each job's outcome goes out as a broadcast intent. Each status change is
 * also committed to private shared preferences, so the static isLoading, isExpanding and
 * isSavingOrExpanding checks can read it from any context without a service reference. CANCEL is
 * caught in onStartCommand on the main thread, because it must act while the worker is busy with
 * an earlier intent.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.welvetor.cantocodornadenordesteoffline.Playlist.PlaylistExpander;
import com.welvetor.cantocodornadenordesteoffline.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203390_PlaylistManager
extends IntentService
{
    /**
     * Static so the playlist outlives this service instance; LOAD and EXPAND set it only on
     * success, and SAVE reads it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError puts it in its STATUS extra, so setStatus
     * must run before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    
    public Audio203390_PlaylistManager() {
        super("Audio203390_PlaylistManager");
    }
    
    final static Playlist getCurrentPlaylist() {
        return Audio203390_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the file opens, is neither cancelled nor failed, and is fresh
     * enough; otherwise returns null with status NOT_FOUND, STALE or ERROR_LOADING, or with the
     * status left as it was when the file reports cancelled or failed.
     */
    private final Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.playlistFile = new PlaylistFile();
        if (playlistFile == null) {}
        else {
        try {
            long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                /*nop */;
            }
            else {
                // Example: with the one-day default maxAge of 86,400,000 and a file written 30
                // hours ago, age is 108,000,000, which exceeds maxAge, so the status becomes STALE
                // and nothing is read; a maxAge of 0 or less skips the age check entirely.
                long age = now - playlistFile.lastModified;
                // a saved copy older than maxAge, or dated in the future, is not used
                if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        }
        catch (FileNotFoundException nf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        }
        return playlist;
    }
    
    /**
     * Reads the status that setStatus last committed, from the same preferences file and key;
     * returns UNKNOWN when no status has been stored yet.
     */
    final static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus statusEnum = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager", 
                Context.MODE_PRIVATE);
        if (pref != null) {
                    if (pref.contains("STATUS")) {
                        statusEnum = PlaylistStatus.valueOf(
                                pref.getString("STATUS", 
                                PlaylistStatus.UNKNOWN.name()));
                    }
        }
        return statusEnum;
    }

    final static void setCurrentPlaylist(final Playlist playlist) {
        Audio203390_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
     * broadcast carrying whatever filename was given; otherwise the file is written and a
     * PLAYLIST_SAVED broadcast names the file.
     */
    private final void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new PlaylistFile(playlist);
        if (playlistFile == null){}
        else {
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
        
    /**
     * Updates the field and commits the name to preferences; commit writes synchronously, so the
     * new status is stored before the caller sends any broadcast, and a receiver calling
     * readStatus sees it.
     */
    private final void setStatus(final PlaylistStatus newStatus) {
            SharedPreferences pref;

            this.status = newStatus;

            pref = getSharedPreferences("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager", 
                    Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();

                if (edit != null) {
                    edit.putString("STATUS", newStatus.name());

                    edit.commit();
                }

            }
    }
        
    /**
     * Sends an ERROR broadcast whose STATUS extra is the current status field; the FILENAME and
     * PLAYLIST_ID extras are added only when non-null.
     */
    private final void broadcastError(final String filename, final String playlistId) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.STATUS", status.name());
            if (filename != null) {
                broadcast.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", filename);
            }
            if (playlistId != null) {
                broadcast.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }
            sendBroadcast(broadcast);
    }
    
    final static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSavingOrExpanding, so an expansion
     * looks busy to both checks.
     */
    final static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    final static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
            // While saving, the file job is left to finish; otherwise a running or pending file
            // job is marked CANCELLED, and a running or pending expander is cancelled in every
            // case.
            if (status != PlaylistStatus.SAVING) {
                    if (playlistFile != null) {
                            if (playlistFile.isRunning() || playlistFile.isPending()) {
                                    playlistFile.state = PlaylistFile.State.CANCELLED;
                            }
                    }
            }
            if (expander != null) {
                    if (expander.isRunning() || expander.isPending()) expander.cancel();
            }
            super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
                final String action = intent.getAction();
                if ("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.action.LOAD".equals(action)) {
                        setStatus(PlaylistStatus.LOADING);
                        final String filename = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME");
                        // The default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                        final long maxAge = intent.getLongExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                        if ((filename == null) || ("".equals(filename))) {
                                setStatus(PlaylistStatus.ERROR_LOADING);
                                broadcastError(filename, null);
                                return;
                        }
                        final Playlist p = loadPlaylist(filename, maxAge);
                        // Cancellation is checked after loading, so a CANCEL that arrives mid-load
                        // discards the result even when a playlist was read.
                        if (this.cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(filename, null);
                                return;
                        }
                        // PLAYLIST_NOT_LOADED carries the status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        if (p == null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.STATUS", status.name());
                                broadcast.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                                return;
                        }
                        if (p != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast goes out, so a
                                // receiver can fetch it with getCurrentPlaylist.
                                setCurrentPlaylist(p);
                                broadcast.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                        }
                        return;
                }
                else if ("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.action.EXPAND".equals(action)) {
                        setStatus(PlaylistStatus.EXPANDING);
                        // EXPAND builds on the playlist already held in the static field; with
                        // none there it fails with ERROR_EXPANDING and an error broadcast with no
                        // filename or id.
                        Playlist existingPlaylist = getCurrentPlaylist();
                        if (existingPlaylist == null) {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, null);
                                return;
                        }
                        // The id is taken before expanding so error broadcasts can name the
                        // playlist even when expansion yields nothing.
                        String expandedPlaylistId = existingPlaylist.id;
                        // Missing resource-id extras default to 0.
                        final int filesResId = intent.getIntExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                        final int titlesResId = intent.getIntExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                        final int descriptionsResId = intent.getIntExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypesResId = intent.getIntExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        final String filename = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME");
                        // Saving after expansion needs both a non-empty FILENAME and
                        // SAVE_AFTER_EXPANDING set to true; if either is missing, nothing is
                        // saved.
                        final boolean saveAfter = filename != null && !"".equals(filename)
                                        && intent.getBooleanExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        Playlist expandedPlaylist = null;
                        if (this.cancelled) {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, existingPlaylist.id);
                                return;
                        }
                        else {
                                final Resources r = this.getResources();
                                if (r != null) {
                                        // The expander takes its id and title from the current
                                        // playlist and is given its creator, info, annotation and
                                        // image; expand then combines the four resource arrays and
                                        // build produces the new playlist.
                                        this.expander = new PlaylistExpander(
                                                        existingPlaylist.id,
                                                        existingPlaylist.title);
                                        final String[] files = r
                                                        .getStringArray(
                                                                        filesResId),
                                            titles = r
                                                        .getStringArray(
                                                                        titlesResId),
                                            descriptions = r
                                                        .getStringArray(
                                                                        descriptionsResId),
                                            trackTypes = r
                                                        .getStringArray(
                                                                        trackTypesResId);
                                        expander.creator = existingPlaylist.creator;
                                        expander.info = existingPlaylist.info;
                                        expander.annotation = existingPlaylist.annotation;
                                        expander.image = existingPlaylist.image;
                                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                        }
                        // A cancel that reached the expander during expand wins over any result;
                        // if getResources returned null, expandedPlaylist stays null and the job
                        // ends in ERROR_EXPANDING.
                        if (expander != null && expander.isCancelled()) {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, expandedPlaylistId);
                        }
                        else if (expandedPlaylist != null) {
                                // EXPANDED is stored and broadcast before the optional save, so
                                // receivers hear of the expansion first and the status then moves
                                // on to SAVING and SAVED or ERROR_SAVING.
                                setStatus(PlaylistStatus.EXPANDED);
                                if (expandedPlaylist != null) {
                                        Intent broadcast = new Intent();
                                        broadcast.setAction("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        setCurrentPlaylist(expandedPlaylist);
                                        broadcast.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                        sendBroadcast(broadcast);
                                }
                                if (saveAfter) {
                                        savePlaylist(expandedPlaylist, filename);
                                }
                        }
                        else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, expandedPlaylistId);
                                return;
                        }
                }
                else {
                        if ("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.action.SAVE".equals(action)) {
                                // SAVE writes the static playlist; savePlaylist itself handles a
                                // null playlist or filename.
                                setStatus(PlaylistStatus.SAVING);
                                String filename = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME");
                                savePlaylist(currentPlaylist, filename);
                                return;

                        }
                        // cancelling is handled in onStartCommand
                        if ("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.action.CANCEL".equals(action)) return;
                }

        }
        return;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A CANCEL intent is seen here on the main thread as soon as it is sent, while an
            // earlier intent may still be running on the worker; the flag and cancel calls reach
            // the current job, stopSelf asks the service to stop, and the intent is still passed
            // to super, which queues it for onHandleIntent, where it is ignored.
            if ("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                        expander.cancel();
                }
                stopSelf();
            }
        }   
        return super.onStartCommand(intent, flags, startId);
    }
    
}
