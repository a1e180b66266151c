package com.telledex.android.brushpainter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import jp.co.telteno.tabpaint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bucket, gradient, shapes, eyedropper sources, the three filters, undo and redo: each from its buttons. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	private static final int BLACK = Color.BLACK, RED = Color.RED, BLUE = Color.BLUE, GREY = 0xff808080;

	private AppDriver d;
	private BrushPainterActivity a;

	private void start() {
		d = AppDriver.start();
		a = d.activity;
	}

	/** Selects a tool, then its re-tap opens the sub-tool menu, where the entry named tag is picked. */
	private void subTool(int tool, String tag) {
		d.click(tool);
		d.click(tool);
		a.mOverlay.findViewWithTag(tag).performClick();
		d.idle();
	}

	/** A view of the open option panel's row for attribute key. */
	private <T extends View> T row(int key, int id) {
		return a.mOverlay.findViewWithTag(key).findViewById(id);
	}

	/** Set-up: a solid rectangle on the current layer, the drawing thread held off. */
	private void rect(int color, int l, int t, int r, int b) {
		Paint p = new Paint();
		p.setColor(color);
		synchronized (a.mPainter.getHolder()) {
			new Canvas(a.mLayer.currentLayer.bitmap).drawRect(l, t, r, b, p);
		}
	}

	private void pixels(int color, int... xy) {
		for (int i = 0; i < xy.length; i += 2)
			assertEquals(xy[i] + "," + xy[i + 1], Integer.toHexString(color), Integer.toHexString(d.pixel(xy[i], xy[i + 1])));
	}

	/** Pixels of the layer in the box that are neither blank nor opaque: anti-aliased edges. */
	private int partial(int l, int t, int r, int b) {
		int n = 0;
		for (int y = t; y < b; y++)
			for (int x = l; x < r; x++) {
				int alpha = Color.alpha(d.pixel(x, y));
				if (alpha > 0 && alpha < 255) n++;
			}
		return n;
	}

	/** The undo or redo button as shown: its counter, then + when enabled or - when not. */
	private String counter(int id) {
		ViewGroup b = d.view(id);
		return ((TextView) b.getChildAt(1)).getText() + (b.getChildAt(0).isEnabled() ? "+" : "-");
	}

	/** A bucket tap, waiting for its fill task to colour the tapped pixel. */
	private void fill(int x, int y) {
		d.drag(x, y);
		d.waitFor(() -> d.pixel(x, y) == a.mColor.currentColor);
	}

	@Test
	public void bucketFillsWithinItsThresholdAndInsideASelection() {
		start();
		rect(GREY, 100, 100, 200, 200);
		rect(0xffa0a0a0, 200, 100, 300, 200); // 32 from grey: within the default threshold 50
		rect(0xffd0d0d0, 300, 100, 400, 200); // 80 from grey
		a.mColor.setColor(RED);
		d.click(R.id.toolBacket);
		fill(150, 150);
		pixels(RED, 100, 100, 299, 199);
		pixels(0xffd0d0d0, 300, 150);
		pixels(0, 150, 99, 150, 200);
		assertEquals("1+", counter(R.id.toolUndo));
		d.click(R.id.toolUndo);
		pixels(GREY, 150, 150);

		// threshold 20, set in the option panel: only the grey square
		d.click(R.id.toolDetail);
		((SeekBar) row(21, R.id.slider)).setProgress(20);
		d.click(R.id.overlay);
		fill(150, 150);
		pixels(RED, 199, 199);
		pixels(0xffa0a0a0, 200, 150);
		// a blank seed fills the blank layer around the squares, whose alpha is too far off
		a.mColor.setColor(BLUE);
		fill(50, 50);
		pixels(BLUE, 599, 799, 250, 250);
		pixels(RED, 150, 150);

		// inside a selection only
		d.click(R.id.toolSelect);
		d.drag(100, 300, 200, 400);
		d.click(R.id.toolBacket);
		a.mColor.setColor(BLACK);
		fill(150, 350);
		pixels(BLACK, 102, 302, 198, 398);
		pixels(BLUE, 98, 350, 202, 350, 150, 500);
	}

	@Test
	public void gradientLinearFadesAndCircleGoesToTheSecondColour() {
		start();
		a.mColor.setColor(RED); // the second colour stays white
		subTool(R.id.toolBacket, "gradient");
		d.drag(100, 400, 500, 400);
		pixels(RED, 50, 700, 90, 10);
		pixels(0, 500, 100, 590, 790);
		int mid = d.pixel(300, 10);
		assertEquals(0x80, Color.alpha(mid), 4);
		assertEquals(Color.alpha(mid), Color.alpha(d.pixel(300, 790)), 2);
		d.click(R.id.toolUndo);

		d.click(R.id.toolDetail);
		d.click(R.id.grad_circle);
		d.click(R.id.grad_color1);
		d.click(R.id.overlay);
		d.drag(300, 400, 400, 400);
		assertTrue(Color.green(d.pixel(300, 400)) < 4);
		pixels(Color.WHITE, 300, 510, 0, 0, 599, 799);
		int half = d.pixel(300, 450);
		assertEquals(0xff, Color.alpha(half));
		assertEquals(0x80, Color.green(half), 4);
		assertEquals(Color.green(half), Color.green(d.pixel(350, 400)), 2);
		// a circle dragged back to its start has no radius, and draws nothing
		String undo = counter(R.id.toolUndo);
		d.drag(300, 400, 400, 400, 300, 400);
		assertEquals(undo, counter(R.id.toolUndo));

		// the transparent colour erases: gone left of the start, half at the middle, kept past the end
		a.mColor.setColor(0);
		d.click(R.id.toolDetail);
		d.click(R.id.grad_linear);
		d.click(R.id.overlay);
		d.drag(100, 400, 500, 400);
		pixels(0, 50, 400);
		pixels(Color.WHITE, 550, 400);
		assertEquals(0x80, Color.alpha(d.pixel(300, 700)), 4);
	}

	@Test
	public void shapesOutlinedFilledAntiAliasedOrNotAndACurveOfTwoTouches() {
		start();
		subTool(R.id.toolShape, "rectangle");
		d.drag(100, 100, 300, 200);
		pixels(BLACK, 96, 150, 304, 150, 200, 96, 200, 204);
		pixels(0, 200, 150, 94, 150);
		assertEquals(0, partial(80, 80, 320, 220));
		d.click(R.id.toolDetail);
		row(22, R.id.check).performClick();
		d.click(R.id.overlay);
		d.drag(350, 100, 550, 200);
		pixels(BLACK, 450, 150);

		subTool(R.id.toolShape, "ellipse");
		d.drag(100, 300, 300, 400);
		pixels(BLACK, 100, 350);
		pixels(0, 200, 350, 110, 310);
		assertTrue(partial(80, 280, 320, 420) > 0);
		d.click(R.id.toolDetail);
		row(22, R.id.check).performClick();
		row(23, R.id.check).performClick();
		d.click(R.id.overlay);
		d.drag(350, 300, 550, 400);
		pixels(BLACK, 450, 350);
		pixels(0, 360, 310);
		assertEquals(0, partial(330, 280, 570, 420));

		subTool(R.id.toolShape, "line");
		d.click(R.id.toolDetail);
		assertNull(a.mOverlay.findViewWithTag(22)); // a line has no fill
		d.click(R.id.overlay);
		d.drag(100, 500, 300, 600);
		pixels(BLACK, 200, 550);
		pixels(0, 200, 520);
		assertTrue(partial(80, 480, 320, 620) > 0);
		// a level line: its end shares only y with its start
		d.drag(100, 630, 300, 630);
		pixels(BLACK, 200, 630);

		// curve: the first drag only shows a guide, the second touch bends and commits it
		subTool(R.id.toolShape, "curve");
		d.drag(100, 700, 300, 720);
		pixels(0, 200, 710);
		assertEquals("6+", counter(R.id.toolUndo));
		assertTrue(d.view(R.id.hDisabler).isShown());
		d.drag(200, 650);
		pixels(BLACK, 200, 650);
		pixels(0, 200, 710);
		assertEquals("7+", counter(R.id.toolUndo));
		assertFalse(d.view(R.id.hDisabler).isShown());
	}

	private int pick(int x, int y) {
		d.drag(x, y);
		return a.mColor.currentColor;
	}

	/** Re-tap on the selected eyedropper: its option panel, where a source is chosen. */
	private void source(int button) {
		d.click(R.id.toolSpoit);
		d.click(button);
		d.click(R.id.overlay);
	}

	@Test
	public void eyedropperReadsAllLayersTheCurrentOrTheTop() {
		start();
		rect(RED, 100, 100, 200, 200);
		d.click(R.id.toolLayer);
		d.click(R.id.new_layer);
		rect(BLUE, 150, 150, 250, 250);
		ListView list = d.view(R.id.layer_list);
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		d.click(R.id.overlay);
		assertSame(a.mLayer.layerList.get(1), a.mLayer.currentLayer);

		d.click(R.id.toolSpoit);
		assertEquals(BLUE, pick(175, 175));
		assertEquals(RED, pick(125, 125));
		source(R.id.spoit_current);
		assertEquals(RED, pick(175, 175));
		source(R.id.spoit_top);
		assertEquals(BLUE, pick(175, 175));
		assertEquals(0, pick(125, 125));
	}

	private void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 5, 0));
	}

	/** Runs a filter button and waits for its task's progress dialog to go. */
	private void exec(int button) {
		d.click(button);
		d.waitFor(() -> !d.dialog().isShowing());
	}

	/**
	 * On a grey layer: Preview shows the filter on the layer without an undo step (a second
	 * Preview filters the original again), Cancel restores the layer; Preview then Apply commits
	 * one step, whose undo gives the original back. Returns the filtered grey.
	 */
	private int filter(int choice, Runnable change, int preview, int cancel, int apply) {
		start();
		rect(GREY, 0, 0, 600, 800);
		d.click(R.id.toolFilter);
		d.click(choice);
		change.run();
		exec(preview);
		int filtered = d.pixel(300, 400);
		assertTrue(filtered != GREY);
		exec(preview);
		pixels(filtered, 0, 0, 599, 799);
		assertEquals("0-", counter(R.id.toolUndo));
		d.click(cancel);
		assertFalse(a.mOverlay.isShown());
		pixels(GREY, 300, 400, 599, 799);

		d.click(R.id.toolFilter);
		d.click(choice);
		change.run();
		exec(preview);
		exec(apply);
		assertFalse(a.mOverlay.isShown());
		pixels(filtered, 0, 0, 599, 799);
		assertEquals("1+", counter(R.id.toolUndo));
		d.click(R.id.toolUndo);
		pixels(GREY, 0, 0, 599, 799);
		return filtered;
	}

	@Test
	public void levelsPreviewCancelApply() {
		int c = filter(R.id.filterChoiceLevelButton, () -> {
			// the output white arrow dragged half way left: white out becomes about 127
			View arrow = d.view(R.id.filterLevelWhite);
			touch(arrow, MotionEvent.ACTION_DOWN, 0);
			touch(arrow, MotionEvent.ACTION_MOVE, -d.view(R.id.filterLevelImageArea).getWidth() / 2f);
		}, R.id.filterLevelPreview, R.id.filterLevelCancel, R.id.filterLevelApply);
		assertEquals(64, Color.red(c), 4);
	}

	@Test
	public void hueSaturationBrightnessPreviewCancelApply() {
		int c = filter(R.id.filterChoiceColorButton,
				() -> ((SeekBar) d.view(R.id.filterColorBriSlider)).setProgress(150),
				R.id.filterColorPreview, R.id.filterColorCancel, R.id.filterColorApply);
		assertTrue(Integer.toHexString(c), Color.red(c) > 0x90 && Color.red(c) == Color.blue(c));
	}

	@Test
	public void colourBalancePreviewCancelApply() {
		int c = filter(R.id.filterChoiceBalanceButton,
				() -> ((SeekBar) d.view(R.id.filterBalanceREDSlider)).setProgress(150),
				R.id.filterBalancePreview, R.id.filterBalanceCancel, R.id.filterBalanceApply);
		assertTrue(Integer.toHexString(c), Color.red(c) > 0x80 && Color.green(c) == 0x80);
	}

	private String notice() {
		return ((TextView) d.dialog().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void filtersAreRefusedOnALockedOrHiddenLayer() {
		start();
		d.click(R.id.toolLayer);
		d.click(R.id.layer_lock);
		d.click(R.id.overlay);
		d.click(R.id.toolFilter);
		assertFalse(a.mOverlay.isShown());
		assertEquals(a.getString(R.string.layer_locked), notice());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the notice goes

		d.click(R.id.toolLayer);
		d.click(R.id.layer_lock);
		((ListView) d.view(R.id.layer_list)).getChildAt(0).findViewById(R.id.visible).performClick();
		d.click(R.id.overlay);
		d.click(R.id.toolFilter);
		assertFalse(a.mOverlay.isShown());
		assertEquals(a.getString(R.string.layer_not_visible), notice());
	}

	@Test
	public void undoAndRedoWithTheirCounters() {
		start();
		assertEquals("0- 0-", counter(R.id.toolUndo) + " " + counter(R.id.toolRedo));
		for (int y = 100; y <= 200; y += 100) d.drag(100, y, 300, y);
		assertEquals("2+ 0-", counter(R.id.toolUndo) + " " + counter(R.id.toolRedo));
		d.click(R.id.toolUndo);
		assertEquals(0, d.pixel(200, 200));
		assertTrue(d.pixel(200, 100) != 0);
		assertEquals("1+ 1+", counter(R.id.toolUndo) + " " + counter(R.id.toolRedo));
		d.click(R.id.toolRedo);
		assertTrue(d.pixel(200, 200) != 0);
		assertEquals("2+ 0-", counter(R.id.toolUndo) + " " + counter(R.id.toolRedo));
		// a new stroke after an undo drops the redo step
		d.click(R.id.toolUndo);
		d.drag(100, 300, 300, 300);
		assertEquals("2+ 0-", counter(R.id.toolUndo) + " " + counter(R.id.toolRedo));
		// undo works on the current layer only: a new layer starts with none
		d.click(R.id.toolLayer);
		d.click(R.id.new_layer);
		assertEquals("0- 0-", counter(R.id.toolUndo) + " " + counter(R.id.toolRedo));
	}

	@Test
	public void undoKeepsTheLastTenSteps() {
		start();
		for (int y = 50; y <= 600; y += 50) d.drag(100, y, 300, y);
		assertEquals("10+", counter(R.id.toolUndo));
		for (int i = 0; i < 10; i++) d.click(R.id.toolUndo);
		assertEquals("0- 10+", counter(R.id.toolUndo) + " " + counter(R.id.toolRedo));
		assertTrue(d.pixel(200, 50) != 0 && d.pixel(200, 100) != 0);
		assertEquals(0, d.pixel(200, 150));
	}
}
