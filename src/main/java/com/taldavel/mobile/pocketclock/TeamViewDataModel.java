package com.taldavel.mobile.pocketclock;

import android.content.Context;
import android.location.Location;

import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.dotnet.EmployeeState;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.HttpUtil;
import com.taldavel.mobile.util.EmployeeStateHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobile.util.RunnableArg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Process-wide holder of the team members currently clocked in, shared by the map and list screens
 * through getInstance(). populateSync replaces all items at once.
 */
public class TeamViewDataModel
{
    private ArrayList<TeamViewDataModelItem> _items          = new ArrayList<TeamViewDataModelItem>();
    /**
     * Stays false until a populateSync gets past both early failures; clear() does not reset it.
     */
    boolean                                  _isPopulated;
    private Date                             _updateDate;

    //
    // singleton
    //
    private static TeamViewDataModel                  _instance;

    public void clear()
    {
        _items.clear();
    }

    public int count()
    {
        return _items.size();
    }

    // obtain a list of team view data model items that the user is allowed to see
    // based on the data curtain settings for the user
    public ArrayList<TeamViewDataModelItem> curtainedItems(Context context)
    {
        DataContext ctx = new DataContext(context);
        ctx.open();
        // The data context is open only for the guid lookup and is closed before filtering.
        ArrayList<String> employeeGuids = DataContext.fetchCurtainedEmployeeGuids(ctx, context);
        ctx.close();
        // Only items whose employee guid is in the curtained set are kept, in _items order. The
        // result is a new list, so callers can hold it while _items is refilled.
        ArrayList<TeamViewDataModelItem> filteredTeamMembers = new ArrayList<TeamViewDataModelItem>();
        for (TeamViewDataModelItem tv : _items)
            if (employeeGuids.contains(tv.getEmployeeGuid()))
                filteredTeamMembers.add(tv);
        return filteredTeamMembers;
    }

    // obtain the list of time punches currently active, and map that to a list of team view data model items
    // report success/failure through the callback
    public void populateSync(Context context, RunnableArg onFinished)
    {
        // fetch company guid if necessary
        String companyGuid = AppSettings.getCloudServiceCompanyGuid(context);
        // The company guid is fetched with stored credentials and cached in AppSettings. A null
        // result is stored too, and the next call tries again.
        if (companyGuid == null)
        {
            companyGuid = HttpUtil.retrieveCompanyGuidWithStoredCredentialsSync(context);
            AppSettings.setCloudServiceCompanyGuid(context, companyGuid);
        }

        // Both failures return before clear(), so the previous items and update date stay in
        // place.
        if (companyGuid == null)
        {
            onFinished.run(false);
            return;
        }

        // run query on employee state service
        List<EmployeeState> employeeStates = EmployeeStateHelper.getEmployeeState();
        if (employeeStates == null)
        {
            onFinished.run(false);
            return;
        }

        // open data context
        DataContext ctx = new DataContext(context);
        ctx.open();

        // save employee state to team view data model
        clear();

        // A state becomes an item only if it passes, in order: real coordinates, WORKING state,
        // and a punch within the last 24 hours. States that fail any test leave no item.
        for (EmployeeState employeeState : employeeStates)
        {
            // "-" marks a state without coordinates. These are dropped before parsing, which would
            // otherwise throw NumberFormatException.
            if (employeeState.Latitude.equals("-") || employeeState.Longitude.equals("-"))
                continue;

            // item location
            Location loc = new Location("DynamoDB"); // dummy placeholder to hang information
            loc.setLatitude(Double.parseDouble(employeeState.Latitude));
            loc.setLongitude(Double.parseDouble(employeeState.Longitude));

            // discard any employee state that isn't WORKING
            if (!employeeState.State.equals("WORKING"))
                continue;

            // discard any state that is older than 24 hours
            Date punchTime = Misc.parseDateTimeString(employeeState.DateTime);
            // 1000*60*60*24 = 86,400,000 ms. This fits in an int, so subtracting it from the long
            // clock value is exact.
            Date punchTimeMinus24h = new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24));
            if (punchTime.getTime() < punchTimeMinus24h.getTime())
                continue;

            TeamViewDataModelItem item = new TeamViewDataModelItem();
            item.setEmployeeGuid(employeeState.EmployeeGuid);
            item.setActivityGuid(employeeState.CostCodeGuid);
            // "n/a" stays as the name when the employee or cost code is not in the local store.
            item.setEmployeeName("n/a");
            item.setActivityName("n/a");
            item.setDate(punchTime);

            // set item to read only
            item.setIsReadOnly(true);

            // set item location
            item.setLocation(loc);

            // set employee name
            Employee employee = (Employee)ctx.fetchEntityWithGuid("Employee", employeeState.EmployeeGuid);
            if (employee != null)
                item.setEmployeeName(employee.getDescription(AppSettings.getEntityViewSettings(context, 1)));

            // set activity name
            CostCode code = (CostCode)ctx.fetchEntityWithGuid("CostCode", employeeState.CostCodeGuid);
            if (code != null)
                item.setActivityName(code.getDescription(AppSettings.getEntityViewSettings(context, 3)));

            _items.add(item);
        }

        // close data context
        ctx.close();

        // set updated flag
        _isPopulated = true;
        // Set only after the whole loop completes. The map's "updated ..." label counts from this
        // moment.
        _updateDate = new Date();

        onFinished.run(true);
    }

    //
    // singleton implementation
    //

    public static TeamViewDataModel getInstance()
    {
        // Created on first use and then kept for the life of the process.
        if (_instance == null)
            _instance = new TeamViewDataModel();
        return _instance;
    }

    private TeamViewDataModel()
    {

    }

    public Date getUpdateDate()
    {
        return _updateDate;
    }

    public boolean isPopulated()
    {
        return _isPopulated;
    }
}
