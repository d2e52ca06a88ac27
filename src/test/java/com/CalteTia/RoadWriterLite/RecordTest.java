/*
 * Checks audio recording end to end through the record and rehearse screens under Robolectric. The
 * first test grants storage and microphone and taps record twice. It reads the activity's private
 * recorder to follow the shadow recorder from recording to released, then walks the rehearse
 * screen's backing-track dialogs until the new take is listed. The second test grants nothing and
 * checks that tapping record only requests the microphone and leaves no recorder.
 */
package com.CalteTia.RoadWriterLite;

import android.Manifest;
import android.media.MediaRecorder;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTest extends AppTestSupport {

    @Test
    public void recordingATakeIntoTheAppFolder() throws Exception {
        grantStorage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();

        activity.findViewById(R.id.recordbutton).performClick();
        // The recorder is private to the activity, so it is read by field name; renaming mRecorder
        // in RecordActivity breaks this lookup.
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        File take = new File(shadow.getOutputPath());
        // The output path's parent must equal the app folder, so a take written anywhere else
        // fails here.
        assertEquals(appFolder(), take.getParentFile());

        // The same button stops the take: the shadow must reach released, and the label shows only
        // the file name.
        activity.findViewById(R.id.recordbutton).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertEquals(take.getName(), ((TextView) activity.findViewById(R.id.recordfile)).getText().toString());

        // The rehearse screen offers the take as a backing track.
        take.createNewFile();
        // The shadow recorder writes no file, so the take was created by hand just above; without
        // it the folder listing would be empty.
        RehearseActivity rehearse = Robolectric.buildActivity(RehearseActivity.class).setup().get();
        idle();
        rehearse.findViewById(R.id.ejectbutton).performClick();
        // Item 0 plus the positive button chooses the app folder as the source, as in
        // RehearseTest's backing-track test.
        chooseItem(latestDialog(), 0);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{take.getName()}, items(latestDialog()));
    }

    @Test
    public void withoutTheMicrophoneItAsksAndRecordsNothing() {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        activity.findViewById(R.id.recordbutton).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // With the permission only requested, the click returns before any recorder is made.
        assertNull(ReflectionHelpers.getField(activity, "mRecorder"));
    }
}
