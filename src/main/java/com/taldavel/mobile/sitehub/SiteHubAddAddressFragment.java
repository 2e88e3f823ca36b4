/*
 * Edits and saves a jobsite's address inside a hosted activity. onCreate loads the jobsite named
 * by the intent's guid extra and copies its fields and contacts into members. It fills the address
 * by reverse-geocoding the last known location when toHere is true, or from the stored address
 * otherwise. Text watchers keep the address members current and clear toHere on any edit. Both
 * Save and the host's back button validate first; save() then geocodes typed text, attaches a new
 * Address, sets the activity result and broadcasts the address-added action.
 */
package com.taldavel.mobile.sitehub;

import android.app.Activity;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.Address;
import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.Contact;
import com.taldavel.mobile.datamodel.ContactInformation;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SiteHubAddAddressFragment extends Fragment implements HostedActivityHooks {
	private String _address1;
	private String _address2;
	private String _city;
	private String _comments;
	private String _contactName;
	private String _email;
	/**
	 * Starts as the last known accurate location from onCreate; save() may overwrite its
	 * coordinates from forward geocoding or set it to null.
	 */
	private Location _here;
	private String _homePhone;
	private String _idNumber;
	private String _jobsiteGuid;
	private String _mobilePhone;
	private String _name;
	private String _state;
	/**
	 * Stays true while the address fields still hold the reverse-geocoded values; any edit sets it
	 * false, so save() geocodes the typed text.
	 */
	private boolean _toHere;
	private String _zip;
	
	/**
	 * Save goes through the back-button path, so both run validation before saving and finishing.
	 */
	private void onSaveButtonClick(View view) {
		onBackButton();
	}
	
	private void onCancelButtonClick(View view) {
		getActivity().finish();
	}
	
	/**
	 * Neither parameter is stored and the bundle is empty; onCreate reads guid and toHere from the
	 * activity intent.
	 */
	public static SiteHubAddAddressFragment newInstance(String jobsiteGuid, String jobsiteName) {
		SiteHubAddAddressFragment f = new SiteHubAddAddressFragment();
		
		Bundle args = new Bundle();
		f.setArguments(args);
            
		return f;
	}
	
	/**
	 * _name comes from the stored jobsite and is not edited here. Validation fails when it is
	 * null, or when a jobsite with that name and ID number has a different GUID (compared ignoring
	 * case). A match on the jobsite being edited is allowed.
	 */
	public boolean isDataValid() {
		if (_name == null) {
			SimpleDialogFragment.newInstance("Enter a name").show(getFragmentManager(), null);
			return false;
		} else {
			DataContext dataContext = new DataContext(getContext());
			dataContext.open();
			BasicEntity jobsite = Jobsite.fetchWithName(dataContext, _name, _idNumber);
			dataContext.close();
			
			if (jobsite != null && !jobsite.getGuid().equalsIgnoreCase(_jobsiteGuid)) {
				SimpleDialogFragment.newInstance("A location with this information already exists").show(getFragmentManager(), null);
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onBackButton() {
		if (isDataValid()) {
			save();
			getActivity().finish();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getActivity().getIntent();
		_jobsiteGuid = intent.getStringExtra("guid");
		_toHere = intent.getBooleanExtra("toHere", false);
		_here = LocationHelper.getLastKnownAccurateLocation(getContext());
		
		DataContext dataContext = new DataContext(getContext());
		dataContext.open();
		// The cast and the calls that follow assume the guid names an existing Jobsite.
		Jobsite jobsite = (Jobsite) dataContext.fetchEntityWithGuid("Jobsite", _jobsiteGuid);
		ContactInformation contactInformation = jobsite.getContactInformation();
		Address address = jobsite.getAddress();
		dataContext.close();
		
		_name = jobsite.getName();
		getActivity().setTitle(_name);
		_idNumber = jobsite.getIdNumber();
		_contactName = jobsite.getContactName();
		_comments = jobsite.getComments();
		
		if (contactInformation != null) {
			_mobilePhone = contactInformation.getContactInfo(Contact.TYPE_MOBILE);
			_homePhone = contactInformation.getContactInfo(Contact.TYPE_PHONE);
			_email = contactInformation.getContactInfo(Contact.TYPE_EMAIL);
		}
		
		if (_toHere) {
			Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
			try {
				List<android.location.Address> addresses = geocoder.getFromLocation(_here.getLatitude(), _here.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					_address1 = addresses.get(0).getAddressLine(0);
					_city = addresses.get(0).getLocality();
					_state = addresses.get(0).getAdminArea();
					_zip = addresses.get(0).getPostalCode();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// With toHere false the stored address is copied; a missing address leaves all fields
			// null.
			if (_jobsiteGuid != null && address != null) {
				_address1 = address.getAddress1();
				_address2 = address.getAddress2();
				_city = address.getCity();
				_state = address.getState();
				_zip = address.getZip();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState)
	{
		getActivity().setTitle(_name);
		
		View v = inflater.inflate(R.layout.fragment_site_hub_add_address, container, false);
		
		EditText edittext = (EditText) v.findViewById(R.id.EditTextAddress1Value);
		// setText runs before the watcher is attached, so loading the initial text does not clear
		// _toHere.
		edittext.setText(_address1);
		edittext.addTextChangedListener(new DefaultTextWatcher() {
			public void afterTextChanged(Editable s) {
				_toHere = false;
				// Empty text is stored as null, so save() and the new Address see null rather than
				// an empty string.
				_address1 = Misc.nullIfEmpty(s.toString());
			}
		});
		edittext = (EditText) v.findViewById(R.id.EditTextAddress2Value);
		edittext.setText(_address2);
		edittext.addTextChangedListener(new DefaultTextWatcher() {
			public void afterTextChanged(Editable s) {
				_toHere = false;
				_address2 = Misc.nullIfEmpty(s.toString());
			}
		});
		edittext = (EditText) v.findViewById(R.id.EditTextCityValue);
		edittext.setText(_city);
		edittext.addTextChangedListener(new DefaultTextWatcher() {
			public void afterTextChanged(Editable s) {
				_toHere = false;
				_city = Misc.nullIfEmpty(s.toString());
			}
		});
		edittext = (EditText) v.findViewById(R.id.EditTextStateValue);
		edittext.setText(_state);
		edittext.addTextChangedListener(new DefaultTextWatcher() {
			public void afterTextChanged(Editable s) {
				_toHere = false;
				_state = Misc.nullIfEmpty(s.toString());
			}
		});
		edittext = (EditText) v.findViewById(R.id.EditTextZipValue);
		edittext.setText(_zip);
		edittext.addTextChangedListener(new DefaultTextWatcher() {
			public void afterTextChanged(Editable s) {
				_toHere = false;
				_zip = Misc.nullIfEmpty(s.toString());
			}
		});

		Button button = (Button) v.findViewById(R.id.ButtonSave);
		button.setOnClickListener(viewClicked -> onSaveButtonClick(viewClicked));
		button = (Button) v.findViewById(R.id.ButtonCancel);
		button.setOnClickListener(viewClicked -> onCancelButtonClick(viewClicked));
		
		return v;
	}
	
	/**
	 * Builds a new ContactInformation that holds only the contacts that are not null; phone
	 * numbers are reformatted on every save.
	 */
	public void save() {
		ContactInformation contactInformation = new ContactInformation();
		
		if (_homePhone != null) {
			Contact contact = new Contact();
			contact.setInfo(Misc.FormatPhoneNumber(_homePhone));
			contactInformation.setContact(Contact.TYPE_PHONE, contact);
		}
		if (_mobilePhone != null) {
			Contact contact = new Contact();
			contact.setInfo(Misc.FormatPhoneNumber(_mobilePhone));
			contactInformation.setContact(Contact.TYPE_MOBILE, contact);
		}
		if (_email != null) {
			Contact contact = new Contact();
			contact.setInfo(_email);
			contactInformation.setContact(Contact.TYPE_EMAIL, contact);
		}
		
		// Typed or edited text is geocoded from address1, city, state and zip joined by commas,
		// with address2 left out. Fields that are absent are skipped, so street "1 A St" with only
		// zip "123" gives "1 A St, 123".
		if (!_toHere) {
			StringBuffer addressStringBuffer = new StringBuffer();
			if (_address1 != null && _address1.length() > 0) {
				if (addressStringBuffer.length() > 0) {
					addressStringBuffer.append(", ");
				}
				addressStringBuffer.append(_address1);
			}
			if (_city != null && _city.length() > 0) {
				if (addressStringBuffer.length() > 0) {
					addressStringBuffer.append(", ");
				}
				addressStringBuffer.append(_city);
			}
			if (_state != null && _state.length() > 0) {
				if (addressStringBuffer.length() > 0) {
					addressStringBuffer.append(", ");
				}
				addressStringBuffer.append(_state);
			}
			if (_zip != null && _zip.length() > 0) {
				if (addressStringBuffer.length() > 0) {
					addressStringBuffer.append(", ");
				}
				addressStringBuffer.append(_zip);
			}
			
			String addressString = addressStringBuffer.toString();
			try {
				List<android.location.Address> addresses = new Geocoder(getContext()).getFromLocationName(addressString, 1);
				// Coordinates change only when a result exists. With no known location a new one
				// holds the result. A lookup failure saves the address without a location.
				if (addresses != null && addresses.size() > 0) {
					android.location.Address firstAddress = addresses.get(0);
					if (_here == null) {
						_here = new Location("");
					}
					_here.setLatitude(firstAddress.getLatitude());
					_here.setLongitude(firstAddress.getLongitude());
				}
			} catch (IOException e) {
				e.printStackTrace();
				_here = null;
			}
		}
		
		Address address = new Address();
		// Each save creates a new Address with a fresh GUID instead of updating the existing one.
		address.setGuid(Guid.newGuid());
		address.setAddress1(_address1);
		address.setAddress2(_address2);
		address.setCity(_city);
		address.setState(_state);
		address.setZip(_zip);
		address.setLocation(_here);
		
		DataContext dataContext = new DataContext(getContext());
		dataContext.open();
		
		// The jobsite is fetched again in a new context, every edited field and the modified time
		// are overwritten, and then it is saved.
		Jobsite jobsite = (Jobsite) dataContext.fetchEntityWithGuid("Jobsite", _jobsiteGuid);
		jobsite.setName(_name);
		jobsite.setIdNumber(_idNumber);
		jobsite.setContactName(_contactName);
		jobsite.setContactInformation(contactInformation);
		jobsite.setAddress(address);
		jobsite.setComments(_comments);
		jobsite.setModifiedDate(Calendar.getInstance().getTime());
		
		jobsite.save(dataContext);
		
		AnalyticsHelper.update(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_SITEHUB, AnalyticsHelper.ANALYTICS_PROPERTY_ADDRESS);
		
		dataContext.close();
		
		// The result carries the jobsite GUID for whoever started this activity; the broadcast
		// lets SiteHubAddAddressChooseFragment finish its own activity as well.
		Intent intent = new Intent();
		intent.putExtra("entityGuid", jobsite.getGuid());
		getActivity().setResult(Activity.RESULT_OK, intent);
		
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.taldavel.mobile.net.SiteHub.AddressAdded");
		getContext().sendBroadcast(resultIntent);
	}
}
