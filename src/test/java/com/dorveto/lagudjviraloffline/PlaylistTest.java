/*
 * Tests three playlist manager services that follow the same intent protocol under different
 * prefixes: actions are prefix plus "action." plus a name, broadcasts are prefix plus "broadcast."
 * plus a name, and all extras share the EXTRA namespace. listen records each broadcast as the last
 * dotted segment of its action, followed by its STATUS extra when there is one. handle feeds
 * intents through AppServices.handle and idles the main looper so local broadcasts are delivered.
 * The tests cover a load that finds no file, expanding and saving, a fresh load, stale, bad-name,
 * unreadable and cancelled loads, the other two managers, and how PlaylistExpander lines up its
 * arrays.
 */
package com.dorveto.lagudjviraloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * All three managers read their extras under this one namespace, even though their action
     * prefixes differ.
     */
    private static final String EXTRA = "com.dorveto.lagudjviraloffline.PlaylistManager.extra.";
    /**
     * Stored in the app's private files, where getFileStreamPath finds it.
     */
    private static final String FILE = "playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // A broadcast's categories must all be in the filter, so this lets broadcasts sent with
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String prefix : new String[] {Audioplayer_1590723667_e4e7c99bca_PlaylistManager.getPrefix(),
                AudioplayerPlaylistManager.getPackagePrefix(), Audioplayer_1590723301_8b73aacf37_PlaylistManager.getActionPrefix()}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The greedy pattern removes everything up to the last dot, so a not-loaded
                // broadcast with STATUS NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
                broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /** Hands the intents to the service as its worker thread does, and returns what it broadcast. */
    private List<String> handle(IntentService service, Intent... intents) throws Exception {
        broadcasts.clear();
        for (Intent intent : intents) AppServices.handle(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the live list, which the next call clears, so callers compare it straight away.
        return broadcasts;
    }

    private static Intent action(String prefix, String action) {
        // Every action names the same file, so expanding, saving and loading all share it.
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    private static Intent expand(String prefix) {
        // Asking to save after expanding is why each expand expects PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        return action(prefix, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1590723667_e4e7c99bca_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1590723667_e4e7c99bca_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590723667_e4e7c99bca_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1590723667_e4e7c99bca_track_types);
    }

    private List<String> locations(Playlist playlist) {
        List<String> locations = new ArrayList<>();
        for (AudioItem item : playlist.tracks) locations.add(item.location);
        return locations;
    }

    @Test
    public void playerManagerExpandsSavesAndLoadsThePlaylist() throws Exception {
        String prefix = Audioplayer_1590723667_e4e7c99bca_PlaylistManager.getPrefix();
        Audioplayer_1590723667_e4e7c99bca_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1590723667_e4e7c99bca_PlaylistManager.class).create().get();
        // Each test starts with empty app storage, so the first load finds no file.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                handle(manager, Audioplayer_1590723667_e4e7c99bca_PlaylistManager.createLoadIntent(app, FILE)));

        // Expansion runs with an empty shared playlist set; afterwards AudioService.playlist is
        // that same object.
        Audioplayer_1590723667_e4e7c99bca_PlaylistManager.setSharedPlaylist(new Playlist("player", "Player"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, expand(prefix)));
        List<String> files = Arrays.asList(app.getResources().getStringArray(R.array.Audioplayer_1590723667_e4e7c99bca_files));
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.read(app, FILE);
        // The saved file lists the tracks in the order of the files array.
        assertEquals(files, locations(saved.createPlaylist(app)));
        assertSame(Audioplayer_1590723667_e4e7c99bca_PlaylistManager.getSharedPlaylist(), AudioService.playlist);

        // With the shared playlist cleared, the load must come from the file written above.
        Audioplayer_1590723667_e4e7c99bca_PlaylistManager.setSharedPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(manager, Audioplayer_1590723667_e4e7c99bca_PlaylistManager.createLoadIntent(app, FILE)));
        Playlist loaded = Audioplayer_1590723667_e4e7c99bca_PlaylistManager.getSharedPlaylist();
        assertEquals(files, locations(loaded));
        assertEquals(app.getResources().getStringArray(R.array.Audioplayer_1590723667_e4e7c99bca_titles)[1], loaded.tracks.get(1).title);
        // A file that was just written loads as FRESH, and the manager records that status.
        assertEquals(LoadStatus.FRESH, Audioplayer_1590723667_e4e7c99bca_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsStaleEmptyUnreadableAndCancelled() throws Exception {
        String prefix = Audioplayer_1590723667_e4e7c99bca_PlaylistManager.getPrefix();
        Audioplayer_1590723667_e4e7c99bca_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1590723667_e4e7c99bca_PlaylistManager.class).create().get();
        Playlist playlist = new Playlist("player", "Player");
        new Playlist.PlaylistFile(playlist).write(app, FILE);
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp back 25 hours (90,000,000 ms), an age that the load reports as
        // STALE without loading.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(manager, action(prefix, "LOAD")));
        assertEquals(LoadStatus.STALE, Audioplayer_1590723667_e4e7c99bca_PlaylistManager.readStatus(app));

        // An empty file name counts as an error, not as a missing playlist.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), handle(manager, action(prefix, "LOAD").putExtra(EXTRA + "FILENAME", "")));

        // A file that doesn't parse is reported as not loaded with status LOADING.
        Files.write(file.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED LOADING"), handle(manager, action(prefix, "LOAD")));

        // A cancel sent before the load makes that load end in CANCELLED_LOADING, and this status
        // is stored too.
        manager.onStartCommand(action(prefix, "CANCEL"), 0, 1);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle(manager, action(prefix, "LOAD")));
        assertEquals(LoadStatus.CANCELLED_LOADING, Audioplayer_1590723667_e4e7c99bca_PlaylistManager.readStatus(app));
    }

    @Test
    public void otherManagersExpandSaveAndLoadThroughTheSameApi() throws Exception {
        String prefix = AudioplayerPlaylistManager.getPackagePrefix();
        AudioplayerPlaylistManager first = Robolectric.buildService(AudioplayerPlaylistManager.class).create().get();
        AudioplayerPlaylistManager.setLoadedPlaylist(new Playlist("first", "First"));
        // The other managers differ only in the names of their prefix and playlist accessors;
        // expanding still ends with the playlist shared with AudioService.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(first, expand(prefix)));
        assertSame(AudioplayerPlaylistManager.getLoadedPlaylist(), AudioService.playlist);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(first, action(prefix, "LOAD")));
        assertEquals(3, AudioplayerPlaylistManager.getLoadedPlaylist().tracks.size());

        prefix = Audioplayer_1590723301_8b73aacf37_PlaylistManager.getActionPrefix();
        Audioplayer_1590723301_8b73aacf37_PlaylistManager second =
                Robolectric.buildService(Audioplayer_1590723301_8b73aacf37_PlaylistManager.class).create().get();
        Audioplayer_1590723301_8b73aacf37_PlaylistManager.setCurrentPlaylist(new Playlist("second", "Second"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(second, expand(prefix)));
        assertSame(Audioplayer_1590723301_8b73aacf37_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(second, action(prefix, "LOAD")));
        // The title given to the playlist survives the save and the load.
        assertEquals("Second", Audioplayer_1590723301_8b73aacf37_PlaylistManager.getCurrentPlaylist().title);
    }

    @Test
    public void expanderFollowsTheFilesArray() {
        // The files array alone sets the track count, two here: a missing title becomes "", the
        // empty descriptions array is allowed, and the extra type "v" is ignored, so the second
        // track's type is "u".
        Playlist playlist = new Playlist.PlaylistExpander("id", "title")
                .addTracks(new String[] {"a", "b"}, new String[] {"A"}, new String[0], new String[] {"t", "u", "v"}).build();
        assertEquals(Arrays.asList("a", "b"), locations(playlist));
        assertEquals("", playlist.tracks.get(1).title);
        assertEquals("u", playlist.tracks.get(1).type);
    }
}
