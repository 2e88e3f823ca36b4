/*
 * Shows a confirmation summary of the clock action gathered in the storyboard bundle: the current
 * time, employee name, jobsite, cost code, equipment and a location-status icon. Confirm goes on
 * to the next storyboard page. Change closes this screen to return to the earlier steps. Any OK
 * result from later pages is passed up and closes this screen too.
 */
package com.taldavel.mobile.pocketclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.Collection;
import java.util.Iterator;

public class ClockInReviewFragment extends Fragment {
	private String mPageGuid;
	private Bundle mStoryboardContext;

	private void onButtonChange() {
		getActivity().finish();
	}

	private void onButtonConfirm() {
		StoryboardContext.showNextPageOrClose(mStoryboardContext, getContext(), this, mPageGuid, "next");
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, so the user stays on the confirmation screen.
		if (resultCode != Activity.RESULT_OK) return;

		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the fields from the intent across configuration changes.
		setRetainInstance(true);

		Intent intent = getActivity().getIntent();
		mStoryboardContext = intent.getBundleExtra("storyboardContext");
		mPageGuid = intent.getStringExtra("pageGuid");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		getActivity().setTitle(DNBridgeHolder.getBridge().localize("Confirmation"));

		View view = inflater.inflate(R.layout.pocketclock_employee_confirm, container, false);

		Button button = (Button)view.findViewById(R.id.ButtonChange);
		button.setOnClickListener(v -> {
			onButtonChange();
		});
		button.setText(DNBridgeHolder.getBridge().localize("Change"));

		button = (Button)view.findViewById(R.id.ButtonConfirm);
		button.setOnClickListener(v -> {
			onButtonConfirm();
		});
		button.setText(DNBridgeHolder.getBridge().localize("Confirm"));

		String equipmentString;
		// "equipments" maps entity GUIDs to names. The names are joined with ", ", e.g. two
		// entries give "Loader, Truck". An empty or missing bundle gives null, which hides the
		// equipment row.
		if (mStoryboardContext.get("equipments") != null) {
			Bundle equipmentBundle = mStoryboardContext.getBundle("equipments");
			StringBuilder builder = new StringBuilder();

			Collection<String> collection = equipmentBundle.keySet();
			Iterator<String> iter = collection.iterator();
			while (iter.hasNext()) {
				if (builder.length() > 0) builder.append(", ");
				String entityGuid = iter.next();
				String equipmentName = (String)equipmentBundle.get(entityGuid);
				builder.append(equipmentName);
			}
			equipmentString= builder.length() > 0? builder.toString() : null;
		} else  equipmentString = null;

		TextView textView = (TextView)view.findViewById(R.id.TextViewDateTime);
		// The time shown is when the view is built, not a time stored in the bundle.
		textView.setText(Misc.getNiceTime(System.currentTimeMillis(), getContext()));

		textView = (TextView)view.findViewById(R.id.TextViewEmployee);
		textView.setText(mStoryboardContext.getString("employeeName"));

		textView = (TextView)view.findViewById(R.id.TextViewJobsite);
		// Each optional row is hidden when its key is missing, so missing details take no space.
		// The "activityName" value fills the cost-code row.
		if (mStoryboardContext.getString("jobsiteName") != null) textView.setText(mStoryboardContext.getString("jobsiteName"));
		else textView.setVisibility(View.GONE);

		textView = (TextView)view.findViewById(R.id.TextViewCostCode);
		if (mStoryboardContext.getString("activityName") != null) textView.setText(mStoryboardContext.getString("activityName"));
		else textView.setVisibility(View.GONE);

		textView = (TextView)view.findViewById(R.id.TextViewEquipment);
		if (equipmentString != null) textView.setText(equipmentString);
		else textView.setVisibility(View.GONE);

		ImageView imageView = (ImageView)view.findViewById(R.id.ImageViewFix);
		imageView.setImageBitmap(LocationHelper.bitmapForLocationStatus(getActivity()));

		return view;
	}
}
