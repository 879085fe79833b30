/*
 * Holds the mutable state of one cached remote file, which download and playback code fills in and
 * updates as the file moves through its Status values.
 */
package com.ixlerel.dev470543.app690908;

/**
 * One entry of the audio cache: the uri of a remote file, where its download lives on disk,
 * whether it is downloaded, its size and its status.
 */
public class CacheItem {
    /** States of a cache entry, from its download and from the player. */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String uri;
    /**
     * Path and name start as empty strings rather than null, so they can be read before a download
     * has set them.
     */
    public String filePath = "";
    public String fileName = "";
    public boolean downloaded;
    public int size;
    public Status status = Status.NONE;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    /** An entry for no uri, returned where an entry is asked for and none exists. */
    public static CacheItem empty() {
        // Each call builds a new object, so callers must tell an empty entry by its uri, not by
        // reference.
        return new CacheItem("");
    }
}
