package com.lqr.audio;

import android.net.Uri;

/**
 * Stand-in for the audio library's record listener (the library is not served): what
 * AudioRecordManager tells the app while it records.
 */
public interface IAudioRecordListener {
    void initTipView();

    void setTimeoutTipView(int counter);

    void setRecordingTipView();

    void setAudioShortTipView();

    void setCancelTipView();

    void destroyTipView();

    void onStartRecord();

    void onFinish(Uri audioPath, int duration);

    void onAudioDBChanged(int db);
}
