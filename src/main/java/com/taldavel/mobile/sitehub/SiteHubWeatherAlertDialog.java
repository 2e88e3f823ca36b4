package com.taldavel.mobile.sitehub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the text of the jobsite's weather alerts with a single OK button. The message travels in
 * the arguments, so it survives the dialog being recreated.
 */
public class SiteHubWeatherAlertDialog extends DialogFragment {

    public static SiteHubWeatherAlertDialog newInstance(String message) {
        SiteHubWeatherAlertDialog dialog = new SiteHubWeatherAlertDialog();

        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Weather Alert");
        builder.setMessage(message);
        builder.setPositiveButton("OK", (dialog, id) -> dismiss());

        return builder.create();
    }
}
