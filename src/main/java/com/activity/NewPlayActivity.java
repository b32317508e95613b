/*
 * Plays the URL passed in the videoUrl intent extra in a CommenPlayer, and turns each player
 * callback into a numeric state on its control. onCreate registers with NetBus, binds the player
 * view, then sets listeners and starts playback. The activity forwards resume, pause,
 * configuration change, back press and destroy to the player; destroy is sent from finish. Each
 * prepared callback pauses playback when the net status is 2, unless onIgnoreMobileNet has fired.
 */
package com.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import com.d.lib.commenplayer.CommenPlayer;
import com.d.lib.commenplayer.listener.IPlayerListener;
import com.d.lib.commenplayer.listener.OnNetListener;
import com.d.lib.commenplayer.util.ULog;
import com.d.lib.commenplayer.util.Util;
import com.lorrabex.R;
import com.utils.NetBus;
import com.utils.NetCompat;

import org.videolan.libvlc.MediaPlayer;

public class NewPlayActivity extends Activity implements NetBus.OnNetListener {

    private CommenPlayer player;
    private String videoUrl;
    /**
     * Set to true by onIgnoreMobileNet and never reset here, so later prepared callbacks play
     * regardless of net status.
     */
    private boolean ignoreNet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_play);

        videoUrl = getIntent().getStringExtra("videoUrl");

        // onDestroy removes this listener.
        NetBus.getIns().register(this);
        NetBus.getIns().addListener(this);
        // initView must run first, because initPlayer dereferences player.
        initView();
        initPlayer();
    }

    private void initView() {
        player = (CommenPlayer) findViewById(R.id.player);
    }

    private void initPlayer() {
        player.setLive(false);
        player.setOnNetListener(new OnNetListener() {
            @Override
            public void onIgnoreMobileNet() {
                // 当前是移动网络情况下是否继续播放
                ignoreNet = true;
            }
        }).setOnPlayerListener(new IPlayerListener() {
            @Override
            public void onLoading() {
                // 通知控制器，更新UI
                player.getControl().setState(0);
            }

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // 通知控制器，更新UI
                player.getControl().setState(3);
            }

            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height, int sarNum, int sarDen) {

            }

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // With status 2 and no ignore choice, playback pauses and the control shows 2; in
                // every other case it shows 1.
                if (!ignoreNet && NetCompat.getStatus() == 2){
                    player.pause();
                    // 通知控制器，更新UI
                    player.getControl().setState(2);
                }else {
                    // 通知控制器，更新UI
                    player.getControl().setState(1);
                }
            }

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // 通知控制器，更新UI
                player.getControl().setState(4);
                return false;
            }

            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                return false;
            }
        });
        // Called after the listeners are attached, so no callback from this play is missed.
        player.play(videoUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (player != null) {
            // The player is paused before super.onPause runs.
            player.onPause();
        }
        super.onPause();
    }

    @Override
    public void onNetChange(int netWorkState) {
        // 网络环境发生变化时会回调该方法
        if (isFinishing())
            return;
        // A state change is only logged; nothing else reacts to it.
        ULog.d("tester: Network state--> " + netWorkState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The width always fills the parent; the height fills the parent in landscape and is 300dp
        // otherwise.
        android.view.ViewGroup.LayoutParams layoutParams = player.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            player.setLayoutParams(layoutParams);
        } else {
            // 竖屏
            layoutParams.height = Util.dip2px(getApplicationContext(), 300.0F);
            player.setLayoutParams(layoutParams);
        }
        if (player != null) {
            player.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // When the player handles back itself, the activity stays open.
        if (player != null && player.onBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        if (player != null) {
            // The player is released in finish, before super.finish.
            player.onDestroy();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        NetBus.getIns().removeListener(this);
        super.onDestroy();
    }
}
