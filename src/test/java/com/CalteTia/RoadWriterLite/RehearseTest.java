/*
 * Exercises the rehearse screen and the music service behind it with Robolectric. It covers saving
 * lyrics on pause, the insert, clear and perform menu items, and choosing a backing track from the
 * app folder or from the media store, which MediaProvider fills with fixed rows. Service tests
 * start with chooseTrackAndCreateService, which registers a one-minute track with the shadow media
 * player, stores its path under the url preference and runs the retriever's async task inline. The
 * activity's buttons only start service intents, so each test feeds them back to its service
 * controller through startCommand with a rising start id. The last test queues the retriever's
 * task instead, to run it after pause and destroy.
 */
package com.CalteTia.RoadWriterLite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RehearseTest extends AppTestSupport {

    /**
     * setup takes the activity through create, start, resume and visible; idling afterwards runs
     * whatever was posted while opening, before a test reads views.
     */
    private ActivityController<RehearseActivity> open() {
        ActivityController<RehearseActivity> controller = Robolectric.buildActivity(RehearseActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Reads the songs table afresh through the app's own adapter, so assertions see what the last
     * pause actually wrote.
     */
    private Cursor songs() {
        return new LyricDbAdapter(context).open().fetchSongsByAsc();
    }

    @Test
    public void typedSongIsSavedOnPauseAndEmptyTitleBecomesUntitled() {
        ActivityController<RehearseActivity> controller = open();
        RehearseActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.lyricedittext)).setText("la la la");
        // Pausing is what saves; with the title left blank the row gets the title Untitled.
        controller.pause();

        Cursor cursor = songs();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Untitled", cursor.getString(cursor.getColumnIndex("title")));
        assertEquals("la la la", cursor.getString(cursor.getColumnIndex("songs")));

        // A second pause updates the same row.
        controller.resume();
        ((EditText) activity.findViewById(R.id.lyrictitletext)).setText("Road song");
        // Still one row after the second pause, so the activity updates the row it inserted first
        // instead of inserting another.
        controller.pause();
        cursor = songs();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Road song", cursor.getString(cursor.getColumnIndex("title")));
    }

    @Test
    public void insertClearAndPerform() {
        RehearseActivity activity = open().get();
        EditText lyrics = (EditText) activity.findViewById(R.id.lyricedittext);
        EditText title = (EditText) activity.findViewById(R.id.lyrictitletext);
        lyrics.setText("one two");
        // The cursor sits at offset 4, just after "one "; dialog item 3 inserts [Chorus] there,
        // giving "one [Chorus]two".
        lyrics.setSelection(4);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.performance_menu_insert));
        chooseItem(latestDialog(), 3);
        assertEquals("one [Chorus]two", lyrics.getText().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.performance_menu_clearsub));
        assertEquals("", lyrics.getText().toString());

        title.setText("Highway");
        lyrics.setText("words");
        // Perform saves the song before leaving: the started intent carries the saved row's id
        // under song_id, that row holds the typed title, and the rehearse activity finishes.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.performance_menu_perform));
        Intent perform = shadowOf(activity).getNextStartedActivity();
        assertEquals(PerformActivity.class.getName(), perform.getComponent().getClassName());
        Cursor song = new LyricDbAdapter(context).open().fetchSong(perform.getLongExtra("song_id", 0));
        assertEquals("Highway", song.getString(song.getColumnIndex("title")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backingTrackComesFromTheAppFolder() throws Exception {
        grantStorage();
        // An audio file and a text file; the listing later holds only beat.mp3, so files that are
        // not audio are left out.
        new File(appFolder(), "beat.mp3").createNewFile();
        new File(appFolder(), "notes.txt").createNewFile();
        RehearseActivity activity = open().get();
        // Opening the screen has the media scanner index the app folder's audio files.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(appFolder(), "beat.mp3").toString()));

        // Eject opens the source dialog; item 0 with the positive button picks the app folder, and
        // idling lets the file list load before the next dialog is read.
        activity.findViewById(R.id.ejectbutton).performClick();
        chooseItem(latestDialog(), 0);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(1, items(latestDialog()).length);
        assertEquals("beat.mp3", items(latestDialog())[0]);
        // Choosing the file shows its name on the beat label and stores its full path under url,
        // the preference the service tests set directly.
        chooseItem(latestDialog(), 0);

        assertEquals("beat.mp3", ((TextView) activity.findViewById(R.id.beattext)).getText().toString());
        assertEquals(new File(appFolder(), "beat.mp3").toString(), prefs.getString("url", null));

        // The second source lists what the media store knows.
        MatrixCursor media = new MatrixCursor(new String[]{"_id", "_display_name", "_data"});
        media.addRow(new Object[]{7, "live.ogg", "/music/live.ogg"});
        // Registering under the media store authority makes the app's media store query return
        // these rows: _display_name is shown and _data becomes the stored path.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaProvider(media));
        activity.findViewById(R.id.ejectbutton).performClick();
        chooseItem(latestDialog(), 1);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        chooseItem(latestDialog(), 0);
        assertEquals("live.ogg", ((TextView) activity.findViewById(R.id.beattext)).getText().toString());
        assertEquals("/music/live.ogg", prefs.getString("url", null));
    }

    /** The device's media store, holding the given rows. */
    static class MediaProvider extends ContentProvider {
        /**
         * Returned for every query whatever the uri, projection, selection or order, so the app's
         * filters and sorting have no effect on what it gets.
         */
        private final Cursor rows;

        MediaProvider(Cursor rows) {
            this.rows = rows;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the resolver the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes do nothing: insert gives no uri, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void buttonsWithoutStoragePermissionOfferSettings() {
        // No storage grant here: play starts no service and the playpause preference stays false.
        RehearseActivity activity = open().get();
        activity.findViewById(R.id.playbutton).performClick();
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(prefs.getBoolean("playpause", false));
    }

    /** A one-minute backing track in the app folder, chosen, and the service that plays it. */
    private ServiceController<MusicService> chooseTrackAndCreateService() throws Exception {
        grantStorage();
        File track = new File(appFolder(), "beat.mp3");
        track.createNewFile();
        // MediaInfo(60000, 0) is a 60000 ms duration with no preparation delay, so the shadow
        // player prepares as soon as asked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.toString()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // commit writes synchronously, so the path is in place before the service is created and
        // reads it.
        prefs.edit().putString("url", track.toString()).commit();
        // The music retriever prepares on this thread, so the service is ready to play at once.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Only created, not started: each test sends its own command, and the state must be
        // Stopped until one arrives.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        idle();
        assertEquals(MusicService.State.Stopped, service.get().mState);
        return service;
    }

    @Test
    public void playbackFollowsTheButtons() throws Exception {
        ServiceController<MusicService> service = chooseTrackAndCreateService();
        RehearseActivity activity = open().get();

        activity.findViewById(R.id.playbutton).performClick();
        Intent play = shadowOf(activity).getNextStartedService();
        // The toggle intent is addressed to the app's package; the activity starts it but does not
        // run the service, so the test passes it on.
        assertEquals("com.CalteTia.RoadWriterLite.action.TOGGLE_PLAYBACK", play.getAction());
        assertEquals("com.CalteTia.RoadWriterLite", play.getPackage());
        // Flags 0 and start id 1; each later command in this test gets the next id.
        service.withIntent(play).startCommand(0, 1);
        // Advancing the clock 2000 ms lets playback move and the screen refresh: the seek bar's
        // maximum becomes the 60000 ms duration and the total time reads 01:00.
        idleFor(2000);

        MediaPlayer player = service.get().mPlayer;
        assertTrue(player.isPlaying());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.lyricseekbar);
        assertEquals(60000, seekBar.getMax());
        assertTrue(seekBar.getProgress() > 0);
        assertEquals("01:00", ((TextView) activity.findViewById(R.id.totaltime)).getText().toString());

        int before = player.getCurrentPosition();
        activity.findViewById(R.id.skipbutton).performClick();
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        // At least 5000 ms ahead rather than exactly, because the shadow player's position may
        // also advance with the clock.
        assertTrue(player.getCurrentPosition() >= before + 5000);
        before = player.getCurrentPosition();
        activity.findViewById(R.id.rewindbutton).performClick();
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 3);
        // No clock time passes between the rewind and the check, so the position drops by exactly
        // 6000 ms.
        assertEquals(before - 6000, player.getCurrentPosition());

        // Dragging the seek bar seeks the player.
        seekBar.setProgress(30000);
        // setProgress from code reports fromUser false, so the handler is called by reflection
        // with true, as a drag would report it.
        ReflectionHelpers.callInstanceMethod(activity, "onProgressChanged",
                ReflectionHelpers.ClassParameter.from(SeekBar.class, seekBar),
                ReflectionHelpers.ClassParameter.from(int.class, 30000),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle();
        assertEquals(30000, player.getCurrentPosition());

        // Repeat replays the track at its end.
        activity.findViewById(R.id.repeatbutton).performClick();
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 4);
        // Firing the completion listener ends the track; with repeat on the service plays it
        // again.
        shadowOf(player).invokeCompletionListener();
        idle();
        assertTrue(service.get().mPlayer.isPlaying());

        // Play while playing toggles to pause.
        activity.findViewById(R.id.playbutton).performClick();
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 5);
        assertFalse(service.get().mPlayer.isPlaying());
        assertEquals(MusicService.State.Paused, service.get().mState);

        activity.findViewById(R.id.stopbutton).performClick();
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 6);
        assertEquals(MusicService.State.Stopped, service.get().mState);
        // Stopping also drops the player, leaving mPlayer null.
        assertNull(service.get().mPlayer);
    }

    @Test
    public void headsetAndNoisyAudioReachTheService() throws Exception {
        ServiceController<MusicService> service = chooseTrackAndCreateService();
        Intent play = new Intent("com.CalteTia.RoadWriterLite.action.PLAY").putExtra("CallingActivity",
                RehearseActivity.class.getName());
        service.withIntent(play).startCommand(0, 1);
        idle();
        assertTrue(service.get().mPlayer.isPlaying());

        // The receiver is called directly; it starts its service intent on the given context, so
        // the intent is read from the application's shadow, not an activity's.
        new MusicIntentReceiver().onReceive(context, new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Intent pause = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.CalteTia.RoadWriterLite", pause.getPackage());
        service.withIntent(pause).startCommand(0, 2);
        assertEquals(MusicService.State.Paused, service.get().mState);

        // A headset hook key-down becomes a toggle intent for the app package, and running it
        // resumes playback from Paused.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        new MusicIntentReceiver().onReceive(context, button);
        Intent toggle = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.CalteTia.RoadWriterLite", toggle.getPackage());
        service.withIntent(toggle).startCommand(0, 3);
        assertTrue(service.get().mPlayer.isPlaying());
    }

    @Test
    public void headsetPressAfterStopPlaysTheTrackInANewService() throws Exception {
        ServiceController<MusicService> service = chooseTrackAndCreateService();
        service.withIntent(new Intent("com.CalteTia.RoadWriterLite.action.PLAY")
                .putExtra("CallingActivity", RehearseActivity.class.getName())).startCommand(0, 1);
        idle();
        service.withIntent(new Intent("com.CalteTia.RoadWriterLite.action.STOP")).startCommand(0, 2);
        // After stop and destroy no service is running, so the next press must start a new one.
        service.destroy();

        // Sent as a broadcast rather than by calling the receiver, so delivery to
        // MusicIntentReceiver goes through the app's registration.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        idle();
        Intent toggle = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A fresh service built from that toggle intent must begin playing with no earlier command
        // having prepared a player.
        MusicService started = Robolectric.buildService(MusicService.class, toggle).create()
                .startCommand(0, 1).get();
        idle();
        assertTrue(started.mPlayer.isPlaying());
        // Tapping the playback notification opens the rehearse screen.
        Intent tap = shadowOf(started.nb.build().contentIntent).getSavedIntent();
        assertEquals(RehearseActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void pauseWhileTheRetrieverRunsStopsForGood() throws Exception {
        grantStorage();
        String track = new File(appFolder(), "beat.mp3").toString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        prefs.edit().putString("url", track).commit();
        // Holds the retriever's task instead of running it, so the test decides when retrieval
        // finishes.
        final List<Runnable> retriever = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                retriever.add(command);
            }
        });
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        // Play starts retrieval, then pause and destroy arrive while the task is still waiting.
        service.withIntent(new Intent("com.CalteTia.RoadWriterLite.action.PLAY")).startCommand(0, 1);
        service.withIntent(new Intent("com.CalteTia.RoadWriterLite.action.PAUSE")).startCommand(0, 2);
        service.destroy();

        // Running the held task afterwards must not bring a player back: the late result is
        // dropped.
        retriever.get(0).run();
        idle();
        assertNull(service.get().mPlayer);
    }
}
