/*
 * Passes the audio loader's results for one item on to the activity; on error it only records the
 * failed resource, and the error code decides whether even that happens.
 */
package com.dorveto.lagudjviraloffline;

final class LoadResultListener implements AudioLoader.Listener {

	private final Audioplayer_1590723667_e4e7c99bca activity;
	private final AudioItem item;

	LoadResultListener(Audioplayer_1590723667_e4e7c99bca activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		activity.handleLoadResult(item, result);
	}

	@Override
	public final void onError(String resource, int errorCode) {
		// Only codes -3 and -1 set failedResource; any other error code is ignored.
		if (errorCode == -3 || errorCode == -1)
			activity.failedResource = resource;
	}

}
