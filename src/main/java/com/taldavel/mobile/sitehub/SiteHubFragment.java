/*
 * Shows a jobsite dashboard that hosts five child fragments (feed, on-site, weather, map and
 * nearby) plus a shared banner photo, all keyed by one jobsite GUID. On start, a background thread
 * picks the jobsite from restored state, the persisted setting, or the nearest stored jobsite
 * under 2 miles away. It then posts to the UI thread to show either an intro or the jobsite, which
 * updateForJobsite pushes into every child. Choosing a location or receiving an address-added
 * broadcast sets _needsUpdate, and onResume turns that into a refresh. The banner photo is cached
 * under names built from jobsite GUID, photo GUID and timestamp, fetched through a DynamoDB table
 * plus S3, and can be replaced by a resized camera or gallery image that is uploaded back.
 */
package com.taldavel.mobile.sitehub;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.Upload;
import com.taldavel.mobile.aws.AmazonClient;
import com.taldavel.mobile.aws.SiteHubPhotoStoreTable;
import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.datamodel.Address;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.ImageUtil;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SiteHubFragment extends Fragment
{
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * the two must stay equal or a granted permission never reopens the photo dialog.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_CAMERA = 2;
    /**
     * Fixed photo identifier shared by the table lookup, the S3 key and the cache file names, so
     * upload, download and cache search all refer to the same record.
     */
    private final String BANNER_PHOTO_GUID = "DC563876-1C5D-4DAD-B118-201D0F656FC6";
    /**
     * Current jobsite, or null until one is resolved; written on the loader thread in initialize
     * and on the UI thread by results, restored from saved state, and read by the background photo
     * threads.
     */
    private String _jobsiteGuid;
    private String _jobsiteName;
    /**
     * Created in onCreateView on the UI thread, so background threads post their view updates
     * through it; initialize must not run before it exists.
     */
    private Handler _handler;
    /**
     * Guards initialize so the jobsite lookup thread starts at most once per fragment instance,
     * even though onStart runs on every return to the screen.
     */
    private boolean _isInitialized;
    /**
     * Set by the broadcast receiver or a jobsite-list result and consumed in onResume, which
     * clears it before refreshing so one change triggers one update.
     */
    private boolean _needsUpdate;
    /**
     * Holds the five child fragments in creation order; entries are only appended here.
     */
    private ArrayList<Fragment> _fragments;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired on the
     * same activity.
     */
    private BroadcastReceiver _receiver;

    // ============================ [ Lifecycle Methods ] ============================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Set up receiver
        IntentFilter filter = new IntentFilter("com.taldavel.mobile.net.SiteHub.AddressAdded");
        // Only marks the screen stale; the actual refresh waits for onResume so view work happens
        // while the fragment is visible.
        _receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                _needsUpdate = true;
            }
        };
        getActivity().registerReceiver(_receiver, filter);

        // Construct sub-fragments
        _fragments = new ArrayList<>();
        // All five children go into one transaction, and updateForJobsite later finds them by
        // these same container ids, so the ids here and there must match.
        FragmentTransaction tx = getChildFragmentManager().beginTransaction();
        SiteHubFeedFragment feedFrag = new SiteHubFeedFragment();
        tx.replace(R.id.RelativeLayoutFeedFragment, feedFrag);
        _fragments.add(feedFrag);
        SiteHubOnSiteFragment onSiteFrag = new SiteHubOnSiteFragment();
        tx.replace(R.id.RelativeLayoutOnSiteFragment, onSiteFrag);
        _fragments.add(onSiteFrag);
        SiteHubWeatherFragment weatherFrag = new SiteHubWeatherFragment();
        tx.replace(R.id.RelativeLayoutWeatherFragment, weatherFrag);
        _fragments.add(weatherFrag);
        SiteHubMapFragment mapFrag = new SiteHubMapFragment();
        tx.replace(R.id.RelativeLayoutMapFragment, mapFrag);
        _fragments.add(mapFrag);
        // The nearby panel comes from the bridge by class name rather than a constructor, so it is
        // typed only as Fragment and updated through the bridge's siteHubNearbyFragmentSetPlace.
        Fragment nearbyFrag = DNBridgeHolder.getBridge().createScreen("mobile.androidos.views.SiteHubNearbyFragment", null);
        tx.replace(R.id.RelativeLayoutNearbyFragment, nearbyFrag);
        tx.commit();
        _fragments.add(nearbyFrag);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved so a recreated fragment skips the settings and location lookup in initialize and
        // reopens the same jobsite.
        if (_jobsiteGuid != null)
        {
            outState.putString("jobsiteGuid", _jobsiteGuid);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Undoes the registration from onCreate; skipping it would leak the receiver registered
        // against the activity.
        getActivity().unregisterReceiver(_receiver);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Log screen show
        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_SITEHUB);

        // Start slow work, if internet is present
        if (Misc.haveInternet(getContext()))
        {
            initialize(getContext(), getView());
        }
        else
        {
            switchToNoInternetView(getView());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A jobsite picked from the location list arrives after onStart, so the change is applied
        // here.
        if (_isInitialized && _needsUpdate && Misc.haveInternet(getContext()))
        {
            _needsUpdate = false;
            updateForJobsite(_jobsiteGuid, getView(), getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Construct a handler for posting callbacks to the UI thread
        _handler = new Handler();

        // Inflate view
        View view = inflater.inflate(R.layout.sitehub_home, container, false);

        // Set up the menu button
        ImageButton btn = view.findViewById(R.id.ButtonMenu);
        if (btn != null)
        {
            btn.setOnClickListener(v -> onMenuButtonClicked(v));
        }

        Button btn2 = view.findViewById(R.id.ButtonLocations);
        if (btn2 != null)
        {
            btn2.setOnClickListener(v -> onChooseLocationsButtonClicked(v));
        }

        Button btn3 = view.findViewById(R.id.ButtonChangePhoto);
        if (btn3 != null)
        {
            btn3.setOnClickListener(v -> onChangePhotoButtonClicked(v));
        }

        Button btn4 = view.findViewById(R.id.ButtonSwitchToMapsApp);
        // Unlike the other buttons this one has no null check, so the layout must contain
        // ButtonSwitchToMapsApp.
        btn4.setOnClickListener(v -> onSwitchToMapsButtonClicked(v));

        // Populate fields from UI state
        if (savedInstanceState == null)
        {
            switchToLoadingView(view);
        }
        else
        {
            String g = savedInstanceState.getString("jobsiteGuid");
            if (g != null)
            {
                _jobsiteGuid = g;
            }
        }

        // Set up onclick for add address
        TextView addAddressTextView = view.findViewById(R.id.AddAddress);
        addAddressTextView.setOnClickListener(v -> onAddAddressClicked(v));

        LinearLayout addAddressLayout = view.findViewById(R.id.AddAddressView);
        // Hidden by default; updateForJobsite shows it only when the jobsite's address is
        // incomplete and the user may edit jobsites.
        addAddressLayout.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Add menu entry for changing location
        MenuItem item = menu.add(Menu.NONE, 6, Menu.NONE, "Change Location");
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal;
        // Gives the base class the first chance to consume the item; only unhandled items reach
        // the switch.
        retVal = super.onOptionsItemSelected(item);
        if (retVal)
        {
            return true;
        }
        switch (item.getItemId())
        {
            case 6:
                onButtonChooseLocationClick();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 23 is the jobsite list, and 10 (gallery) and 3023 (camera) share one photo handler;
        // request code 7 from the add-address screen has no case and falls through to super.
        switch (requestCode)
        {
            case 23:
                onResultJobsiteList(resultCode, data);
                break;
            case 10:
            case 3023:
                onActivityResultPhotoAdd(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // ============================ [ Event Handlers ] ============================

    private void onMenuButtonClicked(View v)
    {
        onButtonMenuClick();
    }

    private void onChooseLocationsButtonClicked(View v)
    {
        onButtonChooseLocationClick();
    }

    private void onChangePhotoButtonClicked(View v)
    {
        onButtonChoosePhotoClick();
    }

    private void onSwitchToMapsButtonClicked(View v) { onButtonGoToMapsClick(); }

    private void onIntroChooseLocationClicked(View v)
    {
        onButtonChooseLocationClick();
    }

    private void onNoInternetChooseLocationClicked(View v)
    {
        onButtonChooseLocationClick();
    }


    private void onPhotoSourceChosen(DialogInterface dialog, int which)
    {
        // The indices match the order of the options array in onButtonChoosePhotoClick: 0 is "Take
        // photo", 1 is the gallery.
        if (which == 0)
        {
            onButtonPhotoAddFromCamera();
        }

        if (which == 1)
        {
            onButtonPhotoAddFromGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_ACCESS_CAMERA:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0)
                {
                    // Every requested permission must have been granted
                    boolean allGranted = true;
                    for (int result : grantResults)
                    {
                        if (result != PackageManager.PERMISSION_GRANTED)
                        {
                            allGranted = false;
                        }
                    }

                    // On success the photo flow restarts from onButtonChoosePhotoClick, which now
                    // passes the permission check and shows the source dialog; on denial nothing
                    // happens.
                    if (allGranted)
                    {
                        onButtonChoosePhotoClick();
                    }
                }

                return;
            }
        }
    }

    // ============================ [ Menu Bar Handling ] ============================

    private void onButtonMenuClick()
    {
        // Forward request to containing activity.
        ContentActivity a = (ContentActivity)getActivity();
        // Assumes the host activity is a ContentActivity; any other host makes this cast throw.
        a.toggleDrawer();
    }

    private void onButtonChooseLocationClick()
    {
        Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
        intent.putExtra("fragmentClassName", "com.taldavel.mobile.sitehub.SiteHubJobsiteListFragment");
        // The chosen jobsite comes back through onActivityResult with request code 23 and a
        // "jobsiteGuid" extra.
        startActivityForResult(intent, 23);
    }

    private void onButtonGoToMapsClick()
    {
        // These initial values are kept when the jobsite has no coordinates and geocoding gives no
        // result or fails, and they still go into the URI.
        Double latitude = 999999999.0;
        Double longitude = 999999999.0;

        //analytics start
        AnalyticsHelper.tap(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_SITEHUB_MAP_CARD, AnalyticsHelper.ANALYTICS_PROPERTY_DIRECTIONS_BUTTON);
        //find current jobsite
        DataContext dataContext = new DataContext(getContext());
        dataContext.open();
        Jobsite jobsite = Jobsite.fetchWithGuid(dataContext, _jobsiteGuid);
        dataContext.close();
        if (jobsite == null)
            return;
        // Stored coordinates win; the address is geocoded only when at least one coordinate is
        // missing and an address exists, and a jobsite with neither keeps the initial values.
        if((jobsite.getLatitude() == null || jobsite.getLongitude() == null) && jobsite.getAddress() != null)
        {
            // Non-empty parts are joined with ", " in street, city, state, zip order, with no
            // separator before the first part; for example an empty street, city "Springfield" and
            // zip "12345" give "Springfield, 12345".
            StringBuffer sb = new StringBuffer();
            if(jobsite.getAddress().getAddress1() != null && jobsite.getAddress().getAddress1().length() > 0)
            {
                if(sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(jobsite.getAddress().getAddress1());
            }
            if(jobsite.getAddress().getCity() != null && jobsite.getAddress().getCity().length() > 0)
            {
                if(sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(jobsite.getAddress().getCity());
            }
            if(jobsite.getAddress().getState() != null && jobsite.getAddress().getState().length() > 0)
            {
                if(sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(jobsite.getAddress().getState());
            }
            if(jobsite.getAddress().getZip() != null && jobsite.getAddress().getZip().length() > 0)
            {
                if(sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(jobsite.getAddress().getZip());
            }
            String addressString = sb.toString();
            Geocoder coder = new Geocoder(getContext());
            List<android.location.Address> result;
            try
            {
                // Asks for at most one match and uses only its coordinates; an IOException from
                // the geocoder is printed and the maps app still opens with the initial values.
                result = coder.getFromLocationName(addressString, 1);
                if (result != null && result.size() > 0)
                {
                    android.location.Address first = result.get(0);
                    latitude = first.getLatitude();
                    longitude = first.getLongitude();
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        else if (jobsite.getLatitude() != null && jobsite.getLongitude() != null)
        {
            latitude = jobsite.getLatitude();
            longitude = jobsite.getLongitude();
        }
        // Locale.ENGLISH keeps a period as the decimal separator, which the geo URI needs; %f
        // writes six decimals, so 40.5 becomes "40.500000", and the name in parentheses labels the
        // pin.
        String uri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)", latitude, longitude, latitude, longitude, jobsite.getName());
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }

    private void onButtonPhotoAddFromCamera()
    {
        try
        {
            Intent i = null;
            // Camera mode 0 uses the in-app capture screen; any other mode uses the system capture
            // intent, which writes into the temp photo file. Both return with request code 3023.
            if (AppSettings.getCameraMode(getContext()) == 0)
            {
                i = new Intent(getContext(), FragmentContainerActivity.class);
                i.putExtra("fragmentClassName", "com.taldavel.mobile.common.CwacCameraCaptureFragment");
            }
            else
            {
                i = Misc.createImageCaptureIntent(getContext(), getTempPhotoFile());
            }

            startActivityForResult(i, 3023);
        }
        catch (ActivityNotFoundException anfe)
        {
            //display an error message
            String errorMessage = "Camera not available";
            Toast toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void onButtonPhotoAddFromGallery()
    {
        try
        {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // A chooser lists every app that can supply an image; the picked content Uri comes
            // back in the result data under request code 10.
            startActivityForResult(Intent.createChooser(intent, "Choose Photo"), 10);
        }
        catch (ActivityNotFoundException anfe)
        {
            //display an error message
            String errorMessage = "Gallery not available";
            Toast toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void onButtonChoosePhotoClick()
    {
        String title = "Change this photo for everyone";
        String[] options = {"Take photo", "Select photo from Gallery"};
        final DialogInterface.OnClickListener alertDialogListener = (dialog, which) -> onPhotoSourceChosen(dialog, which);

        // The camera permission is checked before the dialog opens, so the gallery option is only
        // offered once it is granted as well.
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The grant is handled asynchronously in onRequestPermissionsResult, which calls this
            // method again.
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_ACCESS_CAMERA);
        }
        else
        {
            // Devices without a camera skip the dialog and go straight to the gallery picker.
            if (Misc.hasFeatureCamera(getContext()))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(title);
                builder.setItems(options, alertDialogListener);
                builder.show();
            }
            else
            {
                onButtonPhotoAddFromGallery();
            }
        }


    }


    private void onAddAddressClicked(View v)
    {
        Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
        intent.putExtra("fragmentClassName", "com.taldavel.mobile.sitehub.SiteHubAddAddressChooseFragment");
        intent.putExtra("guid", _jobsiteGuid);
        intent.putExtra("jobsiteName", _jobsiteName);
        // Request code 7 has no case in onActivityResult; the refresh after adding an address
        // arrives through the AddressAdded broadcast instead.
        startActivityForResult(intent, 7);
    }

    // ============================ [ Jobsite Files Logic ] ============================

    private File getTempPhotoFile()
    {
        // The same fixed path serves as the camera capture target, the gallery copy target and the
        // resize output, and onActivityResultPhotoAdd treats its existence as proof the photo came
        // from the camera.
        return new File(Misc.getExternalTempFolder(getContext()), "capturephoto");
    }

    // ============================ [ Methods for Scalable Jobsite Processing ] ============================

    private static String findPresentJobsite(Context context)
    {
        // With no accurate last location the method gives up at once, and initialize falls back to
        // the intro view.
        Location location = LocationHelper.getLastKnownAccurateLocation(context);
        if (location == null)
        {
            return null;
        }

        DataContext dataContext = new DataContext(context);
        dataContext.open();

        Cursor cursor = dataContext.select("SELECT Guid, Latitude, Longitude FROM tb_Jobsite");
        String guid = null;
        // Starts the search at 3 miles, so only jobsites closer than that can be picked; the check
        // after the loop narrows the limit to under 2.
        double minDistance = 3;
        while (!cursor.isAfterLast())
        {
            String g = FormatSql.stringFromSql(cursor, 0);
            Double latitude = FormatSql.doubleFromSql(cursor, 1);
            Double longitude = FormatSql.doubleFromSql(cursor, 2);
            // Jobsites without both coordinates are skipped rather than treated as being at 0,0.
            if (latitude != null && longitude != null)
            {
                float[] results = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
                // Convert meters to miles
                float distance = (float) (results[0] * 3.28 / 5280);
                if (distance < minDistance)
                {
                    minDistance = distance;
                    guid = g;
                }
            }

            cursor.moveToNext();
        }
        cursor.close();

        dataContext.close();

        // If the nearest jobsite is 2 miles or further away, return empty
        if (guid == null || minDistance >= 2)
        {
            return null;
        }

        return guid;
    }

    private void initialize(Context ctx, View template)
    {
        if (!_isInitialized)
        {
            _isInitialized = true;
            new Thread()
            {
                @Override
                public void run()
                {
                    // Resolution order is restored state, then the persisted setting, then the
                    // nearest jobsite by location; each later step runs only while the GUID is
                    // still null.
                    if (_jobsiteGuid == null)
                    {
                        // Try to use persisted jobsite GUID
                        String g = AppSettings.getSiteHubJobsiteGuid(ctx);
                        if (g != null)
                        {
                            // Make sure it is valid
                            DataContext dataContext = new DataContext(ctx);
                            dataContext.open();
                            Jobsite jobsite = Jobsite.fetchWithGuid(dataContext, g);
                            dataContext.close();
                            if (jobsite != null)
                            {
                                _jobsiteGuid = g;
                            }
                        }
                    }

                    if (_jobsiteGuid == null)
                    {
                        // Try to find a present jobsite
                        _jobsiteGuid = findPresentJobsite(ctx);
                    }

                    if (_jobsiteGuid == null)
                    {
                        // Can't find a jobsite, show the introduction form
                        _handler.post(() -> showIntro(template));
                    }
                    else
                    {
                        // Use the GUID that was determined
                        _handler.post(() -> updateJobsite(template, ctx));
                    }
                }

                private void updateJobsite(View template, Context ctx)
                {
                    updateForJobsite(_jobsiteGuid, template, ctx);
                }

                private void showIntro(View template)
                {
                    switchToIntroView(template);
                }
            }.start();
        }
    }

    private boolean moveFile(String inputPath, String outputPath)
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            File outFile = new File(outputPath);
            // An existing destination is removed first so the copy starts from an empty file.
            if (outFile.exists())
            {
                outFile.delete();
            }

            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            // Copies in 4 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file
            out.flush();
            out.close();
            out = null;

            // delete the original file
            new File(inputPath).delete();
            return true;
        }
        catch (FileNotFoundException fnfe1)
        {
            LogFile.e(fnfe1.getMessage());
        }
        catch (Exception e)
        {
            LogFile.e(e.getMessage());
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
            }
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
            }
        }

        return false;
    }

    private void onActivityResultPhotoAdd(int resultCode, Intent data)
    {
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }

        try
        {
            File tempPhotoFile;
            // A leftover temp file means the camera wrote there; otherwise the gallery's content
            // Uri is copied into the same path so both sources continue identically.
            if (getTempPhotoFile().exists())
            {
                // Photo taken
                tempPhotoFile = getTempPhotoFile();
            }
            else
            {
                // Photo selected from gallery
                Uri uri = data.getData();

                tempPhotoFile = getTempPhotoFile();
                Misc.writeDataAtUriToFile(getContext(), uri, tempPhotoFile);
            }

            // Set up options for scaling down
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTempStorage = new byte[32 * 1024];
            // A sample size of 2 decodes every second pixel in each direction, so a 4000×3000
            // image decodes as 2000×1500 before the resize step.
            options.inSampleSize = 2;

            // Decode the image file
            Bitmap src = BitmapFactory.decodeFile(tempPhotoFile.getAbsolutePath(), options);
            if (src != null)
            {
                // Resize it to a small footprint
                Bitmap resized = ImageUtil.resizeBitmap(src, 1000);

                // Write resized bitmap to the temp photo file
                writeBitmapToFile(resized, tempPhotoFile);

                uploadNewJobsitePhoto(getContext(), tempPhotoFile);

                // Populate the image view in the UI
                ImageView photoImageView = getView().findViewById(R.id.imageView);
                // The new photo is shown right away, while the upload continues on its own thread.
                photoImageView.setImageBitmap(resized);
            }
            else
            {
                LogFile.e("STHB:PhotoRaw: decoded bitmap file image was null");
                // File may not have actually been a decodable bitmap
                String result = "Unable to take picture";
                Toast toast = Toast.makeText(getContext(), DNBridgeHolder.getBridge().localize(result), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        catch (Exception e)
        {
            LogFile.e(e);
        }
    }

    private void onResultJobsiteList(int resultCode, Intent data)
    {
        switch (resultCode)
        {
            // Cancelled or other results are ignored, leaving the current jobsite unchanged.
            case Activity.RESULT_OK:
                onResultJobsiteListOK(data);
        }
    }

    // ============================ [ Models Helper Methods ] ============================

    private boolean addressIsCompleteForSitehub(Address address)
    {
        // Check whether the address has everything SiteHub needs
        if (address == null)
        {
            return false;
        }

        // Either a street line or a city is enough, but state, zip and location are all required;
        // an address with city, state and zip but no location counts as incomplete.
        if (address.getAddress1() == null && address.getCity() == null)
        {
            return false;
        }

        if (address.getState() == null)
        {
            return false;
        }

        if (address.getZip() == null)
        {
            return false;
        }

        if (address.getLocation() == null)
        {
            return false;
        }

        return true;
    }

    private boolean addressHasInformation(Address address)
    {
        // Check whether the address has any info that would be useful for SiteHub
        if (address == null)
        {
            return false;
        }

        // Any single non-null field counts, and an empty string is non-null, so it counts too;
        // this only chooses between "complete" and "add" wording in updateForJobsite.
        if (address.getAddress1() != null)
        {
            return true;
        }

        if (address.getAddress2() != null)
        {
            return true;
        }

        if (address.getCity() != null)
        {
            return true;
        }

        if (address.getState() != null)
        {
            return true;
        }

        if (address.getZip() != null)
        {
            return true;
        }

        if (address.getLocation() != null)
        {
            return true;
        }

        return false;
    }

    // ============================ [ Presentation View Helper Methods ] ============================

    private void switchToLoadingView(View template)
    {
        // Hides the header and content together, so only the progress bar is visible until
        // initialize finishes.
        template.findViewById(R.id.LinearLayoutProgressBar).setVisibility(View.VISIBLE);
        template.findViewById(R.id.LinearLayoutIntro).setVisibility(View.GONE);
        template.findViewById(R.id.LinearLayoutNoInternet).setVisibility(View.GONE);
        template.findViewById(R.id.RelativeLayoutHeader).setVisibility(View.GONE);
        template.findViewById(R.id.LinearLayoutContent).setVisibility(View.GONE);
    }

    private void switchToIntroView(View template)
    {
        // The intro keeps the header but hides the location and photo buttons, since there is no
        // jobsite to change yet.
        template.findViewById(R.id.LinearLayoutProgressBar).setVisibility(View.GONE);
        template.findViewById(R.id.LinearLayoutIntro).setVisibility(View.VISIBLE);
        template.findViewById(R.id.LinearLayoutNoInternet).setVisibility(View.GONE);
        template.findViewById(R.id.RelativeLayoutHeader).setVisibility(View.VISIBLE);
        template.findViewById(R.id.ButtonLocations).setVisibility(View.GONE);
        template.findViewById(R.id.ButtonChangePhoto).setVisibility(View.GONE);

        Button chooseLocation = template.findViewById(R.id.ButtonChooseLocation);
        // The intro and no-internet views share ButtonChooseLocation, so each view rewires its
        // click listener whenever it is shown.
        chooseLocation.setOnClickListener(v -> onIntroChooseLocationClicked(v));
    }

    private void switchToJobsiteView(View template)
    {
        template.findViewById(R.id.LinearLayoutProgressBar).setVisibility(View.GONE);
        template.findViewById(R.id.LinearLayoutIntro).setVisibility(View.GONE);
        template.findViewById(R.id.LinearLayoutNoInternet).setVisibility(View.GONE);
        template.findViewById(R.id.RelativeLayoutHeader).setVisibility(View.VISIBLE);
        template.findViewById(R.id.ButtonLocations).setVisibility(View.VISIBLE);
        template.findViewById(R.id.ButtonChangePhoto).setVisibility(View.VISIBLE);
        // The only view switch that shows the location and photo buttons and the content area
        // together.
        template.findViewById(R.id.LinearLayoutContent).setVisibility(View.VISIBLE);
    }

    private void switchToNoInternetView(View template)
    {
        template.findViewById(R.id.LinearLayoutProgressBar).setVisibility(View.GONE);
        template.findViewById(R.id.LinearLayoutIntro).setVisibility(View.GONE);
        template.findViewById(R.id.LinearLayoutNoInternet).setVisibility(View.VISIBLE);
        template.findViewById(R.id.RelativeLayoutHeader).setVisibility(View.VISIBLE);
        template.findViewById(R.id.ButtonLocations).setVisibility(View.GONE);
        template.findViewById(R.id.ButtonChangePhoto).setVisibility(View.GONE);

        Button chooseLocation = template.findViewById(R.id.ButtonChooseLocation);
        chooseLocation.setOnClickListener(v -> onNoInternetChooseLocationClicked(v));
    }

    private void onResultJobsiteListOK(Intent data)
    {
        // The refresh is deferred: setting _needsUpdate lets onResume, which runs after this
        // result, call updateForJobsite once.
        String g = data.getExtras().getString("jobsiteGuid");
        if (g != null)
        {
            _jobsiteGuid = g;
            _needsUpdate = true;
        }
    }

    private void writeBitmapToFile(Bitmap bmp, File file)
    {
        FileOutputStream fos = null;
        try
        {
            // Open the file output stream
            fos = new FileOutputStream(file.getAbsolutePath());

            // Write the bitmap data to the output stream
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos))
                throw new IOException("STHB:BitmapCompressFailed");

            // Close the output stream;
            fos.close();
        }
        catch (Exception e)
        {
            LogFile.e(e);
            file.delete();
        }
        finally
        {
            // The stream may already be closed by the try block, and closing a FileOutputStream
            // twice has no effect. On a write error the partial file is deleted, so the caller
            // has no file to upload.
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {

                }
            }
        }
    }

    private void updateForJobsite(String guid, View template, Context ctx)
    {
        // A null GUID returns before anything is persisted or shown, leaving the current view
        // unchanged.
        if (guid == null)
        {
            return;
        }

        // Persist the current jobsite GUID
        AppSettings.setSiteHubJobsiteGuid(ctx, guid);

        // Prepare jobsite banner photo
        ImageView photoImageView = template.findViewById(R.id.imageView);
        // Clears the previous jobsite's banner so it is not shown while the new photo is loaded
        // from cache or downloaded.
        photoImageView.setImageBitmap(null);

        // Switch to the jobsite view
        switchToJobsiteView(template);

        // Pass new jobsite GUID to sub-fragments
        Bundle args = new Bundle();
        args.putString("jobsiteGuid", guid);

        // Feed
        SiteHubFeedFragment feedFrag = (SiteHubFeedFragment)getChildFragmentManager().findFragmentById(R.id.RelativeLayoutFeedFragment);
        feedFrag.reset();
        feedFrag.setArguments(args);
        feedFrag.performUpdate(true);

        // On Site
        SiteHubOnSiteFragment onSite = (SiteHubOnSiteFragment)getChildFragmentManager().findFragmentById(R.id.RelativeLayoutOnSiteFragment);
        onSite.setArguments(args);
        onSite.performUpdate(true);

        // Weather
        SiteHubWeatherFragment weather = (SiteHubWeatherFragment)getChildFragmentManager().findFragmentById(R.id.RelativeLayoutWeatherFragment);
        weather.setArguments(args);
        weather.performUpdate(true);

        // Map
        SiteHubMapFragment mapFrag = (SiteHubMapFragment)getChildFragmentManager().findFragmentById(R.id.RelativeLayoutMapFragment);
        mapFrag.setArguments(args);
        mapFrag.performUpdate();

        // Nearby

        DataContext dataContext = new DataContext(ctx);
        dataContext.open();
        Jobsite jobsite = Jobsite.fetchWithGuid(dataContext, guid);
        dataContext.close();

        Fragment nearbyFrag = getChildFragmentManager().findFragmentById(R.id.RelativeLayoutNearbyFragment);
        // The nearby panel needs both city and state; if either is missing, or the jobsite is
        // gone, it gets a null place and zero coordinates.
        if (jobsite == null ||
                jobsite.getAddress() == null ||
                jobsite.getAddress().getCity() == null ||
                jobsite.getAddress().getState() == null)
        {
            DNBridgeHolder.getBridge().siteHubNearbyFragmentSetPlace(nearbyFrag, null, 0, 0);
        }
        else
        {
            // Builds "City,State" with no space, for example "Springfield,IL"; a missing latitude
            // or longitude is passed as 0.
            String searchLocation = jobsite.getAddress().getCity() + "," + jobsite.getAddress().getState();
            double lat = 0;
            if (jobsite.getLatitude() != null)
            {
                lat = jobsite.getLatitude().doubleValue();
            }
            double lon = 0;
            if (jobsite.getLongitude() != null)
            {
                lon = jobsite.getLongitude().doubleValue();
            }
            DNBridgeHolder.getBridge().siteHubNearbyFragmentSetPlace(nearbyFrag, searchLocation, lat, lon);
        }
        // A jobsite missing from the local table stops here, so the name, add-address panel, title
        // and photo keep their earlier state.
        if (jobsite == null)
        {
            return;
        }
        _jobsiteName = jobsite.getName();

        LinearLayout addAddressLayout = template.findViewById(R.id.AddAddressView);

        // The prompt appears only when the address lacks what SiteHub needs and the user holds the
        // edit-jobsite security option; its text depends on whether any field is filled in.
        if (addressIsCompleteForSitehub(jobsite.getAddress()) == false &&
                SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionEditJobsite, ctx))
        {
            TextView addAddressTextView = template.findViewById(R.id.AddAddress);
            if (addressHasInformation(jobsite.getAddress()))
            {
                addAddressTextView.setText("TAP TO COMPLETE ADDRESS");
            }
            else
            {
                addAddressTextView.setText("TAP TO ADD ADDRESS");
            }

            addAddressLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            addAddressLayout.setVisibility(View.GONE);
        }

        TextView siteNameView = template.findViewById(R.id.TextViewJobsiteName);
        // The title text is built by Jobsite.getDescription from the stored view settings for
        // entity kind 2, the name and the id number.
        String description = Jobsite.getDescription(AppSettings.getEntityViewSettings(ctx, 2), jobsite.getName(), jobsite.getIdNumber());
        siteNameView.setText(description);

        // Use cached photo, if it exists
        File cachedPhoto = findPhotoInCache(ctx, guid, BANNER_PHOTO_GUID, null);
        if (cachedPhoto != null)
        {
            // Set the photo in the view
            updatePhotoFromFile(template, cachedPhoto);
            LogFile.i("STHB:UsingCachedPhoto:" + guid);
        }

        // Download any new photos in the background
        downloadCurrentJobsitePhoto(template, ctx);
    }

    private void updatePhotoFromFile(View template, File cachedPhoto)
    {
        if (template != null)
        {
            // Set up options
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTempStorage = new byte[32 * 1024];

            // No sample size is set here because cached files were already resized before upload
            // or came from the store.
            Bitmap photoBmp = BitmapFactory.decodeFile(cachedPhoto.getAbsolutePath(), options);
            ImageView photoImageView = template.findViewById(R.id.imageView);
            photoImageView.setImageBitmap(photoBmp);
        }
    }

    private void downloadCurrentJobsitePhoto(View template, Context ctx)
    {
        // Runs off the UI thread because the table lookup and S3 transfer block; only the final
        // view update is posted back through _handler.
        new Thread()
        {
            @Override
            public void run()
            {
                String cloudServiceCompanyGuid = AppSettings.getCloudServiceCompanyGuid(ctx);
                if (cloudServiceCompanyGuid == null)
                {
                    return;
                }

                if (_jobsiteGuid == null)
                {
                    return;
                }
                String photoGuid = BANNER_PHOTO_GUID;

                // Attempt to download the photo for the current jobsite
                Map<String, AttributeValue> item = SiteHubPhotoStoreTable.getSiteHubPhoto(cloudServiceCompanyGuid, _jobsiteGuid, photoGuid, ctx);
                // No table row means no banner exists for this jobsite, and the cached photo, if
                // any, stays in place.
                if (item != null)
                {
                    String dateTime = item.get("DateTime").getS();
                    // Looks for a cache file with the exact timestamp from the table; a match
                    // means the cached photo is current and nothing is downloaded.
                    File cached = findPhotoInCache(ctx, _jobsiteGuid, photoGuid, dateTime);
                    if (cached == null)
                    {
                        try
                        {
                            // Delete any old files that might be for different dates for this jobsite
                            deleteCacheFilesWithPrefix(_jobsiteGuid, ctx);

                            String fileName = _jobsiteGuid + "_" + photoGuid + "_" + dateTime;
                            String photoTempPath = ctx.getCacheDir().getAbsolutePath() + "/" + fileName;
                            File photoTempFile = new File(photoTempPath);

                            String key = item.get("S3Key").getS();
                            String bucket = AmazonClient.prependS3Suffix("mobile-sitehub-photo-store", ctx);
                            Download downloadRequest = AmazonClient.getInstance().s3(ctx).download(bucket, key, photoTempFile);
                            // Polls the transfer once a second until it finishes; the photo is
                            // posted to the view after the loop however the transfer ended.
                            while (!downloadRequest.isDone())
                            {
                                Thread.sleep(1000);
                            }

                            // Set the photo in the view
                            _handler.post(() -> setPhotoFromFile(template, photoTempFile));
                            LogFile.i("STHB:FinishedPhotoUpdateFor:" + _jobsiteGuid);
                        }
                        catch (Exception e)
                        {
                            LogFile.e(e);
                        }
                    }
                }
            }

            private void setPhotoFromFile(View template, File src)
            {
                updatePhotoFromFile(template, src);
            }
        }.start();
    }

    private void deleteCacheFilesWithPrefix(String prefix, Context ctx)
    {
        // Files are collected first and deleted in a second pass. Matching is by name prefix only,
        // so every cache entry whose name starts with the given GUID is removed.
        File[] files = new File(ctx.getCacheDir().getAbsolutePath()).listFiles();
        ArrayList<File> delete = new ArrayList<>();
        for (File f : files)
        {
            String name = f.getName();
            if (name.startsWith(prefix))
            {
                delete.add(f);
            }
        }
        for (File f : delete)
        {
            f.delete();
        }
    }

    private void uploadNewJobsitePhoto(Context ctx, File temporaryFile)
    {
        // Runs on its own thread because the file move, table write and S3 upload all block;
        // nothing here touches the view.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    String cloudServiceCompanyGuid = AppSettings.getCloudServiceCompanyGuid(ctx);
                    if (cloudServiceCompanyGuid == null)
                    {
                        return;
                    }

                    if (_jobsiteGuid == null)
                    {
                        return;
                    }

                    LogFile.i("STHB:BeganPhotoUploadFor:" + _jobsiteGuid);

                    // Delete any old files that might be for different dates for this jobsite
                    deleteCacheFilesWithPrefix(_jobsiteGuid, ctx);

                    // Construct photo info
                    String photoGuid = BANNER_PHOTO_GUID;
                    // The timestamp goes into both the cache file name and the table row, so a
                    // later download reading the same DateTime finds this file and skips fetching
                    // it again.
                    String dateTime = Misc.formatDateWithMsForXml(new Date());
                    String fileName = _jobsiteGuid + "_" + photoGuid + "_" + dateTime;
                    String photoTempPath = ctx.getCacheDir().getAbsolutePath() + "/" + fileName;
                    File photoTempFile = new File(photoTempPath);

                    // Move the photo to a place we can safely use it
                    boolean success = moveFile(temporaryFile.getAbsolutePath(), photoTempFile.getAbsolutePath());
                    // If the move fails nothing is written to the table or S3; the temp file may
                    // still be in place.
                    if (!success)
                    {
                        LogFile.e("STHB:FailedPhotoFileMove");
                        return;
                    }

                    // Update the table entry
                    String employeeGuid = AppSettings.getEmployeeGuid(ctx);
                    if (employeeGuid == null)
                    {
                        // "-" stands in for a missing employee GUID so the UploadedByGuid
                        // attribute is still written.
                        employeeGuid = "-";
                    }
                    // The key has no timestamp, so each new upload for the same company, jobsite
                    // and photo writes to the same S3 object; only the table's DateTime tells
                    // versions apart.
                    String key = String.format(Locale.US, "%s_%s_%s", cloudServiceCompanyGuid, _jobsiteGuid, photoGuid);
                    String bucket = AmazonClient.prependS3Suffix("mobile-sitehub-photo-store", ctx);
                    Bundle bundle = new Bundle();
                    bundle.putString("CompanyGuid_LocationGuid", String.format(Locale.US, "%s_%s", cloudServiceCompanyGuid, _jobsiteGuid));
                    bundle.putString("CompanyGuid", cloudServiceCompanyGuid);
                    bundle.putString("PhotoGuid", photoGuid);
                    bundle.putString("DateTime", dateTime);
                    bundle.putString("UploadedByGuid", employeeGuid);
                    bundle.putString("S3Bucket", bucket);
                    bundle.putString("S3Key", key);
                    // The table row is written before the upload starts, so for a while it can
                    // carry the new DateTime while S3 still holds the previous object.
                    SiteHubPhotoStoreTable.putSiteHubPhoto(bundle, ctx);

                    // Upload the photo to S3
                    Upload uploadRequest = AmazonClient.getInstance().s3(ctx).upload(bucket, key, photoTempFile);
                    // Blocks this worker thread, checking once a second, until the upload
                    // completes.
                    while (!uploadRequest.isDone())
                    {
                        Thread.sleep(1000);
                    }

                    LogFile.i("STHB:FinishedPhotoUploadFor:" + _jobsiteGuid);
                }
                catch (Exception e)
                {
                    LogFile.e(e);
                }
            }
        }.start();
    }

    private File findPhotoInCache(Context ctx, String jobsiteGuid, String photoGuid, String dateTime)
    {
        // The name is "jobsiteGuid_photoGuid", plus "_dateTime" when a date is given; without a
        // date, the prefix matches a cached file of any date.
        String filename = String.format(Locale.US, "%s_%s", jobsiteGuid, photoGuid);
        if (dateTime != null)
        {
            filename = String.format(Locale.US, "%s_%s", filename, dateTime);
        }

        File[] files = new File(ctx.getCacheDir().getAbsolutePath()).listFiles();
        File cachedPhoto = null;
        // Returns the first file whose name starts with the prefix, in whatever order listFiles
        // gives, or null when none matches.
        for (File f : files)
        {
            String name = f.getName();
            if(name.startsWith(filename))
            {
                cachedPhoto = f;
                LogFile.i("STHB:PhotoInCache:" + name);
                break;
            }
        }

        return cachedPhoto;
    }
}
