package com.elmezo.AlBalushiHuzzamp3;

import android.content.Context;

/**
 * Names screens for analytics (no analytics service is rebuilt): a screen class is identified by
 * its "<SimpleName>_activity_title" string resource.
 */
public final class AnalyticsUtils {

    private AnalyticsUtils() {
    }

    /** The title string's resource id for the class name, or 0 when it has none. */
    public static int generateAnalyticsId(Context context, String className) {
        // "a.b.MainActivity" gives "MainActivity"; a name without a dot is used whole, since
        // lastIndexOf returns -1.
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        // getIdentifier returns 0 when no such string resource exists.
        return context.getResources().getIdentifier(simpleName + "_activity_title", "string",
                context.getPackageName());
    }

    /** The screen's label for the id, or "" for an unknown id. */
    public static String getAnalyticsLabel(Context context, int analyticsId) {
        // Resource ids are positive, so the 0 from generateAnalyticsId gives "".
        return analyticsId > 0 ? context.getString(analyticsId) : "";
    }
}
