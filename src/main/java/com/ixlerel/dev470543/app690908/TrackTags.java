/*
 * Immutable holder for four tags read from an audio file; all fields are set once in the
 * constructor.
 */
package com.ixlerel.dev470543.app690908;

/**
 * The tags read from an audio file by {@link AssetInfoTask} or {@link RemoteInfoTask}; a tag the
 * file does not have is null.
 */
public final class TrackTags {
    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    /**
     * The constructor is package-private, so only classes in this package create tags; it takes
     * any of the four values as null.
     */
    TrackTags(String title, String album, String artist, String year) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }
}
