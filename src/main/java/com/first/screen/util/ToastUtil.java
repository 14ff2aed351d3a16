/*
 * Shows a short toast of a string resource through MyApplication's Context, so the application's
 * onCreate must have run.
 */
package com.first.screen.util;

import android.widget.Toast;

import com.first.screen.application.MyApplication;

public class ToastUtil {

    public static void showToastForShortDuration(int resId) {
        Toast.makeText(MyApplication.getContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
