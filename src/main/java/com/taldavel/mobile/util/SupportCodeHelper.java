/*
 * Forces a crumb upload by storing a last-send date one day in the past and asking the crumb
 * engine to reschedule, then shows a long toast.
 */
package com.taldavel.mobile.util;

import android.widget.Toast;

import com.taldavel.mobile.CoreApplication;
import com.taldavel.mobile.persistentstate.AppSettings;

import java.util.Date;

public class SupportCodeHelper {

    public static void onSendCrumbs() {

        // 1000 * 60 * 60 * 24 is 86,400,000 ms, which fits in an int.
        Date yesterday =	new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
        AppSettings.setCrumbLastSendDate(CoreApplication.getApplicationContext(), yesterday);
        CoreApplication.getCoreApplication().crumbEngineRescheduleNextSendEvent();

        String toastText = "GeoTrakker will send data now";

        Toast.makeText(CoreApplication.getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
    }

}
