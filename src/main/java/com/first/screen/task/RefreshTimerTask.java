/*
 * A TimerTask that, on each tick, moves to the main thread and makes the floating ball match two
 * flags. One is the drag-ball preference, kept current through the preference listener; the other
 * is a hide request from hideSmallWindow. It neither schedules itself nor registers itself as a
 * listener, so whoever creates it must do both.
 */
package com.first.screen.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.first.screen.util.FloatWindowManager;

import java.util.TimerTask;

public class RefreshTimerTask extends TimerTask implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Context mContext = null;
    /**
     * run() is called on the Timer's own thread, but window changes have to happen on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mIsDragBallEnabled = true;
    private boolean mIsSmallWindowHidden = false;

    public RefreshTimerTask(Context context) {
        mContext = context;
        // Read once here; after this, changes arrive only through onSharedPreferenceChanged.
        mIsDragBallEnabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("key_dragball_enable", true);
    }

    @Override
    public void run() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsDragBallEnabled) {
                    FloatWindowManager.removeSmallWindow(mContext);
                } else if (!mIsSmallWindowHidden && !FloatWindowManager.isWindowShowing()) {
                    FloatWindowManager.createSmallWindow(mContext);
                }
            }
        });
    }

    public void hideSmallWindow(boolean hide) {
        // Showing again is left to the next tick, which recreates the ball if the preference
        // allows it.
        mIsSmallWindowHidden = hide;
        if (hide) {
            FloatWindowManager.removeSmallWindow(mContext);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("key_dragball_enable")) {
            mIsDragBallEnabled = sharedPreferences.getBoolean("key_dragball_enable", true);
        }
    }
}
