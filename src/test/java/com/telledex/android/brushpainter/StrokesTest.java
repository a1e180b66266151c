package com.telledex.android.brushpainter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import jp.co.telteno.tabpaint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 4: strokes of every painting tool and sub-tool, their option previews, and undo. */
@RunWith(RobolectricTestRunner.class)
public class StrokesTest {
	private static final int RED = 1, BLUE = 10, CLEAR = 22, GREY = 24; // Presets.defColors
	private AppDriver d;

	/** Selects a tool, re-taps it and picks row n of its pen picker. */
	private void pick(int tool, int row) {
		if (!d.view(tool).isSelected()) d.click(tool);
		d.click(tool);
		ListView l = d.view(R.id.penlist);
		l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
		d.idle();
	}

	/** Selects a tool, re-taps it and picks the named entry of its menu. */
	private void menu(int tool, String name) {
		if (!d.view(tool).isSelected()) d.click(tool);
		d.click(tool);
		d.activity.mOverlay.findViewWithTag(name).performClick();
		d.idle();
	}

	/** Colour picker: a tap on preset swatch i, closed by a tap outside. */
	private void colour(int i) {
		d.click(R.id.toolColor);
		View v = d.view(R.id.defcolor);
		float cell = v.getWidth() / 7f;
		int g = 7 + i;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (g % 7 + .5f) * cell, (g / 7 + .5f) * cell, 0));
		d.click(R.id.overlay);
		assertEquals(Presets.defColors[i], d.activity.mColor.currentColor);
	}

	/** Non-transparent pixels of a bitmap. */
	private static int painted(Bitmap b) {
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int n = 0;
		for (int c : p) if (c != 0) n++;
		return n;
	}

	/** The current layer's pixels (the 600 x 800 paper). */
	private int[] pixels() {
		Bitmap b = d.activity.mLayer.currentLayer.bitmap;
		int[] p = new int[600 * 800];
		b.getPixels(p, 0, 600, 0, 0, 600, 800);
		return p;
	}

	/** The layer before the last stroke. */
	private int[] before;

	/**
	 * Drags from (100, y) to (300, y): some pixels change, and each one that does lies within r of
	 * that path. Returns how many changed.
	 */
	private int stroke(int y, int r) {
		before = pixels();
		d.drag(100, y, 150, y, 200, y, 250, y, 300, y);
		int[] after = pixels();
		int n = 0;
		for (int i = 0; i < after.length; i++) {
			if (after[i] == before[i]) continue;
			int x = i % 600, dy = Math.abs(i / 600 - y);
			assertTrue("changed far from the path", x >= 100 - r && x <= 300 + r && dy <= r);
			n++;
		}
		assertTrue(n > 0);
		return n;
	}

	/** The RGB of (x, y) is within 3 of preset colour i (gradients are dithered). */
	private void rgb(int i, int x, int y) {
		int c = d.pixel(x, y), e = Presets.defColors[i];
		for (int s = 0; s < 24; s += 8) assertEquals(e >> s & 255, c >> s & 255, 3);
	}

	private int alpha(int x, int y) {
		return Color.alpha(d.pixel(x, y));
	}

	@Test
	public void eachPaintingToolPaintsAlongItsPath() {
		d = AppDriver.start();
		colour(RED);
		// pen, magic thick (10 px): opaque with a hard edge
		pick(R.id.toolPen, 4);
		stroke(100, 7);
		rgb(RED, 200, 100);
		assertTrue(alpha(200, 97) == 255 && alpha(200, 103) == 255 && alpha(200, 93) + alpha(200, 107) == 0);
		// pencil, B (3 px)
		pick(R.id.toolPencil, 2);
		stroke(150, 3);
		assertEquals(255, alpha(200, 150));
		// brush, its first row (20 px, mixing on): softer, fading towards the rim
		d.click(R.id.toolBrush);
		stroke(200, 11);
		assertTrue(alpha(200, 200) > 0x80 && alpha(200, 200) < 0xf0);
		assertTrue(alpha(200, 200) > alpha(200, 205) && alpha(200, 205) > alpha(200, 208));
		// airbrush (70 px): soft and light
		menu(R.id.toolAirbrush, "airbrush");
		stroke(300, 36);
		assertTrue(alpha(200, 300) > 0x40 && alpha(200, 300) < 0x80);
		assertTrue(alpha(200, 320) < alpha(200, 300) / 2 && alpha(200, 320) > 0);
		// spray: scattered dots
		menu(R.id.toolAirbrush, "spray");
		int n = stroke(450, 36);
		assertTrue(n > 50 && n < 201 * 71 / 3);
	}

	private void slider(int key, int progress) {
		((SeekBar) d.activity.mOverlay.findViewWithTag(key).findViewById(R.id.slider)).setProgress(progress);
	}

	@Test
	public void sprayDotsPastTheBrushAreUndoneToo() {
		d = AppDriver.start();
		menu(R.id.toolAirbrush, "spray");
		// smallest brush, largest dots, every dot on the brush's rim
		d.click(R.id.toolDetail);
		slider(1, 0);
		slider(19, 9);
		slider(18, 0);
		d.click(R.id.overlay);
		int[] blank = pixels();
		d.drag(100, 300, 300, 300);
		int far = 0;
		for (int y = 290; y <= 310; y++) if (d.pixel(200, y) != 0 && Math.abs(y - 300) > 5) far++;
		assertTrue(far > 0);
		d.click(R.id.toolUndo);
		assertArrayEquals(blank, pixels());
	}

	@Test
	public void brushMixesWithPaintUnderItAndUndoRestores() {
		d = AppDriver.start();
		colour(BLUE);
		pick(R.id.toolPen, 4);
		d.drag(200, 100, 200, 300);
		colour(RED);
		// brush, first row: mixing on
		d.click(R.id.toolBrush);
		stroke(200, 11);
		int mixed = d.pixel(200, 200);
		// undo restores the layer
		d.click(R.id.toolUndo);
		assertArrayEquals(before, pixels());
		// mixing off in the options (a check box, applied when the panel closes)
		d.click(R.id.toolDetail);
		d.activity.mOverlay.findViewWithTag(6).performClick();
		d.click(R.id.overlay);
		stroke(200, 11);
		int plain = d.pixel(200, 200);
		assertTrue(Color.blue(mixed) > Color.blue(plain) + 0x20 && Color.red(mixed) < Color.red(plain) - 0x20);
	}

	@Test
	public void eraserAndClearColourErase() {
		d = AppDriver.start();
		pick(R.id.toolPen, 4);
		d.drag(150, 100, 150, 500);
		// eraser, first row (hard, 10 px)
		d.click(R.id.toolEraser);
		stroke(200, 7);
		assertTrue(alpha(150, 200) == 0 && alpha(150, 210) == 255);
		// the clear swatch with the pen
		colour(CLEAR);
		pick(R.id.toolPen, 4);
		stroke(400, 7);
		assertTrue(alpha(150, 400) == 0 && alpha(150, 410) == 255);
	}

	@Test
	public void alphaLockedLayerTakesPaintOnlyOverPaint() {
		d = AppDriver.start();
		pick(R.id.toolPen, 4);
		d.drag(150, 100, 150, 300);
		d.click(R.id.toolLayer);
		d.click(R.id.layer_alphalock);
		d.click(R.id.overlay);
		colour(RED);
		stroke(200, 7);
		rgb(RED, 150, 200);
		assertEquals(0, alpha(200, 200));
	}

	@Test
	public void blurBurnAndDodge() {
		d = AppDriver.start();
		colour(GREY);
		pick(R.id.toolPen, 4);
		for (int y = 100; y <= 300; y += 100) d.drag(100, y, 300, y);
		// blur along the first line: its hard edge spreads
		menu(R.id.toolBlur, "blur");
		stroke(100, 20);
		assertTrue(alpha(200, 107) > 0 && alpha(200, 100) < 255);
		rgb(GREY, 200, 100);
		// burn darkens the second, dodge lightens the third
		menu(R.id.toolBlur, "burn");
		stroke(200, 20);
		assertTrue(Color.red(d.pixel(200, 200)) < 0x7f - 0x20);
		menu(R.id.toolBlur, "dodge");
		stroke(300, 20);
		assertTrue(Color.red(d.pixel(200, 300)) > 0x7f + 0x20);
	}

	@Test
	public void blurAtTheCanvasEdges() {
		d = AppDriver.start();
		// a 640 x 640 canvas, ten whole 64 px tiles a side, all grey
		NewCanvas nc = d.newCanvas();
		((ViewGroup) ((ViewGroup) nc.findViewById(R.id.canvas)).getChildAt(1)).getChildAt(2).performClick();
		d.ok(nc);
		synchronized (d.activity.mPainter.getHolder()) {
			d.activity.mLayer.currentLayer.bitmap.eraseColor(Presets.defColors[GREY]);
		}
		menu(R.id.toolBlur, "blur");
		// from the right edge in the first tile row down into the second row's first tile: blurred
		// grey stays grey
		d.drag(639, 32, 320, 64, 32, 100);
		assertTrue(alpha(32, 100) > 0xf0);
		rgb(GREY, 32, 100);
		// along each edge: the four fade alike
		d.drag(100, 0, 300, 0);
		d.drag(100, 639, 300, 639);
		d.drag(0, 100, 0, 300);
		d.drag(639, 100, 639, 300);
		int top = alpha(200, 0);
		assertTrue(top < 0xc0);
		for (int edge : new int[] {alpha(200, 639), alpha(0, 200), alpha(639, 200)}) assertEquals(top, edge, 4);
		rgb(GREY, 200, 639);
	}

	/** The first painted pixel above y. */
	private int rim(int y) {
		while (d.pixel(200, y - 30) == 0) y++;
		return d.pixel(200, y - 30);
	}

	@Test
	public void waterEdgeDarkensRim() {
		d = AppDriver.start();
		colour(GREY);
		// brush, thick row: water edge 2
		pick(R.id.toolBrush, 2);
		stroke(200, 25);
		// the water edge turned off in the options
		d.click(R.id.toolDetail);
		View size = d.activity.mOverlay.findViewWithTag(10);
		for (int i = 0; i < 2; i++) size.findViewById(R.id.button_left).performClick();
		d.click(R.id.overlay);
		stroke(400, 25);
		int edged = rim(200), plain = rim(400);
		assertTrue(Color.alpha(edged) > Color.alpha(plain) && Color.red(edged) < Color.red(plain) - 4);
		rgb(GREY, 200, 200);
	}

	private static Bitmap image(View v) {
		return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
	}

	/** A preview shows the zig-zag from (20, 45) to (225, 20), and nothing in the corners. */
	private static int preview(Bitmap b) {
		assertTrue(Color.alpha(b.getPixel(122, 32)) > 0x40 && b.getPixel(0, 0) == 0 && b.getPixel(239, 59) == 0);
		return painted(b);
	}

	@Test
	public void optionPreviewShowsStrokeAndFollowsSliders() {
		d = AppDriver.start();
		// the thumbnail of every row of the brush's pen picker
		d.click(R.id.toolBrush);
		ListView l = d.view(R.id.penlist);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			preview(image(l.getAdapter().getView(i, null, l).findViewById(R.id.penImage)));
		d.click(R.id.overlay);
		// Options: the preview grows with the size slider
		d.click(R.id.toolDetail);
		Bitmap prev = image(d.view(R.id.preview_image));
		int n = preview(prev);
		View size = d.activity.mOverlay.findViewWithTag(1);
		for (int i = 0; i < 5; i++) size.findViewById(R.id.button_right).performClick();
		assertTrue(preview(image(d.view(R.id.preview_image))) > n + 500);
		d.click(R.id.overlay);
		// blur, burn and dodge preview their stroke with the plain brush
		d.click(R.id.toolBlur);
		d.click(R.id.toolDetail);
		preview(image(d.view(R.id.preview_image)));
	}
}
