/*
 * Drives the app's screens under Robolectric: the launch chain index_Activity_first, then
 * A0_Login_Activity, then A1_Main_Activity, a full round of the tab bar, the back and home keys
 * with their exit path, and A1's connection test with and without a ScannerStandIn. It also checks
 * smaller pieces directly: RemoteInfo, getMAC, the folder-name input filter and sortFileList. All
 * screens share the MyData application object, whose now_act, remoteInfo and dropbox fields
 * outlive each activity. This lets one step's effect be checked on the next screen. next() needs
 * the previous activity to have already started the next one and called finish.
 */
package com.velbetor.InstantResult2;

import static com.velbetor.InstantResult2.ScreenSteps.field;
import static com.velbetor.InstantResult2.ScreenSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetor.InstantResult2.tools.MyFileInfo;
import com.velbetor.InstantResult2.tools.MyInputFilter;
import com.velbetor.InstantResult2.tools.RemoteInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Launch, the tab bar with its exit question, and the connection test, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The application is cast to MyData, so the tests can read and set the fields that every
	 * screen shares.
	 */
	private MyData my() {
		return (MyData) RuntimeEnvironment.getApplication();
	}

	/** The activity the given one started and finished for, built and shown; the old one is ended. */
	private static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> expected) {
		// getNextStartedActivity hands out the recorded intent and removes it. A null here means
		// the screen started nothing.
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		assertTrue(from.get().isFinishing());
		// The old activity is ended before the new one is set up, as it would be on a real switch.
		// This also keeps it from working on in the background.
		from.pause().stop().destroy();
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** A1 with its connection test over. */
	private static void awaitTest(A1_Main_Activity a1) throws Exception {
		// The thread is read once. A null means no test was started. Otherwise the check waits, up
		// to 15000 ms, for it to die. The idle call then runs whatever it posted to the main
		// thread.
		Thread test = field(a1, "testThread");
		waitFor(() -> test == null || !test.isAlive(), 15000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchShowsA1WithTabBarAndTabsSwitchScreens() throws Exception {
		// ScannerStandIn.none() gives the run no scanner. The try closes it even when an assertion
		// fails.
		try (ScannerStandIn none = ScannerStandIn.none()) {
			ActivityController<?> index = Robolectric.buildActivity(index_Activity_first.class).setup();
			ActivityController<?> a0 = next(index, A0_Login_Activity.class);
			ActivityController<?> screen = next(a0, A1_Main_Activity.class);
			A1_Main_Activity a1 = (A1_Main_Activity) screen.get();
			awaitTest(a1);

			FrameLayout[] tabs = field(a1, "fl_tabs");
			assertEquals(MyData.ICON_NUMBER, tabs.length);
			// now_act 0 is the home screen. Home's tab background differs from Folder's, so the
			// current tab is drawn apart from the others.
			assertEquals(0, my().now_act);
			assertTrue(tabs[MyData.HOME].getBackground() != tabs[MyData.FOLDER].getBackground());

			// Home -> Folder -> Download -> Setting -> Scan -> Home, each through its tab.
			Class<?>[] screens = { A2_Folder_Activity.class, A3_Download_Activity.class, A4_Setting_Activity.class,
					A5_Scan_Activity.class, A1_Main_Activity.class };
			for (int i = 0; i < screens.length; i++) {
				// Worked through: i = 0 clicks tab 1 (Folder), and so on up to i = 4, which clicks
				// 5 % ICON_NUMBER. That is 0 (Home) when ICON_NUMBER is 5.
				int tab = (i + 1) % MyData.ICON_NUMBER;
				// Each activity builds its own tab views, so the array is read again from the
				// current screen.
				tabs = field(screen.get(), "fl_tabs");
				assertTrue(tabs[tab].performClick());
				// The click sets now_act before the new screen exists.
				assertEquals(tab, my().now_act);
				screen = next(screen, screens[i].asSubclass(Activity.class));
				shadowOf(Looper.getMainLooper()).idle();
				tabs = field(screen.get(), "fl_tabs");
				// This is an identity check: the clicked tab must hold the very drawable kept in
				// draw_tab_current.
				assertTrue(tabs[tab].getBackground() == field(screen.get(), "draw_tab_current"));
				// Coming back to A1 starts another connection test. It is awaited so it does not
				// outlive the screen.
				if (screen.get() instanceof A1_Main_Activity)
					awaitTest((A1_Main_Activity) screen.get());
			}
			// The last screen is never passed to next(), so it is ended here.
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void scanningHoldsTheTabs() throws Exception {
		// now_act is set to SCAN first. A blocked click must then leave it at SCAN and start
		// nothing.
		my().now_act = MyData.SCAN;
		A5_Scan_Activity a5 = Robolectric.buildActivity(A5_Scan_Activity.class).setup().get();
		FrameLayout[] tabs = field(a5, "fl_tabs");
		a5.disableChangeView(true);
		tabs[MyData.HOME].performClick();
		assertNull(shadowOf(a5).getNextStartedActivity());
		assertEquals(MyData.SCAN, my().now_act);
		a5.disableChangeView(false);
		tabs[MyData.HOME].performClick();
		// Once unblocked, the same Home click starts A1.
		assertEquals(A1_Main_Activity.class.getName(), shadowOf(a5).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backKeyAsksCheckExitAndOkStoresPrefsAndEnds() throws Exception {
		my().now_act = MyData.SETTING;
		A4_Setting_Activity a4 = Robolectric.buildActivity(A4_Setting_Activity.class).setup().get();
		// onKeyDown returns true and only shows the CHECK_EXIT question. The activity keeps
		// running until an answer is given.
		assertTrue(a4.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a4.getString(R.string.CHECK_EXIT), shadowOf(dialog).getMessage().toString());
		assertFalse(a4.isFinishing());

		// The key is set after the dialog appears. Finding it stored shows that OK writes MyData's
		// values at the moment of the answer.
		my().dropboxKey = "key";
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a4.isFinishing());
		// ShadowProcess records a kill of the app's own pid.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("key", a4.getSharedPreferences(MyData.SETTINGS_NAME, 0).getString("dropboxKey", null));
	}

	@Test
	public void homeKeyStoresPrefsAndEnds() throws Exception {
		A4_5_StringTestActivity screen = Robolectric.buildActivity(A4_5_StringTestActivity.class).setup().get();
		my().dropboxSecret = "secret";
		// Home takes no question: the prefs are written and the process ends at once.
		screen.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("secret", screen.getSharedPreferences(MyData.SETTINGS_NAME, 0).getString("dropboxSecret", null));
	}

	/** The connection test with the scanner: the test's ok makes it the connected scanner and A1 shows the SSID. */
	@Test
	public void connectionTestFindsTheScanner() throws Exception {
		File storage = tmp.newFolder("storage"), scans = tmp.newFolder("scans"), aps = tmp.newFile("aps.txt");
		Files.write(aps.toPath(), "Home,00:11:22:33:44:66,infra,6,wpa2,80\n".getBytes());
		try (ScannerStandIn standIn = ScannerStandIn.start(storage, scans, aps, new File(tmp.getRoot(), "state"))) {
			ActivityController<A1_Main_Activity> controller = Robolectric.buildActivity(A1_Main_Activity.class).setup();
			A1_Main_Activity a1 = controller.get();
			awaitTest(a1);

			assertTrue(my().remoteInfo.isConnected());
			assertEquals("127.0.0.1", my().getServerIP());
			// Exactly one ping means the connection test reached the scanner once.
			assertEquals("1", standIn.state().getProperty("pings"));
			TextView tv_ssid = field(a1, "tv_ssid");
			// A1 shows the SSID as getValidString with 20 makes it.
			assertEquals(MyData.getValidString(my().getSSID(), 20), tv_ssid.getText().toString());
			Dialog remoteListDialog = field(a1, "remoteListDialog");
			assertFalse(remoteListDialog.isShowing());

			// A search cancelled while the scanner's answer waits for the main thread.
			((View) field(a1, "fl_discover")).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			long deadline = System.currentTimeMillis() + 15000;
			// The loop waits until the main looper has work queued, which is the scanner's answer
			// arriving from the search. Cancel is then pressed before that answer runs.
			while (shadowOf(Looper.getMainLooper()).isIdle()) {
				assertTrue("timed out", System.currentTimeMillis() < deadline);
				Thread.sleep(50);
			}
			ListView remoteListView = field(a1, "remoteListView");
			((ViewGroup) remoteListView.getParent()).getChildAt(1).performClick(); // the dialog's cancel
			// Running the queued answer after the cancel must not show the dialog again.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(remoteListDialog.isShowing());
			controller.pause().stop().destroy();
		}
	}

	/** The connection test without a scanner: the failed test starts the discovery (list dialog, search threads). */
	@Test
	public void connectionTestWithoutScannerStartsDiscovery() throws Exception {
		try (ScannerStandIn none = ScannerStandIn.none()) {
			ActivityController<A1_Main_Activity> controller = Robolectric.buildActivity(A1_Main_Activity.class).setup();
			A1_Main_Activity a1 = controller.get();
			awaitTest(a1);

			assertFalse(my().remoteInfo.isConnected());
			Dialog remoteListDialog = field(a1, "remoteListDialog");
			// After a failed test, the list dialog is showing and both search threads exist.
			assertTrue(remoteListDialog.isShowing());
			assertNotNull(field(a1, "searchThread"));
			assertNotNull(field(a1, "serverThread"));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void remoteInfoReadsTheScannerInfo() {
		String text = "<IP>192.0.2.10</IP><MAC>00:11:22:33:44:55</MAC><SSID>Scanner-1234</SSID><Dpi>2</Dpi><Version>1.0</Version>";
		RemoteInfo info = new RemoteInfo(text);
		assertTrue(info.isConnected());
		assertEquals("192.0.2.10", info.getIP());
		assertEquals("00:11:22:33:44:55", info.getMAC());
		assertEquals("Scanner-1234", info.getSSID());
		// Dpi 2 gives HIGH and a missing Dpi gives LOW. A MAC alone does not count as connected.
		assertEquals(MyData.HIGH, info.getDPI());
		assertEquals(MyData.LOW, new RemoteInfo("<MAC>00:11:22:33:44:55</MAC>").getDPI());
		assertFalse(new RemoteInfo("<MAC>00:11:22:33:44:55</MAC>").isConnected());
		// reset clears the parsed values, so the info is no longer connected and has no SSID.
		info.reset();
		assertFalse(info.isConnected());
		assertNull(info.getSSID());
		assertFalse(new RemoteInfo().isConnected());
	}

	@Test
	public void arpLookupOfAnAddressWithNoRowFindsNoMac() {
		// The loopback address has no row in the ARP table, so no MAC is found.
		assertNull(my().getMAC("127.0.0.1"));
	}

	@Test
	public void folderNamesLoseTheInvalidCharacters() {
		EditText et = new EditText(RuntimeEnvironment.getApplication());
		et.setFilters(my().validInputFilters);
		et.setText("a<b>&c='d\"");
		// The filters drop < > & = ' and ", so "a<b>&c='d\"" becomes "abcd".
		assertEquals("abcd", et.getText().toString());
		MyInputFilter filter = new MyInputFilter(MyData.InValidCharArray);
		// Following the InputFilter contract, null means the text is kept as it is.
		assertNull(filter.filter("abc", 0, 3, new SpannableStringBuilder(), 0, 0));
	}

	/** 32 entries (folders, JPEGs, PDFs) as A2 lists them: folders first, each group by name. */
	@Test
	public void fileListSortsFoldersFirstThenByName() throws Exception {
		ArrayList<MyFileInfo> list = new ArrayList<MyFileInfo>();
		List<String> folders = new ArrayList<String>(), files = new ArrayList<String>(), names = new ArrayList<String>();
		// Worked through: i runs from 10 to 41, giving 32 entries. Multiples of 4 (8 of them) are
		// folders, other even numbers are .jpg and odd numbers are .pdf. Every name is "f" plus
		// two digits, so name order is number order.
		for (int i = 10; i < 42; i++) {
			String name = "f" + i + (i % 4 == 0 ? "" : i % 2 == 0 ? ".jpg" : ".pdf");
			File f = new File(tmp.getRoot(), name);
			assertTrue(i % 4 == 0 ? f.mkdir() : f.createNewFile());
			(i % 4 == 0 ? folders : files).add(name);
			// Entries are added at the front, so the list starts out reversed and the sort has to
			// reorder it.
			list.add(0, new MyFileInfo(f));
		}
		MyData.sortFileList(list);
		for (MyFileInfo info : list)
			names.add(info.getName());
		folders.addAll(files);
		// The expected list is the folders in name order, followed by the files in name order.
		assertEquals(folders, names);
	}
}
