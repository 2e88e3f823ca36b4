/*
 * Lets the user enter one new value for a storyboard page and saves it as a new data type item
 * holding that value in one field. onCreate reads every parameter from the host intent, and
 * onCreateView builds the input field, adding an optional length limit and a numeric keyboard.
 * Save validates the text, rejects a value that already exists for the field, inserts the item and
 * its value, and may also store a converted filter value. It then returns the new item's Guid with
 * RESULT_OK. The instance is retained, and mValue follows the text through a watcher.
 */
package com.taldavel.mobile.mobileforms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.DataTypeValue;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen fragment for adding a new value from a storyboard page.
 */
public class StoryboardPageAddFragment extends Fragment
{
    /**
     * Used to look up the page element in mStoryboardContext, which gives the storyboard Guid to
     * save with the item.
     */
    private String mPageGuid;
    private String mLabelText;
    /**
     * Follows the edit text through a TextWatcher, so the retained instance can refill the field
     * when onCreateView runs again.
     */
    private String mValue;
    private String mDataTypeGuid;
    private String mDataTypeFieldGuid;
    /**
     * The filter value is written only when both this field Guid and mFilterGuid are non-null.
     */
    private String mFilterDataTypeFieldGuid;
    private String mFilterGuid;
    /**
     * Only "int" changes behaviour: it gives a numeric keyboard and limits validation to digits.
     */
    private String mAddType;
    /**
     * Kept as text and parsed in onCreateView; a value that does not parse is logged and no length
     * limit is set.
     */
    private String mAddLength;
    private Bundle mStoryboardContext;

    // Checks whether the whole entered text matches the regex; an invalid regex counts as no match.
    private static boolean IsMatch(String s, String pattern) {
        try {
            Pattern patt = Pattern.compile(pattern);
            Matcher matcher = patt.matcher(s);
            // matches() must cover the whole string, so "042" passes "^[0-9]*$" but "4 2" does
            // not.
            return matcher.matches();
        }
        catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Runs in order: validation, duplicate check, item insert, optional filter value, then the
     * result is returned to the caller.
     */
    private void onButtonSaveClick ()
    {
        // Validate form content prior to save attempt.
        if (isDataValid())
        {
            // Read the entered value.
            String value = Misc.nullIfEmpty(((EditText)getView().findViewById(R.id.EditTextName)).getText().toString());

            LogFile.i("SBPA:Add: "+value);

            // Helps to avoid duplicates.
            DataContext dataContext = new DataContext(getContext());
            dataContext.open();
            // Duplicates are checked only on the main field, and the context is closed before the
            // early return.
            if (DataTypeValue.valueWithFieldGuidExists(dataContext, mDataTypeFieldGuid, value))
            {
                SimpleDialogFragment.newInstance("This " + mLabelText.toLowerCase(Locale.getDefault()) + " already exists")
                        .show(getFragmentManager(), null);
                dataContext.close();
                return;
            }
            XmlElement currentElement = StoryboardContext.getPageElementForGuid(mStoryboardContext, mPageGuid);
            String storyboardGuid = currentElement.getAttribute("storyboardGuid");

            // Insert Data Type item and Data Type Value
            BasicEntity insertedEntity = DataTypeItem.insertNew(
                    dataContext,
                    mDataTypeGuid,
                    AppSettings.getEmployeeGuid(getContext()),
                    storyboardGuid,
                    LocationHelper.getLastKnownAccurateLocation(getContext()));
            DataTypeValue.insertOrUpdate(dataContext, insertedEntity.getGuid(), mDataTypeFieldGuid, value);

            // Handle dependencies here.
            if (mFilterGuid != null && mFilterDataTypeFieldGuid != null) {
                // The filter value is converted against the storyboard context first, and the
                // converted text is what gets stored.
                mFilterGuid = StoryboardContext.convertValue(mFilterGuid, mStoryboardContext, getContext());
                DataTypeValue.insertOrUpdate(dataContext, insertedEntity.getGuid(), mFilterDataTypeFieldGuid, mFilterGuid);
            }
            dataContext.close();
            // Set result to indicate success and finish the screen.
            Intent i = new Intent();
            // The caller gets the new item's Guid under "dataTypeItemGuid".
            i.putExtra("dataTypeItemGuid", insertedEntity.getGuid());
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
        }
    }

    /** Validate form data. */
    public boolean isDataValid()
    {
        // Empty text brings up a prompt naming the label; with addType "int", "12.5" fails with
        // "Only numbers are allowed"; any other non-empty text passes.
        String name = Misc.nullIfEmpty(((EditText)getView().findViewById(R.id.EditTextName)).getText().toString());

        // Validate
        if (name != null && name.length() != 0) {
            if (mAddType != null && mAddType.equals("int")) {
                if (IsMatch(name, "^[0-9]*$")) {
                    return true;
                } else {
                    SimpleDialogFragment
                            .newInstance("Only numbers are allowed")
                            .show(getFragmentManager(), null);
                    return false;
                }
            }
        }
        else
        {
            SimpleDialogFragment.newInstance("Please enter the new " + mLabelText.toLowerCase(Locale.getDefault())).show(getFragmentManager(), null);
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the fields and mValue across configuration changes; onCreate is not called again
        // when the retained instance is reused.
        setRetainInstance(true);

        // Retrieve parameters from calling intent.
        Intent intent = getActivity().getIntent();
        mStoryboardContext = intent.getBundleExtra("storyboardContext");
        mPageGuid = intent.getStringExtra("pageGuid");
        mLabelText = intent.getStringExtra("label");
        // Starts empty for each new instance; after that, only the text watcher updates it.
        mValue = null;
        mDataTypeGuid = intent.getStringExtra("dataTypeGuid");
        mDataTypeFieldGuid = intent.getStringExtra("dataTypeFieldGuid");
        mFilterGuid = intent.getStringExtra("filterGuid");
        mFilterDataTypeFieldGuid = intent.getStringExtra("filterDataTypeFieldGuid");

        // Restrict user input to identified types.
        mAddType = intent.getStringExtra("addType");
        mAddLength = intent.getStringExtra("addLength");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Create view from layout.
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.form_page_add, container, false);

        // Populate fields.
        EditText nameEditText = ((EditText)v.findViewById(R.id.EditTextName));
        // The first time the field is shown, mValue is null and the field starts empty.
        nameEditText.setText(mValue);
        nameEditText.setHint(mLabelText);
        nameEditText.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mValue = s.toString();
            }
        });

        // Check for parameter for value length
        if (mAddLength != null && mAddLength.length() > 0) {
            try {
                // For example, "20" limits input to 20 characters, while "abc" throws, is logged,
                // and leaves no limit in place.
                int validatedMaxLength = Integer.parseInt(mAddLength);
                nameEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(validatedMaxLength) });
            } catch (Exception e) {
                LogFile.e(e);
            }
        }

        // Check for parameter for restricting user input
        if (mAddType != null && mAddType.equals("int")) {
            // Only the keyboard type changes; isDataValid still checks the text against the
            // digits-only pattern.
            nameEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Screen title.
        this.getActivity().setTitle(DNBridgeHolder.getBridge().localize("New"));

        // Attach listeners to buttons.
        Button saveButton = ((Button)v.findViewById(R.id.ButtonSave));
        saveButton.setText(DNBridgeHolder.getBridge().localize ("Save"));
        saveButton.setOnClickListener(v1 -> onButtonSaveClick());

        Button cancelButton = ((Button)v.findViewById(R.id.ButtonCancel));
        cancelButton.setText(DNBridgeHolder.getBridge().localize("Cancel"));
        // Finishes without setting a result, so the caller gets the default cancelled result.
        cancelButton.setOnClickListener(v12 -> getActivity().finish());

        // Opens the soft keyboard as soon as the screen appears.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return v;
    }
}
