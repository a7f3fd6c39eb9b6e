/*
 * Covers the track-info lookups: the screen's info dialog for an asset track, RemoteTrackInfoTask
 * reading tags from a file fetched over HTTP, and StreamTrackInfoTask parsing a comma-separated
 * status page. setUp starts a JDK HttpServer on a free loopback port that serves the asset at
 * /track.ogg and a status line at /7.html, and tearDown stops it. finish waits for each AsyncTask
 * and then settles, so main-thread results reach the listeners before any assertion.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Track info: asset tags through the screen, remote tags and stream status from a local server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.ServiceHost.class)
public class TrackInfoTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        HostSupport.install();
        final byte[] track = asset("Audio305431/playlist_788346_504518_305431/001_al_fatihah_2.ogg");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is chosen by path, and any other path gets null. The /7.html branch also
            // requires the request's local port to equal the server's own port.
            byte[] body = path.equals("/track.ogg") ? track
                    : path.equals("/7.html") && exchange.getLocalAddress().getPort() == server.getAddress().getPort()
                    ? "<html><body>5,1,10,100,4,128,Morning Recitation</body></html>".getBytes("UTF-8") : null;
            // In HttpServer, a length of -1 means no body, which gives a bodiless 404; otherwise
            // the length becomes Content-Length.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server without waiting for open exchanges, so every test gets a fresh
        // server and port.
        server.stop(0);
    }

    @Test
    public void trackInfoOnTheScreenShowsTheAssetTags() {
        HostSupport.tapRow(HostSupport.launch(), 0);
        Activity screen = HostSupport.top();
        // A menu item with group 6, id 0 and the track-info title is passed straight to
        // onContextItemSelected for the first screen.
        screen.onContextItemSelected(new MenuBuilder(screen).add(6, 0, 0, R.string.audio_context_menu_track_info));
        HostSupport.settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Al-Fatihah part 1", text(dialog, R.id.title_text));
        assertEquals("Placeholder Reciter", text(dialog, R.id.artist_text));
        assertEquals("Al-Fatihah (placeholder)", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
    }

    @Test
    public void remoteLookupReadsTheTagsOfTheServedFile() throws Exception {
        final List<TrackInfo> result = new ArrayList<>();
        // result::add is the listener; the served file's tags must match those in the asset.
        finish(new RemoteTrackInfoTask(result::add).execute(base + "/track.ogg"));
        assertEquals("Al-Fatihah part 2", result.get(0).title);
        assertEquals("Placeholder Reciter", result.get(0).artist);
    }

    @Test
    public void failedRemoteLookupReportsNoInfo() throws Exception {
        final List<TrackInfo> result = new ArrayList<>();
        finish(new RemoteTrackInfoTask(result::add).execute(base + "/missing.ogg"));
        // A 404 still calls the listener exactly once, with null.
        assertEquals(1, result.size());
        assertNull(result.get(0));
    }

    @Test
    public void streamLookupReadsTheServersStatusPage() throws Exception {
        Recorder recorder = new Recorder();
        finish(new StreamTrackInfoTask(recorder).execute(base + "/stream"));
        TrackMetadata metadata = recorder.results.get(0);
        assertEquals("Morning Recitation", metadata.getSongTitle());
        assertEquals(1, metadata.status);
        assertEquals(5, metadata.currentListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(10, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
    }

    @Test
    public void streamPageWithoutStatusIsAnErrorThenEmptyMetadata() throws Exception {
        // The handler is replaced, so every path now returns HTML that has no status line.
        server.removeContext("/");
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>Not a stream server</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        Recorder recorder = new Recorder();
        finish(new StreamTrackInfoTask(recorder).execute(base + "/stream"));
        // The listener gets both onError, with ERROR_NO_MATCH and the raw HTML, and onResult with
        // the shared TrackMetadata.empty() instance, which assertSame checks.
        assertEquals(StreamTrackInfoTask.ERROR_NO_MATCH, recorder.errorCode);
        assertEquals("<html><body>Not a stream server</body></html>", recorder.errorHtml);
        assertSame(TrackMetadata.empty(), recorder.results.get(0));
    }

    /**
     * Keeps every result in order but only the most recent error.
     */
    private static class Recorder implements RemoteTrackInfoTask.Listener {
        final List<TrackMetadata> results = new ArrayList<>();
        String errorHtml;
        int errorCode;

        @Override
        public void onResult(TrackMetadata trackMetadata) {
            results.add(trackMetadata);
        }

        @Override
        public void onError(String html, int code) {
            errorHtml = html;
            errorCode = code;
        }
    }

    /** Waits for the lookup's background part, then runs its result on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get throws TimeoutException if the background part runs past 10 s; the result callback
        // still waits on the main looper, which settle then runs.
        task.get(10, TimeUnit.SECONDS);
        HostSupport.settle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Reads a whole asset into memory in 8 KB blocks; SetRingtoneServiceTest uses it to compare
     * copied and downloaded bytes.
     */
    static byte[] asset(String path) throws IOException {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
