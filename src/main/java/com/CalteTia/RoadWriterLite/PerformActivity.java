/*
 * Shows one stored song's title and lyrics full screen for performing. The screen is kept on, the
 * background matches the orientation, and the text can auto-scroll at a chosen rate or change
 * size. The song id comes from the starting intent. setUpText and setUpEdit load title, lyrics and
 * beat from LyricDbAdapter into fields that saveSong and the share action also use. The edit menu
 * item toggles between read-only TextViews and EditTexts and saves on the way back, and onPause
 * also saves while editing. The database adapter is opened in onCreate and closed in onDestroy.
 */
package com.CalteTia.RoadWriterLite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

public class PerformActivity extends BaseActivity {

    TextView mTitleText;
    TextView mLyricText;
    EditText mEditTitleText;
    EditText mEditText;
    String song;
    String beat;
    String title;
    long song_id;
    /**
     * True while the edit fields are shown; the edit menu item flips it, and onPause saves only
     * while it is true.
     */
    Boolean editToggle = false;
    private LyricDbAdapter lyricNotes;
    String selectedItem;
    private Bitmap scaledBit;
    private BitmapFactory.Options bitOptions;
    RelativeLayout performRelative;
    private Toolbar toolbar;
    SharedPreferences myPrefs;
    SharedPreferences.Editor prefsEditor;
    String untitledString;
    private Boolean noAds = false;
    private Boolean trialMode = false;
    /**
     * Lines per second for autoScroll, set by the scroll dialog's seek bar in the range 0 to 10.
     * At 0, autoScroll does nothing.
     */
    int lps = 0;
    public static final String[] spinOptions = new String[]{"20", "22", "24", "28", "32", "36", "40", "48", "60", "72"};
    int scaledPixelSize = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        prefsEditor = myPrefs.edit();
        noAds = myPrefs.getBoolean("adsPref", false);
        trialMode = myPrefs.getBoolean("trialPref", false);

        // Either flag selects the layout without ads. Both layouts must contain every view ID
        // looked up below, because those lookups run whichever layout is chosen.
        if (noAds || trialMode) {
            setContentView(R.layout.activity_perform);
        } else {
            setContentView(R.layout.activity_perform_ad);
        }

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lyricNotes = new LyricDbAdapter(this);
        // The adapter must be open before setUpText queries it a few lines below.
        lyricNotes.open();

        performRelative = (RelativeLayout) findViewById(R.id.performrelative);
        mTitleText = (TextView) findViewById(R.id.titletext);
        mLyricText = (TextView) findViewById(R.id.lyrictext);
        mEditTitleText = (EditText) findViewById(R.id.edittitletext);
        mEditText = (EditText) findViewById(R.id.edittext);

        // Needs performRelative, so it must follow the findViewById calls above.
        setPortLandBit();

        // Lets the user drag the lyrics; autoScroll later drives the same TextView through its own
        // Scroller.
        mLyricText.setMovementMethod(new ScrollingMovementMethod());

        Bundle extras = getIntent().getExtras();

        // With no extras, song_id stays 0, nothing is loaded and the edit fields are not hidden.
        if (extras != null) {
            song_id = extras.getLong("song_id");
            setUpText();
            mTitleText.setText(title);
            mLyricText.setText(song);
            mEditTitleText.setVisibility(View.GONE);
            mEditText.setVisibility(View.GONE);
        }

        // Falls back to 20 sp when no size has been saved yet.
        int lyricPixelSize = myPrefs.getInt("performPixelSize", 20);
        untitledString = getString(R.string.untitled_string);
        myPrefs.getBoolean("slowScroll", false);
        mLyricText.setTextSize(TypedValue.COMPLEX_UNIT_SP, lyricPixelSize);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, lyricPixelSize);

        // Shows the help dialog once; the flag is stored immediately so later launches skip it.
        Boolean helpScreenShown = myPrefs.getBoolean("helpScreenShown2", false);
        if (helpScreenShown == false) {
            showHelpDialog();
            prefsEditor.putBoolean("helpScreenShown2", true);
            prefsEditor.apply();
        }
    }

    /**
     * Decodes the background at inSampleSize 2, which halves each dimension: a 1080x1920 image
     * becomes 540x960, a quarter of the pixels. The landscape image is chosen only when width
     * exceeds height, so a square display gets the portrait one.
     */
    private void setPortLandBit() {

        bitOptions = new BitmapFactory.Options();
        bitOptions.inJustDecodeBounds = false;
        bitOptions.inSampleSize = 2;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // Display.getSize exists only from API 13, so older versions read the width and height
        // separately.
        if (android.os.Build.VERSION.SDK_INT < 13) {
            size.set(display.getWidth(), display.getHeight());
        } else {
            display.getSize(size);
        }

        if (size.x > size.y) {
            scaledBit = BitmapFactory.decodeResource(getResources(),
                    R.drawable.perform_back_land, bitOptions);
        } else {
            scaledBit = BitmapFactory.decodeResource(getResources(),
                    R.drawable.perform_back, bitOptions);
        }
        BitmapDrawable bd = new BitmapDrawable(getResources(), scaledBit);
        // setBackground exists only from API 16; older versions use setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            performRelative.setBackground(bd);
        } else {
            performRelative.setBackgroundDrawable(bd);
        }
    }

    /**
     * Duration is (lines / lps) * 1000 ms with integer division: 45 lines at lps 4 gives 11 * 1000
     * = 11000 ms, and slow scroll triples that to 33000. Fewer lines than lps gives 0 ms. Distance
     * is full text height minus current offset minus visible height: line height 50, 45 lines,
     * offset 0 and view height 1000 give 1250, plus two lines of margin for 1350 px. When the text
     * already fits, yDist is 0 or less and no scroll starts.
     */
    public void autoScroll() {

        final Scroller scroll = new Scroller(this, new LinearInterpolator());
        int lCount = mLyricText.getLineCount();
        scroll.computeScrollOffset();
        mLyricText.setScroller(scroll);

        int lHeight, wHeight, currentY, duration;
        lHeight = mLyricText.getLineHeight();
        wHeight = mLyricText.getHeight();
        currentY = mLyricText.getScrollY();

        if (lps > 0) {
            duration = (lCount / lps) * 1000;
            if (myPrefs.getBoolean("slowScroll", false)) {
                duration = (duration * 3);
            }
            scroll.extendDuration(scroll.getFinalY());

            int yDist = (lHeight * lCount) - currentY - wHeight;
            if (yDist > 0) {
                scroll.startScroll(0, currentY, 0, yDist + (lHeight * 2), duration);
                // Also moves the text 100 px at once, separately from the animated scroll.
                mLyricText.scrollBy(0, 100);
                //Touching the lyrics stops the scrolling
                mLyricText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        scroll.abortAnimation();
                        // Returning false leaves the touch to the TextView, so manual dragging
                        // still works after the animation stops.
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.performance_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {

            case R.id.performance_menu_scroll:
                showScrollDialog();
                break;

            case R.id.performance_menu_spin:
                showTextSizeDialog();
                break;

            case R.id.performance_menu_edit:
                // Entering edit mode reloads the row from the database into the edit fields, then
                // breaks. The second block is reached only when editToggle was already true, and
                // it also breaks, so this case never falls through to share.
                if (!editToggle) {
                    setUpEdit();
                    mTitleText.setVisibility(View.GONE);
                    mLyricText.setVisibility(View.GONE);
                    mEditText.setVisibility(View.VISIBLE);
                    mEditTitleText.setVisibility(View.VISIBLE);
                    editToggle = true;
                    break;
                }
                if (editToggle) {
                    // Saving comes before setUpText so the read-only views show the stored result.
                    saveSong();
                    setUpText();
                    mTitleText.setVisibility(View.VISIBLE);
                    mLyricText.setVisibility(View.VISIBLE);
                    mEditText.setVisibility(View.GONE);
                    mEditTitleText.setVisibility(View.GONE);
                    editToggle = false;
                    break;
                }

            case R.id.performance_menu_share:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/*");
                // Uses the title and song fields as last loaded or saved, not unsaved text still
                // in the edit fields.
                intent.putExtra(Intent.EXTRA_TEXT, (title + "\n\n" + song));
                startActivity(Intent.createChooser(intent, getString(R.string.share_prompt)));
                break;

            case R.id.performance_menu_help:
                showHelpDialog();
                break;
        }
        // Every item is also passed to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void showHelpDialog() {

        new MaterialDialog.Builder(this)
                .title(R.string.app_help)
                .positiveText(R.string.alert_dialog_ok)
                .content(R.string.performance_help)
                .show();
    }

    /**
     * The seek bar limits lps to 0–10. lps changes only when the bar is moved, so otherwise it
     * keeps its previous value. OK starts autoScroll.
     */
    private void showScrollDialog() {

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.performance_scroll_prompt)
                .customView(R.layout.scrollseek, true)
                .positiveText(R.string.alert_dialog_ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        autoScroll();
                    }
                })
                .show();

        // The custom view is only available after show(), so the controls are wired after the
        // dialog is displayed.
        View view = dialog.getCustomView();

        final TextView item1 = (TextView) view.findViewById(R.id.txtItem1);
        final CheckBox cb1 = (CheckBox) view.findViewById(R.id.checkBox1);
        // The listener is attached before setChecked, so restoring a saved true value fires it and
        // stores the same value again.
        cb1.setOnCheckedChangeListener(new myCheckBoxChangeClicker());
        cb1.setChecked(myPrefs.getBoolean("slowScroll", false));
        final SeekBar seek1 = (SeekBar) view.findViewById(R.id.seekBar1);
        // Caps lps at 10. The seek bar starts at its layout default, and lps changes only when the
        // bar moves.
        seek1.setMax(10);
        seek1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                item1.setText("" + progress);
                lps = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Each list entry is parsed with Integer.parseInt, so every entry in
     * performance_text_size_array must be a plain integer. The chosen size is applied to both
     * lyric views and saved under "performPixelSize", which onCreate reads on the next launch.
     */
    private void showTextSizeDialog() {

        new MaterialDialog.Builder(this)
                .title(R.string.performance_spin_prompt)
                .items(R.array.performance_text_size_array)
                .itemsGravity(GravityEnum.CENTER)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        selectedItem = (String) text;

                        scaledPixelSize = Integer.parseInt(selectedItem);

                        mLyricText.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaledPixelSize);
                        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaledPixelSize);
                        prefsEditor.putInt("performPixelSize", scaledPixelSize);
                        prefsEditor.apply();
                    }
                })
                .show();
    }

    /**
     * Loads the row into the edit fields and the title, song and beat fields. If no row matches,
     * all of them keep their previous values. The cursor is closed either way.
     */
    public void setUpEdit() {

        Cursor cursor = lyricNotes.fetchSong(song_id);
        if (cursor.moveToFirst()) {
            title = cursor.getString(cursor.getColumnIndex("title"));
            song = cursor.getString(cursor.getColumnIndex("songs"));
            beat = cursor.getString(cursor.getColumnIndex("beat"));
            mEditTitleText.setText(title);
            mEditText.setText(song);
        }
        cursor.close();
    }

    /**
     * Same query as setUpEdit, but it fills the read-only views.
     */
    public void setUpText() {

        Cursor cursor = lyricNotes.fetchSong(song_id);
        if (cursor.moveToFirst()) {
            title = cursor.getString(cursor.getColumnIndex("title"));
            song = cursor.getString(cursor.getColumnIndex("songs"));
            beat = cursor.getString(cursor.getColumnIndex("beat"));
            mTitleText.setText(title);
            mLyricText.setText(song);
        }
        cursor.close();
    }

    /**
     * An empty title is stored as the localized untitled string. beat is written back unchanged
     * from the last load, and the timestamp is the current time in milliseconds.
     */
    public void saveSong() {

        long nowTime = System.currentTimeMillis();

        title = mEditTitleText.getText().toString();
        int tLength = title.length();
        song = mEditText.getText().toString();

        if (tLength != 0) {
            lyricNotes.updateSong(song_id, title, beat, song, nowTime);
        } else lyricNotes.updateSong(song_id, untitledString, beat, song, nowTime);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves only while editing, so leaving the screen mid-edit keeps the typed text.
        if (editToggle) {
            saveSong();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null check covers a destroy that happens before onCreate assigned the adapter.
        if (lyricNotes != null) {
            lyricNotes.close();
        }
    }

    /**
     * Stores the slow-scroll choice at once. autoScroll reads it each time it runs.
     */
    class myCheckBoxChangeClicker implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked) {
                prefsEditor.putBoolean("slowScroll", true);
                prefsEditor.apply();
            } else {
                prefsEditor.putBoolean("slowScroll", false);
                prefsEditor.apply();
            }
        }
    }
}
