/*
 * Shows the groups of one kind, read from the hosting activity's "groupKind" extra, as a
 * searchable list from tb_Group ordered by ListPosition then Name. onStart loads a Bundle of
 * member counts keyed by group guid, and createListItemView reads it for each row's subtitle, so
 * the counts must be loaded before rows are drawn. Tapping a row, Add or Rearrange launches
 * FragmentContainerActivity with request code 7, 2 or 11. A RESULT_OK return for 7 or 11 requeries
 * the list. The options menu is rebuilt on every prepare, and Add first asks for confirmation when
 * the last-sync setting returns 1.
 */
package com.taldavel.mobile.manage;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SearchableListFragment;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Group;
import com.taldavel.mobile.datamodel.ManagedObject;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.Locale;

public class GroupListFragment extends SearchableListFragment
    implements SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener {

    /**
     * Source icons are decoded in onCreate only when mShowSourceIcons is set; otherwise they stay
     * null, and createListItemView reads them only under the same flag.
     */
    private Bitmap mBitmapConnect;
    private Bitmap mBitmapPrivate;
    private Bitmap mBitmapShared;
    /**
     * Kind 1 is crews, 2 location groups, 3 cost code groups and 4 equipment groups. It defaults
     * to 0 when the extra is absent, which gives an empty title and no analytics event.
     */
    private int mGroupKind;
    /**
     * Null until onStart fills it with member counts keyed by group guid.
     */
    private Bundle mGroupMemberCounts;
    private boolean mShowSourceIcons;

    /**
     * The findItem checks keep this idempotent, so repeated calls neither add a duplicate item 11
     * nor remove a missing one.
     */
    private void handleRearrangeMenuItem(Menu menu) {
        if (getListAdapter() == null || getListAdapter().getCount() <= 1) {
            //Don't show the rearrange menu item when there are fewer than two rows
            if (menu.findItem(11) != null) {
                menu.removeItem(11);
            }
        } else if (menu.findItem(11) == null) {
            // Id 11 matches the case in onOptionsItemSelected and is reused as the rearrange
            // request code.
            MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, 11, 0, "Rearrange")
                    .setIcon(android.R.drawable.ic_menu_sort_by_size),
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    private void onActivityResultDetailViewComplete(int resultCode, Intent data) {
        // A cancelled detail screen leaves the current cursor as it is; only RESULT_OK requeries.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        restartCursor();
    }

    private void onActivityResultRearrangeComplete(int resultCode, Intent data) {
        // Only a saved rearrangement (RESULT_OK) requeries, which picks up the new ListPosition
        // order.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        restartCursor();
    }

    private void onButtonAddClick() {
        // When the setting returns 1 the add waits for the dialog; a positive tap arrives in
        // onSimpleDialogPositiveButtonTap with tag "confirmChange".
        if (AppSettings.getLastSyncWithGroups(getContext()) == 1) {
            //The next sync may overwrite the add, so ask first
            SimpleDialogFragment.newInstance(this,
                String.format(Locale.US,
                    "Your changes may be overwritten on the next sync. Do you still want to add a %s?",
                    getItemName()), "Change", "Cancel")
                .show(getFragmentManager(), "confirmChange");
        } else {
            performAdd();
        }
    }

    private void onButtonRearrangeClick() {
        Intent i = new Intent(getContext(), FragmentContainerActivity.class);
        i.putExtra("fragmentClassName", "com.taldavel.mobile.manage.GroupRearrangeFragment");
        i.putExtra("groupKind", mGroupKind);
        // The result returns to onActivityResult under code 11.
        startActivityForResult(i, 11);
    }

    private void performAdd() {
        //Add
        Intent i = new Intent(getActivity(), FragmentContainerActivity.class);
        i.putExtra("fragmentClassName", "com.taldavel.mobile.manage.GroupAddFragment");
        i.putExtra("groupKind", mGroupKind);
        // Request code 2 has no case in onActivityResult, so its result goes to the superclass.
        startActivityForResult(i, 2);
    }

    @Override
    protected Cursor createListCursor() {
        // nullIfEmpty makes an empty search box add no LIKE clause. For kind 1 and the search
        // "ab", the query reads "... WHERE g.Kind = 1 AND Name LIKE <escaped ab> [AND extra] ORDER
        // BY ListPosition, Name".
        String filterText = Misc.nullIfEmpty(getSearchText());

        //Build the select clause
        StringBuilder select = new StringBuilder("SELECT Guid AS _id, Name, CreatedByGuid, Status FROM tb_Group g WHERE g.Kind = " + mGroupKind);
        if (filterText != null) {
            select.append(" AND Name LIKE " + FormatSql.stringToSqlLike(filterText));
        }
        // A null clause means the kind needs no further restriction.
        String where = Group.getGroupWhereClause(getContext(), getDataContext(), mGroupKind);
        if (where != null) {
            select.append(" AND " + where);
        }
        // Name breaks ties between groups that share a ListPosition.
        select.append(" ORDER BY ListPosition, Name");

        //Get the cursor
        Cursor cursor = getDataContext().select(select.toString());
        return cursor;
    }

    @Override
    protected View createListItemView(View convertView, Object item, int position) {
        //Get info about this row
        Cursor c = (Cursor)item;
        // Column indexes follow the SELECT order (0 is Guid as _id, then Name, CreatedByGuid,
        // Status), so changing the SELECT means changing these indexes.
        String guid = FormatSql.stringFromSql(c, 0);
        String name = FormatSql.stringFromSql(c, 1);
        String createdByGuid = FormatSql.stringFromSql(c, 2);
        int status = FormatSql.intFromSql(c, 3);

        //Create new view
        View listItemView;
        // A recycled row view is reused, and every field below is reset on it.
        if (convertView == null) {
            listItemView = getActivity().getLayoutInflater().inflate(R.layout.common_list_item_2_line, null);
        } else {
            listItemView = convertView;
        }

        //Title
        TextView textViewTitle = (TextView)listItemView.findViewById(R.id.ListItemTitle);
        textViewTitle.setText(name);

        //Subtitle
        int memberCount = mGroupMemberCounts.getInt(guid);
        // Bundle.getInt returns 0 for a guid missing from the counts, so such a group shows a zero
        // count.
        TextView textViewSubtitle = (TextView)listItemView.findViewById(R.id.ListItemSubtitle);
        textViewSubtitle.setText(Group.getMemberCountString(mGroupKind, memberCount));

        //Right icon
        if (mShowSourceIcons) {
            ImageView imageViewRight = (ImageView) listItemView
                .findViewById(R.id.ListItemRightIcon);
            // A row not created on the device gets the cloud icon. A device-created row with a
            // creator guid gets the person icon, and one without a creator gets the people icon.
            if (!ManagedObject.isDeviceCreated(status)) {
                imageViewRight.setImageBitmap(mBitmapConnect);
            } else if (createdByGuid != null) {
                imageViewRight.setImageBitmap(mBitmapPrivate);
            } else {
                imageViewRight.setImageBitmap(mBitmapShared);
            }
        }

        return listItemView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 7 comes from onListItemClick and 11 from onButtonRearrangeClick; any other code,
        // including 2 from performAdd, goes to the superclass.
        switch(requestCode) {
            case 7:
                onActivityResultDetailViewComplete(resultCode, data);
                break;
            case 11:
                onActivityResultRearrangeComplete(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        mGroupKind = intent.getIntExtra("groupKind", 0);

        mGroupMemberCounts = null;

        // Icons are shown only when this setting returns exactly 1.
        mShowSourceIcons = (AppSettings.getIsSaasApp(getContext()) == 1);

        if (mShowSourceIcons) {
            mBitmapPrivate = BitmapFactory
                .decodeResource(getResources(), R.drawable.ic_person_24p);
            mBitmapShared = BitmapFactory
                .decodeResource(getResources(), R.drawable.ic_people_24p);
            mBitmapConnect = BitmapFactory
                .decodeResource(getResources(), R.drawable.ic_cloud_24p);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        getActivity().setTitle(getScreenTitle());
        // Required for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        //Set Empty To We Have No Data Message
        TextView textView = (TextView) view.findViewById(android.R.id.empty);
        if (mGroupKind == 1) {
            textView.setText("There are no crews");
        } else {
            textView.setText("There are no groups");
        }

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter item is the cursor moved to this row. Its guid (column 0) loads the full
        // Group, whose guid and kind are passed to the detail screen.
        Cursor cursor = (Cursor) getListAdapter().getItem(position);

        //Fetch the Group
        String guid = FormatSql.stringFromSql(cursor, 0);
        Group group = Group.fetchWithGuid(getDataContext(), guid);

        //Show activity
        Intent parentIntent = new Intent(getContext(), FragmentContainerActivity.class);
        parentIntent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.GroupDetailFragment");
        parentIntent.putExtra("groupGuid", group.getGuid());
        parentIntent.putExtra("groupKind", group.getKind());
        this.startActivityForResult(parentIntent, 7);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance at each item; ids it does not consume fall through
        // to the switch below.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        // 8 is Add and 11 is Rearrange, as created in onPrepareOptionsMenu.
        switch (item.getItemId()) {
            case 8:
                onButtonAddClick();
                return true;
            case 11:
                onButtonRearrangeClick();
                return true;
            default:
                return false;
        }
    }

    /**
     * The menu is cleared and rebuilt on every prepare, so items never pile up: search, add, and
     * rearrange when there are two or more rows.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clear menu
        menu.clear();

        //Search
        MenuItem item = menu.add(Menu.NONE, 15, 0, DNBridgeHolder.getBridge().localize("Search"));
        // The search icon is tinted with the inactiveTabText color.
        item.setIcon(Misc.getDrawableOfColor(getContext(), R.drawable.ic_search_24,
            ContextCompat.getColor(getContext(), R.color.inactiveTabText)));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        //Add
        MenuItemCompat.setShowAsAction(
            menu.add(Menu.NONE, 8, 0, "Add")
                .setIcon(android.R.drawable.ic_menu_add),
            MenuItem.SHOW_AS_ACTION_IF_ROOM);

        //Rearrange
        handleRearrangeMenuItem(menu);
    }

    @Override
    public void onSimpleDialogNegativeButtonTap(String tag) {

    }

    @Override
    public void onSimpleDialogPositiveButtonTap(String tag) {
        // Only the dialog shown by onButtonAddClick carries this tag, so other dialogs never
        // trigger an add.
        if (tag.equals("confirmChange")) {
            performAdd();
        }
    }

    @Override
    public void onStart() {
        // Kinds outside 1 to 4 send no screen-view event.
        super.onStart();

        // Send a screen view.
        switch (mGroupKind) {
            case 3:
                AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_COST_CODE_GROUP_LIST);
                break;
            case 1:
                AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_CREW_LIST);
                break;
            case 2:
                AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_LOCATION_GROUP_LIST);
                break;
            case 4:
                AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EQUIPMENT_GROUP_LIST);
                break;
        }

        // The counts are reloaded on every start, so they reflect changes made in screens opened
        // from this list.
        mGroupMemberCounts = Group.getGroupMemberCounts(getDataContext(), getContext(), mGroupKind);
    }

    private String getItemName() {
        // Used in the overwrite-warning text: "crew" for kind 1, "group" for any other kind.
        if (mGroupKind == 1) {
            return "crew";
        }
        return "group";
    }

    private String getScreenTitle() {
        // Unknown kinds, including the default 0, get an empty title.
        switch (mGroupKind) {
            case 3:
                return "Cost Codes Groups";
            case 1:
                return "Crews";
            case 2:
                return "Location Groups";
            case 4:
                return "Equipment Groups";
            default:
                return "";
        }
    }

    @Override
    protected String getEmptyListText() {
        // Names the members a group holds (employees, locations and so on), unlike the
        // crews/groups empty text set in onCreateView; unknown kinds return null.
        switch (mGroupKind) {
            case 3:
                return "There are no cost codes";
            case 1:
                return "There are no employees";
            case 2:
                return "There are no locations";
            case 4:
                return "There is no equipment";
            default:
                return null;
        }
    }
}
