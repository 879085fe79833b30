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
    public final void onLookupError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the stream's uri in lastBadHtml, so that stream is not
        // queried again, and show the item without statistics. Any other code is ignored without
        // a UI update.
        if (errorCode == -3 || errorCode == -1) {
            this.audioplayer.lastBadHtml = this.item.uri;
            this.audioplayer.showTrackInfo(this.item, LookupResult.empty());
        }

    }
}
