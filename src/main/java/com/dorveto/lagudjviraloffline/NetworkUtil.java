/*
 * Tells whether a network is connected now, taking the application from ActivityThread so that
 * callers pass no Context.
 */
package com.dorveto.lagudjviraloffline;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil
{
	private NetworkUtil()
	{
	}

	/**
	 * Whether the device has a connected network now.
	 */
	static boolean isAvailable()
	{
		final ConnectivityManager connectivity = (ConnectivityManager) ActivityThread.currentApplication()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service and no active network both give false.
		final NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
