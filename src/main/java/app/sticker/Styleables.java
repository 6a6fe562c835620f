package app.sticker;

import c.m.wa.sticker.SrilaPrabhupadaQuotes.adsFree.R;

/**
 * Attribute arrays that views read by index.
 */
public class Styleables {
    /**
     * DrawerLayout's attributes: 0 gravity, 1 background drawable, 2 drawer width, 3 content view
     * id, 4 sensitivity, 5 right-side flag, 6 velocity factor, 7 scrim drawable.
     */
    public static final int[] drawer = R.styleable.DrawerLayout;
}
