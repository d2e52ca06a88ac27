package com.CalteTia.RoadWriterLite;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's AppCompat activity, which every screen with its own Toolbar extends.
 */
public class BaseActivity extends AppCompatActivity {
}
