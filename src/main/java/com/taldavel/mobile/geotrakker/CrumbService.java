package com.taldavel.mobile.geotrakker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.taldavel.mobile.datamodel.AppModule;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.HttpRequest;
import com.taldavel.mobile.synchronization.RequestWriter;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Locale;

/**
 * The GeoTrakker engine. It is started and bound by CoreApplication for the life of the process.
 * While it runs, batched fixes from the fused location provider reach it through
 * CrumbLocationReceiver and are queued as crumbs in CrumbStore; the queue is sent to the cloud
 * service every CRUMBING_SEND_15_MINUTES, counted from the crumbLastSendDate setting.
 */
public class CrumbService extends Service {

    /**
     * The extra "action" CrumbLocationReceiver puts on the intent that carries a batch of fixes.
     */
    public static final String ACTION_LOCATIONS = "com.taldavel.mobile.crumb.ACTION_LOCATIONS";

    // One fix a minute, handed over in batches at most five minutes late
    private static final long LOCATION_INTERVAL_MS = 60 * 1000;
    private static final long LOCATION_MIN_INTERVAL_MS = 30 * 1000;
    private static final long LOCATION_MAX_DELAY_MS = 5 * 60 * 1000;

    private static final int SEND_FREQUENCY = Constants.CRUMBING_SEND_15_MINUTES;
    // Crumbs per request; a send keeps going until the store is empty or a request fails
    private static final int SEND_BATCH_SIZE = 250;

    private static final int NOTIFICATION_ID = 11146;
    // The host creates the "misc" channel (ReminderService posts on it too)
    private static final String NOTIFICATION_CHANNEL = "misc";

    //region Binding
    public class LocalBinder extends Binder {
        public CrumbService getService() {
            return CrumbService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogFile.i("CRSV:Bind");

        return mBinder;
    }
    //endregion

    // Everything below runs on the main thread except the upload itself.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<CrumbListener> mListeners = new ArrayList<>();
    private final ReminderService mReminderService = new ReminderService();

    private boolean mRunning = false;
    private boolean mSending = false;
    private boolean mSendScheduled = false;

    private final Runnable mSendRunnable = new Runnable() {
        @Override
        public void run() {
            mSendScheduled = false;
            sendCrumbs();
        }
    };

    /**
     * Crumbing needs a signed-in employee whose application mask includes the crumbing module (or
     * the legacy device switch) and who holds one of the GeoTrakker options (20 own, 21 others).
     */
    public static boolean isCrumbingEnabledForEmployee(Context context) {
        if (AppSettings.getEmployeeGuid(context) == null)
            return false;

        boolean hasModule = AppModule.hasCrumbing(AppSettings.getEmployeeApplicationMask(context))
                || AppSettings.getEnableCrumbingLegacy(context) == 1;

        return hasModule && (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeoTrakkerViewOwn, context)
                || SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeoTrakkerViewOthers, context));
    }

    //region Service
    @Override
    public void onCreate() {
        super.onCreate();

        LogFile.i("CRSV:Create");
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mSendRunnable);
        mSendScheduled = false;

        LogFile.i("CRSV:Dest");

        super.onDestroy();
    }

    /**
     * CoreApplication starts the service with no "action" extra; only the fixes from
     * CrumbLocationReceiver carry one. Not sticky: the receiver starts the service again when
     * fixes arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getStringExtra("action");

        if (ACTION_LOCATIONS.equals(action)) {
            ArrayList<Location> locations = intent.getParcelableArrayListExtra("locations");
            handleLocations(locations);
        } else
            LogFile.i("CRSV:Strt");

        return START_NOT_STICKY;
    }
    //endregion

    //region Engine
    /**
     * Called by CoreApplication on every bind and whenever the app comes to the foreground with
     * crumbing enabled.
     */
    public void didBecomeActive() {
        LogFile.i("CRSV:Active:" + (mRunning ? 1 : 0));

        if (isCrumbingEnabledForEmployee(this)) {
            if (!mRunning)
                startCrumbing();
            else
                updateReminders();
        } else if (mRunning)
            stopCrumbing(true);

        rescheduleNextSendEvent();
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Stops the location updates and the reminders. With sendCrumbs, the crumbs still stored are
     * sent right away.
     */
    public void stopCrumbing(boolean sendCrumbs) {
        LogFile.i("CRSV:Stop:" + (sendCrumbs ? 1 : 0));

        try {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(getLocationPendingIntent());
        } catch (Exception e) {
            // Play services may be missing on the device
            LogFile.e(e);
        }

        mRunning = false;
        updateReminders();

        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } catch (Exception e) {
            LogFile.e(e);
        }

        if (sendCrumbs)
            sendCrumbsNow();
    }

    /**
     * For an employee without crumbing: tracking stops, what is stored is still sent, and no
     * further send is planned unless that send leaves crumbs behind.
     */
    public void turnOff() {
        LogFile.i("CRSV:Off");

        stopCrumbing(true);
    }

    /**
     * The log-in or log-out is marked with a crumb at the last known position. Log-out comes
     * before the employee is cleared, so the crumb still carries the employee.
     */
    public void handleLoginEvent(boolean justLoggedIn) {
        LogFile.i("CRSV:Login:" + (justLoggedIn ? 1 : 0));

        if (justLoggedIn) {
            addEventCrumb(Constants.CRUMB_KIND_LOG_IN);

            if (!mRunning)
                startCrumbing();
        } else {
            addEventCrumb(Constants.CRUMB_KIND_LOG_OUT);

            stopCrumbing(true);
        }
    }

    /**
     * justClockedIn is false for clock-outs and meal breaks. Tracking goes on either way while the
     * employee is signed in; the event is marked with a crumb.
     */
    public void handleClockEvent(boolean justClockedIn) {
        LogFile.i("CRSV:Clock:" + (justClockedIn ? 1 : 0));

        addEventCrumb(justClockedIn ? Constants.CRUMB_KIND_CLOCK_IN : Constants.CRUMB_KIND_CLOCK_OUT);

        if (!mRunning)
            startCrumbing();
    }

    public void addListener(CrumbListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(CrumbListener listener) {
        mListeners.remove(listener);
    }

    private void startCrumbing() {
        LogFile.i("CRSV:Start");

        mRunning = true;

        // A foreground service lets CrumbLocationReceiver start this service while the app is in
        // the background.
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } catch (Exception e) {
            LogFile.e(e);
        }

        try {
            LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, LOCATION_INTERVAL_MS)
                    .setMinUpdateIntervalMillis(LOCATION_MIN_INTERVAL_MS)
                    .setMaxUpdateDelayMillis(LOCATION_MAX_DELAY_MS)
                    .build();

            LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(request, getLocationPendingIntent())
                    .addOnFailureListener(e -> LogFile.e("CRSV:RequestFail:" + e.getMessage()));
        } catch (Exception e) {
            // Play services may be missing, or the location permission not granted
            LogFile.e(e);
        }

        updateReminders();
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("GeoTrakker")
                .setContentText("Tracking")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * The same PendingIntent is used to request and to remove the updates.
     */
    private PendingIntent getLocationPendingIntent() {
        Intent intent = new Intent(this, CrumbLocationReceiver.class);

        // The fused provider adds the LocationResult to the intent, so it must be mutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31)
            flags |= PendingIntent.FLAG_MUTABLE;

        return PendingIntent.getBroadcast(this, 0, intent, flags);
    }

    /**
     * Reminders run while the engine runs and enableReminders is 1.
     */
    private void updateReminders() {
        boolean wanted = mRunning && AppSettings.getEnableReminders(this) == 1;

        if (wanted && !mReminderService.isRunning())
            mReminderService.start();
        else if (!wanted && mReminderService.isRunning())
            mReminderService.stop();
    }

    private void addEventCrumb(int kind) {
        Location location = LocationHelper.getLastKnownLocation(this);

        new CrumbStore(this).create(AppSettings.getEmployeeGuid(this), kind, new Date(), location);
    }

    /**
     * Each fix becomes a position crumb dated at its fix time. Fixes that arrive while crumbing is
     * not enabled (updates left from an earlier run) are dropped and the updates removed.
     */
    private void handleLocations(ArrayList<Location> locations) {
        if (locations == null || locations.size() == 0)
            return;

        if (!isCrumbingEnabledForEmployee(this)) {
            LogFile.i(String.format(Locale.US, "CRSV:Locs:%d:Off", locations.size()));
            stopCrumbing(false);
            return;
        }

        // The process may have been restarted by the fixes themselves.
        if (!mRunning)
            startCrumbing();

        String employeeGuid = AppSettings.getEmployeeGuid(this);
        CrumbStore store = new CrumbStore(this);

        for (Location location : locations)
            store.create(employeeGuid, Constants.CRUMB_KIND_POSITION, new Date(location.getTime()), location);

        LogFile.d(String.format(Locale.US, "CRSV:Locs:%d", locations.size()));

        // Arrival and departure checks, in fix order
        try {
            for (Location location : locations)
                mReminderService.onLocationChanged(location, this);
        } catch (Exception e) {
            LogFile.e(e);
        }

        if (!mSendScheduled && !mSending)
            rescheduleNextSendEvent();
    }
    //endregion

    //region Send
    private long getSendIntervalMillis() {
        if (SEND_FREQUENCY == Constants.CRUMBING_SEND_HOUR)
            return 60 * 60 * 1000;

        return 15 * 60 * 1000;
    }

    /**
     * The next send comes one interval after crumbLastSendDate, or at once when that time has
     * passed (support code 11146 moves the date a day back for this).
     */
    public void rescheduleNextSendEvent() {
        mHandler.removeCallbacks(mSendRunnable);

        long nextSend = AppSettings.getCrumbLastSendDate(this).getTime() + getSendIntervalMillis();
        long delay = Math.max(0, nextSend - System.currentTimeMillis());

        LogFile.i(String.format(Locale.US, "CRSV:NextSend:%ds", delay / 1000));

        mSendScheduled = true;
        mHandler.postDelayed(mSendRunnable, delay);
    }

    private void sendCrumbsNow() {
        mHandler.removeCallbacks(mSendRunnable);

        mSendScheduled = true;
        mHandler.post(mSendRunnable);
    }

    /**
     * One send at a time; a send asked for while one is under way is covered by the reschedule
     * that follows it.
     */
    private void sendCrumbs() {
        if (mSending)
            return;

        mSending = true;

        // Stored at the attempt, so a failed send is retried one interval later, not at once.
        AppSettings.setCrumbLastSendDate(this, new Date());

        final Context context = getApplicationContext();

        new Thread() {
            @Override
            public void run() {
                final int unsent = sendStoredCrumbs(context);

                mHandler.post(() -> sendCompleted(unsent));
            }
        }.start();
    }

    private void sendCompleted(int unsent) {
        mSending = false;

        LogFile.i("CRSV:SendDone:" + unsent);

        // A copy, so listeners may remove themselves while being told
        for (CrumbListener listener : new ArrayList<>(mListeners))
            listener.crumbSendComplete(unsent);

        if (mRunning || unsent > 0)
            rescheduleNextSendEvent();
    }

    /**
     * Runs on a worker thread. Sends the stored crumbs in batches and removes each batch once the
     * service accepted it. Returns the number of crumbs still stored.
     */
    private static int sendStoredCrumbs(Context context) {
        CrumbStore store = new CrumbStore(context);

        ArrayList<String> crumbGuids = store.getAllGuids(SEND_BATCH_SIZE);

        while (crumbGuids.size() > 0) {
            ArrayList<Crumb> crumbs = store.getWithGuids(crumbGuids);

            StringBuffer requestDoc = getCrumbXml(context, crumbs);

            LogFile.i(String.format(Locale.US, "CRSV:Snd:%d:%db", crumbs.size(), requestDoc.length()));

            Dictionary<String, Object> dict = HttpRequest.soapSync(context, AppSettings.getCloudServiceUrl(context), requestDoc, "SyncXml");

            int errorCode = (Integer) dict.get("errorCode");
            String filePath = (String) dict.get("filePath");

            if (errorCode == 0) {
                CrumbResponseHandler responseHandler = new CrumbResponseHandler();
                responseHandler.parse(filePath);
                errorCode = responseHandler.getErrorCode();
            }

            if (filePath != null)
                new File(filePath).delete();

            if (errorCode != 0) {
                LogFile.e("CRSV:SndFail:" + errorCode);
                break;
            }

            store.removeWithGuids(crumbGuids);

            crumbGuids = store.getAllGuids(SEND_BATCH_SIZE);
        }

        return store.getUnsentCrumbCount();
    }

    /**
     * The same document as a time-record send (SendTimeRecordsOperation), with the crumbs in place
     * of the sessions: command, authentication, then a packet holding device, application and
     * crumbs.
     */
    private static StringBuffer getCrumbXml(Context context, ArrayList<Crumb> crumbs) {
        StringBuffer requestDoc = new StringBuffer();

        requestDoc.append("<jobClockNET schemaID=\"100\">");
        requestDoc.append(RequestWriter.getCommandActivityXml());
        requestDoc.append(RequestWriter.getAuthenticationXmlWithStoredCredentials(context));
        requestDoc.append("<packet ").append(RequestWriter.getPacketValidationAttribute()).append(" createdDate=\"").append(Misc.formatDateForXml(new Date())).append("\">");
        requestDoc.append(RequestWriter.getDeviceXml(context, new Date(AppSettings.getLastRefreshDate(context))));
        requestDoc.append(RequestWriter.getApplicationXml(context));

        requestDoc.append("<crumbs schemaID=\"100\">");
        for (Crumb crumb : crumbs)
            requestDoc.append(Crumb.toXml(crumb));
        requestDoc.append("</crumbs>");

        requestDoc.append("</packet>");
        requestDoc.append("</jobClockNET>");

        return requestDoc;
    }
    //endregion
}
