/*
 * Checks the floating ball against a running ScreenService. The timer must show the ball and
 * follow the drag-ball preference. The foreground action must keep the ball away behind a
 * notification until that notification is tapped. Clicking the ball must open the big window,
 * which a click or the screen turning off closes. Windows are read from Robolectric's
 * WindowManager with the activity's own window left out, and each wait polls that list while
 * running the main looper.
 */
package com.first.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.first.screen.service.ScreenService.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.armsescreen.privacyscreen.SniperAWP.R;
import com.first.screen.activity.MainActivity;
import com.first.screen.service.ScreenService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class DragBallTest extends ServiceTestBase {

    /** The float windows: those on screen besides MainActivity's. */
    private List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = new ArrayList<View>(windowManager.getViews());
        // The activity's decor view is in the same list and would otherwise count as a float
        // window.
        windows.remove(activity.get().getWindow().getDecorView());
        return windows;
    }

    /** Lets the service's timer run until as many windows as asked for are on screen, five seconds at most. */
    private List<View> awaitWindows(int count) throws InterruptedException {
        // At most 100 passes of 50 ms. Each sleep lets the service's timer thread post, and idle
        // runs those posts so the windows can change.
        for (int i = 0; i < 100 && windows().size() != count; i++) {
            Thread.sleep(50);
            idle();
        }
        // Checked again so a timeout fails on the count instead of returning the wrong list.
        assertEquals(count, windows().size());
        return windows();
    }

    @Test
    public void ballShowsAndFollowsItsSwitch() throws Exception {
        // The ball is the only ImageView; the big window is a TextView.
        assertTrue(awaitWindows(1).get(0) instanceof ImageView);
        // commit writes at once, before the wait starts polling.
        prefs().edit().putBoolean("key_dragball_enable", false).commit();
        awaitWindows(0);
        prefs().edit().putBoolean("key_dragball_enable", true).commit();
        awaitWindows(1);
    }

    @Test
    public void foregroundKeepsTheBallAwayUntilItsNotificationIsTapped() throws Exception {
        awaitWindows(1);
        send(ACTION_STAY_FOREGROUND_FOR_DRAGBALL);
        // The sleep gives the timer a chance to bring the ball back, so an empty list shows it
        // stayed hidden.
        Thread.sleep(1100);
        idle();
        assertTrue(windows().isEmpty());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.float_button_is_here), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.click_to_return_screen), notification.extras.getString(Notification.EXTRA_TEXT));

        // Robolectric refuses implicit service Intents whatever the target: the tap is delivered by hand
        assertTrue(shadowOf(notification.contentIntent).isService());
        // The saved Intent must still resolve to ScreenService, so a tap on a device would land
        // there.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ScreenService.class.getName(), app.getPackageManager().resolveService(tapped, 0).serviceInfo.name);
        // Start id 2, so it differs from the 1 that send uses.
        service.get().onStartCommand(tapped, 0, 2);
        // Handling the tap must take the service out of the foreground before the ball returns.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        awaitWindows(1);
    }

    @Test
    public void ballClickOpensTheBigWindowWhichAClickOrTheScreenGoingOffCloses() throws Exception {
        // The click swaps the ball for the big window, so the list now holds just that one view.
        awaitWindows(1).get(0).performClick();
        View big = windows().get(0);
        assertTrue(big instanceof TextView);
        // Closing it lets the timer bring the ball back, which is clicked again to reopen the big
        // window for the screen-off check.
        big.performClick();
        awaitWindows(1).get(0).performClick();
        big = windows().get(0);

        // Screen-off must both close the big window and start MainActivity.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(windows().contains(big));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
