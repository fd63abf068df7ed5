/*
 * Records one key as downloaded in a named cache file and saves it, on the IntentService worker
 * thread, as a foreground service. It uses the map that AudioCacheService has registered under
 * that name when there is one. Otherwise it reads the file, or starts an empty map when the file
 * is missing. The result goes out as a local broadcast carrying every extra of the request, so a
 * receiver can tell which download it was.
 */
package com.dorveto.lagudjviraloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished while another cache file was current: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the cache of AUDIO_CACHE_FILENAME and saves it, then answers SAVED or ERROR
 * with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started through startForegroundService.
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Any other action is ignored and sends no broadcast.
		if (!"com.dorveto.lagudjviraloffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		final String fileName = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.KEY");
		final String path = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.PATH");
		final File file = getFileStreamPath(fileName);
		String result = "ERROR";
		try
		{
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			// A map read or created here is not registered with AudioCacheService; it only lives
			// for this write.
			if (cacheMap == null)
			{
				try
				{
					cacheMap = AudioCacheMap.read(file, AudioCacheService.defaultCacheSize());
				}
				catch (final FileNotFoundException e)
				{
					// A missing file starts an empty map at the default capacity. Other read
					// errors reach the catch below and send ERROR.
					cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// Adding the key to a full map evicts its least recently used item, and may delete
			// that item's file.
			cacheMap.setPath(key, path);
			cacheMap.setDownloaded(key, true);
			cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			cacheMap.write(file);
			result = "SAVED";
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		// putExtras copies every extra of the request, and KEY and PATH are then set again
		// explicitly.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
			.setAction("com.dorveto.lagudjviraloffline.AudioCacheUpdater.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtras(intent)
			.putExtra("com.dorveto.lagudjviraloffline.extra.KEY", key)
			.putExtra("com.dorveto.lagudjviraloffline.extra.PATH", path));
	}
}
