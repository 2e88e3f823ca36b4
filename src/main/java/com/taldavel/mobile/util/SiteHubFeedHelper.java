/*
 * Passes SiteHub event Bundles to the bridge, either one at a time or up to 25 per batch. Before
 * sending, randomizeTimes rewrites each bundle's EventDateTime in place, replacing its last three
 * characters with a random base plus the item's index. Both senders log any exception and return
 * false. A true result means the bridge call returned without throwing.
 */
package com.taldavel.mobile.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.taldavel.mobile.dotnet.DNBridgeHolder;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class SiteHubFeedHelper {

    public static final String EmptyAttributeValue = "-";

    public static final int EventSingleClockEventVersion = 0;
    public static final int EventCrewClockEventVersion = 0;
    public static final int EventFieldNoteCreate = 0;
    public static final int EventExpenseCreate = 0;
    public static final int EventJobClockCollect = 0;

    public static boolean putSiteHub(Bundle payload, Context context) {

        try {
            // Put event into list
            ArrayList<Bundle> events = new ArrayList<Bundle>();
            // Wrapping the single bundle in a list lets it share randomizeTimes. The caller's
            // bundle is changed in place.
            events.add(payload);

            // Miliseconds on dateTime
            randomizeTimes(events);

            DNBridgeHolder.getBridge().putSiteHub(events.get(0));
        }
        catch (Exception ex) {
            LogFile.e(ex.toString());
            return false;
        }

        return true;
    }

    public static boolean putSiteHubBatch(ArrayList<Bundle> events, Context context) {

        // No more than 25 items are sent in one batch put.

        if(events.size() > 25) {
            LogFile.e("SHFT:TooManyItemsInBatchPut");
            return false;
        }

        try {

            randomizeTimes(events);
            DNBridgeHolder.getBridge().putSiteHubBatch(events);
        }
        catch (Exception ex) {
            LogFile.e(ex.toString());
            return false;
        }

        return true;
    }

    private static void randomizeTimes(ArrayList<Bundle> events) {

        // Replaces the milliseconds (the last three characters of the DateTime strings)
        // with a random base plus the item's index.

        Random rand = new Random();
        // The base is 0 to 949, so with the 25-item cap the largest value is 949 + 24 = 973, which
        // stays three digits.
        int randomNumber = rand.nextInt(950);

        for (int i = 0; i < events.size(); i++) {
            Bundle bundle = events.get(i);

            // EventDateTime must be a String of at least three characters. A missing key or a
            // non-String value throws, and the callers catch this and return false.
            String dateTimeString = (String) bundle.get("EventDateTime");
            // For example, with base 400 a time ending in .123 becomes .400 for index 0 and .401
            // for index 1.
            dateTimeString = dateTimeString.substring(0, dateTimeString.length() - 3);
            dateTimeString += String.format(Locale.US, "%03d", randomNumber + i);
            bundle.putString("EventDateTime", dateTimeString);
            Log.i("EM", "Randomizing time to " + dateTimeString);
        }

    }

}
