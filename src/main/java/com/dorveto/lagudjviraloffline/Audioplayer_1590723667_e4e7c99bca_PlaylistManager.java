/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a larger playlist from the current shared one plus string-array resources, and SAVE
 * writes the shared playlist to a file. Each step records its LoadStatus both in a field and in
 * private SharedPreferences, so the static is* checks can read it without an instance. Results are
 * reported through local broadcasts. The loaded or expanded playlist is kept in a static field
 * that outlives the service, so EXPAND and SAVE need a prior LOAD or setSharedPlaylist. A CANCEL
 * intent is caught in onStartCommand on the main thread and flags the running reader or expander
 * directly, which is why the fields they share are volatile.
 */
package com.dorveto.lagudjviraloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590723667_e4e7c99bca_PlaylistManager extends IntentService
{
	/**
	 * Holds the last playlist loaded or expanded. It is static, so it stays for the life of the
	 * process after the service is destroyed. It is replaced before each LOADED or EXPANDED
	 * broadcast, so receivers that call getSharedPlaylist see the new one.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Mirrors the value last written to preferences. broadcastError and the not-loaded broadcast
	 * send its name, so it must be set before they are called.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread; only ever set to
	 * true, on CANCEL.
	 */
	private volatile boolean cancelled;

	/**
	 * The reader or writer in progress, kept so onStartCommand and onDestroy can mark it cancelled
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * The expander in progress, kept so onStartCommand and onDestroy can cancel it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The max age is set to 0, which turns off the staleness check in loadPlaylist; an intent
	 * without that extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent loadIntent = new Intent("com.dorveto.lagudjviraloffline.Audioplayer_1590723667_e4e7c99bca.PlaylistManager.action.LOAD", null, context, Audioplayer_1590723667_e4e7c99bca_PlaylistManager.class);
		loadIntent.putExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the read is cancelled or fails, the file is missing, or the data is too
	 * old, and sets a status for each case that throws or is stale. On success it sets FRESH and
	 * tells the audio service before the caller broadcasts.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null)
		{
			try
			{
				// Captured before reading, so the time spent reading does not count toward the
				// age.
				final long currentTime = System.currentTimeMillis();

				playlistFile.read(this, filename);

				if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed()))
				{
					final long age = currentTime - playlistFile.timestamp;

					// A non-positive max age accepts any timestamp; otherwise a timestamp in the
					// future (negative age) also counts as stale. Example: a max age of 86,400,000
					// ms and a file written 25 hours earlier give an age of 90,000,000, so the
					// result is STALE and null.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
					{
						setStatus(LoadStatus.STALE);
					}
					else
					{
						playlist = playlistFile.createPlaylist(this);

						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status last committed by any instance or thread, or UNKNOWN when nothing is
	 * stored. The static checks below use this because they have no service instance.
	 */
	static LoadStatus readStatus(final ContextWrapper context)
	{
		LoadStatus status = LoadStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
			"com.dorveto.lagudjviraloffline.Audioplayer_1590723667_e4e7c99bca.PlaylistManager",
			Context.MODE_PRIVATE
		);

		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix()
	{
		return "com.dorveto.lagudjviraloffline.Audioplayer_1590723667_e4e7c99bca.PlaylistManager.";
	}

	static void setSharedPlaylist(final Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * Saves only a non-null playlist to a non-empty name. Success ends with SAVED and a
	 * PLAYLIST_SAVED broadcast, while bad input or an IOException falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(LoadStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile != null)
			{
				try
				{
					playlistFile.write(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(filename);

					// Returning here keeps a successful save from reaching the error path below.
					return;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preference together, so instance code and the static checks agree.
	 */
	private void setStatus(final LoadStatus newStatus)
	{
		status = newStatus;

		putStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();

		intent.setAction("com.dorveto.lagudjviraloffline.Audioplayer_1590723667_e4e7c99bca.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String key, final LoadStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences(
			"com.dorveto.lagudjviraloffline.Audioplayer_1590723667_e4e7c99bca.PlaylistManager",
			Context.MODE_PRIVATE
		);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before setStatus returns
				// and before any following broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name with an optional filename and playlist id; null arguments are
	 * left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();

		intent.setAction("com.dorveto.lagudjviraloffline.Audioplayer_1590723667_e4e7c99bca.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			intent.putExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return (readStatus(context) == LoadStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final LoadStatus loadStatus = readStatus(context);

		return ((loadStatus == LoadStatus.LOADING) || (loadStatus == LoadStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final LoadStatus loadStatus = readStatus(context);

		return ((loadStatus == LoadStatus.SAVING) || (loadStatus == LoadStatus.EXPANDING));
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save is left to finish: a running read or write is marked cancelled only when status
		// is not SAVING. An expander that is preparing or expanding is always cancelled.
		if ((status != LoadStatus.SAVING) && (playlistFile != null) && ((playlistFile.isReading()) || (playlistFile.isWriting())))
		{
			playlistFile.state = Playlist.PlaylistFile.LoaderMode.CANCELLED;
		}

		if ((expander != null) && ((expander.isPreparing()) || (expander.isExpanding())))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	public Audioplayer_1590723667_e4e7c99bca_PlaylistManager()
	{
		super(Audioplayer_1590723667_e4e7c99bca_PlaylistManager.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.dorveto.lagudjviraloffline.Audioplayer_1590723667_e4e7c99bca.PlaylistManager.action.LOAD".equals(action))
			{
				// Status stays LOADING for the whole read, so isLoadingOrExpanding reports true
				// meanwhile.
				setStatus(LoadStatus.LOADING);

				final String filename = intent.getStringExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the null result, so a cancelled read is
					// reported as CANCELLED_LOADING rather than as not loaded.
					if ((cancelled) ||
						((playlistFile != null) && (playlistFile.isCancelled())) ||
						((expander != null) && (expander.isCancelled())))
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// The status extra carries what loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the reader reported failure without
						// throwing.
						final Intent broadcastIntent = new Intent();

						broadcastIntent.setAction("com.dorveto.lagudjviraloffline.Audioplayer_1590723667_e4e7c99bca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.FILENAME", filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction("com.dorveto.lagudjviraloffline.Audioplayer_1590723667_e4e7c99bca.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							broadcastIntent.putExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ("com.dorveto.lagudjviraloffline.Audioplayer_1590723667_e4e7c99bca.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(LoadStatus.EXPANDING);

				Playlist expanded = null;

				// Without a prior load or setSharedPlaylist, this branch ends at ERROR_EXPANDING
				// with neither filename nor id in the broadcast.
				final Playlist source = sharedPlaylist;

				if (source != null)
				{
					final String playlistId = source.id;

					// All four ids are passed to getStringArray, so each must name a string-array
					// resource.
					final int filesArrayId = intent.getIntExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayId = intent.getIntExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayId = intent.getIntExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayId = intent.getIntExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test. A save can then still be
					// requested, and savePlaylist turns it into ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) &&
														(intent.getBooleanExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

					if (cancelled)
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					else if (source != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(source.id, source.title);

							if (expander != null)
							{
								final String[] audioFiles = resources.getStringArray(filesArrayId);
								final String[] titles = resources.getStringArray(titlesArrayId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayId);

								// The constructor takes id and title from the source; these copies
								// keep artist, genre, album and artwork on the expanded playlist.
								expander.artist = source.artist;
								expander.genre = source.genre;
								expander.album = source.album;
								expander.artwork = source.artwork;

								expanded = expander.addTracks(audioFiles, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander may be cancelled from the main thread during addTracks or
					// build, so this is checked before the result is used.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null)
						{
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction("com.dorveto.lagudjviraloffline.Audioplayer_1590723667_e4e7c99bca.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expanded;
							broadcastIntent.putExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving follows the EXPANDED broadcast, so listeners see the expansion
						// before SAVING and SAVED.
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					// A cancel before expanding has been reported already.
					else if (!cancelled)
					{
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dorveto.lagudjviraloffline.Audioplayer_1590723667_e4e7c99bca.PlaylistManager.action.SAVE".equals(action))
			{
				// Writes whatever playlist is shared now; when there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(LoadStatus.SAVING);

				final String filename = intent.getStringExtra("com.dorveto.lagudjviraloffline.PlaylistManager.extra.FILENAME");

				savePlaylist(sharedPlaylist, filename);
			}
			else if ("com.dorveto.lagudjviraloffline.Audioplayer_1590723667_e4e7c99bca.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing to do here; cancelling is handled by onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread before the intent is queued, so the flags reach work already
		// running on the worker thread. The intent still goes to super and is later handled as a
		// no-op.
		if ((intent != null) && ("com.dorveto.lagudjviraloffline.Audioplayer_1590723667_e4e7c99bca.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			cancelled = true;

			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistFile.LoaderMode.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			// stopSelf leads to onDestroy, which repeats the cancel checks.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
