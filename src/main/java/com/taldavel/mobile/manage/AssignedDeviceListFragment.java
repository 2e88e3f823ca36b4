/*
 * Lists assignment history from tb_AssignedDevice for one entity, whose guid and type come from
 * the launching intent. createListCursor selects that entity's rows and aliases Guid as _id, the
 * column name a cursor-backed list expects. createListItemView maps each row to a title, either
 * the serial or a cost-code label, and a subtitle showing the assignment period.
 */
package com.taldavel.mobile.manage;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavel.mobile.common.DatabaseListFragment;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.Date;

public class AssignedDeviceListFragment extends DatabaseListFragment
{
	private int mType;
	private String mEntityGuid;

	// Lifecycle
	// ------------------------------------------------------------------------------------------------
	//
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setEnabled(false);

		Intent intent = getActivity().getIntent();
		// Type 1 and 2 set a title; any other value, including the default 0, leaves the activity
		// title as is.
		mType = intent.getIntExtra("type", 0);
		mEntityGuid = intent.getStringExtra("entityGuid");

		switch (mType)
		{
			case 1:
				getActivity().setTitle("JobClock Assignments");
				break;

			case 2:
				getActivity().setTitle("Keytab Assignments");
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.common_list, container, false);

		TextView empty = view.findViewById(android.R.id.empty);
		empty.setText("There are no assignments");
		return view;
	}

	// DatabaseListFragment overrides
	// ------------------------------------------------------------------------------------------------
	//
	@Override
	protected Cursor createListCursor()
	{
		String sql = "SELECT Guid AS _id, SerialNumber, IssuedDate, ReturnedDate, CostCodeGuid FROM tb_AssignedDevice";
		// No ORDER BY, so rows appear in whatever order the database returns.
		sql += " WHERE EntityGuid = " + FormatSql.stringToSql(mEntityGuid);

		return getDataContext().select(sql);
	}

	@Override
	protected View createListItemView(View view, Object item, int position)
	{
		Cursor cursor = (Cursor)item;

		// Column indexes follow the SELECT list: 1 serial, 2 issued, 3 returned, 4 cost code guid.
		String serial = FormatSql.stringFromSql(cursor, 1);
		Date issuedDate = FormatSql.dateTimeFromSql(cursor, 2);
		Date returnedDate = FormatSql.dateTimeFromSql(cursor, 3);
		String costCodeGuid = FormatSql.stringFromSql(cursor, 4);

		if (view == null)
		{
			LayoutInflater inflater = getActivity().getLayoutInflater();
			view = inflater.inflate(R.layout.common_list_item_2_line, null);
		}

		// Format title and subtitle
		//
		String title = serial;

		if (costCodeGuid != null)
		{
			// The clock-out guid shows "Out" instead of a cost code lookup.
			if (costCodeGuid.equals(Constants.GUID_CLOCK_OUT))
			{
				title = "Out";
			}
			else
			{
				CostCode costCode = CostCode.fetchWithGuid(getDataContext(), costCodeGuid);

				if (costCode != null)
				{
					title = costCode.getDescription(AppSettings.getEntityViewSettings(getContext(), 3));
				}
			}
		}

		// The issued date must be set; an open assignment shows only its start, while a returned
		// one reads "start to end".
		String subtitle = Misc.getNiceTime(issuedDate.getTime(), getContext());

		if (returnedDate != null)
		{
			subtitle += " to " + Misc.getNiceTime(returnedDate.getTime(), getContext());
		}

		((TextView)view.findViewById(R.id.ListItemTitle)).setText(title);
		((TextView)view.findViewById(R.id.ListItemSubtitle)).setText(subtitle);

		return view;
	}
}
