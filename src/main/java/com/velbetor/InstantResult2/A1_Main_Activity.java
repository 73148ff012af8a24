/*
 * Main screen that finds a scanner on the Wi-Fi network, lists the PDF and JPG files the scanner
 * serves, and lets the user pick files to download. A search runs from the handler, which starts
 * ServerThread as a TCP listener and SearchThread as a UDP broadcaster; each TCP reply becomes a
 * RemoteInfo shown in the scanner dialog. The connect button runs AsyncLoadTask for an XML
 * listing, the download button runs AsyncDownloadTask, and TestThread checks the connection. All
 * three report back to onTaskCompleted, which reads the result according to now_act. clicked_map,
 * keyed by row position, is shared by list taps, select-all and the download button, and threads
 * and tasks are stopped in myPause and myDestroy.
 */
package com.velbetor.InstantResult2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbetor.InstantResult2.tools.AsyncDownloadTask;
import com.velbetor.InstantResult2.tools.AsyncLoadTask;
import com.velbetor.InstantResult2.tools.FilesXMLParser;
import com.velbetor.InstantResult2.tools.MyFileInfo;
import com.velbetor.InstantResult2.tools.OnTaskCompleted;
import com.velbetor.InstantResult2.tools.RemoteInfo;
import com.velbetor.InstantResult2.tools.TestThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

/**
 * Implements OnTaskCompleted so AsyncLoadTask, AsyncDownloadTask and TestThread can all hand their
 * result string to this activity; the current now_act decides how that string is read.
 */
public class A1_Main_Activity extends KeyEventActivity implements OnTaskCompleted{

	// Debug
	private boolean isDebug = false;
	private static final String TAG = "A1_Main_Activity";
	
	// AsyncLoadTask
	private AsyncLoadTask asyncLoadTask;
	private AsyncDownloadTask asyncDownloadTask;
	private AsyncSetTask asyncSetTask;	
	
	// TCP
	private ServerSocket serverSocket;
	/**
	 * Scanners found during a search; entries are added on the UI thread by CommunicationThread.
	 * It is set to null on pause and on dialog cancel, so code that adds to it recreates it first.
	 */
	private ArrayList<RemoteInfo> remoteInfoList;
	
	// UDP
	private DatagramSocket searchSocket;
	
	// TEXT
	private TextView tv_ssid, tv_no_scanner, tv_select_all;
	
	// final
	private final static String SYNC_FORMAT = "http://%s/:sda1:.xml:Sub";
	private final static String URL_FORMAT = "http://%s%s";
	/**
	 * Values of now_act; each must be set before its task or thread starts, because
	 * onTaskCompleted switches on it. The int field starts at 0, which equals SYNCHRONIZING.
	 */
	private final static int DOWNLOADING = 1, CONNECTING = 2, SYNCHRONIZING = 0;	
	/**
	 * Sent by the search button, the dialog's refresh button and a failed connection test.
	 */
	private final static int GET_REMOTE_LIST = 0;
	
	// BitmapFactory.Options
	private BitmapFactory.Options opts_tick;
	
	// ProgressDialog
	private ProgressDialog progressDialog, loadingDialog;
	
	// ADAPTER
	private MyRemoteListAdapter remoteListAdapter;
	/**
	 * Rows are drawn from my.remote_file_list, so the adapter count always follows that shared
	 * list.
	 */
	private MyListAdapter adapter;
	
	// LIST
	private Velbetor_UI.CustomListView list, remoteListView;
	
	// THREAD
	private Thread serverThread, searchThread;
	/**
	 * Connection test; its callback runs the CONNECTING branch, where a null result resets the
	 * scanner info and may start a search.
	 */
	private TestThread testThread;
	
	// Timer
	private Timer mTimer;
	
	// HashMap
	private HashMap<Integer, String> clicked_map;

	// state
	private int now_act;
	
	// Drawable
	private Drawable 	draw_tick_on, draw_tick_off, draw_btn_click, draw_btn_unclick;
	
	// FrameLayout
	private FrameLayout fl_top_bar, fl_hint, fl_connect, fl_wifi, fl_discover, fl_download, fl_clear, fl_register;
	/**
	 * Bottom bar holding the clear, download, select-all and register frames; it is visible only
	 * while the file list has rows.
	 */
	private FrameLayout fl_btn, fl_select_all;
	
	// Dialog
	private Dialog remoteListDialog;
	
	/**
	 * Read from the launching intent. While true, a Timer started in init reruns TestThread every
	 * 3 s; choosing a scanner or starting a search while connected cancels the Timer and clears
	 * this flag.
	 */
	private boolean isPeriodicTesting;
	
	// Listener
	private OnTaskCompleted listener;
	
	/**
	 * Created on the UI thread with the no-argument constructor, so handleMessage runs there.
	 * GET_REMOTE_LIST ends periodic testing, resets the scanner list, the selection and the file
	 * list, shows the dialogs, and then starts the listener and the broadcaster.
	 */
	private Handler handler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_REMOTE_LIST:
				// A search starts only when connected; otherwise an alert replaces it.
				if (my != null && my.isConnected()) {
					if (isPeriodicTesting && mTimer != null) {						
						isPeriodicTesting = false;				
						mTimer.cancel();
						mTimer = null;					
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tv_no_scanner.setVisibility(View.GONE);
						}
					});
					if (remoteInfoList != null) {
						remoteInfoList.clear();
						remoteInfoList = null;
					} else {
						remoteInfoList = new ArrayList<RemoteInfo>();
					}
					runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							remoteListAdapter.notifyDataSetChanged();
						}
					});
					
					// The selection holds row positions of the file list cleared below, so it is
					// dropped with that list and the select-all label is refreshed.
					if (clicked_map != null) {
						clicked_map.clear();
						setSelectAllText();
						
					}
					
					if (my != null && my.remote_file_list != null) {
						fl_btn.setVisibility(View.GONE);
						my.remote_file_list.clear();
						runOnUiThread(new Runnable() {									
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
						
					}
					// The scanner dialog and the loading spinner open before the threads start, so
					// replies land in a visible list.
					if (remoteListDialog != null) {
						remoteListDialog.show();						
					}
					if (loadingDialog != null) {
						loadingDialog.show();
					}
	
					// The TCP listener starts before the UDP broadcast so a scanner answering the
					// broadcast finds a port open. stopServerThread closes the old ServerSocket
					// first, because accept ignores interrupts and closing is what frees the port.
					stopServerThread();
					serverThread = new Thread(new ServerThread());
					serverThread.start();
					if (isDebug) Log.e(TAG, "TCP Listen");
					// stopSearchThread closes the previous UDP socket, so the new SearchThread can
					// bind UDP_SERVER_PORT again.
					stopSearchThread();
					searchThread = new Thread(new SearchThread());
					searchThread.start();
					if (isDebug) Log.e(TAG, "UDP broadcast");
				} else {
					showMyAlertDialog(true, getString(R.string.WIFI_IS_NOT_EXIST), null);
				}
				break;
	
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Builds the whole screen in code: the top bar with connect, Wi-Fi state, title, SSID and
	 * search controls, the file list, the hint, the bottom button bar and the dialogs. init runs
	 * first because the listeners and the adapter built here use the drawables and clicked_map it
	 * creates.
	 */
	@Override
	void myCreateView() {		
		
		init();
		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));
		
		// Top bar
		fl_top_bar = ui.createFrameLayout(main, R.drawable.top_bar_bg, 0, 0, Gravity.TOP, 0, 0, 0, 0);
		
		// Connect
		fl_connect = ui.createFrameLayout(fl_top_bar, 0, 50, 50, Gravity.CENTER_VERTICAL | Gravity.LEFT, 20, 0, 0, 0);
		fl_connect.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.connect_btn));
		fl_connect.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Works only while connected. It clears the file list and selection, hides the
				// hint and requests the listing, which comes back to onTaskCompleted under
				// SYNCHRONIZING.
				if (my != null && my.isConnected()) {					
					
					if (my.remote_file_list != null) {
						my.remote_file_list.clear();
						adapter.notifyDataSetChanged();
					}
					if (clicked_map != null) {
						clicked_map.clear();
					}
					if (isDebug) Log.e(TAG, " server ip: " + my.getServerIP());
					fl_hint.setVisibility(View.GONE);		
					runSyncTask(String.format(SYNC_FORMAT, my.getServerIP()));
				}
			}
		});
		
		fl_wifi = ui.createFrameLayout(fl_top_bar, 0, 60, 40, Gravity.CENTER_VERTICAL | Gravity.LEFT, 75, 0, 0, 0);		
		fl_wifi.setBackgroundDrawable(ui.readBitmapDrawableForWR(my.getWifiStateResId()));
		
		TextView tv_title = ui.createTextView(fl_top_bar, 0, getString(R.string.CONNECTION_STATUS), 24, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10, 0, 0);
		tv_title.setTypeface(my.font_face);
		tv_title.setShadowLayer(1, 2, 2, Color.BLACK);
		
		tv_ssid = ui.createTextView(fl_top_bar, 0, my.isConnected() ? my.getSSID() : getString(R.string.NOT_CONNECT_TO_A_WIFI), 18, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 45, 0, 0);
		String notConnect = getString(R.string.NOT_CONNECT_TO_A_WIFI);
		if (isDebug) Log.e(TAG, "notConnect len: " + notConnect.length());
		// The size follows the length of the not-connected message, not the SSID shown. A
		// 20-character message gives 19 × ui.scaleFont, and a 30-character one gives 18 ×
		// ui.scaleFont.
		if (notConnect.length() > 25) {
			tv_ssid.setTextSize(18 * ui.scaleFont);
		} else if (notConnect.length() > 15) {
			tv_ssid.setTextSize(19 * ui.scaleFont);
		} else {
			tv_ssid.setTextSize(20 * ui.scaleFont);
		}
		tv_ssid.setTypeface(my.font_face);
		tv_ssid.setShadowLayer(1, 2, 2, Color.BLACK);
		
		fl_discover = ui.createFrameLayout(fl_top_bar, 0, 58, 52, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 10, 0);		
		fl_discover.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.search));
		fl_discover.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(GET_REMOTE_LIST);				
			}
		});
			
		// Created before the list view because the list, fl_btn's visibility and setSelectAllText
		// all read its count.
		adapter = new MyListAdapter(context);
		list = ui.createListView(main, null, null, 1, adapter, FrameLayout.LayoutParams.MATCH_PARENT, 760, Color.TRANSPARENT, null, 0, Color.WHITE, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 85, 0, 0, new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {			
				// Toggles the tapped row in clicked_map, with the position as key and the file URL
				// as value. The tick is swapped on the row's v[3] view directly, so the whole list
				// is not redrawn.
				if (my != null && my.remote_file_list != null && position < my.remote_file_list.size()) {
					MyBaseAdapter.ViewHolder holder = (MyBaseAdapter.ViewHolder) view.getTag();
					ImageView iv = (ImageView) holder.v[3];
					
					// A second tap on a selected row removes it, so a row is never stored twice.
					if (clicked_map.containsKey(position)) {
						clicked_map.remove(position);						
						iv.setBackgroundDrawable(draw_tick_off);
						
					} else {
						clicked_map.put(position, my.remote_file_list.get(position).getURL());						
						iv.setBackgroundDrawable(draw_tick_on);						
					}
					setSelectAllText();
				}
			}

		}, null);		
		list.setDivider(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
		list.setDividerHeight(1);
		
		fl_hint = ui.createFrameLayout(main, R.drawable.please_click, 0, 0, Gravity.TOP | Gravity.LEFT, 0, 67, 0, 0);
		// The hint shows only when there are no files to list.
		fl_hint.setVisibility(my != null && my.remote_file_list != null && my.remote_file_list.size() > 0 ? View.GONE : View.VISIBLE);
		
		TextView tv_hint = ui.createTextView(fl_hint, 0, getString(R.string.PLEASE_CLICK), 18, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 5, 0, 0);
		tv_hint.setTypeface(my.font_face);					
		
		
		fl_btn = ui.createFrameLayout(main, R.drawable.sub_bar_bg3, 0, 0, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 0, 79);
		// Hidden while the file list is empty; the SYNCHRONIZING branch re-evaluates this after
		// each listing.
		fl_btn.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		
		
		fl_clear = ui.createFrameLayout(fl_btn, R.drawable.btn_bg, 140, 65, Gravity.CENTER, 0, 0, 60, 0);						
		// Clears on ACTION_DOWN rather than on release. Returning true claims the gesture, so
		// ACTION_UP still arrives to restore the background.
		fl_clear.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:					
					if (my != null && my.remote_file_list != null) {
						if (isDebug) Log.e("A1", "clear");
						my.remote_file_list.clear();
						adapter.notifyDataSetChanged();
					}
					fl_clear.setBackgroundDrawable(draw_btn_click);	
					fl_btn.setVisibility(View.GONE);
					break;
				case MotionEvent.ACTION_UP:		
					fl_clear.setBackgroundDrawable(draw_btn_unclick);
					break;
				default:
					break;
				}
				return true;
			}
		});
		// Created inside fl_btn but kept hidden here.
		fl_clear.setVisibility(View.GONE);
		TextView tv_clear = ui.createTextView(fl_clear, 0, getString(R.string.CLEAR_LIST), 20, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 
				Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0,
				0, 0);			
		tv_clear.setTypeface(my.font_face);
		
		// Download
		fl_download = ui.createFrameLayout(fl_btn, R.drawable.btn_bg, 140, 65, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 10, 0);			
		// Returning true keeps the gesture, so the matching ACTION_UP restores the button image.
		fl_download.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_download.setBackgroundDrawable(draw_btn_click);
					ArrayList<String> urls = new ArrayList<String>();
					// The selected URLs are gathered in the HashMap's iteration order, which need
					// not match row order. With nothing selected, an alert is shown and no task
					// starts.
					if (clicked_map.size() > 0) {
						for (Map.Entry<Integer, String> entry : clicked_map.entrySet()) {
							if (isDebug) Log.e(TAG, "Click key: " + String.valueOf(entry.getKey()) + " value: " + entry.getValue());
							urls.add(entry.getValue());
						}
						
						runDownloadTask(urls.toArray(new String[urls.size()]));
					} else {
						
						showMyAlertDialog(true, getString(R.string.PLEASE_SELECT_FILE), null);
					}												
					break;
				case MotionEvent.ACTION_UP:		
					fl_download.setBackgroundDrawable(draw_btn_unclick);
					break;

				default:
					break;
				}
				return true;
			}
		});	
	
		TextView tv_download = ui.createTextView(fl_download, 0, getString(R.string.DOWNLOAD), 20, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 
				Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0,
				0, 0);	
		tv_download.setTypeface(my.font_face);
		
		
		// Register
		fl_register = ui.createFrameLayout(fl_btn, R.drawable.btn_bg, 140, 65, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 310, 0);
		// Opens the registration page in a browser on release, through an ACTION_VIEW intent.
		fl_register.setOnTouchListener(new OnTouchListener() {				
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_register.setBackgroundDrawable(draw_btn_click);					
					break;
					
				case MotionEvent.ACTION_UP:									
					fl_register.setBackgroundDrawable(draw_btn_unclick);
					Uri uri = Uri.parse("https://www.scanner-vendor.example/register");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					break;

				default:
					break;
				}
				return true;
			}
		});
		
		// The label is the fourth entry (index 3) of the setting_list string array.
		TextView tv_register = ui.createTextView(fl_register, 0, Arrays.asList(context.getResources().getStringArray(R.array.setting_list)).get(3), 20, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 
				Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0,
				0, 0);
		tv_register.setTypeface(my.font_face);		
		
		createBottom(main);		
		
		// Create Dialog
		createRemoteListDialog();
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getText(R.string.SYNCHRONIZING));	
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));
		
		// Spinner shown by the search handler. It is dismissed by SearchThread's delayed runnable,
		// by myPause and by myDestroy.
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));
		
		fl_select_all = ui.createFrameLayout(fl_btn, R.drawable.btn_bg, 140, 65, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 160, 0);
		// Acts on release. The handler only reads the shared list; it does not change it.
		fl_select_all.setOnTouchListener(new OnTouchListener() {				
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_select_all.setBackgroundDrawable(draw_btn_click);					
					break;
					
				case MotionEvent.ACTION_UP:				
					fl_select_all.setBackgroundDrawable(draw_btn_unclick);					
					if (my != null && my.remote_file_list != null) {
						// A partial selection becomes a full one, and a full selection is cleared.
						// For 5 files with 2 ticked, the map ends with keys 0–4; a second tap
						// empties it.
						if (clicked_map.size() != my.remote_file_list.size()) {
							clicked_map.clear();
							for (int i=0; i < my.remote_file_list.size(); i++) {
								clicked_map.put(i, my.remote_file_list.get(i).getURL());
							}
						} else {
							clicked_map.clear();
						}
						setSelectAllText();
						// Redrawing is enough to update every tick, because myView_setting reads
						// clicked_map for each row.
						adapter.notifyDataSetChanged();
					}
					break;

				default:
					break;
				}
				return true;
			}
		});		
		tv_select_all = ui.createTextView(fl_select_all, 0, getString(R.string.SELECT_ALL), 20, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 
				Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0,
				0, 0);	
		tv_select_all.setTypeface(my.font_face);
		// Called once the label exists; before that, tv_select_all is null and the method does
		// nothing.
		setSelectAllText();
	}
	
	
	/**
	 * The label reads UN_SELECT_ALL only when the selection count equals the row count. With no
	 * rows, or before the views exist, the label is left as it was.
	 */
	void setSelectAllText() {
		if (clicked_map != null && tv_select_all != null && adapter != null && adapter.getCount() > 0) {
			if (clicked_map.size() == adapter.getCount()) {
				tv_select_all.setText(R.string.UN_SELECT_ALL);
			} else {
				tv_select_all.setText(R.string.SELECT_ALL);
			}			
		}
	}

	@Override
	void myChangeView(boolean landscape) {
		
	}
	
	/**
	 * Loads the shared drawables and state. When periodic testing was requested, it also starts a
	 * Timer that, at once and then every 3000 ms, replaces TestThread while now_act is CONNECTING.
	 */
	private void init() {
		
		draw_tick_on = ui.readBitmapDrawableForWR(R.drawable.btn_check_on);
		draw_tick_off = ui.readBitmapDrawableForWR(R.drawable.btn_check_off);
		draw_btn_unclick = ui.readBitmapDrawableForWR(R.drawable.btn_bg);
		draw_btn_click = ui.readBitmapDrawableForWR(R.drawable.btn_bg2);
		    
		// Its outWidth and outHeight size the tick on the last row in myView_setting.
		opts_tick = ui.getImageWH(R.drawable.btn_check_off, false);
		// Kept in a field so the anonymous TimerTask can pass this activity as the callback.
		listener = this;
			
		// Defaults to false when the intent lacks the extra.
		isPeriodicTesting = getIntent().getBooleanExtra("isPeriodicTesting", false);
		
		clicked_map = new HashMap<Integer, String>();
		
		filesXMLParser = new FilesXMLParser(activity, context);
		remoteInfoList = new ArrayList<RemoteInfo>();
		
		// mac and the SSID looked up from it are read only by the debug logs.
		String mac = my.getMAC(my.getServerIP());
		if (isDebug) Log.e(TAG, "MagicScan MAC: " + mac);
		if (isDebug) Log.e(TAG, "MagicScan SSID: " + my.getSSID(mac));
		
		// Because now_act starts at 0, the timer task restarts nothing until myResume sets
		// CONNECTING.
		if (isPeriodicTesting) {
			mTimer = new Timer();		
			mTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {					
					// Uses the activity's monitor, the same one held by stopTestThread, myResume
					// and myPause, so a timer restart cannot interleave with them.
					synchronized (A1_Main_Activity.this) {
						if (isPeriodicTesting && now_act == CONNECTING) {
						    stopTestThread();
						    testThread = new TestThread(my, activity, context, listener, false, 0);
							testThread.start();
						}
					}
				}
			}, 0, 3000);
		}
	}
	
	/**
	 * An AsyncTask can execute only once, so each request gets a new instance after the old one is
	 * cancelled.
	 */
	private void createSyncTask() {
		closeSyncTask();
		asyncLoadTask = new AsyncLoadTask(context, this);
	}
	
	/**
	 * now_act is set before execution so the callback reads the result as a listing; a null
	 * command does nothing.
	 */
	private void runSyncTask(String cmd) {
		if (cmd != null) {
			now_act = SYNCHRONIZING;
			createSyncTask();
			asyncLoadTask.execute(new String [] {cmd});
		}
	}
	
	/**
	 * cancel(true) may interrupt work still running. A task that already finished cannot be
	 * cancelled, so isCancelled is false and the reference stays until createSyncTask replaces it.
	 */
	private void closeSyncTask() {
		if (asyncLoadTask != null) {
			asyncLoadTask.cancel(true);
			if (asyncLoadTask.isCancelled()) {
				asyncLoadTask = null;
			}
		}
	}
	
	/**
	 * Builds a new instance, because a used AsyncTask cannot be executed again.
	 */
	private void createDownloadTask() {
		closeDownloadTask();
		asyncDownloadTask = new AsyncDownloadTask(context, my, this);
	}	
	
	/**
	 * now_act becomes DOWNLOADING before execution so the result opens the download screen.
	 */
	private void runDownloadTask(String [] urls) {		
		if (urls != null) {
			now_act = DOWNLOADING;
			createDownloadTask();
			asyncDownloadTask.execute(urls);
		}
	}
	
	/**
	 * Same rule as closeSyncTask: the field is cleared only when the cancel took effect.
	 */
	private void closeDownloadTask() {		
		if (asyncDownloadTask != null) {
			asyncDownloadTask.cancel(true);
			if (asyncDownloadTask.isCancelled()) {
				asyncDownloadTask = null;
			}
		}
	}
		
	/**
	 * Closes the broadcast socket before interrupting, so the port is free for the next search.
	 * Interrupting ends SearchThread's one-second sleep through its InterruptedException catch.
	 */
	private void stopSearchThread() {
		if (searchThread != null) {	
			if (searchSocket != null && !searchSocket.isClosed()) {
				searchSocket.close();
				searchSocket = null;
			}
			searchThread.interrupt();	
			searchThread = null;
		}
	}
	
	/**
	 * Closing the ServerSocket makes a blocked accept throw; the socket field is nulled even if
	 * close fails.
	 */
	private void stopServerThread() {
		if (serverThread != null) {
			if (serverSocket != null && !serverSocket.isClosed()) {
				try {
					serverSocket.close();
				} catch (IOException e) {					
					e.printStackTrace();
				} finally {
					serverSocket = null;
				}
			}
			serverThread.interrupt();
			serverThread = null;
		}
	}
	
	/**
	 * Synchronized on the activity, matching the timer task's lock, so the field is not swapped
	 * while it is being stopped.
	 */
	private synchronized void stopTestThread() {
		if (testThread != null) {						
			testThread.interrupt();
			testThread = null;
		}
	}
	
	/**
	 * Builds the scanner picker dialog. Its 455 × 450 design size is scaled by ui.scaleW and
	 * ui.scaleH, so scales 1.5 and 2.0 give 682 × 900 pixels after the int cast.
	 */
	private void createRemoteListDialog() {
		final int dialog_width = 455, dialog_height = 450;
		remoteListDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);		
		remoteListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);			
		
		FrameLayout fl_main = new FrameLayout(context);
		set_object_width_height_gravity_position(fl_main, 0, dialog_width, dialog_height, 
				Gravity.CENTER, 0, 0, 0, 0, ui.readBitmapDrawableForWR(R.drawable.option_bg), 0);
		
		FrameLayout fl_refresh = ui.createFrameLayout(fl_main, 0, 42, 42, Gravity.TOP | Gravity.LEFT, 40, 15, 0, 0);		
		fl_refresh.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.refresh_btn));
		fl_refresh.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				handler.sendEmptyMessage(GET_REMOTE_LIST);
			}
		});
				
		FrameLayout fl_cancel = ui.createFrameLayout(fl_main, 0, 40, 40, Gravity.TOP | Gravity.RIGHT, 0, 15, 40, 0);
		fl_cancel.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.cancel_btn));
		// Drops the found scanners and stops the listener, broadcaster and test thread before
		// closing.
		fl_cancel.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				if (remoteInfoList != null) {					
					remoteInfoList.clear();
					remoteInfoList = null;	
				}				
				stopServerThread();
				stopSearchThread();
				stopTestThread();
				remoteListDialog.dismiss();					
			}
		});
		
		// The adapter keeps the list passed here. CommunicationThread later calls setList, because
		// remoteInfoList may have been replaced.
		remoteListAdapter = new MyRemoteListAdapter(context, remoteInfoList);

		remoteListView = ui.createListView(fl_main, null, null, 1, null, 400, 350, Color.TRANSPARENT, null, 0, Color.WHITE, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 68, 0, 0, new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Choosing a scanner ends periodic testing, stores it as my.remoteInfo and shows
				// its SSID with the green Wi-Fi icon. The dialog closes after any tap.
				if (remoteInfoList != null && position < remoteInfoList.size()) {
					RemoteInfo info = remoteInfoList.get(position);
					                                    
					if (my != null && info != null) {
						if (isPeriodicTesting && mTimer != null) {						
							isPeriodicTesting = false;				
							mTimer.cancel();
							mTimer = null;					
						}
						
						my.remoteInfo = info; 
						tv_ssid.setText(info.getSSID());
						fl_wifi.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.wifi_green));
					} else {						
						showMyAlertDialog(true, getString(R.string.CONNECTION_FAILED), null);
					}						
				}				
				remoteListDialog.dismiss();
			}
		}, null);
		
		remoteListView.setDivider(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
		remoteListView.setDividerHeight(1);
		remoteListView.setAdapter(remoteListAdapter);		
		remoteListView.setBackgroundColor(Color.WHITE);
		
		// Stays hidden until SearchThread's delayed check finds no scanners.
		tv_no_scanner = ui.createTextView(fl_main, 0, getString(R.string.NO_SCANNER), 24, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Color.BLACK, Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_no_scanner.setTypeface(my.font_face);
		tv_no_scanner.setVisibility(View.GONE);
		
		remoteListDialog.setContentView(fl_main);
		
		Window window = remoteListDialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);			
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;
		// The window layout uses the scaled size, so the dialog matches the frame drawn inside it.
		window.setLayout((int)(dialog_width * ui.scaleW), (int)(dialog_height * ui.scaleH));
		window.setAttributes(lp);
	}
	
	/**
	 * Linear scan by MAC. mac must be non-null, which the caller checks, and a null list counts as
	 * no duplicate.
	 */
	private boolean isDuplicateRemoteInfo(String mac) {		
		if (remoteInfoList != null) {
			for (RemoteInfo remoteInfo : remoteInfoList) {
				if (isDebug) Log.e(TAG, "mac: " + mac + " remoteInfo.getMAC: " + remoteInfo.getMAC());
				if (mac.equals(remoteInfo.getMAC())) {
					if (isDebug) Log.e(TAG, "mac is duplicated.");
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds a SET query from color and dpi, after lowering the dpi on devices below
	 * MyData.MAX_TOTAL_MEMROY of RAM. For GRAY with HIGH on such a device, the query carries
	 * GRAY+3 and LOW+5, and LOW is stored once the scanner answers.
	 */
	private void runSetTask(int color, int dpi) {
		// The colour value sent is always 3 more than the one given.
		int set_color = color + 3;
		int set_dpi = dpi;
		if (isDebug) Log.e(TAG, "total ram: " +  my.getTotalRAM() + " max: 1048576");
		// Lower the DPI on devices with too little RAM
		if (set_dpi == MyData.HIGH) {
			if (my.getTotalRAM() < MyData.MAX_TOTAL_MEMROY) {
				set_dpi = MyData.LOW;
			} else {
				set_dpi = MyData.MIDDLE;
			}
		} else if (set_dpi == MyData.MIDDLE) {
			if (my.getTotalRAM() < MyData.MAX_TOTAL_MEMROY) {
				set_dpi = MyData.LOW;
			}
		}
		if (isDebug) Log.e(TAG, "origin_dpi: " + dpi + " set_dpi " + set_dpi);
		// A query is sent only for GRAY, and only when the RAM check changed the dpi; any other
		// case sends nothing.
		if (color == MyData.GRAY && dpi != set_dpi) {
			set_dpi += 5;
			if (isDebug) Log.e(TAG, "Set query: " + String.format("<QUERY>\n<SET>\n<Scanner>\n<Color>%d</Color>\n<Dpi>%d</Dpi>\n</Scanner>\n</SET>\n</QUERY>\n", set_color, set_dpi));
			closeSetTask();
			
			// Subtracting 5 undoes the offset, so new_dpi holds the plain level that is stored on
			// success.
			asyncSetTask = new AsyncSetTask(set_dpi - 5);
			asyncSetTask.execute(new String[] {String.format("<QUERY>\n<SET>\n<Scanner>\n<Color>%d</Color>\n<Dpi>%d</Dpi>\n</Scanner>\n</SET>\n</QUERY>\n", set_color, set_dpi)});
		}
	}
		
	
	/**
	 * Unlike the other close methods, the reference is dropped even if the cancel did not take
	 * effect.
	 */
	private void closeSetTask() {
		if (asyncSetTask != null) {
			asyncSetTask.cancel(true);
			asyncSetTask = null;
		}
	}
		

	@Override
	void myStart() {
		
	}

	@Override
	void myRestart() {		
		
	}

	/**
	 * Marks home in the bottom bar and refreshes the Wi-Fi icon and SSID. When connected without a
	 * live test thread, it sets now_act to CONNECTING and then starts TestThread; when
	 * disconnected, it clears the files and the scanner info.
	 */
	@Override
	synchronized void myResume() {
		
		if (my != null && my.now_act != MyData.HOME) {			
			changeBtnBg(my.now_act, MyData.HOME);
			my.now_act = MyData.HOME;
		}
		if (my != null && ui != null) {
			if (fl_wifi != null) {
				fl_wifi.setBackgroundDrawable(ui.readBitmapDrawableForWR(my.getWifiStateResId()));
			}
			if (tv_ssid != null) {
				tv_ssid.setText(my.isConnected() ? my.getSSID() : getString(R.string.NOT_CONNECT_TO_A_WIFI));
			}
			
			if (my.isConnected()) {
				// A thread is started only when none exists or the current one was interrupted, so
				// resuming twice does not run two tests.
				if (testThread == null || testThread.isInterrupted()) {
					now_act = CONNECTING;
					testThread = new TestThread(my, activity, context, this, true, ui.scaleFont);
					testThread.start();
				}
			} else {
				// Files listed from a scanner are dropped once Wi-Fi is gone, because their URLs
				// point at the old server.
				if (my.remote_file_list != null && my.remote_file_list.size() > 0) {
					my.remote_file_list.clear();
					adapter.notifyDataSetChanged();
				}
				if (my.remoteInfo != null) {
					my.remoteInfo.reset();
				}
			}
		}
	}

	@Override
	synchronized void myPause() {
		stopServerThread();
		stopSearchThread();
		// The field is nulled here, so the stopTestThread call that follows finds nothing to
		// interrupt.
		if (testThread != null) {
			testThread.closeSocket();
			testThread = null;
		}
		stopTestThread();
		if (remoteInfoList != null) {
			remoteInfoList.clear();
			remoteInfoList = null; 
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	void myStop() {
		
	}

	/**
	 * Releases dialogs, the timer, both tasks and all threads; clicked_map becomes null, so later
	 * list taps would have no selection map.
	 */
	@Override
	void myDestroy() {
		if (clicked_map != null) {
			clicked_map.clear();
			clicked_map = null;
		}
		if (remoteListDialog != null) {
			remoteListDialog.dismiss();
			remoteListDialog = null;
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		closeSyncTask();
		closeDownloadTask();
		stopServerThread();
		stopSearchThread();
		stopTestThread();
	}
	
	/**
	 * Adapter over my.remote_file_list. After any change to that list, notifyDataSetChanged must
	 * be called on the UI thread.
	 */
	private class MyListAdapter extends MyBaseAdapter {
		
		public MyListAdapter(Context context) {
			super(context, R.layout.main, R.id.mainlayout);
		}
		
		@Override
		public int getCount() {
			// Counts zero while the shared data object or its list is missing.
			return my != null && my.remote_file_list != null ? my.remote_file_list.size() : 0;
		}
		
		/**
		 * Row layout: frame v[0] holds the tick image v[3], and linear layout v[1] holds the name
		 * v[2] above the date v[4]. onItemClick and myView_setting rely on these indices.
		 */
		@Override
		public void myView_create(final ViewHolder holder, int position) {			
			
			holder.v = new View [5];
			
			holder.v[0] = ui.createFrameLayout(holder.main, 0, -1, 70, Gravity.CENTER_VERTICAL | Gravity.LEFT, 0, 0, 0, 0);
			holder.v[1] = ui.createLinearLayout(holder.main, 0, true, 550, 70, Gravity.CENTER_VERTICAL | Gravity.LEFT, 0, 0, 0, 0);
						
			holder.v[2] = ui.createTextView((LinearLayout)holder.v[1], 0, "", 26, 550, FrameLayout.LayoutParams.WRAP_CONTENT, 
					Color.BLACK, Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.TOP | Gravity.LEFT, 0,0,0,0);
			((TextView) holder.v[2]).setTypeface(my.font_face);
			
			holder.v[3] = ui.createImageView((FrameLayout)holder.v[0], 1, R.drawable.btn_check_off, 0, 0, 0, 0, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 15, 0, null);
			
			holder.v[4] = ui.createTextView((LinearLayout)holder.v[1], 0, "", 15, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 
					R.color.last_modified, Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.BOTTOM | Gravity.LEFT, 0,0,0,0);
			((TextView) holder.v[4]).setTypeface(my.font_face);										
			
		}

		/**
		 * Fills a recycled row. The tick state is taken from clicked_map on every bind, so
		 * recycled rows never keep another row's tick.
		 */
		@Override
		public void myView_setting(final ViewHolder holder, final int position) {
			
			FrameLayout fl_main = (FrameLayout) holder.v[0];
			LinearLayout ll_main = (LinearLayout) holder.v[1];
			TextView tv_name = (TextView) holder.v[2];
			ImageView iv_tick = (ImageView) holder.v[3];
			TextView tv_date = (TextView) holder.v[4];
			 
			if (my != null && my.remote_file_list != null && position < my.remote_file_list.size()) {
				String path = my.remote_file_list.get(position).getAbsolutePath();
				// Drops the first five characters of the path, so /sda1/a.pdf is shown as /a.pdf;
				// the path must be at least five characters long.
				tv_name.setText(path.substring(5));
				tv_date.setText(my.remote_file_list.get(position).getCreateFileTime());
				iv_tick.setBackgroundDrawable(clicked_map.containsKey(position) ? draw_tick_on : draw_tick_off);
				// Rows are 70 high, and the last row is 160.
				int height = 70;
				if (getCount() > 0 && position == getCount() - 1) {
					height = 160;
				}
				int tv_date_top = 50;
				// Long paths wrap, so grow the row by one text line per 38 characters
				if (path.length() > 38) {
					int line = path.length() / 38;
					height += line * 40;
					tv_date_top += line * 40;
				}
				set_object_width_height_gravity_position(fl_main, 0, -1, height, Gravity.CENTER_VERTICAL | Gravity.LEFT, 0, 0, 0, 0, null, 0);
				set_object_width_height_gravity_position(ll_main, 0, 550, height, Gravity.CENTER_VERTICAL | Gravity.LEFT, 10, 0, 0, 0, null, 0);
				// On the last row, the tick is pinned top-right at its natural size instead of
				// being centred vertically.
				if (getCount() > 0 && position == getCount() - 1) {
					set_object_width_height_gravity_position(iv_tick, 0, opts_tick.outWidth, opts_tick.outHeight, Gravity.TOP | Gravity.RIGHT, 0, 15, 15, 0, null, 0);
				}					
			}							
		}		
	}
	
	/**
	 * Keeps its own reference to the scanner list, so setList must be called whenever
	 * remoteInfoList is replaced.
	 */
	private class MyRemoteListAdapter extends MyBaseAdapter {
		private ArrayList<RemoteInfo> infoList;
		
		public MyRemoteListAdapter(Context context, ArrayList<RemoteInfo> infoList) {
			super(context, R.layout.main, R.id.mainlayout);
			this.infoList = infoList;
		}		
		
		@Override
		public int getCount() {			
			return infoList != null ? infoList.size() : 0;
		}	
		
		/**
		 * Replaces the list and redraws the dialog.
		 */
		public void setList(ArrayList<RemoteInfo> infoList) {
			this.infoList = infoList;
			if (infoList != null && isDebug) Log.e(TAG, "info size: " + infoList.size());
			remoteListAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void myView_create(final ViewHolder holder, int position) {							
			
			holder.v = new View [2];			
			
			holder.v[0] = ui.createFrameLayout(holder.main, 0, 400, 60, Gravity.CENTER, 0, 0, 0, 0);						
			// The SELECT_ALL text is a placeholder; myView_setting overwrites it with the
			// scanner's SSID.
			holder.v[1] = ui.createTextView((FrameLayout)holder.v[0], 0, getString(R.string.SELECT_ALL), 30, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 
					Color.BLACK, Gravity.LEFT, Gravity.CENTER, 0,0,0,3);		
		}

		@Override
		public void myView_setting(final ViewHolder holder, final int position) {
			TextView tv_name = (TextView) holder.v[1];
			
			if (infoList != null && position < infoList.size()) {
				tv_name.setText(infoList.get(position).getSSID());
			}
		}		
	}
		
	
	/**
	 * Listens on MyData.TCP_SERVER_PORT and gives each connection its own CommunicationThread. The
	 * interrupt flag is checked only between accepts, so stopServerThread ends the loop by closing
	 * the socket, which makes accept throw into the IOException catch.
	 */
	private class ServerThread implements Runnable {

		@Override
		public void run() {	
			try {
				serverSocket = new ServerSocket(MyData.TCP_SERVER_PORT);
				if (isDebug) Log.e(TAG, "TCP " + serverSocket.getLocalPort() + " listening...");
				// Several scanners can answer, so accepting continues until the socket is closed.
				while (!Thread.currentThread().isInterrupted()) {
					if (isDebug) Log.e(TAG, "wait accept...");
					Socket client = serverSocket.accept();
					if (isDebug) Log.e(TAG, "accept: " + client.getInetAddress().toString());
					CommunicationThread commThread = new CommunicationThread(client);
					new Thread (commThread).start();
				}
				if (serverSocket != null)
					serverSocket.close();

			} catch (SocketTimeoutException ste) {
				if (isDebug && ste != null && ste.getMessage() != null) Log.e(TAG, "socket timeout : " + ste.getMessage());
			} catch (IOException e) {
				if (isDebug && e != null && e.getMessage() != null) Log.d(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * Reads one scanner's reply until the peer closes the connection, then adds a RemoteInfo for
	 * it on the UI thread if its MAC is new.
	 */
	private class CommunicationThread implements Runnable {
		
		private Socket socket;
		private StringBuilder builder;
		
		public CommunicationThread(Socket socket) {
			this.socket = socket;
		}
		
		@Override
		public void run() {
			try {
				String line;
				// Lines are joined with no separator, so RemoteInfo receives the reply as one
				// string.
				BufferedReader reader = new BufferedReader (new InputStreamReader (socket.getInputStream()));
				builder = new StringBuilder();
				
				while ((line = reader.readLine()) != null)  {
					// Repair closing tags the scanner sends as opening tags
					if (line.endsWith("<IP>")) {
						line = line.substring(0, line.lastIndexOf("<IP>")) + "</IP>";
					}
					if (line.endsWith("<Version>")) {
						line = line.substring(0, line.lastIndexOf("<Version>")) + "</Version>";
					}
					if (isDebug) Log.e(TAG, "line: " + line);					
					builder.append(line);				
				}
				
				// The list is created under the activity lock, and again inside the UI runnable,
				// because myPause may null it before that runnable runs.
				synchronized (A1_Main_Activity.this) {
					if (remoteInfoList == null) {
						remoteInfoList = new ArrayList<RemoteInfo>();
					}
					if (isDebug) Log.e(TAG, "remoteInfoList: " + remoteInfoList.size());					
						
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (remoteInfoList == null) {
								remoteInfoList = new ArrayList<RemoteInfo>();
							}
							RemoteInfo info = new RemoteInfo(builder.toString());
							
							// Replies whose parsed MAC is null, or that repeat a listed MAC, are
							// dropped.
							if (info.getMAC() != null && !isDuplicateRemoteInfo(info.getMAC())) {
								remoteInfoList.add(info);	
							}
							if (remoteInfoList.size() > 0) {
								tv_no_scanner.setVisibility(View.GONE);
							}
							remoteListAdapter.setList(remoteInfoList);
							remoteListAdapter.notifyDataSetChanged();
						}
					});					
				}
				
			} catch (IOException e) {	
				
				if (isDebug && e != null && e.getMessage() != null) Log.d(TAG, e.getMessage());							
			} finally {
				try {
					if (socket != null) socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}					
	}
	
	/**
	 * Opens a broadcast UDP socket on MyData.UDP_SERVER_PORT and sends the probe three times, one
	 * second apart, each from its own short thread; scanners answer over TCP to ServerThread.
	 * About 6 s after the start, the handler closes the spinner and shows NO_SCANNER if nothing
	 * answered.
	 */
	private class SearchThread implements Runnable {
		
		/**
		 * A field rather than a loop local so the anonymous sender can read it; it may have
		 * advanced by the time it is logged.
		 */
		private int index;
		
		@Override
		public void run() {			
						
			try {
				if (searchSocket != null) {
					searchSocket.close();
					searchSocket = null;
				}
				// Binding the fixed port needs the previous socket closed, which the lines above
				// and stopSearchThread both do.
				searchSocket = new DatagramSocket(MyData.UDP_SERVER_PORT);
				searchSocket.setSoTimeout(MyData.SOCKET_TIMEOUT);
				searchSocket.setBroadcast(true);
				if (isDebug) Log.e(TAG, "broadcast : " + MyData.BROADCAST_IP);
				for (index = 0; index < 3; index++) {
					
					new Thread(new Runnable() {					
						@Override
						public void run() {
							try {
								// The byte count equals length() only because the probe text is
								// plain ASCII. The destination is MyData.BROADCAST_IP on the same
								// port number.
								DatagramPacket packet = new DatagramPacket("SearchMagicSacn".getBytes(), "SearchMagicSacn".length(), InetAddress.getByName(MyData.BROADCAST_IP), MyData.UDP_SERVER_PORT);
								if (searchSocket != null) {
									searchSocket.send(packet);
									if (isDebug) Log.e(TAG, "send udp broadcast " + index);
								}
							} catch (UnknownHostException e) {
								e.printStackTrace();
								if (isDebug && e != null && e.getMessage() != null) Log.d(TAG, e.getMessage());
							} catch (IOException e) {
								e.printStackTrace();
								if (isDebug && e != null && e.getMessage() != null) Log.d(TAG, e.getMessage());
							}
						}
					}).start();				
					
					// Spaces the three sends one second apart; an interrupt here jumps to the
					// InterruptedException catch and skips the delayed result check.
					Thread.sleep(1 * 1000);					
				}
				
				// Runs 3000 ms later on the UI thread through the handler, giving replies time to
				// arrive after the last broadcast.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {	
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						if (remoteInfoList == null || remoteInfoList.size() == 0) {
							tv_no_scanner.setText(R.string.NO_SCANNER);
							tv_no_scanner.setVisibility(View.VISIBLE);
						}
					}				
				}, 3000);
				if (searchSocket != null) {
					searchSocket.close();
				}
			} catch (InterruptedException e1) {				
				e1.printStackTrace();
				if (isDebug && e1 != null && e1.getMessage() != null) Log.d(TAG, e1.getMessage());			
			} catch (SocketException e1) {	
				e1.printStackTrace();
				if (isDebug && e1 != null && e1.getMessage() != null) Log.d(TAG, e1.getMessage());
			} 
		}
	}
	
	/**
	 * Result callback for all three jobs. The branch is picked by now_act, which must still hold
	 * the mode of the job that produced result; UI work in the SYNCHRONIZING and CONNECTING
	 * branches is posted with runOnUiThread.
	 */
	@Override
	public void onTaskCompleted(String result) {
		switch (now_act) {
		case SYNCHRONIZING:
			// A listing is used only when the task finished with HTTP 200 and returned text.
			if (my != null && my.remote_file_list != null && result != null && asyncLoadTask != null && asyncLoadTask.isFinished() && asyncLoadTask.getHTTPStatus() == 200) {
				filesXMLParser.resetPaths();
			    filesXMLParser.readXML(result, "utf-8");
			    
			    // Locks the shared file list while it is cleared, refilled and sorted by path.
			    synchronized(my.remote_file_list) {
			    	my.remote_file_list.clear();
			    	if (my.getServerIP() != null) {
			    		// The paths and times lists are read in pairs by index, and the loop is
			    		// bounded by the times list.
			    		for (int i=0; i < filesXMLParser.getTimes().size(); i++) {					    		
			    			String path = filesXMLParser.getPaths().get(i);
			    			String time = filesXMLParser.getTimes().get(i);
			    			Unity.fileType type = Unity.getFileType(path);
			    			if (type == Unity.fileType.PDF || (type == Unity.fileType.IMG && Unity.getFileExtension(path).equalsIgnoreCase("jpg"))) {
			    				String url = String.format(URL_FORMAT, my.getServerIP(), path);
			    				MyFileInfo info = new MyFileInfo(Unity.getFileNameAndExtension(url));
			    				info.setAbsolutePath(path);
			    				info.setURL(url);
			    				info.setFileType(Unity.getFileType(url));
			    				info.setCreateFileTime(time);
			    				my.remote_file_list.add(info);
			    			}				    			
			    		}
			    	}
			    	
			    	// Sorted before the redraw, so row positions and clicked_map keys refer to the
			    	// sorted order.
			    	MyData.sortFileListByPath(my.remote_file_list);
			    	
			    	runOnUiThread(new Runnable() {									
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
							fl_btn.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
						}
					});
				}					
			} else if (result != null && asyncLoadTask != null && asyncLoadTask.getHTTPStatus() != 200) {
				runOnUiThread(new Runnable() {									
					@Override
					public void run() {
						showMyAlertDialog(true, getString(R.string.CONNECTION_FAILED), null);
					}
				});
				// Returning to CONNECTING lets the periodic timer resume restarting TestThread.
				if (isPeriodicTesting) {					
					now_act = CONNECTING;
				}
			}
			break;
		case DOWNLOADING:
			// A finished download with status 200 switches the bottom bar to DOWNLOAD, opens
			// A3_Download_Activity and finishes this screen; a negative status shows an alert.
			if (result != null && asyncDownloadTask != null && asyncDownloadTask.isFinished() && asyncDownloadTask.getHTTPStatus() == 200) {
				
				changeBtnBg(my.now_act, MyData.DOWNLOAD);
				my.now_act = MyData.DOWNLOAD;
				Intent intent = new Intent();				
				intent.setClass(context, A3_Download_Activity.class);
				activity.startActivity(intent);
				activity.finish();
				
				
			} else if (result != null && asyncDownloadTask.getHTTPStatus() < 0) {				
				showMyAlertDialog(true, getString(R.string.CONNECTION_FAILED), null);
			}
					
			break;
			
		// A non-null result is shown as the SSID, limited by MyData.getValidString to MAX_LENGTH.
		// A null result stops testing, resets the scanner info, shows the gateway SSID, clears the
		// files and, unless testing is periodic, starts a search.
		case CONNECTING:
			if (result != null) {
				
				runOnUiThread(new Runnable() {									
					@Override
					public void run() {	
						fl_wifi.setBackgroundDrawable(ui.readBitmapDrawableForWR(my.getWifiStateResId()));
						// result is captured by the runnable, so the text shown is the one from
						// this callback.
						tv_ssid.setText(MyData.getValidString(result, MyData.MAX_LENGTH));
					}
				});
				
			} else {
				stopTestThread();
				if (my.remoteInfo != null) {
					my.remoteInfo.reset();
				}
				
				runOnUiThread(new Runnable() {									
					@Override
					public void run() {
						if (my != null && ui != null) {
							fl_wifi.setBackgroundDrawable(ui.readBitmapDrawableForWR(my.getWifiStateResId()));
							tv_ssid.setText(my.getGatewaySSID(context));
							
							if (adapter != null && my.remote_file_list != null && my.remote_file_list.size() > 0) {
								my.remote_file_list.clear();
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
				
				// With periodic testing on, the timer keeps retrying instead of opening the search
				// dialog.
				if (!isPeriodicTesting) {
					if (isDebug) Log.e(TAG, "get remote list");
					handler.sendEmptyMessage(GET_REMOTE_LIST);
				}
			}
			break;

		default:
			break;
		}				
	}
	
	/**
	 * Created in init; the SYNCHRONIZING branch reads its paths and times as lists of matching
	 * order.
	 */
	private FilesXMLParser filesXMLParser;	
	
	/**
	 * Sends one SET query to the scanner on MyData.SCANNER_PORT and reads until the peer closes. A
	 * non-null STATE value makes onPostExecute store new_dpi in my.remoteInfo.
	 */
	private class AsyncSetTask extends AsyncTask<String, Void, String> {
		private Socket mSocket;
		private int new_dpi;
		
		public AsyncSetTask(int new_dpi) {
			this.new_dpi = new_dpi;
		}
		
		@Override
		protected void onPreExecute() {
		}
	
		@Override
		protected String doInBackground(String... params) {	
			// Only the first parameter is sent; state stays null unless a STATE line arrives.
			String query = params[0], state = null;
			try {
				if (isDebug) Log.e(TAG, "scan setting: " + query);
				
				// A socket is opened with MyData.SOCKET_TIMEOUT, so a silent scanner makes
				// readLine throw instead of blocking forever.
				if (mSocket == null || mSocket.isClosed()) {
					mSocket = new Socket (my.getServerIP(), MyData.SCANNER_PORT);
					mSocket.setSoTimeout(MyData.SOCKET_TIMEOUT);
				}
				PrintWriter out = new PrintWriter(mSocket.getOutputStream(), true);
				BufferedReader reader = new BufferedReader (new InputStreamReader (mSocket.getInputStream()));
				out.write(query);
				out.flush();
				String line;
				while ((line = reader.readLine()) != null) {					
					if (isDebug) Log.e(TAG, "line: " + line);
					// The last STATE line wins when several arrive.
					if (line.startsWith("<STATE>")) {						
						line = line.substring("<STATE>".length(), line.length());
						// Cuts at the last '<', so <STATE>OK</STATE> yields OK; a line with no
						// further '<' throws.
						line = line.substring(0, line.lastIndexOf("<"));
						state = line;
						
					}			
				}
				if (mSocket != null) {
					mSocket.close();
					mSocket = null;
				}
			} catch (IOException e) {
				if (e != null && e.getMessage() != null && isDebug) Log.d(TAG, e.getMessage());
				e.printStackTrace();
				if (isDebug) Log.e(TAG, "setting failed.");
				state = null;
			}
			return state;
		}
		
		/**
		 * Runs on the UI thread after doInBackground; it closes a socket left open by an
		 * exception.
		 */
		@Override
        protected void onPostExecute( String result ) {
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e) {					
					e.printStackTrace();
				}
				mSocket = null;
			}
            // The dpi is recorded only when a state came back and a scanner is selected.
            if (result != null && my != null && my.remoteInfo != null) {
            	Log.e(TAG, "new_dpi: " + new_dpi);
            	my.remoteInfo.setDPI(new_dpi);
            }            
           
        }		
	}
}
