package com.telledex.android.brushpainter.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telledex.android.brushpainter.Config;

/**
 * A transparent view over the painter. While the protect_canvas setting is on it is shown and
 * takes every touch, so nothing reaches the canvas; otherwise it is gone.
 */
public class CanvasProtector extends View {
	private static final String LOG_TAG = "CanvasProtector";

	public CanvasProtector(Context context) {
		super(context);
		// Config has already been read when the layout is inflated.
		if (!isInEditMode()) {
			setState();
		}
	}

	public CanvasProtector(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			setState();
		}
	}

	// Applies the protect_canvas setting.
	public void setState() {
		if (Config.DEBUG) Log.d(LOG_TAG, "setState: " + Config.protect_canvas);
		setVisibility(Config.protect_canvas ? VISIBLE : GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only reached while shown: the touch is consumed.
		return true;
	}
}
