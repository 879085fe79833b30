/*
 * Runs download requests one at a time on the IntentService worker thread, taking the source URI,
 * target path, accept header, rejected MIME types and overwrite flag from intent extras.
 * onHandleIntent reads the extras and calls downloadFile, which resolves the target file, holds a
 * Wi-Fi lock, broadcasts a downloading notice and hands the transfer to HttpDownloader with a
 * ProgressListener that broadcasts progress. A cancel intent is caught in onStartCommand on the
 * main thread, which sets the shared cancelled flags; onProgress then reports the flag back to
 * HttpDownloader, and onHandleIntent broadcasts cancelled instead of downloaded. Every broadcast
 * is local and carries the extras of the intent that caused it.
 */
package com.ixlerel.dev470543.app690908;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file on a separate handler thread
 * and reports its state and progress through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Request extras; the FROM_URI and TO_PATH keys are also reused on the outgoing broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.ixlerel.dev470543.app690908.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ixlerel.dev470543.app690908.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.ixlerel.dev470543.app690908.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev470543.app690908.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev470543.app690908.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Lets a cancel be matched to the request it was meant for; 0 means no timestamp was given.
	 */
	private static final String EXTRA_TIMESTAMP = "com.ixlerel.dev470543.app690908.extra.TIMESTAMP";

    private static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev470543.app690908.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev470543.app690908.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev470543.app690908.extra.ERROR_MESSAGE";

    /**
     * Local broadcast actions sent to receivers in this app.
     */
    private static final String ACTION_DOWNLOADING = "com.ixlerel.dev470543.app690908.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "com.ixlerel.dev470543.app690908.FileDownloader.broadcast.PROGRESS";
	private static final String ACTION_CANCELLED = "com.ixlerel.dev470543.app690908.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_DOWNLOADED = "com.ixlerel.dev470543.app690908.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_ERROR = "com.ixlerel.dev470543.app690908.FileDownloader.broadcast.ERROR";

	/**
	 * Cancel requests arrive through onStartCommand rather than as downloads of their own.
	 */
	private static final String ACTION_CANCEL = "com.ixlerel.dev470543.app690908.FileDownloader.action.CANCEL";

	/**
	 * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
	 * thread, hence volatile.
	 */
	private volatile String fromUri;

	private volatile long timestamp;
	/**
	 * Read by onHandleIntent after downloadFile returns, to choose between the cancelled and
	 * downloaded broadcasts.
	 */
	private volatile boolean cancelled;

    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag so that the running
     * transfer sees the cancel.
     */
    ProgressListener progressListener;

    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }
	
    /**
     * Returns the target file, the existing file when overwriting is off, or null when either
     * argument is null or an IOException was already broadcast as an error; an
     * IllegalArgumentException for an unguessable name propagates to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeaderValue, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
    	if (fromUri != null && toPath != null) {
    		File toFile = new File(toPath);
    		if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toFile, fileName);
            }
    		// An existing file is returned with no download and no downloading broadcast, so the
    		// caller still announces it as downloaded.
    		if (!overwrite && toFile.exists())
    			return toFile;

            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // A full Wi-Fi lock keeps the radio awake during the transfer; with reference counting
            // off, one release frees it however often it was acquired.
            WifiManager.WifiLock wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    // If acquiring is unsupported, the download continues without the lock.
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String toFilePath = toFile.getAbsolutePath();
                // announce that the file is being downloaded
                final Intent intent = new Intent();
                intent.setAction(ACTION_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null)
                    intent.putExtras(sourceIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, toFilePath);
                localBroadcastManager.sendBroadcast(intent);

                // now start the actual download
                progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
                // Blocks this worker thread until the transfer finishes, throws, or stops after
                // onProgress returns true.
                HttpDownloader.download(fromUri, toFile, acceptHeaderValue, unacceptableMimeTypes, progressListener);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), sourceIntent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
    	}
    	return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Sets both flags so that a download still running when the service is destroyed sees the
    	// cancellation.
    	cancelled = true;
    	if (progressListener != null)
    		progressListener.cancelled = true;
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand and is no download of its own.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Recorded in the fields so that onStartCommand can match a later cancel against this
		// request.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeaderValue = intent.getStringExtra(EXTRA_ACCEPT_HEADER);

		ArrayList<String> unacceptableMIMETypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri != null && toPath != null) {
			File file = downloadFile(fromUri, toPath, acceptHeaderValue, unacceptableMIMETypes, overwrite, intent);
			// Cancellation wins over success: a download that finished with a file but was
			// cancelled is still reported as cancelled.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			}
			else if (file != null) {
				// announce that the file has been downloaded
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
			}
		}
		else {
            // announce that the file could not be downloaded
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				
				// A cancel applies if either timestamp is missing or it is not older than the
				// current request: with the current request at 1000, a cancel at 900 is ignored,
				// while one at 1000 or 0 applies.
				boolean timestampValid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				
				// A cancel without a URI stops whatever is running; an empty URI never matches;
				// otherwise it must equal the current URI.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}
		// The cancel intent is still queued, which is why onHandleIntent returns early on
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * The source intent here may be the cancel request itself rather than the download request.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel may come with no extras at all.
        if (sourceIntent != null && sourceIntent.getExtras() != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Bridges HttpDownloader callbacks to local progress broadcasts and carries the cancel flag
     * back to it.
     */
    final class ProgressListener implements HttpDownloader.Listener {
	    private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        boolean cancelled;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total, but at least 2 MiB
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                final Intent intent = new Intent();
                intent.setAction(ACTION_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null)
                    intent.putExtras(sourceIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }
}
