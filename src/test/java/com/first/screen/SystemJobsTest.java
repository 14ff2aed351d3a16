/*
 * Sends ScreenService's system actions one at a time and checks what they visibly do, read back
 * from Robolectric's shadows. It covers which system screens start, which settings flip, which
 * radios and ringer modes change and which toasts appear. It also checks when the screen-off
 * receiver and keyguard are active, and that a wallpaper download is queued and its completion
 * reaches the service.
 */
package com.first.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.first.screen.service.ScreenService.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;

import com.armsescreen.privacyscreen.SniperAWP.R;
import com.first.screen.activity.MainActivity;
import com.first.screen.service.ScreenService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SystemJobsTest extends ServiceTestBase {

    private boolean screenWatched() {
        // Read by reflection from the service's field named mKeyguardLock, so renaming that field
        // breaks this helper.
        KeyguardManager.KeyguardLock lock = ReflectionHelpers.getField(service.get(), "mKeyguardLock");
        boolean registered = shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF));
        // Registered must go with a disabled keyguard lock; if the two disagree, the test fails,
        // so each call checks both.
        assertEquals(registered, !shadowOf(lock).isEnabled());
        return registered;
    }

    @Test
    public void startShowsTheSettingsAndWatchesTheScreen() {
        // This key comes from the preference XML, which proves the activity loaded its settings.
        assertNotNull(activity.get().findPreference("key_lockscreen_enable"));
        assertTrue(screenWatched());
        // Completed downloads are watched from the start as well.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    @Test
    public void systemScreensOpen() {
        // Each pair holds a service action and the system Intent action it must start.
        String[][] screens = {{ACTION_CLOCK_SETTING, AlarmClock.ACTION_SET_ALARM},
                {ACTION_CAMERA, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA},
                {ACTION_GPS_TOGGLE, Settings.ACTION_LOCATION_SOURCE_SETTINGS},
                {ACTION_DIAL, Intent.ACTION_DIAL}};
        for (String[] screen : screens) {
            send(screen[0]);
            // nextStarted takes the Intent off the queue, so each pass sees only its own action's
            // activity.
            assertEquals(screen[1], nextStarted().getAction());
        }
    }

    @Test
    public void calculatorFallsBackToThePreferredAppThenToAToast() {
        send(ACTION_CACULATOR);
        // Robolectric records started activities without checking they exist, so the service's
        // first choice shows up as it is.
        assertEquals("com.android.calculator2", nextStarted().getComponent().getPackageName());

        // From here, starting an activity that doesn't resolve fails as it would on a device, and
        // the service must fall back to its toast.
        shadowOf(app).checkActivities(true);
        send(ACTION_CACULATOR);
        assertEquals(app.getString(R.string.there_is_no_caculator), ShadowToast.getTextOfLatestToast());

        // any installed app may be named, this one too
        prefs().edit().putString("pref_key_system_caculator", app.getPackageName()).commit();
        // With the preference naming this package, the activity started is MainActivity.
        send(ACTION_CACULATOR);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void airplaneModeAndRotationFlipAndFlipBack() {
        ContentResolver resolver = app.getContentResolver();
        String[][] toggles = {{ACTION_AIRPLANE_MODE_TOGGLE, Settings.System.AIRPLANE_MODE_ON},
                {ACTION_ROTATION_TOGGLE, Settings.System.ACCELEROMETER_ROTATION}};
        for (String[] toggle : toggles) {
            // Each setting starts at 0; two sends must give 1 and then 0 again.
            Settings.System.putInt(resolver, toggle[1], 0);
            for (String value : new String[] {"1", "0"}) {
                send(toggle[0]);
                assertEquals(value, Settings.System.getString(resolver, toggle[1]));
            }
        }
        // Flipping airplane mode must also broadcast the change, as the first broadcast of the
        // test.
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void wifiBluetoothAndRingerSwitchAndSwitchBack() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Wi-Fi and Bluetooth start from whatever Robolectric reports, so only the flip is
        // checked.
        boolean wifiOn = wifi.isWifiEnabled();
        boolean bluetoothOn = bluetooth.isEnabled();
        // From silent, the ringer action must step to normal, then vibrate, then normal again, in
        // the listed order.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        for (int ringerMode : new int[] {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE,
                AudioManager.RINGER_MODE_NORMAL}) {
            send(ACTION_WIFI_TOGGLE);
            send(ACTION_BLUETOOTH_TOGGLE);
            send(ACTION_NODISTURB_TOGGLE);
            wifiOn = !wifiOn;
            bluetoothOn = !bluetoothOn;
            assertEquals(wifiOn, wifi.isWifiEnabled());
            assertEquals(bluetoothOn, bluetooth.isEnabled());
            assertEquals(ringerMode, audio.getRingerMode());
        }

        // Without Bluetooth support, the toggle must show a toast instead.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        send(ACTION_BLUETOOTH_TOGGLE);
        assertEquals(app.getString(R.string.there_is_no_bluetooth), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkToggleOpensTheDataSettingsWhereMobileDataCannotBeSwitched() {
        // With no active network, the action must open the data roaming settings.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(ACTION_NETWORK_TOGGLE);
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void screenReceiverAndKeyguardFollowTheActionsAndTheSwitch() {
        // screenWatched checks after each send that the keyguard followed too.
        send(ACTION_UNREGISTER_SCREEN_RECEIVER);
        assertFalse(screenWatched());
        send(ACTION_REGISTER_SCREEN_RECEIVER);
        assertTrue(screenWatched());

        // Turning the preference off stops the watching without any action, and a later register
        // action is ignored.
        prefs().edit().putBoolean("key_lockscreen_enable", false).commit();
        assertFalse(screenWatched());
        send(ACTION_REGISTER_SCREEN_RECEIVER);
        assertFalse(screenWatched());
        // Turning it back on resumes watching at once.
        prefs().edit().putBoolean("key_lockscreen_enable", true).commit();
        assertTrue(screenWatched());

        // stopApp destroys service again, so a fresh one is created with the switch off for it to
        // destroy.
        service.destroy();
        prefs().edit().putBoolean("key_lockscreen_enable", false).commit();
        service = Robolectric.buildService(ScreenService.class).create();
    }

    @Test
    public void screenOffBringsUpMainActivity() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent started = nextStarted();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The started Intent must carry key_flag 1; the 0 here is only the default when the extra
        // is missing.
        assertEquals(1, started.getIntExtra("key_flag", 0));
    }

    @Test
    public void wallpaperDownloadIsEnqueuedFromTheSetAddressAndItsCompletionReachesTheService() {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        send(ACTION_DOWNLOAD_SCREEN_WALLPAPER);
        // With no address stored, nothing may be queued.
        assertEquals(0, shadowOf(downloads).getRequestCount());

        prefs().edit().putString("pref_key_screen_wallpaper_url", "http://localhost/wallpaper.jpg").commit();
        send(ACTION_DOWNLOAD_SCREEN_WALLPAPER);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The test takes id 0 for the only request queued.
        long id = 0;
        assertEquals("http://localhost/wallpaper.jpg", shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());

        // The completion for that id must reach the service, which logs a path ending in the
        // destination MainActivity set.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ScreenService");
        // Only the newest log line under the tag is checked.
        assertTrue(logs.get(logs.size() - 1).msg.endsWith("/Pictures/screen_wallpaper"));
    }
}
