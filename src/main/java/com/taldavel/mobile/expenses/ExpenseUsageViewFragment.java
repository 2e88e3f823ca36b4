/*
 * Shows the details of one expense usage item, identified by the "usageItemGuid" extra of the
 * hosting activity's intent. updateControls runs on every onStart: it loads the item and its field
 * values, keyed by field GUID, fills the date, employee, jobsite, type, amount and comments, and
 * hides the jobsite and comments rows when they are absent. It also records whether the item is
 * writable, and onPrepareOptionsMenu adds Edit (id 6) and Delete (id 7) only in that case. Delete
 * first shows a confirmation dialog; its positive tap removes the item and finishes the activity
 * with RESULT_OK.
 */
package com.taldavel.mobile.expenses;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.DataTypeValue;
import com.taldavel.mobile.datamodel.ManagedObject;
import com.taldavel.mobile.fieldnotes.FieldNoteViewFragment;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.Dictionary;

public class ExpenseUsageViewFragment extends Fragment implements SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener {

	private String _usageGuid;
	/**
	 * Set in updateControls and read by onPrepareOptionsMenu; it stays false until the first
	 * update.
	 */
	private boolean _isReadOnly;

	private void onButtonDeleteClick() {
		SimpleDialogFragment dlg = SimpleDialogFragment.newInstance(this, "Are you sure you want to delete this record?", "Delete", "Cancel");
		// The tag "confirmDelete" is the value onSimpleDialogPositiveButtonTap checks before
		// deleting.
		dlg.show(getFragmentManager(), "confirmDelete");
	}

	private void onButtonEditClick() {
		// Edit activity
		Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.expenses.ExpenseUsageEditFragment");
		intent.putExtra("usageItemGuid", _usageGuid);
		// When the edit screen returns, this fragment's onStart runs again, and updateControls
		// reloads the edited values.
		startActivityForResult(intent, 7);
	}

	private void performDelete() {
		// Delete
		DataContext dataContext = new DataContext(getContext());
		dataContext.open();
		DataTypeItem.remove(dataContext, _usageGuid);
		dataContext.close();

		// Return data indicating that we deleted
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();

		// Log event that a record was deleted
		AnalyticsHelper.delete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EXPENSE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
	}

	private void updateControls() {
		// Fetch and read
		DataContext db = new DataContext(getContext());
		db.open();

		ManagedObject item = DataTypeItem.fetchWithGuid(db, _usageGuid);
		Dictionary<String, String> values = DataTypeValue.valuesForItemGuid(db, _usageGuid);

		// The connection is closed before any view work; everything after this point reads only
		// from the fetched objects.
		db.close();

		String expenseAmount = values.get("F2101373-EC0D-49BA-B8A5-D314C5A63A91");
		String comments = values.get("784E1DC2-446F-4CBD-8E8E-61C7BD5C7E2B");

		String employeeGuid = values.get("A5F1505D-4E1D-4913-825A-531B2FBF8152");
		String jobsiteGuid = values.get("9CF43C9F-3F66-4499-A5DA-108D7D326CBC");
		String expenseTypeGuid = values.get("3510A2A5-5680-4E08-8203-FF8F0751E3B3");

		long date = Misc.parseDateOnlyString(values.get("465D22BC-550E-46E6-A1E6-9C8BCD241A33")).getTime();
		
		// Set for use later
		_isReadOnly = item.isNotWritable();

		// Update view
		((TextView) getView().findViewById(R.id.TextViewDateValue)).setText(Misc.getNiceDate(date, getContext()));

		// Entity kinds: 1 employee, 2 jobsite, 6 expense type
		((TextView) getView().findViewById(R.id.TextViewEmployeeValue)).setText(FieldNoteViewFragment.getAssocTitle(employeeGuid,
				1, getContext()));

		LinearLayout jobsiteLayout = (LinearLayout) getView().findViewById(R.id.LinearLayoutJobsite);
		// Jobsite is optional and its row is hidden when absent, while employee and type are
		// always shown.
		if (jobsiteGuid != null) {
			jobsiteLayout.setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.TextViewJobsiteValue)).setText(FieldNoteViewFragment.getAssocTitle(jobsiteGuid,
					2, getContext()));
		} else {
			jobsiteLayout.setVisibility(View.GONE);
		}

		((TextView) getView().findViewById(R.id.TextViewExpenseTypeValue)).setText(FieldNoteViewFragment.getAssocTitle(expenseTypeGuid,
				6, getContext()));

		double value = 0.0f;
		try {
			// A missing value (null) or non-numeric text is logged, and the amount displays as
			// formatCurrencyLong(0).
			value = Double.parseDouble(expenseAmount);			
		} catch (Exception e) {
			LogFile.e(e);
		}
		
		((TextView) getView().findViewById(R.id.TextViewAmountValue)).setText(Misc.formatCurrencyLong(value));

		LinearLayout commentsLayout = (LinearLayout) getView().findViewById(R.id.LinearLayoutComments);
		if (comments != null) {
			commentsLayout.setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.TextViewCommentsValue)).setText(comments);
		} else {
			commentsLayout.setVisibility(View.GONE);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retain so it won't get recreated on screen rotation
		setRetainInstance(true);

		setHasOptionsMenu(true);
		getActivity().setTitle("Expenses");

		// Get usage guid from intent
		Intent intent = getActivity().getIntent();
		// The history list's onListItemClick sets this extra when it opens this fragment.
		_usageGuid = intent.getStringExtra("usageItemGuid");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// The superclass view is discarded and replaced by this fragment's own layout.
		rootView = inflater.inflate(R.layout.expense_usage_view, container, false);
		return rootView;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// These IDs match the items added in onPrepareOptionsMenu: 7 deletes, 6 edits.
		switch (item.getItemId()) {
		case 7:
			onButtonDeleteClick();
			return true;

		case 6:
			onButtonEditClick();
			return true;
		}

		return false;
	}

	public void onPrepareOptionsMenu(Menu menu) {

		// Setup menu

		menu.clear();

		// Manage based on status
		if (!_isReadOnly) {
			MenuItem menuItem = menu.add(0, 6, 0, "Edit");
			menuItem.setIcon(android.R.drawable.ic_menu_edit);

			menuItem = menu.add(0, 7, 0, "Delete");
			menuItem.setIcon(android.R.drawable.ic_menu_delete);
		}
	}

	public void onSimpleDialogNegativeButtonTap(String tag) {

	}

	public void onSimpleDialogPositiveButtonTap(String tag) {

		// Only the delete confirmation acts; a negative tap does nothing.
		if (tag.equals("confirmDelete")) {
			performDelete();
		}
	}

	public void onStart() {
		super.onStart();

		// Log first view
		AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EXPENSE_DETAIL);

		// Refreshing here means every return to the screen, for example after editing, shows
		// current data.
		updateControls();
	}
}
