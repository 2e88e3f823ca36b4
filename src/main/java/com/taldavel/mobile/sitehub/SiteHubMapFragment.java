/*
 * Shows one jobsite as a marker on a Google map. Each onResume or performUpdate call requests the
 * map asynchronously with this fragment as the callback, and onMapReady then reads the
 * "jobsiteGuid" argument and loads that jobsite from the local data context. The jobsite's stored
 * coordinates are used when both are present; otherwise its address is geocoded. When a position
 * is found, the map gets a single marker and the camera moves to it at half the maximum zoom, with
 * scroll gestures disabled.
 */
package com.taldavel.mobile.sitehub;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;

import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Jobsite;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

public class SiteHubMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Without arguments there is no jobsite GUID, so the map is left exactly as it was and is
        // not cleared.
        if (getArguments() == null) {
            return;
        }

        updateForJobsite(googleMap);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requesting the map on every resume re-runs onMapReady, so the marker follows any change
        // to the jobsite's stored data each time the fragment comes back into view.
        getMapAsync(this);
    }

    public void performUpdate() {
        // Same path as onResume, for callers that need a redraw without a lifecycle change.
        getMapAsync(this);
    }

    private void updateForJobsite(GoogleMap googleMap) {
        if (getArguments() == null) {
            return;
        }

        String jobsiteGuid = getArguments().getString("jobsiteGuid");

        // Clearing happens before the lookup, so a jobsite that cannot be found or located leaves
        // an empty map rather than a stale marker from an earlier call.
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        googleMap.clear();

        // 999999999.0 marks a coordinate that could not be determined
        double jobsiteLatitude = 999999999.0;
        double jobsiteLongitude = 999999999.0;

        DataContext dataContext = new DataContext(getContext());
        dataContext.open();

        Jobsite jobsite = Jobsite.fetchWithGuid(dataContext, jobsiteGuid);

        // The data context is only needed for this one fetch and is closed before the geocoding
        // call, which may block on the network.
        dataContext.close();

        // A missing address ends here even when stored latitude and longitude exist, so such a
        // jobsite is never drawn.
        if (jobsite == null || jobsite.getAddress() == null)
            return;

        if (jobsite.getLatitude() != null && jobsite.getLongitude() != null) {
            // The jobsite's coordinates are already known
            jobsiteLatitude = jobsite.getLatitude();
            jobsiteLongitude = jobsite.getLongitude();
        }
        else {
            // No stored coordinates, geocode the address (requires an Internet connection)
            StringBuffer addressString = new StringBuffer();

            // Each non-empty part gets a ", " separator only when something precedes it; address1
            // "12 Main St", empty city, state "OH" and zip "44101" give "12 Main St, OH, 44101".
            if (jobsite.getAddress().getAddress1() != null && jobsite.getAddress().getAddress1().length() > 0) {
                if (addressString.length() > 0)
                    addressString.append(", ");

                addressString.append(jobsite.getAddress().getAddress1());
            }

            if (jobsite.getAddress().getCity() != null && jobsite.getAddress().getCity().length() > 0) {
                if (addressString.length() > 0)
                    addressString.append(", ");

                addressString.append(jobsite.getAddress().getCity());
            }

            if (jobsite.getAddress().getState() != null && jobsite.getAddress().getState().length() > 0) {
                if (addressString.length() > 0)
                    addressString.append(", ");

                addressString.append(jobsite.getAddress().getState());
            }

            if (jobsite.getAddress().getZip() != null && jobsite.getAddress().getZip().length() > 0) {
                if (addressString.length() > 0)
                    addressString.append(", ");

                addressString.append(jobsite.getAddress().getZip());
            }

            Geocoder coder = new Geocoder(getContext());
            List<Address> geocodedAddresses = null;
            String requestString = addressString.toString();

            try {
                // Geocoding requires an Internet connection
                geocodedAddresses = coder.getFromLocationName(requestString, 1);

                // Only the first match is asked for and used; a null or empty result leaves both
                // coordinates at the sentinel.
                if (geocodedAddresses != null && geocodedAddresses.size() > 0) {
                    Address geocodedAddress = geocodedAddresses.get(0);
                    jobsiteLatitude = geocodedAddress.getLatitude();
                    jobsiteLongitude = geocodedAddress.getLongitude();
                }
            } catch (IOException e) {
                // The failure is printed and the sentinel stays, so the check below returns
                // without a marker.
                e.printStackTrace();
            }
        }

        // A sentinel in either coordinate means neither a stored nor a geocoded value was found.
        if (jobsiteLatitude == 999999999.0 || jobsiteLongitude == 999999999.0)
            return;

        LatLng latLng;
        MarkerOptions marker;
        // Built from one point, the bounds have zero size and are centred on the jobsite, so the
        // move below only centres the camera.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        latLng = new LatLng(jobsiteLatitude, jobsiteLongitude);
        marker = new MarkerOptions().position(latLng).draggable(true);
        googleMap.addMarker(marker);
        builder.include(latLng);

        LatLngBounds bounds = builder.build();

        try {
            int padding = 0;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            googleMap.moveCamera(cu);

            // Force zoom to a lower number to show neighborhood level
            float mapZoom = googleMap.getMaxZoomLevel() / (float) 2;
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(mapZoom));
        } catch (Exception e) {

        }
    }
}
