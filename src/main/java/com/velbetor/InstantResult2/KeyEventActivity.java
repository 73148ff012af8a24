package com.velbetor.InstantResult2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import velbetor.lib.Unity;
import velbetor.lib.Velbetor_UI;

/**
 * Base of every screen: sets up MyData and Velbetor_UI, hands the lifecycle to the my* hooks,
 * builds the bottom tab bar and answers the back key with the exit question.
 */
public abstract class KeyEventActivity extends Activity {

	MyData my;
	Velbetor_UI ui;
	FrameLayout main;
	Context context;
	Activity activity;

	// Tab bar: one background per tab, in the order MyData.HOME..MyData.SCAN.
	private FrameLayout[] fl_tabs;
	private Drawable draw_tab_normal, draw_tab_current;
	private boolean isChangeViewDisabled;

	private final static Class<?>[] TAB_ACTIVITIES = { A1_Main_Activity.class, A2_Folder_Activity.class,
			A3_Download_Activity.class, A4_Setting_Activity.class, A5_Scan_Activity.class };
	private final static int[] TAB_ICONS = { R.drawable.tab_home, R.drawable.tab_folder, R.drawable.tab_download,
			R.drawable.tab_setting, R.drawable.tab_scan };

	abstract void myCreateView();

	abstract void myChangeView(boolean landscape);

	abstract void myStart();

	abstract void myRestart();

	abstract void myResume();

	abstract void myPause();

	abstract void myStop();

	abstract void myDestroy();

	/**
	 * Runs before any content is set; every screen is laid out for portrait.
	 */
	void mySetOrientationBeforeCreateView() {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		context = this;
		my = (MyData) getApplication();
		ui = my.setVelbetorUI(activity, context);

		mySetOrientationBeforeCreateView();
		setContentView(R.layout.main);
		main = (FrameLayout) findViewById(R.id.mainlayout);

		myCreateView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		myStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		myRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		myResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		myPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		myStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		myChangeView(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * Back asks CHECK_EXIT and exits on OK; HOME stores the preferences and exits.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Unity.createAlertDialog(context, getString(R.string.EXIT), getString(R.string.CHECK_EXIT), "",
					getString(R.string.OK), getString(R.string.CANCEL), null, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							exit();
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			exit();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * One OK button; onOk may be null. A warning carries the WARNING title.
	 */
	void showMyAlertDialog(boolean isWarning, String message, DialogInterface.OnClickListener onOk) {
		Unity.createAlertDialog(context, isWarning ? getString(R.string.WARNING) : "", message, "",
				getString(R.string.OK), "", null, onOk, null);
	}

	/**
	 * Stores the preferences, then ends the app.
	 */
	void exit() {
		my.restorePref(context);
		activity.finish();
		Process.killProcess(Process.myPid());
	}

	/**
	 * The tab bar at the bottom of main: MyData.ICON_NUMBER tabs, the one of my.now_act marked.
	 */
	void createBottom(FrameLayout main) {
		draw_tab_normal = ui.readBitmapDrawableForWR(R.drawable.tab_bg);
		draw_tab_current = ui.readBitmapDrawableForWR(R.drawable.tab_bg_on);

		LinearLayout ll_bottom = ui.createLinearLayout(main, 0, false, -1, -2,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
		fl_tabs = new FrameLayout[MyData.ICON_NUMBER];
		for (int i = 0; i < MyData.ICON_NUMBER; i++) {
			final int tab = i;
			fl_tabs[i] = ui.createFrameLayout(ll_bottom, R.drawable.tab_bg, 0, 0, Gravity.CENTER_VERTICAL, 0, 0, 0, 0);
			fl_tabs[i].setBackgroundDrawable(i == my.now_act ? draw_tab_current : draw_tab_normal);
			ui.createImageView(fl_tabs[i], 0, TAB_ICONS[i], 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
			fl_tabs[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (isChangeViewDisabled || tab == my.now_act)
						return;
					changeBtnBg(my.now_act, tab);
					my.now_act = tab;
					Velbetor_UI.changeUi(activity, context, TAB_ACTIVITIES[tab]);
				}
			});
		}
	}

	/**
	 * Marks tab now as the current one and tab old as a normal one. Does nothing without a tab bar.
	 */
	void changeBtnBg(int old, int now) {
		if (fl_tabs == null)
			return;
		if (old >= 0 && old < fl_tabs.length)
			fl_tabs[old].setBackgroundDrawable(draw_tab_normal);
		if (now >= 0 && now < fl_tabs.length)
			fl_tabs[now].setBackgroundDrawable(draw_tab_current);
	}

	/**
	 * While true the tabs open no other screen.
	 */
	void disableChangeView(boolean disable) {
		isChangeViewDisabled = disable;
	}

	/**
	 * Lays view out again as Velbetor_UI lays out a new view: width, height and margins in design
	 * space, the gravity, the background resId when not 0. A background Drawable, when given, then
	 * replaces it, and id is set when not 0.
	 */
	void set_object_width_height_gravity_position(View view, int resId, int width, int height, int gravity,
			int left, int top, int right, int bottom, Drawable background, int id) {
		ui.reSetUiPosition(view, resId, width, height, Velbetor_UI.defaultWH.DEFAULT_WCW_WCH.ordinal(), gravity,
				left, top, right, bottom);
		if (background != null)
			view.setBackgroundDrawable(background);
		if (id != 0)
			view.setId(id);
	}
}
