/*
 * Hosts a signature drawing screen: onCreate sets the orientation, loads the signature layout and
 * adds a DrawingCaptureView to its linear layout. onActivityResult shows a short toast when a
 * child started with SIGNATURE_ACTIVITY returns RESULT_OK with a "status" extra equal to "done",
 * ignoring case.
 */
package com.taldavel.mobile.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

public class CaptureSignatureActivity extends AppCompatActivity {
	public static final int SIGNATURE_ACTIVITY = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == SIGNATURE_ACTIVITY) &&
				(resultCode == RESULT_OK) &&
				(data.getExtras().getString("status").equalsIgnoreCase("done"))) {
				Toast toast = Toast.makeText(this, "Signature capture successful!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 105, 50);
			toast.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Misc.setActivityOrientation(this);
		setContentView(R.layout.signature);

		getSupportActionBar().setElevation(0);

		LinearLayout mContent = (LinearLayout) findViewById(R.id.linearLayout);
		// The drawing view is built with the application context and no attribute set, then
		// appended to the layout.
		DrawingCaptureView mDrawingCaptureView = new DrawingCaptureView(getApplicationContext(), null);
		mContent.addView(mDrawingCaptureView);
	}
	
}
