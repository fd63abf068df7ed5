package com.dorveto.lagudjviraloffline;

interface TrackInfoListener
{
	/**
	 * @param trackInfo null when the track has no tags
	 */
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
