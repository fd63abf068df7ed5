/*
 * Holds a playlist's metadata and its tracks, with two helpers that produce one. PlaylistFile
 * stores a playlist as a single JSON object in app-private storage, stamps each write with the
 * current time, and keeps its progress in a volatile state that another thread can set to
 * CANCELLED to stop a read between chunks. PlaylistExpander collects metadata and tracks from
 * parallel arrays, and build copies what it holds into a new Playlist; after cancel it adds no
 * more tracks and is never marked done.
 */
package com.dorveto.lagudjviraloffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist
{
	public final String id;
	public final String title;
	public String description;
	public String author;
	public String language;
	public String artist;
	public String genre;
	public String album;
	public String artwork;
	public String version;
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(final String id, final String title)
	{
		this.id = id;
		this.title = title;
	}

	/**
	 * A playlist file in the app's private files, as JSON: the metadata, the tracks and the time it
	 * was written.
	 */
	public static class PlaylistFile
	{
		public enum LoaderMode { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so that a CANCELLED written by another thread is seen by the read loop at its
		 * next chunk.
		 */
		public volatile LoaderMode state = LoaderMode.IDLE;
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile()
		{
		}

		public PlaylistFile(final Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file; a file that can't be parsed
		 * leaves the state FAILED.
		 */
		public void read(final Context context, final String filename) throws IOException
		{
			state = LoaderMode.READING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename))
			{
				final byte[] buffer = new byte[8192];
				// Ends at end of stream, where read returns -1, or when a cancel is seen right
				// after a read, which drops that chunk.
				for (int n; (n = in.read(buffer)) > 0 && state != LoaderMode.CANCELLED; )
				{
					bytes.write(buffer, 0, n);
				}
			}
			// A cancelled read returns without parsing, leaving the state CANCELLED and the
			// earlier playlist and timestamp unchanged.
			if (state == LoaderMode.CANCELLED)
			{
				return;
			}
			try
			{
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// The id, the tracks array, each track's location and the timestamp are required;
				// a missing one throws JSONException, which ends in FAILED. The other fields fall
				// back to "" through optString. Because write's put drops a null value, a null
				// description written out comes back as "".
				final Playlist read = new Playlist(json.getString("id"), json.optString("title"));
				read.description = json.optString("description");
				read.author = json.optString("author");
				read.language = json.optString("language");
				read.artist = json.optString("artist");
				read.genre = json.optString("genre");
				read.album = json.optString("album");
				read.artwork = json.optString("artwork");
				read.version = json.optString("version");
				final JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++)
				{
					final JSONObject track = tracks.getJSONObject(i);
					read.tracks.add(new AudioItem(track.getString("location"), track.optString("title"),
						track.optString("description"), track.optString("type")));
				}
				timestamp = json.getLong("timestamp");
				// The playlist and timestamp change only after the whole object has parsed, so a
				// FAILED read keeps the previous ones.
				playlist = read;
				state = LoaderMode.DONE;
			}
			catch (final JSONException e)
			{
				state = LoaderMode.FAILED;
			}
		}

		/**
		 * Returns the playlist given to the constructor or the last one read. It is null from the
		 * no-argument constructor until a read reaches DONE.
		 */
		public Playlist createPlaylist(final Context context)
		{
			return playlist;
		}

		/**
		 * Writes the playlist stamped with the current time.
		 */
		public void write(final Context context, final String filename) throws IOException
		{
			state = LoaderMode.WRITING;
			// Stamped before serializing, so the timestamp field changes even when the write then
			// fails.
			timestamp = System.currentTimeMillis();
			try
			{
				final JSONArray tracks = new JSONArray();
				for (final AudioItem item : playlist.tracks)
				{
					tracks.put(new JSONObject().put("location", item.location).put("title", item.title)
						.put("description", item.description).put("type", item.type));
				}
				final JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
					.put("description", playlist.description).put("author", playlist.author)
					.put("language", playlist.language).put("artist", playlist.artist)
					.put("genre", playlist.genre).put("album", playlist.album)
					.put("artwork", playlist.artwork).put("version", playlist.version)
					.put("timestamp", timestamp).put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier content. IOExceptions from the stream pass up
				// unchanged, while a JSONException is wrapped in one after the state becomes
				// FAILED.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				state = LoaderMode.DONE;
			}
			catch (final JSONException e)
			{
				state = LoaderMode.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isReading()
		{
			return state == LoaderMode.READING;
		}

		public boolean isWriting()
		{
			return state == LoaderMode.WRITING;
		}

		public boolean isCancelled()
		{
			return state == LoaderMode.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderMode.FAILED;
		}
	}

	/**
	 * Builds a playlist from a raw one's id, title and metadata and the tracks of resource arrays.
	 */
	public static class PlaylistExpander
	{
		private enum Mode { PREPARING, EXPANDING, DONE, CANCELLED }

		private final String id;
		private final String title;
		public String description;
		public String author;
		public String language;
		public String artist;
		public String genre;
		public String album;
		public String artwork;
		public String version;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Volatile so that a cancel from another thread stops a running addTracks loop.
		 */
		private volatile Mode mode = Mode.PREPARING;

		public PlaylistExpander(final String id, final String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * One track for each file; a title, description or type that is missing is empty.
		 */
		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes)
		{
			// CANCELLED is final: neither addTracks nor build moves away from it.
			if (mode != Mode.CANCELLED)
			{
				mode = Mode.EXPANDING;
			}
			for (int i = 0; i < files.length && mode != Mode.CANCELLED; i++)
			{
				// With three files and a one-element titles array, tracks 2 and 3 get "" as their
				// title. A null array gives "" for every track.
				tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
			}
			return this;
		}

		public Playlist build()
		{
			final Playlist playlist = new Playlist(id, title);
			playlist.description = description;
			playlist.author = author;
			playlist.language = language;
			playlist.artist = artist;
			playlist.genre = genre;
			playlist.album = album;
			playlist.artwork = artwork;
			playlist.version = version;
			// Copies the tracks gathered so far, so a cancelled expander still builds a playlist
			// with the tracks added before the cancel.
			playlist.tracks.addAll(tracks);
			if (mode != Mode.CANCELLED)
			{
				mode = Mode.DONE;
			}
			return playlist;
		}

		public void cancel()
		{
			mode = Mode.CANCELLED;
		}

		public boolean isCancelled()
		{
			return mode == Mode.CANCELLED;
		}

		public boolean isPreparing()
		{
			return mode == Mode.PREPARING;
		}

		public boolean isExpanding()
		{
			return mode == Mode.EXPANDING;
		}

		private static String at(final String[] values, final int i)
		{
			return (values != null && i < values.length) ? values[i] : "";
		}
	}
}
