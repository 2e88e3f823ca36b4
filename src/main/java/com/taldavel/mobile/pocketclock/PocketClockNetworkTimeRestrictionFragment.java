package com.taldavel.mobile.pocketclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobilelib.R;

/**
 * A fragment to display the network time challenge to the user.
 */
public class PocketClockNetworkTimeRestrictionFragment extends Fragment {

    /**
     * Read from the launching intent in onCreate; onCreateView assumes it is non-null and holds
     * "activityGuid".
     */
    private Bundle _storyboardContext;

    /**
     * Called when an activity started from this fragment returns a result.
     *
     * @param requestCode The request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from a page started here is passed up and this activity closes too, so the
        // whole chain finishes together. Any other result leaves this page showing.
        if (resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    /**
     * Called when the fragment is first created.
     * <p/>
     * Note that this is called after onAttach() and before
     * onCreateView(LayoutInflater, ViewGroup, Bundle)
     *
     * @param savedInstanceState - If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true); // Tell Android to keep the fragment around when rotating.

        _storyboardContext = getActivity().getIntent().getBundleExtra("storyboardContext");
        boolean isClockingIn = StoryboardContext.isClockingIn(_storyboardContext);

        setHasOptionsMenu(true);

        // Logs the raw clock direction, before the meal-break override that onCreateView applies.
        LogFile.i(String.format("NTRS:Clock-%s restricted due to network time.", (isClockingIn) ? "in" : "out"));
    }

    /**
     * Creates the fragment's view and fills in the restriction message.
     *
     * @param inflater           - The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container          - This is the parent view that the fragment's UI should be attached to.
     * @param savedInstanceState - If non-null, this fragment is being re-created from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        getActivity().setTitle(DNBridgeHolder.getBridge().localize("Network Time Warning"));

        View view = inflater.inflate(R.layout.pocketclock_network_time_restriction, container, false);

        String clockingType = _storyboardContext.getString("activityGuid", null);
        boolean isClockIn = StoryboardContext.isClockingIn(_storyboardContext);
        boolean isEndingMealBreak = _storyboardContext.getBoolean("isEndingMealBreak", false);
        boolean networkTimeAvailable = _storyboardContext.getBoolean("networkTimeAvailable", false);

        // Ending a meal break counts as the clock-out direction for both the prompt and the
        // analytics property.
        if (isEndingMealBreak) {
            isClockIn = false;
        }

        // A missing "networkTimeAvailable" key defaults to false, so it reads as "No Network Time"
        // rather than a mismatch.
        String reason = (networkTimeAvailable)?
                DNBridgeHolder.getBridge().localize("Device Time and Network Time do not Match"):
                DNBridgeHolder.getBridge().localize("No Network Time");
        String reasonPrompt;

        // Meal-break punches get the short "End"/"Start" wording; other punches get "Clocking
        // in"/"Clocking out".
        if (clockingType.equalsIgnoreCase(Constants.GUID_COST_CODE_MEAL_BREAK) || isEndingMealBreak) {
            reasonPrompt = (isClockIn)
                    ? DNBridgeHolder.getBridge().localize("Start")
                    : DNBridgeHolder.getBridge().localize("End");
        } else {
            reasonPrompt = (isClockIn)
                    ? DNBridgeHolder.getBridge().localize("Clocking in")
                    : DNBridgeHolder.getBridge().localize("Clocking out");
        }
        // Lower-cased because the prompt is placed mid-sentence, e.g. "Clocking out" becomes
        // "...in order to clocking out."
        reasonPrompt = reasonPrompt.toLowerCase();

        // The allowed gap is fixed here as "5" and fills {0}; the prompt fills {1}.
        String message = (networkTimeAvailable)
                ? DNBridgeHolder.getBridge().localize("Your organization requires that your device time and network time be within {0} minutes of each other in order to {1}.", "5", reasonPrompt)
                : DNBridgeHolder.getBridge().localize("Your organization requires network time to be active on your device in order to {0}.", reasonPrompt);

        String analyticsPropertyValue = (isClockIn)
                ? AnalyticsHelper.ANALYTICS_PROPERTY_NETWORK_TIME_CLOCK_IN
                : AnalyticsHelper.ANALYTICS_PROPERTY_NETWORK_TIME_CLOCK_OUT;
        String analyticsFeatureValue = _storyboardContext.getString("analyticsFeature");
        // The screen value tells a time mismatch apart from time that is not available at all,
        // matching the reason shown.
        String analyticsScreenValue = (networkTimeAvailable)
                ? AnalyticsHelper.ANALYTICS_VALUE_NETWORK_TIME_RESTRICTED_DIFFERENT
                : AnalyticsHelper.ANALYTICS_VALUE_NETWORK_TIME_RESTRICTED_UNKNOWN;

        AnalyticsHelper.track(getContext(), analyticsFeatureValue, analyticsPropertyValue, analyticsScreenValue);

        TextView largeLabel = (TextView) view.findViewById(R.id.largeLabel);
        TextView mediumLabel = (TextView) view.findViewById(R.id.mediumLabel);
        TextView messageLabel = (TextView) view.findViewById(R.id.messageLabel);

        largeLabel.setText(DNBridgeHolder.getBridge().localize("Warning"));
        mediumLabel.setText(DNBridgeHolder.getBridge().localize(reason));
        messageLabel.setText(DNBridgeHolder.getBridge().localize(message));

        return view;
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
