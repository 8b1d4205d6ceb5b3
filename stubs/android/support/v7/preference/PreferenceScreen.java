// Stand-in for the preference library (com.android.support:preference-v7), which no registry
// serves: only the members PodcastPreferences and PodcastPreferencesFragment call, under the
// library's names, plus what makes them work.
package android.support.v7.preference;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** The preferences inflated from one XML resource, in their order. */
public class PreferenceScreen {

    final List<Preference> preferences = new ArrayList<>();

    /** The preference with this key, or null. */
    public Preference findPreference(String key) {
        // Only this flat list is searched, unlike the library, which also searches nested groups.
        for (Preference preference : preferences) {
            if (TextUtils.equals(key, preference.key)) {
                return preference;
            }
        }
        return null;
    }

    /** Detaches the screen: its rows no longer show the preferences. */
    public void onDetached() {
        for (Preference preference : preferences) {
            preference.summaryView = null;
        }
    }
}
