package com.velbetor.InstantResult2;

import static com.velbetor.InstantResult2.ScreenSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8 (settings: Wi-Fi, scan, information) and job 9 (the message list). */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Intent openRow(A4_Setting_Activity a4, int row) {
		click(list(a4), row);
		return shadowOf(a4).getNextStartedActivityForResult().intent;
	}

	/** Runs the sub-screen until it finishes, hands its result to A4 and returns A4's message. */
	private String finishInto(A4_Setting_Activity a4, Intent started, Activity sub) {
		until(sub::isFinishing);
		ShadowActivity shadow = shadowOf(sub);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		shadowOf(a4).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
		return alertMessage();
	}

	@Test
	public void wifiAndScanSettingsReachTheScanner() throws Exception {
		File aps = tmp.newFile("aps");
		Files.write(aps.toPath(), "Home,02:00:00:00:00:10,infra,6,no,80\nOffice,02:00:00:00:00:11,infra,11,wpa2,60\n".getBytes());
		try (ScannerStandIn device = ScannerStandIn.start(tmp.newFolder(), tmp.newFolder(), aps, new File(tmp.getRoot(), "state"))) {
			A4_Setting_Activity a4 = Robolectric.buildActivity(A4_Setting_Activity.class).setup().get();

			// Wi-Fi: the access points the scanner sees; a short password is refused.
			Intent wifi = openRow(a4, 0);
			A4_1_Wifi_Setting_Activity a41 = Robolectric.buildActivity(A4_1_Wifi_Setting_Activity.class, wifi).setup().get();
			ListView aps_list = list(a41);
			until(() -> aps_list.getAdapter().getCount() == 2);
			assertTrue(rowShows(aps_list, 1, "Office"));
			click(aps_list, 1);
			answer(ShadowAlertDialog.getLatestAlertDialog(), "12345", DialogInterface.BUTTON_NEGATIVE);
			assertEquals(a41.getString(R.string.PASSWORD_LENGTH_ERROR), alertMessage());
			click(aps_list, 1);
			answer(ShadowAlertDialog.getLatestAlertDialog(), "secret123", DialogInterface.BUTTON_NEGATIVE);
			assertEquals(a4.getString(R.string.SETTING_SUCCESS), finishInto(a4, wifi, a41));
			Properties state = device.state();
			assertEquals("Office", state.getProperty("ap_ssid"));
			assertEquals("secret123", state.getProperty("ap_password"));

			// Scan: gray and high sent as colour + 3 and dpi + 5; the dpi is kept in remoteInfo.
			Intent scan = openRow(a4, 1);
			A4_2_Scan_Setting_Activity a42 = Robolectric.buildActivity(A4_2_Scan_Setting_Activity.class, scan).setup().get();
			click(list(a42), MyData.GRAY);
			click(list(a42), 2 + MyData.HIGH);
			touch(a42.getWindow().getDecorView(), a42.getString(R.string.SAVE));
			assertEquals(a4.getString(R.string.SETTING_SUCCESS), finishInto(a4, scan, a42));
			state = device.state();
			assertEquals("3", state.getProperty("color"));
			assertEquals("7", state.getProperty("dpi"));
			assertEquals(MyData.HIGH, ((MyData) RuntimeEnvironment.getApplication()).remoteInfo.getDPI());
		}
	}

	@Test
	public void noScannerMeansSettingFailed() throws Exception {
		try (ScannerStandIn none = ScannerStandIn.none()) {
			A4_Setting_Activity a4 = Robolectric.buildActivity(A4_Setting_Activity.class).setup().get();
			Intent scan = openRow(a4, 1);
			A4_2_Scan_Setting_Activity a42 = Robolectric.buildActivity(A4_2_Scan_Setting_Activity.class, scan).setup().get();
			touch(a42.getWindow().getDecorView(), a42.getString(R.string.SAVE));
			assertEquals(a4.getString(R.string.SETTING_FAILED), finishInto(a4, scan, a42));
		}
	}

	@Test
	public void informationShowsVersionAndGoesBack() {
		A4_Setting_Activity a4 = Robolectric.buildActivity(A4_Setting_Activity.class).setup().get();
		Intent info = openRow(a4, 2);
		A4_4_InformationActivity a44 = Robolectric.buildActivity(A4_4_InformationActivity.class, info).setup().get();
		assertTrue(text(a44.getWindow().getDecorView(), "1.0") != null);

		// Back key: the exit question; OK hands isExiting to A4.
		a44.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(a44.getString(R.string.CHECK_EXIT), alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(a44::isFinishing);
		assertTrue(shadowOf(a44).getResultIntent().getBooleanExtra("isExiting", false));

		// Back button: A4 again, and the A4 that opened it gets a result, not a missing one (exit).
		A4_4_InformationActivity other = Robolectric.buildActivity(A4_4_InformationActivity.class, info).setup().get();
		touch(other.getWindow().getDecorView(), other.getString(R.string.BACK));
		assertEquals(A4_Setting_Activity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a4).receiveResult(info, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
		assertTrue(!a4.isFinishing());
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
