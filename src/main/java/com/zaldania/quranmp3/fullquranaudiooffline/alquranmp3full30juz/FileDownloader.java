/*
 * Downloads one URI to one file path per queued intent, on the IntentService's single worker
 * thread, and reports each outcome by broadcast. onStartCommand runs ahead of the queue and
 * records cancels in a synchronized set, so the copy loop of a running download can see a cancel
 * while it runs. onHandleIntent checks for overwrite, opens an HTTP connection with an optional
 * Accept header, and rejects non-2xx codes and listed content types. It copies the body into a
 * .part file and then renames it onto the target. A cancel intent reaches onHandleIntent only
 * after the earlier requests and then clears its URI from the set.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request after another. It broadcasts DOWNLOADING when the
 * transfer starts, then DOWNLOADED (with AUTOPLAY), CANCELLED or ERROR (with ERROR_MESSAGE); all
 * carry FROM_URI and TO_PATH. The file is written next to TO_PATH and renamed when complete.
 * The CANCEL action stops the transfer of FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {
    /**
     * The prefix ends in a dot, so the names below read like "...FileDownloader.action.CANCEL".
     */
    private static final String PREFIX = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** URIs whose cancel arrived; a cancel is taken in onStartCommand, ahead of the queue. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        // Names the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the worker handles the queue, so a cancel takes effect while an earlier
        // request is still copying.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null) {
                // A cancel without FROM_URI records nothing but is still queued.
                cancelled.add(from);
            }
            // Queued like any request so the service stops only after the queue drains.
            return super.onStartCommand(intent, flags, startId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The requests queued before this cancel are done: a later one for the URI is kept.
            cancelled.remove(intent.getStringExtra(EXTRA_FROM_URI));
            return;
        }
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        // A request missing either extra is dropped with no broadcast.
        if (from == null || to == null) {
            return;
        }
        File target = new File(to);
        // Without OVERWRITE, an existing target counts as downloaded at once, and no DOWNLOADING
        // broadcast is sent first.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast(BROADCAST_DOWNLOADED, intent, null);
            return;
        }
        // Example: "/cache/a.mp3" is written as "/cache/a.mp3.part", so a partial file never sits
        // at the target path.
        File part = new File(to + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                // Integer division keeps 200 through 299: 206 passes, while 304 and 404 fail.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + from);
                }
                // A server answering with a page (text/html) instead of the audio is an error.
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (type != null && unacceptable != null) {
                    for (String mime : unacceptable) {
                        // Matches by prefix on the lower-cased type, so "text/html; charset=utf-8"
                        // matches the entry "text/html"; entries must be lower case to match.
                        if (type.toLowerCase().startsWith(mime)) {
                            throw new IOException("Unacceptable content type " + type + " for " + from);
                        }
                    }
                }
                // Sent only after the status and type checks pass.
                broadcast(BROADCAST_DOWNLOADING, intent, null);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // remove both tests and consumes the cancel, so one cancel stops one
                        // transfer; the check runs once per read of up to 16384 bytes.
                        if (cancelled.remove(from)) {
                            // Closed before the delete; the finally closes it again, which
                            // FileOutputStream allows.
                            out.close();
                            part.delete();
                            broadcast(BROADCAST_CANCELLED, intent, null);
                            // The return still runs both finally blocks, closing the input and
                            // disconnecting.
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // A failed rename becomes an ERROR, and the catch below deletes the .part file.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + to);
            }
            broadcast(BROADCAST_DOWNLOADED, intent, null);
        } catch (IOException e) {
            // Every failure ends up here, including the MalformedURLException from new URL, which
            // is an IOException.
            part.delete();
            broadcast(BROADCAST_ERROR, intent, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        result.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        // Echoes the request's AUTOPLAY flag, false when absent, and only on DOWNLOADED.
        if (BROADCAST_DOWNLOADED.equals(action)) {
            result.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        }
        if (errorMessage != null) {
            result.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(result);
    }
}
