/*
 * Drives the screens that talk to the scanner under Robolectric against a real device process run
 * by ScannerStandIn: A1 searching, connecting, listing and downloading files, A5 scanning strips
 * and saving them, and ConnectTestService pinging. startStandIn seeds the folders the device
 * serves. a1 and a5 build the screen under test and keep its controller in screen, so endScreen
 * can end it after each test. ScreenSteps.field reaches private views and waitFor polls while
 * background threads work. Tests of a missing scanner hold ScannerStandIn.none(), so no other
 * run's device answers on the fixed ports.
 */
package com.velbetor.InstantResult2;

import static com.velbetor.InstantResult2.ScreenSteps.field;
import static com.velbetor.InstantResult2.ScreenSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetor.InstantResult2.tools.RemoteInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import velbetor.lib.MyBaseAdapter;

/** The jobs that meet the scanner (3, 4, 5, 10, 17), against stubs/scanner/scanner.py. */
@RunWith(RobolectricTestRunner.class)
public class ScannerJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The three storage files get this time in seconds, times 1000 for setLastModified's
	 * milliseconds, so the date column checked in connectListsTheFilesWithTheirDates is fixed.
	 */
	private static final long TIME = 1700000000L; // 14/11/2023 22:13 UTC

	/** The screen under test, ended after it so its threads free the ports. */
	private ActivityController<?> screen;

	/**
	 * Runs after a failing test too, so the screen's threads never outlive it.
	 */
	@After
	public void endScreen() {
		// Null when a test builds no screen, as in the ConnectTestService tests.
		if (screen != null)
			screen.pause().stop().destroy();
	}

	private MyData my() {
		return (MyData) RuntimeEnvironment.getApplication();
	}

	/** Two JPEGs and a PDF in storage, three strips 200 wide and 40, 50, 60 tall to scan. */
	private ScannerStandIn startStandIn() throws IOException {
		// storage is the device's file tree with a DCIM folder beneath; scans holds the strips one
		// scan sends.
		File storage = tmp.newFolder("storage"), dcim = new File(storage, "DCIM"), scans = tmp.newFolder("scans");
		dcim.mkdir();
		jpeg(new File(dcim, "IMG_0001.jpg"), 64, 40);
		jpeg(new File(dcim, "IMG_0002.jpg"), 40, 64);
		File pdf = new File(storage, "DOC_0003.pdf");
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		// One time on all three files gives the same date text on every row.
		for (File f : new File[] { new File(dcim, "IMG_0001.jpg"), new File(dcim, "IMG_0002.jpg"), pdf })
			f.setLastModified(TIME * 1000);
		for (int i = 1; i <= 3; i++)
			jpeg(new File(scans, "strip" + i + ".jpg"), 200, 30 + 10 * i);
		File aps = tmp.newFile("aps.txt");
		// The access point list the device offers holds one comma-separated entry.
		Files.write(aps.toPath(), "Home,00:11:22:33:44:66,infra,6,wpa2,80\n".getBytes());
		// state is a properties file the device writes, read back through state().
		return ScannerStandIn.start(storage, scans, aps, new File(tmp.getRoot(), "state"));
	}

	private static void jpeg(File file, int w, int h) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The color comes from the size under an opaque alpha: 64 x 40 gives 64 * 997 + 40 * 31 =
		// 65048 and 40 x 64 gives 41864, so the two JPEGs differ.
		bitmap.eraseColor(0xff000000 | (w * 997 + h * 31));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * Sends a down and then an up at (1, 1) with one timestamp straight to dispatchTouchEvent,
	 * which reaches touch listeners as well as click handling.
	 */
	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert has been shown yet.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** A1 shown, its connection test over. */
	private A1_Main_Activity a1() throws Exception {
		A1_Main_Activity a1 = (A1_Main_Activity) (screen = Robolectric.buildActivity(A1_Main_Activity.class).setup()).get();
		// A1 may start a connection test thread on setup; waiting until it is null or has ended
		// keeps its result from racing the test's own steps.
		Thread test = field(a1, "testThread");
		waitFor(() -> test == null || !test.isAlive(), 15000);
		// Runs what the ended thread posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return a1;
	}

	/**
	 * Builds a new row view from the adapter, apart from what the list has laid out.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void searchFindsTheScannerAndTapConnectsIt() throws Exception {
		try (ScannerStandIn standIn = startStandIn()) {
			A1_Main_Activity a1 = a1();
			((View) field(a1, "fl_discover")).performClick();
			ListView list = field(a1, "remoteListView");
			// Rows come from a background search, so the test polls for up to 15 s.
			waitFor(() -> list.getAdapter().getCount() > 0, 15000);
			list.performItemClick(row(list, 0), 0, 0);
			// Tapping the found row connects: the screen shows the device's name and MyData keeps
			// its loopback address.
			assertEquals("Scanner", ((TextView) field(a1, "tv_ssid")).getText().toString());
			assertEquals("127.0.0.1", my().getServerIP());
		}
	}

	@Test
	public void searchWithoutScannerEndsInNoScanner() throws Exception {
		try (ScannerStandIn none = ScannerStandIn.none()) {
			A1_Main_Activity a1 = a1(); // the failed connection test starts a search
			TextView noScanner = field(a1, "tv_no_scanner");
			// The first search fails on its own and shows the no-scanner message.
			waitFor(() -> noScanner.getVisibility() == View.VISIBLE, 20000);
			((View) field(a1, "fl_discover")).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// A new search hides the message at once; it comes back with the NO_SCANNER text when
			// this search fails too.
			assertEquals(View.GONE, noScanner.getVisibility());
			waitFor(() -> noScanner.getVisibility() == View.VISIBLE, 20000);
			assertEquals(a1.getString(R.string.NO_SCANNER), noScanner.getText().toString());
		}
	}

	@Test
	public void connectListsTheFilesWithTheirDates() throws Exception {
		try (ScannerStandIn standIn = startStandIn()) {
			A1_Main_Activity a1 = a1();
			((View) field(a1, "fl_connect")).performClick();
			// MyData.remote_file_list fills from the device's listing; three entries match the
			// three files seeded.
			waitFor(() -> my().remote_file_list.size() == 3, 15000);
			ListView list = field(a1, "list");
			List<String> rows = new ArrayList<String>();
			for (int i = 0; i < 3; i++) {
				View[] v = ((MyBaseAdapter.ViewHolder) row(list, i).getTag()).v;
				// v[2] holds the path and v[4] the date, joined by a space.
				rows.add(((TextView) v[2]).getText() + " " + ((TextView) v[4]).getText());
			}
			// Paths are relative to the storage folder, and every row shows the one time set in
			// startStandIn.
			assertEquals(Arrays.asList("/DCIM/IMG_0001.jpg 14/11/2023 22:13", "/DCIM/IMG_0002.jpg 14/11/2023 22:13",
					"/DOC_0003.pdf 14/11/2023 22:13"), rows);
			TextView selectAll = field(a1, "tv_select_all");
			// fl_select_all toggles: the first touch selects every row and the label turns to
			// UN_SELECT_ALL, the second turns it back.
			touch(field(a1, "fl_select_all"));
			assertEquals(a1.getString(R.string.UN_SELECT_ALL), selectAll.getText().toString());
			touch(field(a1, "fl_select_all"));
			assertEquals(a1.getString(R.string.SELECT_ALL), selectAll.getText().toString());
		}
	}

	@Test
	public void tickedFilesDownloadWithThumbnailsThenA3Opens() throws Exception {
		try (ScannerStandIn standIn = startStandIn()) {
			A1_Main_Activity a1 = a1();
			((View) field(a1, "fl_connect")).performClick();
			waitFor(() -> my().remote_file_list.size() == 3, 15000);
			touch(field(a1, "fl_download"));
			// Downloading with nothing ticked alerts PLEASE_SELECT_FILE.
			assertEquals(a1.getString(R.string.PLEASE_SELECT_FILE), alertMessage());
			ListView list = field(a1, "list");
			// Ticks rows 0 and 2, the first JPEG and the PDF, leaving IMG_0002 out.
			list.performItemClick(row(list, 0), 0, 0);
			list.performItemClick(row(list, 2), 2, 2);
			touch(field(a1, "fl_download"));
			// The download runs in the background and ends by starting A3.
			waitFor(() -> shadowOf(a1).peekNextStartedActivity() != null, 20000);
			Intent next = shadowOf(a1).getNextStartedActivity();
			assertEquals(A3_Download_Activity.class.getName(), next.getComponent().getClassName());
			File downloads = new File(my().DOWNLOAD_PATH), thumbs = new File(my().THUMBNAIL_PATH);
			// Only the two ticked files land in DOWNLOAD_PATH; sorting removes any reliance on
			// File.list order.
			assertEquals(Arrays.asList("DOC_0003.pdf", "IMG_0001.jpg"), sorted(downloads.list()));
			assertTrue(new File(thumbs, ".icon_IMG_0001.jpg").isFile());
			// The PDF gets a JPEG thumbnail too: ".icon_" plus its name with .jpg.
			assertTrue(new File(thumbs, ".icon_DOC_0003.jpg").isFile());
			A3_Download_Activity a3 = Robolectric.buildActivity(A3_Download_Activity.class, next).setup().get();
			ListView downloaded = field(a3, "list");
			// A3 lists the two downloads.
			waitFor(() -> downloaded.getAdapter().getCount() == 2, 15000);
			standIn.close(); // the scanner goes away: downloading again fails and keeps both files
			try (ScannerStandIn none = ScannerStandIn.none()) {
				touch(field(a1, "fl_download"));
				// none() holds the lock so no device answers; the new download fails with
				// CONNECTION_FAILED and deletes nothing.
				waitFor(() -> a1.getString(R.string.CONNECTION_FAILED).equals(alertMessage()), 20000);
				assertEquals(Arrays.asList("DOC_0003.pdf", "IMG_0001.jpg"), sorted(downloads.list()));
			}
		}
	}

	private static List<String> sorted(String[] names) {
		// Sorts the array in place and wraps that same array.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	private A5_Scan_Activity a5() throws Exception {
		// Puts the scanner's details, with the loopback address, into MyData.remoteInfo before A5
		// is built.
		my().remoteInfo = new RemoteInfo("<IP>127.0.0.1</IP><MAC>02:00:00:00:00:01</MAC><SSID>Scanner</SSID><Dpi>0</Dpi>");
		return (A5_Scan_Activity) (screen = Robolectric.buildActivity(A5_Scan_Activity.class).setup()).get();
	}

	@Test
	public void scanShowsThreeStripsAndSaveHandsB2OneJpeg() throws Exception {
		try (ScannerStandIn standIn = startStandIn()) {
			A5_Scan_Activity a5 = a5();
			touch(field(a5, "fl_start"));
			LinearLayout images = field(a5, "ll_image");
			View topBar = field(a5, "fl_top_bar");
			// The top bar appears once the scan is over, with one child view per strip.
			waitFor(() -> images.getChildCount() == 3 && topBar.getVisibility() == View.VISIBLE, 20000);
			for (int i = 0; i < 3; i++)
				assertNotNull(images.getChildAt(i).getBackground());
			touch(field(a5, "fl_save"));
			waitFor(() -> shadowOf(a5).peekNextStartedActivity() != null, 20000);
			Intent next = shadowOf(a5).getNextStartedActivity();
			assertEquals(B2_Select_Folder_Activity.class.getName(), next.getComponent().getClassName());
			String[] paths = next.getStringArrayExtra("paths");
			// Save hands B2 a single path: the strips are joined into one JPEG.
			assertEquals(1, paths.length);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			byte[] jpeg = Files.readAllBytes(new File(paths[0]).toPath());
			// inJustDecodeBounds fills outWidth and outHeight without decoding pixels.
			BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
			assertEquals(200, opts.outWidth);
			// The strips stack top to bottom: width stays 200, height is 40 + 50 + 60 = 150.
			assertEquals(40 + 50 + 60, opts.outHeight);
		}
	}

	@Test
	public void scanWithoutScannerAlertsConnectionFailed() throws Exception {
		try (ScannerStandIn none = ScannerStandIn.none()) {
			A5_Scan_Activity a5 = a5();
			touch(field(a5, "fl_start"));
			// The first failed start alerts CONNECTION_FAILED_STR1.
			waitFor(() -> a5.getString(R.string.CONNECTION_FAILED_STR1).equals(alertMessage()), 15000);
			// After reset() the scanner's details are gone, so the next start alerts
			// CONNECTION_FAILED at once, with no wait.
			my().remoteInfo.reset();
			touch(field(a5, "fl_start"));
			assertEquals(a5.getString(R.string.CONNECTION_FAILED), alertMessage());
		}
	}

	@Test
	public void scanOfOneLargeStripOffersEditAndEditorBackKeepsIt() throws Exception {
		File scans = tmp.newFolder("strips");
		jpeg(new File(scans, "strip.jpg"), 3000, 6000);
		// Empty storage and an empty access point list; the one scan is a single 3000 x 6000
		// strip.
		try (ScannerStandIn standIn = ScannerStandIn.start(tmp.newFolder("empty"), scans, tmp.newFile("aps"), tmp.newFile("state"))) {
			A5_Scan_Activity a5 = a5();
			touch(field(a5, "fl_start"));
			LinearLayout images = field(a5, "ll_image");
			View topBar = field(a5, "fl_top_bar");
			waitFor(() -> images.getChildCount() == 1 && topBar.getVisibility() == View.VISIBLE, 20000);
			// fl_edit opens the editor for a result.
			touch(field(a5, "fl_edit"));
			waitFor(() -> shadowOf(a5).peekNextStartedActivityForResult() != null, 20000);
			// A cancelled result is what the editor's back gives; the scanned strip stays in
			// place.
			shadowOf(a5).receiveResult(shadowOf(a5).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
			assertEquals(1, images.getChildCount());
		}
	}

	/** Two strips sent back to back: the second's marker spans bytes 2046..2050, across the second 1024-byte read. */
	@Test
	public void scanKeepsAStripWhoseMarkerSpansTwoReads() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream(), stream = new ByteArrayOutputStream();
		Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The first header is 17 bytes, so with 2029 bytes of image the first frame ends at 17 +
		// 2029 = 2046, where the second header begins, two bytes before 2048.
		stream.write("[JpegFrame][2029]".getBytes());
		// Arrays.copyOf keeps the first 2029 bytes, padding with zeros if the JPEG is shorter.
		stream.write(Arrays.copyOf(jpeg.toByteArray(), 2029));
		stream.write(("[JpegFrame][" + jpeg.size() + "]").getBytes());
		jpeg.writeTo(stream);
		// none() keeps other runs' devices off the ports, and this test listens on port 2500 of
		// the loopback address itself, with a backlog of 1.
		try (ScannerStandIn none = ScannerStandIn.none(); ServerSocket device = new ServerSocket(2500, 1, InetAddress.getByName("127.0.0.1"))) {
			// One accept: the thread writes the whole stream and closing the socket ends it; an
			// IOException just ends the thread.
			new Thread(() -> {
				try (Socket s = device.accept()) {
					stream.writeTo(s.getOutputStream());
				} catch (IOException e) {
				}
			}).start();
			A5_Scan_Activity a5 = a5();
			touch(field(a5, "fl_start"));
			View topBar = field(a5, "fl_top_bar");
			waitFor(() -> topBar.getVisibility() == View.VISIBLE, 20000);
			// scanImageQueue holds both frames, the cut one included, so the header split over two
			// reads was still found.
			assertEquals(2, ((List<?>) field(a5, "scanImageQueue")).size());
		}
	}

	@Test
	public void connectTestServicePingsTheGivenAddress() throws Exception {
		try (ScannerStandIn standIn = startStandIn()) {
			Intent intent = new Intent(my(), ConnectTestService.class).putExtra(ConnectTestService.IP, "127.0.0.1")
					.putExtra(ConnectTestService.PORT, MyData.CHECK_PORT);
			// onHandleIntent is called directly on the test thread, so it returns only after the
			// ping.
			Robolectric.buildIntentService(ConnectTestService.class, intent).create().get().onHandleIntent(intent);
			// The device counts pings in its state file; exactly one arrived.
			assertEquals("1", standIn.state().getProperty("pings"));
		}
	}

	/** A server that takes the ping and answers nothing: the service gives up and closes its socket. */
	@Test
	public void connectTestServiceGivesUpOnASilentServer() throws Exception {
		// Port 0 picks a free port on DEFAULT_IP, with a backlog of 1.
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName(MyData.DEFAULT_IP))) {
			Intent intent = new Intent(my(), ConnectTestService.class).putExtra(ConnectTestService.IP, MyData.DEFAULT_IP)
					.putExtra(ConnectTestService.PORT, silent.getLocalPort());
			ConnectTestService service = Robolectric.buildIntentService(ConnectTestService.class, intent).create().get();
			// The service blocks waiting for an answer, so it runs on a daemon thread that cannot
			// keep the JVM alive.
			Thread worker = new Thread(() -> service.onHandleIntent(intent));
			worker.setDaemon(true);
			worker.start();
			try (java.net.Socket peer = silent.accept()) {
				// readAllBytes returns only once the service closes its side; if it never does,
				// the 15 s timeout throws and fails the test.
				peer.setSoTimeout(15000);
				assertEquals("ping", new String(peer.getInputStream().readAllBytes()).trim());
			}
		}
	}
}
