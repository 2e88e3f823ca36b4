/*
 * Shows one jobsite record, loaded by the GUID in the host activity's intent, and offers edit,
 * delete, set-position, map and navigation actions from the options menu. Each lookup opens its
 * own DataContext, fetches the Jobsite by GUID and closes it again. Between calls the fragment
 * keeps only the GUID, a read-only flag and the last coordinates. onStart fills the views through
 * updateControls, which also sets the flag and coordinates that the menu and map actions read
 * later. Delete and set-position go through a confirmation dialog, and its tag is routed back into
 * onSimpleDialogPositiveButtonTap.
 */
package com.taldavel.mobile.manage;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.Address;
import com.taldavel.mobile.datamodel.Contact;
import com.taldavel.mobile.datamodel.ContactInformation;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.Calendar;

public class JobsiteViewFragment extends Fragment implements SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener {
	/**
	 * Set from the jobsite's writability on every updateControls call. Until onStart has run it
	 * stays false, so the Edit and Delete items depend on the views having been filled first.
	 */
	private boolean _isReadOnly;
	/**
	 * Filled either from the stored address location or from a fresh position fix. It stays 0 when
	 * neither has supplied a value, and onButtonShowMapClick treats that as no GPS information.
	 */
	private double _latitude;
	private double _longitude;
	/**
	 * Key for every fetch, delete and save in this fragment, and handed on to the edit and job
	 * clock screens.
	 */
	private String _jobsiteGuid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The retained instance keeps these fields across configuration changes, so the GUID and
		// coordinates survive a rotation.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		getActivity().setTitle("Location");

		Intent intent = getActivity().getIntent();
		// Read only here, from the host activity's intent rather than fragment arguments. The same
		// "guid" extra name is used when launching the edit screen.
		_jobsiteGuid = intent.getStringExtra("guid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.manage_jobsite_detail_view, container, false);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first rebuilds the menu from scratch on each prepare, so items are never added
		// twice.
		menu.clear();

		// Edit and Delete need both a writable record and the edit permission. Ids 6 and 7 match
		// the cases in onOptionsItemSelected.
		if (!_isReadOnly && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionEditJobsite, getContext())) {
			menu.add(0, 6, 0, "Edit").setIcon(android.R.drawable.ic_menu_edit);
			menu.add(0, 7, 0, "Delete").setIcon(android.R.drawable.ic_menu_delete);
		}

		// Fetches the record again rather than caching it, so the address check below reflects the
		// stored state.
		DataContext dataContext = new DataContext(getContext());
		dataContext.open();
		Jobsite jobsite = (Jobsite) dataContext.fetchEntityWithGuid("Jobsite", _jobsiteGuid);
		dataContext.close();

		// Set Position shows when the jobsite has no address or no stored location, and always for
		// users with the manage option. For example, a record whose address already has a location
		// offers the item only to managers.
		if (jobsite.getAddress() == null || jobsite.getAddress().getLocation() == null || SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionManage, getContext())) {
			menu.add(0, 12, 0, "Set Position").setIcon(android.R.drawable.ic_menu_compass);
		}

		// Both map items appear together or not at all, depending only on whether maps are
		// available on the device.
		if (Misc.isMapsAvailable(getContext())) {
			menu.add(0, 13, 0, "Show Map").setIcon(android.R.drawable.ic_menu_mapmode);
			menu.add(0, 14, 0, "Navigate To").setIcon(android.R.drawable.ic_menu_directions);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for unknown ids leaves the item to other handlers.
		switch (item.getItemId()) {
		case 6:
			onButtonEditClick();
			return true;
		case 7:
			onButtonDeleteClick();
			return true;
		case 13:
			onButtonShowMapClick();
			return true;
		case 12:
			onButtonSetLocationClick();
			return true;
		case 14:
			onButtonGetDirections();
			return true;
		}
		return false;
	}

	/**
	 * Static so other fragments can reuse it. The choice rests only on an "@" anywhere in the
	 * text: "ops@site" opens email and "555 0100" opens the dialer. contactInfo must be non-null,
	 * since contains is called on it.
	 */
	public static void callOrEmail(Fragment callingFragment, String contactInfo) {
		// If the contact info contains the @ character then we 
		// will send to an email intent, otherwise we will send
		// to a dialer intent.
		
		if (contactInfo.contains("@")) {
			
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_EMAIL , new String[]{contactInfo});
			// resolveActivity gives null when no installed app handles the intent. Starting it
			// anyway would throw ActivityNotFoundException, so a message dialog is shown instead.
			if (emailIntent.resolveActivity(callingFragment.getActivity().getPackageManager()) != null) {
				callingFragment.startActivity(emailIntent);
			} else {
				SimpleDialogFragment.newInstance("No email app was found").show(callingFragment.getFragmentManager(), null);
			}
		} else {
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactInfo));
			if (phoneIntent.resolveActivity(callingFragment.getActivity().getPackageManager()) != null) {
				callingFragment.startActivity(phoneIntent);
			} else {
				SimpleDialogFragment.newInstance("No phone app was found").show(callingFragment.getFragmentManager(), null);
			}
		}
	}

	/**
	 * Button visibility follows the value: a null value hides the button, so no empty call or
	 * email can be started.
	 */
	private void configureCallorEmail(String contactInfo, int viewId) {
		if (contactInfo != null) {
			ImageButton callButton = (ImageButton) getView().findViewById(viewId);
			callButton.setVisibility(View.VISIBLE);
			// The lambda captures this call's contactInfo, so each button acts on the value it was
			// configured with.
			callButton.setOnClickListener(v -> {
				callOrEmail(JobsiteViewFragment.this, contactInfo);
			});
		} else {
			ImageButton callButton = (ImageButton) getView().findViewById(viewId);
			callButton.setVisibility(View.GONE);
		}
	}

	/**
	 * For a non-null value it shows the row and sets the text. For null it hides the whole row and
	 * clears the text, so stale values from an earlier fill do not remain. An empty string still
	 * shows the row.
	 */
	private void setOrHideField(int layoutViewId, int textViewId, String value) {
		View layout = getView().findViewById(layoutViewId);
		TextView textView = (TextView) getView().findViewById(textViewId);
		if (value != null) {
			layout.setVisibility(View.VISIBLE);
			textView.setText(value);
		} else {
			layout.setVisibility(View.GONE);
			textView.setText(null);
		}
	}

	/**
	 * Runs on every onStart, so changes saved in the edit screen appear on return. It reads the
	 * record in a short-lived DataContext and then writes only to views and fields.
	 */
	private void updateControls() {
		DataContext dataContext = new DataContext(getContext());
		dataContext.open();
		Jobsite jobsite = (Jobsite) dataContext.fetchEntityWithGuid("Jobsite", _jobsiteGuid);
		dataContext.close();

		// Must be set before the menu is prepared for the Edit and Delete items to match the
		// record.
		_isReadOnly = jobsite.isNotWritable();

		((TextView) getView().findViewById(R.id.TextViewNameValue)).setText(jobsite.getName());
		
		setOrHideField(R.id.LinearLayoutIdNumber, R.id.TextViewIdNumberValue, jobsite.getIdNumber());
		setOrHideField(R.id.LinearLayoutContactName, R.id.TextViewContactNameValue, jobsite.getContactName());

		LinearLayout linearLayoutJobClock = (LinearLayout) getView().findViewById(R.id.LinearLayoutJobClock);
		// A null assignment list hides the job clock row. An empty list still shows it, as "0
		// assigned".
		if (jobsite.getJobClockAssignments() != null) {
			linearLayoutJobClock.setVisibility(View.VISIBLE);

			Button button = (Button) getView().findViewById(R.id.ButtonJobClock);
			button.setText(String.valueOf(jobsite.getJobClockAssignments().size()) + " assigned");
			button.setOnClickListener(v -> {
				onButtonJobClocksClick();
			});
		} else {
			linearLayoutJobClock.setVisibility(View.GONE);
		}

		String workContact = null;
		String mobileContact = null;
		String homeContact = null;
		String emailContact = null;
		String imContact = null;
		String faxContact = null;

		// All six values stay null when the jobsite has no contact information, which hides every
		// contact row below.
		ContactInformation contactInfo = jobsite.getContactInformation();
		if (contactInfo != null) {
			workContact = contactInfo.getContactInfo(Contact.TYPE_WORK);
			mobileContact = contactInfo.getContactInfo(Contact.TYPE_MOBILE);
			homeContact = contactInfo.getContactInfo(Contact.TYPE_PHONE);
			emailContact = contactInfo.getContactInfo(Contact.TYPE_EMAIL);
			imContact = contactInfo.getContactInfo(Contact.TYPE_IM);
			faxContact = contactInfo.getContactInfo(Contact.TYPE_FAX);
		}
		
		// Only work, mobile, home and email get a call or email button. IM and fax are display
		// rows only.
		setOrHideField(R.id.LinearLayoutWorkPhone, R.id.TextViewWorkPhoneValue, workContact);
		configureCallorEmail(workContact, R.id.ButtonCallWork);
		setOrHideField(R.id.LinearLayoutMobilePhone, R.id.TextViewMobilePhoneValue, mobileContact);
		configureCallorEmail(mobileContact, R.id.ButtonCallMobile);
		setOrHideField(R.id.LinearLayoutHomePhone, R.id.TextViewHomePhoneValue, homeContact);
		configureCallorEmail(homeContact, R.id.ButtonCallHome);
		setOrHideField(R.id.LinearLayoutEmail, R.id.TextViewEmailValue, emailContact);
		configureCallorEmail(emailContact, R.id.ButtonEmail);
		setOrHideField(R.id.LinearLayoutIm, R.id.TextViewImValue, imContact);
		setOrHideField(R.id.LinearLayoutFax, R.id.TextViewFaxValue, faxContact);

		String address1 = null;
		String address2 = null;
		String city = null;
		String state = null;
		String zip = null;

		Address address = jobsite.getAddress();
		if (address != null) {
			address1 = address.getAddress1();
			address2 = address.getAddress2();
			city = address.getCity();
			state = address.getState();
			zip = address.getZip();
			// The coordinate fields are overwritten only when a location exists. Otherwise they
			// keep whatever they held before.
			if (address.getLocation() != null) {
				_latitude = address.getLocation().getLatitude();
				_longitude = address.getLocation().getLongitude();
			}
		}

		setOrHideField(R.id.LinearLayoutAddress1, R.id.TextViewAddress1Value, address1);
		setOrHideField(R.id.LinearLayoutAddress2, R.id.TextViewAddress2Value, address2);
		setOrHideField(R.id.LinearLayoutCity, R.id.TextViewCityValue, city);
		setOrHideField(R.id.LinearLayoutState, R.id.TextViewStateValue, state);
		setOrHideField(R.id.LinearLayoutZip, R.id.TextViewZipValue, zip);

		((LinearLayout) getView().findViewById(R.id.LinearLayoutCountry)).setVisibility(View.GONE);

		((TextView) getView().findViewById(R.id.TextViewDstValue)).setText((AppSettings.getDaylightSavingsFollowSettingValue(getContext()) == 1) ? "Yes (global)" : "No (global)");

		setOrHideField(R.id.LinearLayoutComments, R.id.TextViewCommentsValue, jobsite.getComments());
	}

	@Override
	public void onSimpleDialogPositiveButtonTap(String tag) {
		// The tags are the ones passed to show() in onButtonDeleteClick and
		// onButtonSetLocationClick. The two checks are independent, and any other tag does
		// nothing.
		if (tag.equals("confirmDelete")) {
			performDelete();
		}
		if (tag.equals("confirmUsePosition")) {
			updateWithCurrentLocation();
		}
	}

	@Override
	public void onSimpleDialogNegativeButtonTap(String tag) {
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_LOCATION_DETAIL);
		updateControls();
	}

	private void onButtonEditClick() {
		Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.JobsiteEditFragment");
		intent.putExtra("guid", _jobsiteGuid);

		// When the editor returns, onStart runs again and refreshes the views.
		startActivityForResult(intent, 7);
	}

	private void onButtonDeleteClick() {
		// The "confirmDelete" tag is what routes the positive tap to performDelete.
		SimpleDialogFragment.newInstance(this, "Are you sure you want to delete this location?", "Delete", "Cancel").show(getFragmentManager(), "confirmDelete");
	}

	/**
	 * Removes the record by GUID, reports RESULT_OK to whoever started the host activity, then
	 * asks that activity to finish.
	 */
	private void performDelete() {
		DataContext dataContext = new DataContext(getContext());
		dataContext.open();
		Jobsite.remove(dataContext, _jobsiteGuid);
		dataContext.close();

		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
		AnalyticsHelper.delete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_LOCATION_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
	}

	/**
	 * The fix is checked here only to pick which dialog to show. It is looked up again on
	 * confirmation, because time passes while the dialog is open.
	 */
	private void onButtonSetLocationClick() {
		Location currentPosition = LocationHelper.getLastKnownAccurateLocation(getContext());

		if (currentPosition == null) {
			SimpleDialogFragment.newInstance("Unable to determine current position, the location's position has not been changed").show(getFragmentManager(), null);
		} else {
			SimpleDialogFragment.newInstance(this, "Do you want to set this location's position with your current GPS position?", "Set", "Cancel").show(getFragmentManager(), "confirmUsePosition");
		}
	}

	private void updateWithCurrentLocation() {
		// Queried again rather than reused, since the fix may have been lost while the
		// confirmation was showing.
		Location currentPosition = LocationHelper.getLastKnownAccurateLocation(getContext());

		if (currentPosition == null) {
			SimpleDialogFragment.newInstance("Position fix has been lost, the location's position has not been changed").show(getFragmentManager(), null);
		} else {

			// The fields are updated before saving, so Show Map uses the new position without
			// waiting for a refresh.
			_latitude = currentPosition.getLatitude();
			_longitude = currentPosition.getLongitude();

			DataContext dataContext = new DataContext(getContext());
			dataContext.open();
			Jobsite jobsite = (Jobsite) dataContext.fetchEntityWithGuid("Jobsite", _jobsiteGuid);
			
			Address address = jobsite.getAddress();
			// A missing address is created, and an existing address without a GUID gets one, so
			// the address saved below always carries a GUID.
			if (address == null) {
				address = new Address();
				address.setGuid(Guid.newGuid());
			}
			
			if (address.getGuid() == null) {
				address.setGuid(Guid.newGuid());
			}
			
			address.setLocation(currentPosition);
			jobsite.setAddress(address);
			// The new modified date and the not-synced status mark the record as changed locally.
			jobsite.setModifiedDate(Calendar.getInstance().getTime());
			jobsite.updateStatusNotSynced();
			jobsite.save(dataContext);
			dataContext.close();

			SimpleDialogFragment.newInstance("The location's position has been updated").show(getFragmentManager(), null);
		}
	}

	private void onButtonShowMapClick() {
		double latitude = _latitude;
		double longitude = _longitude;

		// A value of exactly 0 on either axis counts as missing. For example, latitude 0 with
		// longitude 0 from a jobsite that never had a location shows the message.
		if (latitude == 0 || longitude == 0) {
			SimpleDialogFragment.newInstance("There is no GPS information for this location").show(getFragmentManager(), null);
		} else {
			// The map title is the displayed name, not a fresh fetch.
			String description = ((TextView) getView().findViewById(R.id.TextViewNameValue)).getText().toString();

			Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
			intent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.JobsiteMapFragment");
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			intent.putExtra("description", description);
			startActivity(intent);
		}
	}

	private void onButtonGetDirections() {
		// Reads back the text views filled by updateControls. Hidden rows had their text set to
		// null, so getText yields empty strings for them.
		String address1 = ((TextView) getView().findViewById(R.id.TextViewAddress1Value)).getText().toString();
		String address2 = ((TextView) getView().findViewById(R.id.TextViewAddress2Value)).getText().toString();
		String city = ((TextView) getView().findViewById(R.id.TextViewCityValue)).getText().toString();
		String state = ((TextView) getView().findViewById(R.id.TextViewStateValue)).getText().toString();
		String zip = ((TextView) getView().findViewById(R.id.TextViewZipValue)).getText().toString();

		// City, state and zip are all required, while both street lines are optional. nullIfEmpty
		// makes empty text count as absent.
		if (Misc.nullIfEmpty(city) == null || Misc.nullIfEmpty(state) == null || Misc.nullIfEmpty(zip) == null) {
			SimpleDialogFragment.newInstance("Navigation is not available because the address is incomplete").show(getFragmentManager(), null);
			return;
		}

		// Each non-empty part is followed by a space and the trailing space is trimmed. For
		// example, "12 Main St", city "Springfield", "IL" and "62701" become "12 Main St
		// Springfield IL 62701".
		StringBuffer sb = new StringBuffer();

		if (Misc.nullIfEmpty(address1) != null) {
			sb.append(address1).append(" ");
		}

		if (Misc.nullIfEmpty(address2) != null) {
			sb.append(address2).append(" ");
		}

		if (Misc.nullIfEmpty(city) != null) {
			sb.append(city).append(" ");
		}

		if (Misc.nullIfEmpty(state) != null) {
			sb.append(state).append(" ");
		}

		if (Misc.nullIfEmpty(zip) != null) {
			sb.append(zip).append(" ");
		}

		String address = sb.toString().trim();

		// The address text is encoded before it goes into the query.
		String uri = "google.navigation:q=" + Uri.encode(address);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/**
	 * Opens the assigned-device list for this jobsite, passing its GUID, and records the tap for
	 * analytics.
	 */
	private void onButtonJobClocksClick() {
		Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.manage.AssignedDeviceListFragment");
		intent.putExtra("type", 1);
		intent.putExtra("entityGuid", _jobsiteGuid);

		startActivity(intent);
		AnalyticsHelper.tap(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_LOCATION_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_JOBCLOCK_BUTTON);
	}

}
