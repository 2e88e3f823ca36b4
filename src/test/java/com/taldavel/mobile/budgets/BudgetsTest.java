package com.taldavel.mobile.budgets;

import static com.taldavel.mobile.ModuleSteps.back;
import static com.taldavel.mobile.ModuleSteps.open;
import static com.taldavel.mobile.ModuleSteps.openModule;
import static com.taldavel.mobile.ModuleSteps.rows;
import static com.taldavel.mobile.ModuleSteps.tap;
import static com.taldavel.mobile.ModuleSteps.tapRow;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobilelib.R;

import cloudstub.CloudStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Budgets from synced data, signed in as the foreman (application mask bit 4). */
@RunWith(RobolectricTestRunner.class)
public class BudgetsTest {
    private static final String BUDGET_TYPE = "D57D330D-2530-4598-9CC2-DFC95759D5E1";
    private static final String BUDGET_ITEM_TYPE = "6F1C2A4B-8E3D-4C57-9A1B-2D3E4F5A6B7C";
    private static final String BUDGET = "0B7E2C61-4F7A-4E0B-9C1D-5A6B7C8D9E01";

    private static String item(String guid, String... fieldValues) {
        StringBuilder sb = new StringBuilder("<dataItem guid=\"" + guid + "\"><values>");
        for (int i = 0; i + 1 < fieldValues.length; i += 2)
            sb.append("<value dataTypeFieldGuid=\"").append(fieldValues[i]).append("\">").append(fieldValues[i + 1]).append("</value>");
        return sb.append("</values></dataItem>").toString();
    }

    /** The office sets up a budget for Riverside with one labor and one material line. */
    private static void budgetInTheOffice() {
        CloudStub cloud = Session.cloud();
        cloud.putEntity("dataTypes", "<dataType guid=\"" + BUDGET_TYPE + "\" name=\"Budget\">"
                + "<field guid=\"A0136B25-0933-4C41-BA6A-82AB684A404E\" name=\"Jobsite\"/>"
                + "<field guid=\"B6FD5635-A808-4642-ACC9-73CCB3A12E15\" name=\"Name\"/></dataType>");
        cloud.putEntity("dataTypes", "<dataType guid=\"" + BUDGET_ITEM_TYPE + "\" name=\"Budget Item\">"
                + "<field guid=\"ED9E45F3-E299-4221-9452-481CDE86978A\" name=\"Budget\"/>"
                + "<field guid=\"EB1772BB-0D61-40D7-8ECE-C85763766075\" name=\"Cost Code\"/>"
                + "<field guid=\"E388E3CC-72EC-4C2E-9473-26122191DFF8\" name=\"Material\"/>"
                + "<field guid=\"ECD325B3-5F79-44BC-813A-8A103371492D\" name=\"Used\"/>"
                + "<field guid=\"32058728-6A7C-4519-8527-D55D665F7DEF\" name=\"Estimate\"/>"
                + "<field guid=\"4F847AA5-41F0-4576-BC74-C738EB5113D4\" name=\"Percent Complete\"/></dataType>");
        cloud.addDataItem(BUDGET_TYPE, item(BUDGET,
                "A0136B25-0933-4C41-BA6A-82AB684A404E", "80488FDD-15C0-4B19-91AE-D71478206C12",
                "B6FD5635-A808-4642-ACC9-73CCB3A12E15", "Foundation Phase"));
        cloud.addDataItem(BUDGET_ITEM_TYPE, item("0B7E2C61-4F7A-4E0B-9C1D-5A6B7C8D9E02",
                "ED9E45F3-E299-4221-9452-481CDE86978A", BUDGET,
                "EB1772BB-0D61-40D7-8ECE-C85763766075", "01989699-93B4-46BB-BD2C-3CC58B2C344C",
                "ECD325B3-5F79-44BC-813A-8A103371492D", "30",
                "32058728-6A7C-4519-8527-D55D665F7DEF", "120"));
        cloud.addDataItem(BUDGET_ITEM_TYPE, item("0B7E2C61-4F7A-4E0B-9C1D-5A6B7C8D9E03",
                "ED9E45F3-E299-4221-9452-481CDE86978A", BUDGET,
                "E388E3CC-72EC-4C2E-9473-26122191DFF8", "53B20D5F-B2D8-412D-A5A5-1E774B1D5073",
                "ECD325B3-5F79-44BC-813A-8A103371492D", "10",
                "32058728-6A7C-4519-8527-D55D665F7DEF", "40"));
    }

    @Test
    public void listDetailLaborAndMaterialItemsFromSyncedData() {
        budgetInTheOffice();
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        openModule(content, 5);

        String list = rows(content.getWindow().getDecorView());
        assertTrue(list, list.contains("[Riverside Medical Center, Foundation Phase]"));
        tapRow(content, "Foundation Phase");
        Activity detail = open(content);
        assertTrue(Session.shown(detail, "Foundation Phase"));
        assertTrue(Session.shown(detail, "25%"));

        tap(detail.findViewById(R.id.ButtonLabor), R.id.ButtonLabor);
        Activity labor = open(detail);
        String laborRows = rows(labor.getWindow().getDecorView());
        assertTrue(laborRows, laborRows.contains("Concrete Forming"));
        labor.finish();
        back(labor);

        tap(detail.findViewById(R.id.ButtonMaterial), R.id.ButtonMaterial);
        Activity materials = open(detail);
        String materialRows = rows(materials.getWindow().getDecorView());
        assertTrue(materialRows, materialRows.contains("Ready-Mix 4000 PSI"));
    }

    @Test
    public void laborItemWithAnEstimateButNothingUsedShowsInTheLaborList() {
        budgetInTheOffice();
        // The office adds a Steel Erection line that has an estimate and no Used value yet.
        String steel = Session.cloud().addDataItem(BUDGET_ITEM_TYPE, item("0B7E2C61-4F7A-4E0B-9C1D-5A6B7C8D9E04",
                "ED9E45F3-E299-4221-9452-481CDE86978A", BUDGET,
                "EB1772BB-0D61-40D7-8ECE-C85763766075", "B6A92775-2E9C-45F5-AE19-DA15B85A60B9",
                "32058728-6A7C-4519-8527-D55D665F7DEF", "80"));
        try {
            ContentActivity content = Session.signIn(Session.MANAGER_PIN);
            openModule(content, 5);
            tapRow(content, "Foundation Phase");
            Activity detail = open(content);
            tap(detail.findViewById(R.id.ButtonLabor), R.id.ButtonLabor);
            Activity labor = open(detail);
            String laborRows = rows(labor.getWindow().getDecorView());
            assertTrue(laborRows, laborRows.contains("Steel Erection") && laborRows.contains("0/80"));
            assertTrue(laborRows, laborRows.contains("Concrete Forming"));
        } finally {
            Session.cloud().removeEntity(steel);
        }
    }
}
