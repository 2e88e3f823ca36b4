/*
 * Runs a two-way sync of the local database with a cloud SOAP service on a background thread. It
 * first sends locally changed records as activity XML, then requests a refresh packet and parses
 * it into the database inside one transaction. Only one run exists at a time, held in the static
 * ActiveInstance: provisionNoNetworkCheck and syncNoNetworkCheck set it before starting the
 * thread, and syncInternal clears it at its end. Progress goes to a status delegate through
 * updateDelegateProgress, while the outcome, error code and phase are broadcast as an intent that
 * showResult can turn into dialogs. Server settings returned by the refresh are applied after that
 * broadcast, and mobile commands inside them are either applied or only recorded, depending on
 * whether the run is provisioning.
 */
package com.taldavel.mobile.synchronization;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.AssignedDevice;
import com.taldavel.mobile.datamodel.Audit;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataType;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.EquipmentType;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Group;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.Storyboard;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.dotnet.DNDataService;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Loggly;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobile.util.Reachability;
import com.taldavel.mobile.util.Tuple;
import com.taldavel.mobile.util.TupleList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Implements ResponseHandlerDelegate so the refresh parser can report byte progress back through
 * responseHandlerUpdate.
 */
public class Synchronizer implements ResponseHandler.ResponseHandlerDelegate{

    /**
     * Receives each progress change. Calls made from syncInternal arrive on its worker thread, so
     * an implementation that touches UI has to move to the main thread itself.
     */
    public interface SynchronizerStatusDelegate  {
        void synchronizerStatusChanged(String title, String message);
    }

    /* Properties */
    private String _progressMessage = null;
    /**
     * The last title and message passed to updateDelegateProgress are kept here, so a screen that
     * attaches mid-run can read the current state through the getters.
     */
    private String _progressTitle = null;
    /**
     * Set at the start of syncInternal and cleared before the completion broadcast, so no progress
     * call reaches a delegate after the run ends. setStatusDelegate can swap it while a run is in
     * progress.
     */
    private SynchronizerStatusDelegate _delegate = null;
    /**
     * PIN given to syncNoNetworkCheck. It is used for the refresh request only when the stored
     * employee supplies no PIN, and it is echoed in the completion intent.
     */
    private String _alternatePin = null;

    /* Public fields that are sort of like properties */
    public static Synchronizer ActiveInstance = null;

    /**
     * Applies one already-filtered command by its code string. The id is lowercased and its first
     * eight characters go into the log tags, so ids must be at least eight characters long.
     * knownCommand stays 0 when no code matches, which logs the command as unknown instead of
     * failing.
     */
    private static void applyCommand(Context context, JSONObject command){
        int knownCommand = 0;
        String commandId = command.get("id").toString().toLowerCase();
        String commandCode = command.get("code").toString();

        //Full refresh
        if (commandCode.equalsIgnoreCase("11113")){
            knownCommand = 1;
            LogFile.i("CMND:Ap:" + commandId.substring(0, 8) + ":" + commandCode);
            // syncInternal takes the full-sync path when getLastRefreshDate returns 0, which also
            // deletes local rows that are missing from the next packet.
            AppSettings.setLastRefreshDate(context, null); // this will force sync to be done all over again
        }

        //Mark entities in a date range as not synced
        if (commandCode.equalsIgnoreCase("11131")){
            knownCommand = 1;
            // Both bounds are required. A command missing either one is logged with DateMissing
            // and otherwise ignored, though it still counts as known.
            if (!command.containsKey("beginDate") || !command.containsKey("endDate")){
                LogFile.i("CMND:Ap:" + commandId.substring(0, 8) + ":" + commandCode + ":DateMissing");
            }else{
                String beginDateString = command.get("beginDate").toString();
                String endDateString = command.get("endDate").toString();
                LogFile.i("CMND:Ap:" + commandId.substring(0, 8) + ":" + commandCode + ":" + beginDateString + ":" + endDateString);

                Date beginDate = Misc.parseUtcDateTimeString(beginDateString);
                Date endDate = Misc.parseUtcDateTimeString(endDateString);

                // Opens its own DataContext because the sync's own context is closed by the time
                // settings are processed. The four listed entity types have their rows in the
                // range reset, so fetchSyncNeededGuids can pick them up again.
                DataContext dataContext = new DataContext(context);
                dataContext.open();

                dataContext.setEntityStatusNotSynced("KnownEvent", beginDate, endDate);
                dataContext.setEntityStatusNotSynced("Session", beginDate, endDate);
                dataContext.setEntityStatusNotSynced("FieldNote", beginDate, endDate);
                dataContext.setEntityStatusNotSynced("DataTypeItem", beginDate, endDate);

                dataContext.close();
            }
        }

        if (knownCommand == 0){
            LogFile.i("CMND:Un:" + commandId.substring(0, 8) + ":" + commandCode);

        }
    }

    /**
     * Removes a downloaded response file once it has been parsed. A failed delete is only logged,
     * so the sync carries on.
     */
    private void deleteResponseXmlFile(String filePath){
        File f = new File(filePath);
        if (!f.delete()){
            LogFile.e("SYNC:FileDeleteFailed");
        }
    }

    /**
     * Called only on the full finalize path. It deletes every Group row whose Status lacks bit 8
     * and, with groupsOnly false, does the same for seven more entity tables. For example, Status
     * 13 gives 13 & 8 = 8 and the row is kept, while Status 5 gives 0 and the row is removed.
     */
    private void fullSyncRemoveIfNecessary(DataContext dataContext, boolean groupsOnly)  {
        String whereClause = String.format(Locale.US, "WHERE (Status & %d) <> %d", 8, 8);

        String sql = String.format(Locale.US, "SELECT Guid FROM tb_Group %s", whereClause);
        Group.remove(dataContext, DataContext.getGuidsForQuery(dataContext, sql, null));

        if (!groupsOnly){
            sql = String.format(Locale.US, "SELECT Guid FROM tb_Employee %s", whereClause);
            Employee.remove(dataContext, DataContext.getGuidsForQuery(dataContext, sql, null));

            sql = String.format(Locale.US, "SELECT Guid FROM tb_Jobsite %s", whereClause);
            Jobsite.remove(dataContext, DataContext.getGuidsForQuery(dataContext, sql, null));

            sql = String.format(Locale.US, "SELECT Guid FROM tb_CostCode %s", whereClause);
            CostCode.remove(dataContext, DataContext.getGuidsForQuery(dataContext, sql, null));

            sql = String.format(Locale.US, "SELECT Guid FROM tb_Equipment %s", whereClause);
            Equipment.remove(dataContext, DataContext.getGuidsForQuery(dataContext, sql, null));

            sql = String.format(Locale.US, "SELECT Guid FROM tb_DataType %s", whereClause);
            DataType.remove(dataContext, DataContext.getGuidsForQuery(dataContext, sql, null));

            sql = String.format(Locale.US, "SELECT Guid FROM tb_DataTypeItem %s", whereClause);
            DataTypeItem.remove(dataContext, DataContext.getGuidsForQuery(dataContext, sql, null));

            sql = String.format(Locale.US, "SELECT Guid FROM tb_Storyboard %s", whereClause);
            Storyboard.remove(dataContext, DataContext.getGuidsForQuery(dataContext, sql, null));
        }
    }

    /**
     * Clears bit 8 in Status on every row of the eight tables before the refresh packet is parsed,
     * inside the same transaction; for example, 13 &~ 8 = 5. Rows that still lack the bit when
     * fullSyncRemoveIfNecessary runs are deleted, so this reset must come first.
     */
    private void fullSyncResetFlag(DataContext dataContext){
        String[] entities = new String[] {"Employee", "Jobsite", "CostCode", "Equipment", "Group", "DataType", "DataTypeItem", "Storyboard"};
        for (String entity: entities) {
            String sql = "UPDATE tb_" + entity + " SET Status=(Status &~ 8)";
            dataContext.execWrite(sql);
        }
        
    }

    /**
     * Called only after the server accepted the activity XML. It flags what syncDetails says was
     * sent as synced and not writable. Entity types are handled table-wide through their flags,
     * while field notes use the exact guid list collected when the request was written.
     */
    private void markAllDataAsSynced(DataContext dataContext, SyncDetails syncDetails)  {
        if (syncDetails.didSendKnownEvents){
            dataContext.setEntityStatusSyncedAndNotWritable("KnownEvent");
        }

        if (syncDetails.didSendSessions){
            try {
                // The session update has to run on the main looper. The latch blocks this worker
                // thread until that update finishes, which works because syncInternal only ever
                // runs on the threads started by the two entry points. An exception here is
                // logged, and the remaining entity types are still marked.
                final CountDownLatch latch = new CountDownLatch(1);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    DNBridgeHolder.getBridge().setSessionsSent();
                    latch.countDown();
                });
                latch.await();
            }catch (Exception ex){
                LogFile.e(ex);
            }
        }

        dataContext.setEntityStatusWithGuidsSyncedAndNotWritable("FieldNote",  syncDetails.sentFieldNoteGuids);

        if (syncDetails.didSendEmployees){
            dataContext.setEntityStatusSyncedAndNotWritable("Employee");
        }

        if (syncDetails.didSendJobsites){
            dataContext.setEntityStatusSyncedAndNotWritable("Jobsite");
            // Assigned devices are marked together with jobsites, using the argument 1.
            AssignedDevice.setStatusSyncedAndNotWritable(dataContext, 1);
        }

        if (syncDetails.didSendActivities){
            dataContext.setEntityStatusSyncedAndNotWritable("CostCode");
        }

        if (syncDetails.didSendEquipments){
            dataContext.setEntityStatusSyncedAndNotWritable("Equipment");
        }

        if (syncDetails.didSendDataTypeItems){
            dataContext.setEntityStatusSyncedAndNotWritable("DataTypeItem");
        }


    }

    /**
     * Used for provisioning runs. It records every command id in the stored history without
     * applying any of them, so processCommands later treats them as already handled. An id that is
     * already present is appended a second time.
     */
    private static void markCommandsProcessed(Context context, JSONArray commands){
        List<String> commandHistory = AppSettings.getCommandHistory(context);
        for (JSONObject command: (Iterable<JSONObject>) commands){
            String commandId = command.get("id").toString().toLowerCase();
            commandHistory.add(commandId);
        }
        AppSettings.setCommandHistory(context, commandHistory);
        LogFile.i("CMND:Pr");
    }

    /**
     * Applies server settings after the completion broadcast, matching names case-insensitively.
     * Each handled name ends with continue, and unknown names are ignored. One try block wraps the
     * whole loop, so a failure such as a non-numeric MaxTimeSpan logs the exception and skips
     * every setting after it. A null list does nothing.
     */
    private static void postProcessSettings(Context context, boolean isProvisioning, TupleList settings){
        if (settings != null){
            try {
                for (Tuple s : settings) {
                    if (s.Name.equalsIgnoreCase("MobileCommand")) {
                        processCommands(context, isProvisioning,  s.Value);
                        continue;
                    }

                    if (s.Name.equalsIgnoreCase("MaxTimeSpan")) {
                        AppSettings.setMaxTimeSpan(context, Integer.parseInt(s.Value));
                        continue;
                    }

                    if (s.Name.equalsIgnoreCase("MaxContiguousTimeBlock")) {
                        AppSettings.setMaxContiguousTimeBlock(context, Integer.parseInt(s.Value));
                        continue;
                    }

                    if (s.Name.equalsIgnoreCase("TimeCardTimeOut")){
                        AppSettings.setTimeCardTimeOut(context, Integer.parseInt(s.Value));
                        continue;
                    }
                    if (s.Name.equalsIgnoreCase("MobileLatestTimeRecordOffset")){
                        AppSettings.setMobileLatestTimeRecordOffset(context, Integer.parseInt(s.Value));
                        continue;
                    }

                    if (s.Name.equalsIgnoreCase("MobileApprovalSignature")){
                        // The requirement is stored only if it is one of validRequirement.
                        // Messages are kept only for the message and both requirements.
                        List<String> validRequirement = Arrays.asList("none", "message", "signature", "both");
                        List<String> allowedRequirement = Arrays.asList("message", "both");

                        JSONParser parser = new JSONParser();
                        JSONObject value = (JSONObject) parser.parse(s.Value);
                        String requirement = (String)value.get("approvalRequirements");
                        JSONArray messages = (JSONArray)value.get("messages");

                        if (requirement != null && validRequirement.contains(requirement)){

                            // Old messages are cleared whenever a valid requirement arrives, so a
                            // switch to none or signature leaves no stale text behind.
                            AppSettings.setApprovalSignature(context, requirement);

                            //clear the message
                            AppSettings.setApprovalMessageEn(context, null);
                            AppSettings.setApprovalMessageEs(context, null);
                            AppSettings.setApprovalMessageFr(context, null);

                            if (messages != null && allowedRequirement.contains(requirement)){
                                String aMessageEn = null;
                                String aMessageEs = null;
                                String aMessageFr = null;

                                // A later entry for the same language overwrites an earlier one.
                                // Languages other than en, es and fr are ignored.
                                for (JSONObject message: (Iterable<JSONObject>)messages){
                                    String lang = (String)message.get("lang");
                                    String text = (String)message.get("text");

                                    switch (lang){
                                        case "en":
                                            aMessageEn = text;
                                            break;
                                        case "es":
                                            aMessageEs = text;
                                            break;
                                        case "fr":
                                            aMessageFr = text;
                                            break;
                                    }
                                }
                                // Messages are saved only when an English one exists. For example,
                                // giving en and fr stores both plus a null Spanish message, while
                                // giving fr alone leaves all three cleared.
                                if (aMessageEn != null){
                                    AppSettings.setApprovalMessageEn(context, aMessageEn);
                                    AppSettings.setApprovalMessageEs(context, aMessageEs);
                                    AppSettings.setApprovalMessageFr(context, aMessageFr);

                                }
                            }
                        }

                        continue;
                    }

                    if (s.Name.equalsIgnoreCase("MobileDisableElapsedTime")){
                        // Only the text true, in any letter case, enables this. Any other value,
                        // including 1, disables it.
                        if (s.Value.equalsIgnoreCase("true")){
                            AppSettings.setDisableElapsedTime(context, 1);
                        }else{
                            AppSettings.setDisableElapsedTime(context, 0);
                        }

                        continue;
                    }

                    if (s.Name.equalsIgnoreCase("UseEquipment")){
                        if (s.Value.equalsIgnoreCase("true")){
                            AppSettings.setUseEquipment(context, 1);
                        }else{
                            AppSettings.setUseEquipment(context, 0);
                        }

                        continue;
                    }

                    if (s.Name.equalsIgnoreCase("EnableReminders")){
                        // Unlike the settings above, this flag is the text 1 rather than true. Any
                        // other value disables reminders.
                        if (s.Value.equalsIgnoreCase("1")){
                            AppSettings.setEnableReminders(context, 1);
                        }else{
                            AppSettings.setEnableReminders(context, 0);
                        }

                        continue;
                    }
                }

            }catch (Exception ex){
                LogFile.e(ex);
            }
        }
    }

    /**
     * Parses the MobileCommand value as a JSON array. A parse failure propagates to the caller's
     * catch, which ends settings processing. Provisioning only records the ids, while other runs
     * go to the JSONArray overload, which applies new ones.
     */
    private static void processCommands(Context context, boolean isProvisioning, String commands)  throws Exception{
            JSONParser parser = new JSONParser();
            JSONArray jsonArray = (JSONArray) parser.parse(commands);

        if (isProvisioning) {
            markCommandsProcessed(context, jsonArray);
        } else {
            processCommands(context, jsonArray);
        }
    }

    /**
     * Deletes security roles that no employee references through E4. All guids are read into a
     * list first, so the first cursor is closed before the per-role queries and deletes run. With
     * no roles, nothing happens.
     */
    private static void removeUnusedSecurityRoles(DataContext dataContext){
        ArrayList<String> securityGuids = new ArrayList<String>();

        Cursor cursor = dataContext.select("SELECT Guid FROM tb_SecurityRole");
        while (!cursor.isAfterLast()){
            securityGuids.add(FormatSql.stringFromSql(cursor, 0));
            cursor.moveToNext();
        }
        cursor.close();

        for (String guid: securityGuids) {
            cursor = dataContext.select("SELECT Guid FROM tb_Employee WHERE E4 = ?", new String[]{guid});
            boolean hasAssociatedEmployees = cursor.getCount() > 0;
            cursor.close();
            if (!hasAssociatedEmployees){
                dataContext.delete("tb_SecurityRole", "Guid = ?", new String[]{guid});
            }
        }
    }

    /**
     * Turns a completion intent into dialogs. One dialog covers a non-zero errorCode, one covers
     * non-empty responseMessages, and one appears when there was no error but no app is activated.
     * A missing errorCode extra reads as 0, and at most two dialogs can appear together because
     * the first and third conditions exclude each other.
     */
    public static void showResult(FragmentActivity activity, Intent intent){
        int errorCode = intent.getIntExtra("errorCode", 0);
        String responseMessages = intent.getStringExtra("responseMessages");

        if (errorCode != 0){
            SimpleDialogFragment
                    .newInstance(Misc.generateErrorMessage(errorCode))
                    .show(activity.getSupportFragmentManager(),null);
        }

        if (responseMessages != null && responseMessages.length() > 0){
            SimpleDialogFragment
                    .newInstance(responseMessages)
                    .show(activity.getSupportFragmentManager(),null);
        }

        if (errorCode == 0 && AppSettings.getActivatedAppCount(activity.getApplicationContext()) == 0){
            SimpleDialogFragment
                    .newInstance("Unable to activate. Check that all your serial numbers have been entered into TimeSummit and try again.")
                    .show(activity.getSupportFragmentManager(),null);
        }

    }
    /**
     * Run before starting a sync from the UI. It records the attempt time even when it refuses. It
     * rejects with error 102 when there is no internet and with 111 while NetworkScheduler still
     * has pending operations.
     */
    public static boolean syncPreCheck(Activity activity) {
        Context context = activity.getApplicationContext();
        AppSettings.setLastSyncAttempt(context, new Date());

        if (!Misc.haveInternet(activity)){
            LogFile.i("SYNC:No:Cov");
            Misc.showErrorMessage(activity, 102);
            return false;
        }

        if (NetworkScheduler.getInstance().hasPendingOperations()) {
            LogFile.i("SYNC:No:Ops");
            Misc.showErrorMessage(activity, 111);
            return false;
        }

        return true;
    }

    /**
     * Called by the refresh ResponseHandler as it parses. It keeps the current message and puts
     * the byte counts in the title, for example Saving 2048/10240.
     */
    public void responseHandlerUpdate(long bytesParsed, long bytesTotal) {
        updateDelegateProgress("Saving " + bytesParsed + "/" + bytesTotal, _progressMessage);
    }

    /**
     * Starts a provisioning run on a new thread without checking connectivity. If a run is already
     * active it only logs and returns, so this call produces no completion broadcast.
     */
    public static void provisionNoNetworkCheck(Context context, SynchronizerStatusDelegate delegate) {
        if (ActiveInstance != null) {
            LogFile.e("SYNC:AttemptedConcurrentSync");
            return;
        }
        ActiveInstance = new Synchronizer();
        new Thread(){
            public void run(){
                ActiveInstance.syncInternal(context.getApplicationContext(), delegate, true);
            }
        }.start();
    }

    /**
     * Starts a normal run the same way. pin is stored on the new instance before the thread
     * starts, so syncInternal can fall back to it.
     */
    public static void syncNoNetworkCheck(Context context, SynchronizerStatusDelegate delegate, String pin){
        if (ActiveInstance != null) {
            LogFile.e("SYNC:AttemptedConcurrentSync");
            return;
        }
        ActiveInstance = new Synchronizer();
        ActiveInstance._alternatePin = pin;
        new Thread(){
            public void run(){
                ActiveInstance.syncInternal(context.getApplicationContext(), delegate, false);
            }
        }.start();

    }

    /**
     * Runs the whole sync on the worker thread and ends with a broadcast whatever fails. errorCode
     * starts at 0, and each stage sets its own code before throwing, so the outer catch
     * substitutes 104 only when no stage claimed the failure. A last refresh date of 0 makes this
     * a full sync.
     */
    private void syncInternal(Context context, SynchronizerStatusDelegate delegate, boolean isProvisioning){
        _delegate = delegate;
        long syncStartTime = System.currentTimeMillis();

        StringBuilder responseMessages = new StringBuilder();
        TupleList settings = null;
        int errorCode = 0;
        // 1 while sending, 2 once receiving has started
        int syncPhase = 1;

        boolean isFullSync = (AppSettings.getLastRefreshDate(context) == 0);

        // 1 on a full sync or when a new segment is received
        int finalizeType = isFullSync ? 1 : 0;

        if (isFullSync){
            LogFile.i("SYNC:Full");
        }else{
            LogFile.i("SYNC:Part");
        }

        // A single variable is reused for separate DataContext instances: one for building the
        // request, one for marking records as synced, and one for parsing the refresh. Each
        // instance is closed at the end of its stage.
        DataContext dataContext = null;
        try {
            AppSettings.setLastSyncAttempt(context, Calendar.getInstance().getTime());
            SyncDetails syncDetails = new SyncDetails();

            //SEND ACTIVITY XML

            updateDelegateProgress("Sending..", null);

            StringBuffer activityXml;
            ArrayList<String> auditGuids;
            try {
                dataContext = new DataContext(context);
                dataContext.open();

                // Guids are fetched and set not writable before the XML is built, which fixes the
                // set of records that this run sends.
                ArrayList<String> knownEventGuids = dataContext.fetchSyncNeededGuids("KnownEvent");
                ArrayList<String> dataTypeItemGuids = dataContext.fetchSyncNeededGuids("DataTypeItem");
                auditGuids = Audit.guidsToSync(dataContext);

                // Mark the entries that are about to be sent as not writable
                dataContext.setEntityStatusWithGuidsNotWritable("KnownEvent",knownEventGuids);
                dataContext.setEntityStatusWithGuidsNotWritable("DataTypeItem", dataTypeItemGuids);

                // syncDetails is passed in here and read later by markAllDataAsSynced, which uses
                // its flags and guid list to decide what to mark.
                activityXml = RequestWriter.getActivityXml(dataContext,context, syncDetails, knownEventGuids, dataTypeItemGuids, auditGuids);
                dataContext.close();
            }catch (Exception ex){
                // Any failure while building the request is reported as 105 and stops the sync
                // before anything is sent.
                errorCode = 105;
                if (dataContext != null){
                    dataContext.close();
                }
                throw ex;
            }

            // When no activity XML is produced, the send stage is skipped and the sync goes
            // straight to receiving.
            if (activityXml != null){
                long day1Start = System.currentTimeMillis();

                // The returned dictionary carries errorCode and, on success, the filePath of the
                // saved response.
                Dictionary<String, Object> resultInfo = HttpRequest.soapSync(context, AppSettings.getCloudServiceUrl(context), activityXml, "SyncXml");

                if ((int)resultInfo.get("errorCode") == 0){

                    String activityXmlPath = (String)resultInfo.get("filePath");

                    ResponseHandler activityHandler = new ResponseHandler();
                    // The send response is parsed with a null DataContext, and only its info
                    // messages and error code are used here.
                    activityHandler.parse(activityXmlPath, null, context, false);
                    deleteResponseXmlFile(activityXmlPath);

                    responseMessages.append(activityHandler.getInfoMessages());

                    if (activityHandler.getErrorCode() == 0){
                        try {
                            long day2Start = System.currentTimeMillis();
                            dataContext= new DataContext(context);
                            dataContext.open();
                            // Marking runs inside a transaction that is ended and closed in
                            // finally, whether or not marking throws.
                            dataContext.beginTransaction();
                            try {
                                markAllDataAsSynced(dataContext, syncDetails);
                            }catch (Exception ex){
                                throw ex;
                            }finally{
                                dataContext.endTransaction();
                                dataContext.close();
                            }

                            Audit.removeForGuids(dataContext, auditGuids);

                            LogFile.i("SYNC:Send:" + Misc.elapsedSeconds(day2Start) + "s");
                        }catch (Exception ex){
                            errorCode = 106;
                            throw ex;
                        }
                    }else{
                        // A server-side parse error keeps the handler's own code and ends the sync
                        // before receiving, leaving syncPhase at 1.
                        errorCode = activityHandler.getErrorCode();
                        throw new Exception("Parse Error");
                    }
                }else{
                    // An HTTP failure on the send passes its own error code through, again with
                    // syncPhase still 1.
                    errorCode = (int)resultInfo.get("errorCode");
                    throw new Exception("Http Error");
                }
            }

            /* RECEIVE DATA */

            if (isFullSync){
                updateDelegateProgress("Receiving..", "This update may take several minutes");
            }else{
                updateDelegateProgress("Receiving..", null);
            }
            // From here on, failures are broadcast with syncPhase 2, which tells the receiver the
            // send stage already finished or was skipped.
            syncPhase = 2;


            Date fromDate = null;
            if (isProvisioning){
                // Provisioning asks for data from a fixed far-future date instead of the stored
                // last refresh date.
                fromDate  = Misc.parseDateTimeString("9999-01-01T00:00:00");
                LogFile.i("SYNC:Pro");
            }else{
                // The last refresh date is stored as epoch milliseconds, which is why 0 was read
                // as a full sync above.
                fromDate  = new Date(AppSettings.getLastRefreshDate(context));
            }

            LogFile.i("SYNC:From:" + Misc.formatDateForXml(fromDate));

            StringBuffer refreshXml;
            try {
                String pin = null;
                String employeeGuid = AppSettings.getEmployeeGuid(context);
                if (employeeGuid != null){
                    Employee employee = (Employee) dataContext.fetchEntityWithGuid("Employee", employeeGuid);
                    if (employee != null && employee.getPin() != null){
                        pin = employee.getPin();
                    }
                }
                // The stored employee's PIN takes priority. _alternatePin is used only when there
                // is no employee guid, no such employee or no PIN, and it may itself be null.
                refreshXml = RequestWriter.getRefreshRequestXml(context, fromDate, pin != null ? pin : _alternatePin);

            }catch (Exception ex){
                errorCode = 105;
                throw ex;
            }

            long day3Start = System.currentTimeMillis();
            Dictionary<String, Object> resultInfo = HttpRequest.soapSync(context, AppSettings.getCloudServiceUrl(context), refreshXml, "SyncXml");

            if ((int)resultInfo.get("errorCode") == 0 ){
                String filePath = (String)resultInfo.get("filePath");

                dataContext = new DataContext(context);
                dataContext.open();
                // Everything from the status reset through deletions and default updates happens
                // in one transaction, which is ended and closed in finally even on error.
                dataContext.beginTransaction();
                try {
                    if (isFullSync){
                        updateDelegateProgress("Saving..", "This update may take several minutes");
                    }else{
                        updateDelegateProgress("Saving..", null);
                    }
                    fullSyncResetFlag(dataContext);

                    ResponseHandler refreshHandler = new ResponseHandler();
                    // fileLength gives the parser a total, so responseHandlerUpdate can report
                    // parsed bytes against total bytes.
                    refreshHandler.setTotalBytes((long)resultInfo.get("fileLength"));
                    refreshHandler.setDelegate(this);
                    refreshHandler.parse(filePath, dataContext, context, true);

                    // log the raw response for this error code
                    if (refreshHandler.getErrorCode() == 113) {
                        // Copies the whole response file line by line into the error log before
                        // the file is deleted below. A read failure is logged and does not stop
                        // the sync.
                        try {
                            StringBuilder xml = new StringBuilder();
                            BufferedReader br = new BufferedReader(new FileReader(new File(filePath)));
                            String line = null;
                            while((line = br.readLine()) != null) {
                                xml.append(line);
                                xml.append('\n');
                            }
                            br.close();
                            LogFile.e(xml.toString());
                        }catch (IOException ex) {
                            LogFile.e("Failed to read response");
                        }
                    }
                    deleteResponseXmlFile(filePath);

                    // Settings are taken before the error code is checked, but the outer catch
                    // sets them back to null, so they are applied only after a run that finished
                    // without an exception.
                    settings = refreshHandler.getSettings();

                    responseMessages.append(refreshHandler.getInfoMessages());
                    if (refreshHandler.getErrorCode()  == 0){
                        // When no packet was processed nothing is saved, but a new segment id
                        // below is still stored.
                        if (refreshHandler.getDidProcessPacket()){

                            // A new segment id forces the same finalize path as a full sync,
                            // including deleting rows that were not present in the packet.
                            if (refreshHandler.getNewSegmentId() != null) {
                                finalizeType = 1;
                            }

                            if (finalizeType == 1){
                                updateDelegateProgress("Finishing..", "This update may take several minutes");
                            }else{
                                updateDelegateProgress("Finishing..", null);
                            }

                            long day4Start = System.currentTimeMillis();
                            if (finalizeType == 1){
                                fullSyncRemoveIfNecessary(dataContext, false);
                            }


                            //////////////////////////////////////////////////////////////
                            // PERFORM DELETIONS
                            //////////////////////////////////////////////////////////////
                            if (syncDetails.didReceiveEquipments || refreshHandler.getReceiveCounts().Equipment > 0 || finalizeType == 1){
                                // Equipment types are pruned only when equipment came in or on a
                                // full finalize.
                                EquipmentType.removeUnusedTypes(dataContext);
                            }

                            removeUnusedSecurityRoles(dataContext);

                            DataContext.removeUnassignedPolicyGroups(dataContext);

                            DataContext.removeSynced(dataContext, 21);

                            //update the jobsite that this device was assigned to
                            String jobsiteMessage = AppSettings.updateDefaultJobsite(context, dataContext);
                            if (jobsiteMessage != null){
                                responseMessages.append(jobsiteMessage);
                            }

                            //update the activity that this device was assigned to
                            String costCodeMessage = AppSettings.updateDefaultCostCode(context, dataContext);
                            if (costCodeMessage != null){
                                responseMessages.append(costCodeMessage);
                            }

                            //refresh the employee
                            if (AppSettings.getEmployeeGuid(context) != null){
                                Employee employee = (Employee)dataContext.fetchEntityWithGuid("Employee", AppSettings.getEmployeeGuid(context));
                                if (employee != null){
                                    AppSettings.setCurrentEmployee(context, employee, dataContext);
                                }
                            }

                            // Provisioning leaves both the last sync date and the last refresh
                            // date unchanged.
                            if (!isProvisioning){
                                AppSettings.setLastSyncDate(context, Calendar.getInstance().getTime());
                            }

                            if (refreshHandler.getReceiveCounts().Employee > 0) syncDetails.didReceiveEmployees = true;
                            if (refreshHandler.getReceiveCounts().Jobsite > 0) syncDetails.didReceiveJobsites = true;
                            if (refreshHandler.getReceiveCounts().Activity > 0) syncDetails.didReceiveActivities = true;
                            if (refreshHandler.getReceiveCounts().Equipment > 0) syncDetails.didReceiveEquipments = true;
                            if (refreshHandler.getReceiveCounts().DataTypeItem > 0) syncDetails.didReceiveDataTypeItems = true;

                            // The packet's creation date becomes the from date of the next sync.
                            // Without it the stored date stays the same, and the next sync asks
                            // for the same range again.
                            if (refreshHandler.getPacketCreatedDate() != null) {
                                if (!isProvisioning){
                                    AppSettings.setLastRefreshDate(context, refreshHandler.getPacketCreatedDate());
                                    LogFile.i("SYNC:Ref:" + Misc.formatDateForXml(refreshHandler.getPacketCreatedDate()));
                                }
                            } else {
                                LogFile.e("SYNC:PacketCreatedDateMissing");
                            }

                            LogFile.i("SYNC:Save:" + Misc.elapsedSeconds(day4Start) + "s");
                        }else{
                            LogFile.i("SYNC:NoSave");
                        }

                        if (refreshHandler.getNewSegmentId() != null){
                            // The segment id is stored only after the packet has been handled,
                            // inside the same try as the save.
                            AppSettings.setSegmentId(context, refreshHandler.getNewSegmentId());
                            LogFile.i("RSHA:SegCh:Post:" + refreshHandler.getNewSegmentId());
                        }

                    }else{
                        errorCode = refreshHandler.getErrorCode();
                        throw new Exception("Parse Error");
                    }
                }catch (Exception ex){
                    // Keeps any code already set, such as the handler's own, and falls back to 106
                    // only for unexpected failures while saving.
                    if (errorCode == 0){
                        errorCode = 106;
                    }
                    throw ex;
                }finally{
                    dataContext.endTransaction();
                    dataContext.close();
                }

                try {
                    // The keytab and job clock updates have to run on the main looper. The latch
                    // makes this thread wait for them, and refreshContext exists because the
                    // lambda needs an effectively final reference.
                    final CountDownLatch latch = new CountDownLatch(1);
                    final DataContext refreshContext = dataContext;
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() -> {
                        DNDataService.updateKeytabSets(context, refreshContext);
                        DNDataService.updateJobClocks(context, refreshContext);
                        latch.countDown();
                    });
                    latch.await();
                }catch (Exception ex){
                    LogFile.e(ex);
                }

                //Report analytics with sync duration
                if (finalizeType == 0){
                    // Duration is whole seconds since syncStartTime; for example, 45300 ms gives
                    // 45, which falls in the 10 to 60 second bucket. Syncs on the full finalize
                    // path are not reported.
                    long duration = (System.currentTimeMillis()-syncStartTime) / 1_000;
                    if (duration < 10){
                        AnalyticsHelper.custom(context, AnalyticsHelper.ANALYTICS_FEATURE_APP, AnalyticsHelper.ANALYTICS_PROPERTY_SYNC_DURATION, AnalyticsHelper.ANALYTICS_VALUE_UNDER_10_SEC);
                    }else if (duration < 60){
                        AnalyticsHelper.custom(context, AnalyticsHelper.ANALYTICS_FEATURE_APP, AnalyticsHelper.ANALYTICS_PROPERTY_SYNC_DURATION, AnalyticsHelper.ANALYTICS_VALUE_10_TO_60_SEC);
                    }else{
                        AnalyticsHelper.custom(context, AnalyticsHelper.ANALYTICS_FEATURE_APP, AnalyticsHelper.ANALYTICS_PROPERTY_SYNC_DURATION, AnalyticsHelper.ANALYTICS_VALUE_OVER_60_SEC);
                    }
                }

                // Trace and log uploads happen only after a successful refresh, because the else
                // branch throws before reaching them.
                DNBridgeHolder.getBridge().sendTraces();
                Loggly.sendSync(context, null);

            }else{
                //didnt get data
                errorCode = (int)resultInfo.get("errorCode");
                throw new Exception("Http Error");
            }


        }catch(Exception ex){

            // Dropping settings here means a failed run never applies server settings or commands.
            settings = null;
            if (errorCode == 0){
                //No specific error code was assigned, so this is an unanticipated error.
                errorCode = 104;
            }
            LogFile.e(ex);
        }
        // The attempt time is written again at the end, so it reflects when this run finished.
        AppSettings.setLastSyncAttempt(context, Calendar.getInstance().getTime());

        LogFile.i("SYNC:Ok:" + Misc.elapsedSeconds(syncStartTime) + "s");

        // The network type is reported for every run, whether it succeeded or failed.
        if (Reachability.isConnectedWifi(context)){
            AnalyticsHelper.custom(context, AnalyticsHelper.ANALYTICS_FEATURE_APP, AnalyticsHelper.ANALYTICS_PROPERTY_SYNC_NETWORK, AnalyticsHelper.ANALYTICS_VALUE_WIFI);
        }else if (Reachability.isConnectedMobile(context)){
            AnalyticsHelper.custom(context, AnalyticsHelper.ANALYTICS_FEATURE_APP, AnalyticsHelper.ANALYTICS_PROPERTY_SYNC_NETWORK, AnalyticsHelper.ANALYTICS_VALUE_CELLULAR);
        }else{
            AnalyticsHelper.custom(context, AnalyticsHelper.ANALYTICS_FEATURE_APP, AnalyticsHelper.ANALYTICS_PROPERTY_SYNC_NETWORK, AnalyticsHelper.ANALYTICS_VALUE_UNKNOWN);
        }

        if (errorCode != 0){
            AnalyticsHelper.error(context, errorCode);
        }

        //get the company guid if it is not known yet; a failure here is not fatal
        if (AppSettings.getCloudServiceCompanyGuid(context) == null) {

            try {
                // Fetched after the data sync. A failure here is only logged and does not change
                // errorCode.
                AppSettings.setCloudServiceCompanyGuid(context, HttpUtil.retrieveCompanyGuidWithStoredCredentialsSync(context));
            }catch (Exception ex){
                LogFile.e("SYNC:CompanyGuidFetchFail");
            }
        }

        // The delegate and ActiveInstance are cleared before broadcasting, so a receiver of the
        // intent can start a new sync at once.
        _delegate = null;
        Synchronizer.ActiveInstance = null;
        Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("syncPhase", syncPhase);
        intent.putExtra("responseMessages", responseMessages.toString());
        intent.putExtra("provision", isProvisioning);
        if (_alternatePin != null){
            intent.putExtra("pin", _alternatePin);
        }
        intent.setAction("com.taldavel.mobile.net.Synchronizer.COMPLETE");
        // Limiting the intent to this app's package means only the app's own receivers get the
        // result.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        if (settings!= null){
            // Settings are applied after the broadcast, so receivers see the result before
            // commands such as a full refresh change stored state.
            postProcessSettings(context, isProvisioning, settings);
        }
    }

    /**
     * Applies each command whose id is not yet in the stored history. The id is saved before the
     * command runs, so a command that fails is not retried. A command runs when this install's id
     * is among installIds (compared lowercase) or when the list is exactly one entry equal to all;
     * for example, [ALL] runs everywhere, while [all, x1] runs only on install x1.
     */
    private static void processCommands(Context context, JSONArray commands){
        String commandId;
        for (JSONObject command: (Iterable<JSONObject>) commands){
            commandId = command.get("id").toString().toLowerCase();

            // History is reloaded for every command, so each save includes the ids added earlier
            // in this loop.
            List<String> commandHistory = AppSettings.getCommandHistory(context);

            if (!commandHistory.contains(commandId)){
                commandHistory.add(commandId);
                AppSettings.setCommandHistory(context, commandHistory);

                List<String> installIds = new ArrayList<>();
                for (String id: (Iterable<String>) ((JSONArray) command.get("installIds"))){

                    installIds.add(id.toLowerCase());
                }

                // isAll requires a single entry, so all mixed with other ids falls back to
                // matching this install's id.
                boolean isAll = (installIds.size() == 1 && installIds.get(0).toLowerCase().equals("all"));

                //If there are any installid's then check if this app is one of them. Else, if 'All' then ignore and run the command

                if (!installIds.contains(AppSettings.getInstallId(context).toLowerCase()) && isAll != true){
                    LogFile.i("CMND:Sk:" + commandId.substring(0, 8));
                }else{
                    applyCommand(context, command);
                }
            }
        }
    }


    /**
     * A null message becomes Please wait. Title and message are stored even when there is no
     * delegate, so the getters always report the latest step.
     */
    private void updateDelegateProgress(String title, String message){
        if (message == null){
            message = "Please wait";
        }

        _progressTitle = title;
        _progressMessage = message;

        if (_delegate != null){
            _delegate.synchronizerStatusChanged(title, message);
        }

    }

    /* Getters and setters */

    public String getProgressMessage(){
        return _progressMessage;
    }

    public String getProgressTitle(){
        return _progressTitle;
    }

    /**
     * Lets a screen attach to a running sync. syncInternal overwrites the delegate at its start
     * and clears it at its end.
     */
    public void setStatusDelegate(SynchronizerStatusDelegate delegate){
        _delegate = delegate;
    }


}
