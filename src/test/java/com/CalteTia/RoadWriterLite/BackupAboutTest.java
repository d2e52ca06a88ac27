/*
 * Drives the backup-and-restore screen and the About, open-source libraries and contact preference
 * screens. Backup tests tap rows of the ListFragment in the screen's container: row 0 backs up,
 * row 1 restores, and both need the storage permission. The backup test checks the .bak file, the
 * CSV written on a background thread and the send chooser; the restore test checks that the chosen
 * file's songs replace the current ones. The About test invokes each preference's click listener
 * and compares the started activity's class or URL.
 */
package com.CalteTia.RoadWriterLite;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupAboutTest extends AppTestSupport {

    /**
     * Kept so that started activities and the snackbar can be read from the screen a tap acted on.
     */
    private BackupRestoreActivity backupScreen;

    private ListView openBackupRows() {
        backupScreen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        idle();
        return ((ListFragment) backupScreen.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
    }

    private static void tapRow(ListView rows, int position) {
        // getChildAt uses laid-out children, so the position must be on screen; only rows 0 and 1
        // are tapped here.
        rows.performItemClick(rows.getChildAt(position), position, position);
        idle();
    }

    private File folder(String path) {
        File folder = new File(Environment.getExternalStorageDirectory(), path);
        // mkdirs makes the whole path, for example both RoadWriter and RoadWriter/backup.
        folder.mkdirs();
        return folder;
    }

    @Test
    public void backupWritesTheDatabaseAndCsvThenOffersToSendIt() throws Exception {
        grantStorage();
        addSong("Alpha \"live\"", "a", 1000);
        addSong("Bravo", "b", 2000);
        // Made before the tap so the backup can be written; the failing test leaves this folder
        // out.
        File backups = folder("RoadWriter/backup");
        tapRow(openBackupRows(), 0);

        MaterialDialog name = latestDialog();
        // The suggested name is today's date as yyyy-MM-dd followed by "-RoadWriter".
        String expected = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "-RoadWriter";
        assertEquals(expected, name.getInputEditText().getText().toString());
        name.getInputEditText().setText("mine");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        // The name typed as "mine" becomes "mine.bak". It is checked before the writer thread is
        // joined, so this file is already written when the dialog's button returns.
        assertTrue(new File(backups, "mine.bak").length() > 0);
        File csv = new File(backups, "SongsTable.csv");
        // The CSV comes from a thread held in a static field; joining it for up to 10 seconds lets
        // the file be complete before it is read.
        Thread writer = ReflectionHelpers.getStaticField(FileUtils.class, "backupDatabaseThread");
        writer.join(10000);
        List<String> lines = Files.readAllLines(csv.toPath());
        // One header line plus one line for each of the two songs.
        assertEquals(3, lines.size());
        // Header cells are the query's column expressions, quoted, starting with "rowid as _id".
        assertTrue(lines.get(0).startsWith("\"rowid as _id\",\"title\""));
        // A quote inside a cell is doubled, so the row keeps its seven columns.
        assertTrue(lines.get(1).startsWith("1,\"Alpha \"\"live\"\"\",\"null\",\"a\","));

        // The dialog shown after writing offers to send; its positive button starts a chooser
        // whose EXTRA_INTENT holds the ACTION_SEND.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent send = shadowOf(backupScreen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Paths are compared because the stream Uri is built from the backup file.
        assertEquals(Uri.fromFile(new File(backups, "mine.bak")).getPath(),
                ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void backupThatCannotBeWrittenOffersNothingToSend() {
        grantStorage();
        addSong("Alpha", "a", 1000);
        tapRow(openBackupRows(), 0);
        // The backup folder does not exist, so no file can be written.
        MaterialDialog name = latestDialog();
        name.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        // The name dialog is gone and no send dialog replaces it.
        assertNull(latestDialog());
        assertEquals(context.getString(R.string.backup_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreReplacesTheSongsWithTheChosenBackup() throws Exception {
        grantStorage();
        addSong("Alpha", "a", 1000);
        // Exported while only Alpha exists, so old.bak holds one song; Bravo, added after, is only
        // in the current database.
        new LyricDbAdapter(context).open().exportDatabase(new File(folder("RoadWriter/backup"), "old.bak").toString());
        new File(folder("Download"), "shared.bak").createNewFile();
        new File(folder("Download"), "notes.txt").createNewFile();
        addSong("Bravo", "b", 2000);

        tapRow(openBackupRows(), 1);
        MaterialDialog choose = latestDialog();
        // Only .bak files are listed, from both the backup folder and Download, so notes.txt is
        // left out and old.bak comes first.
        assertArrayEquals(new String[]{"old.bak", "shared.bak"}, items(choose));
        chooseItem(choose, 0);

        Cursor songs = new LyricDbAdapter(context).open().fetchSongsByAsc();
        // After restoring old.bak only Alpha is left, and Bravo is gone.
        assertEquals(1, songs.getCount());
        songs.moveToFirst();
        assertEquals("Alpha", songs.getString(songs.getColumnIndex("title")));
    }

    @Test
    public void withoutStorageBothRowsOfferSettings() {
        // No grantStorage here, so the permission stays denied.
        ListView rows = openBackupRows();
        for (int row = 0; row < 2; row++) {
            tapRow(rows, row);
            assertNull(latestDialog());
            TextView snackbar = (TextView) backupScreen.findViewById(android.support.design.R.id.snackbar_text);
            // Each row shows the storage snackbar instead of a dialog; the @After reset of the
            // snackbar queue keeps an earlier test's snackbar from holding this one back.
            assertEquals(context.getString(R.string.perm_storage), snackbar.getText().toString());
        }
    }

    private static Intent click(PreferenceActivity screen, int key) {
        Preference preference = screen.findPreference(screen.getString(key));
        // Calls the listener directly instead of clicking a view, then returns the launch it
        // caused, or null if none.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        // Explicit intents are named by class; view intents by their data URL.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPages() throws Exception {
        // This device has no Custom Tabs browser to bind to, so pages open as plain views.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "android.support.customtabs.action.CustomTabsService");
        About about = Robolectric.buildActivity(About.class).setup().get();
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        // The build entry's summary must equal the installed versionName.
        assertEquals(version, about.findPreference(context.getString(R.string.pref_build)).getSummary().toString());
        assertEquals(OpenSourceLibraries.class.getName(), target(click(about, R.string.pref_open_source)));
        assertEquals(context.getString(R.string.privacy_link), target(click(about, R.string.pref_privacy)));
        assertEquals(Contact.class.getName(), target(click(about, R.string.pref_contact)));

        OpenSourceLibraries libraries = Robolectric.buildActivity(OpenSourceLibraries.class).setup().get();
        assertEquals(context.getString(R.string.ospref1_url), target(click(libraries, R.string.pref_ospref1)));
        assertEquals(context.getString(R.string.ospref2_url), target(click(libraries, R.string.pref_ospref2)));

        Contact contact = Robolectric.buildActivity(Contact.class).setup().get();
        // The email entry starts a chooser; its inner ACTION_SENDTO carries a mailto address whose
        // scheme-specific part is the email_link string.
        Intent email = click(contact, R.string.pref_email).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(context.getString(R.string.email_link), email.getData().getSchemeSpecificPart());
        assertEquals(context.getString(R.string.googleplus_link), target(click(contact, R.string.pref_googleplus)));
        assertEquals(context.getString(R.string.facebook_link), target(click(contact, R.string.pref_facebook)));
        assertEquals(context.getString(R.string.twitter_link), target(click(contact, R.string.pref_twitter)));
    }
}
