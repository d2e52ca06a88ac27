/*
 * Toggles recording from one button. While no recorder exists, a tap checks the microphone
 * permission and either requests it or starts a new MediaRecorder; while one exists, a tap stops
 * and releases it. Each take gets its own timestamped 3GP file in the app folder, and the media
 * scanner is run once a take is stopped. Leaving the screen stops a running recording, so no
 * recorder is kept past onStop.
 */
package com.CalteTia.RoadWriterLite;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records a take from the microphone into the app folder, where the rehearse screen lists its
 * backing tracks. One button starts and stops the recording.
 */
public class RecordActivity extends BaseActivity implements View.OnClickListener {

    private Button mRecordButton;
    private TextView mFileText;
    private MediaRecorder mRecorder = null;
    private File mRecordFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecordButton = (Button) findViewById(R.id.recordbutton);
        mFileText = (TextView) findViewById(R.id.recordfile);
        mRecordButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // mRecorder is non-null only while a take is being recorded; startRecording sets it back
        // to null when prepare fails.
        if (mRecorder != null) {
            stopRecording();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Granting the permission does not start a recording by itself; the next tap on the
            // button does.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        } else {
            startRecording();
        }
    }

    private void startRecording() {
        File folder = new File(Environment.getExternalStorageDirectory() + getString(R.string.app_directory));
        // mkdirs creates the folder on first use and leaves an existing folder alone.
        folder.mkdirs();
        // The pattern gives the date and the time to the second, so two takes started within the
        // same second would get the same name.
        mRecordFile = new File(folder, "take-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".3gp");

        mRecorder = new MediaRecorder();
        // MediaRecorder needs the audio source first, then the output format, then the output file
        // and the encoder, all before prepare.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mRecordFile.getAbsolutePath());
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            // On failure the recorder is released and set to null, so the button still reads
            // Record and the next tap tries again.
            Log.e("RoadWriter", "Recorder prepare failed: " + e.getMessage());
            mRecorder.release();
            mRecorder = null;
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        mRecorder.start();
        mRecordButton.setText("Stop");
        mFileText.setText("Recording " + mRecordFile.getName());
    }

    private void stopRecording() {
        // Released and set to null after stop, so the next tap builds a new recorder with a new
        // file.
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        mRecordButton.setText("Record");
        mFileText.setText(mRecordFile.getName());
        // Lists the new take among all audio files too.
        MediaScanHelper.scanHelper(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Stopped before super.onStop so the take is finished while the activity still exists; the
        // next visit starts with no recorder.
        if (mRecorder != null) {
            stopRecording();
        }
        super.onStop();
    }
}
