/*
 * Builds the main menu's module list once per adapter and shows each module as a row with an icon
 * and white title text. createItems decides each entry from feature flags and settings, the user's
 * security options, the employee application mask, and whether the forms library has any
 * storyboards. The order of the add calls is the display order, and Settings and Help always come
 * last. The items are kept in _items rather than in the ArrayAdapter's own storage, which is why
 * getCount and getItem are overridden. Code handling a tap can tell entries apart by
 * ModuleListItem.getId, which holds one of the ITEM_ constants.
 */
package com.taldavel.mobile.core;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavel.mobile.datamodel.AppModule;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.datamodel.Storyboard;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;

public class ModuleListAdapter extends ArrayAdapter<ModuleListItem>
{
    /**
     * These ids are distinct but neither contiguous nor in display order.
     */
    public static final int ITEM_POCKETCLOCK = 1;
    public static final int ITEM_JOBCLOCK_READER = 2;
    public static final int ITEM_FIELD_NOTES = 3;
    public static final int ITEM_MATERIALS = 4;
    public static final int ITEM_BUDGETS = 5;
    public static final int ITEM_MANAGE = 7;
    public static final int ITEM_EXPENSES = 10;
    public static final int ITEM_HELP = 9;
    public static final int ITEM_MOBILE_FORMS = 11;
    public static final int ITEM_SCHEDULE = 13;
    public static final int ITEM_SCHEDULES = 16;
    public static final int ITEM_SITEHUB_BLAZOR = 17;
    public static final int ITEM_TIME_OFF_BLAZOR = 18;
    public static final int ITEM_APPROVAL_BLAZOR = 19;
    public static final int ITEM_SETTINGS_BLAZOR = 20;
    public static final int ITEM_GEOTRAKKER = 21;
    public static final int ITEM_FIELD_NOTES_BLAZOR = 22;
    public static final int ITEM_EXPENSES_BLAZOR = 23;
    public static final int ITEM_MANAGE_BLAZOR = 24;
    public static final int ITEM_TIMESHEET = 25;

    private ArrayList<ModuleListItem> _items;


    ModuleListAdapter(Context context)
    {
        // Resource 0 and no backing list leave the base class's item list empty; the real items go
        // into _items.
        super(context, 0);
        _items = createItems(context);
    }


    private ArrayList<ModuleListItem> createItems(Context context)
    {
        // This stays 0 unless the timesheets feature flag is on, in which case it comes from the
        // employee's entry methods.
        int entryMethodSet = 0;
        ArrayList<ModuleListItem> items = new ArrayList<ModuleListItem>();

        if ( AppSettings.getFeatureFlagTimesheets(context) == 1 )
        {
            DataContext dataContext = new DataContext(context);
            entryMethodSet = Employee.checkEntryMethodsInViewset(dataContext, Boolean.FALSE);
        }


        // Example: entryMethodSet 0 offers Time Clock only, 1 offers Timesheets only (given the
        // view-time-card option), and 100 allows both.
        if ( AppSettings.getEnablePocketClock(context) == 1 && ( entryMethodSet == 0 || entryMethodSet == 100 ) )
            items.add(new ModuleListItem("Time Clock",  ITEM_POCKETCLOCK, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_timeclock)));

        if ( SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionViewTimeCard, getContext()) && ( entryMethodSet == 1 || entryMethodSet == 100 ) )
            items.add(new ModuleListItem("Timesheets",  ITEM_TIMESHEET, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_timesheets)));

        if ( SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionApproveOwnTime, getContext()) )
            items.add(new ModuleListItem("Approvals",  ITEM_APPROVAL_BLAZOR, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_approval)));

        if ( AppSettings.getFeatureFlagTimeOff(getContext()) == 1 &&
                (
                        SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionTimeOffRequest, getContext()) ||
                        SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionTimeOffApprove, getContext()) ||
                                SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionTimeOffApproveSelf, getContext())
                ))
            items.add(new ModuleListItem("Time Off",  ITEM_TIME_OFF_BLAZOR, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_timeoff)));

        // Needs both the setting and a Bluetooth adapter on the device.
        if ( AppSettings.getEnableJobClockReader(context) == 1 && Misc.hasBluetoothAdapter() )
            items.add(new ModuleListItem("JobClock Reader", ITEM_JOBCLOCK_READER, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_jobclock)));

        if ( SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionEditFieldNote, context) )
        {
            items.add(new ModuleListItem("Field Notes",  ITEM_FIELD_NOTES, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_fieldnotes)));

            // When the new-screen setting is on, the new Field Notes entry is added beside the
            // classic one, never instead of it.
            if ( AppSettings.getEnableBlazorScreens(context) == 1 )
                items.add(new ModuleListItem("Field Notes (new)",  ITEM_FIELD_NOTES_BLAZOR, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_fieldnotes)));
        }

        if( SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionViewSiteHub, context ))
            items.add(new ModuleListItem("SiteHub",  ITEM_SITEHUB_BLAZOR, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_sitehub)));

        // Don't show Forms if forms library is empty.
        {
            // The data context is opened only for this query and closed right after; an empty
            // library hides Forms.
            DataContext dataContext = new DataContext(getContext());
            dataContext.open();
            ArrayList<String> storyboards = Storyboard.getGuidsForLibrary(dataContext);
            dataContext.close();

            if (storyboards.size() > 0 )
                items.add(new ModuleListItem("Forms", ITEM_MOBILE_FORMS, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_forms)));
        }


        if( SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeoTrakkerViewOwn, context) || SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionGeoTrakkerViewOthers, context ) )
            items.add(new ModuleListItem("GeoTrakker",  ITEM_GEOTRAKKER, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_crumbing)));

        if ( AppModule.hasSchedule(AppSettings.getEmployeeApplicationMask(context)) )
        {
            items.add(new ModuleListItem("Schedules",  ITEM_SCHEDULE, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_schedule)));
        }

        // The classic and new Schedules entries are decided independently, so both can appear.
        if ( AppSettings.getFeatureFlagSchedules(context) == 1 && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionSchedulesView, context) )
        {
            items.add(new ModuleListItem("Schedules (new)",  ITEM_SCHEDULES, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_schedule)));
        }


        // The productivity module grants both Materials and Budgets. Without it, each appears only
        // if its own module is in the mask, so neither can be added twice.
        if ( AppModule.hasProductivity(AppSettings.getEmployeeApplicationMask(context)) )
        {
            // Separate materials and budget modules
            items.add(new ModuleListItem("Materials",  ITEM_MATERIALS, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_materials)));
            items.add(new ModuleListItem("Budgets",  ITEM_BUDGETS, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_budgets)));
        }
        else
        {
            // Allow modules with no productivity 
            if ( AppModule.hasMaterials(AppSettings.getEmployeeApplicationMask(context)) )
            {
                items.add(new ModuleListItem("Materials",  ITEM_MATERIALS, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_materials)));
            }
            if ( AppModule.hasBudgets(AppSettings.getEmployeeApplicationMask(context)) )
            {
                items.add(new ModuleListItem("Budgets",  ITEM_BUDGETS, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_budgets)));
            }
        }


        if ( AppModule.hasExpenses(AppSettings.getEmployeeApplicationMask(context)) )
        {
            items.add(new ModuleListItem("Expenses", ITEM_EXPENSES, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_expenses)));

            if ( AppSettings.getEnableBlazorScreens(context) == 1 )
                items.add(new ModuleListItem("Expenses (new)",  ITEM_EXPENSES_BLAZOR, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_expenses)));
        }


        // Any one of four security options, or equipment use, is enough to show Manage.
        if( SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionReadEmployee, context) ||
                SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionReadJobsite, context) ||
                SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionReadActivity, context) ||
                SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionEditGroup, context) ||
                AppSettings.getUseEquipment(getContext())==1
        )
        {
            // Only one Manage entry is added, and it uses the new-screen id when that setting is
            // on.
            if ( AppSettings.getEnableBlazorScreens(context) == 1 )
                items.add(new ModuleListItem("Manage", ITEM_MANAGE_BLAZOR, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_manage)));
            else
                items.add(new ModuleListItem("Manage", ITEM_MANAGE, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_manage)));
        }

        // Settings and Help are added for every user, always at the end.
        items.add(new ModuleListItem("Settings",  ITEM_SETTINGS_BLAZOR, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_settings)));
        items.add(new ModuleListItem("Help", ITEM_HELP, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_modulelist_help)));

        return items;
    }


    @Override
    public int getCount()
    {
        return _items.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as it is, and both its title and icon are set below, so no
        // stale content remains.
        View view = (convertView == null) ? LayoutInflater.from(getContext()).inflate(R.layout.common_list_item_1_line_icon, null) : convertView;

        ModuleListItem item = getItem(position);

        TextView txtTitle = view.findViewById(R.id.ListItemTitle);
        txtTitle.setTextColor(Color.WHITE);
        txtTitle.setText(item.getTitle());

        ImageView imgIcon = view.findViewById(R.id.ListItemIcon);
        imgIcon.setImageBitmap(item.getBitmap());

        return view;
    }


    @Override
    public ModuleListItem getItem(int position)
    {
        return _items.get(position);
    }


    @Override
    public long getItemId(int position)
    {
        // The position doubles as the item id.
        return position;
    }

}
