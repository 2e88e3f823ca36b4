/*
 * One fragment lists employees, locations, cost codes or equipment, and the kind is chosen by the
 * "entityKind" intent extra that onCreate reads. Each later callback switches on that kind to pick
 * the title, analytics feature, query, row format, permission option and the view or edit fragment
 * to launch. createListCursor builds a SELECT from the search text and the sort setting, and
 * createListItemView reads that cursor's columns by position. An icon is added for employees and
 * locations whose guid appears in the assignment list loaded in onStart. Tapping a row or the Add
 * item starts FragmentContainerActivity with a fragment class name and request code 7.
 */
package com.taldavel.mobile.manage;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SearchableListFragment;
import com.taldavel.mobile.datamodel.AssignedDevice;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;

/**
 * Represents the list of employees, locations, cost codes or equipment.
 * Entity kinds: 1 = employee, 2 = location, 3 = cost code, 4 = equipment.
 */
public class EntityListFragment extends SearchableListFragment
{
	/**
	 * Entity kind 1 to 4, read from the start intent in onCreate. It defaults to 0 when the extra
	 * is absent, and 0 matches no case in any of the switches below.
	 */
	private int mEntityKind;
	/**
	 * Guids that have an active device assignment. They are loaded in onStart only while this is
	 * null, so one fragment instance loads them once. createListItemView checks each row's guid
	 * against this list.
	 */
	private ArrayList<String> mGuidsWithActiveAssignments;
	/**
	 * Row icons are decoded once in onCreate and shared by every row, rather than decoded for each
	 * bound view.
	 */
	private Bitmap mBitmapJobClock;
	private Bitmap mBitmapKeytab;

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setHasOptionsMenu (true);

		Intent startIntent = getActivity ().getIntent ();
		mEntityKind = startIntent.getIntExtra ("entityKind", 0);

		mBitmapJobClock = BitmapFactory.decodeResource (getResources (), R.drawable.ic_jobclockreader_list_unsent);
		mBitmapKeytab = BitmapFactory.decodeResource (getResources (), R.drawable.ic_manage_list_keytab);
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu (menu, inflater);

		if (hasEditPermission ())
		{
			// Item id 8 is the id that onOptionsItemSelected matches to start the add flow.
			// Show-as-action value 1 is MenuItemCompat's show-if-room flag.
			MenuItem item = menu.add (0, 8, 0, "Add");
			item.setIcon (android.R.drawable.ic_menu_add);
			MenuItemCompat.setShowAsAction (item, 1);
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
	{
		View v = super.onCreateView (inflater, group, savedInstanceState);
		TextView textEmpty = v.findViewById (android.R.id.empty);
		// Sets the text from getEmptyListText first; the switch then overwrites it with the same
		// strings for kinds 1 to 3. Kind 4 has no setText, so it keeps "There is no equipment"
		// from this line.
		textEmpty.setText (getEmptyListText ());

		switch (mEntityKind)
		{
		case 1:
			getActivity ().setTitle ("Employees");
			textEmpty.setText ("There are no employees");
			break;
		case 2:
			getActivity ().setTitle ("Locations");
			textEmpty.setText ("There are no locations");
			break;
		case 3:
			getActivity ().setTitle ("Cost Codes");
			textEmpty.setText ("There are no cost codes");
			break;
		case 4:
			getActivity ().setTitle ("Equipment");
			break;
		}
		return v;
	}

	@Override
	public void onStart ()
	{
		super.onStart ();

		switch (mEntityKind)
		{
		case 1:
			AnalyticsHelper.show (getContext (), AnalyticsHelper.ANALYTICS_FEATURE_EMPLOYEE_LIST);
			break;
		case 2:
			AnalyticsHelper.show (getContext (), AnalyticsHelper.ANALYTICS_FEATURE_LOCATION_LIST);
			break;
		case 3:
			AnalyticsHelper.show (getContext (), AnalyticsHelper.ANALYTICS_FEATURE_COST_CODE_LIST);
			break;
		case 4:
			AnalyticsHelper.show (getContext (), AnalyticsHelper.ANALYTICS_FEATURE_EQUIPMENT_LIST);
			break;
		}

		// Because of the null check, later calls to onStart reuse the first list instead of
		// querying AssignedDevice again.
		if (mGuidsWithActiveAssignments == null)
		{
			mGuidsWithActiveAssignments = AssignedDevice.getGuidsWithActiveAssignments (getDataContext ());
		}
	}

	@Override
	public void onListItemClick (ListView l, View v, int index, long id)
	{
		// Launch the appropriate View fragment, passing in the guid of the
		// item that was clicked.

		Cursor chosenCursor = (Cursor) getListAdapter ().getItem (index);
		// Column 0 is the entity Guid, which every query in createListCursor selects first under
		// the alias _id.
		final String guid = FormatSql.stringFromSql (chosenCursor, 0);

		Intent newIntent = null;

		switch (mEntityKind)
		{
		case 1:
			newIntent = new Intent (getContext (), FragmentContainerActivity.class);
			newIntent.putExtra ("fragmentClassName", "com.taldavel.mobile.manage.EmployeeViewFragment");
			break;
		case 2:
			newIntent = new Intent (getContext (), FragmentContainerActivity.class);
			newIntent.putExtra ("fragmentClassName", "com.taldavel.mobile.manage.JobsiteViewFragment");
			break;
		case 3:
			newIntent = new Intent (getContext (), FragmentContainerActivity.class);
			newIntent.putExtra ("fragmentClassName", "com.taldavel.mobile.manage.CostCodeViewFragment");
			break;
		case 4:
			newIntent = new Intent (getContext (), FragmentContainerActivity.class);
			newIntent.putExtra ("fragmentClassName", "com.taldavel.mobile.manage.EquipmentViewFragment");
			break;
		}

		// Every kind receives the clicked guid and editing set to false. Request code 7 is also
		// used by onButtonAddClick.
		newIntent.putExtra ("guid", guid);
		newIntent.putExtra ("editing", false);

		startActivityForResult (newIntent, 7);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		// The base class gets the first chance at the item. Only items it does not claim reach the
		// id check for the Add item.
		if (super.onOptionsItemSelected (item))
			return true;

		switch (item.getItemId ())
		{
		case 8:
			onButtonAddClick ();
			return true;
		}

		return false;
	}

	private void onButtonAddClick ()
	{
		Intent newIntent = null;

		switch (mEntityKind)
		{
		case 1:
			newIntent = new Intent (getContext (), FragmentContainerActivity.class);
			newIntent.putExtra ("fragmentClassName", "com.taldavel.mobile.manage.EmployeeEditFragment");
			break;
		case 2:
			newIntent = new Intent (getContext (), FragmentContainerActivity.class);
			newIntent.putExtra ("fragmentClassName", "com.taldavel.mobile.manage.JobsiteEditFragment");
			break;
		case 3:
			newIntent = new Intent (getContext (), FragmentContainerActivity.class);
			newIntent.putExtra ("fragmentClassName", "com.taldavel.mobile.manage.CostCodeEditFragment");
			break;
		case 4:
			newIntent = new Intent (getContext (), FragmentContainerActivity.class);
			newIntent.putExtra ("fragmentClassName", "com.taldavel.mobile.manage.EquipmentEditFragment");
			break;
		}

		startActivityForResult (newIntent, 7);
	}

	/**
	 * Maps each entity kind to a security option: 1, 2 and 3 for the first three kinds and 50 for
	 * equipment. Any other kind falls through and returns true.
	 */
	private boolean hasEditPermission ()
	{
		switch (mEntityKind)
		{
		case 1:
			return SecurityRole.hasSecurityOption (1, getContext ());
		case 2:
			return SecurityRole.hasSecurityOption (2, getContext ());
		case 3:
			return SecurityRole.hasSecurityOption (3, getContext ());
		case 4:
			return SecurityRole.hasSecurityOption (50, getContext ());
		}

		return true;
	}

	@Override
	protected Cursor createListCursor ()
	{
		String chosenSelectSql = null;
		// An empty search string becomes null, so no WHERE clause is added and every row of the
		// table is listed.
		final String filter = Misc.nullIfEmpty (getSearchText ());

		switch (mEntityKind)
		{
		case 1:
			// getSortSql is inserted right after the select list and before FROM. It must supply
			// the SortValue column that the shared ORDER BY uses. The order of the columns here
			// fixes the indexes that createListItemView reads (1 to 5 for employees).
			chosenSelectSql = "SELECT e.Guid as _id, e.FirstName, e.MiddleName, e.LastName, e.Suffix, e.IdNumber "
					+ AppSettings.getSortSql (getContext (), mEntityKind) + " FROM tb_Employee e";

			// The viewset join is appended before any WHERE clause, so the search filter is
			// applied to the joined result.
			chosenSelectSql += Misc.getEmployeeViewsetJoin (getDataContext (), getContext (), "e.Guid");

			// An employee matches when the search text matches its first name, last name or id
			// number. stringToSqlLike formats each comparison operand.
			if (filter != null)
				chosenSelectSql += " WHERE e.FirstName LIKE " + FormatSql.stringToSqlLike (filter) + " OR e.LastName LIKE " + FormatSql.stringToSqlLike (filter) + " OR e.IdNumber LIKE " +
						FormatSql.stringToSqlLike (filter);
			break;
		case 2:
			chosenSelectSql = "SELECT j.Guid as _id, j.Name, j.IdNumber "
					+ AppSettings.getSortSql (getContext (), mEntityKind) + " FROM tb_Jobsite j";

			if (filter != null)
				chosenSelectSql += " WHERE j.Name LIKE " + FormatSql.stringToSqlLike (filter) + " OR j.IdNumber LIKE " + FormatSql.stringToSqlLike (filter);

			break;
		case 3:
			chosenSelectSql = "SELECT a.Guid as _id, a.Name, a.NameSpanish, a.E5, a.IdNumber "
					+ AppSettings.getSortSql (getContext (), mEntityKind) + " FROM tb_CostCode a";

			if (filter != null)
				chosenSelectSql += " WHERE a.Name LIKE " + FormatSql.stringToSqlLike (filter) + " OR a.IdNumber LIKE " + FormatSql.stringToSqlLike (filter)
						+ " OR a.NameSpanish LIKE " + FormatSql.stringToSqlLike (filter)
						+ " OR a.E5 LIKE " + FormatSql.stringToSqlLike (filter);

			break;
		case 4:
			chosenSelectSql = "SELECT q.Guid as _id, q.Name, q.IdNumber "
					+ AppSettings.getSortSql (getContext (), mEntityKind) + " FROM tb_Equipment q";

			if (filter != null)
				chosenSelectSql += " WHERE q.Name LIKE " + FormatSql.stringToSqlLike (filter) + " OR q.IdNumber LIKE " + FormatSql.stringToSqlLike (filter);

			break;
		}

		// Every kind shares this ordering, which depends on the SortValue alias that getSortSql
		// supplies.
		chosenSelectSql += " ORDER BY SortValue";

		// The returned cursor backs the list adapter. Its rows reach onListItemClick and
		// createListItemView as Cursor items.
		Cursor resultCursor = getDataContext ().select (chosenSelectSql);
		return resultCursor;
	}

	@Override
	protected View createListItemView (View convertView, Object item, int position)
	{
		Cursor chosenCursor = (Cursor) item;
		final String guid = FormatSql.stringFromSql (chosenCursor, 0);
		String[] displayValues = null;

		switch (mEntityKind)
		{
		case 1:
			// Indexes 1 to 5 follow the employee SELECT order: FirstName, MiddleName, LastName,
			// Suffix, IdNumber. The entity view settings for kind 1 decide which strings come
			// back.
			displayValues = Employee.formatForList (AppSettings.getEntityViewSettings (getContext (), 1), FormatSql.stringFromSql (
					chosenCursor, 1), FormatSql.stringFromSql (chosenCursor,
					2), FormatSql.stringFromSql (chosenCursor, 3), FormatSql.stringFromSql (chosenCursor, 4), FormatSql.stringFromSql (chosenCursor, 5));
			break;
		case 2:
			// Indexes 1 and 2 are the location's Name and IdNumber.
			displayValues = Jobsite.formatForList (AppSettings.getEntityViewSettings (getContext (), 2), FormatSql.stringFromSql (
					chosenCursor, 1), FormatSql.stringFromSql (chosenCursor, 2));
			break;
		case 3:
			// Indexes 1 to 4 are Name, NameSpanish, E5 and IdNumber, in the order of the cost code
			// query.
			displayValues = CostCode.formatForList (AppSettings.getEntityViewSettings (getContext (), 3), FormatSql.stringFromSql
					(chosenCursor,
							1), FormatSql.stringFromSql (
					chosenCursor, 2), FormatSql.stringFromSql (chosenCursor, 3), FormatSql.stringFromSql (chosenCursor, 4));
			break;
		case 4:
			// Indexes 1 and 2 are the equipment Name and IdNumber.
			displayValues = Equipment.formatForList (AppSettings.getEntityViewSettings (getContext (), 4), FormatSql.stringFromSql
					(chosenCursor,
							1), FormatSql.stringFromSql (
					chosenCursor, 2));
			break;
		}

		// The layout is chosen only when no recycled view is passed in. A recycled convertView is
		// reused with whichever layout it already has.
		if (convertView == null)
		{
			if (displayValues.length == 1)
				convertView = getActivity ().getLayoutInflater ().inflate (R.layout.common_list_item_1_line, null);
			else
				convertView = getActivity ().getLayoutInflater ().inflate (R.layout.common_list_item_2_line, null);
		}

		// One value fills only the title. Otherwise the first value becomes the title and the
		// second the subtitle, and any further values are not shown.
		if (displayValues.length == 1)
		{
			TextView textTitle = (TextView) convertView.findViewById (R.id.ListItemTitle);
			textTitle.setText (displayValues[0]);
		}
		else
		{
			TextView textTitle = (TextView) convertView.findViewById (R.id.ListItemTitle);
			textTitle.setText (displayValues[0]);
			TextView textSubtitle = (TextView) convertView.findViewById (R.id.ListItemSubtitle);
			textSubtitle.setText (displayValues[1]);
		}

		// Employees and locations show an icon when they have an active device assignment
		if (mEntityKind == 1 || mEntityKind == 2)
		{
			ImageView imageIcon = convertView.findViewById (R.id.ListItemIcon);

			// Employees get the keytab bitmap and locations get the job clock bitmap.
			if (mGuidsWithActiveAssignments.contains (guid))
			{
				if (mEntityKind == 1)
					imageIcon.setImageBitmap (mBitmapKeytab);
				else
					imageIcon.setImageBitmap (mBitmapJobClock);
				imageIcon.setVisibility (View.VISIBLE);
			}
			else
			{
				// Hiding the icon keeps a recycled row from showing the icon of the row it last
				// displayed.
				imageIcon.setVisibility (View.GONE);
			}
		}

		return convertView;
	}

	@Override
	protected String getEmptyListText ()
	{
		// Also used by onCreateView to set the empty-list text before the kind-specific overrides.
		switch (mEntityKind)
		{
		case 1:
			return "There are no employees";
		case 2:
			return "There are no locations";
		case 3:
			return "There are no cost codes";
		case 4:
			return "There is no equipment";
		}
		// Kinds outside 1 to 4 have no empty-list text.
		return null;
	}
}
