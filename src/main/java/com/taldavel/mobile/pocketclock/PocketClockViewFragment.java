package com.taldavel.mobile.pocketclock;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.Audit;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * A fragment to handle the PocketClock View screen of the application.
 */
public class PocketClockViewFragment extends Fragment implements SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener {

    /**
     * Guid of the KnownEvent shown. It comes from the launching intent and is used for display,
     * edit and delete.
     */
    private String mKnownEventGuid;
    /**
     * Set by updateControls. Until that has run, onPrepareOptionsMenu sees the default false.
     */
    private boolean mIsReadOnly;

    /**
     * A convenience method to get the Cost Code text from the Cost Code's guid.
     *
     * @param context  Our application's context.
     * @param costCodeGuid Cost Code guid.
     * @return Text for the given Cost Code guid.
     */
    public static String getCostCodeText(DataContext dataContext, String costCodeGuid, Context context) {
        // A null guid shows the "[none]" placeholder. A guid with no matching record shows "[not
        // available]".
        if (costCodeGuid == null) {
            return "[" + DNBridgeHolder.getBridge().localize("none") + "]";
        }
        // The clock-out and meal-break guids get fixed labels before any database lookup.
        if (costCodeGuid.equals(Constants.GUID_CLOCK_OUT)) {
            return DNBridgeHolder.getBridge().localize("Clock out");
        } else if (costCodeGuid.equals(Constants.GUID_COST_CODE_MEAL_BREAK)) {
            return DNBridgeHolder.getBridge().localize("Meal Break");
        }
        CostCode entity = CostCode.fetchWithGuid(dataContext, costCodeGuid);
        if (entity != null) {
            return entity.getDescription(AppSettings.getEntityViewSettings(context, 3));
        } else {
            return "[" + DNBridgeHolder.getBridge().localize("not available") + "]";
        }
    }

    /**
     * A convenience method to get the Employee text from it guid.
     *
     * @param context  Our application's context.
     * @param employeeGuid Employee guid.
     * @return Text for the given Employee guid.
     */
    public static String getEmployeeText(DataContext dataContext, String employeeGuid, Context context) {
        // Same placeholder rules as the other lookups: null gives "[none]", an unknown guid gives
        // "[not available]".
        if (employeeGuid == null) {
            return "[" + DNBridgeHolder.getBridge().localize("none") + "]";
        }
        Employee entity = Employee.fetchWithGuid(dataContext, employeeGuid);
        if (entity != null) {
            return entity.getDescription(AppSettings.getEntityViewSettings(context, 1));
        } else {
            return "[" + DNBridgeHolder.getBridge().localize("not available") + "]";
        }
    }

    /**
     * A convenience method to format a list of Equipment guids into text for display.
     *
     * @param context  Our application's context.
     * @param equipmentGuids The list of Equipment guids of which to format.
     * @return The list of Equipment guids formatted for display.
     */
    public static String getEquipmentText(DataContext dataContext, ArrayList<String> equipmentGuids, Context context) {
        if (equipmentGuids == null) {
            return "[" + DNBridgeHolder.getBridge().localize("none") + "]";
        }

        // Each resolved entry is followed by ", ". Guids that do not resolve are skipped without a
        // placeholder.
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < equipmentGuids.size(); ++i) {
            Equipment entity = Equipment.fetchWithGuid(dataContext, equipmentGuids.get(i));
            if (entity != null) {
                s.append(entity.getDescription(AppSettings.getEntityViewSettings(context, 4))).append(", ");
            }
        }

        // An empty list, or one where no guid resolves, shows "[none]".
        if (s.length() == 0) {
            return "[" + DNBridgeHolder.getBridge().localize("none") + "]";
        } else {
            // Drops the trailing ", ", e.g. "Loader, Truck, " becomes "Loader, Truck".
            return s.toString().substring(0, s.length() - 2);
        }
    }

    /**
     * A convenience method to get the Jobsite text from the Jobsite guid.
     *
     * @param context  Our application's context.
     * @param jobsiteGuid Jobsite guid.
     * @return Text for the given Jobsite guid.
     */
    public static String getJobsiteText(DataContext dataContext, String jobsiteGuid, Context context) {
        if (jobsiteGuid == null) {
            return "[" + DNBridgeHolder.getBridge().localize("none") + "]";
        }
        Jobsite entity = Jobsite.fetchWithGuid(dataContext, jobsiteGuid);
        if (entity != null) {
            return entity.getDescription(AppSettings.getEntityViewSettings(context, 2));
        } else {
            return "[" + DNBridgeHolder.getBridge().localize("not available") + "]";
        }
    }

    /**
     * A convenience method to get the KnownEvent's touch date as text for display.
     *
     * @param touchDate KnownEvent touch date.
     * @param context   Our application's context.
     * @return A pretty formatted version of the KnownEvent's touch date.
     */
    public static String getTouchDateText(Date touchDate, Context context) {
        // touchDate must be non-null.
        return Misc.getNiceTime(touchDate.getTime(), context);
    }

    /**
     * Handle the click of the button for deleting the current KnownEvent.
     */
    private void onButtonDeleteClick() {
        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(this,
                DNBridgeHolder.getBridge().localize("Are you sure you want to delete this record?"), DNBridgeHolder.getBridge().localize("Delete"), DNBridgeHolder.getBridge().localize("Cancel"));

        // The tag "confirmDelete" is what onSimpleDialogPositiveButtonTap matches to run
        // performDelete.
        dialog.show(getFragmentManager(), "confirmDelete");
    }

    /**
     * Handle the click of the button for editing the current KnownEvent.
     */
    private void onButtonEditClick() {
        Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
        intent.putExtra("fragmentClassName", "com.taldavel.mobile.pocketclock.PocketClockEditFragment");
        intent.putExtra("knownEventGuid", mKnownEventGuid);
        // Request code 7 identifies the edit activity. The view is re-read in onStart after that
        // activity closes.
        startActivityForResult(intent, 7);
    }

    /**
     * The user has positively confirmed the deletion of the record. Go ahead and remove
     * the KnownEvent from the database and finish the view activity.
     */
    private void performDelete() {
        // Opens its own data context and closes it before finishing the activity.
        DataContext dataContext = new DataContext(getContext());
        dataContext.open();

        // Insert audit first, then delete.
        KnownEvent event = (KnownEvent) dataContext.fetchEntityWithGuid("KnownEvent", mKnownEventGuid);
        // The event is fetched and audited before removal, because after remove it can no longer
        // be fetched to record.
        Audit.insertKnownEventDelete(dataContext, event, getContext());

        KnownEvent.remove(dataContext, mKnownEventGuid);
        dataContext.close();

        // RESULT_OK tells the launching screen that the record changed.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();

        // Analytics
        AnalyticsHelper.delete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_PUNCH_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
    }

    /**
     * Update the controls based on the KnownEvent we are displaying details for.
     *
     * @param view the associated view
     */
    private void updateControls(View view) {
        // Re-reads the event every time it runs, so edits made in the edit activity show up. The
        // data context is closed at the end.
        DataContext dataContext = new DataContext(getContext());
        dataContext.open();
        KnownEvent event = (KnownEvent) dataContext.fetchEntityWithGuid("KnownEvent", mKnownEventGuid);

        // Read-only events get no Edit/Delete menu items in onPrepareOptionsMenu.
        mIsReadOnly = event.isNotWritable();

        // Set image photo if one was included.
        ImageView imageView = (ImageView) view.findViewById(R.id.ImageViewPhoto);
        if (event.getPhoto() != null) {

            byte[] photoData = event.getPhoto().getData();
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        TextView textView;

        textView = (TextView) view.findViewById(R.id.TextViewEmployeeValue);
        textView.setText(getEmployeeText(dataContext, event.getEmployeeGuid(), getContext()));

        textView = (TextView) view.findViewById(R.id.TextViewDateTimeValue);
        textView.setText(getTouchDateText(event.getTouchDate(), getContext()));

        // The jobsite row is hidden when there is no jobsite, rather than showing "[none]". The
        // cost code row is always shown.
        if (event.getJobsiteGuid() != null) {
            textView = (TextView) view.findViewById(R.id.TextViewJobsiteValue);
            textView.setText(getJobsiteText(dataContext, event.getJobsiteGuid(), getContext()));
            view.findViewById(R.id.LinearLayoutJobsite).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.LinearLayoutJobsite).setVisibility(View.GONE);
        }

        textView = (TextView) view.findViewById(R.id.TextViewCostCodeValue);
        textView.setText(getCostCodeText(dataContext, event.getCostCodeGuid(), getContext()));

        // The equipment row is hidden only for a null list. An empty list shows the row with
        // "[none]".
        if (event.getEquipmentGuids() != null) {
            textView = (TextView) view.findViewById(R.id.TextViewEquipmentValue);
            textView.setText(getEquipmentText(dataContext, event.getEquipmentGuids(), getContext()));
            view.findViewById(R.id.LinearLayoutEquipment).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.LinearLayoutEquipment).setVisibility(View.GONE);
        }

        String comment = event.getComments();
        // Comments appear only when the setting equals 1 and the comment is non-empty.
        if ((AppSettings.getAllowClockEventComment(getContext()) == 1) &&
                (comment != null) && (comment.length() > 0)) {
            textView = (TextView) view.findViewById(R.id.TextViewCommentsValue);
            textView.setText(comment);
            view.findViewById(R.id.LinearLayoutComments).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.LinearLayoutComments).setVisibility(View.GONE);
        }

        dataContext.close();
    }

    /**
     * Called when the fragment is first created.
     *
     * @param savedInstanceState - If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps mKnownEventGuid and mIsReadOnly across rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        Intent intent = getActivity().getIntent();
        mKnownEventGuid = intent.getStringExtra("knownEventGuid");
    }

    /**
     * Creates the fragment's view and sets the localized labels.
     *
     * @param inflater           - The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container          - This is the parent view that the fragment's UI should be attached to.
     * @param savedInstanceState - If non-null, this fragment is being re-created from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        getActivity().setTitle(DNBridgeHolder.getBridge().localize("Time Record"));

        View view = inflater.inflate(R.layout.pocketclock_history_detail_view, container, false);

        TextView textView;

        textView = (TextView) view.findViewById(R.id.TextViewEmployeeLabel);
        textView.setText(DNBridgeHolder.getBridge().localize("Employee"));

        textView = (TextView) view.findViewById(R.id.TextViewDateTimeLabel);
        textView.setText(DNBridgeHolder.getBridge().localize("Date & time"));

        textView = (TextView) view.findViewById(R.id.TextViewJobsiteLabel);
        textView.setText(DNBridgeHolder.getBridge().localize("Location"));

        textView = (TextView) view.findViewById(R.id.TextViewCostCodeLabel);
        textView.setText(DNBridgeHolder.getBridge().localize("Cost code"));

        textView = (TextView) view.findViewById(R.id.TextViewEquipmentLabel);
        textView.setText(DNBridgeHolder.getBridge().localize("Equipment"));

        textView = (TextView) view.findViewById(R.id.TextViewCommentsLabel);
        textView.setText(DNBridgeHolder.getBridge().localize("Comment"));

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids 6 and 7 match those added in onPrepareOptionsMenu.
        switch (item.getItemId()) {

            case 6: {
                onButtonEditClick();
                return true;
            }

            case 7: {
                onButtonDeleteClick();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch each time, so the items reflect the current read-only
        // state and security option.
        menu.clear();

        // Both items need a writable event and security option 10. Without either, the menu stays
        // empty.
        if ((! mIsReadOnly) && (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionEditHistory, getContext()))) {
            MenuItem item;
            item = menu.add(Menu.NONE, 6, Menu.NONE, DNBridgeHolder.getBridge().localize("Edit"));
            item.setIcon(android.R.drawable.ic_menu_edit);
            item = menu.add(Menu.NONE, 7, Menu.NONE, DNBridgeHolder.getBridge().localize("Delete"));
            item.setIcon(android.R.drawable.ic_menu_delete);
        }
    }

    /**
     * Called when the user positively selects a SimpleDialogFragment dialog.
     *
     * @param dialogTag The tag from the dialog fragment.
     */
    @Override
    public void onSimpleDialogPositiveButtonTap(String dialogTag) {
        // Only the delete confirmation is handled. Other tags are ignored.
        if (dialogTag.equals("confirmDelete")) {
            performDelete();
        }
    }

    /**
     * Called when the user negatively selects a SimpleDialogFragment dialog.
     *
     * @param dialogTag The tag from the dialog fragment.
     */
    @Override
    public void onSimpleDialogNegativeButtonTap(String dialogTag) {
        // no-op
    }

    @Override
    public void onStart() {
        super.onStart();

        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_PUNCH_DETAIL);

        // Runs on every start, including the return from the edit activity, so the fields reflect
        // the stored record.
        updateControls(getView());
    }
}
