/*
 * Shows a read-only detail screen for one cost code, whose guid arrives as the "guid" extra on the
 * hosting activity's intent. Each onStart reloads the record from a short-lived DataContext, fills
 * in the name, hides the optional rows whose values are null, and records whether the record is
 * writable. onPrepareOptionsMenu offers Edit and Delete only when that flag allows it and the role
 * has the edit-activity option. Delete goes through a confirmation dialog, and its positive
 * callback removes the record and finishes the activity with RESULT_OK.
 */
package com.taldavel.mobile.manage;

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
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobilelib.R;

public class CostCodeViewFragment extends Fragment
	implements SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener
{
	/**
	 * Menu.FIRST is 1, so the Edit item id is 6 and the Delete item id is 7; onOptionsItemSelected
	 * matches on these values.
	 */
	private static final int EDIT_MENU_ID = Menu.FIRST + 5;
	private static final int DELETE_MENU_ID = Menu.FIRST + 6;

	/**
	 * Guid of the cost code to show, read once in onCreate and reused for loading, editing and
	 * deleting.
	 */
	private String mEntityGuid;
	/**
	 * Set from the loaded entity in updateControls and false until the first onStart runs; when
	 * true, onPrepareOptionsMenu adds no Edit or Delete items.
	 */
	private boolean mIsReadOnly;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mEntityGuid and mIsReadOnly across configuration changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		getActivity().setTitle("Cost Code");
		Intent intent = getActivity().getIntent();
		mEntityGuid = intent.getStringExtra("guid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.manage_cost_code_detail_view, container, false);
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()){
		case EDIT_MENU_ID:
			onButtonEditClick();
			return true;
		case DELETE_MENU_ID:
			onButtonDeleteClick();
			return true;
		default:
			// Returning false lets other handlers process items this fragment did not add.
			return false;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Clearing first means each call rebuilds the items from scratch, so no duplicates build
		// up, and both items vanish once the record is read-only or the role lacks the option.
		menu.clear();
		if (!mIsReadOnly && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionEditActivity, getContext())) {
			menu.add(0, EDIT_MENU_ID, 0, "Edit").setIcon(android.R.drawable.ic_menu_edit);
			menu.add(0, DELETE_MENU_ID, 0, "Delete").setIcon(android.R.drawable.ic_menu_delete);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_COST_CODE_DETAIL);

		// Reloading on every start refreshes the fields when the user comes back from the edit
		// screen.
		updateControls();
	}

	private void updateControls()
	{
		DataContext context = new DataContext(getContext());
		context.open();
		// Precondition: the guid must match a stored CostCode, because entity is dereferenced
		// directly below.
		CostCode entity = (CostCode)context.fetchEntityWithGuid("CostCode", mEntityGuid);
		context.close();

		mIsReadOnly = entity.isNotWritable();

		TextView txtName = (TextView)getView().findViewById(R.id.TextViewNameValue);
		txtName.setText(entity.getName());

		LinearLayout lytIdNumber = (LinearLayout)getView().findViewById(R.id.LinearLayoutIdNumber);
		// Each optional field follows the same rule: a null value hides its whole row with GONE so
		// it takes no space, while an empty string still shows the row.
		if ((entity.getIdNumber() != null)){
			lytIdNumber.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewIdNumberValue);
			txt.setText(entity.getIdNumber());
		} else {
			lytIdNumber.setVisibility(View.GONE);
		}

		LinearLayout lytNameSpanish = (LinearLayout)getView().findViewById(R.id.LinearLayoutNameSpanish);
		if ((entity.getNameSpanish() != null)){
			lytNameSpanish.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewNameSpanishValue);
			txt.setText(entity.getNameSpanish());
		} else {
			lytNameSpanish.setVisibility(View.GONE);
		}

		LinearLayout lytNameFrench = (LinearLayout)getView().findViewById(R.id.LinearLayoutNameFrench);
		if ((entity.getNameFrench() != null)){
			lytNameFrench.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewNameFrenchValue);
			txt.setText(entity.getNameFrench());
		} else {
			lytNameFrench.setVisibility(View.GONE);
		}

		LinearLayout lytComments = (LinearLayout)getView().findViewById(R.id.LinearLayoutComments);
		if ((entity.getComments() != null)){
			lytComments.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewCommentsValue);
			txt.setText(entity.getComments());
		} else {
			lytComments.setVisibility(View.GONE);
		}
	}

	private void onButtonEditClick()
	{
		Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.CostCodeEditFragment");
		intent.putExtra("guid", mEntityGuid);
		startActivityForResult(intent, DELETE_MENU_ID);
	}

	private void onButtonDeleteClick()
	{
		// The tag "confirmDelete" is what onSimpleDialogPositiveButtonTap checks before it
		// deletes.
		SimpleDialogFragment.newInstance(this, "Are you sure you want to delete this cost code?", "Delete", "Cancel").show(getFragmentManager(), "confirmDelete");
	}

	@Override
	public void onSimpleDialogPositiveButtonTap(String tag)
	{
		if (tag.equals("confirmDelete")) {
			performDelete();
		}
	}

	/**
	 * Cancel takes no action here, so the record is kept.
	 */
	@Override
	public void onSimpleDialogNegativeButtonTap(String tag)
	{
	}

	private void performDelete()
	{
		DataContext context = new DataContext(getContext());
		context.open();
		CostCode.remove(context, mEntityGuid);
		context.close();

		// RESULT_OK tells the activity that opened this screen that the record changed, and finish
		// then closes the detail view.
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();

		AnalyticsHelper.delete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_COST_CODE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
	}

}
