/*
 * Talks to the scanner over a plain socket using small XML queries. AsyncGetAPListTask sends
 * AP_LIST_QUERY through sendQuery, cuts each AP block out of the answer and parses it into
 * ap_list, which MyListAdapter shows. A tap stores selected_ap, then either sends SET_AP_FORMAT at
 * once for an open network or shows the password dialog, whose OK button sends it once the
 * password is long enough. AsyncSetAPTask reduces the answer to its state word with readState and
 * always finishes the screen, so every send attempt returns exactly one result.
 */
package com.velbetor.InstantResult2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbetor.InstantResult2.tools.APInfo;
import com.velbetor.InstantResult2.tools.APInfoXMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

/**
 * Lists the access points the scanner sees and sends the one picked, with a password for an
 * encrypted one. Returns isSuccess to A4_Setting_Activity.
 */
public class A4_1_Wifi_Setting_Activity extends KeyEventActivity {

	/**
	 * Each query is newline-separated XML; sendQuery reads the answer up to a line that starts
	 * with RESPONSE_END_TAG.
	 */
	private final static String AP_LIST_QUERY = "<QUERY>\n<GET>\n<AP_LIST>\n</AP_LIST>\n</GET>\n</QUERY>\n";
	/**
	 * The first slot is %d, so getIndex must supply a number. The SSID and password are inserted
	 * as they are, and an open network gets an empty password.
	 */
	private final static String SET_AP_FORMAT = "<QUERY>\n<SET>\n<AP>\n<ap_index>%d</ap_index>\n<ap_ssid>%s</ap_ssid>\n<ap_password>%s</ap_password>\n</AP>\n</SET>\n</QUERY>\n";
	/**
	 * These two tags mark the bounds of each access point block in the list answer.
	 */
	private final static String AP_START_TAG = "<AP>", AP_END_TAG = "</AP>";
	/**
	 * Any password shorter than this is never sent; the dialog reports an error instead.
	 */
	private final static int MIN_PASSWORD_LENGTH = 8;

	private FrameLayout fl_top_bar, fl_back;
	private Drawable draw_top_btn1, draw_top_btn2;
	private Velbetor_UI.CustomListView list;
	private MyListAdapter adapter;
	private ArrayList<APInfo> ap_list;
	/**
	 * Set by a tap and read later by the password dialog's OK button, so the password always goes
	 * with the access point tapped most recently.
	 */
	private APInfo selected_ap;
	private ProgressDialog loadingDialog;
	private AlertDialog passwordDialog;
	private EditText et_password;

	@Override
	void myCreateView() {
		ap_list = new ArrayList<APInfo>();
		draw_top_btn1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_btn2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);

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
						// The screen closes when the finger goes down rather than when it lifts.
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

		TextView tv_title = ui.createTextView(fl_top_bar, 0, Arrays.asList(context.getResources().getStringArray(R.array.setting_list)).get(0), 36, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_title.setTypeface(my.font_face);
		tv_title.setShadowLayer(1, 2, 2, Color.BLACK);

		adapter = new MyListAdapter(context);

		list = ui.createListView(main, null, null, 1, null, -1, 755, Color.rgb(0, 138, 181), null, 0, -1, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 85, 0, 0, new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < ap_list.size()) {
					selected_ap = ap_list.get(position);
					// For an encrypted network the send happens in the password dialog's OK
					// handler, not here.
					if (selected_ap.isEncrypt()) {
						passwordDialog.show();
					} else {
						new AsyncSetAPTask().execute(String.format(SET_AP_FORMAT, selected_ap.getIndex(), selected_ap.getSSID(), ""));
					}
				}
			}
		}, null);
		list.setDivider(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
		list.setDividerHeight(1);
		list.setAdapter(adapter);

		createPasswordDialog();

		new AsyncGetAPListTask().execute(AP_LIST_QUERY);
	}

	private void createPasswordDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.ENTER_PASSWORD);

		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);

		ui.createTextView(ll_main, 0, getString(R.string.INPUT_AT_LEASE_8_CHARS), 30, -2, -2,
				Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 15, 5, 0, 0);
		et_password = ui.createEditText(ll_main, 0, "", 0, "", 30, 590, 80,
				Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 15, 0, 5, 10, 0, true, 0, null);
		// my.validInputFilters limits which characters can be typed into the password.
		et_password.setFilters(my.validInputFilters);
		et_password.setTextColor(Color.BLACK);

		builder.setView(ll_main);
		// OK is wired as the dialog's negative button and Cancel as its positive one; each handler
		// does what its label says, not what its role suggests.
		builder.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String password = et_password.getText().toString();
				// The field is cleared before the length check, so the next dialog opens empty
				// whether this password was sent or rejected.
				et_password.setText("");
				dialog.dismiss();
				// After a rejection the dialog is already closed, so the user must tap the row
				// again to retry.
				if (password.length() < MIN_PASSWORD_LENGTH) {
					showMyAlertDialog(true, getString(R.string.PASSWORD_LENGTH_ERROR), null);
				} else if (selected_ap != null) {
					new AsyncSetAPTask().execute(String.format(SET_AP_FORMAT, selected_ap.getIndex(), selected_ap.getSSID(), password));
				}
			}
		});
		builder.setPositiveButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				et_password.setText("");
				dialog.dismiss();
			}
		});
		passwordDialog = builder.create();
	}

	/**
	 * Writes the query to the scanner at ip and returns every line of its answer, or null when the
	 * scanner cannot be reached. A4_2_Scan_Setting_Activity sends its query the same way.
	 */
	static String sendQuery(String ip, String query) {
		StringBuilder builder = new StringBuilder();
		Socket socket = null;
		try {
			// Each query opens a new connection. SO_TIMEOUT limits each read: a read that waits
			// longer than SOCKET_TIMEOUT throws SocketTimeoutException, which is an IOException,
			// so the method returns null.
			socket = new Socket(ip, MyData.SCANNER_PORT);
			socket.setSoTimeout(MyData.SOCKET_TIMEOUT);
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out.write(query);
			// An auto-flushing PrintWriter only flushes on println, printf and format, so write
			// needs this explicit flush before the answer is read.
			out.flush();
			String line;
			// Reading stops at the first line that begins with RESPONSE_END_TAG, without waiting
			// for the scanner to close the connection. If the scanner closes first, readLine
			// returns null and the text read so far is returned.
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
				if (line.startsWith(MyData.RESPONSE_END_TAG))
					break;
			}
		} catch (IOException e) {
			// Any I/O failure throws away whatever part of the answer was read; the finally block
			// still closes the socket.
			return null;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return builder.toString();
	}

	/**
	 * The word inside the answer's &lt;STATE&gt; tag, or null when there is none.
	 */
	static String readState(String response) {
		String state = null;
		if (response != null) {
			// When several lines carry the state tag, the last one wins. A null response gives
			// null.
			for (String line : response.split("\n")) {
				if (line.startsWith(MyData.STATE_TAG)) {
					line = line.substring(MyData.STATE_TAG.length());
					// The tag prefix is cut off and everything before the last '<' is kept. So a
					// line made of STATE_TAG, a word and a closing tag gives back just the word.
					state = line.substring(0, line.lastIndexOf("<"));
				}
			}
		}
		return state;
	}

	/**
	 * Asks the scanner for the access points it sees; each &lt;AP&gt; block of the answer becomes one row.
	 */
	private class AsyncGetAPListTask extends AsyncTask<String, Void, ArrayList<APInfo>> {

		@Override
		protected void onPreExecute() {
			loadingDialog.show();
		}

		@Override
		protected ArrayList<APInfo> doInBackground(String... params) {
			String response = sendQuery(my.getServerIP(), params[0]);
			// A null here means the scanner could not be reached; onPostExecute turns it into the
			// connection-failed alert.
			if (response == null)
				return null;

			ArrayList<APInfo> aps = new ArrayList<APInfo>();
			// end carries the search position forward, so each block is taken only once.
			int start, end = 0;
			// Each pass finds the next start tag at or after the previous end tag, then the end
			// tag after that. For an answer with two blocks, the third search returns -1 and the
			// loop stops. A final block with no end tag is dropped.
			while ((start = response.indexOf(AP_START_TAG, end)) >= 0 && (end = response.indexOf(AP_END_TAG, start)) >= 0) {
				APInfoXMLParser parser = new APInfoXMLParser();
				// The substring includes both tags, so the parser gets one complete AP element.
				parser.readXML(response.substring(start, end + AP_END_TAG.length()), "utf-8");
				aps.add(new APInfo(parser.index.getData(), parser.ssid.getData(), parser.bssid.getData(), parser.mode.getData(),
						parser.channel.getData(), parser.encrypt.getData(), parser.signal.getData(), parser.ie61.getData()));
			}
			return aps;
		}

		@Override
		protected void onPostExecute(ArrayList<APInfo> result) {
			if (loadingDialog != null)
				loadingDialog.dismiss();
			// result is null only when the scanner could not be reached; an answer with no AP
			// blocks simply shows no rows.
			if (result == null) {
				showMyAlertDialog(true, getString(R.string.CONNECTION_FAILED), null);
			} else {
				ap_list = result;
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Sends the chosen access point and returns to A4_Setting_Activity with isSuccess set when the
	 * scanner answers the ok state.
	 */
	private class AsyncSetAPTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			return readState(sendQuery(my.getServerIP(), params[0]));
		}

		@Override
		protected void onPostExecute(String state) {
			if (loadingDialog != null)
				loadingDialog.dismiss();
			Intent intent = new Intent();
			// Calling equals on the constant tolerates a null state, so no answer and any other
			// state both count as a failure.
			intent.putExtra("isSuccess", MyData.OK_STATE.equals(state));
			setResult(RESULT_OK, intent);
			// The screen closes whatever the answer was, so the user sees the outcome on the
			// calling screen.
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
			// The back key only asks for confirmation. Confirming returns isExiting to the caller,
			// and cancelling stays on this screen.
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
			// Returning true consumes the key, so the default back handling never closes the
			// screen.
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
		// Both dialogs are dismissed so neither outlives the window, and the fields are set to
		// null.
		if (passwordDialog != null) {
			passwordDialog.dismiss();
			passwordDialog = null;
		}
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
			return ap_list != null ? ap_list.size() : 0;
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			// Slots: 0 row frame, 1 SSID, 2 encryption and signal, 3 arrow.
			holder.v = new View[4];
			holder.v[0] = ui.createFrameLayout(holder.main, 0, LayoutParams.FILL_PARENT, 100, Gravity.CENTER, 0, 0, 0, 0);
			holder.v[1] = ui.createTextView((FrameLayout) holder.v[0], 0, "", 30, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.BLACK, Gravity.LEFT, Gravity.TOP | Gravity.LEFT, 20, 10, 0, 0);
			((TextView) holder.v[1]).setTypeface(my.font_face);
			holder.v[2] = ui.createTextView((FrameLayout) holder.v[0], 0, "", 20, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					A4_1_Wifi_Setting_Activity.this.getResources().getColor(R.color.last_modified), Gravity.LEFT, Gravity.BOTTOM | Gravity.LEFT, 20, 0, 0, 10);
			((TextView) holder.v[2]).setTypeface(my.font_face);
			holder.v[3] = ui.createImageView((FrameLayout) holder.v[0], 0, R.drawable.form_arrow, 0, 0, 0, 0, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 20, 0, null);
		}

		@Override
		public void myView_setting(ViewHolder holder, int position) {
			TextView tv_ssid = (TextView) holder.v[1];
			TextView tv_info = (TextView) holder.v[2];

			if (position < ap_list.size()) {
				APInfo info = ap_list.get(position);
				// The SSID is limited to 30 characters by MyData.getValidString.
				tv_ssid.setText(MyData.getValidString(info.getSSID(), 30));
				tv_info.setText(info.getEncrypt() + "  " + info.getSignal());
			}
		}
	}
}
