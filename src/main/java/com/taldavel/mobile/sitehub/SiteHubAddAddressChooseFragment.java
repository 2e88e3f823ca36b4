/*
 * Offers two ways to give a jobsite an address, both opening SiteHubAddAddressFragment inside
 * FragmentContainerActivity. One is manual entry, and the other fills in the current position when
 * a last known accurate location exists. onCreate reads the jobsite GUID and title from the host
 * intent and registers a receiver that finishes the host when the address-added broadcast arrives.
 * onDestroy unregisters that receiver.
 */
package com.taldavel.mobile.sitehub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobilelib.R;

public class SiteHubAddAddressChooseFragment extends Fragment {
	/**
	 * This is the jobsite GUID from the host intent's guid extra; it is forwarded unchanged to the
	 * address editor.
	 */
	String _jobsiteGuid;
	BroadcastReceiver _receiver;
	
	/**
	 * toHere false makes the editor load the stored address; both buttons use request code 7.
	 */
	private void AddAddressButtonClick() {
		Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
		intent.putExtra("fragmentClassName", "com.taldavel.mobile.sitehub.SiteHubAddAddressFragment");
		intent.putExtra("guid", _jobsiteGuid);
		intent.putExtra("toHere", false);
		startActivityForResult(intent, 7);
	}
	
	private void SetToHereButtonClick() {
		Location lastLocation = LocationHelper.getLastKnownAccurateLocation(getContext());
		// Without a recent accurate fix there is nothing to reverse-geocode, so the user is
		// pointed to manual entry.
		if (lastLocation == null) {
			SimpleDialogFragment.newInstance("Unable to determine current position, use Add Address Information").show(getFragmentManager(), null);
		} else {
			Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
			intent.putExtra("fragmentClassName", "com.taldavel.mobile.sitehub.SiteHubAddAddressFragment");
			intent.putExtra("guid", _jobsiteGuid);
			// toHere true makes the editor reverse-geocode the last known location into the
			// address fields.
			intent.putExtra("toHere", true);
			startActivityForResult(intent, 7);
		}
	}
	
	private void onSetToHereClick(View view) {
		SetToHereButtonClick();
	}

	private void onAddAddressClick(View view) {
		AddAddressButtonClick();
	}
	
	/**
	 * The arguments bundle is empty; onCreate takes its inputs from the activity intent.
	 */
	public static SiteHubAddAddressChooseFragment newInstance() {
		SiteHubAddAddressChooseFragment f = new SiteHubAddAddressChooseFragment();
		
		Bundle args = new Bundle();
		f.setArguments(args);
            
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getActivity().getIntent();
		_jobsiteGuid = intent.getStringExtra("guid");
		getActivity().setTitle(intent.getStringExtra("jobsiteName"));
		
		IntentFilter intentFilter = new IntentFilter("com.taldavel.mobile.net.SiteHub.AddressAdded");
		// SiteHubAddAddressFragment sends this action after saving, so this screen closes together
		// with the editor.
		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				getActivity().finish();
			}
		};
		getActivity().registerReceiver(_receiver, intentFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_receiver != null) {
			getActivity().unregisterReceiver(_receiver);
			_receiver = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_site_hub_add_address_choose, container, false);
		
		Button button = (Button) v.findViewById(R.id.buttonSetToHere);
		button.setOnClickListener(viewClicked -> onSetToHereClick(viewClicked));
		button = (Button) v.findViewById(R.id.buttonAddAddress);
		button.setOnClickListener(viewClicked -> onAddAddressClick(viewClicked));
		
		return v;
	}
}
