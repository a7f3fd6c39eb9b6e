package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The play and track-menu jobs on every surah screen that the launcher lists. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {HostSupport.ServiceHost.class, HostSupport.ManagedDialogs.class})
public class AllScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            screens.add(new Object[] {MainActivity.SCREENS[i].getSimpleName(), i});
        }
        return screens;
    }

    private final int row;

    public AllScreensTest(String name, int row) {
        this.row = row;
    }

    /** Opens this row's screen from the launcher while another surah plays. */
    private Activity open() {
        HostSupport.install();
        HostSupport.tapRow(HostSupport.launch(), row == 0 ? 1 : row - 1);
        HostSupport.top().onBackPressed();
        HostSupport.settle();
        HostSupport.tapRow(HostSupport.top(), row);
        Activity screen = HostSupport.top();
        assertSame(MainActivity.SCREENS[row], screen.getClass());
        return screen;
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedTrackPlaysAndMovesOn() {
        Activity screen = open();
        AudioService service = HostSupport.service(AudioService.class);
        // The surah that played before gives way to this one's first track, and the screen shows it.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(0).title, shown(screen, R.id.track_title));
        HostSupport.tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The time shows steadily while the track plays.
        HostSupport.advance(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        HostSupport.advance(500);
        assertEquals("0:01", shown(screen, R.id.time_current));
        // A rotation while the track plays keeps the controls of the playing screen.
        HostSupport.rotate();
        screen = HostSupport.top();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        screen.findViewById(R.id.next).performClick();
        HostSupport.settle();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(2).title, shown(screen, R.id.track_title));
        // Reopened while its track is paused, the screen leaves that track paused and shows it.
        screen.findViewById(R.id.pause).performClick();
        HostSupport.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.onBackPressed();
        HostSupport.settle();
        HostSupport.tapRow(HostSupport.top(), row);
        screen = HostSupport.top();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(2).title, shown(screen, R.id.track_title));
        screen.findViewById(R.id.play).performClick();
        HostSupport.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // Reopened while its track plays, the screen lets that track play on.
        screen.onBackPressed();
        HostSupport.settle();
        HostSupport.tapRow(HostSupport.top(), row);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shareBeforeThePlayerConnectsNamesTheSurah() {
        HostSupport.install();
        // The player service has not connected yet, so no track is current.
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        Activity screen = Robolectric.buildActivity(MainActivity.SCREENS[row].asSubclass(Activity.class)).setup().get();
        Shadows.shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + screen.getTitle(), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() {
        Activity screen = open();
        AppRunner.contextMenu(screen, 0, "Track info");
        HostSupport.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String shown = AppRunner.describe(dialog);
        // Title and artist come from the first track's own tags.
        assertTrue(shown, shown.contains(" part 1 |") && shown.contains("| Placeholder Reciter |"));
    }
}
