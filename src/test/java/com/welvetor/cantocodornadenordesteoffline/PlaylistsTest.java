/*
 * Checks the three playlist managers by starting them with intents and recording the broadcasts
 * they send. It also checks the rows the screens show and the Playlist cursor, shuffle, M3U and
 * file rules. setUp clears each manager's static playlist and registers one receiver per manager
 * that appends to log; tests clear log before each step and compare it whole, so extra or
 * reordered broadcasts fail. Each manager's last status is read back from its own shared
 * preferences. Intent actions, extras, preference names and resource array names are all built
 * from the screen's name by fixed patterns.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track lists of the three screens, the expandable screen's load / expand / save cycle and Refresh,
 * the playlist managers as services, and the Playlist rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private static final String PKG = "com.welvetor.cantocodornadenordesteoffline.";
    /**
     * Extra keys share one prefix across all managers, e.g. PKG +
     * "PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final List<String> SCREENS = Arrays.asList("Audio203390", "Audio203395", "Audio203397");
    /**
     * Maps each screen name to the static setter and getter of that screen manager's playlist, so
     * one loop can drive all three.
     */
    private static final Map<String, Consumer<Playlist>> SET_CURRENT = Map.of(
            "Audio203390", Audio203390_PlaylistManager::setCurrentPlaylist,
            "Audio203395", Audio203395_PlaylistManager::setCurrentPlaylist,
            "Audio203397", Audio203397_PlaylistManager::setCurrentPlaylist);
    private static final Map<String, Supplier<Playlist>> CURRENT = Map.of(
            "Audio203390", Audio203390_PlaylistManager::getCurrentPlaylist,
            "Audio203395", Audio203395_PlaylistManager::getCurrentPlaylist,
            "Audio203397", Audio203397_PlaylistManager::getCurrentPlaylist);

    private Host host;
    /** The managers' broadcasts, in order: action name, and ":STATUS" when it carries one. */
    private final List<String> log = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        for (String screen : SCREENS) {
            // The managers keep their playlist in a static field, which outlives a test.
            SET_CURRENT.get(screen).accept(null);
            // Each manager broadcasts under its screen's prefix, e.g. PKG +
            // "Audio203395.PlaylistManager.broadcast.PLAYLIST_SAVED".
            final String base = PKG + screen + ".PlaylistManager.broadcast.";
            IntentFilter filter = new IntentFilter();
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(base + action);
            }
            // The filter also accepts intents carrying the default category; an intent matches
            // only if each of its categories is in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            host.app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String status = intent.getStringExtra(EXTRA + "STATUS");
                    // An action ending in PLAYLIST_NOT_LOADED with status NOT_FOUND is logged as
                    // "PLAYLIST_NOT_LOADED:NOT_FOUND"; one without a status is logged as the bare
                    // suffix.
                    log.add(intent.getAction().substring(base.length()) + (status != null ? ":" + status : ""));
                }
            }, filter);
        }
    }

    @Test
    public void arrayScreensListTheirTracksFromTheirArrays() {
        // Rows are expected as titles[i] | descriptions[i] from the screen's own arrays, and
        // opening these screens sends no manager broadcast.
        for (Class<? extends Activity> type : Arrays.asList(Audio203390.class, Audio203397.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            host.settle();
            String name = type.getSimpleName();
            List<String> expected = new ArrayList<>();
            String[] titles = array(name, "titles");
            for (int i = 0; i < titles.length; i++) {
                expected.add(titles[i] + " | " + array(name, "descriptions")[i]);
            }
            assertEquals(expected, rows(screen));
            assertEquals(List.of(), log);
        }
    }

    @Test
    public void expandableScreenExpandsAndSavesThenLoadsAFreshCopyAndExpandsAStaleOne() throws Exception {
        ActivityController<Audio203395> first = open();
        // With no saved copy, the first opening reports NOT_FOUND, expands the arrays and saves
        // the result, in that order.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        // The manager's STATUS preference ends as SAVED, from its last step.
        assertEquals("SAVED", status("Audio203395"));
        assertEquals(expanded203395(), rows(first.get()));
        close(first);
        JSONObject copy = readCopy();
        // The saved copy records the modes in force, here sequential play with repeat off.
        assertEquals("SEQUENTIAL", copy.getString("shuffleMode"));
        assertEquals("OFF", copy.getString("repeatMode"));

        // The modes kept in preferences win over those the loaded copy carries.
        host.app.getSharedPreferences(PKG + "AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        ActivityController<Audio203395> second = open();
        // A fresh copy is loaded without expanding, then saved again.
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), log);
        assertEquals(expanded203395(), rows(second.get()));
        // The player takes the modes from preferences, not from the copy, which was saved as
        // sequential with repeat off.
        AudioService player = host.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        close(second);

        copy = readCopy();
        // Moving lastModified 25 hours back makes the copy count as stale, as the next opening's
        // STALE status shows.
        copy.put("lastModified", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath("Audio203395_playlist.json"))) {
            out.write(copy.toString().getBytes(StandardCharsets.UTF_8));
        }
        ActivityController<Audio203395> third = open();
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        // A stale copy is expanded afresh and gives the same four rows.
        assertEquals(expanded203395(), rows(third.get()));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerWhileItRuns() {
        ActivityController<Audio203395> screen = open();
        Toolbar toolbar = (Toolbar) screen.get().findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        log.clear();

        // Right after the action, before any settle, the refresh item's action view is expanded;
        // the manager's broadcasts come only with settling, which collapses it.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        // Refresh expands and saves but does not load.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(expanded203395(), rows(screen.get()));
    }

    /** Audio203395's manager is driven by its screen above; the other two only by their intents. */
    @Test
    public void managersLoadExpandAndSaveWithTheirStatusesAndBroadcasts() {
        for (String screen : Arrays.asList("Audio203390", "Audio203397")) {
            String copy = screen + "_copy.json";
            log.clear();
            // The copy file doesn't exist yet, so LOAD reports NOT_FOUND.
            request(screen, "LOAD", copy);
            assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), log);
            assertEquals("NOT_FOUND", status(screen));

            // A seed carries only an id and a title; EXPAND fills it from the screen's arrays and
            // keeps the id.
            Playlist seed = new Playlist.PlaylistExpander(screen + "/seed", "Seed").build();
            SET_CURRENT.get(screen).accept(seed);
            log.clear();
            // EXPAND takes no file name; its arrays' ids travel as extras.
            request(screen, "EXPAND", null);
            assertEquals(List.of("PLAYLIST_EXPANDED"), log);
            assertEquals("EXPANDED", status(screen));
            Playlist expanded = CURRENT.get(screen).get();
            assertEquals(seed.id, expanded.id);
            // The expanded list's titles are exactly the screen's titles array, in order.
            assertEquals(Arrays.asList(array(screen, "titles")), titles(expanded));

            log.clear();
            request(screen, "SAVE", copy);
            assertEquals(List.of("PLAYLIST_SAVED"), log);
            assertEquals("SAVED", status(screen));

            log.clear();
            request(screen, "LOAD", copy);
            assertEquals(List.of("PLAYLIST_LOADED"), log);
            assertEquals("FRESH", status(screen));
            // LOAD puts a new Playlist object in place, with the same tracks as the one saved; a
            // copy that was just saved reports FRESH.
            assertNotSame(expanded, CURRENT.get(screen).get());
            assertTrue(expanded.hasSameTracks(CURRENT.get(screen).get()));
        }
    }

    @Test
    public void requestsWithoutAFileNameEndInErrorWithItsBroadcast() {
        for (String screen : SCREENS) {
            SET_CURRENT.get(screen).accept(new Playlist.PlaylistExpander(screen + "/seed", "Seed").build());
            log.clear();
            // With no FILENAME extra, LOAD and SAVE each end in an ERROR broadcast carrying their
            // own status.
            request(screen, "LOAD", null);
            assertEquals(List.of("ERROR:ERROR_LOADING"), log);
            assertEquals("ERROR_LOADING", status(screen));

            log.clear();
            request(screen, "SAVE", null);
            // SAVE fails the same way even with a current playlist set.
            assertEquals(List.of("ERROR:ERROR_SAVING"), log);
            assertEquals("ERROR_SAVING", status(screen));
        }
    }

    /**
     * The worker is held while the requests arrive, so CANCEL comes in before the load or the
     * expansion has finished; the manager acts on it at once and throws their result away.
     */
    @Test
    public void cancelEndsALoadOrExpandInProgressAsCancelled() {
        for (String screen : SCREENS) {
            Playlist seed = new Playlist.PlaylistExpander(screen + "/seed", "Seed").build();
            SET_CURRENT.get(screen).accept(seed);
            ShadowLooper worker = shadowOf(worker(screen));
            worker.pause();
            log.clear();
            // copy.json is never written; only CANCEL decides the status here.
            request(screen, "LOAD", "copy.json", "CANCEL");
            assertEquals(List.of("ERROR:CANCELLED_LOADING"), log);
            assertEquals("CANCELLED_LOADING", status(screen));

            log.clear();
            request(screen, "EXPAND", null, "CANCEL");
            assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), log);
            assertEquals("CANCELLED_EXPANDING", status(screen));
            // The current playlist is still the seed object, not an expanded one.
            assertSame(seed, CURRENT.get(screen).get());
            // Unpausing lets this worker run its queue again in later settles.
            worker.unPause();
        }
    }

    @Test
    public void cursorStepsByRepeatMode() {
        Playlist playlist = playlist(3);
        // From a new list the first step lands on track 0, and Previous at track 0 stays there.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // Past the last track with repeat off, the cursor goes to -1.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());

        // Repeating one track is the player's business at a track's end; Next still moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(0);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // Repeating all tracks wraps 2 to 0 on Next, and 0 back to 2 on Previous.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndPreviousRetracesTheOrder() {
        // The screens set the user's mode on the field of the list a manager hands over.
        Playlist playlist = playlist(20);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> visited = new ArrayList<>();
        // Twenty manual steps through twenty tracks; the sorted indexes must be 0 to 19, each
        // once.
        for (int i = 0; i < 20; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        List<Integer> sorted = visited.stream().sorted().toList();
        assertEquals(IntStream.range(0, 20).boxed().toList(), sorted);
        // 20 tracks in list order by chance: one in 20!, so never.
        assertNotEquals(sorted, visited);
        // Previous walks back from visited[18] to visited[0], retracing the shuffled order.
        for (int i = 18; i >= 0; i--) {
            playlist.previous();
            assertEquals(visited.get(i), Integer.valueOf(playlist.getCurrentIndex()));
        }
        // From the shuffled order's last track, Next goes to -1 with repeat off, and to that
        // order's first track when repeating all tracks.
        playlist.setCurrentIndex(visited.get(19));
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(visited.get(19));
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(visited.get(0), Integer.valueOf(playlist.getCurrentIndex()));
    }

    /** An M3U of type "url" is fetched from the web; its tracks keep their source through a save. */
    @Test
    public void webM3uIsFetchedAndItsTracksSurviveSaveAndLoad() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; the chosen port is read
        // back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The first entry takes its title from #EXTINF; the second has none, so its URL becomes
        // the title. The comment and blank lines add no track.
        byte[] m3u = ("#EXTM3U\r\n#EXTINF:12,First song\r\nhttp://localhost/one.mp3\r\n\r\n"
                + "# a comment\r\nhttp://localhost/two.mp3\r\n").getBytes(StandardCharsets.UTF_8);
        server.createContext("/list.m3u", exchange -> {
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            // Two sources, an asset file and the M3U at the URL, typed "asset" and "url" in the
            // last array.
            Playlist playlist = new Playlist.PlaylistExpander("Audio203395/web", "Web")
                    .expand(new String[] {"a.wav", url}, new String[] {"A", "List"}, new String[] {"a", "Web list"},
                            new String[] {"asset", "url"}).build();
            assertEquals(List.of("A", "First song", "http://localhost/two.mp3"), titles(playlist));
            assertEquals("http://localhost/one.mp3", playlist.getItemUri(1));
            // The M3U's second track has the URL source and its entry's description, "Web list".
            assertEquals(AudioItem.Source.URL, playlist.getItem(2).source);
            assertEquals("Web list", playlist.getItem(2).description);

            // Written to and read back from an app file, the list keeps its tracks, and its folder
            // is the part of the id before the slash.
            new Playlist.PlaylistFile(playlist).write(host.app, "web.json");
            Playlist.PlaylistFile file = new Playlist.PlaylistFile();
            file.open(host.app, "web.json");
            Playlist loaded = file.readPlaylist(host.app);
            assertTrue(playlist.hasSameTracks(loaded));
            assertEquals("Audio203395", loaded.folder);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Clears the log first, so it holds only this opening's broadcasts.
     */
    private ActivityController<Audio203395> open() {
        log.clear();
        ActivityController<Audio203395> screen = Robolectric.buildActivity(Audio203395.class).setup();
        host.settle();
        return screen;
    }

    /**
     * Settling after destroy lets pending broadcasts arrive before the log is cleared, so they
     * can't leak into the next step.
     */
    private void close(ActivityController<? extends Activity> screen) {
        screen.pause().stop().destroy();
        host.settle();
        log.clear();
    }

    /** Starts each action in turn at the manager, with the file name if one is given, and settles. */
    private void request(String screen, String action, String filename, String... more) {
        // Every intent is started before a single settle, so in the cancel test CANCEL is queued
        // right behind the request it cancels.
        for (String name : concat(action, more)) {
            Intent intent = new Intent(PKG + screen + ".PlaylistManager.action." + name);
            // Naming the component explicitly is what Host.settle needs to find the service class.
            intent.setClassName(host.app, PKG + screen + "_PlaylistManager");
            if (filename != null) {
                intent.putExtra(EXTRA + "FILENAME", filename);
            }
            if ("EXPAND".equals(name)) {
                // EXPAND carries the ids of the four arrays named screen_track_files, _titles,
                // _descriptions and _types.
                intent.putExtra(EXTRA + "FILES_RES_ID", arrayId(screen, "files"));
                intent.putExtra(EXTRA + "TITLES_RES_ID", arrayId(screen, "titles"));
                intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId(screen, "descriptions"));
                intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId(screen, "types"));
            }
            host.app.startService(intent);
        }
        host.settle();
    }

    private static List<String> concat(String first, String... more) {
        List<String> all = new ArrayList<>(List.of(first));
        all.addAll(Arrays.asList(more));
        return all;
    }

    private Looper worker(String screen) {
        try {
            // Creating the manager through Host runs its onCreate, which starts the worker thread
            // that IntentService names "IntentService[" plus the name the manager gives it plus
            // "]".
            host.service(Class.forName(PKG + screen + "_PlaylistManager").asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[" + screen + "_PlaylistManager]")) {
                return looper;
            }
        }
        throw new AssertionError("no worker for " + screen);
    }

    private String status(String screen) {
        // MODE_PRIVATE preferences named after the screen's manager; the result is null until the
        // manager records a status.
        return host.app.getSharedPreferences(PKG + screen + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    private JSONObject readCopy() throws Exception {
        // Reads the expandable screen's saved copy as UTF-8 JSON.
        try (FileInputStream in = host.app.openFileInput("Audio203395_playlist.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private int arrayId(String screen, String kind) {
        // getIdentifier gives 0 when no such array exists.
        return host.app.getResources().getIdentifier(screen + "_track_" + kind, "array", host.app.getPackageName());
    }

    private String[] array(String screen, String kind) {
        // Throws if the array is missing, since id 0 names no resource.
        return host.app.getResources().getStringArray(arrayId(screen, kind));
    }

    /** The two asset tracks, then the two the M3U lists, with the M3U's description. */
    private List<String> expanded203395() {
        String[] titles = array("Audio203395", "titles");
        String[] descriptions = array("Audio203395", "descriptions");
        // The M3U's two tracks both show description 2, the M3U entry's own.
        return List.of(titles[0] + " | " + descriptions[0], titles[1] + " | " + descriptions[1],
                "Tone C5 (523 Hz) | " + descriptions[2], "Tone D5 (587 Hz) | " + descriptions[2]);
    }

    /** The rows the screen's list shows, "title | description", after a layout pass. */
    private static List<String> rows(Activity screen) {
        // Lays out the whole window at 720 by 1280 px; only the rows laid out in that height
        // become children and are listed.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are children in layout order, from the top down.
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.description)).getText());
        }
        return rows;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            // Each file name also serves as its track's title and description, and every track is
            // an asset.
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio203390/test", "Test");
        // expand takes files, titles, descriptions and types, in that order, as the web M3U test
        // also shows.
        return expander.expand(files, files, files, types).build();
    }
}
