/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage as a local
 * broadcast (downloading, progress, downloaded, cancelled, error) that carries the request's
 * extras. onHandleIntent reads the request and calls downloadFile, which holds a Wi-Fi lock around
 * HttpFetcher.fetch and feeds progress through a ProgressListener. Cancel intents are checked in
 * onStartCommand on the main thread against the URI and timestamp of the running download, which
 * are kept in volatile fields, so a cancel takes effect without waiting in the queue. A matched
 * cancel sets the flags in both the service and its listener, and the listener's return value
 * hands the flag to the fetcher.
 */
package com.mivorio.dev850235.app977764;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * URI and timestamp of the current download, written by the worker thread and read by
     * onStartCommand on the main thread to decide whether a cancel applies; volatile makes these
     * writes visible across the two threads.
     */
    private volatile long timestamp = 0;
    private volatile String fromUri;

    LocalBroadcastManager broadcastManager;
    ProgressListener progressListener;

    /**
     * Set on the main thread by a matched cancel or by onDestroy, and read by the worker once the
     * fetch returns.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onCreate runs before any intent reaches onStartCommand or
        // onHandleIntent, and every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also flags the listener, so a fetch still running on the worker thread sees the cancel
        // through onProgress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download request.
        if ("com.mivorio.dev850235.app977764.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev850235.app977764.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.ACCEPT_HEADER");
        ArrayList<String> bannedMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev850235.app977764.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true; a missing timestamp reads as 0, which onStartCommand treats
        // as matching a cancel with any timestamp.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev850235.app977764.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, bannedMimeTypes, overwrite, intent);
        // A cancel takes precedence over the result, so a download cancelled mid-fetch is reported
        // as cancelled even when downloadFile returned a file.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        // Null here means the fetch failed, and an error broadcast has already been sent.
        if (toFile != null) {
            sendDownloadedBroadcast(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> bannedMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        // When toPath names an existing directory, the file name is taken from the URL; for
        // example, a URL ending in /files/report.pdf with the directory /sdcard/Download gives
        // /sdcard/Download/report.pdf.
        File destination = new File(toPath);
        if (destination.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // Thrown before the try block, so it leaves the method without being turned into
                // an error broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            destination = new File(destination, filename);
        }

        // With overwrite off, an existing file is returned without fetching and without a
        // downloading broadcast, and onHandleIntent still reports it as downloaded.
        if (!overwrite && destination.exists()) {
            return destination;
        }

        // The lock keeps Wi-Fi awake during the transfer; with reference counting off, the one
        // release in finally frees it.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquire throws UnsupportedOperationException, the error is only logged
                    // and the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String destinationPath = destination.getAbsolutePath();

            sendDownloadingBroadcast(fromUri, destinationPath, requestIntent);

            // The listener gets its own copy of the request intent and is stored in a field so
            // that onStartCommand and onDestroy can set its cancelled flag.
            progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
            HttpFetcher.fetch(fromUri, destination, acceptHeader, bannedMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();

            sendErrorBroadcast(fromUri, e.getMessage(), requestIntent);
            return null;
        } finally {
            // isHeld covers the case where acquire threw and the lock was never taken.
            if (null != wifiLock && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return destination;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel is seen while
        // onHandleIntent is still busy with an earlier download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev850235.app977764.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev850235.app977764.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev850235.app977764.extra.TIMESTAMP", 0);
                // A cancel request older than the current download does not apply to it
                boolean notOlder = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // A null URI cancels whatever is running, and an empty URI never matches;
                // otherwise the URI must equal the current one and the cancel must not be older.
                // Example: with a current timestamp of 1000, a cancel stamped 900 is ignored,
                // while one stamped 1000 or 0 applies.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && notOlder)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Carries the cancel intent's extras but the URI of the running download,
                    // which is null if no download has started in this instance.
                    sendCancelledBroadcast(this.fromUri, intent);
                    // stopSelf leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        // The cancel intent is still passed on and queued, so it later reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpFetcher callbacks to progress broadcasts and carries the cancel flag back to the
     * fetcher through the return value of onProgress.
     */
    private final class ProgressListener implements HttpFetcher.FetchListener {

        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getMinimumStep() {
            // The step is 5% of the total but at least 2 MiB: a 100 MiB total gives 5,242,880
            // bytes, a 10 MiB total gives 2,097,152, and a total still 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No progress is broadcast after a cancel; returning true passes the cancel to the
            // fetcher.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev850235.app977764.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Request extras are copied first, so the URI and path put after them override any values
        // the request had under the same keys.
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }

        broadcastIntent.putExtra("com.mivorio.dev850235.app977764.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev850235.app977764.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev850235.app977764.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }

        broadcastIntent.putExtra("com.mivorio.dev850235.app977764.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev850235.app977764.extra.PROGRESS_BYTES", progressBytes);
        // totalBytes is whatever setTotalBytes last stored, or 0 if it was never called.
        broadcastIntent.putExtra("com.mivorio.dev850235.app977764.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev850235.app977764.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }

        broadcastIntent.putExtra("com.mivorio.dev850235.app977764.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev850235.app977764.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev850235.app977764.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            // Copies the extras of the given intent, which on the cancel path is the cancel
            // request itself.
            broadcastIntent.putExtras(requestIntent);
        }

        broadcastIntent.putExtra("com.mivorio.dev850235.app977764.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev850235.app977764.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent);
        }

        broadcastIntent.putExtra("com.mivorio.dev850235.app977764.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev850235.app977764.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
