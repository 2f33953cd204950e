package com.welvetor.cantocodornadenordesteoffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one audio screen with a cursor, the shuffle and repeat modes, and the asset folder
 * its asset tracks live in. The id is the screen's key, for example
 * "Audio203395/playlist_678851_245788_203395"; its folder part, "Audio203395", is the asset folder.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL }

    public enum ExpandMode { AUTOMATIC }

    // Kept from the latest PlaylistExpander(Context), so an expander built in a manager service can
    // still open an M3U file among the assets.
    private static Context appContext;

    public String id;
    public String title;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String creator, info, annotation, image;
    public long createdAt, modifiedAt;
    public String subtitle;
    public int sortOrder;
    public String description;
    public long totalDuration;
    public String category;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    // Play order used while shuffling: a permutation of the item indices.
    private final List<Integer> order = new ArrayList<Integer>();
    private boolean orderShuffled;
    private int currentIndex = -1;

    public static void ensureInitialized() {
        // Nothing is shared between playlists, so there is nothing to set up.
    }

    /**
     * True when one of the tracks is an M3U playlist file, which the manager expands into the
     * tracks it lists.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String file : context.getResources().getStringArray(filesRes)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String file) {
        return file.toLowerCase(Locale.US).endsWith(".m3u");
    }

    private static String folderOf(String id) {
        int slash = (id != null) ? id.lastIndexOf('/') : -1;
        return (slash > 0) ? id.substring(0, slash) : "";
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public void advance(AdvanceReason reason) {
        move(1);
    }

    public void previous() {
        move(-1);
    }

    /**
     * Steps through the shuffled order in SHUFFLE mode, shuffling it first when the mode was set on
     * the field alone, and through the list otherwise. Past the end the cursor wraps to the start
     * when all tracks repeat, else it leaves the list (-1);
     * before the start it wraps to the end when all tracks repeat, else it stays on the first.
     */
    private void move(int step) {
        boolean shuffled = (shuffleMode == ShuffleMode.SHUFFLE);
        if (shuffled && !orderShuffled) {
            shuffle();
        }
        int size = items.size();
        int position = (shuffled ? order.indexOf(currentIndex) : currentIndex) + step;
        if ((position < 0) || (position >= size)) {
            if ((repeatMode == RepeatMode.ALL_TRACKS) && (size > 0)) {
                position = (position + size) % size;
            } else if ((position < 0) && (size > 0)) {
                position = 0;
            } else {
                currentIndex = -1;
                return;
            }
        }
        currentIndex = shuffled ? order.get(position) : position;
    }

    public void shuffle() {
        Collections.shuffle(order);
        orderShuffled = true;
    }

    public boolean hasSameTracks(Playlist other) {
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist, though maybe another copy of it: a reload or an expansion keeps the id.
     */
    public boolean matches(Playlist other) {
        return (other != null) && TextUtils.equals(id, other.id);
    }

    public boolean isSame(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist from parallel track arrays: file, title, description and type ("asset",
     * "url" or "live"). An M3U file among them is replaced by the tracks it lists, which take its
     * type and description.
     */
    public static class PlaylistExpander {
        public String key;
        public String title;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String creator, info, annotation, image;
        public long createdAt, modifiedAt;
        public String subtitle;
        public int sortOrder;
        public String description;
        public long totalDuration;
        public String category;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            return expand(r.getStringArray(filesRes), r.getStringArray(titlesRes),
                    r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistFile.State.RUNNING;
            try {
                for (int i = 0; (i < files.length) && (state != PlaylistFile.State.CANCELLED); i++) {
                    AudioItem.Source source = AudioItem.Source.valueOf(trackTypes[i].toUpperCase(Locale.US));
                    if (isPlaylistFile(files[i])) {
                        addPlaylistFile(files[i], descriptions[i], source);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    }
                }
                if (state == PlaylistFile.State.RUNNING) {
                    state = PlaylistFile.State.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = PlaylistFile.State.FAILED;
            }
            return this;
        }

        /**
         * Reads an M3U file from the assets, or from the web for the other types. A "#EXTINF:"
         * line gives the title of the entry that follows it.
         */
        private void addPlaylistFile(String file, String description, AudioItem.Source source) throws IOException {
            String folder = folderOf(key);
            InputStream in = (source == AudioItem.Source.ASSET)
                    ? appContext.getAssets().open((folder.length() > 0) ? folder + "/" + file : file)
                    : new URL(file).openStream();
            String entryTitle = null;
            for (String line : readText(in).split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    entryTitle = line.substring(line.indexOf(',') + 1);
                } else if ((line.length() > 0) && !line.startsWith("#")) {
                    items.add(new AudioItem(line, (entryTitle != null) ? entryTitle : line, description, source));
                    entryTitle = null;
                }
            }
        }

        /**
         * Null when the expansion failed.
         */
        public Playlist build() {
            if (state == PlaylistFile.State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.title = title;
            playlist.folder = folderOf(key);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.createdAt = createdAt;
            playlist.modifiedAt = modifiedAt;
            playlist.subtitle = subtitle;
            playlist.sortOrder = sortOrder;
            playlist.description = description;
            playlist.totalDuration = totalDuration;
            playlist.category = category;
            for (AudioItem item : items) {
                playlist.order.add(playlist.items.size());
                playlist.items.add(item);
            }
            return playlist;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        public void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }
    }

    /**
     * The saved JSON copy of a playlist in app storage: its save time (lastModified), id, title,
     * modes and tracks. open reads the file and its save time; readPlaylist then makes the
     * playlist. A file write or read is cancelled by setting state to CANCELLED.
     */
    public static class PlaylistFile {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public long lastModified;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            try {
                json = new JSONObject(readText(context.openFileInput(filename)));
                lastModified = json.getLong("lastModified");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                PlaylistExpander expander = new PlaylistExpander(json.getString("id"), json.optString("title", null));
                expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    expander.items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Source.valueOf(track.getString("source"))));
                }
                return expander.build();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name()));
                }
                JSONObject json = new JSONObject().put("lastModified", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }
}
