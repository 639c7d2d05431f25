/*
 * Shows a bitmap fitted inside the view with a padding margin and lets the user drag the four
 * corners of a crop rectangle over it. onDraw runs initRects when needed to compute the image,
 * frame and crop rectangles from the view and bitmap sizes, and onSizeChanged marks them stale.
 * Touch events hit-test the corners with getPressedDot, and moveClipDot resizes mClipRect while
 * keeping it inside the drawn image and at least the minimum size. In clip mode onDraw shades the
 * image outside the crop and draws its border and dots; otherwise it stretches the frame
 * nine-patch around the image. getClipRect reports the crop as fractions of the drawn image.
 */
package com.torrivio.screenshot.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ScreenshotView extends View {

	Bitmap mBitmap = null;
	Bitmap mFrame = null;
	/**
	 * Where the bitmap is drawn, in view pixels; also the bound every corner drag is clamped to.
	 */
	Rect mDesRect = new Rect();
	/**
	 * Image rectangle grown by mPaddings on each side and spanning the whole view on the axis the
	 * image fills; the nine-patch frame is stretched into it.
	 */
	Rect mFrameRect = new Rect();
	/**
	 * Current crop in view pixels; initRects resets it to mDesRect, and only the move*Dot methods
	 * change it.
	 */
	Rect mClipRect = new Rect();
	Rect mClipSrcRect = new Rect();
	Rect mSrcRect = new Rect();
	NinePatch mNinePatch;
	Path mPath = new Path();
	/**
	 * True by default, so the crop overlay rather than the frame is drawn until
	 * setClipMode(false).
	 */
	boolean mClipMode = true;
	/**
	 * Set by the first drag move of a corner, cleared whenever initRects resets the crop.
	 */
	boolean mClipped = false;
	boolean mClipDotPressed = false;
	private int mWhichDotPressed = -1; //0, 1, 2, 3; -1 when none
	/**
	 * Dash pattern of 5 px on and 5 px off, started 1 px in, used for the crop border.
	 */
	PathEffect mEffects = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
	float mLastX, mLastY;  //last touch point

	/**
	 * Cleared by onSizeChanged so the next onDraw refits the rectangles to the new size.
	 */
	boolean mRectInitialized = false;

	int mPaddings = 0;
	int mMinClipWidth = 0;
	int mClipDotRadius = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Set on the canvas in onDraw, it adds anti-aliasing and bitmap filtering to every draw,
	 * smoothing the scaled bitmap.
	 */
	PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	private static final int DOT_LEFT_TOP_PRESSED = 0;
	private static final int DOT_RIGHT_TOP_PRESSED = 1;
	private static final int DOT_LEFT_BOTTOM_PRESSED = 2;
	private static final int DOT_RIGHT_BOTTOM_PRESSED = 3;

	private static final float FRAME_PADDING = 7.0f; // 7dip
	private static final float MIN_CLIP_WIDTH = 40.0f; // 40dip
	private static final float CLIP_DOT_RADIUS = 5.0f; // 5dip

	public ScreenshotView(Context context) {
		super(context);
		initPaddings(context);
	}

	public ScreenshotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaddings(context);
	}

	public ScreenshotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaddings(context);
	}

	public boolean clipped() {
		return mClipped;
	}

	private void initPaddings(Context context) {
		// The dip constants become whole pixels by truncation; at density 3.0 the padding is 21
		// px, the minimum crop side 120 px and the dot radius 15 px.
		mPaddings = (int) (FRAME_PADDING * context.getResources()
				.getDisplayMetrics().density);
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		mMinClipWidth = (int) (MIN_CLIP_WIDTH * context.getResources()
				.getDisplayMetrics().density);
		mClipDotRadius = (int) (CLIP_DOT_RADIUS * context.getResources()
				.getDisplayMetrics().density);
	}

	/**
	 * Fits the bitmap into the view less mPaddings on each side, keeping its aspect ratio and
	 * centring it on the looser axis, then resets the crop to the whole image. Does nothing
	 * without a bitmap and relies on the view already having its laid-out size.
	 */
	public void initRects() {
		if (mBitmap != null) {
			mRectInitialized = true;
			int screenW = getWidth();
			int screenH = getHeight();
			int w = getWidth() - mPaddings * 2;
			int h = getHeight() - mPaddings * 2;
			int imgWidth = mBitmap.getWidth();
			int imgHeight = mBitmap.getHeight();

			float ratio = (float) w / (float) h;
			float imgRatio = (float) imgWidth / (float) imgHeight;
			// View relatively wider than the image: height fills and width is scaled; else width
			// fills. Example: a 1080x1920 view with 21 px padding leaves 1038x1878 (ratio 0.553);
			// a 1080x1920 bitmap (0.5625) takes the else branch, newH = 1038*1920/1080 = 1845 by
			// integer division, so mDesRect is (21, 37, 1059, 1882) and mFrameRect is (0, 16,
			// 1080, 1903).
			if (ratio > imgRatio) {
				int newW = imgWidth * h / imgHeight;
				mDesRect.set((screenW - newW) / 2, mPaddings, (screenW - newW)
						/ 2 + newW, screenH - mPaddings);
				mFrameRect.set((screenW - newW) / 2 - mPaddings, 0,
						(screenW - newW) / 2 + newW + mPaddings, screenH);
			} else {
				int newH = w * imgHeight / imgWidth;
				mDesRect.set(mPaddings, (screenH - newH) / 2, screenW
						- mPaddings, (screenH - newH) / 2 + newH);
				mFrameRect.set(0, (screenH - newH) / 2 - mPaddings, screenW,
						(screenH - newH) / 2 + newH + mPaddings);
			}
			mSrcRect.set(0, 0, imgWidth, imgHeight);
			mClipRect.set(mDesRect);
			mClipped = false;
		}
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public void setFrame(Bitmap bitmap) {
		mFrame = bitmap;
		// Uses the bitmap's own nine-patch chunk, so its stretchable areas decide how the frame
		// grows.
		mNinePatch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
	}

	/**
	 * Recycled bitmaps must not be drawn again; onDraw skips everything while mBitmap is null and
	 * skips the frame while mNinePatch is null.
	 */
	public void release() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		mNinePatch = null;

		if (mFrame != null) {
			mFrame.recycle();
			mFrame = null;
		}
	}

	public void setClipMode(boolean clipMode) {
		mClipMode = clipMode;
	}

	public boolean clipMode() {
		return mClipMode;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mRectInitialized = false;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mBitmap != null) {
			if (!mRectInitialized) {
				initRects();
			}

			// Refits when the drawn image no longer fits the padded area, which also throws away
			// the user's crop.
			int w = getWidth() - mPaddings * 2;
			int h = getHeight() - mPaddings * 2;
			if ((mDesRect.right - mDesRect.left) > w
					|| (mDesRect.bottom - mDesRect.top) > h) {
				initRects();
			}

			canvas.setDrawFilter(pfd);
			canvas.drawBitmap(mBitmap, mSrcRect, mDesRect, mPaint);

			if (!mClipMode) {
				if (mNinePatch != null) {
					mNinePatch.draw(canvas, mFrameRect);
				}
			} else {
				mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				mPaint.setColor(0x80000000);
				canvas.save();
				// DIFFERENCE removes the crop from the clip, so the half-transparent black fill
				// darkens only the image outside the crop; restore drops that clip before the
				// border is drawn.
				canvas.clipRect(mClipRect, Region.Op.DIFFERENCE);

				canvas.drawRect(mDesRect, mPaint);
				canvas.restore();

				//draw dashed clip border
				if (mClipDotPressed) {
					mPaint.setColor(0xffff0000);
				} else {
					mPaint.setColor(0xff00ff00);
				}
				mPaint.setStyle(Paint.Style.STROKE);
				// Integer division: 21 px padding gives a 10 px stroke.
				mPaint.setStrokeWidth(mPaddings / 2);
				mPath.rewind();
				mPath.moveTo(mClipRect.left, mClipRect.top);
				mPath.lineTo(mClipRect.right, mClipRect.top);
				mPath.lineTo(mClipRect.right, mClipRect.bottom);
				mPath.lineTo(mClipRect.left, mClipRect.bottom);
				mPath.close();
				mPaint.setPathEffect(mEffects);
				canvas.drawPath(mPath, mPaint);

				mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawCircle(mClipRect.left, mClipRect.top, mClipDotRadius,
						mPaint);
				canvas.drawCircle(mClipRect.right, mClipRect.top,
						mClipDotRadius, mPaint);
				canvas.drawCircle(mClipRect.right, mClipRect.bottom,
						mClipDotRadius, mPaint);
				canvas.drawCircle(mClipRect.left, mClipRect.bottom,
						mClipDotRadius, mPaint);
			}
		}
	}

	/**
	 * Returns the crop as fractions from 0 to 1 of the drawn image, so it can be mapped onto the
	 * full-size bitmap. Example: with mDesRect (21, 37, 1059, 1882), a crop left of 540 gives (540
	 * - 21) / 1038 = 0.5.
	 */
	public RectF getClipRect() {
		RectF ret = new RectF();
		float width = mDesRect.right - mDesRect.left;
		float height = mDesRect.bottom - mDesRect.top;
		float left = mClipRect.left - mDesRect.left;
		float right = mClipRect.right - mDesRect.left;
		float top = mClipRect.top - mDesRect.top;
		float bottom = mClipRect.bottom - mDesRect.top;
		ret.set(left / width, top / height, right / width, bottom / height);
		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;

		// A down near a corner returns true at once so the view keeps getting this gesture's
		// moves; any other down is handed to super.onTouchEvent.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mClipDotPressed = false;
			float x = event.getX();
			float y = event.getY();

			mWhichDotPressed = getPressedDot(mClipRect, x, y);
			if (mWhichDotPressed >= 0) {
				mClipDotPressed = true;
				mLastX = x;
				mLastY = y;
				postInvalidate();
				return ret;
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Moves change nothing unless the gesture started on a corner.
			if (mClipDotPressed) {
				mClipped = true;
				float x = event.getX();
				float y = event.getY();
				int dx = (int) (x - mLastX);
				int dy = (int) (y - mLastY);
				moveClipDot(dx, dy);
				// Deltas are measured from the previous move, not from the down point. Only the whole
				// pixels moved are taken from them; the fraction carries into the next move.
				mLastX += dx;
				mLastY += dy;
				postInvalidate();
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			mClipDotPressed = false;
			postInvalidate();
		}
		ret = super.onTouchEvent(event);

		return ret;
	}

	/**
	 * Dispatches on the corner chosen at the down event; with -1 nothing moves.
	 */
	private void moveClipDot(float dx, float dy) {
		switch (mWhichDotPressed) {
		case DOT_LEFT_BOTTOM_PRESSED:
			moveLeftBottomDot(dx, dy);
			break;
		case DOT_LEFT_TOP_PRESSED:
			moveLeftTopDot(dx, dy);
			break;
		case DOT_RIGHT_TOP_PRESSED:
			moveRightTopDot(dx, dy);
			break;
		case DOT_RIGHT_BOTTOM_PRESSED:
			moveRightBottomDot(dx, dy);
			break;
		}
	}

	/**
	 * Moves only the left and bottom edges. For each edge it first enforces the minimum size, then
	 * clamps to mDesRect, so the image bounds win. Example with a 120 px minimum: right at 300 and
	 * a drag leaving left at 250 resets left to 180.
	 */
	private void moveLeftBottomDot(float dx, float dy) {
		mClipRect.left += dx;
		mClipRect.bottom += dy;

		if ((mClipRect.right - mClipRect.left) < mMinClipWidth) {
			mClipRect.left = mClipRect.right - mMinClipWidth;
		}
		if (mClipRect.left < mDesRect.left) {
			mClipRect.left = mDesRect.left;
		}

		if ((mClipRect.bottom - mClipRect.top) < mMinClipWidth) {
			mClipRect.bottom = mClipRect.top + mMinClipWidth;
		}
		if (mClipRect.bottom > mDesRect.bottom) {
			mClipRect.bottom = mDesRect.bottom;
		}
	}

	/**
	 * Same two steps as moveLeftBottomDot, applied to the right and bottom edges.
	 */
	private void moveRightBottomDot(float dx, float dy) {
		mClipRect.right += dx;
		mClipRect.bottom += dy;

		if ((mClipRect.right - mClipRect.left) < mMinClipWidth) {
			mClipRect.right = mClipRect.left + mMinClipWidth;
		}
		if (mClipRect.right > mDesRect.right) {
			mClipRect.right = mDesRect.right;
		}

		if ((mClipRect.bottom - mClipRect.top) < mMinClipWidth) {
			mClipRect.bottom = mClipRect.top + mMinClipWidth;
		}
		if (mClipRect.bottom > mDesRect.bottom) {
			mClipRect.bottom = mDesRect.bottom;
		}
	}

	/**
	 * Same two steps, applied to the right and top edges.
	 */
	private void moveRightTopDot(float dx, float dy) {
		mClipRect.right += dx;
		mClipRect.top += dy;

		if ((mClipRect.right - mClipRect.left) < mMinClipWidth) {
			mClipRect.right = mClipRect.left + mMinClipWidth;
		}
		if (mClipRect.right > mDesRect.right) {
			mClipRect.right = mDesRect.right;
		}

		if ((mClipRect.bottom - mClipRect.top) < mMinClipWidth) {
			mClipRect.top = mClipRect.bottom - mMinClipWidth;
		}
		if (mClipRect.top < mDesRect.top) {
			mClipRect.top = mDesRect.top;
		}
	}

	/**
	 * Same two steps, applied to the left and top edges.
	 */
	private void moveLeftTopDot(float dx, float dy) {
		mClipRect.left += dx;
		mClipRect.top += dy;

		if ((mClipRect.right - mClipRect.left) < mMinClipWidth) {
			mClipRect.left = mClipRect.right - mMinClipWidth;
		}
		if (mClipRect.left < mDesRect.left) {
			mClipRect.left = mDesRect.left;
		}

		if ((mClipRect.bottom - mClipRect.top) < mMinClipWidth) {
			mClipRect.top = mClipRect.bottom - mMinClipWidth;
		}
		if (mClipRect.top < mDesRect.top) {
			mClipRect.top = mDesRect.top;
		}
	}

	/* return value: 0, 1, 2, 3;
	 * -1 means not pressed
	 * */
	private int getPressedDot(Rect rect, float x, float y) {
		float left = rect.left;
		float top = rect.top;
		float right = rect.right;
		float bottom = rect.bottom;

		// The hit radius is three times the drawn dot radius, 45 px at density 3.0. Corners are
		// tried top-left, top-right, bottom-right, bottom-left and the first hit wins, which
		// matters only when corners lie within two hit radii of each other.
		float radius = mClipDotRadius * 3;

		if (inRange(x, y, left, top, radius)) {
			return 0;
		}
		if (inRange(x, y, right, top, radius)) {
			return 1;
		}
		if (inRange(x, y, right, bottom, radius)) {
			return 3;
		}
		if (inRange(x, y, left, bottom, radius)) {
			return 2;
		}

		return -1;
	}

	/**
	 * Compares straight-line distance; a point exactly on the radius counts as a hit.
	 */
	private boolean inRange(float x, float y, float cX, float cY, float radius) {
		double tmp = (x - cX) * (x - cX) + (y - cY) * (y - cY);
		double dis = Math.sqrt(tmp);
		float disF = (float) dis;
		if (disF > radius) {
			return false;
		} else {
			return true;
		}
	}
}
