package com.taldavel.mobile.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Date picker that reports the chosen year, month (0-based, as in Calendar.MONTH) and day to its
 * target fragment along with its own tag.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{

    private int _year = 0;
    private int _month = 0;
    private int _dayOfMonth = 0;

    ////////////////////////////////////////
    // Static Interface

    public static DatePickerDialogFragment newInstance(DatePickerListener listener, int year, int month, int dayOfMonth)
    {
        // The starting date is kept in fields, not in the arguments Bundle.
        DatePickerDialogFragment dpdFragment = new DatePickerDialogFragment();
        dpdFragment.setDate(year, month, dayOfMonth);
        dpdFragment.setTargetFragment((Fragment)listener, 0);
        return dpdFragment;
    }



    ////////////////////////////////////////
    // Interface

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
            return new DatePickerDialog(getActivity(), this, this._year, this._month, this._dayOfMonth);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // The target fragment must implement DatePickerListener, or this cast throws
        // ClassCastException.
        DatePickerListener listener = (DatePickerListener)this.getTargetFragment();
        listener.onDateSet(getTag(), year, monthOfYear, dayOfMonth);
    }

    public void setDate(int year, int month, int dayOfMonth)
    {
        this._year = year;
        this._month = month;
        this._dayOfMonth = dayOfMonth;
    }


    ////////////////////////////////////////
    // Nested Types

    public interface DatePickerListener
    {
        public void onDateSet(String tag, int year, int monthOfYear, int dayOfMonth);
    }
}
