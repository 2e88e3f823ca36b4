/*
 * Shows a comment step in the storyboard flow. Typed text is tracked in _comment; on Next the
 * comment is put into the storyboard bundle, or removed from it, before the next page opens. A
 * setting decides whether an empty comment is allowed and whether the title says "optional". OK
 * results from later pages are passed up and close this screen.
 */
package com.taldavel.mobile.pocketclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

public class PocketClockCommentsFragment extends Fragment {
	/**
	 * Null when the field is empty, because of nullIfEmpty in the text watcher.
	 */
	private String _comment;

	private String _pageGuid;

	private Bundle _storyboardContext;

	private void onButtonDoneClick() {
		// Only the setting value 1 makes the comment required. Any other value lets an empty
		// comment through.
		boolean required = AppSettings.getRequireCommentIfPrompted(getContext()) == 1;
		if (required && (_comment == null || _comment.length() == 0)) {
			Misc.showMessage(getActivity(), DNBridgeHolder.getBridge().localize("Comment is required"));
			return;
		}

		if (_comment != null && _comment.length() > 0) _storyboardContext.putString("comments", _comment);
		else _storyboardContext.remove("comments");

		StoryboardContext.showNextPageOrClose(_storyboardContext, getContext(), this, _pageGuid, "next");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) return;

		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps _comment, which onCreateView puts back into the field when
		// the view is recreated.
		setRetainInstance(true);

		// Resize mode shrinks the layout when the keyboard opens, so the Next button stays
		// reachable.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		Intent intent = getActivity().getIntent();
		_storyboardContext = intent.getBundleExtra("storyboardContext");
		_pageGuid = intent.getStringExtra("pageGuid");

		setHasOptionsMenu(true);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if (AppSettings.getRequireCommentIfPrompted(getContext()) == 1) getActivity().setTitle(DNBridgeHolder.getBridge().localize("Comment"));
		else getActivity().setTitle(DNBridgeHolder.getBridge().localize("Comment (optional)"));

		View view = inflater.inflate(R.layout.pocketclock_comment, container, false);

		final EditText editText = (EditText)view.findViewById(R.id.EditTextCommentsValue);
		editText.setText(_comment);
		editText.addTextChangedListener(new DefaultTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				_comment = Misc.nullIfEmpty(s.toString());
			}
		});

		Button button = (Button)view.findViewById(R.id.ButtonDone);
		button.setText(DNBridgeHolder.getBridge().localize("Next"));

		button.setOnClickListener(v -> {
			onButtonDoneClick();
		});

		return view;
	}

}
