package com.ixlerel.dev470543.app690908;

/**
 * TEMPORARY stand-in so the playlist branch compiles; the real AudioService comes from the
 * service branch and replaces this file when merged.
 */
public class AudioService {
    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}
