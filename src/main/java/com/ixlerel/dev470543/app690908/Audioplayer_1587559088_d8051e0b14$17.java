/*
 * Receives track tags for an item and fills the player's track-info fields, preferring the tag
 * title and falling back to the item. It then removes dialog 3, hides the loading indicator,
 * refreshes the views and shows dialog 2.
 */
package com.ixlerel.dev470543.app690908;

final class Audioplayer_1587559088_d8051e0b14$17 implements TrackInfoListener {
    final Audioplayer_1587559088_d8051e0b14 audioPlayer;
    final AudioItem item;

    Audioplayer_1587559088_d8051e0b14$17(Audioplayer_1587559088_d8051e0b14 audioplayer, AudioItem audioItem) {
        audioPlayer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackTags trackInfo) {
        audioPlayer.removeDialog(3);
        audioPlayer.hideLoadingIndicator();
        // The description always comes from the item; the tag's title wins over the item's when
        // it has one.
        audioPlayer.trackInfoTitle = (trackInfo != null) && (trackInfo.title != null) && (trackInfo.title.length() > 0) ? trackInfo.title : item.title;
        // When no tags arrive, artist, album and year are blanked so values from an earlier track
        // are not shown; the shoutcast field is always cleared.
        if (trackInfo != null) {
            audioPlayer.trackInfoArtist = trackInfo.artist;
            audioPlayer.trackInfoAlbum = trackInfo.album;
            audioPlayer.trackInfoYear = trackInfo.year;
        } else {
            audioPlayer.trackInfoArtist = "";
            audioPlayer.trackInfoAlbum = "";
            audioPlayer.trackInfoYear = "";
        }
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = item.description;
        audioPlayer.refreshTrackInfoViews();
        audioPlayer.showingTrackInfo = true;
        audioPlayer.prepareTrackInfoDialog();
        audioPlayer.showDialog(2);
    }
}
