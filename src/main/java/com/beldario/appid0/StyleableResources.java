package com.beldario.appid0;

/**
 * Attribute arrays of the custom views, as declared in res/values/attrs.xml.
 */
public final class StyleableResources {

    public static final class Styleables {

        // 0 background colour, 1 icon, 2 text colour.
        public static final int[] CircleView = R.styleable.CircleView;

        // 0 background colour, 1 icon.
        public static final int[] CircleSmallView = R.styleable.CircleSmallView;

        // 0 default image, 1 info image.
        public static final int[] LicenseImageView = R.styleable.LicenseImageView;

        // 0 background colour, 1 image, 2 title.
        public static final int[] TitledImageView = R.styleable.TitledImageView;
    }
}
