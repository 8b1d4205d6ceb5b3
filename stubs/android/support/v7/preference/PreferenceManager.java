// Stand-in for the preference library (com.android.support:preference-v7), which no registry
// serves: only the members PodcastPreferences and PodcastPreferencesFragment call, under the
// library's names, plus what makes them work.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** Inflates preference XML and holds the fragment's current screen. */
public class PreferenceManager {

    private final Context context;

    /** The current preference screen. */
    public PreferenceScreen preferenceScreen;

    PreferenceManager(Context context) {
        this.context = context;
    }

    /** The app's default preferences, the file the preferences store their values in. */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Inflates the XML resource: each child of its root becomes a
     * preference (a ListPreference element a ListPreference), added to root, or to a new screen
     * when root is null.
     */
    public PreferenceScreen inflateFromResource(int resId, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Depth 1 is the root element, depth 2 its children.
                if (type == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    // Other elements become plain Preferences and deeper ones are skipped; the
                    // library inflates each element's own class and nested children.
                    screen.preferences.add("ListPreference".equals(parser.getName())
                            ? new ListPreference(context, parser) : new Preference(context, parser));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException("Error inflating preferences " + context.getResources().getResourceName(resId), e);
        } finally {
            parser.close();
        }
        return screen;
    }
}
