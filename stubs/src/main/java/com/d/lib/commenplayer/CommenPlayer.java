package com.d.lib.commenplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.d.lib.commenplayer.listener.IPlayerListener;
import com.d.lib.commenplayer.listener.OnNetListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the CommenPlayer library's player view (not served by any registry; a video renderer
 * is not rebuilt here). It decodes and draws nothing: it fetches the URL and reports what it finds
 * there - loading on play, prepared when the server answers with the media, completion when the
 * stream has been read to its end (held while paused), error when it can't be had. Its control shows
 * the state the caller sets (0 loading, 1 playing, 2 paused on a mobile network, 3 done, 4 error);
 * in state 2 a tap on it lets the video play on the mobile network.
 */
public class CommenPlayer extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private final Control control;
    private IPlayerListener playerListener;
    private OnNetListener netListener;
    private boolean prepared, paused, pausedByHost, released;
    private volatile HttpURLConnection connection;

    public CommenPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        control = new Control(context);
        addView(control, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setLive(boolean live) {
        // a live stream simply never reaches its end here
    }

    public CommenPlayer setOnNetListener(OnNetListener listener) {
        netListener = listener;
        return this;
    }

    public void setOnPlayerListener(IPlayerListener listener) {
        playerListener = listener;
    }

    public Control getControl() {
        return control;
    }

    public void play(final String url) {
        playerListener.onLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                stream(url);
            }
        }).start();
    }

    private void stream(String url) {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                report(-1, code);
                return;
            }
            report(0, 0);
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            // The library decodes the stream with libVLC, but here playback is only a read of the
            // bytes. The read waits until onPrepared has run on the main thread, and onDestroy
            // wakes the wait so that the thread ends without a report.
            do {
                synchronized (lock) {
                    while (!released && (!prepared || paused)) {
                        lock.wait();
                    }
                    if (released) {
                        return;
                    }
                }
                n = in.read(buffer);
            } while (n != -1);
            in.close();
            report(1, 0);
        } catch (IOException | InterruptedException | RuntimeException e) {
            report(-1, 0);
        }
    }

    /** On the main thread: event -1 error (extra: the HTTP status), 0 prepared, 1 completion. */
    private void report(final int event, final int extra) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                if (event < 0) {
                    playerListener.onError(null, 1, extra);
                } else if (event == 1) {
                    playerListener.onCompletion(null);
                } else {
                    playerListener.onPrepared(null);
                    synchronized (lock) {
                        prepared = true;
                        lock.notifyAll();
                    }
                }
            }
        });
    }

    public void pause() {
        synchronized (lock) {
            paused = true;
        }
    }

    public void start() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    public void onResume() {
        if (pausedByHost) {
            pausedByHost = false;
            start();
        }
    }

    public void onPause() {
        if (!paused) {
            pausedByHost = true;
            pause();
        }
    }

    public void onDestroy() {
        synchronized (lock) {
            released = true;
            lock.notifyAll();
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // nothing is drawn, so nothing is laid out anew
    }

    /** No full-screen mode here, so the back key is left to the activity. */
    public boolean onBackPress() {
        return false;
    }

    /** The player's control: shows its state; in state 2 a tap plays on the mobile network. */
    public class Control extends TextView implements View.OnClickListener {
        private final String[] texts = {"加载中", "播放中", "当前为移动网络，点击继续播放", "播放完成", "播放出错"};
        private int state;

        Control(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setOnClickListener(this);
        }

        public void setState(int state) {
            this.state = state;
            setText(texts[state]);
        }

        @Override
        public void onClick(View v) {
            if (state == 2 && netListener != null) {
                netListener.onIgnoreMobileNet();
                setState(1);
                start();
            }
        }
    }
}
