/*
 * Wraps the platform TimePickerDialog in a DialogFragment and forwards the chosen time, tagged
 * with this fragment's tag, to the target fragment. newInstance keeps the starting hour and minute
 * in fields and sets the listener as the target fragment. onCreateDialog then opens the picker at
 * that time, in the device's 12/24-hour mode.
 */
package com.taldavel.mobile.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{

    private int _hour = 0;
    private int _minute = 0;

    ////////////////////////////////////////
    // Static Interface

    public static TimePickerDialogFragment newInstance(TimePickerListener listener, int hour, int minute)
    {
        TimePickerDialogFragment dtfFragment = new TimePickerDialogFragment();
        dtfFragment.setTime(hour, minute);
        // The listener must be a Fragment, or this cast throws.
        dtfFragment.setTargetFragment((Fragment)listener, 0);
        return dtfFragment;
    }



    ////////////////////////////////////////
    // Interface

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
            return new TimePickerDialog(getActivity(), this, this._hour, this._minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        // The target fragment must implement TimePickerListener; hourOfDay runs from 0 to 23
        // whatever the display mode.
        TimePickerListener listener = (TimePickerListener)this.getTargetFragment();
        listener.onTimeSet(getTag(), hourOfDay, minute);
    }

    public void setTime(int hour, int minute)
    {
        this._hour = hour;
        this._minute = minute;
    }


    ////////////////////////////////////////
    // Nested Types

    public interface TimePickerListener
    {
        public void onTimeSet(String tag, int hour, int minute);
    }
}
