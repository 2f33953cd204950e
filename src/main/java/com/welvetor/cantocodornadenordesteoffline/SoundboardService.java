/*
 * A soundboard variant of AudioService that turns each incoming start intent into a base-class
 * playback call, chosen by its action string. It ignores the progress, pause, completion, track
 * and queue callbacks. When playback is ready, it marks the state as Playing, refreshes the
 * foreground notification and starts the player. A play request that arrives while a sound is
 * already playing first seeks back to the start.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * All actions share this package-based prefix, so the getters below hand the base class
     * strings that are unique to this service.
     */
    private static final String PREFIX_ACTION = "com.welvetor.cantocodornadenordesteoffline.soundboard.action.";

    private static final String ACTION_PLAY = PREFIX_ACTION + "PLAY";
    private static final String ACTION_PAUSE = PREFIX_ACTION + "PAUSE";
    private static final String ACTION_STOP = PREFIX_ACTION + "STOP";
    private static final String ACTION_SKIP = PREFIX_ACTION + "SKIP";
    private static final String ACTION_REWIND = PREFIX_ACTION + "REWIND";
    private static final String ACTION_URL = PREFIX_ACTION + "URL";
    private static final String ACTION_PAUSE_IF_PLAYING = PREFIX_ACTION + "PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = PREFIX_ACTION + "PLAY_IF_PAUSED";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * This and the following empty hooks mean the soundboard publishes no completion, pause,
     * progress, stop, track or queue updates.
     */
    @Override
    protected final void onPlaybackCompleted() {
        // Ignore this
    }

    @Override
    protected final void onPlaybackPaused() {
        // Ignore this
    }

    @Override
    protected final void onPlaybackProgress(String track, long position) {
        // Ignore this
    }

    @Override
    protected final void onPlaybackStopped() {
        // Ignore this
    }

    @Override
    protected final void onTrackChanged(String track) {
        // Ignore this
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set before the notification, and the player starts only once the
        // notification shows the now-playing text with the playing label appended.
        setPlaybackState(AudioService.PlaybackState.Playing);
        // Show correct "now playing" notification, and update it
        updateNotification(getNowPlayingText() + " ("
                + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    protected final void onQueueEmpty() {
        // Ignore this
    }

    @Override
    final int getNotificationId() {
        // A fixed id means each updateNotification call replaces the same notification instead of
        // adding a new one.
        return 1;
    }

    @Override
    final int getStopMode() {
        // With detach, leaving the foreground keeps the notification on screen but no longer ties
        // it to the service.
        return STOP_FOREGROUND_DETACH;
    }

    @Override
    final void markStopped() {
        // Loading is tried only when it has not already succeeded and a loader exists, and the
        // state becomes Loaded only if the load returns true.
        if(loadState != AudioService.LoadState.Loaded && loader != null && loader.load(3))
            loadState = AudioService.LoadState.Loaded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action to dispatch, so nothing runs.
        if (intent == null)
            return START_NOT_STICKY;
        final String action = intent.getAction();
        // Actions that match none of these strings are ignored.
        if (ACTION_PLAY.equals(action))
            play(intent);
        else if (ACTION_PAUSE.equals(action))
            pause(true);
        else if (ACTION_SKIP.equals(action))
            skip();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_REWIND.equals(action))
            rewind();
        else if (ACTION_URL.equals(action))
            playUrl(intent);
        else if (ACTION_PAUSE_IF_PLAYING.equals(action))
            pauseIfPlaying();
        else if (ACTION_PLAY_IF_PAUSED.equals(action))
            playIfPaused(intent);
        // Not sticky, so the system does not recreate the service after it kills it.
        return START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent) {
        // For example, tapping a sound while one plays seeks to position 0 when seeking is
        // supported, and then the base class handles the intent.
        if (playbackState == AudioService.PlaybackState.Playing && playerCapability != null) {
            if (playerCapability.supports(Player.Capability.SEEK_TO))
                playerCapability.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    public final String getActionPlay() {
        return ACTION_PLAY;
    }

    @Override
    public final String getActionPause() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getActionSkip() {
        return ACTION_SKIP;
    }

    @Override
    public final String getActionStop() {
        return ACTION_STOP;
    }

    @Override
    public final String getActionRewind() {
        return ACTION_REWIND;
    }
}
