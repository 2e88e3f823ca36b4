package com.taldavel.mobile.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for decimal amounts: rejects an edit that would leave more than the given number of
 * digits after the decimal separator ('.' or ','). A rejected edit leaves the text as it was.
 */
public class DecimalDigitsInputFilter implements InputFilter {

	private final int mDigitsAfterDecimal;

	public DecimalDigitsInputFilter(int digitsAfterDecimal) {
		mDigitsAfterDecimal = digitsAfterDecimal;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder result = new StringBuilder();
		result.append(dest, 0, dstart);
		result.append(source, start, end);
		result.append(dest, dend, dest.length());

		int separator = -1;
		for (int i = 0; i < result.length(); i++) {
			char c = result.charAt(i);
			if (c == '.' || c == ',') {
				separator = i;
				break;
			}
		}
		if (separator < 0) {
			return null;
		}

		int digits = 0;
		for (int i = separator + 1; i < result.length(); i++) {
			if (Character.isDigit(result.charAt(i))) {
				digits++;
			}
		}
		if (digits > mDigitsAfterDecimal) {
			// keep what was there before this edit
			return dest.subSequence(dstart, dend);
		}
		return null;
	}
}
