/*
 * Uploads queued site feed events and removes each from the local store once it is accepted. run
 * loops: it fetches the still-unsent guids, turns up to 25 events into Bundles with
 * packageForSiteHub, and sends them through the single or batch helper. On success it removes
 * them, so the next pass picks up the remainder. A failed send stops the loop and keeps the unsent
 * events for a later run. The same DataContext stays open across all passes and is closed at the
 * end.
 */
package com.taldavel.mobile.synchronization.operations;

import android.content.Context;
import android.os.Bundle;

import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.SiteHubFeedEvent;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobile.util.SiteHubFeedHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SendSiteHubEventsOperation implements Runnable {
    private Context _context;

    public SendSiteHubEventsOperation(Context context) {
        this._context = context;
    }

    /**
     * Maps one event to the string fields the feed expects; only the four custom values are
     * optional keys, added when non-empty.
     */
    private Bundle packageForSiteHub(SiteHubFeedEvent event) {
        Bundle bundle = new Bundle();

        String companyGuid = event.getCompanyGuid().toUpperCase();
        String jobsiteGuid = event.getLocationGuid().toUpperCase();
        // The same event date is sent twice, once as a full timestamp with milliseconds and once
        // as a date only.
        String dateTime = Misc.formatDateWithMsForXml(event.getEventDate());
        String date = Misc.formatDateOnlyForXml(event.getEventDate());
        String eventType = event.getEventType().toUpperCase();
        String eventGuid = event.getGuid().toUpperCase();
        // Locale.US keeps the version in ASCII digits, so a version of 0 becomes "0".
        String version = String.format(Locale.US, "%d", event.getVersion());
        String latitude = "-";
        String longitude = "-";

        if(companyGuid == null) {
            companyGuid = "";
        }

        if(event.getPosition() != null) {
            // Uses the same coordinate format as the employee state upload: at most seven
            // decimals, a dot separator, and "-" when there is no position.
            NumberFormat fmtNumw = new DecimalFormat("#.#######", new DecimalFormatSymbols(Locale.US));
            latitude = fmtNumw.format(event.getPosition().getLatitude());
            longitude = fmtNumw.format(event.getPosition().getLongitude());
        }

        // The composite key joins company and jobsite with an underscore, so ABC and DEF give
        // "ABC_DEF".
        bundle.putString("CompanyGuid_LocationGuid", String.format(Locale.US, "%s_%s", companyGuid, jobsiteGuid));
        bundle.putString("CompanyGuid", companyGuid);
        bundle.putString("EventDateTime", dateTime);
        bundle.putString("EventDate", date);
        bundle.putString("EventType", eventType);
        bundle.putString("EventGuid", eventGuid);
        bundle.putString("Latitude", latitude);
        bundle.putString("Longitude", longitude);
        bundle.putString("InstallId", AppSettings.getInstallId(_context).toUpperCase());
        bundle.putString("Version", version);

        // Empty strings are treated like null, so a custom slot never appears with a blank value.
        if (event.getCustom1() != null && event.getCustom1().length() > 0) {
            bundle.putString("Custom1", event.getCustom1());
        }
        if (event.getCustom2() != null && event.getCustom2().length() > 0) {
            bundle.putString("Custom2", event.getCustom2());
        }
        if (event.getCustom3() != null && event.getCustom3().length() > 0) {
            bundle.putString("Custom3", event.getCustom3());
        }
        if (event.getCustom4() != null && event.getCustom4().length() > 0) {
            bundle.putString("Custom4", event.getCustom4());
        }

        return  bundle;
    }


    public void run() {
        LogFile.i("OP:SHEV:Bgn");

        DataContext dc = new DataContext(_context);
        dc.open();
        List<String> guids;
        ArrayList<Bundle> bundles;
        List<SiteHubFeedEvent> payload;

        do {
            guids = SiteHubFeedEvent.fetchUnsentGuids(dc);

            // When nothing is left to send, the loop ends before any request is made.
            if(guids.size() == 0)
                break;

            payload = new ArrayList<SiteHubFeedEvent>();
            bundles = new ArrayList<Bundle>();

            // Send at most 25 events per request.
            for(String guid : guids) {
                SiteHubFeedEvent ss = SiteHubFeedEvent.fetchWithGuid(dc,guid);
                if(payload.size() < 25){
                    payload.add(ss);
                    bundles.add(packageForSiteHub(ss));
                } else {
                    break;
                }
            }

            LogFile.i("OP:SHEV:Snd:" + payload.size() + "/" + guids.size());
            // A single event uses the single-item call; two to 25 events go in one batch.
            if(payload.size() == 1) {
                if(SiteHubFeedHelper.putSiteHub(bundles.get(0),_context)) {
                    SiteHubFeedEvent.remove(dc, payload.get(0).getGuid());
                } else {
                    break; // skip subsequent items
                }
            } else {
                if(SiteHubFeedHelper.putSiteHubBatch(bundles,_context)) {
                    for(SiteHubFeedEvent event : payload) {
                        SiteHubFeedEvent.remove(dc, event.getGuid());
                    }
                } else {
                    break; // skip subsequent items
                }
            }
        } while(true);

        dc.close();

        LogFile.i("OP:SHEV:End");
    }
}
