/*
 * Records voice messages and plays audio files for the web page through the shared recorder and
 * player instances. Each execute call stores its callback in a field and registers a fresh record
 * listener, so the recorder's callbacks report to the latest call. "speed" sets the length limit
 * and save folder and starts recording, "cancel", "continue" and "cancelEnd" pass the user's
 * gesture on, and "stop" ends recording and leaves the answer to onFinish or destroyTipView. The
 * listener draws a full-screen popup showing recording, cancel, too-short and countdown states and
 * a volume level, and removes it when recording ends.
 */
package com.plugin;

import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lqr.audio.AudioPlayManager;
import com.lqr.audio.AudioRecordManager;
import com.lqr.audio.IAudioPlayListener;
import com.lqr.audio.IAudioRecordListener;
import com.lorrabex.R;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoicePlugin extends CordovaPlugin {
    private static final String ACTION_SPEED = "speed";
    private static final String ACTION_CANCEL = "cancel";
    private static final String ACTION_CONTINUE = "continue";
    private static final String ACTION_CANCEL_END = "cancelEnd";
    private static final String ACTION_STOP = "stop";
    private static final String ACTION_PLAY = "play";
    private static final String ACTION_STOP_PLAY = "stopPlay";
    /**
     * Folder name under external storage where recordings are saved.
     */
    private static final String VOICE_PATH = "RD_VOICE";

    /**
     * Passed to the recorder as its maximum voice duration each time recording starts.
     */
    private int maxVoiceDuration = 30;
    /**
     * Latest callback from execute; the record listener answers through this field, so a call
     * arriving mid-recording takes over the pending answer.
     */
    private CallbackContext callbackContext;
    private File mAudioDir;
    private PopupWindow mRecordWindow;
    private ImageView mStateIV;
    private TextView mStateTV;
    private TextView mTimerTV;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        // The listener is set again on every call, play actions included; it reads the callback
        // field, not this parameter.
        initListener();
        if (ACTION_SPEED.equals(action)) {
            AudioRecordManager.getInstance(webView.getContext()).setMaxVoiceDuration(maxVoiceDuration);

            mAudioDir = new File(Environment.getExternalStorageDirectory(), VOICE_PATH);
            // Creates the folder and any missing parents on first use; later calls find it already
            // there.
            if (!mAudioDir.exists()) mAudioDir.mkdirs();
            AudioRecordManager.getInstance(webView.getContext()).setAudioSavePath(mAudioDir.getAbsolutePath());
            AudioRecordManager.getInstance(webView.getContext()).startRecord();

            // Success is sent right away, before any audio is captured; the recording's result
            // comes through a later "stop" call.
            callbackContext.success();
            return true;
        } else if (ACTION_CANCEL.equals(action)) {
            //取消录音
            AudioRecordManager.getInstance(webView.getContext()).willCancelRecord();
            callbackContext.success();
            return true;
        } else if (ACTION_CANCEL_END.equals(action)) {
            //结束录音
            AudioRecordManager.getInstance(webView.getContext()).destroyRecord();
            callbackContext.success();
            return true;
        } else if (ACTION_CONTINUE.equals(action)) {
            //继续录音
            AudioRecordManager.getInstance(webView.getContext()).continueRecord();
            callbackContext.success();
            return true;
        } else if (ACTION_STOP.equals(action)) {
            AudioRecordManager.getInstance(webView.getContext()).stopRecord();
            AudioRecordManager.getInstance(webView.getContext()).destroyRecord();

            // No callback is sent here. The stored callbackContext receives its result from
            // onFinish once the recording is saved, else an error from destroyTipView.
            return true;
        } else if (ACTION_PLAY.equals(action)) {
            // Stops any clip still playing so that only one plays at a time.
            AudioPlayManager.getInstance().stopPlay();
            // The first argument is a local file path, which Uri.fromFile turns into a file URI
            // for the player.
            String path = args.getString(0);
            Uri uri = Uri.fromFile(new File(path));
            AudioPlayManager.getInstance().startPlay(webView.getContext(), uri, new IAudioPlayListener() {
                @Override
                public void onStart(Uri uri) {

                }

                @Override
                public void onStop(Uri uri) {

                }

                @Override
                public void onComplete(Uri uri) {
                    // Answers this play call, even when a later execute call has replaced the field.
                    callbackContext.success();
                }
            });
            return true;
        } else if (ACTION_STOP_PLAY.equals(action)) {
            AudioPlayManager.getInstance().stopPlay();
            callbackContext.success();
            return true;
        } else {
            callbackContext.error("方法无效！");
            return false;
        }
    }

    /**
     * Registers a new listener with the shared recorder, replacing the one before. Its callbacks
     * drive the popup through the view fields and answer the stored callback field.
     */
    public void initListener() {
        AudioRecordManager.getInstance(webView.getContext()).setAudioRecordListener(new IAudioRecordListener() {

            @Override
            public void onStartRecord() {
            }

            /**
             * 初始化录音Popupwindow
             */
            @Override
            public void initTipView() {
                // Inflated with no parent, since the view goes straight into the popup window.
                View view = View.inflate(webView.getContext(), R.layout.popup_audio_wi_vo,null);

                mStateIV = (ImageView) view.findViewById(R.id.rc_audio_state_image);
                mStateTV = (TextView) view.findViewById(R.id.rc_audio_state_text);
                mTimerTV = (TextView) view.findViewById(R.id.rc_audio_timer);

                // The popup fills the whole screen and is centred over the web view.
                mRecordWindow = new PopupWindow(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                mRecordWindow.showAtLocation(webView.getView(), Gravity.CENTER, 0, 0);
                mRecordWindow.setFocusable(true);
                //是否允许外部点击消失
                mRecordWindow.setOutsideTouchable(false);
                mRecordWindow.setTouchable(false);
            }

            @Override
            public void setTimeoutTipView(int counter) {
                // View updates are skipped when no popup exists, for example after destroyTipView
                // has cleared it.
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.GONE);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    // counter is the countdown number from the recorder, shown in place of the
                    // volume image.
                    mTimerTV.setText(String.format("%s", counter));
                    mTimerTV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void setRecordingTipView() {
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.mipmap.ic_volume_1);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setVisibility(View.GONE);
                }

            }

            @Override
            public void setAudioShortTipView() {
                if (mRecordWindow != null) {
                    // Leaves each view's visibility as it is and only swaps the image and the
                    // text.
                    mStateIV.setImageResource(R.mipmap.ic_volume_wraning);
                    mStateTV.setText(R.string.voice_short);
                }
            }

            @Override
            public void setCancelTipView() {
                // The try makes an exception thrown while updating the popup print its stack trace
                // instead of reaching the recorder.
                try {
                    if (mRecordWindow != null) {
                        mTimerTV.setVisibility(View.GONE);
                        mStateIV.setVisibility(View.VISIBLE);
                        mStateIV.setImageResource(R.mipmap.ic_volume_cancel);
                        mStateTV.setVisibility(View.VISIBLE);
                        mStateTV.setText(R.string.voice_cancel);
                        mStateTV.setBackgroundResource(R.drawable.corner_voice_style);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void destroyTipView() {
                if (mRecordWindow != null) {
                    mRecordWindow.dismiss();
                    // Clearing the window and its views makes the other tip methods do nothing
                    // until initTipView runs again.
                    mRecordWindow = null;
                    mStateIV = null;
                    mStateTV = null;
                    mTimerTV = null;
                }
                // destroyRecord follows stopRecord: when onFinish saved nothing, stop is still unanswered.
                if (!callbackContext.isFinished()) {
                    callbackContext.error("没有录音");
                }
            }

            @Override
            public void onFinish(Uri audioPath, int duration) {
                // If the file does not exist, destroyTipView sends the error.
                File file = new File(audioPath.getPath());
                // audioPath points at the file the recorder wrote; success carries its absolute
                // path and the duration the recorder reports.
                if (file.exists()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("path", file.getAbsolutePath());
                        jsonObject.put("duration", duration);
                        callbackContext.success(jsonObject);
                    } catch (JSONException e) {
                        callbackContext.error("语音异常");
                    }
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
                // Integer division groups levels by five: 0 to 4 give image 1, 12 gives 2 and so
                // image 3, 30 to 34 give image 7, and 35 or more give image 8; levels from -4 to
                // -1 also land on 0.
                switch (db / 5) {
                    case 0:
                        mStateIV.setImageResource(R.mipmap.ic_volume_1);
                        break;
                    case 1:
                        mStateIV.setImageResource(R.mipmap.ic_volume_2);
                        break;
                    case 2:
                        mStateIV.setImageResource(R.mipmap.ic_volume_3);
                        break;
                    case 3:
                        mStateIV.setImageResource(R.mipmap.ic_volume_4);
                        break;
                    case 4:
                        mStateIV.setImageResource(R.mipmap.ic_volume_5);
                        break;
                    case 5:
                        mStateIV.setImageResource(R.mipmap.ic_volume_6);
                        break;
                    case 6:
                        mStateIV.setImageResource(R.mipmap.ic_volume_7);
                        break;
                    default:
                        mStateIV.setImageResource(R.mipmap.ic_volume_8);
                        break;
                }
            }
        });
    }

}
