/*
 * Counts app launches and records the time of the first one in the "apprater" preferences, then
 * offers a rating dialog once both the launch threshold and the day threshold are met.
 * app_launched stages its updates on one editor and passes that editor to showRateDialog, so the
 * dialog's buttons later write through the same editor. Choosing rate or no thanks sets
 * "dontshowagain", and after that app_launched returns at once.
 */
package com.CalteTia.RoadWriterLite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Rate-the-app prompt. Launches and the first launch's date are counted in the "apprater"
 * preferences; after LAUNCHES_UNTIL_PROMPT launches and DAYS_UNTIL_PROMPT days the prompt shows.
 */
public class AppRater {

    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Counted on every launch until "dontshowagain" is set, including launches after the
        // prompt has shown; a neutral answer does not reset this count, so after one the prompt
        // waits on the days alone.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // 0 means no first launch is recorded yet, so the first call stamps the current time.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // 86400000L is one day in milliseconds, and the L keeps the product in long; for example,
        // the 7th launch at least three days after the first one shows the prompt.
        if (launch_count >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= date_firstLaunch + DAYS_UNTIL_PROMPT * 86400000L) {
            showRateDialog(context, editor);
        }
        // Runs right after show() returns, before any button is pressed, so it saves the count and
        // the date; the button callbacks then commit again on their own.
        editor.commit();
    }

    /**
     * Positive opens this app's store page, neutral restarts the wait from now and negative stops
     * the prompt for good.
     */
    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        new MaterialDialog.Builder(context)
                .title(R.string.rate_title)
                .content(R.string.rate_content)
                .positiveText(R.string.rate)
                .neutralText(R.string.later)
                .negativeText(R.string.no_thanks)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Rating also ends the prompt, so a user who went to the store is not
                        // asked again.
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.CalteTia.RoadWriterLite")));
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Moves the recorded first launch to now, so the prompt waits another
                        // DAYS_UNTIL_PROMPT days; the launch count is already past its threshold.
                        editor.putLong("date_firstlaunch", System.currentTimeMillis());
                        editor.commit();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                })
                .show();
    }
}
