package com.welvetor.cantocodornadenordesteoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the tracks of a Playlist with MediaPlayer. Asset tracks are read from the playlist's
 * folder, other tracks from their URI. State changes, positions and the now-playing text are
 * broadcast to the audio screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String PREFIX_ACTION = "com.welvetor.cantocodornadenordesteoffline.audio.action.";
    private static final String PREFIX_BROADCAST = "com.welvetor.cantocodornadenordesteoffline.broadcast.";
    private static final String PREFIX_EXTRA = "com.welvetor.cantocodornadenordesteoffline.extra.";
    private static final String CHANNEL_ID = "playback";

    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum LoadState { NotLoaded, Loaded }

    interface Loader {
        boolean load(int value);
    }

    interface Player {
        enum Capability { SEEK_TO }

        boolean supports(Capability capability);

        void seekTo(int position);
    }

    /**
     * Track index played when a play intent carries no TRACK_INDEX and no track is loaded.
     */
    int startPosition;
    LoadState loadState = LoadState.NotLoaded;
    Loader loader;
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Seeking is supported while a prepared track that is not streamed is loaded.
     */
    final Player playerCapability = new Player() {
        @Override
        public boolean supports(Capability capability) {
            return hasTrack() && !isStreaming();
        }

        @Override
        public void seekTo(int position) {
            AudioService.this.seekTo(position);
        }
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean autoPlay;

    // Broadcasts the position every second while playing, and stops by itself otherwise.
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                onPlaybackProgress(getNowPlayingText(), getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return START_NOT_STICKY;
        final String action = intent.getAction();
        if (getActionPlay().equals(action))
            play(intent);
        else if (getActionPause().equals(action))
            pause(true);
        else if (getActionSkip().equals(action))
            skip();
        else if (getActionStop().equals(action))
            stop();
        else if (getActionRewind().equals(action))
            rewind();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressUpdater);
        releasePlayer();
        super.onDestroy();
    }

    public String getActionPlay() {
        return PREFIX_ACTION + "PLAY";
    }

    public String getActionPause() {
        return PREFIX_ACTION + "PAUSE";
    }

    public String getActionSkip() {
        return PREFIX_ACTION + "SKIP";
    }

    public String getActionStop() {
        return PREFIX_ACTION + "STOP";
    }

    public String getActionRewind() {
        return PREFIX_ACTION + "REWIND";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlaybackState getState() {
        return playbackState;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    // A prepared track is loaded: playing or paused.
    boolean hasTrack() {
        return player != null && (isPlaying() || isPaused());
    }

    boolean isStreaming() {
        return hasTrack() && currentItem != null && !currentItem.isAsset();
    }

    // Milliseconds, or -1 when no track is prepared.
    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (hasTrack())
            player.seekTo(position);
    }

    // The current track's title (its URI when untitled), or the no-track text.
    String getNowPlayingText() {
        if (currentItem == null)
            return getString(R.string.no_track);
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * Plays the TRACK_INDEX track of the playlist, by default the loaded one. The track already
     * loaded resumes when paused and keeps playing when playing; any other track starts from the
     * beginning.
     */
    void play(Intent intent) {
        if (playlist == null)
            return;
        int index = intent.getIntExtra(PREFIX_EXTRA + "TRACK_INDEX",
                hasTrack() ? playlist.getCurrentIndex() : startPosition);
        if (!playlist.isValidIndex(index))
            index = 0;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        if (hasTrack() && AudioItem.areSameItems(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (isPaused()) {
                setPlaybackState(PlaybackState.Playing);
                updateNotification(getNowPlayingText() + " ("
                        + getString(R.string.audio_notification_playing) + ")");
                startPlayer();
            }
        } else {
            startTrack(index);
        }
    }

    void pause(boolean notify) {
        if (isPlaying()) {
            player.pause();
            handler.removeCallbacks(progressUpdater);
            setPlaybackState(PlaybackState.Paused);
            if (notify)
                onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying())
            pause(false);
    }

    void playIfPaused(Intent intent) {
        if (isPaused())
            play(intent);
    }

    // Plays the playlist track with the URI given as the intent's data.
    void playUrl(Intent intent) {
        if (playlist != null && intent.getDataString() != null) {
            int index = playlist.indexOfUri(intent.getDataString());
            if (index != -1)
                startTrack(index);
        }
    }

    void skip() {
        if (playlist != null && playlist.size() > 0) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrentTrack();
        }
    }

    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playCurrentTrack();
        }
    }

    // Plays the playlist's current track; a cursor that left the list ends playback.
    private void playCurrentTrack() {
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
            onQueueEmpty();
        }
    }

    void stop() {
        handler.removeCallbacks(progressUpdater);
        releasePlayer();
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            stopForeground(getStopMode());
        else
            stopForeground(true);
        markStopped();
        onPlaybackStopped();
    }

    // Loads the track at index and prepares it; onPrepared starts it.
    private void startTrack(int index) {
        if (!playlist.isValidIndex(index))
            return;
        handler.removeCallbacks(progressUpdater);
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder == null || "".equals(folder)
                        ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            setPlaybackState(PlaybackState.Preparing);
            onTrackChanged(getNowPlayingText());
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stopWithError();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void stopWithError() {
        stop();
        sendBroadcast(new Intent(PREFIX_BROADCAST + "ERROR")
                .putExtra(PREFIX_EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track)));
    }

    void startPlayer() {
        player.start();
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The playlist's state drives the play and pause markers of the screens' rows.
        if (playlist != null)
            playlist.playerState = state;
        sendBroadcast(new Intent(PREFIX_BROADCAST + "STATE_CHANGED")
                .putExtra(PREFIX_EXTRA + "STATE", state.name())
                .putExtra(PREFIX_EXTRA + "PLAYER_TYPE", 0));
    }

    // Shows the now-playing notification and keeps the service in the foreground.
    void updateNotification(String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(getNotificationId(), builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " ("
                + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * At a track's end ONE_TRACK plays the same track again. Otherwise the playlist advances, which
     * follows its shuffle order and wraps only for ALL_TRACKS; past the last track playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        if (playlist == null) {
            stop();
        } else {
            if (getRepeatMode() != Playlist.RepeatMode.ONE_TRACK)
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrentTrack();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stopWithError();
        return true;
    }

    protected void onPlaybackCompleted() {
        onPlaybackProgress(getNowPlayingText(), getDuration());
    }

    // Drops the "playing" suffix from the notification.
    protected void onPlaybackPaused() {
        updateNotification(getNowPlayingText());
    }

    protected void onPlaybackProgress(String track, long position) {
        sendBroadcast(new Intent(PREFIX_BROADCAST + "POSITION_CHANGED")
                .putExtra(PREFIX_EXTRA + "SEEK_POSITION", (int) position));
    }

    protected void onPlaybackStopped() {
        sendBroadcast(new Intent(PREFIX_BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX_EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    protected void onTrackChanged(String track) {
        sendBroadcast(new Intent(PREFIX_BROADCAST + "TRACK_CHANGED"));
        sendBroadcast(new Intent(PREFIX_BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX_EXTRA + "NOW_PLAYING_TEXT", track));
    }

    // With the playlist played through, the started service ends; bound screens keep it alive.
    protected void onQueueEmpty() {
        stopSelf();
    }

    int getNotificationId() {
        return 1;
    }

    // Flags for stopForeground: STOP_FOREGROUND_REMOVE takes the notification away.
    int getStopMode() {
        return STOP_FOREGROUND_REMOVE;
    }

    // Called after every stop. Nothing further to load here.
    void markStopped() {
    }
}
