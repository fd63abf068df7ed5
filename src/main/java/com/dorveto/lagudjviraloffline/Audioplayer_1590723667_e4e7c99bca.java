package com.dorveto.lagudjviraloffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
 * The audio player: lists the tracks of its playlist, plays the one tapped and shows its track info.
 */
public class Audioplayer_1590723667_e4e7c99bca extends DashboardActivity
{
	private static final String PLAYLIST_FILE = "Audioplayer_1590723667_e4e7c99bca.playlist";
	private static final String EXTRA = "com.dorveto.lagudjviraloffline.PlaylistManager.extra.";

	String failedResource;
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackGenre = "";
	String trackComment = "";
	String trackLocation = "";
	boolean trackInfoReady;

	private AudioItem currentItem;
	private boolean playing;
	private boolean paused;
	private final List<AudioItem> tracks = new ArrayList<>();
	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new TrackAdapter();
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String prefix = Audioplayer_1590723667_e4e7c99bca_PlaylistManager.getPrefix() + "broadcast.";
			if ((prefix + "PLAYLIST_NOT_LOADED").equals(intent.getAction()))
			{
				// No saved playlist yet: expand a raw one from the track arrays and save it.
				Audioplayer_1590723667_e4e7c99bca_PlaylistManager.setSharedPlaylist(new Playlist(
					getString(R.string.Audioplayer_1590723667_e4e7c99bca_playlist_id),
					getString(R.string.Audioplayer_1590723667_e4e7c99bca_title)));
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
				AudioService.send(Audioplayer_1590723667_e4e7c99bca.this, AudioService.ACTION_STOP);
				playing = false;
				paused = false;
				updateControls();
			}
		});
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
		updateControls();

		final IntentFilter filter = new IntentFilter();
		for (final String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
		{
			filter.addAction(Audioplayer_1590723667_e4e7c99bca_PlaylistManager.getPrefix() + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1590723667_e4e7c99bca_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	public void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	void play(final AudioItem item)
	{
		currentItem = item;
		failedResource = null;
		trackInfoReady = false;
		waiting.setVisibility(View.VISIBLE);
		updateControls();
		final LoadResultListener listener = new LoadResultListener(this, item);
		new AudioLoader().load(item, new AudioLoader.Listener()
		{
			@Override
			public void onLoaded(final LoadResult result)
			{
				listener.onLoaded(result);
			}

			@Override
			public void onError(final String resource, final int errorCode)
			{
				listener.onError(resource, errorCode);
				removeWaitingDialog();
				updateControls();
			}
		});
	}

	void handleLoadResult(final AudioItem item, final LoadResult result)
	{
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
		return getString(R.string.track_info_fields, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
	}

	/**
	 * Shows dialog 3 while the current track's tags are read off the main thread, then dialog 2.
	 */
	private void showTrackInfo(final AudioItem item)
	{
		showDialog(3);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (AudioLoader.isRemote(item.location) && !NetworkUtil.isAvailable())
				{
					runOnUiThread(new ShowTrackInfoTask(Audioplayer_1590723667_e4e7c99bca.this, item));
					return;
				}
				try
				{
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
		if (id == 2)
		{
			dialog.setTitle(trackTitle);
			((AlertDialog) dialog).setMessage(getTrackInfoText());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		menu.add(Menu.NONE, R.id.track_info, Menu.NONE, R.string.track_info);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		menu.findItem(R.id.track_info).setEnabled(currentItem != null);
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
		return super.onOptionsItemSelected(item);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(android.R.layout.simple_list_item_2, parent, false)) {};
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
		{
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
			((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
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
