/*
 * Drives the app through HostSupport under Robolectric: it launches the launcher, reads its surah
 * list, taps a row to open a track screen, then checks that screen's rows, its up navigation back
 * to MainActivity, and TimeFormatter output.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.ServiceHost.class)
public class LauncherTest {

    @Before
    public void setUp() {
        HostSupport.install();
    }

    /**
     * Shared path into a track screen: it confirms row 0 reads "Al-Fatihah", taps it, and returns
     * whichever activity is now on top.
     */
    private Activity openFirstScreen() {
        Activity launcher = HostSupport.launch();
        ListView list = (ListView) HostSupport.findList(launcher.getWindow().getDecorView());
        assertEquals("Al-Fatihah", list.getAdapter().getItem(0));
        HostSupport.tapRow(launcher, 0);
        return HostSupport.top();
    }

    @Test
    public void launcherListsTheScreenAndTappingOpensIt() {
        assertTrue(openFirstScreen() instanceof Audio305431);
    }

    @Test
    public void launcherListsTheSurahsInOrder() {
        Adapter rows = ((ListView) HostSupport.findList(HostSupport.launch().getWindow().getDecorView())).getAdapter();
        // Positions are zero-based, so index 2 is the third surah, 98 the 99th and 113 the 114th
        // and last.
        assertEquals("Ali 'Imran", rows.getItem(2));
        assertEquals("Az-Zalzalah", rows.getItem(98));
        assertEquals("An-Nas", rows.getItem(113));
    }

    @Test
    public void screenShowsItsTracksWithTheCurrentRowMarked() {
        Activity screen = openFirstScreen();
        // Layout runs first so the RecyclerView creates its view holders; without it
        // findViewHolderForAdapterPosition could return null.
        HostSupport.layout(screen);
        RecyclerView list = (RecyclerView) HostSupport.findList(screen.getWindow().getDecorView());
        assertEquals(3, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Al-Fatihah part 2", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        // The first track starts on the first visit, so its row is the current one.
        assertEquals(View.VISIBLE, first.findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.row_indicator).getVisibility());
    }

    @Test
    public void upArrowReturnsToTheLauncher() {
        Activity screen = openFirstScreen();
        ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
        // The up arrow counts as shown only if the DISPLAY_HOME_AS_UP bit is set in the action
        // bar's option mask.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Settling lets the navigation finish before the top activity is read.
        HostSupport.settle();
        assertTrue(HostSupport.top() instanceof MainActivity);
    }

    @Test
    public void timeFormatterShowsHoursFromOneHourOn() {
        // The argument is in milliseconds: 65000 is 65 seconds, shown as 1:05, while 3725000 is
        // 3725 seconds, one hour two minutes five seconds, so an hour field appears.
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
