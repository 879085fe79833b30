/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained; it leaves the activity's track-info fields unchanged.
 */
package com.ixlerel.dev470543.app690908;

import android.widget.Toast;

final class Audioplayer_1587558152_b4d6bbc285$19 implements Runnable {
	final Audioplayer_1587558152_b4d6bbc285 activity;

	Audioplayer_1587558152_b4d6bbc285$19(
			Audioplayer_1587558152_b4d6bbc285 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
