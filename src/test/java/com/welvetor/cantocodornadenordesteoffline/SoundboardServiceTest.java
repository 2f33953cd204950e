/*
 * Runs SoundboardService as a started service, gets it from the Host and gives it a playlist built
 * from Audio203390's resource arrays before any intent arrives. Each action is delivered as an
 * explicit startService intent followed by host.settle. Results are read from the service's state
 * and playlist index, its foreground notification and stop flags, and the app's broadcasts.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SoundboardService as a started service: its actions over a playlist of Audio203390's tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Action names such as PLAY or SKIP are appended to this prefix.
     */
    private static final String ACTION = "com.welvetor.cantocodornadenordesteoffline.soundboard.action.";
    private static final String TRACK_INDEX = "com.welvetor.cantocodornadenordesteoffline.extra.TRACK_INDEX";

    private Host host;
    private SoundboardService service;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(SoundboardService.class);
        // The playlist must be set before the first intent, because the actions select tracks by
        // their index in it.
        service.setPlaylist(new Playlist.PlaylistExpander("Audio203390/sounds", "Sounds").withResources(host.app,
                R.array.Audio203390_track_files, R.array.Audio203390_track_titles,
                R.array.Audio203390_track_descriptions, R.array.Audio203390_track_types).build());
    }

    private void send(Intent intent) {
        // setClass makes the intent explicit, aimed at SoundboardService.
        host.app.startService(intent.setClass(host.app, SoundboardService.class));
        host.settle();
    }

    private void send(String action) {
        send(new Intent(ACTION + action));
    }

    private void play(long millis) {
        // Advances the main looper's clock by the given time, then settles, which stands in for
        // playback time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private int index() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void playPauseAndTheirConditionalForms() {
        send(new Intent(ACTION + "PLAY").putExtra(TRACK_INDEX, 1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, index());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Index 1 gives "Tone E4 (330 Hz)", with "(playing)" added to show the state.
        assertEquals("Tone E4 (330 Hz) (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        play(1000);
        send(new Intent(ACTION + "PLAY").putExtra(TRACK_INDEX, 1));
        // Playing the same index again restarts the track: after 1000 ms the position is back
        // under 500.
        assertTrue(service.getPosition() < 500);

        send("PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // The conditional actions change nothing when the state does not match: pausing while
        // paused stays paused, and resuming keeps index 1.
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send("PLAY_IF_PAUSED");
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, index());
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        send("STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Foreground ends on STOP while the notification is kept.
        assertFalse(shadowOf(service).getNotificationShouldRemoved());
        send("PLAY_IF_PAUSED");
        // PLAY_IF_PAUSED resumes only from Paused, so Stopped stays Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void skipRewindUrlAndQuietQueueEnd() {
        // The URL's file name selects its track: tone_g4.wav is found at index 2.
        send(new Intent(ACTION + "URL", Uri.parse("tone_g4.wav")));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, index());
        send("REWIND");
        assertEquals(1, index());
        send("SKIP");
        assertEquals(2, index());
        send("SKIP");
        // Skipping past the last track stops playback quietly, without stopSelf.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Every broadcast sent along the way is a state change.
        for (Intent broadcast : shadowOf(host.app).getBroadcastIntents()) {
            assertTrue(broadcast.getAction(), broadcast.getAction().endsWith("STATE_CHANGED"));
        }
    }
}
