/*
 * Checks an email and password against the cloud service on a background thread while a spinner
 * that cannot be cancelled is shown, then reports the outcome on the main thread. The worker sends
 * an auth-check SOAP request and parses the response into a DataContext. If a company identifier
 * is already stored, it also fetches the account's identifier and requires the two to match. On
 * success the credentials are saved and the target fragment gets RESULT_OK; on failure a message
 * is shown and the target is not called. setup must run before show, and the retained instance
 * plus _isInitialized keep one worker alive across configuration changes.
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

import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.HttpRequest;
import com.taldavel.mobile.synchronization.HttpUtil;
import com.taldavel.mobile.synchronization.RequestWriter;
import com.taldavel.mobile.synchronization.ResponseHandler;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Misc;

import java.io.File;
import java.util.Dictionary;

public class ReactivateCloudServiceDialogFragment extends DialogFragment
{
    /**
     * Read once from the arguments and used by the worker; written to settings only after every
     * check passes.
     */
    private String _email;
    private String _password;

    private Handler _handler;
    private Thread _thread;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Recreated on each call, including after rotation. The worker reads the field when it
        // posts, so it uses whichever handler exists at that moment, which is bound to the main
        // thread.
        _handler = new Handler();

        // onCreateDialog runs again each time the retained fragment rebuilds its dialog; this flag
        // keeps the request from being sent a second time.
        if (!_isInitialized)
        {
            _isInitialized = true;
            setRetainInstance(true);

            Bundle args = getArguments();

            _email = args.getString("email");
            _password = args.getString("password");

            // Stops the device sleeping during the network calls; the posted result clears the
            // flag again.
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

                    StringBuffer xml = RequestWriter.getAuthCheckXml(_email, _password, null);
                    String url = AppSettings.getCloudServiceUrl(context);
                    // The returned dictionary holds "errorCode", which is 0 when the transport
                    // succeeded, and "filePath", the saved response body.
                    Dictionary parms = HttpRequest.soapSync(context, url, xml, "SyncXml");
                    int errorCode = (Integer)parms.get("errorCode");
                    String filePath = (String)parms.get("filePath");

                    if (errorCode == 0)
                    {
                        DataContext dataContext = new DataContext(context);
                        dataContext.open();

                        ResponseHandler handler = new ResponseHandler();
                        // The response is parsed into the open data context. The file is deleted
                        // and the context closed before the parsed code is examined.
                        handler.parse(filePath, dataContext, context, true);
                        handler.getErrorCode();
                        (new File(filePath)).delete();

                        dataContext.close();

                        // A parsed code of 0 or 216 counts as success; any other code becomes a
                        // message. For example, a code of 5 gives success false and the text from
                        // generateErrorMessage(5, 0).
                        if (handler.getErrorCode() == 0 || handler.getErrorCode() == 216)
                        {
                            success = true;
                        }
                        else
                        {
                            message = Misc.generateErrorMessage(handler.getErrorCode(), 0);
                        }
                    }
                    else
                    {
                        message = Misc.generateErrorMessage(errorCode, 0);
                    }

                    // check etadmin for this company, if it exists on client then check to make sure it is the same company
                    if (success)
                    {
                        String existingCompanyGuid = AppSettings.getCloudServiceCompanyGuid(context);

                        // A null stored identifier means no company is bound yet, so the
                        // credentials are accepted without a comparison.
                        if (existingCompanyGuid != null)
                        {
                            String companyGuid = HttpUtil.retrieveCompanyGuid(context, _email, _password, null);

                            if (companyGuid == null)
                            {
                                success = false;
                                message = "Unable to retrieve company information, changes were not saved";
                            }

                            // only need to check if etadmin company guid matches if we are still valid
                            if (success)
                            {
                                // companyGuid is non-null at this point. Case is ignored, so "ABC"
                                // and "abc" are treated as the same company.
                                if (!existingCompanyGuid.equalsIgnoreCase(companyGuid))
                                {
                                    success = false;
                                    message = "This email address and password is for a different company. You must delete the app and reinstall it to make this change.";
                                }
                            }
                        }
                    }

                    final boolean fSuccess = success;
                    final String fMessage = message;

                    _handler.post(() ->
                        {
                            // check if we get an answer after the fragment is gone
                            if (!isAdded())
                                return;

                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            // Allowing state loss lets the dismiss go through even when the result
                            // arrives after the activity has saved its state.
                            dismissAllowingStateLoss();

                            if (fSuccess)
                            {
                                // This is the only place the entered credentials are persisted.
                                AppSettings.setCloudServiceEmail(context, _email);
                                AppSettings.setCloudServicePassword(context, _password);

                                AnalyticsHelper.custom(context, AnalyticsHelper.ANALYTICS_FEATURE_REACTIVATE, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN, AnalyticsHelper.ANALYTICS_VALUE_TIMESUMMIT);

                                // The target receives the request code it registered, which tells
                                // it the check passed.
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

        // A fresh dialog is built on every call, even while the worker is running, so the spinner
        // reappears after rotation. Making the fragment non-cancelable blocks the back key, and
        // the touch setting blocks taps outside the dialog.
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCancelable(false);
        dialog.setTitle("Checking Account");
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
            // With the listener cleared, the dialog's dismissal during view teardown does not
            // dismiss the retained fragment.
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    private boolean _isInitialized;

    /**
     * Stores the values in the arguments bundle so that onCreateDialog can read them. It must be
     * called before show.
     */
    public void setup(String email, String password)
    {
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("password", password);
        setArguments(args);
    }
}
