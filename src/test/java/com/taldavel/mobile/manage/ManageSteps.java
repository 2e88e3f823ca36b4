package com.taldavel.mobile.manage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.taldavel.host.Launcher;
import com.taldavel.host.Screen;
import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobilelib.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a signed-in user does on the Manage screens: the drawer, list rows, menu items, typing,
 * dialogs, and leaving a screen (its result goes back and the screen below starts again).
 */
final class ManageSteps {
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    private ManageSteps() {
    }

    /** Signs in with the PIN and picks "Manage" in the drawer. */
    static ContentActivity openManage(String pin) {
        ContentActivity content = signIn(pin);
        pickModule(content, "Manage");
        return content;
    }

    /** Session.signIn on a fresh install. */
    static ContentActivity signIn(String pin) {
        screens.clear();
        return Session.signIn(pin);
    }

    static void pickModule(ContentActivity content, String module) {
        tapRow((ListView) content.findViewById(R.id.ListView), module);
    }

    /** The rows of the Manage menu. */
    static List<String> manageItems(ContentActivity content) {
        return rows(manageFragment(content).getListView());
    }

    /** Taps a row of the Manage menu and returns the screen it opens. */
    static Activity openManageItem(ContentActivity content, String title) {
        tapRow(manageFragment(content).getListView(), title);
        return follow(content);
    }

    private static ManageFragment manageFragment(ContentActivity content) {
        for (Fragment f : content.getSupportFragmentManager().getFragments())
            if (f instanceof ManageFragment && f.getView() != null)
                return (ManageFragment) f;
        throw new AssertionError("Manage is not shown");
    }

    /** Opens the screen the activity started, as the system does; the one below it stops. */
    static Activity follow(Activity parent) {
        Intent intent = shadowOf(parent).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError("nothing was started");
        ActivityController<? extends Activity> below = screens.get(parent);
        if (below != null)
            below.pause();
        ActivityController<? extends Activity> controller;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below != null)
            below.stop();
        screens.put(controller.get(), controller);
        Launcher.idle();
        return controller.get();
    }

    /** The screen has finished: its result goes to the one below, which starts and resumes again. */
    static void back(Activity parent, Activity child) {
        if (!child.isFinishing())
            throw new AssertionError("the screen did not close: " + Screen.describe(child));
        ActivityController<? extends Activity> closing = screens.remove(child);
        closing.pause();
        ActivityController<? extends Activity> below = screens.get(parent);
        if (below != null)
            below.restart();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        if (below != null)
            below.resume();
        closing.stop().destroy();
        Launcher.idle();
    }

    /** The device loses its network (e.g. on a site without signal). */
    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) Launcher.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The rows' visible texts, in list order, each row's texts joined by " / ". */
    static List<String> rows(Activity activity) {
        return rows(list(activity));
    }

    static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            texts.add(String.join(" / ", Screen.visibleTexts(row(list, i))));
        return texts;
    }

    private static View row(ListView list, int position) {
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    /** Taps the row showing the text and returns the row's view. */
    static View tapRow(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = row(list, i);
            if (Screen.visibleTexts(row).contains(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                Launcher.idle();
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    static View tapRow(Activity activity, String text) {
        return tapRow(list(activity), text);
    }

    /** Taps a list row and returns the screen it opens. */
    static Activity openRow(Activity activity, String text) {
        tapRow(list(activity), text);
        return follow(activity);
    }

    /** The options menu as the action bar builds it. */
    static Menu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    static List<String> menuTitles(Activity activity) {
        Menu menu = menu(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                titles.add(String.valueOf(menu.getItem(i).getTitle()));
        return titles;
    }

    static void tapMenu(Activity activity, String title) {
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                Launcher.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title + " in " + menuTitles(activity));
    }

    /** Taps a menu item and returns the screen it opens. */
    static Activity openMenu(Activity activity, String title) {
        tapMenu(activity, title);
        return follow(activity);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Launcher.idle();
    }

    /** The message of the dialog on top, or null. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps the dialog's positive button (e.g. "Change", "Yes"). */
    static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launcher.idle();
    }

    static boolean shows(Activity activity, String text) {
        return Session.shown(activity, text);
    }
}
