/*
 * Shows the app's settings screen from R.xml.preference and starts ScreenService when created. It
 * also puts its Handler into MyApplication.mHandlers under its class name, so other code can post
 * to it while the activity lives. A message whose what is 8 makes it queue a wallpaper download
 * with the system DownloadManager, using the address stored in the default preferences.
 */
package com.first.screen.activity;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.armsescreen.privacyscreen.SniperAWP.R;
import com.first.screen.application.MyApplication;
import com.first.screen.service.ScreenService;
import com.first.screen.util.LogUtil;

import java.lang.ref.WeakReference;

public class MainActivity extends PreferenceActivity {

    final private static String TAG = MainActivity.class.getSimpleName();

    /**
     * Created with the activity on the main thread, so messages run there; every code other than 8
     * is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 8) {
                downloadScreenWallpaper();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);
        startService(new Intent(this, ScreenService.class));
        // Held only weakly, and removed again in onDestroy, so a later lookup by this name finds
        // nothing instead of a finished activity's Handler.
        MyApplication.mHandlers.put(MainActivity.class.getName(), new WeakReference<Handler>(mHandler));
    }

    @Override
    protected void onDestroy() {
        MyApplication.mHandlers.remove(MainActivity.class.getName());
        super.onDestroy();
    }

    private void downloadScreenWallpaper() {
        String url = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_key_screen_wallpaper_url", "");
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The file goes to the app's own external files directory, under Pictures, named
            // screen_wallpaper.
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_PICTURES, "screen_wallpaper");
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        } catch (Exception e) {
            // A failure, such as an address that DownloadManager.Request rejects, is only logged.
            LogUtil.d(TAG, "download screen wallpaper failed");
            e.printStackTrace();
        }
    }
}
