package com.taldavel.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.datamodel.AppModule;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.dotnet.DNDataService;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.Calendar;
import java.util.Date;

/**
 * Launcher entry point. It applies one-time settings and database migrations based on the
 * previously launched version, opens ContentActivity, then finishes.
 */
public class TaldavelMobile extends Activity {
    /**
     * For the listed device models only, stores disable-flash as 1. Called on first install and on
     * upgrades from before 2.66.1.0.
     */
    private void disableFlashIfNecessary() {
        final String model = Build.MODEL;

        if (model != null && (model.equals("E6910") || model.equals("Z983") || model.equals("E6810") || model.equals("E6833"))) {
            LogFile.i("EXAK:DisableFlash");

            AppSettings.setDisableFlash(getApplicationContext(), 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(com.taldavel.mobilelib.R.layout.start_activity);

        // The stored launch date only moves forward; if the device clock is set back, the older
        // stored date is kept.
        if (Calendar.getInstance().getTime().getTime() > AppSettings.getLastLaunchDate(this).getTime())
            AppSettings.setLastLaunchDate(this, Calendar.getInstance().getTime());

        String lastAppVersion = AppSettings.getLastLaunchVersion(getApplicationContext());

        // Migrations run only when a previous version is stored and differs from the current one;
        // a fresh install (null) skips them all. Each block tests the old version on its own, so
        // an old upgrade runs every block in this order. Example: sync frequency 1 becomes 3 at
        // 1.35 and then stays 3 at 2.60; frequency 2 is untouched at 1.35 and becomes 1 at 2.60.
        if (lastAppVersion != null && Misc.versionCompare(lastAppVersion, Misc.appVersion(getApplicationContext())) != 0) {
            if (Misc.versionCompare(lastAppVersion, "1.35.0.0") < 0) {
                LogFile.i("EXAK:UpdatingSyncSettings:1.35");

                // Need to update the system for 1.35.0.0 release
                if (!AppSettings.settingExists(getApplicationContext(), "autoSync"))
                    AppSettings.setSyncFrequency(getApplicationContext(), 0);

                if (AppSettings.getSyncFrequency(getApplicationContext()) == 1 || AppSettings.getSyncFrequency(getApplicationContext()) == 0) {
                    LogFile.i("EXAK:DisablingAutoSend");

                    AppSettings.setSendAfterClockIn(getApplicationContext(), 0);
                }

                if (AppSettings.getSyncFrequency(getApplicationContext()) == 1) {
                    LogFile.i("EXAK:UpdatingSyncFrequency");

                    AppSettings.setSyncFrequency(getApplicationContext(), 3);
                }
            }

            if (Misc.versionCompare(lastAppVersion, "1.40.0.0") < 0) {
                LogFile.i("EXAK:UpdatingDatabase:1.40");

                // One transaction covers all tables. On rows whose Status has bit value 1 set, bit
                // value 4 is cleared.
                DataContext context = new DataContext(getApplicationContext());
                context.open();
                context.beginTransaction();

                String[] tables = {"AssignedDevice", "CostCode", "DataTypeItem", "DataTypeValue", "Employee", "Equipment", "FieldNote", "Group", "Jobsite", "KnownEvent", "RawEvent", "Session"};
                for (String table : tables)
                    context.execWrite("UPDATE tb_" + table + " SET Status=(Status & ~4) WHERE (Status & 1) = 1");

                context.endTransaction();
                context.close();

                LogFile.i("EXAK:UpdateOk");
            }

            if (Misc.versionCompare(lastAppVersion, "2.24.0.0") < 0) {
                String authToken = AppSettings.getCloudServiceAuthToken(getApplicationContext());
                String email = AppSettings.getCloudServiceEmail(getApplicationContext());
                String password = AppSettings.getCloudServicePassword(getApplicationContext());

                // Type 1 only for email and password without a token, type 2 only for a token
                // alone; any other mix gives 0.
                if (email != null && password != null && authToken == null)
                    AppSettings.setServiceType(getApplicationContext(), 1);
                else if (email == null && password == null && authToken != null)
                    AppSettings.setServiceType(getApplicationContext(), 2);
                else
                    AppSettings.setServiceType(getApplicationContext(), 0);
            }

            if (Misc.versionCompare(lastAppVersion, "2.27.0.0") < 0)
                AppSettings.setRequireLocationServices(getApplicationContext(), 0);

            if (Misc.versionCompare(lastAppVersion, "2.49.0.0") < 0) {
                DataContext context = new DataContext(getApplicationContext());
                context.open();
                DNDataService.updateKeytabSets(getApplicationContext(), context);
                DNDataService.updateJobClocks(getApplicationContext(), context);
                context.close();
            }

            if (Misc.versionCompare(lastAppVersion, "2.60.0.0") < 0) {
                // Remap the older sync frequency values
                switch (AppSettings.getSyncFrequency(getApplicationContext())) {
                    case 2:
                        AppSettings.setSyncFrequency(getApplicationContext(), 1);
                        break;

                    case 5:
                        AppSettings.setSyncFrequency(getApplicationContext(), 2);
                        break;

                    case 6:
                        AppSettings.setSyncFrequency(getApplicationContext(), 3);
                        break;
                }

                // Copies the numeric lastSyncAttempt into "syncAttempt" as an XML-formatted date.
                // A missing or zero value writes nothing, and the old key is left in place.
                long lastSyncAttempt = getApplicationContext().getSharedPreferences("CorePrefs", Activity.MODE_PRIVATE).getLong("lastSyncAttempt", 0);
                if (lastSyncAttempt > 0) {
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("CorePrefs", Activity.MODE_PRIVATE).edit();
                    editor.putString("syncAttempt", Misc.formatDateForXml(new Date(lastSyncAttempt)));
                    editor.commit();
                }
            }

            if (Misc.versionCompare(lastAppVersion, "2.66.1.0") < 0)
                this.disableFlashIfNecessary();

            if (Misc.versionCompare(lastAppVersion, "2.95.0.0") < 0) {
                // Without a stored employee guid, equipment use is derived from whether any
                // employee in the database has equipment; otherwise it comes from the employee
                // application mask.
                if (AppSettings.getEmployeeGuid(getApplicationContext()) == null) {
                    DataContext context = new DataContext(getApplicationContext());
                    context.open();
                    AppSettings.setUseEquipment(getApplicationContext(), Employee.anyEmployeeHasEquipment(context) ? 1 : 0);
                    context.close();
                } else
                    AppSettings.setUseEquipment(getApplicationContext(), (AppModule.hasEquipment(AppSettings.getEmployeeApplicationMask(getApplicationContext()))) ? 1 : 0);
            }
        }

        if (lastAppVersion == null)
            this.disableFlashIfNecessary();

        // Storing the version after the migrations makes them one-time. If a migration throws
        // first, they run again on the next launch.
        AppSettings.setLastLaunchVersion(getApplicationContext(), Misc.appVersion(this.getApplicationContext()));

        this.startActivity(new Intent(this.getApplicationContext(), ContentActivity.class));

        // Codes other than 1000 and 1001 are only logged.
        if (this.getIntent().hasExtra("mealBreakNotificationCode")) {
            int code = this.getIntent().getIntExtra("mealBreakNotificationCode", 0);

            LogFile.i(String.format("EXAK:MealBreakNotificationCode:%d", code));

            switch (code) {
                case 1000:
                    AnalyticsHelper.tap(getApplicationContext(), AnalyticsHelper.ANALYTICS_FEATURE_APP, AnalyticsHelper.ANALYTICS_PROPERTY_MEALBREAK_START_REMINDER);
                    break;

                case 1001:
                    AnalyticsHelper.tap(getApplicationContext(), AnalyticsHelper.ANALYTICS_FEATURE_APP, AnalyticsHelper.ANALYTICS_PROPERTY_MEALBREAK_END_REMINDER);
                    break;
            }
        }

        // Finishing keeps this start activity out of the back stack.
        this.finish();
    }
}
