package com.taldavel.mobile.synchronization;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.taldavel.mobile.datamodel.Audit;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.FieldNote;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Builds the request documents sent to the cloud service's SyncXml action. Every document has the
 * same shape: <jobClockNET schemaID="100"> holding the command, the authentication and, when the
 * request carries data, a packet with the device, the application and the payload. HttpRequest
 * wraps the document in the SOAP envelope.
 */
public class RequestWriter {

    private static final String SCHEMA_ID = "100";

    private static final String COMMAND_ACTIVITY = "activity";
    private static final String COMMAND_REFRESH = "refresh";
    private static final String COMMAND_AUTH_CHECK = "authCheck";
    private static final String COMMAND_CRUMB_HISTORY = "crumbHistory";

    private static final String APPLICATION_NAME = "TaldaVel Mobile";

    private static StringBuffer openDocument(String command) {
        StringBuffer sb = new StringBuffer();

        sb.append("<jobClockNET schemaID=\"").append(SCHEMA_ID).append("\">");
        sb.append(getCommandXml(command));

        return sb;
    }

    private static String getCommandXml(String command) {
        return "<command>" + command + "</command>";
    }

    private static void openPacket(StringBuffer sb, Context context) {
        sb.append("<packet ").append(getPacketValidationAttribute());
        sb.append(" createdDate=\"").append(Misc.formatDateForXml(new Date())).append("\">");
        sb.append(getDeviceXml(context, new Date(AppSettings.getLastRefreshDate(context))));
        sb.append(getApplicationXml(context));
    }

    /**
     * With a token only the token is written; otherwise the email and password are. Values are
     * XML-encoded.
     */
    private static String getAuthenticationXml(String email, String password, String authToken) {
        StringBuilder sb = new StringBuilder("<authentication>");

        if (authToken != null) {
            sb.append("<authToken>").append(Misc.encodeForXml(authToken)).append("</authToken>");
        } else {
            sb.append("<email>").append(Misc.encodeForXml(Misc.emptyIfNull(email))).append("</email>");
            sb.append("<password>").append(Misc.encodeForXml(Misc.emptyIfNull(password))).append("</password>");
        }

        sb.append("</authentication>");

        return sb.toString();
    }

    /**
     * The .NET side keeps its own sessions. The bridge is called on the main looper, as
     * Synchronizer does for setSessionsSent; a caller already on the main thread calls it directly.
     */
    private static String fetchUnsentSessionXml(final Context context) {
        final String[] result = new String[1];

        final String employeeGuid = AppSettings.getEmployeeGuid(context);
        final String jobsiteGuid = AppSettings.getDefaultJobsiteGuid(context);
        final String costCodeGuid = AppSettings.getDefaultCostCodeGuid(context);

        if (Looper.myLooper() == Looper.getMainLooper()) {
            result[0] = DNBridgeHolder.getBridge().getUnsentSessionXml(employeeGuid, jobsiteGuid, costCodeGuid);
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    result[0] = DNBridgeHolder.getBridge().getUnsentSessionXml(employeeGuid, jobsiteGuid, costCodeGuid);
                } finally {
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException ex) {
                LogFile.e(ex);
                return null;
            }
        }

        return result[0];
    }

    /**
     * The activity packet: sessions (the device's KnownEvents and the .NET side's unsent
     * sessions), data items, field notes, the entities created or edited on the device plus a
     * minimal form of every entity the sessions and notes reference, and audits. The sections
     * written are recorded in syncDetails. Returns null when there is nothing to send.
     */
    public static StringBuffer getActivityXml(DataContext dc, Context context, SyncDetails syncDetails,
                                              ArrayList<String> knownEventGuids, ArrayList<String> dataTypeItemGuids,
                                              ArrayList<String> auditGuids) {
        ArrayList<String> employeeGuids = new ArrayList<>();
        ArrayList<String> jobsiteGuids = new ArrayList<>();
        ArrayList<String> costCodeGuids = new ArrayList<>();
        ArrayList<String> equipmentGuids = new ArrayList<>();

        StringBuffer payload = new StringBuffer();
        boolean anythingToSend = false;

        // sessions
        String unsentSessionXml = fetchUnsentSessionXml(context);
        boolean hasKnownEvents = knownEventGuids != null && knownEventGuids.size() > 0;
        boolean hasSessions = unsentSessionXml != null && unsentSessionXml.length() > 0;

        if (hasKnownEvents || hasSessions) {
            payload.append("<sessions schemaID=\"").append(SCHEMA_ID).append("\">");
            if (hasKnownEvents) {
                KnownEvent.toXmlForGuids(dc, knownEventGuids, payload, employeeGuids, jobsiteGuids, costCodeGuids, equipmentGuids, AppSettings.getCloudServiceNickname(context), context);
            }
            if (hasSessions) {
                payload.append(unsentSessionXml);
            }
            payload.append("</sessions>");

            syncDetails.didSendKnownEvents = hasKnownEvents;
            syncDetails.didSendSessions = hasSessions;
            anythingToSend = true;
        }

        // data items
        if (dataTypeItemGuids != null && dataTypeItemGuids.size() > 0) {
            DataTypeItem.toXmlForGuids(dc, dataTypeItemGuids, payload);
            syncDetails.didSendDataTypeItems = true;
            anythingToSend = true;
        }

        // field notes
        ArrayList<String> fieldNoteGuids = FieldNote.toXmlAll(dc, payload, employeeGuids, jobsiteGuids, costCodeGuids, equipmentGuids);
        if (fieldNoteGuids.size() > 0) {
            syncDetails.sentFieldNoteGuids = fieldNoteGuids;
            anythingToSend = true;
        }

        // entities: full for the ones needing sync, minimal for the referenced ones
        if (Employee.toXmlAll(dc, payload, employeeGuids)) {
            syncDetails.didSendEmployees = true;
            anythingToSend = true;
        }

        if (Jobsite.toXmlAll(dc, payload, jobsiteGuids)) {
            syncDetails.didSendJobsites = true;
            anythingToSend = true;
        }

        if (CostCode.toXmlAll(dc, payload, costCodeGuids)) {
            syncDetails.didSendActivities = true;
            anythingToSend = true;
        }

        if (Equipment.toXmlAll(dc, payload, equipmentGuids)) {
            syncDetails.didSendEquipments = true;
            anythingToSend = true;
        }

        // audits
        if (Audit.toXmlForGuids(dc, auditGuids, payload)) {
            anythingToSend = true;
        }

        if (!anythingToSend) {
            LogFile.i("RQWR:Act:None");
            return null;
        }

        StringBuffer sb = openDocument(COMMAND_ACTIVITY);
        sb.append(getAuthenticationXmlWithStoredCredentials(context));
        openPacket(sb, context);
        sb.append(payload);
        sb.append("</packet>");
        sb.append("</jobClockNET>");

        LogFile.i(String.format(Locale.US, "RQWR:Act:%db", sb.length()));

        return sb;
    }

    public static String getApplicationXml(Context context) {
        StringBuilder sb = new StringBuilder("<application>");

        sb.append("<name>").append(APPLICATION_NAME).append("</name>");
        sb.append("<version>").append(Misc.encodeForXml(Misc.emptyIfNull(Misc.appVersion(context)))).append("</version>");
        sb.append("</application>");

        return sb.toString();
    }

    /**
     * Checks the given credentials without a device or packet. The reply carries the company
     * guid, or message 200 when the credentials are wrong.
     */
    public static StringBuffer getAuthCheckXml(String email, String password, String authToken) {
        StringBuffer sb = openDocument(COMMAND_AUTH_CHECK);
        sb.append(getAuthenticationXml(email, password, authToken));
        sb.append("</jobClockNET>");

        return sb;
    }

    /**
     * A stored token (activation code setup) wins over the stored email and password (account
     * setup clears the token).
     */
    public static String getAuthenticationXmlWithStoredCredentials(Context context) {
        return getAuthenticationXml(
                AppSettings.getCloudServiceEmail(context),
                AppSettings.getCloudServicePassword(context),
                AppSettings.getCloudServiceAuthToken(context));
    }

    public static String getCommandActivityXml() {
        return getCommandXml(COMMAND_ACTIVITY);
    }

    /**
     * Asks for one employee's crumbs between start and end. Both are sent in device time, as the
     * crumbs' own createdDate is.
     */
    public static String getCrumbHistoryXml(Context context, String employeeGuid, Date start, Date end) {
        StringBuffer sb = openDocument(COMMAND_CRUMB_HISTORY);
        sb.append(getAuthenticationXmlWithStoredCredentials(context));
        openPacket(sb, context);
        sb.append("<crumbHistory employeeGuid=\"").append(employeeGuid).append("\"");
        sb.append(" startDate=\"").append(Misc.formatDateForXml(start)).append("\"");
        sb.append(" endDate=\"").append(Misc.formatDateForXml(end)).append("\"/>");
        sb.append("</packet>");
        sb.append("</jobClockNET>");

        return sb.toString();
    }

    /**
     * lastRefresh is written in UTC, as the packet dates it came from were read.
     */
    public static String getDeviceXml(Context context, Date lastRefresh) {
        StringBuilder sb = new StringBuilder("<device");

        sb.append(" type=\"Android\"");
        sb.append(" installID=\"").append(AppSettings.getInstallId(context)).append("\"");
        sb.append(" lastRefreshDate=\"").append(Misc.formatUtcDateForXml(lastRefresh)).append("\"");
        sb.append(" timeZoneOffset=\"").append(Misc.getDeviceTimezoneOffset()).append("\"");
        sb.append(">");

        sb.append("<name>").append(Misc.encodeForXml(Misc.emptyIfNull(AppSettings.getCloudServiceNickname(context)))).append("</name>");
        sb.append("<model>").append(Misc.encodeForXml(Misc.emptyIfNull(Build.MODEL))).append("</model>");
        sb.append("<osVersion>").append(Misc.encodeForXml(Misc.emptyIfNull(Build.VERSION.RELEASE))).append("</osVersion>");
        sb.append("</device>");

        return sb.toString();
    }

    public static String getPacketValidationAttribute() {
        return "schemaID=\"" + SCHEMA_ID + "\"";
    }

    /**
     * Asks for everything changed since fromDate (sent in UTC). The server treats a date in the
     * year 9999 as provisioning and 1970 as a full refresh. The pin, already Base64-encoded as
     * stored, names the employee for a segmented refresh.
     */
    public static StringBuffer getRefreshRequestXml(Context context, Date fromDate, String pin) {
        StringBuffer sb = openDocument(COMMAND_REFRESH);
        sb.append(getAuthenticationXmlWithStoredCredentials(context));
        openPacket(sb, context);

        sb.append("<refresh fromDate=\"").append(Misc.formatUtcDateForXml(fromDate)).append("\"");
        String segmentId = AppSettings.getSegmentId(context);
        if (segmentId != null) {
            sb.append(" segmentID=\"").append(Misc.encodeForXml(segmentId)).append("\"");
        }
        sb.append(">");
        if (pin != null) {
            sb.append("<pin>").append(Misc.encodeForXml(pin)).append("</pin>");
        }
        sb.append("</refresh>");

        sb.append("</packet>");
        sb.append("</jobClockNET>");

        return sb;
    }
}
