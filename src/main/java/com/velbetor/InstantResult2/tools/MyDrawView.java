package com.velbetor.InstantResult2.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.velbetor.InstantResult2.R;

/**
 * The crop frame laid over the image: a rectangle with a ColorBall (R.drawable.left_top) at each
 * corner. A ball follows the finger and its two neighbours follow it, so the frame stays a
 * rectangle. Ball positions are the top-left corners of their bitmaps.
 */
public class MyDrawView extends View {

	// Corners in order: left-top, left-bottom, right-bottom, right-top. Balls 0 and 1 share x, as
	// do 2 and 3; balls 0 and 3 share y, as do 1 and 2.
	private final ColorBall[] colorBalls = new ColorBall[4];
	private final float startLeft, startTop, startRight, startBottom;
	private final Paint paint = new Paint();
	private int ballId = -1;

	public MyDrawView(Context context, float left, float top, float right, float bottom) {
		super(context);
		startLeft = left;
		startTop = top;
		startRight = right;
		startBottom = bottom;
		for (int i = 0; i < colorBalls.length; i++)
			colorBalls[i] = new ColorBall(context, i, R.drawable.left_top, new Point());
		resetColorBalls();

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		setFocusable(true);
	}

	/**
	 * Puts the balls back on the corners the view was made with.
	 */
	public void resetColorBalls() {
		colorBalls[0].setX(startLeft);
		colorBalls[0].setY(startTop);
		colorBalls[1].setX(startLeft);
		colorBalls[1].setY(startBottom);
		colorBalls[2].setX(startRight);
		colorBalls[2].setY(startBottom);
		colorBalls[3].setX(startRight);
		colorBalls[3].setY(startTop);
		ballId = -1;
		invalidate();
	}

	/**
	 * left and top are the top-left ball's position, right and bottom the bottom-right ball's; the
	 * frame itself reaches one ball size further.
	 */
	public Rect getRect() {
		int left = Math.min(colorBalls[0].getX(), colorBalls[2].getX());
		int right = Math.max(colorBalls[0].getX(), colorBalls[2].getX());
		int top = Math.min(colorBalls[0].getY(), colorBalls[2].getY());
		int bottom = Math.max(colorBalls[0].getY(), colorBalls[2].getY());
		return new Rect(left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect rect = getRect();
		int ball_width = colorBalls[0].getWidthOfBall();
		int ball_height = colorBalls[0].getHeightOfBall();
		canvas.drawRect(rect.left, rect.top, rect.right + ball_width, rect.bottom + ball_height, paint);
		for (ColorBall ball : colorBalls)
			canvas.drawBitmap(ball.getBitmap(), ball.getX(), ball.getY(), null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ballId = -1;
			for (ColorBall ball : colorBalls) {
				if (x >= ball.getX() && x <= ball.getX() + ball.getWidthOfBall() && y >= ball.getY()
						&& y <= ball.getY() + ball.getHeightOfBall()) {
					ballId = ball.getID();
					// The start point keeps where the finger took the ball, so it does not jump.
					ball.setStartPoint(x - ball.getX(), y - ball.getY());
					break;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (ballId >= 0) {
				ColorBall ball = colorBalls[ballId];
				float newX = x - ball.getStartX(), newY = y - ball.getStartY();
				ball.setX(newX);
				ball.setY(newY);
				// The ball sharing this one's x and the one sharing its y move with it.
				colorBalls[ballId ^ 1].setX(newX);
				colorBalls[3 - ballId].setY(newY);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			ballId = -1;
			break;
		}
		return true;
	}
}
