/*
 * Records which audio item was playing when playback paused, so an interstitial can later find it.
 * awaitPausedItem registers one application-wide receiver for state-change broadcasts and sets a
 * flag. The receiver then copies the current item from the first Paused broadcast after that, and
 * clears the flag. All three fields are static, so every caller shares this one capture.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class InterstitialHelperBase {

    // Holds the item from the most recent captured pause. Later pauses do not overwrite it until
    // awaitPausedItem is called again.
    static AudioItem pausedAudioItem;
    // Makes the capture one-shot. Only the first Paused broadcast after each awaitPausedItem call
    // is stored.
    static boolean awaitingPausedItem;
    // Stays null until the first awaitPausedItem call. After that it guards against registering a
    // second receiver.
    static AudioServiceReceiver audioServiceReceiver;

    // Called before an interstitial covers the screen: the receiver is registered once, and the
    // next Paused broadcast is recorded in pausedAudioItem.
    static void awaitPausedItem(Context context) {
        if (audioServiceReceiver == null) {
            audioServiceReceiver = new AudioServiceReceiver();
            context.getApplicationContext().registerReceiver(audioServiceReceiver, new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED"));
        }
        awaitingPausedItem = true;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    // The state extra must be present and must hold the exact name of a
                    // PlaybackState constant. Otherwise valueOf throws inside onReceive.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Paused:
                            if (awaitingPausedItem) {
                                pausedAudioItem = intent.getParcelableExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.CURRENT_ITEM");
                                awaitingPausedItem = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
