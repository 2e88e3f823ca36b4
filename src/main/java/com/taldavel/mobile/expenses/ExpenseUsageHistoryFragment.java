/*
 * Builds the expense history list and keeps it current. createListCursor runs one SQL query
 * joining each usage item to its amount, date, jobsite and expense-type values, optionally
 * narrowed by the fragment's current filter, and copies normalized rows into an in-memory
 * MatrixCursor. createListItemView reads that cursor by column position to draw each row, using
 * sent and unsent icons decoded once in onCreate. Tapping a row opens the detail fragment through
 * FragmentContainerActivity with the item GUID. While the fragment is resumed, a broadcast
 * receiver reloads the list when expenses change or a sync completes; it is registered in onResume
 * and unregistered in onPause.
 */
package com.taldavel.mobile.expenses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavel.mobile.common.FilterableListFragment;
import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.ManagedObject;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;

public class ExpenseUsageHistoryFragment extends FilterableListFragment {

	/**
	 * A new instance is created in each onResume and unregistered in onPause, so this field always
	 * holds the receiver that is currently registered.
	 */
	private BroadcastReceiver _receiver;
	/**
	 * Decoded once per fragment and shared by every row view; the status text "sent" or "unsent"
	 * picks between the two.
	 */
	private Bitmap _bitmapSent;
	private Bitmap _bitmapUnsent;

	/**
	 * Returns null when there is no data context. Otherwise the MatrixCursor column order is what
	 * createListItemView and onListItemClick read by index: 0 is the row position, 1 the GUID, 2
	 * the formatted date, 3 the raw amount text, 4 "sent" or "unsent", 5 the jobsite and 6 the
	 * type.
	 */
	protected Cursor createListCursor() {
		// Query db
		DataContext db = getDataContext();

		if (db == null) {
			return null;
		}

		// Get a cursor with data from db
		String[] columns = new String[] { "_id", "ItemUsageGuid", "CreatedDate", "Amount", "Status", "JobsiteName", "ExpenseTypeName" };
		MatrixCursor newCursor = new MatrixCursor(columns);

		// Build query
		ArrayList<String[]> rows = new ArrayList<String[]>();
		String filterGuid = getFilterGuid();
		String jobsiteGuid = null;
		String expenseTypeGuid = null;
		// For any other entity kind, both GUIDs stay null and no extra condition is added, so the
		// list is unfiltered.
		if (filterGuid != null) {
			// Entity kind 2 is a jobsite, 6 is an expense type
			jobsiteGuid = getFilterEntityKind() == 2 ? filterGuid : null;
			expenseTypeGuid = getFilterEntityKind() == 6 ? filterGuid : null;
		}

		StringBuilder sql = new StringBuilder();
		// The read loop below uses these positions 0 to 5, which differ from the MatrixCursor's
		// column order.
		sql.append("SELECT usage.Guid, usage.Status, valueExpenseDate.Value, valueAmount.Value, jobsite.Name, valueExpenseTypeName.Value ");
		sql.append("FROM tb_DataTypeItem usage ");
		// The two inner joins, together with the WHERE clause on their field GUIDs, drop items
		// that lack an amount or a date. The left joins keep items without a jobsite or type, and
		// those items get null names that are replaced below.
		sql.append("INNER JOIN tb_DataTypeValue valueAmount ON usage.Guid = valueAmount.DataTypeItemGuid ");
		sql.append("INNER JOIN tb_DataTypeValue valueExpenseDate ON usage.Guid = valueExpenseDate.DataTypeItemGuid ");
		sql.append("LEFT OUTER JOIN tb_DataTypeValue valueJobsite ON (valueJobsite.DataTypeFieldGuid='9CF43C9F-3F66-4499-A5DA-108D7D326CBC' AND valueJobsite.DataTypeItemGuid = usage.Guid) ");
		sql.append("LEFT OUTER JOIN tb_Jobsite jobsite ON valueJobsite.Value = jobsite.Guid ");
		sql.append("LEFT OUTER JOIN tb_DataTypeValue valueExpenseTypeGuid ON (valueExpenseTypeGuid.DataTypeFieldGuid='3510A2A5-5680-4E08-8203-FF8F0751E3B3' AND valueExpenseTypeGuid.DataTypeItemGuid = usage.Guid) ");
		// The name row belongs to the expense-type item that the usage points to (matched through
		// valueExpenseTypeGuid.Value), not to the usage item itself.
		sql.append("LEFT OUTER JOIN tb_DataTypeValue valueExpenseTypeName ON (valueExpenseTypeName.DataTypeFieldGuid='8B0D2A3E-8369-4783-A69A-67FDD07468FA' AND valueExpenseTypeName.DataTypeItemGuid = valueExpenseTypeGuid.Value)");
		// Adds a further join on the creator column, built by Misc from the current data context
		// and context.
		sql.append(Misc.getEmployeeViewsetJoin(getDataContext(), getContext(), "usage.CreatedByGuid"));
		sql.append(" WHERE valueAmount.DataTypeFieldGuid = 'F2101373-EC0D-49BA-B8A5-D314C5A63A91' AND ");
		sql.append(" valueExpenseDate.DataTypeFieldGuid = '465D22BC-550E-46E6-A1E6-9C8BCD241A33'");

		if (jobsiteGuid != null)
			sql.append(" AND valueJobsite.Value = " + FormatSql.stringToSql(jobsiteGuid));
		if (expenseTypeGuid != null)
			sql.append(" AND valueExpenseTypeGuid.Value = " + FormatSql.stringToSql(expenseTypeGuid));
			
		// Rows are sorted by the raw stored date text, so the newest come first only as far as
		// that text sorts in date order.
		sql.append(" ORDER BY valueExpenseDate.Value DESC");
		Cursor cursor = getDataContext().select(sql.toString());
		// No moveToFirst is called, so the loop relies on select returning a cursor already on its
		// first row.
		while (!cursor.isAfterLast()) {
			// Columns
			String guid = FormatSql.stringFromSql(cursor, 0);
			int status = FormatSql.intFromSql(cursor, 1);
			String expenseDate = FormatSql.stringFromSql(cursor, 2);
			String amount = FormatSql.stringFromSql(cursor, 3);
			String jobsiteName = FormatSql.stringFromSql(cursor, 4);
			String expenseTypeName = FormatSql.stringFromSql(cursor, 5);

			// Normalize
			String createdDate = Misc.getNiceDate(Misc.parseDateOnlyString(expenseDate).getTime(), getContext());
			// createListItemView chooses the icon by comparing this text with "sent".
			String statusDescription = ManagedObject.isNotSynced(status) ? "unsent" : "sent";

			if (jobsiteName == null) {
				jobsiteName = "(no location)";
			}
			if (expenseTypeName == null) {
				expenseTypeName = "(no type)";
			}

			// The _id column holds the list position (0, 1, 2 and so on) because a cursor-backed
			// adapter needs a unique _id. The real item GUID sits in column 1.
			String[] rowValues = new String[] { String.valueOf(rows.size()), guid, createdDate, amount, statusDescription, jobsiteName, expenseTypeName };
			rows.add(rowValues);
			cursor.moveToNext();
		}
		// The database cursor is closed once every row has been buffered.
		cursor.close();

		// Copy rows to cursor
		for (String[] rowValues : rows) {
			newCursor.addRow(rowValues);
		}

		return newCursor;
	}

	/**
	 * The view is null only when no view is being recycled. A recycled view already contains the
	 * percentage child, so only its text and icon are reset. For example, an amount of "12.5" is
	 * parsed to 12.5 and shown as formatCurrencyShort(12.5).
	 */
	protected View createListItemView(View view, Object cursor, int position) {
		// Get data from cursor
		String createdDate = FormatSql.stringFromSql((Cursor) cursor, 2);
		String amount = FormatSql.stringFromSql((Cursor) cursor, 3);
		String status = FormatSql.stringFromSql((Cursor) cursor, 4);
		String jobsiteName = FormatSql.stringFromSql((Cursor) cursor, 5);
		String expenseTypeName = FormatSql.stringFromSql((Cursor) cursor, 6);

		double value = 0.0f;
		try {
		// Format number
		   value = Double.parseDouble(amount);
		   amount = Misc.formatCurrencyShort(value);
		} catch (Exception e) {
			// If parsing fails, the amount keeps its raw text and that text is displayed
			// unchanged.
			LogFile.e(e);
		}

		// Get bitmap based on status
		Bitmap bitmap = (status.equals("sent")) ? _bitmapSent : _bitmapUnsent;

		// If view is new, create it and add needed components
		if (view == null) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// The right-hand amount view is added only to a newly inflated view; adding it to
			// recycled views would stack duplicate children.
			view = inflater.inflate(R.layout.common_list_item_2_line_icon, null);

			// Add percentage to bottom right view
			LinearLayout linearLayoutRight = (LinearLayout) view.findViewById(R.id.LinearLayoutRight);
			linearLayoutRight.setVisibility(View.VISIBLE);
			View percentageView = inflater.inflate(R.layout.common_percentage, null);
			// The label is hidden so that only the amount shows.
			percentageView.findViewById(R.id.TextViewActualLabel).setVisibility(View.GONE);
			linearLayoutRight.addView(percentageView);
		}

		// Set values to view
		TextView title = (TextView) view.findViewById(R.id.ListItemTitle);
		title.setText(createdDate);

		TextView subtitle = (TextView) view.findViewById(R.id.ListItemSubtitle);
		subtitle.setText(jobsiteName + "/" + expenseTypeName);

		ImageView icon = (ImageView) view.findViewById(R.id.ListItemIcon);
		icon.setImageBitmap(bitmap);

		LinearLayout linearLayoutRight = (LinearLayout) view.findViewById(R.id.LinearLayoutRight);
		TextView percentageTextView = (TextView) linearLayoutRight.findViewById(R.id.TextViewPercentage);
		// The percentage text field is reused to show the currency amount.
		percentageTextView.setText(String.valueOf(amount));

		return view;
	}

	@Override
	protected String getEmptyListText() {
		return "There are no expense reports";
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Limits the filter choices to the two entity kinds, 2 and 6, that createListCursor turns
		// into WHERE conditions.
		setFilterEntitiesAvailable("filterOnlyJobsitesAndExpenseTypes");

		_bitmapSent = BitmapFactory.decodeResource(getResources(), R.drawable.ic_expenses_list_sent);
		_bitmapUnsent = BitmapFactory.decodeResource(getResources(), R.drawable.ic_expenses_list_unsent);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// Set empty text
		TextView emptyText = (TextView) rootView.findViewById(android.R.id.empty);
		// The superclass's layout must contain android.R.id.empty, or this lookup returns null.
		emptyText.setText(getEmptyListText());
		
		return rootView;
	}

	public void onListItemClick(ListView list, View view, int position, long id) {
		// Get data from cursor
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		// Column 1 holds the item GUID; column 0 is only the row index.
		String usageItemGuid = FormatSql.stringFromSql(cursor, 1);

		// Navigate to view activity
		Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.expenses.ExpenseUsageViewFragment");
		intent.putExtra("usageItemGuid", usageItemGuid);
		startActivity(intent);
	}

	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so list reloads happen only while the fragment
		// is resumed.
		getActivity().unregisterReceiver(_receiver);
	}

	public void onResume() {
		super.onResume();

		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reloads the list whenever either registered action arrives.
				restartCursor();
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taldavel.mobile.expenseusagechanged");
		filter.addAction("com.taldavel.mobile.net.Synchronizer.COMPLETE");
		
		// On API 33 and above, a context-registered receiver must declare an exported flag when it
		// is registered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // 33
			getActivity().registerReceiver(_receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			getActivity().registerReceiver(_receiver, filter);
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Log first view
		AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EXPENSE_LIST);
	}
}
