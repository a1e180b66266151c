package com.telledex.android.brushpainter.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import com.telledex.android.brushpainter.Config;

import java.util.List;

/**
 * Draws the interpolated stroke points as round dabs. The inner renderers of the airbrush and blur
 * pens extend it, so every other member stays private: a non-private name here would hide the
 * enclosing pen's member of the same name.
 */
public class BrushRenderer {

	private static final String LOG_TAG = "BrushRenderer";

	protected final RectF drawRect = new RectF();
	protected final Rect weRect = new Rect();
	protected int waterEdgeSize, waterEdgeAlpha, waterEdgeValue;
	/** The paint colour at init. Black means erasing (DST_OUT), and then no water edge. */
	protected int origColor;
	protected boolean previewDrawing;

	private final Paint dabPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float hardness = 1;
	private boolean mix;
	private float mixColorRatio, mixAlphaRatio, mixExtRatio;
	// 筆に残った色: alpha 0..1 and premultiplied RGB, carried from dab to dab within a stroke.
	private boolean carrying;
	private float carryA, carryR, carryG, carryB;

	void init(Paint paint, Object[] penConfig) {
		origColor = paint.getColor();
		// Only slots 5-12 (AbstractPen.CONFIG_HARDNESS .. CONFIG_WATER_EDGE_VALUE) are read: the
		// points already carry size and alpha, and only some pens have the slots past 15.
		hardness = (Float) penConfig[AbstractPen.CONFIG_HARDNESS];
		mix = (Boolean) penConfig[AbstractPen.CONFIG_MIX];
		mixColorRatio = (Float) penConfig[AbstractPen.CONFIG_MIX_COLOR_RATIO];
		mixAlphaRatio = (Float) penConfig[AbstractPen.CONFIG_MIX_ALPHA_RATIO];
		mixExtRatio = (Float) penConfig[AbstractPen.CONFIG_MIX_EXT_RATIO];
		waterEdgeSize = (Integer) penConfig[AbstractPen.CONFIG_WATER_EDGE_SIZE];
		waterEdgeAlpha = (Integer) penConfig[AbstractPen.CONFIG_WATER_EDGE_ALPHA];
		waterEdgeValue = (Integer) penConfig[AbstractPen.CONFIG_WATER_EDGE_VALUE];
		carrying = false;
		carryA = 0;
		if (Config.DEBUG)
			Log.d(LOG_TAG, "init color=" + Integer.toHexString(origColor) + " hardness=" + hardness
					+ " mix=" + mix + " waterEdge=" + waterEdgeSize);
	}

	/**
	 * Draws the last added points ({x, y, diameter, alpha}) through drawBrush and returns the
	 * covered rect in bitmap coordinates.
	 */
	protected RectF drawStroke(Canvas canvas, Bitmap bitmap, Paint paint, List<float[]> points,
			int added) {
		drawRect.setEmpty();
		synchronized (points) {
			int len = points.size();
			for (int i = len - added; i < len; i++) {
				float[] p = points.get(i);
				float r = drawBrush(canvas, bitmap, paint, p[0], p[1], p[2] / 2, p[3]);
				drawRect.union(p[0] - r, p[1] - r, p[0] + r, p[1] + r);
			}
		}
		if (drawRect.isEmpty())
			return drawRect;
		drawRect.inset(-2, -2);
		// 水彩ペン: the filter leaves pixels within its size of the rect border alone, so the rect
		// is grown by that size first.
		if (waterEdgeSize > 0 && origColor != Color.BLACK) {
			weRect.set(Math.round(drawRect.left), Math.round(drawRect.top),
					Math.round(drawRect.right), Math.round(drawRect.bottom));
			weRect.inset(-waterEdgeSize, -waterEdgeSize);
			WaterEdgeFilter.filter(bitmap, weRect, waterEdgeSize, waterEdgeAlpha, waterEdgeValue);
		}
		return drawRect;
	}

	/**
	 * One round dab, opaque out to hardness * radius and fading to nothing at radius, composited
	 * with the xfermode of paint. The caller's paint is not changed. Returns the covered radius.
	 */
	protected float drawBrush(Canvas canvas, Bitmap bitmap, Paint paint, float x, float y,
			float radius, float alpha) {
		if (!(radius > 0))
			return 0;
		if (radius < 0.5f) {
			// A dab smaller than a pixel is drawn one pixel wide, faded by the area it covers.
			alpha *= radius * radius * 4;
			radius = 0.5f;
		}
		int color = origColor | 0xff000000;
		// No mixing while erasing (black with DST_OUT) or on the blank preview bitmap.
		if (mix && !previewDrawing && !(origColor == Color.BLACK && paint.getXfermode() != null)) {
			pickUp(bitmap, x, y, radius);
			// The ratios are the brush's own share: 1 paints plain origColor, 0 only what it carries.
			float rest = 1 - mixColorRatio;
			int r = Color.red(origColor), g = Color.green(origColor), b = Color.blue(origColor);
			if (carryA > 0) {
				r = Math.round(r + (carryR / carryA - r) * rest);
				g = Math.round(g + (carryG / carryA - g) * rest);
				b = Math.round(b + (carryB / carryA - b) * rest);
			}
			color = Color.rgb(r, g, b);
			alpha *= 1 - (1 - carryA) * (1 - mixAlphaRatio);
		}
		dabPaint.setColor(color);
		dabPaint.setAlpha(Math.max(0, Math.min(255, Math.round(alpha * 255))));
		dabPaint.setXfermode(paint.getXfermode());
		if (hardness < 1) {
			dabPaint.setShader(new RadialGradient(x, y, radius, new int[] { color,
					color & 0x00ffffff }, new float[] { hardness, 1 },
					Shader.TileMode.CLAMP));
		} else {
			dabPaint.setShader(null);
		}
		canvas.drawCircle(x, y, radius, dabPaint);
		// 1 px more for the anti-aliased rim
		return radius + 1;
	}

	/**
	 * Picks up the colour under the dab: carry = sample + (carry - sample) * ext, so a larger ext
	 * ratio carries the colour further along the stroke.
	 */
	private void pickUp(Bitmap bitmap, float x, float y, float radius) {
		int step = Math.max(1, (int) (radius / 4));
		float lim = (radius + 0.5f) * (radius + 0.5f);
		float sa = 0, sr = 0, sg = 0, sb = 0;
		int n = 0;
		int y1 = Math.min(bitmap.getHeight() - 1, (int) (y + radius));
		int x1 = Math.min(bitmap.getWidth() - 1, (int) (x + radius));
		for (int py = Math.max(0, (int) (y - radius)); py <= y1; py += step) {
			for (int px = Math.max(0, (int) (x - radius)); px <= x1; px += step) {
				float dx = px + 0.5f - x, dy = py + 0.5f - y;
				if (dx * dx + dy * dy > lim)
					continue;
				int c = bitmap.getPixel(px, py);
				float a = Color.alpha(c) / 255f;
				sa += a;
				sr += Color.red(c) * a;
				sg += Color.green(c) * a;
				sb += Color.blue(c) * a;
				n++;
			}
		}
		// Off the bitmap: the brush keeps what it carries.
		if (n == 0)
			return;
		float keep = carrying ? mixExtRatio : 0;
		carryA = sa / n + (carryA - sa / n) * keep;
		carryR = sr / n + (carryR - sr / n) * keep;
		carryG = sg / n + (carryG - sg / n) * keep;
		carryB = sb / n + (carryB - sb / n) * keep;
		carrying = true;
	}

	void drawPreview(Canvas canvas, Bitmap bitmap, Paint paint, List<float[]> points, int count) {
		previewDrawing = true;
		try {
			drawStroke(canvas, bitmap, paint, points, count);
		} finally {
			previewDrawing = false;
		}
	}
}
