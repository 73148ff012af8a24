/*
 * A view that draws strokes into an offscreen ARGB_4444 bitmap, or erases them from it, and shows
 * the bitmap with a scale and an offset. pointDown, pointMove and pointUp remove the offset and
 * scale from touch positions, so the path is kept in bitmap coordinates. On each frame, onDraw
 * first commits the current path to the bitmap and then draws the bitmap scaled and shifted.
 * setRotate and setClipRect replace the bitmap and point the shared canvas at the new one.
 */
package com.velbetor.InstantResult2.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.view.View;

/**
 * @Description 繪圖區畫筆類
 */
public class DrawArea extends View {

    private final static String TAG = "DrawArea";
    private final static boolean isDebug = false;

    private int mWidth, mHeight;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    Path mPath;
    Paint mPaint;
    private Xfermode xFermode_erase; // 橡皮擦

    // 設定筆刷寬度
    private int mSorkeWidth;

    // 設定顏色
    private int mPaintColor;

    // 畫布縮放
    private float mScale;

    // 畫布偏移
    private float mTranslateX, mTranslateY;

    // 畫布旋轉
    private float mAngle, mPX, mPY;

    /**
     * Used both for display in onDraw and for the rotation in setRotate, and returned by
     * getMatrix, so it holds whichever of these ran last.
     */
    private Matrix matrix;

    public DrawArea(Context c, int width, int height) {
        super(c);
        mWidth = width;
        mHeight = height;
        setFocusable(true);
        setFocusableInTouchMode(true);

        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_4444);
        mCanvas = new Canvas(mBitmap);
        this.xFermode_erase = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        matrix = new Matrix();

        // 畫筆路徑
        mPath = new Path();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The path in progress is painted into the bitmap on every frame, so a stroke shows while
        // it is still being drawn.
        if (mPath != null && mPaint != null) mCanvas.drawPath(mPath, mPaint);

        matrix.reset();
        // Scale is applied before the offset, so the offset is in screen pixels; mScale starts at
        // 0, and nothing appears until setScale gives it a positive value.
        matrix.postScale(mScale, mScale);
        matrix.postTranslate(mTranslateX, mTranslateY);
        canvas.drawBitmap(mBitmap, matrix, null);
    }

    public void pointDown(int x, int y, int type, boolean isEraseMode) {
        // A new paint is built on each touch-down, so a width or color changed in the middle of a
        // stroke only takes effect from the next stroke; in erase mode, CLEAR makes the stroked
        // pixels transparent.
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setPathEffect(new CornerPathEffect(10));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(mSorkeWidth);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setXfermode(isEraseMode ? xFermode_erase : null);
        p.setColor(mPaintColor);

        // Inverse of the display mapping: with scale 2 and offset (100, 50), a touch at (300, 250)
        // becomes ((300-100)/2, (250-50)/2) = (100, 100). setScale must have set a nonzero scale
        // first.
        final int tmpX = (int) (x - mTranslateX);
        final int tmpY = (int) (y - mTranslateY);

        this.mPaint = p;
        mPath.reset();
        mPath.moveTo((int) (tmpX / mScale), (int) (tmpY / mScale));
    }

    public void pointMove(int x, int y, int type) {
        final int tmpX = (int) (x - mTranslateX);
        final int tmpY = (int) (y - mTranslateY);
        mPath.lineTo((int) (tmpX / mScale), (int) (tmpY / mScale));
    }

    public void pointUp(int x, int y, int type) {
        final int tmpX = (int) (x - mTranslateX);
        final int tmpY = (int) (y - mTranslateY);
        mPath.lineTo((int) (tmpX / mScale), (int) (tmpY / mScale));
        // Commits the finished stroke and clears the path, so onDraw stops redrawing it.
        mCanvas.drawPath(mPath, mPaint);
        mPath.reset();
    }

    public void setStrokeWidth(int strokeWidth) {
        mSorkeWidth = strokeWidth;
    }

    public void setPaintColor(int _color) {
        mPaintColor = _color;
    }

    public void setTranslate(float tX, float tY) {
        mTranslateX = tX;
        mTranslateY = tY;
        invalidate();
    }

    public void setScale(float scale) {
        mScale = scale;
        invalidate();
    }

    // angle: 角度
    // px, py 旋轉圓心
    public void setRotate(float angle, float px, float py) {
        mAngle = angle;
        mPX = px;
        mPY = py;

        // Rotates the content about (px, py) with filtering. The result is sized to hold the
        // rotated image, so width and height can grow. No redraw is requested here.
        matrix.reset();
        matrix.postRotate(mAngle, mPX, mPY);
        Bitmap tmpBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mWidth, mHeight, matrix, true);
        mBitmap = convert(tmpBitmap, Bitmap.Config.ARGB_4444);

        mWidth = mBitmap.getWidth();
        mHeight = mBitmap.getHeight();
        mCanvas.setBitmap(mBitmap);
    }

    public void setClipRect(Rect chopRect) {
        Bitmap tmpBitmap = Bitmap.createBitmap(mBitmap, chopRect.left, chopRect.top, chopRect.right, chopRect.bottom);
        mBitmap = convert(tmpBitmap, Bitmap.Config.ARGB_4444);

        // 重設畫布
        mWidth = mBitmap.getWidth();
        mHeight = mBitmap.getHeight();
        mCanvas.setBitmap(mBitmap);
        invalidate();
    }

    public void recycle() {
        mBitmap.recycle();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Copies a bitmap into a new one of the same size in the given pixel format by drawing it at
     * the origin.
     */
    private Bitmap convert(Bitmap bitmap, Bitmap.Config config) {
        Bitmap convertedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                config);

        Canvas canvas = new Canvas(convertedBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return convertedBitmap;
    }

}
