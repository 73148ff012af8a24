// Stand-in for the host's PDF renderer (android.graphics.pdf.PdfRenderer) under Robolectric: a shadow that
// reads the document with Apache PDFBox. Pages come from ShadowPdfRendererPage.
package pdfrenderer;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
	// one document at a time, as the host renders under a single lock
	static final Object LOCK = new Object();

	@RealObject
	private PdfRenderer realRenderer;
	private ParcelFileDescriptor input;
	PDDocument document;
	PDFRenderer renderer;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		if (input == null)
			throw new NullPointerException("File descriptor cannot be null!");
		this.input = input;
		try {
			// the stream is left open: the descriptor is the renderer's until close()
			FileInputStream stream = new FileInputStream(input.getFileDescriptor());
			try {
				stream.getChannel().position(0);
			} catch (IOException e) {
				throw new IllegalArgumentException("File descriptor not seekable");
			}
			byte[] bytes = stream.readAllBytes();
			synchronized (LOCK) {
				document = Loader.loadPDF(bytes);
				renderer = new PDFRenderer(document);
			}
		} catch (InvalidPasswordException e) {
			doClose();
			throw new SecurityException("Password required to access document");
		} catch (IOException | RuntimeException e) {
			doClose();
			if (e instanceof IllegalArgumentException)
				throw e;
			throw new IOException("Unable to load the document!", e);
		}
	}

	@Implementation
	protected int getPageCount() {
		synchronized (LOCK) {
			throwIfDocumentClosed();
			return document.getNumberOfPages();
		}
	}

	/**
	 * Unlike the platform's PdfRenderer, which throws IllegalStateException while another page is
	 * still open, this stub opens any number of pages at once.
	 */
	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		throwIfDocumentClosed();
		if (index < 0 || index >= document.getNumberOfPages())
			throw new IllegalArgumentException("Invalid page index");
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
				ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
	}

	/**
	 * The platform's close also throws while a page is open; here it only checks that the document
	 * is not closed already.
	 */
	@Implementation
	protected void close() {
		throwIfDocumentClosed();
		doClose();
	}

	private void doClose() {
		synchronized (LOCK) {
			try {
				if (document != null)
					document.close();
				if (input != null)
					input.close();
			} catch (IOException e) {
				// closed quietly, as the host does
			}
			document = null;
			renderer = null;
			input = null;
		}
	}

	void throwIfDocumentClosed() {
		if (document == null)
			throw new IllegalStateException("Document already closed");
	}
}
