/*
 * Holds two choices, color and dpi, as indexes into two string lists that appear one after the
 * other in a single list. init reads the lists and the starting values, the item click sets one
 * index depending on the row tapped, and MyListAdapter ticks the row that matches each index.
 * Releasing Save calls runSetTask, which may lower the dpi, builds the query and hands it to
 * AsyncSetTask. That task uses the static socket helpers of A4_1_Wifi_Setting_Activity and
 * finishes the screen whatever the answer.
 */
package com.velbetor.InstantResult2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

/**
 * Colour and dpi of the scanner. The rows are R.array.color_list (indexes MyData.GRAY, COLOR)
 * followed by R.array.dpi_list (MyData.LOW, MIDDLE, HIGH). Save sends them with
 * MyData.SET_QUERY_FORMAT and returns isSuccess to A4_Setting_Activity.
 */
public class A4_2_Scan_Setting_Activity extends KeyEventActivity {
	private static final String TAG = "A4_2_Scan_Setting_Activity";
	/**
	 * While this is false the log line in runSetTask is skipped.
	 */
	private boolean isDebug = false;

	private FrameLayout fl_top_bar, fl_back, fl_btn, fl_save;
	private Drawable draw_top_btn1, draw_top_btn2, draw_btn_click, draw_btn_unclick, draw_tick_on, draw_tick_off;
	private Velbetor_UI.CustomListView list;
	private MyListAdapter adapter;
	private List<String> color_list, dpi_list;
	/**
	 * color is a row position within color_list; dpi is an offset within dpi_list, not a position
	 * in the list.
	 */
	private int color, dpi;
	private ProgressDialog loadingDialog;

	private void init() {
		draw_top_btn1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_btn2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);
		draw_btn_unclick = ui.readBitmapDrawableForWR(R.drawable.btn_bg);
		draw_btn_click = ui.readBitmapDrawableForWR(R.drawable.btn_bg2);
		draw_tick_on = ui.readBitmapDrawableForWR(R.drawable.btn_check_on);
		draw_tick_off = ui.readBitmapDrawableForWR(R.drawable.btn_check_off);

		color_list = Arrays.asList(context.getResources().getStringArray(R.array.color_list));
		dpi_list = Arrays.asList(context.getResources().getStringArray(R.array.dpi_list));

		// The scanner's colour is not reported, so colour is ticked first; the dpi is the one held
		// in remoteInfo.
		color = MyData.COLOR;
		// A missing remoteInfo, or a DPI outside LOW to HIGH, falls back to LOW.
		dpi = my.remoteInfo != null && my.remoteInfo.getDPI() >= MyData.LOW && my.remoteInfo.getDPI() <= MyData.HIGH ? my.remoteInfo.getDPI() : MyData.LOW;
	}

	@Override
	void myCreateView() {
		init();

		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));

		loadingDialog = new ProgressDialog(context);
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));

		fl_top_bar = ui.createFrameLayout(main, R.drawable.top_bar_bg, 0, 0, Gravity.TOP, 0, 0, 0, 0);

		fl_back = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.LEFT | Gravity.CENTER_VERTICAL, 15, 0, 0, 0);
		fl_back.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN :
						fl_back.setBackgroundDrawable(draw_top_btn2);
						// Nothing was sent: A4_Setting_Activity takes a result without isSuccess as
						// a failure (a missing result would make it exit).
						setResult(RESULT_OK, new Intent());
						finish();
						activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
						break;
					case MotionEvent.ACTION_UP :
						fl_back.setBackgroundDrawable(draw_top_btn1);
						break;
				}
				return true;
			}
		});

		TextView tv_back = ui.createTextView(fl_back, 0, getString(R.string.BACK), 26, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_back.setShadowLayer(1, 2, 2, Color.BLACK);

		TextView tv_title = ui.createTextView(fl_top_bar, 0, Arrays.asList(context.getResources().getStringArray(R.array.setting_list)).get(1), 36, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_title.setTypeface(my.font_face);
		tv_title.setShadowLayer(1, 2, 2, Color.BLACK);

		adapter = new MyListAdapter(context);

		list = ui.createListView(main, null, null, 1, null, -1, 650, Color.rgb(0, 138, 181), null, 0, -1, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 85, 0, 0, new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows before the end of color_list set color. With a two-entry color_list, a tap
				// on row 3 sets dpi to 1.
				if (position < color_list.size()) {
					color = position;
				} else if (position < adapter.getCount()) {
					dpi = position - color_list.size();
				}
				// The redraw moves the ticks to the newly chosen rows.
				adapter.notifyDataSetChanged();
			}
		}, null);
		list.setDivider(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
		list.setDividerHeight(1);
		list.setAdapter(adapter);

		fl_btn = ui.createFrameLayout(main, R.drawable.sub_bar_bg, 0, 0, Gravity.RIGHT | Gravity.BOTTOM, 0, 0, 0, 79);

		fl_save = ui.createFrameLayout(fl_btn, R.drawable.btn_bg, 140, 65, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 10, 0);
		// Pressing only changes the background; the query is sent when the finger lifts.
		fl_save.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN :
						fl_save.setBackgroundDrawable(draw_btn_click);
						break;
					case MotionEvent.ACTION_UP :
						fl_save.setBackgroundDrawable(draw_btn_unclick);
						runSetTask(color, dpi);
						break;
				}
				return true;
			}
		});

		TextView tv_save = ui.createTextView(fl_save, 0, getString(R.string.SAVE), 20, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_save.setTypeface(my.font_face);
	}

	/**
	 * The scanner takes colour + 3 and dpi + 5; on a device with less RAM than
	 * MyData.MAX_TOTAL_MEMROY kB the dpi is lowered to LOW.
	 */
	private void runSetTask(int color, int dpi) {
		// Worked example: ticking color row 0 and dpi row 2 sends 3 and 7, or 3 and LOW + 5 when
		// the RAM is below the limit.
		int set_dpi = my.getTotalRAM() < MyData.MAX_TOTAL_MEMROY ? MyData.LOW : dpi;
		if (isDebug) Log.e(TAG, "color: " + color + " dpi: " + dpi + " set_dpi: " + set_dpi);
		// set_dpi, not the ticked dpi, is given to the task, so remoteInfo stores the value that
		// was actually sent.
		new AsyncSetTask(set_dpi).execute(String.format(MyData.SET_QUERY_FORMAT, color + 3, set_dpi + 5));
	}

	/**
	 * Sends the query on the scanner port and reads the state from its answer. On the ok state
	 * the new dpi is kept in my.remoteInfo.
	 */
	private class AsyncSetTask extends AsyncTask<String, Void, String> {
		/**
		 * The dpi that was sent, kept so it can be written to remoteInfo if the scanner accepts
		 * it.
		 */
		private int new_dpi;

		public AsyncSetTask(int new_dpi) {
			this.new_dpi = new_dpi;
		}

		@Override
		protected void onPreExecute() {
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// The state is null when the scanner could not be reached or its answer had no state
			// line.
			return A4_1_Wifi_Setting_Activity.readState(A4_1_Wifi_Setting_Activity.sendQuery(my.getServerIP(), params[0]));
		}

		@Override
		protected void onPostExecute(String state) {
			if (loadingDialog != null)
				loadingDialog.dismiss();
			boolean isSuccess = MyData.OK_STATE.equals(state);
			// remoteInfo changes only on success, and init reads it the next time this screen
			// opens.
			if (isSuccess && my.remoteInfo != null)
				my.remoteInfo.setDPI(new_dpi);
			Intent intent = new Intent();
			intent.putExtra("isSuccess", isSuccess);
			setResult(RESULT_OK, intent);
			finish();
			activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
		}
	}

	@Override
	void myChangeView(boolean isLandscape) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// As on the Wi-Fi screen: confirming returns isExiting to the caller, and cancelling
			// only closes the dialog.
			Unity.createAlertDialog(context, getString(R.string.EXIT), getString(R.string.CHECK_EXIT), "", getString(R.string.OK), getString(R.string.CANCEL), null, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent();
					intent.putExtra("isExiting", true);
					setResult(RESULT_OK, intent);
					finish();
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	void myStart() {
	}

	@Override
	void myRestart() {
	}

	@Override
	void myResume() {
		// Moves the shared now_act from HOME to SETTING and updates the bar buttons to match; any
		// other value is left as it is.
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
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	private class MyListAdapter extends MyBaseAdapter {

		public MyListAdapter(Context context) {
			super(context, R.layout.main, R.id.mainlayout);
		}

		@Override
		public int getCount() {
			// There are no header rows, so each position maps straight into one of the two lists.
			return color_list.size() + dpi_list.size();
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			// Slots: 0 row frame, 1 label, 2 tick.
			holder.v = new View[3];
			holder.v[0] = ui.createFrameLayout(holder.main, 0, LayoutParams.FILL_PARENT, 100, Gravity.CENTER, 0, 0, 0, 0);
			holder.v[1] = ui.createTextView((FrameLayout) holder.v[0], 0, "", 30, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.BLACK, Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 30, 0, 0, 0);
			((TextView) holder.v[1]).setTypeface(my.font_face);
			// The tick image is replaced in myView_setting for every row, on or off.
			holder.v[2] = ui.createImageView((FrameLayout) holder.v[0], 1, R.drawable.btn_check_off, 0, 0, 0, 0, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 20, 0, null);
		}

		@Override
		public void myView_setting(ViewHolder holder, int position) {
			TextView tv_label = (TextView) holder.v[1];
			ImageView iv_tick = (ImageView) holder.v[2];

			// Color rows are ticked by comparing their position with color.
			if (position < color_list.size()) {
				tv_label.setText(color_list.get(position));
				iv_tick.setBackgroundDrawable(position == color ? draw_tick_on : draw_tick_off);
			} else if (position < getCount()) {
				tv_label.setText(dpi_list.get(position - color_list.size()));
				iv_tick.setBackgroundDrawable(position - color_list.size() == dpi ? draw_tick_on : draw_tick_off);
			}
		}
	}
}
