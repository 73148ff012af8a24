/*
 * Pairs a rotation angle with a crop rectangle; the constructor takes a whole-number angle, while
 * the setter also accepts fractions.
 */
package com.velbetor.InstantResult2.tools;

import android.graphics.Rect;

public class MyChopInfo {

    private float angle;
    private Rect rect;

    public MyChopInfo(int angle, Rect rect) {
        this.angle = angle;
        this.rect = rect;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getAngle() {
        return angle;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public Rect getRect() {
        return rect;
    }
}
