/*
 * Builds an about screen on a white background: a top bar holding a back button and title, then a
 * background image scaled to the screen height with the installed version name drawn in its
 * bottom-right corner. Touching the back button returns to the settings screen with an OK result
 * that carries no extras. The hardware back key asks for confirmation and, on OK, hands back an
 * isExiting flag so the settings screen closes as well. Apart from resume, the lifecycle hooks do
 * nothing.
 */
package com.velbetor.InstantResult2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

public class A4_4_InformationActivity extends KeyEventActivity {
    private FrameLayout fl_top_bar, fl_back;
    private LinearLayout ll_main;
    private Drawable draw_top_btn1, draw_top_btn2;

    @Override
    void myCreateView() {
        // Both button backgrounds are loaded once, so the touch listener can swap them on press
        // and release without reloading.
        draw_top_btn1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1); // btn off
        draw_top_btn2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2); // btn on

        main.setBackgroundColor(Color.WHITE);

        ll_main = ui.createLinearLayout(main, 0, true, -1, -2, Gravity.TOP, 0, 0, 0, 0);
        fl_top_bar = ui.createFrameLayout(ll_main, R.drawable.top_bar_bg, 0, 0, Gravity.TOP, 0, 0, 0, 0);

        fl_back = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.LEFT | Gravity.CENTER_VERTICAL, 15, 0, 0, 0);
        fl_back.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN :
                        // Pressing shows the pressed background and navigates at once. The empty
                        // result intent is non-null and lacks isExiting, so the settings screen's
                        // result handler takes its non-exit branch, where the INFORMATION request
                        // has no case.
                        fl_back.setBackgroundDrawable(draw_top_btn2);
                        setResult(RESULT_OK, new Intent());
                        Velbetor_UI.changeUi(activity, context, A4_Setting_Activity.class, Velbetor_UI.EFFECTS.ACTIVITY_EFFECTS_BACK);
                        break;
                    case MotionEvent.ACTION_UP :
                        fl_back.setBackgroundDrawable(draw_top_btn1);
                        break;
                }

                // Returning true consumes the gesture, which is what lets the ACTION_UP that
                // restores the normal background reach this listener.
                return true;
            }
        });

        TextView tv_back = ui.createTextView(fl_back, 0, getString(R.string.BACK), 26, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
        tv_back.setShadowLayer(1, 2, 2, Color.BLACK);

        TextView tv_title = ui.createTextView(fl_top_bar, 0, getString(R.string.about_us), 36, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
        tv_title.setTypeface(my.font_face);
        tv_title.setShadowLayer(1, 2, 2, Color.BLACK);

        BitmapFactory.Options opts = ui.getImageWH(R.drawable.loading_bg, false);
        // The scale fits the image to 91% of the screen height after dividing out scaleH. With
        // screenHeight 1280, outHeight 800 and scaleH 1.0 it is 1280/800*0.91 = 1.456, so a 600 by
        // 800 image becomes 873 by 1164.
        float scale = (float) ((float) ui.screenHeight / (opts.outHeight * ui.scaleH) * 0.91);
        FrameLayout fl_info = ui.createFrameLayout(ll_main, 0, (int) (opts.outWidth * scale), (int) (opts.outHeight * scale), Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0, 0, 0);
        fl_info.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.loading_bg));

        // This stays empty if the package lookup fails, and the version label is then blank.
        String version_name = "";
        try {
            version_name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ui.createTextView(fl_info, 0, version_name, 30, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.CENTER, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 10, 50);
    }

    @Override
    void myChangeView(boolean isLandscape) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        boolean isProcess = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed here, and the dialog decides whether to leave.
            Unity.createAlertDialog(context, getString(R.string.EXIT), getString(R.string.CHECK_EXIT), "", getString(R.string.OK), getString(R.string.CANCEL), null, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* Press ok */
                    Intent intent = new Intent();
                    // The settings screen reads isExiting in its result handler and finishes too,
                    // so one confirmation closes both screens.
                    intent.putExtra("isExiting", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* Press cancel */
                    dialog.dismiss();
                }
            });
        } else {
            if (keyCode == KeyEvent.KEYCODE_HOME) {
                my.restorePref(this);
                this.finish();
                System.exit(0);
            }
            // Keys other than back and home are passed to the base class, and its return value is
            // reported.
            isProcess = super.onKeyDown(keyCode, msg);
        }

        return isProcess;
    }

    @Override
    void myStart() {
    }

    @Override
    void myRestart() {
    }

    @Override
    void myResume() {
        // Only HOME is replaced with SETTING and the bottom button refreshed. Any other value is
        // left as it is.
        if (my.now_act == MyData.HOME) {
            my.now_act = MyData.SETTING;
            changeBtnBg(MyData.HOME, my.now_act);
        }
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
