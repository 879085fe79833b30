/*
 * Runs as a task that removes dialog 3 and shows the unable_to_get_track_info string as a long
 * toast, without opening the track-info dialog.
 */
package com.ixlerel.dev470543.app690908;

import android.widget.Toast;

final class Audioplayer_1587555392_6c3915036a$19 implements Runnable {
	final Audioplayer_1587555392_6c3915036a activity;

	Audioplayer_1587555392_6c3915036a$19(Audioplayer_1587555392_6c3915036a activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
