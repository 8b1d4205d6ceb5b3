package com.elmezo.AlBalushiHuzzamp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Formats play times and download sizes for the episode screens. */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatMillis(int millis) {
        // Truncates to whole seconds: 59999 ms shows "0:59".
        return formatSeconds(millis / 1000);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatSeconds(int seconds) {
        // For example, 3725 s gives "1:02:05" and 125 s gives "2:05".
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills format ("... %1$s of %2$s") with the two sizes, human-readable. */
    public static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        // The default locale formats the caller's pattern, while the sizes follow the context's
        // locale.
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** Fills format ("... %1$s") with the size, human-readable. */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** A byte count in kilobytes, so sizes up to 2 TB fit a ProgressBar's int; use it for value and max alike. */
    public static int toProgressValue(long bytes) {
        // For example, 5000000 bytes gives 4882. Sizes past Integer.MAX_VALUE kilobytes are
        // capped.
        return (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
    }
}
