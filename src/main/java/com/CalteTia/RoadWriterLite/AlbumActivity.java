/*
 * Edits one album: its title and year fields, plus a drag-sortable list of the songs linked to it
 * in LyricDbAdapter. The album shown, and whether saving creates or updates a row, are kept in
 * album_id and updateToggle, mirrored in the "myPrefs" preferences under "album_id" and
 * "album_toggle". onCreate reads those preferences or the launching intent's extras, and onResume
 * calls loadState. saveAlbum and onStop write the album row, then MAdapter.persistChanges stores
 * the list's removals and order. Picking a song from the menu dialog saves first and then rebuilds
 * the list from the database.
 */
package com.CalteTia.RoadWriterLite;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

public class AlbumActivity extends BaseActivity {
	
	EditText mTitleText;
	EditText mYearText;
	RelativeLayout albumRelative;
	
	private LyricDbAdapter lyricNotes;
	private MAdapter mMAdapter;

	SharedPreferences myPrefs;
	
	SharedPreferences.Editor prefsEditor;
	
	String title;
	String year;
	/**
	 * Overwritten in onCreate from preferences, with false if the key is unset; when true, saving
	 * updates album_id's row instead of creating one.
	 */
	Boolean updateToggle = true;
	String aTitle;
	
	/**
	 * Zero means no album row is known yet; songs are linked and rows updated only when this is
	 * positive.
	 */
	long album_id;
	private Toolbar toolbar;
	
    private DragSortListView mDslv;
    
    /**
     * When w exceeds 0.8 the speed is the row count divided by 0.001, e.g. 20 rows give 20000;
     * otherwise it is 10 × w, e.g. w = 0.5 gives 5.
     */
    private DragSortListView.DragScrollProfile ssProfile =
        new DragSortListView.DragScrollProfile() {
            @Override
            public float getSpeed(float w, long t) {
                if (w > 0.8f) {
                    // Traverse all views in a millisecond
                    return mMAdapter.getCount() / 0.001f;
                } else {
                    return 10.0f * w;
                }
            }
        };
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		
		// Keeps the display on while this activity's window is showing.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// The database stays open for the activity's whole life and is closed in onDestroy.
		lyricNotes = new LyricDbAdapter(this);
		lyricNotes.open();
		
		myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
		prefsEditor = myPrefs.edit();
		
		//toggle helps us determine if we need to update or create a new DB entry
		updateToggle = myPrefs.getBoolean("album_toggle", false);	
		//Save App state (album_id) when leaving an activity
		album_id = myPrefs.getLong("album_id", 0);
	    
	    //Verify if help screen has already been shown.
		boolean helpScreenShown = myPrefs.getBoolean("helpScreenShown2", false);
		
		//Check if help screen has been displayed
		if (!helpScreenShown) {
			
		    //Show help screen
			showHelpDialog();
			
		    //Save helpScreenShown preference value
		    prefsEditor.putBoolean("helpScreenShown2", true);
		    prefsEditor.apply();
		}	    
		
		albumRelative = (RelativeLayout) findViewById(R.id.albumrelative);
		
        mTitleText = (EditText) findViewById(R.id.titletext);
        mYearText = (EditText) findViewById(R.id.yeartext);
        
        //Get reference to album via passed data
		Bundle extras = getIntent().getExtras();
		// Extras mean the screen was opened for an existing album, so the passed id replaces the
		// stored one and update mode is forced, making saves change that row.
		if (extras != null) {
			
			updateToggle = true;

			album_id = extras.getLong("album_id");
			
			setUpText();
			
			// setUpText fills only the year field, so the title is applied here.
			mTitleText.setText(title);
			mYearText.setText(year);
			
		}

        displayItemList();
		
	}
	
	//Create items
	private void displayItemList() {

        String[] from = new String[] { "title" };
        int[] to = new int[] { R.id.item_name };
        Cursor c = lyricNotes.fetchSongsByAlbum(album_id);

        // changeCursor(null) closes the cursor of the adapter being replaced.
        if (mMAdapter != null) mMAdapter.changeCursor(null);
        // The adapter is attached with no cursor and is given it afterwards; a CursorAdapter needs
        // an _id column, and that column also supplies the id passed to the click listener.
        mMAdapter = new MAdapter(this, R.layout.list_items, null, from, to, 0);
        mDslv = (DragSortListView) findViewById(R.id.item_list);
        mDslv.setDragScrollProfile(ssProfile);
        mDslv.setAdapter(mMAdapter);

        mMAdapter.changeCursor(c);

        mDslv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> listView, View view,
                            int position, long id) {
                    	// id is the clicked row's _id; it is used to load the full song for the
                    	// perform screen and is also stored in preferences under "id".
                    	Cursor cursor = lyricNotes.fetchSong(id);
                		if (cursor.moveToFirst()) {
                			Intent i = new Intent(getApplicationContext(), PerformActivity.class);
                			i.putExtra("song_title",cursor.getString(cursor.getColumnIndex("title")));
                			i.putExtra("song_lyrics",cursor.getString(cursor.getColumnIndex("songs")));
                			i.putExtra("song_id", id);
                			prefsEditor.putLong("id", id);
                			prefsEditor.apply();
                			cursor.close();
                			startActivity(i);					
                		}
                    }
                });

        mDslv.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> listView, View view,
                            int position, long id) {
                        // Consuming the long press keeps it from also being treated as a click.
                        return true;
                    }
                });
    }
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
    @Override
 	public boolean onCreateOptionsMenu(Menu menu) {
 		getMenuInflater().inflate(R.menu.album_menu, menu);
 		
 		 // Associate searchable configuration with the SearchView
 		MenuItem searchItem = menu.findItem(R.id.search);
 		// The search view receives the searchable configuration registered for this activity; if
 		// there is no search item, or it has no action view, setup is skipped.
 		SearchManager searchManager =
 		        (SearchManager) getSystemService(Context.SEARCH_SERVICE);
 		
 		SearchView searchView = null;
 		
 		if (searchItem != null) {
 		    searchView =
 		            (SearchView) MenuItemCompat.getActionView(searchItem);
 		}
 		
 		if (searchView != null) {
 		    searchView.setSearchableInfo(
 		            searchManager.getSearchableInfo(getComponentName()));
 		}
 		
 		return super.onCreateOptionsMenu(menu);
 	}
 	
 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {

 		switch (item.getItemId()) {  
 		case R.id.album_menu_link:
 			
 			showSongsDialog();
 			
 			break;
 			
 		case R.id.album_menu_help:
 			
 			showHelpDialog();
 			
 			break;
 	
 	}
 		// Every item, including the two handled above, is still passed on to the superclass.
 		return super.onOptionsItemSelected(item);  
  	}
 	
 	private void showHelpDialog(){
 		new MaterialDialog.Builder(this)
 		.title(R.string.app_help)
 		.content(R.string.album_help)
         .positiveText(R.string.alert_dialog_ok)
         .onPositive(new MaterialDialog.SingleButtonCallback() {
 			@Override
 			public void onClick(MaterialDialog dialog, DialogAction which) {
 				
 			}
 		})
         .show();
 	}
 	
 	private void showSongsDialog(){
 		// Titles and ids are copied into parallel arrays indexed by cursor position, so the
 		// dialog's selected index i maps straight to itemsId[i]; choosing the third entry gives i
 		// = 2. The cursor is closed before the dialog shows, and an empty result gives a dialog
 		// with no items.
 		Cursor curs = lyricNotes.fetchSongsByAsc();
 		
 		int cursCount = curs.getCount();
 		
 		//Create an array and populate it with song ids and then names from the passed in cursor
 		final long[] itemsId;
 		itemsId = new long[cursCount];
 		
 		String[] items;
 		items = new String[cursCount];
 		
 		//Load item "ids" array
 		for(int i = 0; i < cursCount; i++){
 			curs.moveToPosition(i);
 			itemsId[i] = curs.getLong(curs.getColumnIndex("_id"));
 			items[i] = curs.getString(curs.getColumnIndex("title"));
 		}
 		curs.close();
 		new MaterialDialog.Builder(this)
 		.title(R.string.filelist_dialog_prompt)
 		.items(items)
 		.itemsCallback(new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View view, int i, CharSequence charSequence) {
				
		    	// Saving first gives the album a row, so album_id is set before the link is
		    	// written, and it persists the current drag order before the list is rebuilt from
		    	// the database.
		    	saveAlbum();
		    	
		    	// If the album still has no id, no link is inserted and the list is simply
		    	// reloaded.
		    	if (album_id > 0){
					
					lyricNotes.insertItemRecord(itemsId[i], album_id);
					
				}
				
				displayItemList();
				
			}
		})
        .show();
 	}
 	
	/**
	 * If no album row matches, title and year keep their previous values; setting the title field
	 * is left to the caller.
	 */
	public void setUpText () {
		Cursor cursor = lyricNotes.fetchAlbum(album_id);
		if (cursor.moveToFirst()) {
			title = cursor.getString(cursor.getColumnIndex("aTitle"));
			year = cursor.getString(cursor.getColumnIndex("aYear"));

			mYearText.setText(year);	

		}
		cursor.close();

	}
	
	private void loadState() {
		
		// An album this screen already holds, opened or saved, keeps its id.
		if (album_id == 0)
			album_id = myPrefs.getLong("album_id", 0);
		
		//reset album_id to 0
    	prefsEditor.putLong("album_id", 0);
        prefsEditor.apply();
		
		// The fields are refilled from the database only in update mode and only when both are
		// blank, so text typed before a pause is kept.
		if (updateToggle && mTitleText.getText().toString().trim().length() == 0 && mYearText.getText().toString().trim().length() == 0){
			
			//Load album data into title and year
			setUpText();

			mTitleText.setText(title);
			mYearText.setText(year);
		}
	}
	
	/**
	 * Outside update mode a row is always created, titled from the field or, if blank, with the
	 * untitled string, which is then shown in the field; in update mode the existing row is
	 * updated, or created if album_id is still 0.
	 */
	private void saveAlbum() {
		aTitle = mTitleText.getText().toString();
		year = mYearText.getText().toString();

		if (mTitleText.getText().toString().trim().length() != 0 && !updateToggle){
			
			album_id = lyricNotes.createAlbum(aTitle, year);
			
		} 
		else if (mTitleText.getText().toString().trim().length() == 0 && !updateToggle){
			
			String name = getString(R.string.untitled_string);
			
			album_id = lyricNotes.createAlbum(name, year);
			
			mTitleText.setText(name);
		}
		else if (updateToggle){
			
			if (album_id > 0){
				
				lyricNotes.updateAlbum(album_id, aTitle, year);
				
			} else {
				
				album_id = lyricNotes.createAlbum(aTitle, year);
				
			}
			
		}
	    
	    // From here on the screen is in update mode: if a first save creates id 7, the next
	    // updates row 7 rather than adding another album.
	    updateToggle = true;
	    
	    // Runs after the album id is settled, so surviving items can be linked to it.
	    mMAdapter.persistChanges();
	    //save App state
        prefsEditor.putBoolean("album_toggle", true);
        prefsEditor.putLong("album_id", album_id);
        prefsEditor.apply();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		loadState();
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Closes the list's cursor before the database adapter it came from is closed.
		mMAdapter.changeCursor(null);
		if (lyricNotes != null) {
			lyricNotes.close();
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onStop() {
		
		// Saves the same way as saveAlbum, except that the untitled name is not written into the
		// title field.
		aTitle = mTitleText.getText().toString();
		year = mYearText.getText().toString();

		if (mTitleText.getText().toString().trim().length() != 0 && !updateToggle){
			
			album_id = lyricNotes.createAlbum(aTitle, year);
			
		} else if ((mTitleText.getText().toString().trim().length() == 0 && mYearText.getText().toString().trim().length() == 0) && mMAdapter.getCount() > 0 && !updateToggle){
			
			String name = getString(R.string.untitled_string);
			
			album_id = lyricNotes.createAlbum(name, year);

		} else if (mTitleText.getText().toString().trim().length() == 0 && !updateToggle){
			
			String name = getString(R.string.untitled_string);
			
			album_id = lyricNotes.createAlbum(name, year);

		} else if (updateToggle){
			
			if (album_id > 0){
				
				lyricNotes.updateAlbum(album_id, aTitle, year);
				
			} else {
				
				album_id = lyricNotes.createAlbum(aTitle, year);
				
			}
			
		}
	    
	    updateToggle = true;
	    
	    mMAdapter.persistChanges();
	    //save App state
        prefsEditor.putBoolean("album_toggle", true);
        prefsEditor.putLong("album_id", album_id);
        prefsEditor.apply();
		
		super.onStop();
	}
	
    /**
     * Cursor adapter whose drag reordering and removals stay in the adapter until persistChanges
     * writes them to the item records.
     */
    private class MAdapter extends SimpleDragSortCursorAdapter {
    	/**
    	 * Walks the cursor rows in their original order. getListPosition maps each row to its
    	 * displayed slot: rows removed in the list are deleted, every other row gets its position,
    	 * and surviving rows are linked to the current album once album_id is positive.
    	 */
    	public void persistChanges() {
            Cursor c = getCursor();
            // Rewinding to -1 makes the first moveToNext land on row 0, so every row is visited.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                // getListPosition returns the position in the list that
                // this item's data should be shown in.
                // A value of -1 indicates that the item is being removed.
                int listPos = getListPosition(c.getPosition());
                if (listPos == -1) {
                	
                	lyricNotes.deleteItemRecord(c.getInt(c.getColumnIndex("_id")));
                	
                } else {
                	
                	lyricNotes.updateItemPosition(c.getInt(c.getColumnIndex("_id")), listPos);
                    
                }
                
                // Removed items get no album link; with album_id 7, a row kept at list position 3
                // has its position set to 3 and its album set to 7.
                if (album_id > 0 && listPos != -1){
					
					lyricNotes.updateItemRecord(c.getInt(c.getColumnIndex("_id")), album_id);
					
				}
            }
        }
    	
        public MAdapter(Context ctxt, int rmid, Cursor c, String[] from, int[] to, int flags) {
            super(ctxt, rmid, c, from, to, flags);
            // mContext is the context field inherited from the cursor adapter.
            mContext = ctxt;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            return v;
        }
    }

}
