/*
 * For each activity the package manager resolves for MAIN with the LAUNCHER category in this app's
 * package, the test calls Host.reset, builds the activity through setup(), finds its first
 * ListView by a depth-first search and waits until the adapter has rows. It then prints each row's
 * non-empty texts joined by " | ", renders the decor view into a bitmap at display size and saves
 * it as PNG. Each activity is taken through pause, stop and destroy before the next one is built.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: builds each launcher screen under Robolectric (the host here), lets its playlist
 * load, prints its title and episodes and writes a screenshot to target/. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            Host.reset();
            Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
            Activity activity = controller.get();
            ListView list = find(activity.getWindow().getDecorView(), ListView.class);
            // The condition holds only once the list has an adapter with at least one row; if no
            // ListView was found, it never holds.
            Host.waitFor(() -> list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000);

            System.out.println("== " + activity.getTitle());
            // After the wait the list may be null or still have no adapter; in that case no rows
            // are printed.
            ListAdapter adapter = list == null ? null : list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                List<String> texts = new ArrayList<>();
                texts(adapter.getView(i, null, list), texts);
                // Rows are numbered from 1, so a row with the title "Ep 1" and the date "2 days
                // ago" prints as "  1. Ep 1 | 2 days ago".
                System.out.println("  " + (i + 1) + ". " + String.join(" | ", texts));
            }
            // The file name is the class name after its last dot, so
            // com.elmezo.AlBalushiHuzzamp3.Podcast15252 gives target/Podcast15252.png.
            screenshot(activity, new File("target", info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1) + ".png"));
            // Tearing down runs onStop and onDestroy, which unregister the playlist receiver and,
            // for Podcast15253, cancel a pending file lookup before the next screen is built.
            controller.pause().stop().destroy();
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly the display size first, so that draw
        // has sizes that match the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // This creates target/ when it is missing; the quality argument 100 has no effect because
        // PNG is lossless.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file.getAbsolutePath());
    }

    /**
     * The search is pre-order and depth-first: the view itself, then its children in index order.
     * It returns the first match, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View view, List<String> out) {
        // A TextView with empty text, such as a hidden empty date, adds nothing; a TextView is not
        // a ViewGroup, so its branch ends there.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
