/*
 * Shows the preference list from the podcast_preferences resource and keeps each list preference's
 * summary equal to its selected entry. Between onResume and onPause it listens on the default
 * shared preferences, so every change made there while the screen is visible refreshes the
 * matching summary.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The key must match the one PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // remove this from the sharedprefs and stop listening to preference changes
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Pairs with the registration in onResume, so the listener is active only while the
            // fragment is visible.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fills in the summary when the screen appears, because the listener fires only on later
        // changes, not for the stored value.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // setup to listen to shared preference changes
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only list preferences get their summary updated, and a key with no matching preference
        // on this screen is ignored.
        Preference p = findPreference(key);
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
    }
}
