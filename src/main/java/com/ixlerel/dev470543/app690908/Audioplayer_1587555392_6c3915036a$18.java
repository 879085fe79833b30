/*
 * Runs as a task that fills the activity's track-info fields from the item alone, its title and
 * description, with the tag rows blank, then refreshes the views and shows dialog 2. It first
 * removes dialog 3 and hides the loading indicator.
 */
package com.ixlerel.dev470543.app690908;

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
		this.activity.hideLoadingIndicator();
		this.activity.prepareTrackInfoDialog();

		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		this.activity.refreshTrackInfoViews();

		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
