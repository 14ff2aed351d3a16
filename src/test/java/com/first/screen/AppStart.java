/*
 * Runs as a JUnit test but acts as a launcher. After the base class starts the app, it renders
 * MainActivity's window to target/main-activity.png. Then it sends each named ScreenService
 * action, read by reflection, and prints what followed: the next started activity, the latest
 * toast and the broadcasts since the previous action.
 */
package com.first.screen;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import com.first.screen.service.ScreenService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, Robolectric standing in for the device: launches MainActivity, creates ScreenService
 * from the Intent it started, and delivers each action of -Dactions (the names after ACTION_).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ServiceTestBase {

    /** What a device has and Robolectric lacks. */
    @Override
    protected void seed() {
        // Both settings start at 0, so the rotation and airplane-mode actions find a defined value
        // to flip.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        // With a flash reported, a torch action tries to open the camera instead of doing nothing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    @Test
    public void start() throws Exception {
        View screen = activity.get().getWindow().getDecorView();
        // Uses the decor view's laid-out size, which the base class's setup() has already
        // produced.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-activity.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity's screen: " + png.getAbsolutePath());

        // Empty names, from a missing property or doubled commas, are skipped.
        for (String name : System.getProperty("actions", "").split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            // An unknown name makes getField throw NoSuchFieldException, which ends the run.
            send((String) ScreenService.class.getField("ACTION_" + name).get(null));
            System.out.println(name + ": started " + nextStarted() + ", toast " + ShadowToast.getTextOfLatestToast()
                    + ", broadcasts " + shadowOf(app).getBroadcastIntents());
            // Cleared so each printed line lists only the broadcasts caused by that action.
            shadowOf(app).clearBroadcastIntents();
        }
    }
}
