package com.ixlerel.dev470543.app690908;

final class Audioplayer_1587558152_b4d6bbc285$18 implements Runnable {
	final AudioItem item;

	final Audioplayer_1587558152_b4d6bbc285 activity;

	Audioplayer_1587558152_b4d6bbc285$18(
			Audioplayer_1587558152_b4d6bbc285 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's title and description. Every other field is cleared so
		// nothing from an earlier item carries over.
		activity.removeDialog(3);
		activity.hideLoadingIndicator();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
