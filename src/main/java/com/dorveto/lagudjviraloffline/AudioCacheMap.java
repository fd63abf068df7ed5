/*
 * Keeps the cache's items in a LinkedHashMap in access order, so each get or put moves an item to
 * the end and the first entry is the least recently used. When a put makes the size exceed the
 * capacity, that eldest entry is dropped. If it was downloaded to a non-empty path, its file is
 * deleted and the DeleteCallback is told whether that worked. Setters create an item for an
 * unknown URL; getters don't, and answer null, false, an empty string or an empty item instead.
 * The whole map is saved and read back as a JSON object holding an "items" array.
 */
package com.dorveto.lagudjviraloffline;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by URL, at most a given number: past it the least recently used item goes,
 * and its downloaded file is deleted. Saved as JSON by AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap
{
	interface DeleteCallback
	{
		void onDeleted(String url, String path, boolean success);
	}

	/**
	 * With capacity 0, any item put into EMPTY is evicted at once.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final String FOLDER = "LaguDJViralOffline";

	/**
	 * Volatile, since setStatus reads it outside the lock; it is copied to a local before the null
	 * check.
	 */
	volatile AudioCacheApi.StatusListener statusListener;
	volatile DeleteCallback deleteCallback;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int capacity, final DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
		// Access order, the third argument, makes reads count as use. For example, with capacity
		// 2, putting a and b and then reading a means that putting c evicts b.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
			{
				// Called after each put, so at most one item goes per insertion and the size never
				// stays above capacity.
				if (size() <= capacity)
				{
					return false;
				}
				final CacheItem item = eldest.getValue();
				// An item that isn't downloaded, or has an empty path, is dropped without touching
				// any file.
				if (item.downloaded && item.path.length() > 0)
				{
					final boolean success = new File(item.path).delete();
					// The callback is read at eviction time, so one assigned after construction
					// still applies.
					final DeleteCallback callback = AudioCacheMap.this.deleteCallback;
					if (callback != null)
					{
						callback.onDeleted(item.url, item.path, success);
					}
				}
				return true;
			}
		};
	}

	/**
	 * Creates and inserts a missing item, which can evict another. Callers here hold the lock, or
	 * run in read on a map not yet shared.
	 */
	private CacheItem item(final String url)
	{
		CacheItem item = items.get(url);
		if (item == null)
		{
			item = new CacheItem(url);
			items.put(url, item);
		}
		return item;
	}

	synchronized void setSize(final String url, final int size)
	{
		item(url).size = size;
	}

	/**
	 * Size and status are set under two separate locks, so a reader in between can see the new
	 * size with the old status.
	 */
	void setSizeAndStatus(final String url, final int size, final CacheItem.CacheStatus status)
	{
		setSize(url, size);
		setStatus(url, status);
	}

	/**
	 * Tells the status listener when the status changes.
	 */
	void setStatus(final String url, final CacheItem.CacheStatus status)
	{
		// The listener is called after the lock is released, and only when the status actually
		// differs, so setting the same status twice sends one notice.
		final boolean changed;
		synchronized (this)
		{
			final CacheItem item = item(url);
			changed = item.status != status;
			item.status = status;
		}
		final AudioCacheApi.StatusListener listener = statusListener;
		if (changed && listener != null)
		{
			listener.onStatusChanged(url, status);
		}
	}

	synchronized CacheItem.CacheStatus getStatus(final String url)
	{
		final CacheItem item = items.get(url);
		return item == null ? null : item.status;
	}

	synchronized void setDownloaded(final String url, final boolean downloaded)
	{
		item(url).downloaded = downloaded;
	}

	synchronized boolean isDownloaded(final String url)
	{
		final CacheItem item = items.get(url);
		return item != null && item.downloaded;
	}

	/**
	 * The name is the last part of the path; for example, a path ending in /Music/song.mp3 gives
	 * song.mp3.
	 */
	synchronized void setPath(final String url, final String path)
	{
		final CacheItem item = item(url);
		item.path = path;
		item.name = new File(path).getName();
	}

	synchronized String getPath(final String url)
	{
		final CacheItem item = items.get(url);
		return item == null ? "" : item.path;
	}

	synchronized String getName(final String url)
	{
		final CacheItem item = items.get(url);
		return item == null ? "" : item.name;
	}

	synchronized boolean contains(final String url)
	{
		return items.containsKey(url);
	}

	synchronized CacheItem getItem(final String url)
	{
		final CacheItem item = items.get(url);
		return item == null ? CacheItem.empty() : item;
	}

	/**
	 * The folder that downloads go to: the app's folder in the shared music folder.
	 */
	String getDirectory()
	{
		// Worked out on each call from the shared music folder; nothing here creates the folder.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), FOLDER).getPath();
	}

	/**
	 * A path in getDirectory() named from the URL, that no other item of the map has.
	 */
	synchronized String createPath(final String url)
	{
		// The base name is guessed from the URL alone, so two URLs can lead to the same path.
		final String name = URLUtil.guessFileName(url, null, null);
		String path = new File(getDirectory(), name).getPath();
		for (final CacheItem item : items.values())
		{
			if (!item.url.equals(url) && item.path.equals(path))
			{
				// The name is prefixed with the URL's hash code in hex; for example, song.mp3
				// becomes 1a2b-song.mp3 when another item already has the plain path.
				path = new File(getDirectory(), Integer.toHexString(url.hashCode()) + "-" + name).getPath();
			}
		}
		return path;
	}

	/**
	 * Takes the other map's items that this one lacks.
	 */
	void merge(final AudioCacheMap other)
	{
		// Both locks are held so neither map changes during the copy. Existing items win, taken
		// items are the same objects, not copies, and each put can evict this map's eldest item.
		synchronized (other)
		{
			synchronized (this)
			{
				for (final CacheItem item : other.items.values())
				{
					if (!items.containsKey(item.url))
					{
						items.put(item.url, item);
					}
				}
			}
		}
	}

	/**
	 * Writes the items, as JSON, to a cache file.
	 */
	synchronized void write(final File file) throws IOException
	{
		// The file is overwritten. A JSONException is wrapped so that callers handle only
		// IOException.
		try (OutputStream out = new FileOutputStream(file))
		{
			final JSONArray array = new JSONArray();
			for (final CacheItem item : items.values())
			{
				// The status is stored by its enum name, which read turns back with valueOf.
				array.put(new JSONObject().put("url", item.url).put("path", item.path).put("name", item.name)
					.put("size", item.size).put("status", item.status.name()).put("downloaded", item.downloaded));
			}
			out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
		}
		catch (final JSONException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Reads a cache file; FileNotFoundException when there is none.
	 */
	static AudioCacheMap read(final File file, final int capacity) throws IOException
	{
		// The whole file is read into memory before parsing.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file))
		{
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
			{
				bytes.write(buffer, 0, n);
			}
		}
		try
		{
			// The capacity applies while reading, with no delete callback. So a file with more
			// items than the capacity keeps only the last ones and deletes the downloaded files of
			// those evicted.
			final AudioCacheMap map = new AudioCacheMap(capacity, null);
			final JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
			for (int i = 0; i < array.length(); i++)
			{
				final JSONObject object = array.getJSONObject(i);
				// A duplicate URL in the file updates the same item. A missing url throws
				// JSONException, which is reported as an IOException.
				final CacheItem item = map.item(object.getString("url"));
				item.path = object.optString("path");
				item.name = object.optString("name");
				item.size = object.optInt("size");
				// A missing status counts as READY. An unknown name makes valueOf throw
				// IllegalArgumentException, which is also reported as an IOException.
				item.status = CacheItem.CacheStatus.valueOf(object.optString("status", CacheItem.CacheStatus.READY.name()));
				item.downloaded = object.optBoolean("downloaded");
			}
			return map;
		}
		catch (final JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}
}
