/*
 * Help home screen that shows the app version and install ID and wires the help buttons. The
 * help-topics and privacy-policy buttons open URLs from AppSettings in whatever app handles
 * ACTION_VIEW. The position and support buttons start FragmentContainerActivity with a fragment
 * class name. The position button is hidden when maps are unavailable, and the privacy button is
 * hidden when its URL is missing or rejected by Misc.isUrl. Analytics records the two URL taps and
 * each time the screen starts.
 */
package com.taldavel.mobile.help;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

public class HelpHomeFragment extends Fragment{
    /**
     * The view-click listeners forward to handlers that take no arguments.
     */
    private void onQuickHelpButtonClick(View source) {
        onButtonQuickHelpClick();
    }

    private void onCurrentPositionButtonClick(View source) {
        onButtonCurrentPositionClick();
    }

    private void onSupportButtonClick(View source) {
        onButtonSupportClick();
    }

    private void onPrivacyPolicyButtonClick(View source) {
        onButtonPrivacyPolicyClick();
    }

    private void onButtonCurrentPositionClick() {
        Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
        // FragmentContainerActivity receives the fragment as a class-name string, which the
        // compiler does not check, so this must match the class's real name.
        intent.putExtra("fragmentClassName", "com.taldavel.mobile.help.HelpPositionMapFragment");
        startActivity(intent);
    }

    private void onButtonPrivacyPolicyClick() {
        AnalyticsHelper.tap(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_HELP, AnalyticsHelper.ANALYTICS_PROPERTY_PRIVACY_POLICY_BUTTON);
        // The URL comes from settings on every tap, so a changed setting takes effect without
        // rebuilding the view.
        Uri uri = Uri.parse(AppSettings.getPrivacyPolicyUrl(getActivity().getApplicationContext()));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void onButtonQuickHelpClick() {
        AnalyticsHelper.tap(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_HELP, AnalyticsHelper.ANALYTICS_PROPERTY_HELP_TOPICS_BUTTON);
        Uri uri = Uri.parse(AppSettings.getOnlineHelpUrl(getActivity().getApplicationContext()));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void onButtonSupportClick() {
        Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
        intent.putExtra("fragmentClassName", "com.taldavel.mobile.help.SupportFragment");
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setRetainInstance(true);

        View result = inflater.inflate(R.layout.help_home, container, false);

        Context context = getActivity().getApplicationContext();

        TextView textViewVersion = (TextView) result.findViewById(R.id.TextViewVersion);
        String appVersion = Misc.appVersion(context);
        String[] tokens = appVersion.split("\\.");
        textViewVersion.setText("Version: " + tokens[0] + "." + tokens[1] + " Revision " + tokens[2] + "." + tokens[3]);

        // Install ID

        TextView textViewDeviceId = (TextView) result.findViewById(R.id.TextViewDeviceId);
        String installId = AppSettings.getInstallId(context);
        textViewDeviceId.setText("Install ID: " + installId);

        Button buttonQuickHelp = (Button) result.findViewById(R.id.ButtonQuickHelp);
        buttonQuickHelp.setOnClickListener(v -> onQuickHelpButtonClick(v));

        if (!Misc.isMapsAvailable(getContext())) {
            Button buttonPosition = (Button) result.findViewById(R.id.ButtonPosition);
            buttonPosition.setVisibility(View.GONE);
        }
        else {
            Button buttonPosition = (Button) result.findViewById(R.id.ButtonPosition);
            buttonPosition.setOnClickListener(v -> onCurrentPositionButtonClick(v));
        }
        if (true) {
            Button buttonSupport = (Button) result.findViewById(R.id.ButtonSupport);
            buttonSupport.setOnClickListener(v -> onSupportButtonClick(v));
        }
        {
            Button buttonPrivacyPolicy = (Button) result.findViewById(R.id.ButtonPrivacyPolicy);
            // The button is visible only when the URL is non-null and Misc.isUrl accepts it; the
            // listener is attached either way.
            buttonPrivacyPolicy.setVisibility(AppSettings.getPrivacyPolicyUrl(context) != null && Misc.isUrl(AppSettings.getPrivacyPolicyUrl(context)) ? View.VISIBLE : View.GONE);
            buttonPrivacyPolicy.setOnClickListener(v -> onPrivacyPolicyButtonClick(v));
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Records a screen view on every start, including a return from the pages this screen
        // opens.
        AnalyticsHelper.show(getActivity().getApplicationContext(), AnalyticsHelper.ANALYTICS_FEATURE_HELP);
    }
}
