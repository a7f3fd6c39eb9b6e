/*
 * Checks Playlist navigation under each repeat mode and with shuffle, then the
 * Audio305431_PlaylistManager intent service that saves the current playlist to a file and loads
 * it back. playlist() builds test lists through PlaylistExpander, and run() sends one action to
 * the manager and returns the last broadcast it produced. The manager's current playlist is static
 * state set and read through setCurrentPlaylist and getCurrentPlaylist, so the tests set it before
 * SAVE and clear it before LOAD.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Prefix for action and extra names: actions add "Audio305431.PlaylistManager." while extras
     * add only "PlaylistManager.extra.".
     */
    private static final String P = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.";
    private static final String FILE = "Audio305431_playlist.json";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds count remote tracks titled "Track i"; for count 2 the files are ".../0.mp3" and
     * ".../1.mp3". The modes are set on the expander before expand and build, so the built list
     * carries them, and the save test reads repeatMode back after loading.
     */
    static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle, int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "https://tracks.test/" + i + ".mp3";
            titles[i] = "Track " + i;
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio305431/list", null);
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.expand(files, titles, new String[0], new String[]{"remote"}).build();
    }

    @Test
    public void nextStopsAtEndUnlessRepeatingAll() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 2);
        off.setCurrentIndex(1);
        // With OFF, next from the last index returns -1 for both reasons, and the index stays at
        // 1.
        assertEquals(-1, off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(-1, off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, off.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL, 2);
        all.setCurrentIndex(1);
        // ALL_TRACKS wraps forward from 1 to 0, and previous wraps backward as well, giving 1, 0,
        // 1 on two tracks.
        assertEquals(0, all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, all.previous());
        assertEquals(0, all.previous());
        assertEquals(1, all.previous());
    }

    @Test
    public void repeatOneRepeatsOnlyWhenTheTrackEnds() {
        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL, 3);
        one.setCurrentIndex(1);
        // ONE_TRACK returns the same index only for TRACK_ENDED; a MANUAL advance still moves on
        // from 1 to 2.
        assertEquals(1, one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrent() {
        Playlist list = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE, 6);
        list.setCurrentIndex(4);
        // Shuffle runs after the current index is set to 4, and the current track is counted as
        // already played before the loop.
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        int index;
        // The loop stops at -1 because OFF never wraps; Set.add returns false on a repeat, so any
        // duplicate fails, and six distinct indexes mean every track played once.
        while ((index = list.next(Playlist.AdvanceReason.TRACK_ENDED)) != -1) {
            assertTrue(played.add(index));
        }
        assertEquals(6, played.size());
        // After shuffling, getItem(1) must still be "Track 1", so getItem keeps using the original
        // positions.
        assertEquals("Track 1", list.getItem(1).title);
    }

    /**
     * handleIntent runs synchronously; the last recorded broadcast is returned, so get(size - 1)
     * throws if the manager sent none.
     */
    private Intent run(String action, Intent intent) {
        intent.setAction(P + "Audio305431.PlaylistManager.action." + action);
        Robolectric.buildIntentService(Audio305431_PlaylistManager.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * A max age of 86400000 ms is one day.
     */
    private Intent load(long maxAge) {
        Intent intent = new Intent();
        intent.putExtra(P + "PlaylistManager.extra.FILENAME", FILE);
        intent.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return run("LOAD", intent);
    }

    @Test
    public void managerSavesAndLoadsThePlaylist() {
        Playlist saved = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE, 4);
        saved.setCurrentIndex(2);
        Audio305431_PlaylistManager.setCurrentPlaylist(saved);
        Intent save = new Intent();
        save.putExtra(P + "PlaylistManager.extra.FILENAME", FILE);
        assertEquals(P + "Audio305431.PlaylistManager.broadcast.PLAYLIST_SAVED", run("SAVE", save).getAction());
        // Clearing the static playlist means the one found after LOAD can only come from the file.
        Audio305431_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(P + "Audio305431.PlaylistManager.broadcast.PLAYLIST_LOADED", load(86400000L).getAction());
        Playlist loaded = Audio305431_PlaylistManager.getCurrentPlaylist();
        assertNotNull(loaded);
        // A new object with the same items, the same shuffled order, index 2 and the repeat mode
        // is expected.
        assertNotSame(saved, loaded);
        assertTrue(loaded.isSameAs(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void missingFileIsReportedNotFound() {
        // This test saves nothing before loading, so the file is absent.
        Intent result = load(86400000L);
        assertEquals(P + "Audio305431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        Audio305431_PlaylistManager.setCurrentPlaylist(playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 1));
        Intent save = new Intent();
        save.putExtra(P + "PlaylistManager.extra.FILENAME", FILE);
        run("SAVE", save);
        File file = app.getFileStreamPath(FILE);
        // Backdates the file by two days, twice the one-day max age, so it counts as STALE;
        // assertTrue fails if the file system ignores the new time.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        Intent result = load(86400000L);
        assertEquals(P + "Audio305431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("STALE", result.getStringExtra(P + "PlaylistManager.extra.STATUS"));
        // A max age of 0 turns the age check off.
        assertEquals(P + "Audio305431.PlaylistManager.broadcast.PLAYLIST_LOADED", load(0).getAction());
    }
}
