/*
 * Shows a two-entry list that backs up or restores the lyric database on external storage.
 * onCreate opens one LyricDbAdapter and resolves the directories that later calls share, and
 * onDestroy closes that adapter. The first entry checks the storage permission and mount state,
 * then asks for a backup name prefilled with a dated default. It exports a .bak file and a CSV,
 * then offers to send the .bak through a share chooser. The second entry lists .bak files from the
 * backup and download directories and imports the one tapped.
 */
package com.CalteTia.RoadWriterLite;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class BackupRestoreFragment extends ListFragment {

    SharedPreferences myPrefs;
    SharedPreferences.Editor prefsEditor;
    private LyricDbAdapter lyricNotes;
    /**
     * Paths are joined by plain string concatenation, so the directory resources must supply their
     * own leading and trailing separators.
     */
    private File mPath = null;
    private File mPath2 = null;
    /**
     * The storage root, used only as the existence check in loadFileList.
     */
    private File mPathAll = null;
    /**
     * The display names in the restore dialog, one entry per item shown.
     */
    private String[] mFileList;
    private String[] mFileList2;
    private String mChosenFile = null;
    /**
     * Set by the name dialog and read again by showConfirmDialog to rebuild the attachment path,
     * so it must not change between export and sending.
     */
    private String fileTextName = null;
    private String fileTextNameCSV = null;
    /**
     * Parallel to mFileList: index i here is the file behind item i in the dialog.
     */
    private File[] mFilePathList;
    private File[] mFilePathList2;
    private File mChosenFilePath = null;

    public BackupRestoreFragment() {

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //open database connection
        lyricNotes = new LyricDbAdapter(getActivity().getApplicationContext());
        // The adapter stays open for the fragment's whole life, so every export and import reuses
        // it; onDestroy closes it.
        lyricNotes.open();

        mPath = new File(Environment.getExternalStorageDirectory() + getString(R.string.backup_file_dir));
        mPath2 = new File(Environment.getExternalStorageDirectory() + getString(R.string.download_file_dir));
        mPathAll = new File("" + Environment.getExternalStorageDirectory());

        myPrefs = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        prefsEditor = myPrefs.edit();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String[] myArray = getResources().getStringArray(R.array.backup_array);

        // The row order of backup_array fixes the positions that onListItemClick switches on: 0
        // for backup, 1 for restore.
        ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(inflater.getContext(), R.layout.listview_item, myArray);

        setListAdapter(myAdapter);

        // Returns ListFragment's default view, whose built-in list shows the adapter set above.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getListView needs the view to exist, which it does by onActivityCreated.
        getListView().setDivider(null);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Every branch of cases 0 and 1 ends in break, so the backup case never falls into the
        // restore case.
        switch (position){
            case 0:
                // Without write permission nothing runs; the snackbar's Settings action only opens
                // this app's system details page so the user can grant it.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(v, R.string.perm_storage, Snackbar.LENGTH_LONG)
                            .setAction("Settings", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setAction(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package",
                                            v.getContext().getPackageName(), null);
                                    intent.setData(uri);
                                    getActivity().startActivity(intent);
                                }
                            }).show();
                    break;
                } else {
                    // The permission alone is not enough; the storage must also be mounted before
                    // any file is touched.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        showBackupDateDialog();
                    } else {
                        showExternalStorageDialog();
                    }

                    break;
                }

            case 1:
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(v, R.string.perm_storage, Snackbar.LENGTH_LONG)
                            .setAction("Settings", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setAction(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package",
                                            v.getContext().getPackageName(), null);
                                    intent.setData(uri);
                                    getActivity().startActivity(intent);
                                }
                            }).show();
                    break;
                } else {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        // Same guards as case 0, but the user is led to the restore list instead
                        // of the name dialog.
                        showLoadFileList();
                    } else {
                        showExternalStorageDialog();
                    }

                    break;
                }
            default:
                break;

        }
    }

    private void showLoadFileList() {
        // The lists are rebuilt on every open, so .bak files added since the last open also show
        // up.
        loadFileList();

        new MaterialDialog.Builder(getActivity())
                .title(R.string.select_dialog)
                .items(mFileList)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The position tapped indexes mFilePathList, which loadFileList fills in
                        // the same directory order as the names shown: backup directory first,
                        // then download directory.
                        mChosenFilePath = mFilePathList[which];

                        doImport(mChosenFilePath.toString());
                    }
                })
                .show();
    }

    private void showBackupDateDialog() {
        // The dated default is only a prefill; whatever the user leaves in the field becomes the
        // file name.
        String title = nameGen();

        new MaterialDialog.Builder(getActivity())
                .title(R.string.alert_dialog_text_entry)
                .content(R.string.alert_dialog_username)
                .positiveText(R.string.alert_dialog_ok)
                .negativeText(R.string.alert_dialog_cancel)
                .input("", title, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        fileTextName = input.toString();
                        boolean exported = doExport(fileTextName);
                        // The CSV always goes to the fixed name SongsTable.csv, and its result is
                        // ignored: only the .bak export decides between the send offer and the
                        // failure toast.
                        doExportCSV("SongsTable");
                        // Sending is only offered when the backup file was written.
                        if (exported) {
                            showConfirmDialog();
                        } else {
                            Toast.makeText(getActivity(), R.string.backup_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .show();
    }

    private void showConfirmDialog() {

        new MaterialDialog.Builder(getActivity())
                .title(R.string.alert_dialog_confirm_title)
                .content(R.string.alert_dialog_confirm_msg)
                .positiveText(R.string.alert_dialog_yes)
                .negativeText(R.string.alert_dialog_no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent email = new Intent(Intent.ACTION_SEND);

                        // A generic binary type lets any app that accepts file streams appear in
                        // the chooser.
                        email.setType("application/octet-stream");

                        // attach the backup file
                        email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory() + getString(R.string.backup_file_dir) + fileTextName + getString(R.string.backup_file_ext)));
                        startActivity(Intent.createChooser(email, getString(R.string.upload_prompt)));
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    // Does nothing on No: the backup stays on disk and nothing is sent.
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                })
                .show();


    }

    /**
     * Reached from either list entry when external storage is not mounted; it only offers an OK
     * button.
     */
    private void showExternalStorageDialog() {

        new MaterialDialog.Builder(getActivity())
                .title(R.string.alert_dialog_two_buttons_msg)
                .content(R.string.alert_dialog_two_buttons2_msg)
                .positiveText(R.string.alert_dialog_ok)
                .show();
    }

    /**
     * Writes to storage root + backup_file_dir + filename + backup_file_ext. Returns false when no
     * file was written; an IOException is printed.
     */
    private boolean doExport(String filename) {

        try {
            return lyricNotes.exportDatabase(Environment.getExternalStorageDirectory() + getString(R.string.backup_file_dir) + filename + getString(R.string.backup_file_ext));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void doExportCSV(String filename) {

        try {
            // Uses a literal .csv extension rather than backup_file_ext. An IOException is only
            // printed, so the caller and the user get no sign of a failed CSV.
            lyricNotes.exportDatabaseCSV(Environment.getExternalStorageDirectory() + getString(R.string.backup_file_dir) + filename + ".csv");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * filename is a full path taken from loadFileList. A failure is printed and shown in a toast.
     */
    private void doImport(String filename) {
        try {
            // On success nothing is shown; only the failure path gives the user feedback.
            lyricNotes.importDatabase(filename);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.restore_failed, Toast.LENGTH_LONG).show();
        }
    }

    private String nameGen() {
        Date today = Calendar.getInstance().getTime();
        // The date pattern comes from resources and is formatted with the default locale; the
        // result is the formatted date, a dash, then the base name.
        SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_format));
        return formatter.format(today) + "-" + getString(R.string.backup_file_base);
    }

    private void loadFileList() {
        // Only the root is checked. A missing backup or download directory makes list and
        // listFiles return null, which the FileUtils concat helpers turn into empty arrays.
        if (mPathAll.exists()) {
            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    // The whole name must match, so only names ending in .bak pass; the match is
                    // case-sensitive, so .BAK is left out.
                    return Pattern.matches(".*\\.(bak)", filename);
                }
            };
            mFileList = mPath.list(filter);
            mFileList2 = mPath2.list(filter);
            mFileList = FileUtils.concatStringArray(mFileList, mFileList2);
            mFilePathList = mPath.listFiles(filter);
            mFilePathList2 = mPath2.listFiles(filter);
            mFilePathList = FileUtils.concatFileArray(mFilePathList, mFilePathList2);
         } else {
            // Empty arrays rather than null let the restore dialog open with no items.
            mFileList = new String[0];
            mFilePathList = new File[0];
        }
    }

    public void onDestroy() {
        super.onDestroy();

        // Guards the case where the adapter was never created.
        if(lyricNotes != null)
            lyricNotes.close();
    }

}
