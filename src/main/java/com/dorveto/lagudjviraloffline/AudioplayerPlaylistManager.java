/*
 * Runs playlist work off the main thread as an IntentService: load, expand and save requests
 * arrive as intents and are handled one at a time in onHandleIntent, while a cancel intent is
 * caught earlier in onStartCommand so it can reach work already running. Loading reads a
 * Playlist.PlaylistFile, expanding builds a new playlist from the loaded one plus resource string
 * arrays through a Playlist.PlaylistExpander, and saving writes a playlist through a new
 * PlaylistFile. The result is kept in the static loadedPlaylist, and each outcome is reported both
 * as a LoadStatus persisted to shared preferences and as a local broadcast. Expanding and the SAVE
 * action both work on loadedPlaylist, so they need an earlier successful load.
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

public class AudioplayerPlaylistManager extends IntentService
{
	/**
	 * Last status passed to setStatus; volatile because onHandleIntent writes it on the worker
	 * thread while onDestroy reads it on the main thread.
	 */
	private volatile LoadStatus status;
	/**
	 * Set by a cancel intent on the main thread and read by the worker; nothing in this class
	 * resets it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives a single service instance after stopSelf; load and expand
	 * replace it on success.
	 */
	private static Playlist loadedPlaylist;
    /**
     * Held in fields, not locals, so onStartCommand and onDestroy can mark a read or write in
     * progress as cancelled.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private static final String PACKAGE_NAME = "com.dorveto.lagudjviraloffline.Audioplayer_1590722920_ec0ce851e6";
	/**
	 * Shared prefix of every action and broadcast string below, for receivers that match on it.
	 */
	public static String getPackagePrefix() { return PACKAGE_NAME+".PlaylistManager."; }
	private static final String ACTION_LOAD = PACKAGE_NAME +".PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_NAME +".PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_NAME +".PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_NAME +".PlaylistManager.action.CANCEL";
	private static final String PLAYLIST_LOADED = PACKAGE_NAME +".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = PACKAGE_NAME +".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = PACKAGE_NAME +".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = PACKAGE_NAME +".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PACKAGE_NAME +".PlaylistManager.broadcast.ERROR";

	private static final String PARAM_FILENAME = "com.dorveto.lagudjviraloffline.PlaylistManager.extra.FILENAME";
	private static final String PARAM_MAX_AGE_MILLISECS = "com.dorveto.lagudjviraloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PARAM_PLAYLIST_ID = "com.dorveto.lagudjviraloffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PARAM_STATUS = "com.dorveto.lagudjviraloffline.PlaylistManager.extra.STATUS";
	private static final String PARAM_FILES_RES_ID = "com.dorveto.lagudjviraloffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = "com.dorveto.lagudjviraloffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = "com.dorveto.lagudjviraloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = "com.dorveto.lagudjviraloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.dorveto.lagudjviraloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public AudioplayerPlaylistManager()
	{
		// The status set here lives only in memory; the persisted status keeps its earlier value
		// until the first setStatus call.
		super("Audioplayer_1590722920_ec0ce851e6_PlaylistManager");
		status = LoadStatus.UNKNOWN;
	}
	
	// Fetches playlist asynchronously
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started with
		// this intent accepts a file of any age.
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Returns the playlist built from the file, or null when the read was cancelled or failed, the
	 * file is stale, missing or unreadable; each null path except cancel or failure records its
	 * own status, and those two leave LOADING for onHandleIntent to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Stored in the field before reading so a cancel intent arriving mid-read can reach it.
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore == null) return null;
		
		try
		{
			readFile:
			{
				// Taken before the read, so the age is measured against the moment the load
				// started, not when reading finished.
				long currentTime = System.currentTimeMillis();
				playlistStore.read(this, filename);
				// Breaking out skips the age check and building, and returns null with status
				// still LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed())
					break readFile;
				// Example: with a max age of 86,400,000 (one day) and a timestamp 90,000,000 ms
				// old, the age exceeds the limit and the load ends STALE; a negative age, a
				// timestamp in the future, is treated as stale too.
				long ageMillisecs = currentTime-playlistStore.timestamp;
				if (maxAgeMillisecs > 0)
					if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)
					{
						setStatus(LoadStatus.STALE);
						return null;
					}

				playlist = playlistStore.createPlaylist(this);

				setStatus(LoadStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(LoadStatus.NOT_FOUND);
			return playlist;
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
			return playlist;
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status so other components can query progress without a service
	 * instance; returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws if the
	 * stored text is not a constant name.
	 */
	static LoadStatus readStatus(ContextWrapper context)
	{
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Keeps the field and the preference in step; commit writes synchronously, so the static
	 * readers see the new value once this returns.
	 */
	private void setStatus(LoadStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void saveStatus(String setting, LoadStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(setting, status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	
	/**
	 * These checks read the persisted value, so they reflect the last setStatus of any instance,
	 * not the in-memory field.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		LoadStatus status = readStatus(context);
		return status == LoadStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

    @Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses this manager, so it relies on onCreate having run before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because IntentService queues intents for onHandleIntent one at a
		// time; a queued cancel would only be seen after the running load or expand ended. This
		// runs on the main thread at once.
		if(intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistFile.LoaderMode.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, where it reaches the empty
		// ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);

                // One day, 86,400,000 ms, applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, maxAgeMillisecs);

                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // && binds tighter than ||, so this is true when the cancel flag is set or a
                    // non-null store or expander reports cancelled; an expander left from an
                    // earlier expand in this instance counts as well.
                    if (cancelled || (playlistStore != null) && playlistStore.isCancelled() || (playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        // The not-loaded broadcast carries the status, letting receivers tell
                        // STALE, NOT_FOUND and ERROR_LOADING apart, or LOADING when the store
                        // failed without throwing.
                        if (playlist != null) {
                            // Broadcast that the playlist loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(PARAM_FILENAME, filename);
                            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Broadcast that the playlist failed to load
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(PARAM_STATUS, status.name());
                            broadcastIntent.putExtra(PARAM_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = null;
                // This local shadows the static field for the rest of the branch.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;

                    String filename;
                    boolean saveAfterExpanding = false;

                    int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(PARAM_FILENAME);
                    // Saving after expansion is only requested when the filename is not the empty
                    // string.
                    if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);

                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and title and
                            // copies its description, artwork, author and language; addTracks adds
                            // the four resource arrays and build yields the new playlist.
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.artwork = loadedPlaylist.artwork;
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.language = loadedPlaylist.language;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked again because a cancel can arrive while addTracks or build is
                    // running.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {
                        if (playlist != null) {
                            setStatus(LoadStatus.EXPANDED);

                            // AudioService is told before loadedPlaylist is replaced and receivers
                            // are notified.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                AudioplayerPlaylistManager.loadedPlaylist = playlist;
                                broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // savePlaylist overwrites the EXPANDED status with SAVING and then
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) savePlaylist(playlist, filename);

                        // A cancel before expanding has been reported already.
                        } else if (!cancelled) {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                } else {
                    // Without a loaded playlist there is nothing to expand, so no playlist id can
                    // be reported.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // Saves the static playlist; when none is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
	}

	/**
	 * Writes the playlist and reports SAVED with a saved broadcast; a null playlist, a null or
	 * empty filename or an IOException all fall through to ERROR_SAVING and an error broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(LoadStatus.SAVING);
			// Replacing the field lets onDestroy see whether a write is in progress.
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null) return;
			try
			{
				playlistStore.write(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(PARAM_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra comes from the field, so each caller calls setStatus first to send the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	broadcastIntent.putExtra(PARAM_STATUS, status.name());
    	if(filename != null) broadcastIntent.putExtra(PARAM_FILENAME, filename);
    	if(playlistId != null) broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);

    	// Broadcasts the Intent to receivers in this application.
    	broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy()
	{
		// Cancel loading if the service is stopped for any reason other than saving
		if ( (status != LoadStatus.SAVING) && (playlistStore != null) &&
				(playlistStore.isReading() || playlistStore.isWriting()) )
		{
			playlistStore.state = Playlist.PlaylistFile.LoaderMode.CANCELLED;
		}

		// Cancel expanding if the service is stopped for any reason
		if ( (playlistExpander != null) && (playlistExpander.isPreparing() || playlistExpander.isExpanding()))
		{
			// The expander is cancelled whatever the status, as long as it is still preparing or
			// expanding.
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
}
