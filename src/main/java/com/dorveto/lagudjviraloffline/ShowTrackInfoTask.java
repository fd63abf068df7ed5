/*
 * Fills the activity's track fields from the item's title and location only, blanks the rest,
 * refreshes the view and controls, then shows dialog 2.
 */
package com.dorveto.lagudjviraloffline;

final class ShowTrackInfoTask implements Runnable {

	private final Audioplayer_1590723667_e4e7c99bca activity;
	private final AudioItem item;

	ShowTrackInfoTask(Audioplayer_1590723667_e4e7c99bca activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.removeWaitingDialog();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackLocation = item.location;
		activity.updateTrackInfo();
		// Set after updateTrackInfo and before updateControls, so the controls refresh with the
		// flag already true.
		activity.trackInfoReady = true;
		activity.updateControls();
		activity.showDialog(2);
	}

}
