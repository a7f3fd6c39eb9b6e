package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * The largest bitmap size the hardware canvas can draw, as read by MaxTextureSizeLinearLayout.
 * 0 until a hardware-accelerated draw has reported it.
 */
public class MaxTextureSize {
    public static int maxWidth;
    public static int maxHeight;
}
