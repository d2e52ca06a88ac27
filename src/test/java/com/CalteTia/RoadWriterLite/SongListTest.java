/*
 * Opens MainActivity under Robolectric and checks the song list fragment in its container. It
 * covers newest-first order by default, each sort menu item with the sort kept in preferences, and
 * tapping a song to perform it. It also covers deleting checked rows through the contextual action
 * bar with undo from the snackbar, deleting within search results, and upgrading a version 3
 * database. Songs are added with explicit dates through AppTestSupport, and titles are read back
 * from the list's title column.
 */
package com.CalteTia.RoadWriterLite;

import android.app.SearchManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongListTest extends AppTestSupport {

    /**
     * Kept from the last openList so tests can reach its snackbar and the intents it starts.
     */
    private MainActivity activity;

    private SongListFragment2 openList() {
        return openList(new Intent(context, MainActivity.class));
    }

    private SongListFragment2 openList(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Two seconds of clock time let the list fill before a test reads it.
        idleFor(2000);
        return (SongListFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Checking rows in modal multiple-choice mode starts the action mode; the delete item is then
     * sent straight to the list's callback, as a tap on the bar would. Positions follow the
     * current display order.
     */
    private static void deleteChecked(ListView list, int... positions) {
        for (int position : positions) {
            list.setItemChecked(position, true);
        }
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Non-null only if checking a row actually started the action mode.
        assertNotNull(mode);
        AbsListView.MultiChoiceModeListener cab = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        cab.onActionItemClicked(mode, new RoboMenuItem(R.id.item_delete));
        // Idling lets the list reload after the delete.
        idleFor(200);
    }

    private static ListView listOf(SongListFragment2 fragment) {
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    private static String[] titles(SongListFragment2 fragment) {
        return column(listOf(fragment), "title");
    }

    @Test
    public void songsAreNewestFirstAndEachSortIsKept() {
        addSong("Bravo", "b", 1000);
        addSong("Alpha", "a", 3000);
        addSong("Charlie", "c", 2000);
        SongListFragment2 list = openList();
        // Dates 3000, 2000 and 1000 give Alpha, Charlie, Bravo newest first.
        assertArrayEquals(new String[]{"Alpha", "Charlie", "Bravo"}, titles(list));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_title_asc));
        assertArrayEquals(new String[]{"Alpha", "Bravo", "Charlie"}, titles(list));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_title_desc));
        assertArrayEquals(new String[]{"Charlie", "Bravo", "Alpha"}, titles(list));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_date_asc));
        assertArrayEquals(new String[]{"Bravo", "Charlie", "Alpha"}, titles(list));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_title_desc));
        // Title descending is stored as 4, and the reopened list below must come back in that
        // order.
        assertEquals(4, prefs.getInt("songSort", 0));

        assertArrayEquals(new String[]{"Charlie", "Bravo", "Alpha"}, titles(openList()));
    }

    @Test
    public void tappingASongOpensItToPerform() {
        long id = addSong("Alpha", "first verse", 1000);
        ListView list = listOf(openList());
        // The click passes the row's id, and the perform intent carries that id with the title and
        // lyrics.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        Intent perform = shadowOf(activity).getNextStartedActivity();
        assertEquals(PerformActivity.class.getName(), perform.getComponent().getClassName());
        assertEquals("Alpha", perform.getStringExtra("song_title"));
        assertEquals("first verse", perform.getStringExtra("song_lyrics"));
        assertEquals(id, perform.getLongExtra("song_id", 0));
    }

    @Test
    public void deletedSongsComeBackWithUndo() {
        addSong("Alpha", "a", 1000);
        addSong("Bravo", "b", 2000);
        addSong("Charlie", "c", 3000);
        SongListFragment2 fragment = openList();
        ListView list = listOf(fragment);

        // Positions 0 and 2 in newest-first order are Charlie and Alpha, leaving Bravo; the
        // snackbar counts the 2.
        deleteChecked(list, 0, 2);
        assertArrayEquals(new String[]{"Bravo"}, titles(fragment));

        View snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("2 items were deleted", ((TextView) snackbar).getText().toString());
        // Undo brings back both rows, and the list returns to newest-first order.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idleFor(1000);
        assertArrayEquals(new String[]{"Charlie", "Bravo", "Alpha"}, titles(fragment));
    }

    @Test
    public void deletingAmongSearchResultsKeepsTheSearch() {
        addSong("Highway blues", "a", 1000);
        addSong("Rain song", "b", 2000);
        addSong("High noon", "c", 3000);
        // "high" matches two titles despite the capital H, and these results list Highway blues,
        // dated 1000, before High noon, dated 3000.
        SongListFragment2 fragment = openList(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "high"));
        assertArrayEquals(new String[]{"Highway blues", "High noon"}, titles(fragment));

        // Position 1 is High noon; after undo the list is still filtered, so Rain song stays
        // absent.
        deleteChecked(listOf(fragment), 1);
        assertArrayEquals(new String[]{"Highway blues"}, titles(fragment));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idleFor(1000);
        assertArrayEquals(new String[]{"Highway blues", "High noon"}, titles(fragment));
    }

    @Test
    public void songsOfAVersion3DatabaseAreListedAfterTheUpgrade() {
        File file = context.getDatabasePath("songs.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Builds the older schema by hand: an fts3 virtual table named Song with the date stored
        // as text, marked version 3.
        old.execSQL("CREATE VIRTUAL TABLE Song USING fts3(title TEXT, beat TEXT, songs TEXT, date DATETIME)");
        old.execSQL("INSERT INTO Song VALUES ('Old road', NULL, 'words', '1000')");
        old.setVersion(3);
        old.close();

        assertArrayEquals(new String[]{"Old road"}, titles(openList()));
        // Opening the list upgrades the file in place, and reopening it read-only then reports
        // version 6.
        assertEquals(6, SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY).getVersion());
    }
}
