package com.ixlerel.dev470543.app690908;

final class Audioplayer_1587558152_b4d6bbc285$16 implements TrackLookup.LookupListener {
	final AudioItem val$item;

	final Audioplayer_1587558152_b4d6bbc285 this$0;

	Audioplayer_1587558152_b4d6bbc285$16(
			Audioplayer_1587558152_b4d6bbc285 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onResult(LookupResult lookupResult) {
		// Passes the item captured at creation along with the result.
		Audioplayer_1587558152_b4d6bbc285.access$3300(this$0, val$item, lookupResult);
	}

	@Override
	public final void onError(String message, int responseCode) {
		// Only these two codes record the message; any other error is ignored.
		if (responseCode == -3 || responseCode == -1) {
			this$0.lookupError = message;
		}
	}
}
