/*
 * Warns that a meal break has not reached its scheduled end and lets the user either stop or carry
 * on with a storyboard page flow. onCreate takes the storyboard context bundle and page guid from
 * the host activity's intent. onCreateView shows the scheduled end time from that bundle plus an
 * extra message from the current employee's meal policy. The OK button moves the flow to its next
 * page through StoryboardContext, and when a later page returns RESULT_OK, onActivityResult passes
 * its data on and finishes, so a completed flow closes this screen too.
 */
package com.taldavel.mobile.pocketclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.MealPolicy;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.dotnet.INativeBridge;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobilelib.R;

public class PocketClockMealBreakWarningFragment extends Fragment {
    // Extras received via the Activity
    private Bundle _storyboardContext;
    /**
     * Identifies this page in the storyboard and is passed back to showNextPageOrClose together
     * with the context bundle.
     */
    private String _pageGuid;

    // ===== Event handlers ========================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // If the following page finished successfully, we want to pass the result along.
        if (resultCode == Activity.RESULT_OK)
        {
            // Any other result, such as a cancel on the next page, leaves this warning open so the
            // user can choose again.
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Resize the layout when the keyboard is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final Intent intent = getActivity().getIntent();
        _storyboardContext = intent.getBundleExtra("storyboardContext");
        _pageGuid = intent.getStringExtra("pageGuid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        final INativeBridge bridge = DNBridgeHolder.getBridge();

        getActivity().setTitle(bridge.localize("Meal break warning"));
        final View view = inflater.inflate(R.layout.pocketclock_mealbreak_warning, container, false);

        final TextView mealBreakWarningLabel = view.findViewById(R.id.mealBreakWarningLabel);
        final TextView mealBreakWarningMessageLabel = view.findViewById(R.id.mealBreakWarningMessageLabel);
        final TextView mealBreakAdditionalWarningMessageLabel = view.findViewById(R.id.mealBreakAdditionalWarningMessageLabel);
        final Button mealBreakWarningCancelButton = view.findViewById(R.id.mealBreakWarningCancelButton);
        final Button mealBreakWarningOkButton = view.findViewById(R.id.mealBreakWarningOkButton);
        // A missing key gives an empty time. For example, 12:30 yields the localized prefix
        // followed by " 12:30.", and a missing key leaves the sentence ending in " ."
        final String mealBreakScheduledEndTime = _storyboardContext.containsKey("mealBreakScheduledEndTime")
                ? _storyboardContext.getString("mealBreakScheduledEndTime")
                : "";
        final MealPolicy mealPolicy = this.getMealPolicy();
        // When the employee has no meal policy, the additional message is empty.
        final String mealBreakAdditionalWarningMessage = (mealPolicy != null)
                ? mealPolicy.getClockInEarlyMessage()
                : "";

        mealBreakWarningLabel.setText(bridge.localize("Warning"));
        // Primary warning message.
        mealBreakWarningMessageLabel.setText(String.format("%s %s.", bridge.localize("Your meal break is not yet complete. The scheduled end time is"), mealBreakScheduledEndTime));
        // Optional additional warning message.
        mealBreakAdditionalWarningMessageLabel.setText(mealBreakAdditionalWarningMessage);
        mealBreakWarningCancelButton.setText(bridge.localize("Cancel"));
        mealBreakWarningOkButton.setText(bridge.localize("Ok"));

        // Add events.
        mealBreakWarningCancelButton.setOnClickListener(v -> onCancelButtonTap());
        mealBreakWarningOkButton.setOnClickListener(v -> onOkButtonTap());

        return view;
    }

    // ===== Private Methods =======================================================================

    private MealPolicy getMealPolicy() {
        final Context context = this.getContext();
        final DataContext dataContext = new DataContext(context);
        // The DataContext is closed in finally, so it is released even when the lookup throws.
        try {
            dataContext.open();

            // The policy belongs to the employee stored in app settings, not to any employee
            // carried in the storyboard context.
            final String employeeGuid = AppSettings.getEmployeeGuid(context);

            return Employee.getMealPolicy(dataContext, employeeGuid);
        } finally {
            dataContext.close();
        }
    }

    // Cancel button

    private void onCancelButtonTap() {
        // Close the activity without continuing.
        this.getActivity().finish();
    }

    // Ok button

    private void onOkButtonTap() {
        final Context context = this.getContext();

        // Records that the warning was overridden before the flow moves on.
        AnalyticsHelper.custom(context, AnalyticsHelper.ANALYTICS_FEATURE_TIME_CLOCK,
                AnalyticsHelper.ANALYTICS_PROPERTY_MEALBREAK_END_BREAK_BUTTON,
                AnalyticsHelper.ANALYTICS_VALUE_MEALBREAK_IGNORED_WARNING);

        // Passes this fragment and the "next" action along with the storyboard context and page
        // guid.
        StoryboardContext.showNextPageOrClose(_storyboardContext, context, this, _pageGuid, "next");
    }
}
