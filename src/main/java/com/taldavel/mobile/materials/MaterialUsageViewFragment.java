/*
 * Shows one material usage record as read-only text: jobsite, material, reported date, quantity
 * with unit, and comments if there are any. Unless the record is not writable, it also offers Edit
 * and Delete menu entries. onCreate takes the record GUID from the host activity's intent, and
 * onStart reloads everything through updateControls. updateControls also sets mIsReadOnly, which
 * onPrepareOptionsMenu reads when it builds the menu. Edit opens a container activity that hosts
 * the edit fragment. Delete first asks for confirmation, and the dialog's positive callback
 * removes the record, sets RESULT_OK and closes the screen.
 */
package com.taldavel.mobile.materials;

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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.DataTypeValue;
import com.taldavel.mobile.fieldnotes.FieldNoteViewFragment;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.Dictionary;

public class MaterialUsageViewFragment extends Fragment implements SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener {
    /**
     * Passed to show() and matched again in onSimpleDialogPositiveButtonTap, so a positive tap on
     * this dialog is routed to performDelete.
     */
    private final static String DIALOGTAG_DELETE_CONFIRMATION = "confirmDelete";

    /**
     * Stays false until updateControls has run, then copies the record's isNotWritable flag; while
     * true, onPrepareOptionsMenu adds no Edit or Delete entries.
     */
    private boolean mIsReadOnly;
    /**
     * Read in onCreate from the host intent extra "usageItemGuid"; it is the key for every fetch,
     * the edit request and the delete.
     */
    private String mUsageGuid;

    /**
     * Only asks the user; the record is removed later, in onSimpleDialogPositiveButtonTap, because
     * this fragment is passed as the dialog's listener.
     */
    private void onButtonDeleteClick() {
        FragmentManager fm = getFragmentManager();
        SimpleDialogFragment
                .newInstance(this, "Are you sure you want to delete this record?", "Delete", "Cancel" )
                .show(fm, DIALOGTAG_DELETE_CONFIRMATION);
    }

    private void onButtonEditClick() {

        Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
        // The container activity receives the edit fragment's class name as plain text, so
        // renaming or moving that class means changing this string too.
        intent.putExtra("fragmentClassName", "com.taldavel.mobile.materials.MaterialUsageEditFragment");

        intent.putExtra("usageItemGuid", mUsageGuid);
        // No onActivityResult override exists here; the refreshed values appear because onStart
        // calls updateControls again when this screen comes back.
        startActivityForResult(intent, 7);
    }

    private void performDelete() {
        DataContext dataContext = new DataContext(getContext());
        dataContext.open();

        // Delete the usage record and its values.
        DataTypeItem.remove(dataContext, mUsageGuid);
        dataContext.close();

        // --Signal that the delete is complete and close the screen.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
        AnalyticsHelper.delete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_MATERIAL_USAGE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
    }

    /**
     * Opens a data context, loads the item and its field values keyed by field GUID, then fills
     * the text views; any field with no stored value comes back as null from the dictionary.
     */
    private void updateControls() {
        // Retrieve data and display.
        DataContext dataContext = new DataContext(getContext());
        dataContext.open();

        DataTypeItem note = DataTypeItem.fetchWithGuid(dataContext, mUsageGuid);

        Dictionary<String, String> values = DataTypeValue.valuesForItemGuid(dataContext, mUsageGuid);
        dataContext.close();

        String quantity = values.get("EEB01CD1-720B-4CF2-84EB-E9C4EBE247E1");
        String comments = values.get("1C9A40AE-CDDE-4AED-8687-0D545DCA64BF");
        String jobsiteGuid = values.get("CB8618D7-6013-44DC-9F79-5E7E604F2E64");
        String materialGuid = values.get("91CC2AD1-519B-405F-B9CA-8B199364D3F3");

        String unitOfMeasurement = DataTypeItem.getUnitOfMeasurementForUsageItem(mUsageGuid, dataContext);

        // Set here, so the options menu reflects the record's writability each time the screen
        // starts.
        mIsReadOnly = note.isNotWritable();

        ((TextView)getView().findViewById(R.id.TextViewJobsiteValue)).setText(
                FieldNoteViewFragment.getAssocTitle(jobsiteGuid, 2, getContext()));
        ((TextView)getView().findViewById(R.id.TextViewMaterialValue)).setText(
                FieldNoteViewFragment.getAssocTitle(materialGuid, 5, getContext()));
        ((TextView)getView().findViewById(R.id.TextViewReportedDateValue)).setText(Misc.getNiceTime(note.getCreatedDate().getTime(), getContext()));
        ((TextView)getView().findViewById(R.id.TextViewQuantityValue)).setText(quantity + " " + unitOfMeasurement);

        LinearLayout layoutComments = getView().findViewById(R.id.LinearLayoutComments);
        // With no comments value, the whole comments row is hidden rather than shown as an empty
        // label.
        if (comments != null) {
            layoutComments.setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.TextViewCommentsValue)).setText(comments);
        } else {
            layoutComments.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onPrepareOptionsMenu and onOptionsItemSelected would not be used for
        // this fragment.
        setHasOptionsMenu(true);
        getActivity().setTitle("Material Usage");
        mUsageGuid = getActivity().getIntent().getStringExtra("usageItemGuid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.material_usage_view, container, false);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Ids 6 and 7 must match the ids given in onPrepareOptionsMenu; other ids return false so
        // other handlers can still process them.
        switch (item.getItemId()) {
            case 6:
                onButtonEditClick();
                break;

            case 7:
                onButtonDeleteClick();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every prepare, so entries are not duplicated and a
        // change in mIsReadOnly takes effect.
        menu.clear();

        if (!mIsReadOnly) {
            menu.add(0, 6, 0, "Edit")
                    .setIcon(android.R.drawable.ic_menu_edit);

            menu.add(0, 7, 0, "Delete")
                    .setIcon(android.R.drawable.ic_menu_delete);
        }
    }

    @Override
    public void onSimpleDialogPositiveButtonTap(String dialogTag) {
        // Any other tag is ignored.
        switch (dialogTag) {
            case DIALOGTAG_DELETE_CONFIRMATION:
                performDelete();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_MATERIAL_USAGE_DETAIL);

        // Reloads the data on every start, so values changed on the edit screen appear when the
        // user returns.
        updateControls();
    }

    @Override
    public void onSimpleDialogNegativeButtonTap(String dialogTag) {}
}
