/*
 * Guards clock-in against a wrong device clock or time zone, and shows a screen explaining a clock
 * problem. deviceClockOkay compares the current time with the stored last launch date. When the
 * clock reads earlier, it opens this fragment inside FragmentContainerActivity; otherwise it moves
 * the stored date forward. clockInTimeOkay and timeZoneOkay return false when the current time or
 * time-zone offset is not allowed, showing a localized message. checkForTimeCheatEvent only writes
 * log markers. The fragment itself shows the current date and time and closes its activity when
 * Done is tapped.
 */
package com.taldavel.mobile.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeCheckFragment extends Fragment
{
    /*
     * the tolerance we allow for clock times before we consider a time zone shift to be valid
     */
    private static final int _timeZoneTimeToleranceInSeconds = 300;

    public static void checkForTimeCheatEvent(Context context)
    {
        long clockTime = AppSettings.getLastClockEventDate(context);
        long timeZoneTime = AppSettings.getLastTimeZoneChangeDate(context);

        int deviceTimeZoneOffset = Misc.getDeviceTimezoneOffset();
        long recordedTimeZoneOffset = AppSettings.getMostRecentTimeZoneOffset(context);
        // A zero timestamp counts as never recorded, so nothing is compared until both events have
        // been stored.
        if(clockTime != 0 && timeZoneTime != 0 )
        {
            Date lastClockEvent = new Date(AppSettings.getLastClockEventDate(context));
            Date lastTimeZoneChange = new Date(AppSettings.getLastTimeZoneChangeDate(context));

            // Example: a clock event 120 s after a time-zone change gives diffInSeconds 120, which
            // is under 300, so the Before marker is logged; equal timestamps match neither branch
            // and log nothing.
            if( lastClockEvent.after(lastTimeZoneChange) ) // clock time after TZ time
            {
                long diff = lastClockEvent.getTime() - lastTimeZoneChange.getTime();
                int diffInSeconds = (int)(diff / 1000);
                if( diffInSeconds < _timeZoneTimeToleranceInSeconds )
                {
                    String msg = "PKFE:TimeZoneDiff-Before";
                    LogFile.i(msg);
                }
            }
            else if( lastTimeZoneChange.after(lastClockEvent)) // tz time after clock time
            {
                long diff = lastTimeZoneChange.getTime() - lastClockEvent.getTime();
                int diffInSeconds = (int)(diff / 1000);
                if( diffInSeconds < _timeZoneTimeToleranceInSeconds )
                {
                    String msg = "PKFE:TimeZoneDiff-After";
                    LogFile.i(msg);
                }
            }
        }
    }
    public static boolean clockInTimeOkay(Context ctx, Activity activity)
    {
        // If there is a restricted time in preferences, parse it.
        // Expected in the form HH:mm.
        String time = AppSettings.getRestrictedClockInTime(ctx);
        // An empty or missing setting means no restriction. A value that fails to parse also
        // allows clock-in, because the catch falls through to return true.
        if( time != null && time.length() > 0)
        {
            try
            {
                SimpleDateFormat format24 = new SimpleDateFormat("HH:mm");
                // Only the hour and minute of the parsed date are used, so its calendar day does
                // not matter.
                Date schedStart = format24.parse(time);
                int hour = schedStart.getHours();
                int min = schedStart.getMinutes();

                Date now = new Date();
                // Example: with 08:30 stored, a current time of 08:15 has equal hours and 15 < 30,
                // so clock-in is refused; 08:30 itself passes.
                int nowHour = now.getHours();
                int nowMinute = now.getMinutes();

                // If current clock is REALLY before the hour and minute
                if( nowHour < hour || ( nowHour == hour && nowMinute < min ) )
                {
                    // The refusal message shows the allowed time in the device's short time
                    // format.
                    String timeString = DateFormat.getTimeInstance(DateFormat.SHORT).format(schedStart);
                    String msg = DNBridgeHolder.getBridge().localize("It is before your allowed clock in time. Clock in again at {0}.", timeString);
                    Misc.showMessage(activity, msg);
                    return false; // can't continue
                }
            }
            catch(Exception ex)
            {
                // failed to parse the schedule start
                LogFile.e(ex);
            }

        }

        return true;
    }
    public static boolean deviceClockOkay(Activity activity)
    {
        // Is the current clock time before the last known use of the application?
        // If so, stop with instructions on fixing the clock.

        if( AppSettings.getLastLaunchDate(activity).getTime() > Calendar.getInstance().getTime().getTime() )
        {
            // show the clock problem explanation screen
            Intent intent = new Intent ( activity, FragmentContainerActivity.class );
            // This string must match this class's full name for the container activity to host it.
            intent.putExtra("fragmentClassName", "com.taldavel.mobile.common.TimeCheckFragment");
            activity.startActivity(intent);
            AnalyticsHelper.custom(activity.getApplicationContext(), AnalyticsHelper.ANALYTICS_FEATURE_APP, AnalyticsHelper.ANALYTICS_PROPERTY_SECURITY, AnalyticsHelper.ANALYTICS_VALUE_INVALID_CLOCK);
            // Returning false stops the caller while the explanation screen is open, and the
            // stored launch date is left unchanged.
            return false;
        }
        else
            updateLastLaunchDate(activity);

        return true;
    }

    private static String getIANATimeZoneOffset()
    {
        // The raw offset of the default zone excludes daylight saving time.
        TimeZone zone = TimeZone.getDefault();
        int offsetInMillis = zone.getRawOffset();

        int offset = offsetInMillis / 1000;

        // Example: 19,800,000 ms gives offset 19800 s, minutes 330 % 60 = 30 and hours 5, so
        // +05:30; -12,600,000 ms gives -210 % 60 = -30 and hours -3, which Math.abs turns into
        // -03:30.
        int minutes = offset / 60;
        minutes = minutes % 60;

        int hours = offset / 3600;

        String amount = "";

        if( hours < 0 )
            amount = String.format(Locale.US, "-%02d:%02d", Math.abs(hours), Math.abs(minutes) );
        else
            amount = String.format(Locale.US, "+%02d:%02d", Math.abs(hours), Math.abs(minutes) );

        return amount;

    }
    public static boolean timeZoneOkay(Context context, Activity activity)
    {
        /*
         *
         *  Test the Time Zone against what is allowed.
         */

        String restrictedTimeZones = AppSettings.getRestrictedTimeZones(context);
        // A missing or empty list allows every zone.
        if( restrictedTimeZones == null || restrictedTimeZones.length() == 0 )
            return true;

        String currentTimeZoneOffset = TimeCheckFragment.getIANATimeZoneOffset();

        // The match is a substring test, so a setting holding -06:00,-05:00 accepts a current
        // offset of -05:00.
        if( !restrictedTimeZones.contains(currentTimeZoneOffset) )
        {
            // Can't clock in outside the set zones.
            String log = "TMCK:BADTZ:" + currentTimeZoneOffset + "/" + restrictedTimeZones;
            LogFile.i(log);
            // With no activity the failure is only logged, so callers can check without showing
            // any message.
            if( activity != null )
            {
                String notAnApprovedTZ = DNBridgeHolder.getBridge().localize("You are not in an approved time zone. Contact your supervisor for directions on how to resolve.");
                Misc.showMessage(activity, notAnApprovedTZ);
            }
            return false;
        }
        return true;
    }

    private void updateDateTime(View v)
    {
        // The time format follows the device's 12/24-hour setting, and the date format follows its
        // locale.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getContext());
        Date now = new Date();
        TextView tvDate = (TextView) v.findViewById(R.id.TextViewDate);
        tvDate.setText(dateFormat.format(now));
        TextView tvTime = (TextView) v.findViewById(R.id.TextViewTime);
        tvTime.setText(timeFormat.format(now));
    }

    private static void updateLastLaunchDate(Context context)
    {
        // The stored date only ever moves forward, so a later backward clock change is still
        // caught by deviceClockOkay.
        if( Calendar.getInstance().getTime().getTime() > AppSettings.getLastLaunchDate(context).getTime() )
            AppSettings.setLastLaunchDate(context, Calendar.getInstance().getTime());
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        this.getActivity().setTitle(DNBridgeHolder.getBridge().localize("Verify time"));

        View v = inflater.inflate(R.layout.common_time_check, container, false);

        // With security option 16, clear the extra text and reset the last launch date.
        if( SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionChangeClock, getContext()))
        {
            TextView tvExtra = (TextView) v.findViewById(R.id.TextViewExtra);
            tvExtra.setText("");
            // Resetting the launch date to the current time lets the next deviceClockOkay call
            // pass with the clock as it is now set.
            AppSettings.setLastLaunchDate(getContext(), Calendar.getInstance().getTime());
        }

        Button btnDone = (Button) v.findViewById(R.id.ButtonListDone);
        // Done closes the whole host activity, not just this fragment.
        btnDone.setOnClickListener((View clickedView) -> getActivity().finish());

        updateDateTime(v);

        return v;
    }
}
