package com.taldenix.jazzybsongs;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the network may be used now, as the device's connectivity says. */
final class NetworkPolicy {
    private NetworkPolicy() {
    }

    /** Whether the device has a connection. */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Whether a queued track may be downloaded now. */
    static boolean canDownload() {
        // Any connected network is enough, whatever its type.
        return isAvailable();
    }
}
