/*
 * A hidden support keypad. Nine buttons append digits to a code shown in a text view. Once five
 * digits are entered, the code is logged, reported to analytics and matched against the SUPPORT_
 * constants. A match runs a handler and then clears the entry. A handler may flip or cycle a
 * setting in AppSettings, open another screen, start a log upload dialog, or ask for confirmation
 * before changing stored data. The entry lives in mCode, which the keypad, the Clear menu item and
 * the matcher all share. The two public static helpers need no fragment instance, so other code
 * can call them directly.
 */
package com.taldavel.mobile.help;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.taldavel.mobile.CoreApplication;
import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.LogSenderDialogFragment;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.Date;

/**
 * Implements the simple dialog listener so the erase and mark-unsent confirmation dialogs, created
 * with this fragment as listener, report their button taps back here.
 */
public class SupportFragment extends Fragment implements
        SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener {

    /**
     * Digits typed so far, between zero and six characters long. It is reset to empty by onCreate,
     * by the Clear item and after any matched code. Because the fragment is retained, it survives
     * configuration changes.
     */
    private String mCode;

    /**
     * Each code is a five-digit string compared against mCode in checkCode. All twenty values are
     * distinct, so the order of the checks there does not change which handler runs.
     */
    public static String SUPPORT_ENABLE_JOBCLOCK_READER = "11221";
    public static String SUPPORT_ENABLE_POCKETCLOCK = "11222";
    public static String SUPPORT_FULL_REFRESH = "11113";
    public static String SUPPORT_JCNETACCOUNT = "11114";
    public static String SUPPORT_MARK_COLLECTED = "11115";
    public static String SUPPORT_COLLECT_ONLY = "11116";
    public static String SUPPORT_ADVANCED_SETTINGS = "11117";
    public static String SUPPORT_DELETE_LOG = "11118";
    public static String SUPPORT_TOGGLE_DOT_MODE = "11119";
    public static String SUPPORT_SEND_LOG = "11121";
    public static String SUPPORT_SEND_ACTIVITY = "11129";
    public static String SUPPORT_MARK_UNSENT = "11131";
    public static String SUPPORT_SEND_SYSTEM_LOG = "11141";
    public static String SUPPORT_ALLOW_UNKNOWN_LOCATION_ACCURACY = "11142";
    public static String SUPPORT_SEND_CRUMBS = "11146";
    public static String SUPPORT_DISABLE_FLASH = "11147";
    public static String SUPPORT_EXTENDED_LOGGING = "11161";
    public static String SUPPORT_MOCK_NETWORK_SPEED = "11151";

    /**
     * Checked in checkCode like the codes above. Keeping them apart from the first group has no
     * effect on matching.
     */
    public static String SUPPORT_ENFORCE_NETWORK_TIME = "11126";
    public static String SUPPORT_ERASE_SENT = "11128";

    /**
     * Clears the stored last refresh date. The toast shown by onCodeFullRefresh tells the user a
     * full update follows on the next sync.
     */
    public static void applyFullUpdateCommand(Context context) {
        AppSettings.setLastRefreshDate(context, null);
    }

    /**
     * Marks four entity types, by name, as not synced for the given date range, reusing one opened
     * DataContext for all four. onSimpleDialogPositiveButtonTap passes null for both dates. The
     * context is closed only after the fourth call returns.
     */
    public static void applyResendCommand(Context context, Date startDate, Date endDate) {
        DataContext dataContext = new DataContext(context);
        dataContext.open();
        dataContext.setEntityStatusNotSynced("KnownEvent", startDate, endDate);
        dataContext.setEntityStatusNotSynced("Session", startDate, endDate);
        dataContext.setEntityStatusNotSynced("FieldNote", startDate, endDate);
        dataContext.setEntityStatusNotSynced("DataTypeItem", startDate, endDate);
        dataContext.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not created again on rotation, so onCreate does not run again and
        // the partly typed code in mCode is kept.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mCode = "";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu id 17 is the only link to onOptionsItemSelected, which tests for the same number.
        // Change both together.
        MenuItem clearItem = menu.add(0, 17, 0, "Clear")
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        MenuItemCompat.setShowAsAction(clearItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The activity title is replaced each time the view is built.
        getActivity().setTitle("Support");

        View view = inflater.inflate(R.layout.help_support, container, false);

        // Only buttons one to nine are wired, so a code can contain no zero. Each listener appends
        // its own fixed digit.
        addButtonListener((Button) view.findViewById(R.id.Button1), "1");
        addButtonListener((Button) view.findViewById(R.id.Button2), "2");
        addButtonListener((Button) view.findViewById(R.id.Button3), "3");
        addButtonListener((Button) view.findViewById(R.id.Button4), "4");
        addButtonListener((Button) view.findViewById(R.id.Button5), "5");
        addButtonListener((Button) view.findViewById(R.id.Button6), "6");
        addButtonListener((Button) view.findViewById(R.id.Button7), "7");
        addButtonListener((Button) view.findViewById(R.id.Button8), "8");
        addButtonListener((Button) view.findViewById(R.id.Button9), "9");

        // The freshly inflated view is passed in because getView() would still return null while
        // onCreateView is running.
        updateCode(view);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Only the Clear item is handled. Returning false for anything else lets other menu
        // handlers process it.
        if (item.getItemId() == 17) {
            result = true;

            mCode = "";
            updateCode(getView());
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void onSimpleDialogPositiveButtonTap(String tag) {
        // The tag here must match the tag given to show() in onCodeEraseSent and onCodeMarkUnsent.
        // A tap from any other tag does nothing.
        if (tag.equals("eraseSent")) {
            DataContext dataContext = new DataContext(getActivity());
            dataContext.open();
            // Removal runs on an explicitly opened context that is closed right after. The toast
            // is shown only once the call returns.
            DataContext.removeSynced(dataContext, 0);
            dataContext.close();

            Toast.makeText(getContext(), "Sent data deleted", Toast.LENGTH_SHORT).show();
        } else if (tag.equals("markUnsent")) {
            // Null start and end dates are passed straight into applyResendCommand for all four
            // entity types.
            applyResendCommand(getContext(), null, null);

            Toast.makeText(getContext(), "All data marked as unsent", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancelling either confirmation leaves the stored data unchanged.
     */
    @Override
    public void onSimpleDialogNegativeButtonTap(String tag) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports a view of the support feature each time the fragment starts, not only when it is
        // first created.
        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_SUPPORT);
    }


    private void addButtonListener(Button button, final String digit) {
        // The digit is captured per button, so the lambda needs no lookup of which button was
        // tapped.
        button.setOnClickListener((View view) -> appendDigit(digit, view));
    }

    private void appendDigit(String digit, View view) {
        // Digits are accepted while the code is at most five long. For example, an unmatched code
        // 12345 stays on screen. One more tap makes it 123456, which is never checked, and later
        // taps are ignored until Clear.
        if (mCode.length() <= 5) {
            mCode += digit;
            updateCode(getView());

            // The check fires only at exactly five digits. Every five-digit entry, matched or not,
            // goes to the log file and to analytics before matching.
            if (mCode.length() == 5) {
                LogFile.i("SUPP:Code:" + mCode);
                AnalyticsHelper.custom(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_SUPPORT, AnalyticsHelper.ANALYTICS_PROPERTY_CODE, mCode);
                checkCode();
            }
        }
    }

    private void checkCode() {
        boolean result;

        // compareTo returning zero is an exact string match. A prefix or a longer string never
        // matches.
        if (mCode.compareTo(SUPPORT_ENABLE_JOBCLOCK_READER) == 0) {
            result = true;
            onCodeEnableJobClockReader();
        }
        else if (mCode.compareTo(SUPPORT_ENABLE_POCKETCLOCK) == 0) {
            result = true;
            onCodeEnablePocketClock();
        }
        else if (mCode.compareTo(SUPPORT_FULL_REFRESH) == 0) {
            result = true;
            onCodeFullRefresh();
        }
        else if (mCode.compareTo(SUPPORT_JCNETACCOUNT) == 0) {
            result = true;
            onCodeJCNetAccount();
        }
        else if (mCode.compareTo(SUPPORT_MARK_COLLECTED) == 0) {
            result = true;
            onCodeMarkCollected();
        }
        else if (mCode.compareTo(SUPPORT_COLLECT_ONLY) == 0) {
            result = true;
            onCodeCollectOnly();
        }
        else if (mCode.compareTo(SUPPORT_ADVANCED_SETTINGS) == 0) {
            result = true;
            onCodeAdvancedSettings();
        }
        else if (mCode.compareTo(SUPPORT_DELETE_LOG) == 0) {
            result = true;
            onCodeDeleteLog();
        }
        else if (mCode.compareTo(SUPPORT_SEND_LOG) == 0) {
            result = true;
            onCodeSendLog();
        }
        else if (mCode.compareTo(SUPPORT_SEND_SYSTEM_LOG) == 0) {
            result = true;
            onCodeSendSystemLog();
        }
        else if (mCode.compareTo(SUPPORT_ENFORCE_NETWORK_TIME) == 0) {
            result = true;
            onCodeEnforeNetworkTime();
        }
        else if (mCode.compareTo(SUPPORT_ERASE_SENT) == 0) {
            result = true;
            onCodeEraseSent();
        }
        else if (mCode.compareTo(SUPPORT_SEND_ACTIVITY) == 0) {
            result = true;
            onCodeSendActivity();
        }
        else if (mCode.compareTo(SUPPORT_ALLOW_UNKNOWN_LOCATION_ACCURACY) == 0) {
            result = true;
            onCodeAllowUnknownLocationAccuracy();
        }
        else if (mCode.compareTo(SUPPORT_MARK_UNSENT) == 0) {
            result = true;
            onCodeMarkUnsent();
        }
        else if (mCode.compareTo(SUPPORT_SEND_CRUMBS) == 0) {
            result = true;
            onCodeSendCrumbs();
        }
        else if (mCode.compareTo(SUPPORT_DISABLE_FLASH) == 0) {
            result = true;
            onCodeDisableFlash();
        }
        else if (mCode.compareTo(SUPPORT_EXTENDED_LOGGING) == 0) {
            result = true;
            onCodeExtendedLogging();
        }
        else if (mCode.compareTo(SUPPORT_MOCK_NETWORK_SPEED) == 0) {
            result = true;
            onCodeMockNetworkSpeed();
        }
        else if (mCode.compareTo(SUPPORT_TOGGLE_DOT_MODE) == 0) {
            result = true;
            onDotModeSelect();
        }
        else {
            result = false;
        }

        // Only a matched code is cleared, so an unknown code stays visible for the user to see and
        // clear.
        if (result) {
            mCode = "";
            updateCode(getView());
        }
    }

    private void onCodeAdvancedSettings() {
        Intent i = new Intent(getContext(), FragmentContainerActivity.class);
        // The target fragment is named only as a string extra, so renaming that class is not
        // caught at compile time.
        i.putExtra("fragmentClassName", "mobile.androidos.views.CloudSettingsFragment");
        startActivity(i);
    }

    /**
     * Any stored value other than 1, including 0, counts as off here, so the first use stores 1.
     */
    private void onCodeCollectOnly() {
        if (AppSettings.getCollectOnlyMode(getContext()) == 1) {
            Toast.makeText(getContext(), "Collect-Only mode disabled", Toast.LENGTH_LONG).show();
            AppSettings.setCollectOnlyMode(getContext(), 0);
        } else {
            Toast.makeText(getContext(), "Collect-Only mode enabled", Toast.LENGTH_LONG).show();
            AppSettings.setCollectOnlyMode(getContext(), 1);
        }
    }

    private void onCodeDeleteLog() {
        LogFile.delete(getContext());
        Toast.makeText(getContext(), "Log file deleted", Toast.LENGTH_SHORT).show();
    }

    /**
     * Like the other switches, the toast is shown before the new value is written. Only a stored 1
     * is treated as enabled.
     */
    private void onCodeEnableJobClockReader() {
        if (AppSettings.getEnableJobClockReader(getContext()) == 1) {
            Toast.makeText(getContext(), "JobClock Reader disabled", Toast.LENGTH_LONG).show();
            AppSettings.setEnableJobClockReader(getContext(), 0);
        } else {
            Toast.makeText(getContext(), "JobClock Reader enabled", Toast.LENGTH_LONG).show();
            AppSettings.setEnableJobClockReader(getContext(), 1);
        }
    }

    private void onCodeEnablePocketClock() {
        if (AppSettings.getEnablePocketClock(getContext()) == 1) {
            Toast.makeText(getContext(), "PocketClock disabled", Toast.LENGTH_LONG).show();
            AppSettings.setEnablePocketClock(getContext(), 0);
        } else {
            Toast.makeText(getContext(), "PocketClock enabled", Toast.LENGTH_LONG).show();
            AppSettings.setEnablePocketClock(getContext(), 1);
        }
    }

    /**
     * Only clears the refresh date through the static helper. No sync is started here.
     */
    private void onCodeFullRefresh() {
        applyFullUpdateCommand(getContext());
        Toast.makeText(getContext(), "A full update will be performed on the next sync", Toast.LENGTH_LONG).show();
    }

    private void onCodeJCNetAccount() {
        // Uses the same container activity and string extra as onCodeAdvancedSettings, so a wrong
        // class name is not caught at compile time.
        Intent i = new Intent(getContext(), FragmentContainerActivity.class);
        i.putExtra("fragmentClassName", "com.taldavel.mobile.settings.AccountViewFragment");
        startActivity(i);
    }

    /**
     * A stored 1 means records are marked collected. Any other value is switched to 1.
     */
    private void onCodeMarkCollected() {
        if (AppSettings.getMarkRecordsCollected(getContext()) == 1) {
            Toast.makeText(getContext(), "Time records will no longer be marked as collected", Toast.LENGTH_LONG).show();
            AppSettings.setMarkRecordsCollected(getContext(), 0);
        } else {
            Toast.makeText(getContext(), "Time records will be marked as collected", Toast.LENGTH_LONG).show();
            AppSettings.setMarkRecordsCollected(getContext(), 1);
        }
    }

    /**
     * The three send codes differ only in the type character passed to the log sender dialog: A, L
     * or S.
     */
    private void onCodeSendActivity() {
        sendLogs('A');
    }

    private void onCodeSendLog() {
        sendLogs('L');
    }

    private void onCodeSendSystemLog() {
        sendLogs('S');
    }

    private void onDotModeSelect() {
        // A stored value outside 0 to 3 matches no case, so the setting and toast are skipped. The
        // localization is still rebuilt below.
        int mode = AppSettings.getDotMode(getContext());

        // Cycles through the mock locales: off -> dot -> asterisk -> W -> off
        switch (mode) {
            case 0:
                Toast.makeText(getContext(), "Mock locale: Dot Land (.)", Toast.LENGTH_LONG).show();
                AppSettings.setDotMode(getContext(), 1);
                break;
            case 1:
                Toast.makeText(getContext(), "Mock locale: Asteriskia (*)", Toast.LENGTH_LONG).show();
                AppSettings.setDotMode(getContext(), 2);
                break;
            case 2:
                Toast.makeText(getContext(), "Mock locale: Dubbistan (W)", Toast.LENGTH_LONG).show();
                AppSettings.setDotMode(getContext(), 3);
                break;
            case 3:
                Toast.makeText(getContext(), "Mock locale disabled", Toast.LENGTH_LONG).show();
                AppSettings.setDotMode(getContext(), 0);
                break;
        }

        // Runs after the switch so the rebuilt localization follows the newly stored mode.
        DNBridgeHolder.getBridge().recreateLocalization();
    }
    
    private void sendLogs(char type) {
        // Without a connection the dialog is never created, and a numbered error message from Misc
        // is shown instead.
        if (!Misc.haveInternet(getContext())) {
            Toast.makeText(getContext(), Misc.generateErrorMessage(102), Toast.LENGTH_LONG).show();
        }
        else {
            // The dialog is shown with a null tag, unlike the confirmation dialogs, so it is not
            // matched in onSimpleDialogPositiveButtonTap.
            LogSenderDialogFragment dialogFragment = LogSenderDialogFragment.createInstance(type);
            dialogFragment.show(getFragmentManager(), null);
        }
    }

    /**
     * Callers pass the view explicitly. The keypad and Clear paths pass getView(), while
     * onCreateView passes the view it has just inflated.
     */
    private void updateCode(View view) {
        TextView textView = (TextView) view.findViewById(R.id.SupportTextView);
        textView.setText(mCode);
    }

    /**
     * Unlike most toggles here, 0 means off and any other value means on. Turning it off works on
     * any device, but turning it on is restricted below.
     */
    private void onCodeAllowUnknownLocationAccuracy() {
        int value = AppSettings.getAllowUnknownLocationAccuracy(getContext());
        if (value == 0) {
            // Both tests are substring matches on the device model and the OS release string. The
            // setting is written only when both contain the given text.
            if (!(Build.MODEL.contains("Motorola") && Build.VERSION.RELEASE.contains("2.3"))) {
                Toast.makeText(getContext(), "This code can only be used on Motorola devices with OS 2.3", Toast.LENGTH_LONG).show();
            } else {
                AppSettings.setAllowUnknownLocationAccuracy(getContext(), 1);
                Toast.makeText(getContext(), "GPS accuracy not required", Toast.LENGTH_SHORT).show();
            }
        } else {
            AppSettings.setAllowUnknownLocationAccuracy(getContext(), 0);
            Toast.makeText(getContext(), "GPS accuracy required", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A stored 0 switches the setting on. Any other value switches it to 0.
     */
    private void onCodeEnforeNetworkTime() {
        int value = AppSettings.getEnforceNetworkTime(getContext());
        if (value == 0) {
            AppSettings.setEnforceNetworkTime(getContext(), 1);
            Toast.makeText(getContext(), "Enforce network time enabled", Toast.LENGTH_LONG).show();
        } else {
            AppSettings.setEnforceNetworkTime(getContext(), 0);
            Toast.makeText(getContext(), "Enforce network time disabled", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Nothing is deleted here. The removal happens only when the positive button reports the
     * eraseSent tag back to this fragment.
     */
    private void onCodeEraseSent() {
        SimpleDialogFragment.newInstance(this, "Do you want to delete all sent data?", "Delete", "Cancel")
                .show(getFragmentManager(), "eraseSent");
    }

    /**
     * The tag markUnsent routes the positive tap to applyResendCommand with no date limits.
     */
    private void onCodeMarkUnsent() {
        SimpleDialogFragment.newInstance(this, "Do you want to mark all data as unsent?", "Yes", "No")
                .show(getFragmentManager(), "markUnsent");
    }

    /**
     * A stored 1 means flash is disabled. Using the code again clears it back to 0.
     */
    private void onCodeDisableFlash() {
        if (AppSettings.getDisableFlash(getContext()) == 1) {
            Toast.makeText(getContext(), "Flash enabled", Toast.LENGTH_LONG).show();
            AppSettings.setDisableFlash(getContext(), 0);
        } else {
            Toast.makeText(getContext(), "Flash disabled", Toast.LENGTH_LONG).show();
            AppSettings.setDisableFlash(getContext(), 1);
        }
    }

    private void onCodeSendCrumbs() {
        // Backdate the last send by a day so a send is due right away
        AppSettings.setCrumbLastSendDate(getContext(), new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24));
        // Rescheduling runs after the backdated date has been stored.
        CoreApplication.getCoreApplication().crumbEngineRescheduleNextSendEvent();
        Toast.makeText(getContext(), "GeoTrakker will send data now", Toast.LENGTH_LONG).show();
    }

    /**
     * A stored log level of 0 switches to 1, and any other level switches back to 0.
     */
    private void onCodeExtendedLogging() {
        int value = AppSettings.getLogLevel(getContext());
        if (value == 0) {
            AppSettings.setLogLevel(getContext(), 1);
            Toast.makeText(getContext(), "Extended log mode enabled", Toast.LENGTH_SHORT).show();
            // The stored setting and the bridge debug flag are updated in the same branch so the
            // two stay in step.
            DNBridgeHolder.getBridge().setDebugLevel(true);
        } else {
            AppSettings.setLogLevel(getContext(), 0);
            Toast.makeText(getContext(), "Extended log mode disabled", Toast.LENGTH_SHORT).show();
            DNBridgeHolder.getBridge().setDebugLevel(false);
        }
    }

    private void onCodeMockNetworkSpeed() {
        int value = AppSettings.getMockNetworkSpeed(getContext());
        // Cycles 0, 1, 2 and back to 0. Any other stored value matches no case, so nothing is
        // written and no toast is shown.
        switch (value) {
            case 0:
                Toast.makeText(getContext(), "Mock network speed: LTE", Toast.LENGTH_LONG).show();
                AppSettings.setMockNetworkSpeed(getContext(), 1);
                break;

            case 1:
                Toast.makeText(getContext(), "Mock network speed: EDGE", Toast.LENGTH_LONG).show();
                AppSettings.setMockNetworkSpeed(getContext(), 2);
                break;

            case 2:
                Toast.makeText(getContext(), "Mock network speed: disabled", Toast.LENGTH_LONG).show();
                AppSettings.setMockNetworkSpeed(getContext(), 0);
                break;
        }
    }
}
