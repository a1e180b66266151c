package com.telledex.android.brushpainter.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.telledex.android.brushpainter.Config;

/**
 * Holds the pixels of a selection while it is moved or resized. mClipBitmap is null when nothing
 * is held.
 */
public class ClipBoard {
	private static final String LOG_TAG = "ClipBoard";

	public Bitmap mClipBitmap;

	// the selection bounds at cut time, and where the clip bitmap lay
	private RectF mClipBounds = new RectF();
	private Rect mClipRect = new Rect();

	private RectF mPasteBounds = new RectF();
	private Matrix mMatrix = new Matrix();
	private Matrix mMapMatrix = new Matrix();
	private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public ClipBoard() {
	}

	public void clear() {
		if (mClipBitmap != null) {
			mClipBitmap.recycle();
			mClipBitmap = null;
		}
		mClipBounds.setEmpty();
		mClipRect.setEmpty();
	}

	/**
	 * Copies the pixels of the current layer inside selectPath. The layer is left as it is; the
	 * caller erases and commits the cut.
	 */
	public void cut(Path selectPath, DrawingLayer layer) {
		clear();
		selectPath.computeBounds(mClipBounds, true);
		mClipBounds.roundOut(mClipRect);
		if (Config.DEBUG) Log.d(LOG_TAG, "cut: " + mClipRect);
		// An empty selection holds nothing.
		if (mClipRect.isEmpty()) return;

		mClipBitmap = Bitmap.createBitmap(mClipRect.width(), mClipRect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mClipBitmap);
		canvas.translate(-mClipRect.left, -mClipRect.top);
		canvas.clipPath(selectPath);
		canvas.drawBitmap(layer.currentLayer.bitmap, 0, 0, null);
	}

	/**
	 * Draws the clip so that its cut-time selection bounds fill the current bounds of selectPath.
	 * With commit the target is cleared first, so it holds exactly one copy.
	 */
	public void paste(Path selectPath, Canvas target, boolean commit) {
		if (mClipBitmap == null) return;
		selectPath.computeBounds(mPasteBounds, true);
		mMapMatrix.setRectToRect(mClipBounds, mPasteBounds, Matrix.ScaleToFit.FILL);
		mMatrix.setTranslate(mClipRect.left, mClipRect.top);
		mMatrix.postConcat(mMapMatrix);
		if (Config.DEBUG) Log.d(LOG_TAG, "paste: " + mPasteBounds + " commit=" + commit);
		if (commit) {
			target.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		target.drawBitmap(mClipBitmap, mMatrix, mPaint);
	}
}
