/*
 * Keeps an optional filter (guid, entity kind and display text) over a database list and lets
 * subclasses read it through getFilterGuid and getFilterEntityKind. The search menu item and the
 * filter bar's cancel button both call onSearchRequested. When no filter is set, it opens the
 * storyboard entity picker; when a filter is set, it clears it. The picker's answer comes back
 * through onActivityResult with request code 19. onActivityResultStoryboard then stores the chosen
 * entity, shows the filter bar and calls restartCursor. onCreate must run before onCreateView and
 * onSearchRequested, because both compare _filterGuid against Constants.GUID_ALL.
 */
package com.taldavel.mobile.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

/**
 * A database list fragment that can be filtered by employee, jobsite, etc.
 */
public abstract class FilterableListFragment extends DatabaseListFragment
{
    /* PRIVATE MEMBERS */
    private String _filterGuid;
    /**
     * 0 while unfiltered; otherwise 1 employee, 2 jobsite, 3 activity, 4 equipment, 5 material or
     * 6 expense type, as assigned in onActivityResultStoryboard.
     */
    private int _filterEntityKind;
    /**
     * Only "filterOnlyJobsitesAndMaterials" and "filterOnlyJobsitesAndExpenseTypes" change the
     * picker; null or any other value sends no entityChoices.
     */
    private String _filterEntitiesAvailable;
    /**
     * Text shown in the filter bar, kept so onCreateView can restore it when the view is rebuilt.
     */
    private String _filterText;

    /* EVENT DELEGATES */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 19 is treated as a storyboard result; every other code goes to the
        // superclass.
        switch (requestCode)
        {
            // storyboard request
            case 19:
                onActivityResultStoryboard(resultCode, data);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onActivityResultStoryboard(int resultCode, Intent data)
    {
        // A cancelled picker leaves the current filter untouched.
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }

        // On RESULT_OK the intent must carry extras with a storyboardContext bundle, since both
        // are used without null checks.
        Bundle extras = data.getExtras();
        Bundle sbContext = extras.getBundle("storyboardContext");

        String sbName = sbContext.getString(Constants.STORYBOARD_NAME);
        // Accepts only results from the storyboard that onSearchRequested starts under this name.
        if (sbName == null || !sbName.equals("FilterableListActivity"))
        {
            return; // not for me
        }

        // The checks below run in a fixed order and each match overwrites the earlier one, so the
        // last match wins; with both employee and jobsite pairs present, the result is the jobsite
        // name and kind 2.
        String newFilterText = null;
        String newFilterGuid = null;
        int newFilterKind = 0;

        String tempGuid;

        // employee guid and name available
        tempGuid = sbContext.getString("employeeGuid");
        // A guid counts only when its matching name is also present.
        if (tempGuid != null && sbContext.getString("employeeName") != null)
        {
            newFilterText = sbContext.getString("employeeName");
            newFilterGuid = tempGuid;
            newFilterKind = 1;
        }

        // jobsite guid and name available
        tempGuid = sbContext.getString("jobsiteGuid");
        if (tempGuid != null && sbContext.getString("jobsiteName") != null)
        {
            newFilterText = sbContext.getString("jobsiteName");
            newFilterGuid = tempGuid;
            newFilterKind = 2;
        }

        // activity guid and name available
        tempGuid = sbContext.getString("activityGuid");
        if (tempGuid != null && sbContext.getString("activityName") != null)
        {
            newFilterText = sbContext.getString("activityName");
            newFilterGuid = tempGuid;
            newFilterKind = 3;
        }

        // equipment guid and name available
        tempGuid = sbContext.getString("equipmentGuid");
        if (tempGuid != null && sbContext.getString("equipmentName") != null)
        {
            newFilterText = sbContext.getString("equipmentName");
            newFilterGuid = tempGuid;
            newFilterKind = 4;
        }

        // material guid and name available
        tempGuid = sbContext.getString("materialGuid");
        if (tempGuid != null && sbContext.getString("materialName") != null)
        {
            newFilterText = sbContext.getString("materialName");
            newFilterGuid = tempGuid;
            newFilterKind = 5;
        }


        // group guid and name available
        tempGuid = sbContext.getString("groupGuid");
        // A group match sets guid and text but not the kind, so the kind stays at whatever an
        // earlier match set, or 0 if there was none.
        if (tempGuid != null && sbContext.getString("groupName") != null)
        {
            newFilterText = sbContext.getString("groupName");
            newFilterGuid = tempGuid;
        }

        // expense type guid name available
        tempGuid = sbContext.getString("expenseTypeGuid");
        if (tempGuid != null && sbContext.getString("expenseTypeName") != null)
        {
            newFilterText = sbContext.getString("expenseTypeName");
            newFilterGuid = tempGuid;
            newFilterKind = 6;
        }

        // If no pair matched, the filter and the view stay as they were.
        if (newFilterGuid != null)
        {
            // The filter bar is looked up through the activity rather than through this fragment's
            // root view.
            LinearLayout linearLayoutListFilter = getActivity().findViewById(R.id.LinearLayoutListFilter);
            linearLayoutListFilter.setVisibility(View.VISIBLE);

            TextView textViewListFilter = getActivity().findViewById(R.id.TextViewListFilter);
            textViewListFilter.setText(newFilterText);

            _filterGuid = newFilterGuid;
            _filterEntityKind = newFilterKind;

            _filterText = newFilterText;

            // Called only after the new filter fields are stored, so anything it reads through the
            // getters sees the new values.
            restartCursor();

            ((TextView) getView().findViewById(android.R.id.empty)).setText(DNBridgeHolder.getBridge().localize("No matches"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Starts unfiltered; this also resets _filterEntitiesAvailable, so
        // setFilterEntitiesAvailable only lasts if it is called after onCreate.
        _filterGuid = Constants.GUID_ALL;
        _filterEntityKind = 0;
        _filterEntitiesAvailable = null;

        _filterText = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Item id 15 must match the case in onOptionsItemSelected.
        MenuItem item = menu.add(0, 15, Menu.NONE, DNBridgeHolder.getBridge().localize("Search"));

        Drawable drawable = Misc.getDrawableOfColor(getContext(), R.drawable.ic_search_24, ContextCompat.getColor(getContext(), R.color.inactiveTabText));
        item.setIcon(drawable);

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.common_list, container, false);

        // needed to enable onCreateOptionsMenu to be called
        setHasOptionsMenu(true);

        LinearLayout linearLayoutListFilter = rootView.findViewById(R.id.LinearLayoutListFilter);
        // Restores the bar from the stored fields, so a rebuilt view shows the same filter state.
        if (_filterGuid.equals(Constants.GUID_ALL))
        {
            linearLayoutListFilter.setVisibility(View.GONE);
        }
        else
        {
            linearLayoutListFilter.setVisibility(View.VISIBLE);

            TextView textViewListFilter = rootView.findViewById(R.id.TextViewListFilter);
            textViewListFilter.setText(_filterText);
        }

        ImageButton imageButtonListFilterCancel = rootView.findViewById(R.id.ImageButtonListFilterCancel);
        // The cancel button toggles like the search item: it clears an active filter and otherwise
        // opens the picker.
        imageButtonListFilterCancel.setOnClickListener(v -> onSearchRequested());

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Unhandled ids return false so other menu handlers can still process them.
        switch (item.getItemId())
        {
            // search
            case 15:
            {
                onSearchRequested();

                return true;
            }

            default:
            {
                return false;
            }
        }
    }

    public boolean onSearchRequested()
    {
        // Toggle: unfiltered opens the picker, filtered clears the filter.
        if (_filterGuid.equals(Constants.GUID_ALL))
        {
            Bundle sbContext = new Bundle();
            sbContext.putString(Constants.STORYBOARD_NAME, "FilterableListActivity");

            // Each choices bundle is keyed by the kind number as a string, e.g. "2" for Locations
            // and "5" for Materials, matching the kinds read back in onActivityResultStoryboard.
            if (_filterEntitiesAvailable != null && _filterEntitiesAvailable.equals("filterOnlyJobsitesAndMaterials"))
            {
                Bundle entityChoices = new Bundle();
                entityChoices.putString(String.valueOf(2), "Locations");
                entityChoices.putString(String.valueOf(5), "Materials");
                sbContext.putBundle("entityChoices", entityChoices);
            }

            if (_filterEntitiesAvailable != null && _filterEntitiesAvailable.equals("filterOnlyJobsitesAndExpenseTypes"))
            {
                Bundle entityChoices = new Bundle();
                entityChoices.putString(String.valueOf(2), "Locations");
                entityChoices.putString(String.valueOf(6), "Expense Types");
                sbContext.putBundle("entityChoices", entityChoices);
            }

            // set which pages to show
            StoryboardContext.addPage(sbContext, Constants.GUID_STORYBOARD_PAGE_ENTITY);
            // set options of the entity picker - allow group choose
            sbContext.putBoolean("allowChooseGroup", true);

            // The storyboard name put in sbContext above is what onActivityResultStoryboard checks
            // before accepting the result.
            StoryboardContext.showNextPageOrClose(sbContext, getContext(), this, null, "next");
        }
        else
        {
            // clear selection
            _filterGuid = Constants.GUID_ALL;
            // _filterText is left as is; the bar is hidden and the next selection overwrites it.
            _filterEntityKind = 0;

            LinearLayout linearLayoutListFilter = getActivity().findViewById(R.id.LinearLayoutListFilter);
            linearLayoutListFilter.setVisibility(View.GONE);

            restartCursor();

            ((TextView) getView().findViewById(android.R.id.empty)).setText(getEmptyListText());
        }

        // Returns false on both paths.
        return false;
    }

    /* PROTECTED METHODS */
    protected abstract String getEmptyListText();

    /* PUBLIC METHODS */
    public int getFilterEntityKind()
    {
        return _filterEntityKind;
    }

    public String getFilterGuid()
    {
        return _filterGuid;
    }

    public void setFilterEntitiesAvailable(String entitiesAvailable)
    {
        // Read only in onSearchRequested; onCreate resets it to null.
        _filterEntitiesAvailable = entitiesAvailable;
    }
}
