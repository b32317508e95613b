package com.d.lib.commenplayer.listener;

/** Stand-in for the CommenPlayer library (not served by any registry): the user chose to play on a mobile network. */
public interface OnNetListener {
    void onIgnoreMobileNet();
}
