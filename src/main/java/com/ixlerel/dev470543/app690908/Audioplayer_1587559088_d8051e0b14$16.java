package com.ixlerel.dev470543.app690908;

/**
 * Lookup callbacks for one AudioItem, captured when the listener is created, so results apply to
 * that item.
 */
final class Audioplayer_1587559088_d8051e0b14$16 implements MetadataFetchTask.LookupListener {
    final Audioplayer_1587559088_d8051e0b14 audioPlayer;
    final AudioItem val$a;

    Audioplayer_1587559088_d8051e0b14$16(Audioplayer_1587559088_d8051e0b14 audioplayer, AudioItem audioItem) {
        audioPlayer = audioplayer;
        val$a = audioItem;
    }

    @Override
    public final void onLookupFinished(LookupResult trackInfo) {
        audioPlayer.showTrackInfo(val$a, trackInfo);
    }

    @Override
    public final void onLookupError(String message, int errorType) {
        // Only error types -3 and -1 keep the stream's uri in lastBadHtml, so it is not queried
        // again, and show the item without statistics. Other errors are ignored.
        if (errorType == -3 || errorType == -1) {
            audioPlayer.lastBadHtml = val$a.uri;
            audioPlayer.showTrackInfo(val$a, LookupResult.empty());
        }
    }
}
