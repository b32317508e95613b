/*
 * A dialog with an indeterminate spinner above one line of white text on a translucent dark panel.
 * The constructor builds the whole layout in code, and setMessage changes the text at any time
 * after that.
 */
package com.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载对话框：转圈进度条和一行提示文字。
 */
public class LoadingProgressDialog extends Dialog {
    private final TextView messageView;

    /**
     * The theme goes straight to Dialog; because the content view is set here, callers only need
     * to supply the message.
     */
    public LoadingProgressDialog(Context context, int theme) {
        super(context, theme);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(40, 30, 40, 30);
        layout.setBackgroundColor(0xCC000000);
        layout.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        layout.addView(messageView);
        setContentView(layout);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
