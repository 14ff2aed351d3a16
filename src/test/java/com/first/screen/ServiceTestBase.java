/*
 * JUnit base for the app's tests. Before each test it seeds device state, sets up MainActivity,
 * takes the service Intent the activity started and creates ScreenService from it. After each test
 * it destroys the service and clears both float windows. Helpers send actions, read preferences
 * and run pending main-looper work.
 */
package com.first.screen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.first.screen.activity.MainActivity;
import com.first.screen.service.ScreenService;
import com.first.screen.util.FloatWindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Starts the app as a device would: MainActivity, then ScreenService from the Intent it started. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> activity;
    protected ServiceController<ScreenService> service;

    /** What the device holds before the app starts. */
    protected void seed() {
    }

    @Before
    public void startApp() {
        // Seeding comes before the activity, so anything read at startup, such as the flash
        // feature or a content provider, is already in place.
        seed();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        // The test fails unless the next service the activity started is ScreenService.
        assertEquals(ScreenService.class.getName(), started.getComponent().getClassName());
        // Only create() runs here, so actions reach the service through send.
        service = Robolectric.buildService(ScreenService.class, started).create();
    }

    @After
    public void stopApp() {
        service.destroy();
        // FloatWindowManager keeps its windows in static fields, so without this a window from one
        // test would still be recorded in the next.
        FloatWindowManager.removeSmallWindow(app);
        FloatWindowManager.removeBigWindow(app);
    }

    protected void send(String action) {
        // Always start id 1. idle then runs whatever the service posted to the main looper, so its
        // effects are visible.
        service.get().onStartCommand(new Intent(action), 0, 1);
        idle();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected void idle() {
        // Robolectric's main looper runs queued work only when told to.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
