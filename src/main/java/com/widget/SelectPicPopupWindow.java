/*
 * Inflates a popup with two action buttons labelled by the caller and a cancel button, and shows
 * each action button only when its flag is true. Both action buttons report to one caller
 * listener, which must tell them apart by the clicked view. The popup closes on cancel or on a
 * touch released above the view with id pop_layout. The window fills the parent's width, takes
 * focus and draws a translucent dark background.
 */
package com.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.lorrabex.R;

public class SelectPicPopupWindow extends PopupWindow {


    private Button btn_take_photo, btn_pick_photo, btn_cancel;
    private View mMenuView;

    public SelectPicPopupWindow(Activity context, String takePhotoText, boolean takePhotoShow, String takeAlbumText, boolean takeAlbumShow, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.popup_window_dialog, null);
        btn_take_photo = (Button) mMenuView.findViewById(R.id.btn_take_photo);
        btn_pick_photo = (Button) mMenuView.findViewById(R.id.btn_pick_photo);
        btn_take_photo.setText(takePhotoText);
        btn_pick_photo.setText(takeAlbumText);
        // GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
        if (takePhotoShow) {
            btn_take_photo.setVisibility(View.VISIBLE);
        } else {
            btn_take_photo.setVisibility(View.GONE);
        }
        if (takeAlbumShow) {
            btn_pick_photo.setVisibility(View.VISIBLE);
        } else {
            btn_pick_photo.setVisibility(View.GONE);
        }
        btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
        // Both action buttons share itemsOnClick, so the caller checks v.getId() to know which one
        // was pressed; the popup does not dismiss itself on these clicks.
        btn_take_photo.setOnClickListener(itemsOnClick);
        btn_pick_photo.setOnClickListener(itemsOnClick);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dismiss();

            }
        });

        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable together with the non-null background set below lets the popup take input
        // focus and be closed by the back key.
        this.setFocusable(true);
        this.setAnimationStyle(R.style.popupAnimation);
        // ARGB value: alpha 0xb0 (176 of 255) over black, so the screen behind shows through
        // darkened.
        ColorDrawable dw = new ColorDrawable(0xb0000000);

        this.setBackgroundDrawable(dw);

        // Dismiss when the touch is released above the popup's content
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // Compares the touch's y inside mMenuView with pop_layout's top offset; e.g. with
                // a top of 400, a release at y 250 dismisses and one at y 450 does not.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Consuming every event keeps the gesture coming to this listener until ACTION_UP
                // arrives.
                return true;
            }
        });

    }


}
