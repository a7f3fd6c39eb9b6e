/*
 * Exercises SetRingtoneService three ways: from the screen's context menu with an asset track,
 * directly with an asset that does not exist, and with a remote track from a local socket that
 * stops halfway. Outcomes are read from the system setting, from the MediaStore through the
 * content resolver, and from the service's newest broadcast, found by lastResult. setUp grants
 * WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE before each test, so the service runs with both
 * permissions.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Notification sound set from the screen's context menu, a track that cannot be copied, one cut off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.ServiceHost.class)
public class SetRingtoneServiceTest {
    private Application app;

    @Before
    public void setUp() {
        HostSupport.install();
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void notificationSoundFromTheScreenIsCopiedAddedAndSet() throws Exception {
        HostSupport.tapRow(HostSupport.launch(), 0);
        Activity screen = HostSupport.top();
        // A menu item with group 2, id 1 and the notification-sound title goes straight to
        // onContextItemSelected, as if it were chosen from the first screen's context menu.
        screen.onContextItemSelected(new MenuBuilder(screen).add(2, 1, 0, R.string.audio_context_menu_notification_sound));
        HostSupport.settle();

        // The setting holds a content URI string; reading that URI and comparing its bytes with
        // the asset proves the whole file was copied.
        String sound = Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        Uri uri = Uri.parse(sound);
        assertArrayEquals(TrackInfoTest.asset("Audio305431/playlist_788346_504518_305431/001_al_fatihah_2.ogg"),
                readAll(app.getContentResolver().openInputStream(uri)));
        Cursor entry = app.getContentResolver().query(uri, null, null, null, null);
        assertTrue(entry.moveToFirst());
        // RELATIVE_PATH holds a directory with slashes, such as "Notifications/", so slashes are
        // stripped before comparing it with DIRECTORY_NOTIFICATIONS.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS,
                entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).replace("/", ""));
        assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
        entry.close();
        assertEquals(SetRingtoneService.RINGTONE_SET, lastResult().getAction());
    }

    @Test
    public void trackThatCannotBeCopiedGivesErrorAndLeavesTheSetting() {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                new AudioItem("missing.ogg", "Missing", "", AudioItem.AudioItemSource.ASSET));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio305431/playlist_788346_504518_305431");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // onHandleIntent is called directly, so the work finishes before the next line runs.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        Intent result = lastResult();
        assertEquals(SetRingtoneService.ERROR, result.getAction());
        // The error broadcast carries the requested type back; -1 appears only if the extra is
        // missing.
        assertEquals(RingtoneManager.TYPE_ALARM, result.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        // The alarm setting stays null, so nothing was written after the failure.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void downloadBrokenOffMidwayLeavesNoEntryInTheMediaStore() throws Exception {
        // The server sends the headers and a first chunk of the track, then drops the connection.
        byte[] track = TrackInfoTest.asset("Audio305431/playlist_788346_504518_305431/001_al_fatihah_2.ogg");
        // Port 0 lets the system pick a free loopback port; a backlog of 1 is enough for the
        // service's single connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // A one-element array, because the lambda can capture only effectively final locals; it
        // becomes true only after half the track has been flushed.
        boolean[] halfSent = {false};
        Thread serving = new Thread(() -> {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                // Reads lines until the blank one that ends the request headers; nothing else of
                // the request is used.
                for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                    // the request's headers
                }
                OutputStream out = socket.getOutputStream();
                // The chunk header announces the whole track as one chunk, but only half is
                // written before try-with-resources closes the socket. For a 1000-byte track the
                // header says "3e8" and 500 bytes arrive, so the reader hits the end of the stream
                // early.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/ogg\r\nTransfer-Encoding: chunked\r\n\r\n"
                        + Integer.toHexString(track.length) + "\r\n").getBytes("US-ASCII"));
                out.write(track, 0, track.length / 2);
                out.flush();
                halfSent[0] = true;
            } catch (IOException e) {
                // halfSent stays false
            }
        });
        serving.start();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("http://127.0.0.1:" + server.getLocalPort()
                + "/001_al_fatihah_2.ogg", "Al-Fatihah part 2", "", AudioItem.AudioItemSource.REMOTE));
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The finally block waits up to 5 s for the server thread and closes the socket even if
        // the service throws.
        try {
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        } finally {
            serving.join(5000);
            server.close();
        }

        // halfSent shows the error came from the cut-off body and not from a server that failed
        // before sending.
        assertTrue(halfSent[0]);
        assertEquals(SetRingtoneService.ERROR, lastResult().getAction());
        Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // An empty audio table shows that a partial download leaves no MediaStore entry.
        assertEquals(0, entries.getCount());
        entries.close();
    }

    /**
     * Copies the stream in 8 KB blocks until read returns -1, then closes it.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Scans broadcasts newest first and returns the first whose action starts with the service's
     * class name, skipping broadcasts from other senders; throws AssertionError if there is none.
     */
    private Intent lastResult() {
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().startsWith(SetRingtoneService.class.getName())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no result broadcast");
    }
}
