/*
 * Renders pages of a PDF, opened through the PDF class, into ARGB_4444 bitmaps and can keep them
 * as PNG files in an output folder. getPageBimapFromFile reuses a cached page image when caching
 * is allowed and the file exists; otherwise it renders the page and may save it.
 * getThumbnailBitmapFromFile always renders and saves under a name the caller gives. A directory
 * is rejected with a log message and leaves no PDF open, so the page methods need a regular file.
 */
package com.velbetor.InstantResult2.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import velbetor.lib.Velbetor_UI;
import velbetor.lib.PDF;

public class PDFConvertImage {

    public enum PDF_STATUS {
        PDF_NOTHING,
        PDF_NEED_PASSWD,
        PDF_INVALID
    }

    private PDF pdf;
    private String outputPath;

    public PDFConvertImage(File file, int box, String passwd, String outputPath) {
        if (file.isDirectory()) {
            Log.e("velbetor", "file is failed");
        } else {
            pdf = new PDF(file, box, passwd);
            this.outputPath = outputPath;
        }
    }

    public PDF_STATUS checkValid(Context context) {
        if (!pdf.isValid()) {
            if (pdf.isInvalidPassword()) {
                return PDF_STATUS.PDF_NEED_PASSWD;
            } else {
                return PDF_STATUS.PDF_INVALID;
            }
        } else
            return PDF_STATUS.PDF_NOTHING;
    }

    public Bitmap getPageBimapFromFile(Velbetor_UI velbetor_ui, Bitmap src_bit, int mCurrentp, float scale, boolean isCanCash, int SampleSize_f) {
        Bitmap mBitmap = null;

        //check isCanCash must be true 、and getImage file exist
        if (isCanCash && getPdfImageFile(mCurrentp).exists()) {
            Log.d("velbetor", "file is exist");
            mBitmap = Velbetor_UI.getBitmapFromFile(getPdfImageFile(mCurrentp), SampleSize_f).get();
        } else {

            Log.d("velbetor", "file is not exist");

            // 檢查 Page Index
            if (mCurrentp < 0 || getPdfMaxPage() <= mCurrentp) {
                return null;
            }

            PDF.Size tmp = new PDF.Size();
            int err = pdf.getPageSize(mCurrentp, tmp); // 取得 pdf 尺寸
            // A nonzero code from getPageSize is turned into an unchecked exception.
            if (err != 0) {
                throw new RuntimeException("failed to getPageSize(2,...), error: "
                        + err);
            }

            int width, height;
            // The size is the page size times scale, truncated: a 600 by 800 page at scale 0.5
            // gives 300 by 400, and 1000 times scale, here 500, is passed to the renderer.
            width = (int) (tmp.width * scale);
            height = (int) (tmp.height * scale);

            PDF.Size size = new PDF.Size(width, height);

            // 開始轉 Bitmap
            int pagebytes[] = null;
            if (mCurrentp < getPdfMaxPage()) {
                // pdf dpi
                pagebytes = pdf.renderPage(mCurrentp, (int) (1000.0F * scale), 0, 0, 0,
                        false, false, size);
                // The rendered int array becomes the pixels of a bitmap that is size.width by
                // size.height.
                mBitmap = Bitmap.createBitmap(pagebytes, size.width, size.height,
                        Bitmap.Config.ARGB_4444);

                WeakReference<Bitmap> WeakRef = new WeakReference<Bitmap>(mBitmap);

                // check outputPath is not empty too
                if (isCanCash && !outputPath.equals("")) {
                    writePhotoPng(WeakRef.get(), getPdfImageFile(mCurrentp));
                }

                mBitmap = WeakRef.get();
            }
        }

        return mBitmap;
    }

    public File getPdfImageFile(int pageIndex) {
        // Page files are numbered from 1 with four digits: index 0 maps to 0001.png and index 11
        // maps to 0012.png.
        return new File(outputPath + "/" + String.format("%04d", pageIndex + 1) + ".png");
    }

    public int getPdfMaxPage() {
        return pdf.getPageCount();
    }

    /**
     * Writes PNG, for which the quality value 0 is ignored. Errors are printed and not passed on;
     * a file that could not be written whole is deleted.
     */
    private static void writePhotoPng(Bitmap data, File file) {
        // try-with-resources closes the stream before the catch block runs, so the delete acts on
        // a closed file.
        try (FileOutputStream os = new FileOutputStream(file)) {
            if (!data.compress(Bitmap.CompressFormat.PNG, 0, os))
                throw new IOException("can't write " + file);
            os.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
            file.delete();
        }
    }

    /**
     * Renders the page the same way as getPageBimapFromFile but never reads a cache; the PNG is
     * written to outputPath/fileName only when both are non-empty.
     */
    public Bitmap getThumbnailBitmapFromFile(int pageIndex, float scale, int SampleSize_f, String fileName) {

        Bitmap mBitmap = null;

        // 檢查 Page Index
        if (pageIndex < 0 || getPdfMaxPage() <= pageIndex) {
            return null;
        }

        PDF.Size tmp = new PDF.Size();
        int err = pdf.getPageSize(pageIndex, tmp); // 取得 pdf 尺寸

        if (err != 0) {
            throw new RuntimeException("failed to getPageSize(2,...), error: "
                    + err);
        }

        int width, height;
        width = (int) (tmp.width * scale);
        height = (int) (tmp.height * scale);

        PDF.Size size = new PDF.Size(width, height);

        // 開始轉 Bitmap
        int pagebytes[] = null;
        if (pageIndex < getPdfMaxPage()) {
            // pdf dpi
            pagebytes = pdf.renderPage(pageIndex, (int) (1000.0F * scale), 0, 0, 0,
                    false, false, size);
            mBitmap = Bitmap.createBitmap(pagebytes, size.width, size.height,
                    Bitmap.Config.ARGB_4444);

            WeakReference<Bitmap> WeakRef = new WeakReference<Bitmap>(mBitmap);

            // check outputPath is not empty too
            if (outputPath != null && !outputPath.equals("") && fileName != null && !fileName.equals(""))
                writePhotoPng(WeakRef.get(), new File(outputPath, fileName));

            mBitmap = WeakRef.get();
        }

        return mBitmap;
    }
}
