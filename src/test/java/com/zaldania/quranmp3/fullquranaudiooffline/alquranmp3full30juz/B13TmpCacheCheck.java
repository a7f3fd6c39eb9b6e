package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

// Temporary check for batch 13 (deleted after the run).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSupport.ServiceHost.class, HostSupport.ManagedDialogs.class})
public class B13TmpCacheCheck {
    private static int firstRow() {
        for (int i = 0; i < MainActivity.SCREENS.length; i++)
            if (MainActivity.SCREENS[i] == Audio305439.class) return i;
        return -1;
    }

    @Test
    public void cacheSwitchesPerScreen() throws Exception {
        HostSupport.install();
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            String name = MainActivity.SCREENS[i].getSimpleName();
            if (!name.matches("Audio3054(39|44|49|56|71|77|90)|Audio3055(01|03|53)")) continue;
            Activity launcher = i == firstRow() ? HostSupport.launch() : HostSupport.top();
            HostSupport.tapRow(launcher, i);
            HostSupport.settle();
            Activity screen = HostSupport.top();
            AudioCacheService cache = HostSupport.service(AudioCacheService.class);
            String f = null;
            if (cache != null) {
                for (String fn : new String[] {"filename", "loadFilename", "pendingJobFilename"}) {
                    Field fld = AudioCacheService.class.getDeclaredField(fn);
                    fld.setAccessible(true);
                    f = (f == null ? "" : f + " ") + fn + "=" + fld.get(cache);
                }
            }
            System.out.println("B13CHECK " + screen.getClass().getSimpleName() + " cache=" + (cache != null) + " " + f);
            screen.onBackPressed();
            HostSupport.settle();
        }
    }
}
