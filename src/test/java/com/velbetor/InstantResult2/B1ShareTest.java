/*
 * Runs B1_Edit_Image_Activity under Robolectric on a generated JPEG or one-page PDF and checks its
 * file actions and each share target. The service tests follow the same path. They open B1 and
 * pick a share row, then build the screen B1 launched. Where needed, result() answers the sign-in
 * or folder-picker screen that one starts. Finally they wait for the handed file to appear, byte
 * for byte, in a per-service subfolder of the test's "cloud" folder. setUp must run before
 * anything else, because the paths and the MyData folders every helper uses are only laid out
 * there. The Drive test also starts a local Python server on a fixed port, guarded by a lock file.
 */
package com.velbetor.InstantResult2;

import static com.velbetor.InstantResult2.ScreenSteps.field;
import static com.velbetor.InstantResult2.ScreenSteps.fileAction;
import static com.velbetor.InstantResult2.ScreenSteps.share;
import static com.velbetor.InstantResult2.ScreenSteps.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.box.boxandroidlibv2.activities.FolderPickerActivity;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.evernote.client.android.EvernoteOAuthActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowEnvironment;

/** B1's file actions, and sharing to the six services through their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class B1ShareTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Root under which each share is expected to land, in a subfolder named for the service:
	 * facebook, box, evernote, dropbox, skydrive or googledrive.
	 */
	private File cloud;

	@Before
	public void setUp() throws Exception {
		cloud = tmp.newFolder("cloud");
		// Share screens find the cloud root through this property; the Evernote test later points
		// it at a plain file so that storing fails.
		System.setProperty("cloud.dir", cloud.getPath());
		// Robolectric starts with external storage removed; MyData lays out its folders once it is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs the application's setup again now that storage counts as mounted, so DOWNLOAD_PATH,
		// CAMERA_ROLL_PATH and the other paths used below exist.
		my().onCreate();
	}

	private static MyData my() {
		// The test application is MyData, so the cast holds; clients and sessions stored on it
		// carry over between screens within one test.
		return (MyData) RuntimeEnvironment.getApplication();
	}

	private static File jpeg() throws Exception {
		// The 80 px width is the marker later tests decode to recognise this image in an upload or
		// an edited copy.
		Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 40, 40));
		File file = new File(my().DOWNLOAD_PATH, "share.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private static File pdf() throws Exception {
		// A single blank page is enough, since the tests only compare bytes and check the MIME
		// type.
		File file = new File(my().DOWNLOAD_PATH, "share.pdf");
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(file);
		}
		return file;
	}

	private static B1_Edit_Image_Activity openB1(File file) {
		Intent intent = new Intent(my(), B1_Edit_Image_Activity.class).putExtra("path", file.getAbsolutePath());
		B1_Edit_Image_Activity b1 = Robolectric.buildActivity(B1_Edit_Image_Activity.class, intent).setup().get();
		// Drains work posted while the screen was created, such as loading the file, before any
		// step touches it.
		shadowOf(Looper.getMainLooper()).idle();
		return b1;
	}

	/** The file B1 hands on: its edited copy for an image, the file itself for a PDF. */
	private static File handed(File file) throws Exception {
		// Reads B1's static temp_path. "share.jpg" gives that edited copy, while "share.pdf" is
		// returned as is. The box test relies on this, since `file == handed(file)` is true only
		// for the PDF.
		return file.getName().endsWith(".pdf") ? file : new File((String) field(B1_Edit_Image_Activity.class, "temp_path"));
	}

	/** Builds the activity `from` started, checks its class, and shows it. */
	private static <T extends Activity> T start(Activity from, Class<T> type) {
		// getNextStartedActivity removes the launch from the queue, so successive calls check
		// successive launches.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the sign-in or picker screen `from` started for a result and hands that result back. */
	private static void result(Activity from, Class<? extends Activity> type) {
		// Peek rather than take: start() below removes the launch, and receiveResult needs this
		// same intent to match the request code it was started with.
		Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
		Activity screen = start(from, type);
		// The sign-in or picker screen must have finished itself with a result during setup; only
		// then is there a result to hand back.
		assertTrue(screen.isFinishing());
		shadowOf(from).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertStored(File folder, String name, File source) throws Exception {
		File stored = new File(folder, name);
		// The store can finish after the screen returns, so the file is polled for before its
		// bytes are compared with the source.
		waitFor(stored::isFile, 20000);
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(stored.toPath()));
	}

	@Test
	public void fileActions() throws Exception {
		File jpeg = jpeg();
		B1_Edit_Image_Activity b1 = openB1(jpeg);
		File temp = handed(jpeg);
		fileAction(b1, 0);
		Intent open = shadowOf(b1).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, open.getAction());
		Intent send = open.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(temp), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(80, BitmapFactory.decodeFile(temp.getPath()).getWidth());

		fileAction(b1, 1);
		// Row 1 only shows the share dialog; it is dismissed so the next action starts from a
		// clear screen.
		Dialog shareDialog = field(b1, "fileShareDialog");
		assertTrue(shareDialog.isShowing());
		shareDialog.dismiss();

		fileAction(b1, 2);
		// Row 2 is mail: a chooser whose inner intent carries the copy and the app name as
		// subject.
		Intent mail = shadowOf(b1).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(temp), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(b1.getString(R.string.APP_NAME), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		fileAction(b1, 3);
		// Row 3 saves to the camera roll under the original name "share.jpg", but with the edited
		// copy's bytes.
		assertStored(new File(my().CAMERA_ROLL_PATH), "share.jpg", temp);
		assertEquals(b1.getString(R.string.SAVE_COMPLETE),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// A PDF offers three actions (no camera roll) and opens as application/pdf.
		File pdf = pdf();
		B1_Edit_Image_Activity pdfB1 = openB1(pdf);
		// The PDF list lacks the camera-roll row, and the share rows used below are also one lower
		// for a PDF. For example, Evernote is row 2 for a JPEG and row 1 for a PDF.
		assertEquals(3, ((ListView) field(pdfB1, "list")).getAdapter().getCount());
		fileAction(pdfB1, 0);
		send = shadowOf(pdfB1).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", send.getType());
		assertEquals(Uri.fromFile(pdf), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void facebook() throws Exception {
		B1_Edit_Image_Activity b1 = openB1(jpeg());
		share(b1, 0);
		// Without the Facebook app installed, sharing starts nothing and only shows the install
		// alert.
		assertNull(shadowOf(b1).getNextStartedActivity());
		assertEquals(b1.getString(R.string.INSTALL_FACEBOOK_APP_ALERT),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		PackageInfo app = new PackageInfo();
		app.packageName = "com.facebook.katana";
		// Registering the package name with the shadow package manager is enough for the second
		// try to start FacebookV4Activity.
		shadowOf(b1.getPackageManager()).installPackage(app);
		share(b1, 0);
		FacebookV4Activity facebook = start(b1, FacebookV4Activity.class);
		// Lets delayed work on the main looper run; by then the screen has posted the photo and
		// finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(facebook.isFinishing());
		File[] photos = new File(cloud, "facebook").listFiles();
		assertEquals(1, photos.length);
		assertEquals(80, BitmapFactory.decodeFile(photos[0].getPath()).getWidth());
	}

	@Test
	public void box() throws Exception {
		for (File file : new File[] { jpeg(), pdf() }) {
			B1_Edit_Image_Activity b1 = openB1(file);
			// Box is row 0 for a PDF, whose share list has no Facebook row, and row 1 for a JPEG.
			share(b1, file == handed(file) ? 0 : 1);
			byte[] bytes = Files.readAllBytes(handed(file).toPath());
			// mBoxPath is the copy the Box flow uploads. Its name is the name expected in the box
			// folder, and its removal marks the end of the upload.
			String copy = field(b1, "mBoxPath");
			// A client left in MyData by the first pass skips the sign-in, so only the folder
			// picker runs.
			if (my().mBoxAndroidClient == null)
				result(b1, OAuthActivity.class);
			result(b1, FolderPickerActivity.class);
			File stored = new File(new File(cloud, "box"), new File(copy).getName());
			// Done only when the stored file exists and the copy at mBoxPath has been deleted.
			waitFor(() -> stored.isFile() && !new File(copy).exists(), 20000);
			assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));
		}
		assertTrue(my().mBoxAndroidClient.isAuthenticated());
	}

	@Test
	public void myBoxActivity() throws Exception {
		// MyBoxActivity is started directly with image_path, so it goes through sign-in first,
		// with no share list before it.
		Intent intent = new Intent(my(), MyBoxActivity.class).putExtra("image_path", jpeg().getPath());
		MyBoxActivity box = Robolectric.buildActivity(MyBoxActivity.class, intent).setup().get();
		result(box, OAuthActivity.class);
		assertTrue(my().mBoxAndroidClient.isAuthenticated());
		// After sign-in the screen opens the folder picker for a result; cancelling it ends the
		// screen.
		Intent picker = shadowOf(box).getNextStartedActivityForResult().intent;
		assertEquals(FolderPickerActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(box).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertTrue(box.isFinishing());

		// A sign-in that hands back no token can't open the picker, so the screen closes.
		my().mBoxAndroidClient = null;
		box = Robolectric.buildActivity(MyBoxActivity.class, intent).setup().get();
		shadowOf(box).receiveResult(shadowOf(box).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertTrue(box.isFinishing());
	}

	@Test
	public void evernote() throws Exception {
		for (File file : new File[] { jpeg(), pdf() }) {
			B1_Edit_Image_Activity b1 = openB1(file);
			share(b1, file.getName().endsWith(".pdf") ? 1 : 2);
			EvernoteActivity evernote = start(b1, EvernoteActivity.class);
			// The session outlives a pass, so the second file may skip the OAuth screen.
			if (!my().mEvernoteSession.isLoggedIn())
				result(evernote, EvernoteOAuthActivity.class);
			// Evernote stores under the original file name, with the bytes B1 handed on.
			assertStored(new File(cloud, "evernote"), file.getName(), handed(file));
			waitFor(evernote::isFinishing, 20000);
		}

		// When the note can't be stored, the screen stays with its alert until the user closes it.
		System.setProperty("cloud.dir", tmp.newFile("unreachable").getPath());
		B1_Edit_Image_Activity b1 = openB1(jpeg());
		share(b1, 2);
		EvernoteActivity evernote = start(b1, EvernoteActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		assertEquals(b1.getString(R.string.CONNECTION_FAILED),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(evernote.isFinishing());
		// The neutral button is the alert's close; pressing it and idling finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(evernote.isFinishing());
	}

	@Test
	public void dropbox() throws Exception {
		for (File file : new File[] { jpeg(), pdf() }) {
			B1_Edit_Image_Activity b1 = openB1(file);
			share(b1, file.getName().endsWith(".pdf") ? 2 : 3);
			// The upload waits in a queue, so the screen's state while it is pending can be seen.
			List<Runnable> uploads = new ArrayList<>();
			// Robolectric's paused AsyncTask runs its work through this executor, so the upload is
			// queued in the list instead of running.
			ShadowPausedAsyncTask.overrideExecutor(uploads::add);
			ActivityController<DropBoxActivity> dropbox = Robolectric.buildActivity(DropBoxActivity.class,
					shadowOf(b1).getNextStartedActivity()).setup();
			// The screen, whose destroy unlinks the session, stays until the upload is over.
			assertFalse(dropbox.get().isFinishing());
			// The default executor is restored before the queued upload runs, so any task it
			// starts runs normally.
			ShadowPausedAsyncTask.reset();
			// The first queued runnable is the upload; running it here lets the screen finish.
			uploads.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(dropbox.get().isFinishing());
			// The file is checked only after destroy, so it must still be there once the session
			// is unlinked.
			dropbox.pause().stop().destroy();
			assertStored(new File(cloud, "dropbox"), file.getName(), handed(file));
		}
		// A Dropbox key is expected in MyData after the shares.
		assertTrue(my().dropboxKey.length() > 0);
	}

	@Test
	public void skyDrive() throws Exception {
		for (File file : new File[] { jpeg(), pdf() }) {
			B1_Edit_Image_Activity b1 = openB1(file);
			share(b1, file.getName().endsWith(".pdf") ? 3 : 4);
			// SkyDrive needs no sign-in step here: the screen stores the file and finishes by
			// itself.
			SkyDriveActivity skyDrive = start(b1, SkyDriveActivity.class);
			assertStored(new File(cloud, "skydrive"), file.getName(), handed(file));
			waitFor(skyDrive::isFinishing, 20000);
		}
	}

	@Test
	public void googleDrive() throws Exception {
		// Keeps a root given from outside, else uses port 8765 on localhost; setting the property
		// lets the app find the same root.
		String root = System.getProperty("drive.root", "http://127.0.0.1:8765/");
		System.setProperty("drive.root", root);
		File folder = new File(cloud, "googledrive");
		// The port is fixed, so runs that start the Drive stand-in take turns.
		try (RandomAccessFile lockFile = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), "drive-standin.lock"), "rw");
				FileLock lock = lockFile.getChannel().lock()) {
			// The server is handed the googledrive folder to store into and the port from the root
			// URI (8765 by default). Its output goes to drive.log in the temporary folder.
			Process server = new ProcessBuilder("python3", new File("stubs/drive/drive_server.py").getAbsolutePath(),
					folder.getPath(), Integer.toString(URI.create(root).getPort()))
					.redirectErrorStream(true).redirectOutput(tmp.newFile("drive.log")).start();
			try {
				// Polls until the server accepts a connection on that port, so the first share
				// does not race its start.
				waitFor(() -> {
					try (Socket socket = new Socket("127.0.0.1", URI.create(root).getPort())) {
						return true;
					} catch (IOException e) {
						return false;
					}
				}, 20000);
				for (File file : new File[] { jpeg(), pdf() }) {
					B1_Edit_Image_Activity b1 = openB1(file);
					share(b1, file.getName().endsWith(".pdf") ? 4 : 5);
					GoogleDriveActivity drive = start(b1, GoogleDriveActivity.class);
					assertStored(folder, file.getName(), handed(file));
					waitFor(drive::isFinishing, 20000);
					// The Drive client is kept on MyData once a share has run.
					assertNotNull(my().mGoogleDrive);
				}
			} finally {
				// The server is stopped and awaited inside the lock, so the port is free before
				// another run can take the lock.
				server.destroy();
				server.waitFor();
			}
		}
	}
}
