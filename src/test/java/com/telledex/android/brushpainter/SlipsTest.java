/*
 * Checks single app behaviours through the running app with AppDriver: a locked layer refusing
 * strokes, the zoom limit on a horizontally flipped view, a shape width restored after restart,
 * undo after colour balance, eyedropper bounds at the canvas edge, and what long presses open.
 * fillLayer bucket-fills the blank current layer and waits until the corner pixel takes the
 * colour. Each test starts its own app and reads the results back as pixels, the display matrix or
 * the views shown.
 */
package com.telledex.android.brushpainter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telledex.android.brushpainter.engine.BrushPainterView;

import java.time.Duration;

import jp.co.telteno.tabpaint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mended slips of the existing code, each through the running app. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

	private AppDriver d;

	/** Bucket fill of the whole (blank) current layer with the current colour. */
	private void fillLayer(int color) {
		// Sets the colour directly rather than through the picker.
		d.activity.mColor.setColor(color);
		d.click(R.id.toolBacket);
		d.drag(300, 400);
		// The fill is not done when the tap returns, so the test waits until pixel (0,0) has the
		// colour.
		d.waitFor(() -> d.pixel(0, 0) == color);
	}

	@Test
	public void lockedLayerGetsNoStrokeAndTellsTheUser() {
		d = AppDriver.start();
		d.drag(100, 100, 200, 100);
		d.click(R.id.toolLayer);
		d.click(R.id.layer_lock);
		d.click(R.id.overlay);
		// A stroke on the locked layer, which must leave no paint at its middle.
		d.drag(100, 300, 200, 300, 300, 300);
		assertEquals(0, d.pixel(200, 300));
		// nothing committed either: still the one undo step of the first stroke
		assertEquals("1", ((TextView) ((ViewGroup) d.view(R.id.toolUndo)).getChildAt(1)).getText().toString());
		assertEquals(d.activity.getString(R.string.layer_locked),
				((TextView) d.dialog().findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void zoomLimitKeepsAFlippedViewFlipped() {
		d = AppDriver.start();
		d.click(R.id.toolHFlip);
		// Three pinches push the zoom below its floor; the x scale stays negative, so the flip
		// survives, at a magnitude of 0.1, and the label reads 10%.
		for (int i = 0; i < 3; i++) d.pinch(1000, 220, 0);
		float[] m = new float[9];
		BrushPainterView.displayMatrix.getValues(m);
		assertEquals(-0.1f, m[Matrix.MSCALE_X], 0.001f);
		assertEquals(0.1f, m[Matrix.MSCALE_Y], 0.001f);
		assertEquals("10%", ((TextView) d.view(R.id.layerZoom)).getText().toString());
	}

	@Test
	public void restoredShapeWidthIsDrawn() {
		d = AppDriver.start();
		d.click(R.id.toolShape);
		d.click(R.id.toolDetail);
		((SeekBar) d.activity.mOverlay.findViewWithTag(1).findViewById(R.id.slider)).setProgress(29);
		d.click(R.id.overlay);
		// Restart so the width comes only from stored settings.
		d.controller.pause().stop().destroy();

		d = AppDriver.start();
		d.click(R.id.toolShape);
		d.drag(100, 100, 300, 300);
		// a 30 px wide outline around the left edge x = 100
		assertNotEquals(0, d.pixel(86, 200));
		assertNotEquals(0, d.pixel(113, 200));
		assertEquals(0, d.pixel(140, 200));
	}

	@Test
	public void undoAfterColorBalanceRestoresEveryPixel() {
		d = AppDriver.start();
		fillLayer(Color.GRAY);
		d.click(R.id.toolFilter);
		d.click(R.id.filterChoiceBalanceButton);
		((SeekBar) d.view(R.id.filterBalanceREDSlider)).setProgress(200);
		d.click(R.id.filterBalanceApply);
		d.waitFor(() -> !d.activity.mOverlay.isShown());
		// (599,799) is the last pixel of the 600 by 800 canvas; checking it and (0,0) covers both
		// ends.
		assertNotEquals(Color.GRAY, d.pixel(599, 799));
		d.click(R.id.toolUndo);
		assertEquals(Color.GRAY, d.pixel(599, 799));
		assertEquals(Color.GRAY, d.pixel(0, 0));
	}

	@Test
	public void eyedropperTakesTheLastColumnAndRowAndIgnoresBeyond() {
		d = AppDriver.start();
		fillLayer(Color.RED);
		d.activity.mColor.setColor(Color.BLUE);
		d.click(R.id.toolSpoit);
		// The last column and row, (599,799), are inside the canvas, so the pick takes the red
		// fill.
		d.drag(599, 799);
		assertEquals(Color.RED, d.activity.mColor.currentColor);
		d.activity.mColor.setColor(Color.BLUE);
		// (600,800) lies one beyond the canvas, so the colour stays blue.
		d.drag(600, 800);
		assertEquals(Color.BLUE, d.activity.mColor.currentColor);
	}

	/** A long press as a finger gives it: down, held past the long-press time, up. */
	private void longPress(int id) {
		View v = d.view(id);
		long t = SystemClock.uptimeMillis();
		// Down at (5,5) in the view; the main looper then advances 100 ms past the long-press
		// timeout before the up.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void longPressOpensOnlyWhatItShould() {
		d = AppDriver.start();
		longPress(R.id.toolPen);
		View list = d.view(R.id.penlist);
		d.idle();
		// The pen tool becomes selected and the pen list is the same view, not replaced by a new
		// one.
		assertTrue(d.view(R.id.toolPen).isSelected());
		assertSame(list, d.view(R.id.penlist));
		d.click(R.id.overlay);

		longPress(R.id.toolSetting);
		d.idle();
		// A long press on settings starts PrefsActivity and leaves no overlay open.
		assertEquals(PrefsActivity.class.getName(),
				shadowOf(d.activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(d.activity.mOverlay.isShown());
	}
}
