/*
 * Robolectric tests of the Unity helpers and the tools classes. They cover thumbnails of a JPEG
 * and of a PDF, pages rendered by PDFConvertImage and its status for plain, password-protected and
 * broken files, recursive folder removal, and access-point XML parsing. makePdf builds the input
 * PDFs with PDFBox, so the expected pixels are known: black only in the top left quarter. Each
 * test works in its own temporary folder.
 */
package velbetor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.velbetor.InstantResult2.tools.APInfoXMLParser;
import com.velbetor.InstantResult2.tools.AsyncCreateThumbTask;
import com.velbetor.InstantResult2.tools.PDFConvertImage;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class UnityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A one-page 612 x 792 pt PDF, black in its top left quarter; encrypted with a user password when given. */
	private File makePdf(String name, String password) throws Exception {
		File file = new File(tmp.getRoot(), name);
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.LETTER);
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				// PDF y grows upward from the bottom, so y 396 to 792 is the top half and x 0 to
				// 306 the left half of the 612 x 792 page.
				cs.addRect(0, 396, 306, 396);
				cs.fill();
			}
			if (password != null)
				doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
			doc.save(file);
		}
		return file;
	}

	@Test
	public void thumbnailsOfJpegAndPdf() throws Exception {
		File src = tmp.newFolder("src"), thumbs = new File(tmp.getRoot(), "thumbs");
		// 800 x 600 shrinks to the 200 x 150 asserted below: the longer side goes to 200 and the
		// other side shrinks by the same factor of 4.
		Bitmap image = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(src, "IMG_1.JPG"))) {
			image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		new AsyncCreateThumbTask(src.getPath(), thumbs.getPath()).execute();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		File thumb = new File(thumbs, ".icon_IMG_1.jpg");
		// The file is polled every 50 ms for up to 10 s. If it never appears, decodeFile gives
		// null and getWidth throws.
		for (long end = System.currentTimeMillis() + 10000; !thumb.isFile() && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		Bitmap b = BitmapFactory.decodeFile(thumb.getPath());
		assertEquals(200, b.getWidth());
		assertEquals(150, b.getHeight());
		// JPEG does not keep exact colours, so the centre pixel is only tested to be strongly red.
		assertTrue(Color.red(b.getPixel(100, 75)) > 200 && Color.green(b.getPixel(100, 75)) < 60);
		assertNull(Unity.createThumbnail(new File(src, "none.jpg").getPath(), thumbs.getPath(), ".icon_", 200));

		File pdf = makePdf("DOC_2.PDF", null), temp = tmp.newFolder("temp");
		assertEquals(Unity.fileType.PDF, Unity.getFileType(pdf.getPath()));
		Unity.PDF2JPG(pdf, temp.getPath(), thumbs.getPath());
		Bitmap page = BitmapFactory.decodeFile(new File(temp, "DOC_2.jpg").getPath());
		// One pixel per point: 612 x 792 is the LETTER page size.
		assertEquals(612, page.getWidth());
		assertEquals(792, page.getHeight());
		b = BitmapFactory.decodeFile(new File(thumbs, ".icon_DOC_2.jpg").getPath());
		// Here the height is the longer side, so it becomes 200 and the width about 154.5 (200 x
		// 612 / 792) before rounding.
		assertEquals(200, b.getHeight());
		// (20, 20) lies in the black quarter; (width - 20, 180) lies in the lower right, away from
		// it.
		assertTrue(Color.red(b.getPixel(20, 20)) < 60 && Color.red(b.getPixel(b.getWidth() - 20, 180)) > 200);
	}

	@Test
	public void pdfPagesAndBrokenFiles() throws Exception {
		PDFConvertImage pdf = new PDFConvertImage(makePdf("a.pdf", null), 0, "", tmp.getRoot().getPath());
		assertEquals(PDFConvertImage.PDF_STATUS.PDF_NOTHING, pdf.checkValid(null));
		assertEquals(1, pdf.getPdfMaxPage());
		// Scale 0.5 of 612 x 792 gives 306 x 396. The black quarter is then 153 x 198, which holds
		// (50, 50) but not (250, 300).
		Bitmap b = pdf.getThumbnailBitmapFromFile(0, 0.5f, 1, "p1.png");
		assertEquals(306, b.getWidth());
		assertEquals(396, b.getHeight());
		assertTrue(Color.red(b.getPixel(50, 50)) < 60 && Color.red(b.getPixel(250, 300)) > 200);
		assertTrue(new File(tmp.getRoot(), "p1.png").isFile());

		assertEquals(PDFConvertImage.PDF_STATUS.PDF_NEED_PASSWD,
				new PDFConvertImage(makePdf("b.pdf", "secret"), 0, "", "").checkValid(null));
		// newFile makes an empty file, which is not a PDF.
		File broken = tmp.newFile("c.pdf");
		assertEquals(PDFConvertImage.PDF_STATUS.PDF_INVALID, new PDFConvertImage(broken, 0, "", "").checkValid(null));
	}

	@Test
	public void folderTreeIsRemoved() throws Exception {
		File root = tmp.newFolder("a");
		new File(root, "b/c").mkdirs();
		new File(root, "b/c/x.jpg").createNewFile();
		new File(root, "y.pdf").createNewFile();
		// false empties the folder but keeps it; the true call below removes the folder itself as
		// well.
		assertTrue(Unity.rmRecursive(new File(root, "b"), false));
		assertTrue(new File(root, "b").isDirectory());
		assertFalse(new File(root, "b/c").exists());
		assertTrue(Unity.rmRecursive(root, true));
		assertFalse(root.exists());
	}

	@Test
	public void accessPointTags() {
		APInfoXMLParser parser = new APInfoXMLParser();
		parser.readXML("<AP>\n<ap_index>3</ap_index>\n<ap_ssid>Home Net</ap_ssid>\n<ap_bssid>00:11:22:33:44:55</ap_bssid>\n"
				+ "<ap_mode>11n</ap_mode>\n<ap_channel>6</ap_channel>\n<ap_encrypt></ap_encrypt>\n"
				+ "<ap_signal>78</ap_signal>\n<ie61>1</ie61>\n</AP>\n", "utf-8");
		assertEquals(3, parser.index.getData());
		assertEquals("Home Net", parser.ssid.getData());
		assertEquals("00:11:22:33:44:55", parser.bssid.getData());
		assertEquals("11n", parser.mode.getData());
		assertEquals(6, parser.channel.getData());
		assertEquals("", parser.encrypt.getData());
		assertEquals(78, parser.signal.getData());
		assertEquals(1, parser.ie61.getData());
	}
}
