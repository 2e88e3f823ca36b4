/*
 * Lists time clock records (tb_KnownEvent rows) newest first: all of them with the employee's
 * name, or, under a filter guid, only those matching it, with the jobsite's name. createListCursor
 * builds the SQL from the current filter, and createListItemView reads the result columns by
 * position, so both must keep the same column order for each filter case. Tapping a row opens the
 * record on a map when it has a location and maps are available, and otherwise opens the detail
 * page, both hosted in FragmentContainerActivity. A receiver that lives from onResume to onPause
 * reruns the query when a sync-complete broadcast arrives.
 */
package com.taldavel.mobile.pocketclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavel.mobile.common.FilterableListFragment;
import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.datamodel.ManagedObject;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.Date;

public class PocketClockListFragment extends FilterableListFragment
{
    /**
     * Row icons are decoded once and shared by every row; each event kind (stop, meal, go) has a
     * sent and an unsent variant, and createListItemView picks one per row.
     */
    private Bitmap mBitmapGoSent;
    private Bitmap mBitmapGoUnsent;
    private Bitmap mBitmapStopSent;
    private Bitmap mBitmapStopUnsent;
    private Bitmap mBitmapMealSent;
    private Bitmap mBitmapMealUnsent;

    /**
     * A new instance is created on each onResume and unregistered in onPause, so each registration
     * has exactly one matching unregistration.
     */
    private BroadcastReceiver mBroadcastReceiver;

    // ===== Event handlers =========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Decoding here rather than per row keeps createListItemView from decoding six resources
        // for every visible item.
        mBitmapGoSent = BitmapFactory.decodeResource(getResources(), R.drawable.ic_timeclock_history_go_sent_24p);
        mBitmapGoUnsent = BitmapFactory.decodeResource(getResources(), R.drawable.ic_timeclock_history_go_unsent_24p);
        mBitmapStopSent = BitmapFactory.decodeResource(getResources(), R.drawable.ic_timeclock_history_stop_sent_24p);
        mBitmapStopUnsent = BitmapFactory.decodeResource(getResources(), R.drawable.ic_timeclock_history_stop_unsent_24p);
        mBitmapMealSent = BitmapFactory.decodeResource(getResources(), R.drawable.ic_timeclock_history_meal_sent_24p);
        mBitmapMealUnsent = BitmapFactory.decodeResource(getResources(), R.drawable.ic_timeclock_history_meal_unsent_24p);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        final TextView emptyListText = view.findViewById(android.R.id.empty);

        // android.R.id.empty is the standard empty view of a list fragment, shown when the cursor
        // has no rows.
        emptyListText.setText(getEmptyListText());

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The adapter item is the cursor already moved to the tapped row; column 1 is k.Guid,
        // aliased as _id, in both queries built by createListCursor.
        final Cursor cursor = (Cursor) getListAdapter().getItem(position);
        final String knownEventGuid = FormatSql.stringFromSql(cursor, 1);

        final KnownEvent knownEvent = KnownEvent.fetchWithGuid(getDataContext(), knownEventGuid);

        // Both conditions must hold for the map; a record with a location on a device without maps
        // falls through to the detail page.
        if ((knownEvent.getLocation() != null) && (Misc.isMapsAvailable(getContext())))
        {
            // The KnownEvent is clicked, and a location is associated with the event -- show on map.

            final Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            // FragmentContainerActivity is told which fragment to host by class name, and the
            // hosted fragment reads knownEventGuid back from the activity's intent.
            intent.putExtra("fragmentClassName",
                    "com.taldavel.mobile.pocketclock.PocketClockMapFragment");
            intent.putExtra("knownEventGuid", knownEvent.getGuid());
            startActivityForResult(intent, 9);
        }
        else
        {
            // Open the time record detail page.
            final Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
            intent.putExtra("fragmentClassName",
                    "com.taldavel.mobile.pocketclock.PocketClockViewFragment");
            intent.putExtra("knownEventGuid", knownEvent.getGuid());
            startActivityForResult(intent, 7);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Pairs with the registration in onResume; Android throws IllegalArgumentException when a
        // receiver that is not registered is unregistered.
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Only broadcasts carrying exactly this action reach the receiver.
        final IntentFilter filter = new IntentFilter("com.taldavel.mobile.net.Synchronizer.COMPLETE");

        mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Reload the list after each sync so the sent/unsent icons are current.
                restartCursor();
            }
        };

        // From API 33 (TIRAMISU) registerReceiver takes an export flag; RECEIVER_EXPORTED also
        // admits broadcasts from other apps, and older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        else {
            getActivity().registerReceiver(mBroadcastReceiver, filter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_PUNCH_LIST);
    }

    // ===== Protected methods ======================================================================

    @Override
    protected Cursor createListCursor()
    {
        // With no data context, no query is run and the list gets no cursor.
        if (getDataContext() == null)
            return null;

        final String filter = getFilterGuid();

        final String sql;
        String viewsetJoin;

        // With the all-records filter, columns 4 to 8 hold employee name parts; with any other
        // filter, columns 4 and 5 hold the jobsite name and id number. Columns 0 to 3 are the same
        // in both cases.
        if (filter.equals(Constants.GUID_ALL))
            sql = "SELECT k.Status, k.Guid AS _id, k.TouchDate, k.CostCodeGuid, " +
                    "e.FirstName, e.MiddleName, e.LastName, e.Suffix, e.IdNumber " +
                    "FROM tb_KnownEvent k " +
                    "LEFT OUTER JOIN tb_Employee e ON k.EmployeeGuid = e.Guid";
        else
            sql = "SELECT k.Status, k.Guid AS _id, k.TouchDate, k.CostCodeGuid, j.Name, j.idNumber " +
                    "from tb_KnownEvent k " +
                    "LEFT OUTER JOIN tb_Jobsite j ON k.JobsiteGuid = j.Guid";

        // The join text goes after the FROM and LEFT JOIN clauses and before any WHERE, and is
        // built on the k.EmployeeGuid column.
        viewsetJoin = Misc.getEmployeeViewsetJoin(getDataContext(), getContext(), "k.EmployeeGuid");

        final String condition;
        if (!filter.equals(Constants.GUID_ALL))
        {
            // The same filter guid is used three times. A row matches when the filter equals its
            // employee, jobsite or cost code guid, or appears anywhere in k.E5; for example, the
            // filter abc gives the LIKE pattern %abc%.
            final String employeeGuidSql = FormatSql.stringToSql(filter);
            final String jobsiteGuidSql = FormatSql.stringToSql(filter);
            final String costCodeGuidSql = FormatSql.stringToSql(filter);

            final String whereFilter = " WHERE k.EmployeeGuid = " + employeeGuidSql +
                    " OR k.JobsiteGuid = " + jobsiteGuidSql +
                    " OR k.CostCodeGuid = " + costCodeGuidSql +
                    " OR k.E5 LIKE " + FormatSql.stringToSql("%" + filter + "%");

            condition = sql + viewsetJoin + whereFilter;
        }
        else
            condition = sql + viewsetJoin;

        // Newest records first.
        final String order = " ORDER BY TouchDate DESC";

        final String query = condition + order;

        return getDataContext().select(query);
    }

    @Override
    protected View createListItemView(View convertView, Object item, int position)
    {
        final Cursor cursor = (Cursor) item;

        // Column 0 is k.Status in both queries; ManagedObject.isNotSynced tests this integer to
        // choose the unsent icon.
        final int id = FormatSql.intFromSql(cursor, 0);

        // Column 2 is k.TouchDate, shown as a relative time from Misc.getNiceTime.
        final Date date = FormatSql.dateTimeFromSql(cursor, 2);

        // Column 3 is k.CostCodeGuid in both queries and chooses the icon family below.
        final String status = FormatSql.stringFromSql(cursor, 3);

        final String[] detailLines;

        if (getFilterGuid().equals(Constants.GUID_ALL))
        {
            final String firstName = FormatSql.stringFromSql(cursor, 4);
            final String middleName = FormatSql.stringFromSql(cursor, 5);
            final String lastName = FormatSql.stringFromSql(cursor, 6);
            final String suffix = FormatSql.stringFromSql(cursor, 7);
            final String idNumber = FormatSql.stringFromSql(cursor, 8);

            // A missing employee leaves first name, last name and id number all null, so the row
            // shows a bracketed localized placeholder; a middle name or suffix on its own does not
            // count.
            if ((firstName == null) && (lastName == null) && (idNumber == null))
                detailLines = new String[] { "[" + DNBridgeHolder.getBridge().localize("not available") + "]" };
            else
            {
                // The number of lines returned decides below whether the two-line or the
                // three-line layout is used.
                detailLines = Employee.formatForList(
                        AppSettings.getEntityViewSettings(getActivity().getApplicationContext(), 1),
                        firstName, middleName, lastName, suffix, idNumber);
            }
        }
        else
        {
            final String name = FormatSql.stringFromSql(cursor, 4);
            final String idNumber = FormatSql.stringFromSql(cursor, 5);

            // Only a null jobsite name triggers the placeholder; a null id number alone is passed
            // through to formatting.
            if (name == null)
                detailLines = new String[] { "[" + DNBridgeHolder.getBridge().localize("not available") + "]" };
            else
            {
                detailLines = Jobsite.formatForList(
                        AppSettings.getEntityViewSettings(getActivity().getApplicationContext(), 2),
                        name, idNumber);
            }
        }

        final String time = Misc.getNiceTime(date.getTime(), getActivity().getApplicationContext());

        Bitmap icon;

        // Matching ignores letter case. For example, column 3 equal to the meal-break guid with
        // isNotSynced true gives mBitmapMealUnsent; any value other than the clock-out or
        // meal-break guid gets a go icon.
        if (status.equalsIgnoreCase(Constants.GUID_CLOCK_OUT))
            icon = ManagedObject.isNotSynced(id) ? mBitmapStopUnsent : mBitmapStopSent;
        else if (status.equalsIgnoreCase(Constants.GUID_COST_CODE_MEAL_BREAK))
            icon = ManagedObject.isNotSynced(id) ? mBitmapMealUnsent : mBitmapMealSent;
        else
            icon = ManagedObject.isNotSynced(id) ? mBitmapGoUnsent : mBitmapGoSent;

        final View view;

        // The layout is picked when a view is inflated. A recycled convertView is reused only
        // when its layout matches the number of detail lines.
        if ((convertView == null) ||
                ((convertView.findViewById(R.id.ListItemDetail) == null) != (detailLines.length == 1)))
        {
            final LayoutInflater inflater = getActivity().getLayoutInflater();

            // With a null parent, the root layout params from the XML are not applied.
            if (detailLines.length == 1)
                view = inflater.inflate(R.layout.common_list_item_2_line_icon, null);
            else
                view = inflater.inflate(R.layout.common_list_item_3_line_icon, null);
        }
        else
            view = convertView;

        // With one detail line the time takes the subtitle slot; with more, the first two lines
        // fill title and subtitle, the time moves to the detail slot, and any lines after the
        // second are not shown.
        if (detailLines.length == 1)
        {
            ((TextView) view.findViewById(R.id.ListItemTitle)).setText(detailLines[0]);
            ((TextView) view.findViewById(R.id.ListItemSubtitle)).setText(time);
            ((ImageView) view.findViewById(R.id.ListItemIcon)).setImageBitmap(icon);
        }
        else
        {
            ((TextView) view.findViewById(R.id.ListItemTitle)).setText(detailLines[0]);
            ((TextView) view.findViewById(R.id.ListItemSubtitle)).setText(detailLines[1]);
            ((TextView) view.findViewById(R.id.ListItemDetail)).setText(time);
            ((ImageView) view.findViewById(R.id.ListItemIcon)).setImageBitmap(icon);
        }

        return view;
    }

    @Override
    protected String getEmptyListText()
    {
        // Set on the empty view in onCreateView.
        return DNBridgeHolder.getBridge().localize("No time records");
    }
}
