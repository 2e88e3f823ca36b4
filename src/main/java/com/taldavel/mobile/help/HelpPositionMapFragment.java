/*
 * Diagnostic screen for device location. For each enabled provider, it shows the last known fix as
 * position, altitude, accuracy and time, and lists the providers with the chosen one highlighted
 * and mock data flagged. refresh runs once in onStart, then every second from a Handler runnable
 * that onResume posts and onPause removes. The first refresh that finds a fix embeds a Google map
 * child fragment centred there with a marker. Each refresh also updates a status icon and, when
 * crumbing is enabled, the tracking state.
 */
package com.taldavel.mobile.help;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavel.mobile.CoreApplication;
import com.taldavel.mobile.geotrakker.CrumbService;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;
import java.util.TimeZone;

public class HelpPositionMapFragment extends Fragment {
    /**
     * Created in onCreate, before onResume first posts the runnable.
     */
    private Handler mHandler;
    /**
     * Reposts itself after each run, so the loop continues until onPause removes it; each run
     * fetches the current view.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            refresh(getView());
            mHandler.postDelayed(mUpdateTimeTask, 1000);
        }
    };

    private static void addYouAreHereMarker(final LatLng position, GoogleMap googleMap) {
        com.google.android.gms.maps.model.Marker mapMarker = googleMap.addMarker(new MarkerOptions()
                .position(position)
                .draggable(false));
        mapMarker.setTitle("YOU ARE HERE");
    }

    /**
     * Gives the time followed by the date, separated by a space, in the user's locale formats.
     */
    private String formatTime(long currentTimeMillis, Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        String time = timeFormat.format(calendar.getTime());
        String date = dateFormat.format(calendar.getTime());

        String result = time + " " + date;
        return(result);
    }

    /**
     * The checks run in order: device location off, then app permission missing, then no
     * providers. The first that applies shows its message and blanks the four value fields. Only
     * when none applies are the providers read.
     */
    private void refresh(View source) {
        TextView textViewSources = (TextView) source.findViewById(R.id.TextViewSourcesValue);
        TextView textViewPosition = (TextView) source.findViewById(R.id.TextViewPositionValue);
        TextView textViewAltitude = (TextView) source.findViewById(R.id.TextViewAltitudeValue);
        TextView textViewAccuracy = (TextView) source.findViewById(R.id.TextViewAccuracyValue);
        TextView textViewLastUpdated = (TextView) source.findViewById(R.id.TextViewLastUpdatedValue);
        TextView textViewGeoTrakkerState = (TextView) source.findViewById(R.id.TextViewGeoTrakkerValue);
        View linearLayoutGeoTrakker = source.findViewById(R.id.LinearLayoutGeoTrakker);

        if (!LocationHelper.isDeviceLocationEnabled(getContext())) {
            textViewSources.setText("Location is turned off for device");
            textViewPosition.setText("");
            textViewAltitude.setText("");
            textViewAccuracy.setText("");
            textViewLastUpdated.setText("");
        } else if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            textViewSources.setText("Location is disabled for app");
            textViewPosition.setText("");
            textViewAltitude.setText("");
            textViewAccuracy.setText("");
            textViewLastUpdated.setText("");
        } else if (!LocationHelper.hasLocationProviders(getContext())) {
            textViewSources.setText("Device does not support location");
            textViewPosition.setText("");
            textViewAltitude.setText("");
            textViewAccuracy.setText("");
            textViewLastUpdated.setText("");
        } else {
            StringBuilder sourcesStringBuilder = new StringBuilder();
            StringBuilder positionStringBuilder = new StringBuilder();
            StringBuilder altitudeStringBuilder = new StringBuilder();
            StringBuilder accuracyStringBuilder = new StringBuilder();
            StringBuilder lastUpdatedStringBuilder = new StringBuilder();

            String chosenProvider = LocationHelper.getChosenProvider(getContext());

            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

            // getAllProviders includes disabled providers, and only enabled ones are shown. Every
            // provider after the first adds a "<br>" to each value builder, so row N of every
            // field belongs to the same provider; the source list uses " / " instead.
            for (String provider : locationManager.getAllProviders()) {
                if (locationManager.isProviderEnabled(provider)) {
                    if (sourcesStringBuilder.length() > 0) {
                        sourcesStringBuilder.append(" / ");
                        positionStringBuilder.append("<br>");
                        altitudeStringBuilder.append("<br>");
                        accuracyStringBuilder.append("<br>");
                        lastUpdatedStringBuilder.append("<br>");
                    }

                    Location location = locationManager.getLastKnownLocation(provider);

                    // isFromMockProvider requires API 18
                    if (sourcesStringBuilder.length() == 0 && Build.VERSION.SDK_INT >= 18 && location != null && location.isFromMockProvider()) {
                        sourcesStringBuilder.append("<b><font color='#ff0000'>mock: </font></b>");
                    }

                    // The provider that LocationHelper has chosen is shown in bold green.
                    if ((chosenProvider != null && chosenProvider.equals(provider))) {
                        sourcesStringBuilder.append("<b><font color='#3fb549'>");
                        sourcesStringBuilder.append(provider);
                        sourcesStringBuilder.append("</font></b>");
                    } else {
                        sourcesStringBuilder.append(provider);
                    }

                    if (location != null) {
                        // position
                        positionStringBuilder.append(Misc.formatDouble(location.getLatitude(), 5));
                        positionStringBuilder.append(",  ");
                        positionStringBuilder.append(Misc.formatDouble(location.getLongitude(), 5));

                        // altitude
                        if (location.hasAltitude()) {
                            // Converts meters to feet with the factor 3.28 and truncates; for
                            // example, 100 m gives 328 feet, and an accuracy of 10.5 m gives 34
                            // (34.44 truncated).
                            altitudeStringBuilder.append((int) (location.getAltitude() * 3.28));
                            altitudeStringBuilder.append(" feet");
                        } else {
                            altitudeStringBuilder.append("n/a");
                        }

                        // accuracy
                        if (location.hasAccuracy()) {
                            accuracyStringBuilder.append((int) (location.getAccuracy() * 3.28));
                            accuracyStringBuilder.append(" feet");
                        } else {
                            accuracyStringBuilder.append("n/a");
                        }

                        // last updated
                        lastUpdatedStringBuilder.append(formatTime(location.getTime(), getContext()));
                    } else {
                        // With no last known fix, all four values read n/a for this provider.
                        positionStringBuilder.append("n/a");

                        altitudeStringBuilder.append("n/a");

                        accuracyStringBuilder.append("n/a");

                        lastUpdatedStringBuilder.append("n/a");
                    }

                    // provider (small font) after the above values
                    positionStringBuilder.append("<font color=gray><small>&nbsp;&nbsp;&nbsp;");
                    positionStringBuilder.append(provider);
                    positionStringBuilder.append("</small></font>");

                    altitudeStringBuilder.append("<font color=gray><small>&nbsp;&nbsp;&nbsp;");
                    altitudeStringBuilder.append(provider);
                    altitudeStringBuilder.append("</small></font>");

                    accuracyStringBuilder.append("<font color=gray><small>&nbsp;&nbsp;&nbsp;");
                    accuracyStringBuilder.append(provider);
                    accuracyStringBuilder.append("</small></font>");

                    lastUpdatedStringBuilder.append("<font color=gray><small>&nbsp;&nbsp;&nbsp;");
                    lastUpdatedStringBuilder.append(provider);
                    lastUpdatedStringBuilder.append("</small></font>");

                    // The map is built once, from the first provider that has a fix; later
                    // refreshes do not move it.
                    if (_mapFragment == null && location != null) {
                        setupMap(location);
                    }
                }
            }

            // Html.fromHtml turns the color, bold, small and br tags into styled text.
            textViewSources.setText(Html.fromHtml(sourcesStringBuilder.toString()));
            textViewPosition.setText(Html.fromHtml(positionStringBuilder.toString()));
            textViewAltitude.setText(Html.fromHtml(altitudeStringBuilder.toString()));
            textViewAccuracy.setText(Html.fromHtml(accuracyStringBuilder.toString()));
            textViewLastUpdated.setText(Html.fromHtml(lastUpdatedStringBuilder.toString()));
        }

        ImageView imageViewFix = (ImageView) source.findViewById(R.id.ImageViewFix);
        // The status icon is updated on every refresh, whichever branch ran above.
        Bitmap bitmap = LocationHelper.bitmapForLocationStatus(getActivity());
        imageViewFix.setImageBitmap(bitmap);


        // The tracking row appears only when crumbing is enabled for the employee, and it reads
        // whether the crumb engine is running now.
        if (CrumbService.isCrumbingEnabledForEmployee(getContext())) {
            if (CoreApplication.getCoreApplication().crumbEngineIsRunning()) {
                textViewGeoTrakkerState.setText("Tracking");
            } else {
                textViewGeoTrakkerState.setText("Not Tracking");
            }
            linearLayoutGeoTrakker.setVisibility(View.VISIBLE);
        } else {
            linearLayoutGeoTrakker.setVisibility(View.GONE);
        }
    }

    /**
     * Stays null until the first fix is found; with setRetainInstance, this field is kept across
     * configuration changes.
     */
    private SupportMapFragment _mapFragment;

    private void setupMap(Location currentLocation) {
        try {
            LatLng targetPosition = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            // Centres on the fix at zoom level 12.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(targetPosition).zoom(12).build();

            GoogleMapOptions options = new GoogleMapOptions();
            options.camera(cameraPosition);

            _mapFragment = SupportMapFragment.newInstance(options);
            // The marker is added asynchronously once the map is ready.
            _mapFragment.getMapAsync(googleMap -> addYouAreHereMarker(targetPosition, googleMap));

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Uses the child fragment manager so that the map lives inside this fragment's
            // FrameLayoutMap.
            transaction.replace(R.id.FrameLayoutMap, _mapFragment);

            transaction.commit();
        } catch (Exception e) {
            LogFile.e(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getActivity().setTitle("Current Position");
        return inflater.inflate(R.layout.help_position, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Required because the runnable reposts itself; without this, refreshes would continue
        // while the fragment is not visible.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first periodic refresh comes one second after resume, since onStart has already
        // refreshed once.
        mHandler.postDelayed(mUpdateTimeTask, 1000);
    }

    @Override
    public void onStart() {
        super.onStart();
        refresh(getView());
        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_POSITION);
    }
}
