/*
 * Drives the album screens end to end under Robolectric. MainActivity opens the album list through
 * drawer entry 3 with the trial preference set, the list starts AlbumActivity, and the tests move
 * the activities through their lifecycles by hand in the order Android uses. The tests check that
 * a new album is saved with its title, year and linked songs, and that a blank title is stored as
 * Untitled. They also check that a reopened album keeps its edited song order, that deleting an
 * album leaves its songs in place, and that the list sorts and searches.
 */
package com.CalteTia.RoadWriterLite;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest extends AppTestSupport {

    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    /** The album list, as drawer entry 3 shows it during the trial. */
    private AlbumListFragment openAlbums(Intent intent) {
        // Committed synchronously, so the preference is stored before setup creates MainActivity.
        prefs.edit().putBoolean("trialPref", true).commit();
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = mainController.get();
        idle();
        // A search intent skips the drawer: MainActivity picks the list from the stored fragPref,
        // which an earlier album list must already have set to 3.
        if (intent.getAction() == null) {
            main.onNavigationDrawerItemSelected(3);
            idle();
        }
        return (AlbumListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private AlbumListFragment openAlbums() {
        return openAlbums(new Intent(context, MainActivity.class));
    }

    private static ListView listOf(AlbumListFragment fragment) {
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    private ActivityController<AlbumActivity> openStarted() {
        // The list is paused and stopped before AlbumActivity is built, as happens when one
        // activity covers another.
        mainController.pause().stop();
        ActivityController<AlbumActivity> album = Robolectric.buildActivity(AlbumActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        idle();
        return album;
    }

    /** Back from an album in Android's order: it pauses, the list resumes, then it stops and ends. */
    private void back(ActivityController<AlbumActivity> album) {
        album.pause();
        mainController.restart().resume();
        // The album stops only after the list has resumed, so only the list's delayed reloads can
        // pick up what the album saves in its onStop.
        album.stop().destroy();
    }

    private void openAlbumAt(ListView albums, int position) {
        // Passes the row's child view as the clicked view and the row id as the album id, which
        // the list's click listener stores and forwards.
        albums.performItemClick(albums.getChildAt(position), position, albums.getItemIdAtPosition(position));
    }

    @Test
    public void newAlbumIsSavedWithItsSongsAndListed() {
        addSong("Alpha", "a", 1000);
        AlbumListFragment albums = openAlbums();
        albums.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_album));
        ActivityController<AlbumActivity> album = openStarted();
        AlbumActivity activity = album.get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.album_menu_link));
        // Picks the first entry of the link dialog, which is the only song, Alpha.
        chooseItem(latestDialog(), 0);
        assertArrayEquals(new String[]{"Alpha"}, column((ListView) activity.findViewById(R.id.item_list), "title"));
        // Linking saved the album untitled; the name typed now is saved on leaving.
        ((EditText) activity.findViewById(R.id.titletext)).setText("Tour");
        ((EditText) activity.findViewById(R.id.yeartext)).setText("2024");
        back(album);
        // Runs the tasks posted within the next 1500 ms, which covers both of the list's reloads
        // after it resumed.
        idleFor(1500);
        assertArrayEquals(new String[]{"Tour"}, column(listOf(albums), "aTitle"));
        // Read through a fresh adapter, so the check sees what is stored rather than what the
        // list's cursor shows.
        Cursor saved = new LyricDbAdapter(context).open().fetchAlbumsByAsc();
        saved.moveToFirst();
        assertEquals("2024", saved.getString(saved.getColumnIndex("aYear")));
        // The linked song is still attached to the album after the save on leaving.
        assertEquals(1, new LyricDbAdapter(context).open().fetchSongsByAlbum(saved.getLong(0)).getCount());
    }

    @Test
    public void blankTitleBecomesUntitled() {
        openAlbums().onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_album));
        // Stopping the untouched new album is enough to save it with its blank title.
        openStarted().pause().stop();
        Cursor saved = new LyricDbAdapter(context).open().fetchAlbumsByAsc();
        saved.moveToFirst();
        assertEquals("Untitled", saved.getString(saved.getColumnIndex("aTitle")));
    }

    @Test
    public void openedAlbumKeepsTheOrderOnScreenWhenReopened() {
        LyricDbAdapter db = new LyricDbAdapter(context).open();
        long albumId = db.createAlbum("Tour", "1999");
        String[] titles = {"Exit 42", "Highway Hymn", "Motel Blues", "Last Call"};
        long[] songs = new long[titles.length];
        // Written last first, so the database's own row order differs from the album's.
        for (int i = titles.length - 1; i >= 0; i--) {
            songs[i] = addSong(titles[i], "words", 1000);
        }
        for (long song : songs) {
            db.insertItemRecord(song, albumId);
        }
        ListView albums = listOf(openAlbums());
        openAlbumAt(albums, 0);
        ActivityController<AlbumActivity> album = openStarted();
        AlbumActivity activity = album.get();
        assertEquals("Tour", ((EditText) activity.findViewById(R.id.titletext)).getText().toString());
        assertEquals("1999", ((EditText) activity.findViewById(R.id.yeartext)).getText().toString());
        DragSortListView items = (DragSortListView) activity.findViewById(R.id.item_list);
        // Moves Motel Blues up to position 1, then drops Last Call, which leaves Exit 42, Motel
        // Blues, Highway Hymn.
        items.moveItem(2, 1);
        items.removeItem(3);
        // Runs the work posted by the move and the removal before the album is paused.
        idleFor(1000);
        // Covered for a moment, as by another app's dialog: the album keeps its id.
        album.pause().resume();
        back(album);

        openAlbumAt(albums, 0);
        activity = openStarted().get();
        items = (DragSortListView) activity.findViewById(R.id.item_list);
        assertArrayEquals(new String[]{"Exit 42", "Motel Blues", "Highway Hymn"}, column(items, "title"));
        // Still one album row: the pause and both visits updated Tour rather than adding a copy.
        assertEquals(1, new LyricDbAdapter(context).open().fetchAlbumsByAsc().getCount());

        // Tapping a song in the album starts PerformActivity.
        items.performItemClick(null, 0, items.getItemIdAtPosition(0));
        Intent perform = shadowOf(activity).getNextStartedActivity();
        assertEquals(PerformActivity.class.getName(), perform.getComponent().getClassName());
    }

    @Test
    public void albumIsDeletedAfterReturningFromOne() {
        LyricDbAdapter db = new LyricDbAdapter(context).open();
        db.createAlbum("Alpha", "2000");
        db.insertItemRecord(addSong("Song", "s", 1000), db.createAlbum("Beta", "2001"));
        ListView list = listOf(openAlbums());
        openAlbumAt(list, 0);
        // Opening and leaving an album first makes the delete run on a list that has resumed from
        // AlbumActivity.
        back(openStarted());

        // Position 1 is Beta in ascending order; checking it starts the contextual action mode.
        list.setItemChecked(1, true);
        // ListView keeps the action mode and its callback in private fields, which are read here
        // by reflection so delete can be pressed without a toolbar.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener cab = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        cab.onActionItemClicked(mode, new RoboMenuItem(R.id.item_delete));
        assertArrayEquals(new String[]{"Alpha"}, column(list, "aTitle"));
        // Beta's only song is still stored after Beta is deleted.
        assertEquals(1, new LyricDbAdapter(context).open().fetchSongsByAsc().getCount());
    }

    @Test
    public void albumsSortAndSearch() {
        LyricDbAdapter db = new LyricDbAdapter(context).open();
        db.createAlbum("Beta", "2001");
        db.createAlbum("Alpha", "2000");

        AlbumListFragment albums = openAlbums();
        // With no stored sort, the value 1 applies, which is ascending by title.
        assertArrayEquals(new String[]{"Alpha", "Beta"}, column(listOf(albums), "aTitle"));
        albums.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_title_desc));
        assertArrayEquals(new String[]{"Beta", "Alpha"}, column(listOf(albums), "aTitle"));
        // Creating the options menu stored 3 in fragPref.
        assertEquals(3, prefs.getInt("fragPref", 0));

        // The lower-case query "alp" still finds "Alpha".
        AlbumListFragment found = openAlbums(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "alp"));
        assertArrayEquals(new String[]{"Alpha"}, column(listOf(found), "aTitle"));
    }
}
