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

    private MainActivity main;

    /** The album list, as drawer entry 3 shows it during the trial. */
    private AlbumListFragment openAlbums(Intent intent) {
        prefs.edit().putBoolean("trialPref", true).commit();
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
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
        ActivityController<AlbumActivity> album = Robolectric.buildActivity(AlbumActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        idle();
        return album;
    }

    @Test
    public void newAlbumIsSavedWithItsSongsAndListed() {
        addSong("Alpha", "a", 1000);
        AlbumListFragment albums = openAlbums();
        albums.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_album));
        ActivityController<AlbumActivity> album = openStarted();
        AlbumActivity activity = album.get();
        ((EditText) activity.findViewById(R.id.titletext)).setText("Tour");
        ((EditText) activity.findViewById(R.id.yeartext)).setText("2024");

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.album_menu_link));
        chooseItem(latestDialog(), 0);
        assertArrayEquals(new String[]{"Alpha"}, column((ListView) activity.findViewById(R.id.item_list), "title"));
        album.pause().stop();

        albums.onResume();
        assertArrayEquals(new String[]{"Tour"}, column(listOf(albums), "aTitle"));
        Cursor saved = new LyricDbAdapter(context).open().fetchAlbumsByAsc();
        saved.moveToFirst();
        assertEquals("2024", saved.getString(saved.getColumnIndex("aYear")));
        assertEquals(1, new LyricDbAdapter(context).open().fetchSongsByAlbum(saved.getLong(0)).getCount());
    }

    @Test
    public void blankTitleBecomesUntitled() {
        openAlbums().onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_album));
        openStarted().pause().stop();
        Cursor saved = new LyricDbAdapter(context).open().fetchAlbumsByAsc();
        saved.moveToFirst();
        assertEquals("Untitled", saved.getString(saved.getColumnIndex("aTitle")));
    }

    @Test
    public void openedAlbumShowsItsSongsAndKeepsMovesAndRemovals() {
        LyricDbAdapter db = new LyricDbAdapter(context).open();
        long albumId = db.createAlbum("Tour", "1999");
        long[] songs = {addSong("One", "1", 1000), addSong("Two", "2", 2000), addSong("Three", "3", 3000)};
        for (long song : songs) {
            db.insertItemRecord(song, albumId);
        }
        ListView albums = listOf(openAlbums());
        albums.performItemClick(albums.getChildAt(0), 0, albums.getItemIdAtPosition(0));
        ActivityController<AlbumActivity> album = openStarted();
        AlbumActivity activity = album.get();
        assertEquals("Tour", ((EditText) activity.findViewById(R.id.titletext)).getText().toString());
        assertEquals("1999", ((EditText) activity.findViewById(R.id.yeartext)).getText().toString());
        DragSortListView items = (DragSortListView) activity.findViewById(R.id.item_list);
        assertArrayEquals(new String[]{"One", "Two", "Three"}, column(items, "title"));

        items.moveItem(0, 2);
        items.removeItem(0);
        idleFor(1000);
        album.pause().stop();

        Cursor kept = new LyricDbAdapter(context).open().fetchSongsByAlbum(albumId);
        assertArrayEquals(new String[]{"Three", "One"}, rows(kept));
        assertEquals(1, new LyricDbAdapter(context).open().fetchAlbumsByAsc().getCount());

        items.performItemClick(null, 0, items.getItemIdAtPosition(0));
        Intent perform = shadowOf(activity).getNextStartedActivity();
        assertEquals(PerformActivity.class.getName(), perform.getComponent().getClassName());
    }

    private static String[] rows(Cursor cursor) {
        String[] rows = new String[cursor.getCount()];
        for (int i = 0; cursor.moveToPosition(i); i++) {
            rows[i] = cursor.getString(cursor.getColumnIndex("title"));
        }
        return rows;
    }

    @Test
    public void albumsSortSearchAndDeleteKeepingTheirSongs() {
        LyricDbAdapter db = new LyricDbAdapter(context).open();
        long beta = db.createAlbum("Beta", "2001");
        db.createAlbum("Alpha", "2000");
        db.insertItemRecord(addSong("Song", "s", 1000), beta);

        AlbumListFragment albums = openAlbums();
        assertArrayEquals(new String[]{"Alpha", "Beta"}, column(listOf(albums), "aTitle"));
        albums.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_title_desc));
        assertArrayEquals(new String[]{"Beta", "Alpha"}, column(listOf(albums), "aTitle"));
        assertEquals(3, prefs.getInt("fragPref", 0));

        ListView list = listOf(albums);
        list.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener cab = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        cab.onActionItemClicked(mode, new RoboMenuItem(R.id.item_delete));
        assertArrayEquals(new String[]{"Alpha"}, column(listOf(albums), "aTitle"));
        assertEquals(1, new LyricDbAdapter(context).open().fetchSongsByAsc().getCount());

        AlbumListFragment found = openAlbums(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "alp"));
        assertArrayEquals(new String[]{"Alpha"}, column(listOf(found), "aTitle"));
    }
}
