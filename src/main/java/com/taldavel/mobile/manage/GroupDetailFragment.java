/*
 * Shows the members of one group (crew, location, cost code or equipment) as a searchable list,
 * and lets the user change its members, rename it or delete it. The group kind, group guid and
 * starting edit flag come from the hosting activity's intent. In view mode createListCursor joins
 * tb_GroupMember to the entity table; in edit mode it lists every entity of that kind, and rows
 * show a check icon driven by mChosenMembers, which onListItemClick toggles. save() compares
 * mOriginalMembers with mChosenMembers over all entity guids and passes the added and removed
 * lists to Group. Menu actions go through beginEditOperation, which may ask for confirmation
 * first, and then through performEditOperation.
 */
package com.taldavel.mobile.manage;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SearchableListFragment;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Group;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Gets the positive and negative taps of the dialogs it shows; the tags "confirmDelete" and
 * "confirmOverwrite" tell them apart in onSimpleDialogPositiveButtonTap.
 */
public class GroupDetailFragment extends SearchableListFragment implements
        SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener {
    // Group kinds: 1 = crew, 2 = location, 3 = cost code, 4 = equipment
    private int mGroupKind;
    /**
     * Guid of the group on screen. It is read from the intent extra "groupGuid" and used by every
     * member query and every Group call.
     */
    private String mGroupGuid;
    /**
     * Members at the moment edit mode began; this is the baseline save() compares against. An
     * empty list makes save() report a create instead of an update, and lets cancel delete the
     * group.
     */
    private ArrayList<String> mOriginalMembers;
    /**
     * Current selection in edit mode. List clicks add or remove a guid here, and the row icons are
     * drawn from it.
     */
    private ArrayList<String> mChosenMembers;
    /**
     * Picks the query (all entities or only members), the row layouts, the header, the save/cancel
     * bar and whether Rename/Edit/Delete appear in the menu.
     */
    private boolean mIsEditing;
    /**
     * Name of the pending menu operation ("edit", "rename" or "delete"). It is kept across the
     * overwrite-confirmation dialog so performEditOperation knows what to run after "Yes".
     */
    private String mEditName;

    /**
     * Check-box icons, tinted once in onCreate and reused for every row instead of being built per
     * row.
     */
    private Drawable _drawableChecked;
    private Drawable _drawableUnchecked;

    /**
     * Blocks saving an empty selection by showing a dialog and returning false; save() runs only
     * when this returns true.
     */
    public boolean isDataValid(){
        if (mChosenMembers.size() == 0) {
            SimpleDialogFragment dlg = SimpleDialogFragment.newInstance(
                    String.format(Locale.US, "Please select the members of this %s", getItemName()));
            dlg.show(this.getFragmentManager(), null);
            return false;
        }
        return true;
    }

    // region Lifecycle
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onPrepareOptionsMenu is called to build this fragment's menu.
        this.setHasOptionsMenu(true);
        // Both lists start empty and are filled only by beginEditMode. So when the screen opens
        // already in edit mode, nothing is ticked, every pick counts as added, and save() logs a
        // create.
        mOriginalMembers = new ArrayList<String>();
        mChosenMembers = new ArrayList<String>();

        // These are the same extra keys that performRename puts on the intent it starts, with
        // defaults of false and 0.
        mIsEditing = getActivity().getIntent().getBooleanExtra("isEditing", false);
        mGroupKind = getActivity().getIntent().getIntExtra("groupKind", 0);
        mGroupGuid = getActivity().getIntent().getStringExtra("groupGuid");
        mEditName = null;

        _drawableChecked = Misc.getDrawableOfColor(getContext(), R.drawable.ic_check_box_24,
                ContextCompat.getColor(getContext(), R.color.appPrimaryColor));
        _drawableUnchecked = Misc.getDrawableOfColor(getContext(), R.drawable.ic_check_box_outline_24,
                ContextCompat.getColor(getContext(), R.color.appPrimaryColor));
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the list view; the empty text, header and buttons are then set for
        // the starting mode.
        View result = super.onCreateView(inflater, container, savedInstanceState);

        TextView emptyListTextView = result.findViewById(android.R.id.empty);
        emptyListTextView.setText("There are no members");

        updateEditMode(result);

        Log.d("EM", "Yes, this is the most recent code!!");
        return result;
    }

    @Override public void onStart() {
        super.onStart();

        // Logs a screen view for the group kind; an unknown kind logs nothing.
        switch(mGroupKind) {
            case 2:
                AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_LOCATION_GROUP_DETAIL);
                break;
            case 1:
                AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_CREW_DETAIL);
                break;
            case 3:
                AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_COST_CODE_GROUP_DETAIL);
                break;
            case 4:
                AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EQUIPMENT_GROUP_DETAIL);
                break;
        }

        // The title is read from the stored group on every start, so it shows the name as
        // currently saved.
        Group group = Group.fetchWithGuid(this.getDataContext(), mGroupGuid);
        this.getActivity().setTitle(group.getName());
    }

    /**
     * Returns null for a kind outside 1 to 4.
     */
    @Override protected String getEmptyListText() {
        String result;

        switch(mGroupKind) {
            default:
                result = null;
                break;
            case 2:
                result = "There are no locations";
                break;
            case 1:
                result = "There are no employees";
                break;
            case 3:
                result = "There are no cost codes";
                break;
            case 4:
                result = "There is no equipment";
                break;
        }

        return result;
    }
    // endregion

    public String getItemName() {
        // Used in the dialog texts: kind 1 reads "crew", all other kinds read "group".
        if (mGroupKind == 1) return "crew";
        return "group";
    }

    // region Drawing the content for the list
    @Override protected View createListItemView(View v, Object item, int position) {
        // The cursor is already on this row. Column 0 is the guid aliased as _id, and the columns
        // after it follow the select list of createListCursor for the kind. For example, kind 1
        // gives FirstName, MiddleName, LastName, Suffix and IdNumber in columns 1 to 5.
        Cursor obj = (Cursor)item;
        String guid = FormatSql.stringFromSql(obj,0);
        String[] lines = null;

        switch(mGroupKind) {
            case 2:
                lines = Jobsite.formatForList(AppSettings.getEntityViewSettings(getContext(), 2),
                        FormatSql.stringFromSql(obj, 1),
                        FormatSql.stringFromSql(obj, 2));
                break;
            case 1:
                lines = Employee.formatForList(AppSettings.getEntityViewSettings(getContext(), 1),
                        FormatSql.stringFromSql(obj, 1),
                        FormatSql.stringFromSql(obj, 2),
                        FormatSql.stringFromSql(obj, 3),
                        FormatSql.stringFromSql(obj, 4),
                        FormatSql.stringFromSql(obj, 5));
                break;
            case 3:
                // For kind 3 the columns passed are Name, NameSpanish, E5 and IdNumber, in the
                // order selected in both cost-code queries.
                lines = CostCode.formatForList(AppSettings.getEntityViewSettings(getContext(), 3),
                        FormatSql.stringFromSql(obj, 1),
                        FormatSql.stringFromSql(obj, 2),
                        FormatSql.stringFromSql(obj, 3),
                        FormatSql.stringFromSql(obj, 4));
                break;
            case 4:
                lines = Equipment.formatForList(AppSettings.getEntityViewSettings(getContext(), 4),
                        FormatSql.stringFromSql(obj, 1),
                        FormatSql.stringFromSql(obj, 2));
                break;
        }

        View result;

        // A row view is inflated only when there is none to recycle. The layout depends on the
        // mode (with an icon in edit mode) and on whether the formatter returned one line or two.
        if (v == null) {
            int layoutId;

            if (mIsEditing) {
                layoutId = (lines.length == 1) ? R.layout.common_list_item_1_line_icon : R.layout.common_list_item_2_line_icon;
            } else {
                layoutId = (lines.length == 1) ? R.layout.common_list_item_1_line : R.layout.common_list_item_2_line;
            }

            result = getActivity().getLayoutInflater().inflate(layoutId, null);
        } else {
            result = v;
        }

        TextView firstText = result.findViewById(R.id.ListItemTitle);
        firstText.setText(lines[0]);

        // The subtitle is set only when the formatter returned a second line; a one-line result
        // uses the layout that has no subtitle.
        if (lines.length > 1) {
            TextView nextText = result.findViewById(R.id.ListItemSubtitle);
            nextText.setText(lines[1]);
        }

        // Only the edit-mode layouts are given an icon, so the check box is drawn only then.
        if (mIsEditing) {
            updateIconImage(result, guid);
        }

        return result;
    }
    // endregion

    // region Drawing the content for the cursor
    @Override protected Cursor createListCursor() {
        // Edit mode lists every entity of the kind so non-members can be ticked. View mode joins
        // tb_GroupMember to show only this group's members. Each branch puts the
        // AppSettings.getSortSql fragment after its columns, and both modes end with ORDER BY
        // SortValue.
        int kind = mGroupKind;
        String groupGuid = mGroupGuid;

        // A blank search box becomes null, and null adds no filter clause at all.
        String filter = Misc.nullIfEmpty(this.getSearchText());
        String sql = null;

        if (mIsEditing) {
            switch(kind) {
                case 2:
                    sql = "SELECT j.Guid AS _id, j.Name, j.IdNumber " + AppSettings.getSortSql(this.getContext(), kind)
                            + " FROM tb_Jobsite j";
                    // Edit-mode queries have no WHERE yet, so the filter opens one. For a search
                    // "ab" this adds " WHERE (j.Name LIKE <like-literal of ab> OR j.IdNumber LIKE
                    // <same>)".
                    if (filter != null){
                        sql += " WHERE (j.Name LIKE " + FormatSql.stringToSqlLike(filter)
                                + " OR j.IdNumber LIKE " + FormatSql.stringToSqlLike(filter)
                                + ")";
                    }
                    break;
                case 1:
                    sql = getEmployeeEditQuery(filter);
                    break;
                case 3:
                    sql = "SELECT a.Guid AS _id, a.Name, a.NameSpanish, a.E5, a.IdNumber "
                            + AppSettings.getSortSql(this.getContext(), kind)
                            + " FROM tb_CostCode a";
                    if (filter != null){
                        sql += " WHERE (a.Name LIKE " + FormatSql.stringToSqlLike(filter)
                                + " OR a.IdNumber LIKE " + FormatSql.stringToSqlLike(filter)
                                + " )";
                    }
                    break;
                case 4:
                    sql = "SELECT q.Guid AS _id, q.Name, q.IdNumber "
                            + AppSettings.getSortSql(this.getContext(), kind)
                            + " FROM tb_Equipment q";
                    if (filter != null){
                        sql += " WHERE (q.Name LIKE " + FormatSql.stringToSqlLike(filter)
                                + " OR q.IdNumber LIKE " + FormatSql.stringToSqlLike(filter)
                                + " )";
                    }
                    break;
            }

            // Added after the switch, so for the employee UNION it sorts the combined result.
            sql += " ORDER BY SortValue";
        } else {

            switch (kind) {
                case 2:
                    sql = "SELECT j.Guid AS _id, j.Name, j.IdNumber "
                            + AppSettings.getSortSql(this.getContext(), kind)
                            + " FROM tb_GroupMember m INNER JOIN tb_Jobsite j"
                            + " ON m.MemberGuid = j.Guid WHERE m.GroupGuid = " + FormatSql.stringToSql(groupGuid);
                    // View-mode queries already have WHERE m.GroupGuid = ..., so the search text
                    // is joined with AND.
                    if (filter != null) {
                        sql += " AND ( j.Name LIKE " + FormatSql.stringToSqlLike(filter)
                                + " OR j.IdNumber LIKE " + FormatSql.stringToSqlLike(filter)
                                + " )";
                    }
                    break;
                case 1:
                    sql = "SELECT e.Guid AS _id, e.FirstName, e.MiddleName, e.LastName, e.Suffix, e.IdNumber "
                            + AppSettings.getSortSql(this.getContext(), kind)
                            + " FROM tb_GroupMember m INNER JOIN tb_Employee e"
                            + " ON m.MemberGuid = e.Guid WHERE m.GroupGuid = " + FormatSql.stringToSql(
                            groupGuid);
                    if (filter != null) {
                        sql += " AND (";
                        sql += " FirstName LIKE " + FormatSql.stringToSqlLike(filter);
                        sql += " OR MiddleName LIKE " + FormatSql.stringToSqlLike(filter);
                        sql += " OR LastName LIKE " + FormatSql.stringToSqlLike(filter);
                        sql += " OR e.IdNumber LIKE " + FormatSql.stringToSqlLike(filter);
                        sql += " )";
                    }
                    break;
                case 3:
                    sql = "SELECT a.Guid AS _id, a.Name, a.NameSpanish, a.E5, a.IdNumber "
                            + AppSettings.getSortSql(this.getContext(), kind)
                            + " FROM tb_GroupMember m INNER JOIN tb_CostCode a"
                            + " ON m.MemberGuid = a.Guid WHERE m.GroupGuid = " + FormatSql.stringToSql(
                            groupGuid);
                    if (filter != null) {
                        sql += " AND ( a.Name LIKE " + FormatSql.stringToSqlLike(filter)
                                + " OR a.IdNumber LIKE " + FormatSql.stringToSqlLike(filter)
                                + " )";
                    }

                    break;
                case 4:
                    sql = "SELECT q.Guid AS _id, q.Name, q.IdNumber "
                            + AppSettings.getSortSql(this.getContext(), kind)
                            + " FROM tb_GroupMember m INNER JOIN tb_Equipment q"
                            + " ON m.MemberGuid = q.Guid WHERE m.GroupGuid = " + FormatSql.stringToSql(
                            groupGuid);
                    if (filter != null) {
                        sql += " AND ( q.Name LIKE " + FormatSql.stringToSqlLike(filter)
                                + " OR q.IdNumber LIKE " + FormatSql.stringToSqlLike(filter)
                                + " )";
                    }

                    break;
            }

            sql += " ORDER BY SortValue";
        }

        // The base class shows this cursor; each time the cursor is restarted, this query is built
        // again with the current mode and search text.
        Cursor result = this.getDataContext().select(sql);
        return result;
    }
    // endregion

    private String getEmployeeEditQuery(String filter) {

        // Builds the edit-mode employee list. When Misc.getEmployeeViewsetJoin returns a join
        // clause, the list holds the employees that join admits, UNIONed with the group's current
        // members. That way an existing member still appears, and can be unticked, even if the
        // join leaves it out. UNION also merges rows that appear in both halves. An empty join
        // string lists all employees. Both halves get the same search filter, and the caller adds
        // the ORDER BY.
        String sql = "SELECT e.Guid AS _id, e.FirstName, e.MiddleName, e.LastName, e.Suffix, " +
                "e.IdNumber " + AppSettings.getSortSql(this.getContext(), 1) +
                " FROM tb_Employee e";

        String joinSql = Misc.getEmployeeViewsetJoin(this.getDataContext(), this.getContext(),"e.Guid");

        if (!joinSql.isEmpty()) {
            sql += joinSql;

            if (filter != null) {
                sql += " WHERE (";
                sql += " e.FirstName LIKE " + FormatSql.stringToSqlLike(filter);
                sql += " OR e.MiddleName LIKE " + FormatSql.stringToSqlLike(filter);
                sql += " OR e.LastName LIKE " + FormatSql.stringToSqlLike(filter);
                sql += " OR e.IdNumber LIKE " + FormatSql.stringToSqlLike(filter);
                sql += " )";
            }

            // Also include the current members of the group
            sql += " UNION " ;

            sql += "SELECT e.Guid AS _id, e.FirstName, e.MiddleName, e.LastName, e.Suffix, e.IdNumber "
                    + AppSettings.getSortSql(this.getContext(), 1)
                    + " FROM tb_GroupMember m INNER JOIN tb_Employee e"
                    + " ON m.MemberGuid = e.Guid WHERE m.GroupGuid = " + FormatSql.stringToSql(mGroupGuid);

            if (filter != null) {
                sql += " AND (";
                sql += " e.FirstName LIKE " + FormatSql.stringToSqlLike(filter);
                sql += " OR e.MiddleName LIKE " + FormatSql.stringToSqlLike(filter);
                sql += " OR e.LastName LIKE " + FormatSql.stringToSqlLike(filter);
                sql += " OR e.IdNumber LIKE " + FormatSql.stringToSqlLike(filter);
                sql += " )";
            }

        } else {
            if (filter != null) {
                sql += " WHERE (";
                sql += " e.FirstName LIKE " + FormatSql.stringToSqlLike(filter);
                sql += " OR e.MiddleName LIKE " + FormatSql.stringToSqlLike(filter);
                sql += " OR e.LastName LIKE " + FormatSql.stringToSqlLike(filter);
                sql += " OR e.IdNumber LIKE " + FormatSql.stringToSqlLike(filter);
                sql += " )";
            }
        }

        return sql;
    }

    /**
     * Shows or hides the header and the save/cancel bar for the current mode, and invalidates the
     * options menu so onPrepareOptionsMenu adds or drops the Rename/Edit/Delete items.
     */
    private void updateEditMode(View result) {
        TextView headerView = result.findViewById(R.id.TextViewListHeader);

        if (this.mIsEditing) {
            // TODO: Localize
            headerView.setText("Select the members");
            headerView.setVisibility(View.VISIBLE);

        } else {
            headerView.setVisibility(View.GONE);
        }

        getActivity().supportInvalidateOptionsMenu();

        LinearLayout saveCancelLayout = result.findViewById(R.id.LinearLayoutListSaveCancel);

        if (this.mIsEditing) {
            saveCancelLayout.setVisibility(View.VISIBLE);

            Button saveButton = saveCancelLayout.findViewById(R.id.ButtonListSave);
            // The listeners are set each time edit mode is shown; setting them again replaces the
            // earlier ones.
            saveButton.setOnClickListener(v -> onButtonSaveClick());

            Button cancelButton = saveCancelLayout.findViewById(R.id.ButtonListCancel);
            cancelButton.setOnClickListener(v -> onButtonCancelClick());
        } else {
            saveCancelLayout.setVisibility(View.GONE);
        }
    }

    // region Click handlers
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the rename screen started by performRename. All other codes go to the
        // base class.
        switch (requestCode) {
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case 2:
                onActivityResultAddViewComplete(resultCode, data);
                break;
        }
    }

    /**
     * Only an OK result counts. If it carries "newGroupName", the title shows the new name right
     * away, without waiting for onStart to fetch it.
     */
    private void onActivityResultAddViewComplete(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Intent intent = data;
        Bundle extras = intent.getExtras();

        String groupName = extras.getString("newGroupName");
        if (groupName != null) {
            getActivity().setTitle(groupName);
        }

    }

    /**
     * Cancelling with nothing ticked on a group that had no members deletes the group and closes
     * the screen, so a group is not left with no members. Otherwise edit mode ends without saving;
     * the toggles are discarded and
     * re-fetched on the next edit.
     */
    private void onButtonCancelClick() {
        if (mChosenMembers.size() > 0 || mOriginalMembers.size() > 0) {
            endEditMode();
        } else {
            Group.remove(this.getDataContext(), mGroupGuid);
            getActivity().finish();
        }
    }

    /**
     * Saves before leaving edit mode, so the view-mode query that endEditMode restarts reads the
     * updated membership. If validation fails, nothing is saved and edit mode stays on.
     */
    private void onButtonSaveClick() {
        if (isDataValid()) {
            save();
            endEditMode();
            this.restartCursor();
        }
    }

    @Override
    public void onSimpleDialogPositiveButtonTap(String tag) {
        // A "Yes" on the overwrite warning resumes the operation stored in mEditName. A "Delete"
        // on the delete prompt removes the group.
        if (tag.equals("confirmDelete")) {
            performDelete();
        }

        if (tag.equals("confirmOverwrite")) {
            performEditOperation();
        }
    }

    @Override
    public void onSimpleDialogNegativeButtonTap(String tag) {
        // do nothing
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The base class gets the item first. The ids 6, 7 and 9 here match the items added in
        // onPrepareOptionsMenu.
        if (super.onOptionsItemSelected(item)) {
            result = true;
        } else {
            switch (item.getItemId()) {
                default:
                    break;

                case 6: // Edit
                    beginEditOperation("edit");
                    result = true;
                    break;

                case 7: // Delete
                    beginEditOperation("delete");
                    result = true;
                    break;

                case 9: // Rename
                    beginEditOperation("rename");
                    result = true;
                    break;
            }
        }

        return result;
    }

    private void beginEditOperation(String editName) {
        this.mEditName = editName;

        // When this setting is 1, the user is warned that a sync may overwrite the change. For
        // example, renaming a crew asks "Do you still want to rename this crew?", and only "Yes"
        // continues through the "confirmOverwrite" tag. Any other value goes straight to the
        // operation.
        int changesCommitted = AppSettings.getLastSyncWithGroups(getContext());

        if (changesCommitted == 1){
            String msg = String.format(Locale.US,
                    "Your changes may be overwritten on the next sync. Do you still want to %s this %s?",
                    editName, getItemName());

            SimpleDialogFragment dlg = SimpleDialogFragment.newInstance(
                    this, String.format(Locale.US, msg), "Yes", "No");
            dlg.show(this.getFragmentManager(), "confirmOverwrite");
        } else {
            performEditOperation();
        }
    }

    private void performEditOperation() {
        // Edit switches this screen to edit mode in place, rename opens another screen, and delete
        // asks once more. So with the sync warning active, a delete needs two confirmations.
        if (this.mEditName.equals("edit")) {
            beginEditMode();
        } else if (this.mEditName.equals("rename")) {
            performRename();
        } else if (this.mEditName.equals("delete")) {
            SimpleDialogFragment dlg = SimpleDialogFragment.newInstance(
                    this, String.format(Locale.US, "Do you want to delete this %s?", getItemName()),
                    "Delete", "Cancel");
            dlg.show(this.getFragmentManager(), "confirmDelete");
        }
    }

    private void performRename() {
        // Opens the group add/rename fragment in a container activity for the same group and kind,
        // with isEditing false. Request code 2 routes the result to
        // onActivityResultAddViewComplete.
        Intent newIntent = new Intent(getActivity(), FragmentContainerActivity.class);
        newIntent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.GroupAddFragment");
        newIntent.putExtra("groupGuid", mGroupGuid);
        newIntent.putExtra("groupKind", mGroupKind);
        newIntent.putExtra("isEditing", false);
        startActivityForResult(newIntent, 2);
    }

    private void performDelete() {
        // The group is removed and the activity finished before the deletion is logged for the
        // kind.
        Group.remove(this.getDataContext(), mGroupGuid);
        getActivity().finish();

        switch(mGroupKind) {
            case 2:
                AnalyticsHelper.delete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_LOCATION_GROUP_DETAIL,
                        AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                break;
            case 1:
                AnalyticsHelper.delete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_CREW_DETAIL,
                        AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                break;
            case 3:
                AnalyticsHelper.delete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_COST_CODE_GROUP_DETAIL,
                        AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                break;
            case 4:
                AnalyticsHelper.delete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EQUIPMENT_GROUP_DETAIL,
                        AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                break;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch each time. Search (id 15) is always there, while Rename
        // (9), Edit (6) and Delete (7) are added only outside edit mode, so none of them can start
        // while members are being picked.
        menu.clear();

        MenuItem item = menu.add(Menu.NONE, 15, Menu.NONE, DNBridgeHolder.getBridge().localize("Search"));
        item.setIcon(Misc.getDrawableOfColor(getContext(), R.drawable.ic_search_24,
                ContextCompat.getColor(getContext(),R.color.inactiveTabText)));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        if (!this.mIsEditing) {
            menu.add(Menu.NONE, 9, Menu.NONE, "Rename").setIcon(android.R.drawable.ic_menu_sort_alphabetically);
            menu.add(Menu.NONE, 6, Menu.NONE, "Edit").setIcon(android.R.drawable.ic_menu_edit);
            menu.add(Menu.NONE, 7, Menu.NONE, "Delete").setIcon(android.R.drawable.ic_menu_delete);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // Clicks only matter in edit mode. The row's guid is toggled in mChosenMembers and that
        // row's icon is updated at once, without running the query again.
        if (mIsEditing) {
            Cursor obj = (Cursor)getListAdapter().getItem(position);
            String guid = FormatSql.stringFromSql(obj, 0);

            if (mChosenMembers.contains(guid)) {
                mChosenMembers.remove(guid);
            } else {
                mChosenMembers.add(guid);
            }

            updateIconImage(v, guid);
        }
    }
    // endregion

    // region Support methods
    private void beginEditMode() {
        // mIsEditing is set before the cursor restarts, so the restarted query lists every entity
        // instead of only the members.
        this.mIsEditing = true;
        this.setEnabled(true);
        updateEditMode(this.getView());
        this.restartCursor();

        int groupKind = mGroupKind;
        String groupGuid = mGroupGuid;

        // The baseline and the selection come from two separate calls instead of one list assigned
        // to both fields. A shared list would change along with the toggles, and save() would then
        // find no differences.
        mOriginalMembers = Group.fetchMemberGuids(this.getDataContext(), groupKind, groupGuid);
        mChosenMembers = Group.fetchMemberGuids(this.getDataContext(), groupKind, groupGuid);
    }

    private void endEditMode() {
        // The member lists are not cleared here; beginEditMode loads both again from storage the
        // next time.
        this.mIsEditing = false;
        this.setEnabled(false);
        updateEditMode(this.getView());
        this.restartCursor();
    }

    private void updateIconImage(View result, String guid) {
        ImageView iconView = result.findViewById(R.id.ListItemIcon);

        // The checked icon appears exactly when the guid is in the current selection.
        if (mChosenMembers.contains(guid)) {
            iconView.setImageDrawable(_drawableChecked);
        } else {
            iconView.setImageDrawable(_drawableUnchecked);
        }
    }
    // endregion

    public void save() {
        // An empty baseline means the group had no members when editing began, and this is logged
        // as a create; otherwise it is logged as an update.
        if (mOriginalMembers.size() == 0) {
            switch (mGroupKind) {
                case 2:
                    AnalyticsHelper.create(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_LOCATION_GROUP_DETAIL,
                            AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                    break;
                case 1:
                    AnalyticsHelper.create(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_CREW_DETAIL,
                            AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                    break;
                case 3:
                    AnalyticsHelper.create(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_COST_CODE_GROUP_DETAIL,
                            AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                    break;
                case 4:
                    AnalyticsHelper.create(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EQUIPMENT_GROUP_DETAIL,
                            AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                    break;
            }
        } else {
            switch(mGroupKind) {
                case 2:
                    AnalyticsHelper.update(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_LOCATION_GROUP_DETAIL,
                            AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                    break;
                case 1:
                    AnalyticsHelper.update(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_CREW_DETAIL,
                            AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                    break;
                case 3:
                    AnalyticsHelper.update(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_COST_CODE_GROUP_DETAIL,
                            AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                    break;
                case 4:
                    AnalyticsHelper.update(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EQUIPMENT_GROUP_DETAIL,
                            AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                    break;
            }
        }

        ArrayList<String> added = new ArrayList<String>();
        ArrayList<String> removed = new ArrayList<String>();

        String sql = null;

        // Lists every guid of the entity table for the kind; only guids in this result are
        // compared below.
        switch(mGroupKind) {
            case 2:
                sql = "SELECT Guid FROM tb_Jobsite";
                break;
            case 1:
                sql = "SELECT Guid FROM tb_Employee";
                break;
            case 3:
                sql = "SELECT Guid FROM tb_CostCode";
                break;
            case 4:
                sql = "SELECT Guid FROM tb_Equipment";
                break;
        }

        Cursor cursor = this.getDataContext().select(sql);

        while (!cursor.isAfterLast()) {
            String guid = FormatSql.stringFromSql(cursor, 0);

            boolean oldSelect = mOriginalMembers.contains(guid);
            boolean newSelect = mChosenMembers.contains(guid);

            // For example, with baseline {A, B} and selection {B, C}, A goes to removed, C goes to
            // added, and B is unchanged and goes to neither list.
            if (oldSelect && !newSelect) {
                removed.add(guid);
            }

            if (!oldSelect && newSelect) {
                added.add(guid);
            }

            cursor.moveToNext();
        }

        cursor.close();

        // The group applies the added and removed guids, and then the member entities are marked
        // read-only through the same group object.
        Group group = Group.fetchWithGuid(this.getDataContext(), mGroupGuid);
        group.processChanges(this.getDataContext(), added, removed);
        group.markMemberEntitiesReadOnly(this.getDataContext());
    }
}
