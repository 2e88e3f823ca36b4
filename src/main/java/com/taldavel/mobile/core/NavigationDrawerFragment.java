package com.taldavel.mobile.core;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.taldavel.mobilelib.R;

/**
 * The left module drawer of ContentActivity. It lists the modules the signed-in employee may open
 * and hands a tapped ModuleListItem to the activity, which must implement
 * NavigationDrawerCallbacks. Its log-out button signs the employee out (ContentActivity.logoutEmployee).
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Ties the drawer to the action bar's home button indicator.
     */
    private ActionBarDrawerToggle _drawerToggle;

    private DrawerLayout _drawerLayout;
    private ListView _drawerListView;

    /**
     * The view the drawer layout slides in and out: this fragment's container in the activity.
     */
    private View _fragmentContainerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        _drawerListView = view.findViewById(R.id.ListView);
        _drawerListView.setOnItemClickListener((parent, itemView, position, id) -> selectItem(position));

        // The module list depends on the employee's security role, so updateForEmployee builds it
        // again whenever the content changes.
        _drawerListView.setAdapter(new ModuleListAdapter(getContext()));

        view.findViewById(R.id.ButtonLogout).setOnClickListener(v -> ((ContentActivity) getActivity()).logoutEmployee());

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forward the new configuration to the drawer toggle component.
        if (_drawerToggle != null) {
            _drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {

        _fragmentContainerView = getActivity().findViewById(fragmentId);
        _drawerLayout = drawerLayout;

        // The home button itself is handled by ContentActivity.onOptionsItemSelected, which calls
        // toggleDrawer; the toggle only keeps the indicator in step with the drawer.
        _drawerToggle = new ActionBarDrawerToggle(getActivity(), _drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        _drawerLayout.addDrawerListener(_drawerToggle);

        // Sync the indicator once the layout has its drawer state.
        _drawerLayout.post(() -> _drawerToggle.syncState());
    }

    public boolean isDrawerOpen() {
        return _drawerLayout != null && _drawerLayout.isDrawerOpen(_fragmentContainerView);
    }

    public void toggleDrawer() {
        if (_drawerLayout == null) {
            return;
        }

        if (isDrawerOpen()) {
            _drawerLayout.closeDrawer(_fragmentContainerView);
        } else {
            _drawerLayout.openDrawer(_fragmentContainerView);
        }
    }

    /**
     * A disabled drawer is locked closed, so it cannot be swiped open on the login and setup pages.
     */
    public void setDrawerEnabled(boolean enabled) {
        if (_drawerLayout == null) {
            return;
        }

        _drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                _fragmentContainerView);
    }

    /**
     * Rebuilds the module list for the employee now signed in.
     */
    public void updateForEmployee() {
        if (_drawerListView != null) {
            _drawerListView.setAdapter(new ModuleListAdapter(getContext()));
        }
    }

    private void selectItem(int position) {

        ModuleListItem item = (ModuleListItem) _drawerListView.getAdapter().getItem(position);

        // Closed here as well, because modal modules return from showContent before it closes the
        // drawer.
        if (_drawerLayout != null) {
            _drawerLayout.closeDrawer(_fragmentContainerView);
        }

        ((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(item);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected. data is the ModuleListItem.
         */
        void onNavigationDrawerItemSelected(Object data);
    }
}
