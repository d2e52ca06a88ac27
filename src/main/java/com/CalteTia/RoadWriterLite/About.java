/*
 * Shows the about screen as a preference list loaded from an XML resource, under a toolbar whose
 * navigation button closes the activity. Clicking the open-source or contact entry starts that
 * entry's activity, while the privacy entry opens a link in a custom tab. onCreate binds a custom
 * tabs service connection, which warms up the browser and creates a session once it connects, and
 * onDestroy unbinds it.
 */
package com.CalteTia.RoadWriterLite;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

/**
 * Implements the shared preference listener, but its callback body is empty.
 */
public class About extends AppCompatPreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	Preference build;
	Preference openSource;
	Preference privacy;
	Preference contact;

	private Toolbar toolbar;

	private CustomTabsClient mClient;
	private CustomTabsSession mCustomTabsSession;
	private CustomTabsServiceConnection mCustomTabsServiceConnection;
	/**
	 * Built at the end of onCreate and reused by every privacy click; it applies the primary
	 * toolbar colour and shows the page title.
	 */
	private CustomTabsIntent customTabsIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		addPreferencesFromResource(R.xml.preferences);

		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setTitle(R.string.about_label);

		// finish() returns to whatever activity lies below in the back stack, whereas the home
		// menu item navigates up to the declared parent.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				About.this.finish();
			}
		});

		build = findPreference(getString(R.string.pref_build));

		openSource = findPreference(getString(R.string.pref_open_source));

		privacy = findPreference(getString(R.string.pref_privacy));

		contact = findPreference(getString(R.string.pref_contact));

		openSource.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent i = new Intent(preference.getContext(), OpenSourceLibraries.class);
				startActivity(i);

				// Returning false reports the click as unhandled by this listener, so the
				// preference's default click handling still runs.
				return false;
			}
		});

		privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				String URL = getString(R.string.privacy_link);

				customTabsIntent.launchUrl(About.this, Uri.parse(URL));

				return false;
			}
		});

		contact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent i = new Intent(preference.getContext(), Contact.class);
				startActivity(i);

				return false;
			}
		});

		mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
			@Override
			public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {

				mClient = customTabsClient;
				// warmup with flags 0 asks the browser to start ahead of use, and the session is
				// created from the client once it exists.
				mClient.warmup(0L);
				mCustomTabsSession = mClient.newSession(null);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

				mClient = null;
			}
		};

		// Binding is asynchronous, so mClient and mCustomTabsSession stay null until the connected
		// callback above runs.
		CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", mCustomTabsServiceConnection);

		customTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
				.setToolbarColor(ContextCompat.getColor(this, R.color.primaryColor))
				.setShowTitle(true)
				.build();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:

			// Navigates up to the parent activity declared for this one and returns true so the
			// event goes no further.
			NavUtils.navigateUpFromSameTask(this);
			return retValue;

		default:

			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}
	private void unbindCustomTabsService() {
		// Returns early when no connection object exists, so unbindService is only called with a
		// connection.
		if (mCustomTabsServiceConnection == null) return;
		unbindService(mCustomTabsServiceConnection);
		mClient = null;
		mCustomTabsSession = null;
	}

	@Override
	public void onDestroy() {

		unbindCustomTabsService();

		super.onDestroy();
	}

}
