/*
 * Screen where the user enters a company setup code. On a button tap it checks connectivity and
 * checks that the code has 12 valid characters. It then builds the activation JSON and a URL that
 * ends in the URL-encoded code, and shows ReactivateTimeSummitConnectDialogFragment with this
 * fragment as target under request code 24. The dialog reports back only on success, and that
 * report closes the hosting activity.
 */
package com.taldavel.mobile.reactivation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.setup.ActivationCodeTextWatcher;
import com.taldavel.mobile.setup.SetupActivationCodeFragment;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;
import com.google.gson.JsonObject;

import java.net.URLEncoder;

public class ReactivateTimeSummitConnectFragment extends Fragment implements HostedActivityHooks
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes, so the dialog's target stays
        // valid.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Sets the activity title each time the view is built.
        getActivity().setTitle("Cloud Account");

        View view = inflater.inflate(R.layout.reactivate_time_summit_connect, container, false);

        ((Button)view.findViewById(R.id.ButtonReactivate)).setOnClickListener(v -> onButtonSaveClick());

        EditText EditTextActivationCodeValue = (EditText)view.findViewById(R.id.EditTextActivationCodeValue);
        // The same watcher instance receives the field it is attached to.
        EditTextActivationCodeValue.addTextChangedListener(new ActivationCodeTextWatcher(EditTextActivationCodeValue));

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_REACTIVATE);
    }

    private void onButtonSaveClick()
    {
        // Connectivity is checked before the code is read, so an offline user sees only the
        // connection message.
        if (!Misc.haveInternet(getContext()))
        {
            String message = "TaldaVel Mobile requires an internet connection. Establish a connection and try again.";
            SimpleDialogFragment.newInstance(message).show(getFragmentManager(), null);
            return;
        }

        View view = getView();
        EditText EditTextActivationCodeValue = (EditText)view.findViewById(R.id.EditTextActivationCodeValue);
        // The text is trimmed, and blank input becomes null.
        String activationCode = Misc.nullIfEmpty(EditTextActivationCodeValue.getText().toString().trim());

        // look for 12 base32 characters
        if (activationCode == null || SetupActivationCodeFragment.removeInvalidBase32Characters(activationCode).length() != 12)
        {
            Misc.showMessage(getActivity(), "Enter a Company Setup Code");
            return;
        }

        // The body includes the code and the nickname stored in settings.
        JsonObject json = SetupActivationCodeFragment.getJsonForActivation(getContext(), activationCode, AppSettings.getCloudServiceNickname(getContext()));

        String encodedActivationCode = null;

        try
        {
            // The code is percent-encoded because it becomes a path segment of the URL.
            encodedActivationCode = URLEncoder.encode(activationCode, "UTF-8");
        }
        catch (Exception e)
        {
            LogFile.e(e);
        }

        ReactivateTimeSummitConnectDialogFragment newFragment = new ReactivateTimeSummitConnectDialogFragment();

        // The URL is the V3 API base followed by "/devices/activate/" and the encoded code.
        String url = AppSettings.getV3ApiUrl(getContext()) + "/devices/activate/" + encodedActivationCode;
        // The request code 24 must match the value tested in onActivityResult.
        newFragment.setTargetFragment(this, 24);
        newFragment.setup(json.toString(), url);
        newFragment.show(getFragmentManager(), null);
    }

//
// Method used by HostedActivity to decide if back button is to be handled by the hosted fragment
//
    @Override
    public boolean onBackButton()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 24)
        {
            // the dialog reports back only on success, so close this screen
            getActivity().finish();
        }
    }
}
