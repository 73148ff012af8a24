// Stand-in for the host's PDF renderer (android.graphics.pdf.PdfRenderer.Page) under Robolectric: a shadow
// that takes the page size from the PDF and draws the page with Apache PDFBox into the given Bitmap.
package pdfrenderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
	private ShadowPdfRenderer document;
	private int index;
	private int width;
	private int height;

	@Implementation
	protected void __constructor__(PdfRenderer renderer, int index) {
		document = Shadow.extract(renderer);
		this.index = index;
		// the size in points of the page as shown: the crop box, turned by the page's rotation
		synchronized (ShadowPdfRenderer.LOCK) {
			PDPage page = document.document.getPage(index);
			PDRectangle box = page.getCropBox();
			boolean turned = page.getRotation() % 180 != 0;
			width = (int) (turned ? box.getHeight() : box.getWidth());
			height = (int) (turned ? box.getWidth() : box.getHeight());
		}
	}

	@Implementation
	protected int getWidth() {
		return width;
	}

	@Implementation
	protected int getHeight() {
		return height;
	}

	/**
	 * Draws the page over the destination's pixels inside destClip (null: the whole bitmap); transform maps
	 * page points to bitmap pixels (null: the page stretched over the clip). The page has no background.
	 */
	@Implementation
	protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
		throwIfDocumentOrPageClosed();
		if (destination == null)
			throw new NullPointerException("Destination bitmap cannot be null");
		if (destination.getConfig() != Bitmap.Config.ARGB_8888)
			throw new IllegalArgumentException("Unsupported pixel format");
		if (transform != null && !transform.isAffine())
			throw new IllegalArgumentException("Transform not affine");
		if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
				&& renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
			throw new IllegalArgumentException("Unsupported render mode");
		if (destClip != null && (destClip.left < 0 || destClip.top < 0
				|| destClip.right > destination.getWidth() || destClip.bottom > destination.getHeight()))
			throw new IllegalArgumentException("destClip not in bounds");
		Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
		if (transform == null) {
			transform = new Matrix();
			transform.postScale((float) clip.width() / width, (float) clip.height() / height);
			transform.postTranslate(clip.left, clip.top);
		}
		if (clip.width() <= 0 || clip.height() <= 0)
			return;
		float[] v = new float[9];
		transform.getValues(v);

		BufferedImage image = new BufferedImage(clip.width(), clip.height(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setBackground(new Color(0, 0, 0, 0));
		g.translate(-clip.left, -clip.top);
		g.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
				v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
		synchronized (ShadowPdfRenderer.LOCK) {
			document.throwIfDocumentClosed();
			try {
				document.renderer.renderPageToGraphics(index, g, 1f, 1f,
						renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT ? RenderDestination.PRINT : RenderDestination.VIEW);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			} finally {
				g.dispose();
			}
		}
		int[] pixels = image.getRGB(0, 0, clip.width(), clip.height(), null, 0, clip.width());
		Bitmap page = Bitmap.createBitmap(pixels, clip.width(), clip.height(), Bitmap.Config.ARGB_8888);
		new Canvas(destination).drawBitmap(page, clip.left, clip.top, null);
		page.recycle();
	}

	/**
	 * Only this page is marked closed; the platform's Page.close also clears the renderer's
	 * current page, which nothing tracks in this stub.
	 */
	@Implementation
	protected void close() {
		throwIfDocumentOrPageClosed();
		index = -1;
	}

	private void throwIfDocumentOrPageClosed() {
		document.throwIfDocumentClosed();
		if (index == -1)
			throw new IllegalStateException("Page already closed");
	}
}
