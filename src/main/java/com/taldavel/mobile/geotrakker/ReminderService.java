/*
 * Turns location fixes into arrival and departure notifications for jobsites. While started,
 * onLocationChanged keeps the current jobsite as a GUID and position in AppSettings. When one is
 * set, moving more than 1320 feet from its position posts a leaving notice and clears it. When
 * none is set, at most once a minute it looks for a jobsite whose radius contains the fix and,
 * unless the employee's most recent event is already there, posts an arriving notice and stores
 * it. The first fix after start only records the current jobsite through
 * updateCurrentLocationState, without a notice.
 */
package com.taldavel.mobile.geotrakker;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobilelib.R;

import java.util.Date;
import java.util.Objects;

public class ReminderService {
	/**
	 * Set by start and cleared by stop; onLocationChanged returns at once while it is false.
	 */
	private boolean isRunning = false;

	/**
	 * False after start until the first accepted fix, which records the current jobsite without
	 * notifying.
	 */
	private boolean didUpdateLocationSinceStart;
	/**
	 * Time of the newest accepted fix. It is kept across stop and start, so older fixes are still
	 * dropped after a restart.
	 */
	private Date mostRecentLocationUpdateTime;
	/**
	 * Start of the current one-minute wait between arrival searches; null until a fix arrives with
	 * no current jobsite, and reset on each departure.
	 */
	private Date lastArrivalCheckTime;
	
	/**
	 * Returns the first jobsite, in the order set by AppSettings.getSortSql, whose radius contains
	 * the location, or null if none does. Jobsites lacking a radius or coordinates are never
	 * matched. The ORDER BY relies on that sort fragment supplying a SortValue column.
	 */
	public static Jobsite checkForNearbyJobsite(Context context, Location location) {
		LogFile.i("REMN:CheckNear");
		
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		
		String guid = null;
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("SELECT j.Guid, j.Radius, j.Latitude, j.Longitude ");
		sb.append(AppSettings.getSortSql(context, 2));
		sb.append(" FROM tb_Jobsite j ");
		sb.append(" WHERE j.Radius IS NOT NULL AND ");
		sb.append(" j.Latitude IS NOT NULL AND ");
		sb.append(" j.Longitude IS NOT NULL ");
		sb.append(" ORDER BY SortValue ");
		
		DataContext dataContext = new DataContext(context);
		dataContext.open();
		
		Cursor cursor = dataContext.select(sb.toString());
		
		if (cursor.getCount() > 0) {
			while (!cursor.isAfterLast()) {
				double jobsiteRadius = FormatSql.doubleFromSql(cursor, 1);
				double jobsiteLatitude = FormatSql.doubleFromSql(cursor, 2);
				double jobsiteLongitude = FormatSql.doubleFromSql(cursor, 3);

				float[] distanceBetweenArray = new float[1];

				// Get distance between in meters
				Location.distanceBetween(latitude, longitude, jobsiteLatitude, jobsiteLongitude, distanceBetweenArray);

				double distance = (double) distanceBetweenArray[0];
				distance = distance / 1000.0; // Converting from meters to km

				// Radius is compared in kilometers: a jobsite 850 m away is 0.85 km and matches a
				// radius of 1.0. Stopping at the first match means overlapping jobsites resolve by
				// sort order.
				if (distance <= jobsiteRadius) {
					guid = FormatSql.stringFromSql(cursor, 0);
					break;
				}
				else
					cursor.moveToNext();
			}
		}
    	
		cursor.close();
        dataContext.close();
        
        // Only the GUID comes from the search; hydrate loads the rest of the jobsite.
        if (guid != null) {
	        Jobsite item = new Jobsite();
	        item.setGuid(guid);
	        item.hydrate(dataContext);
	        
	        return item;
        }
        else
        	return null;
	}

	/**
	 * Records the jobsite that contains the location, or clears the record. A jobsite without an
	 * address counts as none, since departure distance is measured from its address location.
	 */
	public static void updateCurrentLocationState(Context context, Location location) {
		Jobsite nearbyJobsite = ReminderService.checkForNearbyJobsite(context, location);

		if (nearbyJobsite != null && nearbyJobsite.getAddress() != null) {
			LogFile.i("REMN:UpdateTo:" + nearbyJobsite.getName());
			AppSettings.setRemindersAtJobsiteGuid(context, nearbyJobsite.getGuid());
			AppSettings.setRemindersAtJobsitePosition(context, nearbyJobsite.getAddress().getLocation());
		}
		else {
			LogFile.i("REMN:UpdateTo:nil");
			AppSettings.setRemindersAtJobsiteGuid(context, null);
			AppSettings.setRemindersAtJobsitePosition(context, null);
		}
	}

	public void presentNotification(String message, Context context) {
		LogFile.i("REMN:" + message);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "misc")
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle("Geofence Activity")
				.setContentText(message)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT);

		// Every notice uses id 0, so a new one replaces the previous one instead of stacking.
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

		// notificationId is a unique int for each notification that you must define
		notificationManager.notify(0, mBuilder.build());
	}
	
	public void onLocationChanged(Location location, Context context) {
		if (!isRunning)
			return;

		// Drops fixes older than the newest one seen; a fix with the same time is still processed.
		if (mostRecentLocationUpdateTime != null && location.getTime() < mostRecentLocationUpdateTime.getTime())
			return;
		
		mostRecentLocationUpdateTime = new Date(location.getTime());
		
		// Because the first fix only seeds the state, being at a jobsite when reminders start
		// gives no arrival notice.
		if (!didUpdateLocationSinceStart) {
			didUpdateLocationSinceStart = true;
			updateCurrentLocationState(context, location);
		}		
		
		String currentJobsiteGuid = AppSettings.getRemindersAtJobsiteGuid(context);

		if (currentJobsiteGuid != null) {
			Location jobsitePosition = AppSettings.getRemindersAtJobsitePosition(context);
			
			// distanceTo gives meters, and multiplying by 3.28084 gives feet. For example, 500 m
			// is about 1640 ft and counts as leaving, while 400 m, about 1312 ft, does not.
			float distance = location.distanceTo(jobsitePosition);
			float foot = distance * 3.28084F;
			
			// Departure is a quarter mile away from the jobsite
			if (foot > 1320.0F) {
				Jobsite jobsite = Jobsite.fetchWithGuid(new DataContext(context), currentJobsiteGuid);

				// The notice needs the jobsite record, but the stored state below is cleared even
				// when the jobsite no longer exists.
				if (jobsite != null) {
					presentNotification(DNBridgeHolder.getBridge().localize("You are leaving {0}. Please make sure to clock in or out as appropriate",
							jobsite.getDescription(AppSettings.getEntityViewSettings(context, 2))), context);
				}
				
				AppSettings.setRemindersAtJobsiteGuid(context, null);
				AppSettings.setRemindersAtJobsitePosition(context, null);
				// Resetting the timer makes the next fix start a fresh one-minute wait before any
				// arrival search.
				lastArrivalCheckTime = null;
			}
		} else {
			
			if (lastArrivalCheckTime == null)
				lastArrivalCheckTime = new Date();
			
			// Example: the first fix with no jobsite starts the timer at 0 s. Fixes in the next 60
			// s do nothing, and the first one after 60 s searches and restarts the timer.
			double elapsedTime = (new Date().getTime() - lastArrivalCheckTime.getTime()) / 1000.0;
			
			// Check for arrival at most once a minute
			if (elapsedTime > 60.0) {
				lastArrivalCheckTime = new Date();
				
				Jobsite jobsite = checkForNearbyJobsite(context, location);
				// With no jobsite nearby the timer has already restarted, so the next search waits
				// another minute.
				if (jobsite == null)
					return;

				KnownEvent event = KnownEvent.getMostRecentEvent(new DataContext(context), AppSettings.getEmployeeGuid(context), null);

				// If the employee's most recent event is at this jobsite, the state is stored
				// without a notice.
				if (event != null) {
					Jobsite eventJobsite = Jobsite.fetchWithGuid(new DataContext(context),
							event.getJobsiteGuid());
					
					if (eventJobsite != null && Objects.equals(eventJobsite.getGuid(), jobsite.getGuid()))  {
						LogFile.i("REMN:locationUpdated:alreadyClockedIn");
						AppSettings.setRemindersAtJobsiteGuid(context, jobsite.getGuid());
						AppSettings.setRemindersAtJobsitePosition(context, jobsite.getAddress().getLocation());
						return;
					}
				}
				
				presentNotification(DNBridgeHolder.getBridge().localize("Arriving at {0}. Please make sure to clock in or out as appropriate",
					jobsite.getDescription(AppSettings.getEntityViewSettings(context, 2))), context);
				
				// Storing the jobsite switches later fixes to the departure check.
				AppSettings.setRemindersAtJobsiteGuid(context, jobsite.getGuid());
				AppSettings.setRemindersAtJobsitePosition(context, jobsite.getAddress().getLocation());
			}
		}
	}

	public void start() 
	{
      // Starting twice throws IllegalStateException. Each start clears
      // didUpdateLocationSinceStart, so the next fix records the current jobsite again.
      if(isRunning)
        throw new IllegalStateException("Reminders: Started while running");
      else
    	  LogFile.i("REMN:Start");
      
      isRunning = true;
      didUpdateLocationSinceStart = false;
	}

	public void stop() 
	{
      // Stopping only clears the flag; the stored jobsite and the timestamps stay for the next
      // start.
      if(!isRunning)
        throw new IllegalStateException("Reminders: Stopped while not running");
      else
    	  LogFile.i("REMN:Stop");
      
	  isRunning = false;
	}
	
	public boolean isRunning()
	{
		return isRunning;
	}
}
