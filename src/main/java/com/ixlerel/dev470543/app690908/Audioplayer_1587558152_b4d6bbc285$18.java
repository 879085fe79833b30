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
		// Fallback that shows only the item's title and location. Every other field is cleared so
		// nothing from an earlier item carries over.
		this$0.removeDialog(3);
		Audioplayer_1587558152_b4d6bbc285.access$5300(this$0);
		Audioplayer_1587558152_b4d6bbc285.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoSummary = "";
		this$0.infoNotes = "";
		this$0.infoLocation = val$item.location;

		Audioplayer_1587558152_b4d6bbc285.access$5100(this$0);
		this$0.showingInfo = true;
		this$0.showDialog(2);
	}
}
