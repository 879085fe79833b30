/*
 * Shows track info built from the item alone, with every tag field blank, and opens dialog 2 after
 * removing dialog 3.
 */
package com.ixlerel.dev470543.app690908;

final class Audioplayer_1587559088_d8051e0b14$18 implements Runnable {
    final Audioplayer_1587559088_d8051e0b14 audioPlayer;
    final AudioItem item;

    Audioplayer_1587559088_d8051e0b14$18(Audioplayer_1587559088_d8051e0b14 audioplayer, AudioItem audioItem) {
        audioPlayer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        audioPlayer.hideLoadingIndicator();
        // Unlike the tag listener, this prepares the dialog before the fields are filled.
        audioPlayer.prepareTrackInfoDialog();
        audioPlayer.trackInfoTitle = item.title;
        audioPlayer.trackInfoArtist = "";
        audioPlayer.trackInfoAlbum = "";
        audioPlayer.trackInfoYear = "";
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = item.description;
        audioPlayer.refreshTrackInfoViews();
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
    }
}
