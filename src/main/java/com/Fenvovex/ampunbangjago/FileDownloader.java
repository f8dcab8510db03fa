/*
 * A broadcast names its stage by suffix: DOWNLOADING once, then PROGRESS per chunk with byte
 * counts, then DOWNLOADED, CANCELLED or ERROR with a message. Cancel times are written on the main
 * thread and read on the worker between chunks, so a cancel takes effect during a download rather
 * than waiting behind it in the queue. The file appears at TO_PATH only when a finished temporary
 * file is renamed. A cancel or failure after writing has begun deletes the temporary file.
 */
package com.Fenvovex.ampunbangjago;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService, so downloads run one at a time on a worker thread. An intent without action
 * downloads FROM_URI to TO_PATH through a temporary file beside it. CANCEL is caught in
 * onStartCommand on the main thread: it stops the running download of its URI and skips the queued
 * ones requested before its TIMESTAMP. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "com.Fenvovex.ampunbangjago.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String ACTION_CANCEL = "com.Fenvovex.ampunbangjago.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.Fenvovex.ampunbangjago.FileDownloader.broadcast.";

    // The time of the last cancel of each URI
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is recorded before super queues the intent, so it takes effect while the worker
        // is still busy with the download it targets.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued, and onHandleIntent ignores it because it has an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getAction() == null) {
            download(intent);
        }
        // CANCEL is handled in onStartCommand
    }

    // True when a cancel for the request's URI came at or after the request
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // For example, a request stamped 1000 is cancelled by a cancel stamped 1000 or later, but
        // not by one stamped 999. A request with no TIMESTAMP counts as 0, so any cancel of its
        // URI stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void download(Intent request) {
        // Checked before any network work, so a cancelled request costs only one broadcast.
        if (isCancelled(request)) {
            broadcast("CANCELLED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        // Bytes go to the .part file, so TO_PATH never holds a partial download.
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200–299 is an error. For example, 204 passes and 404 fails.
            if (code / 100 != 2) {
                broadcastError(request, getString(R.string.download_http_error, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(request, getString(R.string.download_refused_type, type));
                return;
            }
            // getContentLength returns -1 when the length is unknown, and that -1 is what PROGRESS
            // reports as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // The check runs once per 16 KiB chunk, so a cancel stops the copy within one
                    // chunk. The partial file is deleted below.
                    if (isCancelled(request))
                        break;
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress goes on a copy of the request, so the request's own extras stay as
                    // they were for the final broadcast.
                    broadcast("PROGRESS", new Intent(request).putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again so that a cancel arriving after the last chunk still counts and the
            // file is not renamed into place.
            if (isCancelled(request)) {
                temp.delete();
                broadcast("CANCELLED", request);
            } else if (temp.renameTo(target)) {
                broadcast("DOWNLOADED", request);
            } else {
                temp.delete();
                broadcastError(request, getString(R.string.download_not_moved, target.getPath()));
            }
        } catch (IOException e) {
            // Any I/O failure, including one from the stream closes, deletes the partial file.
            temp.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(String name, Intent extras) {
        AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + name, extras);
    }

    private void broadcastError(Intent request, String message) {
        // The message goes on a copy of the request, so every ERROR carries the request's extras
        // plus ERROR_MESSAGE.
        broadcast("ERROR", new Intent(request).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }
}
