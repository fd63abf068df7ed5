package com.dorveto.lagudjviraloffline;

/**
 * A song of the offline cache: its URL, the file it is downloaded to and its state.
 */
public class CacheItem
{
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public final String url;
	public String path = "";
	public String name = "";
	public int size;
	public CacheStatus status = CacheStatus.READY;
	public boolean downloaded;

	public CacheItem(final String url)
	{
		this.url = url;
	}

	/**
	 * An item with empty values, for readers when there is no cache.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
