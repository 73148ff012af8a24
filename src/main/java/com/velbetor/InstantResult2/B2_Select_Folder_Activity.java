/*
 * Lets the user pick a destination folder under the app's image root. It then either saves the
 * given files there (by copy or by rename) or, in move mode, moves them together with their
 * thumbnails. The intent supplies the file paths and four flags, which init reads once. dest_path
 * is the shared cursor: list taps, the back button and the create-folder dialog all read or change
 * it, and each change reloads the folder list through loadFolderTask. Button presses post
 * SAVE_IMAGE or MOVE_FILES to the handler, which does the file work and returns RESULT_OK once the
 * user confirms the success dialog.
 */
package com.velbetor.InstantResult2;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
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
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbetor.InstantResult2.tools.MyFileInfo;
import com.velbetor.InstantResult2.tools.Validation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;
import velbetor.lib.Unity.fileType;

/**
 * 選擇檔案要搬去新增在哪一個 folder 的 activity
 *
 */
public class B2_Select_Folder_Activity extends KeyEventActivity {
	static final private String TAG = "B2";
	/**
	 * Gates every Log.e call in this class; the log lines have no other effect.
	 */
	private boolean isDebug = true;
	/**
	 * Message codes for the handler's switch: 0 saves the files, 1 builds a thumbnail and 2 moves
	 * the files.
	 */
	private static final int SAVE_IMAGE = 0;
	private static final int CREATE_THUMBNAIL_IMAGE = 1;
	private static final int MOVE_FILES = 2;
	/**
	 * Base text size for the top bar and for the dialogs on a pad; on smaller screens the dialogs
	 * use 30 instead.
	 */
	private int fontSize = 20;

	/**
	 * The ...1 drawables are the idle button background and the ...2 drawables the pressed one:
	 * every touch listener sets 2 on ACTION_DOWN and restores 1 on ACTION_UP.
	 */
	private Drawable draw_top_btn1;
	private Drawable draw_top_btn2;
	private Drawable draw_top_create1;
	private Drawable draw_top_create2;
	private Drawable draw_folder;

	/**
	 * Only outWidth and outHeight are read from these: the folder icon size for list rows and the
	 * button height for the create button.
	 */
	private Options opts_top_btn;
	private Options opts_folder;

	private TextView tv_title;

	private AlertDialog createFolderDialog 	= null;
	private AlertDialog renameDialog 		= null;
	private EditText et_new_folder;
	private EditText et_new_filename;
	private InputMethodManager inputMethodManager;
	private ProgressDialog loadingDialog;
	private boolean isPad;

	private FrameLayout fl_back;
	private FrameLayout fl_save, fl_cancel, fl_create, fl_top_bar, fl_move;
	private Velbetor_UI.CustomListView list;
	private MyListAdapter adapter;
	/**
	 * Filled from the "paths" intent extra; it may be null, in which case the save button does
	 * nothing.
	 */
	private String[] images_path;	// 所有欲搬移的 image path
	private ArrayList<MyFileInfo> folder_list;
	/**
	 * Starts at my.IMAGE_PATH. Tapping a folder row goes one level down and the back button goes
	 * one level up.
	 */
	private String dest_path;		// 目的 folder 的 path

	private boolean isMoveFilesMode;	// 只是用來移動 selected item 到其他 folder，沒有儲存與取消的功能
	private boolean isThumbDeleting;	// 移動 image 與 pdf file 的 thumb file 的時候是要 delete 還是 create?
	private boolean isCoping;		// file save 的時候是要  copy 還是 delete old file?
	private boolean changeName;		// 搬移檔案的時候是否允許更改檔名

	// handler
	private Handler handler = new Handler() {
		// Processes one message at a time. The file copies, renames and thumbnail writes all
		// happen inside these cases rather than in the AsyncTask.
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case SAVE_IMAGE:						// 儲存即將搬移的檔案
				CHECK_LIST checkList = new CHECK_LIST();
				String new_name = msg.getData().getString("new_name");
				if (isDebug) 
					Log.e(TAG, "new_name: " + ((new_name != null) ? new_name : "no new name"));

				// Each source path gets the same destination folder. If the target name already
				// exists, the file is put on the check list instead of being saved, so the user
				// can confirm the overwrite once for all clashes.
				for(String orig_path: images_path) {
					File origFile  = new File(orig_path);				// 原始 file
					File newPath   = new File(dest_path);				// folder choose 的 path
					// A non-empty new name replaces the original file name; otherwise the file
					// keeps its own name.
					File newFile   = new File(newPath, ((new_name != null && new_name.length() > 0) ? new_name : origFile.getName()));	// 新 file

					if (isDebug) Log.e(TAG, "orig: " + origFile.getAbsolutePath());
					if (isDebug) Log.e(TAG, "new: " + newFile.getAbsolutePath());

					// When the destination folder is not writable the path is skipped with no
					// message.
					if (origFile != null && newFile != null && newPath.canWrite()) {
						try {
							fileType type = Unity.getFileType(origFile.getAbsolutePath());
							switch(type) {
							case IMG:
								if (new_name != null && Unity.getFileExtension(new_name) != "jpg") 
									new_name = Unity.getFileName(new_name) + ".jpg"; 
								break;
							case PDF:
								if (new_name != null && Unity.getFileExtension(new_name) != "pdf") 
									new_name = Unity.getFileName(new_name) + ".pdf"; 
								break;
							}
							if (isDebug) Log.e(TAG, "new name : " + new_name);
							// When new_name is null, the name from newFile (the original file
							// name) is used.
							File renamedFile   = new File(newPath, ((new_name != null) ? new_name : newFile.getName()));	// 新 file

							if (isDebug) Log.e(TAG, "rename file: " + renamedFile.getAbsolutePath());

							// A clash is deferred: its five values are added to CHECK_LIST
							// together, so index i means the same file in every list.
							if (renamedFile != null && renamedFile.exists()) {
								checkList.origFile_list.add(origFile);
								checkList.renamedFile_list.add(renamedFile);
								checkList.orig_path_list.add(orig_path);
								checkList.type_list.add(type);
								checkList.new_name_list.add(new_name);
							}
							else {
								// No clash, so the file is saved right away; save shows its own
								// result dialog for each file.
								save(origFile, renamedFile, orig_path, type, new_name);
							}
						} catch(Exception e) { e.printStackTrace(); }
					}
				}
				final int size = checkList.getCount();
				// Example: three clashes with the first named a.jpg gives the text " a.jpg... "
				// inside OVERWRITE_ALERT. A single clash gives " a.jpg ".
				if (size > 0) {
					Unity.createAlertDialog(context,
							getString(R.string.WARNING),
							String.format(getString(R.string.OVERWRITE_ALERT), " " + checkList.renamedFile_list.get(0).getName() + ((size > 1) ? "... " : " ")),
							"",
							getString(R.string.OK),
							getString(R.string.CANCEL),
							null,
							new DialogInterface.OnClickListener() {
						// OK saves every deferred file in list order, overwriting the existing
						// targets. Cancel only dismisses, so none of the deferred files is saved.
						public void onClick(DialogInterface dialog, int which) {
							for(int i = 0; i < size; i++) {
								File origFile = checkList.origFile_list.get(i);
								File renamedFile = checkList.renamedFile_list.get(i);
								String origPath = checkList.orig_path_list.get(i);
								fileType type = checkList.type_list.get(i);
								String newName = checkList.new_name_list.get(i);
								save(origFile, renamedFile, origPath, type, newName);
							}
						}
					},
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
					);
				}
				break;
			case CREATE_THUMBNAIL_IMAGE:
				String orig_path = msg.getData().getString("orig_path");
				// Reads "orig_path" from the message bundle and writes a ".icon_" thumbnail of
				// that file into the current dest_path at MyData.THUMBNAIL_SIZE.
				Unity.createThumbnail(orig_path, dest_path, ".icon_", MyData.THUMBNAIL_SIZE);
				break;
			case MOVE_FILES:
				boolean isMoved = true;
				for(String path: images_path) {
					File origFile  = new File(path);						// 原始 file
					// Cuts the path at its last separator to get the source folder, e.g.
					// "/sd/Images/a.jpg" gives "/sd/Images"; the thumbnail is looked up beside the
					// file.
					String origPath = path.substring(0, path.lastIndexOf(File.separator));
					fileType type = Unity.getFileType(origFile.getAbsolutePath());
					String thumb_name = "";
					// Both branches build the same ".icon_" + base name + ".jpg" thumbnail name,
					// whatever the file type.
					switch(type) {
					case PDF:
						thumb_name = ".icon_" + Unity.getFileName(origFile.getName()) + ".jpg";
						break;
					default:
						thumb_name = ".icon_" + Unity.getFileName(origFile.getName()) + ".jpg";
						break;
					}
					File origThumbFile = new File(origPath, thumb_name);	// 原始 thumb file
					if (isDebug) Log.e(TAG, "orig thumb: " + origThumbFile.getAbsolutePath());
					File newPath     = new File(dest_path);					// folder choose 的 path
					File newFile     = new File(newPath, origFile.getName());	// 新 file
					File newThumbFile  = new File(newPath, origThumbFile.getName());	// 新 thumb file
					if (isDebug) Log.e(TAG, "new thumb: " + newThumbFile.getAbsolutePath());
	
					if (origFile != null && origThumbFile != null && newPath != null && newPath.canWrite()) {
						try {
							// Only the main file's rename feeds isMoved. The thumbnail rename
							// result is not checked, so a missing thumbnail does not count as a
							// failed move.
							isMoved &= origFile.renameTo(newFile);
							origThumbFile.renameTo(newThumbFile);
						} catch(Exception e) { e.printStackTrace(); }
					}
				}
				// One dialog is shown after the whole loop, however many paths there were: a failed
				// move keeps the screen open, otherwise OK returns RESULT_OK and closes the screen.
				if (!isMoved) {
					showMyAlertDialog(true, getString(R.string.SAVE_FAILED), null);
					break;
				}
				showMyAlertDialog(false, getString(R.string.ADD_FILE_SUCCESS), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
						activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
					}
				});
				break;
			}
		}

		// Holds the files whose target already exists while the overwrite dialog is open. The
		// lists are parallel, and getCount counts renamedFile_list.
		class CHECK_LIST {
			List<File> origFile_list = new ArrayList<File>();
			List<File> renamedFile_list = new ArrayList<File>();
			List<String> orig_path_list = new ArrayList<String>();
			List<Unity.fileType> type_list = new ArrayList<Unity.fileType>();
			List<String> new_name_list = new ArrayList<String>();

			public int getCount() {
				return renamedFile_list.size();
			}
		};

		// save
		private void save(File origFile, File renamedFile, String orig_path, final Unity.fileType type, String new_name) {
			try {
				// copy file or rename file
				if (isCoping) 	Unity.copyFile(origFile, renamedFile);
				else if (!origFile.renameTo(renamedFile)) throw new IOException("can't move " + origFile);

				// 原始 file 的 thumb path
				File originThumbFile  = new File(my.getThumbnailPath(orig_path));
				if (isDebug) Log.e(TAG, "origin thumb file: " + originThumbFile.getAbsolutePath());
				// Images get a fresh thumbnail built from the saved file in dest_path; the old one
				// is deleted first only when isThumbDeleting is set. PDFs have their existing
				// thumbnail and page image moved instead of regenerated.
				switch(type) {
				case IMG:
					// delete origin thumbnail
					if (originThumbFile != null && isThumbDeleting) {
						originThumbFile.delete();
					}
					// create new thumbnail
					Unity.createThumbnail(renamedFile.getAbsolutePath(), dest_path, ".icon_", MyData.THUMBNAIL_SIZE);
					break;
				case PDF:
					// 移動 pdf file 的 thumb image
					if (originThumbFile != null && originThumbFile.isFile()) {
						// The moved PDF thumbnail is named after the saved file.
						File newThumbFile = new File(renamedFile.getParent(), ".icon_" + Unity.getFileName(renamedFile.getName()) + ".jpg");
						if (isDebug) Log.e(TAG, "new thumb file: " + newThumbFile.getAbsolutePath());
						originThumbFile.renameTo(newThumbFile);
					}
					// 移動 pdf file 的 pdf image
					File originPdfImage = new File(my.getPdfImagePath(orig_path));
					File newPdfImage = new File(my.getPdfImagePath(renamedFile.getName()));
					// The return value of this rename is not checked, so a missing PDF image does
					// not stop the save.
					originPdfImage.renameTo(newPdfImage);
					break;
				}

				// show message
				showMyAlertDialog(true, getString(R.string.SAVE_COMPLETE), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog,	int which) {
		        		Intent intent = new Intent();
		        		setResult(RESULT_OK, intent);
		        		finish();
		        		activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
		        	}
		        }
				);
			} catch(Exception e) {
				e.printStackTrace();
				showMyAlertDialog(true, getString(R.string.SAVE_FAILED), null);
			}
		}
	};

	/**
	 * Must run before any view is built, because myCreateView uses the drawables, the size options
	 * and the two dialogs prepared here.
	 */
	private void init() {
		isMoveFilesMode = getIntent().getBooleanExtra("isMoveFilesMode", false);	// 只是用來移動 selected item 到其他 folder，沒有儲存與取消的功能
		// Defaults to true, so image thumbnails at the source are deleted unless the caller passes
		// false.
		isThumbDeleting = getIntent().getBooleanExtra("isThumbDeleting", true);		// 移動 image 與 pdf file 的 thumb file 的時候是要 delete 還是 create?
		isCoping = getIntent().getBooleanExtra("isCoping", false);					// file save 的時候是要  copy 還是 delete old file?
		changeName = getIntent().getBooleanExtra("changeName", false);				// 搬移檔案的時候是否允許更改檔名
		if (isDebug) Log.e(TAG, "MOVE: " + isMoveFilesMode + " changeName: " + changeName);
		images_path = getIntent().getStringArrayExtra("paths");
		if (isDebug && images_path != null) for(String path: images_path) Log.e(TAG, "path: " + path);

		draw_folder = ui.readBitmapDrawableForWR(R.drawable.folder_icon);
		draw_top_btn1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_btn2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);
		draw_top_create1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_create2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);

		opts_folder = ui.getImageWH(R.drawable.folder_icon, false);
		opts_top_btn = ui.getImageWH(R.drawable.top_btn_bg1, false);

		folder_list = new ArrayList<MyFileInfo>();
		// Browsing starts at the image root, which is also the stop point for the back button.
		dest_path = my.IMAGE_PATH;

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Set before the two dialogs are built below, because their text size and edit-box height
		// depend on it.
		isPad = (ui.screenSize > 6.0);

		createFolderDialog();
		createRenameDialog();
	}

	//	MÝ_CREATE_VIEW
	@Override
	void myCreateView() {
		// init comes first; the views below use what it loads.
		init();

		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));

		// loadingDialog
		loadingDialog = new ProgressDialog(context);
		// The dialog cannot be dismissed by the user. It spins while loadFolderTask reads a folder
		// and closes when the list is ready.
		loadingDialog.setMessage("");	// "Please wait..."
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));

		// top bar
		fl_top_bar = ui.createFrameLayout(main, R.drawable.top_bar_bg, 0, 0, Gravity.TOP, 0, 0, 0, 0);
		tv_title = ui.createTextView(fl_top_bar, 0, "", fontSize, WRAP_CONTENT, WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 200, 0, 0, 0);
		tv_title.setShadowLayer(1, 2, 2, 0xff000000);

		// back 鍵
		fl_back = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.LEFT | Gravity.CENTER_VERTICAL, 15, 0, 0, 0);
		// Every top-bar button acts on ACTION_DOWN and returns true, so it also receives ACTION_UP
		// to restore its idle background.
		fl_back.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_back.setBackgroundDrawable(draw_top_btn2);
					// 取得目前 dest_path 的 parent path
					dest_path = Unity.getFilePath(dest_path);
					new loadFolderTask().execute(dest_path);
					if (dest_path.equals(my.IMAGE_PATH)) fl_back.setVisibility(View.GONE);
					break;
				case MotionEvent.ACTION_UP:
					fl_back.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});
		// Hidden at start because browsing begins at the root.
		fl_back.setVisibility(View.GONE);

		TextView tv_back = ui.createTextView(fl_back, 0, getString(R.string.BACK), fontSize, WRAP_CONTENT, WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_back.setShadowLayer(1, 2, 2, 0xff000000);

		// save 鍵
		fl_save = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 325, 0);
		fl_save.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_save.setBackgroundDrawable(draw_top_btn2);
					if (images_path != null) {
						// 只有一個檔案且允許改名時，先讓使用者輸入新檔名
						if (images_path.length == 1 && changeName) {
							renameDialog.show();
						} else {
							handler.sendEmptyMessage(SAVE_IMAGE);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					fl_save.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});
		// Save and create appear only in normal mode, and move only in move mode. Move and create
		// share the same right offset of 140 because they are never visible together.
		fl_save.setVisibility(isMoveFilesMode ? View.GONE : View.VISIBLE);
		TextView tv_save = ui.createTextView(fl_save, 0, getString(R.string.SAVE), 18, WRAP_CONTENT, WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_save.setShadowLayer(1, 2, 2, 0xff000000);

		// move 鍵
		fl_move = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 140, 0);
		fl_move.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_move.setBackgroundDrawable(draw_top_btn2);
					handler.sendEmptyMessage(MOVE_FILES);
					break;
				case MotionEvent.ACTION_UP:
					fl_move.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});
		fl_move.setVisibility(isMoveFilesMode ? View.VISIBLE : View.GONE);
		// A MOVE label longer than 12 characters drops to size 16 so it still fits the button;
		// shorter labels use 18.
		TextView tv_move = ui.createTextView(fl_move, 0, getString(R.string.MOVE), (getString(R.string.MOVE).length() > 12) ? 16 : 18, WRAP_CONTENT, WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_move.setShadowLayer(1, 2, 2, 0xff000000);

		// create 鍵
		fl_create = ui.createFrameLayout(fl_top_bar, 0, 182, opts_top_btn.outHeight, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 140, 0);
		// The background is set here rather than passed to createFrameLayout, because this button
		// is given a fixed width of 182 and the height of the shared button image.
		fl_create.setBackgroundDrawable(draw_top_create1);
		fl_create.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_create.setBackgroundDrawable(draw_top_create2);
					if (createFolderDialog != null) {
						createFolderDialog.show();
					}
					break;
				case MotionEvent.ACTION_UP:
					fl_create.setBackgroundDrawable(draw_top_create1);
					break;
				}
				return true;
			}
		});
		fl_create.setVisibility(isMoveFilesMode ? View.GONE : View.VISIBLE);
		TextView tv_create = ui.createTextView(fl_create, 0, getString(R.string.CREATE_FOLDER), fontSize, WRAP_CONTENT, WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_create.setShadowLayer(1, 2, 2, 0xff000000);

		// cancel 鍵
		fl_cancel = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 15, 0);
		fl_cancel.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_cancel.setBackgroundDrawable(draw_top_btn2);
					// Cancel ends the screen on press with RESULT_CANCELED and does not touch any
					// file.
					activity.setResult(RESULT_CANCELED);
					activity.finish();
					activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
					break;
				case MotionEvent.ACTION_UP:
					fl_cancel.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});
		TextView tv_cancel = ui.createTextView(fl_cancel, 0, getString(R.string.CANCEL), fontSize, WRAP_CONTENT, WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_cancel.setShadowLayer(1, 2, 2, 0xff000000);


		// list view
		list = ui.createListView(main, null, null, 1, null, Color.WHITE, 830, Color.rgb(0, 138, 181), null, 0, -1, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 90, 0, 0,
				new OnItemClickListener() {
			// Rows beyond folder_list are ignored. A folder tap extends dest_path by one level and
			// reloads the list, e.g. "/sd/Images" plus "Trip" gives "/sd/Images/Trip". Leaving the
			// root also shows the back button.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < folder_list.size()) {
					MyFileInfo file = folder_list.get(position);
					switch(file.getFileType()) {
					case FOLDER:
						fl_back.setVisibility(View.VISIBLE);
						StringBuilder folder_path = new StringBuilder();
						folder_path.append(dest_path).append("/").append(file.getName());
						dest_path = folder_path.toString();
						new loadFolderTask().execute(dest_path);
						break;
					default:
						break;
					}
				}
			}
		},
		null);
		list.setSelector(R.drawable.listview_highlight);
		// The divider colour comes from resources and is drawn 1 pixel high between rows.
		list.setDivider(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
		list.setDividerHeight(1);

		// 顯示 folder list
		new loadFolderTask().execute(dest_path);
	}

	/**
	 * Orientation changes need no layout change here.
	 */
	@Override
	void myChangeView(boolean landscape) {}

	/**
	 * 建立 dialog, 使用者可自己定義 folder name
	 */
	private void createFolderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.CREATE_FOLDER);

		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);

		ui.createTextView(ll_main, 0, getString(R.string.ENTER_FOLDER_NAME), (isPad ? fontSize : 30), WRAP_CONTENT, WRAP_CONTENT, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 20, 5, 0, 0);
		et_new_folder = ui.createEditText(ll_main, 0, "", 0, "", (isPad ? fontSize : 30), 590, isPad ? 50 : 80, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 20, 0, 5, 10, 0, false, 0, null);
		et_new_folder.setFilters(my.validInputFilters);
		et_new_folder.setTextColor(Color.BLACK);

		builder.setView(ll_main);

		// OK is placed in the negative slot and CANCEL in the positive slot; each callback does
		// what its label says.
		builder.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// With no text the dialog just closes. Otherwise the folder is created inside the
				// current dest_path, and the list reloads only when mkdir succeeds. The field is
				// cleared even when the folder could not be made.
				if (Validation.hasText(et_new_folder)) {
					File currentFolder = new File(dest_path);
					if (currentFolder.canWrite()) {
						File newFolder = new File(currentFolder, et_new_folder.getText().toString());
						if (newFolder.mkdir()) {
							new loadFolderTask().execute(dest_path);
						}
					}
					et_new_folder.setText("");
				}
				// Hides the keyboard that the show listener forced open, so it does not stay up
				// after the dialog closes.
				inputMethodManager.hideSoftInputFromWindow(et_new_folder.getWindowToken(), 0);
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				et_new_folder.setText("");
				inputMethodManager.hideSoftInputFromWindow(et_new_folder.getWindowToken(), 0);
				dialog.dismiss();
			}
		});

		createFolderDialog = builder.create();
	    createFolderDialog.setOnShowListener(new OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	            // Forces the soft keyboard up each time the dialog appears, so the user can type
	            // the name at once.
	            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	        }
	    });
	}

	/**
	 * 建立 dialog, 使用者可自己定義 file name
	 */
	private void createRenameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.NEW_FILE_NAME);

		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);

		ui.createTextView(ll_main, 0, getString(R.string.PLEASE_TYPE_NEW_NAME), (isPad ? fontSize : 30), WRAP_CONTENT, WRAP_CONTENT, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 20, 5, 0, 0);
		et_new_filename = ui.createEditText(ll_main, 0, "", 0, "", (isPad ? fontSize : 30), 590, isPad ? 50 : 80, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 20, 0, 5, 10, 0, false, 0, null);
		// Uses the same input filters as the folder-name field, so both names accept the same
		// characters.
		et_new_filename.setFilters(my.validInputFilters);
		et_new_filename.setTextColor(Color.BLACK);

		builder.setView(ll_main);

		builder.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				// A non-empty name is sent to the handler as "new_name" in a SAVE_IMAGE message.
				// The field is cleared afterwards, so the next save starts blank.
				if (Validation.hasText(et_new_filename)) {
					bundle.putString("new_name", et_new_filename.getText().toString());
					msg.what = SAVE_IMAGE;
					msg.setData(bundle);
					handler.sendMessage(msg);
					et_new_filename.setText("");
					inputMethodManager.hideSoftInputFromWindow(et_new_filename.getWindowToken(), 0);
					dialog.dismiss();
				} else {
					// An AlertDialog button closes its dialog after the click, so an empty entry
					// reopens the rename dialog 100 ms later instead of leaving it closed.
					showDelayedDialog(renameDialog);
				}
			}
		});

		builder.setPositiveButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				et_new_filename.setText("");
				inputMethodManager.hideSoftInputFromWindow(et_new_filename.getWindowToken(), 0);
				dialog.dismiss();
			}
		});

		renameDialog = builder.create();
	    renameDialog.setOnShowListener(new OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	        }
	    });
	}
	/**
	 * Posts through the activity handler, so the dialog shows on that thread after the given
	 * delay. A null dialog is ignored.
	 */
	private void showDelayedDialog(final Dialog dialog) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) dialog.show();
            }
        }, 100);
    }

	//	MÝ_START
	@Override
	void myStart() {}

	//	MÝ_RESTART
	@Override
	void myRestart() {}

	//	MÝ_RESUME
	@Override
	void myResume() {}

	//	MÝ_PAUSE
	@Override
	void myPause() {}

	//	MÝ_STOP
	@Override
	void myStop() {}

	//	MÝ_DESTROY
	@Override
	void myDestroy() {
		// Each dialog is dismissed before the activity goes away, so none of their windows
		// outlives it. The fields are then nulled.
		if (createFolderDialog != null) {
			createFolderDialog.dismiss();
			createFolderDialog = null;
		}
		if (renameDialog != null) {
			renameDialog.dismiss();
			renameDialog = null;
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Adapter for the folder rows; it shows each entry's name and last-modified date, and a folder
	 * icon for folders.
	 */
	private class MyListAdapter extends MyBaseAdapter {
        private ArrayList<MyFileInfo> list;

        public MyListAdapter(Context context) {
        	super(context, R.layout.main, R.id.mainlayout);
        }
        public MyListAdapter(Context context, ArrayList<MyFileInfo> list) {
        	super(context, R.layout.main, R.id.mainlayout);
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

		@Override
		public void myView_create(ViewHolder holder, int position) {
			// Each row holds six views: the row frame, the icon frame, the icon, the text column,
			// the name and the date. myView_setting reads them back by these indexes.
			holder.v = new View[6];
			holder.v[0] = ui.createFrameLayout(holder.main, 0, LayoutParams.FILL_PARENT, 100, Gravity.CENTER, 0, 15, 0, 0);
			holder.v[1] = ui.createFrameLayout(holder.main, 0, 100, 100, Gravity.LEFT | Gravity.CENTER_VERTICAL, 10, 0, 0, 0);
			holder.v[2] = ui.createImageView((FrameLayout)holder.v[1], 2, 0, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null, false);
			holder.v[3] = ui.createLinearLayout(holder.main, 0, true, 500, 100, Gravity.LEFT | Gravity.CENTER_VERTICAL, 130, 0, 0, 0);
			((LinearLayout)holder.v[3]).setGravity(Gravity.CENTER);
	    	holder.v[4] = ui.createTextView(((LinearLayout)holder.v[3]), 0, "", 30, WRAP_CONTENT, WRAP_CONTENT, Color.BLACK, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0, 0, 0);
	    	((TextView)holder.v[4]).setTypeface(my.font_face);
	    	holder.v[5] = ui.createTextView(((LinearLayout)holder.v[3]), 0, "", 20, WRAP_CONTENT, WRAP_CONTENT, R.color.last_modified, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 10, 0, 0);
	    	((TextView)holder.v[5]).setTypeface(my.font_face);
		}

		@Override
		public void myView_setting(ViewHolder holder, int position) {
			ImageView iv_thumb = (ImageView)holder.v[2];
	    	TextView tv_name = (TextView)holder.v[4];
	    	TextView tv_date = (TextView)holder.v[5];
	    	// Positions past the list leave the row as created. Folders get the folder icon at its
	    	// own size, and any other type has its icon background cleared.
	    	if (position < list.size()) {
	    		fileType type = list.get(position).getFileType();
    			switch(type) {
    			case FOLDER:
    				set_object_width_height_gravity_position(iv_thumb, 0, opts_folder.outWidth, opts_folder.outHeight, Gravity.CENTER, 0, 0, 0, 0, draw_folder, 0);
    				break;
    			default:
    				iv_thumb.setBackgroundResource(0);
    				break;
    			}
    			tv_name.setText(list.get(position).getName());
    			Date lastModified = new Date(list.get(position).getLastModifiedTime());
    			// The date text uses my.simpleDateFormat applied to the entry's last-modified
    			// time.
    			tv_date.setText(my.simpleDateFormat.format(lastModified));
	    	}
		}
	}

	/**
	 * Reloads folder_list for the path given to execute. If storage is not mounted or the path is
	 * not a readable folder, the old list is shown again unchanged.
	 */
	class loadFolderTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			list.setVisibility(View.GONE);
			loadingDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			if (my.isMounted && params[0] != null) {
				File path = new File(params[0]);
				if (path != null && path.isDirectory() && path.canRead()) {
                    folder_list.clear();
                    // Keeps only subdirectories, so plain files are never listed. The list is
                    // cleared first, so entries from the previous folder do not remain.
                    for (File dir : path.listFiles()) {
                        if (dir.isDirectory()) {
                            MyFileInfo info = new MyFileInfo(dir);
                            folder_list.add(info);
                        }
                    }
                    MyData.sortFileList(folder_list);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			loadingDialog.dismiss();
			// A new adapter is built on each load, over the same folder_list object that
			// doInBackground just refilled.
			adapter = new MyListAdapter(context, folder_list);
    		list.setAdapter(adapter);
    		list.setVisibility(View.VISIBLE);
		}
	}
}
