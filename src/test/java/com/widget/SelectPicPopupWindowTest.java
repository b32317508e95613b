/*
 * Shows SelectPicPopupWindow over a bare Robolectric activity and checks that each option's label
 * and flag set its button's text and visibility. It also checks that a tap on an option reaches
 * the given listener with the button's id and leaves the popup open, and that cancel closes the
 * popup without reaching the listener.
 */
package com.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.lorrabex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectPicPopupWindowTest {

    @Test
    public void showsChosenOptionsPassesClicksAndCancelCloses() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        final List<Integer> clicked = new ArrayList<Integer>();
        // Each option is a label and a show flag: the one passed true must be visible with its
        // label, the one passed false must be GONE.
        SelectPicPopupWindow popup = new SelectPicPopupWindow(host.get(), "拍照", true, "相册", false,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        clicked.add(v.getId());
                    }
                });
        popup.showAtLocation(host.get().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        View menu = popup.getContentView();
        Button take = (Button) menu.findViewById(R.id.btn_take_photo);
        assertEquals("拍照", take.getText().toString());
        assertEquals(View.VISIBLE, take.getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_pick_photo).getVisibility());
        assertEquals(R.style.popupAnimation, popup.getAnimationStyle());

        take.performClick();
        assertEquals(R.id.btn_take_photo, (int) clicked.get(0));
        assertTrue(popup.isShowing());
        // Cancel must dismiss the popup without passing its click on, so the first tap stays the
        // only one recorded.
        menu.findViewById(R.id.btn_cancel).performClick();
        assertFalse(popup.isShowing());
        assertEquals(1, clicked.size());
        host.destroy();
    }
}
