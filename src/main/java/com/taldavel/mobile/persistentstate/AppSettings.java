/*
 * Persists the app's per-install settings, signed-in employee state and remembered selections as
 * typed key/value pairs in one private SharedPreferences file, and derives a few values from them.
 * Accessors go through a small set of private typed helpers that all open the same file, so each
 * key must always be read and written with the same type. Reads fall back to a per-key default
 * only while the key is absent, and every write commits synchronously. Higher-level methods
 * combine these settings with database lookups through a DataContext to refresh cached names,
 * reset defaults whose records are gone, build view settings and produce SQL sort fragments. The
 * only in-memory state is the static PinBypass flag.
 */
package com.taldavel.mobile.persistentstate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.EntityViewSettings;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AppSettings {

    /**
     * Static and never written to preferences, so it lives only in process memory and starts false
     * again whenever the process is recreated; any class can change it.
     */
    public static boolean PinBypass = false;

    /**
     * Name of the single preferences file that every helper below opens; renaming it would leave
     * all previously stored settings in the file under the old name, where these accessors would
     * no longer find them.
     */
    public static final String PREFS_NAME = "CorePrefs";

    /**
     * Mode 0 is Context.MODE_PRIVATE. The default is returned only when the key is absent; if the
     * key exists with a different stored type, SharedPreferences throws ClassCastException, so a
     * key must keep the type it was first written with.
     */
    private static float getFloat(Context context, String key, float defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, 0).getFloat(key, defaultValue);
    }

    /**
     * Same read pattern as getFloat for int keys; a key stored as a long or string would throw
     * here instead of returning the default.
     */
    private static int getInteger(Context context, String key, int defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, 0).getInt(key, defaultValue);
    }

    /**
     * Most timestamps in this class are read through here as epoch milliseconds, with 0 meaning
     * not set.
     */
    private static long getLong(Context context, String key, long defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, 0).getLong(key, defaultValue);
    }

    /**
     * Returns the default when the key is absent, including after a null was written through
     * setString, which removes the key.
     */
    private static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, 0).getString(key, defaultValue);
    }

    /**
     * Each setter opens an editor for one key and commits it; commit blocks until the change is
     * written, so a series of setter calls costs one disk write per call.
     */
    private static void setFloat(Context context, String key, float value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Same one-key synchronous commit as setFloat, for int values.
     */
    private static void setInteger(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Same one-key commit for long values; the timestamp setters use it with 0 as the cleared
     * value.
     */
    private static void setLong(Context context, String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * SharedPreferences treats a null string as removing the key, so after writing null,
     * settingExists returns false and getString falls back to its default.
     */
    private static void setString(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Locations are stored as XML text built by setLocation. An absent key and text that
     * LocationHelper.fromXml cannot parse both yield null; the parse failure is only logged, so
     * callers cannot tell the two cases apart.
     */
    private static Location getLocation(Context context, String key) {
        String locationXml = context.getSharedPreferences(PREFS_NAME, 0).getString(key, null);
        if (locationXml != null) {
            try {
                return LocationHelper.fromXml(locationXml);
            } catch (Exception e) {
                LogFile.e(e);
            }
        }
        return null;
    }

    /**
     * Serializes through LocationHelper.toXml with its flag set to true and stores the text under
     * the given key with a synchronous commit.
     */
    private static void setLocation(Context context, String key, Location location) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        String locationXml = LocationHelper.toXml(location, true);
        editor.putString(key, locationXml);
        editor.commit();
    }

    /**
     * Checks presence, not value: a key holding 0 or an empty string still counts as existing,
     * while a string key cleared with null does not.
     */
    public static boolean settingExists(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, 0).contains(key);
    }

    // AppSettings Data Element Definitions
    //

    public static String getCompanyCode(Context context) {
        // Null until a company code has been stored.
        return getString(context, "companyCode", null);
    }

    public static void setCompanyCode(Context context, String value) {
        setString(context, "companyCode", value);
    }

    /**
     * Falls back to PROD while the key is absent.
     */
    public static String getEnvironmentName(Context context) {
        return getString(context, "environmentName", "PROD");
    }

    /**
     * Service type and environment id both read 0 when absent.
     */
    public static int getServiceType(Context context) {
        return getInteger(context, "serviceType", 0);
    }

    /**
     * The default is a bare host name with no scheme or path, so callers that build URLs from this
     * value must add those themselves; the same holds for getV4ApiUrl.
     */
    public static String getV3ApiUrl(Context context) {
        return getString(context, "v3ApiUrl", "api.vendor.example");
    }

    public static String getV4ApiUrl(Context context) {
        return getString(context, "v4ApiUrl", "app.vendor.example");
    }

    public static int getEnvironmentId(Context context) {
        return getInteger(context, "environmentId", 0);
    }

    /**
     * Takes a boxed Integer that is unboxed when passed to setInteger, so passing null throws
     * NullPointerException instead of clearing the setting.
     */
    public static void setServiceType(Context context, Integer value) {
        setInteger(context, "serviceType", value);
    }

    public static int getUseSsl(Context context) {
        // SSL is always on at runtime.
        return 1;
    }

    public static void setUseSsl(Context context, int value) {
        setInteger(context, "useSsl", value);
    }

    public static String getCompanyName(Context context) {
        return getString(context, "companyName", null);
    }

    public static void setCompanyName(Context context, String value) {
        setString(context, "companyName", value);
    }

    /**
     * Stored as an int flag rather than a boolean, like most switches in this class, and read as 0
     * when never set.
     */
    public static int getIsSaasApp(Context context) {
        return getInteger(context, "isSaasApp", 0);
    }

    public static void setIsSaasApp(Context context, int value) {
        setInteger(context, "isSaasApp", value);
    }

    /**
     * Stored as text produced by Misc.formatLocalDateTimeForXml and read back with
     * Misc.parseLocalDateTimeString; an absent key returns null without calling the parser.
     */
    public static LocalDateTime getCompanyNameLastUpdateAttempt(Context context) {
        String date = getString(context, "companyNameLastUpdateAttempt", null);
        return date == null ? null : Misc.parseLocalDateTimeString(date);
    }

    /**
     * Passing null removes the key, so the next getCompanyNameLastUpdateAttempt returns null.
     */
    public static void setCompanyNameLastUpdateAttempt(Context context, LocalDateTime value) {
        if (value == null) {
            setString(context, "companyNameLastUpdateAttempt", null);
        } else {
            setString(context, "companyNameLastUpdateAttempt", Misc.formatLocalDateTimeForXml(value));
        }
    }

    /**
     * Resets all employee keys together: the string keys are removed by writing null, while the
     * masks and language are set to 0 rather than removed, so settingExists still reports them.
     * Afterwards getEmployeeGuid returns null, which makes verifyStateInfo skip
     * updateEmployeeName.
     */
    public static void clearCurrentEmployee(Context context) {
        setEmployeeName(context, null);
        setEmployeeData(context, null);
        setEmployeeGuid(context, null);
        setEmployeeSecurityMask(context, 0L);
        setEmployeeApplicationMask(context, 0L);
        setEmployeeLanguage(context, 0);
    }

    /**
     * Caches the signed-in employee's name, GUID, masks, language and serialized record so later
     * reads need no database access; the employee must not be null. The display name is built from
     * view settings read at call time, so changing the employee show or display-order keys later
     * leaves the cached name out of date until updateEmployeeName runs.
     */
    public static void setCurrentEmployee(Context context, Employee employee, DataContext dc) {
        setEmployeeName(context, employee.getDescription(getEntityViewSettings(context, Entity.EMPLOYEE)));
        setEmployeeGuid(context, employee.getGuid());
        setEmployeeApplicationMask(context, employee.getApplicationMask());
        setEmployeeLanguage(context, employee.getLanguage());
        setEmployeeData(context, Misc.employeeToString(employee));
        // The role's summation mask takes precedence over the employee's own mask.
        if (employee.getSecurityRoleGuid() != null) {
            // The role is looked up by GUID through the given DataContext, and its summation mask
            // is stored under the same key the employee's own mask would otherwise use.
            setEmployeeSecurityMask(context, SecurityRole.get(dc, employee.getSecurityRoleGuid()).getSummationMask());
        } else {
            setEmployeeSecurityMask(context, employee.getSecurityRoleMask());
        }
    }

    /**
     * Holds the string produced by Misc.employeeToString in setCurrentEmployee, and null when no
     * employee is set.
     */
    public static String getEmployeeData(Context context) {
        return getString(context, "employeeData", null);
    }

    public static void setEmployeeData(Context context, String value) {
        setString(context, "employeeData", value);
    }

    /**
     * A non-null value is what verifyStateInfo uses to decide that an employee is signed in. The
     * setter is private, and within this class only setCurrentEmployee and clearCurrentEmployee
     * call it.
     */
    public static String getEmployeeGuid(Context context) {
        return getString(context, "employeeGuid", null);
    }

    private static void setEmployeeGuid(Context context, String value) {
        setString(context, "employeeGuid", value);
    }

    public static String getEmployeeName(Context context) {
        return getString(context, "employeeName", null);
    }

    private static void setEmployeeName(Context context, String value) {
        setString(context, "employeeName", value);
    }

    /**
     * Reads 0, meaning no bits set, both when no employee was ever stored and after
     * clearCurrentEmployee.
     */
    public static long getEmployeeApplicationMask(Context context) {
        return getLong(context, "employeeApplicationMask", 0L);
    }

    private static void setEmployeeApplicationMask(Context context, long value) {
        setLong(context, "employeeApplicationMask", value);
    }

    /**
     * Reads the key employeePermissions, not a key named after the method; setEmployeeSecurityMask
     * writes the same key, and renaming it in either place would lose stored masks.
     */
    public static long getEmployeeSecurityMask(Context context) {
        return getLong(context, "employeePermissions", 0L);
    }

    private static void setEmployeeSecurityMask(Context context, long value) {
        setLong(context, "employeePermissions", value);
    }

    /**
     * Also drives LanguageId in getEntityViewSettings and the cost code name column in getSortSql,
     * where 1 and 2 pick other columns and any other value, including the default 0, uses the
     * plain name.
     */
    public static int getEmployeeLanguage(Context context) {
        return getInteger(context, "employeeLanguage", 0);
    }

    private static void setEmployeeLanguage(Context context, int value) {
        setInteger(context, "employeeLanguage", value);
    }

    /**
     * Stored as text via Misc.formatDateForXml and read back with Misc.parseDateTimeString; null
     * when never recorded.
     */
    public static Date getLastSyncAttempt(Context context) {
        String date = getString(context, "syncAttempt", null);
        return date == null ? null : Misc.parseDateTimeString(date);
    }

    public static void setLastSyncAttempt(Context context, Date value) {
        if (value == null) {
            setString(context, "syncAttempt", null);
        } else {
            setString(context, "syncAttempt", Misc.formatDateForXml(value));
        }
    }

    /**
     * Returns raw epoch milliseconds rather than a Date, with 0 meaning never refreshed; the
     * setter takes a Date and stores its getTime value, so a Date at 1000 ms stores 1000.
     */
    public static long getLastRefreshDate(Context context) {
        return getLong(context, "lastRefreshDate", 0L);
    }

    public static void setLastRefreshDate(Context context, Date value) {
        if (value == null) {
            setLong(context, "lastRefreshDate", 0L);
        } else {
            setLong(context, "lastRefreshDate", value.getTime());
        }
    }

    /**
     * A stored 0 is treated as never launched. On that first read the current time is persisted
     * and also returned, so later calls return that first-seen time until setLastLaunchDate
     * changes it. Setting null stores 0, which makes the next read initialize it to the current
     * time again.
     */
    public static Date getLastLaunchDate(Context context) {
        long value = getLong(context, "lastLaunchDate", 0L);
        if (value == 0) {
            // Store the current time on first request if no value exists yet.
            setLastLaunchDate(context, Calendar.getInstance().getTime());
            return Calendar.getInstance().getTime();
        }
        return new Date(value);
    }

    public static void setLastLaunchDate(Context context, Date value) {
        if (value == null) {
            setLong(context, "lastLaunchDate", 0L);
        } else {
            setLong(context, "lastLaunchDate", new Long(value.getTime()));
        }
    }

    public static String getLastLaunchVersion(Context context) {
        return getString(context, "lastLaunchVersion", null);
    }

    public static void setLastLaunchVersion(Context context, String value) {
        setString(context, "lastLaunchVersion", value);
    }

    /**
     * Same lazy initialization as getLastLaunchDate: the first read with no stored value records
     * and returns the current time, so a never-sent state reads as sent at that moment.
     */
    public static Date getCrumbLastSendDate(Context context) {
        long value = getLong(context, "crumbLastSendDate", 0L);
        if (value == 0) {
            // Store the current time on first request if no value exists yet.
            setCrumbLastSendDate(context, Calendar.getInstance().getTime());
            return Calendar.getInstance().getTime();
        }
        return new Date(value);
    }

    public static void setCrumbLastSendDate(Context context, Date value) {
        if (value == null) {
            setLong(context, "crumbLastSendDate", 0L);
        } else {
            setLong(context, "crumbLastSendDate", new Long(value.getTime()));
        }
    }

    /**
     * Epoch milliseconds of the last sync, 0 if never set or if cleared with null.
     */
    public static long getLastSyncDate(Context context) {
        return getLong(context, "lastSyncDate", 0L);
    }

    public static void setLastSyncDate(Context context, Date value) {
        if (value == null) {
            setLong(context, "lastSyncDate", 0L);
        } else {
            setLong(context, "lastSyncDate", value.getTime());
        }
    }

    /**
     * Same 0-means-unset long timestamp convention as getLastSyncDate.
     */
    public static long getLastClockEventDate(Context context) {
        return getLong(context, "lastClockEventDate", 0L);
    }

    public static void setLastClockEventDate(Context context, Date value) {
        if (value == null) {
            setLong(context, "lastClockEventDate", 0L);
        } else {
            setLong(context, "lastClockEventDate", value.getTime());
        }
    }

    public static int getAutoLogout(Context context) {
        return getInteger(context, "autoLogout", 0);
    }

    public static void setAutoLogout(Context context, int value) {
        setInteger(context, "autoLogout", value);
    }

    public static String getApprovalSignature(Context context) {
        return getString(context, "approvalSignature", null);
    }

    public static void setApprovalSignature(Context context, String value) {
        setString(context, "approvalSignature", value);
    }

    /**
     * Each language keeps its own key, and each returns null until set; there is no fallback from
     * one language's message to another's.
     */
    public static String getApprovalMessageEn(Context context) {
        return getString(context, "approvalMessageEn", null);
    }

    public static void setApprovalMessageEn(Context context, String value) {
        setString(context, "approvalMessageEn", value);
    }

    public static String getApprovalMessageEs(Context context) {
        return getString(context, "approvalMessageEs", null);
    }

    public static void setApprovalMessageEs(Context context, String value) {
        setString(context, "approvalMessageEs", value);
    }

    public static String getApprovalMessageFr(Context context) {
        return getString(context, "approvalMessageFr", null);
    }

    public static void setApprovalMessageFr(Context context, String value) {
        setString(context, "approvalMessageFr", value);
    }

    /**
     * Defaults to 1, while the employee counterpart below defaults to 0; once any value is
     * written, the default no longer applies, even if that value is 0.
     */
    public static int getShowCrewConfirmation(Context context) {
        final int DEFAULT = 1;
        return getInteger(context, "showCrewConfirmation", DEFAULT);
    }

    public static void setShowCrewConfirmation(Context context, int value) {
        setInteger(context, "showCrewConfirmation", value);
    }

    public static int getShowEmployeeConfirmation(Context context) {
        final int DEFAULT = 0;
        return getInteger(context, "showEmployeeConfirmation", DEFAULT);
    }

    public static void setShowEmployeeConfirmation(Context context, int value) {
        setInteger(context, "showEmployeeConfirmation", value);
    }

    public static int getRequireFix(Context context) {
        return getInteger(context, "requireFix", 0);
    }

    public static void setRequireFix(Context context, int value) {
        setInteger(context, "requireFix", value);
    }

    /**
     * Defaults to 1, as does the group variant below, while the prompt and require-comment flags
     * default to 0.
     */
    public static int getAllowClockEventComment(Context context) {
        return getInteger(context, "allowClockEventComment", 1);
    }

    public static void setAllowClockEventComment(Context context, int value) {
        setInteger(context, "allowClockEventComment", value);
    }

    public static int getAllowClockEventCommentPrompt(Context context) {
        return getInteger(context, "allowClockEventCommentPrompt", 0);
    }

    public static void setAllowClockEventCommentPrompt(Context context, int value) {
        setInteger(context, "allowClockEventCommentPrompt", value);
    }

    public static int getRequireCommentIfPrompted(Context context) {
        return getInteger(context, "requireCommentIfPrompted", 0);
    }

    public static void setRequireCommentIfPrompted(Context context, int value) {
        setInteger(context, "requireCommentIfPrompted", value);
    }

    public static int getAllowGroupClockEventComment(Context context) {
        return getInteger(context, "allowGroupClockEventComment", 1);
    }

    public static void setAllowGroupClockEventComment(Context context, int value) {
        setInteger(context, "allowGroupClockEventComment", value);
    }

    public static int getAllowGroupClockEventCommentPrompt(Context context) {
        return getInteger(context, "allowGroupClockEventCommentPrompt", 0);
    }

    public static void setAllowGroupClockEventCommentPrompt(Context context, int value) {
        setInteger(context, "allowGroupClockEventCommentPrompt", value);
    }

    public static int getDisableFlash(Context context) {
        return getInteger(context, "disableFlash", 0);
    }

    public static void setDisableFlash(Context context, int value) {
        setInteger(context, "disableFlash", value);
    }

    public static int getCameraMode(Context context) {
        return getInteger(context, "cameraMode", 0);
    }

    public static void setDisableElapsedTime(Context context, int value) {
        setInteger(context, "disableElapsedTime", value);
    }

    /**
     * The key is spelled exactly like the method name, employeStateCleared; both accessors must
     * keep that spelling to reach stored values.
     */
    public static int getEmployeStateCleared(Context context) {
        return getInteger(context, "employeStateCleared", 0);
    }

    public static void setEmployeStateCleared(Context context, int value) {
        setInteger(context, "employeStateCleared", value);
    }

    /**
     * Remembered group selections are plain GUID strings, null until something is chosen; writing
     * null removes the key.
     */
    public static String getMostRecentEmployeeGroupGuid(Context context) {
        return getString(context, "mostRecentEmployeeGroupGuid", null);
    }

    public static void setMostRecentEmployeeGroupGuid(Context context, String value) {
        setString(context, "mostRecentEmployeeGroupGuid", value);
    }

    public static String getMostRecentJobsiteGroupGuid(Context context) {
        return getString(context, "mostRecentJobsiteGroupGuid", null);
    }

    public static void setMostRecentJobsiteGroupGuid(Context context, String value) {
        setString(context, "mostRecentJobsiteGroupGuid", value);
    }

    public static String getMostRecentCostCodeGroupGuid(Context context) {
        return getString(context, "mostRecentCostCodeGroupGuid", null);
    }

    public static void setMostRecentCostCodeGroupGuid(Context context, String value) {
        setString(context, "mostRecentCostCodeGroupGuid", value);
    }


    public static String getMostRecentEquipmentGroupGuid(Context context) {
        return getString(context, "mostRecentEquipmentGroupGuid", null);
    }

    public static void setMostRecentEquipmentGroupGuid(Context context, String value) {
        setString(context, "mostRecentEquipmentGroupGuid", value);
    }

    public static void setExpenseUsageMostRecentExpenseTypeGuid(Context context, String value) {
        setString(context, "expenseUsageMostRecentExpenseTypeGuid", value);
    }

    public static void setExpenseUsageMostRecentEmployeeGuid(Context context, String value) {
        setString(context, "expenseUsageMostRecentEmployeeGuid", value);
    }

    public static void setExpenseUsageMostRecentJobsiteGuid(Context context, String value) {
        setString(context, "expenseUsageMostRecentJobsiteGuid", value);
    }

    /**
     * The expense usage selections follow the same rule: each GUID is stored verbatim under its
     * own key and reads null when absent.
     */
    public static String getExpenseUsageMostRecentExpenseTypeGuid(Context context) {
        return getString(context, "expenseUsageMostRecentExpenseTypeGuid", null);
    }

    public static String getExpenseUsageMostRecentEmployeeGuid(Context context) {
        return getString(context, "expenseUsageMostRecentEmployeeGuid", null);
    }

    public static String getExpenseUsageMostRecentJobsiteGuid(Context context) {
        return getString(context, "expenseUsageMostRecentJobsiteGuid", null);
    }

    /**
     * Stored as a raw long, 0 when absent.
     */
    public static long getMostRecentTimeZoneOffset(Context context) {
        return getLong(context, "mostRecentTimeZoneOffset", 0L);
    }

    public static void setMostRecentTimeZoneOffset(Context context, long value) {
        setLong(context, "mostRecentTimeZoneOffset", value);
    }

    public static long getLastTimeZoneChangeDate(Context context) {
        return getLong(context, "lastTimeZoneChangeDate", 0L);
    }

    public static int getAllowUnknownLocationAccuracy(Context context) {
        return getInteger(context, "allowUnknownLocationAccuracy", 0);
    }

    public static void setAllowUnknownLocationAccuracy(Context context, int value) {
        setInteger(context, "allowUnknownLocationAccuracy", value);
    }

    /**
     * Defaults to 1 when absent.
     */
    public static int getSendAfterClockIn(Context context) {
        return getInteger(context, "sendAfterClockIn", 1);
    }

    public static void setSendAfterClockIn(Context context, int value) {
        setInteger(context, "sendAfterClockIn", value);
    }

    /**
     * A counter stored as an int, starting at 0 when absent and kept across launches because it
     * lives in preferences.
     */
    public static int getExactAlarmPromptCount(Context context) {
        return getInteger(context, "exactAlarmPromptCount", 0);
    }

    public static void setExactAlarmPromptCount(Context context, int value) {
        setInteger(context, "exactAlarmPromptCount", value);
    }

    public static int getCrewSizeWarning(Context context) {
        return getInteger(context, "crewSizeWarning", 0);
    }

    public static void setCrewSizeWarning(Context context, int value) {
        setInteger(context, "crewSizeWarning", value);
    }

    /**
     * Both crew size values read 0 when absent.
     */
    public static int getCrewSizeLimit(Context context) {
        return getInteger(context, "crewSizeLimit", 0);
    }

    public static void setCrewSizeLimit(Context context, int value) {
        setInteger(context, "crewSizeLimit", value);
    }

    /**
     * Kept as opaque strings, as is the restricted time zone value below; no parsing happens here,
     * so the format is whatever the writer stored.
     */
    public static String getRestrictedClockInTime(Context context) {
        return getString(context, "restrictedClockInTime", null);
    }

    public static void setRestrictedClockInTime(Context context, String value) {
        setString(context, "restrictedClockInTime", value);
    }

    public static String getRestrictedTimeZones(Context context) {
        return getString(context, "restrictedTimeZones", null);
    }

    public static void setRestrictedTimeZones(Context context, String value) {
        setString(context, "restrictedTimeZones", value);
    }

    public static void setTimeCardTimeOut(Context context, int value) {
        setInteger(context, "timeCardTimeOut", value);
    }

    /**
     * The jobsite show and sort values feed getEntityViewSettings, and the sort value also selects
     * the SQL fragment in getSortSql, where only 0 and 2 produce a jobsite fragment.
     */
    public static int getJobsiteShow(Context context) {
        return getInteger(context, "jobsiteShow", 0);
    }

    public static void setJobsiteShow(Context context, int value) {
        setInteger(context, "jobsiteShow", value);
    }

    public static int getJobsiteSortBy(Context context) {
        return getInteger(context, "jobsiteSortBy", 0);
    }

    public static void setJobsiteSortBy(Context context, int value) {
        setInteger(context, "jobsiteSortBy", value);
    }

    public static int getEmployeeShow(Context context) {
        return getInteger(context, "employeeShow", 0);
    }

    public static void setEmployeeShow(Context context, int value) {
        setInteger(context, "employeeShow", value);
    }

    /**
     * Employee sort values 0, 1 and 2 each have a getSortSql fragment; any other value makes that
     * method return null.
     */
    public static int getEmployeeSortBy(Context context) {
        return getInteger(context, "employeeSortBy", 0);
    }

    public static void setEmployeeSortBy(Context context, int value) {
        setInteger(context, "employeeSortBy", value);
    }

    /**
     * Defaults to 14 when absent; writing 0 stores 0 rather than restoring the default.
     */
    public static int getMaxTimeSpan(Context context) {
        return getInteger(context, "maxTimeSpan", 14);
    }

    public static void setMaxTimeSpan(Context context, int value) {
        setInteger(context, "maxTimeSpan", value);
    }

    /**
     * Defaults to 8 when absent.
     */
    public static int getMaxContiguousTimeBlock(Context context) {
        return getInteger(context, "maxContiguousTimeBlock", 8);
    }

    public static void setMaxContiguousTimeBlock(Context context, int value) {
        setInteger(context, "maxContiguousTimeBlock", value);
    }

    /**
     * Read and written under the key stickyLocations, which is shorter than the method name.
     */
    public static int getStickyLocationsEnabled(Context context) {
        return getInteger(context, "stickyLocations", 0);
    }

    public static void setStickyLocationsEnabled(Context context, int value) {
        setInteger(context, "stickyLocations", value);
    }

    /**
     * Defaults to 1 when absent.
     */
    public static int getMarkRecordsCollected(Context context) {
        return getInteger(context, "markRecordsCollected", 1);
    }

    public static void setMarkRecordsCollected(Context context, int value) {
        setInteger(context, "markRecordsCollected", value);
    }

    public static int getAskOutJobsite(Context context) {
        return getInteger(context, "askOutJobsite", 0);
    }

    public static void setAskOutJobsite(Context context, int value) {
        setInteger(context, "askOutJobsite", value);
    }

    public static int getCollectOnlyMode(Context context) {
        return getInteger(context, "collectOnlyMode", 0);
    }

    public static void setCollectOnlyMode(Context context, int value) {
        setInteger(context, "collectOnlyMode", value);
    }

    public static String getClockForMostRecentEmployeeGroupGuid(Context context) {
        return getString(context, "clockForMostRecentEmployeeGroupGuid", null);
    }

    public static void setClockForMostRecentEmployeeGroupGuid(Context context, String value) {
        setString(context, "clockForMostRecentEmployeeGroupGuid", value);
    }

    public static String getClockForMostRecentEmployeeGuid(Context context) {
        return getString(context, "clockForMostRecentEmployeeGuid", null);
    }

    public static void setClockForMostRecentEmployeeGuid(Context context, String value) {
        setString(context, "clockForMostRecentEmployeeGuid", value);
    }

    public static String getClockForMostRecentJobsiteGuid(Context context) {
        return getString(context, "clockForMostRecentJobsiteGuid", null);
    }

    public static void setClockForMostRecentJobsiteGuid(Context context, String value) {
        setString(context, "clockForMostRecentJobsiteGuid", value);
    }

    public static String getClockForMostRecentCostCodeGuid(Context context) {
        return getString(context, "clockForMostRecentCostCodeGuid", null);
    }

    public static void setClockForMostRecentCostCodeGuid(Context context, String value) {
        setString(context, "clockForMostRecentCostCodeGuid", value);
    }

    /**
     * The equipment GUIDs share one string key and are stored verbatim, so any joining and
     * splitting is left to the caller.
     */
    public static String getClockForMostRecentEquipmentGuids(Context context) {
        return getString(context, "clockForMostRecentEquipmentGuids", null);
    }

    public static void setClockForMostRecentEquipmentGuids(Context context, String value) {
        setString(context, "clockForMostRecentEquipmentGuids", value);
    }

    public static String getMaterialUsageMostRecentJobsiteGuid(Context context) {
        return getString(context, "materialUsageMostRecentJobsiteGuid", null);
    }

    public static void setMaterialUsageMostRecentJobsiteGuid(Context context, String value) {
        setString(context, "materialUsageMostRecentJobsiteGuid", value);
    }

    public static String getMaterialUsageMostRecentMaterialGuid(Context context) {
        return getString(context, "materialUsageMostRecentMaterialGuid", null);
    }

    public static void setMaterialUsageMostRecentMaterialGuid(Context context, String value) {
        setString(context, "materialUsageMostRecentMaterialGuid", value);
    }

    public static int getLastSyncWithGroups(Context context) {
        return getInteger(context, "lastSyncWithGroups", 0);
    }

    public static void setLastSyncWithGroups(Context context, int value) {
        setInteger(context, "lastSyncWithGroups", value);
    }

    /**
     * Defaults to 1 when absent.
     */
    public static int getRequireLocationServices(Context context) {
        return getInteger(context, "requireLocationServices", 1);
    }

    public static void setRequireLocationServices(Context context, int value) {
        setInteger(context, "requireLocationServices", value);
    }

    /**
     * The key ends in uppercase URL; stored values are found only under that exact spelling.
     */
    public static String getPrivacyPolicyUrl(Context context) {
        return getString(context, "privacyPolicyURL", null);
    }

    public static void setPrivacyPolicyUrl(Context context, String value) {
        setString(context, "privacyPolicyURL", value);
    }

    public static String getDefaultJobsiteName(Context context) {
        return getString(context, "defaultJobsiteName", null);
    }

    public static void setDefaultJobsiteName(Context context, String value) {
        setString(context, "defaultJobsiteName", value);
    }

    /**
     * updateDefaultJobsite keeps and refreshes the default GUID and name only while this flag is
     * exactly 1; any other value makes that method clear both.
     */
    public static int getDefaultJobsiteActive(Context context) {
        return getInteger(context, "defaultJobsiteActive", 0);
    }

    public static void setDefaultJobsiteActive(Context context, int value) {
        setInteger(context, "defaultJobsiteActive", value);
    }

    public static String getDefaultJobsiteGuid(Context context) {
        return getString(context, "defaultJobsiteGuid", null);
    }

    public static void setDefaultJobsiteGuid(Context context, String value) {
        setString(context, "defaultJobsiteGuid", value);
    }

    public static String getDefaultCostCodeName(Context context) {
        return getString(context, "defaultCostCodeName", null);
    }

    public static void setDefaultCostCodeName(Context context, String value) {
        setString(context, "defaultCostCodeName", value);
    }

    /**
     * updateDefaultCostCode applies the same rule for the default cost code: only exactly 1 keeps
     * the GUID and name.
     */
    public static int getDefaultCostCodeActive(Context context) {
        return getInteger(context, "defaultCostCodeActive", 0);
    }

    public static void setDefaultCostCodeActive(Context context, int value) {
        setInteger(context, "defaultCostCodeActive", value);
    }

    public static String getDefaultCostCodeGuid(Context context) {
        return getString(context, "defaultCostCodeGuid", null);
    }

    public static void setDefaultCostCodeGuid(Context context, String value) {
        setString(context, "defaultCostCodeGuid", value);
    }

    /**
     * The default depends on the build type reported by the bridge: a build type equal to Release,
     * ignoring case, gives 0, and anything else gives 1. Java evaluates that argument before
     * getInteger runs, so the bridge is queried, and must be available, even when a stored level
     * exists.
     */
    public static int getLogLevel(Context context) {
        return getInteger(context, "logLevel",
                DNBridgeHolder.getBridge().getBuildType().equalsIgnoreCase("Release") ? 0 : 1);
    }

    public static void setLogLevel(Context context, int value) {
        setInteger(context, "logLevel", value);
    }

    /**
     * The key is localizationDotMode, which differs from the method name.
     */
    public static int getDotMode(Context context) {
        return getInteger(context, "localizationDotMode", 0);
    }

    public static void setDotMode(Context context, int value) {
        setInteger(context, "localizationDotMode", value);
    }

    /**
     * Appends a fixed service path to the stored base, or to the default host when unset; the
     * stored base therefore has to be given without a trailing slash, or the result would contain
     * a double slash.
     */
    public static String getCloudServiceMessagingUrl(Context context) {
        return getString(context, "cloudServiceUrl", "services.vendor.example") + "/share/Messaging.asmx";
    }

    /**
     * Shares the cloudServiceUrl key with getCloudServiceMessagingUrl and differs only in the
     * appended path.
     */
    public static String getCloudServiceUrl(Context context) {
        return getString(context, "cloudServiceUrl", "services.vendor.example") + "/share/connect.asmx";
    }

    public static int getMockNetworkSpeed(Context context) {
        return getInteger(context, "mockNetworkSpeed", 0);
    }

    public static void setMockNetworkSpeed(Context context, int value) {
        setInteger(context, "mockNetworkSpeed", value);
    }

    /**
     * Reads 0 when unset; this class applies no minimum, so callers must handle a zero timeout.
     */
    public static int getCloudServiceTimeout(Context context) {
        return getInteger(context, "cloudServiceTimeout", 0);
    }

    public static void setCloudServiceTimeout(Context context, int value) {
        setInteger(context, "cloudServiceTimeout", value);
    }

    /**
     * The nickname, email, password and auth token use keys with a jobClockNet prefix that differs
     * from the method names, unlike the company GUID; keep those strings unchanged to reach
     * existing values.
     */
    public static String getCloudServiceNickname(Context context) {
        return getString(context, "jobClockNetNickname", null);
    }

    public static void setCloudServiceNickname(Context context, String value) {
        setString(context, "jobClockNetNickname", value);
    }

    public static String getCloudServiceCompanyGuid(Context context) {
        return getString(context, "cloudServiceCompanyGuid", null);
    }

    public static void setCloudServiceCompanyGuid(Context context, String value) {
        setString(context, "cloudServiceCompanyGuid", value);
    }

    public static String getCloudServiceEmail(Context context) {
        return getString(context, "jobClockNetEmail", null);
    }

    public static void setCloudServiceEmail(Context context, String value) {
        setString(context, "jobClockNetEmail", value);
    }

    public static String getCloudServicePassword(Context context) {
        return getString(context, "jobClockNetPassword", null);
    }

    public static void setCloudServicePassword(Context context, String value) {
        setString(context, "jobClockNetPassword", value);
    }

    /**
     * Null until set; writing null removes the token.
     */
    public static String getCloudServiceAuthToken(Context context) {
        return getString(context, "jobClockNetAuthToken", null);
    }

    public static void setCloudServiceAuthToken(Context context, String value) {
        setString(context, "jobClockNetAuthToken", value);
    }

    public static int getOverrideDefaultLocationCostCode(Context context) {
        return getInteger(context, "overrideDefaultLocationCostCode", 0);
    }

    public static void setOverrideDefaultLocationCostCode(Context context, int value) {
        setInteger(context, "overrideDefaultLocationCostCode", value);
    }

    /**
     * Stored as one opaque string, with no splitting here.
     */
    public static String getFaceFrontCostCodes(Context context) {
        return getString(context, "faceFrontCostCodes", null);
    }

    public static void setFaceFrontCostCodes(Context context, String value) {
        setString(context, "faceFrontCostCodes", value);
    }

    public static int getUseEquipment(Context context) {
        return getInteger(context, "useEquipment", 0);
    }

    public static void setUseEquipment(Context context, int value) {
        setInteger(context, "useEquipment", value);
    }

    public static int getEquipmentShow(Context context) {
        return getInteger(context, "equipmentShow", 0);
    }

    public static void setEquipmentShow(Context context, int value) {
        setInteger(context, "equipmentShow", value);
    }

    public static int getEquipmentSortBy(Context context) {
        return getInteger(context, "equipmentSortBy", 0);
    }

    public static void setEquipmentSortBy(Context context, int value) {
        setInteger(context, "equipmentSortBy", value);
    }

    public static int getMaterialShow(Context context) {
        return getInteger(context, "materialShow", 0);
    }

    public static void setMaterialShow(Context context, int value) {
        setInteger(context, "materialShow", value);
    }

    public static int getMaterialSortBy(Context context) {
        return getInteger(context, "materialSortBy", 0);
    }

    public static void setMaterialSortBy(Context context, int value) {
        setInteger(context, "materialSortBy", value);
    }

    /**
     * Reads and writes the key autoSync and defaults to 1.
     */
    public static int getSyncFrequency(Context context) {
        return getInteger(context, "autoSync", 1);
    }

    public static void setSyncFrequency(Context context, int value) {
        setInteger(context, "autoSync", value);
    }

    /**
     * Entries are stored joined by commas. An absent or empty value splits into a list holding one
     * empty string, not an empty list, and an entry that itself contains a comma comes back as
     * several entries. The result is copied into a new ArrayList so callers can add or remove
     * items, which the fixed-size list from Arrays.asList would not allow.
     */
    public static List<String> getCommandHistory(Context context) {
        String commandList = getString(context, "commandHistory", "");
        return new ArrayList<String>(Arrays.asList(commandList.split(",")));
    }

    /**
     * TextUtils.join converts each element with toString and separates them with commas; an empty
     * list stores an empty string, which getCommandHistory reads back as one empty entry.
     */
    public static void setCommandHistory(Context context, List<String> commandList) {
        String commandHistory = TextUtils.join(",", commandList);
        setString(context, "commandHistory", commandHistory);
    }

    /**
     * Stored as a float, with a fixed default when absent.
     */
    public static float getGeoFenceRadiusDefault(Context context) {
        return getFloat(context, "geoFenceRadiusDefault", 0.4023368F);
    }

    public static void setGeoFenceRadiusDefault(Context context, float value) {
        setFloat(context, "geoFenceRadiusDefault", value);
    }

    public static String getSegmentId(Context context) {
        return getString(context, "segmentId", null);
    }

    public static void setSegmentId(Context context, String value) {
        setString(context, "segmentId", value);
    }

    public static int getSegmentationEnabled(Context context) {
        return getInteger(context, "segmentationEnabled", 0);
    }

    public static void setSegmentationEnabled(Context context, int value) {
        setInteger(context, "segmentationEnabled", value);
    }

    /**
     * Created lazily: the first call with no stored id generates one with Misc.createInstallId and
     * persists it, so later calls return the same value until the preferences are cleared.
     */
    public static String getInstallId(Context context) {
        String value = getString(context, "installId", null);
        if (value == null) {
            value = Misc.createInstallId();
            setString(context, "installId", value);
        }
        return value;
    }

    public static int getEnableReminders(Context context) {
        return getInteger(context, "enableReminders", 0);
    }

    public static void setEnableReminders(Context context, int value) {
        setInteger(context, "enableReminders", value);
    }

    public static int getEnablePocketClock(Context context) {
        return getInteger(context, "enablePocketClock", 0);
    }

    public static void setEnablePocketClock(Context context, int value) {
        setInteger(context, "enablePocketClock", value);
    }

    public static int getEnableJobClockReader(Context context) {
        return getInteger(context, "enableJobClockReader", 0);
    }

    public static void setEnableJobClockReader(Context context, int value) {
        setInteger(context, "enableJobClockReader", value);
    }

    /**
     * Counts how many of the two app flags equal exactly 1, giving 0, 1 or 2. For example,
     * PocketClock 1 and JobClockReader 0 give 1, and a stored 2 is not counted.
     */
    public static int getActivatedAppCount(Context context) {
        int activeCount = 0;
        if (AppSettings.getEnablePocketClock(context) == 1) {
            activeCount++;
        }
        if (AppSettings.getEnableJobClockReader(context) == 1) {
            activeCount++;
        }
        return activeCount;
    }

    /**
     * Defaults to 1 when absent.
     */
    public static int getDaylightSavingsFollowSettingValue(Context context) {
        return getInteger(context, "daylightSavingsFollowSettingValue", 1);
    }

    public static void setDaylightSavingsFollowSettingValue(Context context, int value) {
        setInteger(context, "daylightSavingsFollowSettingValue", value);
    }

    public static void setDaylightSavingsDelta(Context context, int value) {
        setInteger(context, "daylightSavingsDelta", value);
    }

    /**
     * Start and end are stored as epoch milliseconds, with null stored as 0.
     */
    public static void setDaylightSavingsStart(Context context, Date value) {
        if (value == null) {
            setLong(context, "daylightSavingsStart", 0L);
        } else {
            setLong(context, "daylightSavingsStart", value.getTime());
        }
    }

    public static void setDaylightSavingsEnd(Context context, Date value) {
        if (value == null) {
            setLong(context, "daylightSavingsEnd", 0L);
        } else {
            setLong(context, "daylightSavingsEnd", value.getTime());
        }
    }

    /**
     * Defaults to 60 when absent.
     */
    public static int getMobileLatestTimeRecordOffset(Context context) {
        return getInteger(context, "mobileLatestTimeRecordOffset", 60);
    }

    public static void setMobileLatestTimeRecordOffset(Context context, int value) {
        setInteger(context, "mobileLatestTimeRecordOffset", value);
    }

    /**
     * The stored key carries a get prefix; both accessors use that exact string, so it must stay
     * unchanged for existing values to be found.
     */
    public static int getEnableCrewLocationAutoSelect(Context context) {
        return getInteger(context, "getEnableCrewLocationAutoSelect", 0);
    }

    public static void setEnableCrewLocationAutoSelect(Context context, int value) {
        setInteger(context, "getEnableCrewLocationAutoSelect", value);
    }

    public static int getEnableBlazorScreens(Context context) {
        return getInteger(context, "enableBlazorScreens", 0);
    }

    public static void setEnableBlazorScreens(Context context, int value) {
        setInteger(context, "enableBlazorScreens", value);
    }

    /**
     * Defaults to 1 when absent, as does the site hub list flag below.
     */
    public static int getEnforceNetworkTime(Context context) {
        return getInteger(context, "enforceNetworkTime", 1);
    }

    public static void setEnforceNetworkTime(Context context, int value) {
        setInteger(context, "enforceNetworkTime", value);
    }

    public static int getSiteHubShowAllJobsitesInList(Context context) {
        return getInteger(context, "siteHubShowAllJobsitesInList", 1);
    }

    public static void setSiteHubShowAllJobsitesInList(Context context, int value) {
        setInteger(context, "siteHubShowAllJobsitesInList", value);
    }

    /**
     * The key is spelled sitehubJobsiteGuid, with a lowercase h, unlike the method name.
     */
    public static String getSiteHubJobsiteGuid(Context context) {
        return getString(context, "sitehubJobsiteGuid", null);
    }

    public static void setSiteHubJobsiteGuid(Context context, String value) {
        setString(context, "sitehubJobsiteGuid", value);
    }

    /**
     * Paired with the reminder position below; the two keys are written separately, so either can
     * be set or cleared without the other.
     */
    public static String getRemindersAtJobsiteGuid(Context context) {
        return getString(context, "remindersAtJobsiteGuid", null);
    }

    public static void setRemindersAtJobsiteGuid(Context context, String value) {
        setString(context, "remindersAtJobsiteGuid", value);
    }

    /**
     * Returns null both when never set and when the stored XML fails to parse.
     */
    public static Location getRemindersAtJobsitePosition(Context context) {
        return getLocation(context, "remindersAtJobsitePosition");
    }

    public static void setRemindersAtJobsitePosition(Context context, Location value) {
        setLocation(context, "remindersAtJobsitePosition", value);
    }

    /**
     * Reads the key enableCrumbing, which has no Legacy suffix.
     */
    public static int getEnableCrumbingLegacy(Context context) {
        return getInteger(context, "enableCrumbing", 0);
    }

    public static int getFeatureFlagSchedules(Context context) {
        return getInteger(context, "featureFlagSchedules", 0);
    }

    public static void setFeatureFlagSchedules(Context context, int value) {
        setInteger(context, "featureFlagSchedules", value);
    }

    /**
     * The key is featureFlagTimesheet, singular, while the method name is plural.
     */
    public static int getFeatureFlagTimesheets(Context context) {
        return getInteger(context, "featureFlagTimesheet", 0);
    }

    public static void setFeatureFlagTimesheets(Context context, int value) {
        setInteger(context, "featureFlagTimesheet", value);
    }

    public static int getFeatureFlagTimeOff(Context context) {
        return getInteger(context, "featureFlagTimeOff", 0);
    }

    public static void setFeatureFlagTimeOff(Context context, int value) {
        setInteger(context, "featureFlagTimeOff", value);
    }

    public static int getFeatureFlagDailyApprovals(Context context) {
        return getInteger(context, "featureFlagDailyApprovals", 0);
    }

    public static void setFeatureFlagDailyApprovals(Context context, int value) {
        setInteger(context, "featureFlagDailyApprovals", value);
    }

    public static int getAwsEnvironment(Context context) {
        return getInteger(context, "awsEnvironment", 0);
    }

    public static String getStartDayOfWeek(Context context) {
        return getString(context, "startDayOfWeek", null);
    }

    public static void setStartDayOfWeek(Context context, String value) {
        setString(context, "startDayOfWeek", value);
    }

    /**
     * The key is all lowercase, unlike the method name.
     */
    public static String getRestrictedFieldNoteTypes(Context context) {
        return getString(context, "restrictedfieldnotetypes", null);
    }

    public static void setRestrictedFieldNoteTypes(Context context, String value) {
        setString(context, "restrictedfieldnotetypes", value);
    }

    /**
     * Falls back to a fixed help page address when unset.
     */
    public static String getOnlineHelpUrl(Context context) {
        return getString(context, "onlineHelpURL", "https://help.vendor.example/hc/en-us/articles/360023428214?mobile_site=true");
    }

    public static void setOnlineHelpUrl(Context context, String value) {
        setString(context, "onlineHelpURL", value);
    }

    /**
     * Cost code sort values 0 and 2 have SQL fragments in getSortSql; the show value only goes
     * into EntityViewSettings.
     */
    public static int getCostCodeShow(Context context) {
        return getInteger(context, "costCodeShow", 0);
    }

    public static void setCostCodeShow(Context context, int value) {
        setInteger(context, "costCodeShow", value);
    }

    public static int getCostCodeSortBy(Context context) {
        return getInteger(context, "costCodeSortBy", 0);
    }

    public static void setCostCodeSortBy(Context context, int value) {
        setInteger(context, "costCodeSortBy", value);
    }

    /**
     * Becomes NameOrder in the employee view settings; no other entity uses it.
     */
    public static int getEmployeeDisplayOrder(Context context) {
        return getInteger(context, "employeeDisplayOrder", 0);
    }

    public static void setEmployeeDisplayOrder(Context context, int value) {
        setInteger(context, "employeeDisplayOrder", value);
    }

    /**
     * Private, so the expense type show and sort values are reachable only through
     * getEntityViewSettings.
     */
    private static int getExpenseTypeShow(Context context) {
        return getInteger(context, "expenseTypeShow", 0);
    }

    private static int getExpenseTypeSortBy(Context context) {
        return getInteger(context, "expenseTypeSortBy", 0);
    }

    /**
     * Builds a new EntityViewSettings on each call from the current preference values, so edits to
     * the show or sort keys take effect on the next call. LanguageId is set for every entity and
     * NameOrder only for employees; an entity number outside the Entity constants leaves the other
     * fields at whatever EntityViewSettings initializes them to.
     */
    public static EntityViewSettings getEntityViewSettings(Context context, int entity) {
        EntityViewSettings entityViewSettings = new EntityViewSettings();

        entityViewSettings.LanguageId = AppSettings.getEmployeeLanguage(context);

        // Each case copies the show and sort values for one entity kind; the breaks stop one
        // entity's values from being overwritten by the next case.
        switch (entity) {
            case Entity.EMPLOYEE:
                entityViewSettings.ShowOrder = AppSettings.getEmployeeShow(context);
                entityViewSettings.NameOrder = AppSettings.getEmployeeDisplayOrder(context);
                entityViewSettings.SortBy = AppSettings.getEmployeeSortBy(context);
                break;

            case Entity.JOBSITE:
                entityViewSettings.ShowOrder = AppSettings.getJobsiteShow(context);
                entityViewSettings.SortBy = AppSettings.getJobsiteSortBy(context);
                break;

            case Entity.COST_CODE:
                entityViewSettings.ShowOrder = AppSettings.getCostCodeShow(context);
                entityViewSettings.SortBy = AppSettings.getCostCodeSortBy(context);
                break;

            case Entity.EQUIPMENT:
                entityViewSettings.ShowOrder = AppSettings.getEquipmentShow(context);
                entityViewSettings.SortBy = AppSettings.getEquipmentSortBy(context);
                break;

            case Entity.MATERIAL:
                entityViewSettings.ShowOrder = AppSettings.getMaterialShow(context);
                entityViewSettings.SortBy = AppSettings.getMaterialSortBy(context);
                break;

            case Entity.EXPENSE_TYPE:
                entityViewSettings.ShowOrder = AppSettings.getExpenseTypeShow(context);
                entityViewSettings.SortBy = AppSettings.getExpenseTypeSortBy(context);
                break;
        }

        return entityViewSettings;
    }

    // Returns the SQL column fragment that produces the SortValue for the given entity, or null
    // when the configured sort order has no fragment.
    public static String getSortSql(Context context, int entity) {
        // Each fragment begins with a comma so it can be appended to an existing select list, and
        // it refers to a fixed table alias per entity (e, j, a, q, m with mn, et), so the caller's
        // query must use those aliases. COALESCE turns null columns into empty strings so the
        // concatenation does not become null.
        switch (entity) {
            case Entity.EMPLOYEE: {
                int sortBy = AppSettings.getEmployeeSortBy(context);
                if (sortBy == 0) {
                    // Example: LastName Smith and FirstName Ann give smithann; lowercasing makes
                    // the order ignore case.
                    return ", LOWER(COALESCE(e.LastName, '') || COALESCE(e.FirstName, '')) AS SortValue";
                } else if (sortBy == 1) {
                    return ", LOWER(COALESCE(e.FirstName, '') || COALESCE(e.LastName, '') || COALESCE(e.FirstName, '')) AS SortValue";
                } else if (sortBy == 2) {
                    // A missing IdNumber becomes a single space, which sorts before digits and
                    // letters, so employees without an id come first; for example, a null id with
                    // Smith and Ann gives a leading space followed by smithann.
                    return ", LOWER(COALESCE(e.IdNumber, ' ') || COALESCE(e.LastName, '') || COALESCE(e.FirstName, '')) AS SortValue";
                }
                // Sort values other than 0, 1 and 2 break out of the switch and end at the null
                // return.
                break;
            }

            case Entity.JOBSITE: {
                int sortBy = AppSettings.getJobsiteSortBy(context);
                // Jobsites have fragments only for 0 and 2; a stored 1 falls through to the null
                // return.
                if (sortBy == 0) {
                    return ", LOWER(COALESCE(j.Name, '') || COALESCE(j.IdNumber, '')) AS SortValue";
                } else if (sortBy == 2) {
                    return ", LOWER(COALESCE(j.IdNumber, ' ') || COALESCE(j.Name, '')) AS SortValue";
                }
                break;
            }

            case Entity.COST_CODE: {
                // The name column depends on the employee's language.
                int language = AppSettings.getEmployeeLanguage(context);
                String nameColumn;
                // Language 1 uses NameSpanish and falls back to Name when that column is null, 2
                // uses E5 the same way, and any other language uses Name directly.
                if (language == 1) {
                    nameColumn = "COALESCE(a.NameSpanish,a.Name)";
                } else if (language == 2) {
                    nameColumn = "COALESCE(a.E5,a.Name)";
                } else {
                    nameColumn = "a.Name";
                }
                int sortBy = AppSettings.getCostCodeSortBy(context);
                if (sortBy == 0) {
                    // Example: language 1, NameSpanish null, Name Paint and IdNumber 10 give
                    // paint10.
                    return ", LOWER(COALESCE(" + nameColumn + ", '') || COALESCE(a.IdNumber, '')) AS SortValue";
                } else if (sortBy == 2) {
                    return ", LOWER(COALESCE(a.IdNumber, ' ') || COALESCE(" + nameColumn + ", '')) AS SortValue";
                }
                break;
            }

            case Entity.EQUIPMENT: {
                int sortBy = AppSettings.getEquipmentSortBy(context);
                if (sortBy == 0) {
                    return ", LOWER(COALESCE(q.Name, '') || COALESCE(q.IdNumber, '')) AS SortValue";
                } else if (sortBy == 2) {
                    return ", LOWER(COALESCE(q.IdNumber, ' ') || COALESCE(q.Name, '')) AS SortValue";
                }
                break;
            }

            case Entity.MATERIAL: {
                int sortBy = AppSettings.getMaterialSortBy(context);
                if (sortBy == 0) {
                    // Sort 0 puts m.Value first and sort 2 reverses the pair; either missing value
                    // becomes an empty string.
                    return ", LOWER(COALESCE(m.Value, '') || COALESCE(mn.Value, '')) AS SortValue";
                } else if (sortBy == 2) {
                    return ", LOWER(COALESCE(mn.Value, '') || COALESCE(m.Value, '')) AS SortValue";
                }
                break;
            }

            // Expense types ignore the stored sort setting and always sort by et.Value; no
            // COALESCE is applied, so a null value gives a null SortValue.
            case Entity.EXPENSE_TYPE:
                return ", LOWER(et.Value) AS SortValue";
        }

        // Reached for an unknown entity or a sort value with no fragment, so callers must handle
        // null.
        return null;
    }

    /**
     * Re-reads the employee stored under the cached GUID. If that employee no longer exists, all
     * employee keys are cleared; otherwise only the cached display name is rebuilt with the
     * current view settings, and the masks and language are left as they are.
     */
    public static void updateEmployeeName(Context context, DataContext dc) {
        Employee employee = Employee.fetchWithGuid(dc, AppSettings.getEmployeeGuid(context));
        if (employee == null) {
            AppSettings.clearCurrentEmployee(context);
        } else {
            AppSettings.setEmployeeName(context, employee.getDescription(AppSettings.getEntityViewSettings(context, Entity.EMPLOYEE)));
        }
    }

    /**
     * Returns null unless a warning was produced. When the default is active but its cost code is
     * gone, the old name is read before the keys are cleared so the message can include it, and
     * the active flag drops to 0. When the default is inactive, the GUID and name are cleared
     * whatever they held. The warning text ends with a trailing space.
     */
    public static String updateDefaultCostCode(Context context, DataContext dc) {
        String warning = null;
        // Update the default cost code name setting. If the default cost code does not exists, then
        // clear the setting.
        if (AppSettings.getDefaultCostCodeActive(context) == 1) {
            CostCode costCode = CostCode.fetchWithGuid(dc, AppSettings.getDefaultCostCodeGuid(context));
            if (costCode == null) {
                String costCodeName = AppSettings.getDefaultCostCodeName(context);
                AppSettings.setDefaultCostCodeActive(context, 0);
                AppSettings.setDefaultCostCodeGuid(context, null);
                AppSettings.setDefaultCostCodeName(context, null);
                warning = "The default cost code (" + costCodeName + ") could not be found and has been disabled. ";
            } else {
                // Refreshes the cached name so that a renamed cost code or a changed display
                // setting is reflected.
                AppSettings.setDefaultCostCodeName(context, costCode.getDescription(AppSettings.getEntityViewSettings(context, Entity.COST_CODE)));
            }
        } else {
            AppSettings.setDefaultCostCodeGuid(context, null);
            AppSettings.setDefaultCostCodeName(context,null);
        }
        return warning;
    }

    /**
     * Mirrors updateDefaultCostCode for the default jobsite; its warning refers to it as a
     * location and also ends with a trailing space.
     */
    public static String updateDefaultJobsite(Context context, DataContext dc) {
        String warning = null;
        // Update the default jobsite name setting. If the default jobsite does not exists, then
        // clear the setting.
        if (AppSettings.getDefaultJobsiteActive(context) == 1) {
            Jobsite jobsite = Jobsite.fetchWithGuid(dc, AppSettings.getDefaultJobsiteGuid(context));
            if (jobsite == null) {
                String jobsiteName = AppSettings.getDefaultJobsiteName(context);
                AppSettings.setDefaultJobsiteActive(context, 0);
                AppSettings.setDefaultJobsiteGuid(context, null);
                AppSettings.setDefaultJobsiteName(context, null);
                warning = "The default location (" + jobsiteName + ") could not be found and has been disabled. ";
            } else {
                AppSettings.setDefaultJobsiteName(context, jobsite.getDescription(AppSettings.getEntityViewSettings(context, Entity.JOBSITE)));
            }
        } else {
            AppSettings.setDefaultJobsiteGuid(context, null);
            AppSettings.setDefaultJobsiteName(context, null);
        }
        return warning;
    }

    /**
     * Runs the jobsite check first, then the cost code check, then the employee name refresh. Each
     * non-null warning is shown separately through Misc.showMessage on the given activity, so both
     * can appear in one call. The employee step runs only while an employee GUID is stored.
     */
    public static void verifyStateInfo(Context context, DataContext dc, Activity activity) {

        String defaultLocationWarning = updateDefaultJobsite(context, dc);
        if (defaultLocationWarning != null) {
            Misc.showMessage(activity, defaultLocationWarning);
        }

        String defaultCostCodeWarning = updateDefaultCostCode(context, dc);
        if (defaultCostCodeWarning != null) {
            Misc.showMessage(activity, defaultCostCodeWarning);
        }

        if (AppSettings.getEmployeeGuid(context) != null) {
            updateEmployeeName(context, dc);
        }

    }

    /**
     * Codes accepted by getEntityViewSettings and getSortSql; because this class is private,
     * outside callers of those public methods must pass the same raw numbers, 1 to 6.
     */
    private static class Entity {
        private static final int EMPLOYEE = 1;
        private static final int JOBSITE = 2;
        private static final int COST_CODE = 3;
        private static final int EQUIPMENT = 4;
        private static final int MATERIAL = 5;
        private static final int EXPENSE_TYPE = 6;
    }

}
