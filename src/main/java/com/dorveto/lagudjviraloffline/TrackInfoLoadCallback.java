/*
 * Copies loaded track info into the activity: title and location from the item, artist, album and
 * genre from the result, then refreshes the view and shows dialog 2.
 */
package com.dorveto.lagudjviraloffline;

final class TrackInfoLoadCallback implements TrackInfoListener {

	private final Audioplayer_1590723667_e4e7c99bca activity;
	private final AudioItem item;

	TrackInfoLoadCallback(Audioplayer_1590723667_e4e7c99bca activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.removeWaitingDialog();
		activity.trackTitle = item.title;
		// A null result is accepted; the three fields then become empty strings.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		// Comment is always blanked, even when trackInfo is present.
		activity.trackComment = "";
		activity.trackLocation = item.location;
		activity.updateTrackInfo();
		activity.trackInfoReady = true;
		activity.updateControls();
		activity.showDialog(2);
	}

}
