package velbetor.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;

/**
 * File helpers: types and names from a path, copying and removing, thumbnails, and an alert
 * dialog maker.
 */
public class Unity {
	private final static String TAG = "Unity";

	private final static String PDF_THUMBNAIL_PREFIX = ".icon_";
	private final static int PDF_THUMBNAIL_SIZE = 200;

	public enum fileType { IMG, PDF, FOLDER, OTHER }

	/********************************************************************
	 * names and types
	 *******************************************************************/
	/**
	 * FOLDER for a folder, IMG for jpg, jpeg and png, PDF for pdf (in any case), else OTHER.
	 */
	public static fileType getFileType(String path) {
		if (new File(path).isDirectory())
			return fileType.FOLDER;

		String extension = getFileExtension(path).toLowerCase();
		if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png"))
			return fileType.IMG;
		else if (extension.equals("pdf"))
			return fileType.PDF;

		return fileType.OTHER;
	}

	/**
	 * The text after the last dot of the last part, as written ("a/b.JPG" gives "JPG"); "" when
	 * there is none.
	 */
	public static String getFileExtension(String path) {
		String name = getFileNameAndExtension(path);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1) : "";
	}

	/**
	 * The last part without its extension ("a/b.jpg" gives "b").
	 */
	public static String getFileName(String path) {
		String name = getFileNameAndExtension(path);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The last part of a path or URL ("a/b.jpg" gives "b.jpg").
	 */
	public static String getFileNameAndExtension(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The parent folder's path.
	 */
	public static String getFilePath(String path) {
		return new File(path).getParent();
	}

	public static String getFileMimeType(String path) {
		String extension = getFileExtension(path).toLowerCase();
		switch (getFileType(path)) {
		case IMG:
			return extension.equals("png") ? "image/png" : "image/jpeg";
		case PDF:
			return "application/pdf";
		default:
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
	}

	/********************************************************************
	 * files
	 *******************************************************************/
	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[10240];
				int len;
				while ((len = in.read(buffer)) != -1)
					out.write(buffer, 0, len);
				out.flush();
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Removes everything inside file, and file itself when isDeleteSelf. False when something
	 * stays.
	 */
	public static boolean rmRecursive(File file, boolean isDeleteSelf) {
		boolean isDeleted = true;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					isDeleted &= rmRecursive(child, true);
				else
					isDeleted &= child.delete();
			}
		}
		if (isDeleteSelf)
			isDeleted &= file.delete();
		return isDeleted;
	}

	/********************************************************************
	 * images
	 *******************************************************************/
	/**
	 * Writes the JPEG dir/prefix + getFileName(src) + ".jpg", its longer side size. Returns its
	 * path, or null when src can't be read or the thumbnail can't be written.
	 */
	public static String createThumbnail(String src, String dir, String prefix, int size) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;

		int longer = Math.max(opts.outWidth, opts.outHeight);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		while (longer / (opts.inSampleSize * 2) >= size)
			opts.inSampleSize *= 2;
		Bitmap bitmap = getBitmapFromFile(new File(src), opts.inSampleSize).get();
		if (bitmap == null)
			return null;

		float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		// JPEG has no alpha: the image is drawn over white.
		Bitmap thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(thumbnail);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		recycleBitmap(bitmap);

		File thumbnailFile = new File(dir, prefix + getFileName(src) + ".jpg");
		try {
			writeJpeg(thumbnail, thumbnailFile);
		} catch (IOException e) {
			Log.e(TAG, "can't write " + thumbnailFile.getAbsolutePath(), e);
			return null;
		} finally {
			recycleBitmap(thumbnail);
		}
		return thumbnailFile.getAbsolutePath();
	}

	/**
	 * Renders page 0 of pdf to tempPath/getFileName(pdf).jpg and makes its ".icon_" thumbnail in
	 * thumbPath. Returns the page image's path, or null when the PDF can't be rendered.
	 */
	public static String PDF2JPG(File pdf, String tempPath, String thumbPath) {
		File outputFile = new File(tempPath, getFileName(pdf.getName()) + ".jpg");
		try {
			PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
			try {
				PdfRenderer.Page page = renderer.openPage(0);
				Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.WHITE);
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				page.close();
				writeJpeg(bitmap, outputFile);
				recycleBitmap(bitmap);
			} finally {
				renderer.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "can't render " + pdf.getAbsolutePath(), e);
			return null;
		}
		createThumbnail(outputFile.getAbsolutePath(), thumbPath, PDF_THUMBNAIL_PREFIX, PDF_THUMBNAIL_SIZE);
		return outputFile.getAbsolutePath();
	}

	public static Reference<Bitmap> getBitmapFromFile(File file, int sampleSize) {
		return Velbetor_UI.getBitmapFromFile(file, sampleSize);
	}

	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}

	private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/********************************************************************
	 * dialog
	 *******************************************************************/
	/**
	 * Shows an alert; a button is added only for a non-empty text.
	 */
	public static AlertDialog createAlertDialog(Context context, String title, String message, String neutral,
			String positive, String negative, DialogInterface.OnClickListener neutralListener,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(message);
		if (neutral != null && neutral.length() > 0)
			builder.setNeutralButton(neutral, neutralListener);
		if (positive != null && positive.length() > 0)
			builder.setPositiveButton(positive, positiveListener);
		if (negative != null && negative.length() > 0)
			builder.setNegativeButton(negative, negativeListener);
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
}
