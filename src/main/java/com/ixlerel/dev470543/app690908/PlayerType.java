/*
 * Chooses between the two ways a remote track reaches the player.
 */
package com.ixlerel.dev470543.app690908;

/**
 * How remote tracks are played: streamed from their link, or played from the audio cache after a download.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
