/*
 * Shows a non-cancelable "Checking Account" spinner while a background thread verifies new cloud
 * credentials, and saves those credentials only if the check passes. The caller must call setup
 * before showing the dialog. onCreateDialog then reads the arguments once, keeps the screen on and
 * starts the thread. The thread makes sure a company GUID is known, runs an auth-check SOAP
 * request and parses the reply into the local database. It then fetches the company GUID for the
 * new credentials and requires it to match the stored one. The verdict and any error text are
 * posted through a Handler to finishCheck on the UI thread. finishCheck either persists the
 * settings and reports RESULT_OK to the target fragment, or shows the error.
 */
package com.taldavel.mobile.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.DialogFragment;
import android.view.Window;
import android.view.WindowManager;

import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.HttpRequest;
import com.taldavel.mobile.synchronization.HttpUtil;
import com.taldavel.mobile.synchronization.RequestWriter;
import com.taldavel.mobile.synchronization.ResponseHandler;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Misc;

import java.io.File;
import java.util.Dictionary;

public class AccountCheckDialogFragment extends DialogFragment
{

	// -------------------------------------------------------------------
	// Fields
	// -------------------------------------------------------------------

	private Handler _handler;
	private String _email;
	private String _password;
	private String _nickname;
	private Thread _thread;
	private boolean _isInitialized;

	// -------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{

		// Recreated on every call, bound to the calling UI thread; the worker reads this field
		// only when it posts, so the result goes through whichever Handler belongs to the latest
		// dialog.
		_handler = new Handler();

		// The instance is retained, so onCreateDialog runs again after a configuration change;
		// this guard keeps the arguments from being re-read and the thread from starting twice.
		if (!_isInitialized)
		{

			_isInitialized = true;

			setRetainInstance(true);

			Bundle args;
			args = getArguments();

			_email = args.getString("email");
			_password = args.getString("password");
			_nickname = args.getString("nickname");

			Window window;
			window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			_thread = new Thread()
			{

				@Override
				public void run()
				{

					Context appContext;
					appContext = getActivity().getApplicationContext();

					String companyGuid;
					companyGuid = AppSettings.getCloudServiceCompanyGuid(appContext);

					boolean ok;
					ok = true;

					String errorMessage;
					errorMessage = null;

					// No GUID stored yet, so it is fetched with the credentials already saved;
					// without one, the company comparison further down has nothing to compare
					// against.
					if (companyGuid == null)
					{

						companyGuid = HttpUtil.retrieveCompanyGuidWithStoredCredentialsSync(appContext);

						if (companyGuid == null)
						{

							ok = false;
							errorMessage = "Unable to retrieve your company information, changes were not saved";

						}

					}

					if (ok)
					{

						StringBuffer requestAuthCheck;
						requestAuthCheck = RequestWriter.getAuthCheckXml(_email, _password, null);

						Dictionary<String, Object> responseData;
						responseData = HttpRequest.soapSync(appContext, AppSettings.getCloudServiceUrl(appContext),
							requestAuthCheck, "SyncXml");

						int errorCode;
						// Unboxed straight from the response map, so the map must always carry an
						// "errorCode" entry.
						errorCode = (Integer) responseData.get("errorCode");

						String responseFilePath;
						responseFilePath = (String) responseData.get("filePath");

						// A zero code means the request itself succeeded; only then is there a
						// response file to parse.
						if (errorCode == 0)
						{

							DataContext db;
							db = new DataContext(appContext);
							db.open();

							ResponseHandler responseAuthCheckHandler;
							responseAuthCheckHandler = new ResponseHandler();
							responseAuthCheckHandler.parse(responseFilePath, db, appContext, true);
							responseAuthCheckHandler.getErrorCode();
							File responseAuthCheckXmlFile;
							responseAuthCheckXmlFile = new File(responseFilePath);
							// The response file is removed once parsed, whatever result it held.
							responseAuthCheckXmlFile.delete();

							db.close();

							// 216 is also treated as a successful authorization
							if (responseAuthCheckHandler.getErrorCode() != 216)
							{
								if (responseAuthCheckHandler.getErrorCode() != 0)
								{

									ok = false;
									errorMessage = Misc.generateErrorMessage(responseAuthCheckHandler.getErrorCode(), 0);

								}

							}

						}
						else
						{

							ok = false;
							errorMessage = Misc.generateErrorMessage(errorCode, 0);

						}

					}

					String newCompanyGuid;
					newCompanyGuid = null;

					if (ok)
					{

						newCompanyGuid = HttpUtil.retrieveCompanyGuid(appContext, _email, _password, null);

						if (newCompanyGuid == null)
						{

							ok = false;
							errorMessage = "Unable to retrieve company information for credentials, changes were not saved";

						}

					}

					// If ok is still true here, companyGuid cannot be null, because a null stored
					// GUID either got filled in or cleared ok.
					if (ok && !companyGuid.equalsIgnoreCase(newCompanyGuid))
					{

						ok = false;
						errorMessage = "This email address and password is for a different company. You must delete the app and reinstall it to make this change. Be sure to sync before deleting the app to avoid data loss.";

					}

					// Copied into locals that are never reassigned, so the anonymous Runnable can
					// capture them.
					boolean ok2;
					ok2 = ok;

					final String errorMessage2;
					errorMessage2 = errorMessage;

					_handler.post(new Runnable()
					{

						@Override
						public void run()
						{

							finishCheck(ok2, appContext, errorMessage2);

						}

					});

				}

				// Runs on the UI thread via the Handler.
				private void finishCheck(boolean ok, Context appContext, String errorMessage)
				{

					// check if we get an answer after the fragment is gone
					if (!isAdded())
						return;

					Window window;
					window = getActivity().getWindow();
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					// Allows state loss because the result can arrive after the activity has saved
					// its state.
					dismissAllowingStateLoss();

					if (ok)
					{

						// The settings are written only here, after both the auth check and the
						// company match succeeded.
						AppSettings.setCloudServiceEmail(appContext, _email);
						AppSettings.setCloudServicePassword(appContext, _password);
						AppSettings.setCloudServiceNickname(appContext, _nickname);

						AnalyticsHelper.update(appContext, AnalyticsHelper.ANALYTICS_FEATURE_ACCOUNT_DETAIL,
							AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);

						// The target fragment receives its request code only on success; on
						// failure it gets no callback at all.
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());

					}
					else
					{

						Misc.showMessage(getActivity(), errorMessage);

					}

				}

			};

			_thread.start();

		}

		ProgressDialog dialog;
		dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Set on the fragment rather than on the ProgressDialog, so back presses cannot dismiss
		// the check mid-request.
		setCancelable(false);
		dialog.setTitle("Checking Account");
		dialog.setMessage("Please wait");
		dialog.setCanceledOnTouchOutside(false);

		return dialog;

	}

	@Override
	public void onDestroyView()
	{
		// On a retained instance, the dialog being torn down during a configuration change would
		// otherwise dismiss the fragment through its dismiss listener.
		if (getDialog() != null && getRetainInstance())
		{
			getDialog().setOnDismissListener(null);
		}
		super.onDestroyView();
	}

	/**
	 * Must be called before show, because onCreateDialog reads these three keys from the
	 * arguments.
	 */
	public void setup(String email, String password, String nickname)
	{

		Bundle bundle;
		bundle = new Bundle();
		bundle.putString("email", email);
		bundle.putString("password", password);
		bundle.putString("nickname", nickname);

		setArguments(bundle);

	}

}
