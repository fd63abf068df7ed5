/*
 * Declares what the offline song cache offers to the screens that bind it, keyed by track URL. It
 * covers recording an item's size, status and downloaded flag, and starting, cancelling and
 * deleting downloads. It also covers choosing or merging cache files and looking up an item, its
 * path or its name. StatusListener receives a track's URL with its new status.
 */
package com.dorveto.lagudjviraloffline;

import android.app.PendingIntent;

/**
 * The offline cache of songs, as AudioCacheService offers it to the screens that bind it.
 */
public interface AudioCacheApi
{
	interface StatusListener
	{
		void onStatusChanged(String url, CacheItem.CacheStatus status);
	}

	void setSize(String url, int size);

	void setSizeAndStatus(String url, int size, CacheItem.CacheStatus status);

	void setStatus(String url, CacheItem.CacheStatus status);

	void setDownloaded(String url, boolean downloaded);

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);

	String getCacheDirectory();

	void mergeCache(String fileName);

	void useCache(String fileName);

	boolean startDownload(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteDownload(String fromUri);

	CacheItem getItem(String key);

	boolean contains(String key);

	boolean isDownloaded(String key);

	String getPath(String key);

	String getName(String key);
}
