// Stand-in for the preference library (com.android.support:preference-v7), which no registry
// serves: only the members PodcastPreferences and PodcastPreferencesFragment call, under the
// library's names, plus what makes them work.
package android.support.v7.preference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A fragment that shows its preference screen as a list of rows. The subclass sets the screen in
 * onCreatePreferences(), which onCreate calls once the preference manager exists.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    /** The preference manager, made in onCreate. */
    protected PreferenceManager preferenceManager;
    /** True once a screen has been set. */
    protected boolean havePrefs;
    /** True once the list view is made, so a screen set later is bound through handler. */
    protected boolean initDone;
    /** Message 1 binds the screen to the list view. */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };

    private LinearLayout list;

    /** Creates the preferences. */
    public abstract void onCreatePreferences();

    /** The current screen, null until one is set. */
    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.preferenceScreen;
    }

    /** The screen's preference with this key, or null. */
    public Preference findPreference(String key) {
        return getPreferenceScreen().findPreference(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity());
        // Called with no arguments, unlike the library, which passes the saved state and a root
        // key to onCreatePreferences(Bundle, String).
        onCreatePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (havePrefs) {
            bindPreferences();
        }
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(1);
        if (havePrefs) {
            getPreferenceScreen().onDetached();
        }
        list = null;
        super.onDestroyView();
    }

    /** Shows one row per preference of the screen. */
    private void bindPreferences() {
        list.removeAllViews();
        for (Preference preference : getPreferenceScreen().preferences) {
            list.addView(preference.bind());
        }
    }
}
