package com.ixlerel.dev470543.app690908;

final class Audioplayer_1587558152_b4d6bbc285$17
		implements
			TrackInfoListener {
	final AudioItem val$item;

	final Audioplayer_1587558152_b4d6bbc285 this$0;

	Audioplayer_1587558152_b4d6bbc285$17(
			Audioplayer_1587558152_b4d6bbc285 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Every field is assigned on each call, so a null trackInfo leaves empty strings instead
		// of values from an earlier item.
		this$0.removeDialog(3);
		Audioplayer_1587558152_b4d6bbc285.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoSummary = trackInfo.summary;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoSummary = "";
		}
		this$0.infoNotes = "";
		// Location always comes from the item, never from trackInfo.
		this$0.infoLocation = val$item.location;

		Audioplayer_1587558152_b4d6bbc285.access$5100(this$0);
		// Set before showDialog(2).
		this$0.showingInfo = true;
		Audioplayer_1587558152_b4d6bbc285.access$5500(this$0);
		this$0.showDialog(2);
	}
}
