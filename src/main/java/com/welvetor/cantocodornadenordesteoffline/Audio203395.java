/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, and drives playback by sending intents to AudioService. onStart binds
 * AudioService and AudioCacheService and registers three broadcast receivers. onStop unbinds them
 * and unregisters the receivers, so code that needs a service checks audioService or cacheService
 * for null first. The playlist is built either straight from resource arrays or by
 * Audio203395_PlaylistManager, whose load and expand broadcasts replace the playlist field, sync
 * it with the service and refresh the list. Context menu actions set a track as a ringtone,
 * notification or alarm sound after permission checks, share it, cache it or show its metadata in
 * a dialog that background tasks fill.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio203395 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
    /**
     * Holds the track list. Its adapter is the PlaylistAdapter created by refreshAdapter, and
     * several handlers cast getAdapter() to that type or only call notifyDataSetChanged on it.
     */
    protected RecyclerView recyclerView;
    /**
     * savePreferences reads the first fully visible row from it, and refreshAdapter scrolls it
     * back to that saved row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It is not necessarily the same object as the service's
     * playlist: playerConnection swaps in the service's object when the two match, and
     * PlaylistManagerReceiver swaps in the manager's current playlist after a load or expand.
     */
    private Playlist playlist;

    // Default artwork
    int defaultArtId = -1;

    /**
     * Refreshed from PodcastPreferences.getPlaybackType in every onStart.
     */
    private PlaybackType playerMode = PlaybackType.STREAM;
    /**
     * One Toast shared by showToast, so a new message replaces the text of the toast already on
     * screen instead of queuing another one behind it.
     */
    private Toast toast = null;
    /**
     * applyToolbarTheme overwrites both colours. accentColor tints the active controls and an
     * active shuffle or repeat indicator, and dimColor tints an inactive indicator.
     */
    private int accentColor = 0xDFFFFFFF, dimColor = 0xDFFFFFFF;
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady only when the muted swatch is not white, and then used as the
     * background of the music controls.
     */
    private int toolbarColor;
    // Service related variables
    private AudioService audioService;
    /**
     * Filled by cacheConnection and null until that bind completes. The cache menu actions that
     * need it fall back to sending an AudioCacheService intent when it is still null.
     */
    private AudioCacheService cacheService;
    /**
     * Each of these three receivers is non-null only while registered: onStart creates and
     * registers it, and onStop unregisters it and sets it back to null, which lets the next
     * onStart register a fresh one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when cacheConnection connects. With serviceBound it decides which of the two connection
     * callbacks starts CacheRefreshTask, so the task starts once both services are bound,
     * whichever connects last.
     */
    private boolean cacheBound;
    private CacheLoadTask cacheClient;
    /**
     * The running cache refresh, cancelled and cleared in onStop so its loop stops reading the
     * playlist once the activity is stopped.
     */
    private CacheRefreshTask cacheTask;

    // The track metadata dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description. onSaveInstanceState reads it from the view,
     * onCreate restores it, and onPrepareDialog scrolls back to it, so the text keeps its place
     * across recreation.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the track info dialog. showTrackInfo fills them,
     * onPrepareDialog copies them into the views and hides each empty section, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info was asked for. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * read by onPrepareDialog to start the matching fetch, and cleared when the result arrives or
     * the fetch is cancelled or fails. A saved non-null value makes onCreate load the playlist
     * with a maximum age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled.
     * onPrepareDialog binds the views only while it is true, and onSaveInstanceState saves the
     * scroll position only then.
     */
    boolean showingTrackInfo;
    /**
     * The metadata fetch in progress, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    TrackInfoLoader infoTask;
    /**
     * Compared by isNewStreamUrl. When a live stream's URI equals this value, onPrepareDialog
     * shows the info dialog with empty metadata instead of starting another stream metadata fetch.
     */
    volatile String lastBadStreamUrl;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track text to decide whether the title is cleared when playback stops.
     */
    String statusText;

    // Playlist state
    private boolean playlistExpandable;

    // Permission request data
    private int pendingPermissionRequest = -1;
    /**
     * pendingPermissionRequest holds the MENU_* action and pendingTrackIndex the track while the
     * permission and settings prompts are open; -1 in both means no request is pending.
     * onRequestPermissionsResult and onActivityResult read the pair and then clear it.
     */
    private int pendingTrackIndex = -1;

    // Context menu flags
    private boolean ringtoneMenuEnabled = true;
    /**
     * Together with ringtoneMenuEnabled these flags decide both which entries onCreateContextMenu
     * adds and whether onContextItemSelected acts on a chosen entry.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Controls the configuration change logic
    private boolean pendingRefresh;
    private boolean configChanging;

    // Toolbar menu items
    private MenuItem refreshMenuItem;
    /**
     * Read by onCreateOptionsMenu: true pins the share item to the toolbar, false removes it from
     * the menu.
     */
    private boolean showShareAction = true;
    /**
     * Saved and restored with the instance state, so a spinner that was running before recreation
     * starts again once onCreateOptionsMenu finds the refresh item.
     */
    private boolean progressPending;                // Start progress spinner when action ready
    /**
     * Set when the playlist is expandable. Without it onCreateOptionsMenu removes the refresh item
     * and leaves refreshMenuItem null.
     */
    private boolean refreshActionPending;           // Show the refresh action in the menu

    // Music controls
    private boolean blinkVisible = false;
    /**
     * updateSeekBar looks it up again on each call, and onStop sets it to null so progressUpdater
     * stops touching the bar after the activity is stopped.
     */
    private SeekBar seekBar;
    /**
     * Found lazily when null; updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Text views found lazily on first use. trackTitleView is reset to null in playTrack and
     * onStop, which makes the next updateSeekBar take the title from the service again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * serviceBound is set by playerConnection once connected. bindRequested covers the gap between
     * bindService and that callback, so onStart does not bind twice and onStop unbinds even when
     * the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;      // Is a bind service request pending?

    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Builds the share text "title (artist, album, year)" with the missing parts left out. For
     * example, title "Song", artist "Ann", album empty and year "1999" gives "Song (Ann, 1999)". A
     * stream also gets its URI appended after a space. With no title the URI alone is used, and a
     * null item gives an empty string. A non-empty result is passed through the listening_to
     * format.
     */
    private String describeItem(AudioItem item) {
        String info = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            info = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);

            if (haveArtist || haveAlbum || haveYear) {
                info += " (";
                if (haveArtist) {
                    info += artist;
                    if (haveAlbum) {
                        info +=  ", " + album;
                    }
                    if (haveYear) {
                        info +=  ", " + year;
                    }
                } else if (haveAlbum) {
                    info +=  album;
                    if (haveYear) {
                        info +=  ", " + year;
                    }
                } else if (haveYear) {
                    info +=  year;
                }
                info +=  ")";
            }

            // The URI is added only when hasWebLink() is true for the item, separated from the
            // title part by one space.
            if (item.hasWebLink()) {
                if (info.length() > 0) {
                    info += " ";
                }
                info +=  item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            info = item.uri;
        }

        // The listening_to wrapper is applied only here, so an item with neither title nor URI
        // yields an empty string that callers detect and replace with the app label.
        if (info.length() > 0) {
            info = getString(R.string.listening_to, info);
        }
        return info;
    }

    /**
     * Records the action and track, then takes one of three paths. Without WRITE_EXTERNAL_STORAGE
     * it either shows an explanation first or requests the permission directly, using the MENU_*
     * action as the request code so onRequestPermissionsResult knows which sound type to set. With
     * the permission already granted it calls setAsSound at once and clears the pending pair.
     */
    private void requestWritePermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        // Before Android M checkSelfPermission reports install-time permissions as granted, so
        // older devices go straight to setAsSound.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // showConfirmDialog attaches this one listener to both OK and Cancel, so which
                // tells them apart; only OK goes on to the system request.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            // pendingPermissionRequest still holds type at this point, so the
                            // request code matches what onRequestPermissionsResult switches on.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                ActivityCompat.requestPermissions(Audio203395.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            // Any answer but OK, and a dismissal without a button, forget the
                            // pending action and track.
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                // Neutral button clicked
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already has permission, go ahead
            switch (type) {
                // Maps the menu action to the RingtoneManager type; any other action value sets
                // nothing.
                case MENU_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared here because no permission callback follows in this path.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio203395_PlaylistManager to load the saved playlist file; PlaylistManagerReceiver
     * then handles PLAYLIST_LOADED, or expands from resources on PLAYLIST_NOT_LOADED. onCreate
     * passes one day as maxAgeMills, or 0 while track info was showing or being fetched, and
     * onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMills) {
        Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.action.LOAD", null,
                this, Audio203395_PlaylistManager.class);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", "Audio203395_playlist.json");
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMills);

        startService(intent);
    }

    /**
     * Takes the item and its stream metadata, which may be null. The task fields are cleared at
     * once, and the dialog work is posted to the handler so it runs on the UI thread whichever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // removeDialog discards the progress dialog instead of hiding it, so the next
                    // track info request builds it again through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String linebreak = System.getProperty("line.separator");
                    // StreamMetadata.empty() is compared by identity and treated like null: only
                    // the item title and description are shown.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        // A non-empty song title goes below the item title after a blank line; for
                        // example "Radio" and "Song" give "Radio", two line breaks, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + linebreak + linebreak + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream metadata carries no artist, album or year here, so
                        // onPrepareDialog hides those sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        // online is read as a flag, so any non-zero value shows as online;
                        // listener counts, peak, maximum and bitrate then follow, one per line.
                        String shoutCastText = (metadata.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        shoutCastText += linebreak;
                        shoutCastText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutCastText += linebreak;
                        shoutCastText += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutCastText += linebreak;
                        shoutCastText += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutCastText += linebreak;
                        shoutCastText += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = shoutCastText;

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                    }

                    trackInfoDescription = item.description;
                    // A new info dialog starts at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog built by onCreateDialog and calls
                    // onPrepareDialog, which copies the fields set above into its views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    // The TrackInfo* classes call these where Audio203397 hides the refresh spinner and refreshes
    // the list. The views are bound by onPrepareDialog when showDialog(DIALOG_TRACK_INFO) follows.
    void resetTrackInfo() {
        stopRefreshSpinner();
    }

    void refreshTrackInfoView() {
        refreshAdapter();
    }

    void bindTrackInfo() {
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows toast when it is not empty.
     * Selecting SHUFFLE reshuffles the local playlist each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // When hasSameTracks reports the same tracks as the local playlist, the service copy is
        // not shuffled again here; with no local playlist it is always shuffled.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!servicePlaylist.hasSameTracks(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.welvetor.cantocodornadenordesteoffline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode and onPrepareOptionsMenu read the
                // new value right after this call.
                editor.putString("PLAYLIST_MODE", mode.name());

                // Transaction is committed
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE tints the current icon with accentColor; any other mode restores the shuffle icon
     * and tints it with dimColor. A missing view is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
     * and differ in tint: dimColor for OFF, accentColor for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through audioService.setRepeatMode rather
     * than through its playlist. The mode name is stored under REPEAT_MODE, where getRepeatMode
     * reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.welvetor.cantocodornadenordesteoffline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());

                // Transaction is committed
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The same listener handles OK and Cancel, so it must switch on which; cancelListener covers a
     * dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .show();
    }

    /**
     * Shows pause and hides play only when showPauseButton is true and the service holds this
     * playlist; every other case shows play. A null button field is looked up again, and a missing
     * view is skipped.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        boolean isPlaying = showPauseButton && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadStreamUrl; a null URI counts as not new.
     */
    private boolean isNewStreamUrl(String uri) {
        return (uri != null) && (!uri.equals(lastBadStreamUrl));
    }

    /**
     * Stores the pending action, then asks the user to allow changing system settings. OK opens
     * the system screen with REQUEST_CODE_MODIFY_SETTINGS, and onActivityResult continues with
     * requestWritePermission if access was granted, so the user may see two prompts in a row.
     * Cancel and dismissal clear the pending pair.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI limits the system screen to this app's own setting.
                        intent.setData(Uri.parse("package:com.welvetor.cantocodornadenordesteoffline"));
                        startActivityForResult(intent, REQUEST_CODE_MODIFY_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        // Neutral button clicked
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping track of what is playing. If the
     * service's playlist is the same as the activity's, nothing is remapped; if it matches the new
     * one, the playing item is located in the new playlist; if it matches neither, the service is
     * left alone. The service's player state is copied into the new playlist before it is
     * installed. Without a service or a new playlist nothing happens.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null) {
            // Does service have a playlist to show?
            if (newPlaylist != null) {
                // View the service's current playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                // Do we have a playlist already?
                if (servicePlaylist != null) {
                    // Ensure that the current playlist is set to defaults
                    Playlist.ensureInitialized();

                    // Is this playlist already playing?
                    if (servicePlaylist.isSame(playlist)) {
                        // Yes, so don't change anything.
                    } else {
                        // Does this playlist match the new playlist?
                        if (servicePlaylist.matches(newPlaylist)) {
                            // Yes, so set the current track to match the one that is playing now,
                            // if we can find it. First try the track based on the index
                            int newIndex = servicePlaylist.getCurrentIndex();
                            // The service's index is kept only when its item is the one the
                            // service reports as current. For example, if index 3 of the service
                            // playlist no longer holds the current item, the item is looked up in
                            // the new playlist with indexOf, then by URI with indexOfUri.
                            if ((newIndex == -1) ||
                                    (!AudioItem.areSameItems(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))) {
                                // Try to get the current track from the service
                                AudioItem serviceItem = audioService.getCurrentItem();

                                if (serviceItem != null) {
                                    // Match to a track in the new playlist
                                    newIndex = newPlaylist.indexOf(serviceItem);

                                    // Fall back to match by URI if metadata doesn't match the new playlist
                                    if (newIndex == -1) {
                                        newIndex = newPlaylist.indexOfUri(serviceItem.uri);
                                    }
                                } else {
                                    // No current track
                                    newIndex = -1;
                                }
                            }

                            // -1 or any other invalid index leaves the new playlist's own current
                            // index as it was.
                            if (newPlaylist.isValidIndex(newIndex)) {
                                newPlaylist.setCurrentIndex(newIndex);
                            }
                        } else {
                            // Changed playlist with a new folder, so leave the service alone
                            return;
                        }
                    }

                    newPlaylist.playerState = audioService.getState();
                }

                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Null or empty text shows nothing; the shared toast is created on first use with empty text
     * and reused afterwards.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Derives accentColor and dimColor and tints the music controls. White as input, as in
     * onCreate, makes the accent the contrast colour of the toolbar theme's background; any other
     * input, such as the vibrant swatch from onToolbarSwatchReady, becomes the accent as is.
     * dimColor is the muted blend of the toolbar background and the accent.
     */
    private void applyToolbarTheme(int defaultPrimaryColor) {
        // Pick the accent color
        if (defaultPrimaryColor == Color.WHITE) {
            int themeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                int toolbarBackground = ThemeUtils.getBackgroundColor(this, themeAttr);
                accentColor = ThemeUtils.getContrastColor(toolbarBackground);
            }
        } else {
            accentColor = defaultPrimaryColor;
        }
        // dimColor starts equal to accentColor so it has a value when the theme has no
        // toolbar_theme attribute.
        dimColor = accentColor;

        // Attempt to recolor the default buttons
        int themeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            int toolbarBackground = ThemeUtils.getBackgroundColor(this, themeAttr);
            dimColor = ThemeUtils.getMutedColor(toolbarBackground, accentColor);
        }

        // Set up the music control buttons
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start dim here; updateShuffleIndicator and updateRepeatIndicator give an
        // active one the accent tint.
        ImageView shuffleMode = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatMode = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, that the device has telephony. Each failed
     * check shows a long toast and stops. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(final int trackIndex, final int settingType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // getTypeLabel accepts only the three RingtoneManager types that the
                        // callers here pass; any other value would throw.
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(settingType)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && (settingType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.RINGTONE_TYPE", settingType);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }

        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(settingType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current in the activity's playlist, gives that playlist to the service with
     * auto-play off and sends the play action with TRACK_INDEX. Nothing is sent when the adapter
     * has no item at index or audioService is null. When audioService is set but serviceBound is
     * false, as after onStop or a disconnect, the service is bound again with the same intent;
     * otherwise the seek bar is refreshed at once.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter's item decides whether anything plays; a missing adapter or item sends
        // nothing to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar take the title from the
            // service's now playing text.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized label; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int settingType) {
        switch (settingType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + settingType);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState can still carry
     * the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes a playlist built from an expander that, unlike the one in onCreate, gets no
     * resource arrays, carrying the stored shuffle and repeat modes and this class as owner. It
     * then sends the manager the four resource arrays, the playlist file name and
     * SAVE_AFTER_EXPANDING. PlaylistManagerReceiver stops the spinner on PLAYLIST_EXPANDED or on
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203395_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio203395/playlist_678851_245788_203395";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio203395_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203395_track_files);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203395_track_titles);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203395_track_descriptions);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203395_track_types);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", "Audio203395_playlist.json");
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the refresh spinner while the playlist is being expanded
        startRefreshSpinner();
    }

    /**
     * Connects the RecyclerView to the current playlist, creating the PlaylistAdapter on first use
     * and swapping its playlist on later calls, then scrolls to the listIndex stored by
     * savePreferences. A null recyclerView makes it do nothing.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            // Refresh the connection between the list view and the playlist
            if (recyclerView.getAdapter() == null) {
                // The activity serves as context and as both the item click and the context menu
                // listener.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203395));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's private store, separate from the shared
            // AudioActivity file that holds the shuffle and repeat modes.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean sameAs = playlist.matches(audioService.getPlaylist());
                // A service paused on this same playlist stays paused, so its position is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Same lookup as getShuffleMode, with the REPEAT_MODE key and OFF as the default name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.welvetor.cantocodornadenordesteoffline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.welvetor.cantocodornadenordesteoffline.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            // valueOf throws on a stored string that is not a ShuffleMode name. With nothing
            // stored it returns SEQUENTIAL, so the playlist and service fallbacks below run only
            // when preferences are unavailable.
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Writes to this activity's own preferences: listIndex, the first fully visible row or 0 when
     * none is, and, with a playlist, its player state name and current index. Nothing is written
     * before layoutManager exists.
     */
    private void savePreferences() {
        // Save the list position and the player state
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            position = (position != RecyclerView.NO_POSITION) ? position : 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Transaction is committed
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlists only; the player state is not checked, so a paused or stopped service on
     * this playlist also counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists,
     * progressPending records the request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a menu built later does not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    // Stops blinking the current time and leaves it visible
    private void stopBlinking() {
        // Visibility is set back because the blink may have ended with the time hidden.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static but reads the given activity's cacheService; CacheRefreshTask calls it from
     * doInBackground. False when the cache service is not bound or the URI is null or empty;
     * otherwise it checks whether the file at getFilePath(uri) exists.
     */
    static boolean isCachedFile(Audio203395 activity, String uri) {
        return (activity.cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Refreshes the seek bar, times and title from the service when it holds this playlist, and
     * disables the bar otherwise. While the service plays it schedules progressUpdater one second
     * later. The change listener is attached again on each call.
     */
    private void updateSeekBar() {
        // The seek bar, and key UI controls
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Is the service for this playlist playing?
            boolean sameAs = (audioService != null) && isPlayingThisPlaylist();
            if (sameAs) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values, getPosition and
                    // seekTo all use the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only when no title view is cached, as after
                    // playTrack or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 from getPosition or getDuration means the value is unknown and is shown
                    // as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the bar itself; progressUpdater reposts itself only while the
                        // service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act, so setProgress calls from progressUpdater and the
                        // broadcasts do not seek. The time label follows the drag even when the
                        // service holds another playlist.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing here.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing here.
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the activity's playlist to Audio203395_PlaylistManager and asks it to write the
     * playlist file; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylistState() {
        // Save the starting playlist state.
        Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.action.SAVE", null, this, Audio203395_PlaylistManager.class);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", "Audio203395_playlist.json");
        Audio203395_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            final String action = getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * position is the track's list index. It is used as each menu item's id, so
     * onContextItemSelected reads the track back with getItemId, while the group id carries the
     * action. An invalid index gets an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Only a non-null item gets the track info entry; the sound and share entries are
                // added either way.
                menu.add(MENU_TRACK_DETAILS, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, the same condition setAsSound checks.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio203395_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Audio";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isChild = false;
        return isChild;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    /**
     * Handles the return from the system write settings screen. If access is now granted and a
     * request is pending, it goes on with requestWritePermission, which may prompt for storage
     * access or set the sound at once; otherwise the pending request is dropped. Other request
     * codes go to the superclass untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MODIFY_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    requestWritePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles music controls
     * @param view The control that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play gives the activity's playlist to the service first, so pressing play
                    // while the service holds another playlist switches it to this one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    // Without a playlist the index sent is 0.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    final String action = getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent whatever playlist the service holds.
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist, previous and next go to the service;
                // otherwise only the current track moves in the local playlist and the list is
                // redrawn, with nothing played.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, using the stored mode rather
                // than the playlist field.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set by onCreateContextMenu and the group id is the action.
     * Sound actions first check that system settings may be written, then storage permission, and
     * only then call setAsSound. Unknown groups return the superclass result directly; a known
     * group counts as handled even when its checks did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // An id of -1 skips all local handling and passes the item to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // requestSettingsPermission sends the user to the system screen, and
                        // onActivityResult resumes with requestWritePermission once access is
                        // granted.
                        if (canWriteSettings()) {
                            requestWritePermission(MENU_RINGTONE, index);
                        } else {
                            requestSettingsPermission(MENU_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(MENU_NOTIFICATION_SOUND, index);
                        } else {
                            requestSettingsPermission(MENU_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(MENU_ALARM_SOUND, index);
                        } else {
                            requestSettingsPermission(MENU_ALARM_SOUND, index);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            // The index comes from onCreateContextMenu, which adds entries only
                            // for valid indexes.
                            final AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String info = describeItem(selectedItem);
                                // An empty description, from an item with neither title nor URI,
                                // falls back to listening_to with the app label.
                                if (info.length() == 0) {
                                    info = getString(R.string.listening_to, AppTheme.getAppLabel(this, defaultArtId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, info);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_TRACK_DETAILS:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ((selectedItem != null)) {
                            if (!selectedItem.source.isLiveStream()) {
                                pendingInfoItem = selectedItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                pendingInfoItem = selectedItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;

                // MENU_CACHE_AND_PLAY and MENU_CACHE differ only in the last downloadAudio
                // argument and the AUTOPLAY extra. Without a bound cache service the request goes
                // to AudioCacheService as a DOWNLOAD intent instead.
                case MENU_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Live streams and items that are not cacheable are skipped without a
                        // message.
                        if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.source.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            final String action = getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_CACHE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.source.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_CANCEL_CACHE:
                    // Cancelling needs the bound cache service; unlike downloading and deleting,
                    // there is no intent fallback.
                    if (playlist != null && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case MENU_PLAY:
                    playTrack(index);
                    final String playAction = getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_PLAY_NORMAL:
                    playTrack(index);
                    final String playNormalAction = getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_PAUSE:
                    // Pause applies only when the service holds this playlist and the chosen row
                    // is its current track; MENU_STOP uses the same test.
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_STOP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    }
                    break;

                case MENU_RESTART:
                    if ((audioService != null) && (playlist != null)) {
                        boolean updatePosition = false;
                        // On the playing track, restart seeks the service to 0 and resets the
                        // cache service's progress for its URI; on any other track only that
                        // progress is reset, which needs the cache service.
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            updatePosition = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            updatePosition = true;
                        }
                        // The list is redrawn only when something was reset.
                        if (updatePosition) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_DELETE_SONG:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Like the download actions, deletion falls back to a DELETE intent
                            // when the cache service is not bound.
                            if (cacheService != null) {
                                cacheService.deleteAudio(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Set the flag to stop more processing
            handled = true;
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the UI, restores the track info and menu state written by onSaveInstanceState, and
     * gets a playlist. When the manager is not already loading, an expandable playlist is loaded
     * from its file, falling back to expansion on PLAYLIST_NOT_LOADED, and the list fills when the
     * broadcast arrives; a plain playlist is built from the resource arrays at once. When the
     * manager is loading, the list waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio203395_activity_title);

        // Load the music control view stub
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // With View.NO_ID the inflated view keeps the id from its own layout instead of taking
            // one from the stub.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                // Failed to inflate the view
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up the music controls
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleMode = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setOnClickListener(this);
        }
        ImageButton repeatMode = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Holds AppTheme.getThemeId, which is later passed to AppTheme.getAppLabel for the
        // fallback share text.
        if (defaultArtId == -1) {
            defaultArtId = AppTheme.getThemeId(this);
        }

        boolean updatingPlaylist = false;
        if (savedInstanceState != null) {
            // The keys here must match those written in onSaveInstanceState, including
            // LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight counts as updating the playlist, which makes the load
            // below pass a maximum age of 0.
            if (pendingInfoItem != null) {
                updatingPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean refreshPlaylist = false;
        pendingRefresh = false;
        if (!Audio203395_PlaylistManager.isLoading(this)) {
            // Only refresh the playlist if we are starting from scratch,
            // or we want to expand the M3U playlist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio203395_track_types,
                    R.array.Audio203395_track_files);
            refreshPlaylist = playlistExpandable;

            if (refreshPlaylist) {
                // Playlist is expandable, so start loading it.
                refreshActionPending = true; // Make sure we have a refresh action
                // One day normally; 0 when track info was showing or being fetched.
                long maxTime = ((!showingTrackInfo) && (!updatingPlaylist)) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxTime);
            } else {
                // Playlist is built from resources, so don't load or refresh, just recreate it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio203395/playlist_678851_245788_203395";
                expander = expander.withResources(this,
                        R.array.Audio203395_track_files,
                        R.array.Audio203395_track_titles,
                        R.array.Audio203395_track_descriptions,
                        R.array.Audio203395_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // The list is filled here only for a playlist built from resources; a loaded one
                // reaches it through PlaylistManagerReceiver.
                refreshAdapter();
            }
        } else {
            // We are reloading from a current manager playlist, see if it is expandable for the UI
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the values restored from
                // the bundle stay.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio203395_track_types,
                        R.array.Audio203395_track_files);
                refreshActionPending = playlistExpandable;
            }

            // If managing the expansion of the M3U playlist, spin the progress indicator
            if (Audio203395_PlaylistManager.isExpanding(this)) {
                // Before the menu exists this only sets progressPending, and onCreateOptionsMenu
                // starts the spinner later.
                startRefreshSpinner();
            }
        }

        // The volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start loading the ad banner
        AdLoader.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White makes applyToolbarTheme derive the accent from the toolbar theme;
        // onToolbarSwatchReady may recolour the controls later.
        applyToolbarTheme(Color.WHITE);
    }

    /**
     * Builds the two dialogs shown through showDialog: an indeterminate progress dialog while
     * track info is fetched, and the info dialog, whose view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item; with no task stored only the dialog goes away.
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the AlertDialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // and onSaveInstanceState stop treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar or removed according to showShareAction. The refresh
     * item is kept only when refreshActionPending is set; it is then stored in refreshMenuItem,
     * and a spinner that was requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share menu item, if enabled
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh menu item
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // progressPending is set when startRefreshSpinner ran before refreshMenuItem existed,
            // or was restored from the saved state.
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a metadata fetch still running and stops the blinker. audioService is dropped here,
     * while unbinding is left to onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    /**
     * Stop, refresh and share report handled. Shuffle items stay unhandled and also reach the
     * superclass, and the repeat items reach it when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Stop music
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Expand the current playlist
            case R.id.refresh:
                // The scroll position is stored first so refreshAdapter can scroll back to it when
                // the expanded playlist arrives.
                savePreferences();
                expandPlaylist();

                final String action = getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share the name of the track that is playing
            case R.id.share:
                String info = "";
                String title = null;

                // Sharing prefers the service's now playing text, skipping the no_track
                // placeholder, and adds the current item's URI when it has a web link. Without a
                // service track it describes the playlist's current item, and with nothing at all
                // it falls back to the app label.
                if ((audioService != null) && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasWebLink()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info +=  currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    info = describeItem(playlist.getCurrentItem());
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppTheme.getAppLabel(this, defaultArtId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                handled = true;
                break;

            // Change shuffle mode
            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle items, so super.onOptionsItemSelected also
                // runs for them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Scroll to the currently playing track
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * savePreferences runs on each pause, so the list position and player state are committed
     * before the activity can be stopped or destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();

        configChanging = false;
    }

    /**
     * Runs each time one of the dialogs is shown. For the info dialog it copies the track info
     * fields into the views and hides each section whose text is null or empty. For the progress
     * dialog it starts the fetch that matches pendingInfoItem: stream metadata for live streams,
     * asset metadata for bundled files, and plain metadata otherwise. Without a pending item the
     * progress dialog removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the view has been laid out,
                            // when the restored trackInfoScrollY can be reached.
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream whose URI already returned no metadata (lastBadStreamUrl) is shown
                    // with empty metadata at once instead of being fetched again.
                    if (!isNewStreamUrl(item.uri)) {
                        handler.post(new TrackInfoFallbackRunnable(this, item));
                    } else {
                        pendingInfoItem = item;

                        // The result returns through TrackInfoLoadListener; infoTask keeps the
                        // task so the progress dialog's cancel listener can stop it.
                        StreamMetadataTask.Listener listener = new TrackInfoLoadListener(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoReadyCallback(this, item);

                    // Bundled files are opened as an AssetFileDescriptor, with playlist.folder as
                    // a prefix when set; for example folder "music" and uri "a.mp3" open
                    // "music/a.mp3". Other tracks pass their URI to MetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        infoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            if ((folder != null) && (!"".equals(folder))) {
                                uri = folder + "/" + uri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (Audio203395.this.handler != null) {
                                Audio203395.this.handler.post(new TrackInfoFailedRunnable(Audio203395.this));
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // removeDialog is posted rather than called directly, because the dialog is being
                // shown at this moment.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio203395.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes, so the menu shows
     * the values getShuffleMode and getRepeatMode return. ONE_TRACK checks repeat_mode_single,
     * ALL_TRACKS checks repeat_mode_all, and anything else checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkableMenuItem = shuffleMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkableMenuItem != null) {
                    checkableMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu radioMenu = repeatMenuItem.getSubMenu();
            if (radioMenu != null) {
                int menuItemToCheck;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemToCheck = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItemToCheck = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkableMenuItem = radioMenu.findItem(menuItemToCheck);
                if (checkableMenuItem != null) {
                    checkableMenuItem.setChecked(true);
                }
            }
        }

        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    /**
     * The request codes are the MENU_* actions passed by requestWritePermission. A grant sets the
     * sound for pendingTrackIndex; a denial or an empty result does nothing. The pending pair is
     * cleared afterwards in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for an expandable playlist, reruns what the manager last reached: EXPANDED expands
     * again, SAVED loads the file with a one-day maximum age, and any other status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            // Check the playlist state, and load or expand again if needed
            PlaylistStatus state = Audio203395_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back under the same keys. The scroll position is read
     * from the info view only while the dialog is showing; otherwise no scroll key is written and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null item is left out, so getParcelable in onCreate returns null and no fetch is
        // resumed.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services when no bind is done or pending and registers the three receivers that
     * are not yet registered. updateSeekBar then runs before the new connection arrives, so it can
     * show progress only through an audioService kept from an earlier bind.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlaybackType(this);

        // Start the service if it isn't already running
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step under the same bindRequested flag, which
            // is why onStop unbinds both together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize the audio service broadcast receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvetor.cantocodornadenordesteoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Initialize the ringtone setter broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Initialize the playlist loader broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Make sure the current track title is set properly
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves the expandable playlist unless the manager is already saving, cancels
     * the cache refresh, unbinds both services, unregisters the receivers and drops cached views.
     * audioService itself is not cleared here.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving, so a second save request is not sent on top of it.
        if (playlistExpandable) {
            if (!Audio203395_PlaylistManager.isSaving(this)) {
                savePlaylistState();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is included because an unbind is needed even when the connection callback
        // never arrived.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null trackTitleView makes updateSeekBar take the title from the service again; a null
        // seekBar stops progressUpdater from touching the bar.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A white muted swatch leaves the controls' background unchanged. The vibrant swatch becomes
     * the accent through applyToolbarTheme, which switches to the theme's contrast colour when
     * that swatch is white.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedSwatchColor, int vibrantSwatchColor) {
        if (mutedSwatchColor != Color.WHITE) {
            toolbarColor = mutedSwatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Set up the theme color
        applyToolbarTheme(vibrantSwatchColor);
    }

    /**
     * Overridden with an empty body, so the superclass's version does not run.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Constants for the main player control
    protected static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids and MENU_* group ids are matched in separate places, so DIALOG_GETTING_TRACK_INFO
     * can share its value with MENU_ALARM_SOUND and DIALOG_TRACK_INFO with
     * MENU_NOTIFICATION_SOUND.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    protected static final int MENU_PLAY = 15;
    protected static final int MENU_TRACK_DETAILS = 6;
    protected static final int MENU_DELETE_SONG = 19;
    /**
     * The three sound actions also serve as permission request codes, and
     * REQUEST_CODE_MODIFY_SETTINGS as the result code for the system settings screen.
     */
    protected static final int MENU_RINGTONE = 1;
    protected static final int MENU_NOTIFICATION_SOUND = 2;
    protected static final int MENU_ALARM_SOUND = 3;
    protected static final int MENU_SHARE = 4;

    protected static final int REQUEST_CODE_MODIFY_SETTINGS = 50;
    protected static final int MENU_CACHE_AND_PLAY = 11;
    protected static final int MENU_CACHE = 12;
    protected static final int MENU_CANCEL_CACHE = 13;
    protected static final int MENU_PLAY_NORMAL = 14;
    protected static final int MENU_PAUSE = 16;
    protected static final int MENU_STOP = 17;
    protected static final int MENU_RESTART = 18;
    /**
     * Ticks once a second while the service plays, moving the bar and the time to the current
     * position and reposting itself. It stops when playback stops, when onStop has cleared
     * seekBar, or when audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * On connect it takes the AudioService from the binder, refreshes the controls, starts
     * blinking if the service is paused, and reconciles the playlists. A service with no tracks
     * gets this playlist without auto-play; a matching one supplies its playlist object to the
     * activity. Finally the indicators are refreshed and, if the cache service is already bound,
     * CacheRefreshTask starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            updateSeekBar();
            // A paused service makes the current time blink at once, as a Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Do we have a playlist to show?
            if (playlist != null) {
                if (audioService != null) {
                    // View the service's current playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service playlist counts as none, so the activity's playlist is
                    // installed without starting playback.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        // Service has no playlist yet, so set its playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        // This is the right track collection, so update the playlist
                        playlist = servicePlaylist;
                        // From here the activity's playlist is the service's own object, so
                        // changes such as setCurrentIndex in playTrack act on it directly.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }

            // Set up the indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            if (cacheBound) {
                cacheTask = new CacheRefreshTask();
                cacheTask.activity = Audio203395.this;
                cacheTask.execute();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last value.
            serviceBound = false;
        }
    };
    /**
     * On connect it asks the cache service to load this screen's cache file and starts
     * CacheRefreshTask if the player service is already bound; playerConnection covers the
     * opposite order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            cacheService.requestLoad("Audio203395_cache.dat");
            if (serviceBound) {
                cacheTask = new CacheRefreshTask();
                cacheTask.activity = Audio203395.this;
                cacheTask.execute();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };
    /**
     * Flips the current time view between visible and invisible on each run; the Paused state
     * starts it, and stopBlinking ends it with the time visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the controls from AudioService broadcasts, but only while the service holds this
     * playlist; broadcasts that arrive while it holds another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Is this event for the playlist?
            if (isPlayingThisPlaylist()) {
                // Yes, so update the seek bar title if it is a track change
                if ("com.welvetor.cantocodornadenordesteoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String playerState = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.STATE");
                    intent.getIntExtra("com.welvetor.cantocodornadenordesteoffline.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name, since valueOf
                    // accepts nothing else; states without a case only redraw the list.
                    switch (AudioService.PlaybackState.valueOf(playerState)) {
                        // Stopped resets the bar and time, shows play, ends blinking and clears
                        // the title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                // Clear the name of the stopped track
                                setTrackTitle("");
                            }

                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused makes the current time blink; Playing and Preparing stop the
                            // blink.
                            blinkTask.start();
                            break;
                        case Playing:
                            // updateSeekBar sets the new duration and restarts progressUpdater for
                            // the playback that just began.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            break;
                    }
                    // Each state change for this playlist redraws the list so its rows reflect the
                    // new player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.welvetor.cantocodornadenordesteoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Moves the bar without seeking, since the seek listener acts only on user
                        // changes.
                        int currentPosition = intent.getIntExtra("com.welvetor.cantocodornadenordesteoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.welvetor.cantocodornadenordesteoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Get the now playing text
                    String name = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.NOW_PLAYING_TEXT");

                    // Is the name empty?
                    if ((name == null) || (name.length() == 0)) {
                        // An empty name shows the no_track text. A name that arrives while the
                        // player is stopped blanks the title instead, unless the title already
                        // shows no_track.
                        name = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))) {
                            // Player is stopped, so clear the name of the track
                            name = "";
                        }
                    }

                    setTrackTitle(name);
                } else if ("com.welvetor.cantocodornadenordesteoffline.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do for track changes
                } else if ("com.welvetor.cantocodornadenordesteoffline.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the track title.
                    String message = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A utility class receiver for receiving ringtone setter task broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * A utility class receiver for receiving playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the list to show the loaded playlist
                boolean sendTrack = false;
                // sendTrack is decided before the playlist field is replaced, so it compares the
                // service with the old playlist: the service is pointed at the new one only if it
                // had no playlist or was on the old one.
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)))) {
                    sendTrack = true;
                }
                // The stored modes are read first and applied to the new playlist, so a loaded
                // file does not override the current shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio203395_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist may already install the playlist; the sendTrack block below
                    // installs it as well when the service held the old one.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // After a load the playlist is sent back to the manager to save; the expanded
                    // branch does not do this, since expandPlaylist already sets
                    // SAVE_AFTER_EXPANDING.
                    savePlaylistState();

                    // Point the service to this playlist
                    if (sendTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // Blinking restarts when the service is paused on the newly loaded playlist.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Make sure we expand the playlist from its source
                expandPlaylist();
            } else if ("com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the list to show the expanded playlist
                boolean sendTrack = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)))) {
                    sendTrack = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the current playlist in place, but the spinner below is
                // stopped in either case.
                Playlist expandedPlaylist = Audio203395_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Point the service to this playlist
                    if (sendTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Make sure to hide the progress action circle
                stopRefreshSpinner();
            } else if ("com.welvetor.cantocodornadenordesteoffline.Audio203395.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread once both
     * services are bound. Downloaded flags are cleared when caching is off or the file is gone.
     * With the player service present, queued downloads resume when auto-download is on, stale
     * PLAYING or STREAMING states become STOPPED, and the current track gets its live state.
     * onPostExecute redraws the list when anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by the creator before execute; doInBackground reads its fields from the worker
         * thread.
         */
        Audio203395 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Make sure there is a playlist
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Is this playlist playing?
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean playing = activity.playlist.matches(servicePlaylist);
                    // When another playlist is playing, AudioItem.empty() stands in as current item
                    // so no track in this playlist counts as the current one.
                    AudioItem currentItem = (playing) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Check for files to re-request now that the audio service is running
                    int count = activity.playlist.size();
                    // isCancelled is checked for each track, so onStop's cancel(true) ends the
                    // loop early.
                    for (int i = 0; i < count; i++) {
                        // See if we've been canceled
                        if (isCancelled()) {
                            break;
                        }

                        // Get the cached item to see what action we need to take
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentItem);

                            // Check the cache item
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(uri);

                                // A downloaded flag survives only when caching is on and the
                                // cache file still exists; in every other case it is cleared here.
                                // The same rule is used in the branch without a service.
                                if (cachedItem.downloaded) {
                                    if (cachingEnabled && isCachedFile(activity, uri)) {
                                        // Already cached, so do nothing
                                    } else {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // What to do we do with this item?
                                CacheItem.Status state = cachedItem.state;
                                // A download resumes only when auto-download is on, the record is
                                // QUEUED and the item is cacheable and not a live stream; it is
                                // started without playing when ready.
                                if (resumeQueued && (state == CacheItem.Status.QUEUED)) {
                                    // If queued, resume the download
                                    if (item.isCacheable() && (!item.source.isLiveStream())) {
                                        boolean playWhenReady = false;
                                        activity.cacheService.downloadAudio(item.uri, false, playWhenReady);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING) ||
                                        (state == CacheItem.Status.STREAMING)) {
                                    // Was playing before so check service now
                                    if (!playing || !isCurrentTrack) {
                                        // Not the track being played, so don't trust this state
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status is set from the service whether or not
                            // the cache had a record for it: STREAMING or PLAYING while playing,
                            // PAUSED while paused, and left as it is otherwise.
                            if (playing && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // We need to mark the Downloaded status, so iterate over every URI so we can cancel if needed
                    int count = activity.playlist.size();
                    // Without the player service only the downloaded flags are checked, using the
                    // same rule as above.
                    for (int i = 0; i < count; i++) {
                        // See if we've been canceled
                        if (isCancelled()) {
                            break;
                        }

                        // Get the cached item to see what action we need to take
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Check the cache item
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(uri);

                                if (cachedItem.downloaded) {
                                    if (cachingEnabled && isCachedFile(activity, uri)) {
                                        // Already cached, so do nothing
                                    } else {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when doInBackground reported a change and the RecyclerView
            // still exists.
            if ((!isCancelled()) && (changed)
                    && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
