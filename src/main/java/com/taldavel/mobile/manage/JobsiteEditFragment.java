/*
 * Creates a new jobsite or edits an existing one. onCreate fills the string fields from the stored
 * record when the intent carries a guid. onCreateView binds each field to an EditText whose
 * watcher keeps the field in step with the text. Save runs onBackButton, which validates, calls
 * save() and finishes the activity. For a newly inserted record, onBackButton also pushes it to
 * the bridge when the device is connected. onStart offers, only for new records, to use the device
 * position, and a positive tap sets the flag that save() reads.
 */
package com.taldavel.mobile.manage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.Address;
import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.Contact;
import com.taldavel.mobile.datamodel.ContactInformation;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.dotnet.LocationDetailsInfo;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobile.util.Reachability;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class JobsiteEditFragment extends Fragment implements HostedActivityHooks,
        SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener {
    /**
     * Null means the screen creates a new jobsite; non-null means it edits the jobsite with this
     * guid.
     */
    private String _jobsiteGuid;
    /**
     * Each form field holds null when its text box is empty, because every watcher stores
     * Misc.nullIfEmpty of the text.
     */
    private String _name;
    private String _idNumber;
    private String _contactName;
    private String _mobilePhone;
    private String _homePhone;
    private String _email;
    private String _address1;
    private String _address2;
    private String _city;
    private String _state;
    private String _zip;
    private String _comments;
    /**
     * Set by save() to the inserted or updated jobsite and read afterwards by onBackButton for the
     * push.
     */
    private Jobsite mJobsite;
    /**
     * Stays null until save() inserts a new record and sets it true; onBackButton resets it to
     * false before pushing, so one save pushes at most once.
     */
    private Boolean mPushToApi;
    /**
     * Becomes true only through the positive tap on the "confirmUsePosition" dialog.
     */
    private boolean _useCurrentPosition;
    /**
     * Keeps the position prompt to once per fragment instance, since onStart runs every time the
     * fragment becomes visible.
     */
    private boolean _didAskToSetPosition;

    @Override
    public void onSimpleDialogNegativeButtonTap(String tag) {
    }

    @Override
    public void onSimpleDialogPositiveButtonTap(String tag) {
        // This tag matches the one passed to show() in onStart.
        if (tag.equals("confirmUsePosition")) {
            _useCurrentPosition = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _jobsiteGuid = getActivity().getIntent().getStringExtra("guid");

        if (_jobsiteGuid != null) {

            DataContext dataContext = new DataContext(getContext());
            dataContext.open();
            // The contact information and address are read before the context is closed; the field
            // values are copied out afterwards.
            Jobsite jobsite = (Jobsite) dataContext.fetchEntityWithGuid("Jobsite", _jobsiteGuid);
            ContactInformation contactInformation = jobsite.getContactInformation();
            Address address = jobsite.getAddress();
            dataContext.close();

            _name = jobsite.getName();
            _idNumber = jobsite.getIdNumber();
            _contactName = jobsite.getContactName();
            _comments = jobsite.getComments();

            // When the jobsite has no contact information or address, those fields stay null and
            // the form shows them empty.
            if (contactInformation != null) {
                _mobilePhone = contactInformation.getContactInfo(Contact.TYPE_MOBILE);
                _homePhone = contactInformation.getContactInfo(Contact.TYPE_PHONE);
                _email = contactInformation.getContactInfo(Contact.TYPE_EMAIL);
            }

            if (address != null) {
                _address1 = address.getAddress1();
                _address2 = address.getAddress2();
                _city = address.getCity();
                _state = address.getState();
                _zip = address.getZip();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = null;

        getActivity().setTitle("Location");

        view = inflater.inflate(R.layout.manage_jobsite_detail_edit,
                container, false);

        // Each box is filled before its watcher is attached, so the prefill does not pass through
        // the watcher.
        EditText editText = view.findViewById(R.id.EditTextNameValue);
        editText.setText(_name);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged(Editable editable) {
                _name = Misc.nullIfEmpty(editable.toString());
            }
        });

        editText = view.findViewById(R.id.EditTextIdNumberValue);
        editText.setText(_idNumber);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged(Editable editable) {
                _idNumber = Misc.nullIfEmpty(editable.toString());
            }
        });

        editText = view.findViewById(R.id.EditTextContactNameValue);
        editText.setText(_contactName);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged(Editable editable) {
                _contactName = Misc.nullIfEmpty(editable.toString());
            }
        });

        editText = view.findViewById(R.id.EditTextMobilePhoneValue);
        editText.setText(_mobilePhone);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged(Editable editable) {
                _mobilePhone = Misc.nullIfEmpty(editable.toString());
            }
        });

        editText = view.findViewById(R.id.EditTextHomePhoneValue);
        editText.setText(_homePhone);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged(Editable editable) {
                _homePhone = Misc.nullIfEmpty(editable.toString());
            }
        });

        editText = view.findViewById(R.id.EditTextEmailValue);
        editText.setText(_email);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged(Editable editable) {
                _email = Misc.nullIfEmpty(editable.toString());
            }
        });

        editText = view.findViewById(R.id.EditTextAddress1Value);
        editText.setText(_address1);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged(Editable editable) {
                _address1 = Misc.nullIfEmpty(editable.toString());
            }
        });

        editText = view.findViewById(R.id.EditTextAddress2Value);
        editText.setText(_address2);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged(Editable editable) {
                _address2 = Misc.nullIfEmpty(editable.toString());
            }
        });

        editText = view.findViewById(R.id.EditTextCityValue);
        editText.setText(_city);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged(Editable editable) {
                _city = Misc.nullIfEmpty(editable.toString());
            }
        });

        editText = view.findViewById(R.id.EditTextStateValue);
        editText.setText(_state);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged(Editable editable) {
                _state = Misc.nullIfEmpty(editable.toString());
            }
        });

        editText = view.findViewById(R.id.EditTextZipValue);
        editText.setText(_zip);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged(Editable editable) {
                _zip = Misc.nullIfEmpty(editable.toString());
            }
        });

        editText = view.findViewById(R.id.EditTextCommentsValue);
        editText.setText(_comments);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged(Editable editable) {
                _comments = Misc.nullIfEmpty(editable.toString());
            }
        });

        Button button = view.findViewById(R.id.ButtonSave);
        // Save goes through onBackButton, so the button and the back key share one validate, save
        // and finish path.
        button.setOnClickListener(v -> onBackButton());


        button = (Button) view.findViewById(R.id.ButtonCancel);
        // Cancel finishes without saving, so this fragment sets no result.
        button.setOnClickListener(v -> getActivity().finish());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The prompt applies only to new records, and only the first time the fragment starts.
        if (!_didAskToSetPosition && _jobsiteGuid == null) {
            _didAskToSetPosition = true;

            // The dialog is offered only when a last known accurate location exists; otherwise
            // _useCurrentPosition stays false.
            if (LocationHelper.getLastKnownAccurateLocation(getContext()) != null) {
                SimpleDialogFragment.newInstance(this,
                        "Do you want to use your current position for this location?",
                        "Use Location", "Cancel")
                        .show(getFragmentManager(), "confirmUsePosition");
            }
        }
    }

    /**
     * Returns true after saving and finishing. Returns false, leaving the screen open, when
     * validation fails; isDataValid has then already shown its dialog.
     */
    @Override
    public boolean onBackButton() {

        if (isDataValid()) {
            save();

            // Only the insert path sets mPushToApi to true, so edits to existing jobsites are
            // never pushed from here.
            if(Boolean.TRUE.equals(mPushToApi)){
                mPushToApi = false;

                LocationDetailsInfo locationDetailsInfo = LocationDetailsInfo.FromJobsite(mJobsite);

                // When offline, the new record is only logged and remains in the local store.
                if(Reachability.isConnected(getContext())){

                    LogFile.i(String.format("JOEF:PushNewLocation:%s", mJobsite.getName()));

                    DNBridgeHolder.getBridge().pushCreatedLocation(locationDetailsInfo);

                    DataContext dataContext = new DataContext(getContext());
                    dataContext.open();
                    // After the push, the jobsite is marked not writable by its guid, passed as a
                    // one-element list.
                    dataContext.setEntityStatusWithGuidsNotWritable("Jobsite", new ArrayList<String>(Arrays.asList(mJobsite.getGuid())));
                    dataContext.close();
                }
                else {
                    LogFile.i(String.format("JOEF:OfflineNewLocation:%s", mJobsite.getName()));
                }

            }

            getActivity().finish();
            return true;
        }

        return false;
    }

    /**
     * Builds new ContactInformation and Address objects from the current fields, so every save
     * replaces the stored values.
     */
    public void save() {
        ContactInformation contactInformation = null;

        contactInformation = new ContactInformation();

        // Only non-null fields become contacts, so clearing a box drops that contact type from the
        // record.
        if (_homePhone != null) {
            Contact contact = null;

            contact = new Contact();
            // Phone numbers are formatted before storing; the email is stored exactly as typed.
            contact.setInfo(Misc.FormatPhoneNumber(_homePhone));
            contactInformation.setContact(Contact.TYPE_PHONE, contact);
        }

        if (_mobilePhone != null) {

            Contact contact = null;

            contact = new Contact();
            contact.setInfo(Misc.FormatPhoneNumber(_mobilePhone));
            contactInformation.setContact(Contact.TYPE_MOBILE, contact);
        }

        if (_email != null) {
            Contact contact = null;

            contact = new Contact();
            contact.setInfo(_email);
            contactInformation.setContact(Contact.TYPE_EMAIL, contact);
        }

        Address address = null;

        address = new Address();
        // The address gets a fresh guid on every save, including edits.
        address.setGuid(Guid.newGuid());
        address.setAddress1(_address1);
        address.setAddress2(_address2);
        address.setCity(_city);
        address.setState(_state);
        address.setZip(_zip);

        if (_useCurrentPosition) {
             address.setLocation(LocationHelper.getLastKnownAccurateLocation(getContext()));
        }

        DataContext dataContext = new DataContext(getContext());
        dataContext.open();

        // Insert path: the new jobsite takes the employee guid and the default geofence radius
        // from AppSettings.
        if (_jobsiteGuid == null) {

            mJobsite = Jobsite.insertNew(dataContext, _name, _contactName, _idNumber, _comments,
                    AppSettings.getEmployeeGuid(getContext()), contactInformation, address,
                    AppSettings.getGeoFenceRadiusDefault(getContext()), null, null);

            LogFile.i(String.format("JOEF:CreatedLocation:%s/%s", mJobsite.getName(), mJobsite.getGuid()));

            AnalyticsHelper.create(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_LOCATION_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
            mPushToApi = true;

        } else {
            // Edit path: the stored radius is carried over. Here _useCurrentPosition is always
            // false, because the prompt appears only for new records, so the stored location is
            // also kept.
            mJobsite = ((Jobsite) dataContext.fetchEntityWithGuid("Jobsite", _jobsiteGuid));
            Address storedAddress = mJobsite.getAddress();
            if (storedAddress != null) {
                address.setRadius(storedAddress.getRadius());
                if (!_useCurrentPosition)
                    address.setLocation(storedAddress.getLocation());
            }
            mJobsite.setName(_name);
            mJobsite.setIdNumber(_idNumber);
            mJobsite.setContactName(_contactName);
            mJobsite.setContactInformation(contactInformation);
            mJobsite.setAddress(address);
            mJobsite.setComments(_comments);
            // The modified date is set to the current time before the record is saved.
            mJobsite.setModifiedDate(Calendar.getInstance().getTime());
            mJobsite.save(dataContext);

            AnalyticsHelper.update(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_LOCATION_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
        }

        dataContext.close();

        // The result carries the saved jobsite's guid under "entityGuid". It is set before
        // onBackButton finishes the activity.
        Intent intent = new Intent();
        intent.putExtra("entityGuid", mJobsite.getGuid());
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    /**
     * A name is required, and the name plus id number must not match a different jobsite. If the
     * name is missing, no lookup is made.
     */
    public boolean isDataValid() {
        boolean ret = true;

        if (_name == null) {
            SimpleDialogFragment.newInstance("Enter a name").show(getFragmentManager(), null);
            ret = false;
        } else {
            DataContext dataContext = new DataContext(getContext());
            dataContext.open();

            BasicEntity jobsite = Jobsite.fetchWithName(dataContext, _name, _idNumber);

            dataContext.close();

            // A match counts as a duplicate only if its guid differs, ignoring case, from the one
            // being edited. When editing jobsite A, a match on A itself passes. For a new record,
            // _jobsiteGuid is null and equalsIgnoreCase(null) is false, so any match is rejected.
            if (jobsite != null && !jobsite.getGuid().equalsIgnoreCase(_jobsiteGuid)) {
                SimpleDialogFragment.newInstance("A location with this information already exists")
                        .show(getFragmentManager(), null);
                ret = false;
            }
        }

        return ret;
    }
}
