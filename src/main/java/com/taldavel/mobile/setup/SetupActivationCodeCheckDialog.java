/*
 * Runs the device activation request behind a non-cancelable spinner dialog and hands the outcome
 * back to the fragment that launched it. The caller stores the JSON body and URL with setup, then
 * shows the dialog. onCreateDialog starts one asynchronous POST, and HttpRequest calls back into
 * httpRequestCompleted with the status and the path of the saved response. That callback turns the
 * response into an error code plus the token and company fields. It then posts to the handler to
 * dismiss the dialog and call the target fragment's onActivityResult.
 */
package com.taldavel.mobile.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.taldavel.mobile.synchronization.HttpRequest;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.Dictionary;
import java.util.Hashtable;

public class SetupActivationCodeCheckDialog extends DialogFragment implements HttpRequest.HttpRequestDelegate{

    /**
     * Created in onCreateDialog on the thread that builds the dialog; httpRequestCompleted posts
     * its UI work through it.
     */
    private Handler _handler;
    /**
     * Set once the request has been started. Because the instance is retained, it stops
     * onCreateDialog from posting a second request when the dialog is rebuilt after a
     * configuration change.
     */
    private boolean _isInitialized;
    private HttpRequest _httpRequest;

    /**
     * Maps a status code and response body to a table of strings. A status of 0 counts as success:
     * the body must be a JSON object with authToken, companyName and companyCode, and no errorCode
     * entry is added. Any other status yields only an errorCode entry. A 404 becomes 109 without
     * the body being read; otherwise an errorMessage containing "expired" gives 110, and any other
     * message, or none, gives 104. For example, status 400 with {"errorMessage":"Code expired"}
     * returns {errorCode=110}. Parse errors are not caught here.
     */
    static public Dictionary<String, String> parseActivationCodeResponse(int errorCode, String responseBody) {
        JsonObject jsonObject;
        Dictionary<String, String> result = new Hashtable<>();

        if( errorCode == 0 ) {
            //Parse result.
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(responseBody);
            jsonObject = jsonElement.getAsJsonObject();
            String authToken = jsonObject.get("authToken").getAsString();
            String companyName = jsonObject.get("companyName").getAsString();
            String companyCode = jsonObject.get("companyCode").getAsString();
            result.put("authToken", authToken);
            result.put("companyName", companyName);
            result.put("companyCode", companyCode);
        }

        else {
            //Error
            LogFile.e(responseBody);
            if( errorCode == 404 ) {
                errorCode = 109;
            }
            else {
                //check errorMessage for discrete error states.
                //Otherwise Generic Activation Attempt Failed.
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = parser.parse(responseBody);
                jsonObject = jsonElement.getAsJsonObject();
                if( jsonObject.has("errorMessage") ) {
                    String errorMessage = jsonObject.get("errorMessage").getAsString();
                    LogFile.e(errorMessage);

                    if( errorMessage.contains("expired") ) {
                        errorCode = 110;
                    }
                    else {
                        errorCode = 104;
                    }
                }
                else {
                    errorCode = 104;
                }
            }
        }

        if(errorCode != 0) {
            result.put("errorCode", String.valueOf(errorCode));
        }

        return result;
    }

    public SetupActivationCodeCheckDialog() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String json, url;

        //Initialize handler
        _handler = new Handler();

        if( ! _isInitialized ) {
            //Parse args
            _isInitialized = true;
            //Attempt to retain instance so that when device orientation changes, we can continue to monitor
            //the _httpRequest instance that may already be active
            setRetainInstance(true);

            //Get args
            json = args.getString("json");
            url = args.getString("url");

            //Prevent the screen from turning off.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //Initiate upload.
            _httpRequest = new HttpRequest();
            // The delegate receives the response as a file path rather than as a string.
            _httpRequest.postAsync(getActivity().getApplicationContext(), url, this, new StringBuffer(json), HttpRequest.ContentTypeJson);
        }

        //Set up dialog
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelability is set on the DialogFragment itself, so the back button cannot dismiss the
        // dialog while the request is in flight.
        setCancelable(false);
        progressDialog.setTitle("Setting Up");
        progressDialog.setMessage("Please wait");
        progressDialog.setCanceledOnTouchOutside(false);

        return progressDialog;
    }

    @Override
    public void onDestroyView() {
        // A retained DialogFragment would otherwise be dismissed when its dialog is torn down with
        // the view during a configuration change. Clearing the listener keeps the fragment, and
        // its pending request, alive.
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    /**
     * Must be called before show, because onCreateDialog reads both keys from these arguments to
     * build the request.
     */
    public void setup(String json, String url) {
        //Parse args
        Bundle args = new Bundle();
        args.putString("json", json);
        args.putString("url", url);

        //Set args
        setArguments(args);
    }

    // region HttpRequestDelegate Members

    public void httpRequestCompleted(int httpStatusCode, String uploadResponseFilePath) {

        _httpRequest = null;

        //Define the error code and the new authToken, companyName, and companyCode variables.
        int errorCode = httpStatusCode;
        String authToken = null;
        String companyName = null;
        String companyCode = null;

        // If reading or parsing throws, errorCode stays the raw HTTP status, or 103 (response not
        // parsed) in place of a success, the tokens stay null and the response file is not deleted.
        try {
            Dictionary<String, String> info;

            //Create a JSON string out of the given file path.
            String fileContent = Misc.readFileContents(uploadResponseFilePath).toString();
            // The raw status is passed in, and the returned table then overrides errorCode; for
            // example, 404 becomes 109.
            info = parseActivationCodeResponse(httpStatusCode, fileContent);

            if(info.get("errorCode") != null) {
                errorCode = Integer.parseInt(info.get("errorCode"));
            }

            // The fields are copied only when all three are present, which happens only for a
            // status of 0.
            if( info.get("authToken") != null && info.get("companyName") != null && info.get("companyCode") != null) {
                authToken = info.get("authToken");
                companyName = info.get("companyName");
                companyCode = info.get("companyCode");
            }
            new File(uploadResponseFilePath).delete();
        }

        catch(Exception e) {
            LogFile.e(e);
            if (errorCode == 0)
                errorCode = 103;
        }

        final int finalErrorCode = errorCode;
        final String finalAuthToken = authToken;
        final String finalCompanyName = companyName;
        final String finalCompanyCode = companyCode;

        // Dismissal and the result callback are posted through _handler so they run on the thread
        // that created the dialog, whichever thread delivers the HTTP callback.
        _handler.post(() -> {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dismiss();

            //Return the result to the target fragment.
            Intent intent = new Intent();
            intent.putExtra("errorCode", finalErrorCode);
            intent.putExtra("authToken", finalAuthToken);
            intent.putExtra("companyName", finalCompanyName);
            intent.putExtra("companyCode", finalCompanyCode);
            // The result code is always RESULT_OK: success or failure travels in the errorCode
            // extra (0 on success), and the three fields are null on failure. The request code is
            // the one the caller passed to setTargetFragment (24 in SetupActivationCodeFragment).
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        });
    }

    // endregion HttpRequestDelegate Members

}
