package com.ixlerel.dev470543.app690908;

/**
 * Listener bound to one activity and one item. It forwards lookup results for that item to the
 * activity.
 */
final class Audioplayer_1587555392_6c3915036a$16 implements MetadataFetchTask.LookupListener {
	final Audioplayer_1587555392_6c3915036a activity;
	final AudioItem item;

	Audioplayer_1587555392_6c3915036a$16(Audioplayer_1587555392_6c3915036a activity,
													AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLookupError(String uri, int code) {
		// Only these two codes keep the stream's uri in lastBadStreamUri, so that stream is not queried
		// again, and show the item without statistics. Every other status code is ignored.
		if (code == MetadataFetchTask.ERROR_CONNECTION || code == MetadataFetchTask.ERROR_NOT_STATISTICS) {
			this.activity.lastBadStreamUri = this.item.uri;
			this.activity.showTrackInfo(this.item, LookupResult.empty());
		}
	}

	@Override
	public final void onLookupFinished(LookupResult result) {
		this.activity.showTrackInfo(this.item, result);
	}
}
