/*
 * Shows track info for an item from its own title and description alone, with artist, album, year
 * and shoutcast blanked, after closing dialog 3 and the loading indicator.
 */
package com.ixlerel.dev470543.app690908;

final class Audioplayer_1587560182_57afb383e8$18 implements Runnable {
    final Audioplayer_1587560182_57afb383e8 audioplayer;
    final AudioItem item;

    Audioplayer_1587560182_57afb383e8$18(Audioplayer_1587560182_57afb383e8 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike the tag callback, this prepares the dialog before the fields are filled, then
        // refreshes the views and shows dialog 2.
        this.audioplayer.removeDialog(3);
        this.audioplayer.hideLoadingIndicator();
        this.audioplayer.prepareTrackInfoDialog();
        this.audioplayer.trackInfoTitle = this.item.title;
        this.audioplayer.trackInfoArtist = "";
        this.audioplayer.trackInfoAlbum = "";
        this.audioplayer.trackInfoYear = "";
        this.audioplayer.trackInfoShoutcast = "";
        this.audioplayer.trackInfoDescription = this.item.description;
        this.audioplayer.refreshTrackInfoViews();
        this.audioplayer.showingTrackInfo = true;
        this.audioplayer.showDialog(2);
    }
}
