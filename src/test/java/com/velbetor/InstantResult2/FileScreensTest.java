/*
 * Runs the download screen (A3), folder screen (A2) and select-folder screen (B2) on files written
 * straight into MyData's folders, using ScreenSteps helpers to wait, tap and answer dialogs. B1 is
 * never run: its reply is faked with receiveResult, where isDeleting asks the list screen to
 * delete the row at position. Thumbnails are named ".icon_" plus the base name with .jpg. In the
 * download screen they sit in THUMBNAIL_PATH; after a save or move they sit beside the file. Lists
 * fill asynchronously, so each check on a list polls with until.
 */
package com.velbetor.InstantResult2;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.velbetor.InstantResult2.ScreenSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The download screen, the folder screen and the select-folder screen. */
@RunWith(RobolectricTestRunner.class)
public class FileScreensTest {
	private final MyData my = (MyData) RuntimeEnvironment.getApplication();

	/**
	 * The screens go by name only: "doc.pdf" holds JPEG bytes. The width changes the file length,
	 * which the overwrite test uses to tell two versions apart.
	 */
	private static File jpeg(String dir, String name, int width) throws Exception {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	@Test
	public void downloadScreenListsNewestFirstAndDeletesThroughB1() throws Exception {
		File photo = jpeg(my.DOWNLOAD_PATH, "photo.jpg", 40);
		// An older timestamp on photo.jpg puts doc.pdf, written after it, first in the
		// newest-first list.
		photo.setLastModified(1600000000000L);
		jpeg(my.THUMBNAIL_PATH, ".icon_photo.jpg", 20);
		File doc = jpeg(my.DOWNLOAD_PATH, "doc.pdf", 40);
		// A PDF brings a thumbnail in THUMBNAIL_PATH and a rendered image in TEMP_PATH named after
		// it; deleting the PDF removes all three.
		File docThumb = jpeg(my.THUMBNAIL_PATH, ".icon_doc.jpg", 20), docImage = jpeg(my.TEMP_PATH, "doc.jpg", 40);

		A3_Download_Activity a3 = Robolectric.buildActivity(A3_Download_Activity.class).setup().get();
		ListView files = list(a3);
		until(() -> files.getAdapter().getCount() == 2);
		assertTrue(rowShows(files, 0, "doc.pdf") && rowShows(files, 1, "photo.jpg"));
		// Row 1 is photo.jpg; its thumbnail is shown as the ImageView's background.
		ImageView thumb = (ImageView) find(files.getAdapter().getView(1, null, files), v -> v instanceof ImageView);
		assertTrue(thumb.getBackground() instanceof BitmapDrawable);

		click(files, 0);
		Intent edit = shadowOf(a3).getNextStartedActivityForResult().intent;
		assertEquals(B1_Edit_Image_Activity.class.getName(), edit.getComponent().getClassName());
		assertEquals(doc.getAbsolutePath(), edit.getStringExtra("path"));
		// Tapping a row opens B1 for a result with the file's path and its row position.
		assertEquals(0, edit.getIntExtra("position", -1));

		// B1's delete answer: the file, its thumbnail and its PDF image go.
		shadowOf(a3).receiveResult(edit, Activity.RESULT_OK,
				new Intent().putExtra("isDeleting", true).putExtra("showMsg", true).putExtra("position", 0));
		until(() -> files.getAdapter().getCount() == 1);
		assertFalse(doc.exists() || docThumb.exists() || docImage.exists());
		assertTrue(photo.exists());
		assertEquals(a3.getString(R.string.DELETE_FILE_SUCCESS), alertMessage());
	}

	@Test
	public void folderScreenCreatesRenamesMovesAndDeletes() throws Exception {
		File images = new File(my.IMAGE_PATH);
		jpeg(my.IMAGE_PATH, "a.jpg", 40);
		jpeg(my.IMAGE_PATH, "b.jpg", 40);
		A2_Folder_Activity a2 = Robolectric.buildActivity(A2_Folder_Activity.class).setup().get();
		ListView files = list(a2);
		// The adapter is null until the first load, so both are checked.
		until(() -> files.getAdapter() != null && files.getAdapter().getCount() == 2);
		// EDIT enters edit mode, where a tap ticks a row instead of opening it; the options dialog
		// is opened once and reused.
		touch(a2, a2.getString(R.string.EDIT));
		touch(a2, a2.getString(R.string.OPTIONS));
		Dialog options = ShadowDialog.getLatestDialog();

		// Create folder: an empty name makes nothing, "Box" a folder listed first.
		touch(options, a2.getString(R.string.CREATE_FOLDER));
		answer("", BUTTON_NEGATIVE);
		// An empty name creates nothing. Hidden thumbnail files are filtered out, so exactly the
		// two photos remain.
		assertEquals(2, images.list((dir, name) -> !name.startsWith(".")).length);
		touch(options, a2.getString(R.string.CREATE_FOLDER));
		answer("Box", BUTTON_NEGATIVE);
		// Folders sort first, so Box takes row 0, ahead of a.jpg and b.jpg.
		until(() -> files.getAdapter().getCount() == 3 && rowShows(files, 0, "Box"));

		// Rename: two ticked rows are refused, exactly one is renamed.
		click(files, 1);
		click(files, 2);
		touch(options, a2.getString(R.string.RENAME_FILE_OR_FOLDER));
		assertEquals(a2.getString(R.string.RENAME_ONLY_ONE_FILE), alertMessage());
		click(files, 2);
		touch(options, a2.getString(R.string.RENAME_FILE_OR_FOLDER));
		answer("c", BUTTON_NEGATIVE);
		// "c" keeps the .jpg extension, and c.jpg sorts after b.jpg into row 2.
		until(() -> !new File(images, "a.jpg").exists() && rowShows(files, 2, "c.jpg"));

		// Move c.jpg into Box through B2's move mode.
		click(files, 2);
		touch(options, a2.getString(R.string.MOVE_FILE_FOLDER));
		Intent move = shadowOf(a2).getNextStartedActivityForResult().intent;
		B2_Select_Folder_Activity b2 = Robolectric.buildActivity(B2_Select_Folder_Activity.class, move).setup().get();
		ListView folders = list(b2);
		// Move mode lists only folders, so Box is the single row.
		until(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 1);
		click(folders, 0);
		touch(b2, b2.getString(R.string.MOVE));
		assertEquals(b2.getString(R.string.ADD_FILE_SUCCESS), alertMessage());
		// Confirming the alert finishes B2. Its result is handed back to A2, which reloads down to
		// Box and b.jpg.
		press(BUTTON_POSITIVE);
		assertTrue(b2.isFinishing() && new File(images, "Box/c.jpg").isFile());
		shadowOf(a2).receiveResult(move, shadowOf(b2).getResultCode(), shadowOf(b2).getResultIntent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		until(() -> files.getAdapter().getCount() == 2);

		// A tick left behind by leaving edit mode is not deleted along with B1's file.
		click(files, 0);
		touch(a2, a2.getString(R.string.CANCEL));
		click(files, 1);
		Intent edit = shadowOf(a2).getNextStartedActivityForResult().intent;
		shadowOf(a2).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("isDeleting", true).putExtra("position", 1));
		until(() -> files.getAdapter().getCount() == 1);
		assertTrue(new File(images, "Box/c.jpg").isFile());
		touch(a2, a2.getString(R.string.EDIT));

		// Select all and delete: the folder with its file goes.
		touch(options, a2.getString(R.string.SELECT_ALL));
		// fl_delete reacts to a raw ACTION_DOWN, so the event is sent straight to the private
		// view.
		Field delete = A2_Folder_Activity.class.getDeclaredField("fl_delete");
		delete.setAccessible(true);
		((View) delete.get(a2)).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Every entry goes, Box with c.jpg inside it included, down to an empty images folder.
		until(() -> images.list().length == 0);
		assertEquals(a2.getString(R.string.DELETE_FILE_SUCCESS), alertMessage());
	}

	/**
	 * The name dialog is answered only when a new name is given; a null name leaves B2 to save
	 * under the original name.
	 */
	private B2_Select_Folder_Activity save(Intent intent, String newName) {
		B2_Select_Folder_Activity b2 = Robolectric.buildActivity(B2_Select_Folder_Activity.class, intent).setup().get();
		touch(b2, b2.getString(R.string.SAVE));
		if (newName != null)
			answer(newName, BUTTON_NEGATIVE);
		return b2;
	}

	@Test
	public void selectFolderSavesACopyUnderANewNameAndAsksBeforeOverwriting() throws Exception {
		File scan = jpeg(my.TEMP_PATH, "scan.jpg", 40), copy = new File(my.IMAGE_PATH, "copy.jpg");
		// changeName makes B2 ask for a name, and isCoping keeps the source in place.
		Intent intent = new Intent(my, B2_Select_Folder_Activity.class).putExtra("paths", new String[] { scan.getPath() })
				.putExtra("changeName", true).putExtra("isCoping", true);

		B2_Select_Folder_Activity b2 = Robolectric.buildActivity(B2_Select_Folder_Activity.class, intent).setup().get();
		// Cancel ends B2 with RESULT_CANCELED.
		touch(b2, b2.getString(R.string.CANCEL));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(b2).getResultCode());

		b2 = save(intent, "copy");
		assertEquals(b2.getString(R.string.SAVE_COMPLETE), alertMessage());
		// The scan stays, and the copy matches its length; the copy's thumbnail lands beside it in
		// IMAGE_PATH.
		assertTrue(scan.isFile() && copy.length() == scan.length() && new File(my.IMAGE_PATH, ".icon_copy.jpg").isFile());
		press(BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(b2).getResultCode());

		// Rewriting the scan at width 80 gives it a length that differs from the existing copy.
		jpeg(my.TEMP_PATH, "scan.jpg", 80);
		save(intent, "copy");
		// Saving under a taken name shows a message naming copy.jpg, and leaves the old copy until
		// the user confirms.
		assertTrue(alertMessage().contains("copy.jpg") && copy.length() != scan.length());
		press(BUTTON_POSITIVE);
		assertEquals(copy.length(), scan.length());
	}

	@Test
	public void selectFolderMovesAPdfWithItsThumbnailWhenNotRenamed() throws Exception {
		// Coming from the download screen, with neither changeName nor isCoping, B2 asks no name.
		// The PDF lands in IMAGE_PATH with its thumbnail beside it.
		my.now_act = MyData.DOWNLOAD;
		File doc = jpeg(my.DOWNLOAD_PATH, "doc.pdf", 40);
		jpeg(my.THUMBNAIL_PATH, ".icon_doc.jpg", 20);
		B2_Select_Folder_Activity b2 = save(new Intent(my, B2_Select_Folder_Activity.class).putExtra("paths", new String[] { doc.getPath() }), null);
		assertTrue(new File(my.IMAGE_PATH, "doc.pdf").isFile() && new File(my.IMAGE_PATH, ".icon_doc.jpg").isFile());
		assertEquals(b2.getString(R.string.SAVE_COMPLETE), alertMessage());
	}
}
