package com.d.lib.commenplayer.util;

import android.util.Log;

/** Stand-in for the CommenPlayer library (not served by any registry): its debug log. */
public class ULog {
    public static void d(String msg) {
        Log.d("CommenPlayer", msg);
    }
}
