package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The accent color of the app theme, and its text form for share messages that have no track
 * to name.
 */
public final class ColorResolver {

    private ColorResolver() {
    }

    /** The theme's colorAccent. */
    public static int resolve(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The color as "#RRGGBB". */
    public static String resolve(Context context, int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
