package com.taldavel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cloudstub.CloudStub;

import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobilelib.R;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * What the host and a user do to reach a state: the replacement cloud service started and the
 * settings pointed at it, the host screens' broadcasts, device setup and sign-in through the app.
 */
public final class Session {
    public static final String ACTIVATION_CODE = "kqe4-wx7c-dm3a";
    public static final String EXPIRED_CODE = "exp5-ird9-8zoc";
    public static final String WORKER_PIN = "1234";
    public static final String MANAGER_PIN = "9876";

    private static CloudStub _cloud;

    private Session() {
    }

    /** Starts the replacement cloud service on a free port and points the app's settings at it. */
    public static CloudStub cloud() {
        if (_cloud == null) {
            try {
                _cloud = CloudStub.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(_cloud::stop));
        }
        Launcher.context().getSharedPreferences("CorePrefs", Context.MODE_PRIVATE).edit()
                .putString("cloudServiceUrl", _cloud.url())
                .putString("v4ApiUrl", _cloud.url())
                .putString("v3ApiUrl", _cloud.url())
                .commit();
        return _cloud;
    }

    public static StandInBridge bridge() {
        return HostApplication.getBridge();
    }

    /** The newest host screen of that name, as the stand-in bridge created it. */
    public static StandInScreenFragment hostScreen(String screenName) {
        for (int i = bridge().createdScreens.size() - 1; i >= 0; i--) {
            Fragment f = bridge().createdScreens.get(i);
            if (f instanceof StandInScreenFragment && screenName.equals(((StandInScreenFragment) f).getScreenName()))
                return (StandInScreenFragment) f;
        }
        throw new AssertionError("no host screen " + screenName + " in " + bridge().createdScreenNames);
    }

    /** The broadcast a host screen sends: "command" or "navigation", with its view model id. */
    public static void hostBroadcast(String screenName, String kind, String action, String... extras) {
        Intent intent = new Intent(kind);
        intent.setPackage(Launcher.context().getPackageName());
        intent.putExtra("viewModelId", hostScreen(screenName).getViewModelId());
        intent.putExtra("action", action);
        for (int i = 0; i + 1 < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        Launcher.context().sendBroadcast(intent);
        Launcher.idle();
    }

    /** Idles the main looper until the condition holds, while background work runs. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + "; log:\n" + logTail());
            Launcher.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * With a progress dialog just asked for and its work running: back is pressed, which must
     * leave the dialog up, then the app goes to the background; waits until the work is done.
     */
    public static void pressBackThenLeave(FragmentActivity activity, String what, BooleanSupplier done) {
        activity.getSupportFragmentManager().executePendingTransactions();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        if (!dialog.isShowing())
            throw new AssertionError("back closed the dialog before " + what);
        Launcher.sendToBackground(activity);
        waitUntil(what, done);
    }

    /** The app's log without stack frames, newest last. */
    public static String logTail() {
        StringBuilder sb = new StringBuilder();
        for (String line : com.taldavel.mobile.util.LogFile.getContents().toString().split("\n"))
            if (!line.contains("\t\t"))
                sb.append(line).append('\n');
        return sb.substring(Math.max(0, sb.length() - 4000));
    }

    /**
     * Device setup as a user does it: the host's Welcome page sends COMMAND_SETUP_CONNECT, the
     * activation-code page opens, the code is typed and Activate tapped. Returns the activation page's
     * activity, once it has finished or settled on an error.
     */
    public static Activity enterActivationCode(ContentActivity content, String code) {
        hostBroadcast("mobile.androidos.views.WelcomeFragment", "command", "COMMAND_SETUP_CONNECT");
        Intent next = shadowOf(content).peekNextStartedActivityForResult().intent;
        Activity form = Launcher.follow(next);
        ((EditText) form.findViewById(R.id.EditTextActivationCodeValue)).setText(code);
        ((EditText) form.findViewById(R.id.EditTextNicknameValue)).setText("Tablet");
        form.findViewById(R.id.ButtonActivate).performClick();
        Launcher.idle();
        return form;
    }

    /** Sets the device up with the valid code and returns the login page it lands on. */
    public static ContentActivity setUpDevice() {
        cloud();
        ContentActivity content = (ContentActivity) Launcher.launch();
        Activity form = enterActivationCode(content, ACTIVATION_CODE);
        waitUntil("setup to finish", form::isFinishing);
        ShadowActivity shadow = shadowOf(content);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Launcher.idle();
        return content;
    }

    /** Sets the device up and signs in with the PIN through the host's sign-in page. */
    public static ContentActivity signIn(String pin) {
        ContentActivity content = setUpDevice();
        hostBroadcast("mobile.androidos.views.SignInFragment", "command", "signIn", "pin", pin);
        waitUntil("sign-in", () -> AppSettings.getEmployeeGuid(Launcher.context()) != null);
        Launcher.idle();
        return content;
    }

    public static boolean shown(Activity activity, String text) {
        return Screen.visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    public static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
