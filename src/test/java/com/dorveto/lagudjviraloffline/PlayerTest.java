/*
 * Robolectric tests for the audio player activity, which is opened from the dashboard's first
 * entry. They use AppServices to make services bindable and run them, and LocalServer to serve the
 * tracks. openPlayer is static so other tests can reuse it. savePlaylist writes a playlist file
 * under the name the player reads, before the player opens, so it loads those tracks instead of
 * the resource arrays. The tests cover expanding and saving on first start, then loading on the
 * next start; playback that moves on to the next track, and failures when a track is missing or
 * the device is offline; and the track info dialog with tags, an error toast and a fallback.
 */
package com.dorveto.lagudjviraloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Name of the playlist file that the player's manager reads and saves, and that savePlaylist
     * overwrites.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1590723667_e4e7c99bca.playlist";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServices services;
    private LocalServer server;

    @Before
    public void start() throws Exception {
        server = new LocalServer();
        services = new AppServices();
    }

    @After
    public void stop() {
        server.close();
    }

    static Audioplayer_1590723667_e4e7c99bca openPlayer(AppServices services) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppServices.idle();
        return openPlayer(services, home);
    }

    /** Opens the player from the home dashboard's first entry and runs the services it starts. */
    static Audioplayer_1590723667_e4e7c99bca openPlayer(AppServices services, Activity home) throws Exception {
        services.bindable(AudioCacheService.class);
        ((RecyclerView) home.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // Under Robolectric the click only records the intent, so the test builds the player
        // activity from it.
        Intent open = shadowOf(home).getNextStartedActivity();
        Audioplayer_1590723667_e4e7c99bca player = Robolectric.buildActivity(Audioplayer_1590723667_e4e7c99bca.class, open).setup().get();
        // Runs the services that the player's setup started, so its playlist is in place before
        // titles are read.
        services.run();
        return player;
    }

    private static List<String> titles(Audioplayer_1590723667_e4e7c99bca player) {
        RecyclerView list = player.findViewById(R.id.recyclerView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row shows its track's title in text1.
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    /** A saved playlist whose tracks the test server serves, and a missing one. */
    private void savePlaylist(String... paths) throws Exception {
        Playlist playlist = new Playlist("player", "Player");
        // The location is the server URL and the path doubles as the title, which is what
        // nowPlaying shows later.
        for (String path : paths) playlist.tracks.add(new AudioItem(server.url(path), path, "", "audio/ogg"));
        new Playlist.PlaylistFile(playlist).write(app, PLAYLIST_FILE);
    }

    private static void tap(Audioplayer_1590723667_e4e7c99bca player, int position) {
        ((RecyclerView) player.findViewById(R.id.recyclerView)).getChildAt(position).performClick();
    }

    private static String text(Audioplayer_1590723667_e4e7c99bca player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartExpandsAndSavesTheTrackArraysNextStartLoadsThem() throws Exception {
        List<String> arrays = Arrays.asList(app.getResources().getStringArray(R.array.Audioplayer_1590723667_e4e7c99bca_titles));
        // No saved file exists at first, so the player expands the resource arrays and saves them,
        // which leaves the status SAVED.
        assertEquals(arrays, titles(openPlayer(services)));
        assertEquals(LoadStatus.SAVED, Audioplayer_1590723667_e4e7c99bca_PlaylistManager.readStatus(app));

        // Clearing the shared playlist makes the second open read the saved file, which reports
        // FRESH.
        Audioplayer_1590723667_e4e7c99bca_PlaylistManager.setSharedPlaylist(null);
        assertEquals(arrays, titles(openPlayer(services)));
        assertEquals(LoadStatus.FRESH, Audioplayer_1590723667_e4e7c99bca_PlaylistManager.readStatus(app));
    }

    @Test
    public void tappedTrackPlaysThenTheNextFollowsAndFailuresShow() throws Exception {
        savePlaylist("/song.ogg", "/song.ogg?2", "/missing.ogg");
        // ShadowMediaPlayer plays only sources it has media info for, here a 1000 ms duration with
        // no preparation delay; /missing.ogg gets none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/song.ogg")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/song.ogg?2")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audioplayer_1590723667_e4e7c99bca player = openPlayer(services);
        tap(player, 0);
        AppServices.waitFor(() -> text(player, R.id.nowPlaying).equals("/song.ogg"));
        services.run();
        AudioService service = (AudioService) services.running.get(AudioService.class);
        assertTrue(service.player.isPlaying());
        assertTrue(player.findViewById(R.id.stop).isEnabled());

        // Advancing 1500 ms runs the main looper past the 1000 ms duration, so the first track
        // completes and the service moves on to /song.ogg?2.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertEquals(server.url("/song.ogg?2"), service.location);
        assertTrue(service.player.isPlaying());

        tap(player, 2);
        // failedResource holds the location the player could not play, which the status line then
        // names.
        AppServices.waitFor(() -> player.failedResource != null);
        assertEquals(app.getString(R.string.unable_to_play, server.url("/missing.ogg")), text(player, R.id.status));

        // Once there is no active network, the same track that played before must fail too.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(player, 0);
        AppServices.waitFor(() -> server.url("/song.ogg").equals(player.failedResource));
        assertEquals(app.getString(R.string.unable_to_play, server.url("/song.ogg")), text(player, R.id.status));
    }

    /**
     * Waits for dialog 2 in place of dialog 3, and removes it: Robolectric prepares a dialog only
     * when it creates it, Android each time it shows it.
     */
    private static String infoDialogMessage(Audioplayer_1590723667_e4e7c99bca player) throws Exception {
        // The progress dialog is shown first, so the wait ends only when a different dialog has
        // become the latest one.
        AppServices.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        player.removeDialog(2);
        return shadowOf(info).getMessage().toString();
    }

    @Test
    public void trackInfoShowsTagsFallbackAndError() throws Exception {
        savePlaylist("/song.ogg", "/page.html");
        DataSource song = DataSource.toDataSource(server.url("/song.ogg"), new HashMap<>());
        // Shadow metadata is looked up by an equal DataSource, so the URL and the empty header map
        // must match what the player passes to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Test");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dance");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/page.html"), new HashMap<>()), new IllegalArgumentException());
        Audioplayer_1590723667_e4e7c99bca player = openPlayer(services);
        tap(player, 0);
        assertTrue(shadowOf(player).clickMenuItem(R.id.track_info));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Fields without a tag come out as empty strings between artist and genre, followed by the
        // track's URL.
        assertEquals(app.getString(R.string.track_info_fields, "DJ Test", "", "Dance", "", server.url("/song.ogg")), infoDialogMessage(player));

        tap(player, 1);
        shadowOf(player).clickMenuItem(R.id.track_info);
        // The retriever throws for /page.html, so no dialog opens and a toast reports the failure.
        AppServices.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(player).clickMenuItem(R.id.track_info);
        // With no network the dialog still opens, showing only the URL and empty tags, where
        // before the retriever's error led to a toast.
        assertEquals(app.getString(R.string.track_info_fields, "", "", "", "", server.url("/page.html")), infoDialogMessage(player));
    }
}
