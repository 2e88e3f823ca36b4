package com.taldavel.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.taldavel.host.Launcher;
import com.taldavel.host.Screen;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.core.ModuleListItem;
import com.taldavel.mobilelib.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What a user does on the module screens: drawer, tabs, rows, buttons, and screens opened for a result. */
public final class ModuleSteps {
    private static final Map<Activity, Object[]> opened = new HashMap<>();

    private ModuleSteps() {
    }

    /** Taps the drawer's module item with that id. */
    public static void openModule(ContentActivity content, int moduleId) {
        ListView list = content.findViewById(R.id.navigation_drawer).findViewById(R.id.ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ModuleListItem) list.getAdapter().getItem(i)).getId() == moduleId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Launcher.idle();
                return;
            }
        }
        throw new AssertionError("no module " + moduleId + " in the drawer");
    }

    /** Taps the visible view whose text is exactly that text (a tab, a button, a label). */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null)
            throw new AssertionError("no '" + text + "' in " + Screen.visibleTexts(root));
        view.performClick();
        Launcher.idle();
    }

    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    public static void tap(View root, int id) {
        root.findViewById(id).performClick();
        Launcher.idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The texts of every row of the first visible list under root ("" when no list shows). */
    public static String rows(View root) {
        ListView list = list(root);
        StringBuilder sb = new StringBuilder();
        if (list == null)
            return "";
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            sb.append(Screen.visibleTexts(list.getAdapter().getView(i, null, list))).append('\n');
        return sb.toString();
    }

    /** Taps the first row of the first visible list under root that shows the text. */
    public static void tapRow(View root, String text) {
        ListView list = list(root);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (Screen.visibleTexts(row).stream().anyMatch(t -> t.contains(text))) {
                list.performItemClick(row, i, adapter.getItemId(i));
                Launcher.idle();
                return;
            }
        }
        throw new AssertionError("no row '" + text + "' in\n" + rows(root));
    }

    public static void tapRow(Activity activity, String text) {
        tapRow(activity.getWindow().getDecorView(), text);
    }

    public static ListView list(View root) {
        if (root instanceof ListView && root.getVisibility() == View.VISIBLE && root.isShown())
            return (ListView) root;
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = list(((ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The added fragment of that class, searched through child fragment managers too. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        T found = find(activity.getSupportFragmentManager().getFragments(), type);
        if (found == null)
            throw new AssertionError("no " + type.getSimpleName() + " shown");
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f) && f.isAdded())
                return (T) f;
            T child = find(f.getChildFragmentManager().getFragments(), type);
            if (child != null)
                return child;
        }
        return null;
    }

    /**
     * The newest activity start (the starts are recorded for all activities together, newest
     * first), with its request code, or null as code when it was not started for a result.
     * Clears the older ones.
     */
    public static Object[] lastStarted(Activity any) {
        ShadowActivity shadow = shadowOf(any);
        Intent last = shadow.getNextStartedActivity();
        while (shadow.getNextStartedActivity() != null)
            ;
        ShadowActivity.IntentForResult lastForResult = shadow.getNextStartedActivityForResult();
        while (shadow.getNextStartedActivityForResult() != null)
            ;
        assertTrue("nothing started", last != null);
        boolean forResult = lastForResult != null && lastForResult.intent == last;
        return new Object[] {last, forResult ? lastForResult.requestCode : null};
    }

    /** Opens the activity last started (from parent), as the system would. */
    public static Activity open(Activity parent) {
        Object[] started = lastStarted(parent);
        Intent intent = (Intent) started[0];
        Activity child = Launcher.follow(intent);
        opened.put(child, new Object[] {parent, intent, started[1]});
        // the opener goes to the background, as under the system
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(parent);
        ReflectionHelpers.callInstanceMethod(Activity.class, parent, "performStop",
                ClassParameter.from(boolean.class, true), ClassParameter.from(String.class, "stop"));
        Launcher.idle();
        return child;
    }

    /** Once child has finished, brings the activity that opened it back with the child's result. */
    public static Activity back(Activity child) {
        assertTrue(child.getIntent().getStringExtra("fragmentClassName") + " has not finished: " + Screen.visibleTexts(child.getWindow().getDecorView()), child.isFinishing());
        Object[] from = opened.remove(child);
        Activity parent = (Activity) from[0];
        ReflectionHelpers.callInstanceMethod(Activity.class, parent, "performRestart",
                ClassParameter.from(boolean.class, true));
        // by the request code it was started with (receiveResult's lookup is by intent, and these
        // screens share one)
        if (from[2] != null)
            shadowOf(parent).callOnActivityResult((Integer) from[2], shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ReflectionHelpers.callInstanceMethod(Activity.class, parent, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "resume"));
        Launcher.idle();
        return parent;
    }

    /**
     * Opens what parent started (a storyboard page, a chooser), taps the rows in turn, following any
     * screen a tap opens, then hands the results back down the chain.
     */
    public static void choose(Activity parent, String... rowTexts) {
        List<Activity> chain = new ArrayList<>();
        Activity current = open(parent);
        chain.add(current);
        for (String text : rowTexts) {
            tapRow(current, text);
            if (!current.isFinishing() && shadowOf(current).peekNextStartedActivity() != null) {
                current = open(current);
                chain.add(current);
            }
        }
        for (int i = chain.size() - 1; i >= 0; i--)
            back(chain.get(i));
    }

    /** Taps the activity's menu item with that id. */
    public static void menu(Activity activity, int itemId) {
        assertTrue("menu item " + itemId, shadowOf(activity).clickMenuItem(itemId));
        Launcher.idle();
    }

    /** The newest dialog's button with that text, tapped. */
    public static void tapDialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.getWindow().getDecorView(), text);
    }
}
