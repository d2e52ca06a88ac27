/*
 * Decides at app start whether to show a trial offer or a trial-over dialog, using timestamps and
 * flags in the "myPrefs" preferences. Once "date_trial_over" has passed, trial mode is switched
 * off and the trial-over dialog appears; otherwise the offer appears once a day has passed since
 * "date_firstlaunch", unless it was declined or a trial already ran. A true "dontshowagain" skips
 * both dialogs. Each dialog button writes through the editor passed in, and the context must be
 * MainActivity because the handlers cast to it.
 */
package com.CalteTia.RoadWriterLite;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class TrialPrompt {

	public static void app_launched(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("myPrefs",
				Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		// The default is 2147483647000 ms, so until a trial sets a real end time the trial-over
		// branch is not taken.
		Long dateTrialOver = prefs.getLong("date_trial_over", Integer.MAX_VALUE * 1000L);

		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		if (System.currentTimeMillis() >= dateTrialOver) {

			((MainActivity) context).setTrialMode(false);

			showTrialOverAlertDialog(context, editor);

		} else {
			Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

			// If it is the first launch, save the date in shared preference.
			if (date_firstLaunch == 0) {
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", date_firstLaunch);
			}

			// Wait at least one day before prompting
			if (System.currentTimeMillis() >= date_firstLaunch
					+ 86400000L) {
				if (!prefs.getBoolean("dontshowtrialagain", false) && !prefs.getBoolean("hasTrialBeenRun", false)) {
					showTrialAlertDialog(context, editor);
				}
			}
			editor.apply();
		}
	}

	public static void showTrialAlertDialog(final Context context,
			final SharedPreferences.Editor editor) {


		new MaterialDialog.Builder(context)
				.title(context.getString(R.string.trial_dialog_title))
				.content(context.getString(R.string.trial_dialog_content))									   
				.positiveText(R.string.trial_dialog_positive_text)
				.neutralText(R.string.later)
				.negativeText(R.string.no_thanks)
				.cancelable(false)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						if (editor != null) {

							// Trial lasts three days
							editor.putLong("date_trial_over", System.currentTimeMillis()
									+ 259200000L);

							editor.putBoolean("trialPref", true);
							editor.putBoolean("dontshowtrialagain", true);
							editor.putBoolean("hasTrialBeenRun", true);
							editor.apply();

							((MainActivity) context).setTrialMode(true);

							// Below API 11, MainActivity's own recreateActivity is used instead of
							// recreate.
							if (Build.VERSION.SDK_INT < 11) {
								((MainActivity) context).recreateActivity();
							} else {
								((MainActivity) context).recreate();
							}

						}
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						if (editor != null) {
							// Declining sets "dontshowtrialagain", so app_launched never shows the
							// offer again.
							editor.putBoolean("dontshowtrialagain", true);
							editor.apply();
						}

					}
				})
				.onNeutral(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						if (editor != null) {
							// The stored first launch is moved a day ahead, and the check needs
							// one more day on top, so the offer returns about 48 hours after
							// "Later".
							Long date_firstLaunch =
									System.currentTimeMillis() + 86400000L;
							editor.putLong("date_firstlaunch", date_firstLaunch);
							editor.apply();
						}

					}
				})
				.show();
	}

	public static void showTrialOverAlertDialog(final Context context,
			final SharedPreferences.Editor editor) {


		new MaterialDialog.Builder(context)
				.title(context.getString(R.string.trial_dialog_title))
				.content(context.getString(R.string.trial_over_dialog_content))
				.positiveText(R.string.trial_dialog_positive_text)
				.neutralText(R.string.later)
				.negativeText(R.string.no_thanks)
				.cancelable(false)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						((MainActivity) context).playVungleAd();

					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						if (editor != null) {

							editor.putBoolean("trialPref", false);
							// After "No thanks", "dontshowagain" makes app_launched return at once
							// on every later launch.
							editor.putBoolean("dontshowagain", true);

							editor.apply();

							((MainActivity) context).setTrialMode(false);

							if (Build.VERSION.SDK_INT < 11) {
								((MainActivity) context).recreateActivity();
							} else {
								((MainActivity) context).recreate();
							}
						}

					}
				})
				.onNeutral(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						if (editor != null) {
							Long date_firstLaunch =
									System.currentTimeMillis() + 86400000L;
							// The trial end moves 24 hours ahead, so the trial-over dialog appears
							// again on the first launch after that.
							editor.putLong("date_trial_over", date_firstLaunch);


							editor.putBoolean("trialPref", false);
							editor.putBoolean("dontshowagain", false);
							editor.apply();

							((MainActivity) context).setTrialMode(false);

							if (Build.VERSION.SDK_INT < 11) {
								((MainActivity) context).recreateActivity();
							} else {
								((MainActivity) context).recreate();
							}
						}
					}
				})
				.show();
	}
}
