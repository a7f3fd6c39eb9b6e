package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a track on a web server: the file is fetched into a temporary file and its
 * tags are read from there.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    /**
     * Receives the result of a live stream's status lookup (StreamTrackInfoTask). onError comes
     * first when the lookup failed, with the page text (null when nothing was read) and one of
     * the StreamTrackInfoTask.ERROR_* codes; onResult always follows, with
     * TrackMetadata.empty() after an error.
     */
    public interface Listener {
        void onResult(TrackMetadata trackMetadata);

        void onError(String html, int code);
    }

    private final TrackInfoListener listener;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        File temp = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    return null;
                }
                temp = File.createTempFile("trackinfo", ".tmp");
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            FileInputStream file = new FileInputStream(temp);
            try {
                return readTags(file.getFD(), 0, temp.length());
            } finally {
                file.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (temp != null) {
                temp.delete();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
