package com.lqr.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the audio library's AudioRecordManager (the library is not served; the microphone
 * is a device): records AMR with the platform's MediaRecorder into the save folder and drives the
 * listener on the main thread: tip views, volume levels, a countdown over the last ten seconds,
 * a stop of its own at the maximum duration, and onFinish with the file and its whole seconds.
 * A recording shorter than a second, being cancelled, or destroyed unfinished is deleted.
 */
public class AudioRecordManager {
    private static final int TICK_MS = 150;
    private static final int COUNTDOWN_SECONDS = 10;
    private static AudioRecordManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IAudioRecordListener listener;
    private String savePath;
    private int maxVoiceDuration = 60;
    private MediaRecorder recorder;
    private FileOutputStream output;
    private File audioFile;
    private long startTime;
    private boolean cancelling;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            int left = maxVoiceDuration - (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
            if (left <= 0) {
                finish();
                destroy();
                return;
            }
            if (!cancelling && left <= COUNTDOWN_SECONDS) {
                listener.setTimeoutTipView(left);
            } else if (!cancelling) {
                // decibels above a quiet room's 50, so that speech spans the listener's levels
                int amplitude = Math.max(1, recorder.getMaxAmplitude());
                listener.onAudioDBChanged(Math.max(0, (int) (20 * Math.log10(amplitude)) - 50));
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * The context is ignored here, while the library's manager keeps it for system services.
     */
    public static synchronized AudioRecordManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRecordManager();
        }
        return instance;
    }

    public void setAudioRecordListener(IAudioRecordListener listener) {
        this.listener = listener;
    }

    public void setAudioSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setMaxVoiceDuration(int seconds) {
        this.maxVoiceDuration = seconds;
    }

    public void startRecord() {
        handler.post(this::start);
    }

    public void willCancelRecord() {
        handler.post(() -> {
            cancelling = true;
            listener.setCancelTipView();
        });
    }

    public void continueRecord() {
        handler.post(() -> {
            cancelling = false;
            listener.setRecordingTipView();
        });
    }

    public void stopRecord() {
        handler.post(this::finish);
    }

    public void destroyRecord() {
        handler.post(this::destroy);
    }

    private void start() {
        if (recorder != null) {
            return;
        }
        try {
            audioFile = new File(savePath, System.currentTimeMillis() + ".amr");
            output = new FileOutputStream(audioFile);
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(output.getFD());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release(true);
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        cancelling = false;
        listener.initTipView();
        listener.setRecordingTipView();
        listener.onStartRecord();
        handler.postDelayed(tick, TICK_MS);
    }

    private void finish() {
        if (recorder == null) {
            return;
        }
        long duration = SystemClock.elapsedRealtime() - startTime;
        File file = audioFile;
        boolean tooShort = duration < 1000;
        release(tooShort || cancelling);
        if (tooShort) {
            listener.setAudioShortTipView();
        } else if (!cancelling) {
            listener.onFinish(Uri.fromFile(file), (int) (duration / 1000));
        }
    }

    private void destroy() {
        if (recorder != null) {
            release(true);
        }
        cancelling = false;
        listener.destroyTipView();
    }

    private void release(boolean delete) {
        handler.removeCallbacks(tick);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stopped before any sound was taken: nothing to keep
            }
            recorder.release();
            recorder = null;
        }
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        output = null;
        if (delete) {
            audioFile.delete();
        }
    }
}
