/*
 * Drives one playback session through the UI under Robolectric: the launcher's first row opens the
 * Audio305431 screen, a tapped row starts AudioService, and then pause, next and the stop menu
 * item are each checked against the service's state, position or playlist index. Every UI action
 * is followed by HostSupport.settle or advance before any assertion, because the assertions read
 * state that those calls let change.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The first job: launcher, the Audio305431 screen, a tapped track plays, pause, next, stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSupport.ServiceHost.class, HostSupport.ManagedDialogs.class})
public class PlaybackJobTest {

    @Before
    public void setUp() {
        // Runs before each test; the shadows named in @Config are applied by the runner, not by
        // this call.
        HostSupport.install();
    }

    @Test
    public void tappedTrackPlaysThenPausesMovesOnAndStops() {
        HostSupport.tapRow(HostSupport.launch(), 0);
        Activity screen = HostSupport.top();
        assertTrue(screen instanceof Audio305431);

        HostSupport.tapRow(screen, 1);
        AudioService service = HostSupport.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // After 1000 ms the index must still be 1, the tapped row, and the current-time label must
        // read "0:01".
        HostSupport.advance(1000);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        HostSupport.settle();
        // The position is captured only after settle, so the later comparison shows that another
        // 1000 ms of time leaves a paused track where it stopped.
        int pausedAt = service.getPosition();
        HostSupport.advance(1000);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(pausedAt, service.getPosition());

        screen.findViewById(R.id.next).performClick();
        HostSupport.settle();
        // Next moves on from index 1, the row tapped earlier, to 2.
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        Shadows.shadowOf(screen).clickMenuItem(R.id.stop);
        HostSupport.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
