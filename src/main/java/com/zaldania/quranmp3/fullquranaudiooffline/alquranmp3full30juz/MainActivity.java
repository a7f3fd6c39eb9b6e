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
            Audio305435.class,
            Audio305436.class,
            Audio305441.class,
            Audio305443.class,
            Audio305445.class,
            Audio305446.class,
            Audio305447.class,
            Audio305452.class,
            Audio305454.class,
            Audio305458.class,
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
            Audio305517.class,
            Audio305520.class,
            Audio305524.class,
            Audio305527.class,
            Audio305529.class,
            Audio305532.class,
            Audio305534.class,
            Audio305537.class,
            Audio305538.class,
            Audio305542.class,
            Audio305546.class,
            // batch 7
            Audio305548.class,
            Audio305552.class,
            Audio305555.class,
            Audio305559.class,
            Audio305560.class,
            Audio305562.class,
            Audio305565.class,
            Audio305567.class,
            Audio305570.class,
            Audio305575.class,
            Audio305578.class,
            // batch 8
            Audio305580.class,
            Audio305582.class,
            Audio305584.class,
            Audio305589.class,
            Audio305591.class,
            Audio305594.class,
            Audio305599.class,
            Audio305604.class,
            Audio305608.class,
            Audio305610.class,
            Audio305616.class,
            Audio305619.class,
            // batch 9
            Audio305622.class,
            Audio305626.class,
            Audio305631.class,
            Audio305636.class,
            Audio305641.class,
            Audio305644.class,
            Audio305648.class,
            Audio305651.class,
            Audio305655.class,
            Audio305659.class,
            Audio305661.class,
            Audio305664.class,
            // batch 10
            Audio305668.class,
            Audio305669.class,
            Audio305670.class,
            Audio305674.class,
            Audio305676.class,
            Audio305682.class,
            Audio305693.class,
            Audio305699.class,
            Audio305702.class,
            Audio305709.class,
            Audio305710.class,
            Audio305716.class,
            // batch 11
            Audio305717.class,
            Audio305726.class,
            Audio305731.class,
            Audio305735.class,
            Audio305738.class,
            Audio305740.class,
            Audio305744.class,
            Audio305747.class,
            Audio305752.class,
            Audio305778.class,
            Audio306000.class,
            // batch 12
            Audio305439.class,
            Audio305444.class,
            Audio305449.class,
            Audio305456.class,
            Audio305471.class,
            Audio305477.class,
            Audio305490.class,
            Audio305501.class,
            Audio305503.class,
            Audio305553.class,
            // batch 13
            Audio305596.class,
            Audio305601.class,
            Audio305629.class,
            Audio305654.class,
            Audio305667.class,
            Audio305681.class,
            Audio305692.class,
            Audio305713.class,
            Audio305721.class,
            // batch 14
    };
    static final int[] SCREEN_TITLES = {
            R.string.Audio305431_activity_title,
            R.string.Audio305433_activity_title,
            R.string.Audio305438_activity_title,
            R.string.Audio305435_activity_title,
            R.string.Audio305436_activity_title,
            R.string.Audio305441_activity_title,
            R.string.Audio305443_activity_title,
            R.string.Audio305445_activity_title,
            R.string.Audio305446_activity_title,
            R.string.Audio305447_activity_title,
            R.string.Audio305452_activity_title,
            R.string.Audio305454_activity_title,
            R.string.Audio305458_activity_title,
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
            R.string.Audio305517_activity_title,
            R.string.Audio305520_activity_title,
            R.string.Audio305524_activity_title,
            R.string.Audio305527_activity_title,
            R.string.Audio305529_activity_title,
            R.string.Audio305532_activity_title,
            R.string.Audio305534_activity_title,
            R.string.Audio305537_activity_title,
            R.string.Audio305538_activity_title,
            R.string.Audio305542_activity_title,
            R.string.Audio305546_activity_title,
            // batch 7
            R.string.Audio305548_activity_title,
            R.string.Audio305552_activity_title,
            R.string.Audio305555_activity_title,
            R.string.Audio305559_activity_title,
            R.string.Audio305560_activity_title,
            R.string.Audio305562_activity_title,
            R.string.Audio305565_activity_title,
            R.string.Audio305567_activity_title,
            R.string.Audio305570_activity_title,
            R.string.Audio305575_activity_title,
            R.string.Audio305578_activity_title,
            // batch 8
            R.string.Audio305580_activity_title,
            R.string.Audio305582_activity_title,
            R.string.Audio305584_activity_title,
            R.string.Audio305589_activity_title,
            R.string.Audio305591_activity_title,
            R.string.Audio305594_activity_title,
            R.string.Audio305599_activity_title,
            R.string.Audio305604_activity_title,
            R.string.Audio305608_activity_title,
            R.string.Audio305610_activity_title,
            R.string.Audio305616_activity_title,
            R.string.Audio305619_activity_title,
            // batch 9
            R.string.Audio305622_activity_title,
            R.string.Audio305626_activity_title,
            R.string.Audio305631_activity_title,
            R.string.Audio305636_activity_title,
            R.string.Audio305641_activity_title,
            R.string.Audio305644_activity_title,
            R.string.Audio305648_activity_title,
            R.string.Audio305651_activity_title,
            R.string.Audio305655_activity_title,
            R.string.Audio305659_activity_title,
            R.string.Audio305661_activity_title,
            R.string.Audio305664_activity_title,
            // batch 10
            R.string.Audio305668_activity_title,
            R.string.Audio305669_activity_title,
            R.string.Audio305670_activity_title,
            R.string.Audio305674_activity_title,
            R.string.Audio305676_activity_title,
            R.string.Audio305682_activity_title,
            R.string.Audio305693_activity_title,
            R.string.Audio305699_activity_title,
            R.string.Audio305702_activity_title,
            R.string.Audio305709_activity_title,
            R.string.Audio305710_activity_title,
            R.string.Audio305716_activity_title,
            // batch 11
            R.string.Audio305717_activity_title,
            R.string.Audio305726_activity_title,
            R.string.Audio305731_activity_title,
            R.string.Audio305735_activity_title,
            R.string.Audio305738_activity_title,
            R.string.Audio305740_activity_title,
            R.string.Audio305744_activity_title,
            R.string.Audio305747_activity_title,
            R.string.Audio305752_activity_title,
            R.string.Audio305778_activity_title,
            R.string.Audio306000_activity_title,
            // batch 12
            R.string.Audio305439_activity_title,
            R.string.Audio305444_activity_title,
            R.string.Audio305449_activity_title,
            R.string.Audio305456_activity_title,
            R.string.Audio305471_activity_title,
            R.string.Audio305477_activity_title,
            R.string.Audio305490_activity_title,
            R.string.Audio305501_activity_title,
            R.string.Audio305503_activity_title,
            R.string.Audio305553_activity_title,
            // batch 13
            R.string.Audio305596_activity_title,
            R.string.Audio305601_activity_title,
            R.string.Audio305629_activity_title,
            R.string.Audio305654_activity_title,
            R.string.Audio305667_activity_title,
            R.string.Audio305681_activity_title,
            R.string.Audio305692_activity_title,
            R.string.Audio305713_activity_title,
            R.string.Audio305721_activity_title,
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
