package com.CalteTia.RoadWriterLite;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

/**
 * Lists albums from LyricDbAdapter. A non-null "key_words" argument shows search results;
 * otherwise the order comes from the "albumSort" preference: 1 title ascending (the default), 2
 * title descending.
 */
public class AlbumListFragment extends Fragment {

	private ListView LView;
	private LyricDbAdapter lyricNotes;

	private SimpleCursorAdapter adapter;

	// Runs the delayed reloads; onDestroy drops the ones still pending.
	private Handler handler = new Handler();

	SharedPreferences myPrefs;
	SharedPreferences.Editor prefsEditor;

	private String kw = null;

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
		int i = getArguments().getInt("planet_number");
		kw = getArguments().getString("key_words");
		getActivity().setTitle(getResources().getStringArray(R.array.drawer_array)[i]);

		LView = (ListView) rootView.findViewById(android.R.id.list);
		LView.setEmptyView((TextView) rootView.findViewById(android.R.id.empty));
		LView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// AlbumActivity reads the album being edited back from these preferences when
				// it resumes.
				prefsEditor.putBoolean("album_toggle", true);
				prefsEditor.putLong("album_id", id);
				prefsEditor.apply();

				Intent i = new Intent(getActivity(), AlbumActivity.class);
				i.putExtra("album_id", id);
				startActivity(i);
			}
		});

		LView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		LView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				getActivity().getMenuInflater().inflate(
						R.menu.contextual_menu, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				if (item.getItemId() != R.id.item_delete) {
					return false;
				}
				SparseBooleanArray selectedPos = LView.getCheckedItemPositions();
				List<Long> ids = new LinkedList<Long>();
				for (int i = 0; i < adapter.getCount(); i++) {
					if (selectedPos.get(i)) {
						ids.add(adapter.getItemId(i));
					}
				}
				// The albums' songs stay; they are only unlinked.
				lyricNotes.deleteSelectedAlbums(ids);
				reList();
				mode.finish();
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) {
				mode.setTitle(LView.getCheckedItemCount() + " selected");
			}
		});

		lyricNotes = new LyricDbAdapter(getActivity());
		lyricNotes.open();

		adapter = new SimpleCursorAdapter(getActivity().getApplicationContext(),
				R.layout.listview_item, null, new String[]{"aTitle"},
				new int[]{R.id.material_text1}, 0);
		LView.setAdapter(adapter);
		reList();
		return rootView;
	}

	/**
	 * Shows the search results for kw, or every album in the stored sort order.
	 */
	public void reList() {
		if (kw != null) {
			adapter.changeCursor(lyricNotes.getSearchAlbum(kw));
		} else if (myPrefs.getInt("albumSort", 1) == 2) {
			adapter.changeCursor(lyricNotes.fetchAlbumsByDesc());
		} else {
			adapter.changeCursor(lyricNotes.fetchAlbumsByAsc());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.album_list_menu, menu);

		SearchManager searchManager =
				(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
		// MainActivity shows the album list for a search while "fragPref" is 3.
		prefsEditor.putInt("fragPref", 3);
		prefsEditor.apply();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
				.getComponentName()));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_album:
			// Cleared first, so AlbumActivity opens on a new album.
			prefsEditor.putBoolean("album_toggle", false);
			prefsEditor.putLong("album_id", 0);
			prefsEditor.apply();
			startActivity(new Intent(getActivity(), AlbumActivity.class));
			return true;
		case R.id.menu_sort_by_title_asc:
			prefsEditor.putInt("albumSort", 1);
			prefsEditor.apply();
			reList();
			return true;
		case R.id.menu_sort_by_title_desc:
			prefsEditor.putInt("albumSort", 2);
			prefsEditor.apply();
			reList();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows albums made or renamed in AlbumActivity, which saves them in its onStop, after
		// this list has resumed. As the song list does, the list reloads at 500 ms and 1500 ms.
		Runnable reload = new Runnable() {
			@Override
			public void run() {
				reList();
			}
		};
		handler.postDelayed(reload, 500);
		handler.postDelayed(reload, 1500);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		if (lyricNotes != null) {
			lyricNotes.close();
		}
	}
}
