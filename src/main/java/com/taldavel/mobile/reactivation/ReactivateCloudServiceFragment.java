/*
 * Screen where the user enters an email and password to reactivate the cloud service. Text
 * watchers copy the fields into _email and _password as the user types. The button checks
 * connectivity and required values, then shows ReactivateCloudServiceDialogFragment with this
 * fragment as its target. That dialog calls onActivityResult only on success, and the result
 * closes the hosting activity.
 */
package com.taldavel.mobile.reactivation;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

public class ReactivateCloudServiceFragment extends Fragment implements HostedActivityHooks
{
    /**
     * Updated on every edit by the watchers. Both stay null until the user types, and the click
     * handler treats null as missing.
     */
    private String _email;
    private String _password;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the copied email and password, and this target object,
        // across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        getActivity().setTitle("Cloud Service");

        View view = inflater.inflate(R.layout.reactivate_cloud_service, container, false);

        ((Button)view.findViewById(R.id.ButtonReverify)).setOnClickListener(v -> onButtonSaveClick());

        ((EditText)view.findViewById(R.id.EditTextEmailValue)).addTextChangedListener(new DefaultTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                _email = s.toString();
            }
        });

        ((EditText)view.findViewById(R.id.EditTextPasswordValue)).addTextChangedListener(new DefaultTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                _password = s.toString();
            }
        });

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
        // Connectivity is checked first, so an offline user sees only the connection message.
        if (!Misc.haveInternet(getContext()))
        {
            String message = "TaldaVel Mobile requires an internet connection. Establish a connection and try again.";
            SimpleDialogFragment.newInstance(message).show(getFragmentManager(), null);
            return;
        }

        // Null and empty values are both rejected. Whitespace is not trimmed, so a single space
        // passes this check.
        if (_email == null || _email.length() == 0 || _password == null || _password.length() == 0)
        {
            String message = "Email address and password are required";
            SimpleDialogFragment.newInstance(message).show(getFragmentManager(), null);
            return;
        }

        ReactivateCloudServiceDialogFragment newFragment = new ReactivateCloudServiceDialogFragment();
        newFragment.setup(_email, _password);
        // The request code 24 must match the check in onActivityResult; the dialog hands it back
        // when verification succeeds.
        newFragment.setTargetFragment(this, 24);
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
