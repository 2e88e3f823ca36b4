/*
 * Shows one equipment record and, when the record is writable, offers Edit and Delete items in the
 * action bar. onCreate takes the record's guid from the hosting activity's intent. Each onStart
 * fetches the record through a freshly opened DataContext and fills the layout, hiding each
 * optional row whose value is null. The same pass sets mIsReadOnly, which onPrepareOptionsMenu
 * reads. Delete asks for confirmation first; a positive tap on the dialog tagged "confirmDelete"
 * removes the record, sets RESULT_OK and finishes the activity, while Edit hands the same guid to
 * a container activity hosting the edit fragment.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.EquipmentType;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.Media;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

/**
 * Equipment view fragment - View selected equipment.
 */
public class EquipmentViewFragment extends  Fragment implements  SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener {
    /**
     * Set once in onCreate from the "guid" intent extra and used by every fetch, by the delete and
     * by the edit launch.
     */
    private String mEquipmentGuid;
    /**
     * Copied from the record's isNotWritable() on each updateControls run and read by
     * onPrepareOptionsMenu to decide whether Edit and Delete are added; it holds false until the
     * first run.
     */
    private boolean mIsReadOnly;


    //region - Helper Methods

    //region - onClick Handler Methods

    /**
     * Event handler for when delete button is clicked.
     */
    private void onButtonDeleteClick() {
        // Simple dialog boxes that let you configure which buttons are shown etc.
        SimpleDialogFragment simpleDialog = SimpleDialogFragment.newInstance(this, "Are you sure you want to delete this equipment?", "Delete", "Cancel");
        // The tag "confirmDelete" is the value onSimpleDialogPositiveButtonTap compares against,
        // and passing this fragment as the listener sends the button taps back here.
        simpleDialog.show(getFragmentManager(), "confirmDelete");
    }

    /**
     * Event handler for when action bar edit button is clicked.
     */
    private void onButtonEditClick() {
        // The container activity builds the fragment named by "fragmentClassName", and "guid"
        // makes the edit screen open this same record; the fields refresh on return because
        // onStart calls updateControls again.
        Intent i = new Intent(getActivity(), FragmentContainerActivity.class);
        i.putExtra("fragmentClassName", "com.taldavel.mobile.manage.EquipmentEditFragment");
        i.putExtra("guid", mEquipmentGuid);
        startActivityForResult(i, 7);
    }

    /**
     * Performs equipment deletion after the user has confirmed.
     */
    private void performDelete() {
        // Delete the equipment.
        DataContext dataContext = new DataContext(this.getContext());
        // Each operation opens its own DataContext and closes it as soon as the work is done.
        dataContext.open();
        Equipment.remove(dataContext, mEquipmentGuid);
        dataContext.close();

        // Notify parent activity of changes.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
        AnalyticsHelper.delete(this.getContext(),AnalyticsHelper.ANALYTICS_FEATURE_EQUIPMENT_DETAIL,AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
    }


    //region - Update Controls

    /**
     * Populates controls from data.
     */
    private void updateControls() {
        // Fetch the equipment details and populate view objects.
        DataContext dataContext = new DataContext(getContext());
        dataContext.open();
        // The record must exist, since the next line dereferences it without a check.
        Equipment equipment = (Equipment)dataContext.fetchEntityWithGuid("Equipment",mEquipmentGuid);

        mIsReadOnly = equipment.isNotWritable();

        // Handle the photo image view.
        ImageView imageViewPhoto = (ImageView)getView().findViewById(R.id.ImageViewPhoto);

        // A null photo list and an empty one both take the else branch, where GONE removes the
        // image from the layout so it leaves no gap.
        if (equipment.getPhotos() != null && equipment.getPhotos().size() > 0) // Only the first photo is shown.
        {
            byte[] photoBytes = equipment.getPhotos().get(0).getData();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bytes are decoded with default options, so the bitmap is built at full
            // resolution.
            Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length,options);
            imageViewPhoto.setImageBitmap(bitmap);
            imageViewPhoto.setVisibility(View.VISIBLE);
        }
        else
        {
            imageViewPhoto.setVisibility(View.GONE);
        }

        ((TextView)getView().findViewById(R.id.TextViewNameValue)).setText(equipment.getName());

        LinearLayout linearLayoutIdNumber = (LinearLayout)getView().findViewById(R.id.LinearLayoutIdNumber);

        // Every optional row follows this pattern: a null value hides the whole row, while an
        // empty string still shows the row with blank text.
        if (equipment.getIdNumber() != null) {
            linearLayoutIdNumber.setVisibility(View.VISIBLE);
            ((TextView)getView().findViewById(R.id.TextViewIdNumberValue)).setText(equipment.getIdNumber());
        }
        else {
            linearLayoutIdNumber.setVisibility(View.GONE);
        }

        LinearLayout linearLayoutAlternateIdNumber = (LinearLayout)getView().findViewById(R.id.LinearLayoutAlternateIdNumber);

        if (equipment.getAlternateIdNumber() != null) {
            linearLayoutAlternateIdNumber.setVisibility(View.VISIBLE);
            ((TextView)getView().findViewById(R.id.TextViewAlternateIdNumberValue)).setText(equipment.getAlternateIdNumber());
        }
        else {
            linearLayoutAlternateIdNumber.setVisibility(View.GONE);
        }

        LinearLayout linearLayoutRate = (LinearLayout)getView().findViewById(R.id.LinearLayoutRate);

        // The rate is converted to a double before Misc.formatCurrencyLong turns it into display
        // text.
        if (equipment.getRate() != null) {
            linearLayoutRate.setVisibility(View.VISIBLE);
            ((TextView)getView().findViewById(R.id.TextViewRateValue)).setText(Misc.formatCurrencyLong(equipment.getRate().doubleValue()));
        }
        else {
            linearLayoutRate.setVisibility(View.GONE);
        }

        LinearLayout linearLayoutDetails = (LinearLayout)getView().findViewById(R.id.LinearLayoutDetails);

        if (equipment.getDetails() != null) {
            linearLayoutDetails.setVisibility(View.VISIBLE);
            ((TextView)getView().findViewById(R.id.TextViewDetailsValue)).setText(equipment.getDetails());
        }
        else {
            linearLayoutDetails.setVisibility(View.GONE);
        }

        LinearLayout linearLayoutJobsite = (LinearLayout)getView().findViewById(R.id.LinearLayoutJobsite);

        // A jobsite guid whose record cannot be found still shows the row, with the text
        // "Unknown", rather than hiding it.
        if (equipment.getJobsiteGuid() != null) {
            Jobsite jobsite = (Jobsite)dataContext.fetchEntityWithGuid("Jobsite",equipment.getJobsiteGuid());

            String jobsiteNameText = "Unknown";

            if (jobsite != null) {
                // The wording of the description comes from the view settings that AppSettings
                // returns for the given argument.
                jobsiteNameText = jobsite.getDescription(AppSettings.getEntityViewSettings(getContext(),2));
            }

            linearLayoutJobsite.setVisibility(View.VISIBLE);
            ((TextView)getView().findViewById(R.id.TextViewJobsiteValue)).setText(jobsiteNameText);
        }
        else {
            linearLayoutJobsite.setVisibility(View.GONE);
        }


        LinearLayout linearLayoutType = (LinearLayout)getView().findViewById(R.id.LinearLayoutType);

        // The type lookup works like the jobsite one, so a dangling type guid shows "Unknown".
        if (equipment.getEquipmentTypeGuid() != null) {
            EquipmentType equipmentType = (EquipmentType) dataContext.fetchEntityWithGuid("EquipmentType", equipment.getEquipmentTypeGuid());

            String equipmentTypeText = "Unknown";
            if (equipmentType != null) {
                equipmentTypeText = equipmentType.getName();
            }

            linearLayoutType.setVisibility(View.VISIBLE);
            ((TextView)getView().findViewById(R.id.TextViewTypeValue)).setText(equipmentTypeText);
        }
        else {
            linearLayoutType.setVisibility(View.GONE);
        }

        LinearLayout linearLayoutComments = (LinearLayout)getView().findViewById(R.id.LinearLayoutComments);

        if (equipment.getComments() != null) {
            linearLayoutComments.setVisibility(View.VISIBLE);
            ((TextView)getView().findViewById(R.id.TextViewCommentsValue)).setText(equipment.getComments());
        }
        else {
            linearLayoutComments.setVisibility(View.GONE);
        }

        // The context closes only after the jobsite and type lookups, because both reuse it.
        dataContext.close();
    }

    //endregion

    //endregion

    //region - 'SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener' Interface Implementation

    // Handles positive dialog button taps. The tag identifying the dialog is passed to this method.
    @Override
    public void onSimpleDialogPositiveButtonTap(String tag) {
        // Any tag other than "confirmDelete" is ignored.
        if (tag.equals("confirmDelete")) {
            performDelete();
        }
    }

    // Handles negative dialog button taps. The tag identifying the dialog is passed to this method.
    @Override
    public void onSimpleDialogNegativeButtonTap(String tag) {
        // Do nothing.
    }

    //endregion


    //region - Android Override Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps mEquipmentGuid and mIsReadOnly across configuration changes.
        setRetainInstance(true);
        // Without this call the framework would not call onPrepareOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        getActivity().setTitle("Equipment");

        // The guid is read from the activity's intent, not from fragment arguments, so the
        // launcher must put it there.
        mEquipmentGuid = getActivity().getIntent().getStringExtra("guid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.manage_equipment_detail_view, container, false);

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every prepare so the items match the current
        // mIsReadOnly; ids 6 and 7 must match the cases in onOptionsItemSelected.
        menu.clear();
        if (!mIsReadOnly) {
            MenuItem menuItemEdit = menu.add(Menu.NONE, 6, Menu.NONE, "Edit");
            menuItemEdit.setIcon(android.R.drawable.ic_menu_edit);
            MenuItem menuItemDelete = menu.add(Menu.NONE, 7, Menu.NONE, "Delete");
            menuItemDelete.setIcon(android.R.drawable.ic_menu_delete);
        }
    }

    @Override
    // Event handler for when action bar button is tapped.
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Item id 2 is consumed here and does nothing.
            case 2:
                return true;
            case 7 :
                onButtonDeleteClick();
                return true;
            case 6 :
                onButtonEditClick();
                return true;
        }
        // Returning false lets the activity or framework handle any other item.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        AnalyticsHelper.show(this.getContext(),AnalyticsHelper.ANALYTICS_FEATURE_EQUIPMENT_DETAIL);
        // onStart runs after onCreateView, so getView() inside updateControls is already
        // available, and every restart re-reads the record.
        updateControls();
    }

    //endregion
}
