/*
 * Receives a track's tags, closes dialog 3 and the loading indicator, fills the activity's
 * track-info fields from the tags or from the item, and opens dialog 2.
 */
package com.ixlerel.dev470543.app690908;

final class Audioplayer_1587560182_57afb383e8$17 implements TrackInfoListener {
    final Audioplayer_1587560182_57afb383e8 audioplayer;
    final AudioItem item;

    Audioplayer_1587560182_57afb383e8$17(Audioplayer_1587560182_57afb383e8 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackTags info) {
        this.audioplayer.removeDialog(3);
        this.audioplayer.hideLoadingIndicator();
        // The tag's title wins over the item's when it has one.
        this.audioplayer.trackInfoTitle = (info != null) && (info.title != null) && (info.title.length() > 0) ? info.title : this.item.title;
        // Without tags, artist, album and year become empty strings rather than keeping the
        // previous track's values.
        if (info != null) {
            this.audioplayer.trackInfoArtist = info.artist;
            this.audioplayer.trackInfoAlbum = info.album;
            this.audioplayer.trackInfoYear = info.year;
        } else {
            this.audioplayer.trackInfoArtist = "";
            this.audioplayer.trackInfoAlbum = "";
            this.audioplayer.trackInfoYear = "";
        }

        // The shoutcast field is always cleared here, and the description always comes from the
        // item, not from the tags.
        this.audioplayer.trackInfoShoutcast = "";
        this.audioplayer.trackInfoDescription = this.item.description;
        this.audioplayer.refreshTrackInfoViews();
        this.audioplayer.showingTrackInfo = true;
        // The dialog is prepared after the fields are set and the views refreshed, then shown.
        this.audioplayer.prepareTrackInfoDialog();
        this.audioplayer.showDialog(2);
    }
}
