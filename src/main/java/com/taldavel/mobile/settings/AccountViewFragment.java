/*
 * Read-only screen that shows the stored cloud email and nickname, plus the environment name when
 * it is not "PROD". The Change button asks for confirmation through a dialog tagged
 * "confirmChange". A positive answer opens FragmentContainerActivity hosting AccountEditFragment,
 * named by class. Values are reread in onResume, so edits saved by that screen show when the user
 * returns. onStart records an analytics view.
 */
package com.taldavel.mobile.settings;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobilelib.R;

public class AccountViewFragment extends Fragment implements SimpleDialogFragment
	.SimplePositiveNegativeDialogFragmentListener
{

	//region Methods

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		getActivity().setTitle("Cloud Account");

		View rootView = inflater.inflate(R.layout.settings_account_view, container, false);

		Button buttonChange = (Button)rootView.findViewById(R.id.ButtonChange);
		// The lambda only forwards to onChangeClick, which opens the confirmation dialog.
		buttonChange.setOnClickListener((view) -> onChangeClick(view));

		return rootView;

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Retention keeps this fragment across configuration changes, so the confirmation dialog's
		// callback still has a target.
		setRetainInstance(true);
	}

	@Override
	public void onSimpleDialogNegativeButtonTap(String tag)
	{
		//cancel button tap, nothing to do
	}

	@Override
	public void onSimpleDialogPositiveButtonTap(String tag)
	{
		//confirmChange
		if (tag.equals("confirmChange"))
		{
			onButtonChangePositiveClick();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		TextView textViewEmail = (TextView)getView().findViewById(R.id.TextViewEmailValue);
		// Read on every resume rather than once, so returning from the edit activity shows the
		// newly saved values.
		textViewEmail.setText(AppSettings.getCloudServiceEmail(getContext()));

		TextView textViewNickname;
		textViewNickname = (TextView)getView().findViewById(R.id.TextViewNicknameValue);
		textViewNickname.setText(AppSettings.getCloudServiceNickname(getContext()));

		TextView textViewServerKind;
		textViewServerKind = (TextView)getView().findViewById(R.id.TextViewServerKind);

		String serverKind;
		serverKind = AppSettings.getEnvironmentName(getContext());

		if (serverKind.equals("PROD"))
		{
			textViewServerKind.setVisibility(View.GONE);
		}
		else
		{
			textViewServerKind.setText(serverKind);
			textViewServerKind.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Logged on each start, so returning to this screen counts as another view.
		AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_ACCOUNT_DETAIL);
	}
	//endregion

	//region Button Click Handlers

	private void onButtonChangeClick()
	{
		SimpleDialogFragment.newInstance(this, "Are you sure you want to change " +
			"these settings?", "Change", "Cancel").show(getFragmentManager(), "confirmChange");
	}

	private void onButtonChangePositiveClick()
	{
		//open edit activity
		Intent changeAccountIntent;
		changeAccountIntent = new Intent(getActivity().getApplicationContext(), FragmentContainerActivity.class);
		// The host activity builds its fragment from this name, so the string must match
		// AccountEditFragment's fully qualified class name.
		changeAccountIntent.putExtra("fragmentClassName", "com.taldavel.mobile.settings.AccountEditFragment");
		getActivity().startActivity(changeAccountIntent);
	}

	private void onChangeClick(View view)
	{
		onButtonChangeClick();
	}
	//endregion
}
