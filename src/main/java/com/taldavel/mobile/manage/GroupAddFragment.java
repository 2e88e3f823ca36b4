/*
 * Collects a group name and either creates a new group or renames an existing one, depending on
 * whether the launching intent carries a "groupGuid" extra. onCreate reads that guid and an
 * integer kind, and in rename mode it also loads the current name. A text watcher keeps mGroupName
 * in step with the field. On Next, isDataValid rejects a missing name or one already held by
 * another group. Creation then opens GroupDetailFragment in a new container activity and finishes
 * this screen once that returns, while renaming sends the new name back with RESULT_OK and
 * finishes at once.
 */
package com.taldavel.mobile.manage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Group;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;

/**
 * Group add and edit fragment.
 */
public class GroupAddFragment extends Fragment
{
    /**
     * A null value means create mode; it comes from the "groupGuid" extra.
     */
    private String mGroupGuid;
    /**
     * The kind comes from "groupKind" and defaults to 0; it picks the screen title and the rename
     * analytics event, and it sets the kind of a new group.
     */
    private int mGroupKind;
    /**
     * The watcher stores null for empty text, and isDataValid treats null as a missing name.
     */
    private String mGroupName;


    //region - Helper Methods

    /**
     * Creates the group, or renames an existing one, once the name is valid.
     */
    private void onButtonNextClick()
    {
        if (isDataValid())
        {
            Group group;

            // Insert or update the group.
            DataContext dataContext = new DataContext(getContext());
            dataContext.open();

            if (mGroupGuid == null)
            {
                // A new group starts with an empty member list and the current employee's guid
                // from AppSettings, and its member entities are then marked read-only.
                group = Group.insertNew(dataContext, mGroupName, mGroupKind, new ArrayList<String>(), AppSettings.getEmployeeGuid(getContext()));
                group.markMemberEntitiesReadOnly(dataContext);
            }
            else
            {
                // The group fetched for a rename must still exist, since it is used without a
                // check.
                group = (Group)dataContext.fetchEntityWithGuid("Group",mGroupGuid);
                group.setName(mGroupName);
                group.save(dataContext);
            }

            dataContext.close();

            // The same mode test runs again after the context is closed; only getters are called
            // on the group from here on.
            if (mGroupGuid == null)
            {
                // Launch the group creator.
                Intent i = new Intent(getContext(), FragmentContainerActivity.class);
                i.putExtra("fragmentClassName", "com.taldavel.mobile.manage.GroupDetailFragment");
                i.putExtra("groupGuid", group.getGuid());
                i.putExtra("groupKind", group.getKind());
                // The detail screen opens in editing mode, and its return reaches
                // onActivityResult, which also finishes this screen.
                i.putExtra("isEditing", true);
                startActivityForResult(i, 7);
            }
            else
            {
                // Let the caller know we're finished.
                Intent i = new Intent();
                // "newGroupName" carries the saved name back to the caller.
                i.putExtra("newGroupName", group.getName());
                getActivity().setResult(Activity.RESULT_OK, i);
                getActivity().finish();

                // Kinds 1 to 4 map to the crew, location, cost code and equipment rename events;
                // any other kind, 0 included, logs nothing.
                switch (mGroupKind)
                {
                    case 1:
                        AnalyticsHelper.rename(this.getContext(),AnalyticsHelper.ANALYTICS_FEATURE_CREW_DETAIL,AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                        break;
                    case 3:
                        AnalyticsHelper.rename(this.getContext(),AnalyticsHelper.ANALYTICS_FEATURE_COST_CODE_GROUP_DETAIL,AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                        break;
                    case 4:
                        AnalyticsHelper.rename(this.getContext(),AnalyticsHelper.ANALYTICS_FEATURE_EQUIPMENT_GROUP_DETAIL,AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                        break;
                    case 2:
                        AnalyticsHelper.rename(this.getContext(),AnalyticsHelper.ANALYTICS_FEATURE_LOCATION_GROUP_DETAIL,AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
                        break;
                }

            }
        }
    }

    /**
     * Used to check for a valid name. Returns true if valid.
     */
    public boolean isDataValid()
    {
        // Ensure a name has a value.
        if (mGroupName == null)
        {
            SimpleDialogFragment.newInstance("Enter a name").show(getFragmentManager(), null);
            return false;
        }

        // Ensure there are no other groups with a matching name.
        DataContext dataContext = new DataContext(getContext());
        dataContext.open();
        // Any group with this name counts as a match here, whatever its kind.
        BasicEntity groupNameMatchEntity = Group.fetchWithName(dataContext,mGroupName);
        BasicEntity originalEntity = null;
        if (mGroupGuid != null)
        {
            originalEntity = Group.fetchWithGuid(dataContext,mGroupGuid);
        }
        dataContext.close();

        // For example, renaming group A to its current name finds A itself, whose guid matches
        // ignoring case, so the name is accepted; creating a group with a name that group B
        // already has leaves originalEntity null, so it is rejected.
        if (groupNameMatchEntity != null && (originalEntity == null || !groupNameMatchEntity.getGuid().equalsIgnoreCase(originalEntity.getGuid())))
        {
            SimpleDialogFragment.newInstance("Name already exists").show(getFragmentManager(), null);
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Gets the screen title.
     */
    private String getScreenTitle()
    {
        // This default covers kind 4 and every kind other than 1, 2 and 3 in create mode, so kind
        // 0 gives "Add Equipment Group".
        String screenTitle = "Add Equipment Group";
        if (mGroupGuid == null)
        {
            // Creating a new entity.
            if (mGroupKind == 1) {screenTitle = "Add Crew";}
            else if (mGroupKind == 2) {screenTitle = "Add Location Group";}
            else if (mGroupKind == 3) {screenTitle = "Add Cost Code Group";}
        }
        else
        {
            // Editing an existing entity.
            if (mGroupKind == 1) {screenTitle = "Edit Crew Name";}
            else {screenTitle = "Edit Group Name";}
        }

        return screenTitle;
    }

    //endregion


    //region - Android Override Methods

    @Override
    // Event handler for when a started activity returns a result.
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        /* Simply finish the activity. */
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the guid, kind and typed name across configuration changes.
        setRetainInstance(true);

        Intent i = getActivity().getIntent();
        mGroupGuid = i.getStringExtra("groupGuid");
        mGroupKind = i.getIntExtra("groupKind", 0);

        if (mGroupGuid != null)
        {
            DataContext dataContext = new DataContext(getContext());
            dataContext.open();

            // In rename mode the group must exist, otherwise getName() is called on null.
            mGroupName = Group.fetchWithGuid(dataContext,mGroupGuid).getName();

            dataContext.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        getActivity().setTitle("Add Group");

        View view = inflater.inflate(R.layout.manage_group_add, container, false);

        // getScreenTitle replaces the generic title set just above.
        getActivity().setTitle(getScreenTitle());

        // Handle EditText changes.
        EditText editTextName = (EditText) view.findViewById(R.id.EditTextName);
        // The field is filled before the watcher is attached, so the watcher only sees the user's
        // edits.
        editTextName.setText(mGroupName);
        editTextName.addTextChangedListener(new DefaultTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Clearing the field stores null rather than an empty string.
                mGroupName = Misc.nullIfEmpty(s.toString());
            }
        });

        // Handle button clicks.
        Button buttonNext = (Button)view.findViewById(R.id.ButtonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onButtonNextClick(); } });

        // In rename mode the button reads "Save" instead of its layout text.
        if (mGroupGuid != null) {buttonNext.setText("Save");}

        Button buttonCancel = (Button)view.findViewById(R.id.ButtonCancel);
        // Cancel finishes without calling setResult, so the caller receives the default
        // RESULT_CANCELED.
        buttonCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { getActivity().finish(); } });

        // Show the soft keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return view;
    }

    //endregion
}
