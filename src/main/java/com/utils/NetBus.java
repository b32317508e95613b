/*
 * A singleton broadcast receiver. register initialises NetCompat and registers once on the
 * application context. After that, each connectivity broadcast reads the current state and passes
 * it to every listener. The listener list is guarded by the instance lock. onReceive copies the
 * list under the lock and calls listeners outside it, so a listener may add or remove listeners
 * during its callback.
 */
package com.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

/** Tells its listeners the network state (NetCompat.getStatus()) whenever the system's connectivity changes. */
public class NetBus extends BroadcastReceiver {
    private static final NetBus INS = new NetBus();
    private final List<OnNetListener> listeners = new ArrayList<OnNetListener>();
    private boolean registered;

    public interface OnNetListener {
        void onNetChange(int netWorkState);
    }

    public static NetBus getIns() {
        return INS;
    }

    /** Follows the connectivity broadcast from then on, app-wide. */
    public synchronized void register(Context context) {
        NetCompat.init(context);
        if (!registered) {
            // The application context keeps the receiver registered beyond any one activity; the
            // flag stops a second registration that would deliver each broadcast twice.
            context.getApplicationContext().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
    }

    public synchronized void addListener(OnNetListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(OnNetListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = NetCompat.getStatus();
        List<OnNetListener> current;
        synchronized (this) {
            current = new ArrayList<OnNetListener>(listeners);
        }
        for (OnNetListener listener : current) {
            listener.onNetChange(state);
        }
    }
}
