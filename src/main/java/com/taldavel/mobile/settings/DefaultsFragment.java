/*
 * Lets the user turn on or off, and pick, a stored default jobsite (entityKind 2) or cost code
 * (entityKind 3). onCreate reads the kind from the activity's intent and copies that kind's stored
 * default from AppSettings into the three default fields. onCreateView binds a switch and a choose
 * button to those fields. Choosing opens a storyboard page, and its result is read by
 * onResultStoryboard when it returns under request code 19. Both a successful pick and switching
 * off write straight back to AppSettings, so the fields and the stored settings stay in step.
 */
package com.taldavel.mobile.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobilelib.R;

public class DefaultsFragment extends Fragment
{
    /**
     * mDefaultActive is 1 when a default is stored and 0 otherwise; mEntityKind is 2 or 3, or 0
     * when the intent lacks the extra.
     */
    private int mDefaultActive, mEntityKind;
    private String mDefaultName, mDefaultGuid;

    /**
     * Builds a fresh storyboard bundle holding one page. Any kind other than 2, including 0, gets
     * the cost code page.
     */
    private void onButtonChooseClick()
    {
        Bundle storyboardContext = new Bundle();
        if (mEntityKind == 2) // Jobsite
        {
            StoryboardContext.addPage(storyboardContext, Constants.GUID_STORYBOARD_PAGE_JOBSITE);
        }
        else // Activity
        {
            StoryboardContext.addPage(storyboardContext, Constants.GUID_STORYBOARD_PAGE_COST_CODE);

            // If they have a global default Jobsite, then Curtain them to it
            if (AppSettings.getDefaultJobsiteActive(getContext()) == 1)
            {
                // Reads the jobsite default from AppSettings directly, not from this fragment's
                // fields, so it applies even while this screen edits cost codes.
                storyboardContext.putString("curtainJobsiteGuid", AppSettings.getDefaultJobsiteGuid(getContext()));
            }
        }
        StoryboardContext.showNextPageOrClose(storyboardContext, getContext(), this, null, "next");
    }

    /**
     * Only RESULT_OK changes anything; any other result code leaves the fields and settings
     * untouched. The branch is chosen by which guid key the returned bundle holds, not by
     * mEntityKind. The two checks are independent, so if both keys are present the activity branch
     * runs last and its values stay in the fields.
     */
    private void onResultStoryboard(int resultCode, Intent intent)
    {
        switch (resultCode)
        {
            case Activity.RESULT_OK:
            {
                Bundle storyboardContext = intent.getExtras().getBundle("storyboardContext");
                if (storyboardContext.getString("jobsiteGuid") != null) // Back from Jobsite (Okay)
                {
                    mDefaultActive = 1;
                    mDefaultGuid = storyboardContext.getString("jobsiteGuid");
                    mDefaultName = storyboardContext.getString("jobsiteName");

                    AppSettings.setDefaultJobsiteActive(getContext(), mDefaultActive);
                    AppSettings.setDefaultJobsiteGuid(getContext(), mDefaultGuid);
                    AppSettings.setDefaultJobsiteName(getContext(), mDefaultName);

                    // Relabels the button after persisting, so it shows the newly picked name
                    // instead of the prompt.
                    setAutomaticMessage(getView());
                    AnalyticsHelper.update(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_DEFAULT_LOCATION, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                }
                if (storyboardContext.getString("activityGuid") != null) // Back from Activity (Okay)
                {
                    mDefaultActive = 1;
                    mDefaultGuid = storyboardContext.getString("activityGuid");
                    mDefaultName = storyboardContext.getString("activityName");

                    AppSettings.setDefaultCostCodeActive(getContext(), mDefaultActive);
                    AppSettings.setDefaultCostCodeGuid(getContext(), mDefaultGuid);
                    AppSettings.setDefaultCostCodeName(getContext(), mDefaultName);

                    setAutomaticMessage(getView());
                    AnalyticsHelper.update(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_DEFAULT_COST_CODE, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                }
           } break;

        }
    }

    /**
     * Switching off hides the button and erases the default at once. Switching on only shows the
     * button and stores nothing, so mDefaultActive stays 0 and the prompt text stays until a pick
     * succeeds.
     */
    private void onSwitchChanged()
    {
        Button buttonDefault = (Button)getView().findViewById(R.id.ButtonDefault);
        SwitchCompat switchOnOff = (SwitchCompat)getView().findViewById(R.id.SwitchOnOff);
        if (switchOnOff.isChecked())
        {
            buttonDefault.setVisibility(View.VISIBLE);
        }
        else
        {
            buttonDefault.setVisibility(View.GONE);
            clearDefault();
        }
        setAutomaticMessage(getView());
    }

    /**
     * Takes the view as a parameter because onCreateView calls it before getView() returns the new
     * view. Kinds other than 2 and 3 leave the button text as inflated.
     */
    private void setAutomaticMessage(View v)
    {
        Button buttonDefault = (Button)v.findViewById(R.id.ButtonDefault);

        if (mEntityKind == 2) // Jobsite
        {
            if (mDefaultActive == 0)
            {
                buttonDefault.setText("Choose Default Location");
            }
            else
            {
                buttonDefault.setText(mDefaultName);
            }
        }
        else if (mEntityKind == 3) // Activity
        {
            if (mDefaultActive == 0)
            {
                buttonDefault.setText("Choose Default Cost Code");
            }
            else
            {
                buttonDefault.setText(mDefaultName);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        switch (requestCode)
        {
            // The storyboard result is routed here; every other request code goes to the base
            // class.
            case 19: // Storyboard
            {
                onResultStoryboard(resultCode, intent);
            } break;
            default:
            {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the fields across configuration changes, so the settings are
        // loaded once rather than on every recreation.
        setRetainInstance(true);
        int entityKind = getActivity().getIntent().getIntExtra("entityKind", 0);
        mEntityKind = entityKind;

        // For kind 0 none of the fields are loaded, so mDefaultActive stays 0 and the name and
        // guid stay null.
        if (entityKind == 2) // Jobsite
        {
            mDefaultActive = AppSettings.getDefaultJobsiteActive(getContext());
            mDefaultGuid = AppSettings.getDefaultJobsiteGuid(getContext());
            mDefaultName = AppSettings.getDefaultJobsiteName(getContext());
        }
        else if (entityKind == 3) // Activity
        {
            mDefaultActive = AppSettings.getDefaultCostCodeActive(getContext());
            mDefaultGuid = AppSettings.getDefaultCostCodeGuid(getContext());
            mDefaultName = AppSettings.getDefaultCostCodeName(getContext());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        getActivity().setTitle("Defaults");
        View view = inflater.inflate(R.layout.settings_defaults, container, false);

        // Reuses the jobsite wording for cost codes by replacing the word "location" in the two
        // inflated texts, e.g. "Use a default location" becomes "Use a default cost code".
        if (mEntityKind == 3) // Activity
        {
            TextView textOn = (TextView)view.findViewById(R.id.TextViewOn);
            String on = (String)textOn.getText();
            textOn.setText(on.replace("location", "cost code"));
            TextView textOff = (TextView)view.findViewById(R.id.TextViewOff);
            String off = (String)textOff.getText();
            textOff.setText(off.replace("location", "cost code"));
        }

        Button buttonDefault = (Button)view.findViewById(R.id.ButtonDefault);
        buttonDefault.setOnClickListener(v -> {
            onButtonChooseClick();
        });
        SwitchCompat switchOnOff = (SwitchCompat)view.findViewById(R.id.SwitchOnOff);
        // Sets the initial switch state before the listener below is attached, so this setChecked
        // cannot fire onSwitchChanged and clear the stored default.
        if (mDefaultActive == 1)
        {
            switchOnOff.setChecked(true);
            buttonDefault.setVisibility(View.VISIBLE);
        }
        else
        {
            switchOnOff.setChecked(false);
            buttonDefault.setVisibility(View.GONE);
        }
        switchOnOff.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged());

        setAutomaticMessage(view);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reports a screen view for the matching feature; kind 0 reports nothing.
        if (mEntityKind == 2) // Jobsite
        {
            AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_DEFAULT_LOCATION);
        }
        else if (mEntityKind == 3) // Activity
        {
            AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_DEFAULT_COST_CODE);
        }
    }

    /**
     * Resets the fields and the persisted settings together. Unlike setAutomaticMessage, any kind
     * other than 2 falls to the cost code branch.
     */
    private void clearDefault()
    {
        mDefaultActive = 0;
        mDefaultName = null;
        mDefaultGuid = null;
        if (mEntityKind == 2) // Jobsite
        {
            AppSettings.setDefaultJobsiteActive(getContext(), 0);
            AppSettings.setDefaultJobsiteGuid(getContext(), null);
            AppSettings.setDefaultJobsiteName(getContext(), null);
        }
        else
        {
            AppSettings.setDefaultCostCodeActive(getContext(), 0);
            AppSettings.setDefaultCostCodeGuid(getContext(), null);
            AppSettings.setDefaultCostCodeName(getContext(), null);
        }
     }
}
