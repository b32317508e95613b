package com.lqr.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Stand-in for the audio library's AudioPlayManager (the library is not served; the speaker is a
 * device): plays one clip at a time with the platform's MediaPlayer and tells the listener when
 * it starts, is stopped and completes.
 */
public class AudioPlayManager {
    private static AudioPlayManager instance;

    private MediaPlayer player;
    private Uri playing;
    private IAudioPlayListener listener;

    public static synchronized AudioPlayManager getInstance() {
        if (instance == null) {
            instance = new AudioPlayManager();
        }
        return instance;
    }

    public void startPlay(Context context, final Uri uri, final IAudioPlayListener listener) {
        stopPlay();
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(context, uri);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                release();
                listener.onComplete(uri);
            }
        });
        this.player = player;
        this.playing = uri;
        this.listener = listener;
        player.start();
        listener.onStart(uri);
    }

    public void stopPlay() {
        if (player != null) {
            Uri stopped = playing;
            IAudioPlayListener told = listener;
            player.stop();
            release();
            told.onStop(stopped);
        }
    }

    private void release() {
        player.release();
        player = null;
        playing = null;
        listener = null;
    }
}
