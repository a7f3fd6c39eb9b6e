package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, "/7.html" on the stream's host and
 * port. The page body holds one line of seven comma-separated fields: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and the song title.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    /** The page was read but holds no status line. */
    static final int ERROR_NO_MATCH = -1;
    /** The page could not be read. */
    static final int ERROR_DOWNLOAD = -2;
    /** The status line holds a field that is not a number. */
    static final int ERROR_BAD_NUMBER = -3;

    private final RemoteTrackInfoTask.Listener listener;
    private String errorHtml;
    private int errorCode;

    public StreamTrackInfoTask(RemoteTrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        String html;
        try {
            URL stream = new URL(urls[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // Stream servers serve the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        body.write(buffer, 0, n);
                    }
                    html = body.toString("UTF-8");
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_DOWNLOAD;
            return null;
        }

        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        String[] fields = start >= 0 && end > start
                ? html.substring(start + "<body>".length(), end).split(",", 7) : new String[0];
        if (fields.length < 7) {
            errorHtml = html;
            errorCode = ERROR_NO_MATCH;
            return null;
        }
        try {
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            errorHtml = html;
            errorCode = ERROR_BAD_NUMBER;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(errorHtml, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onResult(metadata);
    }
}
