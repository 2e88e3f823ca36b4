/*
 * Records a crew clock-out as a site feed event, but only when the current states of the listed
 * crew members put them at one jobsite. run reads the company id on the calling thread and hands
 * the rest to a new background thread, so it returns before the event is written. That thread
 * loads the employee states, derives one jobsite from the crew list, checks the required fields
 * and inserts a single row through a DataContext it opens and closes itself.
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
import java.util.List;
import java.util.Locale;

public class CreateSiteHubEventCrewClockOutOperation implements Runnable {

    private Context _context;

    private Date _eventDate;
    private Location _position;
    private String _employeeGuid;
    private String _crewGuid;
    private int _crewSize;
    /**
     * Crew members checked for a common jobsite; the event itself is attributed to _employeeGuid
     * as supervisor, not to each member.
     */
    private List<String> _employeeGuids;

    public CreateSiteHubEventCrewClockOutOperation(Context context, Date eventDate, Location position, String employeeGuid, String crewGuid, int crewSize, List<String> employeeGuids) {
        this._context = context;

        this._eventDate = eventDate;
        this._position = position;
        this._employeeGuid = employeeGuid;
        this._crewGuid = crewGuid;
        this._crewSize = crewSize;
        this._employeeGuids = employeeGuids;
    }

    public void run() {

        final String companyGuid = AppSettings.getCloudServiceCompanyGuid(this._context);

        // The work runs on a separate thread, and callers get no result or completion signal from
        // run.
        Thread thread = new Thread() {

            @Override
            public void run() {
                LogFile.i("OP:SHCO:Bgn");

                List<EmployeeState> states = EmployeeStateHelper.getEmployeeState();
                // With no state list the thread ends with no event and without the end log line.
                if (states == null) {
                    return;
                }

                // All crew members must be on the same site; otherwise no event is created.
                String jobsiteGuid = null;
                // The first matching state fixes jobsiteGuid, and a later match with a different
                // LocationGuid stops the thread. Example: members at S, S and T log the
                // different-sites line and insert nothing. If no member is found in states,
                // jobsiteGuid stays null and is passed as is to requiredFieldsOkay.
                for (String employeeGuid: _employeeGuids) {
                    for (EmployeeState state : states) {
                        if (employeeGuid.equals(state.EmployeeGuid)) {
                            if (jobsiteGuid == null) {
                                jobsiteGuid = state.LocationGuid;
                            }
                            if (jobsiteGuid == null ? state.LocationGuid != null : !jobsiteGuid.equals(state.LocationGuid)) {
                                LogFile.i("OP:SHCO:EmployeesAtDifferentSitesOnCrewClockOut");
                                return;
                            }
                        }
                    }
                }

                if (!SiteHubFeedEvent.requiredFieldsOkay(companyGuid, jobsiteGuid, _eventDate)) return;

                String supervisorGuid = _employeeGuid;
                String crewGuid = _crewGuid;
                // Locale.US keeps the count in ASCII digits, so a crew of 4 becomes "4".
                String crewSizeStr = String.format(Locale.US, "%d", _crewSize);
                String activityGuid = Constants.GUID_CLOCK_OUT;
                int version = 0;

                DataContext dc = new DataContext(_context);
                dc.open();

                // The four strings after the position are filled as supervisor, crew, size and
                // activity; the single clock-out operation fills these slots differently.
                SiteHubFeedEvent.insertNew(dc, companyGuid, jobsiteGuid, _eventDate, "CrewClockEvent", _position, supervisorGuid, crewGuid, crewSizeStr, activityGuid, version);

                dc.close();

                LogFile.i("OP:SHCO:End");
            }
        };

        thread.start();
    }
}
