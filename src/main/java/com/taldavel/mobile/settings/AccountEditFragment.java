/*
 * Edit form for the cloud account's email, password and nickname. onCreate loads the values from
 * AppSettings, and text watchers keep the fields current on every edit. Back or Cancel with
 * changes asks "Do you want to save your changes?"; Yes runs the same save path as the Save
 * button. Saving with no changes just closes the screen. Otherwise, once all three fields are
 * non-empty, it starts AccountCheckDialogFragment with request code 24. That dialog persists the
 * values itself, and a result for 24 then finishes the activity. The fragment is retained, so
 * edits survive configuration changes.
 */
package com.taldavel.mobile.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobilelib.R;

public class AccountEditFragment
	extends Fragment
	implements HostedActivityHooks, SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener
{

	// region Fields

	private String mEmail;
	private String mPassword;

	private String mNickname;
	// endregion
	// region HostedActivityHooks Methods

	@Override
	public boolean onBackButton()
	{
		//changes were made, ask to save them
		if (areFieldsChanged())
		{
			// The "saveChanges" tag is what routes the answer to the positive and negative
			// callbacks below.
			SimpleDialogFragment.newInstance(this, "Do you want to save your changes?", "Yes", "No").show
				(getFragmentManager(), "saveChanges");
			// Returning true tells the host that the back press was consumed.
			return true;
		}
		else
		{
			//no changes were made
			return false;
		}
	}
	// endregion
	// region Methods

	public boolean areFieldsValid()
	{
		// All three fields must be non-empty. A whitespace-only value passes, since only length is
		// checked.
		if (mEmail.length() == 0 || mPassword.length() == 0 || mNickname.length() == 0)
		{
			//a required field is empty
			SimpleDialogFragment.newInstance("Email address and password are required").show(getFragmentManager(),
				null);
			return false;
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		getActivity().setTitle("Cloud Account");

		final View rootView = inflater.inflate(R.layout.settings_account_edit, container, false);

		Button buttonSave;
		buttonSave = (Button)rootView.findViewById(R.id.ButtonSave);
		buttonSave.setOnClickListener((view) -> onSaveClick(view));

		Button buttonCancel;
		buttonCancel = (Button)rootView.findViewById(R.id.ButtonCancel);
		buttonCancel.setOnClickListener((view) -> onCancelClick(view));

		EditText editTextEmailValue;
		editTextEmailValue = (EditText)rootView.findViewById(R.id.EditTextEmailValue);
		// Each field is filled from the loaded value before its watcher is attached.
		editTextEmailValue.setText(mEmail);
		editTextEmailValue.addTextChangedListener(new DefaultTextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{
				// Every keystroke updates the field, so areFieldsChanged and the save path always
				// see the current text.
				mEmail = s.toString();
			}

		});

		EditText editTextPasswordValue;
		editTextPasswordValue = (EditText)rootView.findViewById(R.id.EditTextPasswordValue);
		editTextPasswordValue.setText(mPassword);
		editTextPasswordValue.addTextChangedListener(new DefaultTextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{
				mPassword = s.toString();

			}

		});

		EditText editTextNicknameValue;
		editTextNicknameValue = (EditText)rootView.findViewById(R.id.EditTextNicknameValue);
		editTextNicknameValue.setText(mNickname);
		editTextNicknameValue.addTextChangedListener(new DefaultTextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{
				mNickname = s.toString();

			}

		});

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		//request code only comes back here if successful
		if (requestCode == 24)
		{

			// 24 is the request code set in beginHttpRequest; the check dialog sends it only after
			// the settings have been saved.
			getActivity().finish();

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Retention keeps the edited values across rotation; the values are read from AppSettings
		// only when the fragment is first created.
		setRetainInstance(true);

		mEmail = AppSettings.getCloudServiceEmail(getContext());
		mPassword = AppSettings.getCloudServicePassword(getContext());
		mNickname = AppSettings.getCloudServiceNickname(getContext());

	}

	@Override
	public void onResume()
	{
		super.onResume();

		Context appContext;
		appContext = getContext();

		TextView textViewServerKind;
		textViewServerKind = (TextView)getView().findViewById(R.id.TextViewServerKind);

		String serverKind;
		serverKind = AppSettings.getEnvironmentName(appContext);

		// Only the exact string "PROD" hides the label; any other environment name is shown.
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
	public void onSimpleDialogNegativeButtonTap(String tag)
	{
		// "No" discards the edits by simply closing the activity.
		if (tag.equals("saveChanges"))
		{
			//cancel the dialog and exit the page
			getActivity().finish();
		}

	}

	@Override
	public void onSimpleDialogPositiveButtonTap(String tag)
	{
		//saveChanges
		if (tag.equals("saveChanges"))
		{
			//leave dialog, save changes was clicked
			onButtonSaveClick();
		}
	}

	private void beginHttpRequest(String email, String password, String nickname)
	{
		AccountCheckDialogFragment dialog = new AccountCheckDialogFragment();

		dialog.setup(email, password, nickname);
		// This fragment becomes the target, so the dialog's success result reaches
		// onActivityResult here with code 24.
		dialog.setTargetFragment(this, 24);
		dialog.show(getFragmentManager(), null);
	}

	/**
	 * Compares each edited value with the stored one. For example, changing only the nickname
	 * makes the first two checks pass and the last return true.
	 */
	private boolean areFieldsChanged()
	{
		if (!mEmail.equals(AppSettings.getCloudServiceEmail(getContext())))
		{
			return true;
		}
		if (!mPassword.equals(AppSettings.getCloudServicePassword(getContext())))
		{
			return true;
		}
		return !mNickname.equals(AppSettings.getCloudServiceNickname(getContext()));
	}
	// endregion
	// region Button Click Handlers

	private void onButtonCancelClick()
	{
		// Cancel reuses the back logic: it prompts when there are changes and closes directly
		// otherwise.
		if (!onBackButton())
		{
			getActivity().finish();
		}
	}

	private void onButtonSaveClick()
	{

		// Nothing differs from the stored settings, so there is nothing to verify.
		if (!areFieldsChanged())
		{
			getActivity().finish();
			return;
		}

		if (areFieldsValid())
		{
			beginHttpRequest(mEmail, mPassword, mNickname);
		}
	}

	private void onCancelClick(View view)
	{

		onButtonCancelClick();

	}

	private void onSaveClick(View view)
	{

		onButtonSaveClick();

	}
	// endregion
}
