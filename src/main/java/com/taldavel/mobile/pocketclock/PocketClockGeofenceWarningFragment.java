/*
 * Shows a geofence warning that lets a clock-in or clock-out continue, optionally asking the user
 * for a comment. One security option per direction decides whether the comment field is shown and
 * which analytics value is recorded. It also decides whether Next requires a non-empty comment.
 * The typed text goes into _comment through a text watcher. When Next is tapped, the comment is
 * copied into the storyboard bundle and the storyboard moves to the next page. A successful result
 * from a later activity is passed back, and the activity finishes.
 */
package com.taldavel.mobile.pocketclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

public class PocketClockGeofenceWarningFragment extends Fragment
{
    private Bundle _storyboardContext;
    private String _pageGuid;
    /**
     * Null stands for empty text. The text watcher writes it and the Next handler reads it.
     * Because the instance is retained, it survives view recreation and is written back into the
     * field.
     */
    private String _comment;

    /**
     * Checks the security option for the current direction. If it is set, a non-empty comment is
     * required and stored before moving on; otherwise the storyboard advances right away.
     */
    private void onButtonDoneClick()
    {
        // Store comments, if any.
        boolean isClockingIn = StoryboardContext.isClockingIn(_storyboardContext);
        Context context = getContext();
        if ((isClockingIn && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeofenceClockInWarningComment, context)) ||
            (!isClockingIn && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeofenceClockOutWarningComment, context)))
        {
            // Comments are allowed and required, so enforce that here.
            if (_comment == null || _comment.length() == 0)
            {
                Misc.showMessage(getActivity(), DNBridgeHolder.getBridge().localize("Comment is required"));
                // Returning here keeps the user on this page with the message shown.
                return;
            }

            // Comment is non-empty, so store it for progression to subsequent stories/storyboards.
            _storyboardContext.putString("geofenceComment", _comment);
        }
        // Passes this page's id and the "next" action, so the storyboard shows the page that
        // follows or closes.
        StoryboardContext.showNextPageOrClose(_storyboardContext, context, this, _pageGuid, "next");
    }

    /**
     * Non-OK results are ignored and the page stays open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass a successful result on to the Storyboard framework that sent us here.
        if (resultCode == Activity.RESULT_OK)
        {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining keeps _comment from being lost when the activity is recreated. It also keeps
        // the analytics tracking below from repeating.
        setRetainInstance(true);
        // Resize the window when the soft keyboard shows.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Intent intent = getActivity().getIntent();
        _storyboardContext = intent.getBundleExtra("storyboardContext");
        _pageGuid = intent.getStringExtra("pageGuid");

        // Determine the "analyticsValue" (aka. the disposition).
        boolean isClockingIn = StoryboardContext.isClockingIn(_storyboardContext);
        String analyticsProperty = isClockingIn ? AnalyticsHelper.ANALYTICS_PROPERTY_GEOFENCE_CLOCK_IN : AnalyticsHelper.ANALYTICS_PROPERTY_GEOFENCE_CLOCK_OUT;
        String analyticsFeature = _storyboardContext.getString("analyticsFeature");
        // The with-comment or no-comment value follows the security option, not what is typed. The
        // same condition is repeated in onCreateView and onButtonDoneClick, and all three must
        // agree.
        if ((isClockingIn && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeofenceClockInWarningComment, getContext())) ||
            (!isClockingIn && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeofenceClockOutWarningComment, getContext())))
        {
            AnalyticsHelper.track(getContext(), analyticsFeature, analyticsProperty, AnalyticsHelper.ANALYTICS_VALUE_WARNING_WITH_COMMENT);
        }
        else
            AnalyticsHelper.track(getContext(), analyticsFeature, analyticsProperty, AnalyticsHelper.ANALYTICS_VALUE_WARNING_NO_COMMENT);
        // Clock-outs also record WARNING_UNKNOWN through the previous-event tracking.
        if (!isClockingIn)
            StoryboardContext.trackNoLocationFromPreviousEvent(getContext(), AnalyticsHelper.ANALYTICS_VALUE_WARNING_UNKNOWN);

        setHasOptionsMenu(true);

        LogFile.i(String.format("GFWS:Clock-%s warning due to geofence.", isClockingIn ? "in" : "out"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        getActivity().setTitle(DNBridgeHolder.getBridge().localize("Geofence Warning"));

        View _view = inflater.inflate(R.layout.pocketclock_geofence_warning, container, false);

        // Show the comment field only when the security role allows comments.
        {
            // The braces limit these locals to the block, so TextViewCommentsLabel can be declared
            // again below.
            boolean isClockingIn = StoryboardContext.isClockingIn(_storyboardContext);
            EditText EditTextCommentsValue = _view.findViewById(R.id.EditTextCommentsValue);
            if ((isClockingIn && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeofenceClockInWarningComment, getContext())) ||
                (!isClockingIn && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeofenceClockOutWarningComment, getContext())))
            {
                // The comment is restored before the listener is attached, so this setText does
                // not fire the watcher. A null comment leaves the field empty.
                EditTextCommentsValue.setText(_comment);
                EditTextCommentsValue.addTextChangedListener(new DefaultTextWatcher()
                {
                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        // E.g. typing "late bus" stores "late bus"; deleting it all stores null,
                        // which the Next handler rejects.
                        _comment = Misc.nullIfEmpty(s.toString());
                    }
                });
            }
            else
            {
                // Both the field and its label are hidden, so _comment stays null and nothing is
                // stored under "geofenceComment".
                EditTextCommentsValue.setVisibility(View.GONE);
                TextView TextViewCommentsLabel = _view.findViewById(R.id.TextViewCommentsLabel);
                TextViewCommentsLabel.setVisibility(View.GONE);
            }
        }

        TextView largeLabel = _view.findViewById(R.id.largeLabel);
        TextView mediumLabel = _view.findViewById(R.id.mediumLabel);
        TextView messageLabel = _view.findViewById(R.id.messageLabel);
        TextView TextViewCommentsLabel = _view.findViewById(R.id.TextViewCommentsLabel);
        largeLabel.setText(DNBridgeHolder.getBridge().localize("Warning!"));
        mediumLabel.setText(DNBridgeHolder.getBridge().localize("Outside Geofence"));
        String signal = StoryboardContext.isClockingIn(_storyboardContext) ? "You are clocking in outside any known Geofence." : "You are clocking out outside any known Geofence.";
        messageLabel.setText(DNBridgeHolder.getBridge().localize(signal));
        // Set even when the label is hidden; the leading asterisk marks the comment as required.
        TextViewCommentsLabel.setText("*" + DNBridgeHolder.getBridge().localize("Please explain"));

        // Respond to the click by calling the next Fragment/Screen

        Button ButtonDone = _view.findViewById(R.id.ButtonDone);
        ButtonDone.setText(DNBridgeHolder.getBridge().localize("Next"));
        // Next runs the required-comment check before advancing.
        ButtonDone.setOnClickListener(v -> onButtonDoneClick());

        return _view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Log the geofence location.
        LocationHelper.LogGeofenceLocation("GFW", getContext());
    }
}
