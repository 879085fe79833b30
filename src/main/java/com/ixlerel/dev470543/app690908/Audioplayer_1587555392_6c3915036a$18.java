package com.ixlerel.dev470543.app690908;

/**
 * Fallback that shows the item's own title and description with every other info field blank.
 */
final class Audioplayer_1587555392_6c3915036a$18 implements Runnable {
	final Audioplayer_1587555392_6c3915036a activity;
	final AudioItem item;

	Audioplayer_1587555392_6c3915036a$18(Audioplayer_1587555392_6c3915036a activity,
										 AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audioplayer_1587555392_6c3915036a.access$5300(this.activity);
		// Called before the info fields are filled, unlike in $17.
		Audioplayer_1587555392_6c3915036a.access$5500(this.activity);

		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;

		Audioplayer_1587555392_6c3915036a.access$5100(this.activity);

		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
