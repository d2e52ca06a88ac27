/*
 * Stores songs and albums in a local SQLite database of three FTS3 virtual tables: Song, Album,
 * and Deleted, which holds copies of removed songs so they can be restored. A caller builds the
 * adapter with a context and then calls open(), which gets the shared DatabaseHelper and a
 * writable handle; on first use this creates the tables or runs a version upgrade. Many methods
 * call openCheck() first to reopen a closed handle, and most writes wrap their statements in a
 * transaction. Songs belong to albums through the aid and aorder columns of Song, not through a
 * link table. Import and export copy the database file itself.
 */
package com.CalteTia.RoadWriterLite;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Every instance shares one DatabaseHelper and the static context fields, so the state that one
 * adapter's close() clears is cleared for all of them.
 */
public class LyricDbAdapter {
	
    private static final String TAG = "LyricDbAdapter";
    private static final String SONG_TABLE = "Song";
    private static final String ALBUM_TABLE = "Album";
    private static final String DELETED_TABLE = "Deleted";
    private static final String SONG_KEY_TITLE = "title";
    private static final String SONG_KEY_BEAT = "beat";
    private static final String SONG_KEY_SONG = "songs";
    private static final String SONG_KEY_DATE = "date";
    private static final String ALBUM_KEY_ID = "aid";
    private static final String ALBUM_KEY_ORDER = "aorder";
    
    private static final String ALBUM_KEY_TITLE = "aTitle";
    private static final String ALBUM_KEY_YEAR = "aYear";
    private static final String ALBUM_KEY_LINK = "aLink";
    
    /**
     * The FTS3 rowid is aliased as _id because Android cursor adapters look up a column with that
     * name.
     */
    public static final String[] SONG_COLUMN_NAMES = {"rowid as _id", 
    	SONG_KEY_TITLE,
    	SONG_KEY_BEAT,
    	SONG_KEY_SONG,
    	SONG_KEY_DATE,
    	ALBUM_KEY_ID,
    	ALBUM_KEY_ORDER
    };
    
    public static final String[] ALBUM_COLUMN_NAMES = {"rowid as _id", 
    	ALBUM_KEY_TITLE,
    	ALBUM_KEY_YEAR,
    	ALBUM_KEY_LINK
    };
    
    /**
     * Shared by both upgrade cases. It is set just before the upgrade statements run and dismissed
     * once they finish or fail.
     */
    private static ProgressDialog myProgressDialog = null;
    /**
     * Holds the application context, which open() hands to the helper and which the import and
     * export methods use to find the database file.
     */
    private static Context mCtx = null;
    /**
     * Holds the exact context given to the constructor. onUpgrade uses it to show its progress
     * dialog, so it must be set before open() triggers an upgrade.
     */
    private static Context dCtx = null;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Creates the schema for new installs and migrates older schemas. getInstance keeps a single
     * instance, so every adapter works against the same open database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	
    	private static final String DATABASE_NAME = "songs.db";
    	/**
    	 * Raising this number makes the next getWritableDatabase call run onUpgrade with the
    	 * stored version as oldVersion.
    	 */
    	private static final int DATABASE_VERSION = 6;
    	
    	/**
    	 * Created lazily on the first getInstance call and reused after that.
    	 */
    	private static DatabaseHelper mInstance = null;
    	
        private DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public static DatabaseHelper getInstance(Context ctx) {

            // Use the application context, which will ensure that you 
            // don't accidentally leak an Activity's context.
            if (mInstance == null) {
              mInstance = new DatabaseHelper(ctx.getApplicationContext());
            }
            return mInstance;
          }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
    		// A fresh install gets all three tables in their current layout here, so none of the
    		// upgrade cases ever run for it.
    		db.execSQL("CREATE VIRTUAL TABLE " + SONG_TABLE + 
    			       " USING fts3(" + SONG_KEY_TITLE + " TEXT, " +
    			       SONG_KEY_BEAT + " TEXT, " +
    			       SONG_KEY_SONG + " TEXT," +
    			       SONG_KEY_DATE + " DATETIME, " +
    			       ALBUM_KEY_ID + " INTEGER, " +
    			       ALBUM_KEY_ORDER + " INTEGER " +
    			       " );"); 
    		db.execSQL("CREATE VIRTUAL TABLE " + ALBUM_TABLE + 
     			       " USING fts3(" + ALBUM_KEY_TITLE + " TEXT, " +
     			       ALBUM_KEY_YEAR + " TEXT, " +
     			       ALBUM_KEY_LINK + " TEXT " +
     			       ");"); 
    		db.execSQL("CREATE VIRTUAL TABLE " + DELETED_TABLE + 
     			       " USING fts3(" + SONG_KEY_TITLE + " TEXT, " +
     			       SONG_KEY_BEAT + " TEXT, " +
     			       SONG_KEY_SONG + " TEXT," +
     			       SONG_KEY_DATE + " DATETIME, " +
     			       ALBUM_KEY_ID + " INTEGER, " +
     			       ALBUM_KEY_ORDER + " INTEGER " +
     			       " );"); 
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Only old versions 3 and 4 have steps, and each case ends in break. An upgrade from 3
            // therefore runs only case 3, which creates Deleted itself. Any other old version, for
            // example 5, leaves the schema unchanged.
            switch (oldVersion)
            {
	            case 3:  
					Log.w("", "UPGRADE DATABASE : " + newVersion);
					// ProgressDialog.show needs a UI context, so this relies on dCtx, which the
					// constructor sets.
					myProgressDialog = ProgressDialog.show(dCtx,
							dCtx.getString(R.string.alert_dialog_please_wait),
							dCtx.getString(R.string.alert_dialog_updating), true);
					
					// The statements run on this thread inside onUpgrade's transaction, so the new
					// version is only committed once all of them succeed. If one throws, the dialog
					// is dismissed and the error is rethrown, which rolls the whole upgrade back.
					new Thread() {
					    public void run() {
					              try{
					            
					              // Rows are copied into an ordinary table first because Song is
					              // dropped and recreated below. Without this copy every song
					              // would be lost.
					              db.execSQL("CREATE TABLE Song_Temp AS SELECT * FROM " + SONG_TABLE + ";");
					              db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS " + ALBUM_TABLE +
						    			       " USING fts3(" + ALBUM_KEY_TITLE + " TEXT, " +
						    			       ALBUM_KEY_YEAR + " TEXT, " +
						    			       ALBUM_KEY_LINK + " TEXT " +
						    			       ");");
					            
					              db.execSQL("DROP TABLE IF EXISTS " + SONG_TABLE);
					        	
					            //ADD COLUMN ATITLE
					            db.execSQL("ALTER TABLE Song_Temp ADD COLUMN aTitle TEXT");
					            //ADD COLUMN AYEAR
					            db.execSQL("ALTER TABLE Song_Temp ADD COLUMN aYear TEXT");
					            
					            //RECREATE SONG TABLE
					              db.execSQL("CREATE VIRTUAL TABLE " + SONG_TABLE + 
			    			        " USING fts3(" + SONG_KEY_TITLE + " TEXT, " +
			    			        SONG_KEY_BEAT + " TEXT, " +
			    			        SONG_KEY_SONG + " TEXT," +
			    			        SONG_KEY_DATE + " DATETIME, " +
			    			        ALBUM_KEY_ID + " INTEGER, " +
			    			        ALBUM_KEY_ORDER + " INTEGER " +
			    			        " );");
					        	
					        	// INSERT … SELECT * matches columns by position. Song_Temp, after
					        	// its two added columns, must therefore have exactly the six
					        	// columns of the new Song table, or the statement throws and the
					        	// upgrade rolls back.
					        	db.execSQL("INSERT INTO " + SONG_TABLE + " SELECT * FROM Song_Temp");
					        	db.execSQL("DROP TABLE IF EXISTS Song_Temp");
					        	
					        	//ADD DELETED TABLE
					            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS " + DELETED_TABLE + 
				 			       " USING fts3(" + SONG_KEY_TITLE + " TEXT, " +
				 			       SONG_KEY_BEAT + " TEXT, " +
				 			       SONG_KEY_SONG + " TEXT," +
				 			       SONG_KEY_DATE + " DATETIME, " +
				 			       ALBUM_KEY_ID + " INTEGER, " +
				 			       ALBUM_KEY_ORDER + " INTEGER " +
				 			       " );"); 
					          }   
					          catch (Exception e) {
					                    Log.v(TAG,"Error");
					                    myProgressDialog.dismiss();
					                    throw new SQLException("Upgrade from version 3 failed", e);
					          }   
					         
					            // Dismiss the Dialog
					            myProgressDialog.dismiss();
					        }
					  }.run();
					  // Without this break, execution would fall into case 4, which only repeats
					  // the Deleted creation that case 3 has just done.
					  break;
	            case 4:  
					Log.w("", "UPGRADE DATABASE : " + newVersion);
					myProgressDialog = ProgressDialog.show(dCtx,
							dCtx.getString(R.string.alert_dialog_please_wait),
							dCtx.getString(R.string.alert_dialog_updating), true);
					
					// Going from version 4 only needs the Deleted table. IF NOT EXISTS keeps the
					// statement harmless if the table is already there.
					new Thread() {
					    public void run() {
					              try{
					        	//CREATE DELETED TABLE
					              db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS " + DELETED_TABLE + 
		 			       			" USING fts3(" + SONG_KEY_TITLE + " TEXT, " +
						 			SONG_KEY_BEAT + " TEXT, " +
						 			SONG_KEY_SONG + " TEXT," +
						 			SONG_KEY_DATE + " DATETIME, " +
						 			ALBUM_KEY_ID + " INTEGER, " +
						 			ALBUM_KEY_ORDER + " INTEGER " +
						 			" );"); 
					              }   
					          catch (Exception e) {
					                    Log.v(TAG,"Error");
					                    myProgressDialog.dismiss();
					                    throw new SQLException("Upgrade from version 4 failed", e);
					          }   
					        	// Dismiss the Dialog
					            myProgressDialog.dismiss();
					        }
					  }.run();
					  
	            break; 
				default:	
					break;
            }       
        }
    }

    /**
     * Stores two contexts: the application context for the database helper and the given one for
     * dialogs. Call open() after this and before the methods that do not call openCheck().
     */
    public LyricDbAdapter(Context ctx) 
    {
    	mCtx = ctx.getApplicationContext();
    	dCtx = ctx;
    }
    
    /**
     * getWritableDatabase creates or upgrades the schema on first use. It returns this so that
     * construction and opening can be chained.
     */
    public LyricDbAdapter open() throws SQLException {
        mDbHelper = DatabaseHelper.getInstance(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Reopens the handle only when it has been closed. It assumes open() has already set mDb; if
     * mDb is still null, this throws a NullPointerException.
     */
    private void openCheck() {
        if (!mDb.isOpen()) {
            open();
        }
    }
    
    /**
     * Acts only when a handle is open, so repeated calls do nothing. Clearing the static contexts
     * makes the file methods fall back to RWApplication's context.
     */
    public void close() 
    {
    	if (mDbHelper != null && mDb != null && mDb.isOpen())
    	{
	     mDbHelper.close();
	     mDb.close();
	     mCtx = null;
	     dCtx = null;
    	}
    }
       
    /**
     * The date is stored as its decimal string, so 12345 becomes "12345". The method returns the
     * new rowid, or -1 when SQLiteDatabase.insert fails.
     */
    public long createSong(String title, String beat, String songs, long date) 
    {    	
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(SONG_KEY_TITLE, title);
        initialValues.put(SONG_KEY_BEAT, beat);
        initialValues.put(SONG_KEY_SONG, songs);
        initialValues.put(SONG_KEY_DATE, Long.toString(date));
        openCheck();
        mDb.beginTransaction();
       
        long rowId = mDb.insert(SONG_TABLE, null, initialValues);
        
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        
        
        return rowId;    	
    }
    
    /**
     * Only the title and year are written. aLink stays empty for new albums.
     */
    public long createAlbum(String atitle, String year) 
    {    	
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(ALBUM_KEY_TITLE, atitle);
        initialValues.put(ALBUM_KEY_YEAR, year);
        
        openCheck();
        mDb.beginTransaction();
       
        long rowId = mDb.insert(ALBUM_TABLE, null, initialValues);
        
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        
        
        return rowId;    	
    }
    
    /**
     * The song row is first copied from Song into Deleted, which is what undoDeleteSongs reads
     * back later. The copy always comes from Song, while the delete runs on the table passed in.
     * The method returns true when at least one row was deleted.
     */
    public boolean deleteSong(String table, long rowId) 
    {
    	mDb.execSQL("INSERT INTO " + DELETED_TABLE + " SELECT * FROM " + SONG_TABLE + " where rowid = "
    			+ rowId + ";");  //Save deleted row
        return mDb.delete(table, "rowid" + "=" + rowId, null) > 0;
    }
  
    /**
     * Besides deleting the album, this sets aid to an empty string on the album's songs. A later
     * fetchSongsByAlbum for this id then finds none of them, but the songs themselves remain.
     */
    public boolean deleteAlbum(String table, long rowId) 
    {
    	ContentValues args = new ContentValues();
    	args.put(ALBUM_KEY_ID, "");
    	mDb.beginTransaction();
    	int removed = mDb.delete(ALBUM_TABLE, "rowid" + "=" + rowId, null); 
    	mDb.update(SONG_TABLE, args, ALBUM_KEY_ID + "=" + rowId, null);
    	mDb.setTransactionSuccessful();
        mDb.endTransaction();
        
        // True when the album row above or a row of the given table, deleted after the
        // transaction has committed, was removed.
        return removed + mDb.delete(table, "rowid" + "=" + rowId, null) > 0;
    }
 
    /**
     * Each id is archived into Deleted and then removed from Song. All ids share one transaction,
     * so the whole batch commits together. An empty list commits nothing.
     */
    public void deleteSelected(List<Long> rowId) {
    	mDb.beginTransaction();
    	for (int i = 0; i < rowId.size(); i++)
    	{
    		long idToDelete = rowId.get(i);
    		mDb.execSQL("INSERT INTO " + DELETED_TABLE + " SELECT * FROM " + SONG_TABLE + " where rowid = "
	    			+ idToDelete + ";");  //Save deleted row
    		
    		mDb.delete(SONG_TABLE, "rowid" + "=" + idToDelete, null);  
    	}
    	
    	mDb.setTransactionSuccessful();
        mDb.endTransaction();
        
    }
    
    /**
     * Albums are not archived, so they cannot be restored. Their songs are detached by blanking
     * aid, exactly as deleteAlbum does.
     */
    public void deleteSelectedAlbums(List<Long> rowId) {
    	
    	ContentValues args = new ContentValues();
    	args.put(ALBUM_KEY_ID, "");
    	openCheck();
    	mDb.beginTransaction();
    	for (int i = 0; i < rowId.size(); i++)
    	{
    		long idToDelete = rowId.get(i);   		
    		
    		mDb.delete(ALBUM_TABLE, "rowid" + "=" + idToDelete, null); 
    		mDb.update(SONG_TABLE, args, ALBUM_KEY_ID + "=" + idToDelete, null);
    	}
    	
    	mDb.setTransactionSuccessful();
        mDb.endTransaction();
        
    }
    
    /**
     * Returns every song in ascending rowid order, including the album columns that the other song
     * listings leave out.
     */
    public Cursor fetchSongs() 
    {    	
    	openCheck();
    	return mDb.query(SONG_TABLE, new String[] {"rowid as _id", SONG_KEY_TITLE,
                SONG_KEY_BEAT, SONG_KEY_SONG,
                SONG_KEY_DATE, ALBUM_KEY_ID,
                ALBUM_KEY_ORDER},
    	    	null, null, null, null, "rowid COLLATE NOCASE ASC");
    }
    
    /**
     * Sorts titles case-insensitively, so "apple" and "Apple" sort together before "Banana".
     */
    public Cursor fetchSongsByAsc() 
    {    	
    	openCheck();
    	return mDb.query(SONG_TABLE, new String[] {"rowid as _id", SONG_KEY_TITLE,
                SONG_KEY_BEAT, SONG_KEY_SONG,
                SONG_KEY_DATE},
    	    	null, null, null, null, SONG_KEY_TITLE + " COLLATE NOCASE ASC"); 
    }
  
    public Cursor fetchSongsByDesc() 
    {    	
    	openCheck();
    	return mDb.query(SONG_TABLE, new String[] {"rowid as _id", SONG_KEY_TITLE,
                SONG_KEY_BEAT, SONG_KEY_SONG,
                SONG_KEY_DATE},
    	    	null, null, null, null, SONG_KEY_TITLE + " COLLATE NOCASE DESC"); 
    }
    
    public Cursor fetchAlbumsByAsc() 
    {    	
    	openCheck();
    	return mDb.query(ALBUM_TABLE, new String[] {"rowid as _id", ALBUM_KEY_TITLE,
                ALBUM_KEY_YEAR},
    	    	null, null, null, null, ALBUM_KEY_TITLE + " COLLATE NOCASE ASC"); 
    }
  
    public Cursor fetchAlbumsByDesc() 
    {    	
    	openCheck();
    	return mDb.query(ALBUM_TABLE, new String[] {"rowid as _id", ALBUM_KEY_TITLE,
                ALBUM_KEY_YEAR},
    	    	null, null, null, null, ALBUM_KEY_TITLE + " COLLATE NOCASE DESC"); 
    }
    
    /**
     * Adding 0 turns the stored date text into a number, so rows sort by numeric value. As text,
     * "999" would sort after "1000"; as numbers it comes before.
     */
    public Cursor fetchSongsByDateDesc() 
    {    	
    	openCheck();
    	return mDb.query(SONG_TABLE, new String[] {"rowid as _id", SONG_KEY_TITLE,
                SONG_KEY_BEAT, SONG_KEY_SONG,
                SONG_KEY_DATE},
    	    	null, null, null, null, "(0 +" + SONG_KEY_DATE + ")" + " COLLATE LOCALIZED DESC"); 
    }
    
    /**
     * Uses the same numeric date conversion as fetchSongsByDateDesc, in ascending order.
     */
    public Cursor fetchSongsByDateAsc() 
    {    	
    	openCheck();
    	return mDb.query(SONG_TABLE, new String[] {"rowid as _id", SONG_KEY_TITLE,
                SONG_KEY_BEAT, SONG_KEY_SONG,
                SONG_KEY_DATE},
    	    	null, null, null, null, "(0 +" + SONG_KEY_DATE + ")" + " COLLATE LOCALIZED ASC"); 
    }
    
    /**
     * Returns the songs whose aid equals albumID, in ascending aorder, which is the album's track
     * order.
     */
    public Cursor fetchSongsByAlbum(long albumID) throws SQLException {
    	
    	openCheck();
        Cursor mCursor =
                mDb.query(SONG_TABLE, new String[] {"rowid as _id", SONG_KEY_TITLE,
                		SONG_KEY_BEAT, SONG_KEY_SONG,
                		SONG_KEY_DATE, ALBUM_KEY_ID,
                		ALBUM_KEY_ORDER},
                		ALBUM_KEY_ID +"=" + albumID, null,
                        null, null, ALBUM_KEY_ORDER + " COLLATE LOCALIZED ASC");
        return mCursor;

    }
    
    /**
     * Selects the single song with this id and moves the cursor to it. When there is no such song,
     * the returned cursor is empty.
     */
    public Cursor fetchSong(long rowId) throws SQLException {
    	
    	openCheck();
        Cursor mCursor =

                mDb.query(true, SONG_TABLE, new String[] {"rowid as _id", SONG_KEY_TITLE,
                		SONG_KEY_BEAT, SONG_KEY_SONG,
                		SONG_KEY_DATE},
                        "_id =" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    /**
     * Selects the single album with this id and positions the cursor on it, just as fetchSong does
     * for songs.
     */
    public Cursor fetchAlbum(long rowId) throws SQLException {
    	
    	openCheck();
        Cursor mCursor =
                mDb.query(true, ALBUM_TABLE, new String[] {"rowid as _id", ALBUM_KEY_TITLE,
                		ALBUM_KEY_YEAR},
                        "_id =" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Overwrites the title, beat, lyrics and date but leaves the album columns as they are.
     * Returns true when at least one row changed.
     */
    public boolean updateSong(long rowId, String title, String beat, String song, long date) 
    {
        ContentValues args = new ContentValues();
        args.put(SONG_KEY_TITLE, title);
        args.put(SONG_KEY_BEAT, beat);
        args.put(SONG_KEY_SONG, song);
        args.put(SONG_KEY_DATE, date);
       	
       	openCheck();
        mDb.beginTransaction();
       
        boolean returnVal = mDb.update(SONG_TABLE, args, "rowid" + "=" + rowId, null) > 0;
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
     
        return returnVal;
    }
    
    /**
     * Returns true when at least one album row was updated. aLink is never touched.
     */
    public boolean updateAlbum(long rowId, String atitle, String year) 
    {
        ContentValues args = new ContentValues();
        args.put(ALBUM_KEY_TITLE, atitle);
        args.put(ALBUM_KEY_YEAR, year);
    
       	openCheck();
        mDb.beginTransaction();
       
        boolean returnVal = mDb.update(ALBUM_TABLE, args, "rowid" + "=" + rowId, null) > 0;
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
     
        return returnVal;
    }
    
    
    /**
     * Adds the song at the end of the album. If the album's highest aorder is 3, the song gets aid
     * = albumId and aorder 4; in an empty album it gets aorder 1.
     */
    public void insertItemRecord(long rowId, long albumId)
    {
    	int item_Position = getMaxColumnData(albumId);
    	
    	ContentValues args = new ContentValues();
        args.put(ALBUM_KEY_ID, albumId);
        args.put(ALBUM_KEY_ORDER, item_Position+1);
        mDb.beginTransaction();
        mDb.update(SONG_TABLE, args, "rowid" + "=" + rowId, null);
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }
    
    /**
     * Moves the song to another album but keeps its old aorder, so the position it had in the
     * previous album carries over.
     */
    public void updateItemRecord(long rowId, long albumId)
    {
    	
    	ContentValues args = new ContentValues();
        args.put(ALBUM_KEY_ID, albumId);
        mDb.beginTransaction();
        mDb.update(SONG_TABLE, args, "rowid" + "=" + rowId, null);
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }
    
    /**
     * Blanks both aid and aorder, which detaches the song from any album without deleting it.
     */
    public void deleteItemRecord(long rowId)
    {
    	ContentValues args = new ContentValues();
        args.put(ALBUM_KEY_ID, "");
        args.put(ALBUM_KEY_ORDER, "");
        mDb.beginTransaction();
        mDb.update(SONG_TABLE, args, "rowid" + "=" + rowId, null);
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }
    
    /**
     * Sets only aorder. Reordering an album means calling this once for each song whose position
     * changes.
     */
    public void updateItemPosition(long rowId, Integer position)
    {
    	ContentValues args = new ContentValues();
        args.put(ALBUM_KEY_ORDER, position);
        mDb.beginTransaction();
        mDb.update(SONG_TABLE, args, "rowid" + "=" + rowId, null);
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }
    
    /**
     * Reads the album's songs in ascending aorder and takes the value from the last row, which is
     * the highest. If the album has no songs, the result is 0, so the next position becomes 1.
     */
    public int getMaxColumnData(long albumID) {
    	int Max_Value = 0;
    	openCheck();
        Cursor mCursor =
        		 mDb.query(SONG_TABLE, new String[] {"rowid as _id", SONG_KEY_TITLE,
                		SONG_KEY_BEAT, SONG_KEY_SONG,
                		SONG_KEY_DATE,ALBUM_KEY_ID,
                		ALBUM_KEY_ORDER},
                		ALBUM_KEY_ID +"=" + albumID, null,
                        null, null, ALBUM_KEY_ORDER + " COLLATE LOCALIZED ASC");
        // Move the cursor to the last position
        if (mCursor != null && mCursor.getCount() > 0) {
           mCursor.moveToLast();
           int columnIndex = mCursor.getColumnIndex(ALBUM_KEY_ORDER);
           Max_Value = mCursor.getInt(columnIndex);
           
        }
        mCursor.close();

        
        return Max_Value;
     }
    
    /**
     * The title must contain the input anywhere, since it is wrapped in %. For example, "rain"
     * matches "Purple Rain". The input is bound as a parameter rather than joined into the SQL.
     */
    public Cursor getSearch(String inputText) throws SQLException
    {
    	Log.w("LyricDbAdapter", inputText);
    	openCheck();
    	  
    	String query = "SELECT rowid as _id," +
                SONG_KEY_TITLE +  "," +
                SONG_KEY_BEAT + "," +
                SONG_KEY_SONG + "," +
                SONG_KEY_DATE +                
                " from " + SONG_TABLE + " where "+ SONG_KEY_TITLE + " LIKE ?";


    	Log.w("LyricDbAdapter", query);

    	//You must supply the selection arguments in selectionArgs (see "?" above).
    	Cursor mCursor = mDb.rawQuery(query, new String[] { "%" + inputText + "%" });
    	
    	if (mCursor != null) {
            mCursor.moveToFirst();
        }
    	return mCursor;
    }
    
    /**
     * Matches album titles the same way that getSearch matches song titles.
     */
    public Cursor getSearchAlbum(String inputText) throws SQLException
    {
    	Log.w("LyricDbAdapter", inputText);
    	openCheck();
    	  
    	String query = "SELECT rowid as _id," +
                ALBUM_KEY_TITLE +  "," +
                ALBUM_KEY_YEAR +                
                " from " + ALBUM_TABLE + " where "+ ALBUM_KEY_TITLE + " LIKE ?";


    	Log.w("LyricDbAdapter", query);

    	//You must supply the selection arguments in selectionArgs (see "?" above).
    	Cursor mCursor = mDb.rawQuery(query, new String[] { "%" + inputText + "%" });
    	
    	if (mCursor != null) {
            mCursor.moveToFirst();
        }
    	return mCursor;
    }
    
    /**
     * Returns the song's date column as a long, the same value that undoDeleteSongs uses as its
     * key. It stays -1 only when the query returns a null cursor.
     */
    public long getSongTime(long songId)
    {
    	long songTime = -1;

    	openCheck();
        Cursor mCursor =

                mDb.query(true, SONG_TABLE, new String[] {"rowid as _id", SONG_KEY_TITLE,
                		SONG_KEY_BEAT, SONG_KEY_SONG,
                		SONG_KEY_DATE},
                        "_id =" + songId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
            songTime = mCursor.getLong(mCursor.getColumnIndex("date"));
            mCursor.close();
        }
		return songTime;
	
    }
    
    /**
     * Each song time is matched against the date column of Deleted, so the date acts as the key.
     * Songs that share a date can't be told apart here.
     */
    public void undoDeleteSongs(List<Long> songTimes) {
    	
    	ContentValues initialValues = new ContentValues();
    	// All restores share one transaction, so the whole batch commits together at the end.
    	mDb.beginTransaction();
    	for (int i = 0; i < songTimes.size(); i++)
    	{
    		long songTime = songTimes.get(i);
	    	openCheck();
	        Cursor mCursor =
	                mDb.query(true, DELETED_TABLE, new String[] {"rowid as _id", SONG_KEY_TITLE,
	                		SONG_KEY_BEAT, SONG_KEY_SONG,
	                		SONG_KEY_DATE, ALBUM_KEY_ID,
	                		ALBUM_KEY_ORDER},
	                		SONG_KEY_DATE +" LIKE "+Long.toString(songTime), null,
	                        null, null, null, null);
	        if (mCursor != null) {
	            mCursor.moveToFirst();
	        }
	        
	        // A date with no archived row is skipped, and only the cursor is closed.
	        if (mCursor.moveToFirst()) 
	        {
		        // Extract data.        
		        // All six keys are put on every pass, so the reused ContentValues carries nothing
		        // over from the previous song.
		        initialValues.put(SONG_KEY_TITLE, mCursor.getString(mCursor.getColumnIndex(SONG_KEY_TITLE)));
		        initialValues.put(SONG_KEY_BEAT, mCursor.getString(mCursor.getColumnIndex(SONG_KEY_BEAT)));
		        initialValues.put(SONG_KEY_SONG, mCursor.getString(mCursor.getColumnIndex(SONG_KEY_SONG)));
		        initialValues.put(SONG_KEY_DATE, mCursor.getString(mCursor.getColumnIndex(SONG_KEY_DATE)));
		        initialValues.put(ALBUM_KEY_ID, mCursor.getString(mCursor.getColumnIndex(ALBUM_KEY_ID)));
		        initialValues.put(ALBUM_KEY_ORDER, mCursor.getString(mCursor.getColumnIndex(ALBUM_KEY_ORDER)));
		       
		        // Inserting creates a new rowid in Song, so the restored song does not keep the id
		        // it had before deletion.
		        mDb.insert(SONG_TABLE, null, initialValues);
		        // Removes every Deleted row with this date, even though only the first one was
		        // restored above.
		        mDb.delete(DELETED_TABLE, SONG_KEY_DATE +" LIKE " + songTime, null);
		        
	        }
	        mCursor.close();
    	}
    	mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }
    
    /**
     * Overwrites songs.db with the file at dbPath. It returns false, copying nothing, when that
     * file does not exist.
     */
    public boolean importDatabase(String dbPath) throws IOException {
    	if (mCtx == null)
    		mCtx = RWApplication.getRwContext();

    	// getDatabasePath resolves the app's private path for songs.db, the same file that
    	// DatabaseHelper opens.
    	String DB_FILEPATH = mCtx.getDatabasePath(DatabaseHelper.DATABASE_NAME).getAbsolutePath();

    	File newDb = new File(dbPath);
     	File oldDb = new File(DB_FILEPATH); 		

     	if (newDb.exists()) {
     	FileUtils.copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb)) ;

     	return true;
     	} else {
     	return false;
     	}
    }
    
    /**
     * Copies songs.db out to dbPath. It returns false when the database file has not been created
     * yet.
     */
    public boolean exportDatabase(String dbPath) throws IOException {
    	if (mCtx == null)
    		mCtx = RWApplication.getRwContext();

    	String DB_FILEPATH = mCtx.getDatabasePath(DatabaseHelper.DATABASE_NAME).getAbsolutePath();

    	File newDb = new File(dbPath);
     	File oldDb = new File(DB_FILEPATH); 		

     	if (oldDb.exists()) {
     	FileUtils.copyFile(new FileInputStream(oldDb), new FileOutputStream(newDb)) ;

     	return true;
     	} else {
     	return false;
     	}
    }
        
    /**
     * Checks only that songs.db exists, then leaves the CSV writing to
     * FileUtils.backupDatabaseSongsCSV.
     */
    public boolean exportDatabaseCSV(String dbPath) throws IOException {
    	if (mCtx == null)
    		mCtx = RWApplication.getRwContext();

    	String DB_FILEPATH = mCtx.getDatabasePath(DatabaseHelper.DATABASE_NAME).getAbsolutePath();

     	File oldDb = new File(DB_FILEPATH); 		

     	if (oldDb.exists()) {
     	FileUtils.backupDatabaseSongsCSV(dbPath, mCtx);

     	return true;
     	} else {
     	return false;
     	}

    }
}
