/*
 * Shows one day of recorded crumbs for an employee on a map. The user picks a day with the seek
 * bar and, where shown, an employee. Update builds a request and hands it to
 * CrumbHistoryHttpDialogFragment, which answers through onActivityResult with request code 24.
 * requestCompleted then stores the crumbs, and updateScreen draws them as a blue polyline. The
 * controls are disabled while a request runs and are re-enabled on both success and error.
 */
package com.taldavel.mobile.geotrakker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldavel.mobile.CoreApplication;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.RequestWriter;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CrumbHistoryFragment extends Fragment implements CrumbListener {

    /**
     * Formats the date as an abbreviated month and a day, e.g. "Mar 5" in an English locale, using
     * the device's default locale.
     */
    public static String formatDateForLabel(Date d)
    {
        return new SimpleDateFormat("MMM d", Locale.getDefault()).format(d.getTime());
    }

    /**
     * Created in onCreate on the UI thread; crumbSendComplete posts through it to update the
     * status text.
     */
    private Handler mHandler;
    /**
     * Employee whose history Update requests. It starts as the AppSettings employee and changes
     * only when the storyboard returns both a guid and a name.
     */
    private String mChosenEmployeeGuid;
    /**
     * Holds the last successful result; null or empty makes updateScreen show the no-traks
     * message.
     */
    private ArrayList<CrumbHolder> mCrumbs;

    /**
     * Map child fragment, created anew in each onCreateView and placed in FrameLayoutMap.
     */
    private SupportMapFragment _mapFragment;


    /**
     * Progress 21 means today, and each step lower is one day earlier; e.g. progress 18 gives now
     * minus 3 × 86400000 ms. The time of day stays the current one, so the date is not truncated
     * to midnight.
     */
    private Date getSelectedDate(View v) {
        final SeekBar seekBar = (SeekBar) v.findViewById(R.id.SeekBarDate);
        long daysInPast = seekBar.getProgress() - 21;
        Date d = new Date();
        d.setTime(System.currentTimeMillis() + daysInPast * 86400000L);
        return d;
    }

    /**
     * Starts the storyboard at the employee page with this fragment as the caller;
     * onResultStoryboard reads the chosen employee from the result.
     */
    private void onButtonChooseClicked() {
        Bundle storyboardContext = new Bundle();
        StoryboardContext.addPage(storyboardContext, Constants.GUID_STORYBOARD_PAGE_EMPLOYEE);
        StoryboardContext.showNextPageOrClose(storyboardContext, getContext(), this, null, "next");
    }

    private void onButtonUpdateClicked() {

        // Returns before any UI change when there is no connection, so the controls stay enabled.
        if (Misc.haveInternet(getContext()) == false) {
            Misc.showErrorMessage(getActivity(), 102);
            return;
        }

        if (mChosenEmployeeGuid.equalsIgnoreCase(AppSettings.getEmployeeGuid(getContext()))) {
            AnalyticsHelper.select(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_GEOTRAKKER, AnalyticsHelper.ANALYTICS_PROPERTY_SELF);
        }
        else {
            AnalyticsHelper.select(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_GEOTRAKKER, AnalyticsHelper.ANALYTICS_PROPERTY_OTHER);
        }

        Date startDate = getSelectedDate(getView());
        long starDateMilliseconds = startDate.getTime();

        Date sd = new Date();
        sd.setTime(starDateMilliseconds);

        // The query window is the 24 hours after the selected moment, not a calendar day. If it is
        // 14:30 and two days back is chosen, the window runs from 14:30 two days ago to 14:30
        // yesterday.
        Date ed = new Date();
        ed.setTime(starDateMilliseconds + 86400000);

        // Stays null only if building the request throws, in which case a message is shown and
        // nothing is sent.
        StringBuffer xml = null;

        try {
            xml = new StringBuffer(RequestWriter.getCrumbHistoryXml(getContext(), mChosenEmployeeGuid, sd, ed));
        } catch (Exception e) {
            LogFile.e(e);
            Misc.showMessage(getActivity(), "There was a problem preparing the request.");
        }

        if (xml != null) {
            // The controls stay locked until requestCompleted re-enables them. Request code 24 is
            // what onActivityResult uses to route the dialog's answer to requestCompleted.
            updateScreenToProgressBar();
            CrumbHistoryHttpDialogFragment dialog = new CrumbHistoryHttpDialogFragment();
            dialog.setTargetFragment(this, 24);
            // setup stores the XML in the dialog's arguments, so it must run before show.
            dialog.setup(xml.toString());
            dialog.show(getFragmentManager(), null);
        }
    }

    private void onResultStoryboard(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK)
            return;

        Bundle storyboardContext = data.getExtras().getBundle("storyboardContext");

        // Both guid and name must be present; a result with only one of them is ignored, so the
        // label and the chosen guid never disagree.
        if ((storyboardContext.getString("employeeGuid") != null) && (storyboardContext.getString("employeeName") != null)) {
            mChosenEmployeeGuid = storyboardContext.getString("employeeGuid");
            ((TextView) getView().findViewById(R.id.TextViewEmployee)).setText(storyboardContext.getString("employeeName"));
        }
    }

    /**
     * Re-enables the controls, clears the map, and then either shows the empty message or redraws
     * the track. Map access goes through getMapAsync, whose callback runs once the map is ready.
     */
    private void updateScreen() {
        ((SeekBar) getView().findViewById(R.id.SeekBarDate)).setEnabled(true);
        ((Button) getView().findViewById(R.id.ButtonUpdate)).setEnabled(true);
        ((Button) getView().findViewById(R.id.ButtonChoose)).setEnabled(true);

        _mapFragment.getMapAsync(map -> map.clear());

        if ((mCrumbs == null) || (mCrumbs.size() == 0)) {
            TextView tv = (TextView) getView().findViewById(R.id.TextViewCenter);
            tv.setVisibility(View.VISIBLE);
            tv.setText("No traks for date");
        }
        else {

            ((TextView) getView().findViewById(R.id.TextViewCenter)).setVisibility(View.GONE);

            // The polyline joins the crumbs in list order and the bounds include every crumb, so
            // the camera fits the whole track.
            _mapFragment.getMapAsync(googleMap -> {

                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                ArrayList<LatLng> list = new ArrayList<LatLng>();
                PolylineOptions lines = new PolylineOptions();
                for (CrumbHolder c : mCrumbs) {
                    LatLng pos = new LatLng(c.latitude, c.longitude);
                    list.add(pos);
                    boundsBuilder.include(pos);
                }

                lines.addAll(list);
                lines.width(6);
                lines.color(Color.BLUE);
                googleMap.addPolyline(lines);

                for (CrumbHolder c : mCrumbs) {
                    // Kinds 2 and 3 are the CI and CO codes in Crumb.nameForKind.
                    if ((c.kind == 2) || (c.kind == 3)) {
                        boundsBuilder.include(new LatLng(c.latitude, c.longitude));
                    }

                    // The camera is moved after each crumb to the bounds built so far, using zero
                    // padding.
                    try {
                        // Failures to move the camera are ignored
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 0));
                    } catch (Exception e) {
                    }
                }
            });
        }
    }


    private void updateScreenToProgressBar() {
        ((SeekBar) getView().findViewById(R.id.SeekBarDate)).setEnabled(false);
        ((Button) getView().findViewById(R.id.ButtonUpdate)).setEnabled(false);
        ((Button) getView().findViewById(R.id.ButtonChoose)).setEnabled(false);
    }

    /**
     * Called on every seek bar change, so the label always shows the date that getSelectedDate
     * will use.
     */
    private void updateSeekBarLabel() {
        Date d = getSelectedDate(getView());
        ((TextView) getView().findViewById(R.id.TextViewDate)).setText(formatDateForLabel(d));
    }

    // CrumbListener interface
    @Override
    public void crumbSendComplete(int unsent) {
        // The status view is looked up on the calling thread, and its text is set on the handler's
        // thread; e.g. 3 gives "3 traks to send".
        final TextView tv = (TextView)getView().findViewById(R.id.TextViewStatus);
        mHandler.post(() -> {
            if (unsent == 0)
                tv.setText("all traks have been sent");
            else if (unsent == 1)
                tv.setText("1 trak to send");
            else
                tv.setText(String.format(Locale.US, "%d traks to send", unsent));
        });
    }

// ##### Activity functions


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 24 is the history dialog's reply, and its resultCode is not checked; a missing
        // errorCode extra counts as success (0). Code 19 carries the storyboard result.
        switch (requestCode) {
            case 24:
                requestCompleted(data.getIntExtra("errorCode", 0), data.getParcelableArrayListExtra("crumbs"));
                break;
            case 19:
                onResultStoryboard(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle("GeoTrakker");

        mChosenEmployeeGuid = AppSettings.getEmployeeGuid(getContext());

        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View layout = inflater.inflate(R.layout.crumb_history, container, false);

        ((TextView) layout.findViewById(R.id.TextViewDate)).setText(formatDateForLabel(getSelectedDate(layout)));
        ((TextView) layout.findViewById(R.id.TextViewEmployee)).setText(AppSettings.getEmployeeName(getContext()));

        Paint paint = new Paint();
        paint.setDither(true);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6);

        ((Button) layout.findViewById(R.id.ButtonUpdate)).setOnClickListener(view -> onButtonUpdateClicked());
        ((Button) layout.findViewById(R.id.ButtonChoose)).setOnClickListener(view -> onButtonChooseClicked());

        // Every progress change refreshes the date label; the touch callbacks do nothing.
        SeekBar seekBar = (SeekBar) layout.findViewById(R.id.SeekBarDate);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSeekBarLabel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        if (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeoTrakkerViewOthers, getContext()) == false) {
            // Without security option 21 the employee chooser is hidden
            ((LinearLayout) layout.findViewById(R.id.LinearLayoutEmployee)).setVisibility(View.GONE);
        }

        TextView tv = (TextView) layout.findViewById(R.id.TextViewCenter);
        tv.setText("Choose a date and tap Update");
        tv.bringToFront();

        // A new map fragment replaces whatever is in FrameLayoutMap, so a recreated view does not
        // keep the old map.
        _mapFragment = new SupportMapFragment();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.FrameLayoutMap,_mapFragment);
        fragmentTransaction.commit();

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_GEOTRAKKER);

        CoreApplication.getCoreApplication().crumbEngineAddListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        CoreApplication.getCoreApplication().crumbEngineRemoveListener(this);
    }


// ##### Http Requests

    public void requestCompleted(int errorCode, ArrayList<CrumbHolder> crumbs) {
        // An errorCode of 0 with null crumbs still draws the empty-day message. On error the
        // previous crumbs are kept and only the controls are restored.
        if (errorCode == 0) {
            mCrumbs = crumbs;
            updateScreen();
        }
        else {
            ((SeekBar) getView().findViewById(R.id.SeekBarDate)).setEnabled(true);
            ((Button) getView().findViewById(R.id.ButtonUpdate)).setEnabled(true);
            ((Button) getView().findViewById(R.id.ButtonChoose)).setEnabled(true);
            Misc.showErrorMessage(getActivity(), errorCode);
        }
    }
}
