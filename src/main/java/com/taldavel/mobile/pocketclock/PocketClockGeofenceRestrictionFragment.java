/*
 * Shows a localized warning screen when a clock-in or clock-out is blocked by the geofence, using
 * the storyboard context and page id that the launching activity put in its intent. On creation it
 * records one analytics disposition and logs the restriction. The disposition depends on whether
 * an accurate last-known location exists. Each resume logs the geofence location. A successful
 * result from an activity started by this fragment is handed back to the caller, and the activity
 * closes.
 */
package com.taldavel.mobile.pocketclock;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobilelib.R;

public class PocketClockGeofenceRestrictionFragment extends Fragment
{
    /**
     * Comes from the intent's "storyboardContext" extra and is read for the clock direction and
     * the "analyticsFeature" string, so it must be present.
     */
    private Bundle _storyboardContext;
    private String _pageGuid;

    /**
     * Any other result code is ignored and this screen stays open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass a successful result on to the Storyboard framework that sent us here.
        if (resultCode == Activity.RESULT_OK)
        {
            // The result is set before finish so the caller receives data together with RESULT_OK.
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained fragment is not recreated on configuration changes, so onCreate and its
        // analytics tracking run once rather than on every rotation.
        setRetainInstance(true);

        Intent intent = getActivity().getIntent();
        _storyboardContext = intent.getBundleExtra("storyboardContext");
        _pageGuid = intent.getStringExtra("pageGuid");

        // Determine the "analyticsValue" (aka. the disposition).
        Location possibleLocation = LocationHelper.getLastKnownAccurateLocation(getContext());
        boolean isClockingIn = StoryboardContext.isClockingIn(_storyboardContext);
        String analyticsProperty = isClockingIn ? AnalyticsHelper.ANALYTICS_PROPERTY_GEOFENCE_CLOCK_IN : AnalyticsHelper.ANALYTICS_PROPERTY_GEOFENCE_CLOCK_OUT;
        String analyticsFeature = _storyboardContext.getString("analyticsFeature");
        // The disposition is with-fix when an accurate last location exists and no-fix when the
        // lookup returns null.
        if (possibleLocation != null)
            AnalyticsHelper.track(getContext(), analyticsFeature, analyticsProperty, AnalyticsHelper.ANALYTICS_VALUE_RESTRICTED_WITH_FIX);
        else
            AnalyticsHelper.track(getContext(), analyticsFeature, analyticsProperty, AnalyticsHelper.ANALYTICS_VALUE_RESTRICTED_NO_FIX);
        // Clock-outs also record the RESTRICTED_UNKNOWN value through the previous-event tracking.
        if (!isClockingIn)
            StoryboardContext.trackNoLocationFromPreviousEvent(getContext(), AnalyticsHelper.ANALYTICS_VALUE_RESTRICTED_UNKNOWN);

        setHasOptionsMenu(true);

        // E.g. a clock-out logs "GFRS:Clock-out restricted due to geofence."
        LogFile.i(String.format("GFRS:Clock-%s restricted due to geofence.", isClockingIn ? "in" : "out"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        getActivity().setTitle(DNBridgeHolder.getBridge().localize("Geofence Warning"));

        View _view = inflater.inflate(R.layout.pocketclock_geofence_restriction, container, false);

        TextView largeLabel = _view.findViewById(R.id.largeLabel);
        TextView mediumLabel = _view.findViewById(R.id.mediumLabel);
        TextView messageLabel = _view.findViewById(R.id.messageLabel);
        largeLabel.setText(DNBridgeHolder.getBridge().localize("Warning!"));
        mediumLabel.setText(DNBridgeHolder.getBridge().localize("Outside Geofence"));
        // The English sentence is picked by direction and then passed to localize, so clock-in and
        // clock-out get separate texts.
        String signal= StoryboardContext.isClockingIn(_storyboardContext) ? "Your organization requires you to be within a geofence to clock in." : "Your organization requires you to be within a geofence to clock out.";
        messageLabel.setText(DNBridgeHolder.getBridge().localize(signal));

        return _view;
    }

    @Override
    public void onResume()
    {
        // Runs on every resume, so coming back to this screen logs the location again under the
        // "GFR" tag.
        super.onResume();

        // Log the geofence location.
        LocationHelper.LogGeofenceLocation("GFR", getContext());
    }
}
