package com.taldavel.mobile.mobileforms;

import static com.taldavel.mobile.ModuleSteps.back;
import static com.taldavel.mobile.ModuleSteps.open;
import static com.taldavel.mobile.ModuleSteps.openModule;
import static com.taldavel.mobile.ModuleSteps.rows;
import static com.taldavel.mobile.ModuleSteps.tap;
import static com.taldavel.mobile.ModuleSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.ModuleSteps;
import com.taldavel.mobile.common.DrawingCaptureView;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** A library form from the synced storyboards, filled page by page and sent. */
@RunWith(RobolectricTestRunner.class)
public class MobileFormsTest {
    private static final String INSPECTION = "3E1D7B52-6A0C-4F1E-9D2B-7C8A9B0C1D20";
    private static final String F_HAZARDS = "3E1D7B52-6A0C-4F1E-9D2B-7C8A9B0C1D21";
    private static final String F_CREW = "3E1D7B52-6A0C-4F1E-9D2B-7C8A9B0C1D22";
    private static final String F_DATE = "3E1D7B52-6A0C-4F1E-9D2B-7C8A9B0C1D23";
    private static final String F_WEATHER = "3E1D7B52-6A0C-4F1E-9D2B-7C8A9B0C1D24";
    private static final String F_SIGNATURE = "3E1D7B52-6A0C-4F1E-9D2B-7C8A9B0C1D25";

    private static String field(String guid, String type, int order, String valueGuid, String caption, String inner) {
        return "<field guid=\"" + guid + "\" type=\"" + type + "\" order=\"" + order + "\""
                + (valueGuid != null ? " valueGuid=\"" + valueGuid + "\"" : "") + ">"
                + "<texts><text languageID=\"0\">" + caption + "</text></texts>" + inner + "</field>";
    }

    private static String mapping(String valueGuid, String fieldGuid) {
        return "<mapping valueGuid=\"" + valueGuid + "\" dataTypeFieldGuid=\"" + fieldGuid + "\"/>";
    }

    /** The office publishes a two-page library form saving a "Daily Inspection" item. */
    private static void formInTheOffice() {
        Session.cloud().putEntity("dataTypes", "<dataType guid=\"" + INSPECTION + "\" name=\"Daily Inspection\">"
                + "<field guid=\"" + F_HAZARDS + "\" name=\"Hazards\"/><field guid=\"" + F_CREW + "\" name=\"Crew Size\"/>"
                + "<field guid=\"" + F_DATE + "\" name=\"Date\"/><field guid=\"" + F_WEATHER + "\" name=\"Weather\"/>"
                + "<field guid=\"" + F_SIGNATURE + "\" name=\"Signature\"/></dataType>");
        String v = "7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C3";
        Session.cloud().putEntity("storyboards", "<storyboard guid=\"7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C20\">"
                + "<pages name=\"Daily Inspection\" library=\"true\" clock=\"false\">"
                + "<page guid=\"7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C21\" order=\"1\" type=\"simple\">"
                + "<titles><title languageID=\"0\">Daily Inspection</title></titles><fields>"
                + field("7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C41", "textbox", 1, v + "1", "Hazards", "")
                + field("7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C42", "textbox", 2, v + "2", "Crew size", "").replace("type=\"textbox\" order=\"2\"", "type=\"textbox\" order=\"2\" input=\"decimal\"")
                + field("7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C43", "datepicker", 3, v + "3", "Inspection date", "")
                + field("7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C44", "button", 4, null, "Next", "<actions><action type=\"commit\"/><action type=\"next\"/></actions>")
                + "</fields></page>"
                + "<page guid=\"7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C22\" order=\"2\" type=\"simple\">"
                + "<titles><title languageID=\"0\">Sign off</title></titles><fields>"
                + field("7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C45", "combobox", 1, v + "4", "Weather",
                        "<items><item value=\"clear\">Clear</item><item value=\"rain\">Rain</item></items>")
                + field("7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C46", "signature", 2, v + "5", "Signature", "")
                + field("7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C47", "button", 3, null, "Done", "<actions><action type=\"commit\"/><action type=\"close\"/></actions>")
                + "<field guid=\"7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C48\" type=\"after\"><actions>"
                + "<action type=\"save\" dataTypeGuid=\"" + INSPECTION + "\"><mappings>"
                + mapping(v + "1", F_HAZARDS) + mapping(v + "2", F_CREW) + mapping(v + "3", F_DATE)
                + mapping(v + "4", F_WEATHER) + mapping(v + "5", F_SIGNATURE)
                + "</mappings></action></actions></field>"
                + "</fields></page></pages></storyboard>");
    }

    /** The newest popup window's list (the drop-down's menu). */
    private static ListView popupList() {
        Object global = ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance");
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        return ModuleSteps.list(views.get(views.size() - 1));
    }

    private static void sign(DrawingCaptureView pad) {
        pad.layout(0, 0, 300, 120);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 280, 90, 0));
        Launcher.idle();
    }

    @Test
    public void fillALibraryFormPageByPageAndSendItsItem() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        formInTheOffice();
        ContentActivity content = Session.signIn(Session.WORKER_PIN);
        openModule(content, 11);

        String forms = rows(content.getWindow().getDecorView());
        assertTrue(forms, forms.contains("Daily Inspection") && forms.contains("Site Safety Check"));
        tapRow(content, "Daily Inspection");
        Activity first = open(content);
        ((EditText) first.getWindow().getDecorView().findViewWithTag("7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C41")).setText("Open trench");
        ((EditText) first.getWindow().getDecorView().findViewWithTag("7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C42")).setText("6");
        View date = first.getWindow().getDecorView().findViewWithTag("7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C43");
        tap(date, R.id.TextViewDateTimeLabel);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 4, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        tap(first, "Next");

        Activity second = open(first);
        View weather = second.getWindow().getDecorView().findViewWithTag("7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C45");
        tap(weather, R.id.TextViewSpinnerLabel);
        ListView choices = popupList();
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        Launcher.idle();
        sign((DrawingCaptureView) second.getWindow().getDecorView().findViewWithTag("7A0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C46"));
        tap(second, "Done");
        assertEquals("Form Saved", ShadowToast.getTextOfLatestToast());
        back(back(second));

        openModule(content, 1);
        Session.hostBroadcast("mobile.androidos.views.TimeClockFragment", "command", "sync");
        Session.waitUntil("the form's item to reach the service", () -> Session.cloud().dataItems().stream()
                .anyMatch(i -> "Open trench".equals(i.get("value:" + F_HAZARDS))));
        Map<String, String> item = Session.cloud().dataItems().stream()
                .filter(i -> "Open trench".equals(i.get("value:" + F_HAZARDS))).findFirst().get();
        assertEquals("6", item.get("value:" + F_CREW));
        assertTrue(item.get("value:" + F_DATE), item.get("value:" + F_DATE).startsWith("2026-05-04"));
        assertEquals("rain", item.get("value:" + F_WEATHER));
        // the signature travels as the image itself, not the device's file path
        assertNotNull(item.get("value:" + F_SIGNATURE));
        assertFalse(item.get("value:" + F_SIGNATURE).startsWith("file:"));
    }
}
