/*
 * Drives the audio screens through taps, menu picks and clock advances, then checks AudioService,
 * its playlist, the screen's views and the foreground notification. Each helper acts and then
 * calls Host.settle(), so the service and the screen have exchanged everything pending before an
 * assertion runs. The service checked is the one instance Host caches, the same one the screens
 * bind to. Track lengths come from Host's media info, 2000 ms unless a test installs its own
 * provider.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.app.Activity;
import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback as a user runs it from the audio screens (Audio203390 end to end), through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
    }

    private ActivityController<? extends Activity> open(Class<? extends Activity> screen) {
        // setup() takes the screen through create, start and resume; settling then connects its
        // service bindings.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        host.settle();
        return controller;
    }

    private void tapRow(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no view holders, and the lookup
        // below returns null; only rows that fit in 1280 px can be tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    // Lets the tracks play on for the given time.
    private void play(long millis) {
        // Advancing the main looper's clock runs the tasks that fall due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String notificationText() {
        // Reads the text of the most recent notification passed to startForeground; a paused track
        // shows its bare title, and a playing one adds " (playing)".
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private Menu optionsMenu(Activity screen) {
        // The PopupMenu only supplies an empty Menu for the screen to inflate into and check, so
        // the checked items can be read without an action bar; the play button is just its anchor.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.play)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void tappingRowPlaysItAndShowsTitleTimeAndNotification() {
        Activity screen = open(Audio203390.class).get();
        tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone E4 (330 Hz)", text(screen, R.id.track_title));
        // The seek bar's maximum is the track's 2000 ms duration, which shows as 0:02 in minutes
        // and seconds.
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertEquals("Tone E4 (330 Hz) (playing)", notificationText());
        // 1100 ms into the track shows 0:01, with the seconds cut down to whole ones.
        play(1100);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void pausePlayNextPreviousAndSeek() {
        Activity screen = open(Audio203390.class).get();
        tapRow(screen, 0);
        play(1100);
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        assertEquals("Tone C4 (262 Hz)", notificationText());
        // While paused, the elapsed time blinks: 500 ms after pausing it is hidden, and at 1000 ms
        // it shows again.
        play(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        play(500);
        assertTrue(shown(screen, R.id.time_current));

        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // Play resumes from where Pause left it, at least 1100 ms in, rather than from the start.
        assertTrue(service.getPosition() >= 1100);
        assertTrue(shown(screen, R.id.time_current));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user's drag would, with fromUser true, to seek to 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, service.getPosition());

        click(screen, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone E4 (330 Hz)", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone C4 (262 Hz)", text(screen, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void closingPausedScreenStopsItsBlinking() {
        ActivityController<? extends Activity> controller = open(Audio203390.class);
        tapRow(controller.get(), 0);
        click(controller.get(), R.id.pause);
        View time = controller.get().findViewById(R.id.time_current);
        // After destroy, the view keeps its visibility through 500 ms, a span in which a running
        // blink would have toggled it.
        controller.pause().stop().destroy();
        int visibility = time.getVisibility();
        play(500);
        assertEquals(visibility, time.getVisibility());
    }

    /** A screen stopped before its services connect lets go of both bindings, and binds again on restart. */
    @Test
    public void stoppingBeforeServicesConnectUnbindsThemAndRestartBindsAgain() {
        for (Class<? extends Activity> type : List.of(Audio203390.class, Audio203395.class, Audio203397.class)) {
            // create().start() without settling leaves the service bindings still unconnected when
            // stop() comes.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).create().start();
            int unbound = shadowOf(host.app).getUnboundServiceConnections().size();
            controller.stop();
            // Two more unbound connections, one per binding.
            assertEquals(unbound + 2, shadowOf(host.app).getUnboundServiceConnections().size());
            int bound = shadowOf(host.app).getBoundServiceConnections().size();
            controller.restart();
            assertEquals(bound + 2, shadowOf(host.app).getBoundServiceConnections().size());
            controller.stop().destroy();
            // Settling delivers whatever the destroyed screen left queued before the next screen
            // type is tried.
            host.settle();
        }
    }

    @Test
    public void repeatModeDecidesWhatFollowsTrackEnd() {
        Activity screen = open(Audio203390.class).get();
        menu(screen, R.id.repeat_mode_single);
        tapRow(screen, 0);
        // 2100 ms passes the 2000 ms end; repeating one track restarts it at index 0, so the
        // position is back under 1000 ms.
        play(2100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getPosition() < 1000);

        menu(screen, R.id.repeat_mode_all);
        // Row 2 is the last row here: at its end, repeating all tracks wraps to row 0.
        tapRow(screen, 2);
        play(2100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone C4 (262 Hz)", text(screen, R.id.track_title));

        menu(screen, R.id.repeat_mode_off);
        // With repeat off, row 1's end moves on to row 2, and row 2's end stops playback and the
        // service stops itself.
        tapRow(screen, 1);
        play(2100);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        play(2100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatChoicesSurviveReopening() {
        ActivityController<? extends Activity> first = open(Audio203390.class);
        // One tap on each indicator, as the checks below show, leaves repeat on one track and
        // shuffle on.
        click(first.get(), R.id.indicator_repeat);
        click(first.get(), R.id.indicator_shuffle);
        first.pause().stop().destroy();
        ActivityController<? extends Activity> second = open(Audio203390.class);
        Menu menu = optionsMenu(second.get());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        ImageView repeat = (ImageView) second.get().findViewById(R.id.indicator_repeat);
        // The repeat indicator shows the one-track icon, read back from the resource the drawable
        // was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        menu(second.get(), R.id.repeat_mode_all);
        menu(second.get(), R.id.shuffle_mode_off);
        second.pause().stop().destroy();
        // A third opening shows the choices made in the second one's menu.
        menu = optionsMenu(open(Audio203390.class).get());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void stopMenuStopsServiceAndGotoCurrentTrackAnswers() {
        Activity screen = open(Audio203390.class).get();
        tapRow(screen, 0);
        menu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        menu(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stop takes the service out of the foreground and removes its notification; the screen
        // then clears the title and resets the elapsed time.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void playerErrorReachesScreen() {
        // Replaces Host's media info so that each track fails with an unknown error 500 ms in;
        // play(600) passes that point.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        Activity screen = open(Audio203390.class).get();
        tapRow(screen, 0);
        play(600);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play the track", text(screen, R.id.track_title));
    }

    /** The expandable screen plays a track its M3U file added; the third screen pauses and resumes. */
    @Test
    public void otherScreensPlayTappedRows() {
        // Row 2 here is the first track that the M3U entry adds.
        ActivityController<? extends Activity> expandable = open(Audio203395.class);
        tapRow(expandable.get(), 2);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone C5 (523 Hz)", text(expandable.get(), R.id.track_title));
        expandable.pause().stop().destroy();

        Activity screen = open(Audio203397.class).get();
        // The third screen's row 1 plays with the same 2000 ms length.
        tapRow(screen, 1);
        assertEquals("Tone F5 (698 Hz)", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(screen, R.id.play));
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Next moves on to the following row's track.
        click(screen, R.id.next);
        assertEquals("Tone G5 (784 Hz)", text(screen, R.id.track_title));
    }
}
