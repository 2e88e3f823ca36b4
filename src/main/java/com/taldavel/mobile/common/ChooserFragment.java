/*
 * Lets the user pick an employee, jobsite, cost code, equipment item, material or expense type
 * from the local database, either through a list of groups or straight from a list of entities.
 * The intent supplies the entity kind, an optional group and a storyboard context bundle.
 * createListCursor builds the SQL, startAdapter wraps the cursor, and labelsForListView with
 * createListItemView draw each row. Tapping a group opens another chooser in a child activity
 * whose OK result is passed back up. Tapping an entity writes its name and guid into the
 * storyboard context and advances to the next storyboard page.
 */
package com.taldavel.mobile.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.DataTypeValue;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Group;
import com.taldavel.mobile.datamodel.IncludedEntity;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Overrides the base list hooks for cursor creation, adapter creation, empty text and row views,
 * and handles back presses in onBackButton, which always finishes the hosting activity.
 */
public class ChooserFragment extends SearchableListFragment implements HostedActivityHooks {
    /**
     * One of the ENTITY_KIND constants, read from the intent. It is 0 when the extra is missing,
     * which sends every kind switch in this class to its default branch.
     */
    private int _entityKind;
    /**
     * Bundle shared with the storyboard. It is read for options such as multipleEmployee or
     * timeCardsOnly, written with the chosen results, and handed on to child choosers and to
     * showNextPageOrClose. onCreate dereferences it directly, so the intent must carry it.
     */
    private Bundle _storyboardContext;
    private String _pageGuid;
    /**
     * Null means list the groups. Constants.GUID_ALL means list every entity of the kind, and any
     * other value lists that group's members. createListCursor may rewrite null to GUID_ALL when
     * no group of the kind has members.
     */
    private String _groupGuid;
    private String _groupName;
    /**
     * True while the rows are groups rather than entities. Clicks, labels, titles and icons all
     * branch on it.
     */
    private boolean _showingGroups;
    /**
     * Set from the storyboard enableInsideGeofence flag. startAdapter requires it before it uses
     * the geofence adapter.
     */
    private boolean _enableGeoFenceHeader;
    private String _emptyText;
    /**
     * Makes onStart jump into the saved group only once per fragment, not again each time it
     * restarts after the child chooser returns.
     */
    private boolean _alreadyStickyJumped;
    /**
     * Maps a group guid to its member count. populateGroupCountCache fills it once, and
     * labelsForListView appends the count to group names.
     */
    private HashMap<String, Integer> _groupSizeCache;
    /**
     * Set by createListCursor when an entity list holds exactly one row. Together with
     * _didCurtain, it makes onStart show the permission message for employees.
     */
    private boolean _showCurtainView;
    // True if the employee query included a viewset join.
    private boolean _didCurtain;

    // Map of GUIDs to labels of the items that have been chosen.
    private Bundle _chosenItems;
    private boolean _alreadySelectedClosestJobsite;

    private String _closestJobsiteGuid;
    // GPS fix icon used in the list view.
    private Bitmap _bitmapGpsFix;
    // True to return Misc.employeeToString() values instead of Employee.getDescription() values.
    private Boolean _returnEmployeeDetail;
    // Drawables used for multiple selection of employees or equipment.
    private Drawable _drawableChecked;
    private Drawable _drawableUnchecked;

    // Entity kinds
    private final static int ENTITY_KIND_EMPLOYEE = 1;
    /**
     * These values are also compared with tb_Group.Kind in the group query and passed to the
     * settings and group helpers, so they must match the stored kind numbers.
     */
    private final static int ENTITY_KIND_JOBSITE = 2;
    private final static int ENTITY_KIND_COST_CODE = 3;
    private final static int ENTITY_KIND_EQUIPMENT = 4;
    private final static int ENTITY_KIND_MATERIAL = 5;
    private final static int ENTITY_KIND_EXPENSE_TYPE = 6;
    // Data type field GUIDs
    private final static String SPECIAL_TYPE_MATERIAL = "4627377C-869B-4645-901F-DA0C2D4977EE";
    /**
     * The two NAME guids select which values are listed and supply the label stored in the
     * storyboard on a click. The other two guids pick the second value that is joined in for
     * display.
     */
    private final static String SPECIAL_TYPE_MATERIAL_NAME = "4393254D-A009-4CA6-9A52-A9B1112866B6";
    private final static String SPECIAL_TYPE_EXPENSE = "E7D49417-11EB-460D-9638-28C5B0860C6A";
    private final static String SPECIAL_TYPE_EXPENSE_NAME = "8B0D2A3E-8369-4783-A69A-67FDD07468FA";

    // Request code of a child chooser.
    private final static int REQUEST_CODE_CHOOSER = 19;

    // Special rows: all entities, and the current group itself.
    private final static String CHOOSER_GROUP_ALL = Constants.GUID_ALL;
    /**
     * The This group row is added to member lists only when allowChooseGroup is set. Clicking it
     * returns the whole group rather than one member.
     */
    private final static String CHOOSER_GROUP_MEMBERS = Constants.GUID_THIS_GROUP;

    /**
     * Reports whether groupGuid is among the groups that the employee-kind group where clause lets
     * the user see. With no clause, every row of tb_Group counts. It is public static and needs
     * only a context and a data context, not a fragment instance.
     */
    public static boolean isCrewVisible(Context hostContext, DataContext appDb, String groupGuid) {
        boolean visible = false;
        String groupWhereClause = Group.getGroupWhereClause(hostContext, appDb, ENTITY_KIND_EMPLOYEE);
        List<String> visibleGuids = null;
        if (groupWhereClause != null) {
            // The where clause is pasted in as raw SQL and must refer to tb_Group through the
            // alias g.
            String crewQuery = "SELECT g.Guid FROM tb_Group g WHERE " + groupWhereClause;
            visibleGuids = DataContext.getGuidsForQuery(appDb, crewQuery, null);
        } else
            visibleGuids = DataContext.getGuidsForQuery(appDb, "SELECT g.Guid FROM tb_Group g", null);
        // A linear scan that ignores case. A null groupGuid gives false, because
        // equalsIgnoreCase(null) is false.
        for (String visibleGuid : visibleGuids)
            if (visibleGuid.equalsIgnoreCase(groupGuid)) {
                visible = true;
                break;
            }
        return visible;
    }

    // The objects that the list view is built from are either groups, or entities.
    // Group: cursor: (_id (guid), Name, Kind, ListPosition)
    // Employee: cursor: (_id (guid), FirstName, MiddleName, LastName, Suffix, IdNumber)
    // Jobsite: cursor: (_id (guid), Name, IdNumber, Latitude, Longitude, Radius)
    // CostCode: cursor: (_id (guid), Name, NameSpanish, NameFrench, IdNumber)
    // Equipment: cursor: (_id (guid), Name, IdNumber)

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated base view supplies every view id that is looked up below.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Show localized empty text, if the list is empty
        TextView emptyText = v.findViewById(android.R.id.empty);
        // When a search is active, an empty result gets a no-matches message instead of the
        // kind-specific text prepared in onCreate.
        if (getSearchActive())
            emptyText.setText(DNBridgeHolder.getBridge().localize("No matches"));
        else
            emptyText.setText(_emptyText);

        // Done/Next button for multiple selection
        if ((multipleEquipment() && _entityKind == ENTITY_KIND_EQUIPMENT) ||
                multipleEmployee() && _entityKind == ENTITY_KIND_EMPLOYEE) {
            // Done is shown only when this page is the last visible storyboard page, otherwise
            // Next. Example: with visible pages [A, B], page B shows Done and page A shows Next.
            List<String> vPages = StoryboardContext.getVisiblePageGuids(getContext(), _storyboardContext);
            String vpage;
            if (vPages.get(vPages.size() - 1).equalsIgnoreCase(_pageGuid))
                vpage = "Done";
            else
                vpage = "Next";
            LinearLayout layActionButton = v.findViewById(R.id.LinearLayoutListDone);
            layActionButton.setVisibility(View.VISIBLE);
            Button actionButton = v.findViewById((R.id.ButtonListDone));
            actionButton.setText(DNBridgeHolder.getBridge().localize(vpage));
            actionButton = v.findViewById((R.id.ButtonListDone));
            actionButton.setVisibility(View.VISIBLE);
            // In multi-select mode, taps only toggle rows. This button hands the collected
            // _chosenItems to onButtonDoneClicked.
            actionButton.setOnClickListener(v1 -> onButtonDoneClicked());
        }
        // jobsite from storyboard
        if (_entityKind == ENTITY_KIND_JOBSITE && _storyboardContext.containsKey("jobsitePrompt")) {
            // A storyboard prompt turns on the large header. A stripe color, if present, must be a
            // string that Color.parseColor accepts, such as #RRGGBB, or parseColor throws
            // IllegalArgumentException.
            LinearLayout layHeader = v.findViewById(R.id.LinearLayoutListHeader);
            layHeader.setVisibility(View.VISIBLE);
            TextView txtHeader = v.findViewById(R.id.TextViewListHeader);
            txtHeader.setText(_storyboardContext.getString("jobsitePrompt"));
            txtHeader.setTextSize(36.0f);
            if (_storyboardContext.containsKey("jobsiteStripeColor")) {
                LinearLayout layStripe = v.findViewById(R.id.FrameLayoutStripe);
                layStripe.setVisibility(View.VISIBLE);
                layStripe.setBackgroundColor(Color.parseColor(_storyboardContext.getString("jobsiteStripeColor")));
            }
        }
        // costCode from storyboard
        if (_entityKind == ENTITY_KIND_COST_CODE && _storyboardContext.containsKey("costCodePrompt")) {
            // Same header and stripe handling as for jobsites, using the cost-code keys.
            LinearLayout layHeader = v.findViewById(R.id.LinearLayoutListHeader);
            layHeader.setVisibility(View.VISIBLE);
            TextView txtHeader = v.findViewById(R.id.TextViewListHeader);
            txtHeader.setText(_storyboardContext.getString("costCodePrompt"));
            txtHeader.setTextSize(36.0f);
            if (_storyboardContext.containsKey("costCodeStripeColor")) {
                LinearLayout layStripe = v.findViewById(R.id.FrameLayoutStripe);
                layStripe.setVisibility(View.VISIBLE);
                layStripe.setBackgroundColor(Color.parseColor(_storyboardContext.getString("costCodeStripeColor")));
            }
        }
        return v;
    }

    @Override
    protected void onSearchRequested() {
        super.onSearchRequested();
        // createListCursor reads the search text, so restarting the cursor rebuilds the SQL with
        // the new LIKE filters.
        restartCursor();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All configuration comes from the hosting activity's intent. showGroupChooser fills the
        // same extras when it launches a child chooser.
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        _storyboardContext = intent.getBundleExtra("storyboardContext");
        _pageGuid = intent.getStringExtra("pageGuid");
        _entityKind = intent.getIntExtra("entityKind", 0);
        _groupGuid = intent.getStringExtra("groupGuid");
        _groupName = intent.getStringExtra("groupName");
        // getEmptyListText switches on _entityKind, so it must run after the kind is read.
        _emptyText = getEmptyListText();
        // This flag decides, wherever an employee label is stored, whether it comes from
        // Misc.employeeToString (which includes the guid) or from Employee.getDescription.
        _returnEmployeeDetail = (Boolean) _storyboardContext.getBoolean("returnEmployeeDetail", false);
        _chosenItems = new Bundle();

        // Both checkbox icons are tinted with the app primary color, and updateIconImage swaps
        // between them per row.
        _drawableChecked = Misc.getDrawableOfColor(
                getContext(),
                R.drawable.ic_check_box_24,
                ContextCompat.getColor(getContext(), R.color.appPrimaryColor));

        _drawableUnchecked = Misc.getDrawableOfColor(
                getContext(),
                R.drawable.ic_check_box_outline_24,
                ContextCompat.getColor(getContext(), R.color.appPrimaryColor));

        _bitmapGpsFix = BitmapFactory.decodeResource(getResources(), R.drawable.ic_location_status_fix);

        _groupSizeCache = new HashMap<String, Integer>();

        _showCurtainView = false;

        // Previously chosen guids preload the selection, so their rows reopen already checked.
        // Done returns them unless the user toggles them off.
        if (_storyboardContext.containsKey("previouslyChosenGuids")) {
            Bundle previouslyChosen = _storyboardContext.getBundle("previouslyChosenGuids");
            _chosenItems.putAll(previouslyChosen);
        }
        if (_storyboardContext.containsKey("enableInsideGeofence"))
            _enableGeoFenceHeader = _storyboardContext.getBoolean("enableInsideGeofence");
    }

    // Creates the cursor that the list view is initially built from
    @Override
    protected Cursor createListCursor() {
        // An empty search box becomes null, which the where-clause builders read as no filter.
        String filterText = Misc.nullIfEmpty(getSearchText());
        Cursor c = null;
        String groupSql = null;
        // If you did not specify group guid, list the groups that you can see.
        if (_groupGuid == null) {
            // With no group given, the group list is tried first. _showingGroups must be true
            // before getGroupsWithKindQuery runs, because that flag decides whether the All row is
            // added.
            _showingGroups = true;

            groupSql = getGroupsWithKindQuery(_entityKind, filterText);
            // If no group of this kind has members, the group level is skipped. _groupGuid becomes
            // GUID_ALL, and the next block replaces the SQL with the all-entities query. Because
            // _groupGuid is a field, later restarts such as a search stay on the entity list.
            if (!Group.thereAreNonEmptyGroupsWithKind(getDataContext(), getContext(), _entityKind)) {
                _groupGuid = Constants.GUID_ALL;
                _showingGroups = false;
            }
        }
        // If a group is specified, show the entities in that group only.
        if (_groupGuid != null) {
            _showingGroups = false;
            // Any group guid, including GUID_ALL, gives an entity query. getEntityQuery chooses
            // the plain query for GUID_ALL and a member query otherwise.
            groupSql = getEntityQuery(_entityKind, _groupGuid, filterText);
        }
        // The title depends on both _groupGuid and _showingGroups, so it is set only after both
        // are settled.
        activitySetTitle();

        // A list with a single entity row, for example one employee left after the viewset join,
        // sets _showCurtainView for onStart.
        c = getDataContext().select(groupSql);
        // Show the curtain view if only one entity is listed
        if (!_showingGroups && c.getCount() == 1)
            _showCurtainView = true;

        return c;
    }

    private void activitySetTitle() {
        Activity activity = getActivity();
        activity.setTitle(generateTitle());
    }

    /**
     * Each storyboard flag below reads through storyboardContextBoolean, so a missing key counts
     * as false.
     */
    private boolean stickyGroups() {
        return storyboardContextBoolean("stickyGroups");
    }

    private boolean multipleEmployee() {
        return storyboardContextBoolean("multipleEmployee");
    }

    private boolean multipleEquipment() {
        return storyboardContextBoolean("multipleEquipment");
    }

    private boolean allowChooseGroup() {
        return storyboardContextBoolean("allowChooseGroup");
    }

    private boolean onlyChooseGroup() {
        return storyboardContextBoolean("onlyChooseGroup");
    }

    /**
     * containsKey guards the lookup. Bundle.getBoolean would also return false for a missing key,
     * so the result is the same either way.
     */
    private boolean storyboardContextBoolean(String key) {
        return _storyboardContext.containsKey(key) && _storyboardContext.getBoolean(key);
    }

    /**
     * Reads the saved most-recent group for the current kind. Materials and expense types have no
     * saved group and return null.
     */
    private String mostRecentGroupGuidSaved() {
        switch (_entityKind) {
            case ENTITY_KIND_EMPLOYEE:
                return mostRecentCrewGuidSaved();
            case ENTITY_KIND_JOBSITE:
                return AppSettings.getMostRecentJobsiteGroupGuid(getContext());
            case ENTITY_KIND_COST_CODE:
                return AppSettings.getMostRecentCostCodeGroupGuid(getContext());
            case ENTITY_KIND_EQUIPMENT:
                return AppSettings.getMostRecentEquipmentGroupGuid(getContext());
            default:
                return null;
        }
    }

    /**
     * A saved crew is returned only while isCrewVisible still accepts it, so a crew hidden from
     * the user is not reopened automatically.
     */
    private String mostRecentCrewGuidSaved() {
        String groupGuid = AppSettings.getMostRecentEmployeeGroupGuid(getContext());
        boolean visible = (groupGuid != null && isCrewVisible(getContext(), getDataContext(), groupGuid));
        return visible ? groupGuid : null;
    }

    /**
     * For kinds without a saved group (materials and expense types), this does nothing, matching
     * mostRecentGroupGuidSaved.
     */
    private void clearMostRecentGroupGuidSaved() {
        switch (_entityKind) {
            case ENTITY_KIND_EMPLOYEE:
                AppSettings.setMostRecentEmployeeGroupGuid(getContext(), null);
                break;
            case ENTITY_KIND_JOBSITE:
                AppSettings.setMostRecentJobsiteGroupGuid(getContext(), null);
                break;
            case ENTITY_KIND_COST_CODE:
                AppSettings.setMostRecentCostCodeGroupGuid(getContext(), null);
                break;
            case ENTITY_KIND_EQUIPMENT:
                AppSettings.setMostRecentEquipmentGroupGuid(getContext(), null);
                break;
        }
    }

    /**
     * Called on group clicks when stickyGroups is set. onStart reads the value back to reopen that
     * group.
     */
    private void setMostRecentGroupGuidSaved(String groupGuid) {
        switch (_entityKind) {
            case ENTITY_KIND_EMPLOYEE:
                AppSettings.setMostRecentEmployeeGroupGuid(getContext(), groupGuid);
                break;
            case ENTITY_KIND_JOBSITE:
                AppSettings.setMostRecentJobsiteGroupGuid(getContext(), groupGuid);
                break;
            case ENTITY_KIND_COST_CODE:
                AppSettings.setMostRecentCostCodeGroupGuid(getContext(), groupGuid);
                break;
            case ENTITY_KIND_EQUIPMENT:
                AppSettings.setMostRecentEquipmentGroupGuid(getContext(), groupGuid);
                break;
        }
    }

    /**
     * Returns the saved group only if it still exists in the database. A deleted group is also
     * cleared from settings, so later lookups return null straight away.
     */
    private String getMostRecentGroupGuid() {
        String groupGuid = mostRecentGroupGuidSaved();
        if (groupGuid == null)
            return null;
        // Forget a saved group that no longer exists.
        if (!Group.exists(getDataContext(), groupGuid)) {
            clearMostRecentGroupGuidSaved();
            groupGuid = null;
        }
        return groupGuid;
    }

    /**
     * Scans the adapter rows for one whose first column equals groupGuid, comparing
     * case-sensitively. Returns that position, or -1 when no row matches.
     */
    private int findGroupPosition(String groupGuid) {
        boolean found = false;
        int count = getListAdapter().getCount();
        int i;
        for (i = 0; i < count; i++) {
            String foundGuid = FormatSql.stringFromSql((Cursor) getListAdapter().getItem(i), 0);
            if (foundGuid.equals(groupGuid)) {
                found = true;
                break;
            }
        }
        return found ? i : -1;
    }

    // Get the selected item's guid from list position
    private String getSelectedItemGuid(int listPosition) {
        // The geofence adapter's header rows are Integers, so they yield null here.
        Object item = getListAdapter().getItem(listPosition);
        if (item instanceof Cursor)
            return FormatSql.stringFromSql((Cursor) item, 0);
        return null;
    }

    // Get the selected item's name from list position
    private String getSelectedItemName(int listPosition) {
        String name = null;
        if (getListAdapter().getItem(listPosition) instanceof Cursor) {
            Cursor item = (Cursor) getListAdapter().getItem(listPosition);
            // Employee rows hold first name, middle name, last name, suffix and id number in
            // columns 1 to 5, matching getEmployeeColumnNames. The other kinds use column 1 as the
            // name.
            if (_entityKind == ENTITY_KIND_EMPLOYEE) {
                String firstName = FormatSql.stringFromSql(item, 1);
                String middleName = FormatSql.stringFromSql(item, 2);
                String lastName = FormatSql.stringFromSql(item, 3);
                String suffix = FormatSql.stringFromSql(item, 4);
                String idNumber = FormatSql.stringFromSql(item, 5);
                name = Employee.getDescription(AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_EMPLOYEE),
                        firstName, middleName, lastName, suffix, idNumber);
            } else
                name = FormatSql.stringFromSql(item, 1);
        }
        return name;
    }

    // Get the selected item's data from list position
    private String getSelectedItemData(int listPosition) {
        String itemData = null;
        // Like getSelectedItemName, except that employees are serialized together with their guid
        // through Misc.employeeToString. It is used when returnEmployeeDetail is set.
        if (getListAdapter().getItem(listPosition) instanceof Cursor) {
            Cursor item = (Cursor) getListAdapter().getItem(listPosition);
            if (_entityKind == ENTITY_KIND_EMPLOYEE) {
                itemData = Misc.employeeToString(
                        FormatSql.stringFromSql(item, 0),
                        FormatSql.stringFromSql(item, 1),
                        FormatSql.stringFromSql(item, 2),
                        FormatSql.stringFromSql(item, 3),
                        FormatSql.stringFromSql(item, 4),
                        FormatSql.stringFromSql(item, 5));
            } else
                itemData = FormatSql.stringFromSql(item, 1);
        }
        return itemData;
    }

    // Get the selected group's name from list position
    private String getSelectedGroupName(int listPosition) {
        // Group rows carry Name in column 1, right after _id, as produced by
        // getGroupsWithKindQuery.
        String name = null;
        if (getListAdapter().getItem(listPosition) instanceof Cursor) {
            Cursor item = (Cursor) getListAdapter().getItem(listPosition);
            name = FormatSql.stringFromSql(item, 1);
        }
        return name;
    }

    // The back button was pressed on this chooser
    @Override
    public boolean onBackButton() {
        // Backing out of the group list with sticky groups forgets the saved group. The next
        // chooser then opens on the group list instead of jumping into that group.
        if (stickyGroups() && _showingGroups) {
            switch (_entityKind) {
                case ENTITY_KIND_EMPLOYEE:
                    AppSettings.setMostRecentEmployeeGroupGuid(getContext(), null);
                    break;
                case ENTITY_KIND_JOBSITE:
                    AppSettings.setMostRecentJobsiteGroupGuid(getContext(), null);
                    break;
                case ENTITY_KIND_COST_CODE:
                    AppSettings.setMostRecentCostCodeGroupGuid(getContext(), null);
                    break;
                case ENTITY_KIND_EQUIPMENT:
                    AppSettings.setMostRecentEquipmentGroupGuid(getContext(), null);
                    break;
            }
        }
        // Returning true marks the back press as handled. The activity finishes without setting a
        // result, so a parent chooser receives RESULT_CANCELED and stays open.
        getActivity().finish();
        return true;
    }

    @Override
    protected String getEmptyListText() {
        // Called from onCreate after _entityKind is set. getCostCodeCurtainQuery may later replace
        // _emptyText when a jobsite curtain applies.
        switch (_entityKind) {
            case ENTITY_KIND_EMPLOYEE:
                return DNBridgeHolder.getBridge().localize("No employees available. Contact your office for assistance.");
            case ENTITY_KIND_JOBSITE:
                return DNBridgeHolder.getBridge().localize("No locations available. Contact your office for assistance.");
            case ENTITY_KIND_COST_CODE:
                return DNBridgeHolder.getBridge().localize("No cost codes available. Contact your office for assistance.");
            case ENTITY_KIND_EQUIPMENT:
                return DNBridgeHolder.getBridge().localize("No equipment available. Contact your office for assistance.");
            case ENTITY_KIND_MATERIAL:
                return DNBridgeHolder.getBridge().localize("No materials available. Contact your office for assistance.");
            case ENTITY_KIND_EXPENSE_TYPE:
                return DNBridgeHolder.getBridge().localize("No expense types available. Contact your office for assistance.");
            default:
                return DNBridgeHolder.getBridge().localize("No items available. Contact your office for assistance.");
        }
    }

    /**
     * Null or GUID_ALL gives a kind-level title: the plural entity name for an entity list, or the
     * group title for the group list. Any real group shows its own name taken from the intent.
     */
    private String generateTitle() {
        if (_groupGuid == null || _groupGuid.equals(Constants.GUID_ALL)) {
            if (!_showingGroups)
                return titleForEntityList();
            else
                return titleForEntityGroup();
        } else // Group Guid
            return _groupName;
    }

    /**
     * Kind names passed to AnalyticsHelper.search when an item is picked from a search.
     */
    private String entityNameForAnalytics() {
        switch (_entityKind) {
            case ENTITY_KIND_EMPLOYEE:
                return "Employee";
            case ENTITY_KIND_JOBSITE:
                return "Location";
            case ENTITY_KIND_COST_CODE:
                return "CostCode";
            case ENTITY_KIND_EQUIPMENT:
                return "Equipment";
            case ENTITY_KIND_MATERIAL:
                return "Material";
            case ENTITY_KIND_EXPENSE_TYPE:
                return "Expense Type";
            default:
                return null;
        }
    }

    private String titleForEntityList() {
        switch (_entityKind) {
            case ENTITY_KIND_EMPLOYEE:
                return DNBridgeHolder.getBridge().localize("Employees");
            case ENTITY_KIND_JOBSITE:
                return DNBridgeHolder.getBridge().localize("Locations");
            case ENTITY_KIND_COST_CODE:
                return DNBridgeHolder.getBridge().localize("Cost codes");
            case ENTITY_KIND_EQUIPMENT:
                return DNBridgeHolder.getBridge().localize("Equipment");
            case ENTITY_KIND_MATERIAL:
                return DNBridgeHolder.getBridge().localize("Materials");
            case ENTITY_KIND_EXPENSE_TYPE:
                return DNBridgeHolder.getBridge().localize("Expense types");
            default:
                return null;
        }
    }

    private String titleForEntityGroup() {
        switch (_entityKind) {
            case ENTITY_KIND_EMPLOYEE:
                return DNBridgeHolder.getBridge().localize("Crews");
            case ENTITY_KIND_JOBSITE:
                return DNBridgeHolder.getBridge().localize("Location groups");
            case ENTITY_KIND_COST_CODE:
                return DNBridgeHolder.getBridge().localize("Cost code groups");
            case ENTITY_KIND_EQUIPMENT:
                return DNBridgeHolder.getBridge().localize("Equipment groups");
            default:
                return null;
        }
    }

    /**
     * Used both as the label of the All row in the group query and as the group name passed to the
     * child chooser when All is tapped.
     */
    private String titleForEntityAll() {
        switch (_entityKind) {
            case ENTITY_KIND_EMPLOYEE:
                return DNBridgeHolder.getBridge().localize("All employees");
            case ENTITY_KIND_JOBSITE:
                return DNBridgeHolder.getBridge().localize("All locations");
            case ENTITY_KIND_COST_CODE:
                return DNBridgeHolder.getBridge().localize("All cost codes");
            case ENTITY_KIND_EQUIPMENT:
                return DNBridgeHolder.getBridge().localize("All equipment");
            case ENTITY_KIND_MATERIAL:
                return DNBridgeHolder.getBridge().localize("All materials");
            case ENTITY_KIND_EXPENSE_TYPE:
                return DNBridgeHolder.getBridge().localize("All expense types");
            default:
                return null;
        }
    }

    /**
     * Label for the This group row. Materials and expense types have no group rows and get null.
     */
    private String titleForThisGroup() {
        switch (_entityKind) {
            case ENTITY_KIND_EMPLOYEE:
                return DNBridgeHolder.getBridge().localize("This crew");
            case ENTITY_KIND_JOBSITE:
            case ENTITY_KIND_COST_CODE:
            case ENTITY_KIND_EQUIPMENT:
                return DNBridgeHolder.getBridge().localize("This group");
            default:
                return null;
        }
    }

    // Show a new chooser and specify a selected group
    private void showGroupChooser(String groupGuid, String groupName) {
        // The child runs in a new FragmentContainerActivity that hosts another ChooserFragment,
        // with the same kind, storyboard bundle and page guid. A RESULT_OK from it comes back
        // through onActivityResult.
        Intent result = new Intent(getContext(), FragmentContainerActivity.class);
        result.putExtra("fragmentClassName", "com.taldavel.mobile.common.ChooserFragment");
        result.putExtra("entityKind", _entityKind);
        result.putExtra("storyboardContext", _storyboardContext);
        result.putExtra("pageGuid", _pageGuid);
        result.putExtra("groupName", groupName);
        result.putExtra("groupGuid", groupGuid);

        startActivityForResult(result, REQUEST_CODE_CHOOSER);
    }

    // Store the employees listed in this group under outputKey in the storyboard context.
    private void captureEntityList(String outputKey) {
        // Only employees are captured. For other kinds, nothing is written under outputKey.
        if (_entityKind == ENTITY_KIND_EMPLOYEE) {
            Bundle employees = new Bundle();
            for (int i = 0; i < getListAdapter().getCount(); i++) {
                Cursor item = (Cursor) getListAdapter().getItem(i);
                String guid = FormatSql.stringFromSql(item, 0);
                // Skips the synthetic This group row, so only real members are stored. Example:
                // rows [THIS_GROUP, A, B] store A and B, each keyed by its guid.
                if (!guid.equalsIgnoreCase(Constants.GUID_THIS_GROUP)) {
                    String firstName = FormatSql.stringFromSql(item, 1);
                    String middleName = FormatSql.stringFromSql(item, 2);
                    String lastName = FormatSql.stringFromSql(item, 3);
                    String suffix = FormatSql.stringFromSql(item, 4);
                    String idNumber = FormatSql.stringFromSql(item, 5);
                    String name;
                    // Uses the same naming rule as single selection: the detail string with the
                    // guid, or the configured description.
                    if (_returnEmployeeDetail)
                        name = Misc.employeeToString(guid, firstName, middleName, lastName, suffix, idNumber);
                    else
                        name = Employee.getDescription(
                                AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_EMPLOYEE),
                                firstName, middleName, lastName, suffix, idNumber);
                    employees.putString(guid, name);
                }
            }
            _storyboardContext.putBundle(outputKey, employees);
        }
    }

    // Populate the cache of group counts.
    private void populateGroupCountCache() {
        // The query runs only while the map is empty. If a run finds no groups, the map stays
        // empty and the query is repeated on the next onStart.
        if (_groupSizeCache.size() == 0) {
            // Counts member rows per group. There is no DISTINCT, so a member listed twice in one
            // group counts twice.
            StringBuilder countQuery = new StringBuilder("select g.GroupGuid, count(g.GroupGuid) from tb_GroupMember g");
            // Cost-code counts join tb_CostCode and the curtain join. A group's count then covers
            // only the members that the curtained list would show.
            if (_entityKind == ENTITY_KIND_COST_CODE) {
                countQuery.append(" INNER JOIN tb_CostCode a ON g.MemberGuid = a.Guid");
                countQuery.append(getCostCodeCurtainQuery());
            }

            // With timeCardsOnly, only employees whose EntryMethod is 0 or null are counted.
            // Members that are not employees find no match in this inner join and are left out of
            // the counts.
            if (_storyboardContext.getBoolean("timeCardsOnly"))
                countQuery.append(" INNER JOIN tb_Employee e ON g.MemberGuid = e.Guid AND (e.EntryMethod = 0 OR e.EntryMethod IS NULL)");
            countQuery.append(" Group By g.GroupGuid");

            Cursor results = getDataContext().select(countQuery.toString());
            // The loop reads before it moves, starting on whichever row the cursor from select is
            // positioned at. syncWithCache uses the same pattern.
            while (!results.isAfterLast()) {
                String groupGuid = FormatSql.stringFromSql(results, 0);
                int groupCount = FormatSql.intFromSql(results, 1);
                _groupSizeCache.put(groupGuid, groupCount);
                results.moveToNext();
            }
            results.close();
        }
    }

    /**
     * Adapter for jobsite member lists when the device location is known. It shows an optional
     * INSIDE GEOFENCE section with the jobsites whose radius contains the device, then an ALL
     * LOCATIONS section with every row. Header rows are Integer items with id -1. Entity rows
     * return the shared cursor moved to the right row.
     */
    private class LocationHeaderAdapter extends BaseAdapter implements IManageResources {
        /**
         * The header constants tell which heading an Integer item stands for. The item constants
         * are view types, which is why getViewTypeCount returns 3.
         */
        public static final int HEADER_INSIDE_GEOFENCE = 0;
        public static final int HEADER_ALL_LOCATIONS = 1;
        public static final int ITEM_NORMAL = 0;
        public static final int ITEM_SECTION_HEADER = 1;
        public static final int ITEM_WITHIN_GPS = 2;
        private Cursor _cursor;
        private double _deviceLatitude;
        private double _deviceLongitude;
        private int _rowIDColumn;
        /**
         * Cursor positions of the jobsites within their radius, in cursor order.
         */
        private List<Integer> _withinRadius = new ArrayList<Integer>();
        private boolean _showWithinRadiusItems;

        LocationHeaderAdapter(Context context, Cursor cursor, double deviceLatitude, double deviceLongitude, boolean showWithinRadius) {
            super();
            _cursor = cursor;
            _deviceLatitude = deviceLatitude;
            _deviceLongitude = deviceLongitude;
            _showWithinRadiusItems = showWithinRadius;

            _rowIDColumn = _cursor.getColumnIndex("_id");
            int latColumn = _cursor.getColumnIndex("Latitude");
            int lonColumn = _cursor.getColumnIndex("Longitude");
            int radiusColumn = _cursor.getColumnIndex("Radius");

            // Build list of jobsites that are within their geo fence
            for (_cursor.moveToFirst(); !_cursor.isAfterLast(); _cursor.moveToNext()) {
                // A jobsite whose latitude, longitude or radius is null is never placed in the
                // geofence section.
                Double jobsiteLatitude = _cursor.isNull(latColumn) ? null : _cursor.getDouble(latColumn);
                Double jobsiteLongitude = _cursor.isNull(lonColumn) ? null : _cursor.getDouble(lonColumn);
                Double jobsiteRadius = _cursor.isNull(radiusColumn) ? null : _cursor.getDouble(radiusColumn);
                if (jobsiteLatitude != null && jobsiteLongitude != null && jobsiteRadius != null) {
                    if (isWithinRadius(jobsiteLatitude, jobsiteLongitude, jobsiteRadius))
                        _withinRadius.add(cursor.getPosition());
                }
            }
            // If no jobsite contains the device, the first section is dropped and only ALL
            // LOCATIONS remains.
            if (_withinRadius.size() == 0)
                _showWithinRadiusItems = false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Delegates to the fragment's createListItemView, which reads getItemViewType to
            // choose between the header layout and a row layout.
            return createListItemView(convertView, getItem(position), position);
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row, headers included, follows the fragment's enabled state. Header clicks are
            // ignored in onListItemClick because their id is -1.
            return ChooserFragment.this.isEnabled();
        }

        /**
         * Measures from the device fix held by the adapter. Example: a jobsite 750 m away with
         * radius 1.0 gives 0.75 <= 1.0, so it is inside; at 1,200 m it gives 1.2, so it is
         * outside.
         */
        private boolean isWithinRadius(double jobsiteLatitude, double jobsiteLongitude, double jobsiteRadius) {
            float[] results = new float[1];
            Location.distanceBetween(_deviceLatitude, _deviceLongitude,
                    jobsiteLatitude, jobsiteLongitude, results);
            // results[0] is in meters, the radius in kilometers
            return results[0] / 1000.0 <= jobsiteRadius;
        }

        // IManageResources
        public void close() {
            if (_cursor != null) {
                _cursor.close();
                _cursor = null;
            }
        }

        /**
         * Example with 5 cursor rows, where rows 1 and 3 are inside: position 0 is the inside
         * header, 1 and 2 are rows 1 and 3, 3 is the all header, and 4 to 8 are rows 0 to 4. Each
         * call moves the shared cursor, so a returned Cursor points at the right row only until
         * the next getItem or getItemId call.
         */
        public Object getItem(int position) {
            if (_showWithinRadiusItems) {
                // Layout: inside-geofence header, jobsites within their radius,
                // all-locations header, then every cursor row.
                if (position == 0)
                    return new Integer(HEADER_INSIDE_GEOFENCE);
                else if (position < _withinRadius.size() + 1) {
                    // Return cursor item for location within its radius.
                    int destination = _withinRadius.get(position - 1).intValue();
                    _cursor.moveToPosition(destination);
                } else if (position == _withinRadius.size() + 1)
                    return new Integer(HEADER_ALL_LOCATIONS);
                else {
                    // Return cursor normal.
                    _cursor.moveToPosition(position - _withinRadius.size() - 2);
                }
            } else {
                if (position == 0)
                    return new Integer(HEADER_ALL_LOCATIONS);
                _cursor.moveToPosition(position - 1);
            }
            return _cursor;
        }

        /**
         * Rows in the all section that also appear in the inside section still get
         * ITEM_WITHIN_GPS, so both copies show the GPS icon. Continuing the example, position 5
         * maps to row 1, which is in the list, so its type is ITEM_WITHIN_GPS.
         */
        public int getItemViewType(int position) {
            if (_showWithinRadiusItems) {
                if (position == 0)
                    return ITEM_SECTION_HEADER;
                else if (position < _withinRadius.size() + 1)
                    return ITEM_WITHIN_GPS;
                else if (position == _withinRadius.size() + 1)
                    return ITEM_SECTION_HEADER;
                else {
                    int listposition = position - _withinRadius.size() - 2;
                    boolean showGPS = _withinRadius.contains(listposition);
                    if (showGPS)
                        return ITEM_WITHIN_GPS;
                }
            } else if (position == 0)
                return ITEM_SECTION_HEADER;
            else {
                boolean showGPS = _withinRadius.contains(position - 1);
                if (showGPS)
                    return ITEM_WITHIN_GPS;
            }
            return ITEM_NORMAL;
        }

        /**
         * The count is the two headers, plus each inside jobsite listed a second time, plus all
         * rows: the example gives 5 + 2 + 2 = 9. Without the inside section, it is one header plus
         * the rows.
         */
        public int getCount() {
            if (_cursor == null)
                return 0;
            if (_showWithinRadiusItems) {
                int count = _cursor.getCount();
                return count + _withinRadius.size() + 2;
            }
            return _cursor.getCount() + 1;
        }

        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Moves the cursor the same way getItem does. onListItemClick only compares the id with -1
         * and takes the guid from getItem instead.
         */
        public long getItemId(int position) {
            if (_cursor == null)
                return -1;
            if (_showWithinRadiusItems) {
                if (position == 0)
                    return -1; // Section Header, -1 == NO_ID.
                else if (position < _withinRadius.size() + 1) {
                    // Return cursor item for location within its radius.
                    int destination = _withinRadius.get(position - 1).intValue();
                    _cursor.moveToPosition(destination);
                } else if (position == _withinRadius.size() + 1)
                    return -1; // Section Header, -1 == NO_ID.
                else {
                    // Return cursor normal.
                    _cursor.moveToPosition(position - _withinRadius.size() - 2);
                }
            } else {
                if (position == 0)
                    return -1; // Section Header, -1 == NO_ID.
                _cursor.moveToPosition(position - 1);
            }
            return _cursor.getLong(_rowIDColumn);
        }
    }

    // Builds the list adapter; jobsites of a group get geofence headers when the device location is known.
    @Override
    protected void startAdapter() {
        // The location is fetched before the cursor is built. createListCursor may switch
        // _groupGuid from null to GUID_ALL, and the list then also qualifies for the geofence
        // adapter.
        Location currentLocation = LocationHelper.getLastKnownAccurateLocation(getContext());
        Cursor cursor = createListCursor();
        // Geofence headers need a jobsite entity list, a known location and the storyboard flag.
        // During a search, false is passed, so the inside section is hidden.
        if (_groupGuid != null && _entityKind == ENTITY_KIND_JOBSITE && currentLocation != null && _enableGeoFenceHeader) {
            setListAdapter(new LocationHeaderAdapter(getContext(), cursor, currentLocation.getLatitude(), currentLocation.getLongitude(), !getSearchActive()));
            LocationHelper.LogGeofenceLocation("LCGF", getContext());
        } else
            setListAdapter(new DatabaseListFragment.BaseListAdapter(getContext(), cursor));
    }

    // Process the return of a child chooser.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the child chooser request is handled. A canceled child leaves this chooser open for
        // another pick.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The child chooser made a choice, pass its result to our caller.
                case REQUEST_CODE_CHOOSER:
                    // Passing the child's data up and finishing closes a whole chain of choosers
                    // at once, so the first caller receives the final result.
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        String selectedGuid;
        // Section headers have no id.
        if (id == -1L)
            return;
        // Branch order matters. The All and This group rows are recognized by guid before the
        // multi-select and group checks, so they never toggle a checkbox. onStart also enters here
        // with id 0 to simulate a click.
        if (getSelectedItemGuid(position).equals(CHOOSER_GROUP_ALL)) {
            // Show all entities of the kind.
            showGroupChooser(Constants.GUID_ALL, titleForEntityAll());
            // Remember the choice for the next time the chooser is displayed.
            selectedGuid = getSelectedItemGuid(position);
            // Saving GUID_ALL lets onStart reopen the All list next time, because
            // findGroupPosition finds the All row like any other group.
            if (stickyGroups())
                setMostRecentGroupGuidSaved(selectedGuid);
        } else if (getSelectedItemGuid(position).equals(CHOOSER_GROUP_MEMBERS)) {
            // The whole group was chosen.
            // Copy the group name to the storyboard.
            _storyboardContext.putString("groupName", _groupName);
            // Copy the group GUID to the storyboard.
            _storyboardContext.putString("groupGuid", _groupGuid);
            // Capture the list of employee names and GUIDs of THIS group.
            captureEntityList("groupMembers");
            // At this point the storyboard holds groupName, groupGuid and, for employees,
            // groupMembers. Only then does the next page open.
            StoryboardContext.showNextPageOrClose(_storyboardContext, getContext(), this, _pageGuid, "next");
        } else if (!_showingGroups &&
                (multipleEquipment() && _entityKind == ENTITY_KIND_EQUIPMENT ||
                        multipleEmployee() && _entityKind == ENTITY_KIND_EMPLOYEE)) {
            // Toggle the item in the chosen items.
            String chosenItemGuid = getSelectedItemGuid(position);
            String chosenItemName = null;
            if (_returnEmployeeDetail)
                chosenItemName = getSelectedItemData(position);
            else
                chosenItemName = getSelectedItemName(position);
            // Toggle: a guid already in the bundle is removed, otherwise it is added with its
            // label. Example: tapping employee A twice leaves the selection as it was.
            if (_chosenItems.getString(chosenItemGuid) != null)
                _chosenItems.remove(chosenItemGuid);
            else
                _chosenItems.putString(chosenItemGuid, chosenItemName);
            // Only the tapped row's icon is refreshed here. Other rows pick up changes when they
            // are rebound in createListItemView.
            updateIconImage(v, chosenItemGuid);
        } else if (_showingGroups) {
            // A group was chosen: show its members, or save it to the storyboard.
            String groupGuid = getSelectedItemGuid(position);
            String groupName = getSelectedGroupName(position);
            // The group is saved before moving on, whether a child chooser opens or the group
            // itself becomes the answer.
            if (stickyGroups())
                setMostRecentGroupGuidSaved(groupGuid);
            // With onlyChooseGroup set, the group is the answer and no member list is shown.
            if (!onlyChooseGroup())
                showGroupChooser(groupGuid, groupName);
            else {
                _storyboardContext.putString("groupName", groupName);
                _storyboardContext.putString("groupGuid", groupGuid);
                StoryboardContext.showNextPageOrClose(_storyboardContext, getContext(), this, _pageGuid, "next");
            }
        } else {
            // Fetch entity from the database and save it to the storyboard.
            selectedGuid = getSelectedItemGuid(position);
            // Each kind writes its own storyboard keys from a fresh database fetch by guid, not
            // from the list row's columns.
            switch (_entityKind) {
                case ENTITY_KIND_EMPLOYEE:
                    // Fetch employee from data context.
                    Employee employee = Employee.fetchWithGuid(getDataContext(), selectedGuid);
                    // "employeeName"
                    String employeeName = null;
                    // employeeName follows returnEmployeeDetail, the same rule used by the
                    // multi-select and group-capture paths.
                    if (_returnEmployeeDetail)
                        employeeName = Misc.employeeToString(employee);
                    else
                        employeeName =
                                employee.getDescription(
                                        AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_EMPLOYEE));
                    _storyboardContext.putString("employeeName", employeeName);
                    _storyboardContext.putString("employeeGuid", employee.getGuid());
                    // Recent items are recorded under the employee guid from AppSettings.
                    // Equipment, materials and expense types are not recorded.
                    RecentsHelper.setRecent(AppSettings.getEmployeeGuid(getContext()), employee, getDataContext());
                    break;
                case ENTITY_KIND_JOBSITE:
                    // Fetch jobsite from the database.
                    Jobsite jobsite = Jobsite.fetchWithGuid(getDataContext(), selectedGuid);
                    // "jobsiteNumber".
                    if (jobsite.getIdNumber() != null)
                        _storyboardContext.putString("jobsiteNumber", jobsite.getIdNumber());
                    // "jobsiteName"
                    String jobsiteName = jobsite.getDescription(AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_JOBSITE));
                    // Besides jobsiteGuid, the guid is stored as curtainJobsiteGuid. A later
                    // cost-code chooser uses it in getCostCodeCurtainQuery to limit its list to
                    // the cost codes included for this jobsite.
                    _storyboardContext.putString("jobsiteName", jobsiteName);
                    // "jobsiteGuid"
                    _storyboardContext.putString("jobsiteGuid", jobsite.getGuid());
                    // "curtainJobsiteGuid"
                    _storyboardContext.putString("curtainJobsiteGuid", jobsite.getGuid());
                    RecentsHelper.setRecent(AppSettings.getEmployeeGuid(getContext()), jobsite, getDataContext());
                    // The jobsite guid is also written under a fixed GUID key, next to the named
                    // keys above.
                    _storyboardContext.putString("FF7DE920-0357-4245-9E75-8B7CB4CF5296", jobsite.getGuid());
                    break;
                case ENTITY_KIND_COST_CODE:
                    // Fetch Costcode from the database
                    CostCode costCode = CostCode.fetchWithGuid(getDataContext(), selectedGuid);
                    _storyboardContext.putString("activityName", costCode.getDescription(AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_COST_CODE)));
                    // Save to the storyboard.
                    _storyboardContext.putString("activityGuid", costCode.getGuid());
                    RecentsHelper.setRecent(AppSettings.getEmployeeGuid(getContext()), costCode, getDataContext());
                    break;
                case ENTITY_KIND_EQUIPMENT:
                    // Fetch Equipment from the database.
                    Equipment equipment = Equipment.fetchWithGuid(getDataContext(), selectedGuid);
                    _storyboardContext.putString("equipmentName", equipment.getDescription(AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_EQUIPMENT)));
                    _storyboardContext.putString("equipmentGuid", equipment.getGuid());
                    break;
                case ENTITY_KIND_MATERIAL:
                    // Fetch Material from the database.
                    Dictionary<String, String> material = DataTypeValue.valuesForItemGuid(getDataContext(), selectedGuid);
                    // Material and expense-type values are keyed by data type field guid. The name
                    // field supplies the stored label, and the list row's _id is the item guid.
                    _storyboardContext.putString("materialName", material.get(SPECIAL_TYPE_MATERIAL_NAME));
                    _storyboardContext.putString("materialGuid", selectedGuid);
                    break;
                case ENTITY_KIND_EXPENSE_TYPE:
                    // Fetch Expense Type from the database.
                    Dictionary<String, String> expenseType = DataTypeValue.valuesForItemGuid(getDataContext(), selectedGuid);
                    _storyboardContext.putString("expenseTypeName", expenseType.get(SPECIAL_TYPE_EXPENSE_NAME));
                    _storyboardContext.putString("expenseTypeGuid", selectedGuid);
                    break;
                default:
                    break;
            }
            // Analytics: if the item was chosen from a search...
            String queryString = Misc.nullIfEmpty(getSearchText());
            // Only picks made while the search text is non-empty are reported, tagged with the
            // kind name.
            if (queryString != null)
                AnalyticsHelper.search(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_CHOOSER, entityNameForAnalytics());
            StoryboardContext.showNextPageOrClose(_storyboardContext, getContext(), this, _pageGuid, "next");
        } // showingGroups
    } //onListItemClick

    @Override
    public void onStart() {
        super.onStart();
        // Jump once into the most recently used group, if groups are sticky.
        if (_showingGroups && stickyGroups() && !_alreadyStickyJumped) {
            // The flag is set before the lookup, so even when no saved group exists, the jump is
            // not tried again.
            _alreadyStickyJumped = true;
            String groupGuid = getMostRecentGroupGuid();
            if (groupGuid != null) {
                // Click the list item with that guid
                int groupPosition = findGroupPosition(groupGuid);
                // The click is simulated with id 0, which passes the header check. It follows the
                // normal group path, saving the group again and opening its child chooser.
                if (groupPosition >= 0)
                    onListItemClick(getListView(), getListView(), groupPosition, 0);
            }
        }
        // Show the employee's default location above the list.
        if (_entityKind == ENTITY_KIND_JOBSITE && _storyboardContext.getBoolean("showEmployeeDefault", true)) {
            // The default-location section applies to jobsites when showEmployeeDefault is absent
            // or true, and is drawn only on entity lists.
            LinearLayout defaultLabel;
            LinearLayout defaultJobsite;
            TextView titleText;
            if (!_showingGroups) {
                // The employee is looked up from the settings guid. requireNonNull throws
                // NullPointerException if that employee cannot be fetched.
                Employee employee = Employee.fetchWithGuid(getDataContext(), AppSettings.getEmployeeGuid(getContext()));
                if (Objects.requireNonNull(employee).getDefaultLocation() != null) {
                    Jobsite jobsite = Jobsite.fetchWithGuid(getDataContext(), employee.getDefaultLocation());
                    if (jobsite != null) {
                        defaultLabel = (LinearLayout) getView().findViewById(R.id.DefaultEntityHeader);
                        defaultLabel.setVisibility(View.VISIBLE);
                        titleText = (TextView) defaultLabel.findViewById(R.id.ListItemTitle);
                        titleText.setText(DNBridgeHolder.getBridge().localize("DEFAULT LOCATION"));

                        defaultJobsite = (LinearLayout) getView().findViewById(R.id.DefaultEntityItem);
                        defaultJobsite.setVisibility(View.VISIBLE);
                        // formatForList returns a title and optionally a subtitle, the same pair
                        // that list rows display.
                        String[] descriptions =
                                Jobsite.formatForList(
                                        AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_JOBSITE),
                                        jobsite.getName(), jobsite.getIdNumber());
                        TextView itemTitle = (TextView) defaultJobsite.findViewById(R.id.ListItemTitle);
                        itemTitle.setText(descriptions[0]);
                        TextView itemSubtitle = (TextView) defaultJobsite.findViewById(R.id.ListItemSubtitle);
                        if (descriptions.length > 1) {
                            itemSubtitle.setText(descriptions[1]);
                            itemSubtitle.setVisibility(View.VISIBLE);
                        } else
                            itemSubtitle.setVisibility(View.GONE);
                        // Tapping the default row returns that jobsite directly through
                        // onButtonDefaultEntityClicked.
                        defaultJobsite.setOnClickListener(v -> onButtonDefaultEntityClicked());
                    }
                }
            }
            // With sticky locations, select the employee's most recently used jobsite.
            int stickyLocations = StoryboardContext.applyStickyLocations(getContext(), _storyboardContext);
            // A return value of 1 from applyStickyLocations turns on scrolling to the employee's
            // most recent jobsite. Example: employee guid E looks up the state
            // E:ClockMRU:JobsiteGuid.
            if (stickyLocations == 1) {
                String employeeGuid = AppSettings.getEmployeeGuid(getContext());
                com.taldavel.mobile.datamodel.SavedState savedState = new com.taldavel.mobile.datamodel.SavedState();
                String stateName = String.format("%s:ClockMRU:JobsiteGuid", employeeGuid);
                String jobsiteGuid = savedState.getValue(getContext(), stateName);
                if (jobsiteGuid != null) {
                    // Select this jobsite in the listview, if it's there
                    boolean found = false;
                    int count = getListAdapter().getCount();
                    int jobsitePosition = -1;
                    // Stops at the first case-insensitive guid match. With the geofence adapter, a
                    // jobsite inside its radius matches first in the inside section.
                    for (int position = 0; position < count && !found; position++) {
                        // Section headers are Integers; skip them.
                        Object iterationItem = getListAdapter().getItem(position);
                        if (!(iterationItem instanceof Integer)) {
                            String currentJobsiteGuid = FormatSql.stringFromSql((Cursor) iterationItem, 0);
                            found = currentJobsiteGuid.equalsIgnoreCase(jobsiteGuid);
                            if (found)
                                jobsitePosition = position;
                        }
                    }
                    if (jobsitePosition != -1) {
                        // setSelection only scrolls to the row and does not choose it.
                        getListView().setSelection(jobsitePosition);
                        _alreadySelectedClosestJobsite = true;
                    }
                }
            }
        }
        // Cost codes get the same default header and sticky scroll as jobsites, with DEFAULT COST
        // CODE and ALL COST CODES headings.
        if (_entityKind == ENTITY_KIND_COST_CODE && _storyboardContext.getBoolean("showEmployeeDefault", true)) {
            LinearLayout defaultCostCode;
            if (!_showingGroups) {
                Employee employee = Employee.fetchWithGuid(getDataContext(), AppSettings.getEmployeeGuid(getContext()));
                if (Objects.requireNonNull(employee).getDefaultCostCode() != null) {
                    CostCode costCode = CostCode.fetchWithGuid(getDataContext(), employee.getDefaultCostCode());
                    if (costCode != null) {
                        // When a jobsite curtain is set, the default cost code is shown only if it
                        // appears in the curtained list. Without a curtain, it is always shown.
                        String curtainJobsiteGuid = _storyboardContext.getString("curtainJobsiteGuid");
                        boolean showIt = true;
                        // With a curtain, show the default only if it is in the list.
                        if (curtainJobsiteGuid != null) {
                            showIt = false;
                            int count = getListAdapter().getCount();
                            for (int position = 0; position < count; position++) {
                                // The geofence adapter is used only for jobsites, so no Integer
                                // header rows appear in this cost-code scan.
                                String defaultCostCodeForList = FormatSql.stringFromSql((Cursor) getListAdapter().getItem(position), 0);
                                if (defaultCostCodeForList != null && defaultCostCodeForList.equals(employee.getDefaultCostCode())) {
                                    showIt = true;
                                    break;
                                }
                            }
                        }
                        if (showIt || curtainJobsiteGuid == null) {
                            LinearLayout listHeader = (LinearLayout) getView().findViewById(R.id.DefaultEntityHeader);
                            listHeader.setVisibility(View.VISIBLE);
                            TextView headerTitle = (TextView) listHeader.findViewById(R.id.ListItemTitle);
                            headerTitle.setText(DNBridgeHolder.getBridge().localize("DEFAULT COST CODE"));

                            defaultCostCode = (LinearLayout) getView().findViewById(R.id.DefaultEntityItem);
                            defaultCostCode.setVisibility(View.VISIBLE);
                            String[] descriptions =
                                    CostCode.formatForList(
                                            AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_COST_CODE),
                                            costCode.getName(),
                                            costCode.getNameSpanish(),
                                            costCode.getNameFrench(),
                                            costCode.getIdNumber());
                            TextView itemTitle = (TextView) defaultCostCode.findViewById(R.id.ListItemTitle);
                            itemTitle.setText(descriptions[0]);
                            TextView itemSubtitle = (TextView) defaultCostCode.findViewById(R.id.ListItemSubtitle);
                            if (descriptions.length > 1) {
                                itemSubtitle.setText(descriptions[1]);
                                itemSubtitle.setVisibility(View.VISIBLE);
                            } else
                                itemSubtitle.setVisibility(View.GONE);

                            listHeader = (LinearLayout) getView().findViewById(R.id.HeaderAllEntities);
                            listHeader.setVisibility(View.VISIBLE);
                            headerTitle = (TextView) listHeader.findViewById(R.id.ListItemTitle);
                            headerTitle.setText(DNBridgeHolder.getBridge().localize("ALL COST CODES"));

                            defaultCostCode.setOnClickListener(v -> onButtonDefaultEntityClicked());
                        }
                    }
                }
            }
            int stickyLocations = StoryboardContext.applyStickyLocations(getContext(), _storyboardContext);
            if (stickyLocations == 1) {
                String employeeGuid = AppSettings.getEmployeeGuid(getContext());
                com.taldavel.mobile.datamodel.SavedState savedState = new com.taldavel.mobile.datamodel.SavedState();
                // State key for the cost-code most-recent value, for example
                // E:ClockMRU:ActivityGuid for employee guid E.
                String stateName = String.format("%s:ClockMRU:ActivityGuid", employeeGuid);
                String activityGuid = savedState.getValue(getContext(), stateName);
                if (activityGuid != null) {
                    // Select this activity in the listview, if it's there
                    boolean found = false;
                    int count = getListAdapter().getCount();
                    int activityPosition = -1;
                    for (int position = 0; position < count && !found; position++) {
                        String iterationActivityGuid = FormatSql.stringFromSql((Cursor) getListAdapter().getItem(position), 0);
                        found = iterationActivityGuid.equalsIgnoreCase(activityGuid);
                        if (found)
                            activityPosition = position;
                    }
                    if (activityPosition != -1)
                        getListView().setSelection(activityPosition);
                }
            }
        }
        // Fills the group counts used by labelsForListView. Once the cache holds entries, the call
        // does nothing.
        populateGroupCountCache();
        // Tell the user when the viewset leaves only one employee in the list.
        if (_showCurtainView && _didCurtain && _entityKind == ENTITY_KIND_EMPLOYEE) {
            // Both conditions must hold: exactly one row in the list, and a non-empty viewset join
            // in getEmployeeQuery.
            TextView message = (TextView) getView().findViewById(R.id.CurtainTextView);
            message.setText(DNBridgeHolder.getBridge().localize("You do not have permission to see any other employees. Contact your office for assistance."));
            LinearLayout intro = (LinearLayout) getView().findViewById(R.id.LinearLayoutCurtainView);
            intro.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The search matches name, id number, Spanish name and E5, which the column list exposes as
     * NameFrench. With no filter, the result is an empty string.
     */
    private String getCostCodeWhereClause(String filterText) {
        String sql = "";
        if (filterText != null)
            sql = sql +
                    " WHERE (a.Name LIKE " + FormatSql.stringToSqlLike(filterText) +
                    " OR a.IdNumber LIKE " + FormatSql.stringToSqlLike(filterText) +
                    " OR a.NameSpanish LIKE " + FormatSql.stringToSqlLike(filterText) +
                    " OR a.E5 LIKE " + FormatSql.stringToSqlLike(filterText) + ")";
        return sql;
    }

    // Restricts the cost codes to those included for the curtain jobsite, if it has any.
    private String getCostCodeCurtainQuery() {
        // Needs a curtainJobsiteGuid from an earlier storyboard step and included entities for
        // that jobsite. Otherwise it returns an empty string and all cost codes stay listed. As a
        // side effect, it replaces the empty-list text and updates the visible view when there is
        // one.
        String curtainQuery = "";
        if (_storyboardContext.containsKey("curtainJobsiteGuid")) {
            String jobsiteGuid = (String) _storyboardContext.get("curtainJobsiteGuid");
            if (IncludedEntity.entityHasIncluded(getDataContext(), jobsiteGuid)) {
                _emptyText = "No cost codes available for this location, contact your Contoso system administrator";
                if (getView() != null) {
                    TextView emptyText = getView().findViewById(android.R.id.empty);
                    emptyText.setText(_emptyText);
                }
                // The inner join keeps only cost codes listed as included for the jobsite. Its ON
                // clause names a.Guid, so every caller must alias tb_CostCode as a.
                curtainQuery =
                        " INNER JOIN tb_IncludedEntity ie ON (" +
                                "ie.EntityGuid = " + FormatSql.stringToSql(jobsiteGuid) +
                                " AND ie.IncludedGuid = a.Guid " +
                                ")";
            }
        }
        return curtainQuery;
    }

    /**
     * Equipment selections are stored as they are, even when empty. Employee selections need at
     * least one entry and are re-read through syncWithCache.
     */
    private void onButtonDoneClicked() {
        if (_entityKind == ENTITY_KIND_EQUIPMENT)
            _storyboardContext.putBundle("equipments", _chosenItems);
        if (_entityKind == ENTITY_KIND_EMPLOYEE) {
            if (_chosenItems.size() == 0) {
                Misc.showMessage(getActivity(), DNBridgeHolder.getBridge().localize("Choose employee or crew"));
                return;
            }
            // syncWithCache rebuilds the labels from the current list cursor and keeps only chosen
            // guids that are found there.
            _storyboardContext.putBundle("employees", syncWithCache(_chosenItems));
        }
        StoryboardContext.showNextPageOrClose(_storyboardContext, getContext(), this, _pageGuid, "next");
    }

    /**
     * Writes the same storyboard keys as a list click, for the employee's default jobsite or cost
     * code, and then advances. It fetches the employee again, so the default shown in onStart must
     * still exist.
     */
    private void onButtonDefaultEntityClicked() {
        if (_entityKind == ENTITY_KIND_JOBSITE) {
            // fetch Employee from database
            String employeeGuid = AppSettings.getEmployeeGuid(getContext());
            Employee employee = Employee.fetchWithGuid(getDataContext(), employeeGuid);
            Jobsite jobsite = Jobsite.fetchWithGuid(getDataContext(), employee.getDefaultLocation());
            if (jobsite.getIdNumber() != null)
                _storyboardContext.putString("jobsiteNumber", jobsite.getIdNumber());
            _storyboardContext.putString("jobsiteName", jobsite.getDescription(AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_JOBSITE)));
            _storyboardContext.putString("jobsiteGuid", jobsite.getGuid());
            _storyboardContext.putString("curtainJobsiteGuid", jobsite.getGuid()); // curtain the list based on our chosen jobsite guid
        } else if (_entityKind == ENTITY_KIND_COST_CODE) {
            // fetch Employee from database
            Employee employee = Employee.fetchWithGuid(getDataContext(), AppSettings.getEmployeeGuid(getContext()));
            CostCode costCode = CostCode.fetchWithGuid(getDataContext(), employee.getDefaultCostCode());
            _storyboardContext.putString("activityName", costCode.getDescription(AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_COST_CODE)));
            _storyboardContext.putString("activityGuid", costCode.getGuid());
        }
        StoryboardContext.showNextPageOrClose(_storyboardContext, getContext(), this, _pageGuid, "next");
    }

    /**
     * Builds the group-list SQL: an optional synthetic All row joined by UNION to the distinct
     * groups that have members of this kind. The All row's ListPosition of -1 puts it first under
     * the ORDER BY, as long as no group has a lower ListPosition.
     */
    private String getGroupsWithKindQuery(int entityKind, String filterText) {
        StringBuilder result = new StringBuilder();
        // Unless only a group may be chosen, show the All row at the top of the chooser.
        if (_showingGroups && !onlyChooseGroup()) {
            result.append("SELECT ");
            result.append(FormatSql.stringToSql(Constants.GUID_ALL));
            result.append(" as _id, ");
            result.append(FormatSql.stringToSql(titleForEntityAll()));
            result.append(" as Name, ");
            result.append(entityKind);
            result.append(" as Kind");
            result.append(", -1 as ListPosition UNION ");
        }
        // Joining tb_GroupMember limits the list to groups with at least one member, and DISTINCT
        // keeps one row per group.
        result.append("SELECT DISTINCT g.Guid as _id, g.Name, g.Kind, g.ListPosition FROM tb_GroupMember m INNER JOIN tb_Group g ON m.GroupGuid = g.Guid");
        // Cost code groups only count curtained cost codes

        if (entityKind == ENTITY_KIND_COST_CODE) {
            result.append(" INNER JOIN tb_CostCode a ON m.MemberGuid = a.Guid");
            result.append(getCostCodeCurtainQuery());
        }

        // With timeCardsOnly, only groups that hold at least one employee whose EntryMethod is 0
        // or null stay listed.
        if (_storyboardContext.getBoolean("timeCardsOnly"))
            result.append(" INNER JOIN tb_Employee e ON m.MemberGuid = e.Guid AND (e.EntryMethod = 0 OR e.EntryMethod IS NULL)");
        result.append(" WHERE g.Kind = ");
        result.append(entityKind);
        String groupWhereClause = Group.getGroupWhereClause(getContext(),
                getDataContext(), entityKind);
        if (groupWhereClause != null)
            result.append(" AND " + groupWhereClause);
        // The search filters group names only, not the names of their members.
        if (Misc.nullIfEmpty(filterText) != null) {
            result.append(" AND g.Name LIKE ");
            result.append(FormatSql.stringToSqlLike(Misc.nullIfEmpty(filterText)));
        }
        result.append(" ORDER BY g.ListPosition, g.Name");
        return result.toString();
    }

    /**
     * GUID_ALL selects the plain query for the kind. Member queries exist only for employees,
     * jobsites, cost codes and equipment, so a material or expense-type group guid leaves sql
     * null.
     */
    private String getEntityQuery(int entityKind, String groupGuid, String filterText) {
        String sql = null;
        if (groupGuid.equals(Constants.GUID_ALL)) {
            switch (entityKind) {
                case ENTITY_KIND_EMPLOYEE:
                    sql = getEmployeeQuery(filterText);
                    break;
                case ENTITY_KIND_JOBSITE:
                    sql = getJobsiteQuery(filterText);
                    break;
                case ENTITY_KIND_COST_CODE:
                    sql = getCostCodeQuery(filterText);
                    break;
                case ENTITY_KIND_EQUIPMENT:
                    sql = getEquipmentQuery(filterText);
                    break;
                case ENTITY_KIND_MATERIAL:
                    sql = getMaterialQuery(filterText);
                    break;
                case ENTITY_KIND_EXPENSE_TYPE:
                    sql = getExpenseTypeQuery(filterText);
                    break;
            }
        } else {
            // If choosing the whole group is allowed, show the This group row at the top of the chooser.
            StringBuilder result = new StringBuilder();
            if (entityKind == ENTITY_KIND_EMPLOYEE) {
                // UNION matches columns by position, so the synthetic row must list the same
                // columns in the same order as getEmployeeColumnNames plus SortValue. Its empty
                // FirstName is what makes labelsForListView draw it as a single title.
                if (allowChooseGroup()) {
                    result.append("SELECT ");
                    result.append(FormatSql.stringToSql(CHOOSER_GROUP_MEMBERS));
                    result.append(" AS _id, ");
                    result.append(" '' AS FirstName, ");
                    result.append(" '' AS MiddleName, ");
                    result.append(FormatSql.stringToSql(titleForThisGroup()));
                    result.append(" AS LastName, ");
                    result.append(" '' AS Suffix, ");
                    result.append(" '' AS IdNumber, ");
                    // SortValue is a single space, so the row sorts before names that start with a
                    // letter or digit. This works only if getSortSql adds a column named SortValue
                    // to the member SELECT.
                    result.append(" ' ' AS SortValue ");
                    result.append(" UNION ");
                }

                result.append("SELECT DISTINCT ");
                result.append(getEmployeeColumnNames());
                result.append(AppSettings.getSortSql(getContext(), _entityKind));
                result.append(" FROM tb_GroupMember g INNER JOIN tb_Employee e ON g.MemberGuid = e.Guid");
                result.append(getEmployeeWhereClause(filterText));
                // With no filter, the where clause is empty and this AND extends the join's ON
                // condition. For an inner join, that selects the same rows as a WHERE filter
                // would.
                result.append(" AND g.GroupGuid = ");
                result.append(FormatSql.stringToSql(groupGuid));
                result.append(" ORDER BY SortValue");
                sql = result.toString();
            } else if (entityKind == ENTITY_KIND_JOBSITE) {
                if (allowChooseGroup()) {
                    result.append("SELECT ");
                    result.append(FormatSql.stringToSql(CHOOSER_GROUP_MEMBERS));
                    result.append(" as _id, ");
                    result.append(FormatSql.stringToSql(titleForThisGroup()));
                    result.append(" as Name, ");
                    result.append(" '' as IdNumber, ");
                    // The synthetic jobsite row has 0,0 coordinates and a NULL radius, so the
                    // geofence adapter never treats it as inside.
                    result.append(" 0 as Latitude, ");
                    result.append(" 0 as Longitude, ");
                    result.append(" NULL as Radius, ");
                    result.append(" ' ' AS SortValue ");
                    result.append(" UNION ");
                }
                result.append("SELECT DISTINCT ");
                result.append(getJobsiteColumnNames());
                result.append(AppSettings.getSortSql(getContext(), _entityKind));
                result.append(" FROM tb_GroupMember g INNER JOIN tb_Jobsite j ON g.MemberGuid = j.Guid");
                result.append(getJobsiteWhereClause(filterText));
                result.append(" AND g.GroupGuid = ");
                result.append(FormatSql.stringToSql(groupGuid));
                result.append(" ORDER BY SortValue");
                sql = result.toString();
            } else if (entityKind == ENTITY_KIND_COST_CODE) {
                if (allowChooseGroup()) {
                    result.append("SELECT ");
                    result.append(FormatSql.stringToSql(CHOOSER_GROUP_MEMBERS));
                    result.append(" as _id, ");
                    result.append(FormatSql.stringToSql(titleForThisGroup()));
                    result.append(" as Name, ");
                    result.append(" '' as NameSpanish, ");
                    result.append(" '' as NameFrench, ");
                    result.append(" '' as IdNumber, ");
                    result.append(" ' ' AS SortValue ");
                    result.append(" UNION ");
                }
                result.append("SELECT DISTINCT ");
                result.append(getCostCodeColumnNames());
                result.append(AppSettings.getSortSql(getContext(), _entityKind));
                result.append(" FROM tb_GroupMember g INNER JOIN tb_CostCode a ON g.MemberGuid = a.Guid");
                // The curtain join comes before the filter. With no filter, the group condition is
                // appended to the curtain's ON clause.
                result.append(getCostCodeCurtainQuery());
                result.append(getCostCodeWhereClause(filterText));
                result.append(" AND g.GroupGuid = ");
                result.append(FormatSql.stringToSql(groupGuid));
                result.append(" ORDER BY SortValue");
                sql = result.toString();
            } else if (entityKind == ENTITY_KIND_EQUIPMENT) {
                if (allowChooseGroup()) {
                    result.append("SELECT ");
                    result.append(FormatSql.stringToSql(CHOOSER_GROUP_MEMBERS));
                    result.append(" as _id, ");
                    result.append(FormatSql.stringToSql(titleForThisGroup()));
                    result.append(" as Name, ");
                    result.append(" '' as IdNumber, ");
                    result.append(" ' ' AS SortValue ");
                    result.append(" UNION ");
                }
                result.append("SELECT DISTINCT ");
                result.append(getEquipmentColumnNames());
                result.append(AppSettings.getSortSql(getContext(), _entityKind));
                result.append(" FROM tb_GroupMember g INNER JOIN tb_Equipment q ON g.MemberGuid = q.Guid");
                result.append(getEquipmentWhereClause(filterText));
                result.append(" AND g.GroupGuid = ");
                result.append(FormatSql.stringToSql(groupGuid));
                result.append(" ORDER BY SortValue");
                sql = result.toString();
            }
        }
        return sql;
    }

    private String getCostCodeColumnNames() {
        // E5 is exposed as NameFrench, so cost-code rows carry name, Spanish name, French name and
        // id number in columns 1 to 4, as labelsForListView and the default header expect.
        return "a.Guid as _id, a.Name, a.NameSpanish, a.E5 as NameFrench, a.IdNumber";
    }

    /**
     * The all-cost-codes list for GUID_ALL is still limited by the jobsite curtain when one
     * applies.
     */
    private String getCostCodeQuery(String filterText) {
        StringBuilder result = new StringBuilder();
        result.append("SELECT ");
        result.append(getCostCodeColumnNames());
        result.append(AppSettings.getSortSql(getContext(), _entityKind));
        result.append(" FROM tb_CostCode a");
        result.append(getCostCodeCurtainQuery());
        result.append(getCostCodeWhereClause(filterText));
        result.append(" ORDER BY SortValue");

        return result.toString();
    }

    private String getEquipmentColumnNames() {
        return "q.Guid as _id, q.Name, q.IdNumber";
    }

    private String getEquipmentQuery(String filterText) {
        StringBuilder result = new StringBuilder();
        result.append("SELECT ");
        result.append(getEquipmentColumnNames());
        result.append(AppSettings.getSortSql(getContext(), _entityKind));
        result.append(" FROM tb_Equipment q");
        result.append(getEquipmentWhereClause(filterText));
        result.append(" ORDER BY SortValue");

        return result.toString();
    }

    /**
     * Matches equipment by name or id number. With no filter, it returns an empty string, so the
     * query has no WHERE.
     */
    private String getEquipmentWhereClause(String filterText) {
        String sql = "";
        if (filterText != null)
            sql = sql +
                    " WHERE (q.Name LIKE " + FormatSql.stringToSqlLike(filterText) +
                    " OR q.IdNumber LIKE " + FormatSql.stringToSqlLike(filterText) + " ) ";
        return sql;
    }

    private String getJobsiteQuery(String filterText) {
        StringBuilder result = new StringBuilder();
        result.append("SELECT ");
        result.append(getJobsiteColumnNames());
        result.append(AppSettings.getSortSql(getContext(), _entityKind));
        result.append(" FROM tb_Jobsite j");
        result.append(getJobsiteWhereClause(filterText));
        result.append(" ORDER BY SortValue");

        return result.toString();
    }

    /**
     * Matches jobsites by name or id number. With no filter, it returns an empty string, which the
     * member query relies on when it appends its AND.
     */
    private String getJobsiteWhereClause(String filterText) {
        String sql = "";
        if (filterText != null)
            sql = sql +
                    " WHERE (j.Name LIKE " + FormatSql.stringToSqlLike(filterText) +
                    " OR j.IdNumber LIKE " + FormatSql.stringToSqlLike(filterText) + ")";
        return sql;
    }

    /**
     * timeCardsOnly adds the EntryMethod test, opening the WHERE itself when there is no search
     * filter. Example: filter smi with timeCardsOnly yields a WHERE on names and id, followed by
     * AND (EntryMethod 0 or null).
     */
    private String getEmployeeWhereClause(String filterText) {
        StringBuilder where = new StringBuilder();
        if (filterText != null)
            where.append(" WHERE (e.FirstName LIKE " + FormatSql.stringToSqlLike(filterText) +
                    " OR e.LastName LIKE " + FormatSql.stringToSqlLike(filterText) +
                    " OR e.IdNumber LIKE " + FormatSql.stringToSqlLike(filterText) + ")");
        if (_storyboardContext.getBoolean("timeCardsOnly")) {
            if (where.length() == 0)
                where.append(" WHERE (e.EntryMethod = 0 OR e.EntryMethod IS NULL)");
            else
                where.append(" AND (e.EntryMethod = 0 OR e.EntryMethod IS NULL)");
        }
        return where.toString();
    }

    /**
     * The viewset join from Misc may limit which employees are listed. A non-empty join sets
     * _didCurtain for the one-employee message in onStart.
     */
    private String getEmployeeQuery(String filterText) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append(getEmployeeColumnNames());
        sql.append(AppSettings.getSortSql(getContext(), _entityKind));
        sql.append(" FROM tb_Employee e");
        String viewsetJoin = Misc.getEmployeeViewsetJoin(getDataContext(), getContext(), "e.Guid");
        if (!viewsetJoin.isEmpty())
            _didCurtain = true;
        sql.append(viewsetJoin);
        sql.append(getEmployeeWhereClause(filterText));
        sql.append(" ORDER BY SortValue");
        return sql.toString();
    }

    private String getEmployeeColumnNames() {
        return "e.Guid as _id, e.FirstName, e.MiddleName, e.LastName, e.Suffix, e.IdNumber";
    }

    private String getJobsiteColumnNames() {
        return "j.Guid as _id, j.Name, j.IdNumber, j.Latitude, j.Longitude, j.Radius";
    }

    /**
     * Both value columns are named Value, so rows are read by position: _id, the name value, then
     * the joined second value.
     */
    private String getExpenseTypeColumnNames() {
        return "et.DataTypeItemGuid as _id, et.Value, etn.Value";
    }

    private String getExpenseTypeWhereClause(String filterText) {
        String where = " WHERE et.DataTypeFieldGuid=" + FormatSql.stringToSql(SPECIAL_TYPE_EXPENSE_NAME);
        if (filterText != null)
            where = where + " AND et.Value LIKE " + FormatSql.stringToSqlLike(filterText);
        return where;
    }

    /**
     * Material rows come from tb_DataTypeValue: each item's name-field value, left-joined with its
     * other field value. Items without that second value still appear, with a null second column.
     */
    private String getMaterialQuery(String filterText) {
        StringBuilder result = new StringBuilder();
        result.append("SELECT ");
        result.append(getMaterialColumnNames());
        result.append(AppSettings.getSortSql(getContext(), _entityKind));
        result.append(" FROM tb_DataTypeValue m LEFT OUTER JOIN tb_DataTypeValue mn ON m.DataTypeItemGuid = mn.DataTypeItemGuid AND mn.DataTypeFieldGuid = " + FormatSql.stringToSql(SPECIAL_TYPE_MATERIAL));
        result.append(getMaterialWhereClause(filterText));
        result.append(" ORDER BY SortValue");

        return result.toString();
    }

    private String getExpenseTypeQuery(String filterText) {
        StringBuilder result = new StringBuilder();
        result.append("SELECT ");
        result.append(getExpenseTypeColumnNames());
        result.append(AppSettings.getSortSql(getContext(), _entityKind));
        result.append(" FROM tb_DataTypeValue et LEFT OUTER JOIN tb_DataTypeValue etn ON et.DataTypeItemGuid = etn.DataTypeItemGuid AND etn.DataTypeFieldGuid = " + FormatSql.stringToSql(SPECIAL_TYPE_EXPENSE));
        result.append(getExpenseTypeWhereClause(filterText));
        result.append(" ORDER BY SortValue");

        return result.toString();
    }

    private String getMaterialColumnNames() {
        return "m.DataTypeItemGuid as _id, m.Value, mn.Value";
    }

    /**
     * The search covers both values of a material. Expense types search only their name value.
     */
    private String getMaterialWhereClause(String filterText) {
        String where = " WHERE m.DataTypeFieldGuid=" + FormatSql.stringToSql(SPECIAL_TYPE_MATERIAL_NAME);
        if (filterText != null)
            where = where + " AND (m.Value LIKE " + FormatSql.stringToSqlLike(filterText) +
                    " OR mn.Value LIKE " + FormatSql.stringToSqlLike(filterText) + ")";
        return where;
    }

    /**
     * Returns a title and an optional subtitle for a row. Groups get their name plus a cached
     * member count: a group named Crew A with 12 members shows Crew A (12), and a group missing
     * from the cache shows its name alone.
     */
    private String[] labelsForListView(Cursor cursor) {
        String[] displayRows = null;
        if (_showingGroups) {
            String groupGuid = FormatSql.stringFromSql(cursor, 0);
            String groupName = FormatSql.stringFromSql(cursor, 1);
            if (_groupSizeCache.containsKey(groupGuid)) {
                int groupCount = _groupSizeCache.get(groupGuid);
                groupName = groupName + " (" + String.valueOf(groupCount) + ")";
            }
            displayRows = new String[1];
            displayRows[0] = groupName;
        } else // Chooser for entity
        {
            switch (_entityKind) {
                case ENTITY_KIND_EMPLOYEE:
                    String firstName = FormatSql.stringFromSql(cursor, 1);
                    String middleName = FormatSql.stringFromSql(cursor, 2);
                    String lastName = FormatSql.stringFromSql(cursor, 3);
                    String suffix = FormatSql.stringFromSql(cursor, 4);
                    String idnumber = FormatSql.stringFromSql(cursor, 5);
                    // The This crew row has no first name; its title is in the last name.
                    if (firstName.length() == 0)
                        displayRows = new String[]{lastName.trim()};
                    else
                        displayRows =
                                Employee.formatForList(AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_EMPLOYEE),
                                        firstName, middleName, lastName, suffix, idnumber);
                    break;
                case ENTITY_KIND_JOBSITE:
                    String jobsiteName = FormatSql.stringFromSql(cursor, 1);
                    idnumber = FormatSql.stringFromSql(cursor, 2);
                    displayRows =
                            Jobsite.formatForList(AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_JOBSITE), jobsiteName, idnumber);
                    break;
                case ENTITY_KIND_COST_CODE:
                    String name = FormatSql.stringFromSql(cursor, 1);
                    String nameSpanish = FormatSql.stringFromSql(cursor, 2);
                    String nameFrench = FormatSql.stringFromSql(cursor, 3);
                    idnumber = FormatSql.stringFromSql(cursor, 4);
                    displayRows =
                            CostCode.formatForList(
                                    AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_COST_CODE),
                                    name, nameSpanish, nameFrench, idnumber);
                    break;
                case ENTITY_KIND_EQUIPMENT:
                    String equipmentName = FormatSql.stringFromSql(cursor, 1);
                    idnumber = FormatSql.stringFromSql(cursor, 2);
                    displayRows =
                            Equipment.formatForList(AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_EQUIPMENT), equipmentName, idnumber);
                    break;
                case ENTITY_KIND_MATERIAL:
                    String technical = FormatSql.stringFromSql(cursor, 1);
                    String common = FormatSql.stringFromSql(cursor, 2);
                    displayRows =
                            DataTypeItem.formatForList(AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_MATERIAL), technical, common);
                    break;
                case ENTITY_KIND_EXPENSE_TYPE:
                    String expense = FormatSql.stringFromSql(cursor, 1);
                    String nationalExpense = FormatSql.stringFromSql(cursor, 2);
                    displayRows =
                            DataTypeItem.formatForList(AppSettings.getEntityViewSettings(getContext(), ENTITY_KIND_EXPENSE_TYPE), expense, nationalExpense);
                    break;
                default:
                    break;
            }
        }
        return displayRows;
    }

    // Builds a list item view: a section header, or a group or entity in a two line layout.
    @Override
    protected View createListItemView(View convertView, Object listObject, int position) {
        // The adapter's view type decides between a header and a row. For the geofence adapter,
        // header positions carry Integer items that name which heading to show.
        if (getListAdapter().getItemViewType(position) == LocationHeaderAdapter.ITEM_SECTION_HEADER) {
            Integer chooserOption = (Integer) listObject;
            // A recycled view is reused as it is. ListView passes back only views of the same view
            // type, so a header view is never rebound as a row.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.common_list_item_heading, null);
            }
            TextView headingText = (TextView) convertView.findViewById(R.id.ListItemTitle);
            if (chooserOption == ChooserFragment.LocationHeaderAdapter.HEADER_INSIDE_GEOFENCE)
                headingText.setText(DNBridgeHolder.getBridge().localize("INSIDE GEOFENCE"));
            else
                headingText.setText(DNBridgeHolder.getBridge().localize("ALL LOCATIONS"));
        } else {
            Cursor cursor = (Cursor) listObject;
            String[] labels = labelsForListView(cursor);
            // Inside-geofence rows use the layout with an end icon. The layout is chosen only on
            // fresh inflation, which relies on recycled views coming back for the same view type.
            boolean iconLocation = getListAdapter().getItemViewType(position) == LocationHeaderAdapter.ITEM_WITHIN_GPS;
            // The closest jobsite gets the GPS fix icon.
            Bitmap iconBitmap = (!_showingGroups && _entityKind == ENTITY_KIND_JOBSITE && _closestJobsiteGuid != null
                    && FormatSql.stringFromSql(cursor, 0).equalsIgnoreCase(_closestJobsiteGuid)) ? _bitmapGpsFix : null;
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                if (iconLocation)
                    convertView = inflater.inflate(R.layout.common_list_item_2_line_icon_icon, null);
                else
                    convertView = inflater.inflate(R.layout.common_list_item_2_line_icon, null);
            }
            // Assign a title (required)
            TextView itemTitle = (TextView) convertView.findViewById(R.id.ListItemTitle);
            itemTitle.setText(labels[0]);
            // Assign a subtitle (optional)
            TextView itemSubtitle = (TextView) convertView.findViewById(R.id.ListItemSubtitle);
            if (labels.length > 1) {
                itemSubtitle.setText(labels[1]);
                itemSubtitle.setVisibility(View.VISIBLE);
            } else
                itemSubtitle.setVisibility(View.GONE);
            if (iconLocation) {
                // Icon at end of name.
                ImageView itemIconEnd = (ImageView) convertView.findViewById(R.id.ListItemIconEnd);
                itemIconEnd.setImageBitmap(_bitmapGpsFix);
            }
            // With multiple selection (employees, equipment) the icon shows whether the item is chosen
            if (!_showingGroups && (multipleEquipment() && _entityKind == ENTITY_KIND_EQUIPMENT
                    || multipleEmployee() && _entityKind == ENTITY_KIND_EMPLOYEE))
                updateIconImage(convertView, FormatSql.stringFromSql(cursor, 0));
            else if (iconBitmap != null) {
                // Icon at begin of name.
                ImageView itemIcon = (ImageView) convertView.findViewById(R.id.ListItemIcon);
                itemIcon.setImageBitmap(iconBitmap);
                itemIcon.setVisibility(View.VISIBLE);
            } else {
                // Turn off the view so it won't take up screen space
                ImageView itemIcon = (ImageView) convertView.findViewById(R.id.ListItemIcon);
                itemIcon.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Rebuilds the chosen employee labels from a new list cursor. Guids not in the current list
     * are dropped, and the loop stops once every chosen guid is found. Example: three chosen
     * guids, two of them in the list, give a bundle of two. createListCursor also resets the title
     * and may set _showCurtainView.
     */
    private Bundle syncWithCache(Bundle chosenItems) {
        Bundle accepted = new Bundle();
        Set<String> allguids = chosenItems.keySet();
        String guid;
        int count = allguids.size();
        String employeeName;
        // Get the data of the chosen employees from a fresh list cursor
        try (Cursor cursor = createListCursor()) {
            int i = 0;
            do {
                // The counter i goes to the adapter-based name lookups, so they read the adapter
                // row at the same index as the fresh cursor row.
                guid = cursor.getString(0);
                if (allguids.contains(guid)) {
                    if (_returnEmployeeDetail)
                        employeeName = getSelectedItemData(i);
                    else
                        employeeName = getSelectedItemName(i);
                    accepted.putString(guid, employeeName);
                    count = count - 1;
                    if (count <= 0)
                        break;
                }
                i++;
            } while (cursor.moveToNext());
        }
        return accepted;
    }

    /**
     * The This group row never gets a checkbox. Every other row shows checked or unchecked
     * according to _chosenItems.
     */
    private void updateIconImage(View convertView, String chosenItemGuid) {
        ImageView itemIcon = (ImageView) convertView.findViewById(R.id.ListItemIcon);
        if (!chosenItemGuid.equalsIgnoreCase(CHOOSER_GROUP_MEMBERS)) {
            itemIcon.setVisibility(View.VISIBLE);
            if (_chosenItems.get(chosenItemGuid) != null)
                itemIcon.setImageDrawable(_drawableChecked);
            else
                itemIcon.setImageDrawable(_drawableUnchecked);
        } else
            itemIcon.setVisibility(View.GONE);
    }
}
