package com.first.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.first.screen.activity.MainActivity;
import com.first.screen.service.ScreenService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, Robolectric standing in for the device: launches MainActivity, creates ScreenService
 * from the Intent it started, and delivers each action of -Dactions (the names after ACTION_).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // what a device has and Robolectric lacks
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenService service = Robolectric.buildService(ScreenService.class,
                shadowOf(activity).getNextStartedService()).create().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-activity.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity's screen: " + png.getAbsolutePath());

        for (String name : System.getProperty("actions", "").split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            service.onStartCommand(new Intent((String) ScreenService.class.getField("ACTION_" + name).get(null)), 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(name + ": started " + shadowOf(app).getNextStartedActivity()
                    + ", toast " + ShadowToast.getTextOfLatestToast() + ", broadcasts " + shadowOf(app).getBroadcastIntents());
            shadowOf(app).clearBroadcastIntents();
        }
    }
}
