/*
 * Builds a drawable in code from a ResourceIds constant, creating a new GradientDrawable on every
 * call so callers never share one instance's state; any id without a case yields null.
 */
package com.prilaren.utility;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Builds the drawables named by ResourceIds; they need no context.
 */
public final class DrawableLoader {

    private DrawableLoader() {}

    /**
     * A new drawable for the id, or null for an unknown id.
     */
    public static Drawable getDrawable(int resId) {
        switch (resId) {
            case ResourceIds.EResID_LstHilightRec:
                // light rounded rectangle with a thin border, under black text
                GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] { 0xFFFFFFFF, 0xFFDCE6F4 });
                // Corner radius and stroke width are in pixels, not dp.
                d.setCornerRadius(6);
                d.setStroke(1, 0xFF8CA0BE);
                return d;
            default:
                return null;
        }
    }
}
