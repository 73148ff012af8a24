/*
 * Shows one page bitmap inside a matrix-scaled ImageView fitted to the area given by
 * setChangePage. The user can pan, pinch-zoom between 1x and 3x, rotate in 90-degree steps, or
 * draw on a DrawArea overlay that is kept at the same scale and offset as the image. setChangePage
 * must come first: it stores the area size, then loads the page through the ChangePage callback,
 * and that first fit also creates the DrawArea. Touch handling does anything only once a
 * TouchEvent listener is set; each phase is handled for the current ACTION and then forwarded to
 * that listener, which also hears the zoom factor and offset after each pinch or drag step.
 * getDrawingCacheBitmap rebuilds a larger copy from a file, applying the crop list, the display
 * rotation and the drawing, and writes it as JPEG.
 */
package com.velbetor.InstantResult2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velbetor.InstantResult2.tools.DrawArea;
import com.velbetor.InstantResult2.tools.MyChopInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import velbetor.lib.Velbetor_UI;

public class MyImageViewFrameLayout extends FrameLayout {
    
    private static final String TAG = "MyImageViewFrameLayout";
    private static final boolean isDebug = false;
    private FrameLayout frameLayout;
    private ImageView imageView;

    private TouchEvent touchEvent;

    private Context context;
    private Bitmap bitmap;
    private BitmapFactory.Options options = new BitmapFactory.Options();

    /**
     * bitmapWidth/Height are the pixel size of the shown bitmap, or the view area when there is
     * none; bitmapRealWidth/Height are its fitted size at zoom 1; bitmapScaleWidth/Height are its
     * size at the live zoom.
     */
    private int bitmapWidth, bitmapHeight;
    public int bitmapRealWidth, bitmapRealHeight;
    public int bitmapScaleWidth, bitmapScaleHeight;

    /**
     * Size of the area the image is fitted into; set by setChangePage and read by every fit, clamp
     * and rotation pivot.
     */
    private int max_width, max_height;
    
    /**
     * real_angle sums the display rotations in degrees and stays within (-360, 360) because Java's
     * % keeps the sign; chop_angle is the rotation already applied to the decoded image while
     * saving, and it keeps its value between calls to getDrawingCacheBitmap.
     */
    private float real_angle = 0f, chop_angle = 0f;

    /**
     * transX/transY are the lowest allowed offsets (view size minus scaled size, negative when the
     * image is larger), the *_half values are the centring part of the live offsets, *_tmp are the
     * live offsets in the matrix, *_current the offsets committed at finger up, and tmpX/tmpY the
     * finger position at touch down.
     */
    private int transX, transX_half, transX_tmp, transX_current, tmpX;
    private int transY, transY_half, _transY_half, transY_tmp, transY_current, tmpY;
    private int imageViewCurrent = 0;

    /**
     * scaleX/scaleY are the fit scale at zoom 1; the *_tmp values are that scale times the live
     * zoom factor.
     */
    private float scaleX, scaleX_tmp, scaleY, scaleY_tmp;

    /**
     * Picks one scale for both axes so the image fits the area. A portrait image is first fitted
     * to the height and falls back to the width if it would overflow: in 1080x1920, 1000x2000
     * gives 0.96 (960 wide, zoomOrientation stays true), while 1000x1500 would be 1280 wide, so it
     * becomes 1080/1000 = 1.08 and zoomOrientation turns false. A landscape or square image is
     * always fitted to the width with no height check.
     */
    private void calculateBitmapWidthAndHeight(int width, int height) {
        if (bitmap != null) {
            bitmapWidth = width;
            bitmapHeight = height;
        } else {
            // With no bitmap the area size itself is used, so the scale works out to 1.
            bitmapWidth = max_width;
            bitmapHeight = max_height;
        }
        zoomOrientation = (bitmapWidth < bitmapHeight);
        if (zoomOrientation) {
            scaleX = scaleY = (float) max_height / bitmapHeight;
            if ((int)((float) bitmapWidth * scaleX) > max_width) {
                scaleX = scaleY = (float) max_width / bitmapWidth;
                zoomOrientation = false;
            }
        } else {
            scaleX = scaleY = (float) max_width / bitmapWidth;
        }
        bitmapRealWidth = (int) ((float) bitmapWidth * scaleX);
        bitmapRealHeight = (int) ((float) bitmapHeight * scaleY);
    }
    
    /**
     * Computes the scaled size and new offsets for zoom factor tmpVal, and records tmpVal in
     * tmpSize. The previous centring half is taken out of the live offset before the new one is
     * added, so calls must stay paired through the stored *_half fields. Horizontally the image is
     * re-centred: going from a fitted width of 1080 at zoom 1 to zoom 2 gives 2160, transX =
     * -1080, half = -540, so offset 0 becomes -540. Returns the index, with -1 replaced by
     * imageViewCurrent.
     */
    private int zoom_setScaleAndTrans_value(float tmpVal, int imageViewCurrent_tmp) {
        float _tmpVal = (tmpVal - 1f);
        tmpSize = tmpVal;

        if (imageViewCurrent_tmp == -1)
            imageViewCurrent_tmp = imageViewCurrent;

        scaleX_tmp = scaleX * tmpVal;
        scaleY_tmp = scaleY * tmpVal;

        bitmapScaleWidth = (int) ((float) bitmapWidth * scaleX_tmp);
        bitmapScaleHeight = (int) ((float) bitmapHeight * scaleY_tmp);

        transX_tmp -= transX_half;
        transY_tmp -= transY_half;

        transX = -(bitmapScaleWidth - max_width);
        transY = -(bitmapScaleHeight - max_height);

        transX_half = (transX) / 2;
        transY_half = (transY) / 2;

        // Vertically the zoom grows around the area's vertical centre and also scales the existing
        // offset: with max_height 1920, zoom 2 and no prior offset, the half becomes -960 + 0 =
        // -960.
        _transY_half = -(int)(max_height * _tmpVal / 2f);
        transY_half = _transY_half + (int)((float)transY_tmp * _tmpVal );

        transX_tmp += transX_half;
        transY_tmp += transY_half;
        return imageViewCurrent_tmp;
    }

    /**
     * Pushes the computed scale and offsets into the ImageView matrix and the DrawArea. It then
     * tells the listener the zoom factor and the offset as a fraction of the scaled image size,
     * for example -540 / 2160 = -0.25.
     */
    private void zoom_setScaleAndTrans_doit(float tmpVal, int imageViewCurrent_tmp) {
        matrix.reset();
        matrix.setScale(scaleX_tmp, scaleY_tmp);
        matrix.postTranslate(transX_tmp, transY_tmp);
        imageView.setImageMatrix(matrix);
        
        if (mDrawArea != null) {
            mDrawArea.setScale(scaleX_tmp);
            mDrawArea.setTranslate(transX_tmp, transY_tmp);
        }
        
        if (touchEvent!=null) {
            touchEvent.scale(tmpSize);
            touchEvent.translate((float)transX_tmp/bitmapScaleWidth, (float)transY_tmp/bitmapScaleHeight);
        }
    }

    /**
     * Used for local gestures: the offsets are clamped into range between computing and applying
     * them.
     */
    private void zoom_setScaleAndTrans_local(float tmpVal, int imageViewCurrent_tmp) {
        
        imageViewCurrent_tmp = zoom_setScaleAndTrans_value(tmpVal, imageViewCurrent_tmp);

        zoom_checkTransTmpRange();
        
        zoom_setScaleAndTrans_doit(tmpVal, imageViewCurrent_tmp);
    }
    
    /**
     * Same as the local variant but without zoom_checkTransTmpRange, so the computed offsets are
     * applied and reported as they are, even outside the normal range.
     */
    public void zoom_setScaleAndTrans_remote(float tmpVal, int imageViewCurrent_tmp) {
        
        imageViewCurrent_tmp = zoom_setScaleAndTrans_value(tmpVal, imageViewCurrent_tmp);

        zoom_setScaleAndTrans_doit(tmpVal, imageViewCurrent_tmp);
    }

    /**
     * A drag moves the image from the offsets committed at the last finger up by the finger's
     * distance from its down position, then clamps, applies and reports the result.
     */
    private void zoom_setTransValue(int tmpX, int tmpY) {
        this.transX_tmp = transX_current + tmpX;
        this.transY_tmp = transY_current + tmpY;
       
        zoom_checkTransTmpRange();
       
        zoom_setTrans(transX_tmp, transY_tmp);
        
        if (touchEvent!=null) {
            touchEvent.scale(tmpSize);
            touchEvent.translate((float)transX_tmp/bitmapScaleWidth, (float)transY_tmp/bitmapScaleHeight);
        }
    }
    
    /**
     * Sets and applies the offsets directly at the current scale. No clamping is done and the
     * listener is not told; only the DrawArea offset follows.
     */
    public void zoom_setTrans(int x, int y) {
        this.transX_tmp = x;
        this.transY_tmp = y;
  
        matrix.reset();
        matrix.setScale(scaleX_tmp, scaleY_tmp);
        matrix.postTranslate(transX_tmp, transY_tmp);
        imageView.setImageMatrix(matrix);
        
        if (mDrawArea != null) {
            mDrawArea.setTranslate(transX_tmp, transY_tmp);
        }
    }
    
    /**
     * On the axis the image was fitted by, a scaled size smaller than the area is centred: 960
     * wide in 1080 gives transX = 120 and offset 60. Otherwise each offset is kept between transX
     * (right or bottom edge at the area edge) and 0 (left or top edge at the area edge).
     */
    private void zoom_checkTransTmpRange() {
       
        if (zoomOrientation && bitmapScaleWidth < max_width) {
            transX_tmp = transX / 2;
        } else if ((this.transX_tmp) < transX) {
            this.transX_tmp = transX;
        } else if ((this.transX_tmp) > 0) {
            this.transX_tmp = 0;
        }

        if (!zoomOrientation && bitmapScaleHeight < max_height) {
            transY_tmp = transY / 2;
        } else if ((this.transY_tmp) < transY) {
            this.transY_tmp = transY;
        } else if ((this.transY_tmp) > 0) {
            this.transY_tmp = 0;
        }
    }

    /**
     * Only the sign of angle changes real_angle: a positive value adds 90, zero or negative
     * subtracts 90. The bitmap itself is rotated by the full angle and replaces the shown one. It
     * is then refitted at the committed zoom currentSize, clamped, and the DrawArea is rotated
     * about the area centre. A bitmap must already be shown, and the listener is not notified of
     * the change.
     */
    public Bitmap rotateImage(int imageViewCurrent_tmp, float angle) {

        if (angle > 0) {
            real_angle += 90f;
        } else {
            real_angle -= 90f;
        }
        real_angle = real_angle % 360f;

        matrix.reset();
        matrix.postRotate(angle / 1f, max_width / 2, max_height / 2);

        bitmap = Bitmap
                .createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight,
                        matrix, true);
        imageView.setImageBitmap(bitmap);

        calculateBitmapWidthAndHeight(bitmap.getWidth(), bitmap.getHeight());
        zoom_setScaleAndTrans_value(currentSize, imageViewCurrent_tmp);
        zoom_checkTransTmpRange();

        matrix.reset();
        matrix.postScale(scaleX_tmp, scaleY_tmp);
        matrix.postTranslate(transX_tmp, transY_tmp);
        imageView.setImageMatrix(matrix);

        if (mDrawArea != null) {
            mDrawArea.setRotate(angle, max_width / 2, max_height / 2);
            mDrawArea.setScale(scaleX_tmp);
            mDrawArea.setTranslate(transX_tmp, transY_tmp);
        }

        return bitmap;
    }

    private ChangePage changePage;

    /**
     * changePage must be set and must return a non-null bitmap, since the refit reads its width
     * and height.
     */
    public void setPageImage(int page) {
        {
            bitmap = changePage.getPageBitmap(page);
            imageView.setImageBitmap(bitmap);
        }
        zoom_scaleToFullScreen(bitmap, imageViewCurrent);
    }

    /**
     * The area size is stored before the page loads because the fit in setPageImage divides by it.
     */
    public void setChangePage(ChangePage changePage, Bitmap temp_bitmap, int page, int max_width, int max_height) {
        this.changePage = changePage;
        
        this.max_width = max_width;
        this.max_height = max_height;
        setPageImage(page);
    }

    /**
     * Live scaled size of the image in pixels, the same values as bitmapScaleWidth/Height after a
     * zoom step.
     */
    public int getImageWidth() {
        return (int) ((float)bitmapWidth * scaleX_tmp);
    }
    
    public int getImageHeight() {
        return (int) ((float)bitmapHeight * scaleY_tmp);
    }
    
    public float getImageScale() {
        return scaleX_tmp;
    }
    
    public float getImageTransLatationX() {
        return transX_tmp;
    }
    
    public float getImageTransLatationY() {
        return transY_tmp;
    }
    
    /**
     * Truncated to whole degrees and may be negative, e.g. -90 after one rotation with a
     * non-positive angle.
     */
    public int getImageAngle() {
        return (int)real_angle;
    }

    /**
     * Resets the zoom to defaultSize, zeroes the live and committed offsets and re-applies them
     * through the clamping path, which centres or bounds the result. The DrawArea is updated if
     * present, otherwise it is created here, so the first page shown always gets one.
     */
    private void zoom_scaleToFullScreen(Bitmap bitmap, int imageViewCurrent_tmp) {
        calculateBitmapWidthAndHeight(bitmap.getWidth(), bitmap.getHeight());
        
        currentSize = tmpSize = defaultSize;
        transY_tmp = 0;
        transX_tmp = 0;
        transY_current = 0;
        transX_current = 0;

        zoom_setScaleAndTrans_local(currentSize, imageViewCurrent_tmp);
        if (mDrawArea != null) {
            mDrawArea.setScale(scaleX_tmp);
            mDrawArea.setTranslate(transX_tmp, transY_tmp);
        } else {
            createDrawArea();
        }
    }

    public void scaleToFitCenter() {
        zoom_scaleToFullScreen(bitmap, imageViewCurrent);
    }

    private boolean zoomOrientation = false;

    /**
     * Chooses what a touch does: ACT_ZOOM pans and pinches, the three paint modes draw on the
     * DrawArea, and the others are only forwarded to the listener.
     */
    enum ACTION {
        ACT_ZOOM, ACT_FINGER, 
        ACT_PAINT_PEN, ACT_PAINT_ERASE, ACT_PAINT_LIGHTER, ACT_NONE
    };

    /**
     * currentSize is the zoom committed at finger up and the base for the next pinch; tmpSize is
     * the live zoom. tmpVal holds the finger distance at the second pointer's down, or -1 while no
     * pinch is in progress; the float parameters named tmpVal in the zoom methods hide it.
     */
    private float defaultSize = 1f, currentSize = defaultSize;
    private float tmpSize = currentSize;
    private int tmpVal = -1;

    public ACTION action = ACTION.ACT_ZOOM;

    /**
     * Collects every touch event and is cleared when a pointer lifts.
     */
    private VelocityTracker mVelocityTracker = VelocityTracker.obtain();

    private Matrix matrix = new Matrix();

    private DrawArea mDrawArea;

    public void lineStart(int x, int y, boolean erase) {
        
    }

    public void lineMove(int x, int y, boolean erase) {
        
    }

    public void lineStop(int x, int y, boolean erase) {
        
    }
    
    public void setTouchEvent(TouchEvent touchEvent) {
        this.touchEvent = touchEvent;
    }

    /**
     * Without a listener every event is consumed and nothing happens. x and y come from the first
     * pointer. getAction() keeps the pointer-index bits, so the pointer cases match only the first
     * or second finger; a third finger's down or up matches no case.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int count = event.getPointerCount();
        if (touchEvent==null) {
            return true;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        mVelocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_POINTER_1_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_2_DOWN:
                switch (action) {
                    case ACT_ZOOM:
                        // Finger distance is measured as |dx| + |dy|, not as a straight line.
                        tmpVal = Math.abs((int) (event.getX(0) - event.getX(1)))
                        + Math.abs((int) (event.getY(0) - event.getY(1)));
                        break;
                    case ACT_PAINT_PEN:
                        break;
                    case ACT_PAINT_ERASE:
                        break;
                    default:
                        break;
                }
                touchEvent.down2(action, x, y);
                break;
            case MotionEvent.ACTION_DOWN:
                // A touch down does anything here only once the DrawArea exists. In zoom mode it
                // records the start point and cancels any pinch; the paint modes start a stroke
                // for pointer 0, and only the erase mode passes true.
                if (mDrawArea != null) { 
                    switch (action) {
                        case ACT_ZOOM:
                            tmpX = x; tmpY = y;
                            tmpVal = -1;
                            break;
                        case ACT_PAINT_PEN:
                            mDrawArea
                            .pointDown((int) event.getX(),
                                    (int) event.getY(), event.getPointerId(0), false);
                            mDrawArea.invalidate();
                            break;
                        case ACT_PAINT_ERASE:
                            mDrawArea
                            .pointDown((int) event.getX(),
                                    (int) event.getY(), event.getPointerId(0), true);
                            mDrawArea.invalidate();
                            break;
                        case ACT_PAINT_LIGHTER:
                            mDrawArea
                            .pointDown((int) event.getX(),
                                    (int) event.getY(), event.getPointerId(0), false);
                            mDrawArea.invalidate();
                            break;
                        default:
                            break;
                    }
                }
                touchEvent.down(action, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                switch (action) {
                    case ACT_ZOOM:
                        if (tmpVal > 0 && event.getPointerCount() > 1) {
                            // pinch: zoom by the change of the finger distance, clamped to 1..3
                            int tmpValSize = 
                                (Math.abs((int) (event.getX(0) - event.getX(1))) + Math.abs((int) (event
                                        .getY(0) - event.getY(1))));
                            // For example, a start distance of 300 that grows to 500 with
                            // currentSize 1 gives 1 + 200 / 200 = 2; growing to 1000 would give
                            // 4.5 and is clamped to 3.
                            tmpSize = currentSize + (((float) (tmpValSize - this.tmpVal)) / 200);
                            if (tmpSize < 1f) {
                                tmpSize = 1f;
                            } else if (tmpSize > 3f) {
                                tmpSize = 3f;
                            }
                            zoom_setScaleAndTrans_local(tmpSize, -1);
                        } else {
                            int tmpX = x - this.tmpX;
                            int tmpY = y - this.tmpY;
                            // At the default zoom, a drag moves the image only while the
                            // horizontal distance from the down point is under 70 px; larger
                            // horizontal moves still reach the listener but leave the image where
                            // it is.
                            if(tmpSize!=defaultSize) {
                                zoom_setTransValue(tmpX, tmpY);
                            } else {
                                if ((Math.abs(tmpX)<70)) {
                                    zoom_setTransValue(tmpX, tmpY);
                                }
                            }
                        }
                        break;
                    case ACT_PAINT_PEN:
                        if (mDrawArea != null) {
                            // Each pointer is passed with its id, so several fingers can draw
                            // separate strokes.
                            for (int i = 0; i < count; i++) {
                                mDrawArea.pointMove((int) event.getX(i),
                                        (int) event.getY(i),
                                        event.getPointerId(i));
                            }
                            imageView.invalidate();
                            mDrawArea.invalidate();
                        }
                        break;
                    case ACT_PAINT_ERASE:
                        if (mDrawArea != null) {
                            for (int i = 0; i < count; i++) {
                                mDrawArea.pointMove((int) event.getX(i),
                                        (int) event.getY(i),
                                        event.getPointerId(i));
                            }
                            imageView.invalidate();
                            mDrawArea.invalidate();
                        }
                        break;
                    case ACT_PAINT_LIGHTER:
                        if (mDrawArea != null) {
                            for (int i = 0; i < count; i++) {
                                mDrawArea.pointMove((int) event.getX(i),
                                        (int) event.getY(i),
                                        event.getPointerId(i));
                            }
                            imageView.invalidate();
                            mDrawArea.invalidate();
                        }
                        break;
                    default:
                        break;
                }
                touchEvent.move(action, x, y);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
                mVelocityTracker.clear();
                // falls through to the release handling
            case MotionEvent.ACTION_UP:
                
                // Zoom mode commits the live offsets and zoom as the base for the next drag or
                // pinch; a zoom below the default is first reset to it and reapplied.
                switch (action) {
                    case ACT_ZOOM:
                        if (tmpSize<defaultSize){
                            tmpSize=defaultSize;
                            zoom_setScaleAndTrans_local(tmpSize,-1);
                        }
                        transX_current = transX_tmp;
                        transY_current = transY_tmp;
                        currentSize = tmpSize;
                        break;
                    case ACT_PAINT_PEN:
                        if (mDrawArea != null) {
                            // The stroke ends at the first pointer's position and id, whichever
                            // finger lifted.
                            mDrawArea.pointUp((int) event.getX(),
                                    (int) event.getY(),
                                    event.getPointerId(0));
                            mDrawArea.invalidate();
                        }
                        break;
                    case ACT_PAINT_ERASE:
                        if (mDrawArea != null) {
                            mDrawArea.pointUp((int) event.getX(),
                                    (int) event.getY(),
                                    event.getPointerId(0));
                            mDrawArea.invalidate();
                        }
                        break;
                    case ACT_PAINT_LIGHTER:
                        // A missing DrawArea is handled here by catching the NullPointerException,
                        // so nothing is drawn, as with the null checks in the other modes.
                        try { 
                            mDrawArea.pointUp((int) event.getX(),
                                    (int) event.getY(),
                                    event.getPointerId(0));
                            mDrawArea.invalidate();
                        } catch(NullPointerException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                touchEvent.up(action, x, y);
                break;
        }
        return true;
    }

    /**
     * Detaches the overlay from this layout and recycles it; returns false when there was none. A
     * later createDrawArea or page fit builds a new one.
     */
    public boolean removeDrawArea() {

        boolean removeOk = false;
        if (mDrawArea != null) {
            removeView(mDrawArea);
            mDrawArea.recycle();
            mDrawArea = null;
            removeOk = true;
        }
        return removeOk;

    }

    /**
     * The overlay is sized to the bitmap's pixel dimensions and follows the image through
     * setScale/setTranslate. Added as the last child, so it is drawn above the image.
     */
    public void createDrawArea() {
        if (mDrawArea == null) {
            mDrawArea = new DrawArea(context, bitmapWidth, bitmapHeight);
            mDrawArea.setScale(scaleX_tmp);
            mDrawArea.setTranslate(transX_tmp, transY_tmp);
            addView(mDrawArea);
        }
    }

    /**
     * The paint setters do nothing until the DrawArea exists.
     */
    public void Paint_StrokeWidth(int number) {
        if (mDrawArea != null) {
            mDrawArea.setStrokeWidth(number);
        }
    }

    public void Paint_LineColor(int c) {
        if (mDrawArea != null) {
            mDrawArea.setPaintColor(c);
        }
    }

    public void Paint_clipRect(Rect r) {
        if (mDrawArea != null) {
            mDrawArea.setClipRect(r);
        }
    }

    /**
     * The ImageView uses ScaleType.MATRIX so that setImageMatrix alone places and sizes the image.
     * The fitted size starts as the screen size until the first page is fitted.
     */
    public MyImageViewFrameLayout(Context c, MyData mData, Velbetor_UI nUI) {
        super(c);
        
        context = c;
        options.inJustDecodeBounds = true;
        frameLayout = nUI.createFrameLayout(this, 0, 0, 0, Gravity.LEFT | Gravity.TOP, 0,0,0,0);
        nUI.reSetUiPosition(frameLayout,0,0,0,3,Gravity.LEFT | Gravity.TOP,0,0,0,0);
        imageView = new ImageView(c);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        frameLayout.addView(imageView);
        bitmapRealWidth = nUI.screenWidth;
        bitmapRealHeight = nUI.screenHeight;
    }    

    /**
     * Supplies the pages; in this layout only getPageBitmap is called, from setPageImage.
     */
    interface ChangePage {
        int back();

        int next();

        int check(int page);

        void inSetPage();

        void postSetPage();

        String getString(int i);

        void inSetPageAfter();

        float getServerScaleH();

        File getData(int page);

        Bitmap getPageBitmap(int page);

        void preSetPage2Fail(int i);
        
        boolean preSetPage(boolean isFinger, int paperPage, boolean rememberPage);
    }

    /**
     * Listener for this view: scale gets the zoom factor, translate gets the offsets as fractions
     * of the scaled image size, and the down/move/up methods get each touch phase with the active
     * ACTION.
     */
    interface TouchEvent {

        public void rotate(float angle);
        
        public void scale(float scale);
        
        public void translate(float moveW, float moveH);

        public void down2(ACTION action, int x, int y);

        public void down(ACTION action, int x, int y);

        public void move(ACTION action, int x, int y);

        public void up(ACTION action, int x, int y);

    }

    /**
     * Returns a new Rect with the ImageView's drawing area in its own coordinates.
     */
    public Rect getImageViewRect() {
         Rect drawingRect = new Rect();
         imageView.getDrawingRect(drawingRect);
         return drawingRect;
    }
    
    /**
     * Builds an image from the file at path_bmp and writes it as JPEG at quality 95 to
     * path_bmp_save. It applies each crop in chopList with its rotation, then the display rotation
     * real_angle, then the drawing stretched over the result. The drawing is copied from the
     * DrawArea before decoding. The last crop entry may be rewritten to the final angle.
     */
    public void getDrawingCacheBitmap(String path_bmp, String path_bmp_save, List<MyChopInfo> chopList) {
        Bitmap imageBmp = null;

        Canvas canvas = new Canvas();
        Matrix matrix = new Matrix();
        Bitmap drawBitmap = null, curBitmap = null;

        {
           
            int mScale = 4;
            boolean sampleSize = false;
            
            if (mDrawArea != null) {
                drawBitmap = (mDrawArea).getBitmap().copy(Bitmap.Config.ARGB_4444, true);
            }
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            
            File imageFile = new File(path_bmp);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

            // Files wider than 5120 px are decoded at a quarter of each side, e.g. 6000x4000
            // becomes 1500x1000, and each crop rectangle is divided by the same 4 below.
            if (options.outWidth > 2560 * 2) {
                options.inSampleSize = mScale;
                sampleSize = true;
            }
            options.inMutable = true;
            options.inDither = false;
            options.inPurgeable = false;
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            // the field is set reflectively and ignored where it does not exist
            try {
                Field inNativeAlloc = BitmapFactory.Options.class
                .getField("inNativeAlloc");
                inNativeAlloc.setBoolean(options, true);
            } catch (IllegalArgumentException e) {
            } catch (SecurityException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            }
            // At most three decode attempts; each failed decode waits 100 ms, and the continue
            // skips the second wait at the end of the loop.
            int countTry = 3;
            
            // retry while the source image could not be decoded
            while (countTry-->0) {
                try {

                    curBitmap = BitmapFactory.decodeFile(
                            imageFile.getAbsolutePath(), options);
                    if (curBitmap == null) {
                        SystemClock.sleep(100);
                        continue;
                    }

                    int imgCenterW = curBitmap.getWidth() / 2;
                    int imgCenterH = curBitmap.getHeight() /2;

                    imageBmp = curBitmap;
                    int i = 0;
                    if (chopList != null && chopList.size() > 0) {
                        for (MyChopInfo myChopInfo : chopList) {
                            
                            Rect chopRect = myChopInfo.getRect();
                            if (sampleSize) {
                                chopRect.set(
                                        chopRect.left / mScale,
                                        chopRect.top / mScale, 
                                        chopRect.right / mScale, 
                                        chopRect.bottom / mScale);
                            }

                            // The image is rotated only by the difference between this crop's
                            // angle and the angle already applied, about the centre of the current
                            // image. The first crop rotates the decoded bitmap and later ones
                            // rotate the previous result.
                            if (chop_angle != myChopInfo.getAngle() ) {
                                float _angle = myChopInfo.getAngle() - chop_angle;
                                matrix.reset();
                                matrix.postRotate(_angle, 
                                        imgCenterW, 
                                        imgCenterH);
                                 
                                if (i == 0) {
                                    imageBmp = Bitmap.createBitmap(curBitmap,
                                            0, 0, imgCenterW * 2, imgCenterH * 2,
                                            matrix, true);
                                } else {
                                    imageBmp = Bitmap.createBitmap(imageBmp,
                                            0, 0, imgCenterW * 2, imgCenterH * 2,
                                            matrix, true);
                                }
                                chop_angle = myChopInfo.getAngle();
                            }
                            // Right and bottom of the rectangle are passed as the width and height
                            // of the cut.
                            imageBmp = Bitmap.createBitmap(imageBmp, 
                                    chopRect.left, chopRect.top, chopRect.right,
                                    chopRect.bottom);

                            imgCenterW = imageBmp.getWidth()/2;
                            imgCenterH = imageBmp.getHeight()/2;
                            
                            // After the last crop, any remaining difference to the display angle
                            // is applied. That entry is then given the rotated rectangle and
                            // real_angle, so a later save finds it at the display angle.
                            if (i == chopList.size() - 1 && myChopInfo.getAngle() != real_angle){
                                float _angle = real_angle - chop_angle;
                                
                                matrix.reset();
                                matrix.postRotate(_angle, 
                                        imgCenterW, 
                                        imgCenterH);
                                
                                imageBmp = Bitmap.createBitmap(imageBmp, 0, 0, imgCenterW * 2, imgCenterH * 2,
                                            matrix, true);
                                
                                imgCenterW = imageBmp.getWidth() / 2;
                                imgCenterH = imageBmp.getHeight()/2;

                                myChopInfo.setRect(MyData.rotateRect(myChopInfo.getRect(),real_angle));
                                myChopInfo.setAngle(real_angle);
                                
                                chop_angle = real_angle;
                            }
                            i++;
                        }
                    } else {
                        // Without crops the whole image is turned by the remaining angle:
                        // real_angle 90 with chop_angle 0 rotates 90 degrees about the centre.
                        float _angle = real_angle - chop_angle;
                        matrix.reset();
                        matrix.postRotate(_angle, 
                                imgCenterW, 
                                imgCenterH);
                        imageBmp = Bitmap.createBitmap(curBitmap, 
                                0, 
                                0, 
                                imgCenterW * 2, 
                                imgCenterH * 2,
                                matrix, 
                                true);
                        chop_angle = real_angle;
                    }
                    
                    canvas.setBitmap(imageBmp);
                    // The drawing is scaled separately per axis to cover the result, e.g. a
                    // 1000x750 drawing over a 2000x1500 image is doubled, and is drawn at the
                    // origin.
                    if (drawBitmap != null) {
                        float scaleWidth = (float)imageBmp.getWidth() / drawBitmap.getWidth();
                        float scaleHeight = (float)imageBmp.getHeight() / drawBitmap.getHeight();
                        matrix.reset();
                        matrix.postScale(scaleWidth, scaleHeight);
                        Bitmap mutable = Bitmap.createBitmap(drawBitmap, 0, 0, drawBitmap.getWidth(), drawBitmap.getHeight(), matrix,
                                true);
                        canvas.save();
                        canvas.drawBitmap(mutable, 0, 0, null);
                        canvas.restore();
                    }
                    
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    // a half-made image is not saved
                    imageBmp = null;
                }
                
                // Once a bitmap was decoded the loop ends, even if building the result ran out of
                // memory; only a failed decode is retried.
                if (curBitmap==null) {
                    SystemClock.sleep(100);
                } else {
                    break;
                }
                
            }
            
        }

        // Nothing is written, and the file is left as it was, when no image could be made.
        if (imageBmp == null)
            return;
        // Write errors are only printed; the caller gets no signal that saving failed.
        try {

            FileOutputStream fos = new FileOutputStream(new File(path_bmp_save));
            imageBmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
