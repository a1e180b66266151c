/*
 * Picks colours: each stroke point inside the canvas reads the pixel at that spot in the layer's
 * edit bitmap and makes it the activity's current colour. Nothing is drawn, so getDirty returns
 * null. The sub-type, one of the three SPOIT_ values, is set only through CONFIG_SPOIT and is
 * reported back by getDetail.
 */
package com.telledex.android.brushpainter.engine;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import com.telledex.android.brushpainter.Config;

import java.util.Map;

import jp.co.telteno.tabpaint.R;

public class PenTypeSpoit extends AbstractPen {
	private static final String LOG_TAG = "PenTypeSpoit";
	
	public static final int SPOIT_ALL		= 0;
	public static final int SPOIT_CURRENT	= 1;
	public static final int SPOIT_TOP		= 2;
	
	public PenTypeSpoit(DrawingPen _aParent) {
		super(_aParent);

		penType = DrawingPen.TYPE_SPOIT;
		aPenName = R.string.tool_spoit;
		STATE_PENCONFIG = "DrawingPen.Spoit";

		initState();
	}

	@Override
	public void initState() {
		// Every reset returns to SPOIT_ALL.
		mPenSubType = SPOIT_ALL;
	}

	@Override
	protected boolean drawPoint(Canvas canvas, float px, float py, float x, float y,
			float pressure, float size) {
		// Points outside the bitmap (negative, or >= width/height) are ignored. Returning true
		// in both branches keeps the stroke going.
		if (x < 0 || y < 0 || x >= aLayer.canvasWidth || y >= aLayer.canvasHeight) {
			return true;
		} else {
			// Coordinates are truncated, so x = 10.9 samples column 10.
			int pixelColor = aLayer.editBitmap.getPixel((int)x, (int)y);
			aActivity.mColor.setColor(pixelColor);
			return true;
		}
	}

	@Override
	public Rect getDirty(Matrix canvasMatrix) {
		return null;
	}
	
	@Override
	public void setAttribute(int attr, Object value) {
		// Only CONFIG_SPOIT is handled; other attributes, and the base setAttribute, are skipped.
		switch(attr) {
		case CONFIG_SPOIT:
			if (Config.DEBUG) {
				Log.d(LOG_TAG, "spoit type="+value);
			}
			mPenSubType = (Integer)value;
			break;
		}
	}

	@Override
	public Map<Integer, Object> getDetail() {
		Map<Integer, Object> detail = super.getDetail();
		detail.put(CONFIG_SPOIT, mPenSubType);
		return detail;
	}
}
