package com.ixlerel.dev470543.app690908;

/**
 * Forwards a metadata lookup for one item to the player.
 */
final class Audioplayer_1587560182_57afb383e8$16 implements MetadataFetchTask.LookupListener {
    final Audioplayer_1587560182_57afb383e8 audioplayer;
    final AudioItem item;

    Audioplayer_1587560182_57afb383e8$16(Audioplayer_1587560182_57afb383e8 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLookupFinished(LookupResult result) {
        this.audioplayer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onLookupError(String uri, int errorCode) {
        // Only these two error codes keep the stream's uri in lastBadStreamUri, so that stream is not
        // queried again, and show the item without statistics. Any other code is ignored without
        // a UI update.
        if (errorCode == MetadataFetchTask.ERROR_CONNECTION || errorCode == MetadataFetchTask.ERROR_NOT_STATISTICS) {
            this.audioplayer.lastBadStreamUri = this.item.uri;
            this.audioplayer.showTrackInfo(this.item, LookupResult.empty());
        }

    }
}
