/*
 * A keypad dialog builds a number as a raw string in _value from its arguments (tag, maxLength,
 * value, title, options). Digit and dot buttons each test a candidate string before appending it.
 * The rules depend on the mode: percent allows values up to 100, money allows at most two
 * decimals, and otherwise at most one dot is allowed. updateValue renders _value with a % suffix
 * or a $ prefix. The first key press replaces the preloaded value instead of appending to it. OK
 * sends the value and tag to the target fragment's onActivityResult with RESULT_OK, turning an
 * empty value into "0".
 */
package com.taldavel.mobile.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A dialog to enter numbers of a desired precision
 */
public class NumberPickerDialog extends DialogFragment
{
    /* PRIVATE MEMBERS */
    private boolean _didEdit;
    /**
     * Set by the "money" option: at most two digits after the dot, and shown with a "$" prefix.
     */
    private boolean _isCurrency;
    /**
     * Set by "nodecimal"; it only hides the dot button, with no other check.
     */
    private boolean _isNoDecimal;
    /**
     * Set by "percent": hides the dot, caps the value at 100 and shows a "%" suffix; it takes
     * precedence over currency in tap handling and display.
     */
    private boolean _isPercentage;
    /**
     * If the "maxLength" argument is missing this stays 0, and every digit or dot tap is ignored
     * because any length is >= 0.
     */
    private int _maxLength;
    /**
     * Returned unchanged with the result so the caller can tell which field was edited.
     */
    private String _tag;
    /**
     * Raw entry without "$" or "%"; this string is what gets returned.
     */
    private String _value;

    /* PRIVATE METHODS */
    private double TryParseDouble(String val, double defaultVal)
    {
        // Both a null value and unparsable text throw here, so either yields defaultVal.
        try
        {
            return Double.parseDouble(val);
        }
        catch (Exception e)
        {
        }
        return defaultVal;
    }

    private boolean isValidCurrency(String val)
    {
        if (val.length() == 0)
        {
            return true;
        }

        // check for more than one dot
        String[] subs = val.split("\\.", -1);
        // The -1 limit keeps trailing empty pieces, so "1." splits into two pieces (one dot) and
        // "1.." into three (rejected).
        if (subs.length - 1 > 1)
        {
            return false;
        }

        if (val.contains("."))
        {
            // check for more than 2 numbers after the dot
            int dotIndex = val.indexOf(".");
            // Counts the characters after the dot: "12.345" gives 6 - 2 - 1 = 3 and fails, while
            // "12.34" gives 2 and passes.
            if (val.length() - dotIndex - 1 > 2)
            {
                return false;
            }
        }

        return true;
    }

    private boolean isValidNumber(String val)
    {
        if (val.length() == 0)
        {
            return true;
        }

        // check for more than one dot
        String[] subs = val.split("\\.", -1);
        if (subs.length - 1 > 1)
        {
            return false;
        }

        return true;
    }

    private void onButtonDotTap()
    {
        TextView textView = getDialog().findViewById(R.id.TextView);

        // The first key press clears the preloaded value, so typing replaces it instead of
        // appending.
        if (!_didEdit)
        {
            // user has not edited yet
            _didEdit = true;

            // reset text
            _value = "";
            textView.setText("");
        }

        // The length cap is checked before any append.
        if (_value.length() >= _maxLength)
        {
            // max length
            return;
        }

        if (_isCurrency)
        {
            // Validates the candidate with the dot added, and only then commits it.
            if (!isValidCurrency(String.format(Locale.US, "%s.", _value)))
            {
                // can't add more than 2 numbers after the dot
                return;
            }
        }
        else if (!isValidNumber(String.format(Locale.US, "%s.", _value)))
        {
            // too many dots
            return;
        }

        _value = String.format(Locale.US, "%s.", _value);

        updateValue(null);
    }

    private void onButtonTap(int val)
    {
        TextView textView = getDialog().findViewById(R.id.TextView);

        if (!_didEdit)
        {
            // user has not edited yet
            _didEdit = true;

            // reset text
            _value = "";
            textView.setText("");
        }

        if (_value.length() >= _maxLength)
        {
            // max length
            return;
        }

        if (_isPercentage)
        {
            // The candidate is parsed as an integer: "10" then 0 gives 100 and is accepted, "10"
            // then 1 gives 101 and is rejected.
            if (Integer.parseInt(String.format(Locale.US, "%s%d", _value, val)) > 100)
            {
                // can't do greater than 100
                return;
            }
        }
        else if (_isCurrency)
        {
            if (!isValidCurrency(String.format(Locale.US, "%s%d", _value, val)))
            {
                // can't add more than 2 numbers after dot
                return;
            }
        }
        else if (!isValidNumber(String.format(Locale.US, "%s%d", _value, val)))
        {
            // too many dots
            return;
        }

        _value = String.format(Locale.US, "%s%d", _value, val);

        updateValue(null);
    }

    private void setNumberButtonListeners(View dialogView)
    {
        // handle button presses

        int[] btnNums = new int[]{R.id.Button0, R.id.Button1, R.id.Button2, R.id.Button3, R.id.Button4, R.id.Button5, R.id.Button6, R.id.Button7, R.id.Button8, R.id.Button9};

        // Index i is both the button position and the digit it enters.
        for (int i = 0; i < 10; ++i)
        {
            Button b = (Button)dialogView.findViewById(btnNums[i]);

            final int val = i;
            b.setOnClickListener(v -> onButtonTap(val));
        }
    }

    private void updateValue(View dialogView)
    {
        TextView textView;
        // onCreateDialog passes its view because getDialog() has no dialog yet at that point;
        // later taps pass null.
        if (dialogView != null)
        {
            textView = dialogView.findViewById(R.id.TextView);
        }
        else
        {
            textView = getDialog().findViewById(R.id.TextView);
        }

        if (_isPercentage)
        {
            if (_value.length() == 0)
            {
                textView.setText("");
            }
            else
            {
                textView.setText(String.format(Locale.US, "%s%%", _value));
            }
        }
        else if (_isCurrency)
        {
            if (_value.length() == 0)
            {
                textView.setText("");
            }
            else
            {
                // The "$" and "%" decorations exist only in the displayed text.
                textView.setText(String.format(Locale.US, "$%s", _value));
            }
        }
        else
        {
            textView.setText(_value);
        }
    }

    private void onButtonClearTap()
    {
        // Clearing leaves _didEdit set, so the next tap appends to the empty value.
        _value = "";

        updateValue(null);
    }

    /* EVENT DELEGATES */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // default
        _didEdit = false;

        Bundle args = getArguments();

        // Each argument is optional; a missing key leaves the field at its default.
        if (args.containsKey("tag"))
        {
            _tag = args.getString("tag");
        }

        if (args.containsKey("maxLength"))
        {
            _maxLength = args.getInt("maxLength");
        }

        if (args.containsKey("value"))
        {
            _value = args.getString("value");
        }

        String msg = null;

        if (args.containsKey("title"))
        {
            msg = args.getString("title");
        }

        // read options
        if (args.containsKey("options"))
        {
            ArrayList<String> options = args.getStringArrayList("options");
            // Options only ever set flags to true, and several may be combined.
            for (String option : options)
            {
                if (option.equals("money"))
                {
                    _isCurrency = true;
                }

                if (option.equals("percent"))
                {
                    _isPercentage = true;
                }

                if (option.equals("nodecimal"))
                {
                    _isNoDecimal = true;
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // create a view to show the pin pad
        LayoutInflater inflator = getActivity().getLayoutInflater();
        // Inflated without a parent because the builder attaches it with setView.
        View dialogView = inflator.inflate(R.layout.number_picker, null);

        if (_isPercentage)
        {
            // hide dot for percentage
            Button b = dialogView.findViewById(R.id.ButtonDot);
            b.setVisibility(View.INVISIBLE);
        }

        if (_isNoDecimal)
        {
            // hide dot for no decimal
            Button b = dialogView.findViewById(R.id.ButtonDot);
            b.setVisibility(View.INVISIBLE);
        }

        // value must be valid inside picker
        if (TryParseDouble(_value, 0) > 0)
        {
            // was valid
        }
        else
        {
            // A value that does not parse or is not above zero, e.g. "0", "-5" or a missing
            // argument, starts as an empty entry.
            _value = "";
        }

        // update the field
        updateValue(dialogView);

        // keypad buttons
        setNumberButtonListeners(dialogView);

        // clear
        Button b = (Button)dialogView.findViewById(R.id.ButtonClear);
        b.setOnClickListener(v -> onButtonClearTap());

        // dot
        b = (Button)dialogView.findViewById(R.id.ButtonDot);
        b.setOnClickListener(v -> onButtonDotTap());

        builder.setTitle(msg).setView(dialogView).setPositiveButton("OK", (dialog, which) ->
        {
            // Only the empty case is replaced; a partial entry such as "5." is returned as typed.
            if (_value.length() == 0)
            {
                _value = "0";
            }

            Intent data = new Intent();
            data.putExtra("value", _value);
            data.putExtra("tag", _tag);

            // The result goes straight to the target fragment, using the request code it was
            // registered with.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        });

        return builder.create();
    }
}
