/*
 * Runs queued download requests on the IntentService worker thread, copying a URI to a file and
 * reporting each stage through local broadcasts that carry the request's own extras.
 * onStartCommand sees every intent first on the main thread, so a cancel request can set the
 * shared cancelled flag and the listener's flag while a download runs. The cancel intent itself
 * still reaches onHandleIntent, which ignores it. onHandleIntent stores the request's URI and
 * timestamp in shared fields, calls downloadFile, then broadcasts cancelled, downloaded or error.
 * BroadcastProgressListener turns Downloader progress callbacks into PROGRESS broadcasts and
 * returns the cancel flag.
 */
package com.galtevik.song.ringtone.kw;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL_DOWNLOAD = "com.galtevik.song.ringtone.kw.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "com.galtevik.song.ringtone.kw.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.galtevik.song.ringtone.kw.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.galtevik.song.ringtone.kw.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.galtevik.song.ringtone.kw.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.galtevik.song.ringtone.kw.FileDownloader.broadcast.ERROR";

	// extra params
	// input
	public static final String EXTRA_TIMESTAMP = "com.galtevik.song.ringtone.kw.extra.TIMESTAMP";
	public static final String EXTRA_FROM_URI = "com.galtevik.song.ringtone.kw.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.galtevik.song.ringtone.kw.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.galtevik.song.ringtone.kw.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galtevik.song.ringtone.kw.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.galtevik.song.ringtone.kw.extra.OVERWRITE";
	// output
	public static final String EXTRA_PROGRESS_BYTES = "com.galtevik.song.ringtone.kw.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.galtevik.song.ringtone.kw.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.galtevik.song.ringtone.kw.extra.ERROR_MESSAGE";

	/**
	 * Written by the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * to decide whether a cancel applies; volatile makes the latest value visible to both threads.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set on the main thread by a matching cancel or by onDestroy, and read by onHandleIntent
	 * after downloadFile returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate; every broadcast helper sends through it.
	 */
	LocalBroadcastManager broadcaster;
	/**
	 * Replaced for each download, so a cancel reaches the listener of the download currently
	 * running.
	 */
	BroadcastProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the written file, the existing file when overwriting is off, or null for missing
	 * arguments or an I/O failure already broadcast as an error. A directory toPath gets a name
	 * guessed from the URI appended, so a folder music plus a URI ending in song.mp3 gives
	 * music/song.mp3.
	 */
	private File downloadFile(String fromUri, String toPath,
			String acceptHeader, Collection<String> unacceptableMimeTypes,
			boolean overwrite, Intent origIntent) {
		if (fromUri != null && toPath != null) {
			File toFile = new File(toPath);
			if (toFile.isDirectory()) {
				String filename = URLUtil.guessFileName(
						fromUri, null, null);
				if (filename == null)
					throw new IllegalArgumentException(
							getString(R.string.unable_to_determine_filename));
				toFile = new File(toFile, filename);
			}
			// With overwrite off, an existing file is returned untouched: no DOWNLOADING broadcast
			// is sent, and onHandleIntent then reports it as downloaded.
			if (!overwrite && toFile.exists()) return toFile;
			WifiLock lock = null;
			try {
				WifiManager manager = (WifiManager) getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL,
						"Andromo-FileDownloader");
				if (lock != null) {
					// Without reference counting, one release frees the lock however many times it
					// was acquired.
					lock.setReferenceCounted(false);
					try {
						lock.acquire();
					} catch (UnsupportedOperationException e) {
						// If acquiring fails, the trace is printed and the download goes ahead
						// without the lock.
						e.printStackTrace();
					}
				}
				// broadcast that we're starting the download
				Intent intent = new Intent();
				intent.setAction(BROADCAST_DOWNLOADING);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The caller's extras let receivers match each broadcast to its request; the URI
				// and resolved path are then written over them.
				if (origIntent != null)
					intent.putExtras(origIntent.getExtras());
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
				broadcaster.sendBroadcast(intent);
				// The listener gets its own copy of the request intent, and is kept in the field
				// so onStartCommand and onDestroy can flag it.
				progressListener = new BroadcastProgressListener(fromUri,
						new Intent(origIntent));
				Downloader.download(fromUri, toFile, acceptHeader,
						unacceptableMimeTypes, progressListener);
			} catch (IOException e) {
				e.printStackTrace();
				// The error is broadcast here, and returning null keeps onHandleIntent from
				// sending a downloaded broadcast.
				broadcastError(fromUri, e.getMessage(), origIntent);
				return null;
			} finally {
				// Released in finally, so the lock is dropped whether the download succeeds or
				// throws; isHeld covers the case where acquire failed.
				if (lock != null && lock.isHeld()) lock.release();
			}
			return toFile;
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the running listener, so the listener's next progress
		// callback returns true to Downloader.
		cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand.
		if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) return;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is on when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri != null && toPath != null) {
			File downloadedFile = downloadFile(fromUri, toPath, acceptHeader,
					unacceptableMimeTypes, overwrite, intent);
			// Cancellation is checked first, so a cancelled download reports CANCELLED even when a
			// file was returned.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (downloadedFile != null) {
				broadcastComplete(fromUri, downloadedFile, intent);
			}
		} else {
			// A missing URI or path is reported as an error, and fromUri may be null here.
			broadcastError(fromUri,
					getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL_DOWNLOAD)) {
				String cancelFromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent
						.getLongExtra(EXTRA_TIMESTAMP, 0L);
				// if timestamps are used, a cancel request that is older than
				// the current download is ignored, so it doesn't cancel a
				// newer download request
				boolean timestampOk = cancelTimestamp == 0L || timestamp == 0L
						|| cancelTimestamp >= timestamp;
				// A null URI cancels whatever is current and an empty one cancels nothing;
				// otherwise the URI must equal the current one and the timestamp check must pass.
				// With a current timestamp of 200, a cancel stamped 150 is ignored, while 200, 300
				// or 0 is accepted.
				if (cancelFromUri == null
						|| (cancelFromUri.length() > 0
								&& cancelFromUri.equals(fromUri) && timestampOk)) {
					// this flag tells the download thread to stop
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(fromUri, intent);
					// Stopping the service leads to onDestroy, which sets the same flags again.
					stopSelf();
				}
			}
		}
		// The cancel intent is still passed on, so it is queued like any other request, and
		// onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Request extras are copied first, so the fromUri put afterwards wins over any value they
	 * held.
	 */
	private void broadcastCancelled(String fromUri, Intent origIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (origIntent != null) intent.putExtras(origIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Reports the absolute path actually written, which may differ from the requested directory
	 * path.
	 */
	private void broadcastComplete(String fromUri, File toFile,
			Intent origIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (origIntent != null) intent.putExtras(origIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The message comes from the caught exception or a string resource.
	 */
	private void broadcastError(String fromUri, String error, Intent origIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (origIntent != null) intent.putExtras(origIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, error);
		broadcaster.sendBroadcast(intent);
	}

	private final class BroadcastProgressListener implements
			Downloader.ProgressListener {
		private String fromUri;
		private Intent origIntent;
		/**
		 * Stays 0 until Downloader calls setTotalBytes, so earlier progress broadcasts report a
		 * total of 0.
		 */
		private long totalBytes;
		/**
		 * Set on the main thread and read in onProgress on the worker thread.
		 */
		boolean cancelled;

		BroadcastProgressListener(String fromUri, Intent origIntent) {
			this.fromUri = fromUri;
			this.origIntent = origIntent;
		}

		@Override
		public final int getUpdateInterval() {
			// Five percent of the total, but never below 2097152: a total of 100000000 gives
			// 5000000, while 10000000 gives 500000, so 2097152 is used.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean onProgress(long progress) {
			// Once cancelled, no more progress is broadcast, and returning true passes the cancel
			// to Downloader.
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri, totalBytes,
						progress, origIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Carries both the bytes so far and the total, letting receivers compute a fraction when the
	 * total is known.
	 */
	private void broadcastProgress(String fromUri, long totalBytes,
			long progress, Intent origIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (origIntent != null) intent.putExtras(origIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcaster.sendBroadcast(intent);
	}
}
