/*
 * Uploads, as one XML request, the time sessions flagged as needing sync, along with flagged data
 * type items and minimal copies of the employees, jobsites, cost codes and equipment listed for
 * those sessions. run marks the rows not writable, builds the request document, sends it with a
 * SOAP call and parses the response file into the local store. It marks the rows synced only if
 * both the call and the parse report error code 0. A completion broadcast carrying the final error
 * code goes out whenever there was something to upload.
 */
package com.taldavel.mobile.synchronization.operations;

import android.content.Context;
import android.content.Intent;

import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.HttpRequest;
import com.taldavel.mobile.synchronization.RequestWriter;
import com.taldavel.mobile.synchronization.ResponseHandler;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Locale;

public class SendTimeRecordsOperation implements Runnable {

    private Context _context;

    public SendTimeRecordsOperation(Context context) {
        this._context = context;
    }

    /**
     * Appends one wrapper element per entity kind. It skips a kind whose guid list is empty and
     * any guid that no longer resolves to an entity, so an unused kind leaves no empty wrapper.
     */
    private void addMinimalEntityXml(StringBuffer sb, DataContext dc, ArrayList<String> employeeGuids, ArrayList<String> jobsiteGuids, ArrayList<String> costCodeGuids, ArrayList<String> equipmentGuids) {

        Employee employee;
        if(employeeGuids.size() > 0) {
// Add minimum employee entity.
            sb.append("<employees schemaID=\"100\">");
            for (String guid : employeeGuids) {
                employee = (Employee) dc.fetchEntityWithGuid("Employee", guid);
                if (employee != null) {
                    employee.toMinimalXml(sb);
                }
            }
            sb.append("</employees>");
        }

// Add minimum jobsite entity.
        Jobsite jobsite;
        if(jobsiteGuids.size() > 0) {
            sb.append("<sites schemaID=\"100\">");
            for (String guid : jobsiteGuids) {
                jobsite = (Jobsite) dc.fetchEntityWithGuid("Jobsite", guid);
                if (jobsite != null) {
                    jobsite.toMinimalXml(sb);
                }
            }
            sb.append("</sites>");
        }

// Add minimum cost code entity.
        CostCode costCode;
        if(costCodeGuids.size() > 0) {
            sb.append("<activities schemaID=\"100\">");
            for (String guid : costCodeGuids) {
                costCode = (CostCode) dc.fetchEntityWithGuid("CostCode", guid);
                if (costCode != null) {
                    costCode.toMinimalXml(sb);
                }
            }
            sb.append("</activities>");
        }

// Add minimum equipment entity.
        Equipment equipment;
        if(equipmentGuids.size() > 0) {
            sb.append("<equipment schemaID=\"100\">");
            for (String guid : equipmentGuids) {
                equipment = (Equipment) dc.fetchEntityWithGuid("Equipment", guid);
                if (equipment != null) {
                    equipment.toMinimalXml(sb);
                }
            }
            sb.append("</equipment>");
        }
    }

    /**
     * A failed delete is only logged, since the response has already been applied by then.
     */
    private void deleteResponseXmlFile(String filePath) {
        File f = new File(filePath);
        if (!f.delete()) {
            LogFile.e("OP:STMR:FileDeleteFail");
        }
    }

    public void run() {
        LogFile.i("OP:STMR:Bgn");

        ArrayList<String> sessionGuids;
        int applyErrorCode = 0;
        ArrayList<String> employeeGuids;
        ArrayList<String> jobsiteGuids;
        ArrayList<String> costCodeGuids;
        ArrayList<String> equipmentGuids;
        StringBuffer sb;
        DataContext dc;
        Dictionary<String,Object> dict;
        ResponseHandler callback;
        String filePath;
        Intent i = new Intent();

        dc = new DataContext(_context);
        dc.open();

        sessionGuids = dc.fetchSyncNeededGuids("KnownEvent");
        // With nothing to send, the method returns before any request and without broadcasting
        // completion.
        if(sessionGuids == null || sessionGuids.size() <= 0) {
            dc.close();
            LogFile.i("OP:STMR:End");
            return;
        }

        ArrayList<String> dataItemGuids = dc.fetchSyncNeededGuids("DataTypeItem");

        // Both sets are marked before serializing and are only moved to synced further down, so
        // after a failed exchange they keep this status.
        dc.setEntityStatusWithGuidsNotWritable("KnownEvent", sessionGuids);
        dc.setEntityStatusWithGuidsNotWritable("DataTypeItem", dataItemGuids);

        // These lists start empty and are handed to toXmlForGuids alongside the sessions; whatever
        // they hold afterwards decides which minimal entities are appended.
        employeeGuids = new ArrayList<String>();
        jobsiteGuids = new ArrayList<String>();
        costCodeGuids = new ArrayList<String>();
        equipmentGuids = new ArrayList<String>();

        sb = new StringBuffer();
        sb.append("<sessions schemaID=\"100\">");
        KnownEvent.toXmlForGuids(dc, sessionGuids, sb, employeeGuids, jobsiteGuids, costCodeGuids, equipmentGuids, AppSettings.getCloudServiceNickname(_context), _context);
        sb.append("</sessions>");

        DataTypeItem.toXmlForGuids(dc, dataItemGuids, sb);

        StringBuffer requestDoc = new StringBuffer();

        requestDoc.append("<jobClockNET schemaID=\"100\">");
        requestDoc.append(RequestWriter.getCommandActivityXml());
        requestDoc.append(RequestWriter.getAuthenticationXmlWithStoredCredentials(_context));
        requestDoc.append("<packet ").append(RequestWriter.getPacketValidationAttribute()).append(" createdDate=\"").append(Misc.formatDateForXml(new Date())).append("\">");
        requestDoc.append(RequestWriter.getDeviceXml(_context, new Date(AppSettings.getLastRefreshDate(_context))));
        requestDoc.append(RequestWriter.getApplicationXml(_context));
        // Sessions and data items go in before the minimal entities, which can only be written
        // once the sessions have been serialized.
        requestDoc.append(sb);

        addMinimalEntityXml(requestDoc, dc, employeeGuids, jobsiteGuids, costCodeGuids, equipmentGuids);

        requestDoc.append("</packet>");
        requestDoc.append("</jobClockNET>");

        LogFile.i(String.format(Locale.US, "OP:STMR:Snd:%db", requestDoc.length()));

        // The returned map carries errorCode and, on success, the filePath and fileLength of the
        // saved response.
        dict = HttpRequest.soapSync(_context, AppSettings.getCloudServiceUrl(_context), requestDoc, "SyncXml");

        // A nonzero code here means the response is never parsed, and this code is the one that
        // gets broadcast.
        applyErrorCode = (Integer)dict.get("errorCode");
        boolean httpRequestSuccess = applyErrorCode == 0;
        boolean httpResponseFileSuccess = false;

        if (httpRequestSuccess) {
            filePath = (String) dict.get("filePath");

            callback = new ResponseHandler();
            callback.setTotalBytes((Long)dict.get("fileLength"));
            callback.parse(filePath, dc, _context, true);
            deleteResponseXmlFile(filePath);

            // From here on the broadcast code is the parser's, so an exchange that reached the
            // server can still report failure.
            applyErrorCode = callback.getErrorCode();
            httpResponseFileSuccess = applyErrorCode == 0;
        }

// Set entity status for the outbound session xml.

        if (httpRequestSuccess && httpResponseFileSuccess) {
            dc.setEntityStatusWithGuidsSynced("KnownEvent", sessionGuids);
            dc.setEntityStatusWithGuidsSynced("DataTypeItem", dataItemGuids);
        }

        // Listeners receive 0 only when both the request and the response parse succeeded.
        i.putExtra("errorCode", applyErrorCode);
        i.setAction("com.taldavel.mobile.net.Synchronizer.COMPLETE");

        _context.sendBroadcast(i);

        dc.close();

        LogFile.i("OP:STMR:End");
    }
}
