/*
 * Lists every field note in the local database, newest first, each paired with the employee,
 * jobsite, cost code or equipment record it belongs to. createListCursor builds one UNION query
 * whose four branches all yield the same ten columns, and createListItemView reads those columns
 * by position, so the two methods must agree on column order. The sent and unsent icons are
 * decoded once in onCreate and shared by all rows. Tapping a row opens the detail fragment for
 * that note's guid. A receiver registered in onResume and removed in onPause reloads the cursor
 * when a note changes or a sync completes.
 */
package com.taldavel.mobile.fieldnotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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

import com.taldavel.mobile.common.DatabaseListFragment;
import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.FieldNote;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.ManagedObject;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.Date;

public class FieldNoteHistoryFragment extends DatabaseListFragment {
	private Bitmap _bitmapSent;
	private Bitmap _bitmapUnsent;
	private BroadcastReceiver _receiver;

	@Override
	protected Cursor createListCursor() {
		// No query is built until a data context exists; null is returned instead.
		if (getDataContext() == null) return null;
		
		StringBuffer sql = new StringBuffer();
		// Column positions are fixed: 0 status, 1 comments, 2 guid, 3 kind, 4 created date, 5 to 9
		// entity fields. Guid is aliased to _id, the column name Android cursor adapters use for
		// row ids, and onListItemClick reads it back at index 2.
		sql.append("SELECT f.Status, f.Comments, f.Guid AS _id, f.Kind, f.CreatedDate, e.FirstName, e.MiddleName, e.LastName, e.Suffix, e.IdNumber ");
        // INNER JOIN means a note only appears in a branch when its AssocGuid matches a row in
        // that table.
        sql.append("FROM tb_FieldNote f INNER JOIN tb_Employee e ON f.AssocGuid = e.Guid");
        // The same join is appended to every branch, because a join in one UNION branch does not
        // carry over to the others.
        sql.append(Misc.getEmployeeViewsetJoin(getDataContext(), getContext(), "f.CreatedByGuid"));
		sql.append(" UNION ");
		// Jobsites have one name, so empty strings pad columns 6 to 8; UNION requires every branch
		// to return the same number of columns.
		sql.append("SELECT f.Status, f.Comments, f.Guid AS _id, f.Kind, f.CreatedDate, j.Name, '' AS Dummy1, '' AS Dummy2, '' AS Dummy3, j.IdNumber ");
		sql.append("FROM tb_FieldNote f INNER JOIN tb_Jobsite j ON f.AssocGuid = j.Guid");
		sql.append(Misc.getEmployeeViewsetJoin(getDataContext(), getContext(), "f.CreatedByGuid"));
		sql.append(" UNION ");
		// Here column 6 carries NameSpanish and column 7 carries E5, which the list item code
		// reads as the Spanish description and phase code.
		sql.append("SELECT f.Status, f.Comments, f.Guid AS _id, f.Kind, f.CreatedDate, a.Name, a.NameSpanish, a.E5 AS Dummy2, '' AS Dummy3, a.IdNumber ");
		sql.append("FROM tb_FieldNote f INNER JOIN tb_CostCode a ON f.AssocGuid = a.Guid");
		sql.append(Misc.getEmployeeViewsetJoin(getDataContext(), getContext(), "f.CreatedByGuid"));
		sql.append(" UNION ");
		sql.append("SELECT f.Status, f.Comments, f.Guid AS _id, f.Kind, f.CreatedDate, e.Name, '' AS Dummy1, '' AS Dummy2, '' AS Dummy3, e.IdNumber ");
		sql.append("FROM tb_FieldNote f INNER JOIN tb_Equipment e ON f.AssocGuid = e.Guid");
		sql.append(Misc.getEmployeeViewsetJoin(getDataContext(), getContext(), "f.CreatedByGuid"));

		// ORDER BY applies to the combined UNION result, not just the last branch.
		sql.append(" ORDER BY f.CreatedDate DESC");
		
		return getDataContext().select(sql.toString());
	}

	@Override
	protected View createListItemView(View convertView, Object data, int position) {
		Cursor cursor = (Cursor)data;
		int status = FormatSql.intFromSql(cursor, 0);
		String comments = FormatSql.stringFromSql(cursor, 1);
		int kind = FormatSql.intFromSql(cursor, 3);
		Date date = FormatSql.dateTimeFromSql(cursor, 4);
		
		// Kinds: 1 = employee, 2 = jobsite, 3 = cost code, 4 = equipment
		String bottomLines[] = null;
		if (kind == 1) {
			String firstName = FormatSql.stringFromSql(cursor, 5);
			String middleName = FormatSql.stringFromSql(cursor, 6);
			String lastName = FormatSql.stringFromSql(cursor, 7);
			String suffix = FormatSql.stringFromSql(cursor, 8);
            String idNumber = FormatSql.stringFromSql(cursor, 9);

			 bottomLines = Employee.formatForList(AppSettings.getEntityViewSettings(this.getContext(), 1), firstName, middleName, lastName, suffix, idNumber);
		} else if (kind == 2) {
			String name = FormatSql.stringFromSql(cursor, 5);
            String idNumber = FormatSql.stringFromSql(cursor, 9);


			bottomLines = Jobsite.formatForList(AppSettings.getEntityViewSettings(this.getContext(), 2), name, idNumber);
		} else if (kind == 3) {
			String description = FormatSql.stringFromSql(cursor, 5);
			String descriptionSpanish = FormatSql.stringFromSql(cursor, 6);
			String phaseCode = FormatSql.stringFromSql(cursor, 7);
            String idNumber = FormatSql.stringFromSql(cursor, 9);


			bottomLines = CostCode.formatForList(AppSettings.getEntityViewSettings(this.getContext(), 3), description, descriptionSpanish, phaseCode, idNumber);
		} else if (kind == 4) {
			String name = FormatSql.stringFromSql(cursor, 5);
			String idNumber = FormatSql.stringFromSql(cursor, 9);


			bottomLines = Equipment.formatForList(AppSettings.getEntityViewSettings(this.getContext(), 4), name, idNumber);
		}
		
		String titleText = comments;
		// The three-line layout shows only the first formatted line.
		String bottomText = bottomLines[0];
		String timeText = Misc.getNiceTime(date.getTime(), getContext());
		Bitmap bitmap = ManagedObject.isNotSynced(status) ? _bitmapUnsent : _bitmapSent;

		// One formatted line selects the three-line layout: title, subtitle and time. Two or more
		// lines select the four-line layout, for example ["Smith, Ann", "1042"] becomes subtitle
		// "Smith, Ann", detail "1042" and the time in the second detail.
		int itemLayoutId = (bottomLines.length == 1) ? R.layout.common_list_item_3_line_icon : R.layout.common_list_item_4_line_icon;
		
		View newConvertView = convertView;
		// A recycled view is kept only when its id equals the chosen layout id; otherwise a fresh
		// row is inflated.
		if (newConvertView == null || convertView.getId() != itemLayoutId) {
			newConvertView = getActivity().getLayoutInflater().inflate(itemLayoutId, null);
		}
		
		if (bottomLines.length == 1) {
			((TextView)newConvertView.findViewById(R.id.ListItemTitle)).setText(titleText);
			((TextView)newConvertView.findViewById(R.id.ListItemSubtitle)).setText(bottomText);
			((TextView)newConvertView.findViewById(R.id.ListItemDetail)).setText(timeText);
			((ImageView)newConvertView.findViewById(R.id.ListItemIcon)).setImageBitmap(bitmap);			
		} else {
			((TextView)newConvertView.findViewById(R.id.ListItemTitle)).setText(titleText);
			((TextView)newConvertView.findViewById(R.id.ListItemSubtitle)).setText(bottomLines[0]);
			((TextView)newConvertView.findViewById(R.id.ListItemDetail)).setText(bottomLines[1]);
			((TextView)newConvertView.findViewById(R.id.ListItemDetail2)).setText(timeText);
			((ImageView)newConvertView.findViewById(R.id.ListItemIcon)).setImageBitmap(bitmap);	
		}

		return newConvertView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Resources res = getResources();
		// Decoded once here so each row reuses the same two bitmaps instead of decoding per row.
		_bitmapSent = BitmapFactory.decodeResource(res, R.drawable.ic_fieldnotes_list_sent);
		_bitmapUnsent = BitmapFactory.decodeResource(res, R.drawable.ic_fieldnotes_list_unsent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.common_list, container, false);

        // Sets the text of the view with android.R.id.empty, which the list shows when it has no
        // rows.
        TextView textViewEmpty = view.findViewById(android.R.id.empty);
        textViewEmpty.setText("There are no field notes");

		return view;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = (Cursor)getListAdapter().getItem(position);
		// Index 2 is the note guid aliased as _id in the query.
		String guid = FormatSql.stringFromSql(cursor, 2);
		BasicEntity fieldnote = FieldNote.fetchWithGuid(getDataContext(), guid);
		
		Intent i = new Intent(getContext(), FragmentContainerActivity.class);
		i.putExtra("fragmentClassName", "com.taldavel.mobile.fieldnotes.FieldNoteViewFragment");
		i.putExtra("fieldNoteGuid", fieldnote.getGuid());    			
		startActivity(i);
	}

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so the receiver is only active while the
        // fragment is resumed.
        getActivity().unregisterReceiver(_receiver);
    }

	@Override
	public void onResume() {
		super.onResume();

		// A new receiver is created on every resume. Either broadcast action simply re-runs the
		// list query through restartCursor.
		_receiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	restartCursor();
		    }
		  };
        IntentFilter filter = new IntentFilter();
		filter.addAction("com.taldavel.mobile.fieldnotechanged");
        filter.addAction("com.taldavel.mobile.net.Synchronizer.COMPLETE");
		// From Android 13 the registration must state an export flag. The receiver is marked
		// exported so that broadcasts from outside the app's own components can still reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(_receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			getActivity().registerReceiver(_receiver, filter);
		}

	}

	@Override
	public void onStart() {
		super.onStart();

        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_FIELD_NOTE_LIST);
	}
}
