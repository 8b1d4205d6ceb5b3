// Stand-in for the preference library (com.android.support:preference-v7), which no registry
// serves: only the members PodcastPreferences and PodcastPreferencesFragment call, under the
// names they call, plus what makes them work.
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
 * a(), which onCreate calls once the preference manager exists.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    /** The preference manager (mPreferenceManager), made in onCreate. */
    protected PreferenceManager a;
    /** True once a screen has been set (mHavePrefs). */
    protected boolean b;
    /** True once the list view is made, so a screen set later is bound through e (mInitDone). */
    protected boolean c;
    /** Message 1 binds the screen to the list view. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };

    private LinearLayout list;

    /** Creates the preferences (onCreatePreferences). */
    public abstract void a();

    /** The current screen (getPreferenceScreen), null until one is set. */
    public PreferenceScreen b() {
        return a.c;
    }

    /** The screen's preference with this key (findPreference), or null. */
    public Preference a(String key) {
        return b().c(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new PreferenceManager(getActivity());
        a();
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
        if (b) {
            bindPreferences();
        }
        c = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        if (b) {
            b().l();
        }
        list = null;
        super.onDestroyView();
    }

    /** Shows one row per preference of the screen. */
    private void bindPreferences() {
        list.removeAllViews();
        for (Preference preference : b().preferences) {
            list.addView(preference.bind());
        }
    }
}
