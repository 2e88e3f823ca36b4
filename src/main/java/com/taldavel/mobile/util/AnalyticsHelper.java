/*
 * Records app usage events as feature/property/value triples of strings. Every public method ends
 * in track, which hands the triple to the bridge from DNBridgeHolder and, when the log-level
 * setting is 1, also writes it to LogFile. The wrapper methods each fix the value, and show also
 * fixes the property; custom passes a caller's value through, and error turns a numeric code into
 * a readable value under the App feature. The string constants give the labels that callers put in
 * each slot, and the helpers need no instance or setup beyond the Context used to read settings.
 */
package com.taldavel.mobile.util;

import android.content.Context;

import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;

/**
 * Holds only static members, so callers use it through the class name and no state is shared
 * beyond the constant fields and the log-level setting read on each event.
 */
public class AnalyticsHelper {
    /**
     * Feature labels go in the first slot of track and name the screen or area where the event
     * happened. These fields are static but not final, so assigning a new string to one changes
     * the label that every later event using that field reports.
     */
    public static String ANALYTICS_FEATURE_ACCOUNT_DETAIL = "Account Detail Screen";
    public static String ANALYTICS_FEATURE_APP = "App";
    public static String ANALYTICS_FEATURE_BUDGET_DETAIL = "Budget Detail Screen";
    public static String ANALYTICS_FEATURE_BUDGET_LABOR = "Budget Labor Screen";
    public static String ANALYTICS_FEATURE_BUDGET_LIST = "Budget List Screen";
    public static String ANALYTICS_FEATURE_BUDGET_MATERIAL_USAGE = "Budget Material Usage Screen";
    public static String ANALYTICS_FEATURE_CHOOSER = "Chooser";
    public static String ANALYTICS_FEATURE_CLOCKED_IN = "Clocked In Screen";
    public static String ANALYTICS_FEATURE_CLOCK_FOR = "Clock For Screen";
    public static String ANALYTICS_FEATURE_COST_CODE_DETAIL = "Cost Code Detail Screen";
    public static String ANALYTICS_FEATURE_COST_CODE_GROUP_DETAIL = "Cost Code Group Detail Screen";
    public static String ANALYTICS_FEATURE_COST_CODE_GROUP_LIST = "Cost Code Group List Screen";
    public static String ANALYTICS_FEATURE_COST_CODE_LIST = "Cost Code List Screen";
    public static String ANALYTICS_FEATURE_CREW_DETAIL = "Crew Detail Screen";
    public static String ANALYTICS_FEATURE_CREW_LIST = "Crew List Screen";
    public static String ANALYTICS_FEATURE_DEFAULT_COST_CODE = "Default Cost Code Screen";
    public static String ANALYTICS_FEATURE_DEFAULT_LOCATION = "Default Location Screen";
    public static String ANALYTICS_FEATURE_EMPLOYEE_DETAIL = "Employee Detail Screen";
    public static String ANALYTICS_FEATURE_EMPLOYEE_LIST = "Employee List Screen";
    public static String ANALYTICS_FEATURE_EQUIPMENT_DETAIL = "Equipment Detail Screen";
    public static String ANALYTICS_FEATURE_EQUIPMENT_GROUP_DETAIL = "Equipment Group Detail Screen";
    public static String ANALYTICS_FEATURE_EQUIPMENT_GROUP_LIST = "Equipment Group List Screen";
    public static String ANALYTICS_FEATURE_EQUIPMENT_LIST = "Equipment List Screen";
    public static String ANALYTICS_FEATURE_EXPENSE_DETAIL = "Expense Detail Screen";
    public static String ANALYTICS_FEATURE_EXPENSE_LIST = "Expense List Screen";
    public static String ANALYTICS_FEATURE_FIELD_NOTE_DETAIL = "Field Note Detail Screen";
    public static String ANALYTICS_FEATURE_FIELD_NOTE_LIST = "Field Note List Screen";
    public static String ANALYTICS_FEATURE_FORM_LIST = "Form List Screen";
    public static String ANALYTICS_FEATURE_GEOTRAKKER = "GeoTrakker Screen";
    public static String ANALYTICS_FEATURE_HELP = "Help Screen";
    public static String ANALYTICS_FEATURE_LOCATION_DETAIL = "Location Detail Screen";
    public static String ANALYTICS_FEATURE_LOCATION_GROUP_DETAIL = "Location Group Detail Screen";
    public static String ANALYTICS_FEATURE_LOCATION_GROUP_LIST = "Location Group List Screen";
    public static String ANALYTICS_FEATURE_LOCATION_LIST = "Location List Screen";
    public static String ANALYTICS_FEATURE_LOCATION_MAP = "Location Map Screen";
    public static String ANALYTICS_FEATURE_MANAGE = "Manage Screen";
    public static String ANALYTICS_FEATURE_MATERIAL_USAGE_DETAIL = "Material Usage Detail Screen";
    public static String ANALYTICS_FEATURE_MATERIAL_USAGE_LIST = "Material Usage List Screen";
    public static String ANALYTICS_FEATURE_MENU = "Menu Screen";
    public static String ANALYTICS_FEATURE_POSITION = "Position Screen";
    public static String ANALYTICS_FEATURE_PUNCH_DETAIL = "Punch Detail Screen";
    public static String ANALYTICS_FEATURE_PUNCH_LIST = "Punch List Screen";
    public static String ANALYTICS_FEATURE_REACTIVATE = "Reactivate Screen";
    public static String ANALYTICS_FEATURE_SCHEDULE = "Schedule Screen";
    public static String ANALYTICS_FEATURE_SCHEDULES = "Scheduler (new) Screen";
    public static String ANALYTICS_FEATURE_SETTINGS = "Settings Screen";
    public static String ANALYTICS_FEATURE_SIGN_IN = "Sign In Screen";
    public static String ANALYTICS_FEATURE_SITEHUB = "SiteHub Screen";
    public static String ANALYTICS_FEATURE_SITEHUB_FEED_CARD = "SiteHub Feed Card";
    public static String ANALYTICS_FEATURE_SITEHUB_LOCATION_LIST = "SiteHub Location List Screen";
    public static String ANALYTICS_FEATURE_SITEHUB_MAP_CARD = "SiteHub Map Card";
    public static String ANALYTICS_FEATURE_SITEHUB_ONSITE_CARD = "SiteHub Onsite Card";
    public static String ANALYTICS_FEATURE_SITEHUB_WEATHER_CARD = "SiteHub Weather Card";
    public static String ANALYTICS_FEATURE_SUPPORT = "Support Screen";
    public static String ANALYTICS_FEATURE_TEAM_VIEW = "Team View Screen";
    public static String ANALYTICS_FEATURE_TIME_CLOCK = "Time Clock Screen";
    public static String ANALYTICS_FEATURE_WELCOME = "Welcome";
    /**
     * Property labels go in the second slot and name the control or action within a feature;
     * SCREEN is the one that show always uses and ERROR is the one that error always uses.
     */
    public static String ANALYTICS_PROPERTY_ADDRESS = "Address";
    public static String ANALYTICS_PROPERTY_CAPTURE_PHOTO = "Capture Photo";
    public static String ANALYTICS_PROPERTY_CAPTURE_RECORDING = "Capture Recording";
    public static String ANALYTICS_PROPERTY_CLOCK_FOR_CREW = "Clock For Crew";
    public static String ANALYTICS_PROPERTY_CLOCK_IN = "Clock In";
    public static String ANALYTICS_PROPERTY_CLOCK_OUT = "Clock Out";
    public static String ANALYTICS_PROPERTY_CODE = "Code";
    public static String ANALYTICS_PROPERTY_DIRECTIONS_BUTTON = "Directions Button";
    public static String ANALYTICS_PROPERTY_ERROR = "Error";
    public static String ANALYTICS_PROPERTY_ESTIMATE = "Estimate";
    public static String ANALYTICS_PROPERTY_FILTER_BUTTON = "Filter Button";
    public static String ANALYTICS_PROPERTY_GEOFENCE_CLOCK_IN = "Geofence Clock In";
    public static String ANALYTICS_PROPERTY_GEOFENCE_CLOCK_OUT = "Geofence Clock Out";
    public static String ANALYTICS_PROPERTY_HELP_TOPICS_BUTTON = "Help Topics Button";
    public static String ANALYTICS_PROPERTY_JOBCLOCK_BUTTON = "JobClock Button";
    public static String ANALYTICS_PROPERTY_KEYTAB_BUTTON = "Keytab Button";
    public static String ANALYTICS_PROPERTY_MEALBREAK_END_BREAK_BUTTON = "End Break Button";
    public static String ANALYTICS_PROPERTY_MEALBREAK_END_REMINDER = "Tap Meal Break End Reminder";
    public static String ANALYTICS_PROPERTY_MEALBREAK_START_BREAK_BUTTON = "Start Break Button";
    public static String ANALYTICS_PROPERTY_MEALBREAK_START_REMINDER = "Tap Meal Break Start Reminder";
    public static String ANALYTICS_PROPERTY_MORE_BUTTON = "More Button";
    public static String ANALYTICS_PROPERTY_NETWORK_TIME = "Network Time";
    public static String ANALYTICS_PROPERTY_NETWORK_TIME_CLOCK_IN = "Network Time Clock In";
    public static String ANALYTICS_PROPERTY_NETWORK_TIME_CLOCK_OUT = "Network Time Clock Out";
    public static String ANALYTICS_PROPERTY_OFFLINE = "Offline";
    public static String ANALYTICS_PROPERTY_ONLINE = "Online";
    public static String ANALYTICS_PROPERTY_OTHER = "Other";
    public static String ANALYTICS_PROPERTY_PHOTO = "Photo";
    public static String ANALYTICS_PROPERTY_PHOTO_FROM_LIBRARY = "Photo From Library";
    public static String ANALYTICS_PROPERTY_PLAY_RECORDING_BUTTON = "Play Recording Button";
    public static String ANALYTICS_PROPERTY_PRIVACY_POLICY_BUTTON = "Privacy Policy Button";
    public static String ANALYTICS_PROPERTY_SCREEN = "Screen";
    public static String ANALYTICS_PROPERTY_SECURITY = "Security";
    public static String ANALYTICS_PROPERTY_SELF = "Self";
    public static String ANALYTICS_PROPERTY_SIGN_IN = "Sign In";
    public static String ANALYTICS_PROPERTY_SIGN_OUT = "Sign Out";
    public static String ANALYTICS_PROPERTY_SYNC_BUTTON = "Sync Button";
    public static String ANALYTICS_PROPERTY_SYNC_DURATION = "Sync Duration";
    public static String ANALYTICS_PROPERTY_SYNC_NETWORK = "Sync Network";
    public static String ANALYTICS_PROPERTY_UPDATE_BUTTON = "Update Button";
    public static String ANALYTICS_PROPERTY_VIEW_PHOTO_BUTTON = "View Photo Button";
    public static String ANALYTICS_PROPERTY_WARNING_BUTTON = "Warning Button";
    /**
     * Value labels go in the third slot. Some match property texts exactly, such as "Clock In", so
     * a reported string alone does not show which slot it came from; only its position in the
     * triple does.
     */
    public static String ANALYTICS_VALUE_10_TO_60_SEC = "10 To 60 Sec.";
    public static String ANALYTICS_VALUE_AUTOMATIC = "Automatic";
    public static String ANALYTICS_VALUE_CELLULAR = "Cellular";
    public static String ANALYTICS_VALUE_CLOCK_IN = "Clock In";
    public static String ANALYTICS_VALUE_CLOCK_OUT = "Clock Out";
    /**
     * The private values are reachable only through the wrapper of the same meaning in this class,
     * so outside callers get "Complete", "Create", "Delete" and the rest by calling complete,
     * create, delete and so on rather than custom.
     */
    private static String ANALYTICS_VALUE_COMPLETE = "Complete";
    public static String ANALYTICS_VALUE_CONNECT = "Connect";
    private static String ANALYTICS_VALUE_CREATE = "Create";
    private static String ANALYTICS_VALUE_DELETE = "Delete";
    private static String ANALYTICS_VALUE_DRAW = "Draw";
    private static String ANALYTICS_VALUE_FAILURE = "Failure";
    public static String ANALYTICS_VALUE_FOR_OTHER = "For Other";
    public static String ANALYTICS_VALUE_FOR_SELF = "For Self";
    public static String ANALYTICS_VALUE_INVALID_CLOCK = "Invalid Clock";
    /**
     * The text reported for this value is the label string, not the field name, so renaming the
     * field changes nothing that is sent.
     */
    public static String ANALYTICS_VALUE_MEALBREAK_CLOCKED_IN_OUT_WITHIN_5min = "Clocked in or out within 5 min.";
    public static String ANALYTICS_VALUE_MEALBREAK_IGNORED_WARNING = "Ignored Warning";
    public static String ANALYTICS_VALUE_NETWORK_TIME_DIFFERENT_WARNING_NO_COMMENT = "Warning no comment - different network time";
    public static String ANALYTICS_VALUE_NETWORK_TIME_DIFFERENT_WARNING_WITH_COMMENT = "Warning with comment - different network time";
    public static String ANALYTICS_VALUE_NETWORK_TIME_RESTRICTED_DIFFERENT = "Restricted - different network time";
    public static String ANALYTICS_VALUE_NETWORK_TIME_RESTRICTED_UNKNOWN = "Restricted - unknown network time";
    public static String ANALYTICS_VALUE_NETWORK_TIME_UNKNOWN_WARNING_NO_COMMENT = "Warning no comment - unknown network time";
    public static String ANALYTICS_VALUE_NETWORK_TIME_UNKNOWN_WARNING_WITH_COMMENT = "Warning with comment - unknown network time";
    public static String ANALYTICS_VALUE_NO_NETWORK = "No Network";
    public static String ANALYTICS_VALUE_OVER_60_SEC = "Over 60 Sec.";
    public static String ANALYTICS_VALUE_PART_OF_CREW = "Part Of Crew";
    private static String ANALYTICS_VALUE_RENAME = "Rename";
    public static String ANALYTICS_VALUE_RESTRICTED_NO_FIX = "Restricted no fix";
    public static String ANALYTICS_VALUE_RESTRICTED_UNKNOWN = "Restricted with unknown location";
    public static String ANALYTICS_VALUE_RESTRICTED_WITH_FIX = "Restricted with fix";
    private static String ANALYTICS_VALUE_SEARCH = "Search";
    private static String ANALYTICS_VALUE_SELECT = "Select";
    private static String ANALYTICS_VALUE_SHOWN = "Shown";
    private static String ANALYTICS_VALUE_SUCCESS = "Success";
    private static String ANALYTICS_VALUE_TAP = "Tap";
    public static String ANALYTICS_VALUE_TIMESUMMIT = "TimeSummit";
    public static String ANALYTICS_VALUE_UNDER_10_SEC = "Under 10 Sec.";
    public static String ANALYTICS_VALUE_UNKNOWN = "Unknown";
    private static String ANALYTICS_VALUE_UPDATE = "Update";
    public static String ANALYTICS_VALUE_USER = "User";
    public static String ANALYTICS_VALUE_WARNING_NO_COMMENT = "Warning no comment";
    public static String ANALYTICS_VALUE_WARNING_UNKNOWN = "Warning with unknown location";
    public static String ANALYTICS_VALUE_WARNING_WITH_COMMENT = "Warning with comment";
    public static String ANALYTICS_VALUE_WIFI = "WiFi";

    /**
     * Fixes the value to "Complete"; for example complete(c, ANALYTICS_FEATURE_SIGN_IN,
     * ANALYTICS_PROPERTY_SIGN_IN) reports ("Sign In Screen", "Sign In", "Complete").
     */
    public static void complete(Context c, String feature, String property) {
        track(c, feature, property, ANALYTICS_VALUE_COMPLETE);
    }

    /**
     * Same pattern as complete, with the value fixed to "Create".
     */
    public static void create(Context c, String feature, String property) {
        track(c, feature, property, ANALYTICS_VALUE_CREATE);
    }

    /**
     * Passes the caller's value through unchanged; this is the route for the public value
     * constants. For example custom(c, ANALYTICS_FEATURE_TIME_CLOCK, ANALYTICS_PROPERTY_CLOCK_IN,
     * ANALYTICS_VALUE_FOR_SELF) reports ("Time Clock Screen", "Clock In", "For Self").
     */
    public static void custom(Context c, String feature, String property, String value) {
        track(c, feature, property, value);
    }

    /**
     * Reports the caller's feature and property with the value fixed to "Delete".
     */
    public static void delete(Context c, String feature, String property) {
        track(c, feature, property, ANALYTICS_VALUE_DELETE);
    }

    /**
     * Reports the caller's feature and property with the value fixed to "Draw".
     */
    public static void draw(Context c, String feature, String property) {
        track(c, feature, property, ANALYTICS_VALUE_DRAW);
    }

    /**
     * Reports a numeric error code as the value of an App/Error event. The code always ends up in
     * parentheses in the text, whether or not it has its own label, so events stay traceable to
     * the exact number.
     */
    public static void error(Context c, int error) {
        // The fallback is built before the switch, so a code with no case keeps it; for example
        // 107 is not listed and reports "Not Available (107)", while -1 reports "Not Available
        // (-1)".
        String message = "Not Available (" + error + ")";
        // Each case only overwrites message and ends with break, so exactly one label applies and
        // no case falls into the next. The listed codes are not contiguous: 101, 107, 111, 112,
        // 206, 207 and 222 to 234, among others, all take the fallback. For example error(c, 108)
        // sets "Timed Out (108)".
        switch (error) {
            case 100:
                message = "Connect Failed (100)";
                break;
            case 102:
                message = "No Coverage (102)";
                break;
            case 103:
                message = "XML Parse (103)";
                break;
            case 104:
                message = "Unknown (104)";
                break;
            case 105:
                message = "XML Write (105)";
                break;
            case 106:
                message = "Saving (106)";
                break;
            case 108:
                message = "Timed Out (108)";
                break;
            case 109:
                message = "Activation Code Not Found (109)";
                break;
            case 110:
                message = "Activation Code Expired (110)";
                break;
            case 113:
                message = "Unrecognized XML (113)";
                break;
            case 114:
                message = "Empty Reponse (114)";
                break;
            case 200:
                message = "Login Failed (200)";
                break;
            case 201:
                message = "Adding Activity (201)";
                break;
            case 202:
                message = "NO Activity XML (202)";
                break;
            case 203:
                message = "Missing Packet Section (203)";
                break;
            case 204:
                message = "With Refresh (204)";
                break;
            case 205:
                message = "Old Refresh (205)";
                break;
            case 208:
                message = "XSD Exception (208)";
                break;
            case 209:
                message = "Missing Schema ID (209)";
                break;
            case 210:
                message = "Missing Command Section (210)";
                break;
            case 211:
                message = "Missing Auth Section (211)";
                break;
            case 212:
                message = "Missing Device Section (212)";
                break;
            case 213:
                message = "Missing App Section (213)";
                break;
            case 214:
                message = "Packet Validation (214)";
                break;
            case 215:
                message = "Unknown Server Error (215)";
                break;
            case 216:
                message = "No Refresh File (216)";
                break;
            case 217:
                message = "Parameter (217)";
                break;
            case 218:
                message = "Compression Invalid XML (218)";
                break;
            case 219:
                message = "IP Not Permitted (219)";
                break;
            case 220:
                message = "Company Account Disabled (220)";
                break;
            case 221:
                message = "User Account Disabled (221)";
                break;
            case 235:
                message = "Segmented PIN Not Found (235)";
                break;
        }
        // Feature and property are fixed here, so every error event lands under ("App", "Error",
        // message) and goes through the same logging rule as any other event.
        track(c, AnalyticsHelper.ANALYTICS_FEATURE_APP, AnalyticsHelper.ANALYTICS_PROPERTY_ERROR, message);
    }

    /**
     * Reports the caller's feature and property with the value fixed to "Failure".
     */
    public static void failure(Context c, String feature, String property) {
        track(c, feature, property, ANALYTICS_VALUE_FAILURE);
    }

    /**
     * Reports the caller's feature and property with the value fixed to "Rename".
     */
    public static void rename(Context c, String feature, String property) {
        track(c, feature, property, ANALYTICS_VALUE_RENAME);
    }

    /**
     * Reports the caller's feature and property with the value fixed to "Search".
     */
    public static void search(Context c, String feature, String property) {
        track(c, feature, property, ANALYTICS_VALUE_SEARCH);
    }

    /**
     * Reports the caller's feature and property with the value fixed to "Select".
     */
    public static void select(Context c, String feature, String property) {
        track(c, feature, property, ANALYTICS_VALUE_SELECT);
    }

    /**
     * Unlike the other wrappers it takes no property, since both the property and the value are
     * fixed; show(c, ANALYTICS_FEATURE_HELP) reports ("Help Screen", "Screen", "Shown").
     */
    public static void show(Context c, String feature) {
        track(c, feature, ANALYTICS_PROPERTY_SCREEN, ANALYTICS_VALUE_SHOWN);
    }

    /**
     * Reports the caller's feature and property with the value fixed to "Success".
     */
    public static void success(Context c, String feature, String property) {
        track(c, feature, property, ANALYTICS_VALUE_SUCCESS);
    }

    /**
     * Reports the caller's feature and property with the value fixed to "Tap".
     */
    public static void tap(Context c, String feature, String property) {
        track(c, feature, property, ANALYTICS_VALUE_TAP);
    }

    /**
     * Every other method here funnels into this one, so a change to reporting or logging belongs
     * here and reaches all events. The Context is used only to read the log-level setting, not for
     * the bridge call.
     */
    public static void track(Context c, String feature, String property, String value) {
        // The event goes to the bridge before the log-level check, so the logging setting has no
        // effect on whether an event is reported.
        DNBridgeHolder.getBridge().trackEvent(feature, property, value);
        // Only a level equal to exactly 1 adds a log line; 0, 2 or any other value skips it. For
        // example, at level 1, show(c, ANALYTICS_FEATURE_HELP) writes "ANSR:Help
        // Screen/Screen/Shown", and string concatenation turns a null argument into the text
        // "null" in that line.
        if (AppSettings.getLogLevel(c) == 1) {
            LogFile.d("ANSR:" + feature + "/" + property + "/" + value);
        }
    }

    /**
     * Reports the caller's feature and property with the value fixed to "Update".
     */
    public static void update(Context c, String feature, String property) {
        track(c, feature, property, ANALYTICS_VALUE_UPDATE);
    }
}
