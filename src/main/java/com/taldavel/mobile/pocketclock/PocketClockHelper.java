/*
 * Builds and launches the multi-page storyboard that records an employee clock-in or clock-out,
 * and also maps equipment GUIDs to display names. performClockEvent first runs the device checks
 * (location services, GPS fix, device clock, time zone, clock-in time) and the entity-count check;
 * any failure shows its own prompt and stops the flow. It then fills one Bundle with employee,
 * jobsite and cost code defaults, and appends pages in a fixed order: network-time, jobsite,
 * geofence, cost code, equipment, comment, camera, pages from custom clock storyboards, then the
 * post-restriction, warning and confirmation pages. A DataContext is opened for lookups and closed
 * before the page list is finished. StoryboardContext.showNextPageOrClose then starts the flow.
 */
package com.taldavel.mobile.pocketclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.common.TimeCheckFragment;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.datamodel.Storyboard;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.mobileforms.XmlElement;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class PocketClockHelper {
    /**
     * Returns a Bundle keyed by each GUID in upper case, with the equipment description (formatted
     * by entity view setting 4) as the value. A null list gives an empty Bundle, and a repeated
     * GUID simply overwrites its own key. The DataContext is opened and closed within this call.
     */
    public static Bundle GetEquipmentBundleWithNames(Context ctx, List<UUID> eqGuidList) {
        DataContext dc=new DataContext(ctx);
        dc.open();

        Bundle result = new Bundle();
        if (eqGuidList != null) {
            for (UUID eqGuid : eqGuidList) {
                Equipment eq = Equipment.fetchWithGuid(dc, eqGuid.toString().toUpperCase());
                String eqName = eq.getDescription(AppSettings.getEntityViewSettings(ctx, 4));
                result.putString(eqGuid.toString().toUpperCase(), eqName);
            }
        }

        dc.close();
        return result;
    }

    /**
     * Picks at most one localized message and shows it in a SimpleDialogFragment. The both-zero
     * case is tested first, so counts of 0 and 0 give the combined message rather than the
     * location-only one. It returns true only when both counts are non-zero.
     */
    private static boolean entitiesOkay(int locationCount, int costCodeCount, FragmentManager fm) {
        String msg = null;
        if (locationCount == 0 && costCodeCount == 0) {
            msg = DNBridgeHolder.getBridge().localize("No locations or cost codes. Contact your office for assistance.");
        } else if (locationCount == 0) {
            msg = DNBridgeHolder.getBridge().localize("No locations available. Contact your office for assistance.");
        } else if (costCodeCount == 0) {
            msg = DNBridgeHolder.getBridge().localize("No cost codes available. Contact your office for assistance.");
        }

        if (msg != null) {
            SimpleDialogFragment df = SimpleDialogFragment.newInstance(msg);
            df.show(fm, null);
            return false;
        }

        return true;
    }

    /**
     * Applies only when the require-fix setting is exactly 1; any other value skips the check.
     * With the setting on and no last known accurate location, it shows a dialog and returns
     * false.
     */
    private static boolean locationCheck(Context ctx, FragmentManager fm) {
        if (AppSettings.getRequireFix(ctx) == 1) {
            if (LocationHelper.getLastKnownAccurateLocation(ctx) == null) {
                String msg = DNBridgeHolder.getBridge().localize("A GPS position fix is required to clock in or out. Make sure that you have a clear view of the sky and try again.");

                SimpleDialogFragment df = SimpleDialogFragment.newInstance(msg);
                df.show(fm, null);
                return false;
            }
        }

        return true;
    }

    /**
     * Applies only when the require-location-services setting is 1 and device location is off. The
     * dialog's Settings button opens the system location settings through the source fragment. The
     * method returns false at once, without waiting for the dialog, so the user must start the
     * clock event again after turning location on.
     */
    private static boolean locationServicesCheck(Context ctx, Fragment sourceFragment) {
        if (AppSettings.getRequireLocationServices(ctx) == 1) {
            if (LocationHelper.isDeviceLocationEnabled(ctx) == false) {
                DialogInterface.OnClickListener listener = (dialog, which) -> {
                    Intent ii = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    sourceFragment.startActivity(ii);
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(sourceFragment.getActivity());
                builder.setTitle(DNBridgeHolder.getBridge().localize("Location Services required"));
                builder.setMessage(DNBridgeHolder.getBridge().localize("Location Services must be turned on to clock in or out"));
                builder.setPositiveButton(DNBridgeHolder.getBridge().localize("Settings"), listener);
                builder.setNegativeButton(DNBridgeHolder.getBridge().localize("Cancel"), null);

                builder.show();

                return false;
            }
        }

        return true;
    }

    /**
     * Each check below returns on failure, and the order decides which prompt the user sees first.
     * The clock-in time check runs only for clock-ins.
     */
    public static void performClockEvent(boolean clockIn, Context ctx, Fragment sourceFragment, Bundle startBundle, String analyticsFeature) {
        if (!locationServicesCheck(ctx, sourceFragment)) {
            return;
        }

        if (!locationCheck(ctx, sourceFragment.getFragmentManager())) {
            return;
        }

        if (!TimeCheckFragment.deviceClockOkay(sourceFragment.getActivity())) {
            return;
        }

        if (!TimeCheckFragment.timeZoneOkay(ctx, sourceFragment.getActivity())) {
            return;
        }

        if (clockIn) {
            if (!TimeCheckFragment.clockInTimeOkay(ctx, sourceFragment.getActivity())) {
                return;
            }
        }

        DataContext dc = new DataContext(ctx);
        dc.open();

        // The counts are read once and reused: jobsite and cost code counts for the empty check
        // and the single-entity defaults, and the equipment count for the equipment page.
        int locationCount = dc.getCount("Jobsite");
        int ccCount = dc.getCount("CostCode");
        int eqCount = dc.getCount("Equipment");

        // The DataContext is closed on this early return, because the finally block further down
        // has not been entered yet.
        if (!entitiesOkay(locationCount, ccCount, sourceFragment.getFragmentManager())) {
            dc.close();
            return;
        }

        Bundle storyboardBundle = null;
        if (startBundle != null) {
            // The caller's bundle is used as it is, not copied, so every key written below also
            // ends up in startBundle.
            storyboardBundle = startBundle;
        } else {
            storyboardBundle = new Bundle();
        }

        storyboardBundle.putBoolean("stickyGroups", true);
        storyboardBundle.putString("employeeGuid", AppSettings.getEmployeeGuid(ctx));
        storyboardBundle.putString("employeeName", AppSettings.getEmployeeName(ctx));

        // The employee is looked up by the GUID stored in settings. Objects.requireNonNull below
        // throws NullPointerException if no record was found.
        Employee employee = Employee.fetchWithGuid(dc, AppSettings.getEmployeeGuid(ctx));

        // Jobsite defaults apply only when the caller did not supply one. Later steps override
        // earlier ones: the single jobsite, then the employee's default location, then the
        // app-wide default jobsite, which is used only when the employee default is absent or not
        // found.
        if (storyboardBundle.containsKey("jobsiteGuid") == false) {
            if (locationCount == 1) {
                Jobsite site = Jobsite.getFirst(dc);

                storyboardBundle.putString("jobsiteGuid", site.getGuid());
                storyboardBundle.putString("jobsiteName", site.getName());
                storyboardBundle.putString("curtainJobsiteGuid", site.getGuid());
            }

            // A default location GUID that matches no jobsite leaves site null, so control falls
            // through to the app-wide default.
            Jobsite site = null;
            if (Objects.requireNonNull(employee).getDefaultLocation() != null) {
                site = Jobsite.fetchWithGuid(dc, employee.getDefaultLocation());
            }

            if (site != null) {
                storyboardBundle.putString("jobsiteGuid", site.getGuid());
                storyboardBundle.putString("jobsiteName", site.getName());
                storyboardBundle.putString("curtainJobsiteGuid", site.getGuid());
            } else  if (AppSettings.getDefaultJobsiteActive(ctx) == 1) {
                storyboardBundle.putString("jobsiteGuid", AppSettings.getDefaultJobsiteGuid(ctx));
                storyboardBundle.putString("jobsiteName", AppSettings.getDefaultJobsiteName(ctx));
                storyboardBundle.putString("curtainJobsiteGuid", AppSettings.getDefaultJobsiteGuid(ctx));
            }
        }

        if (clockIn) {
            // Cost code defaults follow the same precedence as the jobsite: the single cost code,
            // then the employee's default cost code, then the app-wide default when that setting
            // is 1.
            if (storyboardBundle.containsKey("activityGuid") == false) {
                if (ccCount == 1) {
                    CostCode cc = CostCode.getFirst(dc);

                    storyboardBundle.putString("activityGuid", cc.getGuid());
                    storyboardBundle.putString("activityName", cc.getName());
                }

                CostCode cc = null;
                if (Objects.requireNonNull(employee).getDefaultCostCode() != null) {
                    cc = CostCode.fetchWithGuid(dc, employee.getDefaultCostCode());
                }

                if (cc != null) {
                    storyboardBundle.putString("activityGuid", cc.getGuid());
                    storyboardBundle.putString("activityName", cc.getName());
                } else if (AppSettings.getDefaultCostCodeActive(ctx) == 1) {
                    storyboardBundle.putString("activityGuid", AppSettings.getDefaultCostCodeGuid(ctx));
                    storyboardBundle.putString("activityName", AppSettings.getDefaultCostCodeName(ctx));
                }
            }

            // Clock-ins mark the bundle with one fixed GUID key set to "true", and clock-outs with
            // another.
            storyboardBundle.putString("08568974-CD3D-4A4A-87CD-2F7E78C2732A", "true");
        } else {
            // Clock-out always forces the activity to the clock-out GUID with a null name,
            // replacing any activity the caller passed in.
            storyboardBundle.putString("activityGuid", Constants.GUID_CLOCK_OUT);
            storyboardBundle.putString("activityName", null);
            storyboardBundle.putString("27710843-B290-4EEF-A7E6-975EC384A8A8", "true");
        }

        // The timeout is 300000 ms, that is 5 minutes after the flow is built; startTime is read
        // separately, so the two values can differ by a few milliseconds.
        long timeout = System.currentTimeMillis() + 300000L;
        storyboardBundle.putLong("timeout", timeout);

        storyboardBundle.putLong("startTime", System.currentTimeMillis());

        // The network-time restriction pre-page is added before the jobsite page. Its matching
        // post-page is added near the end, after the custom storyboard pages.
        if ((clockIn && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockInRestrict, ctx)) ||
                (clockIn == false && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockOutRestrict, ctx))) {
            StoryboardContext.addPage(storyboardBundle, Constants.GUID_STORYBOARD_PAGE_NETWORK_TIME_RESTRICTION_PRE, "validNetworkTime");
        }

        // The jobsite page is needed when no jobsite was set, or when the employee has a default
        // location and the override setting is 1, which lets the user replace that default.
        if (storyboardBundle.containsKey("jobsiteGuid") == false ||
                (Objects.requireNonNull(employee).getDefaultLocation() != null && AppSettings.getOverrideDefaultLocationCostCode(ctx) == 1)) {
            // When clock-out does not ask for a jobsite, it reuses the jobsite of the employee's
            // most recent event that is not a clock-out, i.e. the clock-in. If there is no such
            // event or jobsite, it only logs and leaves the bundle unchanged.
            if (clockIn == false && AppSettings.getAskOutJobsite(ctx) != 1) {
                KnownEvent ke = KnownEvent.getMostRecentEvent(dc, AppSettings.getEmployeeGuid(ctx), Constants.GUID_CLOCK_OUT);

                Jobsite site = null;
                if (ke != null && ke.getJobsiteGuid() != null) {
                    site = Jobsite.fetchWithGuid(dc, ke.getJobsiteGuid());
                }

                if (site != null) {
                    storyboardBundle.putString("jobsiteGuid", site.getGuid());
                    storyboardBundle.putString("jobsiteName", site.getName());
                } else {
                    LogFile.i("EPCH:performClockEvent:missingClockInLocation");
                }
            } else {
                // This branch runs for every clock-in that reaches here, and for clock-outs when
                // the ask-out-jobsite setting is 1.
                StoryboardContext.addPage(storyboardBundle, Constants.GUID_STORYBOARD_PAGE_JOBSITE);
            }
        }

        // Geofence restriction uses a pre-page here, before the cost code page, and a post-page
        // after the custom pages. Both pass "inGeofence".
        if ((clockIn && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeofenceClockInRestriction, ctx)) ||
                (clockIn == false && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeofenceClockOutRestriction, ctx))) {
            StoryboardContext.addPage(storyboardBundle, Constants.GUID_STORYBOARD_PAGE_GEOFENCE_RESTRICTION_PRE, "inGeofence");
        }

        if (clockIn) {
            // When a cost code is already set and the employee has no default cost code, or the
            // override setting is not 1, the page is added with "validDefaultCostCode". Otherwise,
            // including when no cost code was set at all, the plain page is added.
            if (storyboardBundle.containsKey("activityGuid") &&
                    (Objects.requireNonNull(employee).getDefaultCostCode() == null || AppSettings.getOverrideDefaultLocationCostCode(ctx) != 1)) {
                StoryboardContext.addPage(storyboardBundle, Constants.GUID_STORYBOARD_PAGE_COST_CODE, "validDefaultCostCode");
            } else {
                StoryboardContext.addPage(storyboardBundle, Constants.GUID_STORYBOARD_PAGE_COST_CODE);
            }
        }

        // The equipment page needs all three conditions; for example, with equipment enabled but 0
        // equipment rows, no page is added.
        if (clockIn && AppSettings.getUseEquipment(ctx) == 1 && eqCount > 0) {
            StoryboardContext.addPage(storyboardBundle, Constants.GUID_STORYBOARD_PAGE_EQUIPMENT);
            storyboardBundle.putBoolean("multipleEquipment", true);
        }

        if (AppSettings.getAllowClockEventComment(ctx) == 1) {
            // Prompt setting 1 adds the comment page for both clock-ins and clock-outs, 2 only for
            // clock-ins, and 3 only for clock-outs. Any other value adds no page, even when
            // comments are allowed.
            int commentSetting = AppSettings.getAllowClockEventCommentPrompt(ctx);

            if ((clockIn && commentSetting == 2) || (clockIn == false && commentSetting == 3) || (commentSetting == 1)) {
                StoryboardContext.addPage(storyboardBundle, Constants.GUID_STORYBOARD_PAGE_COMMENT);
            }
        }

        if (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionFaceFront, ctx) && Misc.hasFfc(ctx)) {
            StoryboardContext.addPage(storyboardBundle, Constants.GUID_STORYBOARD_PAGE_CAMERA);
        }

        // Confirmation pages from clock storyboards are added after the built-in confirmation page
        ArrayList<XmlElement> confirmElements = new ArrayList<>();

        // Stays null unless the add-on storyboard exists. It is checked after the try block to
        // decide whether the confirmation page must be moved to the end.
        Storyboard customStoryboard = null;

        try {
            customStoryboard = Storyboard.fetchWithGuid(dc, Constants.GUID_STORYBOARD_CLOCK_EVENT_ADDON);

            if (customStoryboard != null) {
                // When the add-on storyboard exists, all of its pages are added in order,
                // confirmation pages included, and the per-storyboard scan below is skipped.
                XmlElement pages = StoryboardContext.parsePagesXml(customStoryboard.getPages(), Constants.GUID_STORYBOARD_CLOCK_EVENT_ADDON);

                for (XmlElement page : pages.getChildren()) {
                    StoryboardContext.addPageElement(storyboardBundle, page);
                }
            } else {
                List<String> storyboardGuids = dc.fetchGuids("Storyboard");

                for (String guid : storyboardGuids) {
                    // Only storyboards whose clock flag is true contribute pages. Any page whose
                    // guid attribute equals the confirmation page GUID is held back, and the rest
                    // are added in storyboard order.
                    Storyboard storyboard = (Storyboard) dc.fetchEntityWithGuid("Storyboard", guid);

                    if (storyboard.getClock()) {
                        XmlElement pages = StoryboardContext.parsePagesXml(storyboard.getPages(), storyboard.getGuid());

                        for (XmlElement page : pages.getChildren()) {
                            if (page.getAttribute("guid").equals(Constants.GUID_STORYBOARD_PAGE_CONFIRMATION)) {
                                confirmElements.add(page);
                            } else {
                                StoryboardContext.addPageElement(storyboardBundle, page);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The same code 112 is logged and shown to the user. The flow is abandoned, and the
            // finally block still closes the DataContext.
            LogFile.e("Error:" + 112);
            LogFile.e(e);
            Misc.showErrorMessage(sourceFragment.getActivity(), 112);
            return;
        } finally {
            // Closing here covers the success, error and return paths. After this point only
            // settings and security options are read, so nothing below uses dc.
            dc.close();
        }

        // Restriction takes precedence over warning: with both a geofence restriction and a
        // warning option for the same direction, only the restriction post-page is added.
        if ((clockIn && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeofenceClockInRestriction, ctx)) ||
                (clockIn == false && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeofenceClockOutRestriction, ctx))) {
            StoryboardContext.addPage(storyboardBundle, Constants.GUID_STORYBOARD_PAGE_GEOFENCE_RESTRICTION_POST, "inGeofence");
        } else if ((clockIn && (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeofenceClockInWarning, ctx) || SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeofenceClockInWarningComment, ctx))) ||
                (clockIn == false && (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeofenceClockOutWarning, ctx) || SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeofenceClockOutWarningComment, ctx)))) {
            StoryboardContext.addPage(storyboardBundle, Constants.GUID_STORYBOARD_PAGE_GEOFENCE_WARNING, "inGeofence");
        }

        if (clockIn && AppSettings.getShowEmployeeConfirmation(ctx) == 1) {
            StoryboardContext.addPage(storyboardBundle, Constants.GUID_STORYBOARD_PAGE_CONFIRM_CLOCK_IN);
        }

        // The same precedence applies to network time: restriction first, then the warn or comment
        // options.
        if ((clockIn && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockInRestrict, ctx)) ||
                (clockIn == false && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockOutRestrict, ctx))) {
            StoryboardContext.addPage(storyboardBundle, Constants.GUID_STORYBOARD_PAGE_NETWORK_TIME_RESTRICTION_POST, "validNetworkTime");
        } else if ((clockIn && (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockInWarn, ctx) || SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockInComment, ctx))) ||
                (clockIn == false && (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockOutWarn, ctx) || SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockOutComment, ctx)))) {
            StoryboardContext.addPage(storyboardBundle, Constants.GUID_STORYBOARD_PAGE_NETWORK_TIME_WARNING, "validNetworkTime");
        }

        // The built-in confirmation page comes before the confirmation pages held back from clock
        // storyboards, which are then added in the order they were found.
        StoryboardContext.addPage(storyboardBundle, Constants.GUID_STORYBOARD_PAGE_CONFIRMATION);

        for (XmlElement confirm : confirmElements) {
            StoryboardContext.addPageElement(storyboardBundle, confirm);
        }

        if (customStoryboard != null) {
            // Only when the add-on storyboard was used is the built-in confirmation page moved
            // after everything else added above.
            StoryboardContext.movePageToEnd(storyboardBundle, Constants.GUID_STORYBOARD_PAGE_CONFIRMATION);
        }

        storyboardBundle.putString("analyticsFeature", analyticsFeature);

        // Launches the flow built above, starting from the first queued page, with "next" as the
        // action argument.
        StoryboardContext.showNextPageOrClose(storyboardBundle, ctx, sourceFragment, null, "next");
    }
}
