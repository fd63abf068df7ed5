/*
 * Keeps the app's audio download cache in an Android service: an in-memory AudioCacheMap maps each
 * source URI to a cached item, and the AudioCacheApi calls read and change it. Downloads run in
 * FileDownloader, while the map is written, read back and updated by AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Each of these is started with an intent and answers with
 * local broadcasts, which the four inner receivers turn into map changes and AudioCache
 * broadcasts. Maps reach those services by name through the static cacheMaps registry, and
 * currentFileName names the map in use. A foreground notification stays up while foregroundCount
 * is above zero, and changedAt against savedAt decides whether the map is saved when that count
 * reaches zero or the service is destroyed.
 */
package com.dorveto.lagudjviraloffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service, driven by the actions in onStartCommand, and as a bound one
 * whose binder hands out this instance; the AudioCacheApi getters and setters forward to cacheMap
 * and fall back to empty or false values once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Passed as the first constructor argument to every AudioCacheMap this class creates, and
     * exposed to the package by defaultCacheSize().
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Set in onCreate; it creates the notification channel and posts the progress updates to the
     * foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so each progress update changes the same notification that
     * startForegroundNotification put up rather than making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that download() started and that have not yet finished, been cancelled or
     * failed. It is clamped at zero, and the foreground state ends when it gets there.
     */
    private int foregroundCount;
    /**
     * URIs with a download in flight, added when download() starts one or a DOWNLOADING broadcast
     * arrives, and removed on its result; the set is dropped to null when it empties, so every
     * reader checks for null first.
     */
    private Set<String> pendingUrls;

    /**
     * Given to each map this service adopts, it turns the map's file delete results into a DELETED
     * broadcast or an ERROR broadcast carrying the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String url, String path, boolean success) {
            if (success) {
                notifyDeleted(url, path);
            } else {
                notifyErrorWithMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteCallback is already set when this first,
     * unnamed map is built; it gets its status listener in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
    /**
     * Name of the file backing cacheMap; the empty value means no name was chosen yet, which makes
     * the first useCache merge into the named cache instead of saving this one.
     */
    private String currentFileName = "";
    /**
     * When non-empty, this name is loaded after the running save reports back; startLoader and the
     * LOADED handler clear it once that name is being loaded.
     */
    private String pendingFileName = "";
    /**
     * Name of the save in flight; startSaver skips a second save of the same name, and save
     * results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, used the same way as savingFileName for AudioCacheLoader and its
     * results.
     */
    private String loadingFileName;
    /**
     * Static registry of maps by file name, created on first put; being static it outlives a
     * service instance, and switchCache and the merge handler look maps up in it by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Assigned in onCreate; every notify method and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The four receivers are created and registered in onCreate and unregistered and cleared in
     * onDestroy; the null checks keep a second registration from happening.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Time of the last status change reported by the current map, or of a load or merge; compared
     * with savedAt by hasChanged().
     */
    private long changedAt;
    /**
     * Set from saveStartedAt when a SAVED result arrives, never from the arrival time.
     */
    private long savedAt;
    /**
     * When the running save started: its SAVED result covers the changes made before it only.
     */
    private long saveStartedAt;

    /**
     * Outside listener that, when set, hears each status change after the STATUS_CHANGE broadcast
     * has gone out.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Attached as the status listener of whichever map is current; it marks the cache as changed,
     * broadcasts the new status name with the URI, then forwards to statusListener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheStatus status) {
            changedAt = System.currentTimeMillis();
            localBroadcastManager.sendBroadcast(new Intent()
                    .setAction("com.dorveto.lagudjviraloffline.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.dorveto.lagudjviraloffline.extra.STATUS", status.name())
                    .putExtra("com.dorveto.lagudjviraloffline.extra.FILE", url));
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Each call raises the count by one and reposts the notification under the same id, so several
     * downloads share one notification while the count tracks how many results are still due.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Lets package classes build maps with the same size this service uses.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * A null or empty key is ignored; a null value removes the key. Example: putCacheMap("a",
     * null) after putCacheMap("a", m) leaves no entry for "a".
     */
    public static void putCacheMap(final String key, AudioCacheMap value) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (value != null) {
                    cacheMaps.put(key, value);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything was registered, or when the name has
     * no map.
     */
    public static AudioCacheMap getCacheMap(final String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Records the name as not found in this service's private preferences, under "notfound_" plus
     * the name; mergeCache reads the same key and skips such names. apply() writes in the
     * background.
     */
    private static void markNotFound(final Context context, final String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, since only the name travels in
     * the intent. saveStartedAt is taken here so a later SAVED result covers just the changes made
     * up to this point. A null or empty name, a null map, or a name already being saved makes this
     * a no-op.
     */
    private void startSaver(final String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheMap);
            intent.putExtra("com.dorveto.lagudjviraloffline.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            this.saveStartedAt = System.currentTimeMillis();
            // Started as a foreground service, which on Android O and later requires the saver to
            // call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map registered under the name, a new empty map replaces the current one, is
     * registered, and a load is started, whatever shouldMergeExisting says. With a registered map,
     * it adopts this service's callbacks and, when asked and different, absorbs the current map's
     * items before becoming current.
     */
    private void switchCache(final String fileName, boolean shouldMergeExisting) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            this.cacheMap.statusListener = cacheStatusListener;
            putCacheMap(fileName, this.cacheMap);
            startLoader(fileName);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = cacheStatusListener;
            if (shouldMergeExisting && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // Set in both branches, so later downloads are tagged with this name and receivers treat
        // results for it as current.
        currentFileName = fileName;
    }

    /**
     * Called when the last pending download finishes and from onDestroy, so unsaved changes are
     * written under the current name; an empty current name makes startSaver do nothing.
     */
    private void saveCurrentCacheIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Sent by download() when the item is already on disk, carrying the same extras as a
     * DOWNLOADED broadcast under a different action.
     */
    private void notifyAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorveto.lagudjviraloffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorveto.lagudjviraloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorveto.lagudjviraloffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: changedAt 1300 and savedAt 1200 give true; after a save that started at 1400
     * reports back, savedAt is 1400 and this is false until the next change.
     */
    private boolean hasChanged() {
        return changedAt > savedAt;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate on Android O and later; the builder keeps
     * whatever text and progress the last caller set, so callers set the content text each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        // Callers change the shared builder before calling build(), so the latest text or progress
        // is what the next notification shows.
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName; SAVE_CACHE
     * uses this with the name from its intent.
     */
    private void saveFile(final String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * ArraySet collapses duplicates, so a URI seen both from download() and a DOWNLOADING
     * broadcast is stored once.
     */
    private void addPendingUrl(final String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Skips a null or empty key and a key already loading; the loader is a plain started service,
     * unlike the saver and updater.
     */
    final void startLoader(final String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dorveto.lagudjviraloffline.extra.FILENAME", key);
            loadingFileName = key;
            startService(intent);
            // A load now under way satisfies a pending request for the same name, so it is not
            // started again after the next save result.
            if (key.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Like the setters below, a no-op once onDestroy has cleared cacheMap.
     */
    @Override
    public final void setSize(final String url, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(url, size);
        }
    }

    @Override
    public final void setSizeAndStatus(final String url, int newSize, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(url, newSize, status);
        }
    }

    @Override
    public final void setStatus(final String url, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Broadcast when a file has been stored, both from the downloader's result and from the
     * updater's SAVED result for another cache file.
     */
    final void notifyDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorveto.lagudjviraloffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorveto.lagudjviraloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorveto.lagudjviraloffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setDownloaded(final String url, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, downloaded);
        }
    }

    /**
     * Returns true when the URI is already pending, already on disk, or a download was started;
     * false for a null or empty URI, no map, or no network. Example: with overwrite false and an
     * item marked downloaded whose file still exists, status goes to READY and ALREADY_IN_CACHE is
     * broadcast; if that file is gone, the download starts again.
     */
    @Override
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // Checked before anything else, so a second request for an in-flight URI neither raises
        // the foreground count nor starts another downloader.
        if (isPending(fromUri)) {
            return true;
        }
        String toPath;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                toPath = cacheMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    notifyAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (NetworkUtil.isAvailable()) {
                // Shown only for a download that starts, so each rise of the foreground count is
                // matched by its result.
                startForegroundNotification(
                        getNotificationBuilder()
                                .setContentText("")
                                .build()
                );
                // QUEUED is set before the downloader starts, which is also the state
                // cancelDownload accepts.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // The directory is created before a path inside it is made, so the downloader has
                // somewhere to write.
                new File(cacheMap.getDirectory()).mkdirs();
                toPath = cacheMap.createPath(fromUri);
                // The new path is stored in the map right away, and the downloader gets it read
                // back from the map.
                cacheMap.setPath(fromUri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.dorveto.lagudjviraloffline.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.dorveto.lagudjviraloffline.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.dorveto.lagudjviraloffline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dorveto.lagudjviraloffline.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache name current now; when the result arrives, the
                // receivers compare it with the name current then to decide where the result
                // belongs.
                downloadIntent.putExtra("com.dorveto.lagudjviraloffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.dorveto.lagudjviraloffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    downloadIntent.putExtra("com.dorveto.lagudjviraloffline.extra.AUTOPLAY_INTENT", intent);
                }
                downloadIntent.putExtra("com.dorveto.lagudjviraloffline.extra.OVERWRITE", false);
                // Passed to the downloader as a list of content types it is given as unacceptable,
                // here HTML.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dorveto.lagudjviraloffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Added only after the downloader was started, so the pending set and the
                // foreground count rise together for each started download.
                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the empty string when there is no map.
     */
    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Used for both the map's delete callback and deleteDownload, with the same extras as a
     * DOWNLOADED broadcast.
     */
    final void notifyDeleted(final String url, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorveto.lagudjviraloffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorveto.lagudjviraloffline.extra.FROM_URI", url);
        intent.putExtra("com.dorveto.lagudjviraloffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message, used when no details are
     * known.
     */
    final void notifyError() {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.dorveto.lagudjviraloffline.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dorveto.lagudjviraloffline.extra.FILE", ""));
    }

    /**
     * The name must not be null. Names marked not found and the current name are skipped;
     * otherwise the loader is asked to load the file with MERGE_AND_DELETE, and the merge itself
     * happens when its LOADED result arrives.
     */
    @Override
    public final void mergeCache(final String fileName) {
        boolean ignore = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                ignore = prefs.getBoolean("notfound_" + fileName, false);
            }
            // Unlike startLoader, this does not set loadingFileName, so a repeated call for the
            // same name starts another load.
            if (!ignore && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dorveto.lagudjviraloffline.extra.FILENAME", fileName);
                intent.putExtra("com.dorveto.lagudjviraloffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Same ERROR action as notifyError, with the message and the URI or file it concerns.
     */
    final void notifyErrorWithMessage(final String fromUri, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.dorveto.lagudjviraloffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorveto.lagudjviraloffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dorveto.lagudjviraloffline.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Four cases: an empty name does nothing; the current name does nothing; with no current name,
     * the unnamed map may be merged into the named one; otherwise the current map is registered
     * and saved before switching without a merge. Example: useCache("a") then useCache("b") saves
     * "a" and makes "b" current.
     */
    @Override
    public final void useCache(final String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // The first name given adopts the in-memory items collected so far instead of
                // saving them under an empty name.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                // Registered again before saving because startSaver hands the map over by name.
                putCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            // Also reached when cacheMap is null after onDestroy, which simply switches to the
            // named map.
            switchCache(fileName, false);
        }
    }

    /**
     * Safe to call with a null URL or before any download, both giving false.
     */
    final boolean isPending(final String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Plain download: no overwrite, no autoplay, and no intent to send on completion.
     */
    @Override
    public final boolean startDownload(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the count and the pending set are
     * adjusted later when the downloader's CANCELLED broadcast arrives.
     */
    @Override
    public final void cancelDownload(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.dorveto.lagudjviraloffline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.dorveto.lagudjviraloffline.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.dorveto.lagudjviraloffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.dorveto.lagudjviraloffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the item is marked downloaded, even when its path is empty and nothing
     * is deleted; false otherwise. The actual delete runs in FileDeleteTask, and its result sets
     * the flags and broadcasts.
     */
    @Override
    public final boolean deleteDownload(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && cacheMap.isDownloaded(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean status) {
                            // On success the item stays in the map as READY and no longer
                            // downloaded, so a later download() fetches it again.
                            if (status) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                notifyDeleted(fromUri, path);
                            } else {
                                notifyErrorWithMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    // With the file already gone, the flags are cleared at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    @Override
    public final CacheItem getItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean contains(final String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(final String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    @Override
    public final String getPath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    @Override
    public final String getName(final String key) {
        if (cacheMap != null) {
            return cacheMap.getName(key);
        }
        return "";
    }

    /**
     * Sent after a load that became current or a merge; carries the loaded file's name.
     */
    final void notifyLoaded(final String fileName) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.dorveto.lagudjviraloffline.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dorveto.lagudjviraloffline.extra.FILENAME", fileName));
    }

    /**
     * Shared by save and load cancellations, so listeners tell them apart only by the file name.
     */
    final void notifyCancelled(final String fileName) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.dorveto.lagudjviraloffline.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dorveto.lagudjviraloffline.extra.FILENAME", fileName));
    }

    /**
     * Each bind gets a new LocalBinder wrapping this instance, so clients call the AudioCacheApi
     * methods directly in this process.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Order matters: the broadcast manager is set first because everything later can broadcast,
     * the channel must exist before any notification, and the map needs its listener before
     * downloads report changes.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the channel is low importance, hidden
        // on the lock screen, with no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally supplies a map; this covers a null map or the shared
        // EMPTY instance, which would otherwise get this service's listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }
        cacheMap.statusListener = cacheStatusListener;

        // The downloader receiver hears every FileDownloader result; the checks in its handlers
        // decide which ones belong to this cache.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dorveto.lagudjviraloffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dorveto.lagudjviraloffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dorveto.lagudjviraloffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dorveto.lagudjviraloffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dorveto.lagudjviraloffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dorveto.lagudjviraloffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dorveto.lagudjviraloffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dorveto.lagudjviraloffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared on registration so no earlier save name blocks startSaver.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dorveto.lagudjviraloffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dorveto.lagudjviraloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dorveto.lagudjviraloffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dorveto.lagudjviraloffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared for the same reason as savingFileName, so startLoader accepts any name.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dorveto.lagudjviraloffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dorveto.lagudjviraloffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dorveto.lagudjviraloffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    /**
     * Receivers go first, so no result can touch the map while it is being handed off or cleared.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before the final save below, so startSaver does not skip it because a save
            // of the same name was still running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver's result will not reach this instance, since its receiver is already gone, so
        // savedAt is not updated for this save.
        saveCurrentCacheIfChanged();

        // The map may stay in the static registry, so its callbacks are detached to keep it from
        // calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        // After this the AudioCacheApi methods return their empty or false defaults.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each supported action maps to one API call; an unknown action falls through to
     * START_NOT_STICKY with no effect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only brings the service up; the return is the same as the default one below.
        if (action.equals("com.dorveto.lagudjviraloffline.AudioCache.action.START")) {
            // After killing the service, the system does not recreate it unless new start intents
            // arrive.
            return START_NOT_STICKY;
        }
        else if (action.equals("com.dorveto.lagudjviraloffline.AudioCache.action.SAVE_CACHE")) {
            // Falls back to the current name when the intent gives none; if both are empty,
            // startSaver ignores the request.
            String fileName = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED false or absent the save always runs; with it true, only when
            // hasChanged() reports unsaved changes.
            if (!intent.getBooleanExtra("com.dorveto.lagudjviraloffline.extra.ONLY_IF_CHANGED", false) ||
                    hasChanged()) {
                saveFile(fileName);
            }
        }
        else if (action.equals("com.dorveto.lagudjviraloffline.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to the current name as SAVE_CACHE, then the usual startLoader checks.
            String key = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FILENAME");
            if ((key == null || key.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            startLoader(key);
        }
        else if (action.equals("com.dorveto.lagudjviraloffline.AudioCache.action.SET_ITEM")) {
            // nothing is done for this action
        }
        else if (action.equals("com.dorveto.lagudjviraloffline.AudioCache.action.DOWNLOAD")) {
            // The return value is dropped, so a request refused for lack of network is not
            // reported to the sender.
            download(
                    intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.dorveto.lagudjviraloffline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dorveto.lagudjviraloffline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.dorveto.lagudjviraloffline.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.dorveto.lagudjviraloffline.AudioCache.action.DELETE")) {
            // A URI that is not marked downloaded is ignored.
            deleteDownload(intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each handler first checks that the URI is non-empty and that the result belongs here: either
     * it was tagged with the current cache name or the current map already holds the URI. Results
     * that end a download lower foregroundCount and, at zero, save the cache and remove the
     * notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.AUDIO_CACHE_FILENAME");
            // Compares against the name current when the result arrives, which can differ from the
            // name used when the download began.
            boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if ("com.dorveto.lagudjviraloffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Recording the URI as pending here means its later result lowers the
                        // count, even for a download this instance did not start; the count is
                        // clamped at zero for that case.
                        addPendingUrl(fromUri);
                        localBroadcastManager.sendBroadcast(new Intent()
                                .setAction("com.dorveto.lagudjviraloffline.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.dorveto.lagudjviraloffline.extra.FROM_URI", fromUri)
                                .putExtra("com.dorveto.lagudjviraloffline.extra.TO_PATH", toPath));
                    }
                }
            }
            // Marks the item downloaded, fires the autoplay intent when asked, and clears the URI
            // from the pending set.
            if ("com.dorveto.lagudjviraloffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.dorveto.lagudjviraloffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorveto.lagudjviraloffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is no longer available
                                }
                            }
                        }
                        // Computed before the URI leaves the pending set, because afterwards
                        // isPending would report false.
                        boolean shouldDecrement = isCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        notifyDownloaded(fromUri, toPath);
                        if (shouldDecrement) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                // Saved before leaving the foreground, while the service still has
                                // foreground status.
                                saveCurrentCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // a download for another cache file is recorded by the updater service
                    if (!isCurrent) {
                        // When the URI is also in the current map, the block above and this one
                        // both run for the same broadcast, and the updater's SAVED result then
                        // broadcasts DOWNLOADED again.
                        String toPath = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent setDownloadedIntent = new Intent("com.dorveto.lagudjviraloffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including the autoplay flag and
                                // intent, so the updater's SAVED result can carry them back.
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            setDownloadedIntent.putExtra("com.dorveto.lagudjviraloffline.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            setDownloadedIntent.putExtra("com.dorveto.lagudjviraloffline.extra.KEY", fromUri);
                            setDownloadedIntent.putExtra("com.dorveto.lagudjviraloffline.extra.PATH", toPath);
                            // A download tagged with another cache and absent from the current map
                            // stays pending here, so the updater's result is what lowers the
                            // count.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            }
            else if ("com.dorveto.lagudjviraloffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress updates the shared notification only; no broadcast is sent and the map
                // is not changed.
                String fromUri = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        long loaded = intent.getLongExtra("com.dorveto.lagudjviraloffline.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.dorveto.lagudjviraloffline.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.TO_PATH");
                        String fileName = "";
                        if (toPath != null) {
                            // Takes the text after the last slash, or after the last backslash
                            // when there is no slash. Example: "/data/cache/song.mp3" gives
                            // "song.mp3"; a path with no separator is shown whole.
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = toPath.substring(pos + 1);
                            } else {
                                fileName = toPath;
                            }
                        }
                        // Byte counts are cast to int for the progress bar, with total as the
                        // maximum and loaded as the position.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) loaded, false)
                                .build();

                        // Posted under the foreground notification's id, so it replaces that
                        // notification instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.dorveto.lagudjviraloffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // The status is set whether or not the download is pending here; the count
                        // is adjusted only when it is current or pending.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.dorveto.lagudjviraloffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // A non-empty message from the downloader is forwarded with the URI;
                        // otherwise the generic error without details goes out.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String error = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            localBroadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.dorveto.lagudjviraloffline.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.dorveto.lagudjviraloffline.extra.ERROR_MESSAGE", error)
                                    .putExtra("com.dorveto.lagudjviraloffline.extra.FILE", fromUri));
                        } else {
                            notifyError();
                        }
                        // Same pending and count bookkeeping as a cancellation, so a failed
                        // download also releases the foreground notification.
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results for any name other than savingFileName are dropped. Each of the three outcomes
     * clears the saving name and then starts the load of pendingFileName, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorveto.lagudjviraloffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Confirms the save of what changed before it started; a change made while it
                    // ran still makes hasChanged() true.
                    savedAt = saveStartedAt;
                    localBroadcastManager.sendBroadcast(new Intent()
                            .setAction("com.dorveto.lagudjviraloffline.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.dorveto.lagudjviraloffline.extra.FILENAME", fileName));
                    savingFileName = "";
                    // Loading is held back until the save ends so a load cannot replace the map
                    // while it is being written.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.dorveto.lagudjviraloffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves savedAt unchanged, so hasChanged() still reports the
                    // unsaved changes.
                    notifyCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.dorveto.lagudjviraloffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // As with a cancellation, savedAt is untouched, so the next chance to save
                    // tries again.
                    notifyError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader: LOADED either merges another file into the current
     * cache or makes the loaded map current, while failures are reported only for the name being
     * loaded, never for merges.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorveto.lagudjviraloffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.dorveto.lagudjviraloffline.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache into the current one, then drop its file
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // Example: current "a" merges file "b": the map registered as "b"
                            // absorbs the map in use, becomes current under "a", the file "b" is
                            // deleted, marked not found and dropped from the registry.
                            AudioCacheMap cache = getCacheMap(fileName);
                            if (cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = cacheStatusListener;
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                putCacheMap(currentFileName, cacheMap);
                                // The merged file is taken from the app's private files directory,
                                // the same place getFileStreamPath resolves names for.
                                final File oldFile = getFileStreamPath(fileName);
                                final String path = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean status) {
                                            // the outcome of deleting the merged file is not used
                                        }
                                    }).execute(path);
                                }
                                // Marked not found so later mergeCache calls for this name skip it
                                // instead of loading a deleted file.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                // Marks the merged map as changed so the next save writes it under
                                // the current name.
                                changedAt = System.currentTimeMillis();
                                notifyLoaded(fileName);
                            }
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // Passing true lets the registered map, holding the loaded data, absorb
                        // the map used while the load ran, if the two differ.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Set after the switch so the loaded and merged content counts as unsaved.
                        changedAt = System.currentTimeMillis();
                        notifyLoaded(fileName);
                        loadingFileName = "";
                    }
                    else if (fileName.equals(loadingFileName)) {
                        // Loaded and registered under its name for a later switch; the guard is
                        // cleared so the name can be loaded again.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dorveto.lagudjviraloffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.dorveto.lagudjviraloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge, the missing file is remembered so it is not asked for again; for a
                // normal load of the current name, an error is broadcast and the current map stays
                // as it was.
                String fileName = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.dorveto.lagudjviraloffline.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dorveto.lagudjviraloffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.FILENAME");
                // Merge failures are silent and leave the name unmarked, so mergeCache may try it
                // again.
                boolean merge = intent.getBooleanExtra("com.dorveto.lagudjviraloffline.extra.MERGE_AND_DELETE", false);
                if (!merge && fileName != null && fileName.equals(loadingFileName)) {
                    notifyError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which arrive for downloads recorded into a cache file
     * other than the current one; the URI comes in the KEY extra and the path in PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorveto.lagudjviraloffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.PATH");
                    // Autoplay fires here for downloads tagged with another cache and absent from
                    // the current map, since the downloader receiver does not fire it for them.
                    if (intent.getBooleanExtra("com.dorveto.lagudjviraloffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorveto.lagudjviraloffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is no longer available
                            }
                        }
                    }
                    // Only a URI still pending lowers the count; one already cleared by the
                    // downloader receiver just gets the DOWNLOADED broadcast.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        notifyDownloaded(fromUri, toPath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        notifyDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.dorveto.lagudjviraloffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled update releases the pending URI and the count without any
                    // broadcast of its own.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dorveto.lagudjviraloffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorveto.lagudjviraloffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Same as a cancellation: the error is not broadcast, and only the pending set
                    // and the foreground count change.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
