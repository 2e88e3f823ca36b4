package com.taldavel.mobile.synchronization;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.io.File;
import java.util.Dictionary;
import java.util.Locale;
import java.util.Random;

/**
 * Progress dialog that builds a support report and posts it to the cloud messaging service. Type
 * 'A' sends the activity xml, 'L' the app log and 'S' the system log. It dismisses itself and
 * reports the outcome with a toast.
 */
public class LogSenderDialogFragment extends DialogFragment {
    private Handler _handler;
    private boolean _isInitialized;

    public static LogSenderDialogFragment createInstance(char type) {
        LogSenderDialogFragment fragment = new LogSenderDialogFragment();

        Bundle b = new Bundle();
        b.putChar("type", type);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        _handler = new Handler();

        // The instance is retained, so onCreateDialog runs again after a configuration change.
        // The report is built and sent only once.
        if (!_isInitialized) {
            _isInitialized = true;

            setRetainInstance(true);

            final char type = getArguments().getChar("type");
            final Activity activity = getActivity();
            final Context appContext = activity.getApplicationContext();

            new Thread() {
                @Override
                public void run() {
                    // The case number goes into the report header and the toast, so support can
                    // match the two.
                    int caseNumber = 1000 + new Random().nextInt(9000);
                    int errorCode;

                    try {
                        StringBuffer report;
                        if (type == 'A') {
                            report = Misc.getActivityXmlPostData(activity, false, caseNumber);
                        } else {
                            report = Misc.getLogPostData(appContext, type, false, caseNumber);
                        }

                        Dictionary<String, Object> response = HttpRequest.soapSync(appContext,
                                AppSettings.getCloudServiceMessagingUrl(appContext), report, "Send");

                        errorCode = (Integer) response.get("errorCode");

                        // Only the transfer result matters; the response file is not needed.
                        String filePath = (String) response.get("filePath");
                        if (filePath != null) {
                            new File(filePath).delete();
                        }
                    } catch (Exception e) {
                        LogFile.e(e);
                        errorCode = 105;
                    }

                    sendCompleted(appContext, errorCode, caseNumber);
                }
            }.start();
        }

        ProgressDialog dialog = new ProgressDialog(getActivity());

        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        setCancelable(false);
        dialog.setTitle("Sending to Support");
        dialog.setMessage("Please wait");
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // A retained fragment outlives its dialog's view. Clearing the listener stops the
        // torn-down dialog's dismissal from dismissing the fragment itself.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);

        super.onDestroyView();
    }

    /**
     * Called on the worker thread; the toast and the dismissal run on the main thread.
     */
    private void sendCompleted(final Context appContext, final int errorCode, final int caseNumber) {
        _handler.post(() -> {
            String message;
            if (errorCode == 0) {
                LogFile.i("LOGS:Sent:" + caseNumber);
                message = String.format(Locale.US, "Sent to support. Case number %d", caseNumber);
            } else {
                LogFile.e("LOGS:SendFail:" + errorCode);
                message = Misc.generateErrorMessage(errorCode);
            }

            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();

            // The screen may have been left while sending; then there is nothing to dismiss from.
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        });
    }
}
