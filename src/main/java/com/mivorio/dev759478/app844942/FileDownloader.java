/*
 * Runs download requests one at a time on the IntentService worker thread, while cancel requests
 * are acted on as soon as they reach onStartCommand on the main thread. onStartCommand either
 * flags the running download or remembers a queued URI, then passes every intent on.
 * onHandleIntent reads the request extras, skips remembered URIs, and calls downloadFile, which
 * copies through FileCopier with a DownloadCallback. The volatile fields fromUri, timestamp and
 * cancelled are shared between those two threads. Progress and outcome go out as local broadcasts
 * that carry the request's own extras.
 */
package com.mivorio.dev759478.app844942;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {

	/**
	 * URI and timestamp of the request now in onHandleIntent, read by onStartCommand on the main
	 * thread to match cancel requests.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	// URIs cancelled while still queued; their requests end CANCELLED without a download.
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Set in onCreate, so it exists before any intent reaches the methods that broadcast.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Callback of the latest download, kept so a cancel or onDestroy can flag the copy already in
	 * progress.
	 */
	DownloadCallback progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Per-download listener handed to FileCopier.copy; it turns progress into PROGRESS broadcasts
	 * and hands the cancel flag back on each call.
	 */
	private final class DownloadCallback implements FileCopier.ProgressListener {

		private Intent originalIntent;
		private String fromUri;
		private long totalBytes;
		/**
		 * Written from the main thread by onStartCommand and onDestroy while the copy reads it on
		 * the worker thread.
		 */
		volatile boolean cancelled;

		DownloadCallback(String fromUri, Intent originalIntent){
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize(){
			// Buffer is 5% of the total size but at least 2 MiB: 100 MB gives 5 MB, while 10 MB
			// gives 0.5 MB and so 2 MiB, as does a total still 0.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long processedBytes){
			// Once cancelled, no more PROGRESS broadcasts go out, and the flag is still returned
			// to FileCopier.
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev759478.app844942.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Add Extras from original Intent
				if (originalIntent!=null)
					intent.putExtras(originalIntent.getExtras());

				// Set after the copied extras, so these keys replace any same-named ones from the
				// request.
				intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev759478.app844942.extra.PROGRESS_BYTES", processedBytes);
				intent.putExtra("com.mivorio.dev759478.app844942.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes){
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Returns the saved file, the existing file when overwrite is off, or null for null arguments
	 * or after an IOException that it has already broadcast as ERROR. An undeterminable filename
	 * throws instead.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent){

		if (fromUri==null || toPath==null)
			return null;

		File targetFile = new File(toPath);

		// A directory target gets a name guessed from the URI, so toPath "/dl" with a URI ending
		// in "/a.pdf" becomes "/dl/a.pdf".
		if (targetFile.isDirectory()){
			File targetDir = targetFile;
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename==null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			targetFile = new File(targetDir, filename);
		}

		// An existing file is returned without the lock or a DOWNLOADING broadcast, and the caller
		// reports it as DOWNLOADED.
		if (!overwrite && targetFile.exists())
			return targetFile;

		WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {

			if (wifiLock!=null){
				// Not reference-counted, so the single release in the finally block frees it; a
				// failed acquire is only logged and the download goes on.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String targetPath = targetFile.getAbsolutePath();

			Intent downloadingIntent = new Intent();
			downloadingIntent.setAction("com.mivorio.dev759478.app844942.FileDownloader.broadcast.DOWNLOADING");
			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Add Extras from original Intent
			if (originalIntent!=null)
				downloadingIntent.putExtras(originalIntent.getExtras());

			downloadingIntent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", fromUri);
			downloadingIntent.putExtra("com.mivorio.dev759478.app844942.extra.TO_PATH", targetPath);
			broadcastManager.sendBroadcast(downloadingIntent);

			// Published in the field so that a cancel arriving mid-copy can reach this callback.
			DownloadCallback callback = new DownloadCallback(fromUri, new Intent(originalIntent));
			progressListener = callback;

			try {
				FileCopier.copy(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, callback);
				return targetFile;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				broadcastError(fromUri, ioe.getMessage(), originalIntent);
				return null;
			}
		}
		finally {
			// Runs on every exit from the try, including IOException and runtime exceptions from
			// the copy.
			if (wifiLock!=null && wifiLock.isHeld()){
				wifiLock.release();
			}
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent!=null){
			String action = intent.getAction();
			if (action!= null && action.equals("com.mivorio.dev759478.app844942.FileDownloader.action.CANCEL")){

				String requestedUri = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FROM_URI");
				long requestedTimestamp = intent.getLongExtra("com.mivorio.dev759478.app844942.extra.TIMESTAMP", 0);

				// Only cancel if timestamp is same (or later), or one was not specified.
				boolean timeValid = (requestedTimestamp == 0 || timestamp == 0 || requestedTimestamp >= timestamp);

				if (requestedUri==null || (requestedUri.length() > 0 && requestedUri.equals(this.fromUri) && timeValid)){
					cancelled = true;
					if (progressListener != null){
						progressListener.cancelled = true;
					}
				} else if (requestedUri.length() > 0){
					cancelledUris.add(requestedUri);
				}
			}
		}

		// Every intent, cancel ones included, is passed on and queued for onHandleIntent, which
		// skips cancel ones; the cancelled download itself broadcasts CANCELLED.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Flags the running copy so it can see that the service is going away.
		cancelled = true;
		if (progressListener != null){
			progressListener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.mivorio.dev759478.app844942.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev759478.app844942.extra.TIMESTAMP", 0);
		// remove consumes the stored cancel, so only one following request for that URI is
		// skipped.
		if (fromUri != null && cancelledUris.remove(fromUri))
			cancelled = true;
		String toPath = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev759478.app844942.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev759478.app844942.extra.OVERWRITE", true);

		// Missing parameters give ERROR rather than CANCELLED, even if a cancel was already
		// pending.
		if (fromUri == null || toPath == null){
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// A request cancelled before it starts never downloads. One cancelled during the copy also
		// ends in CANCELLED, not DOWNLOADED, even when a file came back. A null file without a
		// cancel was already reported as ERROR.
		File savedFile = cancelled ? null : downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		if (cancelled){
			broadcastCancelled(fromUri, intent);
		} else if (savedFile != null){
			Intent downloadedIntent = new Intent();
			downloadedIntent.setAction("com.mivorio.dev759478.app844942.FileDownloader.broadcast.DOWNLOADED");
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Add Extras from original Intent
			if (intent!=null)
				downloadedIntent.putExtras(intent.getExtras());

			downloadedIntent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", fromUri);
			downloadedIntent.putExtra("com.mivorio.dev759478.app844942.extra.TO_PATH", savedFile.getAbsolutePath());
			broadcastManager.sendBroadcast(downloadedIntent);
		}
	}

	/**
	 * ERROR broadcast carrying the request extras, the URI and a message.
	 */
	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev759478.app844942.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add Extras from original Intent
		if (originalIntent!=null)
			intent.putExtras(originalIntent.getExtras());

		intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev759478.app844942.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * CANCELLED carries the request extras and the URI but no target path.
	 */
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev759478.app844942.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add Extras from original Intent
		if (originalIntent!=null)
			intent.putExtras(originalIntent.getExtras());

		intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
}
