package com.d.lib.commenplayer.util;

import android.content.Context;

/** Stand-in for the CommenPlayer library (not served by any registry): its size helper. */
public class Util {
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
