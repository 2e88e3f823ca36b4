/*
 * Gathers the logged-in employee's meal policy and today's clock events from the local database
 * into a MealBreakNotificationInfo, then passes it to a bridge method from DNBridgeHolder. Each
 * public handler builds the info itself and calls its matching bridge method. Device boot reuses
 * the log-in bridge call. buildInfo returns null when no employee GUID is stored or the employee
 * has no meal policy, and the handlers then skip the bridge.
 */
package com.taldavel.mobile.util;

import android.content.Context;

import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.datamodel.MealPolicy;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.dotnet.MealBreakNotificationInfo;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public class MealBreakNotifier {

    /**
     * The DataContext opened below is closed before each return that follows it.
     */
    public static MealBreakNotificationInfo buildInfo(Context context) {

        String empGuid;

        empGuid = AppSettings.getEmployeeGuid(context);

        if (empGuid == null) {
            String msg = String.format("MBNT:BuildInfo:NotLoggedIn");
            LogFile.e(msg);

            return null;
        }

        DataContext dc = new DataContext(context);
        dc.open();
        MealPolicy mealPolicy = Employee.getMealPolicy(dc, empGuid);
        if (mealPolicy == null) {
            dc.close();
            return null;
        }

        // Each event becomes an object with costCodeId and touchDate, the date formatted by
        // Misc.formatDateForXml. The list is serialized as one JSON array string, so a day with no
        // events gives "[]".
        List<KnownEvent> eventList = KnownEvent.getTodaysEvents(dc, empGuid);

        String msg = String.format("MBNT:EventCount:%d", eventList.size());
        LogFile.i(msg);

        JsonArray array = new JsonArray();
        for (KnownEvent ke : eventList) {
            JsonObject obj = new JsonObject();
            obj.addProperty("costCodeId", ke.getCostCodeGuid());
            obj.addProperty("touchDate", Misc.formatDateForXml(ke.getTouchDate()));
            array.add(obj);
        }
        Gson g = new Gson();
        String str = g.toJson(array);

        MealBreakNotificationInfo info = new MealBreakNotificationInfo();

        info.setEventHistory(str);
        // Policy values are copied one-to-one into the info.
        info.setMealBreakTimeWorkedMinimum(mealPolicy.getMealBreakTimeWorkedMinimum());
        info.setNotifyBeforeBreak(mealPolicy.getNotifyBeforeBreak());
        info.setNotifyBeforeBreakEnd(mealPolicy.getNotifyBeforeBreakEnd());
        info.setNotifyBeforeBreakEndTime(mealPolicy.getNotifyBeforeBreakEndTime());
        info.setNotifyBeforeBreakTime(mealPolicy.getNotifyBeforeBreakTime());
        info.setMealBreakDuration(mealPolicy.getMealBreakDuration());

        dc.close();

        return info;
    }

    public static void handleDeviceBoot(Context context) {

        // Checking the GUID here first means a boot with nobody logged in is logged at info level,
        // not as buildInfo's error.
        String empGuid = AppSettings.getEmployeeGuid(context);
        if (empGuid == null) {
            String msg = String.format("MBNT:DeviceBoot:NotLoggedIn");
            LogFile.i(msg);
            return;
        }

        // Boot goes through the log-in bridge call, so a restart is handled like a fresh log-in.
        MealBreakNotificationInfo info = buildInfo(context);

        if (info != null)
            DNBridgeHolder.getBridge().mealBreakNotifierHandleUserLogIn(info);

    }

    public static void handleUserLogIn(Context context) {
        MealBreakNotificationInfo info = buildInfo(context);
        if (info != null)
            DNBridgeHolder.getBridge().mealBreakNotifierHandleUserLogIn(info);
    }

    public static void handleUserClockEvent(Context context) {
        MealBreakNotificationInfo info = buildInfo(context);
        if (info != null)
            DNBridgeHolder.getBridge().mealBreakNotifierHandleUserClockEvent(info);

    }

    /**
     * The employee GUID and policy must still be stored when this runs; if they are cleared first,
     * buildInfo returns null and the bridge is not called.
     */
    public static void handleUserLogOut(Context context) {
        MealBreakNotificationInfo info = buildInfo(context);
        if (info != null)
            DNBridgeHolder.getBridge().mealBreakNotifierHandleUserLogOut(info);
    }

}
