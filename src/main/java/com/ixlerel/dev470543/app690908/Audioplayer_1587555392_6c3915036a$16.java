package com.ixlerel.dev470543.app690908;

/**
 * Listener bound to one activity and one item. It forwards lookup results for that item to the
 * activity.
 */
final class Audioplayer_1587555392_6c3915036a$16 implements TrackLookup.LookupListener {
	final Audioplayer_1587555392_6c3915036a activity;
	final AudioItem item;

	Audioplayer_1587555392_6c3915036a$16(Audioplayer_1587555392_6c3915036a activity,
													AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLookupStatus(String message, int code) {
		// Only codes -3 and -1 record the message. Every other status code is ignored.
		if (code == -3 || code == -1) {
			this.activity.lookupErrorMessage = message;
		}
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		Audioplayer_1587555392_6c3915036a.access$3300(this.activity, this.item, result);
	}
}
