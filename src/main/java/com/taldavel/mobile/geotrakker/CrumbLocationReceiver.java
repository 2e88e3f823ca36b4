/*
 * Receives location update broadcasts, logs them, and forwards each batch to CrumbService in a
 * start intent. Broadcasts without a LocationResult are logged as zero locations and dropped. At
 * log level 1, every location is also logged with its time, position, accuracy, speed, provider
 * and hash.
 */
package com.taldavel.mobile.geotrakker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.LogFile;
import com.google.android.gms.location.LocationResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CrumbLocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (LocationResult.hasResult(intent) == false) {
            LogFile.d(String.format("CLR: Rec 0 locs"));
            return;
        }

        LocationResult lr = LocationResult.extractResult(intent);
        List<Location> locations = lr.getLocations();

        LogFile.d(String.format("CLR: Rec %d locs", locations.size()));

        if (AppSettings.getLogLevel(context) == 1) {
            for (Location location : locations) {

                Date dt = new Date(location.getTime());
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                float acc = location.getAccuracy();
                float speed = location.getSpeed();
                String provider = location.getProvider();

                // The timestamp uses the device's default locale and time zone.
                LogFile.d(String.format("CLR:loc, %s, %f, %f, %f, %f, %s, %x", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt), lat, lon, acc, speed, provider, location.hashCode()));
            }
        }

        // The action travels as an "action" extra rather than as the intent's action. The
        // locations are copied into an ArrayList because putParcelableArrayListExtra only takes an
        // ArrayList.
        Intent locIntent = new Intent(context, CrumbService.class);
        locIntent.putExtra("action", "com.taldavel.mobile.crumb.ACTION_LOCATIONS");
        locIntent.putParcelableArrayListExtra("locations", new ArrayList<>(locations));

        context.startService(locIntent);
    }
}
