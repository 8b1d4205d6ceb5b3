package com.elmezo.AlBalushiHuzzamp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN: ads are a service that is not rebuilt here. This shows no ad: the ad layout is left
 * empty and nothing is loaded or released.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load an ad into contentAdLayout; leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout contentAdLayout) {
        // A null layout is ignored; otherwise any views already in it are removed, so it stays
        // empty.
        if (contentAdLayout != null) {
            contentAdLayout.removeAllViews();
        }
    }

    /** Would release the screen's ad; there is none. */
    public static void release(Activity activity) {
    }
}
