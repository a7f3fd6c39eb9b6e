package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Utilizes hardware accelerated rendering to check the maximum texture size, and save the values for later use.
 * To ensure this code path runs, call setWillNotDraw(false).
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, so drawing must be enabled for the texture limits
        // to be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only a hardware-accelerated canvas reports the GPU limit; on a software canvas the
        // stored values are left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
            MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Switches drawing off after the first pass, so later invalidations no longer run this
        // check.
        setWillNotDraw(true);
    }
}
