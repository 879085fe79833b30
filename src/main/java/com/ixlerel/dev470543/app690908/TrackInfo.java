package com.ixlerel.dev470543.app690908;

/**
 * The artist, album and year of a track, as handed to a {@link TrackInfoListener}.
 */
public final class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
