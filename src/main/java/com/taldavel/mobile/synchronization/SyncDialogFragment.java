package com.taldavel.mobile.synchronization;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

/**
 * The modal progress dialog of a sync. It is the Synchronizer's status delegate and shows each
 * status change; shown while a sync is already running, it repaints from the active instance. No
 * caller dismisses it: it dismisses itself on the Synchronizer's COMPLETE broadcast.
 */
public class SyncDialogFragment extends DialogFragment implements Synchronizer.SynchronizerStatusDelegate {
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private Context _receiverContext;

    private final BroadcastReceiver _completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissAllowingStateLoss();
        }
    };

    public SyncDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());

        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("Sync");
        dialog.setMessage("Please wait");

        Synchronizer active = Synchronizer.ActiveInstance;
        if (active != null && active.getProgressTitle() != null) {
            dialog.setTitle(active.getProgressTitle());
            dialog.setMessage(active.getProgressMessage());
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        _receiverContext = getActivity().getApplicationContext();
        ContextCompat.registerReceiver(_receiverContext, _completeReceiver,
                new IntentFilter("com.taldavel.mobile.net.Synchronizer.COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The sync may have ended while the dialog was being shown.
        if (Synchronizer.ActiveInstance == null)
            dismissAllowingStateLoss();
    }

    @Override
    public void onStop() {
        if (_receiverContext != null) {
            _receiverContext.unregisterReceiver(_completeReceiver);
            _receiverContext = null;
        }

        if (getActivity() != null)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onStop();
    }

    /** Called on the sync thread. */
    @Override
    public void synchronizerStatusChanged(final String title, final String message) {
        _handler.post(() -> {
            ProgressDialog dialog = (ProgressDialog) getDialog();
            if (dialog == null)
                return;

            dialog.setTitle(title);
            dialog.setMessage(message);
        });
    }
}
