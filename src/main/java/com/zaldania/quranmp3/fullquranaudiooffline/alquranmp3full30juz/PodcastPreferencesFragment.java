package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
	public final void a() {
		// mPreferenceManager is only set once super.onCreate has run.
		if (mPreferenceManager == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = mPreferenceManager.a(d_3, getPreferenceScreen());
        final PreferenceManager preferenceManager = mPreferenceManager;
        final boolean result;
        // The old screen is only swapped and notified when a different screen was produced.
        if (preferenceScreen != preferenceManager.mPreferenceScreen) {
            if (preferenceManager.mPreferenceScreen != null) {
                preferenceManager.mPreferenceScreen.l();
            }
            preferenceManager.mPreferenceScreen = preferenceScreen;
            result = true;
        } else {
            result = false;
        }
        if (result && preferenceScreen != null) {
            mHavePrefs = true;
            // Posts message 1 only after init is done and only if one is not already queued, so
            // repeated calls do not stack messages.
            if (mInitDone && !mHandler.hasMessages(1)) {
                mHandler.obtainMessage(1).sendToTarget();
            }
        }

        // onResume dereferences this, so the screen must contain a DEFAULT_PLAY_MODE
        // ListPreference.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // remove this from the sharedprefs and stop listening to preference changes
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Unregisters what onResume registered, so listening happens only while this screen is
            // resumed.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.a((CharSequence) playModePreference.f().toString());

        // setup to listen to shared preference changes
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference p = findPreference(key);
        // Keys without a ListPreference, including unknown keys that return null, are ignored.
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.a(listPref.f());
        }
    }
}
