package com.ixlerel.dev470543.app690908;

final class Audioplayer_1587559088_d8051e0b14$17 implements TrackInfoListener {
    final Audioplayer_1587559088_d8051e0b14 audioPlayer;
    final AudioItem val$a;

    Audioplayer_1587559088_d8051e0b14$17(Audioplayer_1587559088_d8051e0b14 audioplayer, AudioItem audioItem) {
        audioPlayer = audioplayer;
        val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioPlayer.removeDialog(3);
        Audioplayer_1587559088_d8051e0b14.access$5300(audioPlayer);
        // Title and description always come from the item, never from trackInfo.
        audioPlayer.trackInfoTitle = val$a.title;
        // A null trackInfo clears artist, album and year to empty strings, so values from a track
        // shown earlier do not carry over.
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
        audioPlayer.trackInfoDescription = val$a.description;
        Audioplayer_1587559088_d8051e0b14.access$5100(audioPlayer);
        // All fields are set before showDialog(2), so the dialog reads the new values.
        audioPlayer.showingTrackInfo = true;
        Audioplayer_1587559088_d8051e0b14.access$5500(audioPlayer);
        audioPlayer.showDialog(2);
    }
}
