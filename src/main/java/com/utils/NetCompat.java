/*
 * Keeps the application context from init and reports the current connection type from the active
 * network. getStatus needs init to have run first (NetBus.register does this); otherwise context
 * is null.
 */
package com.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The current network: 0 none, 1 Wi-Fi or another non-mobile network, 2 a mobile network. */
public class NetCompat {
    private static Context context;

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static int getStatus() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 1;
    }
}
