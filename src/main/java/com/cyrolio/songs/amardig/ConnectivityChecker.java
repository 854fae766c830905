package com.cyrolio.songs.amardig;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Answers whether a network is connected, from the Context that init was given. */
public final class ConnectivityChecker {

    private static Context context;

    static void init(Context context) {
        ConnectivityChecker.context = context.getApplicationContext();
    }

    /** False until init has been called. */
    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
