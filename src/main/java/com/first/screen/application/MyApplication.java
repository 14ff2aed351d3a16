/*
 * Gives static access to the application Context, captured in onCreate, and to a shared map from
 * names to weakly held Handlers.
 */
package com.first.screen.application;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {

    public static Map<String, WeakReference<Handler>> mHandlers = new HashMap<String, WeakReference<Handler>>();
    private static Context sContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
