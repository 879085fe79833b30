/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ixlerel.dev470543.app690908;

import android.widget.Toast;

final class Audioplayer_1587559088_d8051e0b14$19 implements Runnable {
    final Audioplayer_1587559088_d8051e0b14 audioPlayer;

    Audioplayer_1587559088_d8051e0b14$19(Audioplayer_1587559088_d8051e0b14 audioplayer) {
        audioPlayer = audioplayer;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
