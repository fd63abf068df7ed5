/*
 * Tests FileDownloader against a LocalServer on loopback. start registers a local receiver for the
 * five broadcast actions, which records every intent in delivery order, and builds the service.
 * download calls onHandleIntent directly on the test thread, then idles the main looper so
 * LocalBroadcastManager delivers, and returns the broadcast names with the prefix removed. The
 * tests check the order of broadcasts, the file written and its extras, naming inside a folder,
 * skipping an existing file, error reports, and cancelling a download that runs on another thread.
 * A fresh server is started before each test and closed after it.
 */
package com.dorveto.lagudjviraloffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in delivery order; JUnit makes a new test instance for each test, so every test starts
     * with an empty list, and download clears it before each call.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private LocalServer server;
    private FileDownloader downloader;

    @Before
    public void start() throws Exception {
        server = new LocalServer();
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so broadcasts sent with CATEGORY_DEFAULT still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(FileDownloader.BROADCAST_PREFIX + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void stop() {
        server.close();
    }

    private List<String> download(Intent intent) {
        broadcasts.clear();
        // Calling onHandleIntent directly runs the whole download on this thread and skips the
        // service's queue, so every broadcast has been sent by the time it returns.
        downloader.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return names();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Keeps only what follows the prefix, e.g. BROADCAST_PREFIX + "PROGRESS" becomes
        // "PROGRESS".
        for (Intent intent : broadcasts) names.add(intent.getAction().substring(FileDownloader.BROADCAST_PREFIX.length()));
        return names;
    }

    private Intent request(String path, File to) {
        return new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, server.url(path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
    }

    private String lastError() {
        // Reads the message from the most recent broadcast; it throws if nothing was broadcast.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
    }

    @Test
    public void downloadsTheServedBytesToTheFile() throws Exception {
        File to = new File(app.getFilesDir(), "song.ogg");
        // For the 3000-byte song the expected sequence contains exactly one PROGRESS broadcast.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), download(request("/song.ogg", to)));
        assertArrayEquals(LocalServer.SONG, Files.readAllBytes(to.toPath()));
        // The DOWNLOADED broadcast carries the absolute path of the file it wrote.
        assertEquals(to.getAbsolutePath(), broadcasts.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // The total of 3000 matches the Content-Length that LocalServer sends for this path.
        assertEquals(LocalServer.SONG.length, broadcasts.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    }

    @Test
    public void namesTheFileInAFolderAndKeepsAnExistingOne() throws Exception {
        File folder = app.getFilesDir();
        // When the target is a folder, the file takes the last segment of the URL path, so
        // /song.ogg becomes song.ogg inside it.
        assertEquals("DOWNLOADED", download(request("/song.ogg", folder)).get(2));
        assertTrue(new File(folder, "song.ogg").isFile());

        // An unchanged hit count shows that, with overwrite off and the file present, no request
        // reaches the server and only DOWNLOADED is broadcast.
        int hits = server.hits.get();
        assertEquals(Arrays.asList("DOWNLOADED"), download(request("/song.ogg", folder).putExtra(FileDownloader.EXTRA_OVERWRITE, false)));
        assertEquals(hits, server.hits.get());
    }

    @Test
    public void reportsErrors() {
        File to = new File(app.getFilesDir(), "x.ogg");
        // A 404 yields DOWNLOADING then ERROR; the message names the status code and no file is
        // left behind.
        assertEquals("ERROR", download(request("/missing.ogg", to)).get(1));
        assertTrue(lastError().contains("404"));
        assertFalse(to.exists());

        ArrayList<String> html = new ArrayList<>(Arrays.asList("text/html"));
        // page.html is served as text/html, so listing that type as unacceptable fails the
        // download with the type in the message.
        download(request("/page.html", to).putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, html));
        assertTrue(lastError().contains("text/html"));
        assertFalse(to.exists());

        // Without a source URI nothing is fetched, so ERROR with the invalid-parameters text is
        // the only broadcast; an intent with no extras at all fails the same way.
        assertEquals(Arrays.asList("ERROR"), download(new Intent().putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())));
        assertEquals(app.getString(R.string.error_invalid_parameters), lastError());
        assertEquals(Arrays.asList("ERROR"), download(new Intent()));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        File to = new File(app.getFilesDir(), "slow.ogg");
        Intent intent = request("/slow.ogg", to);
        // The download runs on its own thread because the server stalls it near the end, which
        // leaves the test thread free to send the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        while (downloader.progressListener == null) Thread.sleep(10);
        // The cancel goes through onStartCommand like a real start, naming the same source URI as
        // the running download.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/slow.ogg")), 0, 2);
        // Lets the server finish the body so the worker's read returns; join gives up after 10
        // seconds.
        server.release.countDown();
        worker.join(10000);
        // IntentService keeps its worker looper in a private field, so reflection fetches it to
        // run the queued cancel.
        Field serviceLooper = IntentService.class.getDeclaredField("mServiceLooper");
        serviceLooper.setAccessible(true);
        shadowOf((Looper) serviceLooper.get(downloader)).idle(); // the service's own worker has had the cancel
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(names().contains("CANCELLED"));
        assertFalse(names().contains("ERROR"));
        assertFalse(names().contains("DOWNLOADED"));
        assertFalse(to.exists());

        broadcasts.clear(); // a cancel with no extras cancels whatever runs
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Even with no download running, a bare cancel broadcasts CANCELLED and nothing else.
        assertEquals(Arrays.asList("CANCELLED"), names());
    }
}
