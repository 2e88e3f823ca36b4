/*
 * Shows a message dialog whose text and button labels live in the fragment's arguments, and
 * reports button taps to a listener along with the fragment's tag. Each factory calls setup to
 * build the arguments. When it has a listener, it also calls setListener, which stores a Fragment
 * listener as the target fragment and any other object in mListener. onCreateDialog reads the
 * arguments back to decide which buttons to add. Each button dismisses the dialog and then calls
 * the matching do*Click method, which casts whatever getListener returns.
 */
package com.taldavel.mobile.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class SimpleDialogFragment extends DialogFragment
{

    ////////////////////////////////////////
    // Static Interface

    public static SimpleDialogFragment newInstance(SimpleOkDialogFragmentListener listener, String title)
    {
        SimpleDialogFragment sdFragment = new SimpleDialogFragment();
        sdFragment.setup(title);
        sdFragment.setListener(listener);
        return sdFragment;
    }

    public static SimpleDialogFragment newInstance(SimplePositiveNegativeDialogFragmentListener listener, String title, String positiveTitle, String negativeTitle)
    {
        SimpleDialogFragment sdFragment = new SimpleDialogFragment();
        sdFragment.setup(title, positiveTitle, negativeTitle);
        sdFragment.setListener(listener);
        return sdFragment;
    }

    /**
     * Builds a dialog with a single Ok button and no listener, so tapping Ok only closes it.
     */
    public static SimpleDialogFragment newInstance(String title)
    {
        SimpleDialogFragment sdFragment = new SimpleDialogFragment();
        sdFragment.setup(title);
        return sdFragment;
    }


    // A listener that is not a Fragment (such as a helper) is kept here; the dialog is retained,
    // so it survives a configuration change.
    private Object mListener;

    ////////////////////////////////////////
    // Interface

    public void doNegativeClick()
    {
        // The listener must implement the positive/negative interface, or this cast throws.
        SimplePositiveNegativeDialogFragmentListener listener = (SimplePositiveNegativeDialogFragmentListener)getListener();
        listener.onSimpleDialogNegativeButtonTap(getTag());
    }

    public void doOkClick()
    {
        Object fragInterface = getListener();

        // The null check lets a dialog built without a listener still close quietly when Ok is
        // tapped.
        if( fragInterface != null )
        {
            SimpleOkDialogFragmentListener listener = (SimpleOkDialogFragmentListener)fragInterface;
            listener.onSimpleDialogOkButtonTap(getTag());
        }
    }

    public void doPositiveClick()
    {
        SimplePositiveNegativeDialogFragmentListener listener = (SimplePositiveNegativeDialogFragmentListener)getListener();
        listener.onSimpleDialogPositiveButtonTap(getTag());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle b = getArguments();
        String title = b.getString("title");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(title);

        // setup stores both the positive and the negative key whenever either label is non-null,
        // so a key can be present with a null label.
        if ( b.containsKey("positiveLabel") )
        {
            builder.setPositiveButton(b.getString("positiveLabel"), (dialog, id) -> {
                // For every button, the dialog is dismissed before the listener is called.
                dismiss();
                doPositiveClick();
            });
        }

        if ( b.containsKey("negativeLabel") )
        {
            builder.setNegativeButton(b.getString("negativeLabel"), (dialog, id) -> {
                dismiss();
                doNegativeClick();
            });
        }

        // Only the title-only setup path stores this key, always with the label Ok, and a tap on
        // it goes to doOkClick.
        if ( b.containsKey("neutralLabel") )
        {
            builder.setNegativeButton(b.getString("neutralLabel"),  (dialog, id) -> {
                dismiss();
                doOkClick();
            });
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDestroyView()
    {
        // Detaching the dismiss listener keeps the view teardown of a retained instance from
        // dismissing the fragment, so the dialog can be shown again after a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }

    ////////////////////////////////////////
    // Private methods

    private Object getListener()
    {
        // setListener stores a listener in only one of the two places, and a target fragment wins
        // when present.
        return getTargetFragment() != null ? getTargetFragment() : mListener;
    }

    private void setListener(Object listener)
    {
        // A Fragment listener is the target fragment; any other listener is kept by this dialog.
        if (listener instanceof Fragment)
            setTargetFragment((Fragment)listener, 0);
        else
            mListener = listener;
    }

    private void setup(String title)
    {
        setup(title, null, null);
    }

    private void setup(String title, String positive, String negative)
    {
        Bundle b = new Bundle();
        b.putString("title", title);

        // Example: newInstance(title) stores only title and neutralLabel Ok, while newInstance(l,
        // title, Yes, No) stores title, positiveLabel Yes and negativeLabel No.
        if (positive == null && negative == null )
            b.putString("neutralLabel", "Ok");
        else
        {
            b.putString("positiveLabel", positive);
            b.putString("negativeLabel", negative);
        }

        // Retaining the instance also keeps mListener across configuration changes, since it is
        // not stored in the arguments.
        setRetainInstance(true);
        setArguments(b);
    }


    ////////////////////////////////////////
    // Nested Types

    public interface SimpleOkDialogFragmentListener
    {
        public void onSimpleDialogOkButtonTap(String tag);
    }
    public interface SimplePositiveNegativeDialogFragmentListener
    {
        public void onSimpleDialogPositiveButtonTap(String tag);
        public void onSimpleDialogNegativeButtonTap(String tag);
    }

}
