/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, drives playback through a
 * bound AudioService and per-track downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or, when its tracks need expanding, loaded, expanded
 * and saved by the Audio203397_PlaylistManager service. That service hands the result back through
 * its static current playlist and a broadcast to PlaylistManagerReceiver. Services are bound and
 * the three receivers registered in onStart, and both are undone in onStop; AudioServiceReceiver
 * keeps the title, seek bar, time labels and play/pause buttons in step with the player state.
 * Shuffle and repeat modes persist in the PREFS_NAME preferences, while list position and current
 * track go to the activity's own preferences, and context menu entries are routed by group id to
 * info, caching, sound and share actions.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio203397 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Sent as the FILENAME extra with each save, load and expand request, so the playlist manager
     * reads and writes one stored file for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio203397_playlist.json";

    /**
     * Name passed to AudioCacheService.requestLoad each time the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio203397_cache.dat";

    /**
     * Preferences file used by getRepeatMode, getShuffleMode, applyRepeatMode and
     * applyShuffleMode. It holds the REPEAT_MODE and PLAYLIST_MODE keys, while list position and
     * current track go to getPreferences instead.
     */
    private static final String PREFS_NAME = "com.welvetor.cantocodornadenordesteoffline.AudioActivity";

    private static boolean isFirstRun = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and carried across recreation in the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Created in onCreate; savePlaylistState reads its first fully visible row and refreshList
     * scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * The list shown in the RecyclerView. It stays null until onCreate builds it or a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies it, and audioConnection may swap it
     * for the service's own instance when the two match, after which both sides share one object.
     */
    private Playlist playlist;

    /**
     * Set by audioConnection and cleared in onDestroy; onStop unbinds without clearing it, so a
     * null check alone does not tell whether the activity is currently bound.
     */
    private AudioService audioService;

    /**
     * True once audioConnection has connected, while serviceBinding marks a bind that was
     * requested and may not have connected yet. onStart binds only when both are false, and onStop
     * unbinds when either is true and then resets both.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Set when cacheConnection connects; cacheBound tells audioConnection whether the cache side
     * is ready for a CacheSyncTask.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;

    private CacheLoadTask pendingLoader;

    /**
     * The running cache reconciliation, started by whichever of the two service connections
     * completes second and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Each receiver field is non-null while that receiver is registered: onStart creates and
     * registers it when null, and onStop unregisters it and sets it back to null, keeping the two
     * calls paired.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Read by refreshList and audioConnection; when true, either of them starts track 0 and then
     * clears it. onCreate resets it to false on every create.
     */
    private boolean refreshOnResume;

    /**
     * True while the track-info dialog (id 2) is showing. showTrackInfo sets it and the dialog's
     * OK and cancel clear it. It survives recreation, so onCreate loads the playlist with a zero
     * max age and onPrepareDialog refills the dialog.
     */
    boolean showingTrackInfo;

    /**
     * The metadata loader started by onPrepareDialog for dialog 3. It is cancelled when that
     * progress dialog is cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoLoader pendingTask;

    /**
     * The track whose info is being fetched. It is saved as a parcelable so a recreated activity
     * knows a lookup was under way, and dialog 3 reads it when prepared.
     */
    AudioItem pendingItem;

    /**
     * The one live-stream uri that isNewStreamUrl treats as already seen. It is saved in instance
     * state, and volatile so a write from any thread is visible to the next read.
     */
    volatile String lastBadStreamUrl;

    /**
     * These flags gate the matching entries added in onCreateContextMenu and the handlers in
     * onContextItemSelected; shareMenuEnabled separately decides whether the toolbar share item
     * stays.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * True when the track resources need expanding by the playlist manager; the playlist is then
     * loaded, saved and refreshed through that service rather than built directly.
     */
    private boolean playlistExpandable;

    /**
     * The refresh item whose action view shows progress while expanding. It is null before the
     * menu is created or when the item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a showRefreshAction call made before refreshMenuItem existed, so
     * onCreateOptionsMenu can expand the action view once the item is there.
     */
    private boolean startProgressWhenReady;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled by onPrepareDialog from the
     * info fields below.
     */
    private View infoView;

    /**
     * The info fields hold the text for dialog 2. showTrackInfo fills them, and
     * onSaveInstanceState keeps them so a recreated dialog shows the same data.
     */
    String infoTitle;

    String infoAlbum;

    String infoArtist;

    String infoYear;

    String infoShoutcast;

    String infoDescription;

    /**
     * Vertical scroll of the info dialog; it is measured only while the dialog shows and applied
     * after layout in onPrepareDialog.
     */
    int infoScrollY;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Muted swatch colour applied to the player controls' background in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * ARGB colours for the controls: primary tints the main buttons, texts and active indicators,
     * and secondary tints the inactive shuffle and repeat indicators. applyToolbarColors replaces
     * both at the end of onCreate.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * One toast reused by showToast, so a new message replaces the text of the existing toast
     * instead of creating another.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTitleText, kept even when no title view exists. It is saved in state
     * and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * These codes serve twice: as the request code for the storage permission and as the selector
     * in tryWriteFile and onRequestPermissionsResult. Codes 1, 2 and 3 map to the ringtone,
     * notification and alarm types.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;

    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;

    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * The sound request and playlist index waiting on a permission dialog or the settings screen.
     * A value of -1 means nothing is pending, and the outcome paths reset both.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;

    /**
     * Holds -1 until onCreate resolves the theme; it is used to look up the app label for share
     * text.
     */
    int themeId = -1;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Reads REPEAT_MODE with OFF as the default, so nothing stored yields OFF. Because valueOf
     * never returns null, the playlist, service and OFF fallbacks below are reached only when
     * getSharedPreferences returns null. A stored string that is not a constant name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat != null) {
            return repeat;
        }
        if (this.playlist != null) {
            repeat = this.playlist.repeatMode;
        } else if (this.audioService != null) {
            repeat = this.audioService.getRepeatMode();
        } else {
            repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Same scheme as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default. The
     * playlist and service fallbacks run only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle != null) {
            return shuffle;
        }
        if (this.playlist != null) {
            shuffle = this.playlist.shuffleMode;
        } else if (this.audioService != null) {
            shuffle = this.audioService.getShuffleMode();
        } else {
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * These setters look their view up once and cache it; if the layout lacks the view, the call
     * does nothing. onStop drops titleView, so the next title update looks it up again.
     */
    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so saved state and the Stopped
     * handling see it even when no title view exists.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Shows pause only while playing and while the service plays this playlist, otherwise play, so
     * the two buttons get opposite visibility. Example: a service playing another screen's
     * playlist passes playing true, but isPlayingThisPlaylist is false, so play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Records the request and index first, because the permission and dialog answers arrive later
     * and read them back. Without WRITE_EXTERNAL_STORAGE it either shows the rationale dialog or
     * requests at once, and onRequestPermissionsResult finishes the job. With the permission it
     * dispatches straight away; for example, tryWriteFile(3, 5) calls setRingtoneOrSound(5,
     * TYPE_ALARM) and resets both pending values to -1.
     */
    private void tryWriteFile(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, which still holds the requestCode stored
                                        // above, because the click arrives after this method has
                                        // returned.
                                        ActivityCompat.requestPermissions(Audio203397.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, drops the pending
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system dialog is shown directly with the same
                // code that onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than 1 to 3 do nothing here but still clear the pending values below.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Used when Settings.System.canWrite is false. It stores the request, explains why, and on OK
     * opens the system screen for this package with request code 50. onActivityResult then checks
     * the permission again and, if it is granted, continues through tryWriteFile with the stored
     * values.
     */
    private void openWriteSettingsScreen(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welvetor.cantocodornadenordesteoffline"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by which; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).show();
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer releases
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203397_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared parent checker whether a parent screen can be reached, using the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves list position and playback state on every pause, so refreshList can restore the scroll
     * after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only request code 50 is handled. If writing settings is now allowed and a request is
     * pending, it resumes through tryWriteFile, which may still ask for storage permission; if not
     * allowed, the pending request is dropped. The result is always passed on to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                        tryWriteFile(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For codes 1 to 3 the sound is set only if the first result is granted; a denial is dropped
     * without a message. Only other codes reach the base class, and the pending values are cleared
     * at the end in every case. Example: code 2 with grantResults [GRANTED] sets the notification
     * sound for pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Builds the screen in a fixed order: inflate the player controls, wire buttons, set up the
     * list, restore saved state, pick the playlist source, then set the volume stream, ad,
     * rotation and colours. Only the non-expandable branch calls refreshList here; otherwise the
     * list fills when the manager's broadcast arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio203397_activity_title);

        // The stub is replaced by the music_controls layout, and the lookups of play, pause and
        // the other buttons below depend on this inflation coming first.
        ViewStub playerStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id its own layout gives it instead of
            // taking the stub's.
            playerStub.setInflatedId(View.NO_ID);
            View inflatedView = playerStub.inflate();
            if (inflatedView == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
        // Each control is optional: a view missing from the layout simply gets no listener.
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
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shufflebutton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shufflebutton != null) {
            shufflebutton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the next line dereferences it and
        // refreshList and playTrackAt use it later.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.themeId == -1) {
            this.themeId = AppTheme.getThemeId(this);
        }

        // hasTrackInfo marks a restored pending lookup; together with showingTrackInfo it lowers
        // the load max age to 0.
        boolean hasTrackInfo = false;
        boolean startingFresh = (savedInstanceState == null);
        // The restored fields mirror the keys written in onSaveInstanceState; missing strings come
        // back null and the scroll comes back as 0.
        if (!startingFresh) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                hasTrackInfo = true;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view at once, before any service broadcast
            // arrives.
            if (statusText != null) {
                setTitleText(statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, so a restored activity does not auto-start track 0.
        this.refreshOnResume = false;

        // When the manager is already loading or expanding, no new request is started and the
        // broadcast from the running one fills the list.
        if (!Audio203397_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203397_track_types, R.array.Audio203397_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is one day. It is 0 while a track-info dialog is open or being
                // restored.
                loadPlaylist(this.showingTrackInfo || hasTrackInfo ? 0 :  DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the persisted modes, so the list can be shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio203397/playlist_678851_245788_203397";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio203397_track_files,
                        R.array.Audio203397_track_titles,
                        R.array.Audio203397_track_descriptions,
                        R.array.Audio203397_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                this.playlist = tracks.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203397_track_types,
                        R.array.Audio203397_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion in progress shows the refresh progress, or queues it until the menu
            // exists.
            if (Audio203397_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.showContentAd(this, layout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Passing -1 asks applyToolbarColors to derive the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Binds AudioService and AudioCacheService together only when no bind is active or pending,
     * then registers the three receivers and syncs the seek bar. Connection callbacks arrive
     * later, so work that needs the service waits for audioConnection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackType(this);
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, matching the
        // unregister-and-null in onStop.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welvetor.cantocodornadenordesteoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }
        // If no service reference exists yet, this only disables the seek bar; audioConnection
        // syncs again on connect.
        syncSeekBar();
    }

    /**
     * Tears down what onStart set up, and first saves an expandable playlist unless the manager is
     * already saving or expanding. The title view and seek bar references are dropped so later
     * calls look them up again, and the refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio203397_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelled because the task reads this activity's services, which are unbound below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both services were bound together in onStart, so both are unbound here; serviceBinding
        // also counts, so a bind still in flight is released.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's status; other statuses leave the list as it was.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio203397_PlaylistManager.getStatus(this);
            // An expansion that finished while the activity was stopped is fetched again. A SAVED
            // playlist is reloaded with a one-day max age.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back. The info-dialog scroll is measured and written only
     * while that dialog shows; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);

        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Share is pinned to the action bar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a progress request made before the menu existed is applied now
     * that the item exists. The base class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks the "on" entry, and an unknown repeat mode checks
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem m = menu.findItem(R.id.shuffle_mode);
        if (m != null) {
            SubMenu sm = m.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                MenuItem item;
                item = sm.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        m = menu.findItem(R.id.repeat_mode);
        if (m != null) {
            SubMenu sm = m.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                MenuItem item;
                int repeatId;
                switch (repeat) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                item = sm.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items, and items that leave found false go to the base class. The repeat
     * choices act only with a playlist; without one they also fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                found = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeat, null);
                    found = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeat, null);
                    found = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeat, null);
                    found = true;
                }
                break;
            // Builds the share text in order of preference. First comes the service's now-playing
            // text, unless it equals the no_track string, plus the current item's web link. Next
            // is the current playlist item formatted by buildTrackTitle, and last a listening_to
            // line naming the app.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null &&
                        this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    String trackTitle = "";
                    if ((title != null) && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            trackTitle = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasWebLink()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                    shareText = trackTitle;
                } else {
                    if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                        shareText = buildTrackTitle(this.playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTheme.getAppLabel(this, this.themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                found = true;
                break;
            }
            // Saves the list position, then starts a fresh expansion; the values returned by
            // eventName and getActivityTitleForAnalytics are not used.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                found = true;
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Sends the service's stop action as a start-service intent rather than calling the
            // service directly.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getActionStop(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                found = true;
                break;
            default:
                break;
        }
        if (!found) {
            found = super.onOptionsItemSelected(item);
        }
        return found;
    }

    /**
     * The item id carries the playlist position and the group id picks the action;
     * onCreateContextMenu in this class adds groups 1, 2, 3, 4 and 6. An id of -1 skips every
     * action and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean found = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 15 and 14 both start playback at the chosen position.
                case 15:
                    found = true;
                    this.playTrackAt(index);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 14:
                    found = true;
                    this.playTrackAt(index);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Group 11 downloads and then plays (AUTOPLAY true), while group 12 below
                // downloads only. Live streams and items that are not cacheable are ignored. When
                // the cache service is not bound, the request goes to it as a DOWNLOAD intent
                // instead.
                case 11:
                    found = true;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() &&
                                (!audioItem.source.isLiveStream())) {
                            if (this.cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    found = true;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() &&
                                (!audioItem.source.isLiveStream())) {
                            if (this.cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this entry does nothing.
                case 13:
                    found = true;
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Pause (16) and stop (17) act only when the chosen row is the current track of
                // the playlist the service is playing. startPosition 0 and auto-play off are set
                // before the action is sent.
                case 16:
                    found = true;
                    if ((this.audioService != null) &&
                            (this.playlist != null)) {
                        boolean isPlaylistBeingPlayed = this.playlist.matches(this.audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylistBeingPlayed ?
                                this.playlist.isCurrentIndex(index) : false;
                        if (isCurrentTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getActionPause(),
                                    null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    found = true;
                    if ((this.audioService != null) &&
                            (this.playlist != null)) {
                        boolean isPlaylistBeingPlayed = this.playlist.matches(this.audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylistBeingPlayed ?
                                this.playlist.isCurrentIndex(index) : false;
                        if (isCurrentTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getActionStop(),
                                    null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Group 18 rewinds the stored progress to zero. For the current playing track it
                // also seeks the player to 0; for any other track only the cache's stored progress
                // is reset, which needs the cache service. The list is redrawn when anything
                // changed.
                case 18:
                    found = true;
                    if ((this.audioService != null) &&
                            (this.playlist != null)) {
                        boolean needUpdate = false;
                        boolean isPlaylistBeingPlayed = this.playlist.matches(this.audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylistBeingPlayed ?
                                this.playlist.isCurrentIndex(index) : false;
                        if (isCurrentTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemUri(index), 0);
                            }
                            needUpdate = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(index), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, through the bound service or through a DELETE
                // intent.
                case 19:
                    found = true;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Group 6 stores the item and shows dialog 3; the loader starts from
                // onPrepareDialog, not here.
                case 6:
                    found = true;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            boolean canGetStreamInfo = audioItem.source.isLiveStream();
                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // The sound entries (3 alarm, 2 notification, 1 ringtone) first need permission to
                // write system settings, then storage permission inside tryWriteFile, before
                // setRingtoneOrSound runs.
                case 3:
                    found = true;
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            tryWriteFile(PERMISSION_REQUEST_ALARM, index);
                        } else {
                            openWriteSettingsScreen(PERMISSION_REQUEST_ALARM, index);
                        }
                    }
                    break;
                // Shares one row: buildTrackTitle's text, or a listening_to line naming the app
                // when the item has neither title nor uri. A toast reports a missing item or
                // playlist.
                case 4:
                    found = true;
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String title = buildTrackTitle(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppTheme.getAppLabel(this, this.themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 2:
                    found = true;
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            this.tryWriteFile(PERMISSION_REQUEST_NOTIFICATION, index);
                        } else {
                            openWriteSettingsScreen(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                case 1:
                    found = true;
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            this.tryWriteFile(PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            openWriteSettingsScreen(PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (!found) {
            found = super.onContextItemSelected(item);
        }
        return found;
    }

    /**
     * Managed dialogs: 3 is an indeterminate progress shown while track info loads, and 2 is the
     * info view. The cancel handler removes dialog 3 rather than only dismissing it, so the next
     * showDialog(3) builds a new one; onPrepareDialog runs on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only when a loader exists: it cancels the loader and clears
                        // pendingItem, so a later show does not resume the lookup.
                        if (Audio203397.this.pendingTask != null) {
                            Audio203397.this.pendingTask.cancel(true);
                            Audio203397.this.pendingTask = null;
                            Audio203397.this.pendingItem = null;
                            Audio203397.this.removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // infoView is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                this.infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(this.infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both exits clear the flag, so onSaveInstanceState stops
                                // recording the dialog as open.
                                Audio203397.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio203397.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 it copies the info fields into the views each time the dialog is shown, but
     * only while showingTrackInfo is true. For dialog 3 it starts the loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo &&
                    (this.infoView != null)) {
                // An empty title falls back to the track_has_no_title string instead of hiding the
                // row.
                TextView text = (TextView) this.infoView.findViewById(R.id.title_text);
                if (text != null) {
                    if ((this.infoTitle != null) && (this.infoTitle.length() > 0)) {
                        text.setText(this.infoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional field shows its heading, divider and text together when the value
                // is non-empty, and hides all three otherwise. Example: an empty infoAlbum hides
                // album_heading, album_line and album_text.
                View label = this.infoView.findViewById(R.id.artist_heading);
                View line = this.infoView.findViewById(R.id.artist_line);
                text = (TextView) this.infoView.findViewById(R.id.artist_text);
                if ((this.infoArtist != null) && (this.infoArtist.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                label = this.infoView.findViewById(R.id.album_heading);
                line = this.infoView.findViewById(R.id.album_line);
                text = (TextView) this.infoView.findViewById(R.id.album_text);
                if ((this.infoAlbum != null) && (this.infoAlbum.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                label = this.infoView.findViewById(R.id.year_heading);
                line = this.infoView.findViewById(R.id.year_line);
                text = (TextView) this.infoView.findViewById(R.id.year_text);
                if ((this.infoYear != null) && (this.infoYear.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                label = this.infoView.findViewById(R.id.shoutcast_heading);
                line = this.infoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
                if ((this.infoShoutcast != null) && (this.infoShoutcast.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                label = this.infoView.findViewById(R.id.description_heading);
                line = this.infoView.findViewById(R.id.description_line);
                text = (TextView) this.infoView.findViewById(R.id.description_text);
                if ((this.infoDescription != null) && (this.infoDescription.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.infoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout has sized the scroll view;
                        // the saved infoScrollY is restored only inside this description branch.
                        final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio203397.this.infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the "getting track info" progress. Preparing it starts the matching
            // metadata loader for pendingItem, and the loader's callback shows dialog 2.
            final AudioItem item = this.pendingItem;
            // A null pendingItem leaves nothing to load, so dialog 3 is removed in a posted
            // runnable that runs after this prepare call returns.
            if (item != null) {
                boolean canGetStreamInfo = item.source.isLiveStream();
                if (canGetStreamInfo) {
                    // A live stream whose uri equals lastBadStreamUrl is not queried again. Its info is
                    // shown at once with empty metadata.
                    boolean foundNewStreamUrl = isNewStreamUrl(item.uri);

                    if (foundNewStreamUrl) {
                        this.pendingItem = item;
                        StreamMetadataTask.Listener callback = new Audio203397_TrackInfoLoadListener(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        this.pendingTask = task;
                        // Live-stream info comes from StreamMetadataTask on the stream uri, and
                        // its listener reports back to this activity.
                        task.execute(new String[]{item.uri});
                    } else {
                        this.handler.post(new Audio203397_TrackInfoFallbackRunnable(this, item));
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback callback = new Audio203397_TrackInfoReadyCallback(this, item);
                    // Bundled assets are opened as file descriptors, and the playlist folder, if
                    // set, prefixes the name. Example: folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        this.pendingTask = task;
                        try {
                            String assetName = item.uri;
                            String folderName = this.playlist.folder;
                            if ((folderName != null) && (!"".equals(folderName))) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(folderName);
                                sb.append("/");
                                sb.append(assetName);
                                assetName = sb.toString();
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio203397_TrackInfoFailedRunnable(this));
                            }
                        }
                    } else {
                        // Any other uri is read by MetadataTask.
                        MetadataTask task = new MetadataTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Cancels any running loader and stops the blink animation after the base teardown; the
     * service reference is dropped here rather than in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none as with an empty list, in this
     * activity's own preferences. With a playlist it also stores the player state and current
     * index. commit writes synchronously, so the values are on disk when this returns, and
     * refreshList reads listIndex back.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Analytics event label; callers evaluate it alongside the activity title.
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches the player controls. Prev and next go to the service only while it plays this
     * playlist; otherwise they move the local selection and redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The service is given this playlist before the play intent. The intent's
                // TRACK_INDEX is the playlist's current index, or 0 without a playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getActionPlay(), null,
                        this, this.audioService.getClass());
                int position = (this.playlist != null) ?
                        this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.TRACK_INDEX", position);
                intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getActionPause(),
                        null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getActionStop(),
                        null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist is true only with a service reference, so audioService is
            // non-null in this branch.
            if (this.isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getActionRewind(),
                        null, this, this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getActionSkip(),
                        null, this, this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the single toast is created lazily and then reused.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * The playlist itself goes through the manager's static setCurrentPlaylist, while the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.action.SAVE", null,
                this, Audio203397_PlaylistManager.class);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", Audio203397.PLAYLIST_FILENAME);
        Audio203397_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to load the stored playlist, passing the max age in milliseconds. It
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist
     * in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.action.LOAD", null,
                this, Audio203397_PlaylistManager.class);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", Audio203397.PLAYLIST_FILENAME);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Seeds the manager with a playlist carrying this screen's key, modes and owner, then sends
     * the four resource array ids and the file name with SAVE_AFTER_EXPANDING set to true. The
     * refresh progress shows until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio203397_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio203397/playlist_678851_245788_203397";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio203397_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio203397_track_files);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio203397_track_titles);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio203397_track_descriptions);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio203397_track_types);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.FILENAME", Audio203397.PLAYLIST_FILENAME);
        intent.putExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the adapter on the first call and afterwards only swaps its playlist, so the
     * RecyclerView keeps one adapter. The scroll position saved by savePlaylistState is applied on
     * each call.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        this.playlist, R.layout.audio_list_row_audio203397));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(position);
                }
            }

            // With refreshOnResume set, a stopped service, or one paused on another playlist,
            // starts this list at track 0; a service already playing is left alone.
            if (this.refreshOnResume && (this.playlist != null) &&
                    (this.audioService != null)) {
                boolean isPlaylistBeingPlayed = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    playTrackAt(0);
                } else if (this.audioService.isPaused() && !isPlaylistBeingPlayed) {
                    playTrackAt(0);
                }
                this.refreshOnResume = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries with the row position as item id, which onContextItemSelected reads back. Track
     * info needs a real item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Formats a share line: the title, then artist, album and year in parentheses, joined by ", "
     * for those present, then the web link. Example: title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". Without a title, only the uri is used.
     */
    private String buildTrackTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackName = item.title;
            if ((trackName != null) && (trackName.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                text = trackName;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                if (item.hasWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String link = item.uri;
                if ((link != null) && (link.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // Empty text stays empty, so callers can fall back to naming the app.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Moves the playlist index, then starts the service on that position if the adapter returns an
     * item and a service reference exists; without the service only the index moves. If not bound
     * it binds with the same intent, otherwise it syncs the seek bar at once. titleView is cleared
     * so syncSeekBar refills the title from the service.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }

        if ((selectedItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getActionPlay(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                this.syncSeekBar();
            }
        }
    }

    /**
     * On connect it stores the service, syncs the seek bar and reconciles playlists. A non-empty
     * service playlist that matches this one replaces the local object, so index and state follow
     * the service. A missing or empty one is replaced by the local playlist, and a different
     * non-empty one is left alone. It then updates the indicators and, if the cache side is ready,
     * starts a CacheSyncTask.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder) baseBinder;
            AudioService service = (AudioService) binder.service.get();
            Audio203397.this.audioService = service;
            Audio203397.this.serviceBound = true;
            Audio203397.this.syncSeekBar();
            // A paused player starts the blinking time label right away.
            boolean paused = Audio203397.this.audioService.getState() == AudioService.PlaybackState.Paused;
            if (paused) {
                if (Audio203397.this.blinker != null) {
                    Audio203397.this.blinker.start();
                }
            }
            if ((Audio203397.this.playlist != null) && (Audio203397.this.audioService != null)) {
                Playlist servicePlaylist = Audio203397.this.audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    boolean uiSame = Audio203397.this.playlist.matches(servicePlaylist);
                    if (uiSame) {
                        Audio203397.this.playlist = servicePlaylist;
                        Audio203397.this.audioService.startPosition = 0;
                        Audio203397.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                Audio203397.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio203397.this.audioService.setPlaylist(Audio203397.this.playlist);
                    Audio203397.this.audioService.startPosition = 0;
                    Audio203397.this.audioService.setAutoPlay(false);
                }
                if (Audio203397.this.refreshOnResume) {
                    Audio203397.this.playTrackAt(0);
                    Audio203397.this.refreshOnResume = false;
                }
            }
            Audio203397.this.updateShuffleIndicator(Audio203397.this.getShuffleMode());
            Audio203397.this.updateRepeatIndicator(Audio203397.this.getRepeatMode());
            // Whichever connection finishes second starts the sync, since the task needs both
            // services.
            if (Audio203397.this.cacheBound) {
                Audio203397.this.cacheTask = new CacheSyncTask();
                Audio203397.this.cacheTask.activity = Audio203397.this;
                Audio203397.this.cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            Audio203397.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder) baseBinder;
            AudioCacheService service = (AudioCacheService) binder.service.get();
            Audio203397.this.cacheService = service;
            Audio203397.this.cacheBound = true;
            // The cache index for this screen is requested by file name before any sync runs.
            Audio203397.this.cacheService.requestLoad(Audio203397.CACHE_FILENAME);
            if (Audio203397.this.serviceBound) {
                Audio203397.this.cacheTask = new CacheSyncTask();
                Audio203397.this.cacheTask.activity = Audio203397.this;
                Audio203397.this.cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio203397.this.cacheBound = false;
            Audio203397.this.pendingLoader = null;
        }
    };

    /**
     * Views looked up lazily by the setters and syncSeekBar; onStop drops titleView and seekBar so
     * they are found again after a restart.
     */
    private TextView totalTimeView, currentTimeView, titleView;

    private SeekBar seekBar;

    private ImageButton playButton, pauseButton;

    /**
     * Each tick flips currentTimeView between visible and invisible. blinkOn starts false, so the
     * first tick hides the label and the second shows it. Ticks do nothing before the view is
     * cached.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    /**
     * Created along with the activity, so runnables posted to it run on the thread that created
     * the activity, which owns the views.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the player's position on the seek bar and current-time label, and reposts itself every
     * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio203397.this.audioService != null) {
                if (Audio203397.this.seekBar != null) {
                    int position = Audio203397.this.audioService.getPosition();
                    if (position != -1) {
                        Audio203397.this.seekBar.setProgress(position);
                        Audio203397.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio203397.this.seekBar.setProgress(position);
                        Audio203397.this.setCurrentTimeText("0:00");
                    }
                    if (Audio203397.this.audioService.isPlaying()) {
                        Audio203397.this.seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again on each call and enables it only when the service plays this
     * playlist. With a track it sets max to the duration, shows position and total time ("0:00"
     * for -1), and starts the progress loop when playing. The change listener is replaced on each
     * call.
     */
    private void syncSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        setTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time label follows
                        // the thumb either way.
                        if (fromUser && (Audio203397.this.audioService != null)) {
                            if (Audio203397.this.isPlayingThisPlaylist()) {
                                Audio203397.this.audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing; otherwise the result of
     * Playlist.matches against the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean matches = false;
        if ((this.audioService != null) && (this.playlist != null)) {
            matches = this.playlist.matches(this.audioService.getPlaylist());
        }
        return matches;
    }

    /**
     * Clears the pending loader state at once and posts the rest to the main handler, where it
     * removes the progress dialog, fills the info fields and shows dialog 2. Null or empty
     * metadata gives just the track title. Otherwise the song title is added after two line
     * breaks, and a five-line status block lists online state, current and unique listeners, peak,
     * maximum and bitrate. Artist, album and year are cleared and the scroll is reset to 0.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        Audio203397.this.infoTitle = item.title;
                        Audio203397.this.infoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio203397.this.infoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            Audio203397.this.infoTitle = item.title;
                        }
                        String status = (metadata.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        Audio203397.this.infoShoutcast =
                                status + newLine +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    Audio203397.this.infoArtist = "";
                    Audio203397.this.infoAlbum = "";
                    Audio203397.this.infoYear = "";
                    Audio203397.this.infoDescription = item.description;
                    Audio203397.this.infoScrollY = 0;
                    Audio203397.this.showingTrackInfo = true;
                    Audio203397.this.showDialog(2);
                    Audio203397.this.isNewStreamUrl(item.uri);
                }
            });
        }
    }

    // Called by Audio203397_TrackInfoReadyCallback and Audio203397_TrackInfoFallbackRunnable. The
    // views are bound by onPrepareDialog when showDialog(2) follows.
    void updateInfoViews() {
    }

    /**
     * Null never counts as new. Only the uri stored in lastBadStreamUrl is treated as already seen.
     */
    private boolean isNewStreamUrl(String url) {
        return (url != null) && (!url.equals(this.lastBadStreamUrl));
    }

    /**
     * Static, so CacheSyncTask can call it with its activity from the background thread. It is
     * true only with a bound cache service, a non-empty url and a file present at the service's
     * path.
     */
    private static boolean isCachedInActivity(Audio203397 activity, String url) {
        return (activity.cacheService != null) && (url != null) && (url.length() > 0)
                && new File(activity.cacheService.getFilePath(url)).exists();
    }

    /**
     * A value of -1 derives primary as the contrast of the toolbar theme background; any other
     * value is used as given. Secondary is a muted mix of that background and primary, or equals
     * primary without a toolbar theme. Both indicators start in secondary, and the indicator
     * updates switch the active one to primary.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.getBackgroundColor(this, toolbarTheme),
                    this.primaryColor);
        }
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The track title view reuses the currentTime variable before it moves on to the time
        // label.
        TextView currentTime = (TextView) this.findViewById(R.id.track_title);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * A muted colour other than -1 becomes the controls' background; the vibrant colour, which may
     * be -1, then recolours the icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        if (mutedColor != -1) {
            this.toolbarColor = mutedColor;
            LinearLayout playerLayout =
                    (LinearLayout) this.findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(vibrantColor);
    }

    /**
     * SHUFFLE keeps the current icon and tints it primary; any other mode resets the shuffle icon
     * and tints it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it on SHUFFLE. The service's playlist
     * also gets the mode, but is reshuffled only when there is no local playlist or hasSameTracks
     * reports false. When both are the instance adopted in audioConnection, the first shuffle has
     * already reordered it. It then updates the indicator, persists PLAYLIST_MODE and shows the
     * toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean rebuildList = (this.playlist != null) ? (!servicePlaylist.hasSameTracks(this.playlist)) : true;
                if (rebuildList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon. ALL_TRACKS and OFF share the repeat icon and differ
     * only in tint: primary for ALL_TRACKS and secondary for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    Drawable drawable =
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service and to the local playlist separately, since they may hold
     * different playlists, then to the indicator and to PREFS_NAME under REPEAT_MODE.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Returns true when no TelephonyManager is available, and false when the phone type is
     * PHONE_TYPE_NONE, as on devices without a phone radio.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live item
     * and, for ringtones, a phone radio; each failure shows a toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        boolean isValidItem = (this.playlist != null) ?
                this.playlist.isValidIndex(position) : false;
        AudioItem selectedItem = isValidItem ? this.playlist.getItem(position) : null;
        if (selectedItem != null) {
            if (selectedItem.source.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    // Hands the freshly loaded playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign newPlaylist to this.playlist before calling, so the identity check asks
        // whether the service already holds this object. If not, and the service's playlist does
        // not match the new one either, the service keeps its own. Otherwise the service's current
        // track is located in the new list: its own index if that still points at its current
        // item, else a search by item and then by uri. Example: if index 4 no longer holds current
        // item X, which sits at 7 in the new list, the result is 7.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    if ((servicePosition == -1) || !AudioItem.areSameItems(servicePlaylist.getItem(servicePosition),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePosition = newPlaylist.indexOf(currentItem);
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // The service's playback state is copied onto the new playlist; a service with no
                // playlist receives the new one without an index or state change.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED both adopt the manager's current playlist with
     * the persisted modes, sync it to the service, and refresh the list and indicators. LOADED
     * also saves again and resyncs the seek bar, while EXPANDED hides the refresh progress.
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean callSetPlaylist = false;
            if ("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it asks whether the service
                // was playing the old list; a service with no playlist counts as yes.
                callSetPlaylist = Audio203397.this.audioService != null;
                if (callSetPlaylist) {
                    if (Audio203397.this.audioService.getPlaylist() != null) {
                        callSetPlaylist = Audio203397.this.audioService.getPlaylist().matches(Audio203397.this.playlist);
                    }
                }
                Playlist.RepeatMode repeat = Audio203397.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio203397.this.getShuffleMode();
                Playlist newPlaylist = Audio203397_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio203397.this.playlist = newPlaylist;
                    Audio203397.this.playlist.repeatMode = repeat;
                    Audio203397.this.playlist.shuffleMode = shuffle;
                    Audio203397.this.syncServicePlaylist(Audio203397.this.playlist);
                    Audio203397.this.refreshList();
                    Audio203397.this.updateShuffleIndicator(Audio203397.this.getShuffleMode());
                    Audio203397.this.updateRepeatIndicator(Audio203397.this.getRepeatMode());
                    Audio203397.this.savePlaylist();
                    if (callSetPlaylist) {
                        Audio203397.this.audioService.setPlaylist(Audio203397.this.playlist);
                        Audio203397.this.audioService.startPosition = 0;
                    }
                    Audio203397.this.syncSeekBar();
                    if ((Audio203397.this.audioService != null) &&
                            Audio203397.this.isPlayingThisPlaylist()) {
                        boolean paused = (Audio203397.this.audioService.getState() == AudioService.PlaybackState.Paused);
                        if (paused) {
                            if (Audio203397.this.blinker != null) {
                                Audio203397.this.blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio203397.this.expandPlaylist();
            } else if ("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                callSetPlaylist = Audio203397.this.audioService != null;
                if (callSetPlaylist) {
                    if (Audio203397.this.audioService.getPlaylist() != null) {
                        callSetPlaylist = Audio203397.this.audioService.getPlaylist().matches(Audio203397.this.playlist);
                    }
                }
                Playlist.RepeatMode repeat = Audio203397.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio203397.this.getShuffleMode();
                Playlist newPlaylist = Audio203397_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio203397.this.playlist = newPlaylist;
                    Audio203397.this.playlist.repeatMode = repeat;
                    Audio203397.this.playlist.shuffleMode = shuffle;
                    Audio203397.this.syncServicePlaylist(Audio203397.this.playlist);
                    Audio203397.this.refreshList();
                    Audio203397.this.updateShuffleIndicator(Audio203397.this.getShuffleMode());
                    Audio203397.this.updateRepeatIndicator(Audio203397.this.getRepeatMode());
                    if (callSetPlaylist) {
                        Audio203397.this.audioService.setPlaylist(Audio203397.this.playlist);
                        Audio203397.this.audioService.startPosition = 0;
                    }
                }
                Audio203397.this.hideRefreshAction();
            } else if ("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welvetor.cantocodornadenordesteoffline.Audio203397.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must name a PlaylistStatus constant, since valueOf throws
                // otherwise.
                String status = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus actualStatus = PlaylistStatus.valueOf(status);
                    switch (actualStatus) {
                        case ERROR_EXPANDING:
                            Audio203397.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expanding the action view shows the progress; before the menu item exists, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if present and drops any deferred request.
     */
    void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Reconciles cache records with the files on disk and with playback, off the main thread,
     * reading the activity's playlist and services. It returns whether any record changed, so
     * onPostExecute redraws the list only then. Without the audio service, only the downloaded
     * flags are checked.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        Audio203397 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;
            if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // isCurrent is acted on only together with playingThisPlaylist in the checks
                    // below.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cached = this.activity.cacheService.getItem(url);
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone from disk.
                                if (cached.downloaded) {
                                    boolean isCached = cachingEnabled ?
                                            isCachedInActivity(this.activity, url) : false;
                                    if (!isCached) {
                                        this.activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.Status status = cached.state;
                                // Queued items are resumed only with auto-download on, and only
                                // for cacheable, non-live items.
                                if (autoDownloadEnabled && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isCacheable() && (!item.source.isLiveStream())) {
                                        this.activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) {
                                    // A PLAYING or STREAMING status left on a track that is no
                                    // longer current is reset to STOPPED.
                                    if (!playingThisPlaylist || !isCurrent) {
                                        this.activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                boolean servicePlaying = this.activity.audioService.isPlaying();
                                if (servicePlaying) {
                                    boolean isStreaming = this.activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        this.activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = this.activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cached = this.activity.cacheService.getItem(url);
                                if (cached.downloaded) {
                                    boolean isCached = cachingEnabled ?
                                            isCachedInActivity(this.activity, url) : false;
                                    if (!isCached) {
                                        this.activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Cancelled runs and runs with no change skip the redraw.
            if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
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

    /**
     * Ignores each broadcast unless the service is playing this playlist. STATE_CHANGED updates
     * the title, buttons, blink and seek bar for the new state and redraws the list.
     * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = Audio203397.this.isPlayingThisPlaylist();
            if (!isPlaying) {
                return;
            }
            if ("com.welvetor.cantocodornadenordesteoffline.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.STATE");
                intent.getIntExtra("com.welvetor.cantocodornadenordesteoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    // Preparing resets the position display to 0:00 and shows pause ahead of
                    // actual playback.
                    case Preparing:
                        if (Audio203397.this.audioService != null) {
                            Audio203397.this.setTitleText(Audio203397.this.audioService.getNowPlayingText());
                        }
                        Audio203397.this.updatePlayPauseButtons(true);
                        if ((Audio203397.this.blinker != null) &&
                                (Audio203397.this.currentTimeView != null)) {
                            Audio203397.this.blinker.stop();
                            Audio203397.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio203397.this.seekBar != null) {
                            Audio203397.this.seekBar.setProgress(0);
                        }
                        Audio203397.this.setCurrentTimeText("0:00");
                        break;
                    // Playing resyncs the seek bar, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        Audio203397.this.syncSeekBar();
                        Audio203397.this.updatePlayPauseButtons(true);
                        if ((Audio203397.this.blinker != null) &&
                                (Audio203397.this.currentTimeView != null)) {
                            Audio203397.this.blinker.stop();
                            Audio203397.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        Audio203397.this.updatePlayPauseButtons(false);
                        if (Audio203397.this.blinker != null) {
                            Audio203397.this.blinker.start();
                        }
                        break;
                    // Stopped resets the bar and time, and clears the title unless it is the
                    // no_track text.
                    case Stopped:
                        if (Audio203397.this.seekBar == null) {
                            Audio203397.this.seekBar = (SeekBar) Audio203397.this.findViewById(R.id.seekbar);
                        }
                        if (Audio203397.this.seekBar != null) {
                            Audio203397.this.seekBar.setProgress(0);
                        }
                        Audio203397.this.setCurrentTimeText("0:00");
                        Audio203397.this.updatePlayPauseButtons(false);
                        if ((Audio203397.this.blinker != null) &&
                                (Audio203397.this.currentTimeView != null)) {
                            Audio203397.this.blinker.stop();
                            Audio203397.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((Audio203397.this.statusText != null) &&
                                (!Audio203397.this.statusText.equals(getString(R.string.no_track)))) {
                            Audio203397.this.setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welvetor.cantocodornadenordesteoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio203397.this.seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int position = intent.getIntExtra("com.welvetor.cantocodornadenordesteoffline.extra.SEEK_POSITION", 0);
                    Audio203397.this.seekBar.setProgress(position);
                    Audio203397.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.welvetor.cantocodornadenordesteoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. Non-empty text is blanked while the player
                // is stopped and a real title is showing, matching the Stopped handling above.
                if ((text == null) || (text.length() == 0)) {
                    text = Audio203397.this.getString(R.string.no_track);
                } else {
                    if ((Audio203397.this.audioService != null) &&
                            (Audio203397.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (Audio203397.this.statusText != null) &&
                            (!Audio203397.this.statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                Audio203397.this.setTitleText(text);
            } else if ("com.welvetor.cantocodornadenordesteoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welvetor.cantocodornadenordesteoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.welvetor.cantocodornadenordesteoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio203397.this.setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean processed = false;
            if ("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                processed = true;
            } else if ("com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.ERROR".equals(action)) {
                processed = true;
            }
        }
    }

}
