package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Tells a screen whether the toolbar's up arrow can lead to its parent screen.
 */
public class ParentChecker {

    /**
     * In the "material" navigation style the up arrow leads to the parent. The parent is
     * reachable when one of the screen's parent class names is an activity declared by the app.
     */
    public boolean isReachable(AndromoActivity activity, String navigationStyle) {
        if (!"material".equals(navigationStyle)) {
            return false;
        }
        String[] parents = activity.getParentClassNamesArray();
        if (parents != null) {
            for (String parent : parents) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared; try the next name.
                }
            }
        }
        return false;
    }
}
