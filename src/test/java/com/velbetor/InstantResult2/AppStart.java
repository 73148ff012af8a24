/*
 * Builds each activity that the previous one started, until it reaches A1_Main_Activity. It then
 * lets A1 and its threads run for a while before dumping what the screen shows. The folders it
 * serves come from system properties, or default to folders under target/start.
 */
package com.velbetor.InstantResult2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (README): launches index_Activity_first under Robolectric with the scanner
 * stand-in serving -Dstorage and -Dscans, follows the app to A1_Main_Activity, prints the texts the
 * screen shows and saves a PNG of it as target/A1_Main_Activity.png. Not a test: surefire runs it
 * only when asked with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h960dp-mdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		File dir = new File("target/start");
		dir.mkdirs();
		File storage = folder("storage", new File(dir, "storage"));
		File scans = folder("scans", new File(dir, "scans"));
		File aps = new File(System.getProperty("aps", new File(dir, "aps.txt").getPath()));
		if (!aps.exists())
			new FileOutputStream(aps).close();
		try (ScannerStandIn scanner = ScannerStandIn.start(storage, scans, aps, new File(dir, "state.properties"))) {
			Activity activity = Robolectric.buildActivity(index_Activity_first.class).setup().get();
			// Earlier activities are not ended. Each one must start another, or next is null and
			// the run stops with an exception.
			while (!(activity instanceof A1_Main_Activity)) {
				Intent next = shadowOf(activity).getNextStartedActivity();
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				System.out.println("started " + activity.getClass().getSimpleName());
			}
			// Twenty rounds of 100 ms advance the looper by about 2 s. The real sleeps give
			// background threads, such as the connection test, time to post their results.
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
			}
			View root = activity.getWindow().getDecorView();
			print(root);
			// The qualifiers fix the screen at 600 by 960 dp at mdpi, where one dp is one pixel.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/A1_Main_Activity.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + png.getAbsolutePath());
		}
	}

	/**
	 * The property, when set, replaces the fallback path. The folder is created either way.
	 */
	private static File folder(String property, File fallback) {
		File folder = new File(System.getProperty(property, fallback.getPath()));
		folder.mkdirs();
		return folder;
	}

	/**
	 * Depth first. Invisible and gone views are skipped along with their children. Any non-empty
	 * TextView, including edit fields, is printed.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("text: " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
