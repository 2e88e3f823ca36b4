/*
 * Runs a storyboard, which is a sequence of pages kept as an XmlElement tree under the "pages" key
 * of a Bundle that travels from screen to screen. addPage and addPageElement build that tree and
 * give each page a numbered "order" attribute. showNextPageOrClose moves forward from the current
 * page's order. For each candidate page it runs the page's "pre" actions and checks its visibility
 * rule, which can read context keys, UDF values, the clock, a geofence check or network time, and
 * it stops at the first visible page. Save actions attached to page fields run around each step
 * and write DataTypeItem and DataTypeValue rows. When no visible page remains, the host activity
 * finishes and returns the Bundle; otherwise the next page's fragment is started with request code
 * 19.
 */
package com.taldavel.mobile.mobileforms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataType;
import com.taldavel.mobile.datamodel.DataTypeField;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.DataTypeValue;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.datamodel.SavedState;
import com.taldavel.mobile.datamodel.Udf;
import com.taldavel.mobile.dotnet.CostCodeInfo;
import com.taldavel.mobile.dotnet.DNDataService;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Base64;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Every member is static and all storyboard state lives in the Bundle passed in, so callers must
 * pass the same Bundle along from page to page for page order, context values and flags to carry
 * over.
 */
public class StoryboardContext {
    /**
     * Bundle key for the geofence diagnostic message. convertFromInGeofence writes it;
     * showNextPageOrClose logs it and then removes it.
     */
    private static final String EK_INGEOFENCE_MSG = "inGeofenceMsg";
    /**
     * Bundle flag that tells convertFromInGeofence to record messages. showNextPageOrClose sets it
     * just before looking up the next page and removes it afterwards, so messages are only
     * collected during that lookup.
     */
    private static final String EK_INGEOFENCE_SHOULDSAVEMSG = "inGeofenceShouldSavMsg";
    /**
     * Bundle key for messages about the previous clock-in event. It can hold two messages joined
     * by "|", which showNextPageOrClose splits apart and logs line by line.
     */
    private static final String EK_LOCATIONGEOFENCE_MSG = "locationGeofenceMsg";

    /**
     * Builds a page whose visibility is an equals expression between the context value
     * {booleanUdfGuid} and the literal "false", in the shape sketched below. The page is then
     * added through addPageElement, so the usual order numbering and duplicate-guid handling
     * apply.
     */
    public static void addPage(Bundle context, String pageGuid, String booleanUdfGuid) {
        // <page guid=''>
        //   <visible>
        //     <expression type="equals">
        //       <value>{UdfGuid}</value>
        //       <value>false</value>
        //     </expression>
        //   </visible>
        // </page>
        XmlElement udfGuidValueElement = new XmlElement("value");
        // The braces make convertValue treat this value as a context expression rather than a
        // literal.
        udfGuidValueElement.setValue(String.format("{%s}", booleanUdfGuid));

        XmlElement falseValueElement = new XmlElement("value");
        falseValueElement.setValue("false");

        XmlElement expressionElement = new XmlElement("expression");
        expressionElement.setAttribute("type", "equals");
        expressionElement.addChild(udfGuidValueElement);
        expressionElement.addChild(falseValueElement);

        XmlElement visibleElement = new XmlElement("visible");
        visibleElement.addChild(expressionElement);

        XmlElement pageElement = new XmlElement("page");
        pageElement.setAttribute("guid", pageGuid);
        pageElement.addChild(visibleElement);

        // If a page with this guid already exists, addPageElement only merges "fields" children,
        // so this visibility rule is not applied to the existing page.
        addPageElement(context, pageElement);
    }

    /**
     * Adds a bare page with no visibility rule, which isPageVisible treats as always visible.
     */
    public static void addPage(Bundle context, String pageGuid) {
        XmlElement pageElement = new XmlElement("page");
        pageElement.setAttribute("guid", pageGuid);
        addPageElement(context, pageElement);
    }

    /**
     * Adds a page to the "pages" root, creating the root on first use. A page whose guid matches
     * an existing page is not added again; instead, its "fields" children are appended to the
     * existing page's fields element, which is created if missing. A new page gets an order one
     * higher than the current highest, so pages ordered 1 and 3 give the new page order 4.
     */
    public static void addPageElement(Bundle context, XmlElement pageElement) {
        // look for any pages root element
        XmlElement pagesRoot = context.getParcelable("pages");
        // The root is missing until the first page is added to this Bundle.
        if (pagesRoot == null) {
            // no root element, so add one
            pagesRoot = new XmlElement("pages");
            // Storing the new root under "pages" lets every later lookup of that key find it,
            // including those in findNextVisiblePageElement and removePage.
            context.putParcelable("pages", pagesRoot);
        }

        // Duplicates are detected by the page's guid attribute alone; the incoming page's other
        // attributes and children, apart from fields, are ignored.
        if (pagesRoot.getChild("page", "guid",
                pageElement.getAttribute("guid")) != null) {
            // page already exists, so merge in its fields
            XmlElement pageFieldsElement = pageElement.getChild("fields");
            // A duplicate page with no fields changes nothing.
            if (pageFieldsElement != null) {
                XmlElement matchedPageElement = pagesRoot.getChild("page", "guid",
                        pageElement.getAttribute("guid"));
                if (matchedPageElement.getChild("fields") == null) {
                    matchedPageElement.addChild(new XmlElement("fields"));
                }

                XmlElement fieldsElement = matchedPageElement.getChild("fields");
                for (XmlElement field : pageFieldsElement.getChildren()) {
                    fieldsElement.addChild(field);
                }
            }
        } else {
            // add the new page, it is not a duplicate
            int highestOrder = findHighestPageOrder(pagesRoot);
            // With an empty root findHighestPageOrder returns 0, so the first page gets order 1,
            // which is where findNextVisiblePageElement starts searching.
            pageElement.setAttribute("order", String.valueOf(highestOrder + 1));
            pagesRoot.addChild(pageElement);
        }
    }

    /**
     * Returns the sticky-locations setting only for a clock-in by the same employee as the one
     * stored in settings; every other case returns 0. showNextPageOrClose treats 0 as a reason to
     * clear the MRU values and 1 as a reason to check the jobsite and activity against them.
     */
    public static int applyStickyLocations(Context context, Bundle storyboardContext) {
        // Clock-out is detected by isClockingIn, which checks activityGuid against the clock-out
        // guid.
        if (!isClockingIn(storyboardContext)) {
            // attempting to clock out, bail out
            return 0;
        }

        // don't apply sticky location setting if the employee has changed
        String employeeGuid = storyboardContext.getString("employeeGuid");
        if (employeeGuid == null) {
            LogFile.e("SBCX:StickCheckNoEmpGuid");
            return 0;
        }

        // A context employee that differs from the settings employee means the saved MRU
        // selections belong to someone else, so sticky behaviour is turned off.
        if (!employeeGuid.equalsIgnoreCase(AppSettings.getEmployeeGuid(context))) {
            // this employee has changed
            return 0;
        }
        return AppSettings.getStickyLocationsEnabled(context);
    }

    /**
     * Handles "context:KEY" by returning the Bundle string stored under KEY, or null if there is
     * none. For example, "context:jobsiteGuid" reads the key "jobsiteGuid". convertValue routes
     * every value that starts with "context" here, and eight characters are always cut off, so the
     * colon must be present.
     */
    private static String convertFromContext(String key, Bundle storyboardContext) {
        String contextKey = key.substring("context:".length());
        if (contextKey != null) {
            return storyboardContext.getString(contextKey);
        }
        LogFile.e("SBCX:ContextKeyNotFound:" + contextKey);
        return null;
    }

    /**
     * Evaluates {inGeofence}. It returns "true" only when the device's last accurate location is
     * strictly inside the jobsite's fence radius, and "false" in every other case. The jobsite
     * comes from "jobsiteGuid" in the context or, for a clock-out with none chosen, from the most
     * recent clock-in event within the configured time span. When the should-save flag is set, a
     * message describing the outcome is written into the Bundle for showNextPageOrClose to log.
     */
    private static String convertFromInGeofence(Context context, Bundle storyboardContext) {
        // check for a jobsite guid on the clock context
        String jobsiteGuid = storyboardContext.getString("jobsiteGuid");
        String employeeGuid = null;
        boolean trackingMessage = false;
        // The DataContext is opened and closed around each database read instead of being held
        // open across the location lookup.
        DataContext dataContext = new DataContext(context);

        // Message recording is controlled only by the flag that showNextPageOrClose sets, so calls
        // made at other times, such as from getVisiblePageGuids, leave no messages behind.
        if (storyboardContext.getBoolean(EK_INGEOFENCE_SHOULDSAVEMSG, false)) {
            trackingMessage = true;
        }

        // determine the fence action
        String fenceAction = "Clock In";
        // Any activity other than the clock-out guid, including no activity at all, counts as
        // clocking in.
        boolean isClockingIn = isClockingIn(storyboardContext);
        if (!isClockingIn) {
            fenceAction = "Clock Out";
        }

        // Only a clock-out falls back to the previous event. A clock-in with no jobsite goes
        // straight to the "no location selected" case and returns "false".
        if (!isClockingIn && jobsiteGuid == null) {
            // if the user did not select a location on a clock-out, check the previous event
            String verifyingMessage = String.format(
                    "SBCX:Geofence %s: no location selected by the user, verifying previous event", fenceAction);
            employeeGuid = AppSettings.getEmployeeGuid(context);

            // get the previous clock-in event
            dataContext.open();
            // The search is limited to the employee from settings, not the employee in the
            // context, and to the maximum time span from settings.
            KnownEvent previousEvent = KnownEvent.getMostRecentClockInEventInTimeSpan(
                    dataContext, employeeGuid, AppSettings.getMaxTimeSpan(context));
            dataContext.close();

            if (previousEvent != null && previousEvent.getJobsiteGuid() != null) {
                // use the previous event's jobsite for the geofence check
                jobsiteGuid = previousEvent.getJobsiteGuid();
                if (trackingMessage) {
                    // The verifying text and the outcome are joined with "|" so that
                    // showNextPageOrClose logs them as two separate lines.
                    String inGeofenceMessage = String.format("%s|SBCX:Geofence %s: previous event located, local date time: %s",
                            verifyingMessage, fenceAction,
                            new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                                    .format(previousEvent.getTouchDate()));
                    storyboardContext.putString(EK_LOCATIONGEOFENCE_MSG, inGeofenceMessage);
                }
            } else {
                if (trackingMessage) {
                    String inGeofenceMessage = String.format("%s|SBCX:Geofence %s: previous event not found",
                            verifyingMessage, fenceAction);
                    storyboardContext.putString(EK_LOCATIONGEOFENCE_MSG, inGeofenceMessage);
                }
            }
        }

        // check the geofence
        Jobsite jobsite = null;
        // Without a guid there is no database read, and jobsite stays null.
        if (jobsiteGuid != null) {
            dataContext.open();
            jobsite = (Jobsite) dataContext.fetchEntityWithGuid("Jobsite", jobsiteGuid);
            dataContext.close();
        }

        // Any missing piece (jobsite, address or coordinates) means the fence cannot be checked.
        // The branches below only choose which message to record, and all of them return "false".
        if (jobsite == null ||
                jobsite.getAddress() == null ||
                jobsite.getAddress().getLocation() == null) {

            String inGeofenceMessage;

            if (jobsiteGuid == null) {
                if (trackingMessage) {
                    inGeofenceMessage = String.format("SBCX:Geofence %s: no location selected",
                            fenceAction);
                    storyboardContext.putString(EK_INGEOFENCE_MSG, inGeofenceMessage);
                }
            } else if (jobsite == null) {
                if (trackingMessage) {
                    inGeofenceMessage = String.format("SBCX:Geofence %s: no location found for id %s",
                            fenceAction, jobsiteGuid);
                    storyboardContext.putString(EK_INGEOFENCE_MSG, inGeofenceMessage);
                }
            } else if (jobsite.getAddress() == null) {
                if (trackingMessage) {
                    inGeofenceMessage = String.format("SBCX:Geofence %s: location has no address.",
                            fenceAction);
                    storyboardContext.putString(EK_INGEOFENCE_MSG, inGeofenceMessage);
                }
            } else if (jobsite.getAddress().getLocation() == null) {
                if (trackingMessage) {
                    inGeofenceMessage = String.format("SBCX:Geofence %s: location address has no position.",
                            fenceAction);
                    storyboardContext.putString(EK_INGEOFENCE_MSG, inGeofenceMessage);
                }
            }

            return "false";
        }

        // a fence without a radius cannot be checked
        if (jobsite.getAddress().getRadius() == null) {
            if (trackingMessage) {
                String inGeofenceMessage = String.format("SBCX:Geofence %s: location has no fence radius",
                        fenceAction);
                storyboardContext.putString(EK_INGEOFENCE_MSG, inGeofenceMessage);
            }
            return "false";
        }

        // get the user location
        Location currentLocation = LocationHelper.getLastKnownAccurateLocation(context);

        if (currentLocation == null) {
            if (trackingMessage) {
                String inGeofenceMessage = String.format("SBCX:Geofence %s: no accurate position",
                        fenceAction);
                storyboardContext.putString(EK_INGEOFENCE_MSG, inGeofenceMessage);
            }
            return "false";
        }

        double userLatitude = currentLocation.getLatitude();
        double userLongitude = currentLocation.getLongitude();

        double jobsiteLatitude = jobsite.getAddress().getLocation().getLatitude();
        double jobsiteLongitude = jobsite.getAddress().getLocation().getLongitude();

        // calculate distance in km
        float[] results = new float[1];
        // distanceBetween writes the distance in metres into results[0].
        Location.distanceBetween(userLatitude, userLongitude,
                jobsiteLatitude, jobsiteLongitude, results);
        // The radius is compared in kilometres, as the log text shows, so metres are divided by
        // 1000. For example, 850 m becomes 0.85 km, which is inside a 1.0 km radius.
        float distanceInKilometers = (float) (results[0] / 1000.0);

        // The comparison is strict, so a user exactly on the boundary counts as outside.
        if (distanceInKilometers < jobsite.getAddress().getRadius()) {
            // in the geofence
            if (trackingMessage) {
                String inGeofenceMessage = String.format("SBCX:GeoFence %s: %s %s at %f, %f, jobsite %f, %f, radius: %.3f km, distance %.3f km, (inside)",
                        fenceAction,
                        jobsite.getName(),
                        jobsite.getGuid(),
                        userLatitude,
                        userLongitude,
                        jobsiteLatitude,
                        jobsiteLongitude,
                        jobsite.getAddress().getRadius(),
                        distanceInKilometers);
                storyboardContext.putString(EK_INGEOFENCE_MSG, inGeofenceMessage);
            }
            return "true";
        }

        // outside the geofence
        if (trackingMessage) {
            String inGeofenceMessage = String.format("SBCX:GeoFence %s: %s %s at %f, %f, jobsite %f, %f, radius: %.3f km, distance %.3f km, (outside)",
                    fenceAction,
                    jobsite.getName(),
                    jobsite.getGuid(),
                    userLatitude,
                    userLongitude,
                    jobsiteLatitude,
                    jobsiteLongitude,
                    jobsite.getAddress().getRadius(),
                    distanceInKilometers);
            storyboardContext.putString(EK_INGEOFENCE_MSG, inGeofenceMessage);
        }
        return "false";
    }

    /**
     * Returns the current local time as zero-padded 24-hour "HH:mm", for example "07:05". The
     * padding lets the string comparisons in greaterOrEqual and lessThan order times within a day
     * correctly, so "07:05" is less than "13:00".
     */
    private static String convertFromTime() {
        SimpleDateFormat simpleFormat = new SimpleDateFormat("HH:mm", Locale.US);
        return simpleFormat.format(new Date().getTime());
    }

    /**
     * Handles "udf:KEY,UDFGUID,EXPECTED". It reads an entity guid from the context under KEY,
     * loads that entity's UDFs, finds the one whose guid matches UDFGUID ignoring case, and
     * returns "true" or "false" depending on whether its value equals EXPECTED ignoring case. For
     * example, "udf:jobsiteGuid,G1,Yes" with jobsite UDF G1 set to "yes" gives "true". A wrong
     * term count, a missing context key or no matching value gives null.
     */
    private static String convertFromUdf(String key, Bundle storyboardContext, Context context) {
        String udfValue = key.substring("udf:".length());
        // The split is on plain commas with no escaping, so EXPECTED cannot contain a comma; any
        // term count other than three is rejected.
        String[] udfTerms = udfValue.split(",");
        if (udfTerms.length == 3) {
            String otherKey = udfTerms[0];
            String udfGuidToMatch = udfTerms[1];
            String udfValueToMatch = udfTerms[2];

            String otherKeyValue = storyboardContext.getString(otherKey);
            if (otherKeyValue != null) {
                String actualUdfValue = null;
                DataContext dataContext = new DataContext(context);
                dataContext.open();
                ArrayList<Udf> udfs = Udf.get(dataContext, otherKeyValue);
                dataContext.close();
                if (udfs != null) {
                    for (Udf udf : udfs) {
                        // The first matching guid wins, and the search stops there.
                        if (udf.getGuid().equalsIgnoreCase(udfGuidToMatch)) {
                            actualUdfValue = udf.getValue();
                            break;
                        }
                    }
                }

                if (actualUdfValue != null) {
                    if (udfValueToMatch.equalsIgnoreCase(actualUdfValue)) {
                        udfValue = "true";
                    } else {
                        udfValue = "false";
                    }
                } else {
                    // A log entry is written only when a UDF list was loaded; a null list returns
                    // null without logging.
                    if (udfs != null) {
                        LogFile.e("SBCX:UDFValueNotFoundForGuid:" + udfGuidToMatch);
                    }
                    udfValue = null;
                }
            } else {
                LogFile.e("SBCX:UDFContextKeyNotFound:" + otherKey);
                udfValue = null;
            }
        } else {
            LogFile.e("SBCX:UDFValueInvalid:" + udfValue);
            udfValue = null;
        }
        return udfValue;
    }


    /**
     * Evaluates {validDefaultCostCode}. It checks whether the cost code in "activityGuid" is among
     * those DNDataService returns for the jobsite in "curtainJobsiteGuid". A missing jobsite
     * counts as valid ("true"), while a jobsite with no activity counts as invalid ("false").
     */
    private static String convertFromValidDefaultCostCode(Context context, Bundle storyboardContext) {

        String jobsiteGuid = storyboardContext.getString("curtainJobsiteGuid");
        if (jobsiteGuid == null) {
            LogFile.i("SBCX:convertFromValidDefaultCostCode:curtainJobsiteGuid:NotFound");
            return "true";
        }

        String costCodeGuid = storyboardContext.getString("activityGuid");
        if (costCodeGuid == null) {
            LogFile.i("SBCX:convertFromValidDefaultCostCode:activityGuid:NotFound");
            return "false";
        }

        List<CostCodeInfo> costCodeInfos = DNDataService.FetchCostCodesInViewset(jobsiteGuid);
        // The Id match uses equals, so it is case-sensitive, unlike most guid comparisons in this
        // class, which ignore case.
        boolean costCodeExists = costCodeInfos.stream()
                .anyMatch(ci -> ci.Id.equals(costCodeGuid));

        return costCodeExists ? "true" : "false";
    }

    /**
     * Resolves a page value. Only a string wrapped in braces is an expression, and its inner name
     * picks a converter. An unknown name returns the inner text without braces, so "{abc}" gives
     * "abc". Plain strings are returned unchanged. The result can be null when a converter cannot
     * resolve its value, and the input must not be null because startsWith is called on it.
     */
    public static String convertValue(String value, Bundle storyboardContext, Context context) {
        if (value.startsWith("{") && value.endsWith("}")) {
            // this is a context expression
            value = value.substring(1, value.length() - 1);

            // "context" and "udf" are matched as prefixes, while the other names must match
            // exactly.
            if (value.startsWith("context")) {
                // this is a key from the context
                value = convertFromContext(value, storyboardContext);

            } else if (value.startsWith("udf")) {
                // this is a udf check
                value = convertFromUdf(value, storyboardContext, context);
            } else if (value.equals("time")) {
                // return the current time
                value = convertFromTime();
            } else if (value.equals("inGeofence")) {
                // check the geofence
                value = convertFromInGeofence(context, storyboardContext);
            } else if (value.equals("validNetworkTime")) {
                value = convertFromValidNetworkTime(context, storyboardContext);
            } else if (value.equals("validDefaultCostCode")) {
                // check if CostCode/Activity from localSetting is valid for this curtainJobsite
                value = convertFromValidDefaultCostCode(context, storyboardContext);
            }

        }
        return value;
    }

    /**
     * Evaluates {validNetworkTime}. It fetches network time on a single worker thread, waits at
     * most 3 seconds, and returns "true" when the device clock is within five minutes of the
     * network time. A successful fetch also sets "networkTimeAvailable" in the context. A timeout,
     * an interruption or a null result leaves the value at "false".
     */
    private static String convertFromValidNetworkTime(Context context, Bundle storyboardContext) {
        // setup async thread for getting the network time
        GetNetworkTimeAsync getNetworkTimeAsync = new GetNetworkTimeAsync(context);
        ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
        threadPoolExecutor.execute(getNetworkTimeAsync);

        // wait for the response
        threadPoolExecutor.shutdown();
        try {
            if (!threadPoolExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                threadPoolExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            LogFile.e("SBCX:convertFromValidNetworkTime:" + e);
        }

        // check the response
        String returnValue = "false";
        // The result is read after the wait, so a task that has not finished yields null here.
        Date networkTimeDate = getNetworkTimeAsync.getResult();
        if (networkTimeDate != null) {
            storyboardContext.putBoolean("networkTimeAvailable", true);
            Date deviceTimeDate = Date.from(Instant.now());
            long diffInMills = networkTimeDate.getTime() - deviceTimeDate.getTime();
            // TimeUnit.convert truncates toward zero. With network time 12:00:00 and device time
            // 11:54:30, the difference is 330000 ms, which becomes 5 minutes and passes; a full 6
            // minutes fails.
            long minutes = TimeUnit.MINUTES.convert(diffInMills, TimeUnit.MILLISECONDS);
            if (minutes >= -5 && minutes <= 5) {    // device time and network time must be within 5 minutes of each other
                returnValue = "true";
            }
        }
        return returnValue;
    }

    /**
     * Returns true when every <value> child resolves to the same string, compared
     * case-sensitively. Null results become "", so a missing context key equals an empty literal.
     * Any child that is not named "value" makes the whole expression false.
     */
    private static boolean evaluateEqualsExpression(XmlElement expressionElement, Bundle storyboardContext, Context context) {
        ArrayList<String> values = new ArrayList<String>();

        for (XmlElement valueElement : expressionElement.getChildren()) {
            if (valueElement.getName().equals("value")) {
                String valueElementValue = valueElement.getValue();
                String convertedValue = convertValue(valueElementValue, storyboardContext, context);
                if (convertedValue == null) {
                    convertedValue = "";
                }
                values.add(convertedValue);
            } else {
                LogFile.e("SBCX:EqualsExpressionMustContainValueElements");
                return false;
            }
        }

        // compare values
        String referenceValue = values.get(0);
        for (String value : values) {
            if (!value.equals(referenceValue)) {
                return false;
            }
        }

        return true;
    }


    /**
     * Dispatches on the "type" attribute, which must be present because equals is called on it.
     * "and" and "or" evaluate every child before combining the results, so converters with side
     * effects, such as geofence messages or the network-time fetch, run for every child. Children
     * recurse, so expressions can nest. An "and" with no children is true, an "or" with no
     * children is false, and an unknown type is logged and false.
     */
    private static boolean evaluateExpression(XmlElement expressionElement, Bundle storyboardContext, Context context) {
        String type = expressionElement.getAttribute("type");

        if (type.equals("greaterOrEqual")) {
            return evaluateGreaterOrEqualExpression(expressionElement, storyboardContext, context);
        } else if (type.equals("lessThan")) {
            return evaluateLessThanExpression(expressionElement, storyboardContext, context);
        } else if (type.equals("equals")) {
            return evaluateEqualsExpression(expressionElement, storyboardContext, context);
        } else if (type.equals("and")) {
            ArrayList<Boolean> values = new ArrayList<>();
            for (XmlElement childExpressionElement : expressionElement.getChildren()) {
                values.add(evaluateExpression(childExpressionElement, storyboardContext, context));
            }
            for (boolean value : values) {
                if (!value) {
                    return false;
                }
            }
            return true;
        } else if (type.equals("or")) {
            ArrayList<Boolean> values = new ArrayList<>();
            for (XmlElement childExpressionElement : expressionElement.getChildren()) {
                values.add(evaluateExpression(childExpressionElement, storyboardContext, context));
            }
            for (boolean value : values) {
                if (value) {
                    return true;
                }
            }
            return false;
        } else {
            LogFile.e("SBCX:InvalidExpressionType:" + type);
            return false;
        }
    }

    /**
     * Needs exactly two children, whose element names are not checked. The resolved strings are
     * compared as text, not numbers, so "9" >= "10" is true because '9' sorts after '1'. Null
     * values become "".
     */
    private static boolean evaluateGreaterOrEqualExpression(XmlElement expressionElement, Bundle storyboardContext, Context context) {
        if (expressionElement.getChildren().size() == 2) {
            XmlElement valueElement1 = expressionElement.getChildren().get(0);
            XmlElement valueElement2 = expressionElement.getChildren().get(1);

            String value1 = convertValue(valueElement1.getValue(), storyboardContext, context);
            String value2 = convertValue(valueElement2.getValue(), storyboardContext, context);

            if (value1 == null) {
                value1 = "";
            }
            if (value2 == null) {
                value2 = "";
            }

            // compareTo is case-sensitive and compares by UTF-16 code unit.
            return value1.compareTo(value2) >= 0;
        } else {
            LogFile.e("SBCX:InvalidValueCountForGE:" + expressionElement.getChildren().size());
            return false;
        }
    }

    /**
     * The strict less-than version of the comparison above, with the same two-child rule and null
     * handling. It works for times because {time} is zero-padded, so "{time}" less than "12:00"
     * holds before noon.
     */
    private static boolean evaluateLessThanExpression(XmlElement expressionElement, Bundle storyboardContext, Context context) {
        if (expressionElement.getChildren().size() == 2) {
            XmlElement valueElement1 = expressionElement.getChildren().get(0);
            XmlElement valueElement2 = expressionElement.getChildren().get(1);

            String value1 = convertValue(valueElement1.getValue(), storyboardContext, context);
            String value2 = convertValue(valueElement2.getValue(), storyboardContext, context);

            if (value1 == null) {
                value1 = "";
            }
            if (value2 == null) {
                value2 = "";
            }

            return value1.compareTo(value2) < 0;
        } else {
            LogFile.e("SBCX:InvalidValueCountForLT:" + expressionElement.getChildren().size());
            return false;
        }
    }

    /**
     * Runs the "run" actions under the page's pre/actions before its visibility is checked, so a
     * function can put values into the context that the visibility expression then reads. Other
     * action types are ignored, and every child action must have a "type" attribute.
     */
    private static void executePre(Context context, Bundle storyboardContext, XmlElement pageElement) {
        XmlElement preElement = pageElement.getChild("pre");
        if (preElement == null) {
            // there were no pre elements
            return;
        }

        XmlElement actionsElement = preElement.getChild("actions");
        if (actionsElement == null) {
            // there were no actions in the pre element
            return;
        }

        for (XmlElement childActionElement : actionsElement.getChildren()) {
            if (childActionElement.getAttribute("type").equals("run")) {
                String functionName = childActionElement.getAttribute("function");
                runFunction(context, storyboardContext, functionName);
            }
        }
    }

    /**
     * Returns the highest numeric "order" among the root's children, or 0 when none has one; a
     * non-numeric order makes parseInt throw.
     */
    private static int findHighestPageOrder(XmlElement pagesRoot) {
        int highestSortOrder = 0;
        for (XmlElement pageElement : pagesRoot.getChildren()) {
            if (pageElement.getAttribute("order") != null) {
                int pageOrder = Integer.parseInt(pageElement.getAttribute("order"));
                if (pageOrder > highestSortOrder) {
                    highestSortOrder = pageOrder;
                }
            }
        }
        return highestSortOrder;
    }

    /**
     * Returns the value of the "languageID" child that getChild matches for languageId, then falls
     * back to language 0, and finally to "" when neither exists.
     */
    public static String findLocalizedString(XmlElement pageElement, int languageId) {
        XmlElement translationElement = pageElement.getChild("languageID", String.valueOf(languageId));
        if (translationElement != null) {
            return translationElement.getValue();
        } else {
            XmlElement defaultTranslationElement = pageElement.getChild("languageID", String.valueOf(0));
            if (defaultTranslationElement != null) {
                return defaultTranslationElement.getValue();
            }
        }
        return "";
    }

    /**
     * Finds the first visible page after sortOrder. Each pass looks for the page whose order
     * equals sortOrder+1. If one is found, its pre actions run and its visibility is checked, and
     * an invisible page makes the next pass look one order further. The search returns null as
     * soon as no page has the wanted order, so the orders must run without gaps. For example, with
     * orders 1 to 4, starting after 1 and page 2 hidden, it checks 2 and returns 3.
     */
    private static XmlElement findNextVisiblePageElement(Context context, Bundle storyboardContext, int sortOrder) {
        // find the page element with the order
        XmlElement pagesRoot = storyboardContext.getParcelable("pages");
        XmlElement pageElement = null;

        // look for the next page and update visibility
        for (boolean found = false; !found; ) {
            found = true;
            int desiredOrder = sortOrder + 1;
            int actualPageOrder = -1;
            pageElement = null;
            for (XmlElement fPageElement : pagesRoot.getChildren()) {
                if (fPageElement.getAttribute("order") != null) {
                    actualPageOrder = Integer.parseInt(fPageElement.getAttribute("order"));
                    if (actualPageOrder == desiredOrder) {
                        pageElement = fPageElement;
                        break;
                    }
                }
            }

            // reset sort order to the one found
            sortOrder = actualPageOrder;

            // update the page visibility
            if (pageElement == null) {
                break;
            }

            // Pre actions run for every page examined, including pages that then turn out to be
            // invisible.
            executePre(context, storyboardContext, pageElement);
            if (!isPageVisible(storyboardContext, pageElement, context)) {
                found = false;
            }
        }

        return pageElement;
    }


    /**
     * Maps a page guid to an Intent for FragmentContainerActivity, naming the fragment to host in
     * the "fragmentClassName" extra. Known built-in pages get their own fragment, and chooser
     * pages also get an "entityKind" value from 1 to 6. Any other guid is a form page: type "list"
     * gets the list fragment, anything else gets the simple fragment, and an existing timeout is
     * extended. Every intent carries the page guid and the full storyboard context.
     */
    private static Intent getIntentForPageElement(Bundle storyboardContext, XmlElement pageElement, Context context) {
        Intent nextPageIntent;
        String pageGuid = pageElement.getAttribute("guid");
        if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_ENTITY)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.common.ChooserDefaultFragment");
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_EMPLOYEE)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.common.ChooserFragment");
            nextPageIntent.putExtra("entityKind", 1);
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_JOBSITE)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.common.ChooserFragment");
            nextPageIntent.putExtra("entityKind", 2);
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_COST_CODE)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.common.ChooserFragment");
            nextPageIntent.putExtra("entityKind", 3);
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_EQUIPMENT)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.common.ChooserFragment");
            nextPageIntent.putExtra("entityKind", 4);
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_MATERIAL)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.common.ChooserFragment");
            nextPageIntent.putExtra("entityKind", 5);
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_EXPENSE_TYPE)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.common.ChooserFragment");
            nextPageIntent.putExtra("entityKind", 6);
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_CAMERA)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.common.CameraCaptureFragment");
            // The camera fragment receives frontCamera set to 1.
            nextPageIntent.putExtra("frontCamera", 1);
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_CONFIRMATION)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.pocketclock.ClockInCompletedFragment");
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_CONFIRM_CLOCK_IN)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.pocketclock.ClockInReviewFragment");
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_PRODUCTIVITY_BUDGET_DETAIL)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.budgets.BudgetDetailFragment");
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_PRODUCTIVITY_BUDGET_ITEM_LABOR_LIST)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.budgets.BudgetItemLaborListFragment");
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_PRODUCTIVITY_BUDGET_ITEM_MATERIAL_LIST)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.budgets.BudgetItemMaterialListFragment");
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_COMMENT)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.pocketclock.PocketClockCommentsFragment");
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_GEOFENCE_WARNING)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.pocketclock.PocketClockGeofenceWarningFragment");
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_GEOFENCE_RESTRICTION_PRE)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            // The PRE and POST restriction pages share one fragment class; the "pageGuid" extra
            // added below is the only thing that tells them apart.
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.pocketclock.PocketClockGeofenceRestrictionFragment");
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_GEOFENCE_RESTRICTION_POST)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.pocketclock.PocketClockGeofenceRestrictionFragment");
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_MEALBREAK_WARNING)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.pocketclock.PocketClockMealBreakWarningFragment");
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_CREW_CONFIRM)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.pocketclock.ClockInReviewCrewFragment");

        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_NETWORK_TIME_WARNING)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.pocketclock.PocketClockNetworkTimeWarningFragment");

        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_NETWORK_TIME_RESTRICTION_PRE)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.pocketclock.PocketClockNetworkTimeRestrictionFragment");
        } else if (pageGuid.equals(Constants.GUID_STORYBOARD_PAGE_NETWORK_TIME_RESTRICTION_POST)) {
            nextPageIntent = new Intent(context, FragmentContainerActivity.class);
            nextPageIntent.putExtra("fragmentClassName", "com.taldavel.mobile.pocketclock.PocketClockNetworkTimeRestrictionFragment");

        } else {
            String pageType = pageElement.getAttribute("type");
            if ((pageType != null) && pageType.equals("list")) {
                nextPageIntent = new Intent(context, FragmentContainerActivity.class);
                nextPageIntent.putExtra("fragmentClassName",
                        "com.taldavel.mobile.mobileforms.StoryboardPageListFragment");
            } else {
                nextPageIntent = new Intent(context, FragmentContainerActivity.class);
                nextPageIntent.putExtra("fragmentClassName",
                        "com.taldavel.mobile.mobileforms.StoryboardPageSimpleFragment");
            }

            // this is a guid page, so increment the timeout for a page
            if (storyboardContext.containsKey("timeout")) {
                long expiration = storyboardContext.getLong("timeout") + 300000L;
                storyboardContext.putLong("timeout", expiration);
            }
        }
        nextPageIntent.putExtra("pageGuid", pageGuid);
        // The receiving page gets the full context, including the pages tree, so it can call back
        // into this class to move on.
        nextPageIntent.putExtra("storyboardContext", storyboardContext);
        return nextPageIntent;
    }

    /**
     * Starts searching after the source page's order, or after order 0 when there is no source
     * page, so the first page (order 1) is considered. The source page must exist in the tree with
     * an order attribute.
     */
    private static XmlElement getNextVisiblePageElement(Context context, Bundle storyboardContext, String sourcePageGuid, String pageAction) {
        XmlElement pagesGroup = storyboardContext.getParcelable("pages");
        int sourcePageOrder = 0;
        if (sourcePageGuid != null) {
            sourcePageOrder = getOrderForPageGuid(pagesGroup, sourcePageGuid);
        }

        return findNextVisiblePageElement(context, storyboardContext, sourcePageOrder);
    }

    private static int getOrderForPageGuid(XmlElement pagesGroup, String sourcePageGuid) {
        XmlElement sourcePageElement = pagesGroup.getChild("page", "guid", sourcePageGuid);
        // Integer.parseInt needs a numeric "order" attribute on the source page.
        return Integer.parseInt(sourcePageElement.getAttribute("order"));
    }

    /**
     * Returns the page element with the matching guid from the "pages" root, which must already be
     * in the Bundle.
     */
    public static XmlElement getPageElementForGuid(Bundle storyboardContext, String pageGuid) {
        XmlElement pagesRoot = storyboardContext.getParcelable("pages");
        return pagesRoot.getChild("page", "guid", pageGuid);
    }

    /**
     * Walks the whole flow from the start and collects the guids of visible pages in order. Each
     * page it visits has its pre actions run and its visibility checked, so this can change the
     * context and trigger geofence or network-time lookups just as real navigation does.
     */
    public static List<String> getVisiblePageGuids(Context context, Bundle storyboardContext) {
        List<String> pageGuids = new ArrayList<String>();

        int sortOrder = 0;
        XmlElement pageElement = null;
        do {
            pageElement = findNextVisiblePageElement(context, storyboardContext, sortOrder);
            if (pageElement != null) {
                String pageGuid = pageElement.getAttribute("guid");
                pageGuids.add(pageGuid);
                // Continuing from the found page's order means the hidden pages that were skipped
                // are not checked again.
                sortOrder = Integer.parseInt(pageElement.getAttribute("order"));
            }
        } while (pageElement != null);

        return pageGuids;
    }

    public static boolean isClockingIn(Bundle storyboardContext) {
        String activityGuid = storyboardContext.getString("activityGuid");
        // A missing activityGuid counts as clocking in.
        return (activityGuid == null ||
                !activityGuid.equalsIgnoreCase(
                        Constants.GUID_CLOCK_OUT));
    }

    /**
     * A page with no rule is visible. A "visible" attribute takes priority over a "visible" child
     * element, and it must resolve to exactly "true" (case-sensitive). Otherwise the "expression"
     * element inside the child is evaluated. For example, visible="{inGeofence}" shows the page
     * only when the user is inside the fence.
     */
    private static boolean isPageVisible(Bundle storyboardContext, XmlElement pageElement, Context context) {
        if (pageElement.getAttribute("visible") == null && pageElement.getChild("visible") == null) {
            return true;
        }

        if (pageElement.getAttribute("visible") != null) {
            String value = pageElement.getAttribute("visible");
            value = convertValue(value, storyboardContext, context);
            return (value != null && value.equals("true"));
        } else if (pageElement.getChild("visible") != null) {
            XmlElement expressionElement =
                    pageElement.getChild("visible").getChild("expression");
            return evaluateExpression(expressionElement, storyboardContext, context);
        }
        return false;
    }

    /**
     * Sets required="false" on every field, on every page, whose guid matches fieldGuid ignoring
     * case.
     */
    @SuppressWarnings("unused")
    private static void markFieldNotRequired(Bundle storyboardContext, String fieldGuid) {
        XmlElement pagesRoot = storyboardContext.getParcelable("pages");

        for (XmlElement fPageElement : pagesRoot.getChildren()) {
            XmlElement formFieldsElement = fPageElement.getChild("fields");
            if (formFieldsElement != null) {
                for (XmlElement formFieldElement : formFieldsElement.getChildren()) {
                    String foundFieldGuid = formFieldElement.getAttribute("guid");
                    if (foundFieldGuid != null &&
                            foundFieldGuid.equalsIgnoreCase(fieldGuid)) {
                        formFieldElement.setAttribute("required", "false");
                    }
                }
            }
        }
    }

    /**
     * Moves the page to the end of the children list and then renumbers all "page" children from
     * 1, so the orders stay without gaps. For example, A(1), B(2), C(3) with A moved becomes B(1),
     * C(2), A(3). The page must exist, and non-page children keep their place but get no order.
     */
    public static void movePageToEnd(Bundle storyboardContext, String pageGuid) {
        XmlElement pagesRoot = storyboardContext.getParcelable("pages");
        XmlElement pageElement = pagesRoot.getChild("page", "guid", pageGuid);

        pagesRoot.getChildren().remove(pageElement);
        pagesRoot.getChildren().add(pageElement);

        int order = 1;
        for (XmlElement fPageElement : pagesRoot.getChildren()) {
            if (fPageElement.getName().equalsIgnoreCase("page")) {
                fPageElement.setAttribute("order", String.format("%d", order));
                order++;
            }
        }
    }


    /**
     * Gives readable names to the three geofence pages in log lines; any other guid is returned as
     * it is, and null becomes "".
     */
    private static String nameFromPageGuid(String pageGuid) {
        if (pageGuid == null)
            return new String();

        if (pageGuid.equalsIgnoreCase(Constants.GUID_STORYBOARD_PAGE_GEOFENCE_WARNING)) {
            return ("GEOFENCE_WARNING");
        }

        if (pageGuid.equalsIgnoreCase(Constants.GUID_STORYBOARD_PAGE_GEOFENCE_RESTRICTION_PRE)) {
            return ("GEOFENCE_RESTRICTION_PRE");
        }

        if (pageGuid.equalsIgnoreCase(Constants.GUID_STORYBOARD_PAGE_GEOFENCE_RESTRICTION_POST)) {
            return ("GEOFENCE_RESTRICTION_POST");
        }

        return pageGuid;
    }

    /**
     * Parses storyboard XML into a pages root element using StoryboardXmlHandler, with external
     * entity resolution turned off where the parser supports it. Any exception is logged and makes
     * the method return null. getBytes uses the platform default charset.
     */
    public static XmlElement parsePagesXml(String pagesXml, String formVersionGuid) {
        XmlElement pagesRootElement = null;

        InputStream streamToParsePages = null;
        try {
            StoryboardXmlHandler xmlHandler = new StoryboardXmlHandler(formVersionGuid);

            streamToParsePages = new ByteArrayInputStream(pagesXml.getBytes());

            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // do not resolve external entities
            for (String feature : new String[]{
                    "http://xml.org/sax/features/external-general-entities",
                    "http://xml.org/sax/features/external-parameter-entities"}) {
                try {
                    xmlReader.setFeature(feature, false);
                } catch (SAXException e) {
                    // feature not supported by this parser
                }
            }
            xmlReader.setContentHandler(xmlHandler);
            xmlReader.parse(new InputSource(streamToParsePages));

            pagesRootElement = xmlHandler.getPagesElement();
        } catch (Exception e) {
            LogFile.e(e);
            pagesRootElement = null;
        } finally {
            if (streamToParsePages != null) {
                try {
                    streamToParsePages.close();
                } catch (IOException e) {
                }
            }
        }
        return pagesRootElement;
    }

    /**
     * Runs the save actions of the page's fields whose "type" equals actionStartCode, such as
     * "before", "after" or "start". Each save action with mappings that passes its checks creates
     * one DataTypeItem, plus one DataTypeValue for each mapping whose context value is present. A
     * single log line per action records each decision taken.
     */
    public static void processSaveActionsOnPage(DataContext dataContext, String forPageGuid,
                                                Bundle storyboardContext, String employeeGuid,
                                                Context context, String actionStartCode) {
        XmlElement pageElement = getPageElementForGuid(storyboardContext, forPageGuid);

        XmlElement fieldsElement = pageElement.getChild("fields");
        if (fieldsElement == null) {
            // no fields corresponding to this page
            return;
        }

        for (XmlElement fieldElement : fieldsElement.getChildren()) {
            // Every field must have a "type" attribute, because equals is called on it.
            if (!fieldElement.getAttribute("type").equals(actionStartCode)) {
                // this field does not match the requested action type
                continue;
            }

            XmlElement actionsElement = fieldElement.getChild("actions");
            if (actionsElement == null) {
                // this field has no actions
                continue;
            }

            for (XmlElement actionElement : actionsElement.getChildren()) {
                if (actionElement.getAttribute("type").equals("save")) {
                    StringBuilder messageBuilder = new StringBuilder();
                    String dataTypeGuid = actionElement.getAttribute("dataTypeGuid");
                    messageBuilder.append(String.format("SBCX:SaveAction:dt:%s",
                            dataTypeGuid.substring(0, 8)));

                    XmlElement mappingsElement = actionElement.getChild("mappings");
                    // The labelled block lets any check abandon this action with a break while
                    // still reaching the log line after it.
                    saveAction:
                    if (mappingsElement != null) {
                        messageBuilder.append(String.format(",map:%d", mappingsElement.getChildren().size()));

                        // determine the appropriate save behavior based on formVersionGuid
                        if (actionElement.getAttribute("formVersionGuid") == null) {
                            // there is no formVersionGuid, so save the data without
                            //  regard for what pages were shown, as long as all
                            //  operands are present
                            messageBuilder.append(",old");
                            boolean allOperandsAreAvailable = true;
                            for (XmlElement mappingElement : mappingsElement.getChildren()) {
                                String valueGuid = mappingElement.getAttribute("valueGuid");
                                // Only the presence of the key is checked; a key holding null
                                // still passes here, and that mapping is skipped later.
                                if (!storyboardContext.containsKey(valueGuid)) {
                                    allOperandsAreAvailable = false;
                                    break;
                                }
                            }
                            if (allOperandsAreAvailable) {
                                // we have all the data we need to create the entity, so do it.
                                messageBuilder.append(",compl");
                            } else {
                                // we don't have all the operands, skip the create;
                                messageBuilder.append(",incmp");
                                break saveAction;
                            }
                        } else {
                            // the form version guid on the context tells whether
                            //  the form was shown; if not, there is no data to save
                            messageBuilder.append(",new");
                            if (!storyboardContext.containsKey(actionElement.getAttribute("formVersionGuid"))) {
                                // form was not shown so don't do anything
                                messageBuilder.append(",nosho");
                                break saveAction;
                            } else {
                                messageBuilder.append(",shown");
                            }
                        }

                        DataType dataType = (DataType) dataContext.fetchEntityWithGuid(
                                "DataType", dataTypeGuid);
                        if (dataType == null) {
                            LogFile.e(String.format("SBCX:CreateDataTypeItemFail:DataTypeNotAvailable:%s", dataTypeGuid));
                            break saveAction;
                        }

                        // find the storyboard guid
                        String pageStoryboardGuid = pageElement.getAttribute("storyboardGuid");
                        // The page's storyboardGuid is preferred, with the action's
                        // formVersionGuid as fallback. Without a formVersionGuid, the page itself
                        // must carry storyboardGuid.
                        if (pageStoryboardGuid == null) {
                            pageStoryboardGuid = actionElement.getAttribute("formVersionGuid");
                        }

                        if (pageStoryboardGuid == null) {
                            LogFile.e("SBCX:CreateDataTypeItemFail:StoryboardGuidNotAvailable");
                            break saveAction;
                        }

                        // create the data type item
                        BasicEntity itemBase = DataTypeItem.insertNew(dataContext,
                                dataType.getGuid(),
                                employeeGuid,
                                pageStoryboardGuid,
                                LocationHelper.getLastKnownAccurateLocation(context));

                        // A missing field definition skips only that mapping; the item and the
                        // other values are still saved.
                        for (XmlElement mappingElement : mappingsElement.getChildren()) {
                            String valueKey = mappingElement.getAttribute("valueGuid");
                            String valuePlainText = storyboardContext.getString(valueKey);
                            String valueValue = valuePlainText;
                            if (valueValue != null) {
                                String dataTypeFieldGuid = mappingElement.getAttribute("dataTypeFieldGuid");
                                DataTypeField dataTypeField = (DataTypeField)
                                        dataContext.fetchEntityWithGuid("DataTypeField",
                                                dataTypeFieldGuid);
                                if (dataTypeField == null) {
                                    LogFile.e(String.format(
                                            "SBCX:CreateDataTypeValueFail:DataTypeFieldNotAvailable: %s",
                                            dataTypeFieldGuid));
                                    continue;
                                }

                                if (valueValue.startsWith("file://")) {
                                    byte[] imageData = StoryboardPageSimpleFragment.readFormImage(valueValue, true);
                                    valueValue = Base64.encodeBytes(imageData);
                                }
                                DataTypeValue.insertOrUpdate(dataContext,
                                        itemBase.getGuid(),
                                        dataTypeField.getGuid(),
                                        valueValue);

                                // The log keeps only the first six characters, so "abcdefgh"
                                // becomes "abcdef...".
                                String sample = valueValue;
                                if (valueValue.length() > 6) {
                                    sample = String.format("%s...", valueValue.substring(0, 6));
                                }

                                messageBuilder.append(String.format(",dtf:%s=%s", dataTypeFieldGuid.substring(0, 8), sample));
                            }
                        }
                    }
                    LogFile.i(messageBuilder.toString());
                }
            }
        }
    }

    /**
     * Removes the first page whose guid matches ignoring case, then renumbers the remaining pages
     * from 1. If no page matches, the orders are still renumbered.
     */
    private static void removePage(Bundle storyboardContext, String pageGuid) {
        XmlElement pagesRoot = storyboardContext.getParcelable("pages");
        for (XmlElement fPageElement : pagesRoot.getChildren()) {
            if (!fPageElement.getName().equalsIgnoreCase("page")) {
                continue;
            }

            String foundPageGuid = fPageElement.getAttribute("guid");
            if (foundPageGuid != null &&
                    foundPageGuid.equalsIgnoreCase(pageGuid)) {
                // remove the page
                pagesRoot.getChildren().remove(fPageElement);
                // The loop stops right after removal because the list it iterates has just
                // changed.
                break;
            }
        }

        // update each page order
        int order = 1;
        for (XmlElement fPageElement : pagesRoot.getChildren()) {
            if (fPageElement.getName().equalsIgnoreCase("page")) {
                fPageElement.setAttribute("order",
                        String.format("%d", order));
                order++;
            }
        }
    }

    /**
     * Deletes every saved-state entry whose key starts with "<employeeGuid>:ClockMRU", which
     * covers the jobsite and activity MRU keys read in showNextPageOrClose.
     */
    public static void resetMruValues(Context context) {
        SavedState savedState = new SavedState();
        String mruPrefix =
                String.format("%s:ClockMRU",
                        AppSettings.getEmployeeGuid(context));
        savedState.removeWithPrefix(context, mruPrefix);
    }

    /**
     * Recognises only "findPreviousCostCodeGuid"; other names do nothing. That function takes the
     * cost code of the employee's newest known event, ordered by TouchDate, and stores it in the
     * context under a fixed key that later expressions and save mappings can read.
     */
    private static void runFunction(Context context, Bundle storyboardContext, String functionName) {
        if (functionName.equals("findPreviousCostCodeGuid")) {
            String employeeGuid = storyboardContext.getString("employeeGuid");
            if (employeeGuid == null) {
                // no employee guid means no previous work code
                return;
            }

            // find the most recent activity code used by this employee
            DataContext dataContext = new DataContext(context);
            dataContext.open();

            // The employee guid is bound as a parameter, not joined into the SQL text.
            String query = "SELECT CostCodeGuid FROM tb_KnownEvent WHERE EmployeeGuid = ? ORDER BY TouchDate DESC LIMIT 1";
            Cursor cursor = dataContext.select(query, new String[]{employeeGuid});
            if (cursor.getCount() > 0) {
                String costCodeGuid = FormatSql.stringFromSql(cursor, 0);

                // put the cost code on the storyboard context
                String costCodeKey = "D4637243-E5A9-49CA-A148-6FF4D2F51032";
                storyboardContext.putString(costCodeKey, costCodeGuid);
                LogFile.i("SBCX:Function: D4637243-E5A9-49CA-A148-6FF4D2F51032=" + costCodeGuid);
            }
            cursor.close();

            dataContext.close();
        }
    }

    /**
     * The main navigation step, called when a page finishes; pageGuid is null when the flow
     * starts. The order is: MRU housekeeping at the start; adjustments after the jobsite and cost
     * code pages that may remove pages; "after" and "start" saves for the finished page; the next
     * visible page lookup, with geofence logging; then either finishing the activity with the
     * context as its result, or running "before" saves for the next page and starting it.
     */
    public static void showNextPageOrClose(Bundle storyboardContext, Context context, Fragment parentFragment, String pageGuid, String action) {
        // At the start of the flow, when either fixed key or a true "library" flag is present, MRU
        // values are cleared unless sticky locations apply.
        if (pageGuid == null && (storyboardContext.containsKey("08568974-CD3D-4A4A-87CD-2F7E78C2732A") ||
                storyboardContext.containsKey("27710843-B290-4EEF-A7E6-975EC384A8A8") ||
                (storyboardContext.containsKey("library") && storyboardContext.getBoolean("library")))) {
            if (applyStickyLocations(context, storyboardContext) == 0) {
                // clear the MRU values
                resetMruValues(context);
            }
        }

        // check for MRU situation after the jobsite page
        if (applyStickyLocations(context, storyboardContext) == 1 && pageGuid != null
                && pageGuid.equalsIgnoreCase(Constants.GUID_STORYBOARD_PAGE_JOBSITE)) {
            // check if the jobsite has changed
            String jobsiteGuid = storyboardContext.getString("jobsiteGuid");
            String jobsiteMruKey = String.format("%s:ClockMRU:JobsiteGuid",
                    AppSettings.getEmployeeGuid(context));

            String mruValue = new SavedState().getValue(context, jobsiteMruKey);
            // A jobsite different from the remembered one makes all remembered selections stale,
            // so every MRU value is cleared.
            if (mruValue == null || !mruValue.equalsIgnoreCase(jobsiteGuid)) {
                resetMruValues(context);
            }

            // a missing or short jobsite number skips the cost code selection and clocks in
            String jobsiteNumber = storyboardContext.getString("jobsiteNumber");
            // A missing jobsite number, or one shorter than nine characters, removes the cost code
            // page and two other pages and sets the activity to clock-in with the name "In". For
            // example, "12345" has five characters, so the pages are removed.
            if (jobsiteNumber == null || jobsiteNumber.length() < 9) {
                removePage(storyboardContext, Constants.GUID_STORYBOARD_PAGE_COST_CODE);
                removePage(storyboardContext, "D24122A0-78F6-443D-8028-8EA86B145B4C");
                storyboardContext.putString("activityGuid", Constants.GUID_CLOCK_IN);
                storyboardContext.putString("activityName", "In");

                removePage(storyboardContext, "B19CEAA9-515B-4362-AAB1-14F2E14185E4");
            }
        }

        if (pageGuid != null && pageGuid.equalsIgnoreCase(Constants.GUID_STORYBOARD_PAGE_COST_CODE)) {
            if (applyStickyLocations(context, storyboardContext) == 1) {
                // check if activity has changed
                String activityGuid = storyboardContext.getString("activityGuid");
                String activityMruKey = String.format("%s:ClockMRU:ActivityGuid",
                        AppSettings.getEmployeeGuid(context));

                String mruValue = new SavedState().getValue(context, activityMruKey);
                if (mruValue == null || !mruValue.equalsIgnoreCase(activityGuid)) {
                    // When the chosen activity differs from the remembered one, a fixed context
                    // key is set to "true" for later expressions to read.
                    storyboardContext.putString("3AAD5BD4-0281-453C-8A9E-05B70830EB00", "true");
                }
            }

            // handle faceFrontCostCodes
            String faceFrontCostCodes = AppSettings.getFaceFrontCostCodes(context);
            // The camera page is kept only when the chosen activity guid appears in the face-front
            // list. The list is upper-cased first, so the activity guid must be upper-case to
            // match, and contains does a substring match rather than matching whole entries.
            if (faceFrontCostCodes != null &&
                    faceFrontCostCodes.length() > 0) {
                // we have face front activity codes specified
                String activityGuid = storyboardContext.getString("activityGuid");
                faceFrontCostCodes = faceFrontCostCodes.toUpperCase();
                if (!faceFrontCostCodes.contains(activityGuid))  {
                    removePage(storyboardContext, Constants.GUID_STORYBOARD_PAGE_CAMERA);
                }
            }
        }


        // execute any "after" save actions for the page
        if (pageGuid != null &&
                (action.toLowerCase().equals("next") || action.toLowerCase().equals("close"))) {
            DataContext dataContext = new DataContext(context);
            dataContext.open();

            // Pages listed in processedSaveAfterPageGuids skip their "after" saves, but their
            // "start" saves always run.
            boolean skipSave = false;
            ArrayList<String> processedAfterGuids =
                    storyboardContext.getStringArrayList("processedSaveAfterPageGuids");
            if (processedAfterGuids != null) {
                if (processedAfterGuids.contains(pageGuid)) {
                    skipSave = true;
                }
            }

            if (!skipSave) {
                processSaveActionsOnPage(dataContext, pageGuid, storyboardContext,
                        AppSettings.getEmployeeGuid(context), context, "after");
            }

            // process "start" save actions
            processSaveActionsOnPage(dataContext, pageGuid, storyboardContext,
                    AppSettings.getEmployeeGuid(context), context, "start");

            dataContext.close();
        }

        // The flag is set just before the lookup so convertFromInGeofence records messages; the
        // flag and the messages are removed after logging, so they never reach the next page or
        // the returned result.
        storyboardContext.putBoolean(EK_INGEOFENCE_SHOULDSAVEMSG, true);
        XmlElement nextPage = getNextVisiblePageElement(context, storyboardContext, pageGuid, action);

        String geofenceMsg;
        // write geofence and location messages to log file
        if ((geofenceMsg = storyboardContext.getString(EK_INGEOFENCE_MSG)) != null) {
            String pocketclockNextName = nextPage != null ? nextPage.getAttribute("guid") : null;
            // %S upper-cases the page names in this log line.
            LogFile.i(String.format("SBCX:SNPoC From %S to %S", nameFromPageGuid(pageGuid),
                    nameFromPageGuid(pocketclockNextName)));
            LogFile.i(geofenceMsg);
        }
        String locationMsg;
        if ((locationMsg = storyboardContext.getString(EK_LOCATIONGEOFENCE_MSG)) != null) {
            for (String message : locationMsg.split("\\|")) {
                LogFile.i(message);
            }
        }
        storyboardContext.remove(EK_INGEOFENCE_MSG);
        storyboardContext.remove(EK_LOCATIONGEOFENCE_MSG);
        storyboardContext.remove(EK_INGEOFENCE_SHOULDSAVEMSG);

        if (nextPage == null) {
            // no further pages to be displayed

            if ((storyboardContext.containsKey("08568974-CD3D-4A4A-87CD-2F7E78C2732A") ||
                    storyboardContext.containsKey("27710843-B290-4EEF-A7E6-975EC384A8A8")) ||
                    (storyboardContext.containsKey("library") && storyboardContext.getBoolean("library"))) {
                // The same MRU check as at the start is repeated when the flow ends.
                if (applyStickyLocations(context, storyboardContext) == 0) {
                    resetMruValues(context);
                }
            }

            // close the activity and return the storyboardContext through the
            //  result intent extras
            Activity activity = parentFragment.getActivity();
            // Without an activity no result is set, but the library toast below still appears.
            if (activity != null) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("storyboardContext", storyboardContext);
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
            }

            if (storyboardContext.containsKey("library") && storyboardContext.getBoolean("library")) {
                Toast.makeText(context, "Form Saved", Toast.LENGTH_SHORT).show();
            }
        } else {
            String nextPageGuid = nextPage.getAttribute("guid");

            // run any "before" save actions for the next page
            if (pageGuid != null &&
                    (action.toLowerCase().equals("next") || action.toLowerCase().equals("close"))) {
                DataContext dataContext = new DataContext(context);
                dataContext.open();
                processSaveActionsOnPage(dataContext, nextPageGuid, storyboardContext,
                        AppSettings.getEmployeeGuid(context), context, "before");
                dataContext.close();
            }

            // show the next page
            Intent nextPageIntent = getIntentForPageElement(storyboardContext, nextPage, parentFragment.getActivity().getApplicationContext());
            // Request code 19 returns the page's result to parentFragment's onActivityResult.
            parentFragment.startActivityForResult(nextPageIntent, 19);
        }
    }

    /**
     * Opens a page directly by guid, with no pre actions, visibility check or save actions; the
     * page must exist in the tree.
     */
    public static void showSpecificPage(Bundle storyboardContext, Fragment parentActivity, String pageGuid) {
        XmlElement pagesRoot = storyboardContext.getParcelable("pages");
        XmlElement pageElement = pagesRoot.getChild("page", "guid", pageGuid);

        Intent nextPageIntent = getIntentForPageElement(storyboardContext, pageElement, parentActivity.getActivity().getApplicationContext());
        parentActivity.startActivityForResult(nextPageIntent, 19);
    }

    /**
     * Finds the employee's most recent clock-in event within the maximum time span, and sends an
     * analytics event tagged with eventType only when no such event exists.
     */
    public static void trackNoLocationFromPreviousEvent(Context context, String eventType) {
        String employeeGuid = AppSettings.getEmployeeGuid(context);

        // check previous event for location
        DataContext dataContext = new DataContext(context);
        dataContext.open();
        KnownEvent previousEvent = KnownEvent.getMostRecentClockInEventInTimeSpan(
                dataContext, employeeGuid, AppSettings.getMaxTimeSpan(context));
        dataContext.close();

        if (previousEvent == null) {

            // analytic tracking
            AnalyticsHelper.track(
                    context, AnalyticsHelper.ANALYTICS_FEATURE_TIME_CLOCK,
                    AnalyticsHelper.ANALYTICS_PROPERTY_GEOFENCE_CLOCK_OUT,
                    eventType);
        }
    }

}
