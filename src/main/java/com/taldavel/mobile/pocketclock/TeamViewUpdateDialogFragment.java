package com.taldavel.mobile.pocketclock;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.taldavel.mobile.dotnet.DNBridgeHolder;

/**
 * Modal spinner shown while populateSync runs on a worker thread. Reports the outcome to the
 * target fragment as a "success" extra under the target request code.
 */
public class TeamViewUpdateDialogFragment extends DialogFragment
{
    private Handler _handler;
    private boolean _isInitialized;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // handler for updating UI
        _handler = new Handler();

        // The retained instance keeps _isInitialized, so a recreated dialog does not start a
        // second update.
        if (!_isInitialized)
        {
            _isInitialized = true;

            // retain across configuration changes and keep the screen on while updating
            this.setRetainInstance(true);
            // The screen stays on until the result arrives; the result callback clears the flag.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // kick off the team view data model population on a background thread
            new Thread()
            {
                @Override
                public void run()
                {
                    // kick off the task to populate the team view data model
                    TeamViewDataModel.getInstance().populateSync(getActivity().getApplicationContext(), (boolean success) ->
                    {
                        // report the result to the target fragment on the UI thread
                        _handler.post(() ->
                        {
                            // check if we get an answer after the fragment is gone
                            if (!isAdded())
                                return;

                            // clean up our mess
                            dismissAllowingStateLoss();
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            Intent intent = new Intent();
                            intent.putExtra("success", success);
                            getTargetFragment().onActivityResult(TeamViewUpdateDialogFragment.this.getTargetRequestCode(), Activity.RESULT_OK, intent);
                        });
                    });
                }
            }.start();
        }

        // create dialog
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Neither back nor outside touches close the dialog; it ends only through the dismissal in
        // the callback.
        setCancelable(false);
        dialog.setTitle(null);
        dialog.setMessage(DNBridgeHolder.getBridge().localize("Updating..."));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView()
    {
        // For a retained dialog, the dismiss listener is cleared so that destroying the view on a
        // configuration change does not dismiss the fragment.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }
}
