/*
 * Records one employee's clock-out as a site feed event at the jobsite their current state
 * reports. Unlike the crew version it runs entirely on the calling thread: it reads the company id
 * and that employee's state, checks the required fields and inserts one row through a DataContext
 * it opens and closes.
 */
package com.taldavel.mobile.synchronization.operations;

import android.content.Context;
import android.location.Location;

import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.SiteHubFeedEvent;
import com.taldavel.mobile.dotnet.EmployeeState;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.EmployeeStateHelper;
import com.taldavel.mobile.util.LogFile;

import java.util.Date;

public class CreateSiteHubEventSingleClockOutOperation implements Runnable {

    private Context _context;

    private Date _eventDate;
    private Location _position;
    private String _employeeGuid;

    public CreateSiteHubEventSingleClockOutOperation(Context context, Date eventDate, Location position, String employeeGuid) {
        this._context = context;

        this._eventDate = eventDate;
        this._position = position;
        this._employeeGuid = employeeGuid;
    }

    public void run() {
        LogFile.i("OP:SHEO:Bgn");

        String companyGuid = AppSettings.getCloudServiceCompanyGuid(this._context);

        EmployeeState state = EmployeeStateHelper.getEmployeeState(_employeeGuid);
        // No known state means no jobsite, so nothing is recorded and the end log line is skipped.
        if (state == null) {
            return;
        }

        if (!SiteHubFeedEvent.requiredFieldsOkay(companyGuid, state.LocationGuid, _eventDate)) return;

        String employeeGuid = _employeeGuid;
        String activityGuid = Constants.GUID_CLOCK_OUT;
        int version = 0;

        DataContext dc = new DataContext(_context);
        dc.open();

        // The slots after the position hold employee and activity, with the last two left null,
        // unlike the crew event, which fills all four.
        SiteHubFeedEvent.insertNew(dc, companyGuid, state.LocationGuid, _eventDate, "SingleClockEvent", _position, employeeGuid, activityGuid, null, null, version);

        dc.close();

        LogFile.i("OP:SHEO:End");
    }
}
