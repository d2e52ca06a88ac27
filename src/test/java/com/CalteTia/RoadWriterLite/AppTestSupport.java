/*
 * Base class that each test class here extends. Before each test it takes the application context,
 * marks external storage mounted and opens the "myPrefs" preferences that tests seed and check.
 * After each test it clears two static singletons so one test's state does not reach the next. The
 * helpers seed songs through LyricDbAdapter, run the main looper, and read or drive the dialog
 * shown last.
 */
package com.CalteTia.RoadWriterLite;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the app's tests: mounted storage, the app's preferences and database, and the
 * dialogs the screens show.
 */
public abstract class AppTestSupport {

    /**
     * Set anew in setUpApp before every test.
     */
    protected Context context;
    protected SharedPreferences prefs;

    @Before
    public void setUpApp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Tests seed app settings here and check what the app wrote.
        prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
    }

    @After
    public void resetDatabaseHelper() throws Exception {
        // The adapter's helper is a process-wide singleton; each test has a new data folder.
        ReflectionHelpers.setStaticField(
                Class.forName("com.CalteTia.RoadWriterLite.LyricDbAdapter$DatabaseHelper"), "mInstance", null);
        // So is the snackbar queue: a snackbar left current here must not hold back the next test's.
        ReflectionHelpers.setStaticField(
                Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
    }

    /**
     * Without this call the permission stays denied, which the no-storage tests rely on.
     */
    protected void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected File appFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "RoadWriter");
        // The result of mkdirs is ignored, so an existing folder is returned as is.
        folder.mkdirs();
        return folder;
    }

    protected static void idle() {
        // Runs only tasks already due; idleFor also advances the clock so posts delayed up to that
        // many milliseconds run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected long addSong(String title, String lyrics, long date) {
        // A new adapter is opened for each call. The second createSong argument is left null, so
        // seeded songs have no backing track, as the "null" third CSV cell in BackupAboutTest
        // shows. Returns the new row id.
        LyricDbAdapter db = new LyricDbAdapter(context).open();
        return db.createSong(title, null, lyrics, date);
    }

    protected static MaterialDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not a MaterialDialog or is no longer showing, so tests
        // assertNull on it to check that nothing is up.
        return dialog instanceof MaterialDialog && dialog.isShowing() ? (MaterialDialog) dialog : null;
    }

    protected static String titleOf(MaterialDialog dialog) {
        return dialog.getTitleView().getText().toString();
    }

    /** Taps row position of a list dialog. */
    protected static void chooseItem(MaterialDialog dialog, int position) {
        ListView list = dialog.getListView();
        // A row view is built without layout so the click has a view to pass; the position is also
        // given as the row id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        idle();
    }

    /** The given column of every row a cursor-backed list shows. */
    protected static String[] column(ListView list, String name) {
        String[] rows = new String[list.getCount()];
        for (int i = 0; i < rows.length; i++) {
            // A cursor adapter hands back its cursor moved to that position, so getString reads
            // that row. A missing column name gives index -1 and getString fails.
            Cursor row = (Cursor) list.getItemAtPosition(i);
            rows[i] = row.getString(row.getColumnIndex(name));
        }
        return rows;
    }

    protected static String[] items(MaterialDialog dialog) {
        ListView list = dialog.getListView();
        String[] result = new String[list.getAdapter().getCount()];
        for (int i = 0; i < result.length; i++) {
            // Each item's toString, for example a backup file's name.
            result[i] = list.getAdapter().getItem(i).toString();
        }
        return result;
    }
}
