/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives a bound AudioService by starting it with play, pause, stop, skip and
 * rewind action intents. Between onStart and onStop it binds AudioService and AudioCacheService
 * and registers three broadcast receivers. Player state, now-playing text and playlist load or
 * expand results come back through those receivers and update the seek bar, buttons, title and
 * list. When both services are connected, a CacheSyncTask brings each track's cache status in line
 * with the player and with storage. Shuffle, repeat and list scroll position persist in
 * SharedPreferences, the track info dialog survives recreation through the instance bundle, and
 * ringtone-type actions wait on a write-settings and storage permission chain held in
 * pendingRequestCode and pendingRequestArg.
 */
package com.welvetor.cantocodornadenordesteoffline;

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

/**
 * The activity is its own click listener for the transport buttons and also takes the adapter's
 * item click and context menu callbacks, so refreshTrackList passes this activity to
 * PlaylistAdapter three times.
 */
public class Audio203390 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes. The list scroll
     * index, player state and current index are written instead to the activity's own
     * getPreferences file.
     */
    private static final String PREFS_NAME = "com.welvetor.cantocodornadenordesteoffline.AudioActivity";
    private static final String PREF_SAVED_LIST_INDEX = "listIndex";
    private static final String PREF_SAVED_PLAYLIST_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
    private static final String PREF_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO shows a spinner while metadata is
     * fetched and is then removed and replaced by DIALOG_TRACK_INFO, which shows the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected RecyclerView trackList;


    protected LinearLayoutManager layoutManager;

    private static boolean firstRun = true;
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it about
     * the theme named material.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Both service references come from the ServiceBinder in the connection callbacks and are null
     * until the first connection. onDestroy sets audioService back to null, and most callers test
     * it before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The playlist this screen shows. It is replaced when the playlist manager broadcasts a loaded
     * or expanded list, and onServiceConnected swaps in the service's own instance when the two
     * match.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance bundle and compared against
     * the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * -1 means unset; onCreate fills it from AppTheme.getThemeId, and both share actions pass it
     * to AppTheme.getAppLabel for their fallback text.
     */
    int accentColor = -1;
    private int swatchColor;

    /**
     * True while the track info dialog is up. It is set when results arrive and cleared by the
     * dialog's OK button or by cancelling it, and it is saved so a recreated activity knows to
     * bring the dialog back.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from the live
     * view, onPrepareDialog reapplies it, and each new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog, one per row. Empty or null values hide their row,
     * except the title, which falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it before showing the spinner and
     * onPrepareDialog reads it to start the fetch; a non-null value in the saved bundle means a
     * fetch was running at recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so that cancelling the spinner or onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Live stream URL for which metadata fetching is skipped; isNewStreamUrl compares against it.
     * It is saved and restored under the LastBad7Html bundle key.
     */
    volatile String lastBadStreamUrl;
    /**
     * True when the playlist resources must be expanded by the playlist manager service instead of
     * being built here. It decides whether onCreate loads a saved list, whether onRestart
     * refreshes and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is started as soon as both a playlist and the service are present.
     * onCreate clears it, and onServiceConnected and refreshTrackList clear it once they have
     * acted on it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * The refresh item whose action view shows progress. It is null before the menu exists or when
     * the refresh item was removed because the playlist is not expandable.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a showRefreshAction request made before the menu was built. onCreateOptionsMenu
     * replays it once refreshMenuItem is found, and it is saved in the bundle so the progress
     * survives recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    private CacheLoadTask pendingLoad;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. serviceStarting is
     * set when bindService is called and is cleared only in onStop, so onStart does not bind a
     * second time while a connection is pending or open.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Launched by whichever of the two connection callbacks fires second, once both services are
     * available, and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * One Toast reused by showToast; each call resets its text and shows it again.
     */
    private Toast toast = null;
    /**
     * Both colours start at the same fixed value until applyColorTheme computes them. activeColor
     * tints the transport buttons and time texts, and inactiveColor tints the shuffle and repeat
     * indicators while their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean cacheBound;


    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * These flags decide which context menu entries are offered and whether selecting them does
     * anything; showShareAction decides whether the toolbar keeps its share item.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * The visibility the blinker applies on its next tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread; metadata results use
     * it to change dialogs.
     */
    private final Handler handler = new Handler();


    /**
     * Content view inflated for the track info dialog in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private int lastRotation = -1;

    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and track index of a request waiting on a
     * permission; -1 in either field means no request. They outlive the trip to the system
     * settings screen so onActivityResult can continue the request.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Runs when AudioService binds. It decides which playlist the service and this screen share,
     * refreshes the controls, and starts a CacheSyncTask if the cache service is already bound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;
            // updateSeekBar reads audioService, so it can only run once the field has been set.
            updateSeekBar();
            // A player that was already paused before this binding gets the blinking time here,
            // from its current state.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Three cases. If the service has no tracks it takes this screen's playlist, without
            // autoplay. If its playlist matches ours, this screen adopts the service's instance,
            // and so its current index, and the adapter is pointed at it. Otherwise the service
            // keeps its own list and nothing is changed.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio203390.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio203390.this.playlist.matches(playlist)) {
                    Audio203390.this.playlist = playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A pending refresh starts the first track now that the service is available.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are refreshed after the possible playlist swap, from the saved modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
            // The sync needs both services. If the cache service is not bound yet, its own
            // connection callback starts the task when it arrives.
            if (cacheBound) {
                cacheTask = new CacheSyncTask();
                cacheTask.host = Audio203390.this;
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Runs when AudioCacheService binds: it asks the service to load its state file and starts the
     * sync if the audio service is already connected.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            cacheService.requestLoad("Audio203390_cache.dat");
            if (serviceBound) {
                cacheTask = new CacheSyncTask();
                cacheTask.host = Audio203390.this;
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // pendingLoad is reset together with the bound flag.
            pendingLoad = null;
        }
    };


    // Blinks the elapsed time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the elapsed time as blinkVisible says, then flips
            // blinkVisible, so successive ticks alternate between visible and hidden. Nothing
            // happens until currentTimeView has been looked up.
            boolean visible = false;
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                if (!blinkVisible) {
                    visible = true;
                }
                blinkVisible = visible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run copies the position to the seek bar
     * and time label, then reposts itself only if the service is still playing, so the loop ends
     * by itself when playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the label then falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Looks the view up on first use and caches it. In a layout without time_current the call does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and skipping the parentheses
     * when all three are empty. For example, "Song", "A" and "1999" give "Song (A, 1999)". The URL
     * is appended when the item allows it. An item without a title uses its URL alone. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            description = audioItem.title;
            if (description == null || description.length() <= 0) {
                String url = audioItem.uri;
                description = url != null && url.length() > 0 ? audioItem.uri : "";
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            description = description + year;
                        }
                    }
                    description = description + ")";
                }

                // The link check sits on the titled branch only, so an untitled item, which
                // already shows its URL, does not get it twice.
                if (audioItem.hasWebLink()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + audioItem.uri;
                }
            }
        }


        // An empty result is returned unwrapped so callers can test its length and substitute
        // their own text, as the share actions do with the app label.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * True only when the service is bound and its playlist matches this screen's. The broadcast
     * receiver, the seek bar and the prev and next buttons act on the service only in that case.
     */
    private boolean isPlayingOurPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the position in the playlist, hands the whole playlist to the service and starts it
     * with a play action carrying the index. The item is read from the adapter, so nothing is sent
     * when the adapter is missing, has no item there, or the service is not connected; the
     * playlist's current index is updated first in every case.
     */
    private void playTrackAt(int position) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // startService keeps the service running after this activity unbinds, and the index
            // extra tells it which track of the handed-over playlist to play.
            Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes the next updateSeekBar reload the now-playing
            // text into the title.
            trackTitleView = null;
            // When not bound yet, binding leads to onServiceConnected, which refreshes the seek
            // bar; when already bound the bar is refreshed directly.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's group id selects the action and its item id carries the track position,
        // which onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2
        // notification sound, 3 alarm sound and 4 share; the info entry is added only when the
        // item exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, while the
            // notification and alarm entries do not depend on it.
            if (allowRingtone && hasCellularRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        // The item id is the track position chosen when the menu was built. Item id -1 goes
        // straight to the base class, as does any group not listed here.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (allowRingtone) {
                        // Ringtone-type actions first need the write settings permission. With it
                        // they go on to the storage permission step; without it the user is asked
                        // to open the system settings screen, and onActivityResult resumes the
                        // request on return.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (allowShare) {
                        // Sharing a row uses describeTrack for that item and falls back to the app
                        // label text when the item has nothing to describe.
                        Intent intent;
                        if (playlist != null) {
                            AudioItem itemAt = playlist.getItem(itemId);
                            if (itemAt != null) {
                                String shareText = describeTrack(itemAt);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppTheme.getAppLabel(this, accentColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.source.isLiveStream();
                            // The track waits in pendingTrackItem for onPrepareDialog, which
                            // starts the fetch when the spinner dialog is shown.
                            pendingTrackItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only cacheable tracks that are not live streams are downloaded. Without
                        // a bound cache service the request goes as a DOWNLOAD intent that starts
                        // the service instead.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                // The last argument matches the AUTOPLAY extra of the intent
                                // fallback below: true in this group, false in group 12.
                                cacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                Intent action = new Intent("com.welvetor.cantocodornadenordesteoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                action.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", audioItem.uri);
                                action.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUTOPLAY", true);
                                startService(action);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, false);
                            } else {
                                Intent action = new Intent("com.welvetor.cantocodornadenordesteoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                action.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", audioItem.uri);
                                action.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUTOPLAY", false);
                                startService(action);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it the
                    // selection is ignored.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the track the service is
                    // currently on in this playlist; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // Restarting from zero seeks the player when the row is the current track
                        // of our playlist, and also stores 0 as the saved progress whenever a
                        // cache service is bound. The list redraws only if one of these happened.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deleting goes through the bound cache service or, failing that, a
                            // DELETE intent that starts it.
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent action = new Intent("com.welvetor.cantocodornadenordesteoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                action.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", audioItem.uri);
                                startService(action);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every listed group reports the event as handled, even when its guard skipped the
            // action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        // -1 means no colour was found. A muted colour tints the controls bar, and the vibrant
        // colour, or -1, goes to applyColorTheme.
        if (mutedColor != -1) {
            swatchColor = mutedColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        applyColorTheme(vibrantColor);
    }

    private void applyColorTheme(int color) {
        int themeRes;
        // With -1 the active colour is the contrast colour of the toolbar theme's background; when
        // no toolbar theme is found it keeps its previous value. Any other value is used as given.
        if (color == -1) {
            themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeRes));
            }
        } else {
            activeColor = color;
        }
        // The inactive colour starts equal to the active one and becomes a muted blend of the
        // toolbar background and the active colour when a toolbar theme exists.
        this.inactiveColor = this.activeColor;
        themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getBackgroundColor(this, themeRes), activeColor);
        }
        // Play, pause, prev, next and the three texts take the active colour; shuffle and repeat
        // start inactive, and their indicator updates recolour them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either forced onto the toolbar or removed. The refresh item is kept and
        // remembered only for expandable playlists, and a progress request made before the menu
        // existed is replayed here.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // This keeps share on the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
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
     * Pause is shown only when playback is running and the service is playing this playlist.
     * Otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingOurPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        // After this call only one of the two buttons is visible, as far as each exists in the
        // layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebinds the seek bar to the service each time it is called. The bar is disabled unless our
     * playlist is the one playing; otherwise its maximum becomes the duration, position and time
     * labels are refreshed, polling starts while playing, and a listener that seeks on user drags
     * is installed.
     */
    private void updateSeekBar() {
        // The bar is looked up again on every call, because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingOurPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        // The title is reloaded only when its cached view was dropped, as
                        // playTrackAt and onStop do.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // The variable is reused for the duration; -1 again means unknown and shows
                    // 0:00.
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the progressRunnable loop one second from now.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // With no track loaded, the bar is enabled but sits at 0.
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while our playlist is the one playing, but the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so it can still be saved and
        // compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void resetProgress() {
        // Zeroes the bar and label, looking the bar up again if onStop dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopBlinking() {
        // After stopping, the label is forced visible so it is not left hidden mid-blink. Nothing
        // happens until currentTimeView has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Handles every transport control by view id. Views without a listed id are ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    int trackIndex;
                    // The playlist is handed over before each play so the index sent with the
                    // intent refers to it; without a playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only when it plays our playlist. Otherwise
                // they just move the local selection and redraw the list, and with no playlist at
                // all they show an error.
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each step persists the mode and toasts its message.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; a cancel by
        // back press or outside touch goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).show();
    }

    private static String getEventName() {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203390_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio203390_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout instead of
            // taking a new one.
            viewStub.setInflatedId(View.NO_ID);
            // If inflating yields no view, the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which spares it layout passes.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // accentColor is set only once, while it still holds -1.
        if (accentColor == -1) {
            accentColor = AppTheme.getThemeId(this);
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadStreamUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending item or an open info dialog means the dialog has to come back after
            // recreation.
            restoringTrackInfo = this.pendingTrackItem != null || this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.refreshPending = false;
        // A running load broadcasts its result later, so only the flags are worked out here, and
        // only on a fresh start since a restored bundle already holds them.
        if (Audio203390_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203390_track_types, R.array.Audio203390_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion in progress shows the refresh progress now, or once the menu exists.
            if (Audio203390_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203390_track_types, R.array.Audio203390_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // While a track info dialog is being shown or restored, a maximum age of 0 is
                // passed. Otherwise the age is one day.
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                // The load request goes to the playlist manager service; its PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast continues in PlaylistManagerReceiver.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built right away from the resource arrays with the
                // saved modes, so the list is ready without a service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio203390/playlist_678851_245788_203390";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio203390_track_files, R.array.Audio203390_track_titles, R.array.Audio203390_track_descriptions, R.array.Audio203390_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.ownerClassName = getClass().getName();
                this.playlist = tracks.build();
                refreshTrackList();
            }
        }
        // The hardware volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColorTheme derive the colours from the toolbar theme until a swatch
        // arrives in onToolbarSwatchReady.
        applyColorTheme(-1);
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, accepting it only if it
     * is no older than maxAge. The answer arrives as a broadcast; a not-loaded answer leads
     * PlaylistManagerReceiver to call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent action = new Intent("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.action.LOAD", null, this, Audio203390_PlaylistManager.class);
        action.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", "Audio203390_playlist.json");
        action.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(action);
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager service. A playlist built
     * from only the key, saved modes and owner class goes into the manager's static slot, then the
     * intent passes the resource array ids and asks for the result to be saved.
     */
    private void expandPlaylist() {
        Intent action = new Intent("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203390_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio203390/playlist_678851_245788_203390";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio203390_PlaylistManager.setCurrentPlaylist(expander.build());
        action.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203390_track_files);
        action.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203390_track_titles);
        action.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203390_track_descriptions);
        action.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203390_track_types);
        action.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", "Audio203390_playlist.json");
        action.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(action);
        // Progress is shown until the EXPANDED broadcast, an ERROR_EXPANDING status or onStop
        // hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * first-visible row saved by savePlaylistPosition, 0 if none was saved.
     */
    private void refreshTrackList() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio203390));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int i = preferences.getInt(PREF_SAVED_LIST_INDEX, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean playingOurs = this.playlist.matches(this.audioService.getPlaylist());
                // The && binds tighter than ||, so the first track starts when the service is
                // stopped, or when it is paused on a different playlist. A service paused on our
                // own playlist is left as it is.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playingOurs) {
                    playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * The saved name wins and defaults to OFF when nothing is saved, so the playlist and service
     * fallbacks are reached only when the preferences object is null. A saved name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(PREF_PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup order as loadRepeatMode, defaulting to SEQUENTIAL, with the same valueOf
     * behaviour on an unknown saved name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PREF_PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and tints it active; any other mode resets the
            // shuffle icon and tints it inactive.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode goes to both this screen's playlist and the service's, and SHUFFLE reshuffles
        // each. The service's list is not shuffled again when it holds the same tracks as the
        // local one, which was just shuffled; with no local playlist it is always shuffled.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_SHUFFLE_MODE, shuffleMode.name());
                // commit writes the preference synchronously before the toast is shown.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF shows the plain repeat icon in the inactive colour; ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both in the active colour.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Unlike shuffle, the service receives the repeat mode through its own setter rather than
        // through its playlist's field.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible, together with the playlist's player state and current index.
     * refreshTrackList scrolls back to the stored row.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt(PREF_SAVED_LIST_INDEX, firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString(PREF_SAVED_PLAYLIST_STATE, this.playlist.playerState.name());
                        edit.putInt(PREF_CURRENT_TRACK_INDEX, this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent action = new Intent("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.action.SAVE", null, this, Audio203390_PlaylistManager.class);
        action.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", "Audio203390_playlist.json");
        // The manager service takes the playlist from its static slot, so the slot is filled
        // before the SAVE intent is sent.
        Audio203390_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(action);
    }

    // Hands a freshly loaded playlist to the service, keeping the track that is currently playing selected.
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds this screen's playlist object, no index is
                // recomputed and only the playback state is copied. Otherwise the service's list
                // must match the new one, or the method returns without handing it over.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only while it still points at the item
                    // being played. Otherwise the playing item is looked up in the new list, first
                    // with indexOf and then by URI; for example, if the service is on index 3 but
                    // the playing track sits at 5 in the new list, the result is 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameItems(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // A service with no playlist at all gets the new one directly, without a state copy.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding happens only once per start. serviceStarting covers the gap between bindService
        // and onServiceConnected.
        this.playbackType = PodcastPreferences.getPlaybackType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so the two bindings are always undone
            // together in onStop.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter intentFilter;
        // Each receiver is registered only when its field is null and is unregistered and cleared
        // in onStop, so a start never registers one twice.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.welvetor.cantocodornadenordesteoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            intentFilter = new IntentFilter("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // If the service is not connected yet, the bar stays disabled until onServiceConnected
        // calls this again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the saved status picks the refresh: EXPANDED re-expands from
        // resources and SAVED reloads the file with a one-day age limit; other statuses do
        // nothing.
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio203390_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the dialog content and flags that onCreate reads back under the same keys. The
        // scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is kept.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it is in place even if the activity is
        // later destroyed.
        savePlaylistPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Tears down in this order: saves an expandable playlist unless the manager is already
        // saving or expanding, cancels the sync task, unbinds both services, unregisters the
        // receivers and drops cached views so the next start looks them up again.
        if (this.playlistExpandable && !Audio203390_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceStarting) {
            // Both connections are unbound together because onStart binds them together; the flags
            // are reset so the next onStart binds again.
            unbindService(this.audioServiceConnection);
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running metadata task is cancelled so its result does not touch dialogs of a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // With a track loaded, the text is the now-playing text plus the current item's link;
            // otherwise it is describeTrack of the playlist's selected item; failing both, it is
            // the app label.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as now-playing text.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppTheme.getAppLabel(this, this.accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll position is saved before re-expanding so the rebuilt list comes back to
            // the same row.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle items report unhandled, so the base class also receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // This action shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write settings screen. If the permission is now
        // granted and a request is pending, the storage permission step follows; otherwise the
        // pending request is forgotten. For example, choosing the alarm sound for track 4 stores 3
        // and 4, and on return requestStoragePermission(3, 4) runs.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRequestArg == -1)) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isNewStreamUrl(String url) {
        // Null counts as not new, so a live item without a URI shows its basic info without a
        // fetch.
        return url != null && !url.equals(this.lastBadStreamUrl);
    }

    private boolean isCachedFileAvailable(String url) {
        // Checks the file on disk at the cache service's path for the URL; false without a bound
        // service or with a null or empty URL.
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Each managed dialog is created once and filled or started in onPrepareDialog on
            // every show. Both ways of closing the info dialog clear showingTrackInfo so it is not
            // brought back after recreation.
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner abandons the fetch and removes the dialog so its
                        // next showing is created afresh; nothing happens if no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each info row has a heading, a line and a text. All three are hidden when the value is
            // null or empty, and shown otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // A missing title shows the track_has_no_title text instead of hiding the row.
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only when the description row is
                        // shown, and is posted so it runs after the dialog has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Three paths fetch info. Live streams use StreamMetadataTask. Assets are read through a
            // file descriptor. Anything else uses MetadataTask with the URL. A live stream whose
            // URL equals lastBadStreamUrl skips fetching and shows the basic info at once.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isNewStreamUrl(item.uri)) {
                        // The item stays pending until a result arrives, so a recreation during
                        // the fetch starts it again.
                        this.pendingTrackItem = item;
                        StreamMetadataTask metadataTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataReady(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo info) {
                            // A null result counts as empty tags. The item's own title stands in
                            // for a missing tag title, the stream status row is blanked and the
                            // description comes from the item.
                            TrackInfo tags = info != null ? info : new TrackInfo();
                            String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog drops the spinner so its next use is created afresh,
                            // and the info dialog is then shown with the new fields.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        this.trackInfoTask = assetMetadataTask;
                        try {
                            String assetPath;
                            String url = item.uri;
                            // Asset paths are prefixed with the playlist folder when one is set;
                            // for example, folder audio and uri a.mp3 give audio/a.mp3.
                            String folder = this.playlist.folder;
                            if (folder == null || "".equals(folder)) {
                                assetPath = url;
                            } else {
                                assetPath = folder + "/" + url;
                            }
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch is abandoned and the basic
                            // info is shown instead, posted to the handler rather than run inside
                            // onPrepareDialog.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 there is no runtime write settings permission to check, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Remembers which action and track started the request so it can resume in onActivityResult.
     * Positive opens the write-settings screen for this package. Negative or cancel
     * forgets the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.welvetor.cantocodornadenordesteoffline"));
                        // Request code 50 is the one onActivityResult waits for.
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    private void requestStoragePermission(final int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = trackIndex;
        // With the permission already held, the sound is
        // set at once and the pending request is cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            // Groups 1, 2 and 3 map to the ringtone, notification and alarm types.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio203390.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            return;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * External storage must be mounted. Live streams cannot become a sound. A ringtone is
     * refused on devices without a cellular radio, while notification and alarm sounds are still
     * allowed.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        AudioItem audioItem = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    Intent intent;
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the item, the playlist's folder and the
                        // RingtoneManager type.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Clears the pending fetch at once, then on the handler removes the spinner and fills the
     * dialog fields. Without metadata the title is just the item title; with it the title gains a
     * blank line and the current song, and the status row lists online status, current and unique
     * listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // StreamMetadata.empty() is compared by reference, so only that instance or
                    // null counts as no metadata.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = Audio203390.this.getString(streamMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio203390.this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + lineSeparator + Audio203390.this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineSeparator + Audio203390.this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineSeparator + Audio203390.this.getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    // The tag rows are blanked, so only the title, status and description rows
                    // show for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUrl(audioItem.uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Expands the refresh item's action view, or records the request in startProgressPending when
     * the menu has not been built yet.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressPending = false;
            return;
        }
        this.startProgressPending = true;
    }

    private void hideRefreshAction() {
        // Collapses the progress view if the menu exists and drops any request still waiting for
        // the menu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressPending = false;
    }

    /**
     * A missing telephony manager counts as having a radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean shuffling;
        // Runs each time the menu opens and checks the submenu entries matching the saved modes.
        // Any shuffle mode other than SEQUENTIAL counts as shuffling, and an unlisted repeat mode
        // checks the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffling = false;
                } else {
                    shuffling = true;
                }
                menuItem = subMenu.findItem(shuffling ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups from requestStoragePermission. Only a first result
     * of PERMISSION_GRANTED sets the sound. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared for every request code, whether or not the sound was set.
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained; onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }



    /**
     * Brings every playlist item's cache entry in line with storage and the player, off the main
     * thread. Downloaded marks are dropped when caching is off or the file is gone, queued entries
     * start downloading when auto download is on, stale PLAYING or STREAMING marks become STOPPED,
     * and the current track is marked STREAMING, PLAYING or PAUSED from the service. It returns
     * whether any entry changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; the task reads the activity's playlist and both
         * services through it.
         */
        Audio203390 host;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.host.playlist != null && this.host.cacheService != null) {
                boolean storageAvailable = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (this.host.audioService != null) {
                    boolean playingOurs = this.host.playlist.matches(this.host.audioService.getPlaylist());
                    // When another playlist is playing, rows are compared against an empty item
                    // instead of the service's current one.
                    AudioItem current = playingOurs ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.host.playlist.size();
                    changed = false;
                    // isCancelled is checked on each pass so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameAs = item.isSameItem(current);
                            if (this.host.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.host.cacheService.getItem(url);
                                // For example, an entry marked downloaded is unmarked when caching
                                // is disabled or its file no longer exists at the cache path.
                                if (cacheItem.downloaded && !(storageAvailable && this.host.isCachedFileAvailable(url))) {
                                    this.host.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.host.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!playingOurs || !isSameAs)) {
                                    this.host.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: streaming or local
                            // playback while playing, PAUSED while paused, and left alone
                            // otherwise.
                            if (playingOurs && isSameAs) {
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        this.host.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        this.host.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.host.audioService.isPaused()) {
                                    this.host.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded marks can be checked.
                    int size = this.host.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.host.cacheService.hasItem(url) && this.host.cacheService.getItem(url).downloaded && !(storageAvailable && this.host.isCachedFileAvailable(url))) {
                                this.host.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.host.playlist != null) {
                    AudioCacheService service = this.host.cacheService;
                }
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground; a cancelled task skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.host.trackList != null) {
                RecyclerView.Adapter adapter = this.host.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Applies player broadcasts to the controls, but only while the service plays this
            // screen's playlist; broadcasts for any other playlist are ignored.
            if (isPlayingOurPlaylist()) {
                if ("com.welvetor.cantocodornadenordesteoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.STATE");
                    intent.getIntExtra("com.welvetor.cantocodornadenordesteoffline.extra.PLAYER_TYPE", 0);
                    // The state extra holds an AudioService.PlaybackState name; valueOf throws on
                    // a null or unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing already shows the pause button and zeroes the progress before
                        // any position is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stopped player blanks the title unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the row markers follow the player.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.welvetor.cantocodornadenordesteoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.welvetor.cantocodornadenordesteoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.welvetor.cantocodornadenordesteoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        // While stopped, new now-playing text gives a blank title unless no_track
                        // is showing; null or empty text becomes no_track.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.welvetor.cantocodornadenordesteoffline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.welvetor.cantocodornadenordesteoffline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean adoptPlaylist = true;
            String action = intent.getAction();
            if ("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // adoptPlaylist stays true only when the service is bound and has no playlist or
                // one that matches the old local playlist; the service is then switched to the new
                // list.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist currentPlaylist = Audio203390_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A list loaded while our playlist is paused restarts the blinking time.
                    if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist currentPlaylist = Audio203390_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress is hidden even when the manager had no playlist to hand
                // over.
                hideRefreshAction();
            } else if (!"com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welvetor.cantocodornadenordesteoffline.Audio203390.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
