/*
 * The class lock makes the read-or-create step atomic across instances in this process, so two
 * constructors cannot store different ids. commit writes synchronously before the id is used.
 * Clearing the app's data removes the stored value, and a new id is made on the next construction.
 */
package com.uuid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** A UUID kept for this device: made once, stored in the app's preferences, the same from then on. */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";
    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        synchronized (DeviceUuidFactory.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String id = prefs.getString(PREFS_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
            }
            uuid = UUID.fromString(id);
        }
    }

    public UUID getUuid() {
        return uuid;
    }
}
