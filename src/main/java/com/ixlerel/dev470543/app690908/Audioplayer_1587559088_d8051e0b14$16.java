package com.ixlerel.dev470543.app690908;

/**
 * Lookup callbacks for one AudioItem, captured when the listener is created, so results apply to
 * that item.
 */
final class Audioplayer_1587559088_d8051e0b14$16 implements MetadataFetchTask.LookupListener {
    final Audioplayer_1587559088_d8051e0b14 audioPlayer;
    final AudioItem item;

    Audioplayer_1587559088_d8051e0b14$16(Audioplayer_1587559088_d8051e0b14 audioplayer, AudioItem audioItem) {
        audioPlayer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onLookupFinished(LookupResult trackInfo) {
        audioPlayer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLookupError(String uri, int errorCode) {
        // Only these two error codes keep the stream's uri in lastBadStreamUri, so it is not queried
        // again, and show the item without statistics. Other errors are ignored.
        if (errorCode == MetadataFetchTask.ERROR_CONNECTION || errorCode == MetadataFetchTask.ERROR_NOT_STATISTICS) {
            audioPlayer.lastBadStreamUri = item.uri;
            audioPlayer.showTrackInfo(item, LookupResult.empty());
        }
    }
}
