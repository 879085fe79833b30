/*
 * Listener that copies a track's tags into the activity's track-info fields, refreshes the views
 * and shows dialog 2, after removing dialog 3 and the loading indicator.
 */
package com.ixlerel.dev470543.app690908;

final class Audioplayer_1587558152_b4d6bbc285$17
		implements
			TrackInfoListener {
	final AudioItem item;

	final Audioplayer_1587558152_b4d6bbc285 activity;

	Audioplayer_1587558152_b4d6bbc285$17(
			Audioplayer_1587558152_b4d6bbc285 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackTags trackInfo) {
		activity.removeDialog(3);
		activity.hideLoadingIndicator();
		// The tag's title wins over the item's when it has one.
		activity.trackInfoTitle = (trackInfo != null) && (trackInfo.title != null) && (trackInfo.title.length() > 0) ? trackInfo.title : item.title;
		if (trackInfo != null) {
			// Artist, album and year are copied as they are, so they may be null or empty; only a
			// null trackInfo resets them to empty strings.
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		// The description always comes from the item, never from trackInfo.
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
