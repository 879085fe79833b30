/*
 * Carries one playlist track as plain public fields: the uri and type identify it, while the texts
 * and tags are only shown. isSameAs and same compare tracks by uri and type alone and ignore the
 * texts. The parcel constructor and writeToParcel must keep the same field order, and the type
 * travels as its enum name and may be null.
 */
package com.ixlerel.dev470543.app690908;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: its uri (an asset file name, or an http URL), its texts and
 * its type. Parcelable, so it can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

    /** What the uri of a track is. */
    public enum TrackType {
        /** A file bundled in the assets, under the playlist's folder. */
        ASSET,
        /** A remote audio file, downloadable. */
        FILE,
        /** A live stream, not downloadable. */
        STREAM,
        /** A link to an M3U or PLS playlist, replaced by its tracks when expanded. */
        PLAYLIST;

        /**
         * Only STREAM counts; a FILE or PLAYLIST link is not live.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is no track: empty texts, matching no real item. */
    public static AudioItem empty() {
        // The empty uri makes isSameAs false against any track with a non-empty uri.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** True when the uri is a web link a listener can open: a remote file or a stream. */
    public boolean hasLink() {
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    /** Two items are the same track when they have the same uri and type. */
    public boolean isSameAs(AudioItem other) {
        // Example: the same URL as FILE and as STREAM are different tracks, while two items with a
        // null uri and the same type are the same.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // Two nulls count as the same, a null and an item never do.
        return a == b || (a != null && a.isSameAs(b));
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Read last to match writeToParcel; a null type comes back as null.
        String typeName = in.readString();
        // valueOf throws for a name that TrackType no longer has.
        type = typeName == null ? null : TrackType.valueOf(typeName);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type == null ? null : type.name());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
