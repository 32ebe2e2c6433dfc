/*
 * Base dialog built with the custom_dialog style that lets callers choose where its window sits
 * and how large it is. The showLeft, showRight, showTop and showBottom methods store a gravity and
 * then show; onCreate applies that stored gravity, and since a dialog runs onCreate once, a
 * gravity chosen after the first show has no effect. The size helpers edit the window's layout
 * attributes, by screen percentage or to fill the screen.
 */
package com.teltavo.ble.coolmotor.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.blankj.utilcode.util.ScreenUtils;
import com.teltavo.ble.coolmotor.R;

public class MyBaseDialog extends Dialog {
    int gravity = Gravity.CENTER;
    String TAG = getClass().getSimpleName();
    Context baseActivity;


    public MyBaseDialog(Context context) {
        super(context, R.style.custom_dialog);
        baseActivity = context;
    }


    public void showLeft() {
        gravity = Gravity.LEFT;
        show();

    }

    public void showRight() {
        gravity = Gravity.RIGHT;
        show();

    }


    public void showBottom() {
        gravity = Gravity.BOTTOM;
        show();

    }

    public void showTop() {
        gravity = Gravity.TOP;
        show();

    }

    @Override
    public void show() {
        super.show();

    }

    public View getViewHolderView(int res_id, ViewGroup viewGroup) {
        return LayoutInflater.from(getContext()).inflate(res_id, viewGroup, false);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(gravity);
    }

    public void setWidthHeightPercent(int widthPercent, int heightPercent) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        int screenWidth = ScreenUtils.getScreenWidth();
        int screenHeight = ScreenUtils.getScreenHeight();


        // Integer arithmetic truncates: a 1080-wide screen at 80 percent gives 1080*80/100 = 864.
        layoutParams.width = screenWidth * widthPercent / 100;
        layoutParams.height = screenHeight * heightPercent / 100;
    }

    public void setFullScreen() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // A dim amount of 0 means no darkening of the content behind the window.
        params.dimAmount = 0f;
    }


    public View getRootView() {

        // Returns the content frame inside the decor view, which holds the layout given to
        // setContentView.
        return getWindow().getDecorView().findViewById(android.R.id.content);
    }

}
