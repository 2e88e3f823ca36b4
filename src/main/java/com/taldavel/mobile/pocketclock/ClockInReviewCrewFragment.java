/*
 * Shows a crew's members as a checklist so the user can pick who to clock in or out, then passes
 * the picks to the next storyboard page. The list comes from the group's members in
 * tb_GroupMember, plus any employees added through the employee picker; these rows are merged by
 * sort value into one MatrixCursor. mChosenGuids is shared by the row icons, the header count, the
 * size checks and the final bundle. The cursor is built lazily and rebuilt only after the picker
 * returns. Group members are checked only on the first build.
 */
package com.taldavel.mobile.pocketclock;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taldavel.mobile.common.SearchableListFragment;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Group;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class ClockInReviewCrewFragment extends SearchableListFragment implements SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener {
	/**
	 * GUIDs of the checked employees in the order they were checked. Sent on as "employeeGuids",
	 * and its size drives the header count and the crew-size checks.
	 */
	private ArrayList<String> mChosenGuids;

	private boolean mClockingIn;

	/**
	 * Set after employees come back from the picker so the next createListCursor call rebuilds
	 * mMatrixCursor instead of reusing it.
	 */
	private boolean mCursorNeedsRecreate;
	/**
	 * Storyboard bundle from the launching intent. It is extended in place and forwarded on
	 * Continue.
	 */
	private Bundle initialContext;
	private String mGroupName;

	private String mGroupGuid;

	private Drawable _drawableChecked;

	private Drawable _drawableUnchecked;

	private String mPageGuid;

	/**
	 * Employees added through the picker, kept across rebuilds. Each rebuild merges them into the
	 * group rows again.
	 */
	private ArrayList<EmployeeRow> addedRows;

	private MatrixCursor mMatrixCursor;

	/**
	 * Becomes true after the first build so later rebuilds do not check group members the user has
	 * since unchecked.
	 */
	private boolean mGroupAlreadyAddedToChosen;


	@Override
	protected View createListItemView(View view, Object item, int position) {
		Cursor cursor = (Cursor)item;

		final String employeeGuid = FormatSql.stringFromSql(cursor, 1);
		final String title = FormatSql.stringFromSql(cursor, 2);
		final String detail = FormatSql.stringFromSql(cursor, 3);

		if (view == null) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			if (detail == null) view = inflater.inflate(R.layout.common_list_item_1_line_icon, null);
			else view = inflater.inflate(R.layout.common_list_item_2_line_icon, null);
		}

		TextView textView = (TextView)view.findViewById(R.id.ListItemTitle);
		textView.setText(title);

		if (detail != null) {
			textView = (TextView)view.findViewById(R.id.ListItemSubtitle);
			textView.setText(detail);
		}

		// Sets the checkbox icon from mChosenGuids so a reused view shows this row's state, not
		// the state of the row it last showed.
		updateIconImage(view, employeeGuid);

		return view;
	}

	private ArrayList<EmployeeRow> createRowsForGroup() {
		ArrayList<EmployeeRow> rows = new ArrayList<ClockInReviewCrewFragment.EmployeeRow>();

		// The sort fragment is placed after the six named columns. It supplies column index 6,
		// read below as sortString, and the SortValue the query orders by.
		String sortSql = AppSettings.getSortSql(getContext(), 1);
		String groupGuidSql = FormatSql.stringToSql(mGroupGuid);

		DataContext dc = new DataContext(getContext());
		dc.open();

		Group group = Group.fetchWithGuid(dc, mGroupGuid);
		// Caches the group name for the "name (count)" label built on Continue.
		mGroupName = group.getName();

		String sql = "SELECT e.Guid AS _id, e.FirstName, e.MiddleName, e.LastName, e.Suffix, e.IdNumber " + sortSql + " FROM tb_GroupMember m INNER JOIN tb_Employee e ON m.MemberGuid = e.Guid WHERE m.GroupGuid = " + groupGuidSql + " ORDER BY SortValue";

		Cursor cursor = dc.select(sql);
		// Reads rows from the position dc.select leaves the cursor at until it passes the last
		// row.
		while (cursor.isAfterLast() == false) {
			EmployeeRow row = new EmployeeRow();
			row.guid = FormatSql.stringFromSql(cursor, 0);
			row.firstName = FormatSql.stringFromSql(cursor, 1);
			row.middleName = FormatSql.stringFromSql(cursor, 2);
			row.lastName = FormatSql.stringFromSql(cursor, 3);
			row.suffix = FormatSql.stringFromSql(cursor, 4);
			row.idNumber = FormatSql.stringFromSql(cursor, 5);
			row.sortString = FormatSql.stringFromSql(cursor, 6);

			rows.add(row);

			cursor.moveToNext();
		}
		cursor.close();
		dc.close();

		return rows;
	}


	@Override
	protected Cursor createListCursor() {
		// Builds the cursor on first use, and again only after onResultStoryboard flags it.
		// Otherwise the same cursor, with the user's checks, is returned.
		if (mMatrixCursor == null || mCursorNeedsRecreate) {
			mCursorNeedsRecreate = false;
			recreateListCursor();
		}

		return mMatrixCursor;
	}


	private void finishButtonContinueTap() {
		// Builds the label from the group name and the checked count, e.g. group "Framing" with 3
		// checked gives "Framing (3)".
		String employeeName = String.format("%s (%d)", mGroupName, mChosenGuids.stream().count());
		initialContext.putString("employeeName", employeeName);
		initialContext.putStringArrayList("employeeGuids", mChosenGuids);
		// onActivityResult reads this flag back when the following pages return, and closes this
		// screen with their result.
		initialContext.putBoolean("dismissCrewConfirmation", true);
		StoryboardContext.showNextPageOrClose(initialContext, getContext(), this, mPageGuid, "next");
	}


	private boolean guidInList(String guid, ArrayList<EmployeeRow> list) {
		for (EmployeeRow employeeRow : list) {
			// The comparison ignores case, so GUIDs that differ only in letter case count as the
			// same employee.
			if (employeeRow.guid.compareToIgnoreCase(guid) == 0) return true;
		}

		return false;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Bundle bundle = data != null ? data.getBundleExtra("storyboardContext") : null;
		// A returning bundle flagged by finishButtonContinueTap means the flow went past this
		// page, so the result is passed up and this activity ends. Otherwise the request code
		// decides what happens.
		if (bundle != null && bundle.get("dismissCrewConfirmation") != null && bundle.getBoolean("dismissCrewConfirmation")) {
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		} else  {
			switch (requestCode) {
				// Results for request 19 go to onResultStoryboard, which reads the employees
				// picked with the Add button.
				case 19:
					onResultStoryboard(resultCode, data);
					break;

				default:
					super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getActivity().getIntent();
		initialContext = intent.getBundleExtra("storyboardContext");
		// Requires the intent to carry a "storyboardContext" bundle; the group GUID comes from it.
		mGroupGuid = initialContext.getString("groupGuid");
		mPageGuid = intent.getStringExtra("pageGuid");

		mClockingIn = initialContext.getBoolean("clockingIn", false);

		mChosenGuids = new ArrayList<>();
		addedRows = new ArrayList<>();

		_drawableChecked = Misc.getDrawableOfColor(getContext(), R.drawable.ic_check_box_24, ContextCompat.getColor(getContext(), R.color.appPrimaryColor));
		_drawableUnchecked = Misc.getDrawableOfColor(getContext(), R.drawable.ic_check_box_outline_24, ContextCompat.getColor(getContext(), R.color.appPrimaryColor));
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		TextView emptyTextView = (TextView)view.findViewById(android.R.id.empty);
		emptyTextView.setText(getEmptyListText());

		LinearLayout headerLayout = (LinearLayout)view.findViewById(R.id.LinearLayoutListHeader);
		headerLayout.setVisibility(View.VISIBLE);

		// The done bar holds the clock in/out button. An Add button is appended to it below.
		LinearLayout doneLayout = (LinearLayout)view.findViewById(R.id.LinearLayoutListDone);
		doneLayout.setVisibility(View.VISIBLE);

		Button button = (Button)view.findViewById(R.id.ButtonListDone);
		button.setText(DNBridgeHolder.getBridge().localize("Next"));

		button = (Button)view.findViewById(R.id.ButtonListDone);
		if (mClockingIn) button.setText(DNBridgeHolder.getBridge().localize("Clock in"));
		else button.setText(DNBridgeHolder.getBridge().localize("Clock out"));

		button.setOnClickListener(view1 -> {
			onButtonSaveClick();
		});

		button = (Button)inflater.inflate(R.layout.form_item_button, null);
		button.setText(DNBridgeHolder.getBridge().localize("Add"));
		doneLayout.addView(button);

		button.setOnClickListener(view1 -> {
			onButtonAddClick();
		});

		// Fills the header with the instruction and the current checked count.
		updateInstructions(view);

		return view;
	}

	private void onButtonAddClick() {
		Bundle storyboardContext = new Bundle();
		// A new bundle, not initialContext, opens the employee page with multiple selection. The
		// picked employees come back through onActivityResult.
		StoryboardContext.addPage(storyboardContext, Constants.GUID_STORYBOARD_PAGE_EMPLOYEE);
		storyboardContext.putBoolean("multipleEmployee", true);
		StoryboardContext.showNextPageOrClose(storyboardContext, getContext(), this, null, "next");
	}

	private void onButtonSaveClick() {
		// Checks run in this order: not empty, then the hard limit, then the warning. A limit or
		// warning of 0 turns that check off.
		if (areFieldsValid()) {
			int limit = AppSettings.getCrewSizeLimit(getContext());
			if (limit > 0 && mChosenGuids.size() > limit) {
				// With a limit of 10 and 12 checked, the message asks the user to uncheck 2.
				Misc.showMessage(getActivity(), DNBridgeHolder.getBridge().localize("Crews may not be over {0} employees. Uncheck {1} employees to continue.", String.valueOf(limit), String.valueOf(mChosenGuids.size() - limit)));
				return;
			}

			int warning = AppSettings.getCrewSizeWarning(getContext());
			if (warning > 0 && mChosenGuids.size() > warning) {
				String title;
				if (mClockingIn) title = DNBridgeHolder.getBridge().localize("Are you sure you want to clock in a crew with {0} employees?", String.valueOf(mChosenGuids.size()));
				else title = DNBridgeHolder.getBridge().localize("Are you sure you want to clock out a crew with {0} employees?", String.valueOf(mChosenGuids.size()));

				// Continuing here is deferred to the dialog. Its positive button, tagged
				// "confirmSize", calls finishButtonContinueTap.
				SimpleDialogFragment.newInstance(ClockInReviewCrewFragment.this, title, DNBridgeHolder.getBridge().localize("Continue"), DNBridgeHolder.getBridge().localize("Cancel")).show(getFragmentManager(), "confirmSize");
				return;
			}

			finishButtonContinueTap();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = (Cursor)getListAdapter().getItem(position);
		String employeeGuid = FormatSql.stringFromSql(cursor, 1);

		// Toggles the employee in or out of the checked set, then refreshes this row's icon and
		// the header count.
		if (mChosenGuids.contains(employeeGuid)) mChosenGuids.remove(employeeGuid);
		else mChosenGuids.add(employeeGuid);

		updateIconImage(v, employeeGuid);
		updateInstructions(getView());
	}

	private void onResultStoryboard(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) return;

		Bundle storyboardContext = data.getExtras().getBundle("storyboardContext");
		// Keys of the "employees" bundle are employee GUIDs. Each one is checked, and its row is
		// looked up and added to addedRows.
		if (storyboardContext.getBundle("employees") != null) {

			DataContext dc = new DataContext(getContext());
			dc.open();

			Group group = Group.fetchWithGuid(dc, mGroupGuid);
			// The group name is read again so mGroupName stays current.
			mGroupName = group.getName();

			Bundle set = storyboardContext.getBundle("employees");
			Set<String> guids = set.keySet();

			Iterator<String> iter = guids.iterator();
			while (iter.hasNext()) {
				String guid = iter.next();
				if (!mChosenGuids.contains(guid)) mChosenGuids.add(guid);

				String sortSql = AppSettings.getSortSql(getContext(), 1);
				String sql = "SELECT e.Guid, e.FirstName, e.MiddleName, e.LastName, e.Suffix, e.IdNumber " + sortSql + " FROM tb_Employee e WHERE e.Guid = " + FormatSql.stringToSql(guid) + " ORDER BY SortValue";

				Cursor cursor = dc.select(sql);
				// If a GUID has no employee row, it stays checked but gets no list row.
				if (cursor.isAfterLast() == false) {
					EmployeeRow row = new EmployeeRow();
					row.guid = FormatSql.stringFromSql(cursor, 0);
					row.firstName = FormatSql.stringFromSql(cursor, 1);
					row.middleName = FormatSql.stringFromSql(cursor, 2);
					row.lastName = FormatSql.stringFromSql(cursor, 3);
					row.suffix = FormatSql.stringFromSql(cursor, 4);
					row.idNumber = FormatSql.stringFromSql(cursor, 5);
					row.sortString = FormatSql.stringFromSql(cursor, 6);
					addedRows.add(row);
				}
				cursor.close();
			}

			dc.close();
			// Marks the cursor stale so that restartCursor, through createListCursor, rebuilds it
			// with the added rows.
			mCursorNeedsRecreate = true;
			restartCursor();
		}
	}

	private void recreateListCursor() {
		mMatrixCursor = new MatrixCursor(new String[] {"_id", "entityGuid", "title", "detail"});

		ArrayList<EmployeeRow> rows = createRowsForGroup();
		if (addedRows != null) {
			// Merge added employees into the group rows, keeping sort order
			for (EmployeeRow employeeRow : addedRows) {
				// Employees who are already group members are skipped, so no one is listed twice.
				if (guidInList(employeeRow.guid, rows)) continue;

				for (int i = 0; i < rows.size(); i++) {
					EmployeeRow row = rows.get(i);
					// Inserts before the first row whose sort string is greater, ignoring case.
					// With rows "Adams", "Cole", an added "Baker" lands at index 1. Setting
					// employeeRow to null marks it as placed; if it is never placed, it is
					// appended at the end.
					if (employeeRow.sortString.compareToIgnoreCase(row.sortString) < 0) {
						rows.add(i, employeeRow);
						employeeRow = null;
						break;
					}
				}
				if (employeeRow != null) rows.add(employeeRow);
			}
		}

		for (EmployeeRow row : rows) {
			// formatForList returns the title and, if there is one, a second line. With one
			// element, detail stays null and the row uses the one-line layout.
			String[] strings = Employee.formatForList(AppSettings.getEntityViewSettings(getContext(), 1), row.firstName, row.middleName, row.lastName, row.suffix, row.idNumber);

			String title = strings[0];
			String detail;
			if (strings.length > 1) detail = strings[1];
			else detail = null;

			// The _id is the running row count, so ids run 0, 1, 2 and so on in display order.
			mMatrixCursor.addRow(new String[] {String.valueOf(mMatrixCursor.getCount()), row.guid, title, detail});

			// On the first build only, every listed row is checked by default.
			if (mGroupAlreadyAddedToChosen == false) mChosenGuids.add(row.guid);
		}

		mGroupAlreadyAddedToChosen = true;

		updateInstructions(getView());
	}


	@Override
	public void onSimpleDialogNegativeButtonTap(String tag) {}

	@Override
	public void onSimpleDialogPositiveButtonTap(String tag) {
		if (tag.equals("confirmSize")) finishButtonContinueTap();
	}

	private void updateIconImage(View view, String guid) {
		ImageView imageView = view.findViewById(R.id.ListItemIcon);
		if (mChosenGuids.contains(guid)) imageView.setImageDrawable(_drawableChecked);
		else imageView.setImageDrawable(_drawableUnchecked);
	}

	private void updateInstructions(View view) {
		String textView;
		if (mClockingIn) textView = DNBridgeHolder.getBridge().localize("Select who to clock in");
		else textView = DNBridgeHolder.getBridge().localize("Select who to clock out");

		// E.g. clocking in with 3 checked gives "Select who to clock in (3)".
		textView += " (" + mChosenGuids.size() + ")";

		TextView headerView = view.findViewById(R.id.TextViewListHeader);
		headerView.setText(textView);
	}

	public boolean areFieldsValid() {
		if (mChosenGuids.size() == 0) {
			// Shows a dialog and returns false when nothing is checked, which stops
			// onButtonSaveClick.
			SimpleDialogFragment.newInstance(DNBridgeHolder.getBridge().localize("Select at least 1 employee")).show(getFragmentManager(), null);
			return false;
		}
		return true;
	}

	@Override
	protected String getEmptyListText() {
		return DNBridgeHolder.getBridge().localize("No crews");
	}

	/**
	 * Holds one employee's name parts and sort string between the query and the list build.
	 * sortString orders the merge of added employees.
	 */
	private class EmployeeRow {
		public String guid;
		public String firstName;
		public String middleName;
		public String lastName;
		public String suffix;
		public String idNumber;
		public String sortString;
	}
}
