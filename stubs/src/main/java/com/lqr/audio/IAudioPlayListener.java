package com.lqr.audio;

import android.net.Uri;

/**
 * Stand-in for the audio library's play listener (the library is not served): what
 * AudioPlayManager tells the app about a clip.
 */
public interface IAudioPlayListener {
    void onStart(Uri uri);

    void onStop(Uri uri);

    void onComplete(Uri uri);
}
