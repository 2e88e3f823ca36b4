/*
 * Shows the team members from the shared TeamViewDataModel as markers on a Google map, with an
 * Update button, a search menu item and a label telling how long ago the model was refreshed.
 * Update runs through TeamViewUpdateDialogFragment, which calls back into onActivityResult with
 * request code 24 and a "success" extra; on success the markers are redrawn from the model's
 * curtained items. Search opens the list fragment in a container activity under request code 23,
 * and the guid it returns opens the matching marker's info window. A handler refreshes the label
 * every five seconds between onResume and onPause.
 */
package com.taldavel.mobile.pocketclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TeamViewMapFragment extends Fragment
{
    private Handler                          _handler;
    /**
     * Keyed by employee guid with the marker id as value, as filled in updateMap and read in
     * onResultFind.
     */
    private HashMap<String, String>          _markerIdToEmployeeGuid;
    /**
     * Markers currently on the map, kept so updateMap can remove them before drawing a new set.
     */
    private ArrayList<Marker>                _markers;
    private SupportMapFragment               _mapFragment;
    /**
     * Set by updateMap; until then updateLastUpdateDate leaves the label empty.
     */
    private TeamViewDataModel                _model;
    /**
     * Makes the first-visible load in setUserVisibleHint happen once per fragment instance, and
     * the retained instance keeps it across configuration changes.
     */
    private boolean                          _didBecomeVisible;

    private Runnable                         mUpdateTimeTask = new Runnable()
    {
        @Override
        public void run()
        {
            // When the view is gone the label update is skipped, but the task still reposts
            // itself.
            View v = getView();
            if (v != null)
                updateLastUpdateDate(v, _model);
            // Reposting itself makes a repeating 5000 ms timer; onResume starts it and onPause
            // removes it.
            _handler.postDelayed(mUpdateTimeTask, 5000);
        }
    };

    private void beginUpdate(View view)
    {
        // Without a network connection an error message is shown and no dialog opens.
        if (!Misc.haveInternet(getActivity()))
        {
            Misc.showErrorMessage(getActivity(), 102, 0);
            return;
        }

        DialogFragment newFragment = new TeamViewUpdateDialogFragment();
        // The dialog passes request code 24 back to onActivityResult, which routes the result to
        // requestCompleted.
        newFragment.setTargetFragment(this, 24);
        newFragment.show(getFragmentManager(), null);
    }

    private void onButtonFindClick()
    {
        AnalyticsHelper.tap(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_TEAM_VIEW, AnalyticsHelper.ANALYTICS_PROPERTY_FILTER_BUTTON);

        if (!Misc.haveInternet(getActivity()))
        {
            Misc.showErrorMessage(getActivity(), 102, 0);
            return;
        }

        // count() counts all items before curtaining; when it is zero the message tells apart a
        // model that was never populated from one that holds nothing.
        if (_model != null && _model.count() != 0)
        {
            Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("fragmentClassName", "com.taldavel.mobile.pocketclock.TeamViewListFragment");
            // Request code 23 routes the chosen employee back through onActivityResult to
            // onResultFind.
            startActivityForResult(intent, 23);
        } else
        {
            String message = !TeamViewDataModel.getInstance().isPopulated() ? DNBridgeHolder.getBridge().localize("Map has not been updated") : DNBridgeHolder.getBridge().localize("No employees found");
            Misc.showMessage(getActivity(), message);
        }
    }

    private void onButtonUpdateClick()
    {
        AnalyticsHelper.tap(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_TEAM_VIEW, AnalyticsHelper.ANALYTICS_PROPERTY_UPDATE_BUTTON);
        beginUpdate(getView());
    }

    private void onResultFind(int resultCode, Intent data)
    {
        if (resultCode != Activity.RESULT_OK)
            return;

        // The list fragment always sets a result intent when it reports RESULT_OK, so data is
        // present here.
        Bundle extras = data.getExtras();
        String employeeGuid = extras.getString("employeeGuid");

        // The lookup runs 2000 ms later on the handler; an unknown guid gives a null marker id,
        // which equals no marker's id, so no info window opens.
        _handler.postDelayed(() ->
        {
            // find marker id for employee guid and show its info window
            String markerId = _markerIdToEmployeeGuid.get(employeeGuid);
            for (Marker marker : _markers)
                if (marker.getId().equals(markerId))
                    marker.showInfoWindow();
        }, 2000);
    }

    private void updateLastUpdateDate(View v, TeamViewDataModel model)
    {
        TextView textView = v.findViewById(R.id.TextViewLastUpdated);
        // The label stays empty until updateMap has set _model, and also while the model has no
        // update date, that is before its first successful population.
        if (_model == null)
        {
            textView.setText("");
            return;
        }

        Date updateDate = model.getUpdateDate();
        if (updateDate == null)
        {
            textView.setText("");
            return;
        }

        // The localized pattern's {0} is filled with the time elapsed since the last successful
        // population.
        textView.setText(DNBridgeHolder.getBridge().localize("updated {0}", Misc.getTimeSince(updateDate)));
    }

    //
    // lifecycle
    //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 23:
            onResultFind(resultCode, data);
            break;
        case 24:
            // The dialog always reports RESULT_OK and carries the outcome in the "success" extra,
            // so resultCode is not checked here.
            requestCompleted(data.getBooleanExtra("success", false));
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the handler, marker list and guid map outlive
        // the recreated view.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
        _handler = new Handler();
        _markerIdToEmployeeGuid = new HashMap<String, String>();
        _markers = new ArrayList<Marker>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.pocketclock_teamview_map, container, false);

        Button button = view.findViewById(R.id.ButtonUpdate);
        button.setOnClickListener((v) ->
        {
            onButtonUpdateClick();
        });
        button.setText(DNBridgeHolder.getBridge().localize("Update"));

        try
        {
            // create map fragment and insert into frame layout
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(39.8282, -98.5795)).zoom(3).build();
            GoogleMapOptions options = new GoogleMapOptions().camera(cameraPosition);
            // A new map holds none of the earlier markers.
            _markers.clear();
            _mapFragment = SupportMapFragment.newInstance(options);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.FrameLayoutMap, _mapFragment);
            fragmentTransaction.commit();
            // Draws items already in the model; the drawing itself waits in the getMapAsync
            // callback until the map is ready.
            updateMap(TeamViewDataModel.getInstance());
        }
        catch (Exception ex)
        {
            // On failure the view is still returned; if _mapFragment was never set, updateMap then
            // does nothing.
            LogFile.e(ex);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handle item selection
        switch (item.getItemId())
        {
        // 15 is the id given to the search item in onPrepareOptionsMenu.
        case 15:
            onButtonFindClick();
            return true;
        }

        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        _handler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Clearing first keeps repeated preparations from adding the search item more than once.
        menu.clear();
        MenuItem item = menu.add(0, 15, 0, DNBridgeHolder.getBridge().localize("Search"));
        item.setIcon(Misc.getDrawableOfColor(getContext(), R.drawable.ic_search_24, ContextCompat.getColor((getContext()), R.color.inactiveTabText)));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes the label at once instead of waiting for the first timer tick.
        updateLastUpdateDate(getView(), _model);
        _handler.postDelayed(mUpdateTimeTask, 5000);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_TEAM_VIEW);
    }

    public void requestCompleted(boolean success)
    {
        // The result can arrive after the fragment is detached, and then nothing is touched.
        if (!this.isAdded())
            return;

        if (success)
        {
            // Redrawing also sets _model, which the following label update depends on.
            updateMap(TeamViewDataModel.getInstance());
            updateLastUpdateDate(getView(), TeamViewDataModel.getInstance());
        } else
        {
            TextView textView = getView().findViewById(R.id.TextViewLastUpdated);
            textView.setText(DNBridgeHolder.getBridge().localize("Not available"));
            Misc.showMessage(getActivity(), DNBridgeHolder.getBridge().localize("Team View is not currently available"));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // did this fragment just become visible to the user?
        if (isVisibleToUser)
        {
            // Only the first time the fragment becomes visible starts loading; later visibility
            // changes do nothing here.
            if (_didBecomeVisible)
                return;

            _didBecomeVisible = true;

            // is the team view map populated?
            if (TeamViewDataModel.getInstance().isPopulated())
                updateMap(TeamViewDataModel.getInstance());
            else
            {
                // update the team view map
                Context context = getContext();
                // An update starts by itself only when a network is available; otherwise the map
                // stays empty until Update is pressed.
                if (context != null && Misc.haveInternet(context))
                    beginUpdate(getView());
            }
        }
    }

    private void updateMap(TeamViewDataModel model)
    {
        // Returns quietly when map creation failed in onCreateView.
        if (model == null || _mapFragment == null)
            return;
        _model = model;
        // Marker work happens in the callback once the map is ready, reading _model as it is at
        // that time.
        _mapFragment.getMapAsync((GoogleMap googleMap) ->
        {
            // Removing the previous markers keeps repeated updates from stacking duplicates.
            for (Marker oldMarker : _markers)
                oldMarker.remove();
            _markers.clear();
            LatLngBounds.Builder llBuilder = new LatLngBounds.Builder();
            boolean gotMarker = false;
            for (TeamViewDataModelItem tmItem : _model.curtainedItems(getContext()))
            {
                if (tmItem.getLocation() == null)
                    continue;
                LatLng latLng = new LatLng(tmItem.getLocation().getLatitude(), tmItem.getLocation().getLongitude());
                Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng).draggable(false));
                marker.setTitle(tmItem.getEmployeeName());
                _markers.add(marker);
                // A guid seen again overwrites its earlier marker id.
                _markerIdToEmployeeGuid.put(tmItem.getEmployeeGuid(), marker.getId());
                llBuilder.include(latLng);
                gotMarker = true;
            }

            // LatLngBounds.Builder.build throws when no point was included, so the camera moves
            // only after at least one marker was added.
            if (gotMarker)
                try
                {
                    // Fits the camera to all markers with 100 px padding; newLatLngBounds can fail
                    // before the map has a size, and such a failure is logged rather than thrown.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(llBuilder.build(), 100));
                } catch (Exception ex)
                {
                    LogFile.e(ex);
                }
        });
    }
}
