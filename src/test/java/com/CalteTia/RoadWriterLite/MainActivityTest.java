/*
 * Exercises MainActivity's start-up and navigation: which list fragment fills the container,
 * whether the toolbar has the R.id.iap_ad item, the storage folders and permission request, and
 * the trial, purchase, donate and rate dialogs that values seeded in SharedPreferences bring up.
 * Each test builds the activity through setup() and drains the main looper, so dialogs and
 * fragment changes posted during start-up are in place before the asserts. Drawer entries are
 * chosen by position, either through onNavigationDrawerItemSelected or by a click on the drawer's
 * ListView. A last test updates the home-screen widget and presses its buttons.
 */
package com.CalteTia.RoadWriterLite;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import com.CalteTia.RoadWriterLite.util.IabHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void resetCounters() {
        // A static field outlives a test in the same process, so it is set back to 1 before each
        // test; thirdResumeAsksForAnInterstitial counts resumes from this start.
        ReflectionHelpers.setStaticField(MainActivity.class, "iAdInc", 1);
    }

    private ActivityController<MainActivity> start() {
        return start(new Intent(context, MainActivity.class));
    }

    private ActivityController<MainActivity> start(Intent intent) {
        // Every start drains the looper, so dialogs posted during start-up can be read straight
        // away.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static Fragment shownList(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static boolean showsAdMenu(Activity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu();
        // A non-null item means the toolbar menu holds the ad entry.
        return menu.findItem(R.id.iap_ad) != null;
    }

    private static String startedActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Each call takes one started intent off the queue, so successive calls see successive
        // launches; null when nothing was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void appStartsOnTheSongListWithAdsAndMakesTheFolders() {
        grantStorage();
        MainActivity activity = start().get();

        assertTrue(shownList(activity) instanceof SongListFragment2);
        assertTrue(showsAdMenu(activity));
        File root = Environment.getExternalStorageDirectory();
        // The folders are made only with the permission, as the next test shows.
        assertTrue(new File(root, "RoadWriter/backup").isDirectory());
        assertTrue(new File(root, "RoadWriter/autobackup").isDirectory());
    }

    @Test
    public void withoutStorageItAsksAndMakesNoFolders() {
        MainActivity activity = start().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission the start asks for WRITE_EXTERNAL_STORAGE and makes no folder at
        // all.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "RoadWriter").exists());
    }

    @Test
    public void trialIsOfferedAfterADayAndUnlocksRecordAndAlbums() {
        // A first launch 2 days back is past the one-day mark, so the trial offer shows on this
        // start.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit();
        ActivityController<MainActivity> controller = start();
        MaterialDialog offer = latestDialog();
        assertEquals(context.getString(R.string.trial_dialog_title), titleOf(offer));
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("trialPref", false));
        // Accepting sets the trial's end more than 2 days ahead of now.
        assertTrue(prefs.getLong("date_trial_over", 0) > System.currentTimeMillis() + 2 * DAY);

        // A fresh activity reads the trial state at start-up: no ad entry, position 2 launches
        // RecordActivity and position 3 puts AlbumListFragment in the container.
        MainActivity trial = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertFalse(showsAdMenu(trial));
        trial.onNavigationDrawerItemSelected(2);
        assertEquals(RecordActivity.class.getName(), startedActivity(trial));
        trial.onNavigationDrawerItemSelected(3);
        idle();
        assertTrue(shownList(trial) instanceof AlbumListFragment);
    }

    @Test
    public void decliningTheTrialStopsTheOffers() {
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit();
        start();
        // Declining sets dontshowtrialagain, so the next start shows no dialog.
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(prefs.getBoolean("dontshowtrialagain", false));

        start();
        assertNull(latestDialog());
    }

    @Test
    public void trialOverOffersTheVideoWhichGrantsNothing() {
        grantStorage();
        // The trial is on, has run, and ended one second ago, so this start shows the trial-over
        // dialog.
        prefs.edit().putBoolean("trialPref", true).putBoolean("hasTrialBeenRun", true)
                .putLong("date_trial_over", System.currentTimeMillis() - 1000).commit();
        MainActivity activity = start().get();
        MaterialDialog over = latestDialog();
        assertEquals(context.getString(R.string.trial_over_dialog_content), over.getContentView().getText().toString());

        over.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // After the video button the end date is still in the past, so position 2 shows the
        // upgrade dialog instead of launching RecordActivity.
        assertTrue(prefs.getLong("date_trial_over", 0) < System.currentTimeMillis());
        activity.onNavigationDrawerItemSelected(2);
        assertNull(startedActivity(activity));
        assertEquals(context.getString(R.string.app_upgrade_title), titleOf(latestDialog()));

        // "Later" brings the dialog back a day later and turns the trial off.
        activity.onNavigationDrawerItemSelected(7);
        // NEUTRAL is the button the comment above calls "Later".
        latestDialog().getActionButton(DialogAction.NEUTRAL).performClick();
        assertFalse(prefs.getBoolean("trialPref", true));
        assertTrue(prefs.getLong("date_trial_over", 0) > System.currentTimeMillis());
    }

    @Test
    public void purchaseEndsUnpaidAndChangesNothing() {
        MainActivity activity = start().get();
        // The ad menu item starts the purchase; it ends unpaid, so adsPref stays false and the
        // activity keeps running.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.iap_ad));
        idle();
        assertFalse(prefs.getBoolean("adsPref", false));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ownedNoAdsItemDropsTheAdsAndConsumeBringsThemBack() {
        // The first start stores adsPref and PremiumStatus; the second start is the one checked
        // for a toolbar without the ad entry.
        IabHelper.markOwnedForTest("noads.roadwriterlite");
        start();
        assertTrue(prefs.getBoolean("adsPref", false));
        assertTrue(prefs.getBoolean("PremiumStatus", false));

        MainActivity noAds = start().get();
        assertFalse(showsAdMenu(noAds));
        noAds.mainConsume();
        idle();
        assertFalse(prefs.getBoolean("adsPref", true));
        assertFalse(prefs.getBoolean("PremiumStatus", true));
        // Consuming clears both flags and finishes the activity.
        assertTrue(noAds.isFinishing());
    }

    @Test
    public void donateReminderOffersThePurchase() {
        // The donate reminder uses its own preferences file; a count of 9 with a first launch 6
        // days back makes this start show it.
        context.getSharedPreferences("donatereminder", 0).edit().putLong("donate_launch_count", 9)
                .putLong("donate_date_firstlaunch", System.currentTimeMillis() - 6 * DAY).commit();
        start();
        MaterialDialog reminder = latestDialog();
        assertEquals(context.getString(R.string.rate_donate_title), titleOf(reminder));
        reminder.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(context.getSharedPreferences("donatereminder", 0).getBoolean("dontshowdonateagain", false));
        // Accepting stops further reminders and does not turn the ads off.
        assertFalse(prefs.getBoolean("adsPref", false));
    }

    @Test
    public void thirdResumeAsksForAnInterstitial() {
        ActivityController<MainActivity> controller = start();
        // setup() gave the first resume; after this second one the field is still null, and the
        // third sets it.
        controller.pause().resume();
        assertNull(ReflectionHelpers.getField(controller.get(), "interstitial"));
        controller.pause().resume();
        assertNotNull(ReflectionHelpers.getField(controller.get(), "interstitial"));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        grantStorage();
        MainActivity activity = start().get();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // Nine entries, positions 0 to 8.
        assertEquals(9, drawer.getCount());

        // A null view is enough for the click listener, which goes by position: 4 backup, 5 About,
        // 6 store page, 3 upgrade dialog while no trial runs, 7 trial offer, 8 rehearse.
        drawer.performItemClick(null, 4, 4);
        assertEquals(BackupRestoreActivity.class.getName(), startedActivity(activity));
        drawer.performItemClick(null, 5, 5);
        assertEquals(About.class.getName(), startedActivity(activity));
        drawer.performItemClick(null, 6, 6);
        assertEquals(context.getString(R.string.play_store_pub),
                shadowOf(activity).getNextStartedActivity().getDataString());
        drawer.performItemClick(null, 3, 3);
        assertEquals(context.getString(R.string.app_upgrade_title), titleOf(latestDialog()));
        drawer.performItemClick(null, 7, 7);
        assertEquals(context.getString(R.string.trial_dialog_title), titleOf(latestDialog()));

        // Rehearse state is seeded so entry 8 can be seen to clear it: title to "" and id to 0,
        // with SongListFragment2 back in the container.
        prefs.edit().putString("rehearsetitle", "old").putLong("id", 5).commit();
        drawer.performItemClick(null, 8, 8);
        idle();
        assertEquals(RehearseActivity.class.getName(), startedActivity(activity));
        assertEquals("", prefs.getString("rehearsetitle", null));
        assertEquals(0, prefs.getLong("id", -1));
        assertTrue(shownList(activity) instanceof SongListFragment2);
    }

    @Test
    public void homeButtonOpensTheDrawer() {
        MainActivity activity = start().get();
        NavigationDrawerFragment drawer = (NavigationDrawerFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Fed to the drawer fragment as the toolbar's home button would be; the drawer slides
        // open, so settle runs the slide.
        drawer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        settle(layout);
        assertTrue(drawer.isDrawerOpen());

        ((ListView) drawer.getView()).performItemClick(null, 3, 3);
        settle(layout);
        assertFalse(drawer.isDrawerOpen());
        assertEquals(context.getString(R.string.app_upgrade_title), titleOf(latestDialog()));
    }

    /** Runs the drawer's slide to its end, as drawing frames would. */
    private static void settle(DrawerLayout layout) {
        // 40 steps of 20 ms advance the clock 800 ms, and each computeScroll moves the drawer to
        // where that time puts it.
        for (int i = 0; i < 40; i++) {
            idleFor(20);
            layout.computeScroll();
        }
    }

    @Test
    public void ratePromptAppearsOnceItsCountIsReached() {
        android.content.SharedPreferences rater = context.getSharedPreferences("apprater", 0);
        // With launch_count 5 and a first launch 4 days back, the first start shows no prompt and
        // the second does, so the needed count is reached one start later.
        rater.edit().putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
        start();
        assertNull(latestDialog());

        MainActivity activity = start().get();
        MaterialDialog prompt = latestDialog();
        assertEquals(context.getString(R.string.rate_title), titleOf(prompt));
        // NEUTRAL resets date_firstlaunch to about now and leaves dontshowagain false, so the
        // prompt can come back.
        prompt.getActionButton(DialogAction.NEUTRAL).performClick();
        assertTrue(rater.getLong("date_firstlaunch", 0) > System.currentTimeMillis() - DAY);
        assertFalse(rater.getBoolean("dontshowagain", false));

        // Backdating again makes the next start prompt; its positive button opens the store page
        // and stops further prompts.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
        activity = start().get();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=com.CalteTia.RoadWriterLite",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(rater.getBoolean("dontshowagain", false));
    }

    @Test
    public void searchShowsOnlyMatchingTitles() {
        addSong("Highway blues", "a", 1000);
        addSong("Rain song", "b", 2000);
        // "high" matches "Highway blues" though its case differs, and not "Rain song", so one row
        // shows.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "high");
        MainActivity activity = start(search).get();
        ListView list = (ListView) shownList(activity).getView().findViewById(android.R.id.list);
        assertEquals(1, list.getCount());

        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nothing"));
        idle();
        // The list is looked up again after the new search instead of reusing the earlier
        // reference.
        list = (ListView) shownList(activity).getView().findViewById(android.R.id.list);
        assertEquals(0, list.getCount());
        assertTrue(list.getEmptyView().isShown() || list.getEmptyView().getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void widgetButtonsOpenTheirScreens() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ShadowAppWidgetManager shadowManager = shadowOf(manager);
        int id = shadowManager.createWidget(RecordShortWidget.class, R.layout.widget);
        // onUpdate is called directly to fill the widget's views, since no broadcast does it here.
        new RecordShortWidget().onUpdate(context, manager, new int[]{id});

        int[] buttons = {R.id.widgeticon, R.id.button1, R.id.button2, R.id.button3};
        // Paired with buttons by index; each launch carries that index as its position extra, from
        // 0 to 3.
        Class<?>[] screens = {MainActivity.class, RehearseActivity.class, MainActivity.class, RecordActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            shadowManager.getViewFor(id).findViewById(buttons[i]).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(i, started.getIntExtra("com.CalteTia.RoadWriterPreview.position", -1));
        }
    }
}
