package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colors and resources from the current theme, for tinting the music controls to match
 * the toolbar theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points to, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme overlay themeResId applied on top of its own theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text color, white when the theme has none. */
    public static int getPrimaryColor(Context context) {
        return readColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text color, or fallback when the theme has none. */
    public static int getSecondaryColor(Context context, int fallback) {
        return readColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The color the theme attribute holds, 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    private static int readColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
