/*
 * Opens PodcastPreferences, finds the DEFAULT_PLAY_MODE list inside its fragment, and picks each
 * entry the way the list dialog would. After each pick the summary must show that entry's label
 * and getDefaultPlayMode must return the matching PlayerType.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingEachModeShowsItStoresItAndScreensReadItBack() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // The key must match the preference XML, or findPreference returns null and the casts
        // below fail.
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");

        // Every PlayerType is offered.
        assertEquals(PlayerType.values().length, playMode.getEntryValues().length);
        for (int i = 0; i < playMode.getEntryValues().length; i++) {
            String value = playMode.getEntryValues()[i].toString();
            // What the list dialog does when an entry is picked.
            if (playMode.callChangeListener(value)) {
                playMode.setValue(value);
            }
            // Entries and entry values are parallel arrays, so the label at index i must become
            // the summary.
            assertEquals(playMode.getEntries()[i].toString(), playMode.getSummary().toString());
            // valueOf throws IllegalArgumentException unless each entry value is exactly the name
            // of a PlayerType constant.
            assertEquals(PlayerType.valueOf(value), PodcastPreferences.getDefaultPlayMode(activity));
        }
    }
}
