/*
 * Runs a lyric rehearsal screen: the user edits a title and lyrics, picks a backing audio file,
 * and drives playback in a music service by sending it action intents. State is shared through the
 * "myPrefs" preferences, where "id" holds the current song row, "url" the chosen track path, and
 * "playpause" and "loop" the transport button states. onResume registers the progress receiver and
 * calls loadState, which reads and clears the stored id and refills empty fields from the
 * database. onPause unregisters the receiver and calls saveState, which creates or updates the row
 * and writes the id back. Progress broadcasts from the service drive updateUI, and seekbar drags
 * are broadcast back as a "seekpos" extra.
 */
package com.CalteTia.RoadWriterLite;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.Toolbar;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class RehearseActivity extends BaseActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	Button mPlayButton;
	Button mStopButton;
	Button mRewindButton;
	Button mSkipButton;
	Button mEjectButton;
	ImageButton mRepeatButton;
	EditText mTitleText;
	EditText mEditText;
	TextView mBeatText;
	TextView mBeatTitle;
	TextView totalTime;
	TextView currentTime;
	LinearLayout rehearseLinear;
	LinearLayout slidingLinear;
	LinearLayout slidingPanel;
	private Toolbar toolbar;
	View bottomSheet;

	private SeekBar mSeekBar;

	/**
	 * Database adapter opened in onCreate and closed in onDestroy; every create, update and fetch
	 * of the song goes through it.
	 */
	private LyricDbAdapter lyricNotes;
	/**
	 * Row id of the song being edited; values above 0 mean a saved row, and 0 means none. It is
	 * set from the "id" preference or from createSong.
	 */
	private long song_id;
	SharedPreferences myPrefs;
	SharedPreferences.Editor prefsEditor;
	private BottomSheetBehavior bottomSheetBehavior;

	private Bitmap scaledBit;

	private Boolean noAds = false;
	private Boolean trialMode = false;

	/**
	 * Whether the current text is tied to a database row; saveState uses it to choose between
	 * update and create, and loadState uses it to decide whether to refill from the database.
	 */
	Boolean updateToggle = true;
	private String title;
	private String song;
	private String beat;
	private String untitledString;
	/**
	 * Length of the loaded track in milliseconds, taken from the last progress broadcast and used
	 * as the seekbar maximum.
	 */
	private int seekMax;
	private String[] mPresetList;
	private BitmapFactory.Options bitOptions;

	/**
	 * App folder on external storage that loadFileList scans for audio files.
	 */
	private File mPath = null;
	/**
	 * Filled together with mFileList by loadFileList; a dialog row index picks the file here, so
	 * both arrays must line up entry for entry.
	 */
	private File[] mFilePathList;
	private String[] mFileList;
	private File mChosenFilePath = null;
	/**
	 * Seek broadcast sent to the player; onProgressChanged replaces its "seekpos" extra before
	 * each send.
	 */
	Intent intent;
	Intent serviceIntent;
	/**
	 * Tracks whether broadcastReceiver is registered, so onPause and stopMusicService unregister
	 * only once and onResume registers only once.
	 */
	boolean mBroadcastIsRegistered;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
		prefsEditor = myPrefs.edit();

		noAds = myPrefs.getBoolean("adsPref", false);
		trialMode = myPrefs.getBoolean("trialPref", false);

		// The ad-free layout is used when either the no-ads flag or the trial flag is set.
		if (noAds || trialMode) {
			setContentView(R.layout.activity_rehearse);
		} else {
			setContentView(R.layout.activity_rehearse_ad);
		}

		toolbar = (Toolbar)findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		slidingLinear = (LinearLayout) findViewById(R.id.sliding_linear);
		rehearseLinear = (LinearLayout) findViewById(R.id.rehearse_linear);

		lyricNotes = new LyricDbAdapter(this);
		lyricNotes.open();

		mPath = new File(Environment.getExternalStorageDirectory() + getString(R.string.app_directory));
		mPresetList = getResources().getStringArray(R.array.preset_array);

		mPlayButton = (Button) findViewById(R.id.playbutton);
		mSkipButton = (Button) findViewById(R.id.skipbutton);
		mRewindButton = (Button) findViewById(R.id.rewindbutton);
		mStopButton = (Button) findViewById(R.id.stopbutton);
		mEjectButton = (Button) findViewById(R.id.ejectbutton);
		mRepeatButton = (ImageButton) findViewById(R.id.repeatbutton);
		mTitleText = (EditText) findViewById(R.id.lyrictitletext);
		mEditText = (EditText) findViewById(R.id.lyricedittext);
		mBeatTitle = (TextView) findViewById(R.id.beattexttitle);
		mBeatText = (TextView) findViewById(R.id.beattext);
		totalTime = (TextView) findViewById(R.id.totaltime);
		currentTime = (TextView) findViewById(R.id.currenttime);
		mSeekBar = (SeekBar) findViewById(R.id.lyricseekbar);
		bottomSheet = findViewById(R.id.bottom_sheet);
		slidingPanel = (LinearLayout) findViewById(R.id.sliding_panel);

		mPlayButton.setOnClickListener(this);
		mSkipButton.setOnClickListener(this);
		mRewindButton.setOnClickListener(this);
		mStopButton.setOnClickListener(this);
		mEjectButton.setOnClickListener(this);
		mRepeatButton.setOnClickListener(this);

		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.setSaveEnabled(false);

		// Needs rehearseLinear, so it must run after that view has been found above.
		setPortLandBit();

		// sliding menu
		bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
		slidingPanel.setOnClickListener(this);

		// convert dp to pixels before setting the peek height
		int pix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
		bottomSheetBehavior.setPeekHeight(pix);
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

		totalTime.setText("00:00");
		currentTime.setText("00:00");

		setRepeatButton();

		// The stored toggle is read but then replaced by whether a saved id exists, so an id of 0
		// always starts in create mode.
		updateToggle = myPrefs.getBoolean("toggle", false);
		song_id = myPrefs.getLong("id", 0);

		if (song_id != 0) {
			updateToggle = true;
		} else {
			updateToggle = false;
		}

		// Fills title, song and beat from the row for song_id and shows the track name from "url";
		// the text views must already be found.
		setUpText();
		mTitleText.setText(title);
		mEditText.setText(song);
		untitledString = getString(R.string.untitled_string);

		try {
			serviceIntent = new Intent(this, MusicService.class);
			intent = new Intent("com.CalteTia.RoadWriterLite.sendseekbar");
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		MediaScanHelper.scanHelper(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rehearsal_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final long nowTime = System.currentTimeMillis();
		boolean retVal = true;
		// The current field text is copied first so the perform branch saves what is on screen.
		title = mTitleText.getText().toString();
		song = mEditText.getText().toString();

		switch (item.getItemId()) {
			case R.id.performance_menu_help:
				showHelpDialog();
				break;
			case R.id.performance_menu_insert:

				showInsertDialog();
				break;
			case R.id.performance_menu_clearsub:

				TextKeyListener.clear(mTitleText.getText());
				TextKeyListener.clear(mEditText.getText());
				break;
			case R.id.performance_menu_perform:

				// A title made only of spaces trims to length 0, so the row is stored under the
				// untitled string.
				int tLength = mTitleText.getText().toString().trim().length();
				if (song_id > 0) {
					if (tLength != 0) {
						lyricNotes.updateSong(song_id, title, beat, song,
								nowTime);
					} else {
						lyricNotes.updateSong(song_id, untitledString, beat,
								song, nowTime);
					}
				} else {
					if (tLength != 0) {
						song_id = lyricNotes.createSong(title, beat, song,
								nowTime);
					} else {
						song_id = lyricNotes.createSong(untitledString, beat,
								song, nowTime);
						// The title field is set to the fallback so the screen matches the stored
						// row.
						mTitleText.setText(untitledString);
					}

					updateToggle = true;
				}

				// The row id travels to PerformActivity as "song_id"; finish then pauses this
				// screen, and its saveState sees a row id and updateToggle set.
				Intent i = new Intent(getApplicationContext(),
						PerformActivity.class);
				i.putExtra("song_id", song_id);
				startActivity(i);
				finish();

				FileUtils.closeKeyboard(this, mEditText.getWindowToken());
				break;
			case android.R.id.home:

				// This ID represents the Home or Up button. In the case of this
				// activity, the Up button is shown. Use NavUtils to allow users
				// to navigate up one level in the application structure.
				NavUtils.navigateUpFromSameTask(this);
				return retVal;
			default:
				break;
		}

		// Items that break out of the switch also go to the superclass handler.
		retVal = super.onOptionsItemSelected(item);
		return retVal;
	}

	//gets screen orientation and scales the background image accordingly
	private void setPortLandBit() {
		bitOptions = new BitmapFactory.Options();
		bitOptions.inJustDecodeBounds = false;
		// A sample size of 2 halves each dimension, so a 1080x1920 image decodes to 540x960, a
		// quarter of the pixels; RGB_565 stores 2 bytes per pixel.
		bitOptions.inSampleSize = 2;
		bitOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();

		// Before API 13, Display has no getSize, so width and height are read separately.
		if (Build.VERSION.SDK_INT < 13) {
			size.set(display.getWidth(), display.getHeight());
		} else {
			display.getSize(size);
		}

		// A display wider than it is tall gets the landscape image.
		if (size.x > size.y) {
			scaledBit = BitmapFactory.decodeResource(getResources(),
					R.drawable.rehearse_back_land, bitOptions);

		} else {
			scaledBit = BitmapFactory.decodeResource(getResources(),
					R.drawable.rehearse_back, bitOptions);
		}

		BitmapDrawable bd = new BitmapDrawable(getResources(), scaledBit);
		// setBackground exists from API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			rehearseLinear.setBackground(bd);

		} else {
			rehearseLinear.setBackgroundDrawable(bd);
		}
	}

	// seekbar changed from start to finish and updates the player
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {
		// updateUI's setProgress also triggers this callback; the fromUser check stops those
		// programmatic changes from being sent back to the player.
		if (fromUser) {
			intent.putExtra("seekpos", seekBar.getProgress());
			sendBroadcast(intent);
		}
	}

	// seekbar touched
	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	// seekbar was released
	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onClick(final View target) {

		// Every click, including the panel toggle, requires the storage write permission; without
		// it, a snackbar offers to open this app's settings page.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			Snackbar.make(target, R.string.perm_audio_file, Snackbar.LENGTH_LONG)
					.setAction("Settings", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							// A "package" URI naming this app tells the settings screen which
							// app's details to show.
							Uri uri = Uri.fromParts("package", v.getContext().getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
						}
					}).show();

		} else {

			if (target == mPlayButton) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// The play state is flipped in preferences before the toggle goes to the
					// service; setPlayPauseButton later reads it to draw play or pause.
					prefsEditor.putBoolean("playpause", !myPrefs.getBoolean(
							"playpause", false));
					prefsEditor.apply();

					Intent transportIntent = new Intent(
							"com.CalteTia.RoadWriterLite.action.TOGGLE_PLAYBACK");
					// getLocalClassName is relative to the package, so this yields the full class
					// name, for example "com.CalteTia.RoadWriterLite.RehearseActivity".
					transportIntent.putExtra("CallingActivity", getPackageName() + "." + getLocalClassName());
					// Limiting the intent to this app's package makes startService resolve it to a
					// service inside the app.
					transportIntent.setPackage("com.CalteTia.RoadWriterLite");

					startService(transportIntent);
					registerReceiver(broadcastReceiver, new IntentFilter(
							"com.CalteTia.RoadWriterLite.seekprogress"));

					// The song id stored here is read and then reset to 0 by loadState on the next
					// resume.
					prefsEditor.putLong("id", song_id);
					prefsEditor.apply();
				} else {
					Toast.makeText(this, getString(R.string.external_storage_warning), Toast.LENGTH_LONG).show();
				}

				mBroadcastIsRegistered = true;
				setPlayPauseButton();

			} else if (target == mSkipButton) {
				Intent transportIntent = new Intent("com.CalteTia.RoadWriterLite.action.SKIP");
				transportIntent.setPackage("com.CalteTia.RoadWriterLite");
				startService(transportIntent);
			} else if (target == mRewindButton) {
				Intent transportIntent = new Intent(
						"com.CalteTia.RoadWriterLite.action.REWIND");
				transportIntent.setPackage("com.CalteTia.RoadWriterLite");
				startService(transportIntent);
			} else if (target == mRepeatButton) {
				// The loop flag is flipped and the icon redrawn before the service is told to
				// change looping.
				prefsEditor.putBoolean("loop",!myPrefs.getBoolean("loop", false));
				prefsEditor.apply();

				setRepeatButton();

				Intent transportIntent = new Intent(
						"com.CalteTia.RoadWriterLite.action.LOOP");
				transportIntent.setPackage("com.CalteTia.RoadWriterLite");
				startService(transportIntent);
			} else if (target == mStopButton) {
				// Stop forces the play state off so the play icon shows; stopMusicService also
				// drops the progress receiver.
				prefsEditor.putBoolean("playpause", false);
				prefsEditor.apply();

				stopMusicService();
				setPlayPauseButton();

			} else if (target == mEjectButton) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					showChooseLoad();
				} else {
					Toast.makeText(this, getString(R.string.external_storage_warning), Toast.LENGTH_LONG).show();
				}
			} else if (target == slidingPanel) {
				// Expanded collapses; any other state, including a sheet that is still settling,
				// expands.
				if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				} else {
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				}
			}
		}
	}

	private void showInsertDialog() {
		new MaterialDialog.Builder(this)
				.title(R.string.preset_dialog_prompt)
				.items(mPresetList)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View view, int i, CharSequence charSequence) {
						// With a backward selection, start can exceed end, so min and max order
						// them; with no selection, both equal the cursor and the preset is simply
						// inserted there.
						int start = mEditText.getSelectionStart();
						int end = mEditText.getSelectionEnd();

						// For example, choosing preset "Chorus" with the range 4..10 selected
						// replaces those characters with "[Chorus]".
						mEditText.getText().replace(Math.min(start, end), Math.max(start, end),
								"[" + mPresetList[i] + "]");
					}
				}).show();
	}

	private void showHelpDialog() {
		new MaterialDialog.Builder(this)
				.title(R.string.app_help)
				.content(R.string.rehearsal_help)
				.positiveText(R.string.alert_dialog_ok)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {

						// On the first OK only, the sliding panel expands after one second and the
						// flag is recorded so this does not repeat.
						Boolean slidePanelShown = myPrefs.getBoolean("slidePanelShown", false);
						if (!slidePanelShown) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
								}
							}, 1000);

							// set prefs so we don't do this again
							prefsEditor.putBoolean("slidePanelShown", true);
							prefsEditor.apply();
						}
					}
				}).show();
	}

	private void showChooseLoad() {
		// use for choosing between the app folder and all audio files
		// on the device as the source of a backing track
		new MaterialDialog.Builder(this)
				.title(R.string.alert_dialog_single_choice)
				.items(R.array.select_dialog_items)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
					}
				})
				.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

						// Index 0 lists the app folder and index 1 lists all music files known to
						// the media store.
						switch (which) {
							// loads the app folder
							case 0:
								showLoadFileList();
								break;
							case 1:
								showLoadAllFiles();
								break;
							default:
								break;
						}
						return false;
					}
				}).positiveText(R.string.alert_dialog_ok)
				.show();
	}

	private void showLoadFileList() {
		// Must run first so mFileList and mFilePathList match the folder contents.
		loadFileList();
		new MaterialDialog.Builder(this)
				.title(R.string.filelist_dialog_prompt)
				.items(mFileList)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View view, int i, CharSequence charSequence) {

						// Playback is stopped before the track is switched.
						stopMusicService();

						mChosenFilePath = mFilePathList[i];
						beat = mChosenFilePath.toString();

						mBeatText.setText(mChosenFilePath.getName());

						// saveState reads the path back from "url" as the beat column.
						prefsEditor.putString("url", mChosenFilePath.toString());
						prefsEditor.apply();
					}
				}).show();
	}

	private void showLoadAllFiles() {
		// get all audio files on the phone
		String[] proj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DATA };
		// Keeps only rows whose IS_MUSIC flag is nonzero; the results are sorted by display name
		// in ascending order.
		String selc = MediaStore.Audio.Media.IS_MUSIC + "!=" + 0;

		CursorLoader loader = new CursorLoader(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				proj, selc, null, MediaStore.Audio.Media.DISPLAY_NAME + " ASC");
		// Called directly, loadInBackground runs the query on the current thread and returns the
		// cursor.
		Cursor curs = loader.loadInBackground();

		final String[] items = new String[curs.getCount()];
		final String[] itemsUrl = new String[curs.getCount()];

		// Columns 1 and 2 are the display name and file path, following the order of proj.
		for (int i = 0; i < items.length; i++) {
			curs.moveToPosition(i);
			items[i] = curs.getString(1);
			itemsUrl[i] = curs.getString(2);
		}
		curs.close();

		new MaterialDialog.Builder(this)
				.title(R.string.filelist_dialog_prompt)
				.items(items)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View view, int i, CharSequence charSequence) {

						stopMusicService();
						mBeatText.setText(items[i]);
						// Only "url" changes here; saveState copies it into beat when saving.
						prefsEditor.putString("url", itemsUrl[i]);
						prefsEditor.apply();
					}
				}).show();
	}

	public void setUpText() {

		// Given the saved song id, fill in the
		// lyric and beat track that correspond to it in the database
		Cursor cursor = lyricNotes.fetchSong(song_id);
		if (cursor.moveToFirst()) {
			title = cursor.getString(cursor
					.getColumnIndex("title"));
			beat = cursor.getString(cursor
					.getColumnIndex("beat"));
			song = cursor.getString(cursor
					.getColumnIndex("songs"));

			mTitleText.setText(title);
			mEditText.setText(song);

			prefsEditor.putString("rehearsetitle", title);
			prefsEditor.putString("url", beat);
			prefsEditor.putString("rehearselyrics", song);
			prefsEditor.apply();
		}
		cursor.close();

        /*
         * Check if there was a filepath set by the user
         * and show its name
         */
		if (!myPrefs.getString("url", "").equals("")) {
			beat = myPrefs.getString("url", "");

			mChosenFilePath = new File(beat);
			mBeatText.setText(mChosenFilePath.getName());
		}
	}

	// draws the button state
	private void setRepeatButton() {
		if (!myPrefs.getBoolean("loop", false)) {
			mRepeatButton.setBackgroundResource(R.drawable.repeat);
		} else {
			mRepeatButton.setBackgroundResource(R.drawable.repeat_pressed);
		}
	}

	// draws the button state
	private void setPlayPauseButton() {
		if (!myPrefs.getBoolean("playpause", false)) {
			mPlayButton.setBackgroundResource(R.drawable.play);
		} else {
			mPlayButton.setBackgroundResource(R.drawable.pause);
		}
	}

	private void stopMusicService() {
		final Intent transportIntent = new Intent("com.CalteTia.RoadWriterLite.action.STOP");
		transportIntent.setPackage("com.CalteTia.RoadWriterLite");
		startService(transportIntent);
		if (mBroadcastIsRegistered) {
			try {
				unregisterReceiver(broadcastReceiver);
				mBroadcastIsRegistered = false;
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void loadState() {
		// read the saved song id and reset it
		song_id = myPrefs.getLong("id", 0);
		prefsEditor.putLong("id", 0);
		prefsEditor.apply();

		// has the activity been to the database before
		if (updateToggle == true) {
			// The fields are refilled from the database only when both are blank, so text already
			// on screen is not overwritten.
			if (mTitleText.getText().toString().trim().length() == 0
					&& mEditText.getText().toString().trim().length() == 0) {
				setUpText();
				mTitleText.setText(title);
				mEditText.setText(song);
			}
		}

		// see if a beat track filepath was chosen
		if (!myPrefs.getString("url", "").equals("")) {
			beat = myPrefs.getString("url", "");

			mChosenFilePath = new File(beat);
			mBeatText.setText(mChosenFilePath.getName());
		}
	}

	private String getTimeString(int millis) {
		StringBuffer buf = new StringBuffer();

		// Hours are dropped; for example, 3725000 ms gives 3725000 % 3600000 = 125000, so 2
		// minutes and 5 seconds, shown as "02:05".
		int minutes = (millis % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = ((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000;

		buf.append(String.format("%02d", minutes)).append(":")
				.append(String.format("%02d", seconds));

		return buf.toString();
	}

	private void loadFileList() {
		if (mPath.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// The whole name must match and the pattern is case sensitive, so "song.mp3"
					// is listed but "Song.MP3" is not.
					return Pattern.matches(".*\\.(wav|mp3|3gp|mp4|m4a|flac|ogg|mid|ota)", filename);
				}
			};

			mFileList = mPath.list(filter);
			mFilePathList = mPath.listFiles(filter);
		} else {
			// A missing folder gives empty arrays, so the chooser opens with no items.
			mFileList = new String[0];
			mFilePathList = new File[0];
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent serviceIntent) {
			updateUI(serviceIntent);
		}
	};

	// updates the seekbar and text indicators while audio is playing
	private void updateUI(Intent serviceIntent) {
		String counter = serviceIntent.getStringExtra("counter");
		String mediaMax = serviceIntent.getStringExtra("mediaMax");

		// Both extras are strings holding millisecond counts, parsed to int here.
		int seekProgress = Integer.parseInt(counter);
		seekMax = Integer.parseInt(mediaMax);

		// The maximum is set before the progress so a new position past the old maximum is not
		// clamped.
		mSeekBar.setMax(seekMax);
		mSeekBar.setProgress(seekProgress);

		totalTime.setText(getTimeString(seekMax));
		currentTime.setText(getTimeString(seekProgress));
	}

	private void saveState() {
		final long nowTime = System.currentTimeMillis();
		title = mTitleText.getText().toString();
		song = mEditText.getText().toString();
		// The track comes from "url", so a file picked in either chooser is saved with the song.
		beat = myPrefs.getString("url", "");

		int tLength = mTitleText.getText().toString().trim().length();
		int sLength = mEditText.getText().toString().trim().length();

		// Nothing is written when both title and lyrics are blank after trimming.
		if (tLength != 0 || sLength != 0) {

			// has the activity been to the database before
			if (updateToggle == true) {

				if (song_id > 0) {
					// song already saved, update it
					if (tLength != 0) {
						lyricNotes.updateSong(song_id, title, beat, song,
								nowTime);
					} else {
						lyricNotes.updateSong(song_id, untitledString, beat,
								song, nowTime);
					}
				} else {

					// no saved song yet, create it
					song_id = lyricNotes.createSong(title, beat, song, nowTime);

				}
			} // new activity created, add a note
			else {
				if (tLength != 0) {
					song_id = lyricNotes.createSong(title, beat, song, nowTime);
					updateToggle = true;
				} else {
					song_id = lyricNotes.createSong(untitledString, beat, song,
							nowTime);
					updateToggle = true;
				}
			}

			// save a reference to the saved activity
			if (updateToggle) {
				prefsEditor.putBoolean("toggle", true);
				prefsEditor.putLong("id", song_id);
				prefsEditor.apply();
			}
		}
	}

	@Override
	public void onPause() {
		// The receiver is dropped before pausing so no progress updates reach a hidden screen; the
		// state is then saved.
		if (mBroadcastIsRegistered) {
			unregisterReceiver(broadcastReceiver);
			mBroadcastIsRegistered = false;
		}
		super.onPause();
		saveState();
	}

	@Override
	public void onResume() {
		Boolean slidePanelShown = myPrefs.getBoolean("slidePanelShown", false);
		Boolean helpScreenShown = myPrefs.getBoolean("helpScreenShown", false);

		if (!mBroadcastIsRegistered) {
			registerReceiver(broadcastReceiver, new IntentFilter(
					"com.CalteTia.RoadWriterLite.seekprogress"));
			mBroadcastIsRegistered = true;
		}

		loadState();

		// show the sound management slide panel
		if (!slidePanelShown && helpScreenShown) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				}
			}, 1000);

			// set prefs so we don't do this again
			prefsEditor.putBoolean("slidePanelShown", true);
			prefsEditor.apply();
		}

		// show the help screen
		if (!helpScreenShown) {
			// The help dialog appears only on the first resume, and the flag is stored right away.
			showHelpDialog();

			prefsEditor.putBoolean("helpScreenShown", true);
			prefsEditor.apply();
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the database adapter opened in onCreate.
		if (lyricNotes != null) {
			lyricNotes.close();
		}
	}
}
