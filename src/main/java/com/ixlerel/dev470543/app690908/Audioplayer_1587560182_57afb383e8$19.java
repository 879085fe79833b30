/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved, leaving the
 * track-info fields and dialog 2 untouched.
 */
package com.ixlerel.dev470543.app690908;

import android.widget.Toast;

final class Audioplayer_1587560182_57afb383e8$19 implements Runnable {
    final Audioplayer_1587560182_57afb383e8 audioplayer;

    Audioplayer_1587560182_57afb383e8$19(Audioplayer_1587560182_57afb383e8 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
