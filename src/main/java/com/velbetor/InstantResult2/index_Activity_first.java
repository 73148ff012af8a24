/*
 * Entry activity that hides the title bar, keeps the screen on, and hands control straight to
 * A0_Login_Activity through Velbetor_UI.changeUi when its view is created.
 */
package com.velbetor.InstantResult2;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import velbetor.lib.Velbetor_UI;

public class index_Activity_first extends KeyEventActivity {

    @Override
    void mySetOrientationBeforeCreateView() {
        // requestWindowFeature only works before any content view is set, which this pre-create
        // hook allows.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    void myCreateView() {
        Velbetor_UI.changeUi(activity, context, A0_Login_Activity.class);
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
