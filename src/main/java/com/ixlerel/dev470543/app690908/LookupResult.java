/*
 * Immutable holder for one stream's statistics, built within this package by
 * MetadataFetchTask.parse from the seven values of the page, plus one shared all-zero instance
 * that stands for "no statistics".
 */
package com.ixlerel.dev470543.app690908;

/**
 * The SHOUTcast v1 statistics of a live stream, as read by {@link MetadataFetchTask} from the
 * server's 7.html page. {@link #empty()} is the one shared "no statistics" result, which callers
 * compare by reference.
 */
public final class LookupResult {

    /**
     * Status 0 and all counts 0, so the empty result reads as off the air with no listeners and no
     * title.
     */
    private static final LookupResult EMPTY = new LookupResult(0, 0, 0, 0, 0, 0, "");

    /** STREAMSTATUS: non-zero while the stream is on the air. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    /**
     * Kept exactly as cut from the page; it is not trimmed and may contain commas.
     */
    private final String songTitle;

    LookupResult(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
                 int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static LookupResult empty() {
        return EMPTY;
    }

    /** The title now playing; "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
