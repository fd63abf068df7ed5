/*
 * Robolectric tests of the offline cache as driven through the player. Each test serves tracks
 * from a LocalServer, writes a two-track playlist file, opens the player and records the
 * AudioCache broadcasts by their suffix. AppServices runs the services the app starts, except
 * where a test runs FileDownloader's onHandleIntent on its own thread so it can cancel
 * mid-download. The tests check broadcast order, file locations and sizes, the list's status text,
 * playback from the cached file, deletion, cancellation, and how cache files are restored, merged,
 * switched and saved.
 */
package com.dorveto.lagudjviraloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Name of the cache file that the restore test reloads, then reads back from disk.
     */
    private static final String CACHE = "Audioplayer_1590723667_e4e7c99bca.cache";
    /**
     * Action prefix of the cache's broadcasts; the receiver keeps only the part after it, such as
     * "DOWNLOADED".
     */
    private static final String PREFIX = "com.dorveto.lagudjviraloffline.AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private AppServices services;
    private LocalServer server;
    private Audioplayer_1590723667_e4e7c99bca player;
    private AudioCacheService cache;

    @Before
    public void openPlayer() throws Exception {
        server = new LocalServer();
        // Made before the receiver is registered, because its constructor clears
        // LocalBroadcastManager's singleton. Registering earlier would go to an instance that
        // getInstance no longer returns.
        services = new AppServices();
        // Every media source reports 1000 ms, so tracks play without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) filter.addAction(PREFIX + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        Playlist playlist = new Playlist("player", "Player");
        for (String path : new String[] {"/song.ogg", "/slow.ogg"}) playlist.tracks.add(new AudioItem(server.url(path), path, "", ""));
        // Written before the player opens, so position 0 is /song.ogg and position 1 is /slow.ogg,
        // each titled with its path.
        new Playlist.PlaylistFile(playlist).write(app, "Audioplayer_1590723667_e4e7c99bca.playlist");
        player = PlayerTest.openPlayer(services);
        // The cache service is the one kept in services.running once the player has opened.
        cache = (AudioCacheService) services.running.get(AudioCacheService.class);
    }

    @After
    public void stop() {
        server.close();
    }

    /** The next service intent that the app started to FileDownloader, with the given action. */
    private Intent nextStarted(String action) {
        // Takes intents off the started-service queue until one is for FileDownloader with the
        // given action; null matches the plain download. Intents passed over are used up and won't
        // be run by services.run.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(FileDownloader.class.getName()) || !Objects.equals(action, intent.getAction()));
        return intent;
    }

    private void select(int position) {
        ((RecyclerView) player.findViewById(R.id.recyclerView)).getChildAt(position).performClick();
        // Runs what the click posted to the main thread.
        AppServices.idle();
    }

    private String status(int position) {
        // The second line of a row carries the download status, which is " · Downloaded" once the
        // track is cached.
        return ((TextView) ((RecyclerView) player.findViewById(R.id.recyclerView)).getChildAt(position).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void playerDownloadsPlaysFromTheCacheAndDeletes() throws Exception {
        String song = server.url("/song.ogg");
        select(0);
        assertTrue(shadowOf(player).clickMenuItem(R.id.download));
        assertTrue(cache.download(song, false, false, null)); // pending: starts nothing new
        services.run();
        // One services.run carries the download through to the cache save, in this order.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts);
        assertTrue(cache.isDownloaded(song));
        File file = new File(cache.getPath(song));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(LocalServer.SONG.length, file.length());
        assertEquals(" · Downloaded", status(0));
        assertTrue(cache.download(song, false, false, null)); // already in the cache: no notification is left up
        assertTrue(shadowOf(cache).isForegroundStopped());

        select(0);
        AppServices.waitFor(() -> ((TextView) player.findViewById(R.id.nowPlaying)).length() > 0);
        services.run();
        // Once the track is downloaded, playback uses the cached file's path instead of the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(((AudioService) services.running.get(AudioService.class)).player).getDataSource());

        broadcasts.clear();
        assertTrue(shadowOf(player).clickMenuItem(R.id.delete_download));
        // The delete reports later, so wait on the main thread until a broadcast arrives.
        AppServices.waitFor(() -> !broadcasts.isEmpty());
        assertEquals(Arrays.asList("DELETED"), broadcasts);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(song));
    }

    @Test
    public void cancelWhileDownloadingEndsCancelled() throws Exception {
        select(1);
        shadowOf(player).clickMenuItem(R.id.download);
        // Taking the download intent off the queue leaves it for the worker below instead of
        // services.run.
        Intent download = nextStarted(null);
        FileDownloader downloader = (FileDownloader) services.bindable(FileDownloader.class);
        // A separate thread lets the main thread keep idling, send the cancel and count down
        // server.release while the download is still running.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above zero shows that bytes have arrived, so the cancel lands mid-download; the
        // maximum is then checked against the served size.
        AppServices.waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(LocalServer.SLOW_SIZE, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        shadowOf(player).clickMenuItem(R.id.cancel_download);
        // The cancel goes straight to the bound instance that the worker is using.
        downloader.onStartCommand(nextStarted(FileDownloader.ACTION_CANCEL), 0, 2);
        server.release.countDown();
        // The bounded join keeps a stuck download from hanging the test.
        worker.join(10000);
        AppServices.idle();
        // A cancelled download ends CANCELLED and leaves no partial file.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(server.url("/slow.ogg")).status);
        assertFalse(new File(cache.getPath(server.url("/slow.ogg"))).exists());

        // The downloader stopped itself on the cancel; downloading again gets a new one.
        assertTrue(shadowOf(player).clickMenuItem(R.id.download));
        services.run();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(server.url("/slow.ogg")).status);
        File file = new File(cache.getPath(server.url("/slow.ogg")));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(LocalServer.SLOW_SIZE, file.length());
    }

    @Test
    public void cacheFilesAreRestoredMergedAndUpdated() throws Exception {
        String song = server.url("/song.ogg");
        cache.startDownload(song);
        services.run();
        // Destroying the service and dropping its map from memory makes the restart load the cache
        // from its file.
        cache.onDestroy();
        AudioCacheService.putCacheMap(CACHE, null);
        services.running.remove(AudioCacheService.class);
        AudioCacheService restarted = (AudioCacheService) services.bindable(AudioCacheService.class);
        restarted.onStartCommand(new Intent("com.dorveto.lagudjviraloffline.AudioCache.action.LOAD_CACHE")
                .putExtra("com.dorveto.lagudjviraloffline.extra.FILENAME", CACHE), 0, 1);
        services.run();
        assertTrue(AudioCacheService.getCacheMap(CACHE).isDownloaded(song));

        restarted.useCache(CACHE);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://other/song.ogg", CacheItem.CacheStatus.READY);
        other.write(app.getFileStreamPath("other.cache"));
        restarted.mergeCache("other.cache");
        services.run();
        // The merged file is removed later, so wait until it is gone.
        AppServices.waitFor(() -> !app.getFileStreamPath("other.cache").exists());
        assertTrue(restarted.contains("http://other/song.ogg") && restarted.isDownloaded(song));
        // The merged cache's map is not kept registered under its own name.
        assertNull(AudioCacheService.getCacheMap("other.cache"));

        // A download that ends after the cache was switched is recorded in the cache it began in.
        String slow = server.url("/slow.ogg");
        // Released before the slow download starts, so it runs to the end during services.run.
        server.release.countDown();
        restarted.startDownload(slow);
        restarted.useCache("another.cache");
        broadcasts.clear();
        services.run();
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // Read from the original file on disk, the slow track shows as downloaded, although the
        // service now uses another.cache.
        assertTrue(AudioCacheMap.read(app.getFileStreamPath(CACHE), 10).isDownloaded(slow));
        assertFalse(restarted.contains(slow));

        // A status change while a save runs is left for the next save of changes.
        String save = "com.dorveto.lagudjviraloffline.AudioCache.action.SAVE_CACHE";
        restarted.onStartCommand(new Intent(save), 0, 1);
        Thread.sleep(10); // the change comes later on the wall clock that the service reads
        restarted.setStatus(song, CacheItem.CacheStatus.QUEUED);
        services.run();
        broadcasts.clear();
        // broadcasts was cleared just before, so the single SAVED comes from this save alone.
        restarted.onStartCommand(new Intent(save).putExtra("com.dorveto.lagudjviraloffline.extra.ONLY_IF_CHANGED", true), 0, 1);
        services.run();
        assertEquals(Arrays.asList("SAVED"), broadcasts);
    }
}
