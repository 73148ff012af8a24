/*
 * Builds small PDFs with PDFBox and checks how the app turns them into pictures. B1 lists each
 * page as a bitmap at its point size and hands the file on to B2. A2 and Unity.PDF2JPG write a
 * page JPEG and a thumbnail. PDFConvertImage renders and caches one page at a scale, and reports a
 * locked file. The two-page file from twoPagePdf is the common input, and its known sizes and
 * colors give every expected width, height and pixel.
 */
package com.velbetor.InstantResult2;

import static com.velbetor.InstantResult2.ScreenSteps.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.velbetor.InstantResult2.tools.PDFConvertImage;
import com.velbetor.InstantResult2.tools.PDFConvertImage.PDF_STATUS;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import velbetor.lib.MyBaseAdapter.ViewHolder;
import velbetor.lib.Unity;

/** PDF pages and thumbnails, drawn by the PdfRenderer stand-in (stubs/pdfrenderer). */
@RunWith(RobolectricTestRunner.class)
public class PdfJobsTest {

	/**
	 * The Robolectric application is the app's MyData, whose folder paths (DOWNLOAD_PATH,
	 * IMAGE_PATH, TEMP_PATH, THUMBNAIL_PATH, TEST_PATH) the tests write into and read back.
	 */
	private final MyData my = (MyData) RuntimeEnvironment.getApplication();

	/** Page 1: 200 x 300 points, its top half red; page 2: 300 x 200, all blue. A password locks it. */
	private static File twoPagePdf(File file, String password) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			// Each row holds width, height, red, blue and the y where the fill starts. PDF y grows
			// upward, so page 1's fill from y 150 to 300 is its top half, while page 2 starts at 0
			// and fills the whole page.
			float[][] pages = { { 200, 300, 1, 0, 150 }, { 300, 200, 0, 1, 0 } };
			for (float[] p : pages) {
				PDPage page = new PDPage(new PDRectangle(p[0], p[1]));
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.setNonStrokingColor(p[2], 0f, p[3]);
					// The rectangle's height is p[1] - p[4]: 300 - 150 = 150 for page 1 and 200 -
					// 0 = 200 for page 2.
					cs.addRect(0, p[4], p[0], p[1] - p[4]);
					cs.fill();
				}
			}
			// A null password saves the file unencrypted; otherwise the password is the user
			// password, so opening the file needs it.
			if (password != null)
				doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
			doc.save(file);
		}
		return file;
	}

	/**
	 * Sums the red, green and blue differences and accepts under 60, leaving room for JPEG loss
	 * and scaling; alpha is not compared.
	 */
	private static boolean near(int color, int expected) {
		return Math.abs(Color.red(color) - Color.red(expected)) + Math.abs(Color.green(color) - Color.green(expected))
				+ Math.abs(Color.blue(color) - Color.blue(expected)) < 60;
	}

	private static Bitmap decode(String path) {
		return BitmapFactory.decodeFile(path);
	}

	@Test
	public void b1PdfModeShowsBothPagesAndAddToOpensB2() throws Exception {
		File pdf = twoPagePdf(new File(my.DOWNLOAD_PATH, "DOC_0001.pdf"), null);
		my.now_act = MyData.DOWNLOAD;
		Intent intent = new Intent(my, B1_Edit_Image_Activity.class).putExtra("path", pdf.getAbsolutePath())
				.putExtra("position", 0);
		B1_Edit_Image_Activity b1 = Robolectric.buildActivity(B1_Edit_Image_Activity.class, intent).setup().get();
		ListView pages = ScreenSteps.list(b1);
		assertEquals(2, pages.getAdapter().getCount());
		int[][] shown = { { 200, 300, Color.RED }, { 300, 200, Color.BLUE } };
		for (int i = 0; i < 2; i++) {
			// Selecting row i and idling scrolls page i to the top, so child 0 of the list is the
			// row for page i each time round.
			pages.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			ImageView page = (ImageView) ((ViewHolder) pages.getChildAt(0).getTag()).v[1];
			int width = shown[i][0];
			// Pages render off the main thread, so this polls until the bitmap's width equals the
			// page's point width, 200 then 300, which also tells page 2's bitmap from page 1's.
			until(() -> page.getDrawable() != null && ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == width);
			Bitmap bitmap = ((BitmapDrawable) page.getDrawable()).getBitmap();
			assertEquals(shown[i][1], bitmap.getHeight());
			// Pixel (width / 2, 10) lies near the top edge: red on page 1, whose top half is
			// filled, and blue on page 2; exact equality shows the page is not passed through
			// JPEG.
			assertEquals(shown[i][2], bitmap.getPixel(width / 2, 10));
		}
		ScreenSteps.touch(b1, b1.getString(R.string.ADD_TO));
		IntentForResult next = shadowOf(b1).getNextStartedActivityForResult();
		assertEquals(B2_Select_Folder_Activity.class.getName(), next.intent.getComponent().getClassName());
		// B2 receives the PDF's own path, not images of its pages.
		assertArrayEquals(new String[] { pdf.getAbsolutePath() }, next.intent.getStringArrayExtra("paths"));
		// A RESULT_OK from B2 is what lets B1 finish.
		shadowOf(b1).receiveResult(next.intent, Activity.RESULT_OK, new Intent());
		until(b1::isFinishing);
	}

	@Test
	public void pdfThumbnailsAndPages() throws Exception {
		// A2: a PDF without a thumbnail gets its page image and thumbnail from MyPdfRenderer.create
		twoPagePdf(new File(my.IMAGE_PATH, "DOC_0002.pdf"), null);
		A2_Folder_Activity a2 = Robolectric.buildActivity(A2_Folder_Activity.class).setup().get();
		ListView list = ScreenSteps.list(a2);
		// The folder list fills in the background; the wait ends once the one PDF shows.
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		ImageView thumb = (ImageView) ((ViewHolder) list.getAdapter().getView(0, null, list).getTag()).v[2];
		Bitmap shown = ((BitmapDrawable) thumb.getBackground()).getBitmap();
		// 133 fits the 200 x 300 page scaled to 200 tall, 200 * 200 / 300 = 133.3 cut to 133; its
		// red top half then spans rows 0 to 99, so row 20 is red and row 180 white.
		assertEquals(133, shown.getWidth());
		assertTrue(near(shown.getPixel(66, 20), Color.RED) && near(shown.getPixel(66, 180), Color.WHITE));
		// The page JPEG in TEMP_PATH keeps the page's full 200-point width.
		assertEquals(200, decode(my.TEMP_PATH + "/DOC_0002.jpg").getWidth());

		// Unity.PDF2JPG, as a download calls it
		File pdf = twoPagePdf(new File(my.DOWNLOAD_PATH, "DOC_0003.pdf"), null);
		// PDF2JPG returns the JPEG's path: the PDF's name with .jpg, in the temp folder given.
		assertEquals(my.TEMP_PATH + "/DOC_0003.jpg", Unity.PDF2JPG(pdf, my.TEMP_PATH, my.THUMBNAIL_PATH));
		Bitmap page = decode(my.TEMP_PATH + "/DOC_0003.jpg");
		// On the full 200 x 300 page, (100, 10) lies in the filled top half and (100, 290) in the
		// empty bottom half.
		assertTrue(near(page.getPixel(100, 10), Color.RED) && near(page.getPixel(100, 290), Color.WHITE));
		// The thumbnail is named ".icon_" plus the JPEG's name.
		assertEquals(200, decode(my.THUMBNAIL_PATH + "/.icon_DOC_0003.jpg").getHeight());

		// PDFConvertImage: page 2 at half size, cached as 0002.png; a locked PDF asks for its password
		PDFConvertImage convert = new PDFConvertImage(pdf, 0, null, my.TEST_PATH);
		// An unlocked file reports PDF_NOTHING.
		assertEquals(PDF_STATUS.PDF_NOTHING, convert.checkValid(my));
		assertEquals(2, convert.getPdfMaxPage());
		// Page index 1 is the second page; scale 0.5 turns 300 x 200 into 150 x 100, and (75, 50)
		// is its center, all blue.
		Bitmap second = convert.getPageBimapFromFile(null, null, 1, 0.5f, true, 1);
		assertEquals(150, second.getWidth());
		assertEquals(Color.BLUE, second.getPixel(75, 50));
		// The cached 0002.png in TEST_PATH holds the same half-size page, 100 tall.
		assertEquals(100, decode(my.TEST_PATH + "/0002.png").getHeight());
		// Index 2 is past the last of the 2 pages, so null comes back.
		assertNull(convert.getPageBimapFromFile(null, null, 2, 0.5f, true, 1));
		File locked = twoPagePdf(new File(my.TEST_PATH, "locked.pdf"), "secret");
		// A user password makes checkValid report PDF_NEED_PASSWD.
		assertEquals(PDF_STATUS.PDF_NEED_PASSWD, new PDFConvertImage(locked, 0, null, "").checkValid(my));
	}
}
