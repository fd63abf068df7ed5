package com.dorveto.lagudjviraloffline;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds what to play for an item off the main thread, and answers on the main thread.
 */
final class AudioLoader
{
	interface Listener
	{
		void onLoaded(LoadResult result);

		/**
		 * @param errorCode -1 when the item can't be opened, -3 when it is remote and there is no
		 *                  network
		 */
		void onError(String resource, int errorCode);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final AudioCacheApi cache;

	/**
	 * @param cache the offline cache, whose downloaded file is played in place of the item's
	 *              location; null for none
	 */
	AudioLoader(final AudioCacheApi cache)
	{
		this.cache = cache;
	}

	void load(final AudioItem item, final Listener listener)
	{
		final String location = (cache != null && cache.isDownloaded(item.location)) ? cache.getPath(item.location) : item.location;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final int error;
				if (!isRemote(location))
				{
					error = new File(location).canRead() ? 0 : -1;
				}
				else if (!NetworkUtil.isAvailable())
				{
					error = -3;
				}
				else
				{
					error = canOpen(location) ? 0 : -1;
				}
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (error == 0)
						{
							listener.onLoaded(new LoadResult(location));
						}
						else
						{
							listener.onError(item.location, error);
						}
					}
				});
			}
		}, "AudioLoader").start();
	}

	static boolean isRemote(final String location)
	{
		return location.startsWith("http://") || location.startsWith("https://");
	}

	private static boolean canOpen(final String url)
	{
		try
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("HEAD");
			try
			{
				return connection.getResponseCode() < 400;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (final IOException e)
		{
			return false;
		}
	}
}
