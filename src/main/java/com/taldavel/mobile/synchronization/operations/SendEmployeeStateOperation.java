/*
 * Uploads locally queued employee state records and deletes each one from the local store once the
 * server accepts it. run keeps asking for the guids still unsent, packs up to 25 of them into
 * Bundles through packageState, and sends one through the single call or several through the batch
 * call. Because successful sends remove their rows, the next pass sees only what remains. A failed
 * send ends the loop and leaves the rest for a later run.
 */
package com.taldavel.mobile.synchronization.operations;

import android.content.Context;
import android.os.Bundle;

import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.EmployeeState;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.EmployeeStateHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SendEmployeeStateOperation implements Runnable {
    private Context _context;

    public SendEmployeeStateOperation(Context context) {
        this._context = context;
    }

    /**
     * Builds the key/value form the server call expects: ids are upper-cased, a missing jobsite is
     * sent as "-", and the coordinates are "-" when there is no location.
     */
    private Bundle packageState(EmployeeState state) {
        Bundle bundle = new Bundle();

        String companyGuid = state.getCompanyGuid().toUpperCase();
        String employeeGuid = state.getEmployeeGuid().toUpperCase();
        String activityGuid = state.getActivityGuid().toUpperCase();
        String dateTime = Misc.formatDateForXml(state.getDateTime());
        String shiftState = state.getState().toUpperCase();
        String locationGuid = (state.getJobsiteGuid() != null && state.getJobsiteGuid().length() > 0) ? state.getJobsiteGuid() : "-";
        String latitude = "-";
        String longitude = "-";

        if(state.getLocation() != null) {
            // Writes up to seven decimals with a dot separator whatever the device locale, and
            // drops trailing zeros, so 45.5 gives "45.5" and 45.12345678 gives "45.1234568".
            NumberFormat fmtNumw = new DecimalFormat("#.#######", new DecimalFormatSymbols(Locale.US));
            latitude = fmtNumw.format(state.getLocation().getLatitude());
            longitude = fmtNumw.format(state.getLocation().getLongitude());
        }

        bundle.putString("CompanyGuid",companyGuid);
        bundle.putString("DateTime", dateTime);
        bundle.putString("State",shiftState);
        bundle.putString("EmployeeGuid",employeeGuid);
        bundle.putString("JobsiteGuid",locationGuid);
        bundle.putString("ActivityGuid",activityGuid);
        bundle.putString("Latitude",latitude);
        bundle.putString("Longitude",longitude);
        bundle.putString("InstallId", AppSettings.getInstallId(_context).toUpperCase());

        return  bundle;
    }


    public void run() {
        LogFile.i("OP:EMST:Bgn");

        DataContext dc = new DataContext(_context);
        dc.open();
        List<String> guids;
        ArrayList<Bundle> bundles;
        List<EmployeeState> payload;

        // Example: 60 unsent records go out as 25, 25 and 10, then a fourth fetch finds none and
        // breaks.
        do {
            guids = EmployeeState.fetchUnsentGuids(dc);

            if(guids.size() == 0)
                break;

            payload = new ArrayList<EmployeeState>();
            bundles = new ArrayList<Bundle>();

            // Send at most 25 states per request.
            for(String guid : guids) {
                EmployeeState ss = EmployeeState.fetchWithGuid(dc,guid);
                if(payload.size() < 25){
                    payload.add(ss);
                    bundles.add(packageState(ss));
                } else {
                    break;
                }
            }

            LogFile.i("OP:EMST:Snd:" + payload.size() + "/" + guids.size());
            // A lone record uses the single-item call rather than a batch of one.
            if(payload.size() == 1) {
                if(EmployeeStateHelper.putEmployeeState(bundles.get(0),_context)) {
                    // Removal happens only after success, which is what lets the loop advance and
                    // end.
                    EmployeeState.remove(dc, payload.get(0).getGuid());
                } else {
                    break; // skip subsequent items
                }
            } else {
                if(EmployeeStateHelper.putEmployeeStateBatch(bundles,_context)) {
                    for(EmployeeState state : payload) {
                        EmployeeState.remove(dc, state.getGuid());
                    }
                } else {
                    break; // skip subsequent items
                }
            }
        } while(true);

        dc.close();

        LogFile.i("OP:EMST:End");
    }
}
