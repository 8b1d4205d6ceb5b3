/*
 * Builds the podcast preferences screen from an XML resource and keeps list summaries showing the
 * chosen entry. The change listener on the default shared preferences is registered in onResume
 * and removed in onPause, so summaries follow edits only while the fragment is resumed.
 */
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

    @Override
    public final void onCreatePreferences() {
        // Needs the preference manager that the fragment's onCreate sets up; called earlier, it
        // throws.
        if (this.preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        // inflate the preference screen and attach it to the preference manager
        PreferenceScreen screen = this.preferenceManager.inflateFromResource(R.xml.podcast_preferences, getPreferenceScreen());
        // Any old screen is detached before the new one takes its place, and screenChanged records
        // whether a swap happened.
        boolean screenChanged;
        if (screen != preferenceManager.preferenceScreen) {
            if (preferenceManager.preferenceScreen != null) {
                preferenceManager.preferenceScreen.onDetached();
            }
            preferenceManager.preferenceScreen = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }

        if (screenChanged && screen != null) {
            havePrefs = true;
            // Message 1 is posted only after initialisation is done and only when none is already
            // queued, so repeated calls do not stack messages.
            if (initDone && !handler.hasMessages(1)) {
                handler.obtainMessage(1).sendToTarget();
            }
        }

        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set here because the listener sees only changes made while it is registered. A value
        // changed elsewhere still shows after resuming.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key with no preference on this screen yields null and is ignored, as are preferences
        // that are not lists.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
