package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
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

    private Activity open() {
        HostSupport.install();
        HostSupport.tapRow(HostSupport.launch(), row);
        Activity screen = HostSupport.top();
        assertSame(MainActivity.SCREENS[row], screen.getClass());
        return screen;
    }

    @Test
    public void tappedTrackPlaysAndMovesOn() {
        Activity screen = open();
        HostSupport.tapRow(screen, 1);
        AudioService service = HostSupport.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        HostSupport.advance(1000);
        assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        screen.findViewById(R.id.next).performClick();
        HostSupport.settle();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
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
