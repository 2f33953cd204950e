/*
 * Drives the three audio screens under Robolectric through the sound and share entries of a row's
 * context menu, and checks what comes out. Each action goes through entries and choose, which
 * long-press a row, read the titles of the menu dialog's items and click one by its position.
 * After host.settle, broadcasts counts the matching SetRingtoneService broadcasts seen so far, and
 * assertSound compares the bytes behind the type's default URI with the expected track. A fresh
 * Host and mounted storage are set up before every test, and share results are read from the
 * screen's started activities.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sounds and sharing (jobs 6 and 7): the context menu's ringtone, notification and alarm entries with the
 * write-settings and storage steps, SetRingtoneService's copy and its RINGTONE_SET / ERROR, and Share.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    /**
     * Prefix of the SetRingtoneService broadcast actions; the tests append RINGTONE_SET or ERROR
     * to it.
     */
    private static final String SET = "com.welvetor.cantocodornadenordesteoffline.SetRingtoneService.";
    /**
     * SCREENS and SECOND_ROW are indexed by screen; ENTRIES and TYPES are indexed together, so
     * ENTRIES[i] must set the default of TYPES[i].
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio203390.class, Audio203395.class, Audio203397.class);
    /** Each screen's second row, as its asset. */
    private static final String[] SECOND_ROW = {"Audio203390/tone_e4.wav", "Audio203395/tone_b4.wav",
            "Audio203397/tone_f5.wav"};
    /**
     * Keep this order in step with TYPES: ringtone, notification, alarm.
     */
    private static final int[] ENTRIES = {R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};

    /**
     * Replaced before every test, so broadcast counts start over for each test method.
     */
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // Storage is mounted unless a test changes it; the live-stream test removes it and mounts
        // it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Job 6 on each screen: ringtone, notification and alarm each make a copy of the row's track that default. */
    @Test
    public void eachEntrySetsThatDefaultToACopyOfTheTrack() throws IOException {
        // Granted up front so that no storage request comes between choosing an entry and the
        // copy.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity screen = open(SCREENS.get(s));
            for (int e = 0; e < ENTRIES.length; e++) {
                choose(screen, 1, ENTRIES[e]);
                host.settle();
                // Counts add up across screens and are never reset, so each choice must add
                // exactly one: for s = 1, e = 2 the check is 1 * 3 + 2 + 1 = 6.
                assertEquals(s * 3 + e + 1, broadcasts(SET + "RINGTONE_SET"));
                // Row 1 was chosen, so the default must hold the bytes of that screen's second
                // asset.
                assertSound(TYPES[e], read(host.app.getAssets().open(SECOND_ROW[s])));
            }
            // Without a phone radio the ringtone entry is not offered; the other two still are.
            shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // The phone type was changed after the screen opened, so the menu is read again to see
            // whether it has changed.
            List<String> offered = entries(screen, 1);
            assertFalse(offered.contains(screen.getString(ENTRIES[0])));
            assertTrue(offered.containsAll(Arrays.asList(screen.getString(ENTRIES[1]), screen.getString(ENTRIES[2]))));
            // Only entries was called and nothing was chosen, so the menu is closed here.
            // Restoring GSM lets the next screen offer the ringtone entry again; otherwise choose
            // would fail its index check.
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    /** The permission steps: write-settings access through the system screen, then the storage permission. */
    @Test
    public void withoutWriteSettingsTheScreenAsksFirstAndGoesOnOnceGranted() throws IOException {
        // On each pass, write-settings access is withdrawn and storage denied again, because the
        // previous screen ended with both granted.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        for (int s = 0; s < SCREENS.size(); s++) {
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                    AppOpsManager.MODE_ERRORED);
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity screen = open(SCREENS.get(s));
            ShadowActivity shadow = shadowOf(screen);
            // Each screen takes another entry: its three entries share one path.
            Intent settings = askForWriteSettings(screen, ENTRIES[s]);
            // Back without the access: the request is dropped.
            shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
            // After a cancelled settings screen, no storage permission is requested.
            assertNull(shadow.getLastRequestedPermission());

            // A second attempt; the access is turned on only after the settings screen has been
            // started, the same way a user grants it there.
            settings = askForWriteSettings(screen, ENTRIES[s]);
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                    AppOpsManager.MODE_ALLOWED);
            shadow.receiveResult(settings, Activity.RESULT_OK, null);
            // It goes on to the storage step, and the sound is set once that is granted too.
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            // Still s, one for each earlier screen: nothing is set while the storage request is
            // pending.
            assertEquals(s, broadcasts(SET + "RINGTONE_SET"));
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The test delivers the permission result itself, reusing the request code of the
            // recorded request so the screen matches it.
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            host.settle();
            assertEquals(s + 1, broadcasts(SET + "RINGTONE_SET"));
            assertSound(TYPES[s], read(host.app.getAssets().open(SECOND_ROW[s])));
        }
    }

    /** A live stream (a saved playlist may hold one) is no sound; shared, it carries its address. */
    @Test
    public void liveStreamIsRefusedAndSharedWithItsAddress() {
        // Storage is granted, so only the storage state and the live-stream check can refuse.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Never fetched: refused before any copy, and the host's MediaPlayer plays it from its info.
        String live = "http://localhost/live";
        // One saved track of type "live", shown as row 0.
        Activity screen = openWithSavedTracks(new String[]{live}, "live");
        // Missing storage is refused first, for any track.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The track is live, yet the storage toast appears, so the storage check comes before the
        // live-stream check.
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        host.settle();
        // Neither refusal reaches SetRingtoneService: it sends no broadcast of either kind.
        assertEquals(0, broadcasts(SET + "RINGTONE_SET") + broadcasts(SET + "ERROR"));

        String text = screen.getString(R.string.listening_to, "Track 0 " + live);
        choose(screen, 0, R.string.audio_context_menu_share);
        assertEquals(text, shared(screen));
        // Clicking the row starts playback, so the toolbar share then has a playing track to
        // describe.
        list(screen).getChildAt(0).performClick();
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(text, shared(screen));
    }

    /** SetRingtoneService fetches a web track; a failed fetch sends ERROR and leaves the default as it was. */
    @Test
    public void trackFromTheWebIsCopiedAndAFailedFetchReportsError() throws IOException {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The served bytes; assertSound compares the stored copy with them byte for byte.
        byte[] sound = "RIFF-a-sound-from-the-web".getBytes(StandardCharsets.US_ASCII);
        // Port 0 binds any free loopback port; the real port is read back for the track URIs.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/ring.wav");
            // A length of -1 sends no body, so gone.wav gets an empty 404 and only ring.wav
            // returns the bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? sound.length : -1);
            if (found) {
                exchange.getResponseBody().write(sound);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // Two saved tracks of type "url": row 0 is served and row 1 is missing.
            Activity screen = openWithSavedTracks(new String[]{base + "ring.wav", base + "gone.wav"}, "url");
            choose(screen, 0, R.string.audio_context_menu_alarm_sound);
            host.settle();
            assertSound(RingtoneManager.TYPE_ALARM, sound);
            choose(screen, 1, R.string.audio_context_menu_alarm_sound);
            host.settle();
            // Only the missing track sends ERROR, and the alarm default still holds the first
            // copy's bytes.
            assertEquals(1, broadcasts(SET + "ERROR"));
            assertSound(RingtoneManager.TYPE_ALARM, sound);
        } finally {
            // Stopped in finally so that the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    /** Job 7 on each screen: the context menu's and the toolbar's Share. */
    @Test
    public void shareSendsListeningToWithTheTrackTitle() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            // Row 2 from the context menu; the expected text is built from the title shown in that
            // row.
            choose(screen, 2, R.string.audio_context_menu_share);
            assertEquals(screen.getString(R.string.listening_to, title(screen, 2)), shared(screen));
            // The toolbar action: the playing track, then, once stopped, the list's current track.
            list(screen).getChildAt(1).performClick();
            host.settle();
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals(screen.getString(R.string.listening_to, title(screen, 1)), shared(screen));
            shadowOf(screen).clickMenuItem(R.id.stop);
            host.settle();
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals(screen.getString(R.string.listening_to, title(screen, 1)), shared(screen));
        }
    }

    /**
     * setup() takes the activity through create, start and resume; settle follows before any row
     * is used.
     */
    private Activity open(Class<? extends Activity> type) {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        host.settle();
        return screen;
    }

    /** Audio203395 loads its saved copy (up to a day old) before its arrays: tracks "Track N" of one type. */
    private Activity openWithSavedTracks(String[] uris, String source) {
        // Builds the tracks "Track 0", "Track 1", and so on, all of the type given by source. The
        // titles array is passed as the descriptions too.
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = source;
        }
        Playlist saved = new Playlist.PlaylistExpander("Audio203395/playlist_678851_245788_203395", null)
                .expand(uris, titles, titles, types).build();
        try {
            new Playlist.PlaylistFile(saved).write(host.app, "Audio203395_playlist.json");
        } catch (IOException e) {
            // Turned into an AssertionError so that this helper need not declare IOException.
            throw new AssertionError(e);
        }
        Activity screen = open(Audio203395.class);
        // The row count must match the given URIs, which shows that the saved copy was used
        // instead of the screen's arrays.
        assertEquals(uris.length, list(screen).getAdapter().getItemCount());
        return screen;
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * getChildAt counts the views that are laid out, so a row number here is a child position and
     * not an adapter position.
     */
    private static String title(Activity screen, int row) {
        return ((TextView) list(screen).getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    /** Long-presses the row and picks the entry from its context menu, as the user does. */
    private static void choose(Activity screen, int row, int entry) {
        // Entries are matched by their displayed text, since the items available depend on the
        // device, such as the phone type.
        List<String> offered = entries(screen, row);
        int index = offered.indexOf(screen.getString(entry));
        // On failure the message lists what was offered.
        assertTrue(offered + " lacks " + screen.getString(entry), index >= 0);
        // The click goes to the same dialog that entries just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private static List<String> entries(Activity screen, int row) {
        // Opening the menu leaves its dialog showing; the caller clicks an item or dismisses it.
        list(screen).getChildAt(row).performLongClick();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }

    /** Picks the entry; the screen asks for write-settings access and, on OK, opens that screen for a result. */
    private static Intent askForWriteSettings(Activity screen, int entry) {
        choose(screen, 1, entry);
        // The support-library AlertDialog, whose message and buttons are read directly.
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so that the positive button's work, starting the settings screen,
        // has taken place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is started for a result; receiveResult later answers this same intent.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is aimed at this package through a "package:" URI.
        assertEquals(Uri.parse("package:" + screen.getPackageName()), settings.getData());
        return settings;
    }

    /**
     * Each call consumes the next started activity, so every share must be read exactly once and
     * in order.
     */
    private static String shared(Activity screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Counts every broadcast with exactly this action since the test began, not since the last
     * call.
     */
    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** The type's default points at a stored copy holding these bytes. */
    private void assertSound(int type, byte[] expected) throws IOException {
        // A missing default fails with the type in the message before any read is attempted.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull("no default for type " + type, uri);
        assertArrayEquals(expected, read(host.app.getContentResolver().openInputStream(uri)));
    }

    /**
     * Closes the stream in finally even when the read fails; readAllBytes reads to the end of the
     * stream.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
