package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Start screen: lists the surah screens by title and opens the tapped one. It is the parent
 * named in R.array.activity_000_classes.
 */
public class MainActivity extends AppCompatActivity {

    /** The surah screens in this build, in list order. Each one's title comes next to it. */
    static final Class<?>[] SCREENS = {
            Audio305431.class,
            Audio305433.class,
            Audio305438.class,
            // batch 5
            Audio305460.class,
            Audio305463.class,
            Audio305466.class,
            Audio305476.class,
            Audio305482.class,
            Audio305485.class,
            Audio305487.class,
            Audio305495.class,
            Audio305496.class,
            Audio305508.class,
            Audio305511.class,
            Audio305513.class,
            // batch 6
            Audio305514.class,
            // batch 7
            Audio305548.class,
            // batch 8
            Audio305580.class,
            Audio305582.class,
            Audio305584.class,
            Audio305589.class,
            Audio305591.class,
            // batch 9
            // batch 10
            // batch 11
            // batch 12
            // batch 13
            // batch 14
    };
    static final int[] SCREEN_TITLES = {
            R.string.Audio305431_activity_title,
            R.string.Audio305433_activity_title,
            R.string.Audio305438_activity_title,
            // batch 5
            R.string.Audio305460_activity_title,
            R.string.Audio305463_activity_title,
            R.string.Audio305466_activity_title,
            R.string.Audio305476_activity_title,
            R.string.Audio305482_activity_title,
            R.string.Audio305485_activity_title,
            R.string.Audio305487_activity_title,
            R.string.Audio305495_activity_title,
            R.string.Audio305496_activity_title,
            R.string.Audio305508_activity_title,
            R.string.Audio305511_activity_title,
            R.string.Audio305513_activity_title,
            // batch 6
            R.string.Audio305514_activity_title,
            // batch 7
            R.string.Audio305548_activity_title,
            // batch 8
            R.string.Audio305580_activity_title,
            R.string.Audio305582_activity_title,
            R.string.Audio305584_activity_title,
            R.string.Audio305589_activity_title,
            R.string.Audio305591_activity_title,
            // batch 9
            // batch 10
            // batch 11
            // batch 12
            // batch 13
            // batch 14
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
