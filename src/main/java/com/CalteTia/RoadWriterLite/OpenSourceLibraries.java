/*
 * Lists open-source libraries as preference entries, and each of the two entries opens its URL in
 * a Chrome Custom Tab. onCreate loads the preference XML, wires the toolbar, attaches click
 * handlers, requests a bind to Chrome's Custom Tabs service and builds the shared CustomTabsIntent
 * that both handlers use. The service connection callback stores the client, warms it up and opens
 * a session. onDestroy unbinds through unbindCustomTabsService, which clears the client and
 * session fields.
 */
package com.CalteTia.RoadWriterLite;

import android.content.ComponentName;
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

public class OpenSourceLibraries extends AppCompatPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Shared by both preference click handlers; it is assigned at the end of onCreate, after the
     * handlers are attached.
     */
    private CustomTabsIntent customTabsIntent;
    Preference osPref1;
    Preference osPref2;
    private Toolbar toolbar;
    private CustomTabsClient mClient;
    private CustomTabsSession mCustomTabsSession;
    private CustomTabsServiceConnection mCustomTabsServiceConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opensource);

        // Must run before findPreference below, which only finds keys defined in this XML
        // resource.
        addPreferencesFromResource(R.xml.preferences2);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);
        // Valid only after setSupportActionBar on the previous line; without it
        // getSupportActionBar would return no bar to call on.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setTitle(R.string.open_source_label);

        // The toolbar's navigation button ends the activity directly with finish().
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        osPref1 = findPreference(getString(R.string.pref_ospref1));
        osPref2 = findPreference(getString(R.string.pref_ospref2));

        // The handler reads customTabsIntent only when clicked, so assigning it later in onCreate
        // still works: clicks cannot arrive before onCreate returns. Returning false does not
        // report the click as consumed.
        osPref1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                String URL = getString(R.string.ospref1_url);
                customTabsIntent.launchUrl(OpenSourceLibraries.this, Uri.parse(URL));
                return false;
            }
        });

        osPref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                String URL = getString(R.string.ospref2_url);
                customTabsIntent.launchUrl(OpenSourceLibraries.this, Uri.parse(URL));
                return false;
            }
        });

        // Called asynchronously once the bind succeeds. warmup(0L) asks the browser to start
        // early, and newSession(null) opens a session with no navigation callback.
        mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                mClient = customTabsClient;
                mClient.warmup(0L);
                mCustomTabsSession = mClient.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the client is cleared here; the session field keeps its value until
                // unbindCustomTabsService runs.
                mClient = null;
            }
        };

        // Binds only to the package named "com.android.chrome". The connection object is kept in a
        // field so onDestroy can release the same binding.
        CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", mCustomTabsServiceConnection);

        customTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
                .setToolbarColor(ContextCompat.getColor(this, R.color.primaryColor))
                .setShowTitle(true)
                .build();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home navigates up to the parent activity and reports the item as handled; every other
        // item goes to the superclass.
        boolean val = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                val = true;
                break;

            default:
                val = super.onOptionsItemSelected(item);
        }
        return val;
    }

    @Override

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Unbind the Custom Tabs service from the application.
     */
    private void unbindCustomTabsService() {
        // Guards against unbinding when no connection object was created.
        if (mCustomTabsServiceConnection == null) return;
        unbindService(mCustomTabsServiceConnection);
        mClient = null;
        mCustomTabsSession = null;
    }

    @Override
    public void onDestroy() {
        // Releases the service binding before the activity is torn down by super.onDestroy.
        unbindCustomTabsService();
        super.onDestroy();
    }
}
