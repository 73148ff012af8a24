/*
 * Lists one folder's contents, lets the user browse into subfolders or open an image or PDF in
 * B1_Edit_Image_Activity, and in edit mode lets the user tick entries to delete, rename or move
 * them. The folder on screen is held in my.now_image_path. Navigation and file changes update or
 * reuse that path and then start loadImageFileTask, which refills image_list in the background
 * and, back on the UI thread, wraps it in a new MyListAdapter. Ticked rows are kept in clicked_map
 * keyed by list position, so a selection only matches the list until the next reload, and most
 * actions clear it. Deletion runs through the handler's DELETE_FILE message, while moves go to
 * B2_Select_Folder_Activity and return through onActivityResult, which reloads the list.
 */
package com.velbetor.InstantResult2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbetor.InstantResult2.tools.MyFileInfo;
import com.velbetor.InstantResult2.tools.Validation;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

/**
 * Its my* methods override hooks declared by KeyEventActivity; onActivityResult is the only
 * platform callback overridden here.
 */
public class A2_Folder_Activity extends KeyEventActivity {
	private static final String TAG = "A2aaa";
	/**
	 * Every Log.e call wrapped in an isDebug check is skipped, because this field starts false and
	 * nothing here sets it; the few Log.e calls outside such checks still run.
	 */
	private boolean isDebug = false;

	/**
	 * These two values serve as handler message codes and as request codes. MOVE_FILES is sent to
	 * startActivityForResult, and onActivityResult gives DELETE_FILE and MOVE_FILES the same
	 * reload branch.
	 */
	private static final int DELETE_FILE = 0;
	private static final int MOVE_FILES = 1;

	/**
	 * While this is true, row taps toggle a tick instead of opening the entry; only changeEditMode
	 * flips it.
	 */
	private boolean isEditMode;
	/**
	 * Chosen from ui.screenSize; it selects the smaller text size and field height in the
	 * create-folder and rename dialogs.
	 */
	private boolean isPad;
	/**
	 * Set to the directory that loadImageFileTask.doInBackground last scanned.
	 */
	private File image_path;
	/**
	 * The same list object is shared by the background task, the adapter and the click handlers,
	 * and row positions index into it. myDestroy sets it to null, and myResume and the task both
	 * test for that.
	 */
	private ArrayList<MyFileInfo> image_list;
	private Velbetor_UI.CustomListView list;
	private MyListAdapter adapter;
	/**
	 * Keys are row positions in image_list at the moment a row was ticked, and values are that
	 * row's MyFileInfo. A reload does not remap the keys, so most paths clear the map before or
	 * during a reload.
	 */
	private HashMap<Integer, MyFileInfo> clicked_map;

	private FrameLayout fl_top_bar, fl_back, fl_edit, fl_btn, fl_delete, fl_options, fl_create, fl_cancel, fl_rename,
			fl_move, fl_selectall;
	private Dialog fileManageDialog;
	private TextView tv_folder_title, tv_edit;

	/**
	 * Only outWidth and outHeight are read, as the size of the folder icon in list rows.
	 */
	private BitmapFactory.Options opts_folder;

	private Drawable draw_folder, draw_tick_off, draw_tick_on, draw_top_btn1, draw_top_btn2, draw_cancel1, draw_cancel2,
			draw_option_btn1, draw_option_btn2, draw_btn_unclick, draw_btn_click;

	private ProgressDialog loadingDialog;
	private AlertDialog createFolderDialog, renameDialog;
	private EditText et_new_folder, et_new_filename;

	private InputMethodManager inputMethodManager;

	/**
	 * Must run before any view or dialog is built: the touch listeners and dialogs read these
	 * drawables, and createFileManageDialog reads the option and cancel drawables when it is
	 * called, so the drawables are loaded first and isPad is set before the two text-input dialogs
	 * are created.
	 */
	private void init() {
		draw_folder = ui.readBitmapDrawableForWR(R.drawable.folder_icon);
		draw_tick_off = ui.readBitmapDrawableForWR(R.drawable.select_02);
		draw_tick_on = ui.readBitmapDrawableForWR(R.drawable.select_01);
		draw_btn_unclick = ui.readBitmapDrawableForWR(R.drawable.btn_bg);
		draw_btn_click = ui.readBitmapDrawableForWR(R.drawable.btn_bg2);
		draw_top_btn1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_btn2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);
		draw_cancel1 = ui.readBitmapDrawableForWR(R.drawable.option_cancel1);
		draw_cancel2 = ui.readBitmapDrawableForWR(R.drawable.option_cancel2);
		draw_option_btn1 = ui.readBitmapDrawableForWR(R.drawable.option_btn1);
		draw_option_btn2 = ui.readBitmapDrawableForWR(R.drawable.option_btn2);

		opts_folder = ui.getImageWH(R.drawable.folder_icon, false);

		// A null or empty current path falls back to IMAGE_PATH, so the first visit opens the
		// root; a non-empty path left from an earlier visit is kept.
		if (my.now_image_path == null || my.now_image_path.equals("")) {
			my.now_image_path = my.IMAGE_PATH;
		}
		image_list = new ArrayList<MyFileInfo>();
		clicked_map = new HashMap<Integer, MyFileInfo>();
		isEditMode = false;
		// For example, a screenSize of 7 counts as a pad and 6 does not.
		isPad = ui.screenSize > 6 ? true : false;

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The three dialogs are built once here and reused on every show, which keeps their
		// EditText fields available to the handlers below.
		createFileManageDialog();
		createFolderDialog();
		createRenameDialog();
	}

	@Override
	void myCreateView() {
		// init comes first because the views built below read the drawables and dialogs it
		// creates.
		init();
		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));
		
		// create the loading dialog box.
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage("");
		// Because it can't be cancelled, the dialog stays up until onPostExecute dismisses it.
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));

		// --- top bar setting ---
		fl_top_bar = ui.createFrameLayout(main, R.drawable.top_bar_bg, 0, 0, Gravity.TOP, 0, 0, 0, 0);

		// back button.
		fl_back = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.LEFT
				| Gravity.CENTER_VERTICAL, 15, 0, 0, 0);
		// Navigation happens on ACTION_DOWN, not on release. Unity.getFilePath is applied to the
		// current path, and its result, logged as the parent, becomes the new current folder
		// before the reload starts.
		fl_back.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_back.setBackgroundDrawable(draw_top_btn2);

					if (isDebug) {
						Log.e(TAG, "now path:" + my.now_image_path);
					}
					my.now_image_path = Unity.getFilePath(my.now_image_path);
					if (isDebug) {
						Log.e(TAG, "parent path:" + my.now_image_path);
					}
					new loadImageFileTask().execute(my.now_image_path);

					// Plain string equality with IMAGE_PATH decides whether the root has been
					// reached; only at the root are the back button and the title hidden.
					if (my.now_image_path.equals(my.IMAGE_PATH)) {
						fl_back.setVisibility(View.GONE);
						tv_folder_title.setVisibility(View.GONE);
					} else {
						String folder_name = Unity.getFileName(my.now_image_path);
						tv_folder_title.setText(MyData.getValidString(folder_name, 20));
					}
					break;
				case MotionEvent.ACTION_UP:
					fl_back.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				// Returning true for every action keeps this view receiving the rest of the
				// gesture, which is what lets ACTION_UP restore the normal background.
				return true;
			}

		});
		
		// The same visibility rule appears in changeEditMode and onActivityResult: back is hidden
		// at the root and while editing.
		fl_back.setVisibility(isRootDirectory() || isEditMode ? View.GONE : View.VISIBLE);

		TextView tv_back = ui.createTextView(fl_back, 0, getString(R.string.BACK), 26, -2, -2, Color.WHITE,
				Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
		tv_back.setShadowLayer(1, 2, 2, Color.BLACK);

		// folder name.
		tv_folder_title = ui.createTextView(fl_top_bar, 0, "", 28, -2, -2, Color.WHITE, Gravity.LEFT,
				Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
		tv_folder_title.setShadowLayer(1, 2, 2, Color.BLACK);
		tv_folder_title.setVisibility(View.GONE);

		// edit button.
		fl_edit = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.RIGHT
				| Gravity.CENTER_VERTICAL, 0, 0, 15, 0);
		fl_edit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_edit.setBackgroundDrawable(draw_top_btn2);
					// Edit mode toggles on press; ACTION_UP only restores the button image.
					changeEditMode();
					break;
				case MotionEvent.ACTION_UP:
					fl_edit.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}

		});

		tv_edit = ui.createTextView(fl_edit, 0, getString(R.string.EDIT), 22, -2, -2, Color.WHITE, Gravity.LEFT,
				Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
		tv_edit.setShadowLayer(1, 2, 2, Color.BLACK);

		// --- listview setting ---
		list = ui.createListView(main, null, null, 1, null, -1, 750, 0, null, Color.TRANSPARENT, -1,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 90, 0, 0, new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Taps on a position past the end of image_list are ignored.
						if (position < image_list.size()) {
							if (isEditMode) {
								// holder.v[6] is the tick frame built in myView_create. It is
								// repainted directly, so toggling a selection needs no adapter
								// refresh.
								MyBaseAdapter.ViewHolder holder = (MyBaseAdapter.ViewHolder) view.getTag();
								FrameLayout fl = (FrameLayout) holder.v[6];
								if (clicked_map.containsKey(position)) {
									clicked_map.remove(position);
									fl.setBackgroundDrawable(draw_tick_off);
								} else {
									clicked_map.put(position, image_list.get(position));
									fl.setBackgroundDrawable(draw_tick_on);
								}
							} else {
								// Outside edit mode, a folder is entered in place; any other type
								// is handed to the editor with its position.
								MyFileInfo file = image_list.get(position);
								if (file.getFileType() == Unity.fileType.FOLDER) {
									fl_back.setVisibility(View.VISIBLE);
									tv_folder_title.setText(MyData.getValidString(file.getName(), 20));
									tv_folder_title.setVisibility(View.VISIBLE);

									// For example, "/root" and the folder "Trips" give
									// "/root/Trips". The title is set before the path changes,
									// while file still names the tapped entry.
									StringBuilder folder_path = new StringBuilder();
									folder_path.append(my.now_image_path).append("/").append(file.getName());
									my.now_image_path = folder_path.toString();

									new loadImageFileTask().execute(my.now_image_path);
								} else {					
									Log.e("aaa", "A2 ===> B1 ");
									// B1 sends the position back when it asks for a deletion, and
									// onActivityResult uses it to index image_list.
									Bundle extras = new Bundle();
									extras.putString("path", image_list.get(position).getAbsolutePath());
									extras.putBoolean("isOverwriting", true);
									extras.putInt("position", position);
									Intent intent = new Intent(activity, B1_Edit_Image_Activity.class);
									intent.putExtras(extras);
									// request code OVERWRITE_FILE: overwrite an existing file
									startActivityForResult(intent, MyData.OVERWRITE_FILE);
									activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
								}
							}
						}
					}
				}, null);
		// A one-pixel divider in the list_divider color.
		list.setDivider(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
		list.setDividerHeight(1);

		// --- bottom setting ---

		fl_btn = ui.createFrameLayout(main, R.drawable.sub_bar_bg, 0, 0, Gravity.RIGHT | Gravity.BOTTOM, 0, 0, 0,
				79);

		// delete button.
		fl_delete = ui.createFrameLayout(fl_btn, R.drawable.btn_delete_bg, 140, 65, Gravity.CENTER, 0, 0, 60, 0);
		// Delete reacts only to ACTION_DOWN and has no pressed image. It queues DELETE_FILE
		// instead of deleting inline, so the deletion runs after this touch event returns, with
		// the loading dialog already shown.
		fl_delete.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// An empty selection shows a prompt and touches no files.
					if (clicked_map.size() > 0) {
						loadingDialog.show();
						handler.sendEmptyMessage(DELETE_FILE);
					} else {
						showMyAlertDialog(true, getString(R.string.PLEASE_SELECT_FILE_FOLDER), null);
					}
					break;
				}

				return true;
			}
		});

		ui.createImageView(fl_delete, 0, R.drawable.rubbish_bin_btn, 0, 0, 0, 0, Gravity.CENTER
				| Gravity.CENTER_VERTICAL, 0, 0, 0, 0, null);

		// options button.
		fl_options = ui.createFrameLayout(fl_btn, R.drawable.btn_bg, 140, 65, Gravity.CENTER, 95,
				0, 0, 0);
		// The options popup opens on press; the buttons inside it dismiss it themselves.
		fl_options.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_options.setBackgroundDrawable(draw_btn_click);
					if(fileManageDialog != null)
						fileManageDialog.show();
					break;
				case MotionEvent.ACTION_UP:
					fl_options.setBackgroundDrawable(draw_btn_unclick);
					break;
				}
				return true;
			}
		});

		TextView tv_options = ui.createTextView(fl_options, 0, getString(R.string.OPTIONS), 20, -2, -2,
				Color.WHITE, Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
		tv_options.setTypeface(my.font_face);

		// The bottom bar starts hidden; changeEditMode shows it only in edit mode.
		fl_btn.setVisibility(View.GONE);

		createBottom(main);

		// Initial listing of whatever folder init or an earlier visit left in my.now_image_path.
		new loadImageFileTask().execute(my.now_image_path);

	}

	/**
	 * Nothing is relaid out on rotation.
	 */
	@Override
	void myChangeView(boolean isLandscape) {
	}

	/**
	 * Only RESULT_OK results are handled, and only once the first load has created an adapter and
	 * clicked_map is still set, so results that arrive after myDestroy are dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (adapter != null && clicked_map != null) {
				Log.e("A2aaaaaa", "requestCode = " + requestCode);
				switch (requestCode) {
				case DELETE_FILE:
				case MOVE_FILES:
					// After a move, the ticked entries have left this folder, so the selection is
					// dropped and the list is reloaded 500 ms later through the handler while the
					// loading dialog is shown.
					fl_back.setVisibility(isRootDirectory() || isEditMode ? View.GONE : View.VISIBLE);
					clicked_map.clear();
					loadingDialog.show();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							new loadImageFileTask().execute(my.now_image_path);
						}
					}, 500);
					break;
				// Request OVERWRITE_FILE comes back from B1_Edit_Image_Activity. Its extras ask either to
				// exit, to delete the file at the returned position, or otherwise only to refresh.
				case MyData.OVERWRITE_FILE:
					if (isDebug) {
						Log.e(TAG, "overwrite file callback.");
					}
					// With RESULT_OK for this request, data is read without a null check, so B1 is
					// expected to return an Intent.
					if (data.getBooleanExtra("isExiting", false)) {
						if (isDebug) {
							Log.e(TAG, "exit app");
						}
						activity.finish();
						exit();
					} else if (data.getBooleanExtra("isDeleting", false)) {
						if (isDebug) {
							Log.e(TAG, "delete file");
						}
						// The position refers to image_list as it was when B1 was launched with
						// request code OVERWRITE_FILE. The default of -1 means no position was returned,
						// and nothing is deleted then.
						int position = data.getIntExtra("position", -1);
						if (isDebug) {
							Log.e(TAG, "position: " + position);
						}
						// A non-negative position is ticked and run through the same DELETE_FILE
						// path as the delete button, which deletes the file, reports success and
						// reloads. No loading dialog is shown first here, but loadImageFileTask
						// shows one when the reload starts.
						if (position >= 0) {
							clicked_map.put(position, image_list.get(position));
							handler.sendEmptyMessage(DELETE_FILE);
						}
					} else {
						if (isDebug) {
							Log.e(TAG, "refresh list");
						}
						// A plain return from the editor only reloads the list after the same 500
						// ms delay.
						loadingDialog.show();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								new loadImageFileTask().execute(my.now_image_path);
							}
						}, 500);
					}
					break;
				}
			}
		}
	}

	/**
	 * Keeps the Edit label, bottom bar, back button and row ticks in step with isEditMode.
	 * setIsShowTick also calls notifyDataSetChanged, so rows redraw with every tick off.
	 */
	private void changeEditMode() {
		// Entering and leaving edit mode both start from an empty selection.
		isEditMode = !isEditMode;
		clicked_map.clear();
		if (isEditMode) {
			tv_edit.setText(R.string.CANCEL);
		} else {
			tv_edit.setText(R.string.EDIT);
		}

		fl_btn.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
		fl_back.setVisibility(isRootDirectory() || isEditMode ? View.GONE : View.VISIBLE);
		// The adapter is null until the first load finishes; onPostExecute then applies isEditMode
		// to the new adapter itself.
		if (adapter != null)
			adapter.setIsShowTick(isEditMode);
	}

	/**
	 * Returns false when either path is null; otherwise it uses exact string equality, so "/a" and
	 * "/a/" count as different.
	 */
	private boolean isRootDirectory(){
		return my.now_image_path != null && my.IMAGE_PATH != null ? my.now_image_path.equals(my.IMAGE_PATH) : false;
	}
	
	/**
	 * Builds the options popup once from init. Every button switches to its pressed image on
	 * ACTION_DOWN and dismisses the popup on ACTION_UP; Create, Rename, Move and Select All do
	 * their work on ACTION_DOWN.
	 */
	private void createFileManageDialog() {
		fileManageDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		fileManageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		final int default_textsize = 22;

		// main view.
		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);
		// The 455 by 465 layout matches the window size set at the end of this method.
		set_object_width_height_gravity_position(ll_main, 0, 455, 465, Gravity.CENTER, 0, 0, 0, 0,
				ui.readBitmapDrawableForWR(R.drawable.option_bg), 0);

		// title of the options.
		TextView tv_title = ui.createTextView(ll_main, 0, getString(R.string.FILE_MANAGEMENT_OPTIONS),
				default_textsize, -2, -2, getResources().getColor(R.color.option_title),
				Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 25, 0, 0);
		tv_title.setTypeface(my.font_face);
		tv_title.setShadowLayer(1, 2, 2, Color.BLACK);

		// create folder button.
		fl_create = ui.createFrameLayout(ll_main, 0, 400, 65, Gravity.CENTER, 0, 15, 0, 0);
		fl_create.setBackgroundDrawable(draw_option_btn1);
		fl_create.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_create.setBackgroundDrawable(draw_option_btn2);
					// The create-folder dialog opens while this popup is still showing; the popup
					// closes on release.
					createFolderDialog.show();
					break;
				case MotionEvent.ACTION_UP:
					fl_create.setBackgroundDrawable(draw_option_btn1);
					fileManageDialog.dismiss();
					break;
				}
				return true;
			}
		});

		ui.createTextView(fl_create, 0, getString(R.string.CREATE_FOLDER), default_textsize, -2, -2,
				Color.BLACK, Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 3);

		// rename file button.
		fl_rename = ui.createFrameLayout(ll_main, 0, 400, 65, Gravity.CENTER, 0, 10, 0, 0);
		fl_rename.setBackgroundDrawable(draw_option_btn1);
		fl_rename.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_rename.setBackgroundDrawable(draw_option_btn2);
					// Renaming needs exactly one ticked entry; none or several show an alert
					// instead.
					if (clicked_map != null && clicked_map.size() == 1) {
						renameDialog.show();
					} else {
						showMyAlertDialog(true, getString(R.string.RENAME_ONLY_ONE_FILE), null);
					}
					break;
				case MotionEvent.ACTION_UP:
					fl_rename.setBackgroundDrawable(draw_option_btn1);
					fileManageDialog.dismiss();
					break;
				}
				return true;
			}
		});

		ui.createTextView(fl_rename, 0, getString(R.string.RENAME_FILE_OR_FOLDER), default_textsize, -2, -2,
				Color.BLACK, Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 3);

		// move file button.
		fl_move = ui.createFrameLayout(ll_main, 0, 400, 65, Gravity.CENTER, 0, 10, 0, 0);
		fl_move.setBackgroundDrawable(draw_option_btn1);
		fl_move.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_move.setBackgroundDrawable(draw_option_btn2);
					// Paths are taken in the HashMap's iteration order, not in list order, and go
					// to B2 as a String[] under "paths" with isMoveFilesMode set. The result
					// returns under MOVE_FILES.
					ArrayList<String> paths = new ArrayList<String>();
					if (clicked_map.size() > 0) {
						Iterator<Map.Entry<Integer, MyFileInfo>> iterator = clicked_map.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<Integer, MyFileInfo> entry = iterator.next();
							if (isDebug) {
								Log.e(TAG, "Click key: " + entry.getKey() + " value: " + entry.getValue().getAbsolutePath());
							}
							paths.add(entry.getValue().getAbsolutePath());
						}

						Intent intent = new Intent(context, B2_Select_Folder_Activity.class);
						Bundle extras = new Bundle();
						extras.putBoolean("isMoveFilesMode", true);
						extras.putStringArray("paths", paths.toArray(new String[paths.size()]));
						intent.putExtras(extras);
						startActivityForResult(intent, MOVE_FILES);
						activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
					} else {
						showMyAlertDialog(true, getString(R.string.PLEASE_SELECT_MOVE_FILE), null);
					}
					break;
				case MotionEvent.ACTION_UP:
					fl_move.setBackgroundDrawable(draw_option_btn1);
					fileManageDialog.dismiss();
					break;
				}

				return true;
			}
		});

		ui.createTextView(fl_move, 0, getString(R.string.MOVE_FILE_FOLDER), default_textsize, -2, -2,
				Color.BLACK, Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 3);

		// select all button.
		fl_selectall = ui.createFrameLayout(ll_main, 0, 400, 65, Gravity.CENTER, 0, 10, 0, 0);
		fl_selectall.setBackgroundDrawable(draw_option_btn1);
		fl_selectall.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_selectall.setBackgroundDrawable(draw_option_btn2);
					// Rebuilds the selection from scratch with keys 0 to size-1, so a list of 3
					// entries gives keys 0, 1 and 2. notifyDataSetChanged then redraws the ticks.
					clicked_map.clear();
					for (int i = 0; i < image_list.size(); i++) {
						clicked_map.put(i, image_list.get(i));
					}
					adapter.notifyDataSetChanged();
					break;
				case MotionEvent.ACTION_UP:
					fl_selectall.setBackgroundDrawable(draw_option_btn1);
					fileManageDialog.dismiss();
					break;
				}
				return true;
			}

		});

		ui.createTextView(fl_selectall, 0, getString(R.string.SELECT_ALL), default_textsize, -2, -2,
				Color.BLACK, Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 3);
		
		// cancel button.
		fl_cancel = ui.createFrameLayout(ll_main, 0, 400, 65, Gravity.CENTER, 0, 10, 0, 0);
		fl_cancel.setBackgroundDrawable(draw_cancel1);
		fl_cancel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// On press, Cancel only swaps its image.
					fl_cancel.setBackgroundDrawable(draw_cancel2);
					break;
				case MotionEvent.ACTION_UP:
					fl_cancel.setBackgroundDrawable(draw_cancel1);
					fileManageDialog.dismiss();
					break;
				}
				return true;
			}
		});

		ui.createTextView(fl_cancel, 0, getString(R.string.CANCEL), default_textsize, -2, -2, Color.WHITE,
				Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 3);

		// Setting the dialog.
		fileManageDialog.setContentView(ll_main);
		// The window is made transparent so that only the option_bg drawable shows.
		Window window = fileManageDialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		// The design size is scaled to pixels; with ui.scaleW at 1.5, the width is (int) 682.5,
		// which is 682.
		window.setLayout((int) (455.0 * ui.scaleW), (int) (465.0 * ui.scaleH));
		window.setAttributes(wlp);
	}

	/**
	 * The negative button creates the folder and the positive button cancels. The soft keyboard is
	 * forced open when the dialog shows, so each button hides it before dismissing.
	 */
	private void createFolderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.CREATE_FOLDER);

		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);

		if (isDebug) {
			Log.e(TAG, "isPad: " + isPad + " screen size: " + ui.screenSize);
		}

		ui.createTextView(ll_main, 0, getString(R.string.ENTER_FOLDER_NAME), isPad ? 22 : 30, -2, -2,
				Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 15, 5, 0, 0);
		et_new_folder = ui.createEditText(ll_main, 0, "", 0, "", isPad ? 22 : 30, 590, isPad ? 50 : 80,
				Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 15, 0, 5, 10, 0, false, 0, null);
		et_new_folder.setFilters(my.validInputFilters);
		et_new_folder.setTextColor(Color.BLACK);

		builder.setView(ll_main);
		builder.setNegativeButton(R.string.CREATE_FOLDER, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With a non-empty name, the folder is made inside the current folder only if that
				// folder is writable. The list reloads only when File.mkdir returns true, and
				// mkdir returns false when the name already exists. The field and the selection
				// are cleared either way.
				if (Validation.hasText(et_new_folder)) {
					File currentFolder = new File(my.now_image_path);
					if (currentFolder.canWrite()) {
						File newFolder = new File(currentFolder, et_new_folder.getText().toString());
						if (newFolder.mkdir()) {
							new loadImageFileTask().execute(my.now_image_path);
						}
					}
					// clear the edit text view.
					et_new_folder.setText("");
					clicked_map.clear();
				}
				// Even an empty name ends with the keyboard hidden and the dialog closed, without
				// creating anything.
				inputMethodManager.hideSoftInputFromWindow(et_new_folder.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the selection here drops ticks left from before the dialog, and
				// notifyDataSetChanged redraws the rows without them.
				et_new_folder.setText("");
				clicked_map.clear();
				adapter.notifyDataSetChanged();
				inputMethodManager.hideSoftInputFromWindow(et_new_folder.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		createFolderDialog = builder.create();
		// The keyboard is shown with SHOW_FORCED when the dialog appears, so the handlers hide it
		// explicitly.
		createFolderDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});
	}

	/**
	 * Renames the single ticked entry in the current folder. For images and PDFs, the ".icon_"
	 * thumbnail is renamed with it, and for PDFs the image at my.getPdfImagePath is too; if the
	 * main rename fails, those renames are reversed. On a duplicate or empty name, the dialog
	 * reopens.
	 */
	private void createRenameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.RENAME_FILE_OR_FOLDER);

		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);

		ui.createTextView(ll_main, 0, getString(R.string.ENTER_NEW_NAME), isPad ? 22 : 30, -2, -2,
				Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 15, 5, 0, 0);
		et_new_filename = ui.createEditText(ll_main, 0, "", 0, "", isPad ? 22 : 30, 590, isPad ? 50 : 80,
				Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 15, 0, 5, 10, 0, false, 0, null);
		et_new_filename.setFilters(my.validInputFilters);
		et_new_filename.setTextColor(Color.BLACK);

		builder.setView(ll_main);
		builder.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Validation.hasText(et_new_filename)) {
					// Only the first entry of clicked_map is used, which matches the
					// single-selection check before this dialog opens.
					String newFileName = et_new_filename.getText().toString();
					Iterator<Map.Entry<Integer, MyFileInfo>> iterator = clicked_map.entrySet().iterator();
					if (iterator.hasNext()) {
						Map.Entry<Integer, MyFileInfo> entry = iterator.next();
						File origFile = new File(entry.getValue().getAbsolutePath());
						String thumbExtension = null;
						
						// For images and PDFs, a name that fails the extension check is rebuilt as
						// Unity.getFileName of the typed name plus ".jpg" or ".pdf". Both types
						// keep their thumbnail with a ".jpg" suffix; for other types,
						// thumbExtension stays null and no thumbnail is touched.
						switch(Unity.getFileType(origFile.getAbsolutePath())){
							case IMG:
								if(Unity.getFileExtension(newFileName) != "jpg")
									newFileName = Unity.getFileName(newFileName) + ".jpg";
								thumbExtension = ".jpg";
								break;
							case PDF:
								if(Unity.getFileExtension(newFileName) != "pdf")
									newFileName = Unity.getFileName(newFileName) + ".pdf";
								thumbExtension = ".jpg";
								break;
						}
						
						File newFile = new File(my.now_image_path, newFileName);
						// AlertDialog buttons dismiss the dialog after onClick, so an existing
						// target name clears the field and reopens the dialog through
						// showDelayedDialog.
						if (newFile.exists()) {
							et_new_filename.setText("");
							showDelayedDialog(renameDialog);
						} else {
							
							// The thumbnail moves before the file itself. For "a.jpg", it is
							// ".icon_" plus the base name plus ".jpg", taken from the folder part
							// of the original path, and a failed thumbnail rename is only logged.
							switch(Unity.getFileType(origFile.getAbsolutePath())){
							case IMG:
							case PDF:
								// rename the thumbnail file.
								String thumbPath = origFile.getAbsolutePath().substring(0,
										origFile.getAbsolutePath().lastIndexOf(File.separator));
								File origThumbFile = new File(thumbPath, ".icon_"
										+ Unity.getFileName(origFile.getName()) + thumbExtension);
								if (isDebug) {
									Log.e(TAG, "orig thumb: " + origThumbFile.getAbsolutePath());
								}
								File newThumbFile = new File(my.now_image_path, ".icon_"
										+ Unity.getFileName(newFileName) + thumbExtension);
								if (isDebug) {
									Log.e(TAG, "new thumb: " + newThumbFile.getAbsolutePath());
								}
								if (!origThumbFile.renameTo(newThumbFile)) {
									if (isDebug) {
										Log.e(TAG, "rename thumbnail fail");
									}
								}
								break;
							}
							
							// The return value of this renameTo is not checked.
							if(Unity.getFileType(origFile.getAbsolutePath()) == Unity.fileType.PDF){
								File origPdfImage = new File(my.getPdfImagePath(origFile.getName()));
								File newPdfImage = new File(my.getPdfImagePath(newFileName));
								origPdfImage.renameTo(newPdfImage);
							}
							

							// The dialog is closed and the list reloaded only when the file rename
							// succeeds.
							if (origFile.renameTo(newFile)) {
								clicked_map.clear();
								et_new_filename.setText("");
								inputMethodManager.hideSoftInputFromWindow(et_new_filename.getWindowToken(), 0);
								new loadImageFileTask().execute(my.now_image_path);
								dialog.dismiss();
							} else {
								if (isDebug) {
									Log.e(TAG, origFile.getAbsolutePath() + " rename to "
											+ newFile.getAbsolutePath() + " is failed.");
								}
								// The thumbnail and the PDF's image take the file's old name back.
								new File(my.now_image_path, ".icon_" + Unity.getFileName(newFileName) + thumbExtension).renameTo(
										new File(origFile.getParent(), ".icon_" + Unity.getFileName(origFile.getName()) + thumbExtension));
								new File(my.getPdfImagePath(newFileName)).renameTo(new File(my.getPdfImagePath(origFile.getName())));
								// The field is cleared and the dialog reopened so another name can
								// be entered.
								et_new_filename.setText("");
								showDelayedDialog(renameDialog);
							}
						}
					}
				} else {
					// An empty name also reopens the dialog.
					et_new_filename.setText("");
					showDelayedDialog(renameDialog);
				}
			}
		});
		// Cancel drops the selection and redraws the rows, as the create-folder dialog does.
		builder.setPositiveButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				et_new_filename.setText("");
				clicked_map.clear();
				adapter.notifyDataSetChanged();
				inputMethodManager.hideSoftInputFromWindow(et_new_filename.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		renameDialog = builder.create();
		renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});
	}

	/**
	 * Posting the show 100 ms later lets the AlertDialog's own dismissal after a button click run
	 * first; a null dialog is ignored.
	 */
	private void showDelayedDialog(final Dialog dialog) {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (dialog != null)
					dialog.show();
			}
		}, 100);
	}

	@Override
	void myStart() {
	}

	@Override
	void myRestart() {
	}

	/**
	 * image_list is null only until init has run or after myDestroy has cleared it; this screen
	 * then hands over to A1_Main_Activity with now_act reset to HOME.
	 */
	@Override
	void myResume() {
		// now_act HOME is treated as unset here and is switched to this screen's tab, FOLDER.
		if (my.now_act == MyData.HOME) {
			my.now_act = MyData.FOLDER;
			changeBtnBg(MyData.HOME, my.now_act);
		}

		if (image_list == null) {
			my.now_act = MyData.HOME;
			Velbetor_UI.changeUi(activity, context, A1_Main_Activity.class);
		}
	}

	@Override
	void myPause() {
	}

	@Override
	void myStop() {
	}

	/**
	 * Setting image_list to null makes a load still in flight skip its scan and return early from
	 * onPostExecute. Only the options popup and the loading dialog are dismissed here.
	 */
	@Override
	void myDestroy() {
		if (image_list != null) {
			image_list.clear();
			image_list = null;
		}
		if (clicked_map != null) {
			clicked_map.clear();
			clicked_map = null;
		}
		if (fileManageDialog != null) {
			fileManageDialog.dismiss();
			fileManageDialog = null;
		}

		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Row views are kept in holder.v at fixed indices 0 to 7. myView_create builds them, and
	 * myView_setting and the list click handler read them back by the same indices; index 6 is the
	 * tick frame.
	 */
	private class MyListAdapter extends MyBaseAdapter {

		private ArrayList<MyFileInfo> fileList;
		private boolean isShowTick;

		/**
		 * Leaves fileList unset; this class only calls the two-argument constructor.
		 */
		public MyListAdapter(Context context) {
			super(context, R.layout.main, R.id.mainlayout);
		}

		public MyListAdapter(Context context, ArrayList<MyFileInfo> _listfileinfo) {
			super(context, R.layout.main, R.id.mainlayout);
			// Keeps a reference to the list passed in, here the activity's image_list, rather than
			// a copy.
			fileList = _listfileinfo;
		}

		@Override
		public int getCount() {
			return fileList.size();
		}

		/**
		 * Redraws every visible row so the tick frames and arrows swap at once.
		 */
		public void setIsShowTick(boolean isShowTick) {
			this.isShowTick = isShowTick;
			notifyDataSetChanged();
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			// Index 0 is a 110-high row frame. Index 6 is the tick, 1 is a 100 by 100 thumbnail
			// box holding image view 2, 3 is the text column holding name 4 and date 5, and 7 is
			// the right-hand arrow.
			holder.v = new View[8];
			holder.v[0] = ui.createFrameLayout(holder.main, 0, -1, 110, Gravity.CENTER, 0, 0, 0, 0);

			holder.v[6] = ui.createFrameLayout((FrameLayout) holder.v[0], 0, 40, 38, Gravity.TOP
					| Gravity.LEFT, 17, 35, 0, 0);
			holder.v[1] = ui.createFrameLayout((FrameLayout) holder.v[0], 0, 100, 100, Gravity.TOP
					| Gravity.LEFT, 15, 0, 0, 0);
			holder.v[2] = ui.createImageView((FrameLayout) holder.v[1], 2, 0, 0, 0, 0, 0, Gravity.CENTER, 0,
					0, 0, 0, null);

			holder.v[3] = ui.createLinearLayout((FrameLayout) holder.v[0], 0, true, 400, 100, Gravity.TOP
					| Gravity.LEFT, 130, 5, 0, 0);
			((LinearLayout) holder.v[3]).setGravity(Gravity.TOP);

			holder.v[4] = ui.createTextView((LinearLayout) holder.v[3], 0, "", 30, -2, -2, Color.BLACK,
					Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 10, 0, 0);
			((TextView) holder.v[4]).setTypeface(my.font_face);
			holder.v[5] = ui.createTextView((LinearLayout) holder.v[3], 0, "", 20, -2, -2,
					A2_Folder_Activity.this.getResources().getColor(R.color.last_modified),
					Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.BOTTOM, 0, 10, 0, 5);
			((TextView) holder.v[5]).setTypeface(my.font_face);

			holder.v[7] = ui.createImageView((FrameLayout) holder.v[0], 0, R.drawable.form_arrow, 0, 0, 0, 0,
					Gravity.TOP | Gravity.RIGHT, 0, 35, 20, 0, null);
		}

		@Override
		public void myView_setting(ViewHolder holder, int position) {
			FrameLayout fl_main = (FrameLayout) holder.v[0];
			FrameLayout fl_image = (FrameLayout) holder.v[1];
			ImageView iv_thumb = (ImageView) holder.v[2];
			LinearLayout ll_title = (LinearLayout) holder.v[3];
			TextView tv_name = (TextView) holder.v[4];
			TextView tv_date = (TextView) holder.v[5];
			FrameLayout fl_tick = (FrameLayout) holder.v[6];
			ImageView iv_arrow = (ImageView) holder.v[7];

			// In edit mode the thumbnail box moves to left 80 and the text column to left 200, up
			// from 10 and 130, which clears room for the tick at left 17. Offsets follow the
			// activity's isEditMode, while tick visibility follows isShowTick; the two are set
			// together.
			if (position < fileList.size()) {
				set_object_width_height_gravity_position(fl_image, 0, 100, 100, Gravity.TOP | Gravity.LEFT,
						isEditMode ? 80 : 10, 5, 0, 0, null, 0);
				set_object_width_height_gravity_position(ll_title, 0, 400, 100, Gravity.TOP | Gravity.LEFT,
						isEditMode ? 200 : 130, 5, 0, 0, null, 0);

				// thumbnail setting.
				switch (fileList.get(position).getFileType()) {
				// Image thumbnails are cached beside the image as ".icon_" plus the full file
				// name. A missing thumbnail is created here during binding, then read back.
				case IMG:
					File image = new File(fileList.get(position).getAbsolutePath());
					if (image != null && image.isFile() && !image.getName().startsWith(".icon_")) {
						File thumbnail_file = new File(image.getParent(), ".icon_" + image.getName());
						if (thumbnail_file == null || !thumbnail_file.isFile()) {
							Unity.createThumbnail(image.getAbsolutePath(), image.getParent(), ".icon_", MyData.THUMBNAIL_SIZE);
						}
						if (isDebug) {
							Log.e(TAG, "img path: " + thumbnail_file.getAbsolutePath());
						}

						if (thumbnail_file != null && thumbnail_file.isFile()) {
							Bitmap bitmap = Unity.getBitmapFromFile(thumbnail_file, 1).get();
							if (bitmap != null) {
								int mWidth;
								int mHeight;
								// The bitmap is scaled to fit a 100 box while keeping its aspect
								// ratio: 200 by 150 gives 100 by 75, and 150 by 300 gives 50 by
								// 100.
								if (bitmap.getWidth() > bitmap.getHeight()) {
									mWidth = 100;
									mHeight = (int) ((100f / (float) bitmap.getWidth()) * (float) bitmap.getHeight());
								} else {
									mWidth = (int) ((100f / (float) bitmap.getHeight()) * (float) bitmap.getWidth());
									mHeight = 100;
								}
								set_object_width_height_gravity_position(iv_thumb, 0, mWidth, mHeight, Gravity.CENTER, 0, 0, 0,
										0, new BitmapDrawable(bitmap), 0);

							} else {
								iv_thumb.setBackgroundResource(0);
							}
						} else {
							iv_thumb.setBackgroundResource(0);
						}
					}
					break;
				// Folders share a single drawable, shown at the size recorded in opts_folder.
				case FOLDER:
					set_object_width_height_gravity_position(iv_thumb, 0, opts_folder.outWidth, opts_folder.outHeight,
							Gravity.CENTER, 0, 0, 0, 0, draw_folder, 0);
					break;
				case PDF:
					File pdf = new File(fileList.get(position).getAbsolutePath());
					if(isDebug){
						Log.e(TAG, "pdf: " + pdf.getAbsolutePath());
					}
					if(pdf != null && pdf.isFile()){
						// A PDF thumbnail is ".icon_" plus the base name plus ".jpg". If it is
						// missing, MyPdfRenderer.create is called, and the file is checked again
						// before use; if it is still absent, the background is cleared.
						String fileName = ".icon_" + Unity.getFileName(pdf.getAbsolutePath()) + ".jpg";
						File pdfThumbnailFile = new File(pdf.getParent(), fileName);
						if(pdfThumbnailFile == null || !pdfThumbnailFile.isFile()){
							MyPdfRenderer.create(pdf, my.TEMP_PATH, pdf.getParent());
						}
						if(isDebug){
							Log.e(TAG, "pdf thumb path: " + pdfThumbnailFile.getAbsolutePath());
						}

						if (pdfThumbnailFile != null && pdfThumbnailFile.isFile()) {
							Bitmap bitmap = Unity.getBitmapFromFile(pdfThumbnailFile, 1).get();
							if (bitmap != null) {
								int mWidth;
								int mHeight;
								if (bitmap.getWidth() > bitmap.getHeight()) {
									mWidth = 100;
									mHeight = (int) ((100f / (float) bitmap.getWidth()) * (float) bitmap.getHeight());
								} else {
									mWidth = (int) ((100f / (float) bitmap.getHeight()) * (float) bitmap.getWidth());
									mHeight = 100;
								}
								set_object_width_height_gravity_position(iv_thumb, 0, mWidth, mHeight, Gravity.CENTER, 0, 0, 0,
										0, new BitmapDrawable(bitmap), 0);
							} else {
								iv_thumb.setBackgroundResource(0);
							}
						} else {
							iv_thumb.setBackgroundResource(0);
						}
					}
					break;
				default:
					iv_thumb.setBackgroundResource(0);
					break;
				}

				// file name setting.
				String validName = fileList.get(position).getName();
				// Names longer than 26 characters keep their first 18 characters, followed by
				// "...." and whatever Unity.getFileExtension returns, so a 31-character name keeps
				// 18 of them.
				if (validName.length() > 26) {
					validName = validName.substring(0, 18) + "...." + Unity.getFileExtension(validName);
				}
				tv_name.setText(validName);

				// date setting.
				Date lastModified = new Date(fileList.get(position).getLastModifiedTime());
				tv_date.setText(my.simpleDateFormat.format(lastModified));

				// tick.
				fl_tick.setBackgroundDrawable(clicked_map.containsKey(position) ? draw_tick_on : draw_tick_off);

				// arrow
				if (isShowTick) {
					// The tick image above comes from clicked_map, so a recycled row shows the
					// state of its current position. In tick mode the arrow is hidden.
					fl_tick.setVisibility(View.VISIBLE);
					iv_arrow.setVisibility(View.GONE);
				} else {
					fl_tick.setVisibility(View.GONE);
					iv_arrow.setVisibility(View.VISIBLE);
				}

				// With more than 6 rows, the last row is 200 high and the others 110; with 6 or
				// fewer, row frames keep the height they were created with.
				if (getCount() > 6) {
					set_object_width_height_gravity_position(fl_main, 0, -1,
							getCount() > 0 && position == getCount() - 1 ? 200 : 110, Gravity.CENTER, 0, 0, 0, 0, null,
							0);
				}
			}
		}
	}

	// ------------- class of load image file. -----------------
	class loadImageFileTask extends AsyncTask<String, Void, Void> {

		/**
		 * Hides the list and disables Edit so the mode can't change during a rebuild. The loading
		 * dialog is shown only if an earlier path has not already shown it.
		 */
		@Override
		protected void onPreExecute() {
			list.setVisibility(View.GONE);
			if (loadingDialog != null && !loadingDialog.isShowing()) {
				loadingDialog.show();
			}
			fl_edit.setEnabled(false);
		}

		/**
		 * Runs off the UI thread and returns nothing; its only output is the refilled image_list.
		 */
		@Override
		protected Void doInBackground(String... params) {

			// When storage is not mounted, the path is null or the activity has been destroyed,
			// the scan is skipped and image_list keeps its previous contents.
			if (my.isMounted && params[0] != null && image_list != null) {
				image_path = new File(params[0]);
				if (image_path != null && image_path.isDirectory() && image_path.canRead()) {
					// The list is cleared and refilled in place, so the adapter created earlier
					// still holds this same object.
					image_list.clear();
					MyFileInfo info;
					for (File image : image_path.listFiles()) {
						// Cached ".icon_" thumbnails are left out of the listing, so they never
						// appear as rows.
						if(!image.getName().startsWith(".icon_")){
							info = new MyFileInfo(image);
							image_list.add(info);
						}
					}
					// MyData.sortFileList orders the entries after the scan, so row positions
					// follow that order rather than listFiles order.
					MyData.sortFileList(image_list);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Edit is re-enabled before the destroyed check, so it comes back on even when the
			// load is abandoned.
			fl_edit.setEnabled(true);
			if (image_list == null)
				return;
			// A new adapter is made on every load, and its rows read their tick states from
			// clicked_map as it stands now.
			adapter = new MyListAdapter(context, image_list);
			list.setAdapter(adapter);
			list.setVisibility(View.VISIBLE);
			// Applies the current mode to the new adapter, whose isShowTick starts false.
			adapter.setIsShowTick(isEditMode);
			loadingDialog.dismiss();
		}

	}

	/**
	 * A Handler made with no Looper argument binds to the thread that creates it, here the one
	 * building the activity, so DELETE_FILE and the delayed runnables run on that thread.
	 * DELETE_FILE is the only message it handles.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELETE_FILE:
				// Only an entry that fails canWrite sets this to false; the results of delete and
				// rmRecursive do not change it.
				boolean isDeleted = true;
				Iterator<Map.Entry<Integer, MyFileInfo>> iterator = clicked_map.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<Integer, MyFileInfo> entry = iterator.next();
					if(isDebug){
						Log.e(TAG, "Click key: " + entry.getKey() + " value: " + entry.getValue().getAbsolutePath());
					}
					File file = new File(entry.getValue().getAbsolutePath());
					if (file != null && file.canWrite()) {
						// Folders go through Unity.rmRecursive. A file is deleted together with
						// its thumbnail at my.getThumbnailPath and, for a PDF, its image at
						// my.getPdfImagePath.
						if (entry.getValue().getFileType() == Unity.fileType.FOLDER) {
							if(!Unity.rmRecursive(file, true) && isDebug) {
								Log.e(TAG, "Can't delete " + entry.getValue().getName());
							}
						} else {
							if(isDebug){
								Log.e(TAG, "delete " + entry.getValue().getName());
							}
							file.delete();
							if(isDebug){
								Log.e(TAG, "file path: " + file.getAbsolutePath());
							}
							File newThumbFile = new File(my.getThumbnailPath(file.getAbsolutePath()));
							if(isDebug){
								Log.e(TAG, "thumbnail path: " + newThumbFile.getAbsolutePath());
							}
							newThumbFile.delete();
							// The type is read from the path string after the file has been
							// deleted.
							if(Unity.getFileType(file.getAbsolutePath()) == Unity.fileType.PDF){
								File originPdfImage = new File(my.getPdfImagePath(file.getName()));
								if(originPdfImage != null && originPdfImage.isFile()){
									originPdfImage.delete();
								}
							}
						}
					} else {
						if (isDebug) {
							Log.e(TAG, "Can't delete " + file.getName());
						}
						isDeleted = false;
					}
				}
				
				// The success alert appears only when every ticked entry was writable. Either way
				// the selection is cleared and the folder reloaded, and the reload's onPostExecute
				// dismisses the loading dialog shown by the delete button.
				if (isDeleted){
					showMyAlertDialog(false, getString(R.string.DELETE_FILE_SUCCESS), null);
				}
				clicked_map.clear();
				new loadImageFileTask().execute(my.now_image_path);
				break;
			}
		}

	};

}
