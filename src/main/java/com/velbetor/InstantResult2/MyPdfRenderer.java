/*
 * Shows a PDF's pages as a scrolling list, and turns a PDF's first page into a JPEG plus
 * thumbnail. The constructor opens the file with the platform PdfRenderer and builds a ListView.
 * Its adapter makes one row per page, each an ImageView inside a FrameLayout. Every row bind
 * starts a background task that renders that page and sets the bitmap on the UI thread. The one
 * renderer is shared by the adapter and all of its tasks, and width by height sizes every row. The
 * static create method uses no instance state.
 */
package com.velbetor.InstantResult2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Unity;

public class MyPdfRenderer {
    private Context context;
    PdfRenderer pdfRenderer;
    File file;
    int width;
    int height;
    ListView listView;

    @TargetApi(21)
    public MyPdfRenderer(Context context, String path, int width, int height){
        this.context = context;
        // width and height must be set before the adapter below is built, because the adapter's
        // constructor reads them for its layout params.
        this.width = width;
        this.height = height;
        file = new File(path);
        // If the file cannot be opened, pdfRenderer stays null and the adapter reports zero rows
        // instead of failing; the file is closed again.
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(descriptor);
        }catch(IOException e){
            Log.e("aaa", "e=" + e.getMessage() , e);
            e.printStackTrace();
            if (descriptor != null)
                try { descriptor.close(); } catch (IOException ignored) { }
        }
        MyListAdapter adapter = new MyListAdapter(context, pdfRenderer);
        listView = new ListView(context);
        listView.setAdapter(adapter);
    }

    /**
     * Renders page 0 of file at one pixel per point and writes it into outputPath as a quality-100
     * JPEG, named from Unity.getFileName of the file name plus ".jpg". It then makes a thumbnail
     * of that JPEG in thumbnail_path with the ".icon_" prefix and MyData.THUMBNAIL_SIZE. An
     * IOException is logged and swallowed, so the caller gets no failure signal.
     */
    public static void create(File file, String outputPath, String thumbnail_path){
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer myPdfRenderer = new PdfRenderer(descriptor);
            PdfRenderer.Page mPage = myPdfRenderer.openPage(0);
            int width = mPage.getWidth(), height = mPage.getHeight();
            Bitmap bitmap1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            mPage.render(bitmap1, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // The page is closed before its renderer, since PdfRenderer keeps at most one page
            // open and expects it closed first.
            mPage.close();
            myPdfRenderer.close();
            // A fresh bitmap starts fully transparent and render paints only page content.
            // Flooding a mutable ARGB_8888 copy with white and drawing the render back on top
            // flattens the page onto white, because JPEG stores no alpha.
            Bitmap newBitmap = bitmap1.copy(Bitmap.Config.ARGB_8888, true);
            Canvas mCanvas = new Canvas(newBitmap);
            mCanvas.drawColor(Color.WHITE);
            mCanvas.drawBitmap(bitmap1, 0, 0, null);
            File outputFile = new File(outputPath, Unity.getFileName(file.getName()) + ".jpg");
            Log.e("Unity", "outputFile: " + outputFile.getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(outputFile);
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // fos is closed first, so the whole JPEG is on disk when the thumbnail is made from
            // it.
            Unity.createThumbnail(outputFile.getAbsolutePath() , thumbnail_path ,  ".icon_" , MyData.THUMBNAIL_SIZE);
        }catch(IOException e){
            Log.e("aaa", "e=" + e.getMessage() , e);
            e.printStackTrace();
            if (descriptor != null)
                try { descriptor.close(); } catch (IOException ignored) { }
        }
    }

    private class MyListAdapter extends MyBaseAdapter {
        private Context context;
        private PdfRenderer renderer;
        FrameLayout.LayoutParams p;

        public MyListAdapter(Context context, PdfRenderer pdfRenderer) {
            super(context, R.layout.main, R.id.mainlayout);
            this.context = context;
            renderer = pdfRenderer;
            // One LayoutParams object, width by height and centred, is shared by both views of
            // every row.
            p = new FrameLayout.LayoutParams(width, height);
            p.gravity = Gravity.CENTER;
        }

        @TargetApi(21)
        @Override
        public int getCount() {
            return (renderer == null)? 0 : renderer.getPageCount();
        }

        @Override
        public void myView_create(MyBaseAdapter.ViewHolder holder, int position) {
            // holder.v[0] is the FrameLayout and holder.v[1] its ImageView child; myView_setting
            // casts index 1 to ImageView.
            holder.v = new View[2];
            holder.v[0] = new FrameLayout(context);
            holder.v[1] = new ImageView(context);
            ((FrameLayout)holder.v[0]).addView(holder.v[1]);
            holder.main.addView(holder.v[0]);
            holder.v[0].setLayoutParams(p);
            holder.v[1].setLayoutParams(p);
        }

        @Override
        public void myView_setting(MyBaseAdapter.ViewHolder holder, int position) {
            // Positions past the page count are skipped, so openPage is never asked for them.
            if(position < getCount()){
                ImageView myImageView = (ImageView) holder.v[1];
                pdfAsyncTask task = new pdfAsyncTask(myImageView, renderer);
                task.execute(position);
            }
        }

        class pdfAsyncTask extends AsyncTask<Integer, Void, Bitmap> {
            private ImageView myImageView;
            private PdfRenderer renderer;
            private PdfRenderer.Page page;
            private Matrix m;
            private Matrix m2;

            public pdfAsyncTask(ImageView imageView, PdfRenderer renderer){
                myImageView = imageView;
                this.renderer = renderer;
                m = new Matrix();
                m2 = new Matrix();
            }

            @Override
            protected Bitmap doInBackground(Integer... params) {
                // Runs off the UI thread. m is a new identity Matrix, so the page is drawn
                // unscaled at the origin into a bitmap of its own size in points, not the row
                // size.
                page = renderer.openPage(params[0]);
                int width = page.getWidth(), height = page.getHeight();
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                page.render(bitmap, null, m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // The page is closed before returning so the renderer can open another page.
                page.close();
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                myImageView.setImageBitmap(result);
                myImageView.invalidate();
            }
        }
    }
}
