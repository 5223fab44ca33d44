/*
 * Downloads one uri per request intent to a file or directory on the IntentService worker thread,
 * reporting each stage as a local broadcast. Each broadcast carries the request's extras plus its
 * own FROM_URI, TO_PATH, progress or error keys. onHandleIntent reads the extras and calls
 * downloadFile, which holds a wifi lock and passes a DownloadProgressTracker to
 * Downloader.download, and the tracker turns its callbacks into PROGRESS broadcasts. Cancel
 * intents are acted on in onStartCommand on the main thread, which sets the volatile cancelled
 * flag and the tracker's flag while the worker is busy, matching the request against sourceUri and
 * timestamp.
 */
package com.velvevan.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the worker once
     * downloadFile returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp extra of the download being handled, 0 when absent; onStartCommand compares cancel
     * requests against it.
     */
    private volatile long timestamp;
    /**
     * Uri of the download being handled; onStartCommand nulls it after announcing a cancellation
     * itself.
     */
    private volatile String sourceUri;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Tracker of the latest download, kept so the cancel paths can flag it; null until the first
     * download starts.
     */
    DownloadProgressTracker progressTracker;

    /**
     * Returns the existing file when overwrite is false, the downloaded file on success, and null
     * for null arguments or after an IOException, which is announced as ERROR; an undeterminable
     * filename throws instead.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        String path;
        File file = new File(toPath);
        // A directory target gets a filename guessed from the source uri inside it.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // An existing file is returned without any broadcast here, and onHandleIntent then
        // announces it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // keep wifi awake while the download runs
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally drops the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ex) {
                    // A lock that cannot be acquired is only logged, and the download goes on
                    // without it.
                    ex.printStackTrace();
                }
            }

            // broadcast "downloading" event
            path = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.velvevan.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras go in first, so the keys set below replace any request values of the
            // same name.
            if (requestIntent != null) {
                intent.putExtras(requestIntent.getExtras());
            }
            intent.putExtra("com.velvevan.songs.lasthits.extra.FROM_URI", fromUri);
            intent.putExtra("com.velvevan.songs.lasthits.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);

            // now download the file
            progressTracker = new DownloadProgressTracker(fromUri, new Intent(requestIntent));
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressTracker);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), requestIntent);
        } finally {
            // isHeld covers the case where acquire failed; this also runs when the download throws
            // an unchecked exception.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.velvevan.songs.lasthits.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.velvevan.songs.lasthits.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.velvevan.songs.lasthits.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.velvevan.songs.lasthits.extra.FROM_URI", fromUri);
        intent.putExtra("com.velvevan.songs.lasthits.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the service and any running tracker, so the tracker's next onProgress reports the
        // cancel and the worker skips the DOWNLOADED broadcast.
        cancelled = true;
        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand.
        if ("com.velvevan.songs.lasthits.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra("com.velvevan.songs.lasthits.extra.FROM_URI");
        // 0 when absent, which matches any cancel request in onStartCommand.
        timestamp = intent.getLongExtra("com.velvevan.songs.lasthits.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.velvevan.songs.lasthits.extra.TO_PATH");
        String accept = intent.getStringExtra("com.velvevan.songs.lasthits.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.velvevan.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is downloaded again unless the request says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.velvevan.songs.lasthits.extra.OVERWRITE", true);

        // A missing uri or path is reported as ERROR, and FROM_URI may then be null.
        if (sourceUri == null || toPath == null) {
            // error - invalid parameters
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadedFile = downloadFile(sourceUri, toPath, accept, unacceptableMimeTypes, overwrite, intent);
            // Checked after downloadFile returns, so a download that finished but was cancelled
            // meanwhile is reported as cancelled; a null result without a cancel means an
            // IOException already sent ERROR.
            if (cancelled) {
                // send broadcast event that we were cancelled, unless a cancel request did
                if (sourceUri != null) {
                    sendCancelled(sourceUri, intent);
                }
            } else if (downloadedFile != null) {
                // send broadcast event that file was downloaded
                sendDownloaded(sourceUri, downloadedFile.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Progress listener for one download: it keeps the total size, sends a PROGRESS broadcast per
     * callback until flagged, and hands the cancel flag back to the downloader.
     */
    private final class DownloadProgressTracker implements Downloader.ProgressListener {
        private long totalBytes;
        private String sourceUri;
        private Intent requestIntent;
        boolean cancelled;

        DownloadProgressTracker(String sourceUri, Intent requestIntent) {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, never below 2 MiB: a 100 MiB file gives 5 MiB, a 10 MiB
            // file gives 2 MiB because its 5% is 512 KiB, and a total still at 0 gives 2 MiB.
            return Math.max((int)(this.totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long bytesTransferred) {
            if (!cancelled) {
                FileDownloader.this.sendProgress(this.sourceUri, bytesTransferred, this.totalBytes, this.requestIntent);
            }
            // Returned on every call, so the downloader learns of a cancel set since the previous
            // callback.
            return cancelled;
        }
    }

    private void sendDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.velvevan.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.velvevan.songs.lasthits.extra.FROM_URI", fromUri);
        intent.putExtra("com.velvevan.songs.lasthits.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.velvevan.songs.lasthits.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.velvevan.songs.lasthits.extra.FROM_URI", fromUri);
        intent.putExtra("com.velvevan.songs.lasthits.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.velvevan.songs.lasthits.extra.TOTAL_BYTES", totalBytes);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a download
        // the worker is still running.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.velvevan.songs.lasthits.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.velvevan.songs.lasthits.extra.FROM_URI");
                long newTimestamp = intent.getLongExtra("com.velvevan.songs.lasthits.extra.TIMESTAMP", 0);
                // A cancel matches when either timestamp is 0 or the cancel is not older than the
                // running download: with a download at 1000, a cancel at 900 is ignored while one
                // at 1000 or 0 applies.
                boolean matched = (newTimestamp ==0 || timestamp == 0 || newTimestamp >= timestamp);

                // An empty uri never matches, while a null uri cancels whether or not anything is
                // running.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(sourceUri) && matched)) {
                    // cancel when no uri is given, or when the uri matches the current download
                    cancelled = true;
                    if (progressTracker != null) {
                        progressTracker.cancelled = true;
                    }
                    sendCancelled(sourceUri, intent);
                    // Announced here, so the worker does not announce it again.
                    sourceUri = null;
                    // stopSelf leads to onDestroy, which sets both flags again.
                    stopSelf();
                }
            }
        }

        // Cancel intents are passed on too, so they are counted like any other start, and
        // onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }
}
