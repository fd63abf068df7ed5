package com.dorveto.lagudjviraloffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. The playlist managers hand it the playlist it goes on through.
 */
public class AudioService extends Service
{
	static volatile Playlist playlist;

	static void onPlaylistLoaded(final Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded)
	{
		playlist = expanded;
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		return null;
	}
}
