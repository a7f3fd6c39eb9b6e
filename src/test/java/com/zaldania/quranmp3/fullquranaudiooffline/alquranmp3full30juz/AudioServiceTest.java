package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.";

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track lasts 1 s and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = PlaylistTest.playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 3);
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsTheTrackAndBroadcastsToTheScreen() {
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track 1", service.getCurrentItem().title);
        assertEquals(1000, service.getDuration());
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states());
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        assertTrue(actions.contains(P + "broadcast.TRACK_CHANGED"));
        assertTrue(actions.contains(P + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
        Intent playing = shadowOf(app).getBroadcastIntents().get(actions.lastIndexOf(P + "broadcast.STATE_CHANGED"));
        assertEquals("Track 1", ((AudioItem) playing.getParcelableExtra(P + "extra.CURRENT_ITEM")).title);

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void advancesAndStopsAfterTheLastTrackWhenRepeatIsOff() {
        send(service.getPlayAction(), 1);
        playToEnd();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        playToEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void wrapsToTheFirstTrackUnderRepeatAll() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatsTheTrackUnderRepeatOneButNextMovesOn() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        playToEnd();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void unreadableTrackBroadcastsAnErrorAndStops() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://tracks.test/0.mp3"), new IOException("no route"));
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(P + "broadcast.ERROR", last.getAction());
        assertEquals("no route", last.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
