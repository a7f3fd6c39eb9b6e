/*
 * A settings screen that hosts PodcastPreferencesFragment under a toolbar whose Up button closes
 * it. It also reads the user's default play mode from the default shared preferences, under the
 * same key that the fragment's list edits, with STREAM as the fallback. AdManager is notified
 * whenever the screen stops.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

@SuppressWarnings({"deprecation", "WeakerAccess"})
public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /* Get the default Play mode defined by the user */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType playMode = PlayerType.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            // Reads the same "DEFAULT_PLAY_MODE" key that the fragment's list preference writes.
            // When nothing is stored yet, the result is STREAM.
            String playModeStr = preferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            // The stored string must exactly match a PlayerType constant name, or valueOf throws.
            playMode = PlayerType.valueOf(playModeStr);
        }
        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // Create a new Fragment to be placed in the activity layout
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // set up toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout, getSupportActionBar below may be null, and then the
        // action bar setup is skipped.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            // Shows only the Up arrow, without the app icon, and titles the bar with the
            // preferences label.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Finishing here makes Up act like Back. The item is still passed to super afterward.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Lets the ad manager know this activity is no longer visible.
        AdManager.onActivityStopped(this);
    }
}
