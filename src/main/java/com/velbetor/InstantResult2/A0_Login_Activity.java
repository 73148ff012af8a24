package com.velbetor.InstantResult2;

import velbetor.lib.Velbetor_UI;

/**
 * Shows the loading picture and moves on to A1_Main_Activity; the app asks for no login.
 */
public class A0_Login_Activity extends KeyEventActivity {

	@Override
	void myCreateView() {
		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.loading_bg));
		Velbetor_UI.changeUi(activity, context, A1_Main_Activity.class);
	}

	@Override
	void myChangeView(boolean landscape) {
	}

	@Override
	void myStart() {
	}

	@Override
	void myRestart() {
	}

	@Override
	void myResume() {
	}

	@Override
	void myPause() {
	}

	@Override
	void myStop() {
	}

	@Override
	void myDestroy() {
	}
}
