/*
 * Checks, under Robolectric, that once armed by awaitPausedItem the helper records only the first
 * item whose state broadcast says "Paused", ignoring playing states and any later pause.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    private static final String PREFIX = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz";

    /**
     * Builds the state-change broadcast with the state and item as extras, then idles the main
     * looper so registered receivers run before the caller asserts anything.
     */
    private static void sendState(Context context, String state, AudioItem item) {
        Intent intent = new Intent(PREFIX + ".broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + ".extra.STATE", state);
        intent.putExtra(PREFIX + ".extra.CURRENT_ITEM", item);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordsOnlyTheFirstPausedItemAfterBeingArmed() {
        Context context = RuntimeEnvironment.getApplication();
        // Both static fields are cleared first so a receiver or item left behind by another test
        // cannot affect this one.
        InterstitialHelperBase.pausedAudioItem = null;
        InterstitialHelperBase.audioServiceReceiver = null;
        AudioItem first = new AudioItem("a.mp3", "A", "", AudioItem.AudioItemSource.ASSET);

        InterstitialHelperBase.awaitPausedItem(context);
        sendState(context, "Playing", first);
        assertNull(InterstitialHelperBase.pausedAudioItem);
        sendState(context, "Paused", first);
        // A second pause with a different item must not replace the one already recorded.
        sendState(context, "Paused", new AudioItem("b.mp3", "B", "", AudioItem.AudioItemSource.ASSET));

        assertEquals("a.mp3", InterstitialHelperBase.pausedAudioItem.uri);
    }
}
