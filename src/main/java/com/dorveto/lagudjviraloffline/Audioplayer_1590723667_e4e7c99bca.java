/*
 * Lists its playlist's tracks, each with its description and, once the bound cache has an item for
 * it, its cache status. The playlist comes from its playlist manager, either loaded from
 * PLAYLIST_FILE or, when none is saved, expanded from the track arrays and saved. Each answer
 * refreshes the list from the manager's shared playlist. Tapping a track runs AudioLoader with the
 * bound cache and passes its answer to a LoadResultListener. handleLoadResult then starts
 * AudioService. The playing and paused flags follow only this screen's own commands. The menu
 * shows track tags and downloads, cancels or deletes the current track's cached file.
 */
package com.dorveto.lagudjviraloffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio player: lists the tracks of its playlist with their offline cache status, plays the one
 * tapped (its downloaded file once the cache has it) and shows its track info.
 */
public class Audioplayer_1590723667_e4e7c99bca extends DashboardActivity
{
	private static final String PLAYLIST_FILE = "Audioplayer_1590723667_e4e7c99bca.playlist";
	private static final String EXTRA = "com.dorveto.lagudjviraloffline.PlaylistManager.extra.";
	private static final String CACHE_FILE = "Audioplayer_1590723667_e4e7c99bca.cache";

	/**
	 * When not null, names the item that failed to play, and updateControls shows it in the status
	 * line; play clears it.
	 */
	String failedResource;
	/**
	 * The tag fields start empty rather than null, so the one-line summary and dialog 2 have text
	 * from the start.
	 */
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackGenre = "";
	String trackComment = "";
	String trackLocation = "";
	/**
	 * Decides whether the trackInfo line shows; play clears it for each new track.
	 */
	boolean trackInfoReady;

	private AudioItem currentItem;
	/**
	 * These flags change only through this screen's buttons and handleLoadResult. A track ending
	 * inside AudioService leaves them unchanged.
	 */
	private boolean playing;
	private boolean paused;
	private final List<AudioItem> tracks = new ArrayList<>();
	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new TrackAdapter();
	private AudioCacheApi cache;
	private String[] cacheStatusNames;
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// Once connected, the service is told to use this screen's cache file, and the list is
			// redrawn so that statuses appear.
			cache = ((LocalBinder<AudioCacheService>) binder).getService();
			cache.useCache(CACHE_FILE);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// With no cache, rows show bare descriptions, and the download menu items are
			// disabled.
			cache = null;
		}
	};
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Any cache broadcast redraws the whole list; the intent's contents are not read.
			adapter.notifyDataSetChanged();
		}
	};
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// LOADED and EXPANDED both land in the else branch below. NOT_LOADED sets a fresh
			// playlist before the expansion is requested.
			final String prefix = Audioplayer_1590723667_e4e7c99bca_PlaylistManager.getPrefix() + "broadcast.";
			if ((prefix + "PLAYLIST_NOT_LOADED").equals(intent.getAction()))
			{
				// No saved playlist yet: expand a raw one from the track arrays and save it.
				Audioplayer_1590723667_e4e7c99bca_PlaylistManager.setSharedPlaylist(new Playlist(
					getString(R.string.Audioplayer_1590723667_e4e7c99bca_playlist_id),
					getString(R.string.Audioplayer_1590723667_e4e7c99bca_title)));
				// FILENAME and SAVE_AFTER_EXPANDING ask the manager to save the expanded playlist
				// to PLAYLIST_FILE.
				startService(new Intent(Audioplayer_1590723667_e4e7c99bca_PlaylistManager.getPrefix() + "action.EXPAND", null,
					context, Audioplayer_1590723667_e4e7c99bca_PlaylistManager.class)
					.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1590723667_e4e7c99bca_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1590723667_e4e7c99bca_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590723667_e4e7c99bca_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1590723667_e4e7c99bca_track_types)
					.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			}
			else if (Audioplayer_1590723667_e4e7c99bca_PlaylistManager.getSharedPlaylist() != null)
			{
				// The list is replaced rather than appended to, so several answers don't duplicate
				// tracks.
				tracks.clear();
				tracks.addAll(Audioplayer_1590723667_e4e7c99bca_PlaylistManager.getSharedPlaylist().tracks);
				adapter.notifyDataSetChanged();
			}
		}
	};

	private TextView nowPlaying;
	private TextView status;
	private TextView trackInfo;
	private View waiting;
	private Button playPause;
	private Button stop;

	@Override
	protected boolean shouldHideActionBar()
	{
		return false;
	}

	@Override
	protected boolean showsContentAd()
	{
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.Audioplayer_1590723667_e4e7c99bca_title);
		// Inflating with a root adds the controls as the last child of the RecyclerView's parent,
		// next to the list.
		getLayoutInflater().inflate(R.layout.audioplayer_controls, (ViewGroup) recyclerView.getParent());
		nowPlaying = (TextView) findViewById(R.id.nowPlaying);
		status = (TextView) findViewById(R.id.status);
		trackInfo = (TextView) findViewById(R.id.trackInfo);
		waiting = findViewById(R.id.waiting);
		playPause = (Button) findViewById(R.id.playPause);
		stop = (Button) findViewById(R.id.stop);
		playPause.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// While playing, the button sends PAUSE, which the service toggles, and flips
				// paused to match. Otherwise it plays currentItem again from the start; the button
				// is disabled while there is none.
				if (playing)
				{
					AudioService.send(Audioplayer_1590723667_e4e7c99bca.this, AudioService.ACTION_PAUSE);
					paused = !paused;
					updateControls();
				}
				else
				{
					play(currentItem);
				}
			}
		});
		stop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// STOP releases the player and ends the service. currentItem stays set, so
				// play/pause can start it again.
				AudioService.send(Audioplayer_1590723667_e4e7c99bca.this, AudioService.ACTION_STOP);
				playing = false;
				paused = false;
				updateControls();
			}
		});
		cacheStatusNames = getResources().getStringArray(R.array.cache_status_names);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
		// Run before any track is chosen: play/pause and stop start disabled, and the info line
		// starts hidden.
		updateControls();

		// The receiver is registered before the load request is sent, so its answer can't arrive
		// unheard.
		final IntentFilter filter = new IntentFilter();
		for (final String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
		{
			filter.addAction(Audioplayer_1590723667_e4e7c99bca_PlaylistManager.getPrefix() + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1590723667_e4e7c99bca_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

		// The offline cache: each track shows its status as it changes.
		final IntentFilter cacheFilter = new IntentFilter();
		for (final String name : new String[] { "STATUS_CHANGE", "DELETED", "LOADED" })
		{
			cacheFilter.addAction("com.dorveto.lagudjviraloffline.AudioCache.broadcast." + name);
		}
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(cacheReceiver, cacheFilter);
		// Started as well as bound, so the service keeps running after this screen unbinds.
		final Intent cacheIntent = new Intent("com.dorveto.lagudjviraloffline.AudioCache.action.START", null, this, AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Resets the error and tag state and shows the waiting view before loading. A new AudioLoader
	 * is made for each call, with whatever cache is bound at that moment, or null.
	 */
	void play(final AudioItem item)
	{
		currentItem = item;
		failedResource = null;
		trackInfoReady = false;
		waiting.setVisibility(View.VISIBLE);
		updateControls();
		final LoadResultListener listener = new LoadResultListener(this, item);
		// AudioLoader answers on the main thread, so both callbacks can touch views.
		new AudioLoader(cache).load(item, new AudioLoader.Listener()
		{
			@Override
			public void onLoaded(final LoadResult result)
			{
				listener.onLoaded(result);
			}

			@Override
			public void onError(final String resource, final int errorCode)
			{
				// On this path the waiting view is removed and the controls are redrawn here, once
				// the listener has handled the error.
				listener.onError(resource, errorCode);
				removeWaitingDialog();
				updateControls();
			}
		});
	}

	void handleLoadResult(final AudioItem item, final LoadResult result)
	{
		// The service gets the item's playlist location and the location AudioLoader found, which
		// may be a downloaded file.
		AudioService.play(this, item, result);
		playing = true;
		paused = false;
		nowPlaying.setText(item.title);
		removeWaitingDialog();
		updateControls();
	}

	void removeWaitingDialog()
	{
		waiting.setVisibility(View.GONE);
	}

	void updateControls()
	{
		playPause.setEnabled(currentItem != null);
		// Shows Pause only while playing and not paused, and Play otherwise.
		playPause.setText(playing && !paused ? R.string.pause : R.string.play);
		stop.setEnabled(playing);
		status.setText(failedResource == null ? "" : getString(R.string.unable_to_play, failedResource));
		trackInfo.setVisibility(trackInfoReady ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the current track's tags in one line under the list; dialog 2 shows every field.
	 */
	void updateTrackInfo()
	{
		// Joins the non-empty artist, album and genre with a middle dot. For example, artist A, an
		// empty album and genre Pop give "A · Pop".
		final StringBuilder text = new StringBuilder();
		for (final String field : new String[] { trackArtist, trackAlbum, trackGenre })
		{
			if (field != null && field.length() > 0)
			{
				text.append(text.length() > 0 ? " · " : "").append(field);
			}
		}
		trackInfo.setText(text);
	}

	private String getTrackInfoText()
	{
		// The fields fill the format in the order artist, album, genre, comment, location.
		return getString(R.string.track_info_fields, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
	}

	/**
	 * Shows dialog 3 while the current track's tags are read off the main thread, then dialog 2.
	 */
	private void showTrackInfo(final AudioItem item)
	{
		// Managed dialogs create dialog 3 through onCreateDialog on the first call and reuse it
		// after that.
		showDialog(3);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// A remote track with no network skips reading tags.
				if (AudioLoader.isRemote(item.location) && !NetworkUtil.isAvailable())
				{
					runOnUiThread(new ShowTrackInfoTask(Audioplayer_1590723667_e4e7c99bca.this, item));
					return;
				}
				try
				{
					// The tags are read on this worker thread. The result, or a RuntimeException,
					// is handed back through runOnUiThread.
					final TrackInfo info = TrackInfo.read(item.location);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							new TrackInfoLoadCallback(Audioplayer_1590723667_e4e7c99bca.this, item).onTrackInfoLoaded(info);
						}
					});
				}
				catch (final RuntimeException e)
				{
					runOnUiThread(new TrackInfoErrorTask(Audioplayer_1590723667_e4e7c99bca.this));
				}
			}
		}, "TrackInfo").start();
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Dialog 2 is built once with the tags of that moment; onPrepareDialog refreshes its title
		// and message each time it is shown.
		if (id == 2)
		{
			return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(getTrackInfoText())
				.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3)
		{
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Without this refresh, a reused dialog would keep showing the first track's tags.
		if (id == 2)
		{
			dialog.setTitle(trackTitle);
			((AlertDialog) dialog).setMessage(getTrackInfoText());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// The items are added in code, so their ids come from resources rather than from a menu
		// file.
		menu.add(Menu.NONE, R.id.track_info, Menu.NONE, R.string.track_info);
		menu.add(Menu.NONE, R.id.download, Menu.NONE, R.string.download);
		menu.add(Menu.NONE, R.id.cancel_download, Menu.NONE, R.string.cancel_download);
		menu.add(Menu.NONE, R.id.delete_download, Menu.NONE, R.string.delete_download);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Track info needs a current track; the download actions need a bound cache as well.
		menu.findItem(R.id.track_info).setEnabled(currentItem != null);
		for (final int id : new int[] { R.id.download, R.id.cancel_download, R.id.delete_download })
		{
			menu.findItem(id).setEnabled(currentItem != null && cache != null);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == R.id.track_info && currentItem != null)
		{
			showTrackInfo(currentItem);
			return true;
		}
		// The cache actions use currentItem's playlist location as the key, and the results they
		// return are not used.
		if (currentItem != null && cache != null)
		{
			if (item.getItemId() == R.id.download)
			{
				cache.startDownload(currentItem.location);
				return true;
			}
			if (item.getItemId() == R.id.cancel_download)
			{
				cache.cancelDownload(currentItem.location);
				return true;
			}
			if (item.getItemId() == R.id.delete_download)
			{
				cache.deleteDownload(currentItem.location);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			// A stock two-line row. The empty subclass is needed because ViewHolder is abstract.
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(android.R.layout.simple_list_item_2, parent, false)) {};
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
		{
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
			// A track the cache has no item for shows only its description. The status name is
			// found by enum ordinal, so cache_status_names must follow CacheStatus's declaration
			// order.
			final CacheItem.CacheStatus cacheStatus = (cache != null && cache.contains(item.location)) ? cache.getItem(item.location).status : null;
			((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(cacheStatus == null ? item.description
				: getString(R.string.track_cache_status, item.description, cacheStatusNames[cacheStatus.ordinal()]));
			// Each bind sets a new listener that captures this position's item.
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					play(item);
				}
			});
		}

		@Override
		public int getItemCount()
		{
			return tracks.size();
		}
	}
}
