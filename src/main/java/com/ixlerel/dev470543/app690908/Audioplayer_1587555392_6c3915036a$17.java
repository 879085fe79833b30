package com.ixlerel.dev470543.app690908;

final class Audioplayer_1587555392_6c3915036a$17 implements TrackInfoListener {
	final Audioplayer_1587555392_6c3915036a activity;
	final AudioItem item;

	Audioplayer_1587555392_6c3915036a$17(Audioplayer_1587555392_6c3915036a activity,
										 AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackTags trackInfo) {
		// Removes dialog 3 before showing dialog 2 with the track details.
		this.activity.removeDialog(3);
		this.activity.hideLoadingIndicator();

		// The tag's title wins over the item's when it has one.
		this.activity.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : this.item.title;

		// Without track info, artist, album and year are blanked so values from an earlier track
		// are not shown.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		// The shoutcast row is always cleared. The description always comes from the item.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		this.activity.refreshTrackInfoViews();

		// The flag is set before prepareTrackInfoDialog runs. $18 calls it before setting it.
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();

		this.activity.showDialog(2);
	}
}
