package com.elmezo.AlBalushiHuzzamp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    /** The preference XML's resource id. */
    private static final int d_3 = R.xml.podcast_preferences;

    @Override
    public final void a() {
        // The preference manager exists only after super.onCreate. Inflating earlier has nothing
        // to attach to.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        // inflate the preference screen and attach it to the preference manager
        PreferenceScreen screen = this.a.a(d_3, b());
        PreferenceManager preferenceManager = this.a;
        boolean screenChanged;
        if (screen != preferenceManager.c) {
            // The previous screen is detached before it is replaced.
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }

        if (screenChanged && screen != null) {
            b = true;
            // Binding is posted as message 1 and skipped if one is already queued, so repeated
            // calls bind once.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // The key must match the one read in PodcastPreferences.getDefaultPlayMode.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // The unregister here pairs with the register in onResume, so no callbacks reach a
            // paused fragment.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The summary is refreshed on resume, since changes made while paused were not heard. A
        // null current entry would throw here.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only list preferences get their summary updated, and it is set to the chosen entry.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }
}
