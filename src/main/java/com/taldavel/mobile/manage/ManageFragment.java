/*
 * Builds the top-level manage menu as a list whose entries depend on the user's security options
 * and the equipment setting, and opens the matching entity or group list when one is tapped. Each
 * entry pairs a title with an ITEM_ constant. The click handler switches on that constant rather
 * than on the row position, so entries can be left out without shifting the mapping. Every target
 * screen uses the same container activity, which is told through intent extras which fragment
 * class to load and which kind to show.
 */
package com.taldavel.mobile.manage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;

public class ManageFragment extends ListFragment {
	/**
	 * These ids are compared in onListItemClick and do not depend on where the entry sits in the
	 * list.
	 */
	private static final int ITEM_EMPLOYEES = 1;
	private static final int ITEM_JOBSITES = 2;
	private static final int ITEM_COSTCODES = 3;
	private static final int ITEM_EQUIPMENT = 4;
	private static final int ITEM_EMPLOYEE_GROUPS = 5;
	private static final int ITEM_JOBSITE_GROUPS = 6;
	private static final int ITEM_COSTCODE_GROUPS = 7;
	private static final int ITEM_EQUIPMENT_GROUPS = 8;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The order of the additions below is the display order.
		ArrayList<ListItem> items = new ArrayList<ListItem>();

		if (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionReadEmployee, getContext())) {
			items.add(new ListItem("Employees", ITEM_EMPLOYEES));
		}
		
		if (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionReadJobsite, getContext())) {
			items.add(new ListItem("Locations", ITEM_JOBSITES));
		}
		
		if (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionReadActivity, getContext())) {
			items.add(new ListItem("Cost Codes", ITEM_COSTCODES));
		}
		
		// Equipment depends only on the app setting, with no security option check, unlike the
		// three lists above.
		if (AppSettings.getUseEquipment(getContext()) == 1) {
			items.add(new ListItem("Equipment", ITEM_EQUIPMENT));
		}
		
		// The group option adds three group entries together. Equipment Groups needs both that
		// option and the equipment setting.
		if (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionEditGroup, getContext())) {
			items.add(new ListItem("Crews", ITEM_EMPLOYEE_GROUPS));
			items.add(new ListItem("Location Groups", ITEM_JOBSITE_GROUPS));
			items.add(new ListItem("Cost Code Groups", ITEM_COSTCODE_GROUPS));
			
			if (AppSettings.getUseEquipment(getContext()) == 1) {
				items.add(new ListItem("Equipment Groups", ITEM_EQUIPMENT_GROUPS));
			}
		}

		// The list is built once in onCreate, so permission or setting changes show only when the
		// fragment is created again.
		setListAdapter(new ManageListAdapter(items, getActivity()));
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		super.onCreateView(layoutInflater, viewGroup, bundle);

		return layoutInflater.inflate(R.layout.common_list, viewGroup, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Finds the entry at the tapped position and dispatches on its stored id. For example, if
		// Employees is hidden, Locations sits at position 0 but still carries ITEM_JOBSITES.
		ListItem listItem = (ListItem) getListView().getItemAtPosition(position);

		switch (listItem.getId()) {
		case ITEM_EMPLOYEES:
			onButtonEmployeesClick();
			break;
		case ITEM_JOBSITES:
			onButtonJobsitesClick();
			break;
		case ITEM_COSTCODES:
			onButtonCostCodesClick();
			break;
		case ITEM_EQUIPMENT:
			onButtonEquipmentClick();
			break;
		case ITEM_JOBSITE_GROUPS:
			onButtonJobsiteGroupsClick();
			break;
		case ITEM_EMPLOYEE_GROUPS:
			onButtonEmployeeGroupsClick();
			break;
		case ITEM_COSTCODE_GROUPS:
			onButtonCostCodeGroupsClick();
			break;
		case ITEM_EQUIPMENT_GROUPS:
			onButtonEquipmentGroupsClick();
			break;
		}
	}

	/**
	 * Each entity screen is EntityListFragment in the container activity, told apart only by the
	 * entityKind extra.
	 */
	private void onButtonEmployeesClick() {
		Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.EntityListFragment");
		intent.putExtra("entityKind", 1);
		startActivity(intent);
	}

	private void onButtonCostCodesClick() {
		Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.EntityListFragment");
		intent.putExtra("entityKind", 3);
		startActivity(intent);
	}

	private void onButtonJobsitesClick() {
		Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.EntityListFragment");
		intent.putExtra("entityKind", 2);
		startActivity(intent);
	}

	private void onButtonEquipmentClick() {
		Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.EntityListFragment");
		intent.putExtra("entityKind", 4);
		startActivity(intent);
	}

	/**
	 * The group screens follow the same pattern, using GroupListFragment and a groupKind extra.
	 */
	private void onButtonEmployeeGroupsClick() {
		Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.GroupListFragment");
		intent.putExtra("groupKind", 1);

		startActivity(intent);
	}

	private void onButtonJobsiteGroupsClick() {
		Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.GroupListFragment");
		intent.putExtra("groupKind", 2);

		startActivity(intent);
	}

	private void onButtonCostCodeGroupsClick() {
		Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.GroupListFragment");
		intent.putExtra("groupKind", 3);

		startActivity(intent);
	}

	private void onButtonEquipmentGroupsClick() {
		Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.GroupListFragment");
		intent.putExtra("groupKind", 4);

		startActivity(intent);
	}


	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_MANAGE);
	}

	/**
	 * Pairs the visible title with the id that onListItemClick dispatches on. Both are set only in
	 * the constructor.
	 */
	private class ListItem {
		private String mTitle;
		private int mId;

		public ListItem(String title, int id) {
			this.mTitle = title;
			this.mId = id;
		}

		public int getId() {
			return mId;
		}

		public String getTitle() {
			return mTitle;
		}
	}

	/**
	 * Serves the list built in onCreate. Row ids are simply the positions.
	 */
	private class ManageListAdapter extends BaseAdapter {
		private ArrayList<ListItem> mItems;
		private Activity mActivity;

		public ManageListAdapter(ArrayList<ListItem> items, Activity activity) {
			super();
			this.mActivity = activity;
			this.mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int ix) {
			return ix;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// Build the view
			if (view == null) {
				// A recycled row is reused when one is passed in, and a new one is inflated only
				// otherwise. The item is then read through the list view, which returns the same
				// entry this adapter holds at that position.
				view = mActivity.getLayoutInflater().inflate(R.layout.common_list_item_1_line, null);
			}
			
			// Styling is in XML, we are dynamically filling it in with an object's values
			ListItem listItem = (ListItem) getListView().getItemAtPosition(position);

			((TextView) view.findViewById(R.id.ListItemTitle)).setText(listItem.getTitle());
			return view;
		}
	}
}
