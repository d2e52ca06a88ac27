/*
 * Static helpers for copying files, joining arrays, hiding the soft keyboard and writing the songs
 * table to CSV. The two concat methods let BackupRestoreFragment merge two directory listings. The
 * CSV export runs on a new background thread kept in a static field; it opens and closes its own
 * LyricDbAdapter, so it needs only a Context.
 */
package com.CalteTia.RoadWriterLite;

import android.content.Context;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

    private static String TAG = "RoadWriterPreview";

    private static Thread copyFileThread = null;
    private static Thread backupDatabaseThread = null;

    /**
     * Copies the whole source from position 0 through the streams' channels; closing each channel
     * also closes its stream, so callers get both streams back closed.
     */
    public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {

        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try {
            fromChannel = fromFile.getChannel();
            toChannel = toFile.getChannel();
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } finally {
            // The nested finally closes the target channel even when closing the source channel
            // throws.
            try {
                if (fromChannel != null) {
                    fromChannel.close();
                }
            } finally {
                if (toChannel != null) {
                    toChannel.close();
                }
            }
        }
    }

    /**
     * The result holds all of A followed by all of B; for example A = ["a.bak"] and B = null give
     * ["a.bak"].
     */
    public static String[] concatStringArray(String[] A, String[] B) {
        // File.list returns null for a missing directory
        if (A == null) A = new String[0];
        if (B == null) B = new String[0];
        int aLen = A.length;
        int bLen = B.length;
        String[] C = new String[aLen+bLen];
        System.arraycopy(A, 0, C, 0, aLen);
        System.arraycopy(B, 0, C, aLen, bLen);
        return C;
    }

    /**
     * Same joining rule as concatStringArray, kept in the same order so positions line up with the
     * name list.
     */
    public static File[] concatFileArray(File[] A, File[] B) {
        // File.listFiles returns null for a missing directory
        if (A == null) A = new File[0];
        if (B == null) B = new File[0];
        int aLen = A.length;
        int bLen = B.length;
        File[] C = new File[aLen+bLen];
        System.arraycopy(A, 0, C, 0, aLen);
        System.arraycopy(B, 0, C, aLen, bLen);
        return C;
    }

    public static void closeKeyboard(Context c, IBinder windowToken) {
        InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard however it was shown.
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Returns at once, before the file is written; each call replaces the thread held in
     * backupDatabaseThread.
     */
    public static void backupDatabaseSongsCSV(final String inFileName,final Context context) {
        // Writes the CSV on a separate thread
        backupDatabaseThread = new Thread(new Runnable() {
            public void run() {
                LyricDbAdapter lyricNotes = new LyricDbAdapter(context);
                Log.d("RoadWriterLite", "importCSVDatabase");
                Boolean success = false;

                String exportStr = "";

                //Create header row
                for (int i = 0; i < 7; i++) {
                    if (exportStr.length() > 0)
                        exportStr += ",";
                    exportStr += "\"" + LyricDbAdapter.SONG_COLUMN_NAMES[i] + "\"";
                }
                exportStr += "\n";
                Log.d(TAG, "header=" + exportStr);

                // Opened only after the header is built; it is closed after the try block, on the
                // success path and on IOException alike.
                lyricNotes.open();

                try {
                    File dir = new File(inFileName);
                    // FileWriter truncates any existing file at this path and writes in the
                    // platform default charset.
                    FileWriter file = new FileWriter(dir);
                    BufferedWriter out = new BufferedWriter(file);

                    // Get all of the song rows from the database
                    Cursor c = lyricNotes.fetchSongs();

                    // The header is written only inside this check, so a null cursor leaves an
                    // empty file.
                    if (c != null) {
                        out.write(exportStr);

                        while (c.moveToNext()) {
                            exportStr = "";
                            // Cell order must match the columns fetchSongs returns: the id, four
                            // quoted text columns, then two unquoted ints. A quote inside a cell
                            // is doubled. For example: 12,"a","b ""live""","c","d",3,0.
                            exportStr += Long.toString(c.getLong(0)) + ",";
                            // String.valueOf turns a null cell into the text null, which is then
                            // written quoted like any other value.
                            exportStr += "\"" + String.valueOf(c.getString(1)).replace("\"", "\"\"") + "\",";
                            exportStr += "\"" + String.valueOf(c.getString(2)).replace("\"", "\"\"") + "\",";
                            exportStr += "\"" + String.valueOf(c.getString(3)).replace("\"", "\"\"") + "\",";
                            exportStr += "\"" + String.valueOf(c.getString(4)).replace("\"", "\"\"") + "\",";
                            exportStr += Integer.toString(c.getInt(5)) + ",";
                            exportStr += Integer.toString(c.getInt(6)) + "\n";
                            out.write(exportStr);
                        }
                        c.close();
                    }
                    out.close();
                    success = true;

                } catch (IOException e) {
                    success = false;
                    Log.d(TAG, "IOException: " + e.getMessage());
                }
                lyricNotes.close();
            }
        }, "Database Backup Thread");
        backupDatabaseThread.start();
    }

}
