package velbetor.lib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * A PDF document opened through PdfRenderer. Page sizes are in points; renderPage draws at
 * zoom / 1000 pixels per point. PdfRenderer takes no password and always renders the crop box
 * with its images: box, password and skipImages change nothing.
 */
public class PDF {
	private final static String TAG = "PDF";

	public static class Size {
		public int width;
		public int height;

		public Size() {
		}

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	private PdfRenderer renderer;
	private boolean isInvalidPassword;

	public PDF(File file, int box, String password) {
		try {
			renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
		} catch (SecurityException e) {
			// PdfRenderer refuses a password-protected document.
			isInvalidPassword = true;
			Log.e(TAG, "password protected: " + file.getAbsolutePath());
		} catch (IOException e) {
			Log.e(TAG, "can't open " + file.getAbsolutePath(), e);
		}
	}

	public boolean isValid() {
		return renderer != null;
	}

	public boolean isInvalidPassword() {
		return isInvalidPassword;
	}

	public synchronized int getPageCount() {
		return renderer != null ? renderer.getPageCount() : 0;
	}

	/**
	 * Fills size with the page's size in points. 0 when done, -1 for no document or no such page.
	 */
	public synchronized int getPageSize(int page, Size size) {
		if (renderer == null || page < 0 || page >= renderer.getPageCount())
			return -1;
		PdfRenderer.Page mPage = renderer.openPage(page);
		size.width = mPage.getWidth();
		size.height = mPage.getHeight();
		mPage.close();
		return 0;
	}

	/**
	 * The page's ARGB pixels, size.width x size.height, row by row on white: the page at zoom / 1000
	 * pixels per point, turned by rotation degrees clockwise, seen from (left, top); gray makes them
	 * gray. null for no document or no such page.
	 */
	public synchronized int[] renderPage(int page, int zoom, int left, int top, int rotation, boolean gray,
			boolean skipImages, Size size) {
		if (renderer == null || page < 0 || page >= renderer.getPageCount() || size.width <= 0 || size.height <= 0)
			return null;

		PdfRenderer.Page mPage = renderer.openPage(page);
		Matrix matrix = new Matrix();
		float scale = zoom / 1000f;
		matrix.postScale(scale, scale);
		if (rotation != 0) {
			matrix.postRotate(rotation);
			RectF bounds = new RectF(0, 0, mPage.getWidth(), mPage.getHeight());
			matrix.mapRect(bounds);
			matrix.postTranslate(-bounds.left, -bounds.top);
		}
		matrix.postTranslate(-left, -top);

		Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		mPage.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		mPage.close();

		int[] pixels = new int[size.width * size.height];
		bitmap.getPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
		bitmap.recycle();

		if (gray) {
			for (int i = 0; i < pixels.length; i++) {
				int p = pixels[i];
				int y = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
				pixels[i] = Color.argb(Color.alpha(p), y, y, y);
			}
		}
		return pixels;
	}
}
