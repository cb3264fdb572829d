/*
 * Stand-in for Google Mobile Ads' AdSize (its client needs other Play services versions than the
 * location 16 this app uses): the size of an ad slot.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** The standard 320 x 50 banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
