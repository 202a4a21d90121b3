/*
 * A plain track value passed between screens and services: its source type, its uri, its display
 * text and its tags. For playback, identity is the uri plus the type, so two items count as the
 * same track even when their titles or tags differ. The parcel form writes the type by name and
 * then six strings, and CREATOR must read them back in exactly that order.
 */
package com.mivorio.dev759478.app844942;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Screens keep it in a Bundle and send it to SetRingtoneService, so it is
 * Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The playlists' track-types arrays name these constants.
     */
    public enum ItemType {
        /** A file packaged under assets/, in the playlist's asset folder. */
        ASSET,
        /** An audio file at an http(s) uri, which may be downloaded and cached. */
        REMOTE_FILE,
        /** A live stream at an http(s) uri. */
        LIVE_STREAM,
        /** A podcast (RSS) feed at an http(s) uri; expanding it gives one remote file per episode. */
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * The sentinel has a null uri, so isSameAs is false against every other item and it matches
     * only itself by reference.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public ItemType type;

    AudioItem(ItemType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * The "no item" sentinel: it is the same as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same. A null and a non-null item are never the same, whichever side
        // the null is on, because isSameAs returns false for a null argument.
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // An item with a null uri equals only itself, even when another item also has a null uri
        // and the same type.
        return (other == this)
                || ((other != null) && (uri != null) && uri.equals(other.uri) && (type == other.type));
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    public boolean isCacheable() {
        return type == ItemType.REMOTE_FILE;
    }

    public boolean hasWebUri() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null type is written as a null string, so it comes back as null.
        out.writeString(type == null ? null : type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String type = in.readString();
            // Arguments are evaluated left to right, so the three readString calls take uri, title
            // and description in the order writeToParcel wrote them. valueOf throws if the name is
            // not an ItemType constant.
            AudioItem item = new AudioItem(type == null ? null : ItemType.valueOf(type),
                    in.readString(), in.readString(), in.readString());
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
