/*
 * Checks the preferences activity: the play-mode row's title and summary, choosing a mode in its
 * dialog, the summary shown when nothing is stored, and the toolbar's up button. playModeRow
 * reaches the first row inside the content view's first child. Preference.bind lays out that row
 * as a title TextView at index 0 over a summary TextView at index 1.
 */
package com.elmezo.AlBalushiHuzzamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /** The preference list's first row: title over summary. */
    private static ViewGroup playModeRow(PodcastPreferences activity) {
        ViewGroup content = activity.findViewById(R.id.podcast_pref_content);
        // The content's first child holds one row per preference, and the play-mode row comes
        // first.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static String text(ViewGroup row, int index) {
        return ((TextView) row.getChildAt(index)).getText().toString();
    }

    @Test
    public void choosingThePlayModeInTheDialogStoresItAndShowsIt() {
        // commit writes synchronously, so the value is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Idling runs work posted to the main looper, such as the fragment handler's bind message,
        // before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup row = playModeRow(activity);
        assertEquals("Default play mode", text(row, 0));
        assertEquals("Download", text(row, 1));

        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing position 0 stores the first entry value through the default SharedPreferences
        // and dismisses the dialog.
        dialog.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // The summary changes from Download to Stream, the first entry, once the stored value
        // reaches the row.
        assertEquals("Stream", text(row, 1));
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void withNothingStoredTheScreenShowsStream() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // With nothing stored, the preference's default value decides the summary.
        assertEquals("Stream", text(playModeRow(activity), 1));
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void theBarShowsTheTitleAndItsUpButtonClosesTheScreen() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        // The up button is the toolbar's ImageButton child, so every ImageButton child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
