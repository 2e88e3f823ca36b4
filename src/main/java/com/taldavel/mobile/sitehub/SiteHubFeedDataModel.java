/*
 * Keeps one shared, newest-first cache of site hub feed events for a single location and employee,
 * filled from a cloud table in date windows. populateSync resets the cache when the location or
 * employee changes. It then downloads the window from the last forward mark up to now, and walks
 * back one day at a time until more than the limit is held or a seven-day floor is reached.
 * DownloadDateRange turns each returned row into an item, skipping events already held. When the
 * employee has an inclusion list, it also skips events whose Custom1 is not on that list. Callers
 * read the shared list through items() after the callback runs.
 */
package com.taldavel.mobile.sitehub;

import android.content.Context;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.taldavel.mobile.aws.SiteHubFeedTable;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.IncludedEntity;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.HttpUtil;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobile.util.RunnableArg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SiteHubFeedDataModel {

    /**
     * Created by getInstance on first use and then shared by every caller in the process.
     */
    private static SiteHubFeedDataModel _instance;
    private String _currentLocationGuid = "00000000-0000-0000-0000-000000000000";
    private String _currentEmployeeGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Set false on a location or employee change and true at the end of any populateSync that
     * found a company guid; the fragment reads it to decide whether to show its spinner.
     */
    private boolean _isPopulated;
    /**
     * Re-sorted newest first after each download and holds at most one item per event guid.
     */
    private ArrayList<SiteHubFeedDataModelItem> _items;
    /**
     * Start of the earliest one-day window requested so far; each backward step moves it back one
     * day.
     */
    private long _backwardMs;
    /**
     * Floor for backward paging, seven days before the reset time; no window starting earlier is
     * requested.
     */
    private long _backLimitMs;
    /**
     * End of the latest forward window that downloaded successfully; the next forward window
     * starts here.
     */
    private long _forwardMs;
    /**
     * Overwritten by each download: false when the table returns null, true otherwise.
     */
    private boolean _lastDownloadOk;

    private SiteHubFeedDataModel() {
        _items = new ArrayList<SiteHubFeedDataModelItem>();
    }

    /**
     * Queries the table for one company, location and time range and merges the rows into _items.
     * A null result only records the failure, and an empty list changes nothing except a re-sort.
     * Each row must carry EventGuid, EventType and EventDateTime, while Version and Custom1 to
     * Custom4 are optional. The DataContext is opened only for the inclusion checks and is closed
     * after sorting.
     */
    private void DownloadDateRange(String cloudServiceCompanyGuid, String locationGuid, String employeeGuid,
                                   Date start, Date end, Context context) {

        List<Map<String, AttributeValue>> results =
                SiteHubFeedTable.getSiteHubFeed(cloudServiceCompanyGuid, locationGuid, start, end, context);
        _lastDownloadOk = results != null;

        if (results != null) {

            DataContext dataContext = new DataContext(context);
            dataContext.open();

                for (Map<String, AttributeValue> rowMap : results) {

                    String eventGuid = rowMap.get("EventGuid").getS();
                    String eventType = rowMap.get("EventType").getS();

                    // A missing Version attribute also leaves the version at zero.
                    int version = 0;
                    if (rowMap.get("Version") != null) {
                        String versionString = rowMap.get("Version").getS();
                        try {
                            version = Integer.parseInt(versionString);
                        } catch (Exception ex) {
                            // Unparseable versions are treated as version zero.
                            LogFile.e("SHFD:BadVer:" + versionString);
                        }
                    }

                    String custom1 = null;
                    if (rowMap.containsKey("Custom1"))
                        custom1 = rowMap.get("Custom1").getS();

                    String custom2 = null;
                    if (rowMap.containsKey("Custom2"))
                        custom2 = rowMap.get("Custom2").getS();

                    String custom3 = null;
                    if (rowMap.containsKey("Custom3"))
                        custom3 = rowMap.get("Custom3").getS();

                    String custom4 = null;
                    if (rowMap.containsKey("Custom4"))
                        custom4 = rowMap.get("Custom4").getS();

                    Date dateTime = Misc.parseDateTimeString(rowMap.get("EventDateTime").getS());

                    // An employee with no inclusion entries sees every row; otherwise only rows
                    // whose Custom1 is among that employee's included entities are kept.
                    boolean include = true;
                    if (IncludedEntity.entityHasIncluded(dataContext, employeeGuid)) {
                        if (!IncludedEntity.entityIncludesEntity(dataContext, employeeGuid, custom1))
                            include = false;
                    }

                    if (include) {

                        // Adjacent windows share their end points, and repeated calls may return
                        // rows already held; this guid check keeps one item per event by scanning
                        // the whole list for each row.
                        if (!itemExists(eventGuid)) {

                            SiteHubFeedDataModelItem item = new SiteHubFeedDataModelItem();
                            item.setEventGuid(eventGuid);
                            item.setEventType(eventType);
                            item.setDateTime(dateTime);
                            item.setCustom1(custom1);
                            item.setCustom2(custom2);
                            item.setCustom3(custom3);
                            item.setCustom4(custom4);
                            item.setVersion(version);
                            _items.add(item);
                        }
                    }
                }

                // Sorting after every download keeps the list newest first, whatever order the
                // windows arrive in.
                Collections.sort(_items, new SiteHubFeedDataModelComparator());

            dataContext.close();
        }
    }

    public static SiteHubFeedDataModel getInstance() {

        if (_instance == null)
            _instance = new SiteHubFeedDataModel();

        return _instance;
    }

    /**
     * Linear search by event guid over the cached items.
     */
    private boolean itemExists(String eventGuid){

        for (SiteHubFeedDataModelItem item : _items){

            if (item.getEventGuid().equals(eventGuid))
                return true;
        }

        return false;
    }

    public void clear() {

        _items.clear();
    }

    public int count() {

        return _items.size();
    }

    public boolean isPopulated(){

        return _isPopulated;
    }

    /**
     * Returns the live list itself, so changes made by the caller change the cache.
     */
    public ArrayList<SiteHubFeedDataModelItem> items(){

        return _items;
    }

    /**
     * Synchronized, so only one population runs at a time on this instance. The callback gets
     * false only when no company guid comes from settings or from the stored-credentials request.
     * Otherwise it gets true after both passes, even if some downloads failed. limit is a
     * threshold: paging back stops once more than limit items are held.
     */
    public synchronized void populateSync(String locationGuid, int limit, Context context, final RunnableArg callback){

        // Get employee guid and company guid from settings.
        //
        String employeeGuid = AppSettings.getEmployeeGuid(context);
        String cloudServiceCompanyGuid = AppSettings.getCloudServiceCompanyGuid(context);
        if (cloudServiceCompanyGuid == null) {
            // A guid found this way is saved to settings so that later calls skip the request.
            cloudServiceCompanyGuid = HttpUtil.retrieveCompanyGuidWithStoredCredentialsSync(context);
            AppSettings.setCloudServiceCompanyGuid(context, cloudServiceCompanyGuid);
        }
        if (cloudServiceCompanyGuid == null) {
            callback.run(false);
            return;
        }

        // One timestamp serves the log, the reset marks and the end of the forward window, so they
        // all agree.
        long currentTimeMs = System.currentTimeMillis();
        {
            Date currentDate = new Date(currentTimeMs);
            LogFile.i( "SHFD:Pop:"+Misc.formatDateForXml(currentDate) );
        }

        // Compare the location guid and employee guid with the ones that were used when the
        // model was last populated.
        //
        if (!locationGuid.equals(_currentLocationGuid) ||
                !employeeGuid.equals(_currentEmployeeGuid)) {

            // Location or employee has changed, so truncate the contents of site hub feed list.
            _isPopulated = false;

            clear();
            _currentLocationGuid = locationGuid;
            _currentEmployeeGuid = employeeGuid;
            // Both marks start at now, so this call downloads nothing forward, and the backward
            // pass begins with the day ending now.
            _backwardMs = currentTimeMs;
            // Seven days of 86,400,000 ms each, that is 604,800,000 ms before now.
            _backLimitMs = currentTimeMs - 1000L*60*60*24*7;
            _forwardMs = currentTimeMs;

            // The leading letters of the location guid and employee guid will help identify
            // the appropriate section of the log.
            LogFile.i( "SHFD:Reset:"+locationGuid.substring(0,8)+","+employeeGuid.substring(0,8)+","+Misc.formatDateForXml(new Date(_backLimitMs)) );
        }

        // If the current time is past the last date that we checked
        // in the forward direction, then download the time in between and remember.
        //
        _lastDownloadOk = true;
        // For example, a call made 60,000 ms after the last successful one requests exactly that
        // one minute.
        if (currentTimeMs > _forwardMs) {
            DownloadDateRange(
                    cloudServiceCompanyGuid,
                    locationGuid,
                    employeeGuid,
                    new Date(_forwardMs),
                    new Date(currentTimeMs),
                    context);
        }
        // Not advanced when the forward download fails, so the next call requests this window again.
        if (_lastDownloadOk)
            _forwardMs = currentTimeMs;

        // Also if there's not enough things, then try going backwards from
        // earlier dates that we looked at.
        while (true) {

            // The test is strictly greater than, so with limit 10 paging stops only once an
            // eleventh item is held.
            if (_items.size() > limit) {
                LogFile.i( "SHFD:NoDl:"+_items.size()+"/"+limit );
                break;
            }
            // From a reset, the first step asks for the day ending now. The seventh step starts
            // exactly at _backLimitMs and is still allowed. The eighth would start before it, so
            // the loop ends after seven windows.
            long thisBackTime = _backwardMs - 1000L*60*60*24;
            if (thisBackTime < _backLimitMs) {
                LogFile.i( "SHFD:BkLm" );
                break;
            }

            // The mark moves back even if this download fails, so a failed day is not requested
            // again until the next reset.
            _backwardMs = thisBackTime;
            DownloadDateRange(
                    cloudServiceCompanyGuid,
                    locationGuid,
                    employeeGuid,
                    new Date(_backwardMs),
                    new Date(_backwardMs+1000L*60*60*24),
                    context);
        }

        // Marked populated even when the backward pass reached the floor holding fewer than limit
        // items.
        _isPopulated = true;
        callback.run(true);

    }

}
