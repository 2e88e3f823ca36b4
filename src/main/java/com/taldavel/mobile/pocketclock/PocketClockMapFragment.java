/*
 * Shows one time clock record, found by the knownEventGuid extra of the host activity's intent,
 * with its details and a map marker at the recorded location. onStart calls updateControls, which
 * loads the record, fills either the photo or the no-photo layout and the optional rows, sets the
 * read-only flag, and adds a map child fragment once. onPrepareOptionsMenu combines that flag with
 * the edit-history security option to offer Edit and Delete. Edit opens the edit fragment for the
 * same guid. Delete asks for confirmation, and a positive tap leads to performDelete, which audits
 * and removes the record and then finishes the activity with RESULT_OK.
 */
package com.taldavel.mobile.pocketclock;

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
import androidx.fragment.app.FragmentTransaction;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.Audit;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobilelib.R;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class PocketClockMapFragment extends Fragment implements SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener
{
    /**
     * Created once in updateControls; because the instance is retained, it survives configuration
     * changes and later onStart calls do not add a second map.
     */
    private SupportMapFragment _mapFragment;
    /**
     * Set from the record in updateControls and false until that has run.
     */
    private boolean mIsReadOnly;

    /**
     * Tag for the delete confirmation dialog, compared in onSimpleDialogPositiveButtonTap to
     * recognise taps from this dialog.
     */
    private static final String DIALOG_DELETE = "confirmDelete";

    // ===== Event handlers =========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps _mapFragment and mIsReadOnly across configuration changes.
        setRetainInstance(true);
        getActivity().setTitle(DNBridgeHolder.getBridge().localize("Time Record"));

        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Only the labels are set here; updateControls fills the values from the record during
        // onStart, after the view exists.
        final View view = inflater.inflate(R.layout.pocketclock_history_map, container, false);

        TextView employeeLabel = view.findViewById(R.id.TextViewEmployeeLabel);
        employeeLabel.setText(DNBridgeHolder.getBridge().localize("Employee"));
        TextView dateTimeLabel = view.findViewById(R.id.TextViewDateTimeLabel);
        dateTimeLabel.setText(DNBridgeHolder.getBridge().localize("Date & time"));
        TextView jobsiteLabel = view.findViewById(R.id.TextViewJobsiteLabel);
        jobsiteLabel.setText(DNBridgeHolder.getBridge().localize("Location"));
        TextView costCodeLabel = view.findViewById(R.id.TextViewCostCodeLabel);
        costCodeLabel.setText(DNBridgeHolder.getBridge().localize("Cost code"));
        TextView equipmentLabel = view.findViewById(R.id.TextViewEquipmentLabel);
        equipmentLabel.setText(DNBridgeHolder.getBridge().localize("Equipment"));
        TextView commentsLabel = view.findViewById(R.id.TextViewCommentsLabel);
        commentsLabel.setText(DNBridgeHolder.getBridge().localize("Comment"));

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Ids 6 and 7 must match the ids given to menu.add in onPrepareOptionsMenu; any other id
        // returns false so the host can handle it.
        switch (item.getItemId())
        {
            case 6:
                onButtonEditClick();
                return true;

            case 7:
                onButtonDeleteClick();
                return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The menu is rebuilt from scratch each time, so Edit and Delete appear only while both
        // conditions hold when it is prepared.
        menu.clear();

        if ((!mIsReadOnly) && (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionEditHistory, getContext())))
        {
            final MenuItem itemEdit = menu.add(Menu.NONE, 6, 0, DNBridgeHolder.getBridge().localize("Edit"));
            itemEdit.setIcon(android.R.drawable.ic_menu_edit);

            final MenuItem itemDelete = menu.add(Menu.NONE, 7, 0, DNBridgeHolder.getBridge().localize("Delete"));
            itemDelete.setIcon(android.R.drawable.ic_menu_delete);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_PUNCH_DETAIL);
        // Runs on every start, so coming back from the edit screen reloads the record and
        // refreshes the fields.
        updateControls(getView());
    }

    // ===== Private methods ========================================================================

    private void onButtonDeleteClick()
    {
        // This fragment implements the dialog's listener and is passed in; the tag given to show
        // is what comes back for the check in onSimpleDialogPositiveButtonTap.
        final SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(this,
                DNBridgeHolder.getBridge().localize("Are you sure you want to delete this record?"),
                DNBridgeHolder.getBridge().localize("Delete"),
                DNBridgeHolder.getBridge().localize("Cancel"));

        dialog.show(getFragmentManager(), DIALOG_DELETE);
    }

    private void onButtonEditClick()
    {
        final Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
        intent.putExtra("fragmentClassName",
                "com.taldavel.mobile.pocketclock.PocketClockEditFragment");
        // The guid this screen was opened with is passed on unchanged, so the edit fragment works
        // on the same record.
        final String knownEventGuid = getActivity().getIntent().getStringExtra("knownEventGuid");
        intent.putExtra("knownEventGuid", knownEventGuid);
        startActivityForResult(intent, 7);
    }

    private void performDelete()
    {
        // A separate DataContext is opened for the delete and closed before the activity finishes.
        final DataContext dataContext = new DataContext(getContext());
        dataContext.open();

        // The record is fetched before removal so the audit entry can be built from it.
        final KnownEvent knownEvent =
                KnownEvent.fetchWithGuid(dataContext, getActivity().getIntent().getStringExtra("knownEventGuid"));

        Audit.insertKnownEventDelete(dataContext, knownEvent, getContext());

        // Removed by guid only after the audit entry is written.
        KnownEvent.remove(dataContext, getActivity().getIntent().getStringExtra("knownEventGuid"));

        dataContext.close();

        // Returns RESULT_OK to the activity that started this one, then closes the screen.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();

        AnalyticsHelper.delete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_PUNCH_DETAIL,
                AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
    }

    private void updateControls(View view)
    {
        // This DataContext is closed once the text fields are filled; the map code below uses only
        // values captured before the close.
        final DataContext dataContext = new DataContext(getContext());
        dataContext.open();

        final KnownEvent knownEvent = (KnownEvent) dataContext.fetchEntityWithGuid("KnownEvent",
                getActivity().getIntent().getStringExtra("knownEventGuid"));

        // Read-only records get no edit/delete menu items.
        mIsReadOnly = knownEvent.isNotWritable();

        // Computed once here because it also becomes the map marker title.
        final String employeeText = PocketClockViewFragment.getEmployeeText(dataContext, knownEvent.getEmployeeGuid(), getContext());

        LinearLayout layoutWithPhoto = view.findViewById(R.id.LinearLayoutWithPhoto);
        LinearLayout layoutWithoutPhoto = view.findViewById(R.id.LinearLayoutNoPhoto);

        // If there's a photo, use the layout with the photo visible.
        if (knownEvent.getPhoto() != null)
        {
            layoutWithPhoto.setVisibility(View.VISIBLE);
            layoutWithoutPhoto.setVisibility(View.GONE);

            ImageView imageViewPhoto = view.findViewById(R.id.ImageViewPhoto);
            byte[] imgByte = knownEvent.getPhoto().getData();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The stored photo bytes are decoded at full size with default options.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length, options);
            imageViewPhoto.setImageBitmap(bitmap);
            imageViewPhoto.setVisibility(View.VISIBLE);

            ((TextView) view.findViewById(R.id.TextViewEmployeeValueWithPhoto)).setText(employeeText);
            ((TextView) view.findViewById(R.id.TextViewDateTimeValueWithPhoto)).setText(PocketClockViewFragment.getTouchDateText(
                        knownEvent.getTouchDate(), getContext()));
        }
        else // Otherwise, use the layout with photo invisible.
        {
            layoutWithoutPhoto.setVisibility(View.VISIBLE);
            layoutWithPhoto.setVisibility(View.GONE);

            ((TextView) view.findViewById(R.id.TextViewEmployeeValueNoPhoto)).setText(
                    PocketClockViewFragment.getEmployeeText(dataContext, knownEvent.getEmployeeGuid(), getContext()));
            ((TextView) view.findViewById(R.id.TextViewDateTimeValueNoPhoto)).setText(PocketClockViewFragment.getTouchDateText(
                        knownEvent.getTouchDate(), getContext()));
        }

        // The jobsite and equipment rows are hidden when the record has no guid for them; the cost
        // code row is always filled, even when its guid is null.
        if (knownEvent.getJobsiteGuid() != null)
        {
            ((TextView) view.findViewById(R.id.TextViewJobsiteValue)).setText(
                PocketClockViewFragment.getJobsiteText(dataContext, knownEvent.getJobsiteGuid(), getContext()));
            view.findViewById(R.id.LinearLayoutJobsite).setVisibility(View.VISIBLE);
        }
        else
            view.findViewById(R.id.LinearLayoutJobsite).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.TextViewCostCodeValue)).setText(
            PocketClockViewFragment.getCostCodeText(dataContext, knownEvent.getCostCodeGuid(), getContext()));

        if (knownEvent.getEquipmentGuids() != null)
        {
            ((TextView) view.findViewById(R.id.TextViewEquipmentValue)).setText(
                PocketClockViewFragment.getEquipmentText(dataContext, knownEvent.getEquipmentGuids(), getContext()));
            view.findViewById(R.id.LinearLayoutEquipment).setVisibility(View.VISIBLE);
        }
        else
            view.findViewById(R.id.LinearLayoutEquipment).setVisibility(View.GONE);

        final String comments = knownEvent.getComments();

        // Shown only when the setting equals 1 and the comment is non-empty; for example, setting
        // 1 with an empty comment hides the row.
        if ((AppSettings.getAllowClockEventComment(getContext()) == 1) && (comments != null) && (comments.length() > 0))
        {
            ((TextView) view.findViewById(R.id.TextViewCommentsValue)).setText(comments);
            view.findViewById(R.id.LinearLayoutComments).setVisibility(View.VISIBLE);
        }
        else
            view.findViewById(R.id.LinearLayoutComments).setVisibility(View.GONE);

        dataContext.close();

        // Only the first call creates the map; later starts on the same instance keep the existing
        // child fragment and its camera.
        if (_mapFragment == null)
        {
            try
            {
                // A record without a location throws here, and the catch below logs it, so the
                // details still show without a map.
                final LatLng fixLatLng = new LatLng(knownEvent.getLocation().getLatitude(), knownEvent.getLocation().getLongitude());

                // Zoom 12 centred on the recorded fix.
                final CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(fixLatLng)        // The camera is pointing at the fix.
                    .zoom(12)                 // The camera zoom is set to reasonably close.
                    .build();                 // Creates a CameraPosition from the builder.

                _mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(cameraPosition));

                // The marker is added once the map is ready, using the captured position and
                // employee text, so it does not need the closed DataContext.
                _mapFragment.getMapAsync(googleMap ->
                {
                    googleMap.addMarker(new MarkerOptions()
                            .position(fixLatLng)
                            .draggable(false)).setTitle(employeeText);
                });

                // The map goes into FrameLayoutMap through the child fragment manager, which ties
                // it to this fragment rather than to the activity.
                final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.FrameLayoutMap, _mapFragment);
                ft.commit();
            }
            catch (Exception e)
            {
                // Any failure while building or attaching the map is logged, and the fields filled
                // above stay as they are.
                LogFile.e(e);
            }
        }
    }

    // ===== Public methods =========================================================================

    @Override
    public void onSimpleDialogPositiveButtonTap(String tag)
    {
        // Only the delete dialog's tag triggers deletion; other tags are ignored.
        if (tag.equals(DIALOG_DELETE))
            performDelete();
    }

    /**
     * Cancel leaves the record as it is.
     */
    @Override
    public void onSimpleDialogNegativeButtonTap(String tag)
    {
    }
}
