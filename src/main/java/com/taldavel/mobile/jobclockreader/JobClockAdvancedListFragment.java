/*
 * Shows a fixed two-entry menu, Move JobClock and Emergency Recollect, and each entry opens
 * FragmentContainerActivity with a different fragmentClassName. onCreate builds ListItems tagged
 * with ITEM_ ids, and ManageListAdapter renders their titles. onListItemClick dispatches on the
 * tag, not the row position, so reordering the list does not change which action runs.
 */
package com.taldavel.mobile.jobclockreader;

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
import com.taldavel.mobilelib.R;

import java.util.ArrayList;

public class JobClockAdvancedListFragment extends ListFragment
{
	/**
	 * These tags only need to differ from each other; they are not row positions.
	 */
	private static final int ITEM_MOVE = 1;
	private static final int ITEM_RECOLLECT = 2;

	// Lifecycle
	// ------------------------------------------------------------------------------------------------
	//
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ArrayList<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem("Move JobClock", ITEM_MOVE));
		items.add(new ListItem("Emergency Recollect", ITEM_RECOLLECT));

		setListAdapter(new ManageListAdapter(items, getActivity()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// The layout replaces ListFragment's default view, so it must contain the list view that
		// ListFragment looks up.
		View view = inflater.inflate(R.layout.common_list, container, false);

		return view;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		// The item's id, not the position, selects the action; an id matched by no case is
		// ignored.
		ListItem item = ((ListItem)getListView().getItemAtPosition(position));

		switch(item.getId())
		{
			case ITEM_MOVE:
				onButtonMoveClick();
				break;

			case ITEM_RECOLLECT:
				onButtonRecollectClick();
				break;
		}
	}

	// Action Handlers
	// ------------------------------------------------------------------------------------------------
	//
	private void onButtonMoveClick()
	{
		Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
		// The container receives the host class by name; this is the MoveFragmentHost shown here.
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.jobclockreader.MoveFragmentHost");
		startActivity(intent);
	}

	private void onButtonRecollectClick()
	{
		Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "mobile.androidos.views.RecollectFragment");
		// Launched through the activity, whereas the move entry starts from the fragment; both
		// open the same container.
		getActivity().startActivity(intent);
	}

	// ListAdapter
	// ------------------------------------------------------------------------------------------------
	//
	private class ManageListAdapter extends BaseAdapter
	{
		/**
		 * The list is fixed at construction, so getCount stays at 2.
		 */
		private ArrayList<ListItem> mItems;
		private Activity mActivity;

		ManageListAdapter(ArrayList<ListItem> items, Activity activity)
		{
			mActivity = activity;
			mItems = items;
		}

		@Override
		public int getCount()
		{
			return mItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mItems.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				// Inflates only when no recycled row is offered; the null parent means no layout
				// params are taken from the list.
				convertView = mActivity.getLayoutInflater().inflate(R.layout.common_list_item_1_line, null);
			}

			// Reads the item back through the fragment's list view; this is the same ListItem as
			// mItems.get(position) because this adapter backs that list.
			ListItem item = ((ListItem)getListView().getItemAtPosition(position));

			TextView title = convertView.findViewById(R.id.ListItemTitle);
			title.setText(item.getTitle());

			return convertView;
		}

		@Override
		public long getItemId(int position)
		{
			// Position doubles as the row id, which onListItemClick ignores.
			return position;
		}
	}

	private class ListItem
	{
		private String mTitle;
		private int mId;

		ListItem(String title, int id)
		{
			mTitle = title;
			mId = id;
		}

		public int getId()
		{
			return mId;
		}

		public String getTitle()
		{
			return mTitle;
		}
	}
}
