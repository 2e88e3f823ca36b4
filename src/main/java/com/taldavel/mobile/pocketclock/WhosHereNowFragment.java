/*
 * Lists each employee whose most recent known event in the last twelve hours leaves them working,
 * and lets a user with the clock-in-for permission clock them out. createListCursor reads events
 * newest first and keeps only the first row per employee. It then drops clock-outs, meal breaks,
 * timestamp cost codes and rows that miss the filter GUID, and resolves names into a MatrixCursor.
 * createListItemView reads that cursor's non-null columns to choose a layout and fill it. It may
 * also add a Clock out button tagged with the row's _id. The listener built in onCreateView passes
 * that tag to performClockOut, which starts a storyboard confirmation page for that employee.
 */
package com.taldavel.mobile.pocketclock;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavel.mobile.common.FilterableListFragment;
import com.taldavel.mobile.common.TimeCheckFragment;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class WhosHereNowFragment extends FilterableListFragment {
	/**
	 * This is static and computed once, when the class loads, through the bridge. The bridge must
	 * already exist by then, and a later language change does not update this text. Row views
	 * compare titles against it to detect unresolved employees.
	 */
	private static String NotAvailableText = "[" + DNBridgeHolder.getBridge().localize("not available") + "]";
	
	private void performClockOut(int position) {
		// If the device clock check fails, no clock-out is started and the method returns
		// silently.
		if (!TimeCheckFragment.deviceClockOkay(getActivity())) {
			return;
		}

		String activity = Constants.GUID_CLOCK_OUT;
		String jobsiteGuid = null;
		String jobsiteDescription = null;
		
		// The default jobsite is attached only when this setting equals 1. Otherwise the jobsite
		// GUID and name in the bundle stay null.
		if (AppSettings.getDefaultJobsiteActive(getContext()) == 1) {
			jobsiteGuid = AppSettings.getDefaultJobsiteGuid(getContext());
			jobsiteDescription = AppSettings.getDefaultJobsiteName(getContext());
		}

		// The position is the row's _id, which createListCursor sets to the row index. Column 1 is
		// EmployeeGuid and column 2 is EmployeeOne, the display name.
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		String who = FormatSql.stringFromSql(cursor, 2);
		String employeeGuid = FormatSql.stringFromSql(cursor, 1);
		Bundle localContext = new Bundle();
		localContext.putString("clock-for", "true");
		// The timeout is now plus 60 * 1000 * 5 = 300,000 ms, which is five minutes.
		localContext.putLong("timeout", System.currentTimeMillis() + (60 * 1000 * 5));
		localContext.putString("employeeName", who);
		localContext.putString("employeeGuid", employeeGuid);
		localContext.putString("jobsiteName", jobsiteDescription);
		localContext.putString("jobsiteGuid", jobsiteGuid);
		localContext.putString("activityName", null);
		localContext.putString("activityGuid", activity);
		// The confirmation page is queued in the bundle before showNextPageOrClose runs, so it is
		// the page that gets shown.
		StoryboardContext.addPage(localContext, Constants.GUID_STORYBOARD_PAGE_CONFIRMATION);
		localContext.putString("analyticsFeature", AnalyticsHelper.ANALYTICS_FEATURE_CLOCKED_IN);
		StoryboardContext.showNextPageOrClose(localContext, getContext(), this, null, "next");
	}    
	
	@Override
	protected Cursor createListCursor() {
		// Without an open data context, no cursor is built and null is returned.
		if (getDataContext() == null) {
			return null;
		}
		
		// This flag decides whether the EmployeeTwo column exists. The column list and the per-row
		// values both check it, so the two stay the same width.
		int showEmployeeSubtitle = AppSettings.getEntityViewSettings(getContext(), 1).getShowSubtitle() ? 1 : 0;
		boolean hasEquipmentEvent = false;
		
		ArrayList<String> employees = new ArrayList<String>();
		ArrayList<String> jobsites = new ArrayList<String>();
		ArrayList<String> costCodes = new ArrayList<String>();
		ArrayList<String> equipments = new ArrayList<String>(); // equipment guids are serialized in one value
		ArrayList<Long> eventTimes = new ArrayList<Long>();
		ArrayList<Boolean> skips = new ArrayList<Boolean>();
		
		// Twelve hours is 1000 * 60 * 60 * 12 = 43,200,000 ms, which fits in int arithmetic.
		Date twelveHoursAgo = new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 12));
		String sql = "SELECT k.EmployeeGuid, k.JobsiteGuid, k.CostCodeGuid, k.E5, k.TouchDate FROM tb_KnownEvent k" +
				Misc.getEmployeeViewsetJoin(getDataContext(), getContext(),"k.EmployeeGuid") +
				" WHERE k.TouchDate > " + FormatSql.dateTimeToSql(twelveHoursAgo) + " ORDER BY k.TouchDate DESC"; 
		Cursor cursor = getDataContext().select(sql);
		// The loop starts at the cursor's current position without calling moveToFirst. It relies
		// on select returning a cursor already on its first row.
		while (!cursor.isAfterLast()) {
			String guidEmployee = FormatSql.stringFromSql(cursor, 0);
			String guidJobsite = FormatSql.stringFromSql(cursor, 1);
			String guidCostCode = FormatSql.stringFromSql(cursor, 2);
			String guidEquipment = FormatSql.stringFromSql(cursor, 3);
			Date touchDate = FormatSql.dateTimeFromSql(cursor, 4);
			boolean skip = false;
			
			if (guidEquipment == null) {
				guidEquipment = "";
			}

			// Rows arrive newest first, so the first row seen for an employee is their latest
			// event and older rows are ignored. For example, a clock-in at 08:00 followed by a
			// clock-out at 12:00 keeps only the 12:00 clock-out.
			if (!employees.contains(guidEmployee)) {
				employees.add(guidEmployee);
				jobsites.add(guidJobsite);
				costCodes.add(guidCostCode);
				equipments.add(guidEquipment);
				eventTimes.add(touchDate.getTime());
				
				CostCode costCode = CostCode.fetchWithGuid(getDataContext(), guidCostCode);							
				
				// Skipped employees are still stored in the lists, with their skip flag set. That
				// keeps an older clock-in from being picked up for someone whose latest event is a
				// clock-out or meal break.
				skip = guidCostCode.equals(Constants.GUID_CLOCK_OUT) || 
						guidCostCode.equals(Constants.GUID_COST_CODE_MEAL_BREAK) ||
						(costCode != null && Objects.equals(costCode.getType(), "timestamp")); // skip timestamp cost codes

				skips.add(skip);
			}
			
			cursor.moveToNext();
			// This becomes true as soon as any row is read, whether or not it has equipment. The
			// Equipment column therefore exists whenever the query returned a row.
			hasEquipmentEvent = true;
		}
		cursor.close();
		
		String filter = getFilterGuid();
		// Removing the same index from all six lists keeps them aligned, and i-- rechecks the
		// element that shifts into that slot. Unless the filter is GUID_ALL, a row survives only
		// if the filter equals its employee, jobsite or cost code, or appears inside its
		// serialized equipment string.
		for (int i = 0; i < skips.size(); i++) {
			if (skips.get(i) ||
				(!filter.equals(Constants.GUID_ALL) && 
				!employees.get(i).equals(filter) && 
				!jobsites.get(i).equals(filter) && 
				!costCodes.get(i).equals(filter) &&
				!equipments.get(i).contains(filter))) {
				skips.remove(i);
				employees.remove(i);
				jobsites.remove(i);
				costCodes.remove(i);
				equipments.remove(i);
				eventTimes.remove(i);
				i--;
			}
		}
		
		// The column order here must match the order in which values are added for each row below.
		ArrayList<String> colNames = new ArrayList<String>();
		colNames.add("_id");
		colNames.add("EmployeeGuid");
		colNames.add("EmployeeOne");
		if (showEmployeeSubtitle == 1) {
			colNames.add("EmployeeTwo");
		}
		colNames.add("TouchDate");
		colNames.add("Jobsite");
		colNames.add("CostCode");
		
		if (hasEquipmentEvent == true) {
			colNames.add("Equipment");
		}
		
		MatrixCursor matrixCursor = new MatrixCursor(colNames.toArray(new String[colNames.size()]));
		for (int i = 0; i < employees.size(); i++) {
			// Any employee, jobsite, cost code or equipment that cannot be fetched shows the
			// placeholder text instead.
			String employeeOne = NotAvailableText;
			String employeeTwo = null;
			String guidEmployee = employees.get(i);
			Employee employee = Employee.fetchWithGuid(getDataContext(), guidEmployee);
			if (employee != null) {
				String[] employeeNames = employee.formatForList(AppSettings.getEntityViewSettings(getContext(), 1));
				employeeOne = employeeNames[0];
				if (employeeNames.length > 1) {
					employeeTwo = employeeNames[1];
				}
			}
			
			String jobsite = NotAvailableText;
			String guidJobsite = jobsites.get(i);
			Jobsite aJobsite = Jobsite.fetchWithGuid(getDataContext(), guidJobsite);
			if (aJobsite != null) {
				jobsite = aJobsite.getDescription(AppSettings.getEntityViewSettings(getContext(), 2));
			}
			
			String costCode = NotAvailableText;
			String guidCostCode = costCodes.get(i);
			CostCode aCostCode = CostCode.fetchWithGuid(getDataContext(), guidCostCode);
			if (aCostCode != null) {
				costCode = aCostCode.getDescription(AppSettings.getEntityViewSettings(getContext(), 3));
			}
			
			String equipment = null;
			// When deserialization yields null or no GUIDs, equip stays empty and the Equipment
			// value stays null.
			ArrayList<String> guids = Misc.deserializeGuids(equipments.get(i));
			StringBuilder equip = new StringBuilder();
			if (guids != null) for (String guid : guids) {
				if (equip.length() > 0) {
					equip.append(", ");
				}
				
				Equipment e = Equipment.fetchWithGuid(getDataContext(), guid);
				equip.append(e != null ? e.getDescription(AppSettings.getEntityViewSettings(getContext(), 4)) : NotAvailableText);
			}
			
			if (equip.length() > 0) {
				equipment = equip.toString();
			}
			
			String eventTime = Misc.getNiceTime(eventTimes.get(i), getContext());

			ArrayList<Object> values = new ArrayList<Object>();
			// The _id is the row index, and the Clock out button later stores it as its tag.
			values.add(i);
			values.add(guidEmployee);
			values.add(employeeOne);
			if (showEmployeeSubtitle == 1) {
				values.add(employeeTwo);
			}
			values.add(eventTime);
			values.add(jobsite);
			values.add(costCode);
			
			if (hasEquipmentEvent) {
				values.add(equipment);
			}
	
			matrixCursor.addRow(values.toArray(new Object[values.size()]));
		}
		
		return matrixCursor;
	}

	@Override
	protected View createListItemView(View view, Object obj, int position) {
	    Cursor cursor = (Cursor) obj;
        
		ArrayList<String> values = new ArrayList<String>();
		// Column 0 (_id) and null values are left out, so values[0] is the employee GUID and
		// values[1] is the name. For example, with no subtitle and no Equipment column there are 5
		// values and the 4-line layout is used. With both present and non-null there are 7 values
		// and the 6-line layout is used.
		for (int i = 1; i < cursor.getColumnCount(); i++) {
			String value = FormatSql.stringFromSql(cursor, i);
			if (value != null) {
				values.add(value);
			}
		}
		
		int resourceView = (values.size() == 5) ? R.layout.common_list_item_4_line :
				(values.size() == 6) ? (R.layout.common_list_item_5_line) : R.layout.common_list_item_6_line;
		if (view == null || view.getId() != resourceView) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			view = inflater.inflate(resourceView, null);
		}
		
		TextView tvTitle = (TextView) view.findViewById(R.id.ListItemTitle);
		tvTitle.setText(values.get(1));
		TextView tvSubtitle = (TextView) view.findViewById(R.id.ListItemSubtitle);
		tvSubtitle.setText(values.get(2));	
		TextView tvDetail1 = (TextView) view.findViewById(R.id.ListItemDetail);
		tvDetail1.setText(values.get(3));
		
		TextView tvDetail2 = (TextView) view.findViewById(R.id.ListItemDetail2);
		tvDetail2.setText(values.get(4));
		
		if (values.size() > 5) {
			TextView tvDetail3 = (TextView) view.findViewById(R.id.ListItemDetail3);
			tvDetail3.setText(values.get(5));
		}
		
		if (values.size() > 6) {
			TextView tvDetail4 = (TextView) view.findViewById(R.id.ListItemDetail4);
			tvDetail4.setText(values.get(6));
		}

		// The button is added only when the permission is held and the employee's name was
		// resolved, not the placeholder.
		if (_addClockOutButton &&
				!values.get(1).equalsIgnoreCase(NotAvailableText)) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			LinearLayout buttonLayout = (LinearLayout) inflater.inflate(R.layout.common_list_item_button, null);
			Button button = (Button) buttonLayout.findViewById(R.id.Button);
			button.setText(DNBridgeHolder.getBridge().localize("Clock out"));
			
			button.setOnClickListener(clockOutButtonListener);
			
			// Store the list item position in the button so we know what item to perform
			// the click on.
			button.setTag(FormatSql.intFromSql(cursor, 0));

			// Add the button to the item
			LinearLayout buttonContainer = (LinearLayout) view.findViewById(R.id.LinearLayoutRight);
        	// The container is made visible only here, after the button is added.
        	buttonContainer.addView(buttonLayout);
        	buttonContainer.setVisibility(View.VISIBLE);
		}
		
		return view;
	}

	@Override
	protected String getEmptyListText() {
		return DNBridgeHolder.getBridge().localize("No one is clocked in right now");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 19 goes to the storyboard handler, and every other code goes to the
		// superclass.
		if (requestCode == 19) {
			onActivityResultStoryboard(resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onActivityResultStoryboard(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		
		// Only results from the "FilterableListActivity" storyboard reach the superclass. Any
		// other OK storyboard result is ignored here.
		Bundle thisContext = data.getExtras().getBundle("storyboardContext");
		final String storyboard = thisContext.getString(Constants.STORYBOARD_NAME);
		if (storyboard != null && storyboard.equals("FilterableListActivity")) {
			super.onActivityResultStoryboard(resultCode, data);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        
        // localize strings
        getActivity().setTitle(DNBridgeHolder.getBridge().localize("Clocked in"));
        
        TextView emptyListTextView = (TextView) result.findViewById(android.R.id.empty);
        emptyListTextView.setText(getEmptyListText());
        
        // The tag read here is the Integer _id that createListItemView stored on the button.
        clockOutButtonListener = view -> performClockOut((Integer)((Button) view).getTag());

        setEnabled(false);

		return result;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The permission is checked again on every start, so a change in security role takes
		// effect the next time the list is drawn.
		_addClockOutButton = SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionClockInFor, getContext());

		AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_CLOCKED_IN);
	}

	/**
	 * This is set in onStart and unboxed when each row view is built.
	 */
	Boolean _addClockOutButton;
	/**
	 * This is created in onCreateView and shared by every Clock out button.
	 */
	View.OnClickListener clockOutButtonListener;
}
