package com.taldavel.mobile.sitehub;

import android.content.Context;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.taldavel.mobile.aws.EmployeeStateTable;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.EntityViewSettings;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.IncludedEntity;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.HttpUtil;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobile.util.RunnableArg;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Process-wide singleton holding the on-site list for the most recently populated jobsite. The
 * fragment reads and writes its fields directly.
 */
public class SiteHubOnsiteDataModel {

    /**
     * Maximum number of names put into _items; _totalToDisplay counts every matching employee
     * regardless of this limit.
     */
    public int _displayLimit;
    public int _totalToDisplay;
    boolean _displayShowMoreButton = false;
    private boolean _isPopulated;
    private ArrayList<SiteHubOnsiteDataModelItem> _items = new ArrayList<>();
    private double _combinedWage;

    private static SiteHubOnsiteDataModel _instance = null;

    private SiteHubOnsiteDataModel() {
    }

    public static SiteHubOnsiteDataModel getInstance() {
        if (_instance == null) {
            _instance = new SiteHubOnsiteDataModel();
        }
        return _instance;
    }

    public int count() {
        return this._items.size();
    }

    public void clear() {
        this._items.clear();
    }

    public boolean isPopulated() {
        return this._isPopulated;
    }

    public double getCombinedWage() {
        return _combinedWage;
    }

    /**
     * Returns the live list, which each populate clears and refills.
     */
    public ArrayList<SiteHubOnsiteDataModelItem> items() {
        return this._items;
    }

    /**
     * Limits state entries to employees included for the signed-in employee. With no signed-in
     * GUID, no included entities or an empty query result, the input list comes back unfiltered.
     */
    private List<Map<String, AttributeValue>> getCurtainedEntries(Context context, DataContext dataContext, List<Map<String, AttributeValue>> items) {
        String entityGuid = AppSettings.getEmployeeGuid(context);
        List<String> entityGuids = new ArrayList<String>();

        List<Map<String, AttributeValue>> curtainedResults = new ArrayList<Map<String, AttributeValue>>();

        if (entityGuid == null || !IncludedEntity.entityHasIncluded(dataContext, entityGuid)) {
            return items;
        } else {
            String query = "SELECT e.Guid AS _id, e.FirstName, e.MiddleName, e.LastName, e.Suffix, e.IdNumber ";
            query += AppSettings.getSortSql(context, 1);
            query += " FROM tb_Employee e";
            query += " INNER JOIN tb_IncludedEntity ie ON (ie.EntityGuid = " + FormatSql.stringToSql(entityGuid) + " AND ie.IncludedGuid = e.Guid )";

            entityGuids = DataContext.getGuidsForQuery(dataContext, query, null);

            if (entityGuids.size() == 0) {
                return items;
            }
        }

        // If there were specified curtained GUIDs, remove any entries that were not in the array
        for (Map<String, AttributeValue> ddbItem : items) {
            String employeeGuid = ddbItem.get("EmployeeGuid").getS();
            if (entityGuids.contains(employeeGuid))
                curtainedResults.add(ddbItem);
        }

        return curtainedResults;
    }

    /**
     * Synchronized so overlapping refreshes run one after another. On either failure path the
     * callback gets false, and the previous items, totals and populated flag are kept.
     */
    public synchronized void populateSync(String jobsiteGuid, Context context, RunnableArg callback) {

        String companyGuid = AppSettings.getCloudServiceCompanyGuid(context);
        if (companyGuid == null) {
            companyGuid = HttpUtil.retrieveCompanyGuidWithStoredCredentialsSync(context);
            AppSettings.setCloudServiceCompanyGuid(context, companyGuid);
            if (companyGuid == null) {
                callback.run(false);
                return;
            }
        }

        List<Map<String, AttributeValue>> employeeStateItems = EmployeeStateTable.getEmployeeState(companyGuid, context);

        if (employeeStateItems == null) {
            callback.run(false);
            return;
        }

        // Reset only after state data has arrived, so a failed fetch above keeps the last results.
        this._combinedWage = 0.0;
        this._totalToDisplay = 0;
        this._displayShowMoreButton = false;

        DataContext dataContext = new DataContext(context);
        dataContext.open();
        List<Map<String, AttributeValue>> curtainedEntries = getCurtainedEntries(context, dataContext, employeeStateItems);

        clear();

        Map<String, String> map = new HashMap<String, String>();

        EntityViewSettings evs = AppSettings.getEntityViewSettings(context, 1);
        if(evs.SortBy == 1) {
            evs.NameOrder = 1;
        } else {
            evs.NameOrder = 0;
        }

        for (Map<String, AttributeValue> ddbItem : curtainedEntries) {
            String employeeGuid = ddbItem.get("EmployeeGuid").getS();

            String jobsiteGuidFromEntries = ddbItem.get("JobsiteGuid").getS();

            String stateString = ddbItem.get("State").getS();

            String dateUTCString = ddbItem.get("DateTime").getS();

            // Entries are kept only for this jobsite, in the WORKING state, and no older than 24
            // hours.
            if (!jobsiteGuidFromEntries.equals(jobsiteGuid)) {
                continue;
            }

            if (!stateString.equals("WORKING")) {
                continue;
            }

            Date stateDate = Misc.parseDateTimeString(dateUTCString);

            Date oneDayAgo = new Date();
            // 86400000 ms = 24 × 60 × 60 × 1000.
            Date oneDayCutoff = new Date(oneDayAgo.getTime() - 86400000);

            // Item is older than 24 hours - ignore
            if (stateDate.getTime() < oneDayCutoff.getTime()) {
                continue;
            }

            String empName = "n/a";
            Employee emp = (Employee) dataContext.fetchEntityWithGuid("Employee", employeeGuid);
            if (emp != null) {
                empName = emp.getDescription(evs);
            }

            // Keyed by display name followed by GUID, so employees sharing a name are each kept
            // and still sort by name. Unknown employees use the "n/a" name.
            map.put(empName + "\u0000" + employeeGuid, employeeGuid);
        }

        // Sort the map keys which start with names and then fetch from the map
        TreeMap<String, String> sortedMap = new TreeMap<String, String>(map);
        // TreeMap orders keys by String's natural, case-sensitive order.
        for (String employeeGuid : sortedMap.values()) {
            Employee emp = (Employee) dataContext.fetchEntityWithGuid("Employee", employeeGuid);

            if (emp == null) {
                // Skip employees that are not found locally
                continue;
            }

            if (null != emp.getWage()) {
                try {
                    // A wage that fails to parse is logged and left out of the total.
                    _combinedWage += Double.parseDouble(emp.getWage());
                } catch (Exception e) {
                    LogFile.e(e);
                }
            }

            this._totalToDisplay++;

            // Once we reach the display limit, we stop adding the items to the datamodel for display, but we still
            // track the total number for the title bar
            if (_items.size() < this._displayLimit) {
                EntityViewSettings evs2 = AppSettings.getEntityViewSettings(context, 1);
                SiteHubOnsiteDataModelItem item = new SiteHubOnsiteDataModelItem();
                item.setEmployeeGuid(employeeGuid);
                item.setEmployeeName(emp.getDescription(evs2));
                _items.add(item);
            } else {
                // Example: a limit of 5 with 8 matches gives 5 items, a total of 8 and the "more"
                // row.
                this._displayShowMoreButton = true;
            }
        }

        dataContext.close();
        // Set only after a complete pass.
        this._isPopulated = true;

        callback.run(true);
    }
}
