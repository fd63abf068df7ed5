package com.dorveto.lagudjviraloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that <i>asynchronously</i> loads, saves and expands playlist files on its worker thread,
 * thus avoiding too much congestion on the <b>UI</b> / <b>main</b> thread.
 * <p />
 * All the results are broadcast, so you will be notified with different broadcasts containing
 * resulting {@link Intent Intent} data. To listen for them, register a
 * {@link android.content.BroadcastReceiver BroadcastReceiver} with
 * {@link LocalBroadcastManager LocalBroadcastManager}.
 *
 * @see Playlist Playlist
 * @see Playlist.PlaylistFile Playlist.PlaylistFile
 * @see Playlist.PlaylistExpander Playlist.PlaylistExpander
 */
public class Audioplayer_1590723301_8b73aacf37_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file where the status is stored.
	 */
	private static final String PREFS_NAME = "com.dorveto.lagudjviraloffline.Audioplayer_1590723301_8b73aacf37.PlaylistManager";
	/**
	 * Preferences key of the stored status.
	 */
	private static final String PROP_STATUS = "STATUS";

	/**
	 * Actions are the preferences name plus a dot, e.g. ACTION_LOAD is PREFS_NAME +
	 * ".action.LOAD"; extras use a separate prefix.
	 */
	private static final String actionPrefix = PREFS_NAME + '.';
	private static final String extraPrefix = "com.dorveto.lagudjviraloffline.PlaylistManager.";

	/**
	 * Flag to load the playlist (i.e. read the specified playlist file assuming that it already
	 * exists).
	 */
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	/**
	 * Flag to save the currently loaded playlist to the specified file.
	 */
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	/**
	 * Flag to expand the currently loaded playlist (i.e. read playlist items aggregated in resources
	 * and add them to the currently loaded raw playlist).
	 */
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	/**
	 * Flag to cancel the currently managed playlist operation.
	 */
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	/**
	 * Flag to broadcast a message notifying that the playlist has just been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	/**
	 * Flag to broadcast a message notifying that the playlist could not be loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Flag to broadcast a message notifying that the playlist has just been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Flag to broadcast a message notifying that the playlist has just been saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	/**
	 * Flag to broadcast a message notifying that the currently managed playlist operation is finished
	 * because of an error.
	 */
	private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
	/**
	 * Extra value containing the name of the current status.
	 * <p>Sent with {@link #BROADCAST_ERROR BROADCAST_ERROR} and
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED BROADCAST_PLAYLIST_NOT_LOADED} messages.</p>
	 */
	private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	/**
	 * Extra value containing the playlist filename.
	 * <p>Passed to {@link #ACTION_LOAD ACTION_LOAD}, {@link #ACTION_EXPAND ACTION_EXPAND} and
	 * {@link #ACTION_SAVE ACTION_SAVE} messages.</p>
	 * <p>Sent with {@link #BROADCAST_PLAYLIST_LOADED BROADCAST_PLAYLIST_LOADED},
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED BROADCAST_PLAYLIST_NOT_LOADED},
	 * {@link #BROADCAST_PLAYLIST_SAVED BROADCAST_PLAYLIST_SAVED} and
	 * {@link #BROADCAST_ERROR BROADCAST_ERROR} messages.</p>
	 */
	private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	/**
	 * Extra value containing the maximum allowed age of the loaded playlist file; zero or less
	 * disables the check.
	 * <p>Passed to {@link #ACTION_LOAD ACTION_LOAD} message only.</p>
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	/**
	 * Extra value telling whether the expanded playlist has to be saved to {@link #EXTRA_FILENAME}.
	 * <p>Passed to {@link #ACTION_EXPAND ACTION_EXPAND} message only.</p>
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra value containing the resource id of the files array for expanding the playlist.
	 * <p>Passed to {@link #ACTION_EXPAND ACTION_EXPAND} message only.</p>
	 *
	 * @see #EXTRA_TITLES_RES_ID
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 * @see #EXTRA_TRACK_TYPES_RES_ID
	 */
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	/**
	 * Extra value containing the resource id of the track titles array for expanding the playlist.
	 * <p>Passed to {@link #ACTION_EXPAND ACTION_EXPAND} message only.</p>
	 *
	 * @see #EXTRA_FILES_RES_ID
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 * @see #EXTRA_TRACK_TYPES_RES_ID
	 */
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	/**
	 * Extra value containing the resource id of the track descriptions array for expanding the playlist.
	 * <p>Passed to {@link #ACTION_EXPAND ACTION_EXPAND} message only.</p>
	 *
	 * @see #EXTRA_FILES_RES_ID
	 * @see #EXTRA_TITLES_RES_ID
	 * @see #EXTRA_TRACK_TYPES_RES_ID
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra value containing the resource id of the track types array for expanding the playlist.
	 * <p>Passed to {@link #ACTION_EXPAND ACTION_EXPAND} message only.</p>
	 *
	 * @see #EXTRA_FILES_RES_ID
	 * @see #EXTRA_TITLES_RES_ID
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra value containing the playlist id of the loaded/expanded playlist.
	 * <p>Sent with {@link #BROADCAST_PLAYLIST_LOADED BROADCAST_PLAYLIST_LOADED},
	 * {@link #BROADCAST_PLAYLIST_EXPANDED BROADCAST_PLAYLIST_EXPANDED} and
	 * {@link #BROADCAST_ERROR BROADCAST_ERROR} messages.</p>
	 */
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

	/**
	 * Static so the playlist outlives each service instance; set by setCurrentPlaylist and by the
	 * loaded and expanded broadcasts, and read by ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Status for the currently managed playlist.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * The loader of the currently managed playlist, kept to possibly interrupt it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	/**
	 * The expander of the currently managed playlist, kept to possibly interrupt it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Local broadcasts message manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set to true when a cancel request has been received.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1590723301_8b73aacf37_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1590723301_8b73aacf37_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590723301_8b73aacf37_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables the staleness check, so this intent never rejects an old
		// file. Without the extra, onHandleIntent defaults to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status so other components can query it without binding. Returns UNKNOWN
	 * when nothing was stored. Renaming a LoadStatus constant makes valueOf throw on a previously
	 * stored name.
	 */
	static LoadStatus readStatus(ContextWrapper cw) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PROP_STATUS))
			status = LoadStatus.valueOf(prefs.getString(PROP_STATUS, LoadStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Checks if the playlist is being expanded as a background process by this service.
	 *
	 * @param cw the context (normally an Activity or the Application)
	 * @return true only if the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == LoadStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist is being loaded or expanded as a background process by this service.
	 *
	 * @param cw the context (normally an Activity or the Application)
	 * @return true if the playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		LoadStatus status = readStatus(cw);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist is being saved or expanded as a background process by this service.
	 *
	 * @param cw the context (normally an Activity or the Application)
	 * @return true if the playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		LoadStatus status = readStatus(cw);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * ACTION_EXPAND and ACTION_SAVE work on the playlist set here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish so the file is not left half written; loads and
		// expansions are cancelled.
		if (status != LoadStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
				playlistLoader.state = Playlist.PlaylistFile.LoaderMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPreparing() || playlistExpander.isExpanding()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time; ACTION_CANCEL is acted on earlier, in
	 * onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Load a playlist from filename
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one day limit, e.g. a file saved 25 hours ago is
				// reported STALE.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The operation has been cancelled
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					// And finally loaded and returned...
					} else if (playlist != null)
						broadcastPlaylistLoaded(filename, playlist);
					else
						broadcastPlaylistNotLoaded(filename);
				// Something wrong happened...
				} else {
					// A null or empty filename ends here without opening any file.
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			// Expand the current playlist with the specified playlist items
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Playlist playlist = null;
				Playlist rawPlaylist = getCurrentPlaylist();
				if (rawPlaylist != null) {
					String id = rawPlaylist.id;
					// A missing resource id extra reads as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then ends with ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// If the operation has been cancelled before starting
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
					// If the current raw playlist was previously loaded...
					} else if (rawPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel the
							// expansion while it runs.
							playlistExpander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
							if (playlistExpander != null) {
								playlistExpander.description = rawPlaylist.description;
								playlistExpander.genre = rawPlaylist.genre;
								playlistExpander.author = rawPlaylist.author;
								playlistExpander.version = rawPlaylist.version;
								playlist = playlistExpander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
										resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId)).build();
							}
						}
					}
					// The operation has been cancelled while expanding
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					// If everything was alright...
					} else if (playlist != null) {
						// Status becomes EXPANDED before the broadcast; a save that follows moves
						// it on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpand)
							savePlaylist(playlist, filename);
					// Something wrong happened, unless a cancel before starting was reported...
					} else if (!cancelled) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				// Something wrong happened...
				} else {
					// No current playlist: the error carries neither filename nor playlist id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			// Save the playlist with the specified filename
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, so a cancel reaches the running operation
	 * at once instead of queueing behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never cleared for this instance, so any later load handled by it also reports
				// CANCELLED_LOADING.
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.LoaderMode.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed, leaving a
	 * matching status except on cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before opening so the time spent opening is not counted in the age.
				long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Reject the playlist if saved too much time ago (a day by default)...
					long age = now - playlistLoader.timestamp;
					// A negative age, i.e. a timestamp in the future, is also rejected when a
					// limit applies.
					if (maxAge > 0 && (age < 0L || age > maxAge)) {
						setStatus(LoadStatus.STALE);
						return playlist;
					}
					// Or accept it otherwise...
					playlist = playlistLoader.createPlaylist(this);
					setStatus(LoadStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				// Must be caught before IOException, its superclass, to keep NOT_FOUND distinct
				// from ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The field feeds the broadcasts and onDestroy; the preference feeds readStatus in other
	 * components.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		storeStatus(PROP_STATUS, status);
	}

	private void storeStatus(String key, LoadStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Every path ends with either SAVED and a saved broadcast or ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			// Replaces the loader field so onDestroy sees the saving loader; onDestroy skips
			// cancelling while status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.write(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Receivers of this broadcast can fetch the playlist with getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status extra is always sent; filename and playlist id only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns package prefix before received actions.
	 *
	 * @return the appropriate package prefix before received actions
	 */
	public static String getActionPrefix() {
		return actionPrefix;
	}

}
