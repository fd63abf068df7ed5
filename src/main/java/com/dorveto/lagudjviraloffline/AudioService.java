/*
 * Plays one track at a time with a MediaPlayer, created for each track and released before the
 * next, driven by start intents. PLAY carries a playlist location and the path to open, PAUSE
 * toggles between playing and paused, and STOP releases the player and ends the service.
 * Preparation is asynchronous, and playback begins in onPrepared. The playlist is a static field
 * set through onPlaylistLoaded or onPlaylistExpanded. On completion the service finds the finished
 * track's location in it and starts the following track, or stops itself.
 */
package com.dorveto.lagudjviraloffline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service: plays what it is handed with a MediaPlayer and, when a track completes,
 * goes on with the next track of the playlist that the playlist managers gave it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
	static final String ACTION_PLAY = "com.dorveto.lagudjviraloffline.AudioService.action.PLAY";
	static final String ACTION_PAUSE = "com.dorveto.lagudjviraloffline.AudioService.action.PAUSE";
	static final String ACTION_STOP = "com.dorveto.lagudjviraloffline.AudioService.action.STOP";
	static final String EXTRA_LOCATION = "com.dorveto.lagudjviraloffline.AudioService.extra.LOCATION";
	static final String EXTRA_PATH = "com.dorveto.lagudjviraloffline.AudioService.extra.PATH";

	/**
	 * Static and volatile so that it can be set from other components; onCompletion reads it once
	 * into a local.
	 */
	static volatile Playlist playlist;

	MediaPlayer player;
	/**
	 * The playlist location of the track being played.
	 */
	String location;

	static void onPlaylistLoaded(final Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded)
	{
		playlist = expanded;
	}

	/**
	 * Plays the result that AudioLoader found for an item.
	 */
	static void play(final Context context, final AudioItem item, final LoadResult result)
	{
		context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class)
			.putExtra(EXTRA_LOCATION, item.location)
			.putExtra(EXTRA_PATH, result.path));
	}

	static void send(final Context context, final String action)
	{
		context.startService(new Intent(action, null, context, AudioService.class));
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// A null intent counts as no action.
		final String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action))
		{
			// The location is kept to find the next track. The path is what gets opened, such as a
			// downloaded file standing for a remote location.
			start(intent.getStringExtra(EXTRA_LOCATION), intent.getStringExtra(EXTRA_PATH));
		}
		else if (ACTION_PAUSE.equals(action) && player != null)
		{
			// Pauses a playing track, resumes a paused one.
			if (player.isPlaying())
			{
				player.pause();
			}
			else
			{
				player.start();
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			release();
			stopSelf();
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	private void start(final String location, final String path)
	{
		// The old player is released first, so two tracks never play at once.
		release();
		this.location = location;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		try
		{
			player.setDataSource(path);
			player.prepareAsync();
		}
		catch (final IOException | RuntimeException e)
		{
			e.printStackTrace();
			// With a bad path no player is left, so PAUSE does nothing until the next PLAY.
			release();
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer)
	{
		mediaPlayer.start();
	}

	@Override
	public void onCompletion(final MediaPlayer mediaPlayer)
	{
		final Playlist current = playlist;
		if (current != null)
		{
			// The loop stops before the last track, and the first match wins. For example, with
			// tracks a, b and c, finishing b starts c, while finishing c, or a track not in the
			// list, stops the service.
			for (int i = 0; i + 1 < current.tracks.size(); i++)
			{
				if (current.tracks.get(i).location.equals(location))
				{
					final String next = current.tracks.get(i + 1).location;
					// The next track's playlist location serves as both location and path, so it
					// is opened as listed.
					start(next, next);
					return;
				}
			}
		}
		release();
		stopSelf();
	}

	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy()
	{
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		// The service is only started, never bound.
		return null;
	}
}
