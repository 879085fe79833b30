package com.ixlerel.dev470543.app690908;

final class Audioplayer_1587558152_b4d6bbc285$16 implements MetadataFetchTask.LookupListener {
	final AudioItem item;

	final Audioplayer_1587558152_b4d6bbc285 activity;

	Audioplayer_1587558152_b4d6bbc285$16(
			Audioplayer_1587558152_b4d6bbc285 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLookupFinished(LookupResult lookupResult) {
		// Passes the item captured at creation along with the result.
		activity.showTrackInfo(item, lookupResult);
	}

	@Override
	public final void onLookupError(String uri, int errorCode) {
		// Only these two codes record the stream's uri, so it is not queried again, and show the
		// item without statistics; any other error is ignored.
		if (errorCode == MetadataFetchTask.ERROR_CONNECTION || errorCode == MetadataFetchTask.ERROR_NOT_STATISTICS) {
			activity.lastBadStreamUri = item.uri;
			activity.showTrackInfo(item, LookupResult.empty());
		}
	}
}
