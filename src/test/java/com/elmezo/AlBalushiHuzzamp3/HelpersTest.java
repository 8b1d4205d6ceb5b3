/*
 * Checks FormatUtils' time strings and progress scaling, DateParser's accepted feed date forms,
 * and ScrimInsetsFrameLayout painting its inset colour over only the top and bottom insets. The
 * scrim test runs in native graphics mode so that pixels are actually drawn.
 */
package com.elmezo.AlBalushiHuzzamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules of the time and date formats, and the scrim drawing over the insets. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void timesShowHoursOnlyFromOneHour() {
        assertEquals("0:00", FormatUtils.formatMillis(0));
        // 65999 ms truncates to 65 s, giving 1:05, not a rounded 1:06.
        assertEquals("1:05", FormatUtils.formatMillis(65_999));
        assertEquals("59:59", FormatUtils.formatSeconds(3599));
        // 3725 s is 1 h, 2 min and 5 s. Hours appear only from 3600 s up.
        assertEquals("1:02:05", FormatUtils.formatSeconds(3725));
        // Sizes past the int range keep their ratio to the total.
        long total = 6L << 30;
        int max = FormatUtils.toProgressValue(total);
        assertEquals(max / 3, FormatUtils.toProgressValue(total / 3));
    }

    @Test
    public void parsesFeedDatesAndRejectsOthers() {
        long expected = 1704189600000L; // 2024-01-02 10:00:00 UTC
        assertEquals(expected, DateParser.parse("Tue, 02 Jan 2024 10:00:00 GMT").getTime());
        // A single-digit day and a +0100 offset give the same instant as the GMT form.
        assertEquals(expected, DateParser.parse("Tue, 2 Jan 2024 11:00:00 +0100").getTime());
        assertEquals(expected, DateParser.parse("2024-01-02T10:00:00Z").getTime());
        // Fractional seconds and a colon offset are accepted.
        assertEquals(expected, DateParser.parse("2024-01-02T11:00:00.123+01:00").getTime());
        assertNull(DateParser.parse("yesterday"));
        // Trailing text makes the whole string fail rather than parsing a prefix.
        assertNull(DateParser.parse("Tue, 02 Jan 2024 10:00:00 GMT trailing"));
        assertNull(DateParser.parse(null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimPaintsOnlyTheInsets() {
        ScrimInsetsFrameLayout view = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build());
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // With no insets yet, nothing is painted.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 5));

        // A top inset of 10 and a bottom inset of 20 give red bands over rows 0–9 and 80–99. So
        // row 5 and row 85 are red and row 50 stays clear.
        assertTrue(view.fitSystemWindows(new Rect(0, 10, 0, 20)));
        view.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 85));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    }
}
