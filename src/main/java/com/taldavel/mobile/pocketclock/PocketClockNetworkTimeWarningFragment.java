package com.taldavel.mobile.pocketclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

/**
 * A fragment to display the network time challenge warning to the user.
 */
public class PocketClockNetworkTimeWarningFragment extends Fragment {

    /**
     * All three fields survive rotation because the instance is retained, so a typed comment is
     * not lost.
     */
    private Bundle _storyboardContext;
    private String _pageGuid;
    private String _comment;

    /**
     * Validates the comment when the active direction requires one, then moves on to the next
     * storyboard page. On failure it stays on this page.
     */
    private void onButtonDoneClick() {
        boolean isClockingIn = StoryboardContext.isClockingIn(_storyboardContext);
        // Same meal-break override as onCreateView, so the rule checked here matches the field
        // that was shown.
        if (_storyboardContext.getBoolean("isEndingMealBreak", false)) {
            isClockingIn = false;
        }

        // Make sure we have a comment if one is required.
        Context context = getContext();
        // Option 45 applies when clocking in and 48 otherwise. These are the same checks that
        // decide whether the comment field is visible.
        if ((isClockingIn && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockInComment, context)) ||
                ((! isClockingIn) && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockOutComment, context))) {
            // The text watcher stores null for an empty field, but an empty string is rejected
            // here as well.
            if (_comment == null || _comment.length() == 0) {
                Misc.showMessage(getActivity(), DNBridgeHolder.getBridge().localize("Comment is required"));
                return;
            }

            // The comment is written into the shared context only when it is required. Otherwise
            // any earlier value is left in place.
            _storyboardContext.putString("networkTimeComment", _comment);
        }

        // The "next" transition from this page is followed, whether or not a comment was needed.
        StoryboardContext.showNextPageOrClose(_storyboardContext, context, this, _pageGuid, "next");
    }

    /**
     * Called when an activity started from this fragment returns a result.
     *
     * @param requestCode The request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from a later page is propagated and this activity closes, so the chain ends
        // together. Other results return the user to this page.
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

        // Resize the layout when the keyboard is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Intent intent = getActivity().getIntent();
        _storyboardContext = intent.getBundleExtra("storyboardContext");
        _pageGuid = intent.getStringExtra("pageGuid");
        boolean isClockingIn = StoryboardContext.isClockingIn(_storyboardContext);

        setHasOptionsMenu(true);

        // Logs the raw direction, without the meal-break override applied later.
        LogFile.i(String.format("NTWS:Clock-%s warning due to network time.", (isClockingIn) ? "in" : "out"));
    }

    /**
     * Creates the fragment's view, fills in the warning message and sets up the comment field.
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

        View view = inflater.inflate(R.layout.pocketclock_network_time_warning, container, false);

        String clockingType = _storyboardContext.getString("activityGuid", null);
        boolean isClockIn = StoryboardContext.isClockingIn(_storyboardContext);
        boolean isEndingMealBreak = _storyboardContext.getBoolean("isEndingMealBreak", false);
        boolean networkTimeAvailable = _storyboardContext.getBoolean("networkTimeAvailable", false);

        if (isEndingMealBreak) {
            isClockIn = false;
        }

        // Kept as the English key here and localized when set on mediumLabel.
        String reason = (networkTimeAvailable)? "Device Time and Network Time do not Match": "No Network Time";

        String reasonPrompt;
        if (clockingType.equalsIgnoreCase(Constants.GUID_COST_CODE_MEAL_BREAK) || isEndingMealBreak) {
            reasonPrompt = (isClockIn)?
                    DNBridgeHolder.getBridge().localize("Start"): DNBridgeHolder.getBridge().localize("End");
        } else {
            reasonPrompt = (isClockIn)?
                    DNBridgeHolder.getBridge().localize("Clocking in"): DNBridgeHolder.getBridge().localize("Clocking out");
        }
        // Lower-cased for insertion mid-sentence at {0}, e.g. "Start" becomes "start".
        reasonPrompt = reasonPrompt.toLowerCase();

        String message = (networkTimeAvailable)?
                DNBridgeHolder.getBridge().localize("Your organization expects your device time and network time match. You are {0} and your device time does not match network time.", reasonPrompt):
                DNBridgeHolder.getBridge().localize("Your organization expects network time to be active on your device. You are {0} and network time is not available.", reasonPrompt);

        String analyticsPropertyValue = (isClockIn)?
                AnalyticsHelper.ANALYTICS_PROPERTY_NETWORK_TIME_CLOCK_IN:
                AnalyticsHelper.ANALYTICS_PROPERTY_NETWORK_TIME_CLOCK_OUT;
        String analyticsFeatureValue = _storyboardContext.getString("analyticsFeature");
        String analyticsScreenValue;

        // If clocking in and clock in comment is not enabled, or not clocking in and clock out comment is not enabled, hide comments.
        TextView label = (TextView) view.findViewById(R.id.TextViewCommentsLabel);
        EditText comment = (EditText) view.findViewById(R.id.EditTextCommentsValue);
        // Hidden exactly when onButtonDoneClick would not demand a comment. This keeps the visible
        // field and the validation in step.
        if ((isClockIn && ! SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockInComment, getContext())) ||
                (! isClockIn && ! SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockOutComment, getContext()))) {
            comment.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            analyticsScreenValue = (_storyboardContext.getBoolean("networkTimeAvailable", false))
                    ? AnalyticsHelper.ANALYTICS_VALUE_NETWORK_TIME_DIFFERENT_WARNING_NO_COMMENT
                    : AnalyticsHelper.ANALYTICS_VALUE_NETWORK_TIME_UNKNOWN_WARNING_NO_COMMENT;
        } else {
            // Restores a comment kept across rotation, since the retained fragment recreates its
            // view but keeps _comment.
            comment.setText(_comment);
            comment.addTextChangedListener(new DefaultTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // An emptied field stores null, so clearing the text counts as having no
                    // comment.
                    _comment = Misc.nullIfEmpty(editable.toString());
                }
            });

            // The screen value records mismatch versus unknown time, and whether a comment was
            // asked for.
            analyticsScreenValue = (_storyboardContext.getBoolean("networkTimeAvailable", false))
                    ? AnalyticsHelper.ANALYTICS_VALUE_NETWORK_TIME_DIFFERENT_WARNING_WITH_COMMENT
                    : AnalyticsHelper.ANALYTICS_VALUE_NETWORK_TIME_UNKNOWN_WARNING_WITH_COMMENT;
        }

        AnalyticsHelper.track(getContext(), analyticsFeatureValue, analyticsPropertyValue, analyticsScreenValue);

        TextView largeLabel = (TextView) view.findViewById(R.id.largeLabel);
        TextView mediumLabel = (TextView) view.findViewById(R.id.mediumLabel);
        TextView messageLabel = (TextView) view.findViewById(R.id.messageLabel);

        largeLabel.setText(DNBridgeHolder.getBridge().localize("Warning"));
        mediumLabel.setText(DNBridgeHolder.getBridge().localize(reason));
        messageLabel.setText(message);

        // Always marked required, because the label is only visible when a comment is required.
        label.setText("*" + DNBridgeHolder.getBridge().localize("Please explain ({0})", "required"));

        Button doneButton = (Button) view.findViewById(R.id.ButtonDone);
        doneButton.setText(DNBridgeHolder.getBridge().localize("Next"));
        doneButton.setOnClickListener(v -> onButtonDoneClick());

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
