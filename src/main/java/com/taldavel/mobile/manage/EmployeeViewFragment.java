/*
 * Shows a read-only detail screen for one employee, identified by the "guid" extra on the hosting
 * activity's intent. On each onStart, updateControls loads the employee through a short-lived
 * DataContext and fills the photo, formatted name, id number, keytab count, decoded PIN, dates,
 * language, contact details, address and comments. It hides each optional row whose value is null
 * and records whether the record is writable, which onPrepareOptionsMenu combines with the
 * edit-employee security option to offer Edit and Delete. Phone and email rows get action buttons
 * wired through JobsiteViewFragment.callOrEmail. The keytab button opens an assigned-device list.
 * Delete passes through a tagged confirmation dialog before the record is removed and the activity
 * finishes with RESULT_OK.
 */
package com.taldavel.mobile.manage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.Address;
import com.taldavel.mobile.datamodel.Contact;
import com.taldavel.mobile.datamodel.ContactInformation;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Base64;
import com.taldavel.mobilelib.R;

public class EmployeeViewFragment extends Fragment
	implements SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener
{
	/**
	 * Menu.FIRST is 1, so these ids are 6 (Edit) and 7 (Delete).
	 */
	private static final int EDIT_MENU_ID = Menu.FIRST + 5;
	private static final int DELETE_MENU_ID = Menu.FIRST + 6;

	/**
	 * Guid of the employee shown, taken from the activity intent in onCreate and passed on to the
	 * edit, delete and keytab screens.
	 */
	private String mEmployeeGuid;
	/**
	 * Refreshed from entity.isNotWritable() on every updateControls call and false before the
	 * first onStart; when true, it keeps Edit and Delete out of the menu.
	 */
	private boolean mIsReadOnly;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the guid and read-only flag across configuration changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		getActivity().setTitle("Employee");
		Intent intent = getActivity().getIntent();
		mEmployeeGuid = intent.getStringExtra("guid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.manage_employee_detail_view, container, false);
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
			return false;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Rebuilding from an empty menu on each call avoids duplicate items and drops both items
		// once the record becomes read-only.
		menu.clear();
		if (!mIsReadOnly && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionEditEmployee, getContext())) {
			menu.add(0, EDIT_MENU_ID, 0, "Edit").setIcon(android.R.drawable.ic_menu_edit);
			menu.add(0, DELETE_MENU_ID, 0, "Delete").setIcon(android.R.drawable.ic_menu_delete);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EMPLOYEE_DETAIL);

		// Reloading on each start picks up changes saved on the edit screen after the user
		// returns.
		updateControls();
	}

	private void updateControls()
	{
		DataContext context = new DataContext(getContext());
		context.open();
		// Precondition: the guid must resolve to a stored Employee, since entity is used directly
		// afterwards.
		Employee entity = (Employee)context.fetchEntityWithGuid("Employee", mEmployeeGuid);
		context.close();

		mIsReadOnly = entity.isNotWritable();

		ImageView imgPhoto = (ImageView)getView().findViewById(R.id.ImageViewPhoto);
		if ((entity.getPhoto() != null)) {
			byte[] photo = entity.getPhoto();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// decodeByteArray returns null for bytes it cannot decode; the view then stays visible
			// with no image rather than being hidden.
			Bitmap bmp = BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
			imgPhoto.setImageBitmap(bmp);
			imgPhoto.setVisibility(View.VISIBLE);
		} else {
			imgPhoto.setVisibility(View.GONE);
		}

		TextView txtFullNameValue = (TextView)getView().findViewById(R.id.TextViewFullNameValue);
		// The name layout comes from AppSettings.getEntityViewSettings, so the same four name
		// parts can be ordered differently depending on that setting.
		txtFullNameValue.setText(Employee.formatName(AppSettings.getEntityViewSettings(getContext(), 1), entity.getFirstName(), entity.getMiddleName(), entity.getLastName(), entity.getSuffix()));

		LinearLayout lytIdNumber = (LinearLayout)getView().findViewById(R.id.LinearLayoutIdNumber);
		if ((entity.getIdNumber() != null)){
			lytIdNumber.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewIdNumberValue);
			txt.setText(entity.getIdNumber());
		} else {
			lytIdNumber.setVisibility(View.GONE);
		}

		LinearLayout lytKeytab = (LinearLayout)getView().findViewById(R.id.LinearLayoutKeytab);
		// A non-null but empty list still shows the row, reading "0 assigned"; a list of 3 reads
		// "3 assigned".
		if ((entity.getKeytabAssignments() != null)){
			lytKeytab.setVisibility(View.VISIBLE);
			Button btnKeytab = (Button)getView().findViewById(R.id.ButtonKeytab);
			btnKeytab.setText(String.valueOf(entity.getKeytabAssignments().size()) + " assigned");
			btnKeytab.setOnClickListener(view -> { onButtonKeytabsClick(); });
		} else {
			lytKeytab.setVisibility(View.GONE);
		}

		LinearLayout lytPin = (LinearLayout)getView().findViewById(R.id.LinearLayoutPin);
		if ((entity.getPin() != null)){
			lytPin.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewPinValue);
			// Stored Base64-encoded, shown as the plain digits the edit screen shows.
			txt.setText(Base64.decodeToString(entity.getPin()));
		} else {
			lytPin.setVisibility(View.GONE);
		}

		// One locale-aware date format from the device settings is shared by the hire and birth
		// date rows.
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());

		LinearLayout lytHireDate = (LinearLayout)getView().findViewById(R.id.LinearLayoutHireDate);
		if ((entity.getHireDate() != null)){
			lytHireDate.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewHireDateValue);
			txt.setText(dateFormat.format(entity.getHireDate()));
		} else {
			lytHireDate.setVisibility(View.GONE);
		}

		LinearLayout lytBirthDate = (LinearLayout)getView().findViewById(R.id.LinearLayoutBirthDate);
		if ((entity.getBirthDate() != null)){
			lytBirthDate.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewBirthDateValue);
			txt.setText(dateFormat.format(entity.getBirthDate()));
		} else {
			lytBirthDate.setVisibility(View.GONE);
		}

		TextView txtLanguage = (TextView)getView().findViewById(R.id.TextViewLanguageValue);
		// Any language code other than 1 or 2 falls through to English, so an unknown value such
		// as 3 shows "English".
		switch (entity.getLanguage()) {
		case 1: // Spanish
			txtLanguage.setText("Spanish");
			break;
		case 2: // French
			txtLanguage.setText("French");
			break;
		case 0: // Default to English
		default:
			txtLanguage.setText("English");
		}

		String workPhone = null;
		String mobilePhone = null;
		String homePhone = null;
		String email = null;
		String im = null;
		String fax = null;

		// The six values stay null when there is no contact information, which hides every contact
		// row and button below.
		ContactInformation contactInformation = entity.getContactInformation();
		if (contactInformation != null) {
			workPhone = contactInformation.getContactInfo(Contact.TYPE_WORK);
			mobilePhone = contactInformation.getContactInfo(Contact.TYPE_MOBILE);
			homePhone = contactInformation.getContactInfo(Contact.TYPE_PHONE);
			email = contactInformation.getContactInfo(Contact.TYPE_EMAIL);
			im = contactInformation.getContactInfo(Contact.TYPE_IM);
			fax = contactInformation.getContactInfo(Contact.TYPE_FAX);
		}

		LinearLayout lytWorkPhone = (LinearLayout)getView().findViewById(R.id.LinearLayoutWorkPhone);
		if (workPhone != null) {
			lytWorkPhone.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewWorkPhoneValue);
			txt.setText(workPhone);
		} else {
			lytWorkPhone.setVisibility(View.GONE);
		}
		// Each phone and email value also drives a separate action button that has its own
		// visibility; IM and fax have no button.
		configureCallorEmail(workPhone, R.id.ButtonCallWork);

		LinearLayout lytMobilePhone = (LinearLayout)getView().findViewById(R.id.LinearLayoutMobilePhone);
		if (mobilePhone != null) {
			lytMobilePhone.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewMobilePhoneValue);
			txt.setText(mobilePhone);
		} else {
			lytMobilePhone.setVisibility(View.GONE);
		}
		configureCallorEmail(mobilePhone, R.id.ButtonCallMobile);

		LinearLayout lytHomePhone = (LinearLayout)getView().findViewById(R.id.LinearLayoutHomePhone);
		if (homePhone != null) {
			lytHomePhone.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewHomePhoneValue);
			txt.setText(homePhone);
		} else {
			lytHomePhone.setVisibility(View.GONE);
		}
		configureCallorEmail(homePhone, R.id.ButtonCallHome);

		LinearLayout lytEmail = (LinearLayout)getView().findViewById(R.id.LinearLayoutEmail);
		if (email != null) {
			lytEmail.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewEmailValue);
			txt.setText(email);
		} else {
			lytEmail.setVisibility(View.GONE);
		}
		configureCallorEmail(email, R.id.ButtonEmail);

		LinearLayout lytIm = (LinearLayout)getView().findViewById(R.id.LinearLayoutIm);
		if (im != null) {
			lytIm.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewImValue);
			txt.setText(im);
		} else {
			lytIm.setVisibility(View.GONE);
		}

		LinearLayout lytFax = (LinearLayout)getView().findViewById(R.id.LinearLayoutFax);
		if (fax != null) {
			lytFax.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewFaxValue);
			txt.setText(fax);
		} else {
			lytFax.setVisibility(View.GONE);
		}

		String address1 = null;
		String address2 = null;
		String city = null;
		String state = null;
		String zip = null;

		// Like the contact values, every address part stays null without an Address, so all five
		// address rows are hidden.
		Address address = entity.getAddress();
		if (address != null) {
			address1 = address.getAddress1();
			address2 = address.getAddress2();
			city = address.getCity();
			state = address.getState();
			zip = address.getZip();
		}

		LinearLayout lytAddress1 = (LinearLayout)getView().findViewById(R.id.LinearLayoutAddress1);
		if (address1 != null) {
			lytAddress1.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewAddress1Value);
			txt.setText(address1);
		} else {
			lytAddress1.setVisibility(View.GONE);
		}

		LinearLayout lytAddress2 = (LinearLayout)getView().findViewById(R.id.LinearLayoutAddress2);
		if (address2 != null) {
			lytAddress2.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewAddress2Value);
			txt.setText(address2);
		} else {
			lytAddress2.setVisibility(View.GONE);
		}

		LinearLayout lytCity = (LinearLayout)getView().findViewById(R.id.LinearLayoutCity);
		if (city != null) {
			lytCity.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewCityValue);
			txt.setText(city);
		} else {
			lytCity.setVisibility(View.GONE);
		}

		LinearLayout lytState = (LinearLayout)getView().findViewById(R.id.LinearLayoutState);
		if (state != null) {
			lytState.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewStateValue);
			txt.setText(state);
		} else {
			lytState.setVisibility(View.GONE);
		}

		LinearLayout lytZip = (LinearLayout)getView().findViewById(R.id.LinearLayoutZip);
		if (zip != null) {
			lytZip.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewZipValue);
			txt.setText(zip);
		} else {
			lytZip.setVisibility(View.GONE);
		}

		LinearLayout lytCountry = (LinearLayout)getView().findViewById(R.id.LinearLayoutCountry);
		// The country row is hidden unconditionally because no country value is read from the
		// address.
		lytCountry.setVisibility(View.GONE);

		LinearLayout lytComments = (LinearLayout)getView().findViewById(R.id.LinearLayoutComments);
		if ((entity.getComments() != null)){
			lytComments.setVisibility(View.VISIBLE);
			TextView txt = (TextView)getView().findViewById(R.id.TextViewCommentsValue);
			txt.setText(entity.getComments());
		} else {
			lytComments.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows or hides the ImageButton with the given id depending on whether info is null; when
	 * shown, a tap hands the captured info string to JobsiteViewFragment.callOrEmail with this
	 * fragment. Because updateControls runs on every start, the listener is replaced each time
	 * with the current value.
	 */
	private void configureCallorEmail(String info, int button)
	{
		if (info != null) {
			ImageButton btn = (ImageButton)getView().findViewById(button);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(view -> { JobsiteViewFragment.callOrEmail(this, info); });
		} else {
			ImageButton btn = (ImageButton)getView().findViewById(button);
			btn.setVisibility(View.GONE);
		}
	}

	private void onButtonEditClick()
	{
		Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.EmployeeEditFragment");
		intent.putExtra("guid", mEmployeeGuid);
		startActivityForResult(intent, DELETE_MENU_ID);
	}

	private void onButtonDeleteClick()
	{
		// The tag "confirmDelete" routes the dialog's positive tap to performDelete.
		SimpleDialogFragment.newInstance(this, "Are you sure you want to delete this employee?", "Delete", "Cancel").show(getFragmentManager(), "confirmDelete");
	}

	@Override
	public void onSimpleDialogPositiveButtonTap(String tag)
	{
		if (tag.equals("confirmDelete")) {
			performDelete();
		}
	}

	/**
	 * Cancel takes no action, so the employee is kept.
	 */
	@Override
	public void onSimpleDialogNegativeButtonTap(String tag)
	{
	}

	/**
	 * Removes the employee through a DataContext opened only for this call, then reports RESULT_OK
	 * to the opening activity and finishes, so the caller can see that the record is gone.
	 */
	private void performDelete()
	{
		DataContext context = new DataContext(getContext());
		context.open();
		Employee.remove(context, mEmployeeGuid);
		context.close();

		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();

		AnalyticsHelper.delete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EMPLOYEE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
	}

	/**
	 * Opens the assigned-device list for this employee, passing the guid as "entityGuid" along
	 * with the type extra, and then logs the tap. startActivity is used here because this screen
	 * handles no result from the list.
	 */
	private void onButtonKeytabsClick()
	{
		Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.AssignedDeviceListFragment");
		intent.putExtra("type", 2);
		intent.putExtra("entityGuid", mEmployeeGuid);
		startActivity(intent);

		AnalyticsHelper.tap(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EMPLOYEE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_KEYTAB_BUTTON);
	}

}
