package com.elmezo.AlBalushiHuzzamp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Answers whether the network and the external storage can be used now. */
public final class NetworkChecker {

    /** The application context, set by AudioCacheService when it is created. */
    static Context appContext;

    private NetworkChecker() {
    }

    /** True when the active network is connected. */
    public static boolean isConnected() {
        // appContext must be set before this is called, or this throws NullPointerException.
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network counts as not connected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True when the external storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        // Storage mounted read-only has a different state and gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
