/*
 * Checks both share paths on the Audio305431 screen: AppRunner.contextMenu's "Share" item with
 * argument 2, then the options menu's share action after row 1 is tapped. Each time, the newest
 * entry in HostSupport.outsideIntents must be an ACTION_SEND whose text names the expected track.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** Share: the track menu's item and the options menu's action send the track's text. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSupport.ServiceHost.class, HostSupport.ManagedDialogs.class})
public class ShareTest {

    @Before
    public void setUp() {
        HostSupport.install();
    }

    @Test
    public void trackMenuAndOptionsMenuShareTheTrack() {
        HostSupport.tapRow(HostSupport.launch(), 0);
        Activity screen = HostSupport.top();

        AppRunner.contextMenu(screen, 2, "Share");
        HostSupport.settle();
        // The newest outside intent is taken, so intents sent earlier in the session don't matter.
        Intent sent = HostSupport.outsideIntents.get(HostSupport.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Al-Fatihah part 3", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Row 1 is tapped before the options menu is used, and the share text is then expected to
        // name "part 2", not the "part 3" that the context menu shared.
        HostSupport.tapRow(screen, 1);
        Shadows.shadowOf(screen).clickMenuItem(R.id.share);
        HostSupport.settle();
        sent = HostSupport.outsideIntents.get(HostSupport.outsideIntents.size() - 1);
        assertEquals("Listening to Al-Fatihah part 2", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
