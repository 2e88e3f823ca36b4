/*
 * Shows a jobsite's weather card and keeps it refreshed. performUpdate schedules an UpdateTask on
 * a fresh java.util.Timer. The task runs on the timer thread: it loads the jobsite named by the
 * "jobsiteGuid" argument, asks the SOAP forecast service by city/state/zip and then by
 * latitude/longitude, and fetches alerts by the forecast's location id. It posts the results
 * through _handler to the thread that created the fragment, where updateView fills the layout.
 * After each run the task schedules the next one twenty minutes later, but only while its timer is
 * still current; onStop cancels the timer, and onStart restarts it when arguments exist.
 */
package com.taldavel.mobile.sitehub;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavel.mobile.datamodel.Address;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.synchronization.HttpRequest;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SiteHubWeatherFragment extends Fragment {
    /**
     * Current refresh timer, replaced by each performUpdate and nulled by cancelUpdate; tasks
     * compare their owner with it to learn whether they have been superseded. It is read and
     * written only in synchronized methods and in onStart.
     */
    private Timer _timer;
    /**
     * Created in onCreate, so it posts to the main thread, where views may be touched.
     */
    private Handler _handler;

    private synchronized void cancelUpdate() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    /**
     * A task from a cancelled or replaced timer finds a different _timer and does nothing, so an
     * old task cannot start a second refresh chain; synchronization keeps this check atomic with
     * cancelUpdate and performUpdate.
     */
    private synchronized void rescheduleFrom(Timer owner) {
        if (_timer == owner)
            performUpdate(false);
    }

    private void updateView(SiteHubWeatherForecast forecast, List<SiteHubWeatherAlert> alerts) {
        try {
            // The progress bar is hidden in every case, including a failed or unavailable
            // forecast.
            getView().findViewById(R.id.LinearLayoutProgressBar).setVisibility(View.GONE);
            if (forecast != null && forecast.getIsAvailable()) {
                getView().findViewById(R.id.LinearLayoutContent).setVisibility(View.VISIBLE);

                // A null city or state throws here; the exception is caught below and logged,
                // which leaves the views partly updated.
                String cityState = forecast.getCity().toUpperCase() + ", " + forecast.getState().toUpperCase();
                ((TextView) getView().findViewById(R.id.TextViewWeatherCityState)).setText(cityState);

                ImageView todayImage = getView().findViewById(R.id.ImageViewNow);
                // The asset name is built from the icon code, so code "12" gives
                // "weather/wx_12.png"; a missing asset yields a null bitmap, which clears the
                // image.
                todayImage.setImageBitmap(getBitmapFromAsset(getContext(), "weather/wx_" + forecast.getToday().getCode() + ".png"));
                // Appends a degree sign, so "72" is shown as "72°".
                String todayTemp = forecast.getToday().getHighTemperature() + "\u00B0";
                ((TextView) getView().findViewById(R.id.TextViewNow)).setText(todayTemp);

                updateWeatherDay(forecast.getDay0(), R.id.ImageViewDay0, R.id.TextViewDay0, R.id.TextViewDay0Temp);
                updateWeatherDay(forecast.getDay1(), R.id.ImageViewDay1, R.id.TextViewDay1, R.id.TextViewDay1Temp);
                updateWeatherDay(forecast.getDay2(), R.id.ImageViewDay2, R.id.TextViewDay2, R.id.TextViewDay2Temp);
                updateWeatherDay(forecast.getDay3(), R.id.ImageViewDay3, R.id.TextViewDay3, R.id.TextViewDay3Temp);

                // The alert button is shown only for a non-empty list; a null list, from a failed
                // alert call or a missing location id, hides it.
                if (alerts != null && alerts.size() > 0) {
                    ImageButton button = getView().findViewById(R.id.ImageButtonAlert);
                    button.setVisibility(View.VISIBLE);
                    // The listener captures this update's list, and the next update replaces the
                    // listener.
                    button.setOnClickListener(v -> {handleAlertButtonClick(alerts, v); });
                }
                else {
                    getView().findViewById(R.id.ImageButtonAlert).setVisibility(View.GONE);
                }

                getView().findViewById(R.id.LinearLayoutNotAvailable).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.LinearLayoutContent).setVisibility(View.GONE);
                getView().findViewById(R.id.LinearLayoutNotAvailable).setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex) {
            LogFile.e(ex);
        }
    }

    private void handleAlertButtonClick(List<SiteHubWeatherAlert> alerts, View view) {
        onButtonAlertClick(alerts);
    }
    private void onButtonAlertClick(List<SiteHubWeatherAlert> alerts) {
        AnalyticsHelper.tap(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_SITEHUB_WEATHER_CARD, AnalyticsHelper.ANALYTICS_PROPERTY_WARNING_BUTTON);
        StringBuilder message = new StringBuilder();
        // Each alert adds "type:\n" followed by its bulletin, with no separator between one
        // bulletin and the next alert's type.
        for (SiteHubWeatherAlert alert : alerts) {
            message.append(alert.getType() + ":\n");
            message.append(alert.getBulletin());
        }
        showDialog(message.toString());
    }

    private void updateWeatherDay(SiteHubWeatherForecastDay forecastDay, int iconViewId, int labelViewId, int tempViewId) {
        ((ImageView) getView().findViewById(iconViewId)).setImageBitmap(getBitmapFromAsset(getContext(), "weather/wx_" + forecastDay.getCode() + ".png"));
        // Keeps the first three letters, so "Monday" becomes "Mon"; a name shorter than three
        // characters throws, and updateView catches it.
        String abbrDay = forecastDay.getDay().substring(0, 3);
        ((TextView) getView().findViewById(labelViewId)).setText(abbrDay);
        ((TextView) getView().findViewById(tempViewId)).setText(forecastDay.getHighTemperature() + "\u00B0");
    }

    /**
     * Returns null when the asset cannot be opened, because the IOException is swallowed, and also
     * when BitmapFactory cannot decode it.
     */
    public static Bitmap getBitmapFromAsset(Context ctx, String strName) {
        AssetManager assetManager = ctx.getAssets();
        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.sitehub_weather, container, false);

        // Until the first update arrives, only the progress bar is visible.
        view.findViewById(R.id.LinearLayoutProgressBar).setVisibility(View.VISIBLE);
        view.findViewById(R.id.LinearLayoutContent).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes stopped in onStop start again once a jobsite has been set.
        if (_timer == null && getArguments() != null)
            performUpdate(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A task already running may still finish, but its rescheduleFrom finds _timer null and
        // stops the chain.
        cancelUpdate();
    }

    /**
     * Cancels any existing timer first, so at most one timer is live; with startImmediately the
     * task runs at once, otherwise after 60*60*1000/3 = 1,200,000 ms, which is twenty minutes.
     */
    public synchronized void performUpdate(boolean startImmediately) {
        cancelUpdate();

        // Each call starts a new Timer thread, and the task records this timer as its owner.
        _timer = new Timer();
        if (startImmediately)
            _timer.schedule(new UpdateTask(_timer), 0);
        else
            _timer.schedule(new UpdateTask(_timer), 60 * 60 * 1000 / 3);
    }

    void showDialog(String message) {
        // Removes any earlier "dialog" fragment so only one alert dialog shows; the back stack
        // entry lets Back dismiss it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        SiteHubWeatherAlertDialog newFragment = SiteHubWeatherAlertDialog.newInstance(message);
        newFragment.show(ft, "dialog");
    }

    // Inner Classes

    private class UpdateTask extends TimerTask {
        /**
         * The timer that scheduled this task, passed to rescheduleFrom to decide whether the chain
         * continues.
         */
        private final Timer _owner;

        UpdateTask(Timer owner) {
            _owner = owner;
        }

        @Override
        public void run() {
            // A null context means the fragment is detached; the task stops without rescheduling,
            // so refreshing ends until performUpdate is called again.
            Context cx = SiteHubWeatherFragment.this.getContext();
            if (cx == null)
                return;

            // Without internet this round is skipped, and the task tries again in twenty minutes.
            if (!Misc.haveInternet(cx)) {
                SiteHubWeatherFragment.this.rescheduleFrom(_owner);
                return;
            }

            Bundle args = getArguments();
            // Without arguments there is no jobsite, and the chain ends without rescheduling.
            if (args == null)
                return;
            String jobsiteGuid = args.getString("jobsiteGuid");

            // The database is opened only for the lookup and closed before the slow network calls.
            DataContext dc = new DataContext(cx);
            dc.open();
            Jobsite jobsite = Jobsite.fetchWithGuid(dc, jobsiteGuid);
            dc.close();
            // If no jobsite matches, the view is not updated, but refreshing continues.
            if (jobsite != null) {
                SiteHubWeatherForecast forecast = callForecastService(cx, jobsite);
                List def_alerts = null;
                // Alerts need the location id returned with the forecast, so they are fetched only
                // when a forecast came back.
                if (forecast != null) {
                    def_alerts = callAlertService(cx, forecast.getLocationId());
                }

                final List<SiteHubWeatherAlert> alerts = def_alerts;
                final SiteHubWeatherForecast fForecast = forecast;
                // The results are handed to the main thread because views must not be touched from
                // the timer thread.
                _handler.post(() -> applyUpdate(fForecast, alerts));
            }

            SiteHubWeatherFragment.this.rescheduleFrom(_owner);
        }

        private void applyUpdate(SiteHubWeatherForecast forecast, List<SiteHubWeatherAlert> alerts) {
            // The view may be destroyed between posting and running; the results are then
            // discarded.
            if (getView() == null)
                return;
            SiteHubWeatherFragment.this.updateView(forecast, alerts);
        }
    }

    /**
     * Returns null when the jobsite has no address or when the last service call made did not
     * report errorCode 0; otherwise returns the last parse result, which may be null or
     * unavailable.
     */
    private SiteHubWeatherForecast callForecastService(Context cx, Jobsite jobsite) {
        Address address = jobsite.getAddress();
        // Starts as an empty, unavailable forecast, so the latitude/longitude fallback still runs
        // if the address call is skipped or fails.
        SiteHubWeatherForecast weatherObject = new SiteHubWeatherForecast();

        if (address == null)
            return null;

        Dictionary<String, Object> serviceResponse;
        String filePath = null;
        int errorCode = -1;

        // try by city/state/zipcode
        serviceResponse = callForecastServiceWithAddress(cx, address);
        // The response is null when the address has neither a city nor a zip.
        if (serviceResponse != null) {
            errorCode = (Integer) serviceResponse.get("errorCode");
            if (errorCode == 0) {
                filePath = (String) serviceResponse.get("filePath");
                weatherObject = SiteHubWeatherForecastXmlHandler.parse(cx, filePath);
                // The response file is temporary and is deleted once parsed.
                new File(filePath).delete();
            }
        }

        // try by lat/long
        if (weatherObject == null || !weatherObject.getIsAvailable()) {
            // The fallback runs when the address attempt gave no usable forecast: no call, an
            // error, a failed parse or fewer than five days.
            serviceResponse = callForecastServiceWithLatLong(cx, address);
            if (serviceResponse != null) {
                errorCode = (Integer) serviceResponse.get("errorCode");
                if (errorCode == 0) {
                    filePath = (String) serviceResponse.get("filePath");
                    weatherObject = SiteHubWeatherForecastXmlHandler.parse(cx, filePath);
                    new File(filePath).delete();
                }
            }
        }

        // errorCode holds the last call that returned a response. For example, if the address call
        // succeeds with four days and the jobsite has no location, it stays 0 and the unavailable
        // forecast is returned, which the view shows as not available.
        if (errorCode == 0)
            return weatherObject;

        return null;
    }

    private Dictionary<String, Object> callForecastServiceWithAddress(Context cx, Address address) {
        Dictionary<String, Object> responseData;
        StringBuffer serviceParams = new StringBuffer();
        String serviceMethod = null;

        // A request is made only with a city or a zip, since a state alone is not enough; missing
        // parts are sent as empty elements.
        if (address.getCity() != null || address.getZip() != null) {
            String city;
            String state;
            String zip;

            city = address.getCity() != null ? address.getCity() : "";
            state = address.getState() != null ? address.getState() : "";
            zip = address.getZip() != null ? address.getZip() : "";

            // htmlEncode escapes characters such as & and < so address text cannot break the SOAP
            // body's XML.
            serviceParams.append(String.format(Locale.US, "<city>%s</city>", TextUtils.htmlEncode(city)));
            serviceParams.append(String.format(Locale.US, "<state>%s</state>", TextUtils.htmlEncode(state)));
            serviceParams.append(String.format(Locale.US, "<zipcode>%s</zipcode>", TextUtils.htmlEncode(zip)));
            serviceMethod = "GetWeatherCSZ2";
        }

        if (serviceMethod == null)
            return null;

        String url = "https://weather.service.example/Weather.asmx";
        responseData = HttpRequest.soapSync(cx, url, serviceParams, serviceMethod);
        return responseData;
    }

    private Dictionary<String, Object> callForecastServiceWithLatLong(Context cx, Address address) {
        Dictionary<String, Object> responseData;
        StringBuffer serviceParams = new StringBuffer();
        String serviceMethod = null;
        Location location;

        location = address.getLocation();
        if (location != null) {
            // Coordinates use Java's default double-to-string form, for example 40.5 gives "40.5".
            serviceParams.append("<latitude>" + location.getLatitude() + "</latitude><longitude>" + location.getLongitude() + "</longitude>");
            serviceMethod = "GetWeatherLatLong";
        }

        if (serviceMethod == null)
            return null;

        String url = "https://weather.service.example/Weather.asmx";
        responseData = HttpRequest.soapSync(cx, url, serviceParams, serviceMethod);
        return responseData;
    }

    private List<SiteHubWeatherAlert> callAlertService(Context cx, String locationId) {
        List<SiteHubWeatherAlert> weatherObject = null;

        Dictionary<String, Object> serviceResponse;
        String filePath = null;
        int errorCode = -1;

        if (locationId == null)
            return null;

        // One request, keyed by the location id the forecast service returned.
        StringBuffer serviceParams = new StringBuffer(String.format(Locale.US, "<locationID>%s</locationID>", locationId));
        String serviceMethod = "GetAlertsLocationID";

        String url = "https://weather.service.example/Weather.asmx";
        serviceResponse = HttpRequest.soapSync(cx, url, serviceParams, serviceMethod);

        errorCode = (Integer) serviceResponse.get("errorCode");
        // errorCode 0 means the response was saved to the file at "filePath"; any other code
        // leaves the result null.
        if (errorCode == 0) {
            filePath = (String) serviceResponse.get("filePath");
            weatherObject = SiteHubWeatherAlertXmlHandler.parse(cx, filePath);
            new File(filePath).delete();
        }

        // Null when the call failed; otherwise whatever SiteHubWeatherAlertXmlHandler.parse
        // produced.
        return weatherObject;
    }

}
