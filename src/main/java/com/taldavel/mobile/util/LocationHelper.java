/*
 * Reads device location through the Android LocationManager and serialises Location objects to and
 * from text. getLastKnownLocation and getChosenProvider use the same rule: prefer fixes from the
 * last five minutes, then take the one with the smallest accuracy radius.
 * getLastKnownAccurateLocation adds the accuracy and age test from locationIsAccurate, and the
 * logging and status-icon methods build on it. toXml writes the element names that
 * LocationXmlHandler reads back through fromXml. All the LocationManager calls first check the
 * fine-location permission and return null, false or nothing when it is denied.
 */
package com.taldavel.mobile.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.taldavel.mobile.CoreApplication;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobilelib.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LocationHelper {
	
	/**
	 * The four status icons are decoded on the first call to bitmapForLocationStatus and then
	 * reused from these static fields.
	 */
	private static Bitmap mBitmapFixNo = null;
	private static Bitmap mBitmapFixNoCrumb = null;
	private static Bitmap mBitmapFixYes = null;
	private static Bitmap mBitmapFixYesCrumb = null;

	/**
	 * Logs the action name followed by "lat, lon", or "unknown" when there is no fix that passes
	 * locationIsAccurate.
	 */
	public static void LogGeofenceLocation(final String p_actionName, Context context) {
		final Location location = LocationHelper.getLastKnownAccurateLocation(context);
		LogFile.i(p_actionName + ":location " + (location == null ? "unknown" : (location.getLatitude() + ", " + location.getLongitude())));
	}	
	
	/**
	 * Returns null if the XML fails to parse before the end of the document, because the handler
	 * only builds its Location in endDocument. The stream is closed in every case.
	 */
	public static Location fromXml(String xml) {
		if (xml == null) return null;
		LocationXmlHandler handler = new LocationXmlHandler();
		ByteArrayInputStream stream = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(handler);
			stream = new ByteArrayInputStream(xml.getBytes("UTF8"));
			xmlReader.parse(new InputSource(stream));
		} catch (Exception e) {
			LogFile.e(e);
		} finally {
			if (stream != null) try { stream.close(); } catch (IOException e) { }
		}
		return handler.getLocation();
	}
	
	/**
	 * Uses the same choice as getLastKnownLocation but returns the provider name instead of the
	 * fix. It keeps a provider list parallel to the location list so that each fix can be mapped
	 * back to the provider that produced it.
	 */
	public static String getChosenProvider(Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
			return null;
		}
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		ArrayList<Location> locations = new ArrayList<Location>();
		ArrayList<String> providers = new ArrayList<String>();
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				locations.add(location);
				providers.add(provider);
			}
		}
		ArrayList<Location> recentLocations = new ArrayList<Location>();
		ArrayList<String> recentProviders = new ArrayList<String>();
		for (Location location : locations) {
			// 300000 ms is five minutes. If no fix is that recent, the filter is dropped and all
			// fixes compete.
			if (location.getTime() > (System.currentTimeMillis() - 300000)) {
				recentLocations.add(location);
				recentProviders.add(providers.get(locations.indexOf(location)));
			}
		}
		if (recentLocations.size() > 0) {
			locations = recentLocations;
			providers = recentProviders;
		}
		Location mostAccurate = null;
		String chosenProvider = null;
		for (Location location : locations) {
			// Fixes without an accuracy value never win, so the result is null when no cached fix
			// reports accuracy.
			if (!location.hasAccuracy()) continue;
			if (mostAccurate == null) {
				mostAccurate = location;
				chosenProvider = providers.get(locations.indexOf(location));
			} else if (location.getAccuracy() < mostAccurate.getAccuracy()) {
				mostAccurate = location;
				chosenProvider = providers.get(locations.indexOf(location));
			}
		}
		return chosenProvider;
	}

	public static Location getLastKnownAccurateLocation(Context context) {
		Location location = getLastKnownLocation(context);
		if (locationIsAccurate(context, location)) return location;
		return null;
	}

	/**
	 * Picks the most accurate cached fix across all providers. For example, with recent fixes of
	 * 30 m from gps and 1200 m from network, the 30 m fix is returned. A stale fix is returned
	 * only when no fix is less than five minutes old.
	 */
	public static Location getLastKnownLocation(Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
			return null;
		}
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		ArrayList<Location> locations = new ArrayList<Location>();
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) locations.add(location);
		}
		ArrayList<Location> recentLocations = new ArrayList<Location>();
		for (Location location : locations) {
			if (location.getTime() > (System.currentTimeMillis() - 300000)) recentLocations.add(location);
		}
		if (recentLocations.size() > 0) locations = recentLocations;
		Location mostAccurate = null;
		for (Location location : locations) {
			if (!location.hasAccuracy()) continue;
			if (mostAccurate == null) mostAccurate = location;
			else if (location.getAccuracy() < mostAccurate.getAccuracy()) mostAccurate = location;
		}
		return mostAccurate;
	}

	public static boolean hasBackgroundLocationPermission(Context context) {
		return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Returns true whenever the manager lists any provider, whether or not that provider is
	 * enabled.
	 */
	public static boolean hasLocationProviders(Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) return false;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getAllProviders();
		if (providers.size() > 0) return true;
		else return false;
	}
	
	/**
	 * When the unknown-accuracy setting is 0, a fix must report an accuracy of at most 400 m. A
	 * 450 m fix, or one with no accuracy, fails the test. Under any setting, a fix older than five
	 * minutes fails.
	 */
	public static boolean locationIsAccurate(Context context, Location location) {
		if (location == null) return false;
		if (AppSettings.getAllowUnknownLocationAccuracy(context) == 0) {
			if (!location.hasAccuracy() || location.getAccuracy() > 400) return false;
		}
		long time = new Date().getTime() - 300000L;
		if (location.getTime() < time) return false;
		return true;
	}
	
	public static void startListening(LocationListener p_locationListener, Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) return;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);	
		for (String provider : locationManager.getAllProviders()) {
			// A minimum time and distance of 0 ask each provider for every update it produces.
			locationManager.requestLocationUpdates(provider, 0, 0, p_locationListener);
		}
	}
	
	/**
	 * A single removeUpdates call unregisters the listener from every provider it was added to in
	 * startListening.
	 */
	public static void stopListening(LocationListener p_locationListener, Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) return;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);	
		locationManager.removeUpdates(p_locationListener);
	}
	
	/**
	 * Produces "lat|lon|accuracy" with US digits. Coordinates have up to seven decimals and
	 * accuracy has one. For example, 51.5074123, -0.1278 and 12.34 m with metric units give
	 * "51.5074123|-0.1278|12.3". The accuracy is scaled by the feet factor only when imperialUnits
	 * is true.
	 */
	public static String toPipeDelimited(Location location, boolean imperialUnits) {
		if (location == null) return null;
		double distanceFactor = imperialUnits ? Constants.METERS_TO_FEET : 1;
		StringBuffer result = new StringBuffer();
		NumberFormat numberFormat = new DecimalFormat("#.#######", new DecimalFormatSymbols(Locale.US));
		NumberFormat accuracyFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
		result.append(numberFormat.format(location.getLatitude())).append("|");
		result.append(numberFormat.format(location.getLongitude())).append("|");
		result.append(accuracyFormat.format(location.getAccuracy() * distanceFactor));
		return result.length() > 0 ? result.toString() : null;
	}
	
	/**
	 * Latitude, longitude and timestamp are always written, while the other elements appear only
	 * when the Location reports them. With the flag set, accuracy and altitude are multiplied by
	 * the feet factor and speed by the mph factor. Bearing is never scaled.
	 */
	public static String toXml(Location location, boolean p_includeMetricConversionInfo) {
		if (location == null) return null;
		// metres to feet and metres per second to miles per hour
		double distanceFactor = p_includeMetricConversionInfo ? Constants.METERS_TO_FEET : 1;
		double speedFactor = p_includeMetricConversionInfo ? Constants.MPS_TO_MPH : 1;
		StringBuffer result = new StringBuffer();
		NumberFormat numberFormat = new DecimalFormat("#.#######", new DecimalFormatSymbols(Locale.US));
		NumberFormat altitudeFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		result.append("<latitude>").append(numberFormat.format(location.getLatitude())).append("</latitude>");
		result.append("<longitude>").append(numberFormat.format(location.getLongitude())).append("</longitude>");
		result.append("<timeStamp>").append(Misc.formatUtcDateForXml(new Date(location.getTime()))).append("</timeStamp>");
		if (location.hasAccuracy()) result.append("<horizontalAccuracy>").append(altitudeFormat.format(location.getAccuracy() * distanceFactor)).append("</horizontalAccuracy>");
		if (location.hasAltitude()) result.append("<altitude>").append(altitudeFormat.format(location.getAltitude() * distanceFactor)).append("</altitude>");
		if (location.hasSpeed()) result.append("<speed>").append(altitudeFormat.format(location.getSpeed() * speedFactor)).append("</speed>");
		if (location.hasBearing()) result.append("<bearing>").append(altitudeFormat.format(location.getBearing())).append("</bearing>");
		// The provider name is XML-encoded because it is free text, unlike the formatted numbers.
		if (location.getProvider() != null) result.append("<source>").append(Misc.encodeForXml(location.getProvider())).append("</source>");
		if (result.length() > 0) return result.insert(0, "<geoCoordinate>").append("</geoCoordinate>").toString();
		return null;
	}
	
	/**
	 * Chooses among four icons by two tests: whether the crumb engine is running, and whether
	 * there is a fix that passes locationIsAccurate.
	 */
	public static Bitmap bitmapForLocationStatus(Activity p_activity) {
		if (mBitmapFixNo == null) mBitmapFixNo = BitmapFactory.decodeResource(p_activity.getResources(), R.drawable.ic_location_status_nofix);
		if (mBitmapFixYes == null) mBitmapFixYes = BitmapFactory.decodeResource(p_activity.getResources(), R.drawable.ic_location_status_fix);
		if (mBitmapFixNoCrumb == null) mBitmapFixNoCrumb = BitmapFactory.decodeResource(p_activity.getResources(), R.drawable.ic_location_status_crumb_nofix);
		if (mBitmapFixYesCrumb == null) mBitmapFixYesCrumb = BitmapFactory.decodeResource(p_activity.getResources(), R.drawable.ic_location_status_crumb_fix);
		Location location = LocationHelper.getLastKnownAccurateLocation(p_activity.getApplicationContext());
		if (CoreApplication.getCoreApplication().crumbEngineIsRunning()) {
			if (location != null) return mBitmapFixYesCrumb;
			return mBitmapFixNoCrumb;
		} else {
			if (location != null) return mBitmapFixYes;
			return mBitmapFixNo;
		}
	}

	/**
	 * Any location mode other than off counts as enabled. A missing setting is printed and treated
	 * as disabled.
	 */
	public static boolean isDeviceLocationEnabled(Context context) {
		try {
			int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			if (mode != Settings.Secure.LOCATION_MODE_OFF) return true;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
}
