/*
 * Shows a first-level chooser menu for a storyboard page, with lists of employees, locations, cost
 * codes and equipment, recents, and shortcuts to the current employee and to the jobsite and cost
 * code of that employee's latest known event. onCreate builds the Item rows either from an
 * explicit "entityChoices" bundle or from defaults filtered by "restrictedTypes", "timeCardsOnly"
 * and settings, and hands them to DefaultListAdapter. onListItemClick routes by item id. Shortcut
 * items write a guid and name into the storyboard bundle and advance through StoryboardContext.
 * List items open ChooserFragment or ChooserRecentFragment in a FragmentContainerActivity under
 * request code 19, and a successful child result is passed straight back to the host activity,
 * which then finishes.
 */
package com.taldavel.mobile.common;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ChooserDefaultFragment extends ListFragment {
    /**
     * Item ids; the first six also equal the entity kind that onListItemClick passes to
     * showEntityChooser, and an id missing from its switch does nothing on click.
     */
    public final static int kItemEmployee = 1;
    public final static int kItemJobsite = 2;
    public final static int kItemActivity = 3;
    public final static int kItemEquipment = 4;
    public final static int kItemMaterial = 5;
    public final static int kItemExpenseType = 6;
    public final static int kItemCurrentEmployee = 7;
    public final static int kItemCurrentJobsite = 8;
    public final static int kItemCurrentActivity = 9;
    public final static int kItemRecents = 10;

    private Bundle _storyboardContext;
    private String _pageGuid;
    /**
     * Read from "returnEmployeeDetail"; when true, selectedCurrentEmployee stores the output of
     * Misc.getEmployeeData as the employee name in place of the saved name.
     */
    private Boolean _returnEmployeeDetail;

    /**
     * One menu row: a display name, an optional subtitle that is hidden when null, and the id that
     * onListItemClick switches on.
     */
    private class Item {
        private String _name;
        private String _subtitle;
        private int _id;
        public Item(String name, String subtitle, int id) {
            _name = name;
            _subtitle = subtitle;
            _id = id;
        }

        public Item(String name, int id) {
            this(name, null, id);
        }

        public int getId() {
            return _id;
        }

        public String getName() {
            return _name;
        }

        public String getSubtitle() { return _subtitle; }
    }

    /**
     * List adapter for the chooser menu items.
     */
    private class DefaultListAdapter extends BaseAdapter {
        private Activity _activity;
        private List<Item> _items;

        DefaultListAdapter(List<Item> menuItems, Activity activity) {
            super();
            _activity = activity;
            _items = menuItems;
        }

        public int getCount() {
            return _items.size();
        }

        public Object getItem(int position) {
            return _items.get(position);
        }

        /**
         * The row position doubles as the id; click handling uses Item.getId instead.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, and subtitle visibility is set in both branches so a reused row
            // never keeps a previous row's subtitle.
            if (convertView == null) {
                convertView = _activity.getLayoutInflater().inflate(R.layout.common_list_item_2_line_icon, null);
            }

            TextView lblListItem = (TextView) convertView.findViewById(R.id.ListItemTitle);
            lblListItem.setText(_items.get(position).getName());
            TextView lblSubtitle = (TextView) convertView.findViewById(R.id.ListItemSubtitle);
            if (_items.get(position).getSubtitle() != null) {
                lblSubtitle.setText(_items.get(position).getSubtitle());
                lblSubtitle.setVisibility(View.VISIBLE);
            } else {
                lblSubtitle.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Opens and closes its own DataContext, and returns null when the employee has no known event.
     */
    private KnownEvent getMostRecentEvent(String employeeGuid) {
        DataContext context = new DataContext(getContext());
        context.open();
        // Escape quotes so the guid cannot break out of the SQL literal
        String escapedGuid = employeeGuid == null ? null : employeeGuid.replace("'", "''");
        // Sorting newest first by TouchDate with LIMIT 1 means only the latest event's guid is
        // read.
        Cursor cusEvent = context.select("SELECT k.Guid, k.JobsiteGuid, k.CostCodeGuid FROM tb_KnownEvent k WHERE k.EmployeeGuid = '" + escapedGuid + "' ORDER BY k.TouchDate DESC LIMIT 1");
        // An empty result leaves the cursor after the last row, which gives a null guid and so a
        // null return.
        String knownEventGuid = (cusEvent.isAfterLast() ? null : FormatSql.stringFromSql(cusEvent, 0));
        cusEvent.close();

        KnownEvent retEvent = null;
        if (knownEventGuid != null) {
            // Fetch it
            retEvent = (KnownEvent) context.fetchEntityWithGuid("KnownEvent", knownEventGuid);
        }

        // Close the context
        context.close();
        return retEvent;
    }

    /**
     * Re-reads the latest event at click time; if the event has no cost code, nothing is stored
     * and the menu stays open. The stored name is the full menu label, for example the localized
     * "My cost code" text with the description in parentheses.
     */
    private void selectedCurrentActivity(String costCodeName) {
        KnownEvent retEvent = getMostRecentEvent(AppSettings.getEmployeeGuid(getContext()));
        if (retEvent != null && retEvent.getCostCodeGuid() != null) {
            _storyboardContext.putString("activityGuid", retEvent.getCostCodeGuid());
            _storyboardContext.putString("activityName", costCodeName);
            StoryboardContext.showNextPageOrClose(_storyboardContext, getContext(), this, _pageGuid, "next");
        }
    }

    /**
     * Unlike the other shortcuts this always advances: it stores employeeGuid, employeeName and an
     * "employees" bundle holding a single entry from that guid to that name.
     */
    private void selectedCurrentEmployee(String employeeName) {
        Bundle mEmployeeChoices = new Bundle();
        String  employeeGuid = AppSettings.getEmployeeGuid(getContext());
        String mEmployeeName = AppSettings.getEmployeeName(getContext());
        if (_returnEmployeeDetail) {
            mEmployeeName = Misc.getEmployeeData(new DataContext(getContext()), employeeGuid);
        }
        _storyboardContext.putString("employeeGuid", employeeGuid);
        _storyboardContext.putString("employeeName", mEmployeeName);
        mEmployeeChoices.putString(employeeGuid, mEmployeeName);
        _storyboardContext.putBundle("employees", mEmployeeChoices);
        StoryboardContext.showNextPageOrClose(_storyboardContext, getContext(), this, _pageGuid, "next");
    }

    /**
     * Same pattern as selectedCurrentActivity, using the event's jobsite guid and the "My
     * location" label.
     */
    private void selectedCurrentJobsite(String jobsiteName) {
        KnownEvent retEvent = getMostRecentEvent(AppSettings.getEmployeeGuid(getContext()));
        if (retEvent != null && retEvent.getJobsiteGuid() != null) {
            _storyboardContext.putString("jobsiteGuid", retEvent.getJobsiteGuid());
            _storyboardContext.putString("jobsiteName", jobsiteName);
            StoryboardContext.showNextPageOrClose(_storyboardContext, getContext(), this, _pageGuid, "next");
        }
    }

    /**
     * Both launches pass the storyboard bundle and page guid on, so the child fragment continues
     * the same storyboard.
     */
    private void selectedRecents() {
        Intent choiceIntent = new Intent(getContext(), FragmentContainerActivity.class);
        choiceIntent.putExtra("fragmentClassName", "com.taldavel.mobile.common.ChooserRecentFragment");
        choiceIntent.putExtra("storyboardContext", _storyboardContext);
        choiceIntent.putExtra("pageGuid", _pageGuid);
        startActivityForResult(choiceIntent, 19);
    }

    private void showEntityChooser(int entityKind) {
        Intent choiceIntent = new Intent(getContext(), FragmentContainerActivity.class);
        choiceIntent.putExtra("fragmentClassName", "com.taldavel.mobile.common.ChooserFragment");
        choiceIntent.putExtra("entityKind", entityKind);
        choiceIntent.putExtra("storyboardContext", _storyboardContext);
        choiceIntent.putExtra("pageGuid", _pageGuid);
        startActivityForResult(choiceIntent, 19);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both launches use request code 19; a cancelled child leaves this menu open.
        if ((requestCode == 19) && (resultCode == Activity.RESULT_OK)) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Storyboard support
        Intent intent = getActivity().getIntent();
        _storyboardContext =  intent.getBundleExtra("storyboardContext");
        _pageGuid = intent.getStringExtra("pageGuid");

        List  <Item> menuItems = new ArrayList<Item>();
        // The storyboard bundle is dereferenced here with no null check, so this fragment requires
        // a "storyboardContext" extra.
        _returnEmployeeDetail = _storyboardContext.getBoolean("returnEmployeeDetail", false);

        String pageTitle = _storyboardContext.getString("title");
        if (pageTitle == null)
            pageTitle = "Who/What/Where";
        getActivity().setTitle(DNBridgeHolder.getBridge().localize(pageTitle));

        // Explicit choices replace the whole default menu, including Me, the shortcuts and
        // Recents.
        Bundle mEntityChoices = _storyboardContext.getBundle("entityChoices");
        if (mEntityChoices != null) {
            // We will use the explicit entity kinds provided
            for (String key : mEntityChoices.keySet()) {
                int vKey;
                // Each key must be a decimal kItem value such as "2"; a non-numeric key makes
                // parseInt throw.
                vKey = Integer.parseInt(key);
                menuItems.add(new Item(mEntityChoices.getString(key), vKey));
            }
        } else {
            // We will use default entity kinds, possibly defined by restricted types
            boolean showEmployees, showJobsites, showActivities , showEquipments;
            String restrictedTypes = _storyboardContext.getString("restrictedTypes");

            // Only an exact, case-insensitive match shows a kind: "location" shows jobsite entries
            // only, an unrecognised value shows none of the three, and equipment is always off.
            if (restrictedTypes != null && restrictedTypes.length() > 0) {
                // There are restrictions, deal with those
                showEmployees = restrictedTypes.equalsIgnoreCase("employee");
                showJobsites = restrictedTypes.equalsIgnoreCase("location");
                showActivities = restrictedTypes.equalsIgnoreCase("costcode");
                showEquipments = false;
            } else {
                // We will show everything, though we may still suppress an item if the page is limited
                showEmployees = showJobsites = showActivities = showEquipments = true;
            }


            // Employees are optional if the timecards only flag is set
            if (showEmployees) {
                // In time-cards-only mode, "Me" appears only when the employee's entry method is
                // 0; requireNonNull throws if the current employee guid fetches nothing.
                if (_storyboardContext.getBoolean("timeCardsOnly")) {
                    Employee employee = Objects.requireNonNull(Employee.fetchWithGuid(new DataContext(getContext()), AppSettings.getEmployeeGuid(getContext())));
                    if (employee.determineEntryMethod(getContext()) == 0) {
                        menuItems.add(new Item(DNBridgeHolder.getBridge().localize("Me"),
                                AppSettings.getEmployeeName(getContext()),
                                kItemCurrentEmployee));
                    }
                } else {
                    menuItems.add(new Item(DNBridgeHolder.getBridge().localize("Me"),
                            AppSettings.getEmployeeName(getContext()),
                            kItemCurrentEmployee));
                }
            }

            // This context serves the jobsite and cost code lookups, and getMostRecentEvent opens
            // a separate one.
            DataContext context = new DataContext(getContext());
            context.open();
            KnownEvent retEvent = getMostRecentEvent(AppSettings.getEmployeeGuid(getContext()));
            if (retEvent != null) {
                // A shortcut appears only when the latest event has the guid, the entity still
                // fetches and its kind is shown; the label pairs the localized prefix with the
                // entity's configured description.
                if (retEvent.getJobsiteGuid() != null) {
                    Jobsite currentJobsite = (Jobsite) context.fetchEntityWithGuid("Jobsite", retEvent.getJobsiteGuid());
                    if (currentJobsite != null && showJobsites) {
                        String jobsiteName = String.format("%s (%s)",
                                DNBridgeHolder.getBridge().localize("My location"),
                                currentJobsite.getDescription(AppSettings.getEntityViewSettings(getContext(), 2)));
                        menuItems.add(new Item(jobsiteName,
                                kItemCurrentJobsite));
                    }
                }
                if (retEvent.getCostCodeGuid() != null) {
                    CostCode currentCostCode = (CostCode) context.fetchEntityWithGuid("CostCode", retEvent.getCostCodeGuid());
                    if (currentCostCode != null && showActivities) {
                        String costCodeName = String.format("%s (%s)",
                                DNBridgeHolder.getBridge().localize("My cost code"),
                                currentCostCode.getDescription(AppSettings.getEntityViewSettings(getContext(), 3)));
                        menuItems.add(new Item(costCodeName,
                                kItemCurrentActivity));
                    }
                }
            }
            context.close();

            // Recents
            menuItems.add(new Item(DNBridgeHolder.getBridge().localize("Recents"), kItemRecents));

            // Choose from entities
            if (showEmployees) {
                menuItems.add(new Item(DNBridgeHolder.getBridge().localize("Employees"),
                        kItemEmployee));
            }
            if (showJobsites) {
                menuItems.add(new Item(DNBridgeHolder.getBridge().localize("Locations"),
                        kItemJobsite));
            }
            if (showActivities) {
                menuItems.add(new Item(DNBridgeHolder.getBridge().localize("Cost codes"),
                        kItemActivity));
            }
            // Equipment needs both no type restriction and the equipment setting equal to 1.
            if (showEquipments && AppSettings.getUseEquipment(getContext()) == 1) {
                menuItems.add(new Item(DNBridgeHolder.getBridge().localize("Equipment"),
                        kItemEquipment));
            }
        }
        DefaultListAdapter adapter = new DefaultListAdapter(menuItems, getActivity());
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.common_list, container, false);
        return rootView;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int positionRow, long id) {
        // Reads the Item back from the adapter by row position and dispatches on its id, not on
        // the row index.
        Item menuItem = (Item) getListView().getItemAtPosition(positionRow);

        switch (menuItem.getId()) {
            case kItemEmployee:
                showEntityChooser(1);
                break;
            case kItemJobsite:
                showEntityChooser(2);
                break;
            case kItemActivity:
                showEntityChooser(3);
                break;
            case kItemEquipment:
                showEntityChooser(4);
                break;
            case kItemMaterial:
                showEntityChooser(5);
                break;
            case kItemExpenseType:
                showEntityChooser(6);
                break;
            case kItemCurrentJobsite:
                selectedCurrentJobsite(menuItem.getName());
                break;
            case kItemCurrentActivity:
                selectedCurrentActivity(menuItem.getName());
                break;
            case kItemCurrentEmployee:
                selectedCurrentEmployee(menuItem.getName());
                break;
            case kItemRecents:
                selectedRecents();
                break;
        }
    }
}
