// Stand-in for the preference library (com.android.support:preference-v7), which no registry
// serves: only the members PodcastPreferences and PodcastPreferencesFragment call, under the
// library's names, plus what makes them work.
package android.support.v7.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;

/**
 * A choice of one value out of android:entryValues, shown by its android:entries. The value lives
 * in the default SharedPreferences under the key; android:defaultValue stands in while none is
 * stored.
 */
public class ListPreference extends Preference {

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        entries = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0));
        entryValues = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entryValues", 0));
        CharSequence value = text(attrs, "defaultValue");
        defaultValue = value != null ? value.toString() : null;
    }

    /** The entry of the current value, or null when the value is none of the values. */
    public CharSequence getEntry() {
        int index = findIndexOfValue();
        return index >= 0 ? entries[index] : null;
    }

    private int findIndexOfValue() {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the single-choice dialog; a chosen entry's value is stored and the dialog closes. */
    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, findIndexOfValue(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored through the default SharedPreferences, so their listeners hear it.
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString(key, entryValues[which].toString()).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
