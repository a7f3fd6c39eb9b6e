/*
 * Stand-in for the ad service. The app shows no ads here: every call does nothing.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Activity;

public final class AdManager {

    private AdManager() {
    }

    /** Called when a screen is created. */
    public static void initialize() {
    }

    /** Called when a screen comes back into view. */
    public static void refresh() {
    }

    /** Called when a screen stops, as when an interstitial covers it: the paused track is kept. */
    public static void onActivityStopped(Activity activity) {
        InterstitialHelperBase.awaitPausedItem(activity);
    }
}
