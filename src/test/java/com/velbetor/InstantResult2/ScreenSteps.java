package com.velbetor.InstantResult2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;

/** Steps on a screen for the settings and file tests: find a view, touch it, wait. */
final class ScreenSteps {

	/** Idles the main looper until done holds; background threads get up to 10 s. */
	static void until(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	/** Idles the main looper, its clock too, until the condition holds. */
	static void waitFor(BooleanSupplier condition, long ms) throws Exception {
		long deadline = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** A private field of o, or a static one when o is a class. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static View find(View root, Predicate<View> match) {
		if (match.test(root))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), match);
			if (found != null)
				return found;
		}
		return null;
	}

	static View text(View root, String text) {
		return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	static View root(Object screen) {
		return (screen instanceof Dialog ? ((Dialog) screen).getWindow() : ((android.app.Activity) screen).getWindow()).getDecorView();
	}

	static ListView list(Object screen) {
		return (ListView) find(root(screen), v -> v instanceof ListView);
	}

	/** Touches (down, then up) the button that holds this label. */
	static void touch(Object screen, String label) {
		View button = (View) text(root(screen), label).getParent();
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Touches B1's file button and taps row `row` of the file actions list. */
	static void fileAction(B1_Edit_Image_Activity b1, int row) throws Exception {
		FrameLayout button = ((FrameLayout[]) field(b1, "fl_btn"))[0];
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		click(field(b1, "list"), row);
	}

	/** Shares from B1 to cell `cell` of its share grid. */
	static void share(B1_Edit_Image_Activity b1, int cell) throws Exception {
		fileAction(b1, 1);
		GridView grid = field(b1, "share_list");
		grid.performItemClick(null, cell, cell);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean rowShows(ListView list, int position, String text) {
		return text(list.getAdapter().getView(position, null, list), text) != null;
	}

	/** Types into the latest dialog's text field and presses its button. */
	static void answer(String input, int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) find(root(dialog), v -> v instanceof EditText)).setText(input);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Message of the latest alert shown, loading dialogs left out. */
	static String alertMessage() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage());
		}
		return null;
	}
}
