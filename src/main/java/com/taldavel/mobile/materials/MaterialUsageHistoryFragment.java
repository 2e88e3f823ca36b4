/*
 * Lists saved material usage entries, newest first, optionally narrowed to one jobsite or material
 * through the base list's filter. createListCursor queries the data store and turns each row into
 * display strings: a relative time, a sent or unsent state and a unit of measure. It hands them to
 * the base class as an in-memory MatrixCursor, whose columns createListItemView and
 * onListItemClick read by position. While the fragment is resumed, a receiver reloads the list on
 * material-usage-changed and synchronizer-complete broadcasts. Tapping a row opens the entry in a
 * view fragment inside the shared container activity.
 */
package com.taldavel.mobile.materials;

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
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.ManagedObject;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.Date;

public class MaterialUsageHistoryFragment extends FilterableListFragment {

	/**
	 * Created anew in each onResume and unregistered in onPause, so it is registered only while
	 * the fragment is resumed.
	 */
	private BroadcastReceiver mReceiver;

	/**
	 * Decoded once in onCreate and shared by every row.
	 */
	private Bitmap mBitmapSent;
	private Bitmap mBitmapUnsent;

	@Override
	protected Cursor createListCursor() {
		// Without a data context no list can be built, and null is returned.
		DataContext dataContext = getDataContext();
		if (dataContext == null) {
			return null;
		}

		ArrayList<String[]> data = new ArrayList<>();
		String usageGuid = null;
		String initialJobsiteGuid = null;
		String initialMaterialGuid = null;
		String filterGuid = getFilterGuid();
		if (filterGuid != null) {
			// 2 = location, 5 = material
			if (getFilterEntityKind() == 2) {
				initialJobsiteGuid = filterGuid;
			}
			if (getFilterEntityKind() == 5) {
				initialMaterialGuid = filterGuid;
			}
		}

		StringBuilder sql = new StringBuilder();

		// The three inner joins on tb_DataTypeValue pick each item's material, jobsite and
		// quantity values, so an item missing any of them is left out. The outer joins add the
		// jobsite name and a value from the material item itself, so those two columns may be
		// null.
		sql.append(
				"SELECT u.Guid, u.Status, u.CreatedDate, qv.Value, j.Name, vmn.Value " +
				"FROM tb_DataTypeItem u " +
				"INNER JOIN tb_DataTypeValue mv ON u.Guid = mv.DataTypeItemGuid " +
				"INNER JOIN tb_DataTypeValue jv ON u.Guid = jv.DataTypeItemGuid " +
				"INNER JOIN tb_DataTypeValue qv ON u.Guid = qv.DataTypeItemGuid " +
				"LEFT OUTER JOIN tb_Jobsite j ON jv.Value = j.Guid " +
				"LEFT OUTER JOIN tb_DataTypeValue vmn ON " +
					"(vmn.DataTypeFieldGuid='4393254D-A009-4CA6-9A52-A9B1112866B6' AND vmn.DataTypeItemGuid = mv.Value)");

		sql.append(Misc.getEmployeeViewsetJoin( getDataContext(), getContext(), "u.CreatedByGuid"));

		sql.append("WHERE " +
				"mv.DataTypeFieldGuid = '91CC2AD1-519B-405F-B9CA-8B199364D3F3' " +
				"AND jv.DataTypeFieldGuid='CB8618D7-6013-44DC-9F79-5E7E604F2E64' " +
				"AND qv.DataTypeFieldGuid = 'EEB01CD1-720B-4CF2-84EB-E9C4EBE247E1'");

		if (initialMaterialGuid != null) {
			// Filter values go through FormatSql.stringToSql before being appended to the SQL
			// text.
			sql.append(" AND mv.Value = ").append(FormatSql.stringToSql(initialMaterialGuid));
		}

		if (initialJobsiteGuid != null) {
			sql.append(" AND jv.Value = ").append(FormatSql.stringToSql(initialJobsiteGuid));
		}

		sql.append(" ORDER BY u.CreatedDate DESC");

		// The loop reads before any move call, so it expects select to return a cursor already
		// positioned on its first row.
		Cursor cursor = getDataContext().select(sql.toString());
		while (!cursor.isAfterLast()) {
			usageGuid = FormatSql.stringFromSql(cursor, 0);
			int status = FormatSql.intFromSql(cursor, 1);
			Date createdDate = FormatSql.dateTimeFromSql(cursor, 2);
			String quantity = FormatSql.stringFromSql(cursor, 3);
			String jobsiteName = FormatSql.stringFromSql(cursor, 4);
			String materialName = FormatSql.stringFromSql(cursor, 5);

			// The unit of measure is fetched with a separate lookup for each row.
			String unitOfMeasurement = DataTypeItem.getUnitOfMeasurementForUsageItem(usageGuid, getDataContext());
			String nicetime = Misc.getNiceTime(createdDate.getTime(), getContext());

			// createListItemView compares this text with "sent" to choose the row icon.
			String unsent = ManagedObject.isNotSynced(status) ? "unsent" : "sent";

			// The first column is the row's position in the list (0, 1, 2, ...), supplying the _id
			// column that list adapters require.
			data.add(new String[] {
					String.valueOf(data.size()),
					usageGuid,
					nicetime,
					quantity,
					unsent,
					jobsiteName,
					materialName,
					unitOfMeasurement });
			cursor.moveToNext();
		}
		cursor.close();

		// Column order matters: createListItemView reads indexes 2 to 7 and onListItemClick reads
		// index 1.
		MatrixCursor matrixCursor =
				new MatrixCursor(new String[] { "_id", "ItemUsageGuid",
						"CreatedDate", "Quantity", "Status", "JobsiteName", "MaterialName", "MaterialUom" });

		for (String[] arr : data) {
			matrixCursor.addRow(arr);
		}

		return matrixCursor;
	}

	/**
	 * Reuses a recycled view when one is given. The right-hand quantity block is added only when a
	 * new view is inflated, so a recycled view already has it and is simply refilled.
	 */
	@Override
	protected View createListItemView(View view, Object item, int position) {
		Cursor cursor = (Cursor) item;
		String createdDate = FormatSql.stringFromSql(cursor, 2);
		String quantity = FormatSql.stringFromSql(cursor,3);
		String status = FormatSql.stringFromSql(cursor, 4);
		String jobsiteName = FormatSql.stringFromSql(cursor, 5);
		String materialName = FormatSql.stringFromSql(cursor, 6);
		String uom = FormatSql.stringFromSql(cursor, 7);

		// Any status other than "sent" gets the unsent icon.
		Bitmap bitmap = status.equals("sent") ? mBitmapSent : mBitmapUnsent;

		if (view == null) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			view = inflater.inflate(R.layout.common_list_item_3_line_icon, null);

			LinearLayout linearLayoutRight = (LinearLayout) view.findViewById(R.id.LinearLayoutRight);
			linearLayoutRight.setVisibility(View.VISIBLE);
			linearLayoutRight.addView(inflater.inflate(R.layout.common_percentage, null));
		}

		((TextView) view.findViewById(R.id.ListItemTitle)).setText(materialName);
		((TextView) view.findViewById(R.id.ListItemSubtitle)).setText(jobsiteName);
		((TextView) view.findViewById(R.id.ListItemDetail)).setText(createdDate);
		((ImageView) view.findViewById(R.id.ListItemIcon)).setImageBitmap(bitmap);

		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutRight);
		((TextView) linearLayout.findViewById(R.id.TextViewPercentage)).setText(String.valueOf(quantity));
		((TextView) linearLayout.findViewById(R.id.TextViewActualLabel)).setText(String.valueOf(uom));

		return view;
	}

	@Override
	protected String getEmptyListText() {
		return "There is no material usage";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setFilterEntitiesAvailable("filterOnlyJobsitesAndMaterials");

		mBitmapSent = BitmapFactory.decodeResource(getResources(), R.drawable.ic_materialusage_list_sent);
		mBitmapUnsent = BitmapFactory.decodeResource(getResources(), R.drawable.ic_materialusage_list_unsent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		((TextView) v.findViewById(android.R.id.empty)).setText(getEmptyListText());

		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Column 1 is the item guid, passed under "usageItemGuid", the same extra name the edit
		// fragment reads.
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		String usageItemGuid = FormatSql.stringFromSql(cursor, 1);
		Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.materials.MaterialUsageViewFragment");
		intent.putExtra("usageItemGuid", usageItemGuid);
		startActivity(intent);
	}

	@Override
	public void onPause() {
		super.onPause();

		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				restartCursor();
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taldavel.mobile.materialusagechanged");
		filter.addAction("com.taldavel.mobile.net.Synchronizer.COMPLETE");
		// From Android 13 (TIRAMISU), a receiver registered at runtime needs an exported or
		// not-exported flag; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			getActivity().registerReceiver(mReceiver, filter);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_MATERIAL_USAGE_LIST);
	}

}
