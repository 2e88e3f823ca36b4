/*
 * Shows the confirmation screen for a clock-in, clock-out or meal-break event and records that
 * event. onCreate takes the storyboard Bundle and page guid from the host activity's intent and
 * flags an expired deadline or an unapproved time zone. onCreateView then either raises a dialog
 * or returns a blank view for those cases, or fills the confirmation layout, reading and deleting
 * any captured face photo. onResume starts ProcessEventTask once; on a background thread it saves
 * known events, local employee state, site hub feed entries and analytics, and queues network-time
 * work. It pads its run to a minimum duration and then, on the main thread, moves the storyboard
 * to its next page, having written results back into the shared storyboard Bundle.
 */
package com.taldavel.mobile.pocketclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.taldavel.mobile.CoreApplication;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.common.TimeCheckFragment;
import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.EmployeeState;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.datamodel.SavedState;
import com.taldavel.mobile.datamodel.SiteHubFeedEvent;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.geotrakker.CrumbService;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.NetworkScheduler;
import com.taldavel.mobile.synchronization.operations.GetNetworkTimeOperation;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.ExifHelper;
import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.ImageUtil;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.MealBreakNotifier;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Acts as the OK listener for the timeout and bad-time-zone dialogs it raises, so their OK taps
 * come back to onSimpleDialogOkButtonTap.
 */
public class ClockInCompletedFragment extends Fragment implements HostedActivityHooks, SimpleDialogFragment.SimpleOkDialogFragmentListener {

    /* private fields */
    private Context mContext;
    /**
     * Compressed face photo bytes, filled once from the photo file in onCreateView and handed to
     * ProcessEventTask; null when no photo was taken or it could not be decoded.
     */
    private byte[] mPhoto;
    private String mPageGuid;

    /**
     * Storyboard Bundle from the launching intent; ProcessEventTask receives this same Bundle
     * object and writes the new known event guid and processed-page list into it before
     * navigation.
     */
    private Bundle mStoryboardContext;

    /**
     * Set when the device clock check fails; onResume then skips saving the event and goes
     * straight to the next page.
     */
    private boolean mBadClock;
    /**
     * Set in onCreate when the time zone is not approved; the event is never processed and the
     * dialog's OK tap advances the storyboard.
     */
    private boolean mBadTimeZone;
    /**
     * Set in onCreate when the storyboard deadline has already passed; like a bad time zone, this
     * blocks processing and waits for the dialog's OK tap.
     */
    private boolean mTimedOut;

    /**
     * Reference to this fragment that is passed to ProcessEventTask so onPostExecute can navigate
     * relative to it.
     */
    private Fragment _thisFragment = this;
    /**
     * Guards onResume so the event is saved only once, even when the fragment resumes again;
     * because the instance is retained, the flag also survives configuration changes.
     */
    private boolean mPerformedEvent;

    /* private methods */

    /// <summary>
    /// Returns the Exif orientation of the photo, or 0 if it can't be read.
    /// </summary>
    private int getPhotoOrientation() {

        // Stays 0 when the Exif data cannot be read, and rotateBasedOnValue receives that value.
        int photoOrientation = 0;

        try {

            // The path string built here is what the ExifInterface below opens.
            String photoPath = String.valueOf(mStoryboardContext.containsKey("photoPath"));

            ExifInterface exif = new ExifInterface(photoPath);
            String orientationValue = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

            // The orientation tag is stored as text, so it is parsed into the integer form that
            // ExifHelper.rotateBasedOnValue takes.
            photoOrientation = Integer.parseInt(orientationValue);

        } catch (IOException ex) {
            LogFile.e("CICM:getPhotoOrientation" + ex);
        }

        return photoOrientation;
    }

    /// <summary>
    /// Decodes the photo at the given path, resizes and rotates it, encodes it as a byte array and deletes the file.
    /// </summary>
    private static byte[] readPhotoAndDelete(String filePath, Activity requestingActivity, Context context) {

        // Stays null for a null or empty path and for any decode or encode failure; the caller
        // treats null as having no photo.
        byte[] bytes = null;

        // Only a non-empty path is decoded or deleted.
        if (filePath != null && filePath.length() > 0) {

            Bitmap tempBitmap = null;

            try {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, this decode fills only the options' size fields and
                // allocates no pixels.
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(filePath, options);

                BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                // A 24 KB scratch buffer that the decoder reuses while reading the file.
                bitmapFactoryOptions.inTempStorage = new byte[24 * 1024];

                // Decodes at a quarter of each dimension, so a 4000x3000 photo yields a 1000x750
                // bitmap and about one sixteenth of the memory.
                bitmapFactoryOptions.inSampleSize = 4;

                tempBitmap = BitmapFactory.decodeFile(filePath, bitmapFactoryOptions);

            } catch (Exception ex) {
                LogFile.e(ex);
            }

            if (tempBitmap != null) {

                try {
                    // Resizes for the face-front display, rotates by the file's own Exif data
                    // (read here, before the file is deleted below), then encodes for internal
                    // storage; any failure leaves bytes null.
                    bytes = ImageUtil.encodeBitmapForInternalStorage(ExifHelper.rotateBasedOnOrientation(filePath, ImageUtil.resizeBitmapForFaceFrontPhoto(tempBitmap)));
                } catch (Exception e) {
                    LogFile.e(e);
                }
            }

            // The file is deleted whether or not decoding succeeded, so the photo exists afterward
            // only as the returned bytes.
            try {
                File photo = new File(filePath);
                photo.delete();
            } catch (Exception e) {
                LogFile.e(e);
            }
        }

        if (bytes == null) {
            LogFile.e("CICM:ReturningEmptyPhotoBytes");
        }

        return bytes;
    }

    /// <summary>
    /// Track whether they clocked in/out within 5 minutes of ending a meal break
    /// </summary>
    private static void trackClockedInOrOutWithin5min(final Context context, DataContext dataContext, final String targetEmployeeGuid) {

        // Get todays events for employee
        List<KnownEvent> todaysEvents = KnownEvent.getTodaysEvents(dataContext, targetEmployeeGuid);

        // If they have atleast 2 events today
        if (todaysEvents.size() >= 2) {

            // Get last 2 events
            KnownEvent secondLastEvent = todaysEvents.get(todaysEvents.size() - 2);
            // Today's events are indexed from the end, so the last entry is taken as the event
            // just saved and the one before it as the prior event.
            KnownEvent mostRecentEvent = todaysEvents.get(todaysEvents.size() - 1);

            // If second to last event was a meal break
            if (secondLastEvent.getCostCodeGuid().equals(Constants.GUID_COST_CODE_MEAL_BREAK)) {

                // If they just clocked in or out AND was done within 5 minutes
                long time5MinutesAgo = System.currentTimeMillis() - 300000;
                // 300000 ms is five minutes: an event touched at 12:03:00, checked at 12:07:00, is
                // newer than 12:02:00 and counts; one touched at 12:01:00 does not.
                if (mostRecentEvent.getTouchDate().getTime() > time5MinutesAgo) {
                    // Recorded as a custom time-clock analytics value only when both conditions
                    // hold; nothing is logged otherwise.
                    AnalyticsHelper.custom(context, AnalyticsHelper.ANALYTICS_FEATURE_TIME_CLOCK,
                            AnalyticsHelper.ANALYTICS_PROPERTY_MEALBREAK_END_BREAK_BUTTON,
                            AnalyticsHelper.ANALYTICS_VALUE_MEALBREAK_CLOCKED_IN_OUT_WITHIN_5min);
                }
            }
        }
    }

    /// <summary>
    /// The task to perform the event saving work on a separate thread, and update the UI (on main thread) when complete.
    /// </summary>

    private static class ProcessEventTask extends AsyncTask<Void, Void, Void> {

        /* private fields */
        private Context _context;
        /**
         * The same storyboard Bundle the fragment holds, so the values put into it here are what
         * showNextPageOrClose later reads.
         */
        private Bundle _storyboardContext;
        private byte[] _photo;
        /**
         * Owns the crumb (location trail) engine that is switched on, updated or off after the
         * logged-in employee clocks.
         */
        private CoreApplication _application;
        private String _pageGuid;
        /**
         * Used only in onPostExecute as the fragment for the next-page navigation.
         */
        private Fragment _fragment;

        /* constructors */

        ProcessEventTask(Context context, Bundle storyboardContext, byte[] photo, CoreApplication application, String pageGuid, Fragment fragment) {

            _context = context;
            _storyboardContext = storyboardContext;
            _photo = photo;
            _application = application;
            _pageGuid = pageGuid;
            _fragment = fragment;
        }

        /* public methods */

        @Override
        protected Void doInBackground(Void... params) {

            // Minimum run time in ms, so the confirmation screen stays visible for at least 2.75 s
            // even when saving is fast.
            final long minimumTime = 2750;
            long startTime = System.currentTimeMillis();

            String jobsiteGuid = _storyboardContext.getString("jobsiteGuid");
            String costCodeGuid = _storyboardContext.getString("activityGuid");
            String comments = _storyboardContext.getString("comments");

            // keep normal comment plus add if there was a geofence appended comment and/or network time offset error appended comment
            String geofenceComment = _storyboardContext.getString("geofenceComment");

            // Prefixes any geofence note to the user's comment, separated by a space, or uses it
            // alone when there is no comment.
            if (geofenceComment != null && geofenceComment.length() > 0) {
                comments = comments == null ? geofenceComment : geofenceComment + " " + comments;
            }

            String networkTimeComment = _storyboardContext.getString("networkTimeComment");

            if (networkTimeComment != null && networkTimeComment.length() > 0) {

                // Applied after the geofence note, so with comment "late", geofence note "G" and
                // network note "N" the result is "N G late".
                comments = comments == null ? networkTimeComment : networkTimeComment + " " + comments;

            }

            // Only the clock-out guid counts as clock-out; every other activity, including a meal
            // break, is treated as a clock-in below.
            boolean isClockOutEvent = _storyboardContext.getString("activityGuid").equals(Constants.GUID_CLOCK_OUT);

            boolean isClockInEvent = !isClockOutEvent;

            String loggedInEmployeeGuid = AppSettings.getEmployeeGuid(_context);
            String targetEmployeeGuid;

            ArrayList<String> equipmentGuids = new ArrayList<>();
            if (_storyboardContext.get("equipments") != null) {
                Bundle equipments = _storyboardContext.getBundle("equipments");
                // Only the Bundle keys are used here, as the equipment guids; onCreateView uses
                // the values as display names.
                Set<String> keys = equipments.keySet();

                for (String key : keys) {
                    equipmentGuids.add(key);
                }
            }

            Date timeOfDeviceEstimation = new Date();
            Date actualTimeCapture;
            if (_storyboardContext.get("dateTime") != null) {
                // A capture time stored earlier in the storyboard takes priority, so the event is
                // stamped with when the user acted rather than when this task runs.
                actualTimeCapture = new Date(_storyboardContext.getLong("dateTime"));
            } else {
                actualTimeCapture = timeOfDeviceEstimation;
            }

            // try to get location and wrap up inside event
            Location location = LocationHelper.getLastKnownAccurateLocation(_context);

            if (location != null) {
                // A mock location is only logged; it is still attached to the event below.
                if (location.isFromMockProvider()) {
                    LogFile.e("CICM:MockLoc");
                }
            }

            // play sound before doing any processing
            MediaPlayer clockEventMediaPlayer = MediaPlayer.create(_context, R.raw.clock_event);

            if (clockEventMediaPlayer != null) {
                // Each player releases itself when playback ends, so the task does not have to
                // keep or free it.
                clockEventMediaPlayer.setOnCompletionListener(mp -> mp.release());
                clockEventMediaPlayer.start();
            } else {
                // MediaPlayer.create returns null when the sound cannot be prepared; the event is
                // still processed without it.
                LogFile.e("CICM:PlaySoundFail:MediaPlayer");
            }

            // Device time zone offset, saved with each known event next to the capture time.
            int timezoneOffset = Misc.getDeviceTimezoneOffset();

            ArrayList<String> employeeGuids;

            employeeGuids = _storyboardContext.getStringArrayList("employeeGuids");
            targetEmployeeGuid = _storyboardContext.getString("employeeGuid");

            String crewGuid = _storyboardContext.getString("crewGuid");

            // Log when the analytics feature is missing and skip the analytics below
            String analyticsFeature = _storyboardContext.getString("analyticsFeature");
            if (analyticsFeature == null) {
                LogFile.e("CICM:NoAF");
                // An empty string matches none of the feature names below, so all feature
                // analytics are skipped.
                analyticsFeature = "";
            }

            // Track analytics if we are clocking in or out from the time clock, clocked in or schedule features
            if (analyticsFeature.equalsIgnoreCase(AnalyticsHelper.ANALYTICS_FEATURE_TIME_CLOCK) || analyticsFeature.equalsIgnoreCase(AnalyticsHelper.ANALYTICS_FEATURE_CLOCKED_IN) || analyticsFeature.equalsIgnoreCase(AnalyticsHelper.ANALYTICS_FEATURE_SCHEDULE)) {

                // Determine if clocking in or out
                String clockInOrOut = (isClockOutEvent == false) ? AnalyticsHelper.ANALYTICS_PROPERTY_CLOCK_IN : AnalyticsHelper.ANALYTICS_PROPERTY_CLOCK_OUT;

                // Mark completed event
                AnalyticsHelper.complete(_context, analyticsFeature, clockInOrOut);

                // Keep track if event was done online or offline
                if (Misc.haveInternet(_context) == true) {
                    // The event is tagged online or offline according to connectivity at this
                    // moment, not when it later syncs.
                    AnalyticsHelper.track(_context, analyticsFeature, clockInOrOut, AnalyticsHelper.ANALYTICS_PROPERTY_ONLINE);
                } else {
                    AnalyticsHelper.track(_context, analyticsFeature, clockInOrOut, AnalyticsHelper.ANALYTICS_PROPERTY_OFFLINE);
                }

                // Add marker that event was done with comment
                if (comments != null && comments.length() > 0) {
                    // Extra completion markers are added by appending " With Comment", " With
                    // FaceFront" or " With Form" to the clock-in or clock-out property name.
                    AnalyticsHelper.complete(_context, analyticsFeature, clockInOrOut + " With Comment");
                }

                // Add marker that event was done with face photo
                if (_photo != null) {
                    AnalyticsHelper.complete(_context, analyticsFeature, clockInOrOut + " With FaceFront");
                }

                // Add marker that event was done with a form shown
                if (_storyboardContext.getString("formShown") != null) {
                    AnalyticsHelper.complete(_context, analyticsFeature, clockInOrOut + " With Form");
                }
            }

            // Track analytics if we are clocking in or out with clock into schedule options and track if event was for self or other
            if (analyticsFeature.equalsIgnoreCase(AnalyticsHelper.ANALYTICS_FEATURE_SCHEDULES)) {

                // In the schedules feature every event is recorded under the clock-in property,
                // whether the activity is a clock-in or not.
                if (targetEmployeeGuid.equalsIgnoreCase(loggedInEmployeeGuid) == true) {

                    // User clocked for themselves
                    AnalyticsHelper.complete(_context, analyticsFeature, AnalyticsHelper.ANALYTICS_PROPERTY_CLOCK_IN);
                } else {

                    // User clocked for someone else
                    AnalyticsHelper.custom(_context, analyticsFeature, AnalyticsHelper.ANALYTICS_PROPERTY_CLOCK_IN, AnalyticsHelper.ANALYTICS_VALUE_FOR_OTHER);
                }

                // Keep track if event was done online or offline
                if (Misc.haveInternet(_context) == true) {
                    // Same online/offline split as the feature block above, but always keyed on
                    // the clock-in property.
                    AnalyticsHelper.track(_context, analyticsFeature, AnalyticsHelper.ANALYTICS_PROPERTY_CLOCK_IN, AnalyticsHelper.ANALYTICS_PROPERTY_ONLINE);
                } else {
                    AnalyticsHelper.track(_context, analyticsFeature, AnalyticsHelper.ANALYTICS_PROPERTY_CLOCK_IN, AnalyticsHelper.ANALYTICS_PROPERTY_OFFLINE);
                }

                // Add marker that event was done with comment
                if (comments != null && comments.length() > 0) {
                    AnalyticsHelper.complete(_context, analyticsFeature, AnalyticsHelper.ANALYTICS_PROPERTY_CLOCK_IN + " With Comment");
                }

                // Add marker that event was done with face photo
                if (_photo != null) {
                    AnalyticsHelper.complete(_context, analyticsFeature, AnalyticsHelper.ANALYTICS_PROPERTY_CLOCK_IN + " With FaceFront");
                }

                // Add marker that event was done with a form shown
                if (_storyboardContext.getString("formShown") != null) {
                    AnalyticsHelper.complete(_context, analyticsFeature, AnalyticsHelper.ANALYTICS_PROPERTY_CLOCK_IN + " With Form");
                }
            }

            // Track custom analytics while clocking for others with the clock for method
            if (analyticsFeature.equalsIgnoreCase(AnalyticsHelper.ANALYTICS_FEATURE_CLOCK_FOR)) {

                // Determine if clocking in or out
                String clockInOrOut = (isClockOutEvent == false) ? AnalyticsHelper.ANALYTICS_PROPERTY_CLOCK_IN : AnalyticsHelper.ANALYTICS_PROPERTY_CLOCK_OUT;

                // If we find someone was clocked for, track if they are for self or other
                if (targetEmployeeGuid != null) {

                    // Compares guids without regard to case to tell self-clocking from clocking
                    // for someone else.
                    if (targetEmployeeGuid.equalsIgnoreCase(loggedInEmployeeGuid) == true) {

                        // User clocked for themselves
                        AnalyticsHelper.custom(_context, analyticsFeature, clockInOrOut, AnalyticsHelper.ANALYTICS_VALUE_FOR_SELF);
                    } else {

                        // User clocked for someone else
                        AnalyticsHelper.custom(_context, analyticsFeature, clockInOrOut, AnalyticsHelper.ANALYTICS_VALUE_FOR_OTHER);
                    }
                }

                // Track clock event for crew members
                if (employeeGuids != null) {

                    // Records one part-of-crew value per guid, so a crew of 4 yields 4 identical
                    // custom entries.
                    for (String guid : employeeGuids) {

                        AnalyticsHelper.custom(_context, analyticsFeature, clockInOrOut, AnalyticsHelper.ANALYTICS_VALUE_PART_OF_CREW);
                    }
                }

                // Did they also clock multiple people for a crew?
                if (employeeGuids != null && employeeGuids.size() > 0) {

                    // A single extra crew entry is added whenever the list is non-empty, separate
                    // from the per-member entries above.
                    String clockEventType = (isClockOutEvent == false) ? AnalyticsHelper.ANALYTICS_VALUE_CLOCK_IN : AnalyticsHelper.ANALYTICS_VALUE_CLOCK_OUT;
                    AnalyticsHelper.custom(_context, analyticsFeature, AnalyticsHelper.ANALYTICS_PROPERTY_CLOCK_FOR_CREW, clockEventType);
                }
            }

            // If we are clocking for others
            boolean wasForClockForButton = _storyboardContext.containsKey("clock-for");

            // Opened here and closed only after the confirmation page's "after" save actions, so
            // every insert and save below shares this one connection.
            DataContext dataContext = new DataContext(_context);
            dataContext.open();

            ArrayList<String> knownEventGuids;

            // check whether it's a crew event that we've stored
            if (_storyboardContext.getString("employeeGuid") == null) {
                // apply changes to local state if current user is in crew
                boolean loggedInEmployeeInCrew = employeeGuids.stream().anyMatch(g -> g.equals(loggedInEmployeeGuid));
                // could either be crew clock-in, or crew clock-out
                ArrayList<PocketClockDataModelItem> knownEventsToCreate = (ArrayList<PocketClockDataModelItem>)_storyboardContext.getSerializable("knownEventsToCreate");

                // Without cost code, jobsite and crew each event is posted to the site hub feed singly
                boolean isSingleEvent = "".equals(costCodeGuid) || "".equals(jobsiteGuid) || crewGuid == null;
                long events = 0;
                if (knownEventsToCreate != null) {
                    // An explicit list of events to create, with its own jobsite and cost code per
                    // entry, takes priority over the plain employee guid list with the shared
                    // values.
                    events = knownEventsToCreate.stream().count();
                } else {
                    events = employeeGuids.stream().count();
                }

                knownEventGuids = new ArrayList<>();
                // For example, 3 employee guids and no knownEventsToCreate give 3 known events
                // that all use the storyboard's jobsiteGuid and costCodeGuid.
                for (int i = 0; i < events; i++) {
                    String empGuid;
                    String eventJobsiteGuid;
                    String costCode;
                    if (knownEventsToCreate != null) {
                        empGuid = knownEventsToCreate.get(i).getEmployeeGuid();
                        eventJobsiteGuid = knownEventsToCreate.get(i).getJobsiteGuid();
                        costCode = knownEventsToCreate.get(i).getCostCodeGuid();
                    } else {
                        empGuid = employeeGuids.get(i);
                        eventJobsiteGuid = jobsiteGuid;
                        costCode = costCodeGuid;
                    }

                    // The logged-in employee is recorded as the creator and the member as the
                    // subject; the clock-for flag is stored as 1 or 0.
                    BasicEntity newKnownEvent = KnownEvent.insertNew(dataContext, loggedInEmployeeGuid, empGuid, eventJobsiteGuid,
                            costCode,
                            equipmentGuids, actualTimeCapture, timezoneOffset, location,
                            null, comments, _photo, wasForClockForButton ? 1 : 0);

                    knownEventGuids.add(newKnownEvent.getGuid());

                    // Before the single site hub event, add local state
                    EmployeeState.addState(actualTimeCapture, empGuid, eventJobsiteGuid, costCode, location, _context);

                    // Per-member feed entries are added only in the single-event case; the crew
                    // case adds one combined entry after the loop.
                    if (isSingleEvent) {
                        if (!isClockOutEvent) {
                            SiteHubFeedEvent.addSingleClockInEvent(_context,
                                    eventJobsiteGuid,
                                    actualTimeCapture,
                                    location,
                                    empGuid,
                                    costCode);
                        } else {
                            SiteHubFeedEvent.addSingleClockOutEventAsync(_context,
                                    actualTimeCapture,
                                    location,
                                    empGuid);
                        }
                    }
                }

                // Crumb and meal-break handling is triggered once for the logged-in employee when
                // they are a crew member, not once per member.
                if (loggedInEmployeeInCrew) {
                    if (CrumbService.isCrumbingEnabledForEmployee(_context))
                    {
                        // Crumbing continues only for an ordinary activity; clock-out and meal
                        // break pass false.
                        _application.crumbEngineHandleClockEvent(!costCodeGuid.equals(Constants.GUID_CLOCK_OUT) && !costCodeGuid.equals(Constants.GUID_COST_CODE_MEAL_BREAK));
                    } else {
                        _application.crumbEngineTurnOff();
                    }

                    MealBreakNotifier.handleUserClockEvent(_context);
                }

                // One crew entry carries the member count; for example, a crew of 5 posts one
                // entry with count 5 rather than 5 entries.
                if (!isSingleEvent) {
                    // For crew clock events we want to send 1 clock-in or clock-out to the site hub feed.
                    if (isClockInEvent) {
                        SiteHubFeedEvent.addCrewClockInEvent(_context,
                                jobsiteGuid,
                                actualTimeCapture,
                                location,
                                loggedInEmployeeGuid,
                                crewGuid,
                                employeeGuids.size(),
                                costCodeGuid);

                    } else {
                        // clock-out
                        if (jobsiteGuid != null) {
                            // With a jobsite known the crew clock-out is posted through the Sync
                            // variant; without one the Async variant also receives the member guid
                            // list.
                            SiteHubFeedEvent.addCrewClockOutEventSync(_context,
                                    jobsiteGuid,
                                    actualTimeCapture,
                                    location,
                                    loggedInEmployeeGuid,
                                    crewGuid,
                                    employeeGuids.size());

                        } else {
                            SiteHubFeedEvent.addCrewClockOutEventAsync(_context,
                                    actualTimeCapture,
                                    location,
                                    loggedInEmployeeGuid,
                                    crewGuid,
                                    employeeGuids.size(),
                                    employeeGuids);
                        }
                    }
                }
            } else {

                // treat like a single event with only one known event possible

                LogFile.i("CICM:Emp:" + targetEmployeeGuid);

                // Track if user has clocked in or out within 5 minutes after ending a break
                trackClockedInOrOutWithin5min(_context, dataContext, targetEmployeeGuid);

                // Remember the clocked jobsite and cost code as most recent
                if (StoryboardContext.applyStickyLocations(_context, _storyboardContext) == 1) {

                    // Create SavedState recent clock guid keys
                    String recentJobsiteKey = String.format("%s:ClockMRU:JobsiteGuid", targetEmployeeGuid);

                    String recentCostCodeKey = String.format("%s:ClockMRU:ActivityGuid", targetEmployeeGuid);

                    com.taldavel.mobile.datamodel.SavedState recentStickyKeys = new com.taldavel.mobile.datamodel.SavedState();
                    recentStickyKeys.setValue(_context, recentJobsiteKey, jobsiteGuid, false);
                    recentStickyKeys.setValue(_context, recentCostCodeKey, costCodeGuid, true);
                }

                BasicEntity newKnownEvent = KnownEvent.insertNew(dataContext, loggedInEmployeeGuid, targetEmployeeGuid, jobsiteGuid,
                        costCodeGuid,
                        equipmentGuids, actualTimeCapture, timezoneOffset, location,
                        null, comments, _photo, wasForClockForButton ? 1 : 0);

                knownEventGuids = new ArrayList<>();
                // Single-employee events always produce exactly one guid, which the network time
                // operation below receives as a one-entry list.
                knownEventGuids.add(newKnownEvent.getGuid());
                // Store the single known event guid on the storyboard context
                _storyboardContext.putString(Constants.GUID_STORYBOARD_PAGE_CHOOSER_KNOWN_EVENT_GUID, newKnownEvent.getGuid());

                // Exact-case comparison; crumb and meal-break handling run only when the logged-in
                // user clocked themselves.
                if (targetEmployeeGuid.equals(loggedInEmployeeGuid)) {
                    if (CrumbService.isCrumbingEnabledForEmployee(_context)) {
                        _application.crumbEngineHandleClockEvent(!costCodeGuid.equals(Constants.GUID_CLOCK_OUT) && !costCodeGuid.equals(Constants.GUID_COST_CODE_MEAL_BREAK));
                    } else {
                        _application.crumbEngineTurnOff();
                    }

                    MealBreakNotifier.handleUserClockEvent(_context);

                }

                // Actually add the local state
                EmployeeState.addState(actualTimeCapture, targetEmployeeGuid, jobsiteGuid, costCodeGuid, location, _context);

                // Add the single site hub feed event
                if (isClockInEvent) {
                    // Unlike the crew branch, the single case always posts a feed entry for the
                    // one employee.
                    SiteHubFeedEvent.addSingleClockInEvent(_context,
                            jobsiteGuid,
                            actualTimeCapture,
                            location,
                            targetEmployeeGuid,
                            costCodeGuid);
                } else {

                    SiteHubFeedEvent.addSingleClockOutEventAsync(_context,
                            actualTimeCapture,
                            location,
                            targetEmployeeGuid);
                }
            }

            // Stamped with the current device time, not the captured event time.
            AppSettings.setLastClockEventDate(_context, new Date());

            TimeCheckFragment.checkForTimeCheatEvent(_context);

            // Runs the confirmation page's "after" save actions on the still-open data context, so
            // they can see the events inserted above.
            StoryboardContext.processSaveActionsOnPage(dataContext, Constants.GUID_STORYBOARD_PAGE_CONFIRMATION, _storyboardContext, loggedInEmployeeGuid, _context, "after");

            // Closed only after the last database use in this method.
            dataContext.close();

            // Marks the confirmation page in the storyboard as having run its "after" save
            // actions.
            _storyboardContext.putStringArrayList("processedSaveAfterPageGuids", new ArrayList<>(Arrays.asList(new String[]{Constants.GUID_STORYBOARD_PAGE_CONFIRMATION})));

            String humanReadableEmpCrw = _storyboardContext.getString("employeeGuid") != null ? "Emp" : "Crw";

            // Measured from the storyboard's start time, so the log shows the full clocking flow
            // duration, not only this task.
            long elapsedSeconds = Misc.elapsedSeconds(_storyboardContext.getLong("startTime"));

            LogFile.i(String.format("CICM:Time:%s:%ds", humanReadableEmpCrw, elapsedSeconds));


            // queue up network time operation
            GetNetworkTimeOperation networkTimeOperation = new GetNetworkTimeOperation(_context);
            // Queues a network time request tied to exactly the known events created in this run,
            // then asks the scheduler to try sending for the clock event right away.
            networkTimeOperation.setGuids(knownEventGuids);
            NetworkScheduler.getInstance().addOperation(networkTimeOperation);
            NetworkScheduler.getInstance().trySendForClockEvent();

            // Reset Recent Headers if we need to
            if (_storyboardContext.containsKey("D1E66ADF-D033-442F-8494-E602F8D11587")) {
                // MRU values are reset only when this storyboard entry is "no", compared without
                // regard to case.
                if (_storyboardContext.getString("D1E66ADF-D033-442F-8494-E602F8D11587").equalsIgnoreCase("no")) {
                    StoryboardContext.resetMruValues(_context);
                }
            }

            if (loggedInEmployeeGuid == null || "".equals(loggedInEmployeeGuid)) {
                LogFile.i("CICM:loggedInEmployeeGuid:empty");
            }

            try {
                // Permission and GPS checks only write diagnostic log lines; they do not change
                // the saved event.
                if (ContextCompat.checkSelfPermission(_context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    LogFile.i("CICM:GpsDny");
                } else {
                    LocationManager locationMan = ((LocationManager)_context.getSystemService(Context.LOCATION_SERVICE));
                    if (!locationMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        LogFile.i("CICM:GpsOff");
                    }
                }
            } catch (Exception ex) {
                LogFile.e(ex);
            }

            try {
                if (ContextCompat.checkSelfPermission(_context, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    LogFile.i("CICM:CamDny");
                }
            } catch (Exception ex) {
                LogFile.e(ex);
            }

            long endTime = System.currentTimeMillis();
            long elapsedTime = endTime - startTime;

            try {
                // Pads the run to minimumTime: 1000 ms of work sleeps 1750 ms, while 3000 ms of
                // work sleeps max(0, -250) = 0.
                Thread.sleep(Math.max(0, (minimumTime - elapsedTime)));
            } catch (Exception ex) {
                LogFile.e(ex);
            }

            LogFile.i("CICM:Cls");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the main thread after doInBackground returns, and moves the storyboard on
            // from this page.
            StoryboardContext.showNextPageOrClose(_storyboardContext, _context, _fragment, _pageGuid, "next");
        }
    }

    /* public fragment methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so mPhoto and mPerformedEvent persist
        // and the event is not processed twice.
        setRetainInstance(true);

        // The storyboard Bundle and page guid come from the host activity's intent, so that
        // activity must supply them.
        Intent intent = getActivity().getIntent();

        // The application context is used so the background task holds no reference to the
        // activity.
        mContext = getActivity().getApplicationContext();

        mStoryboardContext = intent.getBundleExtra("storyboardContext");
        mPageGuid = intent.getStringExtra("pageGuid");

        // An absolute deadline in epoch ms; Bundle.getLong returns 0 for a missing key, and any
        // current time is past 0, so a missing key counts as timed out.
        long timeoutMillis = mStoryboardContext.getLong("timeout");

        if (System.currentTimeMillis() > timeoutMillis) {
            mTimedOut = true;
        }

        // The time zone check runs once here; onCreateView and onResume only read the flag.
        if (TimeCheckFragment.timeZoneOkay(getContext(), null) == false) {
            mBadTimeZone = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        getActivity().setTitle("");

        int timezoneOffset = Misc.getDeviceTimezoneOffset();

        // Saves the current offset whenever the view is built, even on the timeout or error paths
        // below.
        AppSettings.setMostRecentTimeZoneOffset(mContext, timezoneOffset);

        String costCodeGuid = mStoryboardContext.getString("activityGuid");

        // Everything except the clock-out guid, including a meal break, counts as a clock-in for
        // the titles and icon below.
        boolean isClockInEvent = !costCodeGuid.equals(Constants.GUID_CLOCK_OUT);

        // Timeout is checked first, then time zone, then device clock; each returns a blank view
        // so the confirmation details are never shown.
        if (mTimedOut) {

            String timeoutMessage;
            String timeoutTitle;

            if (isClockInEvent) {

                timeoutMessage = DNBridgeHolder.getBridge().localize("Clocking in took too long. You are not clocked in. Try again.");
                timeoutTitle = DNBridgeHolder.getBridge().localize("Clock in timed out");
            } else {

                timeoutMessage = DNBridgeHolder.getBridge().localize("Clocking out took too long. You are not clocked out. Try again.");
                timeoutTitle = DNBridgeHolder.getBridge().localize("Clock out timed out");
            }

            // The dialog is tagged "timeout" so onSimpleDialogOkButtonTap can tell which dialog
            // was confirmed.
            SimpleDialogFragment.newInstance(this, timeoutMessage).show(getFragmentManager(), "timeout");

            getActivity().setTitle(timeoutTitle);

            return new View(getActivity());
        }

        if (mBadTimeZone) {

            String headline = DNBridgeHolder.getBridge().localize("Invalid time zone");
            String content = DNBridgeHolder.getBridge().localize("You are not in an approved time zone. Contact your supervisor for directions on how to resolve.");

            SimpleDialogFragment.newInstance(this, content).show(getFragmentManager(), "badtimezone");

            getActivity().setTitle(headline);

            return new View(getActivity());
        }

        // Unlike the other two checks this needs no dialog; mBadClock makes onResume skip saving
        // and go on to the next page.
        if (TimeCheckFragment.deviceClockOkay(getActivity()) == false) {

            mBadClock = true;
            return new View(getActivity());
        }

        View rootView = inflater.inflate(R.layout.pocketclock_clockin_completed, container, false);

        if (isClockInEvent) {

            ((TextView) rootView.findViewById(R.id.TextViewTitle)).setText(DNBridgeHolder.getBridge().localize("Clock in successful!"));

            getActivity().setTitle(DNBridgeHolder.getBridge().localize("Clocking in"));
        } else {

            ((TextView) rootView.findViewById(R.id.TextViewTitle)).setText(DNBridgeHolder.getBridge().localize("Clock out successful!"));

            getActivity().setTitle(DNBridgeHolder.getBridge().localize("Clocking out"));
        }

        TextView mealBreakText = (TextView) rootView.findViewById(R.id.TextViewMealBreak);

        // Meal break replaces the success headline with break-started text and a Meal Break title.
        if (costCodeGuid.equalsIgnoreCase(Constants.GUID_COST_CODE_MEAL_BREAK)) {

            // Show meal break begun text
            mealBreakText.setText(DNBridgeHolder.getBridge().localize("Meal break started"));

            // Set top level title to see meal break text
            getActivity().setTitle(DNBridgeHolder.getBridge().localize("Meal Break"));

            // Hide clocking in text
            TextView headlineText = (TextView) rootView.findViewById(R.id.TextViewTitle);
            headlineText.setVisibility(View.GONE);
        } else {

            // Show meal break end text if this event ends a meal break
            boolean endingMealBreak = mStoryboardContext.getBoolean("isEndingMealBreak", false);

            if (endingMealBreak) {

                // Show break end text
                mealBreakText.setText(DNBridgeHolder.getBridge().localize("Meal break ended"));
            } else {

                // Otherwise hide the meal break text
                mealBreakText.setVisibility(View.GONE);
            }
        }

        final Bitmap bitmap;
        // Icon choice: meal-break cost code gives the meal icon, otherwise clock-in gives go and
        // clock-out gives stop.
        if (costCodeGuid.equalsIgnoreCase(Constants.GUID_COST_CODE_MEAL_BREAK)) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_confirm_meal_80p);
        } else {
            if (isClockInEvent) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_confirm_go_80p);
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_confirm_stop_80p);
            }
        }

        ((ImageView) rootView.findViewById(R.id.ImageViewConfirmation)).setImageBitmap(bitmap);

        int orientation = 0;

        // Runs only while mPhoto is still null, so a recreated view does not read a file that has
        // already been deleted; the orientation must be read before readPhotoAndDelete removes the
        // file.
        if (mPhoto == null && mStoryboardContext.containsKey("photoPath")) {
            orientation = getPhotoOrientation();
            mPhoto = readPhotoAndDelete(mStoryboardContext.getString("photoPath"), getActivity(), mContext);
        }

        if (mPhoto != null) {

            final ImageView imageView = (ImageView) rootView.findViewById(R.id.ImageViewPhoto);

            // The stored bytes are decoded again for display and rotated by the orientation read
            // above.
            final Bitmap photoBitmap = BitmapFactory.decodeByteArray(mPhoto, 0, mPhoto.length);
            final Bitmap rotatedBitmap = ExifHelper.rotateBasedOnValue(orientation, photoBitmap);

            imageView.setImageBitmap(rotatedBitmap);

        } else {

            ImageView cameraImageView = (ImageView) rootView.findViewById(R.id.ImageViewPhoto);
            // The photo area is hidden when there is no photo or decoding failed.
            cameraImageView.setVisibility(View.GONE);
        }

        long timestamp;

        // Shows the captured time when present, matching the timestamp ProcessEventTask saves.
        if (mStoryboardContext.get("dateTime") != null) {
            timestamp = mStoryboardContext.getLong("dateTime");
        } else {
            timestamp = System.currentTimeMillis();
        }

        final String equipments;
        if (mStoryboardContext.get("equipments") != null) {
            Bundle equipmentsBundle = mStoryboardContext.getBundle("equipments");
            Set<String> keys = equipmentsBundle.keySet();
            StringBuilder sb = new StringBuilder();
            for (String key : keys) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                // Bundle values are the equipment display names; for example, "Loader" and "Truck"
                // give "Loader, Truck", in keySet order.
                sb.append((String) equipmentsBundle.get(key));
            }
            // Null when the bundle was empty, which lets the check below hide the equipment line.
            equipments = sb.length() > 0 ? sb.toString() : null;
        } else {
            equipments = null;
        }

        final TextView dateTimeTextView = (TextView) rootView.findViewById(R.id.TextViewDateTime);

        String niceTime = Misc.getNiceTime(timestamp, mContext);

        dateTimeTextView.setText(niceTime);


        TextView employeeTextView = (TextView) rootView.findViewById(R.id.TextViewEmployee);
        String employeeName = mStoryboardContext.getString("employeeName");
        if (mStoryboardContext.getStringArrayList("employeeGuids") != null) {
            ArrayList<String> employeeGuidsFromPreviousPage = mStoryboardContext.getStringArrayList("employeeGuids");

            // replace the trailing count in the name with the number of employee guids
            if (employeeName.endsWith(")")) {
                int lastOpenParenIndex = employeeName.lastIndexOf('(');
                // Requiring an index above 0 leaves a name that begins with "(" unchanged.
                if (lastOpenParenIndex > 0) {
                    employeeName = employeeName.substring(0, lastOpenParenIndex) + "(" + employeeGuidsFromPreviousPage.size() + ")";
                }
            }
        }
        employeeTextView.setText(employeeName);

        // The details panel stays visible if any one of jobsite, activity or equipment is present,
        // and only the missing lines are hidden.
        if (mStoryboardContext.getString("jobsiteName") != null || mStoryboardContext.getString("activityName") != null || equipments != null) {

            TextView textView = (TextView) rootView.findViewById(R.id.TextViewJobsite);

            if (mStoryboardContext.getString("jobsiteName") != null) {
                textView.setText(mStoryboardContext.getString("jobsiteName"));
            } else {
                textView.setVisibility(View.GONE);
            }

            textView = (TextView) rootView.findViewById(R.id.TextViewCostCode);

            if (mStoryboardContext.getString("activityName") != null) {
                textView.setText(mStoryboardContext.getString("activityName"));
            } else {
                textView.setVisibility(View.GONE);
            }

            textView = (TextView) rootView.findViewById(R.id.TextViewEquipment);

            if (equipments != null) {
                textView.setText(equipments);
            } else {
                textView.setVisibility(View.GONE);
            }

        } else {

            LinearLayout linearLayoutView = (LinearLayout) rootView.findViewById(R.id.LinearLayoutDetails);
            // With none of the three present, the whole details panel is hidden.
            linearLayoutView.setVisibility(View.GONE);
        }

        // The fix icon reflects the location status at the time the view is built.
        final Bitmap locationBitmap = LocationHelper.bitmapForLocationStatus(getActivity());

        ((ImageView) rootView.findViewById(R.id.ImageViewFix)).setImageBitmap(locationBitmap);

        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        // When timed out or in a bad time zone, nothing happens here; the dialog's OK tap advances
        // the storyboard instead.
        if (!mTimedOut) {

            if (mBadClock) {

                // jump right on to the next page or close completely.
                StoryboardContext.showNextPageOrClose(mStoryboardContext, mContext.getApplicationContext(), this, mPageGuid, "next");


            } else if (!mBadTimeZone) {

                // If this event hasn't been processed yet
                if (mPerformedEvent == false) {
                    // Set before the task starts so a quick second onResume cannot start another
                    // task.
                    mPerformedEvent = true;

                    // Perform the event. Close activity when completed.
                    ProcessEventTask task = new ProcessEventTask(mContext, mStoryboardContext, mPhoto, CoreApplication.getCoreApplication(), mPageGuid, _thisFragment);
                    task.execute();
                }
            }
        }
    }

    @Override
    public void onSimpleDialogOkButtonTap(String tag){

        // Only the two dialogs raised by this fragment advance the storyboard; other tags are
        // ignored.
        if (tag.equals("timeout") || tag.equals("badtimezone") ){

            StoryboardContext.showNextPageOrClose(mStoryboardContext, mContext.getApplicationContext(), this, mPageGuid, "next");
        }

    }

    /* public fragment interface methods */

    @Override
    public boolean onBackButton() {

        // Returns true on every back press, regardless of processing state.
        return true;
    }
}
