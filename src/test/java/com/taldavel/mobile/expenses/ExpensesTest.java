package com.taldavel.mobile.expenses;

import static com.taldavel.mobile.ModuleSteps.back;
import static com.taldavel.mobile.ModuleSteps.choose;
import static com.taldavel.mobile.ModuleSteps.menu;
import static com.taldavel.mobile.ModuleSteps.open;
import static com.taldavel.mobile.ModuleSteps.openModule;
import static com.taldavel.mobile.ModuleSteps.rows;
import static com.taldavel.mobile.ModuleSteps.tap;
import static com.taldavel.mobile.ModuleSteps.tapDialogButton;
import static com.taldavel.mobile.ModuleSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.taldavel.host.Launcher;
import com.taldavel.host.Screen;
import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.dotnet.DNDataService;
import com.taldavel.mobile.dotnet.ExpenseInfo;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Expenses, signed in as the foreman (application mask bit 1). */
@RunWith(RobolectricTestRunner.class)
public class ExpensesTest {
    private static final String SITE = "80488FDD-15C0-4B19-91AE-D71478206C12";
    private static final String FUEL = "FB63953F-8FF1-485F-B06F-42CEEE1A8D96";
    private static final String MARIA = "19A2843E-0643-4DD8-B85E-4F8A0F086ED2";

    private static ContentActivity expenses() {
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        openModule(content, 10);
        return content;
    }

    private static String history(ContentActivity content) {
        return rows(content.getWindow().getDecorView());
    }

    @Test
    public void addThenHistoryViewEditDeleteAsTheHostSeesThem() {
        ContentActivity content = expenses();

        tap(content.findViewById(R.id.ButtonEmployee), R.id.ButtonEmployee);
        choose(content, "All employees", "Lopez");
        tap(content.findViewById(R.id.ButtonJobsite), R.id.ButtonJobsite);
        choose(content, "All locations", "Riverside Medical Center");
        tap(content.findViewById(R.id.ButtonExpenseType), R.id.ButtonExpenseType);
        choose(content, "Fuel");
        ((EditText) content.findViewById(R.id.EditTextAmountValue)).setText("12.50");
        tap(content.findViewById(R.id.ButtonDate), R.id.ButtonDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        tap(content.findViewById(R.id.ButtonSave), R.id.ButtonSave);

        assertEquals("Expense recorded!", ShadowToast.getTextOfLatestToast());
        List<ExpenseInfo> hostView = DNDataService.fetchExpenses();
        assertEquals(1, hostView.size());
        assertEquals("12.50", hostView.get(0).amount);
        assertEquals("Fuel", hostView.get(0).typeName);
        assertEquals("Riverside Medical Center", hostView.get(0).locationName);
        assertEquals(MARIA, hostView.get(0).employeeId.toUpperCase());
        assertTrue(hostView.get(0).date, hostView.get(0).date.startsWith("2026-03-14"));

        tap(content, "History");
        // the list rounds to whole units; the record keeps the cents
        assertTrue(history(content), history(content).contains("$13"));
        tapRow(content, "$13");
        Activity view = open(content);
        assertTrue(Session.shown(view, "$12.50"));
        assertTrue(Session.shown(view, "Fuel"));
        menu(view, 6);
        Activity edit = open(view);
        ((EditText) edit.findViewById(R.id.EditTextAmountValue)).setText("15.75");
        tap(edit.findViewById(R.id.ButtonSave), R.id.ButtonSave);
        back(edit);
        assertTrue(Session.shown(view, "$15.75"));
        menu(view, 7);
        tapDialogButton("Delete");
        back(view);
        assertFalse(history(content).contains("$16"));
        assertTrue(DNDataService.fetchExpenses().isEmpty());
    }

    @Test
    public void saveNeedsAnEmployeeAmountsKeepTwoDecimalsAndTheHostsChangesShowInHistory() {
        ContentActivity content = expenses();
        tap(content.findViewById(R.id.ButtonSave), R.id.ButtonSave);
        assertTrue(Screen.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please choose an employee"));
        ShadowDialog.getLatestDialog().dismiss();
        EditText amount = content.findViewById(R.id.EditTextAmountValue);
        amount.setText("4.5");
        amount.append("7");
        amount.append("9");
        assertEquals("4.57", amount.getText().toString());
        amount.setText("");

        ExpenseInfo expense = new ExpenseInfo();
        expense.date = "2026-03-14T09:30:00.0000000-07:00";
        expense.amount = "8.25";
        expense.comments = "";
        expense.employeeId = MARIA;
        expense.locationId = SITE;
        expense.typeId = FUEL;
        assertTrue(DNDataService.addNewExpense(expense));
        openModule(content, 1);
        openModule(content, 10);
        tap(content, "History");
        assertTrue(history(content), history(content).contains("$8"));

        expense.guid = DNDataService.fetchExpenses().get(0).guid;
        expense.amount = "9.00";
        assertTrue(DNDataService.updateUnsentExpense(expense));
        assertEquals("9.00", DNDataService.fetchExpense(expense.guid).amount);
        assertTrue(DNDataService.deleteUnsentExpense(expense.guid));
        assertTrue(DNDataService.fetchExpenses().isEmpty());
    }
}
