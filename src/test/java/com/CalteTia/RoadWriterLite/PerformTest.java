/*
 * Tests PerformActivity, which opens the song whose row id comes as the "song_id" extra. Songs are
 * seeded through LyricDbAdapter, the activity is built through setup() and the looper drained,
 * then menu choices are fed to onOptionsItemSelected as RoboMenuItem objects and their dialogs
 * driven. The tests check the text size stored in preferences, auto-scroll, editing saved on the
 * second edit tap or on pause, and sharing.
 */
package com.CalteTia.RoadWriterLite;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PerformTest extends AppTestSupport {

    private PerformActivity open(long id) {
        PerformActivity activity = Robolectric.buildActivity(PerformActivity.class,
                new Intent(context, PerformActivity.class).putExtra("song_id", id)).setup().get();
        idle();
        return activity;
    }

    private static String text(PerformActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void songOpensWithTitleAndLyricsAndTextSizeIsKept() {
        PerformActivity activity = open(addSong("Alpha", "line one", 1000));
        assertEquals("Alpha", text(activity, R.id.titletext));
        assertEquals("line one", text(activity, R.id.lyrictext));
        // The edit field stays hidden until edit mode starts.
        assertEquals(View.GONE, activity.findViewById(R.id.edittext).getVisibility());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.performance_menu_spin));
        // Item 3 of the size list stores 32; the lyric size in pixels divided by scaledDensity
        // gives back 32 sp within 0.01.
        chooseItem(latestDialog(), 3);
        assertEquals(32, prefs.getInt("performPixelSize", 0));
        assertEquals(32f, ((TextView) activity.findViewById(R.id.lyrictext)).getTextSize()
                / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    @Test
    public void autoScrollMovesTheLyrics() {
        // 200 lines make the text taller than the view, so the scroll has room to move.
        StringBuilder lyrics = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            lyrics.append("line ").append(i).append('\n');
        }
        PerformActivity activity = open(addSong("Long", lyrics.toString(), 1000));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.performance_menu_scroll));
        MaterialDialog dialog = latestDialog();
        ((SeekBar) dialog.getCustomView().findViewById(R.id.seekBar1)).setProgress(5);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.lyrictext).getScrollY() > 0);
    }

    @Test
    public void editSavesTheSongAndShareSendsIt() {
        long id = addSong("Alpha", "old words", 1000);
        PerformActivity activity = open(id);
        // The first edit tap shows the current lyrics in the edit field; the second tap saves and
        // leaves edit mode.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.performance_menu_edit));
        EditText lyrics = (EditText) activity.findViewById(R.id.edittext);
        assertEquals("old words", lyrics.getText().toString());
        lyrics.setText("new words");
        ((EditText) activity.findViewById(R.id.edittitletext)).setText("");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.performance_menu_edit));

        assertEquals("new words", text(activity, R.id.lyrictext));
        Cursor song = new LyricDbAdapter(context).open().fetchSong(id);
        assertEquals("Untitled", song.getString(song.getColumnIndex("title")));
        assertEquals("new words", song.getString(song.getColumnIndex("songs")));
        // The song was seeded without a backing track and saving the edit leaves it null.
        assertNull(song.getString(song.getColumnIndex("beat")));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.performance_menu_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Shared text is the title, a blank line, then the lyrics.
        assertEquals("Untitled\n\nnew words", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void editingOnThePerformScreenKeepsTheBackingTrack() {
        // The second createSong argument is stored in the "beat" column.
        long id = new LyricDbAdapter(context).open().createSong("Alpha", "/music/beat.mp3", "words", 1000);
        ActivityController<PerformActivity> controller = Robolectric.buildActivity(PerformActivity.class,
                new Intent(context, PerformActivity.class).putExtra("song_id", id)).setup();
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.performance_menu_edit));
        ((EditText) controller.get().findViewById(R.id.edittext)).append("\nmore words");
        // Pausing alone saves the edit, with no second tap, and the stored backing track path
        // stays as it was.
        controller.pause();

        Cursor song = new LyricDbAdapter(context).open().fetchSong(id);
        assertEquals("words\nmore words", song.getString(song.getColumnIndex("songs")));
        assertEquals("/music/beat.mp3", song.getString(song.getColumnIndex("beat")));
    }
}
