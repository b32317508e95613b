package com.d.lib.commenplayer.listener;

import org.videolan.libvlc.MediaPlayer;

/**
 * Stand-in for the CommenPlayer library (not served by any registry): the player's events.
 * The stand-in hands no MediaPlayer in (it renders nothing), so the argument is null.
 */
public interface IPlayerListener {
    void onLoading();

    void onCompletion(MediaPlayer mediaPlayer);

    /**
     * The stub player never calls this or onInfo, since it decodes no video.
     */
    void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height, int sarNum, int sarDen);

    void onPrepared(MediaPlayer mediaPlayer);

    boolean onError(MediaPlayer mediaPlayer, int what, int extra);

    boolean onInfo(MediaPlayer mediaPlayer, int what, int extra);
}
