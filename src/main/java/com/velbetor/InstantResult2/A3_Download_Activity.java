/*
 * Shows the downloaded files as a list and keeps that list in step with what
 * B1_Edit_Image_Activity does to them. loadDownloadFileTask reads the folder off the main thread,
 * then swaps in a new file_list in onPostExecute and tells MyListAdapter to redraw; the adapter
 * reads file_list for both its count and its rows. A row tap starts B1 for a result, and
 * onActivityResult then either exits, or deletes the file at the returned position and reloads the
 * folder. file_list is shared by the click listener, the adapter and the result handler, and it is
 * only assigned on the main thread.
 */
package com.velbetor.InstantResult2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbetor.InstantResult2.tools.MyFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

/**
 * Lists the files in DOWNLOAD_PATH, newest first, with their thumbnails from THUMBNAIL_PATH. A
 * tap opens the file in B1_Edit_Image_Activity, whose result may ask to delete it or to exit.
 */
public class A3_Download_Activity extends KeyEventActivity {
	private FrameLayout fl_top_bar;
	private Velbetor_UI.CustomListView list;
	private MyListAdapter adapter;
	/**
	 * Replaced as a whole by each finished load rather than edited in place. It starts empty, so
	 * the list shows no rows until the first load ends.
	 */
	private ArrayList<MyFileInfo> file_list;
	/**
	 * Shared by every load task. It cannot be cancelled by the user, so it stays up until a load's
	 * onPostExecute or myDestroy dismisses it.
	 */
	private ProgressDialog loadingDialog;

	@Override
	void myCreateView() {
		// Created before the adapter and the click listener, so neither of them ever reads a null
		// list.
		file_list = new ArrayList<MyFileInfo>();

		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));

		loadingDialog = new ProgressDialog(context);
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));

		fl_top_bar = ui.createFrameLayout(main, R.drawable.top_bar_bg, 0, 0, Gravity.TOP, 0, 0, 0, 0);

		TextView tv_title = ui.createTextView(fl_top_bar, 0, getString(R.string.DOWNLOAD), 36, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_title.setTypeface(my.font_face);
		tv_title.setShadowLayer(1, 2, 2, Color.BLACK);

		adapter = new MyListAdapter(context);

		list = ui.createListView(main, null, null, 1, null, -1, 750, 0, null, Color.TRANSPARENT, -1, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 90, 0, 0, new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on a position past the end of file_list is ignored.
				if (position < file_list.size()) {
					// position comes back in B1's result, so a delete there removes this row.
					Bundle extras = new Bundle();
					extras.putString("path", file_list.get(position).getAbsolutePath());
					extras.putInt("position", position);
					Intent intent = new Intent(activity, B1_Edit_Image_Activity.class);
					intent.putExtras(extras);
					// The answer comes back through onActivityResult under the EDIT_FILE request
					// code.
					startActivityForResult(intent, MyData.EDIT_FILE);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				}
			}
		}, null);
		list.setDivider(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
		list.setDividerHeight(1);
		list.setAdapter(adapter);

		createBottom(main);

		// The first load is started only after the adapter exists, because onPostExecute calls
		// adapter.notifyDataSetChanged.
		new loadDownloadFileTask().execute(my.DOWNLOAD_PATH);
	}

	@Override
	void myChangeView(boolean isLandscape) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, a cancelled result and a missing intent are all ignored, and the
		// list is not reloaded.
		if (requestCode == MyData.EDIT_FILE && resultCode == RESULT_OK && data != null) {
			// isExiting is checked before isDeleting, so an exiting result never deletes anything.
			if (data.getBooleanExtra("isExiting", false)) {
				activity.finish();
				exit();
			} else {
				if (data.getBooleanExtra("isDeleting", false)) {
					// The position refers to file_list as it was when B1 was started.
					int position = data.getIntExtra("position", -1);
					// A missing position (which defaults to -1) or one beyond the current list
					// skips the delete, but the folder is still reloaded below.
					if (position >= 0 && position < file_list.size()) {
						deleteFile(file_list.get(position));
						if (data.getBooleanExtra("showMsg", false))
							showMyAlertDialog(false, getString(R.string.DELETE_FILE_SUCCESS), null);
					}
				}
				// The reload rebuilds file_list from disk, so after a delete every later row moves
				// up by one position.
				new loadDownloadFileTask().execute(my.DOWNLOAD_PATH);
			}
		}
	}

	/**
	 * Removes the file, its thumbnail and, for a PDF, its page image.
	 */
	private void deleteFile(MyFileInfo info) {
		File file = new File(info.getAbsolutePath());
		// The boolean results of the deletes are ignored, so a thumbnail or page image that does
		// not exist causes no error.
		file.delete();
		// The thumbnail is looked up by the file's full path, whereas the PDF page image below is
		// looked up by the file name alone.
		new File(my.getThumbnailPath(file.getAbsolutePath())).delete();
		if (Unity.getFileType(file.getAbsolutePath()) == Unity.fileType.PDF)
			new File(my.getPdfImagePath(file.getName())).delete();
	}

	@Override
	void myStart() {
	}

	@Override
	void myRestart() {
	}

	@Override
	void myResume() {
		// Thumbnails are looked up in THUMBNAIL_PATH and B1 reports deletions only while now_act
		// is DOWNLOAD.
		if (my.now_act != MyData.DOWNLOAD) {
			changeBtnBg(my.now_act, MyData.DOWNLOAD);
			my.now_act = MyData.DOWNLOAD;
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
		// Setting the field to null also makes a load task that finishes later skip its dismiss
		// call.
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
			return file_list != null ? file_list.size() : 0;
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			// Slots: 0 row frame, 1 thumbnail frame, 2 thumbnail, 3 title column, 4 name, 5 date,
			// 6 arrow.
			holder.v = new View[7];
			// The 100 by 100 thumbnail frame matches the 100 cap that myView_setting uses when it
			// scales the bitmap.
			holder.v[0] = ui.createFrameLayout(holder.main, 0, -1, 110, Gravity.CENTER, 0, 0, 0, 0);
			holder.v[1] = ui.createFrameLayout((FrameLayout) holder.v[0], 0, 100, 100, Gravity.TOP | Gravity.LEFT, 10, 5, 0, 0);
			holder.v[2] = ui.createImageView((FrameLayout) holder.v[1], 2, 0, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);

			holder.v[3] = ui.createLinearLayout((FrameLayout) holder.v[0], 0, true, 400, 100, Gravity.TOP | Gravity.LEFT, 130, 5, 0, 0);
			((LinearLayout) holder.v[3]).setGravity(Gravity.TOP);

			holder.v[4] = ui.createTextView((LinearLayout) holder.v[3], 0, "", 30, -2, -2, Color.BLACK,
					Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 10, 0, 0);
			((TextView) holder.v[4]).setTypeface(my.font_face);
			holder.v[5] = ui.createTextView((LinearLayout) holder.v[3], 0, "", 20, -2, -2,
					A3_Download_Activity.this.getResources().getColor(R.color.last_modified),
					Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.BOTTOM, 0, 10, 0, 5);
			((TextView) holder.v[5]).setTypeface(my.font_face);

			holder.v[6] = ui.createImageView((FrameLayout) holder.v[0], 0, R.drawable.form_arrow, 0, 0, 0, 0,
					Gravity.TOP | Gravity.RIGHT, 0, 35, 20, 0, null);
		}

		@Override
		public void myView_setting(ViewHolder holder, int position) {
			ImageView iv_thumb = (ImageView) holder.v[2];
			TextView tv_name = (TextView) holder.v[4];
			TextView tv_date = (TextView) holder.v[5];

			if (position < file_list.size()) {
				MyFileInfo info = file_list.get(position);

				// The longer side of the thumbnail is scaled to 100, keeping the ratio.
				File thumbnail_file = new File(my.getThumbnailPath(info.getAbsolutePath()));
				// When no thumbnail file exists, no bitmap is read and the row's image is cleared
				// below.
				Bitmap bitmap = thumbnail_file.isFile() ? Unity.getBitmapFromFile(thumbnail_file, 1).get() : null;
				if (bitmap != null) {
					int mWidth, mHeight;
					// Worked example: a 300×200 bitmap becomes 100 wide and (100/300)·200 = 66
					// high after truncation, and a 150×300 bitmap becomes 50×100. A square bitmap
					// takes the else branch and becomes 100×100.
					if (bitmap.getWidth() > bitmap.getHeight()) {
						mWidth = 100;
						mHeight = (int) ((100f / (float) bitmap.getWidth()) * (float) bitmap.getHeight());
					} else {
						mWidth = (int) ((100f / (float) bitmap.getHeight()) * (float) bitmap.getWidth());
						mHeight = 100;
					}
					set_object_width_height_gravity_position(iv_thumb, 0, mWidth, mHeight, Gravity.CENTER, 0, 0, 0, 0, new BitmapDrawable(bitmap), 0);
				} else {
					// Clearing the image makes the row show nothing, rather than whatever this
					// view showed before.
					iv_thumb.setBackgroundResource(0);
				}

				String validName = info.getName();
				// A name longer than 26 characters keeps its first 18 characters, then four dots,
				// then whatever getFileExtension returns.
				if (validName.length() > 26) {
					validName = validName.substring(0, 18) + "...." + Unity.getFileExtension(validName);
				}
				tv_name.setText(validName);
				// The last-modified time is formatted with the shared my.simpleDateFormat.
				tv_date.setText(my.simpleDateFormat.format(new Date(info.getLastModifiedTime())));
			}
		}
	}

	/**
	 * Reads the download folder in the background and shows it newest first.
	 */
	class loadDownloadFileTask extends AsyncTask<String, Void, ArrayList<MyFileInfo>> {

		@Override
		protected void onPreExecute() {
			// The isShowing check stops a load that overlaps a running one from calling show a
			// second time.
			if (loadingDialog != null && !loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}

		@Override
		protected ArrayList<MyFileInfo> doInBackground(String... params) {
			ArrayList<MyFileInfo> files = new ArrayList<MyFileInfo>();
			// If storage is not mounted or the path is null, an empty list comes back, and the
			// screen shows no rows rather than an error.
			if (my.isMounted && params[0] != null) {
				File download_dir = new File(params[0]);
				if (download_dir.isDirectory() && download_dir.canRead()) {
					for (File file : download_dir.listFiles()) {
						// Subfolders are skipped; only plain files become rows.
						if (file.isFile())
							files.add(new MyFileInfo(file));
					}
					MyData.sortListByModifiedTime(files);
				}
			}
			return files;
		}

		@Override
		protected void onPostExecute(ArrayList<MyFileInfo> result) {
			// Whichever task finishes last decides the contents of file_list.
			file_list = result;
			adapter.notifyDataSetChanged();
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}
	}
}
