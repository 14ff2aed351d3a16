/*
 * Shows a floating ball and a larger floating panel as overlay windows and records them in two
 * static fields, so any caller with a Context can add or remove them. Dragging the ball moves its
 * window. A tap that isn't a drag swaps the ball for the panel, and a tap on the panel closes it.
 * isWindowShowing tells whether either one is up; RefreshTimerTask uses it so it doesn't add
 * another ball.
 */
package com.first.screen.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.armsescreen.privacyscreen.SniperAWP.R;

public class FloatWindowManager {

    /**
     * Null when the matching window was never added or has been removed.
     */
    private static View sSmallWindow = null;
    private static View sBigWindow = null;

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Each window gets fresh params: sized to its content, an overlay that never takes key focus,
     * so input still reaches the app below, and anchored top-left, so x and y are offsets from the
     * screen corner.
     */
    private static WindowManager.LayoutParams newLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        return params;
    }

    public static void createSmallWindow(final Context context) {
        // A second call while the ball is recorded does nothing, so repeated timer ticks can't
        // stack balls.
        if (sSmallWindow != null) {
            return;
        }
        final WindowManager windowManager = getWindowManager(context);
        final WindowManager.LayoutParams params = newLayoutParams();
        // Finger movement within this many pixels still counts as a tap.
        final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        ImageView ball = new ImageView(context);
        ball.setImageResource(R.drawable.dragball_normal);
        ball.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: where the finger and the window were at ACTION_DOWN.
            private float mDownX, mDownY;
            private int mDownWindowX, mDownWindowY;
            private boolean mIsDragging = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mDownX = event.getRawX();
                        mDownY = event.getRawY();
                        // params is the same object passed to addView, so its x and y hold the
                        // window's current position.
                        mDownWindowX = params.x;
                        mDownWindowY = params.y;
                        mIsDragging = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - mDownX;
                        float dy = event.getRawY() - mDownY;
                        // Once the finger leaves the slop square, the gesture stays a drag even if
                        // the finger comes back. Example: slop 8, window at (100, 200), finger
                        // moved (12, 3); 12 > 8, so the window moves to (112, 203).
                        if (mIsDragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                            mIsDragging = true;
                            params.x = mDownWindowX + (int) dx;
                            params.y = mDownWindowY + (int) dy;
                            windowManager.updateViewLayout(v, params);
                        }
                        break;
                }
                // a drag is no click
                return mIsDragging;
            }
        });
        ball.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ball is removed first so the panel replaces it; isWindowShowing then keeps
                // the timer from adding a ball until the panel closes.
                removeSmallWindow(context);
                createBigWindow(context);
            }
        });
        windowManager.addView(ball, params);
        sSmallWindow = ball;
    }

    /**
     * Does nothing when no ball is recorded, so callers need not check first.
     */
    public static void removeSmallWindow(Context context) {
        if (sSmallWindow != null) {
            getWindowManager(context).removeView(sSmallWindow);
            sSmallWindow = null;
        }
    }

    private static void createBigWindow(final Context context) {
        // Inflated with no parent, so the layout's root view becomes the window.
        sBigWindow = View.inflate(context, R.layout.float_window_big, null);
        sBigWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeBigWindow(context);
            }
        });
        getWindowManager(context).addView(sBigWindow, newLayoutParams());
    }

    /**
     * Does nothing when no panel is recorded.
     */
    public static void removeBigWindow(Context context) {
        if (sBigWindow != null) {
            getWindowManager(context).removeView(sBigWindow);
            sBigWindow = null;
        }
    }

    public static boolean isWindowShowing() {
        return sSmallWindow != null || sBigWindow != null;
    }
}
