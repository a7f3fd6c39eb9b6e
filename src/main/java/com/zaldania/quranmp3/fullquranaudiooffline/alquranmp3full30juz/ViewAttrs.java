package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

/**
 * Attribute sets of the app's custom views, declared in res/values/attrs_views.xml.
 */
public class ViewAttrs {
    public static class Styleable {
        // Indexes: 0 adjust, 1 heightRatio, 2 parentId, 3 widthRatio.
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
