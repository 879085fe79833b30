package com.ixlerel.dev470543.app690908;

final class Audioplayer_1587558152_b4d6bbc285$18 implements Runnable {
	final AudioItem val$item;

	final Audioplayer_1587558152_b4d6bbc285 this$0;

	Audioplayer_1587558152_b4d6bbc285$18(
			Audioplayer_1587558152_b4d6bbc285 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's title and description. Every other field is cleared so
		// nothing from an earlier item carries over.
		this$0.removeDialog(3);
		this$0.hideLoadingIndicator();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
