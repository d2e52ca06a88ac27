/*
 * Shows a preference screen of contact links under a toolbar. onCreate loads the preference XML,
 * finds four preferences by key and attaches a click listener to each. The email preference opens
 * a mailto chooser; the other three open a web address from string resources with ACTION_VIEW.
 */
package com.CalteTia.RoadWriterLite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

public class Contact extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Toolbar toolbar;
    Preference email;
    Preference googlePlus;
    Preference facebook;
    Preference twitter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact);
        addPreferencesFromResource(R.xml.preferences3);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // The toolbar must be set as the action bar before getSupportActionBar is called below, or
        // that call returns null.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.contact_label);

        // The toolbar's navigation icon finishes this activity directly, apart from the up
        // handling in onOptionsItemSelected.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Each key must exist in preferences3; findPreference returns null for a missing key, and
        // setting its listener below would then throw.
        email = findPreference(getString(R.string.pref_email));
        googlePlus = findPreference(getString(R.string.pref_googleplus));
        facebook = findPreference(getString(R.string.pref_facebook));
        twitter = findPreference(getString(R.string.pref_twitter));

        email.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // ACTION_SENDTO with a mailto URI narrows the chooser to apps that handle email,
                // with the address taken from resources.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto",Contact.this.getString(R.string.email_link), null));
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                // Returning false leaves the click not marked as handled, so the preference's
                // default click handling still runs.
                return false;
            }
        });

        googlePlus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // If no installed app can open the address, startActivity throws
                // ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(Contact.this.getString(R.string.googleplus_link)));
                startActivity(intent);
                return false;
            }
        });

        facebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(Contact.this.getString(R.string.facebook_link)));
                startActivity(intent);
                return false;
            }
        });

        twitter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(Contact.this.getString(R.string.twitter_link)));
                startActivity(intent);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes to the parent activity declared for this one in the manifest, unlike the
                // toolbar listener, which only finishes.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

    }
}
