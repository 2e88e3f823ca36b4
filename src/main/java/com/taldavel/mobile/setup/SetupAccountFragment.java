/*
 * Collects an email, password and nickname on the account setup screen, stores them in app
 * settings and starts provisioning while a sync dialog is shown. The login button leads to
 * performProvisioning. onResume labels any environment other than PROD. provisionComplete records
 * the service type for operation code 0 and then hands off to the parent class.
 */
package com.taldavel.mobile.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.SyncDialogFragment;
import com.taldavel.mobile.synchronization.Synchronizer;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

public class SetupAccountFragment extends SetupSyncFragment {
	
	private void onButtonLoginClick(View v) {
		performProvisioning();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
		ViewGroup container, Bundle savedInstanceState)
	{
		// Parent setup runs first, but the view it returns is not used; this fragment's own layout
		// replaces it.
		super.onCreateView(inflater, container, savedInstanceState);
		
		getActivity().setTitle("TaldaVel Mobile");
		
		View v = inflater.inflate(R.layout.setup_account, container, false);
		
		Button btn = (Button) v.findViewById(R.id.ButtonLogIn);
		btn.setOnClickListener(v2 -> onButtonLoginClick(v2));
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		TextView txtServer = (TextView) getView().findViewById(R.id.TextViewServerKind);
		String envName = AppSettings.getEnvironmentName(getContext());
		// equals is called on the returned name, so settings must supply a non-null value; any
		// name other than PROD is shown as a label.
		if (envName.equals("PROD")) {
			txtServer.setVisibility(View.GONE);
		} else {
			txtServer.setText(envName);
			txtServer.setVisibility(View.VISIBLE);
		}
	}
	
	protected boolean performProvisioning() {
		// The connectivity check comes before any input is read; this is the only path that
		// returns false, and the missing-field path still returns true.
		if (!Misc.haveInternet(getContext())) {
			SimpleDialogFragment.newInstance("TaldaVel Mobile requires an internet connection. Establish a connection and try again.")
				.show(getFragmentManager(), null);
			return false;
		}
		
		// Each field is trimmed and then turned into null when empty, so input made only of
		// whitespace counts as missing.
		String email = Misc.nullIfEmpty(((EditText) getView().findViewById(R.id.EditTextEmailValue)).getText().toString().trim());
		String password = Misc.nullIfEmpty(((EditText) getView().findViewById(R.id.EditTextPasswordValue)).getText().toString().trim());
		String nickname = Misc.nullIfEmpty(((EditText) getView().findViewById(R.id.EditTextNicknameValue)).getText().toString().trim());
		
		if (email != null && password != null && nickname != null) {
			AppSettings.setCloudServiceEmail(getContext(), email);
			AppSettings.setCloudServicePassword(getContext(), password);
			AppSettings.setCloudServiceNickname(getContext(), nickname);
			// The stored auth token is cleared so that no token from earlier credentials stays
			// next to the new ones.
			AppSettings.setCloudServiceAuthToken(getContext(), null);
			
			SyncDialogFragment syncDialog = new SyncDialogFragment();
			syncDialog.show(getFragmentManager(), null);
			// The dialog is shown and then passed to the provisioning call; the NoNetworkCheck
			// variant fits because connectivity was checked at the top of this method.
			Synchronizer.provisionNoNetworkCheck(getContext(), syncDialog);
		} else {
			Misc.showMessage(getActivity(), "Enter an email address, password, and nickname for this device");
		}
		
		return true;
	}
	
	@Override
	public void provisionComplete(Integer op, Integer result, String payload) {
		// Only operation code 0 sets service type 1; every other code goes straight to the parent.
		if (op.intValue() == 0) {
			AppSettings.setServiceType(getContext(), 1);
		}
		
		super.provisionComplete(op, result, payload);
	}
}
