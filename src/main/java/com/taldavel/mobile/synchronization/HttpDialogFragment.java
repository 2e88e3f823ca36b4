/*
 * Shows a spinner that cannot be cancelled while a SOAP "SyncXml" request runs in the background,
 * then stores the response and reports a result code to the target fragment. setup must put the
 * xml and url into the arguments before the dialog is created. onCreateDialog starts the request
 * only on its first call and keeps the instance retained, so a rebuilt dialog stays tied to the
 * same request. The worker thread parses a successful response into a DataContext and deletes the
 * file, then posts the final code to the main thread for dismissal and onActivityResult.
 */
package com.taldavel.mobile.synchronization;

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

import java.io.File;

public class HttpDialogFragment extends DialogFragment implements HttpRequest.HttpRequestDelegate {
    private boolean _isInitialized;
    private HttpRequest _httpRequest;
    private Handler _handler;
    // Taken on the main thread, since the worker thread may finish while no activity is attached.
    private Context _appContext;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Re-created each time the dialog is rebuilt, on the main thread, so the completion
        // callback posts through the current main-looper handler.
        _handler = new Handler();

        // The retained instance keeps this flag across configuration changes, so the request
        // starts once while the dialog may be rebuilt many times.
        if (!_isInitialized) {
            _isInitialized = true;

            setRetainInstance(true);

            Bundle b = getArguments();

            StringBuffer xml = new StringBuffer(b.getString("xml"));
            String url = b.getString("url");

            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            _appContext = getActivity().getApplicationContext();

            _httpRequest = new HttpRequest();
            _httpRequest.soapAsync(
                _appContext,
                url,
                this,
                xml,
                "SyncXml");
        }

        ProgressDialog dialog = new ProgressDialog(getActivity());

        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Back presses cannot close the dialog; it goes away only when the request completes.
        setCancelable(false);
        dialog.setTitle("Checking Account");
        dialog.setMessage("Please wait");
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Keeps the framework from dismissing the retained fragment when it tears down the old
        // dialog during a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);

        super.onDestroyView();
    }

    public void setup(String xml, String url) {
        Bundle b = new Bundle();

        b.putString("xml", xml);
        b.putString("url", url);

        setArguments(b);
    }

    /********************* HttpRequestDelegate *********************/

    @Override
    public void httpRequestCompleted(int errorCode, String filePath) {
        _httpRequest = null;

        // Zero means status 200 with a non-empty body; the parser's error code then replaces it,
        // and the file is deleted only on this path.
        if (errorCode == 0) {
            DataContext dataContext = new DataContext(_appContext);
            dataContext.open();

            ResponseHandler responseHandler = new ResponseHandler();

            responseHandler.parse(filePath, dataContext, _appContext, true);
            errorCode = responseHandler.getErrorCode();

            new File(filePath).delete();

            dataContext.close();
        }

        final int resultCode = errorCode;

        // Fragment and window calls must run on the main thread, while this method runs on the
        // request's worker thread.
        _handler.post(() -> {
            // check if we get an answer after the fragment is gone
            if (!isAdded())
                return;

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The result may arrive after the activity has saved its state.
            dismissAllowingStateLoss();

            Intent intent = new Intent();

            intent.putExtra("resultCode", resultCode);
            // The outcome travels in the resultCode extra, and RESULT_OK is sent in every case;
            // the caller must have set a target fragment.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        });
    }

}
