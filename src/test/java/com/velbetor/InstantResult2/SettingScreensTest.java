/*
 * Robolectric tests that drive the A4 settings screen through its rows and check what each screen
 * it starts reports back. Every test first builds A4 into the field a4, because open and
 * resultInA4 both read it. open taps a row and builds the activity that A4 started for a result.
 * resultInA4 then feeds that activity's result back to A4. The Wi-Fi and scan checks run inside a
 * started ScannerStandIn, whose state() holds what the screens sent.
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
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screens (Wi-Fi, scan, information) and the message list. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
	/**
	 * Each test gets a new folder, deleted afterwards; the access-point file, the folders given to
	 * ScannerStandIn and its state file are made there.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private A4_Setting_Activity a4;

	/** Taps A4's row and builds the screen it starts for a result. */
	private <T extends Activity> T open(int row, Class<T> screen) {
		// Rows as the tests use them: 0 Wi-Fi, 1 scan, 2 information, and 3 a plain ACTION_VIEW
		// start.
		click(list(a4), row);
		// This takes the start recorded by the tap, so every open needs its own tap. If the tap
		// started nothing for a result, this is null and .intent throws NullPointerException.
		return Robolectric.buildActivity(screen, shadowOf(a4).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Waits for the screen to finish, hands its result to A4 and returns A4's message. */
	private String resultInA4(Activity screen) throws Exception {
		until(screen::isFinishing);
		// The code is RESULT_OK even when the setting failed, as the no-scanner test shows, so
		// success or failure is told only by A4's message.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Robolectric matches the screen's starting intent to A4's startActivityForResult call to
		// recover the request code.
		shadowOf(a4).receiveResult(screen.getIntent(), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		return alertMessage();
	}

	@Test
	public void wifiAndScanSettingsReachTheScanner() throws Exception {
		File aps = tmp.newFile("aps");
		// Two access points, Home then Office, so list row 1 is Office.
		Files.write(aps.toPath(), "Home,02:00:00:00:00:10,infra,6,no,80\nOffice,02:00:00:00:00:11,infra,11,wpa2,60\n".getBytes());
		try (ScannerStandIn device = ScannerStandIn.start(tmp.newFolder(), tmp.newFolder(), aps, new File(tmp.getRoot(), "state"))) {
			a4 = Robolectric.buildActivity(A4_Setting_Activity.class).setup().get();

			// Wi-Fi: the access points the scanner sees; a 5-character password is refused.
			A4_1_Wifi_Setting_Activity wifi = open(0, A4_1_Wifi_Setting_Activity.class);
			ListView aps_list = list(wifi);
			until(() -> aps_list.getAdapter().getCount() == 2);
			assertTrue(rowShows(aps_list, 1, "Office"));
			click(aps_list, 1);
			// Five characters are refused and the nine of secret123 are accepted, so the shortest
			// allowed password lies between 6 and 9.
			answer("12345", BUTTON_NEGATIVE);
			assertEquals(wifi.getString(R.string.PASSWORD_LENGTH_ERROR), alertMessage());
			click(aps_list, 1);
			answer("secret123", BUTTON_NEGATIVE);
			assertEquals(a4.getString(R.string.SETTING_SUCCESS), resultInA4(wifi));
			Properties state = device.state();
			assertEquals("Office", state.getProperty("ap_ssid"));
			assertEquals("secret123", state.getProperty("ap_password"));

			// Scan: gray and high go as colour + 3 and dpi + 5; the dpi is kept in remoteInfo.
			A4_2_Scan_Setting_Activity scan = open(1, A4_2_Scan_Setting_Activity.class);
			click(list(scan), MyData.GRAY);
			// The dpi rows begin at list index 2, so the dpi choice is offset by 2 while the
			// colour choice is not.
			click(list(scan), 2 + MyData.HIGH);
			touch(scan, scan.getString(R.string.SAVE));
			assertEquals(a4.getString(R.string.SETTING_SUCCESS), resultInA4(scan));
			state = device.state();
			assertEquals("3", state.getProperty("color"));
			assertEquals("7", state.getProperty("dpi"));
			// The application keeps the chosen level itself, not the value sent to the scanner.
			assertEquals(MyData.HIGH, ((MyData) RuntimeEnvironment.getApplication()).remoteInfo.getDPI());
		}
	}

	@Test
	public void noScannerMeansSettingFailed() throws Exception {
		try (ScannerStandIn none = ScannerStandIn.none()) {
			a4 = Robolectric.buildActivity(A4_Setting_Activity.class).setup().get();
			A4_2_Scan_Setting_Activity scan = open(1, A4_2_Scan_Setting_Activity.class);
			touch(scan, scan.getString(R.string.SAVE));
			// resultInA4 still asserts RESULT_OK here; only the message differs from the Wi-Fi and
			// scan case.
			assertEquals(a4.getString(R.string.SETTING_FAILED), resultInA4(scan));
		}
	}

	@Test
	public void registerAndInformationWithVersionBackAndExit() throws Exception {
		a4 = Robolectric.buildActivity(A4_Setting_Activity.class).setup().get();
		// Row 3 uses a plain start, not one for a result, so it is read with
		// getNextStartedActivity.
		click(list(a4), 3);
		assertEquals(Intent.ACTION_VIEW, shadowOf(a4).getNextStartedActivity().getAction());
		A4_4_InformationActivity info = open(2, A4_4_InformationActivity.class);
		assertTrue(text(root(info), "1.0") != null);

		// Back button: A4 again, and the A4 that opened it gets a result, not none (which exits).
		touch(info, info.getString(R.string.BACK));
		assertEquals(A4_Setting_Activity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a4).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertFalse(a4.isFinishing());

		// Back key: the exit question; OK hands isExiting to A4.
		info = open(2, A4_4_InformationActivity.class);
		info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(info.getString(R.string.CHECK_EXIT), alertMessage());
		press(BUTTON_POSITIVE);
		assertTrue(shadowOf(info).getResultIntent().getBooleanExtra("isExiting", false));
	}

	@Test
	public void messageListShowsTheTappedMessage() {
		A4_5_StringTestActivity a45 = Robolectric.buildActivity(A4_5_StringTestActivity.class).setup().get();
		ListView messages = list(a45);
		assertEquals(32, messages.getAdapter().getCount());
		assertTrue(rowShows(messages, 17, a45.getString(R.string.PASSWORD_LENGTH_ERROR)));
		click(messages, 17);
		assertEquals(a45.getString(R.string.PASSWORD_LENGTH_ERROR), alertMessage());
	}
}
