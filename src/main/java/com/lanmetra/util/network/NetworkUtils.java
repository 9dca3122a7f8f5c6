/*
 * Keeps a process-wide first-in, first-out queue of file downloads and runs them one at a time on
 * a single background thread, streaming each body straight to its target file. enqueueDownload
 * appends a Download and calls startNext, which pops entries until a listener accepts one and
 * hands it to the executor. When the transfer ends, a Runnable posted to the main thread clears
 * activeDownload through finish, deletes any partial file, reports the outcome and calls startNext
 * again. queue and activeDownload are touched only inside methods synchronized on the class. A
 * cancel sets a volatile flag and aborts the OkHttp call.
 */
package com.lanmetra.util.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.HttpUtils;
import com.lanmetra.util.Logger;
import com.lanmetra.util.UrlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The file download queue and other network helpers. Downloads run one at a time, in the order
 * they were queued, and write straight to their file. All listener callbacks run on the main
 * thread. URLs are matched in their normalized form (UrlHelper.normalize), but each callback gets
 * back the URL exactly as it was queued.
 */
public class NetworkUtils {
    private static final String TAG = "NetworkUtils";
    /**
     * Progress is reported at most this often, in ms.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Receives the events of a queued download.
     */
    public interface DownloadListener {
        /**
         * The download was cancelled through cancelDownload. A partial file has been deleted.
         */
        void onDownloadCancelled(String url, String filePath, Object tag);

        /**
         * The whole body is in the file. data is null, since the bytes are in the file.
         */
        void onDownloadComplete(byte[] data, String url, String filePath, Object tag);

        /**
         * The download failed on the network, with an error status or writing the file. A partial
         * file has been deleted.
         */
        void onDownloadFailed(String url, String filePath, Object tag);

        /**
         * @param bytesComplete The bytes written so far.
         * @param totalBytes    The size of the body, or -1 when the server does not say.
         * @param timeRemaining The estimated time left in ms, or -1 when it can't be estimated.
         */
        void onProgressChanged(String url, Object tag, long bytesComplete, long totalBytes, long timeRemaining);

        /**
         * Called when the download reaches the front of the queue, before any byte is fetched.
         *
         * @return False to skip the download; it then gets no further callbacks.
         */
        boolean shouldBeginDownload(String url, String filePath, Object tag);
    }

    /**
     * Downloads waiting their turn, oldest first. The running one has already been removed from
     * here and is held in activeDownload.
     */
    private static final LinkedList<Download> queue = new LinkedList<>();
    /**
     * Set while a Download is on the executor or waiting for its result Runnable on the main
     * thread. startNext starts nothing while it is set.
     */
    private static Download activeDownload = null;
    private static final Set<String> handledUrls = new HashSet<>();
    /**
     * Transfers block on call.execute, so they run on this worker thread rather than the main
     * thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Queues a download of url into filePath. A URL that is already queued or downloading is not
     * queued again.
     *
     * @param tag Passed back to every callback.
     */
    public static synchronized void enqueueDownload(String url, Object tag, DownloadListener listener, String filePath) {
        // Compares normalized forms, so two spellings that UrlHelper.normalize maps to the same
        // string count as one download. The second call is dropped along with its listener and
        // tag.
        if (find(url) != null) {
            return;
        }

        queue.add(new Download(url, tag, listener, filePath));
        // Starts the download right away only when nothing is running and it is the first entry
        // whose listener accepts.
        startNext();
    }

    /**
     * Checks for a download of url, queued or running, and cancels it: a running transfer stops
     * and deletes its partial file. Either way its listener then gets onDownloadCancelled on the
     * main thread.
     *
     * @return True when there was such a download.
     */
    public static synchronized boolean cancelDownload(String url) {
        final Download download = find(url);
        if (download == null) {
            return false;
        }

        // A running download cannot simply be removed. Its own result step reports
        // onDownloadCancelled once the worker notices the flag or the aborted call.
        if (download == activeDownload) {
            download.cancel();
        } else {
            // Removed under the lock before the post, so startNext can never begin it afterwards.
            queue.remove(download);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    download.listener.onDownloadCancelled(download.url, download.filePath, download.tag);
                }
            });
        }

        return true;
    }

    /**
     * @return True when a download of url is waiting in the queue or running.
     */
    public static synchronized boolean isDownloadQueued(String url) {
        return find(url) != null;
    }

    /**
     * The file a URL downloads to: a name made from the URL's hash and extension, in the
     * directory dirName of the app's files directory. The same URL always gives the same path.
     */
    public static String getDownloadFilePath(String dirName, String url) {
        // The directory is not created here. transfer makes it with mkdirs before writing.
        File directory = new File(TheChurchApp.getAppContext().getFilesDir(), dirName);
        String extension = HttpUtils.getExtension(Uri.parse(url));
        // SHA-1 of the normalized URL gives a 40-character hex name, so URLs that normalize alike
        // share a file. If getExtension returns mp3 the name ends in '.mp3'; if it returns null
        // the name has no dot.
        String fileName = hash(normalize(url)) + (extension != null ? "." + extension : "");
        return new File(directory, fileName).getAbsolutePath();
    }

    /**
     * @return True when downloads can start now, i.e. a network is connected.
     */
    public static boolean canDownload() {
        return UrlHelper.isNetworkAvailable();
    }

    /**
     * Records that a URL opened by the app has been handled, so it is not handled again.
     */
    public static synchronized void markUrlHandled(String url) {
        // Stored normalized, the same form that download lookups use.
        handledUrls.add(normalize(url));
    }

    private static String normalize(String url) {
        return UrlHelper.normalize(Uri.parse(url)).toString();
    }

    /**
     * Not synchronized itself; every caller holds the class lock, which keeps queue and
     * activeDownload stable during the scan. A null url matches nothing.
     */
    private static Download find(String url) {
        if (url == null) {
            return null;
        }

        String key = normalize(url);
        // The running download is checked separately because it is no longer in queue.
        if (activeDownload != null && activeDownload.key.equals(key)) {
            return activeDownload;
        }

        Iterator<Download> it = queue.iterator();
        while (it.hasNext()) {
            Download download = it.next();
            if (download.key.equals(key)) {
                return download;
            }
        }

        return null;
    }

    /**
     * Starts the first queued download its listener accepts, unless one is running.
     */
    private static synchronized void startNext() {
        // Loops so that a refused entry is dropped and the next one is asked. For example, if A is
        // refused and B accepted, A gets no further callbacks and B starts.
        while (activeDownload == null && !queue.isEmpty()) {
            Download download = queue.removeFirst();
            // Called while the class lock is held, so no other thread can enqueue or cancel until
            // the listener returns.
            if (download.listener.shouldBeginDownload(download.url, download.filePath, download.tag)) {
                activeDownload = download;
                executor.execute(download);
            }
        }
    }

    private static synchronized void finish(Download download) {
        // Clears the slot only if it still holds this download, so it never frees a slot taken by
        // a later one.
        if (activeDownload == download) {
            activeDownload = null;
        }
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Formatting a Byte with %x treats it as unsigned, so -1 becomes 'ff' and 10
                // becomes '0a'. Locale.US keeps the digits ASCII.
                builder.append(String.format(Locale.US, "%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is a required MessageDigest algorithm on Java platforms, so this path is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static final class Download implements Runnable {
        /**
         * Transfer outcomes handed from the worker thread to the main-thread result step.
         */
        private static final int COMPLETE = 0;
        private static final int FAILED = 1;
        private static final int CANCELLED = 2;

        final String url;
        /**
         * The normalized url, computed once so that lookups compare plain strings.
         */
        final String key;
        final Object tag;
        final DownloadListener listener;
        final String filePath;
        /**
         * Both fields are volatile because cancel runs on another thread while transfer reads them
         * on the worker thread.
         */
        private volatile boolean cancelled = false;
        private volatile Call call;

        Download(String url, Object tag, DownloadListener listener, String filePath) {
            this.url = url;
            this.key = normalize(url);
            this.tag = tag;
            this.listener = listener;
            this.filePath = filePath;
        }

        void cancel() {
            cancelled = true;
            // Read once into a local so the null check and the cancel use the same Call. Null
            // means transfer has not created the call yet and will see the flag instead.
            Call current = call;
            if (current != null) {
                current.cancel();
            }
        }

        @Override
        public void run() {
            final File file = new File(filePath);
            int result;

            try {
                // An IOException here also covers a call aborted by cancel. The result step still
                // reports it as cancelled because it checks the flag first.
                result = transfer(file);
            } catch (IOException e) {
                Logger.log(TAG, "Download failed: " + url + " (" + e + ")");
                result = FAILED;
            }

            final int transferResult = result;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Decided here, on the main thread, so a cancel that arrives after the last
                    // byte still counts.
                    int outcome = cancelled ? CANCELLED : transferResult;
                    // Clears the active slot before the listener runs, so a callback that
                    // re-enqueues the same URL is accepted instead of matching this finished
                    // download.
                    NetworkUtils.finish(Download.this);
                    if (outcome != COMPLETE) {
                        // Deletes the partial or unwritten file on every outcome except success.
                        // delete just returns false when no file was made, for example after an
                        // error status.
                        file.delete();
                    }

                    switch (outcome) {
                        case COMPLETE:
                            listener.onDownloadComplete(null, url, filePath, tag);
                            break;
                        case CANCELLED:
                            listener.onDownloadCancelled(url, filePath, tag);
                            break;
                        default:
                            listener.onDownloadFailed(url, filePath, tag);
                            break;
                    }
                    // Starts the head of the queue. If the callback already enqueued something,
                    // that enqueue may have started a download, and this call then does nothing.
                    NetworkUtils.startNext();
                }
            });
        }

        private int transfer(File file) throws IOException {
            // call is published before the flag is checked, and cancel sets the flag before
            // reading call. So a concurrent cancel is either seen here or aborts this call.
            call = client.newCall(new Request.Builder().url(url).build());
            if (cancelled) {
                return CANCELLED;
            }

            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                // Error statuses return before any file or directory is created.
                if (!response.isSuccessful()) {
                    Logger.log(TAG, "Download failed: " + url + " (HTTP " + response.code() + ")");
                    return FAILED;
                }

                File directory = file.getParentFile();
                if (directory != null) {
                    directory.mkdirs();
                }

                // -1 when the server sends no length. It is passed on as totalBytes and makes the
                // time estimate -1.
                long total = body.contentLength();
                long done = 0;
                long start = SystemClock.elapsedRealtime();
                // Starts at 0 on the boot clock, so the first chunk read is reported at once.
                long lastReport = 0;
                byte[] buffer = new byte[8192];

                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read and before the write, so a cancel stops within
                        // one 8192-byte buffer. Returning closes both streams, and run then
                        // deletes the file.
                        if (cancelled) {
                            return CANCELLED;
                        }

                        out.write(buffer, 0, count);
                        done += count;

                        long now = SystemClock.elapsedRealtime();
                        // Throttles updates. For example, a fast link that fills many buffers
                        // within 500 ms gets one report, not one per buffer.
                        if (now - lastReport >= PROGRESS_INTERVAL) {
                            lastReport = now;
                            reportProgress(done, total, now - start);
                        }
                    }
                }

                // Catches a cancel that arrived while the last buffer was being written.
                if (cancelled) {
                    return CANCELLED;
                }

                // When the length was unknown, done stands in for total so the last report reads
                // as full. For example, 3000 bytes of unknown size report 3000 of 3000 with 0 ms
                // left.
                reportProgress(done, total >= 0 ? total : done, SystemClock.elapsedRealtime() - start);
                return COMPLETE;
            }
        }

        /**
         * The time left is the bytes still to come at the average rate so far, e.g. 1 MB of 4 MB
         * in 2 s gives 6000 ms.
         */
        private void reportProgress(final long done, final long total, long elapsed) {
            // A zero or unknown total, or no bytes done yet, gives -1 instead of dividing by zero.
            final long timeRemaining = (total > 0 && done > 0) ? (long) ((total - done) * ((double) elapsed / done)) : -1;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgressChanged(url, tag, done, total, timeRemaining);
                }
            });
        }
    }
}
