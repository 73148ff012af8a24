package com.velbetor.InstantResult2.tools;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses the given characters: typed or pasted text arrives without them.
 */
public class MyInputFilter implements InputFilter {

	private final char[] invalidChars;

	public MyInputFilter(char[] invalidChars) {
		this.invalidChars = invalidChars;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder builder = new StringBuilder();
		boolean isRefused = false;
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (isInvalid(c))
				isRefused = true;
			else
				builder.append(c);
		}
		// null keeps the source as it is.
		return isRefused ? builder.toString() : null;
	}

	private boolean isInvalid(char c) {
		for (char invalid : invalidChars) {
			if (c == invalid)
				return true;
		}
		return false;
	}
}
