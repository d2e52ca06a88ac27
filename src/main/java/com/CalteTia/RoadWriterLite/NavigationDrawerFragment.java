/*
 * Builds the drawer's list of entries in code and connects it to the hosting activity, which must
 * implement NavigationDrawerCallbacks. Tapping an entry marks it checked, closes the drawer and
 * passes the position on to the activity. setUp must be called before the drawer works: until then
 * the toggle is missing, the drawer layout is null and isDrawerOpen reports false. The fragment
 * joins the options menu only once setUp has run.
 */
package com.CalteTia.RoadWriterLite;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The navigation drawer. It lists R.array.drawer_array; a tapped entry closes the drawer and is
 * handed to the activity, and the toolbar's home button opens and closes the drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity that hosts the drawer.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * position is the index of the tapped entry in R.array.drawer_array.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes attaching throw a ClassCastException when the host does not implement the
        // callbacks.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is a ListView built here rather than inflated, with an opaque white background
        // so the content behind the open drawer stays hidden.
        mDrawerListView = new ListView(inflater.getContext());
        mDrawerListView.setBackgroundColor(0xFFFFFFFF);
        // Single choice keeps the tapped entry highlighted as the current screen.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(new ArrayAdapter<String>(inflater.getContext(), R.layout.listview_item,
                getResources().getStringArray(R.array.drawer_array)));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    /**
     * Called by the activity once its Toolbar is the support action bar.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId names the view that holds this fragment inside the drawer layout; closing the
        // drawer and isDrawerOpen both act on that view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState sets the toggle's icon to match whether the drawer is open now.
        mDrawerToggle.syncState();
        setHasOptionsMenu(true);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    private void selectItem(int position) {
        mDrawerListView.setItemChecked(position, true);
        // The null checks let selectItem run before setUp or after onDetach: the entry is still
        // checked, and a step is skipped only when it has no target.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button and opens or closes the drawer; any other item goes on
        // to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment never calls into the activity it has left.
        mCallbacks = null;
    }
}
