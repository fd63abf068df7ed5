/*
 * Loads a saved cache file on the IntentService worker thread, one intent at a time, and registers
 * the map with AudioCacheService under the file name. The outcome is then broadcast locally as the
 * last part of the action. FILENAME goes back with it, and so does MERGE_AND_DELETE, read with a
 * default of false, so the receiver can decide what to do with the loaded map.
 */
package com.dorveto.lagudjviraloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map registered under that name, and answers LOADED,
 * FILE_NOT_FOUND or ERROR, with MERGE_AND_DELETE as it was given.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String fileName = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FILENAME");
		String result;
		try
		{
			// The file is looked up in the app's private files directory, and the map gets the
			// service's default capacity. A file with more items than that evicts the earliest
			// ones as they are read.
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(getFileStreamPath(fileName), AudioCacheService.defaultCacheSize()));
			result = "LOADED";
		}
		catch (final FileNotFoundException e)
		{
			// A missing file is an expected case, so it gets its own result and no stack trace.
			result = "FILE_NOT_FOUND";
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		// The result ends the action, so a receiver filters on an action such as the prefix
		// followed by LOADED.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
			.setAction("com.dorveto.lagudjviraloffline.AudioCacheLoader.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.dorveto.lagudjviraloffline.extra.FILENAME", fileName)
			.putExtra("com.dorveto.lagudjviraloffline.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.dorveto.lagudjviraloffline.extra.MERGE_AND_DELETE", false)));
	}
}
