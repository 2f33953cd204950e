package com.welvetor.cantocodornadenordesteoffline;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: "Track info" in a row's context menu shows the progress dialog (3), then the info dialog
 * (2), on each screen: Audio203390 inline, Audio203395 through TrackInfo*, Audio203397 through $16..$19.
 * Closing an asset's descriptor under Robolectric on JDK 17 needs the surefire argLine to hold
 * --add-opens java.base/java.io=ALL-UNNAMED.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final List<Class<? extends Activity>> SCREENS =
            List.of(Audio203390.class, Audio203395.class, Audio203397.class);
    /** Each screen's first track, an asset in its folder. */
    private static final String[] FIRST_ASSET = {"tone_c4.wav", "tone_a4.wav", "tone_e5.wav"};
    private static final int[] TITLES =
            {R.array.Audio203390_track_titles, R.array.Audio203395_track_titles, R.array.Audio203397_track_titles};
    private static final int[] DESCRIPTIONS = {R.array.Audio203390_track_descriptions,
            R.array.Audio203395_track_descriptions, R.array.Audio203397_track_descriptions};
    private static final String NL = System.getProperty("line.separator");

    private Host host;
    private HttpServer server;
    private String base;
    private volatile String statusPage;
    private final AtomicInteger statusHits = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        host = new Host();
        // The tasks' background work runs at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset's descriptor is told apart by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusHits.incrementAndGet();
            byte[] body = (statusPage != null) ? statusPage.getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders((statusPage != null) ? 200 : 404, (body.length > 0) ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void assetTrackShowsItsTags() throws IOException {
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity screen = open(SCREENS.get(s));
            try (AssetFileDescriptor afd = host.app.getAssets().openFd(SCREENS.get(s).getSimpleName() + "/" + FIRST_ASSET[s])) {
                tags(DataSource.toDataSource("asset@" + afd.getStartOffset()));
            }
            Dialog info = askInfo(screen, 0);
            // Audio203390 prefers the title tag; the others keep the track's title.
            assertEquals((s == 0) ? "Tag title" : screen.getResources().getStringArray(TITLES[s])[0], shown(info, R.id.title_text));
            assertEquals("Artist", shown(info, R.id.artist_text));
            assertEquals("Album", shown(info, R.id.album_text));
            assertEquals("1999", shown(info, R.id.year_text));
            assertNull(shown(info, R.id.shoutcast_text));
            assertEquals(screen.getResources().getStringArray(DESCRIPTIONS[s])[0], shown(info, R.id.description_text));
        }
    }

    @Test
    public void urlTrackShowsItsTagsAndLiveStreamItsStatusPage() throws IOException {
        // The retriever's shadow reads no bytes: it answers with the tags given for the URL.
        String url = base + "/song.mp3";
        tags(DataSource.toDataSource(url));
        // SHOUTcast v1: listeners, status, peak, max, unique, bitrate, song (which may hold commas).
        statusPage = "<html><body>5,1,9,100,7,128,Artist - Song, Part 2</body></html>";
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, url, "url", base + "/stream", "live");
            Dialog info = askInfo(screen, 0);
            assertEquals((type == Audio203390.class) ? "Tag title" : "Title 0", shown(info, R.id.title_text));
            assertEquals("Artist|Album|1999|About 0", shown(info, R.id.artist_text) + "|" + shown(info, R.id.album_text)
                    + "|" + shown(info, R.id.year_text) + "|" + shown(info, R.id.description_text));

            info = askInfo(screen, 1);
            assertEquals("Title 1" + NL + NL + "Artist - Song, Part 2", shown(info, R.id.title_text));
            assertEquals("Stream is online" + NL + "Listeners: 5 (7 unique)" + NL + "Peak listeners: 9" + NL
                    + "Max listeners: 100" + NL + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
            assertNull(shown(info, R.id.artist_text));
            assertEquals("About 1", shown(info, R.id.description_text));
        }
    }

    /**
     * A stream whose status page can't be read shows its basic info; Audio203395 and Audio203397
     * then skip that page next time. An asset that can't be opened ends in basic info on
     * Audio203390 and in the toast on the others.
     */
    @Test
    public void unreadablePageAndMissingAssetEndAsEachScreenSays() throws IOException {
        for (Class<? extends Activity> type : SCREENS) {
            statusHits.set(0);
            Activity screen = open(type, base + "/stream", "live", "missing.wav", "asset");
            for (int ask = 1; ask <= 2; ask++) {
                Dialog info = askInfo(screen, 0);
                assertEquals("Title 0|null|About 0", shown(info, R.id.title_text) + "|"
                        + shown(info, R.id.shoutcast_text) + "|" + shown(info, R.id.description_text));
            }
            assertEquals((type == Audio203390.class) ? 2 : 1, statusHits.get());

            Dialog info = askInfo(screen, 1);
            if (type == Audio203390.class) {
                assertEquals("Title 1|About 1", shown(info, R.id.title_text) + "|" + shown(info, R.id.description_text));
            } else {
                assertNull(info);
                assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws IOException {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            List<Runnable> queued = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(queued::add);
            pickTrackInfo(screen, 0).cancel();
            host.settle();
            assertTrue(((Future<?>) queued.get(0)).isCancelled());
            assertNull(shadowOf(screen).getDialogById(3));
            queued.get(0).run();
            host.settle();
            assertNull(shadowOf(screen).getDialogById(2));
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }
    }

    private static void tags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /**
     * Opens a screen; with tracks (file and type pairs) its list is replaced by one of the same id:
     * a plain screen takes the service's copy, the expandable one loads its saved copy.
     */
    private Activity open(Class<? extends Activity> type, String... tracks) throws IOException {
        if (tracks.length > 0) {
            int n = tracks.length / 2;
            String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
            for (int i = 0; i < n; i++) {
                files[i] = tracks[2 * i];
                types[i] = tracks[2 * i + 1];
                titles[i] = "Title " + i;
                descriptions[i] = "About " + i;
            }
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
            String name = type.getSimpleName();
            expander.key = name + "/playlist_678851_245788_" + name.substring(5);
            Playlist playlist = expander.expand(files, titles, descriptions, types).build();
            host.service(AudioService.class).setPlaylist(playlist);
            new Playlist.PlaylistFile(playlist).write(host.app, name + "_playlist.json");
        }
        Activity screen = Robolectric.buildActivity(type).setup().get();
        host.settle();
        return screen;
    }

    /** Long-presses a row and picks "Track info"; returns the progress dialog it opens. */
    private static Dialog pickTrackInfo(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                trackInfo = menu.getItem(i);
            }
        }
        assertTrue(screen.onContextItemSelected(trackInfo));
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /**
     * Closes the info dialog left open, asks for a row's track info and waits for the answer: the
     * progress dialog must be gone. Returns the info dialog, or null when none opened. (Robolectric's
     * removeDialog forgets a dialog without dismissing it, and its showDialog prepares a dialog only
     * when creating it, so the info dialog is removed here to be prepared afresh, as Android does.)
     */
    private Dialog askInfo(Activity screen, int row) {
        Dialog info = shadowOf(screen).getDialogById(2);
        if (info != null) {
            info.dismiss();
            screen.removeDialog(2);
        }
        pickTrackInfo(screen, row);
        host.settle();
        assertNull("the progress dialog closes", shadowOf(screen).getDialogById(3));
        info = shadowOf(screen).getDialogById(2);
        return ((info != null) && info.isShowing()) ? info : null;
    }

    /** The text of a section of the info dialog, or null when the section is hidden. */
    private static String shown(Dialog info, int id) {
        TextView text = (TextView) info.findViewById(id);
        return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
    }
}
