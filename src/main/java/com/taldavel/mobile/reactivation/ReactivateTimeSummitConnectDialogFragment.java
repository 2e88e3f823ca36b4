/*
 * Activates the device with a company setup code. It posts a JSON body to a URL on a background
 * thread behind a spinner that cannot be cancelled, then reports the outcome on the main thread.
 * The worker reads the saved response and passes it to
 * SetupActivationCodeCheckDialog.parseActivationCodeResponse, which yields an error code and an
 * auth token. If a company identifier is already stored, the worker fetches the identifier for the
 * new token and requires the two to match. On success the token is saved and the target fragment
 * gets RESULT_OK; otherwise a message is shown. setup must run before show.
 */
package com.taldavel.mobile.reactivation;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.setup.SetupActivationCodeCheckDialog;
import com.taldavel.mobile.synchronization.HttpRequest;
import com.taldavel.mobile.synchronization.HttpUtil;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.io.File;
import java.util.Dictionary;

public class ReactivateTimeSummitConnectDialogFragment extends DialogFragment
{
    private Handler _handler;
    private Thread _thread;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Recreated on each call, bound to the main thread. The worker reads the field when it
        // posts.
        _handler = new Handler();

        // The retained fragment rebuilds its dialog after rotation; the flag makes sure only the
        // first build starts the request.
        if (!_isInitialized)
        {
            _isInitialized = true;
            setRetainInstance(true);

            Bundle args = getArguments();

            _json = args.getString("json");
            _url = args.getString("url");

            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

//region Thread

            final Context context = getActivity().getApplicationContext();

            _thread = new Thread()
            {
                @Override
                public void run()
                {
                    boolean success = false;
                    String message = null;
                    String authToken = null;

                    // Returns the transport error code and the path of the file that holds the
                    // response body.
                    Dictionary parms = HttpRequest.postSync(context, _url, new StringBuffer(_json), HttpRequest.ContentTypeJson);
                    int errorCode = (Integer)parms.get("errorCode");
                    String filePath = (String)parms.get("filePath");

                    // If reading or parsing throws, the exception is logged, a transport success
                    // becomes 103 (response not parsed), authToken stays null and the response file
                    // is not deleted.
                    try
                    {
                        String data = Misc.readFileContents(filePath).toString();
                        // The transport code is passed along with the body, so the parser sees
                        // both.
                        Dictionary response = SetupActivationCodeCheckDialog.parseActivationCodeResponse(errorCode, data);

                        // A code found in the body replaces the transport code, so a transport
                        // result of 0 can still end in failure, for example 0 becoming 7.
                        if (response.get("errorCode") != null)
                        {
                            errorCode = Integer.parseInt((String)response.get("errorCode"));
                        }

                        // The token is taken only when present, so it can still be null when the
                        // final code is 0.
                        if (response.get("authToken") != null)
                        {
                            authToken = (String)response.get("authToken");
                        }

                        (new File(filePath)).delete();
                    }
                    catch (Exception e)
                    {
                        LogFile.e(e);
                        if (errorCode == 0)
                            errorCode = 103;
                    }

                    if (errorCode == 0)
                    {
                        success = true;
                    }
                    else
                    {
                        // Unlike the email check, this uses the one-argument message overload.
                        message = Misc.generateErrorMessage(errorCode);
                    }

                    if (success)
                    {
                        String existingCompanyGuid = AppSettings.getCloudServiceCompanyGuid(context);

                        // With no stored identifier, any valid code is accepted without a company
                        // comparison.
                        if (existingCompanyGuid != null)
                        {
                            // The identifier is fetched with the new auth token in place of an
                            // email and password.
                            String companyGuid = HttpUtil.retrieveCompanyGuid(context, null, null, authToken);

                            if (companyGuid == null)
                            {
                                success = false;
                                message = "Unable to retrieve company information, changes were not saved";
                            }

                            // only need to check if etadmin company guid matches if we are still valid
                            if (success)
                            {
                                // Case is ignored, and companyGuid is known to be non-null here.
                                if (!existingCompanyGuid.equalsIgnoreCase(companyGuid))
                                {
                                    success = false;
                                    message = "This Company Setup Code is for a different company. You must delete the app and reinstall it to make this change.";
                                }
                            }
                        }
                    }

                    final boolean fSuccess = success;
                    final String fMessage = message;
                    final String fAuthToken = authToken;

                    _handler.post(() ->
                        {
                            // check if we get an answer after the fragment is gone
                            if (!isAdded())
                                return;

                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            // Allowing state loss lets the dismiss work even if the result arrives
                            // after the activity saved its state.
                            dismissAllowingStateLoss();

                            if (fSuccess)
                            {
                                // Only the auth token is persisted, and only after every check has
                                // passed.
                                AppSettings.setCloudServiceAuthToken(context, fAuthToken);

                                AnalyticsHelper.custom(context, AnalyticsHelper.ANALYTICS_FEATURE_REACTIVATE, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN, AnalyticsHelper.ANALYTICS_VALUE_CONNECT);

                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
                            }
                            else
                            {
                                Misc.showMessage(getActivity(), fMessage);
                            }
                        });
                }
            };

            _thread.start();

//endregion
        }

        // A new dialog is built on each call, so the spinner returns after rotation. It cannot be
        // cancelled by the back key or by touching outside it.
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCancelable(false);
        dialog.setTitle("Setting Up");
        dialog.setMessage("Please wait");
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDestroyView()
    {
        // NOTE: This is a hack to keep dialog in display when tilting screen or leaving and returning to activity
        if (getDialog() != null && getRetainInstance())
        {
            // Clearing the listener keeps the teardown dismissal from removing the retained
            // fragment.
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    /**
     * Set once by onCreateDialog and kept because the instance is retained.
     */
    private boolean _isInitialized;
    private String _json;
    private String _url;

    /**
     * Puts the JSON body and the URL into the arguments so that onCreateDialog can read them. It
     * must be called before show.
     */
    public void setup(String json, String url)
    {
        Bundle args = new Bundle();
        args.putString("json", json);
        args.putString("url", url);
        setArguments(args);
    }
}
