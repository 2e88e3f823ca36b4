/*
 * Shows one point on a map. onCreateView reads a description, latitude and longitude from the
 * hosting activity's intent and passes them to setupMap. setupMap builds a SupportMapFragment
 * centred on that point at zoom 12, adds it as a child fragment in FrameLayoutMap, and places a
 * marker titled with the description once the map is ready. onResume records an analytics show
 * event each time the screen resumes.
 */
package com.taldavel.mobile.manage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobilelib.R;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class JobsiteMapFragment extends Fragment {
    private SupportMapFragment _mapFragment;

    /**
     * The marker is added asynchronously, only after the map is ready. Any exception while
     * building or attaching the map is logged, which leaves the frame empty.
     */
    private void setupMap(String description, LatLng latLng) {

        try {
            CameraPosition cameraPosition = null;
            FragmentTransaction fragmentTransaction = null;

            cameraPosition = new CameraPosition.Builder().target(latLng).zoom(12.0f).build();

            GoogleMapOptions options = null;

            options = new GoogleMapOptions().camera(cameraPosition);
            _mapFragment = SupportMapFragment.newInstance(options);

            _mapFragment.getMapAsync(googleMap -> googleMap.addMarker(
                    new MarkerOptions()
                            .position(latLng)
                            .draggable(false)).setTitle(description));

            fragmentTransaction = getChildFragmentManager().beginTransaction();

            fragmentTransaction.replace(R.id.FrameLayoutMap, _mapFragment);
            fragmentTransaction.commit();
        } catch (Exception e) {
            LogFile.e(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment instance survives configuration changes. onCreateView still runs for each
        // new view, so a new map fragment replaces the old one each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = null;

        view = inflater.inflate(R.layout.manage_jobsite_map, container, false);

        String description = getActivity().getIntent().getStringExtra("description");
        // Missing extras default to 0.0, which puts the camera and marker at latitude 0, longitude
        // 0.
        double latitude = getActivity().getIntent().getDoubleExtra("latitude", 0.0);
        double longitude = getActivity().getIntent().getDoubleExtra("longitude", 0.0);
        setupMap(description, new LatLng(latitude, longitude));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_LOCATION_MAP);
    }
}
