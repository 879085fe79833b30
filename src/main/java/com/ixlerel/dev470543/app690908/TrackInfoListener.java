/*
 * Callback that takes the tags found for a track.
 */
package com.ixlerel.dev470543.app690908;

/**
 * Receives the tags of a track; null when there are none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackTags info);
}
