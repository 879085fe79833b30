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
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Removes dialog 3 before showing dialog 2 with the track details.
		this.activity.removeDialog(3);
		Audioplayer_1587555392_6c3915036a.access$5300(this.activity);

		this.activity.infoTitle = this.item.title;

		// Without track info, artist, album and year are blanked so values from an earlier track
		// are not shown.
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
		}
		else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}

		// The comment is always cleared. Title and description always come from the item, not from
		// the track info.
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;

		Audioplayer_1587555392_6c3915036a.access$5100(this.activity);

		// The flag is set before access$5500 runs. $18 calls access$5500 before setting it.
		this.activity.showingTrackInfo = true;
		Audioplayer_1587555392_6c3915036a.access$5500(this.activity);

		this.activity.showDialog(2);
	}
}
