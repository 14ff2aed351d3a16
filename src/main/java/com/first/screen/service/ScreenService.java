/*
 * Runs as a long-lived Android service that acts as the command hub for a replacement lock screen.
 * Other components call startService with one of the public ACTION_ strings, and onStartCommand
 * turns each into a system toggle (Wi-Fi, Bluetooth, ringer, rotation, airplane mode, mobile
 * data), an activity launch, a MusicPlayController call or a change to the lock-screen receiver.
 * onCreate builds the managers, helpers, receivers and a RefreshTimerTask that runs every 500 ms,
 * and onDestroy takes the same pieces down. The key_lockscreen_enable setting decides, through
 * registerScreenReceiver and unregisterScreenReceiver, whether screen-off events open MainActivity
 * and whether the system keyguard is disabled, with mIsScreenReceiverRegistered keeping those two
 * calls paired.
 */
package com.first.screen.service;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.armsescreen.privacyscreen.SniperAWP.R;
import com.first.screen.activity.MainActivity;
import com.first.screen.application.MyApplication;
import com.first.screen.task.RefreshTimerTask;
import com.first.screen.util.FlashLight;
import com.first.screen.util.FloatWindowManager;
import com.first.screen.util.LogUtil;
import com.first.screen.util.MusicPlayController;
import com.first.screen.util.StorageUtil;
import com.first.screen.util.ToastUtil;

import java.lang.reflect.Method;
import java.util.Timer;

/**
 * Implements the preference listener so that a runtime change to key_lockscreen_enable adds or
 * removes the screen receiver while the service keeps running.
 */
public class ScreenService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    final private static String TAG = ScreenService.class.getSimpleName();
    private FlashLight mFlashLight = null;
    private MusicPlayController mMusicPlayController = null;

    /**
     * One binder per service instance, and onBind hands the same object to every client.
     */
    private ScreenLocalBinder mBinder = new ScreenLocalBinder();
    /**
     * The Timer runs the refresh task on its own background thread. A cancelled Timer cannot be
     * scheduled again, so each new service instance gets a fresh one from this initializer.
     */
    private Timer mTimer = new Timer();
    private RefreshTimerTask mRefreshTask = null;

    private AudioManager mAudioManager = null;
    private WifiManager mWifiManager = null;
    private ConnectivityManager mConnectivityManager = null;
    private KeyguardManager.KeyguardLock mKeyguardLock = null;
    private SharedPreferences mDefaultPreferences = null;

    /**
     * Keeps registerScreenReceiver and unregisterScreenReceiver idempotent. Unregistering a
     * receiver that is not registered throws IllegalArgumentException, and the flag also keeps
     * each disableKeyguard paired with one reenableKeyguard.
     */
    private boolean mIsScreenReceiverRegistered = false;

    public static final String ACTION_FLASHLIGHT_TOGGLE = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_FLASHLIGHT_TOGGLE";
    public static final String ACTION_FLASHLIGHT_STATE_QUERY = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_FLASHLIGHT_STATE_QUERY";

    public static final String ACTION_CLOCK_SETTING = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_CLOCK_SETTING";
    public static final String ACTION_CACULATOR = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_CACULATOR";
    public static final String ACTION_CAMERA = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_CAMERA";

    public static final String ACTION_AIRPLANE_MODE_TOGGLE = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_AIRPLANE_MODE_TOGGLE";
    public static final String ACTION_GPS_TOGGLE = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_GPS_TOGGLE";
    public static final String ACTION_WIFI_TOGGLE = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_WIFI_TOGGLE";
    public static final String ACTION_NETWORK_TOGGLE = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_NETWORK_TOGGLE";
    public static final String ACTION_BLUETOOTH_TOGGLE = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_BLUETOOTH_TOGGLE";
    public static final String ACTION_NODISTURB_TOGGLE = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_NODISTURB_TOGGLE";
    public static final String ACTION_ROTATION_TOGGLE = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_ROTATION_TOGGLE";

    public static final String ACTION_PLAY = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_PAUSE";
    public static final String ACTION_STOP = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_STOP";
    public static final String ACTION_PREVIOUS = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_NEXT";

    public static final String ACTION_REGISTER_SCREEN_RECEIVER = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_REGISTER_SCREEN_RECEIVER";
    public static final String ACTION_UNREGISTER_SCREEN_RECEIVER = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_UNREGISTER_SCREEN_RECEIVER";

    public static final String ACTION_DOWNLOAD_SCREEN_WALLPAPER = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_DOWNLOAD_SCREEN_WALLPAPER";

    public static final String ACTION_STAY_FOREGROUND_FOR_DRAGBALL = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_STAY_FOREGROUND_FOR_DRAGBALL";
    public static final String ACTION_SHOW_DRAGBALL = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_SHOW_DRAGBALL";
    public static final String ACTION_DIAL = "com.armsescreen.privacyscreen.SniperAWP.ScreenService.ACTION_DIAL";

    /**
     * Set to the application context as the first step of onCreate.
     */
    private Context context = null;

    @Override
    public void onCreate() {
        LogUtil.i(TAG, "onCreate");
        context = getApplicationContext();
        // This has to run before registerScreenReceiver below, because that method reads
        // key_lockscreen_enable through StorageUtil.getDB.
        StorageUtil.initDB(this); // 先初始化数据库
        super.onCreate();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Creating the lock has no effect by itself. The keyguard is only suppressed when
        // registerScreenReceiver calls disableKeyguard on it.
        mKeyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("keyguard");

        mMusicPlayController = new MusicPlayController(this);
        mFlashLight = new FlashLight(this);

        // The storage receiver calls into mMusicPlayController, so it is registered only after the
        // controller exists.
        startWatchingExternalStorage();

        mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Needs both mKeyguardLock and the initialized database, so it follows both of them. It is
        // called before the preference listener is attached.
        registerScreenReceiver();
        mDefaultPreferences.registerOnSharedPreferenceChangeListener(this);
        mRefreshTask = new RefreshTimerTask(this);
        // The refresh task listens to the same preferences as this service, and onDestroy detaches
        // both listeners.
        mDefaultPreferences.registerOnSharedPreferenceChangeListener(mRefreshTask);
        // First run is immediate, then every 500 ms. With fixed-rate scheduling, a run that is
        // delayed makes the Timer fire the missed runs in quick succession to catch up.
        mTimer.scheduleAtFixedRate(mRefreshTask, 0, 500);

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(mDownloadReceiver, filter);
    }

    /**
     * Matches the action by exact string comparison, and actions not listed are ignored. The whole
     * chain sits inside a catch-all, so a failing branch only prints a stack trace. START_STICKY
     * asks the system to recreate the service after it is killed, and that restart delivers a null
     * intent, which the check below skips.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getAction() != null) {
                LogUtil.i(TAG, "onStartCommand" + intent.getAction());
                LogUtil.i(TAG, "onStartCommand : " + intent.getAction());

                if (intent.getAction().equals(ACTION_FLASHLIGHT_TOGGLE)) {
                    mFlashLight.toggle();
                } else if (intent.getAction().equals(ACTION_FLASHLIGHT_STATE_QUERY)) {
                    // The caller used startService and gets no return value, so the answer goes
                    // out as a global broadcast of either the on or the off action.
                    if (mFlashLight.isWorking()) {
                        sendBroadcast(new Intent(FlashLight.ACTION_FLASHLIHGT_ON));
                    } else {
                        sendBroadcast(new Intent(FlashLight.ACTION_FLASHLIHGT_OFF));
                    }
                } else if (intent.getAction().equals(ACTION_CLOCK_SETTING)) {
                    try {
                        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                        // Service context, and every launch in this method sets it for that
                        // reason.
                        startActivity(new Intent(AlarmClock.ACTION_SET_ALARM).setFlags(
                        		Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals(ACTION_CACULATOR)) {
                    try {
                    	Log.e("tag", "screenservice caculator");
                        // Tries the stock calculator component first. If that throws, it launches
                        // the package stored in pref_key_system_caculator instead. When that
                        // preference is missing or the package has no launch intent, the resulting
                        // exception reaches the inner catch, which shows the no-calculator toast.
                        startActivity(new Intent()
                        					.setClassName("com.android.calculator2", "com.android.calculator2.Calculator")
                        					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            String packageName = mDefaultPreferences.getString("pref_key_system_caculator", null);
                            LogUtil.i(TAG, "System Caculator package name:" + packageName);
                            startActivity(getPackageManager().getLaunchIntentForPackage(packageName).setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception ee) {
                            ee.printStackTrace();
                            ToastUtil.showToastForShortDuration(R.string.there_is_no_caculator);
                        }
                    }
                } else if (intent.getAction().equals(ACTION_CAMERA)) {
                    startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                    						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (intent.getAction().equals(ACTION_AIRPLANE_MODE_TOGGLE)) {
                	Log.e("tag", "飞行模式的service类触发了吗");
					// Airplane mode is read as a string, where "0" means off, and the opposite
					// value is written back. The ACTION_AIRPLANE_MODE_CHANGED broadcast then tells
					// listeners to re-read the setting.
					if (Settings.System.getString(getContentResolver(),
							Settings.System.AIRPLANE_MODE_ON).equals("0")) {
						Log.e("tag", "飞行模式的service类未启动状态");
						Settings.System.putInt(getContentResolver(),
								Settings.System.AIRPLANE_MODE_ON, 1);
					} else {
						Log.e("tag", "飞行模式的service类启动状态");
						Settings.System.putInt(getContentResolver(),
								Settings.System.AIRPLANE_MODE_ON, 0);
					}
					sendBroadcast(new Intent(
							Intent.ACTION_AIRPLANE_MODE_CHANGED));
                } else if (intent.getAction().equals(ACTION_GPS_TOGGLE)) {
                    Toast.makeText(this,"", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (intent.getAction().equals(ACTION_WIFI_TOGGLE)) {
					// Acts only in the two steady states. While Wi-Fi is enabling, disabling or in
					// an unknown state the request is ignored, so a quick second tap cannot
					// reverse a change that is still in progress.
					if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
						mWifiManager.setWifiEnabled(true);
					} else if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
						mWifiManager.setWifiEnabled(false);
					}
                } else if (intent.getAction().equals(ACTION_NETWORK_TOGGLE)) {
                    // currentState first reflects whether any active network is connected. If
                    // reflection then succeeds, getMobileDataEnabled overwrites it. If reflection
                    // throws before that, the connectivity value survives into the catch. Example:
                    // Wi-Fi is connected and getMethod fails, so currentState stays true and no
                    // settings screen opens.
                    boolean currentState = false;
                    try{
                        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {
                            currentState = true;
                        }

                        // hidden ConnectivityManager API, reached through reflection
                        Class<?> c = mConnectivityManager.getClass();
                        Method getMobileDataEnabled = c.getMethod("getMobileDataEnabled");
                        currentState = (Boolean)(getMobileDataEnabled.invoke(mConnectivityManager));
                        Method setMobileDataEnabled = c.getMethod("setMobileDataEnabled", Boolean.TYPE);
                        setMobileDataEnabled.invoke(mConnectivityManager, !currentState);
                        // A local, in-process broadcast carries the new mobile-data state, which
                        // is the inverse of what was read, so UI in this app can update.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(
                                new Intent("com.first.screen.ACTION_MOBILE_NETWORK_STATE_CHANGE")
                                        .putExtra("extra_key_mobile_network_enable", !currentState));
                        LogUtil.d(TAG, "setMobileDataEnabled" + !currentState);
                    }catch (Exception e){
                        LogUtil.d(TAG, "reflect to MobileDataEnabled failed");
                        e.printStackTrace();
                        // Falls back to the data roaming settings screen only when no network was
                        // seen as connected.
                        if (!currentState) {
                            try {
                                startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                } else if (intent.getAction().equals(ACTION_BLUETOOTH_TOGGLE)) {
                    // A null default adapter means the device has no Bluetooth, which is reported
                    // with a toast instead of a toggle.
                    BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                    if (ba == null) {
                        ToastUtil.showToastForShortDuration(R.string.there_is_no_bluetooth);
                    } else if (ba.isEnabled()) {
                        ba.disable();
                    } else {
                        ba.enable();
                    }
                } else if (intent.getAction().equals(ACTION_NODISTURB_TOGGLE)) {
                    // Silent and vibrate both go to normal, and normal goes to vibrate. Repeated
                    // toggles therefore alternate between normal and vibrate and never land on
                    // silent.
                    switch (mAudioManager.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:
                        case AudioManager.RINGER_MODE_VIBRATE:
                            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            break;
                    }
                } else if (intent.getAction().equals(ACTION_ROTATION_TOGGLE)) {
                    // ACCELEROMETER_ROTATION is "1" for auto-rotate and "0" for a fixed
                    // orientation. Any value other than "0" is treated as on and switched off.
                    if (Settings.System.getString(getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION).equals("0")) {
                        Settings.System.putString(getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION, "1");
                    } else {
                        Settings.System.putString(getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION, "0");
                    }
                } else if (intent.getAction().equals(ACTION_PLAY)) {
                    mMusicPlayController.processPlayRequest();
                } else if (intent.getAction().equals(ACTION_PAUSE)) {
                    mMusicPlayController.processPauseRequest();
                } else if (intent.getAction().equals(ACTION_STOP)) {
                    mMusicPlayController.processStopRequest();
                } else if (intent.getAction().equals(ACTION_PREVIOUS)) {
                    mMusicPlayController.processPreviousRequest();
                } else if (intent.getAction().equals(ACTION_NEXT)) {
                    mMusicPlayController.processNextRequest();
                } else if (intent.getAction().equals(ACTION_REGISTER_SCREEN_RECEIVER)) {
                    registerScreenReceiver();
                } else if (intent.getAction().equals(ACTION_UNREGISTER_SCREEN_RECEIVER)) {
                    unregisterScreenReceiver();
                } else if (intent.getAction().equals(ACTION_DOWNLOAD_SCREEN_WALLPAPER)) {
                    // Looks up MainActivity's handler in the application-wide map. The stored
                    // reference's get() can return null once the activity is gone, which the check
                    // below covers. A missing map entry throws, and the outer catch absorbs it.
                    Handler handler = MyApplication.mHandlers.get(MainActivity.class.getName()).get();
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(8, -1, -1, 0));
                    }
                } else if (intent.getAction().equals(ACTION_STAY_FOREGROUND_FOR_DRAGBALL)) {
                    // Hides the small floating window and promotes the service to the foreground.
                    // The notification's tap sends ACTION_SHOW_DRAGBALL back to this method.
                    mRefreshTask.hideSmallWindow(true);
                    setUpAsForeground();
                } else if (intent.getAction().equals(ACTION_SHOW_DRAGBALL)) {
                    LogUtil.d(TAG, "ACTION_SHOW_DRAGBALL");
                    // Reverses the branch above: shows the small window again, and
                    // stopForeground(true) also removes the notification.
                    mRefreshTask.hideSmallWindow(false);
                    stopForeground(true);
                } else if (intent.getAction().equals(ACTION_DIAL)) {
                	startActivity(new Intent(Intent.ACTION_DIAL)
    								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return START_STICKY;
    }

    /**
     * Cancels the timer first so RefreshTimerTask stops running before the fields it might rely on
     * are cleared. It then detaches listeners and receivers and releases the music controller
     * before nulling references.
     */
    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        mTimer.cancel();
        // purge removes cancelled tasks from the Timer's queue.
        mTimer.purge();
        mDefaultPreferences.unregisterOnSharedPreferenceChangeListener(this);
        mDefaultPreferences.unregisterOnSharedPreferenceChangeListener(mRefreshTask);
        unregisterReceiver(mExternalStorageReceiver);
        unregisterReceiver(mDownloadReceiver);
        // The screen receiver may already have been unregistered by a preference change or an
        // explicit action. Unregistering it a second time would throw.
        if (mIsScreenReceiverRegistered) {
            unregisterReceiver(mScreenReceiver);
        }
        mMusicPlayController.release();
        mMusicPlayController = null;
        mFlashLight = null;
        mTimer = null;
        mWifiManager = null;
        mAudioManager = null;
        mConnectivityManager = null;
        mKeyguardLock = null;
        mRefreshTask = null;
        mExternalStorageReceiver = null;
        mDownloadReceiver = null;
        mScreenReceiver = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.i(TAG, "onBind");
        return mBinder;
    }

    /**
     * Only key_lockscreen_enable is handled. registerScreenReceiver re-reads the flag through
     * StorageUtil.getDB, so registration happens only when that store also reports the flag as
     * enabled, or holds no value, since the default is true there too.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("key_lockscreen_enable")) {
            if (sharedPreferences.getBoolean("key_lockscreen_enable", true)) {
                registerScreenReceiver();
            } else {
                unregisterScreenReceiver();
            }
        }
    }

    /**
     * Returned from onBind to in-process clients. Its methods delegate to mMusicPlayController on
     * the caller's thread and depend on onDestroy not having nulled the controller yet.
     */
    public class ScreenLocalBinder extends Binder {
        public int getPlaybackState() {
            return mMusicPlayController.getPlaybackState();
        }

        public Bundle getPlayingSongInfo() {
            return mMusicPlayController.getPlayingSongInfo();
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent.
     * Notification id 1 makes each call replace the same notification instead of adding another
     * one.
     */
    private void setUpAsForeground() {
        Intent notificationIntent = new Intent(ACTION_SHOW_DRAGBALL);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(getApplicationContext())
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dragball_normal))
            .setSmallIcon(R.drawable.dragball_normal)
            .setOngoing(true)
            .setTicker(getString(R.string.float_button_is_here))
            .setWhen(System.currentTimeMillis())
            .setContentTitle(getString(R.string.float_button_is_here))
            .setContentText(getString(R.string.click_to_return_screen))
            .setContentIntent(pendingIntent)
            .build();
        startForeground(1, notification);
    }

    /**
     * Looks up the finished download by its id, reads the local URI from the first row and logs
     * it. An id of -1 means the extra was absent, and the lookup is skipped. The cursor is closed
     * whether or not it had rows.
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                LogUtil.d(TAG, "ACTION_DOWNLOAD_COMPLETE");
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId != -1) {
                    DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                    Cursor c = dm.query(query);
                    if (c != null) {
                        if (c.getCount() > 0) {
                            c.moveToFirst(); 
                            String saveUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            LogUtil.d(TAG, "" + saveUri);
                        }
                        c.close();
                    }
                }
            }
        }
    };

    /**
     * Drives the replacement lock screen. When the screen turns off, it closes the big floating
     * window and starts MainActivity with key_flag 1 as an extra, so that activity is already in
     * front when the screen comes back on.
     */
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        // Extra key and values carried by ACTION_CLOSE_SYSTEM_DIALOGS, telling a home-key press
        // apart from a long press that opens recent apps.
        private static final String SYSTEM_REASON = "reason";
        private static final String SYSTEM_HOME_KEY = "homekey"; //home key
        private static final String SYSTEM_RECENT_APPS = "recentapps";  //long home key

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                LogUtil.i(TAG, "onReceive--->ACTION_SCREEN_OFF");
                if (FloatWindowManager.isWindowShowing()) {
                    FloatWindowManager.removeBigWindow(getApplicationContext());
                }
                // The service is not an activity, so NEW_TASK is needed to start MainActivity from
                // here.
                startActivity(new Intent(ScreenService.this, MainActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("key_flag", 1));
                abortBroadcast();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                LogUtil.i(TAG, "onReceive--->ACTION_SCREEN_ON");
                abortBroadcast();
            } else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (reason != null) {
                    if (reason.equals(SYSTEM_HOME_KEY)){
                    } else if(reason.equals(SYSTEM_RECENT_APPS)) { 
                    }
                }
            }
        }
    };

    /**
     * Registers only when the stored flag is true (true when unset) and the receiver is not
     * already registered. The flag is set before registerReceiver so the state stays consistent
     * with the keyguard call that follows. disableKeyguard then stops the system lock screen from
     * appearing on top of this app's own screen.
     */
    private void registerScreenReceiver() {
        if (StorageUtil.getDB("key_lockscreen_enable", true)) {
            if (!mIsScreenReceiverRegistered) {
                LogUtil.d(TAG, "registerScreenReceiver");
                mIsScreenReceiverRegistered = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                // Integer.MAX_VALUE gives this receiver the highest priority among
                // ordered-broadcast receivers that match these actions.
                filter.setPriority(Integer.MAX_VALUE);
                registerReceiver(mScreenReceiver, filter);
                mKeyguardLock.disableKeyguard();
            }
        }
    }

    /**
     * Mirror of registerScreenReceiver. It runs only if registered, clears the flag, removes the
     * receiver and restores the system keyguard that registration disabled.
     */
    private void unregisterScreenReceiver() {
        if (mIsScreenReceiverRegistered) {
            LogUtil.d(TAG, "unregisterScreenReceiver");
            mIsScreenReceiverRegistered = false;
            unregisterReceiver(mScreenReceiver);
            mKeyguardLock.reenableKeyguard();
        }
    }

    /**
     * Registered once from onCreate and unregistered in onDestroy.
     */
    private void startWatchingExternalStorage() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.setPriority(Integer.MAX_VALUE);
        // Media broadcasts carry a file: data URI. A filter with no data scheme only matches
        // intents without data, so without this line none of these actions would be delivered.
        intentFilter.addDataScheme("file");
        registerReceiver(mExternalStorageReceiver, intentFilter);
    }

    /**
     * When storage is ejected or removed, playback stops and the controller's cursor is dropped,
     * since its tracks may no longer be readable. When storage is mounted again, the controller is
     * re-initialized.
     */
    private BroadcastReceiver mExternalStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT) ||
                intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED) ||
                intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)){
                LogUtil.i(TAG, "");
                mMusicPlayController.processStopRequest();
                mMusicPlayController.swapCursor(null);    
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)){
                LogUtil.i(TAG, "");
                mMusicPlayController.init(); 
            }
        }
    };

    /**
     * Inflates the view and builds the dialog with the application context, then returns it
     * without showing it. The caller is responsible for calling show.
     */
    private AlertDialog showSystemDialog() {
    	View view = View.inflate(getApplicationContext(), R.xml.preference, null);
    	AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
	        builder.setView(view);
	        builder.setTitle(""); 
    	return builder.create();
    }
}
