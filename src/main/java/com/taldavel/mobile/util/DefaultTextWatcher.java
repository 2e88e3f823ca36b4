package com.taldavel.mobile.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher with empty bodies, so that a listener only overrides the callback it needs
 * (usually afterTextChanged).
 */
public class DefaultTextWatcher implements TextWatcher {

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
