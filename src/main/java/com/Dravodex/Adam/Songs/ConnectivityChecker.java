/*
 * Static connectivity check; AudioApplication must set the context before isAvailable runs.
 */
package com.Dravodex.Adam.Songs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class ConnectivityChecker {
    /** The application context, given by {@link AudioApplication} */
    static Context context;

    private ConnectivityChecker() {
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network means none at all, and only a connected network counts, not one
        // still connecting.
        return info != null && info.isConnected();
    }
}
