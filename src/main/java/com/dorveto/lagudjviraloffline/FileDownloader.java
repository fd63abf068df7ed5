/*
 * Downloads one URL to a file for each queued intent on the IntentService worker thread, and
 * reports each stage through LocalBroadcastManager broadcasts that carry the request's extras plus
 * the source URI. onHandleIntent reads the request, and downloadFile resolves the target file,
 * holds a Wi-Fi lock and runs UrlDownloader with a ProgressListener; the outcome then selects the
 * downloaded, error or cancelled broadcast. Cancel intents are handled in onStartCommand on the
 * main thread, which matches them against the volatile fromUri and timestamp of the current
 * download and sets the cancelled flags that the worker thread and the listener read.
 */
package com.dorveto.lagudjviraloffline;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * URI of the download in progress; onHandleIntent writes it on the worker thread and
	 * onStartCommand reads it on the main thread, so it is volatile.
	 */
	private volatile String fromUri;

	/**
	 * Timestamp extra of the current request, or 0 when the request carried none.
	 */
	private volatile long timestamp;
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Set by onDestroy or by a matching cancel, and checked by onHandleIntent after downloadFile
	 * returns.
	 */
	private volatile boolean cancelled;

	/**
	 * Listener of the latest download, replaced in downloadFile, so a cancel reaches only the most
	 * recent download.
	 */
	ProgressListener progressListener;

	/**
	 * Bridges UrlDownloader callbacks to progress broadcasts and hands the cancel state back to
	 * it.
	 */
	final class ProgressListener implements UrlDownloader.Listener
	{
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;
		/**
		 * Set from the main thread by onStartCommand and onDestroy; onProgress returns it.
		 */
		boolean cancelled;

		ProgressListener(String fromUri, Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getBufferSize()
		{
			// 5% of the total size, but never less than 2 MiB
			return Math.max((int)(totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean onProgress(long progressBytes)
		{
			// Progress is broadcast only until a cancel arrives, and the return value passes the
			// cancel state to UrlDownloader.
			if(!cancelled)
				sendProgressBroadcast(fromUri, progressBytes, totalBytes, originalIntent);
			return cancelled;
		}
	}

	public FileDownloader()
	{
		// IntentService uses this name for its worker thread.
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, so every broadcast helper can use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		// Also flags the listener, so a download still running sees the cancel through onProgress.
		if(progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null) {
			final String action = intent.getAction();
			if(action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A missing timestamp reads as 0, and 0 on either side skips the age check.
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean match = true;
				// A cancel older than the current request is ignored; for example, a cancel
				// stamped 100 does not stop a download stamped 200.
				if(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
					match = false;
				}
				// A null URI cancels whatever is running, an empty URI cancels nothing, and any
				// other URI must equal the current one.
				if(fromUri == null || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && match)) {
					cancelled = true;
					if(progressListener != null) progressListener.cancelled = true;
					sendCancelledBroadcast(this.fromUri, intent);
					// Stopping the service runs onDestroy, which sets the same flags again.
					this.stopSelf();
				}
			}
		}
		// The superclass queues every intent for onHandleIntent, including cancels, which is why
		// onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel was acted on in onStartCommand; it is queued too, but is not a download.
		if(ACTION_CANCEL.equals(intent.getAction())) return;
		// Stored in fields rather than locals, so onStartCommand can match cancels against this
		// request.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without the extra, an existing file is downloaded again.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// Nothing is downloaded without both a source and a target.
		if(fromUri == null || toPath == null) {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// A cancel outweighs a returned file.
		if(cancelled) {
			sendCancelledBroadcast(fromUri, intent);
			return;
		}

		// A null result comes from the IOException path, which has already broadcast the error.
		if(outputFile != null) {
			sendDownloadedBroadcast(fromUri, outputFile.getAbsolutePath(), intent);
		}
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
	{
		if(fromUri == null || toPath == null) {
			return null;
		}
		File outputFile = new File(toPath);
		if(outputFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if(filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			outputFile = new File(outputFile, filename);
		}
		// An existing file is returned without network access and is then reported as downloaded.
		if(!overwrite && outputFile.exists()) {
			return outputFile;
		}
		final WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if(wifiLock != null) {
				// Not reference counted, so the single release in the finally block frees it.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch(UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			
			// The broadcasts report the resolved file, not the directory that may have been passed
			// in.
			toPath = outputFile.getAbsolutePath();
			sendDownloadingBroadcast(fromUri, toPath, originalIntent);

			progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
			
			// Blocks the worker thread until the transfer ends, with progress and cancellation
			// passing through the listener.
			UrlDownloader.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);
			return outputFile;
		}
		catch(IOException e) {
			e.printStackTrace();
			sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
		}
		finally {
			// Runs on success, on IOException and when an unchecked exception propagates.
			if(wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	/**
	 * Each helper copies the request's extras first and then overwrites EXTRA_FROM_URI and its own
	 * keys, so receivers get the resolved values together with any caller-supplied extras.
	 */
	private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent )
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null) {
			intent.putExtras(originalIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void sendCancelledBroadcast(String fromUri, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null) {
			intent.putExtras(originalIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

		localBroadcastManager.sendBroadcast(intent);
	}

	/*** CONSTANTS **********************************************************************************/

	public static final String BROADCAST_PREFIX            = "com.dorveto.lagudjviraloffline.FileDownloader.broadcast.";

	/**
	 * Actions that receivers register for; each is sent with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_DOWNLOADING       = BROADCAST_PREFIX+"DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED        = BROADCAST_PREFIX+"DOWNLOADED";
	public static final String BROADCAST_ERROR             = BROADCAST_PREFIX+"ERROR";
	public static final String BROADCAST_CANCELLED         = BROADCAST_PREFIX+"CANCELLED";
	public static final String BROADCAST_PROGRESS          = BROADCAST_PREFIX+"PROGRESS";

	public static final String EXTRA_PREFIX                = "com.dorveto.lagudjviraloffline.extra.";

	/**
	 * Keys shared by request intents and by the broadcasts.
	 */
	public static final String EXTRA_FROM_URI              = EXTRA_PREFIX+"FROM_URI";
	public static final String EXTRA_TIMESTAMP             = EXTRA_PREFIX+"TIMESTAMP";
	public static final String EXTRA_TO_PATH               = EXTRA_PREFIX+"TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER         = EXTRA_PREFIX+"ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX+"UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE             = EXTRA_PREFIX+"OVERWRITE";

	public static final String EXTRA_ERROR_MESSAGE         = EXTRA_PREFIX+"ERROR_MESSAGE";

	public static final String EXTRA_PROGRESS_BYTES        = EXTRA_PREFIX+"PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES           = EXTRA_PREFIX+"TOTAL_BYTES";

	public static final String ACTION_PREFIX               = "com.dorveto.lagudjviraloffline.FileDownloader.action.";

	/**
	 * Handled in onStartCommand and skipped by onHandleIntent.
	 */
	public static final String ACTION_CANCEL               = ACTION_PREFIX+"CANCEL";

}
