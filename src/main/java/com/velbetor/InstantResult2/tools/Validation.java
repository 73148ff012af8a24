package com.velbetor.InstantResult2.tools;

import android.widget.EditText;

/**
 * Checks on what the user typed.
 */
public class Validation {

	/**
	 * True when the field holds text other than blanks.
	 */
	public static boolean hasText(EditText editText) {
		return editText.getText() != null && editText.getText().toString().trim().length() > 0;
	}
}
