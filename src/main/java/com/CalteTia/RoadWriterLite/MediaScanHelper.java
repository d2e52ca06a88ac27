package com.CalteTia.RoadWriterLite;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Has the media scanner index the audio files in the app folder, so that they are listed among
 * all audio files on the device too.
 */
public class MediaScanHelper {

    public static void scanHelper(Context context) {
        File folder = new File(Environment.getExternalStorageDirectory() + context.getString(R.string.app_directory));
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return Pattern.matches(".*\\.(wav|mp3|3gp|mp4|m4a|flac|ogg|mid|ota)", filename);
            }
        });
        if (files == null || files.length == 0) {
            return;
        }
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths, null, null);
    }
}
