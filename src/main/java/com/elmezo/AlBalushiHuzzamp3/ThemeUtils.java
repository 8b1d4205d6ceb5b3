package com.elmezo.AlBalushiHuzzamp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Looks up theme attributes and the text colour of a style. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that the theme attribute attr names, or 0 when it names none. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references; an attribute holding a direct value leaves
        // resourceId 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The style styleResId's text colour attribute, to be read by getTextColor. */
    public static TypedArray obtainStyle(Context context, int styleResId) {
        // Index 0 of the array is textColorPrimary, the index getTextColor reads.
        return context.obtainStyledAttributes(styleResId, new int[] {android.R.attr.textColorPrimary});
    }

    /** The style's text colour (white when it sets none); recycles the array. */
    public static int getTextColor(TypedArray style) {
        int color = style.getColor(0, Color.WHITE);
        // Recycled here, so the array must not be used after this call.
        style.recycle();
        return color;
    }
}
