/*
 * Keeps the application context in a static field that any code can read through getRwContext, and
 * installs LeakCanary when the process starts.
 */
package com.CalteTia.RoadWriterLite;

import android.app.Application;
import android.content.Context;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

public class RWApplication extends Application {

    private static Context rwContext;
    private RefWatcher refWatcher;

    public void onCreate() {

        // Assigned before super.onCreate; getRwContext returns null until this method has run.
        rwContext = getApplicationContext();
        super.onCreate();
        refWatcher = LeakCanary.install(this);
    }

    public static Context getRwContext() {

        return rwContext;
    }
}
