/*
 * Collects stateless static helpers for an Android app: text formatting and parsing (phone
 * numbers, percentages, currency, XML dates, guid lists, version strings), install-id creation and
 * decoding, UI helpers for keyboards, dialogs and orientation, and error-message text. The
 * diagnostic path runs through getDeviceSummary, which calls the private summary helpers for
 * Bluetooth, location, permissions, battery, database and screen. getLogPostData then extends that
 * report with log text, and getActivityXmlPostData extends it with pending-sync XML. The class
 * keeps no fields, and date formatters are built fresh on each call, so calls need no ordering.
 * Paired helpers round-trip: createInstallId with decodeInstallId, serializeGuids with
 * deserializeGuids, datetimeToPosix with datetimeFromPosix.
 */
package com.taldavel.mobile.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.taldavel.mobile.datamodel.Audit;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.IncludedEntity;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.dotnet.DNDataService;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.RequestWriter;
import com.taldavel.mobile.synchronization.SyncDetails;
import com.taldavel.mobilelib.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Misc {

    // number formatting
    public static String FormatPhoneNumber(String phoneNum) {

        // Strips every non-digit, then groups by length. Fewer than 7 digits come back unchanged,
        // exactly 7 become 3-4 with a dash, and longer numbers get a space after the first three.
        // Example: "(555) 123-4567" becomes the digits 5551234567 and then "555 123-4567".
        StringBuilder whole = new StringBuilder(12);

        String phone = "";
        Pattern p = Pattern.compile("[^0-9]*");
        Matcher m = p.matcher(phoneNum);
        phone = m.replaceAll("");

        if (phone.length() < 7)
            whole.append(phone);
        else {
            whole.append(phone.substring(0, 3));
            if (phone.length() == 7) {
                whole.append("-");
                whole.append(phone.substring(3));
            } else {
                whole.append(" ");
                // A leading 011 keeps the rest as one block, so 01144201234 gives "011 44201234".
                // Any other number longer than 7 digits splits 3-3-rest, with a dash before the
                // rest.
                if (phone.substring(0, 3).equals("011")) {
                    // International Number
                    whole.append(phone.substring(3));
                } else {
                    // American Number
                    whole.append(phone.substring(3, 6));
                    whole.append("-");
                    whole.append(phone.substring(6));
                }
            }
        }
        return whole.toString();
    }

    /**
     * Returns a system camera intent that writes the full-size photo to output, a file in
     * getExternalTempFolder, passed as a content Uri of the manifest's FileProvider.
     */
    public static Intent createImageCaptureIntent(Context context, File output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority passed to getUriForFile must match the provider declared in the manifest,
        // and output must lie in one of that provider's configured paths.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "com.taldavel.mobile.fileprovider", output));
        // Without the write grant, the camera app could not write through the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public static String createInstallId() {
        // Builds a 12-character id, split 4-4-4 by dashes, from seven bytes. The even-indexed
        // bytes hold whole seconds elapsed since a fixed millisecond start, and the odd-indexed
        // bytes hold 24 random bits. decodeInstallId reverses the same interleave.
        long start = 1368667024161L;
        long now = System.currentTimeMillis();
        // Milliseconds since the fixed start are turned into whole seconds and kept below
        // 4294967295, so the value fits the four bytes written next; for example, 1,000,000 ms
        // past start gives 1000.
        long unique = ((now - start) / 1000) % 4294967295L;
        byte[] num = new byte[7];
        num[0] = (byte) (unique & 0xFF);
        num[2] = (byte) ((unique >> 8) & 0xFF);
        num[4] = (byte) ((unique >> 16) & 0xFF);
        num[6] = (byte) ((unique >> 24) & 0xFF);
        // initialize random
        Random rng = new Random(System.currentTimeMillis());
        // The remainder by 16777216 leaves at most 24 bits of magnitude. It can be negative, but
        // only the low three bytes are stored, so the sign does not change the layout.
        long highDiff = (rng.nextLong() % 16777216);
        num[1] = (byte) (highDiff & 0xFF);
        num[3] = (byte) ((highDiff >> 8) & 0xFF);
        num[5] = (byte) ((highDiff >> 16) & 0xFF);
        String encoded = ZBase32.encode(num);

        // When the encoded text contains either listed word, the random bytes are drawn once more,
        // and the second draw is used without a further check.
        if (encoded.contains("fuck") || encoded.contains("shit")) {
            highDiff = (rng.nextLong() % 16777216);
            num[1] = (byte) (highDiff & 0xFF);
            num[3] = (byte) ((highDiff >> 8) & 0xFF);
            num[5] = (byte) ((highDiff >> 16) & 0xFF);
            encoded = ZBase32.encode(num);
        }

        // Only the first 12 encoded characters are kept, grouped as xxxx-xxxx-xxxx.
        return encoded.substring(0,4) + "-" + encoded.substring(4,8) + "-" + encoded.substring(8, 12);
    }

    //
    // POSIX TIME
    //

    public static long datetimeFromPosix(long utime) {
        // Subtracts the offset from getUtcOffset. In a zone five hours behind UTC the offset is
        // -18,000,000 ms, so the input grows by five hours. datetimeToPosix adds the same offset
        // back, so the two calls undo each other while the offset stays the same.
        return utime - getUtcOffset();
    }

    public static long datetimeToPosix(long dtime) {
        return dtime + getUtcOffset();
    }

    public static long[] decodeInstallId(String installId) {
        // Expects the dashed xxxx-xxxx-xxxx form: characters 0-3, 5-8 and 10-13 are rejoined,
        // skipping the dashes, and shorter input throws StringIndexOutOfBoundsException. Even
        // bytes 0, 2, 4 and 6 rebuild the seconds value, low byte first, and odd bytes 1, 3 and 5
        // rebuild the 24 random bits, returned as {seconds, random}.
        String encoded = installId.substring(0,4) + installId.substring(5,9) + installId.substring(10, 14);
        byte num[] = ZBase32.decode(encoded);
        long low = ((num[0] & 0xFF) | (long)(num[2] & 0xFF) << 8 | (long)(num[4] & 0xFF) << 16 | (long)(num[6] & 0xFF) << 24);
        long high = ((num[1] & 0xFF) | ((long)(num[3] & 0xFF) << 8) | ((long)(num[5] & 0xFF) << 16));
        return new long[]{low, high};
    }

    public static ArrayList<String> deserializeGuids(String guidString) {
        // Splits on commas with no trimming, so "a, b" yields "a" and " b". Null or empty input
        // returns null rather than an empty list, and so does input made only of commas, because
        // split drops trailing empty strings and leaves an empty array.
        if (guidString == null || guidString.length() == 0) {
            return null;
        }
        String[] split = guidString.split(",");
        if (split.length == 0) {
            return null;
        }
        ArrayList<String> results = new ArrayList<String>();
        Collections.addAll(results, split);
        return results;
    }

    public static String displayTextForPercentage(String value, String total) {
        double percentage;
        if (value != null && total != null) {
            try {
                // Example: value "1" and total "4" give 25.0, shown as "25%". A non-numeric
                // argument falls back to 0.
                percentage = Double.parseDouble(value) / Double.parseDouble(total) * 100.0;
            } catch (Exception e) {
                percentage = 0.0;
            }
        } else {
            percentage = 0.0;
        }
        // A positive value over a total of zero divides to positive infinity and shows "-%". Zero
        // over zero is NaN, which the int cast turns into 0, giving "0%".
        if (percentage == Double.POSITIVE_INFINITY) {
            return "-%";
        }
        // The cast truncates toward zero, so 66.67 shows as "66%".
        return String.valueOf((int) percentage) + "%";
    }

    public static String displayTextForPercentage(String fraction) {
        double percentage;
        if (fraction != null) {
            try {
                // Takes a fraction of one, so "0.125" gives 12.5, shown as "12%". This overload
                // has no infinity check.
                percentage = Double.parseDouble(fraction) * 100.0;
            } catch (Exception e) {
                percentage = 0.0;
            }
        } else {
            percentage = 0.0;
        }
        return String.valueOf((int) percentage) + "%";
    }

    public static int elapsedSeconds(long start) {
        // start is a System.currentTimeMillis value. The difference is truncated to whole seconds,
        // so 2,999 ms gives 2.
        return (int) ((System.currentTimeMillis() - start) / 1000.0);
    }

    public static String employeeToString(Employee employee) {
        return employeeToString(
            employee.getGuid(), 
            employee.getFirstName(), 
            employee.getMiddleName(), 
            employee.getLastName(), 
            employee.getSuffix(), 
            employee.getIdNumber());
    }
    
    public static String employeeToString(String guid, String firstName, String middleName, String lastName, String suffix, String idNumber) {
        // Builds the pipe-separated record ED|guid|first|middle|last|suffix|id. Every field except
        // idNumber goes through emptyIfNull, so it is trimmed and null becomes empty. idNumber is
        // appended as given, and a null one appears as the text null.
        return "ED|" + emptyIfNull(guid) + "|" + emptyIfNull(firstName) + "|" + emptyIfNull(middleName) + "|" + 
            emptyIfNull(lastName) + "|" + emptyIfNull(suffix) + "|" + idNumber;
    }
    
    /**
     * Handle illegal string characters in any parameter and SOAP/XML tags. Does not handle special cases where 
     * these characters are legal within the XML (such as markup tags within markup).
     */
    public static String encodeForXml(String input) {
        // Null passes through as null. Each of the five XML special characters becomes its entity,
        // and the two listed symbols are dropped outright; for example, a<"b"> becomes
        // a&lt;&quot;b&quot;&gt;.
        if (input == null) return null;
        StringBuilder old = new StringBuilder();
        for (int i = 0; i < input.length(); i ++) {
            switch (input.charAt(i)) {
            case '"': old.append("&quot;"); break;
            case '\'': old.append("&apos;"); break;
            case '>': old.append("&gt;"); break;
            case '<': old.append("&lt;"); break;
            case '\u2105': old.append(""); break;
            case '\u2206': old.append(""); break;
            // Matching is done one input character at a time, so the ampersands inside entities
            // produced for earlier characters are never escaped a second time.
            case '&': old.append("&amp;"); break;
            default :
                old.append(input.charAt(i));
            }
        }
        return old.toString();
    }

    public static String formatCurrencyLong(double cost) {
        //TODO: I18N is this the right currency controller?
        String currency = Currency.getInstance(Locale.getDefault()).getSymbol();
        // Zero returns the symbol plus "0" with no decimals. Otherwise the pattern always shows
        // two decimals and groups thousands with the default locale's symbols. In a US locale,
        // 1234.5 gives the symbol plus "1,234.50", and 0.5 gives ".50" because the integer part
        // uses only optional digits.
        if (cost == 0.0) return currency + "0";
        return currency + new DecimalFormat("#,###.00").format(cost);
    }

    public static String formatCurrencyShort(double cost) {
        //TODO: I18N is this the right currency controller?
        String currency = Currency.getInstance(Locale.getDefault()).getSymbol();
        if (cost == 0.0) return currency + "0";
        // Rounds half up to a whole number before formatting, so 1234.5 becomes the symbol plus
        // "1,235", grouped with the default locale's separator.
        cost = Math.round(cost);
        return currency + new DecimalFormat("#,###").format(cost);
    }

    public static String formatCurrencyForEditing(double cost) {
        // The XML form: no grouping, and a point, as Double.valueOf reads it back.
        return formatCurrencyForXml(cost);
    }

    public static String formatCurrencyForXml(double cost) {
        if (cost == 0.0) return "0";
        // US symbols fix the decimal point and the pattern has no grouping, so the output does not
        // vary with the device locale: 1234.5 gives "1234.50", and 0.25 gives ".25".
        return new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US)).format(cost);
    }
    
    //
    // DATE time FORMAT for XML
    //    
    public static String formatDateForXml(Date date) {
        // Formats in the device's default time zone, with no zone suffix or fractions;
        // formatUtcDateForXml gives the same layout in GMT. Each call builds its own
        // SimpleDateFormat, so no formatter state is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                            "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        return dateFormat.format(date.getTime());
    }
    
    public static String formatDateMDYForXml(Date date) {
        // Gives the same output as formatDateOnlyForXml: the date part only, in the default time
        // zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                            "yyyy-MM-dd", Locale.US);
        return dateFormat.format(date.getTime());
    }
    
    public static String formatDateOnlyForXml(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                            "yyyy-MM-dd", Locale.US);
        return dateFormat.format(date.getTime());
    }
    
    public static String formatDateWithMsForXml(Date date) {
        // Adds milliseconds as three digits after a point, for example 09:05:03.007.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                            "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        return dateFormat.format(date.getTime());
    }
    
    public static String formatDouble(double toFormat, int decimalPlaces) {
        // Truncates rather than rounds, working on the text from Double.toString. For 3.14159 with
        // 2 places, the text is padded to "3.14159000" and cut to "3.14". The padding lets 2.5
        // with 3 places become "2.500". Text without a point, such as NaN or Infinity, is returned
        // unchanged.
        String titleStr = "";
        
        // truncate to the given number of decimal places
        int roundConst = decimalPlaces+1;
        
        titleStr = Double.toString(toFormat);
        int decimalIndex = titleStr.indexOf('.');
        // only format if there is a decimal
        if (decimalIndex > 0) {
            for (int i=0; i< roundConst; i++){
                titleStr += "0";
            }
            titleStr = titleStr.substring(0, decimalIndex+roundConst);
        }
        
        return titleStr;
    }
    
    public static String formatLocalDateTimeForXml(LocalDateTime stamp) {
        // No zone is involved. The stored fields are written as they are, down to seconds, and any
        // fraction of a second is dropped.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        return stamp.format(formatter);
    }
    
    //
    // GMT/UTC SCRUB FORMAT on strings
    //    
    public static String formatUtcDateForXml(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                            "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // The GMT calendar attached to the formatter makes it print the instant in GMT instead of
        // the default zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(date);
        dateFormat.setCalendar(calendar);
        return dateFormat.format(date);
    }
    
    public static String generateErrorMessage(int errorNum) {

        // Passes 0 as msgNumber, so the heading gets no letter suffix.
        return generateErrorMessage(errorNum, 0);
    }
    
    public static StringBuffer getActivityXmlPostData(Activity activity, boolean automatic, int msgNumber) {    

        // Appends pending-sync activity XML to the device summary. The DataContext is opened only
        // to read the guids still marked as needing sync and the audit guids, and it is closed
        // before the text is appended. A null result is written as "[no activity]".
        StringBuffer sb = getDeviceSummary(activity, automatic, msgNumber);
        SyncDetails details = new SyncDetails();
        
        DataContext db = new DataContext(activity);
        db.open();
        // synch is not actually running, just need data
        StringBuffer activityXml = RequestWriter.getActivityXml(db, activity, details, db.fetchSyncNeededGuids("KnownEvent"), 
            db.fetchSyncNeededGuids("DataTypeItem"), Audit.guidsToSync(db));
        db.close();    
        
        sb.append("Xml:");
        if (activityXml == null) {
            sb.append("[no activity]");
        } else {
            sb.append(activityXml);
        }
        
        sb.append("\r\n");
        
        return sb;
    }

    public static Hashtable<String, Object> getBatteryInfo(Context context) {
    	
    	    // Get the battery information from the phone.
        	// This is pulled from the system itself and isn't a broadcast
        	// like most system events.
    	
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery broadcast returns its last intent
            // without leaving a receiver registered. The returned intent can be null.
            Intent intent = context.getApplicationContext().registerReceiver(null, intentFilter);

            // These defaults, full (1.0) and not plugged in, apply when no intent comes back.
            float percentage = 1;
            boolean isPluggedIn = false;
            if (intent != null) {
	            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	            int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	            
	            // level/scale gives a fraction; 45 of 100 is 0.45. Missing extras (-1) or a zero
	            // scale keep the default of 1.
	            if (level >= 0 && scale > 0) {
	            	percentage = level / (float)scale;
	            }
	
	            // EXTRA_PLUGGED is 0 on battery and a nonzero source value otherwise. A missing
	            // extra reads as -1 and therefore also counts as plugged in.
	            isPluggedIn = status != 0;
            }
        	
            // The keys are "percentage", a Float from 0 to 1, and "isPluggedIn", a Boolean;
            // callers must cast the values.
            Hashtable<String, Object> info = new Hashtable<String, Object>();
            info.put("percentage", percentage);
            info.put("isPluggedIn", isPluggedIn);
                    
            return info;
    }

    private static String getBluetoothSummary(Context context) {
    	int adapterAvailable = 0;
    	// Reports three independent checks in the form "Adapter:Yes, Bluetooth:No, LE:No": whether
    	// a default adapter exists, and whether the package manager lists the classic and
    	// low-energy features.
    	if (BluetoothAdapter.getDefaultAdapter() != null) {
    		adapterAvailable = 1;
    	}
    	boolean bluetoothAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    	boolean bluetoothLEAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        
        StringBuilder sb = new StringBuilder();
        
        sb.append("Adapter:");
        if (adapterAvailable == 1) {
        	sb.append("Yes");
        } else {
        	sb.append("No");
        }
        
        sb.append(", Bluetooth:");
        if (bluetoothAvailable) {
        	sb.append("Yes");
        } else {
        	sb.append("No");
        }
        
        sb.append(", LE:");
        if (bluetoothLEAvailable) {
        	sb.append("Yes");
        } else {
        	sb.append("No");
        }
        
        return sb.toString();
    }

    public static String getConnectionUrl(String fqdn, boolean sslEnabled) {
        String url;
        if (fqdn.startsWith("http")) {
            url = fqdn;
        } else if (sslEnabled) {
            url = "https://" + fqdn;
        } else {
            url = "http://" + fqdn;
        }
        
        return url;
    }
    
    public static StringBuffer getDeviceSummary(Context context, boolean automatic, int msgNumber) {    

		// Builds the plain-text diagnostic report that getLogPostData and getActivityXmlPostData
		// extend. It writes one "Label: value" line per item, each ended by CRLF, and formats with
		// the US locale so digits do not change with the device language.
		StringBuffer sb = new StringBuffer();
		
		Locale usLocale = Locale.US;
		
		sb.append(String.format(usLocale, "Case Number: %d\r\n", msgNumber));
		
		String cloudServiceEmail = getEmail(AppSettings.getCloudServiceEmail(context));
	
		sb.append(String.format(usLocale, "Email: %s\r\n", cloudServiceEmail));
		
		// The lookup line is added only when an email is configured, because getEmail turns null
		// or empty into "UnknownUser".
		if (!cloudServiceEmail.equals("UnknownUser")) {
			sb.append(String.format(usLocale, "https://admin.company.example/CompanyUserSearch.aspx?email=%s\r\n", cloudServiceEmail));
		}
	
        final String maps;        
        if (isMapsAvailable(context) == true) {
        	maps = "Yes";
        } else {
        	maps = "No";
        }
	
        sb.append(String.format(usLocale, "Sender: %s\r\n", automatic ? "Automatic" : "User"));
        sb.append(String.format(usLocale, "Name: %s\r\n", getEmployeeName(AppSettings.getEmployeeName(context))));
		sb.append(String.format(usLocale, "AppVersion: %s\r\n", appVersion(context)));
		sb.append(String.format(usLocale, "InstallID: %s\r\n", AppSettings.getInstallId(context)));
        
		sb.append(String.format(usLocale, "DeviceName: %s\r\n", Build.MODEL));
		sb.append(String.format(usLocale, "OS: %s\r\n", Build.VERSION.RELEASE));
		sb.append(String.format(usLocale, "API: %s\r\n", Build.VERSION.SDK_INT));
		sb.append(String.format(usLocale, "Resolution: %s\r\n", getResolution(context)));
		sb.append(String.format(usLocale, "Size/Density: %s\r\n", screenInfo(context)));
		sb.append(String.format(usLocale, "Platform: Android\r\n"));
		sb.append(String.format(usLocale, "Locale: %s\r\n", Locale.getDefault().getDisplayName()));
        Date now = new Date(System.currentTimeMillis());
        // The date is written in GMT, while the next line names the device's own zone.
        sb.append(String.format(usLocale, "Date: %s\r\n", formatUtcDateForXml(now)));
        sb.append(String.format(usLocale, "TimeZone: %s\r\n", TimeZone.getDefault().getDisplayName()));
        sb.append(String.format(usLocale, "Database: %s\r\n", getDatabasePath(context)));
        sb.append(String.format(usLocale, "Sqlite: %s\r\n", getSqliteVersion()));
		sb.append(String.format(usLocale, "Maps: %s\r\n", maps));
		sb.append(String.format(usLocale, "Location: %s\r\n", getLocationServicesSummary(context)));
		sb.append(String.format(usLocale, "Permissions: %s\r\n", getPermissionsSummary(context)));
		sb.append(String.format(usLocale, "Bluetooth: %s\r\n", getBluetoothSummary(context)));
		sb.append(String.format(usLocale, "Battery Optimization: %s\r\n", getBatteryOptimizationSummary(context)));
		
		sb.append("Settings:");
		// Dumps every entry of the CorePrefs shared preferences as key:value followed by ", ",
		// skipping one key. Entries come in the map's iteration order, and the last one keeps its
		// trailing separator.
		Map<String, ?> prefMap = context.getSharedPreferences(
	            "CorePrefs", Context.MODE_PRIVATE).getAll();
	    Set<String> keys = prefMap.keySet();
	    Iterator<String> it = keys.iterator();
	    
	    while(it.hasNext()){
	        String key = it.next();
	        if (!key.equals("jobClockNetPassword")) {
	        	sb.append(key).append(":").append(prefMap.get(key)).append(", ");
	        }
	    }
	    
	    sb.append("\r\n");
		
		return sb;
    }
    
    private static String getBatteryOptimizationSummary(Context context) {
    	
        // Reports "Not optimized" only when the system says this package is exempt from battery
        // optimizations; otherwise it reports "Optimizing".
        String optimizeType = "Not optimized";
        
		// checks for optimization directly so the reported result is accurate
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

		if (powerManager.isIgnoringBatteryOptimizations(context.getPackageName()) == false) {
			optimizeType = "Optimizing";
		}

		return optimizeType;
    }

	private static String getDatabasePath(Context context) {
		String path = "Unknown";
		try {
			// Reports where the em_sqlite_db file lives or would live. Any exception is logged,
			// and "Unknown" is returned.
			path = context.getDatabasePath("em_sqlite_db").getAbsolutePath();
		} catch (Exception e) {
			LogFile.e(e);
		}
		return path;
	}

    private static String getSqliteVersion() {
    	String version = "Unknown";
		try {
	    	// Opens a throwaway in-memory database only to ask SQLite for its version. Any
	    	// exception is logged, and "Unknown" is kept.
	    	SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
	    	
	        Cursor cursor = db.rawQuery("select sqlite_version() AS sqlite_version", null);  
	      
	        if (cursor.moveToFirst()) {  
	            version = cursor.getString(0);  
	        }
	        
	        cursor.close();
	        db.close();
		} catch (Exception e) {
			LogFile.e(e);
		}

		return version;
    }
    
    public static int getDeviceTimezoneOffset(){
        // Converts getUtcOffset to whole hours, truncated toward zero: -18,000,000 ms gives -5,
        // and a +5:30 zone at 19,800,000 ms gives 5.
        return (int)getUtcOffset()/(1000*60*60);
    }
    
    // get drawable for given resource, but with a color override
    public static Drawable getDrawableOfColor(Context context, int drawableId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context,drawableId);
        // mutate gives this drawable its own state, so the color filter does not tint other
        // drawables loaded from the same resource. SRC_ATOP paints the color only where the
        // drawable already has pixels, keeping its shape.
        drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }
    
    private static String getEmail(String email) {
    	if (email == null || email.length() == 0) {
    		return "UnknownUser";
    	}
    	
    	return email;
    }

	public static String getEmployeeData(DataContext db, String employeeGuid) {
		// Opens and closes db around the single lookup, then formats the employee with
		// employeeToString.
		db.open();
		Employee employee = Employee.fetchWithGuid(db, employeeGuid);
		db.close();
		
		return Misc.employeeToString(employee);
	}
    
    private static String getEmployeeName(String employeeName) {
    	if (employeeName == null || employeeName.length() == 0) {
    		return "Unknown";
    	}
    	
    	return employeeName;
    }

    public static String getEmployeeViewsetJoin(DataContext db, Context context, String tableColumn) {

        String employeeGuid = AppSettings.getEmployeeGuid(context);
        
        // Returns an INNER JOIN fragment, starting with a space, that limits the caller's query,
        // or an empty string when no limit applies. tableColumn is placed verbatim in the ON
        // clause. Viewset 4 keeps members of groups included for this employee. Each UNION adds
        // the employee as a member of a pseudo group 'X', and 'X' as an included group of the
        // employee, so the employee's own rows pass even with no group rows.
        if (Employee.determineViewset(db, employeeGuid) == 4)
        {
            //language=SQL
            return  " INNER JOIN (SELECT DISTINCT MemberGuid FROM" +
                    "   (  SELECT GroupGuid, MemberGuid FROM tb_GroupMember" +
                    "    UNION       SELECT 'X' AS GroupGuid, '" + employeeGuid + "' AS MemberGuid  ) gm" +
                    "   INNER JOIN" +
                    "    (" +
                    "    SELECT EntityGuid, IncludedGuid FROM tb_IncludedGroup" +
                    "       UNION" +
                    "         SELECT '" + employeeGuid + "' AS EntityGuid, 'X' AS IncludedGuid" +
                    "    ) ig  ON (gm.GroupGuid = ig.IncludedGuid AND ig.EntityGuid = '" + employeeGuid + "')" +
                    " ) m ON " + tableColumn + " = m.MemberGuid ";
        } else if (employeeGuid != null && IncludedEntity.entityHasIncluded(db, employeeGuid)) {
            // Otherwise, when the employee has included entities, only those included guids are
            // joined. A null guid skips this check and falls through to the empty string.
            return " INNER JOIN tb_IncludedEntity ie ON (ie.EntityGuid = " + FormatSql.stringToSql(employeeGuid) +
                    " AND ie.IncludedGuid = " + tableColumn + ")";
        }
        
        return "";
    }
    
    /**
     * 
     * @param context
     * @return absolute path to external folder, or null if external storage not available
     */
    public static String getExternalTempFolder(Context context) {
    	
    	// Only mounted external storage counts. The first entry of getExternalFilesDirs, the app's
    	// directory on primary storage, is created if missing. Each failure path logs its own tag
    	// and returns null, so callers must check for null before building file paths.
    	String externalFolderName = null;
    	boolean mExternalStorageAvailable = false;
    	
	    String state = Environment.getExternalStorageState();
	
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media 
	        mExternalStorageAvailable = true;
	    }
	
    	if (mExternalStorageAvailable) {
    		
    		// get this path name
    		File[] externalFiles = context.getExternalFilesDirs(null);
    		
    		File externalFile = null;
    		if (externalFiles != null && externalFiles.length > 0) {
    			externalFile = externalFiles[0]; // just take the first one
    			if (!externalFile.exists() && !externalFile.mkdirs()) {
    				LogFile.e("MISC:EXMD:Fail:" + externalFile);
    				return null;
    			}
    		} else {
    			LogFile.e("MISC:EXFD:Fail");
    			return null;
    		}
    		
    		externalFolderName = externalFile.getAbsolutePath();
    		
    	} else {
    		LogFile.e("MISC:EXTF:NotMounted");
    		return null;
    	}
    	
    	return externalFolderName;
    }
    
    private static String getLocationServicesSummary(Context context) {
    	
    	StringBuilder sb = new StringBuilder();

    	// Lists every provider the LocationManager knows as name:On or name:Off, with a comma
    	// before every entry except the first.
    	LocationManager  locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	
    	for (String provider : locationManager.getAllProviders()) {
    		if (sb.length() > 0) {
    			sb.append(", ");
    		}
    		sb.append(provider);
    		if (locationManager.isProviderEnabled(provider)) {
    			sb.append(":On");
    		} else {
    			sb.append(":Off");
    		}
    	}
    	
		return sb.toString();
	}
    
    public static StringBuffer getLogPostData(Context context, char reportType, boolean automatic, int msgNumber) {    

        StringBuffer sb = getDeviceSummary(context, automatic, msgNumber);
        sb.append("Log:\r\n");
        
        if (reportType == 'S') {
	        try {
	        	Process process = Runtime.getRuntime().exec("logcat -v time -d *:I");
	        	try (BufferedReader bufferedReader = new BufferedReader(
	                    new InputStreamReader(process.getInputStream()))) {
	            String line;
	            StringBuilder log = new StringBuilder();
	            while ((line = bufferedReader.readLine()) != null) {
	                log.append(line).append("\r\n");
	            }
	            sb.append(log);
	        	} finally {
	        		// destroy runs whether or not reading succeeds, so the logcat process does not
	        		// outlive the call.
	        		process.destroy();
	        	}
	        } catch (IOException e) {
	            // Text read before a failure is not kept, because the log is appended only after
	            // the loop finishes.
	            LogFile.e(e);
	        }
        } else {
            sb.append(LogFile.getContents());
        }
        
        return sb;
    }

    public static String getNiceDate(long esDate, Context context){
        // Converts the millisecond timestamp to a Date, renders it with
        // DNDataService.formatRoundTripDate, and passes that text to the bridge's friendlyDate.
        // getNiceTime and getNiceTimeUtc follow the same path with preciseTimeWithDate.
        return DNBridgeHolder.getBridge().friendlyDate(DNDataService.formatRoundTripDate(new Date(esDate)));
    }

    public static String getNiceTime(long esDate, Context context){        
        return DNBridgeHolder.getBridge().preciseTimeWithDate(DNDataService.formatRoundTripDate(new Date(esDate)));

    }

    public static String getNiceTimeUtc(long esDate, Context context){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(esDate);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

        return DNBridgeHolder.getBridge().preciseTimeWithDate(DNDataService.formatRoundTripDate(calendar.getTime()));
    }

    private static String getPermissionsSummary(Context context) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append("Camera:");
    	// A result of 0 is PackageManager.PERMISSION_GRANTED, so any other result reads as Denied.
    	// Push notifications and exact alarms are read from their own managers rather than from a
    	// permission check.
    	if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == 0) {
    		sb.append("Granted");
    	} else {
    		sb.append("Denied");
    	}
    	
    	sb.append(", Record Audio:");
    	if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == 0) {
    		sb.append("Granted");
    	} else {
    		sb.append("Denied");
    	}
    	
    	sb.append(", Fine Location:");
    	if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
    		sb.append("Granted");
    	} else {
    		sb.append("Denied");
    	}
    	
    	sb.append(", Background Location:");
    	if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == 0) {
    		sb.append("Granted");
    	} else {
    		sb.append("Denied");
    	}

    	sb.append(", Push:");
    	if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
    		sb.append("Enabled");
    	} else {
    		sb.append("Disabled");
    	}
    	
    	sb.append(", BT Scan:");
    	if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == 0) {
    		sb.append("Granted");
    	} else {
    		sb.append("Denied");
    	}
    	
    	sb.append(", BT Connect:");
    	if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == 0) {
    		sb.append("Granted");
    	} else {
    		sb.append("Denied");
    	}
    	
    	sb.append(", Alarm:");
    	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	
    	if (alarmManager.canScheduleExactAlarms()) {
    		sb.append("Enabled");
    	} else {
    		sb.append("Disabled");
    	}
    	
    	return sb.toString();
    }

    @SuppressWarnings("deprecation")
    public static String getResolution(Context context) {
		// Reads the default display's size through the deprecated width and height calls, hence
		// the suppression; the result looks like "1080x1920".
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		return ""+display.getWidth()+"x"+display.getHeight();
    }
    
    public static String getTimeSince(Date date){
        return DNBridgeHolder.getBridge().durationSinceTime(DNDataService.formatRoundTripDate(date));
    }

    // calculates UTC offset from local computer timezone in milliseconds
    public static long getUtcOffset() {
        // Copies the local wall-clock fields into a GMT calendar and subtracts the real local
        // instant. This gives the zone's current offset in milliseconds, daylight saving included.
        // Example: at 10:00 local in a zone five hours behind UTC, the GMT calendar means 10:00
        // UTC while the local instant is 15:00 UTC, so the result is -18,000,000.
        Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar localCal = Calendar.getInstance();

        gmtCal.set(Calendar.MONTH, localCal.get(Calendar.MONTH));
        gmtCal.set(Calendar.DAY_OF_MONTH,
                localCal.get(Calendar.DAY_OF_MONTH));
        gmtCal.set(Calendar.YEAR, localCal.get(Calendar.YEAR));
        gmtCal.set(Calendar.HOUR, localCal.get(Calendar.HOUR));
        gmtCal.set(Calendar.MINUTE, localCal.get(Calendar.MINUTE));
        gmtCal.set(Calendar.SECOND, localCal.get(Calendar.SECOND));
        // HOUR is the 12-hour field, so AM_PM must also be copied for afternoon times to land in
        // the right half of the day.
        gmtCal.set(Calendar.AM_PM, localCal.get(Calendar.AM_PM));
        Date gmtTime = gmtCal.getTime();
        Date localTime = localCal.getTime();

        return gmtTime.getTime() - localTime.getTime();
    }
    
    public static boolean hasBluetoothAdapter() {

    	// Kindle devices are reported as having no adapter
    	boolean adapterAvailable = false;
    	// A model name containing "kindle" in any letter case reports no adapter, without asking
    	// BluetoothAdapter.
    	if (Build.MODEL.toLowerCase().contains("kindle")) {
    		return false;
    	} else if (BluetoothAdapter.getDefaultAdapter() != null) {
    		adapterAvailable = true;
    	}
    	
    	return adapterAvailable;
    }
    
    // does not discount short duration batteries
    public static boolean voltageIsLow(int centivaults) {
    	
    	// Scales the reading by 3.3/255 and compares it with 2.75. The cut-off falls between raw
    	// values 212 (about 2.74, low) and 213 (about 2.76, not low).
    	return (((double)centivaults / 255.0) * 3.3) < 2.75;
    }

    public static boolean hasFeatureCamera(Context context) {

        try {
            // Either a back or a front camera counts. Any exception from the package manager is
            // logged and treated as no camera.
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                    context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        } catch (Exception e) {
            LogFile.e(e);
        }
        return false;
    }
    
    public static boolean hasFeatureMicrophone(Context context) {
        try {
            // Exceptions are logged and read as no microphone.
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        } catch (Exception e) {
            LogFile.e(e);
        }
        return false;
    }
    
    public static boolean hasFfc(Context context) {
        // Unlike hasFeatureCamera, checks only the front camera and lets exceptions reach the
        // caller.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }
    
    
    public static String appVersion (Context context){
    	String vName = null;
		try {
			// Looks up a fixed package name rather than context.getPackageName(), and returns null
			// when that package is not installed.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.taldavel.mobile", PackageManager.GET_META_DATA);
			vName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
    	return vName;
	}

    /**
     *  Checks to see if the app has access to the network
     * @param context from where the app lives
     * @return true if the network is connected or not
     */
    public static boolean haveInternet(Context context) {

        NetworkInfo info = ((ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE)).
                getActiveNetworkInfo();

        // Only whether an active network exists and is connected decides the result; roaming
        // connections also return true.
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.isRoaming()) {
            return true;
        }
        return true;
    }
    
    /*
     * keyboard services controlled by Android
     */
    
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
        		Activity.INPUT_METHOD_SERVICE);

        // hide keyboard without marking edittext as not being focused
        View focused = activity.getCurrentFocus();
        // With nothing focused there is no window token to pass, so the keyboard is left as it is.
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    public static void showSoftKeyboard(Context context, View view) {
        // The keyboard is requested only if the view actually took focus, and SHOW_IMPLICIT lets
        // the system decline.
        if (view.requestFocus()) {
        	InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    
    //
    // MISC
    //
    
    public static Boolean isDayOfWeek(String maybeDay) {
    	// Compares against full US English weekday names, case-sensitively: "Monday" matches, but
    	// "monday" and "Mon" do not, and null gives false. getWeekdays has an empty first entry,
    	// and the isEmpty check skips it so that empty input never matches.
    	String[] days = new DateFormatSymbols(Locale.US).getWeekdays();
    	for (String day : days) {
    	    if (!day.isEmpty() && day.equals(maybeDay)) {
    	        return true;
    	    }
    	}
    	return false;
    }

    public static Boolean isInteger(String number) {
    	try {
    	    // Follows Integer.parseInt. Null, blanks, decimals and values outside the int range,
    	    // such as "3000000000", give false. A signed value such as "-7" gives true.
    	    Integer.parseInt(number);
    	} catch (NumberFormatException nfe) {
    		return false;
    	}
    	
    	return true;
    }
    
    public static boolean isMapsAvailable(Context context) {
        
        boolean available = false;
        
        try {
            // The package name comes from a string resource, and finding its PackageInfo means the
            // package is installed. Not-found is the expected negative case and is not logged; any
            // other exception is logged. Both return false.
            context.getPackageManager().getPackageInfo(context.getString(R.string.google_maps), 0);
            available = true;
        } catch (PackageManager.NameNotFoundException e) {
            
        } catch (Exception e) {
            LogFile.e("MISC:isMapsAvailable " + e.toString());
        }

        return available;
    }
    
    public static Boolean isUrl(String url) {
    	try {
			// Requires a parseable URI with a host. A bare host and path with no scheme parses
			// with a null host and gives false. Only URISyntaxException is caught.
			return new URI(url).getHost() != null;
		} catch (URISyntaxException e) {
		}
    	
    	return false;
    }
    
    public static String emptyIfNull(String stringOrNull) {
    	// Besides mapping null to "", trims surrounding whitespace, so "  x " becomes "x".
    	if (stringOrNull == null) return "";
    	
    	return stringOrNull.trim();
    }

    public static String nullIfEmpty(String stringOrNull) {
        if (stringOrNull == null) {
            return null;
        }

        // Trimming first means whitespace-only input is also treated as empty and returns null.
        stringOrNull = stringOrNull.trim();

        if (stringOrNull.length() == 0) {
            return null;
        }

        return stringOrNull;
    }

    public static Date parseDateOnlyString(String datetime) {
		// The ParsePosition overload returns null instead of throwing on bad input, so callers
		// must check for null. Parsing stops at the end of the pattern and ignores trailing text,
		// so a full date-time string yields its date at midnight in the default time zone.
		ParsePosition pp = new ParsePosition(0);
    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date date = dateFormat.parse(datetime, pp);
    	if (date == null) {
    		LogFile.e("MISC:ParseDateOnlyString:Fail:" + datetime);
    	}
        
        return date;
    }
    
    public static Date parseDateTimeString(String datetime) {
		ParsePosition pp = new ParsePosition(0);
    	// Reads the layout that formatDateForXml writes, in the default time zone. Fractions or a
    	// zone suffix after the seconds are ignored.
    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		Date date = dateFormat.parse(datetime, pp);
    	if (date == null) {
    		LogFile.e("MISC:ParseDateTimeString:Fail:" + datetime);
    	}
        
        return date;
    }
    
    public static LocalDateTime parseLocalDateTimeString(String dateTime) {
    	
		// LocalDateTime.parse throws DateTimeParseException on text that is not an ISO local
		// date-time, so bad input reaches the caller as an exception.
		LocalDateTime date = LocalDateTime.parse(dateTime); // uses default ISO 8601 format
    	if (date == null) {
    		LogFile.e("MISC:ParseLocalDateTimeString" +
    				":Fail:" + dateTime);
    	}
        
        return date;
    }
    
    public static long parseLongOrZero(String value) {
    	try {
    		// Null, blank, non-numeric and out-of-range input are all logged and return 0, so a
    		// real "0" cannot be told apart from a failure.
    		return Long.parseLong(value);
    	} catch (Exception e) {
    		LogFile.e(e);
    	}
    	
    	return 0;
    }
    
    public static Date parseUtcDateTimeString(String datetime) {
        
        // Nineteen characters is exactly yyyy-MM-ddTHH:mm:ss. Shorter input returns null without
        // logging.
        if (datetime == null || datetime.length() < 19) {
            return null;
        }
        // cut off any fractions of a second, and assume value is in GMT
        String utcDate = datetime.substring(0,19) + "GMT";
        
		ParsePosition pp = new ParsePosition(0);
    	// The zzz pattern reads the appended "GMT", so the fields are always taken as UTC. An
    	// offset in the input, such as +02:00 after the seconds, has no effect, because everything
    	// after the nineteenth character was cut.
    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss" + "zzz", Locale.US);
		Date date = dateFormat.parse(utcDate, pp);

    	if (date == null) {
    		LogFile.e("MISC:ParseUtcDateTimeString" +
    				":Fail:" + utcDate);
    	}
        
        return date;
    }

    /**
     * Reads the whole stream into a StringBuffer.
     */
    public static StringBuffer readFileContents(InputStream stream) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            // Decodes with the platform default charset, in chunks of up to 1024 characters, until
            // read returns -1. The stream is not closed here, so the caller keeps ownership. On an
            // IOException, the text read so far is returned.
            InputStreamReader reader = new InputStreamReader(stream);
            char[] buffer = new char[1024];

            while (true) {
                int count = reader.read(buffer);
                if (-1 == count)
                    break;

                // write result to StringBuffer
                stringBuffer.append(buffer, 0, count);
            }
            
        } catch (IOException e) {
            System.err.println("Failed to read file: " + e.toString());
        }

        return stringBuffer;
    }

    public static StringBuffer readFileContents(String path) {
        StringBuffer stringBuffer = new StringBuffer();
        InputStream stream = null;
        try {
            // Opens its own stream and always closes it. A missing file or a read failure is
            // printed to standard error and yields an empty or partial buffer rather than an
            // exception.
            stream = new BufferedInputStream(new FileInputStream(path));
            stringBuffer.append(readFileContents(stream));
        } catch (Exception e) {
            System.err.println("Failed to read file: " + e.toString());
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }

        return stringBuffer;
    }
    
    // replaces the first case-insensitive match of 'find'
    public static String replaceWord( String original, String find, String replacement )
    {
     for (int i = 0; i < original.length(); i++)
     {
      // Scans left to right and stops at the first match: ("Hello World", "world", "There") gives
      // "Hello There". An empty find matches at index 0, so the replacement is placed in front.
      if (original.regionMatches( true, i, find, 0, find.length() ))
      {
       String partBefore = original.substring( 0, i );
       String partAfter  = original.substring( i + find.length() );

       return partBefore + replacement + partAfter;
      }
     }

     return original;  // return original if 'find' is not in it.
    }

    private static String screenInfo(Context context) {
    	StringBuilder screenInfo = new StringBuilder(); 
    	
        // Decodes the two screenLayout bit fields separately, size first and then length, into
        // text such as "normal,long". Values outside the known constants read as "unknown".
        int screenSize = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenInfo.append("large");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenInfo.append("normal");
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenInfo.append("small");
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            	screenInfo.append("xlarge");
                break;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
            	screenInfo.append("undefined");
                break;
            default:
            	screenInfo.append("unknown");
                break;
        }
        
        screenInfo.append(",");
        
        int screenLong = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_LONG_MASK;

        switch(screenLong) {
            case Configuration.SCREENLAYOUT_LONG_YES:
                screenInfo.append("long");
                break;
            case Configuration.SCREENLAYOUT_LONG_NO:
                screenInfo.append("not long");
                break;
            case Configuration.SCREENLAYOUT_LONG_UNDEFINED:
            	screenInfo.append("undefined");
                break;
            default:
            	screenInfo.append("unknown");
                break;
        }
        
        return screenInfo.toString();
    }
    
    public static String serializeGuids(ArrayList<String> guids) {
        // Joins with commas and no spaces, the form deserializeGuids splits. A null or empty list
        // returns null, and a null element is written as the text null.
        if (guids == null || guids.size() == 0) return null;

        StringBuilder sb = new StringBuilder();
        for (String guid : guids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(guid);
        }

        return sb.toString();
    }
    
	public static void setActivityOrientation(Activity activity) {
    	// The size constants rise from small to xlarge, so >= LARGE covers large and xlarge
    	// screens, which follow the sensor. Small, normal and undefined sizes are locked to
    	// portrait.
    	int size = activity.getResources().getConfiguration().screenLayout & 
    	        Configuration.SCREENLAYOUT_SIZE_MASK;

    	if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
    	    // on a large screen device ...
    		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	} else {
    		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
	}
    
    public static void showErrorMessage(Activity activity, int errorNum) {
	
        showErrorMessage(activity, errorNum, 0);
    }

    public static void showErrorMessage(Activity activity, int errorNum, int pageNum) {
    
        // Error number 0 means no error, so no dialog is shown. pageNum is passed on as
        // generateErrorMessage's msgNumber.
        if (errorNum == 0) return;
        
        Misc.showMessage(activity, generateErrorMessage(errorNum, pageNum));
    }
    
    public static void showMessage(Activity activity, String message) {
        // Shows a dialog with a single OK button; its null listener just dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
    
	public static boolean stringsAreSameWithNulls(String stringOne, String stringTwo) {
		
		// Both values are trimmed, and blank counts as null. Two blanks, such as null and "  ",
		// are equal, and one blank against text is not. Otherwise case is ignored, so " Abc"
		// equals "abc". Breaking out of the labeled block is how the both-blank case reaches the
		// final true.
		leaf: {
			stringOne = nullIfEmpty(stringOne);
			stringTwo = nullIfEmpty(stringTwo);
			
			if (stringOne == null && stringTwo == null) {
				break leaf;
			} else if (stringOne == null) {
				return false;
			} else if (stringTwo == null) {
				return false;
			}
			
			if (!stringOne.equalsIgnoreCase(stringTwo)) {
				return false;
			}
		}
		
		return true;
    }

    public static Integer versionCompare(String v1, String v2) {
        // Returns -1, 0 or 1. Dot-separated parts are skipped while their text is equal, and the
        // first differing pair is compared as integers, so "1.2.10" against "1.2.9" gives 1. Parts
        // that differ only in leading zeros, as in "1.02" and "1.2", compare as equal and give 0.
        // A non-numeric differing part throws NumberFormatException.
        String[] vals1 = v1.split("\\.");
        String[] vals2 = v2.split("\\.");
        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
          i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            // the strings are equal or one string is a substring of the other
            // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
            return Integer.signum(vals1.length - vals2.length);
        }
    }
    
    /**
     * Writes data from any URI to the given file.
     * @param context Context used to access URI data.
     * @param uri URI where data will be read.
     * @param file File that receives the contents from the URI.
     */
    public static void writeDataAtUriToFile(Context context, Uri uri, File file) {
    	
    	// try-with-resources closes both streams. Data is copied through a 64 KiB buffer until
    	// read returns 0 or -1. Any Throwable is logged with the Uri and swallowed, so the target
    	// file may be left partial or empty with no signal to the caller.
    	try (InputStream input = context.getContentResolver().openInputStream(uri);
	        OutputStream output = new FileOutputStream(file)) {
        	
	        byte[] buffer = new byte[64 * 1024];
	        int bytesRead;
	        while ((bytesRead = input.read(buffer)) > 0) {
	            output.write(buffer, 0, bytesRead);
	        }
	        
    	} catch (Throwable t) {
    		LogFile.e("MISC:WriteUrlToFileFail:" + uri);
    	}
	}

    public static String generateErrorMessage(int errorNum, int msgNumber) {

        // Maps a numeric error to user text. Codes in the 100s are app and connection problems,
        // and the 200s come from the server. Four further codes share one communication message,
        // and every other number gets the generic support text.
        String errorMsg = null;
        switch (errorNum) {
        
        	// app and connection level errors
        	case 100:
        		errorMsg = "Unable to connect to Internet. Verify connection and try again";
        		break;
        		
    		case 102:
    			errorMsg = "There is insufficient coverage to make a connection. Please try again later";
    			break;
        		
        	case 103:
        		errorMsg = "Response from the Cloud Service could not be parsed. Please contact support at " +
        				Constants.SUPPORT_TEL;
        		break;

        	case 105:
        		errorMsg = "There was a problem preparing your records to be sent. Please contact support at " +
        				Constants.SUPPORT_TEL;
        		break;
        		
        	case 106:
        		errorMsg = "Update data from your office could not be processed. Please contact support at " +
        				Constants.SUPPORT_TEL;
         		break;

        	case 108:
        		errorMsg = "The server is busy. Try again later";
        		break;
        		
        	case 109:
        		errorMsg = "Company Setup Code not found. Please contact your office for assistance.";
        		break;
        		
        	case 110:
        		errorMsg = "This Company Setup Code is expired. Please contact your office for assistance.";
        		break;
        		
        	case 111:
        		errorMsg = "Currently sending data. Please try again in a few moments";
        		break;
        		
        	case 112:
        		errorMsg = "Sorry, we ran into a problem. Please contact support at " +
        				Constants.SUPPORT_TEL;
        		break;

        	case 113:
        		errorMsg = "Response from the Cloud Service was not recognized. Please contact support at " +
        				Constants.SUPPORT_TEL;
        		break;
        		
        	// server level errors
        	case 200:
        		errorMsg = "Cloud Service email or password is incorrect. Verify settings and try again";
        		break;
        		
        	case 201: case 202: case 203: case 204:
        	case 208: case 209: case 210: case 211: case 212: case 213: case 214: case 215: case 217: case 218:
        		errorMsg = "Your records couldn't be validated by the Cloud Service. Please contact support at " +
        				Constants.SUPPORT_TEL;
        		break;
    		
        	case 205:
        		errorMsg = "Your office must upgrade their TimeSummit software to work with TaldaVel Mobile";
        		break;
        		
        	case 216:
        		errorMsg = "Your office must first setup the Cloud Service within TimeSummit before you can sync TaldaVel Mobile";
        		break;

        	case 220:
        		errorMsg = "Company account disabled. Please contact your office for assistance";
        		break;
        		
        	case 221:
        		errorMsg = "User account disabled. Please contact your office for assistance";
        		break;
        		
        	case 219:
        		errorMsg = "Your IP address is not permitted to access the selected Cloud Service server";       		
        		break;

        	case 400: case 404: case 413: case 500:
        		errorMsg = "There was a problem communicating with the server. Please contact support at " +
        				Constants.SUPPORT_TEL;
        		break;        		
        		
        	default:
        		errorMsg = "An error has occurred. Please contact support at " +
        				Constants.SUPPORT_TEL;
        }

        // The heading gets a letter after the number when msgNumber is 1 ("s") or 2 ("r"):
        // generateErrorMessage(108, 2) gives "Error 108r: The server is busy. Try again later".
        StringBuilder msgText = new StringBuilder("Error " + errorNum);
        if (msgNumber == 1) {
        	msgText.append("s");
        } else if (msgNumber == 2) {
        	msgText.append("r");
        }
        
        msgText.append(": " + errorMsg);

        // Formatting with "%s" returns the text unchanged.
        return String.format(Locale.US, "%s", msgText.toString());
    }

}
