/*
 * Runs the crumb history request behind a non-cancelable spinner and returns the outcome to its
 * target fragment. setup must be called before show, because onCreateDialog reads the XML from the
 * arguments. The request starts only on the first onCreateDialog, and the instance is retained, so
 * a recreated dialog keeps waiting on the same request. The reply is parsed in the callback, and
 * then errorCode and crumbs are sent on the UI thread through onActivityResult.
 */
package com.taldavel.mobile.geotrakker;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.HttpRequest;

import java.io.File;
import java.util.ArrayList;

public class CrumbHistoryHttpDialogFragment extends DialogFragment implements HttpRequest.HttpRequestDelegate {
	private Handler _handler;	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle bundle = getArguments();
		
		_handler = new Handler();
		
		if (!_isInitialized) {
			_isInitialized = true;
			
			setRetainInstance(true);

			StringBuffer xml = new StringBuffer(bundle.getString("xml"));

			String server = AppSettings.getCloudServiceUrl(getActivity().getApplicationContext());

			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			_httpRequest = new HttpRequest();
			_httpRequest.soapAsync(getActivity().getApplicationContext(), server, this, xml, "SyncXml");
		}
				
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("Getting Traks");
		dialog.setMessage("Please wait");
		
		return dialog;
	}
	
	@Override
	public void onDestroyView() {
		// Clearing the dismiss listener keeps the view teardown of a retained instance from
		// dismissing the fragment.
		if ((getDialog() != null) && getRetainInstance())
			getDialog().setOnDismissListener(null);
		
		super.onDestroyView();
	}

	// ##### Other
	
	private boolean _isInitialized;
	private HttpRequest _httpRequest;
		
	public void setup(final String xml) {
		Bundle bundle = new Bundle();
		bundle.putString("xml", xml);
		setArguments(bundle);
	}
	
	@Override
	public void httpRequestCompleted(final int errorCode, final String result) {
		
		_httpRequest = null;
		
		int ec = errorCode;
		ArrayList<CrumbHolder> crumbs = null;
		
		// A transport error leaves crumbs null; otherwise the parser's own error code replaces 0.
		// The result string is also used as a file path and is deleted after parsing.
		if (ec == 0) {
			CrumbResponseHandler responseHandler = new CrumbResponseHandler();
			responseHandler.parse(result);
			ec = responseHandler.getErrorCode();
			crumbs = responseHandler.getCrumbs();

			// Try to delete the temp file
			File file = new File(result);
			file.delete();
		}

		final int resultCode = ec;
		final ArrayList<CrumbHolder> resultCrumbs = crumbs;
		
		// UI work is posted to the handler made in onCreateDialog. The target always receives
		// RESULT_OK, with the real code carried inside the extras.
		_handler.post(() -> {
			// check if we get an answer after the fragment is gone
			if (!isAdded())
				return;

			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			dismissAllowingStateLoss();

			Intent data = new Intent();
			data.putExtra("errorCode", resultCode);
			data.putExtra("crumbs", resultCrumbs);
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		});
	}
}
