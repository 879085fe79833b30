package com.ixlerel.dev470543.app690908;

final class Audioplayer_1587558152_b4d6bbc285$16 implements MetadataFetchTask.LookupListener {
	final AudioItem val$item;

	final Audioplayer_1587558152_b4d6bbc285 this$0;

	Audioplayer_1587558152_b4d6bbc285$16(
			Audioplayer_1587558152_b4d6bbc285 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onLookupFinished(LookupResult lookupResult) {
		// Passes the item captured at creation along with the result.
		this$0.showTrackInfo(val$item, lookupResult);
	}

	@Override
	public final void onLookupError(String message, int responseCode) {
		// Only these two codes record the stream's uri, so it is not queried again, and show the
		// item without statistics; any other error is ignored.
		if (responseCode == -3 || responseCode == -1) {
			this$0.lastBadHtml = val$item.uri;
			this$0.showTrackInfo(val$item, LookupResult.empty());
		}
	}
}
