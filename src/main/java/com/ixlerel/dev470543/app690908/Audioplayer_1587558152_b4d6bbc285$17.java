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
	public final void onTrackInfo(TrackTags trackInfo) {
		// Every field is assigned on each call, so a null trackInfo leaves empty strings instead
		// of values from an earlier item.
		this$0.removeDialog(3);
		this$0.hideLoadingIndicator();
		// The tag's title wins over the item's when it has one.
		this$0.trackInfoTitle = (trackInfo != null) && (trackInfo.title != null) && (trackInfo.title.length() > 0) ? trackInfo.title : val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		// The description always comes from the item, never from trackInfo.
		this$0.trackInfoDescription = val$item.description;

		this$0.refreshTrackInfoViews();
		// Set before showDialog(2).
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
