/*
 * A title bar view that inflates its layout into itself, holds left and right button views and a
 * title text, and forwards clicks on the two buttons to a TitleBarOnClickListener that can be
 * replaced. Both constructors install a default listener that uses mActivity, so setmActivity must
 * be called before the first click reaches it. The default left action finishes that activity and
 * the right action shows a toast. The right button also acts as a refresh indicator: showRefresh
 * restarts a linearly interpolated animation on it, and hideRefresh clears it.
 */
package com.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrabex.R;

/**
 * 自定义标题栏
 */
public class TitleBar extends LinearLayout implements android.view.View.OnClickListener {

    /**
     * Callbacks for the two title bar buttons, dispatched from onClick.
     */
    public interface TitleBarOnClickListener {
        void onBtnLeftClick();

        void onBtnRightClick();
    }

    /**
     * Set only through setmActivity; the default listener finishes it or uses it as the toast's
     * context.
     */
    private Activity mActivity;

    /** 左侧按钮 */
    private TextView btnLeft;
    /** 右侧按钮 */
    private TextView btnRight;
    /** 标题 */
    private TextView titleName;
    private RelativeLayout rlTitleBarBody;// title整体布局

    private Context mContext;

    private LinearLayout layout;

    private TitleBarOnClickListener mClickListener;

    private Animation refreshAnimation;

    public TitleBar(Context context) {
        super(context);
        mContext = context;
        initWidget(null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The attributes go to the superclass only; this class reads none of them itself.
        initWidget(null);
    }

    /**
     * A null handler selects DefaultClickListenerImpl; both constructors pass null, so
     * setmClickListener is the way to install a custom listener.
     */
    private void initWidget(TitleBarOnClickListener clickHandler) {
        if (clickHandler == null) {
            mClickListener = new DefaultClickListenerImpl();
        } else {
            mClickListener = clickHandler;
        }
        // With attachToRoot true, inflate returns the root passed in, which is this TitleBar. The
        // cast to LinearLayout therefore holds, and the lookups below search its new children.
        layout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.widget_title_bar, this, true);
        rlTitleBarBody = (RelativeLayout) layout.findViewById(R.id.widget_title_bar);
        btnLeft = (TextView) layout.findViewById(R.id.title_left_btn);
        btnLeft.setOnClickListener(this);

        btnRight = (TextView) layout.findViewById(R.id.title_right_btn);
        btnRight.setOnClickListener(this);

        titleName = (TextView) layout.findViewById(R.id.title_name);

        // Loaded once and reused; showRefresh restarts this same instance.
        refreshAnimation = AnimationUtils.loadAnimation(mContext, R.anim.title_bar_refresh);
        refreshAnimation.setInterpolator(new LinearInterpolator());
    }

    private class DefaultClickListenerImpl implements TitleBarOnClickListener {

        @Override
        public void onBtnLeftClick() {
            mActivity.finish();
        }

        @Override
        public void onBtnRightClick() {
            Toast.makeText(mActivity, "您点击了右边按钮", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {

        // Identity comparison against the current button fields picks the callback; a click from
        // any other view is ignored.
        if (btnLeft == v) {
            mClickListener.onBtnLeftClick();
        } else if (btnRight == v) {
            mClickListener.onBtnRightClick();
        }

    }

    /**
     * INVISIBLE rather than GONE, so the hidden button still keeps its space in the layout.
     */
    public void showBtnLeft(boolean show) {
        if (show) {
            btnLeft.setVisibility(VISIBLE);
        } else {
            btnLeft.setVisibility(INVISIBLE);
        }
    }

    public void showBtnRight(boolean show) {
        if (show) {
            btnRight.setVisibility(VISIBLE);
        } else {
            btnRight.setVisibility(INVISIBLE);
        }
    }

    public void setTitleName(String title) {
        titleName.setText(title);
    }

    /**
     * Takes a string resource id rather than literal text.
     */
    public void setTitleName(int titleId) {
        titleName.setText(titleId);
    }

    public Activity getmActivity() {
        return mActivity;
    }

    public void setmActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public TextView getBtnLeft() {
        return btnLeft;
    }

    public void setBtnLeft(Button btnLeft) {
        this.btnLeft = btnLeft;
    }

    public TextView getBtnRight() {
        return btnRight;
    }

    public void setBtnRight(Button btnRight) {
        this.btnRight = btnRight;
    }

    public TextView getTitle() {
        return titleName;
    }

    public void setTitle(TextView title) {
        this.titleName = title;
    }

    /**
     * Once an animation has run, hasStarted stays true. Clearing it first makes the next
     * startAnimation begin from the start instead of continuing.
     */
    public void showRefresh() {
        if (refreshAnimation != null && btnRight != null) {
            if (refreshAnimation.hasStarted()) {
                btnRight.clearAnimation();
            }
            btnRight.startAnimation(refreshAnimation);
        }
    }

    /**
     * Stops the animation but keeps the loaded object, so showRefresh can start it again later.
     */
    public void hideRefresh() {
        btnRight.clearAnimation();
    }

    public TitleBarOnClickListener getmClickListener() {
        return mClickListener;
    }

    /**
     * Replaces the default listener; every later button click goes to the new one.
     */
    public void setmClickListener(TitleBarOnClickListener mClickListener) {
        this.mClickListener = mClickListener;
    }

    /**
     * 设置title背景
     */
    public void setTitleBarBackGround(int color) {
        // The value is handed to setBackgroundResource, so it must be a drawable or color resource
        // id, not a raw ARGB color.
        if (rlTitleBarBody != null)
            rlTitleBarBody.setBackgroundResource(color);
    }
}
