/*
 * Holds a bitmap decoded from a drawable resource, together with an id, a current position and a
 * separate start position. The Point passed in is stored as is, so the position setters also
 * change the caller's object.
 */
package com.velbetor.InstantResult2.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

public class ColorBall {

    private Bitmap bitmap;
    private Point point;
    private Point start_point;
    private int id;

    public ColorBall(Context context, int id, int resource, Point point) {
        this.id = id;
        bitmap = BitmapFactory.decodeResource(context.getResources(), resource);
        this.point = point;
        // The start position begins at the origin and does not depend on the current position.
        start_point = new Point(0, 0);
    }

    public int getWidthOfBall() {
        return bitmap.getWidth();
    }

    public int getHeightOfBall() {
        return bitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getX() {
        return point.x;
    }

    public int getY() {
        return point.y;
    }

    public int getID() {
        return id;
    }

    public void setX(int x) {
        point.x = x;
    }

    public void setY(int y) {
        point.y = y;
    }

    /**
     * The float setters truncate toward zero, so 12.7 becomes 12 and -3.9 becomes -3.
     */
    public void setX(float x) {
        point.x = (int) x;
    }

    public void setY(float y) {
        point.y = (int) y;
    }

    public int getStartX() {
        return start_point.x;
    }

    public int getStartY() {
        return start_point.y;
    }

    public void setStartX(float x) {
        start_point.x = (int) x;
    }

    public void setStartY(float y) {
        start_point.y = (int) y;
    }

    public void setStartPoint(float x, float y) {
        start_point.x = (int) x;
        start_point.y = (int) y;
    }

    /**
     * Returns the stored Point itself, so changes made to it move the start position.
     */
    public Point getStartPoint() {
        return start_point;
    }
}
