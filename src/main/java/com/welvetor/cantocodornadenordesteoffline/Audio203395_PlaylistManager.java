/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast with CATEGORY_DEFAULT. A playlist that loads or
 * expands successfully goes into a static field that the rest of the app reads through
 * getCurrentPlaylist. Every stage change is also written to private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks work from any ContextWrapper, even with no
 * service running. onStartCommand handles cancel requests on the main thread, while other work may
 * be running. It marks the live loader or expander as cancelled, and onHandleIntent checks for
 * that after its work. EXPAND needs a current playlist, so a successful LOAD or a
 * setCurrentPlaylist call must come first.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203395_PlaylistManager extends IntentService {


    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static, so it outlives any single service instance and is shared by every instance in the
     * process.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these fields and onStartCommand and onDestroy read
     * them on the main thread. The same field holds the file reader during LOAD and the file
     * writer during SAVE.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Holds one key, PROP_STATUS, whose value is the name of the last PlaylistStatus set.
     */
    private static final String SHARED_PREFS_NAME = "com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager";
    private static final String PROP_STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ACTION_PLAYLIST_LOADED = "com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = "com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.broadcast.ERROR";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long MAX_AGE_TWENTY_FOUR_HOURS_MILLISECS = 24L * 60L * 60L * 1000L;
    public static final long DEFAULT_MAX_AGE_MILLISECS = MAX_AGE_TWENTY_FOUR_HOURS_MILLISECS;

    public Audio203395_PlaylistManager() {
        super("Audio203395_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file opens and is young enough; otherwise it returns null
     * and the status tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.PlaylistFile();
        if(loader != null) {
            try {
                // The time is taken before opening, so the time spent opening does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the open failed or was cancelled without throwing, p stays null and the
                // status stays as the caller set it, normally LOADING.
                if(!loader.isFailed() && !loader.isCancelled()) {
                    long age = now - loader.lastModified;
                    // A maxAgeMillis of zero or less turns the age check off. For example, with
                    // the default of 86,400,000 and a file written 25 hours ago, age is 90,000,000
                    // and the file is STALE. A modification time in the future gives a negative
                    // age, which also counts as STALE.
                    if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string must be an exact enum
     * name, as setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PROP_STATUS)) {
            String statusString = prefs.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Lets callers install a playlist directly, for example before sending EXPAND or SAVE.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, and no file is touched. Otherwise the status goes SAVING, then SAVED with a
     * PLAYLIST_SAVED broadcast, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist p, String filename) {
        if(p == null || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so a write in progress is
        // not marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(p);
        if(loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory field and the stored copy together. commit writes synchronously, so
     * the new status is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(PROP_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name so receivers can tell which stage failed. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks an active or pending loader as cancelled unless a save is running, and cancels an
        // active expander, so that work already under way sees the cancellation.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so getStatus reports the load as in
                // progress at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, files older than 24 hours are treated as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAgeMillis);
                // Loading stops when a cancel was requested or the file or expander was stopped.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(p != null) {
                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // get the new playlist. The status stays FRESH, as loadPlaylist set it.
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when the open failed without an exception.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = currentPlaylist;
                if(existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured now so the error broadcasts below can name the playlist.
                final String playlistId = existingPlaylist.id;
                Playlist p = null;
                // A missing extra gives 0, which is never a valid resource id, so the caller must
                // supply all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfter = false;
                // A missing or empty filename turns off saving after expanding, whatever the flag says.
                if(filename != null && "".equals(filename) == false) {
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Resources res;
                if(cancelled) {
                    // Cancelled through ACTION_CANCEL.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                } else if(existingPlaylist != null && (res = getResources()) != null) {
                    // The expander starts from the current playlist's id and title, and these
                    // fields are copied so the result keeps the same dates, subtitle and sort
                    // order. The four arrays are expected to line up item by item.
                    expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                    if(expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.createdAt = existingPlaylist.createdAt;
                        expander.modifiedAt = existingPlaylist.modifiedAt;
                        expander.subtitle = existingPlaylist.subtitle;
                        expander.sortOrder = existingPlaylist.sortOrder;
                        p = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Checked after expanding because a CANCEL can reach the expander through
                // onStartCommand while expand is running.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;

                } else if(p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist before the broadcast, as in the load path.
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        sendBroadcast(broadcastIntent);
                    }
                    // Saving runs only after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if(saveAfter) {
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. The intent is still passed to super, so it is queued and later reaches
     * onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
