/*
 * Writes the cache map that AudioCacheService holds under a file name to the app's private file of
 * that name, on the IntentService worker thread. The result is then broadcast locally as the last
 * part of the action, with the file name. The service runs in the foreground, using a notification
 * that foregroundNotification builds and that AudioCacheUpdater shares.
 */
package com.dorveto.lagudjviraloffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to the file of that name, and answers SAVED or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the cache's services that run in the foreground.
	 */
	static Notification foregroundNotification(final Context context)
	{
		// The notification uses the "audio_cache" channel, the app's name as title and the system
		// download icon.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.app_name))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build();
	}

	@Override
	public void onCreate()
	{
		// A service started through startForegroundService has to call startForeground promptly,
		// so it is done as soon as the service is created.
		super.onCreate();
		// Started through startForegroundService.
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String fileName = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FILENAME");
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		// When no map is registered under the name, nothing is written and ERROR is sent.
		String result = "ERROR";
		if (cacheMap != null)
		{
			try
			{
				cacheMap.write(getFileStreamPath(fileName));
				result = "SAVED";
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
			.setAction("com.dorveto.lagudjviraloffline.AudioCacheSaver.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.dorveto.lagudjviraloffline.extra.FILENAME", fileName));
	}
}
