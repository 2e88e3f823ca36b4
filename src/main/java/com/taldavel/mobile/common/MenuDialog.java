package com.taldavel.mobile.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Special context menu dialog to allow calling fragment to get click event
 */
public class MenuDialog extends DialogFragment
{
    /* EVENT DELEGATES */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The arguments come only from setup, so it must be called before the dialog is shown.
        Bundle args = getArguments();

        ArrayList<String> choices = args.getStringArrayList("choices");

        int selectedChoice = args.getInt("selectedChoice");

        // bind a listener to call back to the target fragment
        DialogInterface.OnClickListener listener = (dialog, which) ->
        {
            // Dismiss first, then send the tapped index and the caller's extra to the target
            // fragment as a RESULT_OK result under the target request code.
            dismiss();

            Intent data = new Intent();

            data.putExtra("selectedIndex", which);

            data.putExtra("extra", getArguments().getInt("extra"));

            // The target fragment and request code must be set before showing.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // selectedChoice is the index checked at first; -1 leaves none checked.
        builder.setSingleChoiceItems(choices.toArray(new String[choices.size()]), selectedChoice, listener);

        return builder.create();
    }

    /* PUBLIC METHODS */

    /**
     * Sets up this menu dialog with the given options
     * - also specify an integer to be used by the caller to identify which menu was selected
     *
     *
     * @param choices list of menu choices
     * @param selectedChoice the choice to highlight
     * @param extra custom integer value used by caller to identify which menu was selected
     */
    public void setup(String choices[], int selectedChoice, int extra)
    {
        ArrayList<String> listOfChoices = new ArrayList<>();

        // Copied into a list because the Bundle stores an ArrayList of strings.
        Collections.addAll(listOfChoices, choices);

        setup(listOfChoices, selectedChoice, extra);
    }

    /**
     * Sets up this menu dialog with the given options
     * - also specify an integer to be used by the caller to identify which menu was selected
     *
     *
     * @param choices list of menu choices
     * @param selectedChoice the choice to highlight
     * @param extra custom integer value used by caller to identify which menu was selected
     */
    public void setup(ArrayList<String> choices, int selectedChoice, int extra)
    {
        Bundle args = new Bundle();

        args.putStringArrayList("choices", choices);

        args.putInt("selectedChoice", selectedChoice);

        args.putInt("extra", extra);

        setArguments(args);
    }
}
