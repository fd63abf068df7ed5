package com.dorveto.lagudjviraloffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track.
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String genre;

	private TrackInfo(final String artist, final String album, final String genre)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}

	/**
	 * Reads the tags of a file or URL; null when it has none. Throws a RuntimeException when the
	 * track can't be read.
	 */
	static TrackInfo read(final String location)
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (AudioLoader.isRemote(location))
			{
				retriever.setDataSource(location, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(location);
			}
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			if (artist == null && album == null && genre == null)
			{
				return null;
			}
			return new TrackInfo(artist == null ? "" : artist, album == null ? "" : album, genre == null ? "" : genre);
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (final IOException e)
			{
				// nothing is left to free
			}
		}
	}
}
