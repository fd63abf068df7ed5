/*
 * Closes dialog 3 and shows a long toast reporting that track info could not be fetched;
 * removeWaitingDialog is not called here.
 */
package com.dorveto.lagudjviraloffline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	private final Audioplayer_1590723667_e4e7c99bca activity;

	TrackInfoErrorTask(Audioplayer_1590723667_e4e7c99bca activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
