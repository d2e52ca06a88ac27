/*
 * Boots the app under Robolectric the way a device launch would, then prints the first screen's
 * contents to standard output instead of asserting anything. The launcher activity's class is read
 * from the package manager's launch intent and built through setup(). The main looper is drained
 * before the toolbar title, the drawer rows and the song list rows are read.
 */
package com.CalteTia.RoadWriterLite;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (RWApplication, then the manifest's launcher activity, with the
 * storage permission granted) and prints what the first screen shows. Not part of the test
 * suite: run it with mvn test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is marked mounted and the permission granted before the activity is built,
        // because its start-up runs inside setup().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The launch intent resolves to the manifest's MAIN/LAUNCHER activity; with no such
        // activity it is null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the launch intent lets the activity see the same intent a device launch would
        // give it.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted to the main looper during start-up, so the views read below are filled.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Application: " + app.getClass().getSimpleName());
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.tool_bar)).getTitle());
        System.out.println("Drawer:");
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("  " + drawer.getItemAtPosition(i));
        }
        // The list id is looked up inside the container view, so a list with that id elsewhere in
        // the layout is not picked.
        ListView songs = (ListView) activity.findViewById(R.id.container).findViewById(android.R.id.list);
        System.out.println("Songs: " + songs.getCount());
        for (int i = 0; i < songs.getCount(); i++) {
            // A fresh row view is built for each position with a null convert view, so the text is
            // read without the list being laid out.
            System.out.println("  " + ((android.widget.TextView) songs.getAdapter()
                    .getView(i, null, songs).findViewById(R.id.material_text1)).getText());
        }
    }
}
