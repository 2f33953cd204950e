/*
 * Holds one track and carries it between components as a Parcelable. Source chooses the branches:
 * only ASSET tracks are read from the assets, only URL tracks are cacheable, and every track that
 * is not ASSET has a web link. isSameItem compares every field, not only the uri, so a changed
 * title makes a different item.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track. For an asset the uri is relative to the playlist folder; otherwise it is a web
 * address.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from, named in lower case by the track type arrays: "asset" (bundled
     * file), "url" (audio file on the web, which can be cached) or "live" (live stream).
     */
    public enum Source {
        ASSET, URL, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    /**
     * Every empty() call returns this same object with null strings, so a change to its public
     * fields would be seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public Source source;

    /**
     * artist, album and year start as null and are set afterwards, as the parcel creator does.
     */
    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isCacheable() {
        return source == Source.URL;
    }

    public boolean hasWebLink() {
        return source != Source.ASSET;
    }

    public boolean isSameItem(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so items whose fields are still unset can
        // match.
        return (other != null) && (source == other.source) && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && TextUtils.equals(artist, other.artist)
                && TextUtils.equals(album, other.album) && TextUtils.equals(year, other.year)
                && TextUtils.equals(description, other.description);
    }

    public static boolean areSameItems(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; a null and a non-null never do, whichever side is
        // null, because isSameItem rejects a null argument.
        return (a == b) || ((a != null) && a.isSameItem(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the creator's reads: the three constructor strings and the
        // source name first, then artist, album and year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // source must be set here, because name() is called on it.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so these reads take uri, title,
            // description and source in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
