/*
 * Lists songs from LyricDbAdapter in one of two modes, set by the "key_words" argument: the search
 * results for those keywords, or every song in the order saved under the "songSort" preference.
 * Tapping a row loads that song's title and lyrics and opens PerformActivity. With multi-choice
 * mode, checked rows are tracked in MyCursorAdapter's position map so they stay highlighted.
 * Delete records the row ids and song times in ids and songTimes, deletes the rows and shows a
 * Snackbar whose UNDO hands songTimes back to the database adapter. Reloads are posted on the
 * shared handler with short delays, and onDestroy cancels any still pending before closing the
 * database adapter.
 */
package com.CalteTia.RoadWriterLite;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SongListFragment2 extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	private ListView LView;
	/**
	 * Opened in onCreateView before the first query and closed in onDestroy; the UNDO action opens
	 * it again before restoring.
	 */
	private LyricDbAdapter lyricNotes;

	/**
	 * Last cursor fetched by reList or reListCursor; a sort value outside 1 to 4 leaves it as it
	 * was.
	 */
	private Cursor lyricCursor;

	private MyCursorAdapter adapter;

	// Runs the delayed reloads; onDestroy drops the ones still pending.
	private Handler handler = new Handler();

	/**
	 * Row ids of the last multi-choice delete; showSnackBar reads its size for the message.
	 */
	public List<Long> ids;

	/**
	 * Positive song times of the rows in ids, in the same order, so it can be shorter than ids.
	 */
	public List<Long> songTimes;

	private SearchView searchView;

	/**
	 * Same "myPrefs" file TrialPrompt uses; this class reads and writes "songSort", "id" and
	 * "fragPref".
	 */
	SharedPreferences myPrefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * Non-null means search mode for this view; it decides what onCreateView, reListShown and
	 * onResume reload.
	 */
	private String kw = null;

	boolean mSelectionMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myPrefs = getActivity().getSharedPreferences("myPrefs",
				Context.MODE_PRIVATE);
		prefsEditor = myPrefs.edit();
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_song_list_2,
				container, false);
		// The arguments are required: "planet_number" must index R.array.drawer_array, and that
		// entry becomes the activity title.
		int i = getArguments().getInt("planet_number");
		kw = getArguments().getString("key_words");
		String planet = getResources().getStringArray(R.array.drawer_array)[i];

		getActivity().setTitle(planet);

		LView = (ListView) rootView.findViewById(android.R.id.list);
		TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
		LView.setEmptyView(emptyView);
		LView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, // The AdapterView
															// where the click
															// happened
					View arg1, // The view
					int arg2, // The position of the view in the adapter
					long id // The row id of the item that was clicked
			) {
				// The click's row id is looked up again, and PerformActivity starts only if a row
				// comes back; the cursor is closed in both cases.
				Cursor cursor = lyricNotes.fetchSong(id);
				if (cursor.moveToFirst()) {
					Intent i = new Intent(getActivity(), PerformActivity.class);
					i.putExtra("song_title",
							cursor.getString(cursor
									.getColumnIndex("title")));
					i.putExtra("song_lyrics",
							cursor.getString(cursor
									.getColumnIndex("songs")));

					i.putExtra("song_id", id);

					// The last opened song id is kept under "id" in addition to the intent extra.
					prefsEditor.putLong("id", id);
					prefsEditor.apply();

					startActivity(i);
				}
				cursor.close();

			}
		});

		// Only host Activities on Honeycomb (API level 11) or greater can use
		// MultiChoiceModeListener
		if (Build.VERSION.SDK_INT >= 11) {
			LView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

				// Count of checked rows, used only for the CAB title; reset when the CAB is
				// created and after a delete.
				int nr = 0;

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {

					// The CAB is gone, so drop the highlighted selection.
					adapter.clearSelection();
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {

					// Inflate the menu for the CAB
					nr = 0;
					getActivity().getMenuInflater().inflate(
							R.menu.contextual_menu, menu);

					return true;

				}

				@Override
				public boolean onActionItemClicked(ActionMode mode,
						MenuItem item) {

					switch (item.getItemId()) {
					case R.id.item_delete:

						SparseBooleanArray selectedPos = LView
								.getCheckedItemPositions();

						ListAdapter lAdapter = LView.getAdapter();

						// Fresh lists on each delete, so the Snackbar count and UNDO refer only to
						// this deletion.
						ids = new LinkedList<Long>();

						songTimes = new LinkedList<Long>();

						// This loop will write down the IDs and song times of
						// the selected elements.
						for (int i = 0; i < lAdapter.getCount(); i++) {
							// Positions missing from the checked array read as false and are
							// skipped.
							if (selectedPos.get(i)) {
								ids.add(lAdapter.getItemId(i));

								// Only positive getSongTime values are kept; undoDeleteSongs
								// receives exactly this list.
								long songTime =
										lyricNotes.getSongTime(lAdapter.getItemId(i));

								// Example: three checked rows whose times are 5, 0 and 9 give ids
								// of size 3 but songTimes of [5, 9].
								if (songTime > 0)
									songTimes.add(songTime);
							}
						}

						lyricNotes.deleteSelected(ids);

						showSnackBar();

						// For re-listing the songs in the list.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								reListShown();
							}
						}, 100);

						nr = 0;

						// The highlight map is cleared before finishing, since positions no longer
						// match rows once the list reloads.
						adapter.clearSelection();
						mode.finish();
						return false;
					default:
						break;
					}
					return false;
				}

				@Override
				public void onItemCheckedStateChanged(ActionMode mode,
						int position, long id, boolean checked) {

					// Here you can do something when items are selected/de-selected,
					// such as update the title in the CAB
					if (checked) {
						nr++;
						// Checking a row stores its position; unchecking removes the key, so the
						// map holds only checked rows.
						adapter.setNewSelection(position, checked);
					} else {
						nr--;
						adapter.removeSelection(position);
					}
					// Example: checking two rows and then unchecking one shows "1 selected".
					mode.setTitle(nr + " selected");
				}
			});
		} else {
			// Floating context menu for older devices without ActionBar
			registerForContextMenu(LView);
		}

		LView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// Long press flips the row's checked state, using the adapter's highlight map as
				// the current state.
				LView.setItemChecked(position, !adapter
						.isPositionChecked(position));

				return false;
			}
		});
		// Modal multiple choice is what lets a check start the CAB handled by the listener above.
		LView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

		LView.setFastScrollEnabled(true);

		// Disable "Overscroll effect".
		LView.setOverscrollFooter(null);

		lyricNotes = new LyricDbAdapter(getActivity());
		lyricNotes.open();

		if (kw != null) {
			showResults(kw);

		} else {

			// Without a saved choice, sort 2 (fetchSongsByDateDesc) is used.
			int sortPref =
					myPrefs.getInt("songSort",
							2);

			reList(sortPref);
		}
		return rootView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Only reached on devices below API 11, where the list is registered for this menu; each
		// item id is its index in R.array.context_menu.
		if (v.getId() == android.R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			String[] menuItems = getResources().getStringArray(R.array.context_menu);
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Whichever entry is chosen, the long-pressed row's id is passed to deleteSong.
		lyricNotes.deleteSong("Song", info.id);

		// After 100 ms the list is rebuilt from the search, or in the saved sort outside search mode.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				reListShown();
			}
		}, 100);

		adapter.clearSelection();

		return true;
	}

	/**
	 * Replaces the adapter with one over the search cursor; a null cursor only shows a toast and
	 * keeps the current adapter.
	 */
	private void showResults(String keywords) {

		Cursor cursor = lyricNotes.getSearch(keywords);

		if (cursor == null) {

			Toast.makeText(getActivity(), getString(R.string.search_no_results),
					Toast.LENGTH_LONG).show();

		} else {

			// Set up data bindings
			String[] uiBindFrom = {"title"};
			int[] uiBindTo = {R.id.material_text1};

			getLoaderManager().initLoader(1, null, this);

			adapter =
					new MyCursorAdapter(getActivity().getApplicationContext(),
							R.layout.listview_item, cursor, uiBindFrom, uiBindTo,
							SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			LView.setAdapter(adapter);
		}

	}

	/**
	 * Fetches by sort code (1 date asc, 2 date desc, 3 title asc, 4 title desc) and builds a new
	 * adapter, which also drops any highlight map.
	 */
	public void reList(int sortBy) {
		switch (sortBy) {
		case 1:
			lyricCursor = lyricNotes.fetchSongsByDateAsc();
			break;
		case 2:
			lyricCursor = lyricNotes.fetchSongsByDateDesc();
			break;
		case 3:
			lyricCursor = lyricNotes.fetchSongsByAsc();
			break;
		case 4:
			lyricCursor = lyricNotes.fetchSongsByDesc();
			break;
		default:
			break;
		}

		// Set up data bindings
		String[] uiBindFrom = {"title"};
		int[] uiBindTo = {R.id.material_text1};

		getLoaderManager().initLoader(1, null, this);

		adapter =
				new MyCursorAdapter(getActivity().getApplicationContext(),
						R.layout.listview_item, lyricCursor, uiBindFrom, uiBindTo,
						SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		LView.setAdapter(adapter);
	}

	/**
	 * Keeps the current adapter and its highlight map and only swaps the cursor, so reList or
	 * showResults must have set adapter first; CursorAdapter.changeCursor closes the replaced
	 * cursor.
	 */
	public void reListCursor(int sortBy) {
		switch (sortBy) {
		case 1:

			lyricCursor = lyricNotes.fetchSongsByDateAsc();
			break;
		case 2:

			lyricCursor = lyricNotes.fetchSongsByDateDesc();
			break;
		case 3:

			lyricCursor = lyricNotes.fetchSongsByAsc();
			break;
		case 4:

			lyricCursor = lyricNotes.fetchSongsByDesc();
			break;
		default:
			break;
		}
		adapter.changeCursor(lyricCursor);

	}

	/**
	 * Reloads the list as it is shown: the search results in search mode, else the saved sort.
	 */
	private void reListShown() {
		if (kw != null) {
			showResults(kw);
		} else {
			// Outside search mode the existing adapter gets a new cursor instead of being rebuilt.
			reListCursor(myPrefs.getInt("songSort", 2));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.options_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.search);

		SearchManager searchManager =
				(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

		// Reset on each inflate so a stale view from an earlier menu is not reused.
		searchView = null;
		if (searchItem != null) {
			searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		}
		if (searchView != null) {
			// "fragPref" is set to 2 only when the search action view exists.
			prefsEditor.putInt("fragPref", 2);
			prefsEditor.apply();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
					.getComponentName()));

		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.search:
			getActivity().onSearchRequested();
			break;
		// Each sort item saves its code first, so later reloads in onResume and reListShown keep
		// the same order.
		case R.id.menu_sort_by_title_asc:
			prefsEditor.putInt("songSort",
					3);
			prefsEditor.apply();

			reList(3);
			break;
		case R.id.menu_sort_by_title_desc:
			prefsEditor.putInt("songSort",
					4);
			prefsEditor.apply();

			reList(4);

			break;
		case R.id.menu_sort_by_date_asc:
			prefsEditor.putInt("songSort",
					1);
			prefsEditor.apply();
			reList(1);
			break;
		case R.id.menu_sort_by_date_desc:
			prefsEditor.putInt("songSort",
					2);
			prefsEditor.apply();
			reList(2);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem searchViewMenuItem = menu.findItem(R.id.search);

		SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(searchViewMenuItem);

		// Swaps the collapsed search icon for the white drawable.
		ImageView v = (ImageView) mSearchView.findViewById(R.id.search_button);

		v.setImageResource(R.drawable.ic_search_white_24dp);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onResume() {
		super.onResume();

		// Search results are left as shown; outside search mode the cursor is refreshed twice, 500
		// and 1500 ms after resuming.
		if (kw == null) {

			// For re-listing the songs in the list.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					int sortPref =
							myPrefs.getInt("songSort",
									2);
					reListCursor(sortPref);
				}
			}, 500);
			
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					int sortPref =
							myPrefs.getInt("songSort",
									2);
					reListCursor(sortPref);
				}
			}, 1500);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dropping all pending runnables keeps a late reload from querying the database adapter
		// after it is closed.
		handler.removeCallbacksAndMessages(null);
		if (lyricNotes != null) {
			lyricNotes.close();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private class MyCursorAdapter extends SimpleCursorAdapter {

		/**
		 * Keys are list positions of highlighted rows; only setNewSelection adds keys, and
		 * onItemCheckedStateChanged calls it with true.
		 */
		private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

		public MyCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		public void setNewSelection(int position, boolean value) {
			mSelection.put(position, value);
			notifyDataSetChanged();
		}

		public boolean isPositionChecked(int position) {
			Boolean result = mSelection.get(position);
			// A missing key counts as unchecked.
			return result == null ? false : result;
		}

		public void removeSelection(int position) {
			mSelection.remove(position);
			notifyDataSetChanged();
		}

		public void clearSelection() {
			// A new map replaces the old one rather than emptying it in place.
			mSelection = new HashMap<Integer, Boolean>();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = super.getView(position, convertView, parent);

			// The background is reset first because a recycled convertView may still carry the
			// highlight of another position.
			v.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
			if (mSelection.get(position) != null) {
				v.setBackgroundColor(getResources().getColor(R.color.accentColor));

			}
			return v;
		}

	}

	public void showSnackBar() {

		String message;

		// Example: deleting three rows gives "3 items were deleted".
		if (ids.size() == 1) {
			message = "1 item was deleted";
		} else {
			message = ids.size() + " items were deleted";
		}

		// Indefinite length keeps UNDO available until the Snackbar is dismissed or replaced.
		Snackbar snackbar = Snackbar.make(LView, message, Snackbar.LENGTH_INDEFINITE)
				.setAction("UNDO", new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// The database adapter is opened again before undoDeleteSongs gets the
						// song times of the last delete.
						lyricNotes.open();
						lyricNotes.undoDeleteSongs(songTimes);
						// For re-listing the songs in the list.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								reListShown();
							}
						}, 500);

						Snackbar snackbar1 = Snackbar.make(LView, "Message is restored!",
								Snackbar.LENGTH_SHORT);
						snackbar1.show();
					}
				});

		snackbar.show();
	}
}
