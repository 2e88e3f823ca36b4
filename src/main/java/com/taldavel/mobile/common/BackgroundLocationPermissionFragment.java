/*
 * Hosts a screen in FragmentContainerActivity that asks for fine, coarse and background location
 * permissions. The show overloads start the container with this class name and an "arg" Bundle.
 * close() sends that Bundle back as the activity result. Cancel closes with RESULT_CANCELED. The
 * update button issues the permission request and then closes with RESULT_OK.
 */
package com.taldavel.mobile.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobilelib.R;

public class BackgroundLocationPermissionFragment extends Fragment
{
  /**
   * Request code passed to requestPermissions; onRequestPermissionsResult is not overridden here.
   */
  public static final int PERMISSION_CODE = 606;

  /**
   * Copies the launching intent's "arg" Bundle into the result, so the caller's onActivityResult
   * gets back the same context it passed to show.
   */
  private void close(int resultCode)
  {
    Intent intent = new Intent();
    intent.putExtra("arg", getActivity().getIntent().getBundleExtra("arg"));
    getActivity().setResult(resultCode, intent);
    getActivity().finish();
  }

  /**
   * FragmentContainerActivity is given the class name to create, and the result comes back to this
   * fragment's onActivityResult under the given code.
   */
  public static void show(Fragment fragment, Bundle arg, int code)
  {
    Intent intent = new Intent(fragment.getContext(), FragmentContainerActivity.class);
    intent.putExtra("fragmentClassName", "com.taldavel.mobile.common.BackgroundLocationPermissionFragment");
    intent.putExtra("arg", arg);
    fragment.startActivityForResult(intent, code);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps the fragment across configuration changes of the container
    // activity.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    getActivity().setTitle(DNBridgeHolder.getBridge().localize("Background Location Permissions"));
    View view = inflater.inflate(R.layout.common_background_location_permission, container, false);
    Button button = view.findViewById(R.id.cancel);
    button.setOnClickListener(v -> close(Activity.RESULT_CANCELED));
    button = view.findViewById(R.id.updateSettingsButton);
    button.setOnClickListener(v ->
    {
      // The activity finishes right after the request is issued, so RESULT_OK means the request
      // was made, not that any permission was granted.
      BackgroundLocationPermissionFragment.this.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_CODE);
      close(Activity.RESULT_OK);
    });
    return view;
  }

  /**
   * Same launch as the Fragment overload, with the result delivered to the activity's
   * onActivityResult.
   */
  public static void show(Activity activity, Bundle arg, int code)
  {
    Intent intent = new Intent(activity, FragmentContainerActivity.class);
    intent.putExtra("fragmentClassName", "com.taldavel.mobile.common.BackgroundLocationPermissionFragment");
    intent.putExtra("arg", arg);
    activity.startActivityForResult(intent, code);
  }
}
