package com.velbetor.InstantResult2;

import static com.velbetor.InstantResult2.ScreenSteps.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 11: B1 edits a JPEG (pens, erasers, highlighters, rotate, crop) and saves it over the original. */
@RunWith(RobolectricTestRunner.class)
public class EditImageTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void event(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void drag(View v, float x, float y, float toX, float toY) {
		event(v, MotionEvent.ACTION_DOWN, x, y);
		event(v, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2);
		event(v, MotionEvent.ACTION_MOVE, toX, toY);
		event(v, MotionEvent.ACTION_UP, toX, toY);
	}

	private static void press(View v) {
		event(v, MotionEvent.ACTION_DOWN, 1, 1);
		event(v, MotionEvent.ACTION_UP, 1, 1);
	}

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
		while (penLayouts[type].getVisibility() != View.VISIBLE)
			press(types[type]);
		press(pens[pen]);
		assertEquals(View.GONE, penLayouts[type].getVisibility());
	}

	/** Opens the drawing options and taps a row: 0 saves, 1 clears. */
	private static void drawingOption(B1_Edit_Image_Activity b1, int row) throws Exception {
		((View) field(b1, "iv_save")).performClick();
		Dialog options = field(b1, "drawingOptionsDialog");
		assertTrue(options.isShowing());
		idle();
		ListView list = findList(options.getWindow().getDecorView());
		list.performItemClick(list.getChildAt(row), row, 0);
		idle();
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
		return Color.red(c) > 150 && Color.green(c) < 120 && Color.blue(c) < 120;
	}

	@Test
	public void penEraserHighlighterRotateCropAndSaveOverTheOriginal() throws Exception {
		MyData my = (MyData) RuntimeEnvironment.getApplication();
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
		assertTrue(frame.getImageWidth() > 0);

		// Every pen: red, blue, black pencil, big and small eraser, three highlighters, one stroke each.
		FrameLayout[] buttons = field(b1, "fl_btn");
		int[] typeOfPen = { 0, 0, 0, 1, 1, 2, 2, 2 };
		int midX = frame.getWidth() / 2, midY = frame.getHeight() / 2;
		for (int pen = 0; pen < typeOfPen.length; pen++) {
			int type = typeOfPen[pen];
			pickPen(b1, type, pen);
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
		drag(drawView, before.left + 5, before.top + 5, before.left + 45, before.top + 45);
		Rect after = drawView.getRect();
		assertEquals(before.left + 40, after.left);
		assertEquals(before.top + 40, after.top);
		assertEquals(before.right, after.right);
		press(field(b1, "fl_ok"));
		assertNull(field(b1, "myDrawView"));

		// Drawing options: save.
		drawingOption(b1, 0);

		Bitmap saved = BitmapFactory.decodeFile(photo.getAbsolutePath());
		assertTrue(saved.getWidth() < 400 && saved.getHeight() < 300);
		assertTrue(saved.getWidth() > saved.getHeight());
		assertEquals(3, redRuns(saved));
		File thumbnail = new File(my.IMAGE_PATH, ".icon_photo.jpg");
		assertTrue(thumbnail.isFile());
		Bitmap thumb = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
		assertTrue(thumb.getWidth() <= MyData.THUMBNAIL_SIZE && thumb.getHeight() <= MyData.THUMBNAIL_SIZE);

		// Clear drops the red stroke drawn after the save; the next stroke, with the red pencil that was
		// selected, must not crash. The red pencil picked again draws a line that a save keeps.
		int redSaved = redPixels(saved);
		pickPen(b1, 0, 0);
		drag(frame, midX - 80, midY + 60, midX + 80, midY + 60);
		drawingOption(b1, 1);
		drag(frame, midX - 80, midY + 80, midX + 80, midY + 80);
		pickPen(b1, 0, 0);
		drag(frame, midX - 80, midY + 70, midX + 80, midY + 70);
		drawingOption(b1, 0);
		assertTrue(redPixels(BitmapFactory.decodeFile(photo.getAbsolutePath())) > redSaved);

		// Back: the screen ends with RESULT_OK.
		press(field(b1, "fl_back"));
		idle();
		assertTrue(b1.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(b1).getResultCode());
	}
}
