/*
 * Drives B1 with synthetic touch events on solid-colour JPEGs, then decodes the saved file and
 * counts red pixels to check the result. The first test strokes with every pen and rotates. It
 * then drags the crop box, saves through the drawing-options dialog, clears, pinch-zooms and
 * leaves with Back. The second checks that saved edits survive an Evernote share round trip from
 * the scan screen. It also checks that they survive B2 moving the saved copy from the download
 * screen. Both set MyData.now_act before opening B1. Private views and dialogs are reached through
 * ScreenSteps.field, and red is judged with loose bounds because JPEG shifts colours.
 */
package com.velbetor.InstantResult2;

import static com.velbetor.InstantResult2.ScreenSteps.answer;
import static com.velbetor.InstantResult2.ScreenSteps.field;
import static com.velbetor.InstantResult2.ScreenSteps.fileAction;
import static com.velbetor.InstantResult2.ScreenSteps.share;
import static com.velbetor.InstantResult2.ScreenSteps.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velbetor.InstantResult2.tools.MyDrawView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** B1 edits a JPEG (pens, erasers, highlighters, rotate, crop) and saves it over the original. */
@RunWith(RobolectricTestRunner.class)
public class EditImageTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * One-pointer event with the same down and event time; the event is recycled once dispatched.
	 */
	private static void event(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Down, a move to the midpoint, a move to the end and up, so the view gets a path with two
	 * segments instead of a single point.
	 */
	private static void drag(View v, float x, float y, float toX, float toY) {
		event(v, MotionEvent.ACTION_DOWN, x, y);
		event(v, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2);
		event(v, MotionEvent.ACTION_MOVE, toX, toY);
		event(v, MotionEvent.ACTION_UP, toX, toY);
	}

	/** Two fingers on a line through the view's middle, `spread` px each side of it. */
	private static void twoFingers(View v, int action, float spread) {
		// Pointer 0 sits at width/2 − spread and pointer 1 at width/2 + spread, on the vertical
		// middle. On a 400 px view, spread 50 puts them at 150 and 250.
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = v.getWidth() / 2 + (2 * i - 1) * spread;
			c[i].y = v.getHeight() / 2;
		}
		long t = SystemClock.uptimeMillis();
		// Two pointers, no meta or button state, x and y precision 1, all other fields zero.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void press(View v) {
		// Down then up at (1,1), for views that react to raw touches rather than performClick.
		event(v, MotionEvent.ACTION_DOWN, 1, 1);
		event(v, MotionEvent.ACTION_UP, 1, 1);
	}

	/**
	 * Depth-first search returning the first ListView met, or null when the tree holds none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) v).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}

	/** Opens the tool's popup (pressing its tab until it shows) and picks the pen. */
	private static void pickPen(B1_Edit_Image_Activity b1, int type, int pen) throws Exception {
		FrameLayout[] types = field(b1, "fl_pen_type"), pens = field(b1, "fl_pen");
		LinearLayout[] penLayouts = field(b1, "ll_pen_layout");
		// Pressing the tab toggles its popup, so it is pressed until the popup is visible rather
		// than a fixed number of times.
		while (penLayouts[type].getVisibility() != View.VISIBLE)
			press(types[type]);
		press(pens[pen]);
		// Picking a pen closes the popup.
		assertEquals(View.GONE, penLayouts[type].getVisibility());
	}

	/** Opens the drawing options and taps a row: 0 saves, 1 clears. */
	private static void drawingOption(B1_Edit_Image_Activity b1, int row) throws Exception {
		((View) field(b1, "iv_save")).performClick();
		Dialog options = field(b1, "drawingOptionsDialog");
		assertTrue(options.isShowing());
		// Idling lets the list lay out its rows; getChildAt(row) returns null before that.
		idle();
		ListView list = findList(options.getWindow().getDecorView());
		list.performItemClick(list.getChildAt(row), row, 0);
		idle();
	}

	private static File jpeg(String folder, String name, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(folder, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 95 keeps the solid colour close enough for isRed.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	private static B1_Edit_Image_Activity open(File file, boolean isCoping) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), B1_Edit_Image_Activity.class)
				.putExtra("path", file.getAbsolutePath()).putExtra("isCoping", isCoping);
		B1_Edit_Image_Activity b1 = Robolectric.buildActivity(B1_Edit_Image_Activity.class, intent).setup().get();
		idle();
		return b1;
	}

	private static int redPixels(Bitmap b) {
		int count = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				count += isRed(b.getPixel(x, y)) ? 1 : 0;
		return count;
	}

	/** Runs of red down the reddest column (gaps under 5 px joined): the pencil line cut by the erasers. */
	private static int redRuns(Bitmap b) {
		int best = 0, column = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			int count = 0;
			for (int y = 0; y < b.getHeight(); y++)
				count += isRed(b.getPixel(x, y)) ? 1 : 0;
			if (count > best) {
				best = count;
				column = x;
			}
		}
		int runs = 0, gap = 5;
		for (int y = 0; y < b.getHeight(); y++) {
			if (isRed(b.getPixel(column, y))) {
				if (gap >= 5)
					runs++;
				gap = 0;
			} else
				gap++;
		}
		return runs;
	}

	private static boolean isRed(int c) {
		// Loose bounds accept reds that JPEG compression has shifted, and reject white and the
		// blue and black pens.
		return Color.red(c) > 150 && Color.green(c) < 120 && Color.blue(c) < 120;
	}

	@Test
	public void penEraserHighlighterRotateCropAndSaveOverTheOriginal() throws Exception {
		MyData my = (MyData) RuntimeEnvironment.getApplication();
		// The image is saved over the original in IMAGE_PATH from the folder screen, so now_act is
		// FOLDER and isOverwriting is true.
		my.now_act = MyData.FOLDER;
		File photo = new File(my.IMAGE_PATH, "photo.jpg");
		Bitmap source = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.WHITE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			source.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), B1_Edit_Image_Activity.class)
				.putExtra("path", photo.getAbsolutePath()).putExtra("isOverwriting", true).putExtra("position", 0);
		B1_Edit_Image_Activity b1 = Robolectric.buildActivity(B1_Edit_Image_Activity.class, intent).setup().get();
		idle();
		MyImageViewFrameLayout frame = field(b1, "myImageViewFrameLayout");
		// A positive width shows the photo has loaded into the frame before any stroke.
		assertTrue(frame.getImageWidth() > 0);

		// Every pen: red, blue, black pencil, big and small eraser, three highlighters, one stroke each.
		FrameLayout[] buttons = field(b1, "fl_btn");
		// Pen index to its tab: pens 0–2 are pencils (tab 0), 3–4 erasers (tab 1) and 5–7
		// highlighters (tab 2).
		int[] typeOfPen = { 0, 0, 0, 1, 1, 2, 2, 2 };
		int midX = frame.getWidth() / 2, midY = frame.getHeight() / 2;
		for (int pen = 0; pen < typeOfPen.length; pen++) {
			int type = typeOfPen[pen];
			pickPen(b1, type, pen);
			// Lines are spaced 15 px apart: pen 0 at midY−60, pen 1 at −45, pen 2 at −30, and the
			// highlighters at +15, +30 and +45.
			int y = midY - 60 + 15 * pen;
			if (type == 1) // the erasers cross the three pencil lines
				drag(frame, midX - 40 + 40 * (pen - 3), midY - 70, midX - 40 + 40 * (pen - 3), midY - 20);
			else
				drag(frame, midX - 80, y, midX + 80, y);
		}

		// Rotate right (300x400 turns 400x300), then crop: the top-left corner goes 40 px inward.
		press(buttons[2]);
		press(buttons[3]);
		MyDrawView drawView = field(b1, "myDrawView");
		assertNotNull(drawView);
		Rect before = drawView.getRect();
		// Grabbing 5 px inside the top-left corner and moving it 40 px each way shifts only that
		// corner. For example, left 10 becomes 50 while right stays put.
		drag(drawView, before.left + 5, before.top + 5, before.left + 45, before.top + 45);
		Rect after = drawView.getRect();
		assertEquals(before.left + 40, after.left);
		assertEquals(before.top + 40, after.top);
		assertEquals(before.right, after.right);
		// OK applies the crop and removes the crop view.
		press(field(b1, "fl_ok"));
		assertNull(field(b1, "myDrawView"));

		// Drawing options: save.
		drawingOption(b1, 0);

		Bitmap saved = BitmapFactory.decodeFile(photo.getAbsolutePath());
		// The crop made the 400×300 rotated image smaller, while keeping it wider than tall.
		assertTrue(saved.getWidth() < 400 && saved.getHeight() < 300);
		assertTrue(saved.getWidth() > saved.getHeight());
		// After the right turn, the red line runs down a column, cut into three runs by the two
		// erasers.
		assertEquals(3, redRuns(saved));
		// Saving also writes ".icon_" plus the file name beside the photo, fitted within
		// THUMBNAIL_SIZE.
		File thumbnail = new File(my.IMAGE_PATH, ".icon_photo.jpg");
		assertTrue(thumbnail.isFile());
		Bitmap thumb = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
		assertTrue(thumb.getWidth() <= MyData.THUMBNAIL_SIZE && thumb.getHeight() <= MyData.THUMBNAIL_SIZE);

		// Clear drops the red stroke drawn after the save; the next stroke, with the red pencil that was
		// selected, must not crash. The red pencil picked again draws a line that a save keeps.
		int redSaved = redPixels(saved);
		pickPen(b1, 0, 0);
		drag(frame, midX - 80, midY + 60, midX + 80, midY + 60);
		// Row 1 clears the stroke made after the save. The drag that follows still uses the red
		// pencil and must not crash.
		drawingOption(b1, 1);
		drag(frame, midX - 80, midY + 80, midX + 80, midY + 80);
		pickPen(b1, 0, 0);
		drag(frame, midX - 80, midY + 70, midX + 80, midY + 70);
		drawingOption(b1, 0);
		// Only the stroke drawn after re-picking the red pencil is saved, so red must have grown.
		assertTrue(redPixels(BitmapFactory.decodeFile(photo.getAbsolutePath())) > redSaved);

		// Tools off, a pinch to zoom 2 and a one-finger pan: the listener hears zoom 2 from both.
		press(((FrameLayout[]) field(b1, "fl_pen_type"))[0]);
		List<Float> zooms = new ArrayList<>();
		// A proxy records only the arguments of scale calls; every call returns null.
		frame.setTouchEvent((MyImageViewFrameLayout.TouchEvent) Proxy.newProxyInstance(frame.getClass().getClassLoader(),
				new Class<?>[] { MyImageViewFrameLayout.TouchEvent.class }, (p, m, a) -> {
					if (m.getName().equals("scale"))
						zooms.add((Float) a[0]);
					return null;
				}));
		// The first finger goes down where twoFingers puts pointer 0 at spread 50. The pinch then
		// moves the fingers from 100 px to 300 px apart before both lift.
		event(frame, MotionEvent.ACTION_DOWN, midX - 50, midY);
		twoFingers(frame, MotionEvent.ACTION_POINTER_2_DOWN, 50);
		twoFingers(frame, MotionEvent.ACTION_MOVE, 150);
		twoFingers(frame, MotionEvent.ACTION_POINTER_2_UP, 150);
		event(frame, MotionEvent.ACTION_UP, midX - 150, midY);
		// A pan after the pinch must report the same zoom, so every recorded value is checked
		// against 2.
		drag(frame, midX, midY, midX + 20, midY);
		assertTrue(zooms.size() > 1);
		for (float zoom : zooms)
			assertEquals(2f, zoom, 0.001f);

		// Back: the screen ends with RESULT_OK.
		press(field(b1, "fl_back"));
		idle();
		assertTrue(b1.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(b1).getResultCode());
	}

	@Test
	public void savedEditsOutliveAShareAndTheMoveOfTheirCopy() throws Exception {
		// From the scan screen: save, share to Evernote and come back, then Back: the saved scan stays.
		MyData my = (MyData) RuntimeEnvironment.getApplication();
		// now_act is SCAN. scanTempImage is the red scan to edit, and scanOriginImage is written
		// white beside it.
		my.now_act = MyData.SCAN;
		File scan = jpeg(my.TEMP_PATH, "scanTempImage.jpg", Color.RED);
		jpeg(my.TEMP_PATH, "scanOriginImage.jpg", Color.WHITE);
		B1_Edit_Image_Activity b1 = open(scan, true);
		drawingOption(b1, 0);
		// The save opens a screen for a result; answering RESULT_OK with an empty intent stands
		// for it having finished.
		shadowOf(b1).receiveResult(shadowOf(b1).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		// Row 2 is Evernote for a JPEG; its cancelled result brings B1 back before Back is
		// pressed.
		share(b1, 2);
		Intent evernote = shadowOf(b1).getNextStartedActivityForResult().intent;
		assertEquals(EvernoteActivity.class.getName(), evernote.getComponent().getClassName());
		shadowOf(b1).receiveResult(evernote, Activity.RESULT_CANCELED, null);
		press(field(b1, "fl_back"));
		idle();
		assertTrue(redPixels(BitmapFactory.decodeFile(scan.getPath())) > 0);

		// From the download screen: the folder screen moves the saved copy away, then Open in still runs.
		my.now_act = MyData.DOWNLOAD;
		b1 = open(jpeg(my.DOWNLOAD_PATH, "photo.jpg", Color.RED), false);
		drawingOption(b1, 0);
		// From the download screen, saving opens B2 for a result; B2 is built from that intent and
		// run for real.
		Intent save = shadowOf(b1).getNextStartedActivityForResult().intent;
		B2_Select_Folder_Activity b2 = Robolectric.buildActivity(B2_Select_Folder_Activity.class, save).setup().get();
		touch(b2, b2.getString(R.string.SAVE));
		// The name dialog confirms with its negative button; the positive press then closes B2's
		// completion alert.
		answer("kept", DialogInterface.BUTTON_NEGATIVE);
		ScreenSteps.press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(b1).receiveResult(save, shadowOf(b2).getResultCode(), shadowOf(b2).getResultIntent());
		idle();
		// "Open in" must still start a chooser after B2 has moved the saved copy away.
		fileAction(b1, 0);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(b1).getNextStartedActivity().getAction());
		assertTrue(redPixels(BitmapFactory.decodeFile(new File(my.IMAGE_PATH, "kept.jpg").getPath())) > 0);
	}
}
