/*
 * Jobsite picker that shows each site's event count and returns the chosen site's guid to the
 * calling activity. createListCursor queries jobsites, attaches counts from the shared
 * active-jobsite model, drops sites without events unless show-all is on, and serves the rows as
 * an in-memory cursor. onStart refreshes that model on a timer thread when it is missing or older
 * than a minute, then posts back through the handler to rebuild the cursor. The show-all flag is
 * loaded from and saved to app settings, and the options menu always offers the opposite mode.
 */
package com.taldavel.mobile.sitehub;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavel.mobile.common.SearchableListFragment;
import com.taldavel.mobile.datamodel.EntityViewSettings;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SiteHubJobsiteListFragment extends SearchableListFragment
{
	/**
	 * Created in onCreate, so posted refreshes run on the thread that created the fragment.
	 */
	private Handler _handler;
	/**
	 * True lists every jobsite in database order; false lists only sites with a positive count,
	 * busiest first.
	 */
	private boolean _showAll;
	/**
	 * Holds the single pending refresh; replaced in onStart and cancelled in onDestroy.
	 */
	private Timer _timer;

	/**
	 * Invalidating the menu makes onCreateOptionsMenu swap the item label, restartCursor reapplies
	 * the filter, and the new mode is saved as 1 or 0.
	 */
	private void flipMode()
	{
		_showAll = !_showAll;
		
		getActivity().supportInvalidateOptionsMenu();
		
		restartCursor();

		if (_showAll)
		{
			AppSettings.setSiteHubShowAllJobsitesInList(getContext(), 1);
		}
		else
		{
			AppSettings.setSiteHubShowAllJobsitesInList(getContext(), 0);
		}
	}

	private void showListView()
	{
		getView().findViewById(R.id.LinearLayoutProgressBar).setVisibility(View.GONE);
		
		View listView = getView().findViewById(android.R.id.list);
		
		// With no rows the list view's visibility is left as it was.
		if (getListAdapter().getCount() > 0)
		{
			listView.setVisibility(View.VISIBLE);
		}
	}

	private void showLoadingView()
	{
		getView().findViewById(R.id.LinearLayoutProgressBar).setVisibility(View.VISIBLE);
		
		getView().findViewById(android.R.id.list).setVisibility(View.GONE);
	}
	
	@Override
	protected Cursor createListCursor()
	{
		ArrayList<String> columns = new ArrayList<String>();

		columns.add("_id");
		columns.add("Guid");
		columns.add("Name");
		columns.add("IdNumber");
		columns.add("EventCount");

		MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[columns.size()]));

		// The fragment is spliced straight after IdNumber, and the ORDER BY below depends on it
		// supplying a SortValue column.
		String sortValueSql = AppSettings.getSortSql(getContext(), 2);
		
		String searchText = Misc.nullIfEmpty(getSearchText());
		
		StringBuilder sql = new StringBuilder();

		sql.append("SELECT ");
		sql.append("j.Guid as _id, ");
		sql.append("j.Name, ");
		sql.append("j.IdNumber ");
		sql.append(sortValueSql);
		sql.append(" FROM ");
		sql.append("tb_Jobsite j");
		
		// nullIfEmpty turns an empty search into null, so no WHERE clause is added; otherwise name
		// or id number may match.
		if (searchText != null)
		{
			sql.append(" WHERE ");
			sql.append("j.Name LIKE ");
			sql.append(FormatSql.stringToSqlLike(searchText));
			sql.append(" OR j.IdNumber LIKE ");
			sql.append(FormatSql.stringToSqlLike(searchText));
		}
		
		sql.append(" ORDER BY SortValue");
		
		// Counts every database row, including ones filtered out, so in active-only mode the _id
		// values can have gaps.
		int id = 0;

		Cursor dbCursor = getDataContext().select(sql.toString());
		
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		
		while (dbCursor.isAfterLast() == false)
		{
			String jobsiteGuid = dbCursor.getString(0);
			int count = 0;

			// Jobsites missing from the shared count map keep a count of 0.
			if (SiteHubActiveJobsiteDataModel.getInstance().items().containsKey(jobsiteGuid) == true)
			{
				count = SiteHubActiveJobsiteDataModel.getInstance().items().get(jobsiteGuid);
			}
			
			if ((_showAll == true) || (count > 0))
			{
				ArrayList<Object> list = new ArrayList<Object>();
				
				list.add(id);
				list.add(jobsiteGuid);								// Guid
				list.add(dbCursor.getString(1)); 					// Name
				list.add(dbCursor.getString(2)); 					// IdNumber
				list.add(count);
				
				rows.add(list);
			}
			
			dbCursor.moveToNext();
			
			id++;
		}
		
		// Collections.sort is stable, so jobsites with equal counts keep their SortValue order.
		if (_showAll == false)
		{
			Collections.sort(rows, new SiteHubJobsiteListItemComparator());
		}
		
		for (ArrayList<Object> row : rows)
		{
			cursor.addRow(row.toArray(new Object[row.size()]));
		}
			
		dbCursor.close();

		return cursor;
	}

	/**
	 * Columns are read by position (1 Guid, 2 Name, 3 IdNumber, 4 EventCount), matching the order
	 * built in createListCursor.
	 */
	@Override
	protected View createListItemView(View view, Object object, int id)
	{
		Cursor cursor = (Cursor) object;

		FormatSql.stringFromSql(cursor, 1);
		String name = FormatSql.stringFromSql(cursor, 2);
		String idNumber = FormatSql.stringFromSql(cursor, 3);
		int eventCount = FormatSql.intFromSql(cursor, 4);
		
		EntityViewSettings entityViewSettings = AppSettings.getEntityViewSettings(getContext(), 2);
		
		String[] formatted = Jobsite.formatForList(entityViewSettings, name, idNumber);
		
		if (view == null)
		{
			if (formatted.length == 1)
			{
				view = getActivity().getLayoutInflater().inflate(R.layout.sitehub_jobsite_list_item_1_line, null);
			}
			else
			{
				view = getActivity().getLayoutInflater().inflate(R.layout.sitehub_jobsite_list_item_2_line, null);
			}
		}

		if (formatted.length == 1)
		{
			((TextView) view.findViewById(R.id.ListItemTitle)).setText(formatted[0]);
		}
		else
		{
			((TextView) view.findViewById(R.id.ListItemTitle)).setText(formatted[0]);
			((TextView) view.findViewById(R.id.ListItemSubtitle)).setText(formatted[1]);
		}
		
		View circle = view.findViewById(R.id.ViewCircle);
		TextView count = (TextView) view.findViewById(R.id.TextViewCount);
		
		// Sites with events get an orange circle and zero gets light grey; the number is shown in
		// both cases.
		if (eventCount > 0)
		{
			circle.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_orange));
			count.setText(String.valueOf(eventCount));
		}
		else
		{
			circle.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_light_gray));
			count.setText(String.valueOf(eventCount));
		}
		
		return view;
	}

	@Override
	protected String getEmptyListText()
	{
		if (_showAll == true)
		{
			return "There are no locations";
		}
		else
		{
			return "No active locations";
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		_handler = new Handler();

		// A stored value of 1 means show all; any other value means active only.
		_showAll = (AppSettings.getSiteHubShowAllJobsitesInList(getContext()) == 1);

		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		if (_showAll == false)
		{
			// Both menu ids lead to flipMode, so either label simply switches to the other mode.
			MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 18, Menu.NONE, "Show All"), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		else
		{
			MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 19, Menu.NONE, "Active Only"), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Change the no-content text.

		TextView emptyListText = (TextView) view.findViewById(android.R.id.empty);

		emptyListText.setText(getEmptyListText());
		
		getActivity().setTitle("Locations");
		
		return view;
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		// Column 1 holds the jobsite guid, returned as the "jobsiteGuid" extra with RESULT_OK
		// before the activity finishes.
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		
		String jobsiteGuid = FormatSql.stringFromSql(cursor, 1);
		
		Intent returnIntent = new Intent();
		
		returnIntent.putExtra("jobsiteGuid", jobsiteGuid);
		
		getActivity().setResult(Activity.RESULT_OK, returnIntent);
		getActivity().finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (super.onOptionsItemSelected(item) == true)
		{
			return true;
		}
		
		switch (item.getItemId())
		{
		case 18:

			flipMode();
			
			return true;

		case 19:

			flipMode();
			
			return true;

		}

		return false;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		boolean needToUpdate = false;
		
		Date lastUpdated = SiteHubActiveJobsiteDataModel.getInstance().getUpdatedDate();
		
		if (lastUpdated == null)
		{
			needToUpdate = true;
		}
		else
		{
			// Data older than 60000 ms forces a refresh; e.g. updated 45 seconds ago, the list
			// shows at once without reloading.
			if (System.currentTimeMillis() - lastUpdated.getTime() > 60000)
			{
				needToUpdate = true;
			}
		}
		
		if (needToUpdate == false)
		{
			showListView();
		}
		else
		{
			showLoadingView();
			// Cancelling the old timer leaves only the newest refresh pending; a delay of 0 runs
			// it right away on the timer's thread.
			if (_timer != null)
			{
				_timer.cancel();
			}
			_timer = new Timer();
			_timer.schedule(new UpdateTask(), 0);
		}
		
		AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_SITEHUB_LOCATION_LIST);
	}

	@Override
	public void onDestroy()
	{
		// Cancelling stops future runs; a run already in progress can still post, which
		// refreshViews guards with its getView check.
		if (_timer != null)
		{
			_timer.cancel();
			_timer = null;
		}

		super.onDestroy();
	}
	
	/**
	 * Runs populateSync off the main thread and hands the result to _handler, so cursor and view
	 * work happen back on the handler's thread.
	 */
	private class UpdateTask extends TimerTask
	{
		@Override
		public void run()
		{
			SiteHubActiveJobsiteDataModel.getInstance().populateSync(getContext(), success -> { postUpdate(success); });
		}

		private void postUpdate(boolean success)
		{
			// The success flag is not read; the list is rebuilt either way.
			_handler.post(() -> { refreshViews(); });
		}

		private void refreshViews()
		{
			// After the fragment's view is destroyed there is nothing to rebuild, so the posted
			// refresh does nothing.
			if (getView() != null)
			{
				restartCursor();
				showListView();
			}
		}
	}
}
