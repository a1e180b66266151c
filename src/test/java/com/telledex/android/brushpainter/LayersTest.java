/*
 * Drives the layer panel of a started BrushPainterActivity through AppDriver and checks the
 * engine's layer list, the current layer and the composed picture after each job. Every test calls
 * open first, because the fields d, a and layers are set only there, and open paints one square on
 * the first layer before the panel opens. fill writes and shown composes while holding the
 * painter's SurfaceHolder lock, so the painter's own drawing cannot interleave with the test's
 * bitmap work. The row helpers address list children by index, and the tests treat child index as
 * layer index, with row 0 the top layer and one extra footer row below the last layer.
 */
package com.telledex.android.brushpainter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telledex.android.brushpainter.engine.DrawingLayer;

import java.time.Duration;
import java.util.List;

import jp.co.telteno.tabpaint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Layer panel jobs (Layer button): add, copy, select, rename, hide, lock, opacity, clear, delete, merge, paper, drag. */
@RunWith(RobolectricTestRunner.class)
public class LayersTest {
	/**
	 * Set by open at the start of each test; layers is the engine's own list, so its size and
	 * order follow every panel action without being read again.
	 */
	private AppDriver d;
	private BrushPainterActivity a;
	private List<DrawingLayer.Layer> layers;

	/** Plain start, one square on the first layer, layer panel open. */
	private void open(int color) {
		d = AppDriver.start();
		a = d.activity;
		layers = a.mLayer.layerList;
		// The square spans (100,100) to (200,200), which is why most tests probe pixel (150,150).
		fill(color, 100);
		// The panel opens after the fill, so a copy or merge starts from a layer that already
		// holds the square.
		d.click(R.id.toolLayer);
	}

	/** A 100 x 100 square at (at, at) on the current layer. */
	private void fill(int color, int at) {
		Paint p = new Paint();
		p.setColor(color);
		// Draws straight into the layer bitmap under the same holder lock that shown takes, so a
		// composing pass never sees a half-drawn square.
		synchronized (a.mPainter.getHolder()) {
			new Canvas(a.mLayer.currentLayer.bitmap).drawRect(at, at, at + 100, at + 100, p);
		}
	}

	/** What the painter shows: paper and layers as drawScreen composes them (the drawing thread held off). */
	private int shown(int x, int y) {
		// A fresh canvas-sized bitmap on each call, so x and y are canvas coordinates, not view
		// coordinates.
		Bitmap b = Bitmap.createBitmap(a.mLayer.canvasWidth, a.mLayer.canvasHeight, Bitmap.Config.ARGB_8888);
		synchronized (a.mPainter.getHolder()) {
			a.mLayer.drawScreen(new Canvas(b), a.mPen.currentPen, false, false);
		}
		return b.getPixel(x, y);
	}

	private ListView list() {
		return d.view(R.id.layer_list);
	}

	private void later(int ms) {
		// Advances the paused main looper's clock, which runs delayed messages such as the list's
		// tap and long-press callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * getChildAt counts visible children, so row matches the layer index only while the whole list
	 * fits without scrolling.
	 */
	private float rowY(int row) {
		View r = list().getChildAt(row);
		return (r.getTop() + r.getBottom()) / 2f;
	}

	/** A tap on a row, right of its check box; the list clicks once its pressed state is over. */
	private void tapRow(int row) {
		AppDriver.touch(list(), MotionEvent.ACTION_DOWN, 300, rowY(row));
		AppDriver.touch(list(), MotionEvent.ACTION_UP, 300, rowY(row));
		later(1000);
	}

	/** Long press on a row, move to y, release there. */
	private void dragRow(int row, float y) {
		AppDriver.touch(list(), MotionEvent.ACTION_DOWN, 300, rowY(row));
		// Holding the press for a second passes the long-press timeout, which starts the row drag
		// before any move arrives.
		later(1000);
		// A move halfway to the target comes first, so the drag sees intermediate motion rather
		// than one jump to y.
		AppDriver.touch(list(), MotionEvent.ACTION_MOVE, 300, (rowY(row) + y) / 2);
		AppDriver.touch(list(), MotionEvent.ACTION_MOVE, 300, y);
		AppDriver.touch(list(), MotionEvent.ACTION_UP, 300, y);
		d.idle();
	}

	private void checkRow(int row) {
		// Clicks the row's visible check box, which toggles that layer's visibility; calling it
		// twice restores the layer.
		list().getChildAt(row).findViewById(R.id.visible).performClick();
		d.idle();
	}

	/**
	 * Opens the merge panel, picks the kind of merge by its button id, then confirms the dialog
	 * with OK.
	 */
	private void merge(int which) {
		d.click(R.id.merge_layer);
		d.click(which);
		d.clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	private String rowName(int row) {
		return ((TextView) list().getChildAt(row).findViewById(R.id.name)).getText().toString();
	}

	private String label() {
		return ((TextView) d.view(R.id.layer_name)).getText().toString();
	}

	@Test
	public void addCopyUpToFiveAndSelect() {
		open(Color.BLUE);
		// The copy goes in at index 0 and becomes current with its own bitmap, so the blue square
		// still reads at (150,150).
		d.click(R.id.copy_layer);
		assertEquals(2, layers.size());
		assertSame(layers.get(0), a.mLayer.currentLayer);
		assertEquals(Color.BLUE, d.pixel(150, 150));
		assertNotSame(layers.get(0).bitmap, layers.get(1).bitmap);
		// The copy's label is the original's name, the copy suffix and a counter that starts at 1.
		assertEquals(layers.get(1).name + a.getString(R.string.copy_of) + "1", label());
		// Three new layers reach the limit of five; the newest is current and blank, so (150,150)
		// reads 0.
		for (int n = 3; n <= 5; n++) d.click(R.id.new_layer);
		assertEquals(5, layers.size());
		assertEquals(0, d.pixel(150, 150));
		// The adapter holds one row more than there are layers: the footer that
		// dropOnFooterGoesToLastRow drops onto.
		assertEquals(5, list().getAdapter().getCount() - 1);
		// A sixth add shows the layer_limit message instead, and OK leaves the count at five.
		d.click(R.id.new_layer);
		assertEquals(a.getString(R.string.layer_limit), shadowOf((AlertDialog) d.dialog()).getMessage().toString());
		d.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, layers.size());

		// Row 4 is the bottom row; tapping it makes layers.get(4) current and shows its name in
		// the label.
		tapRow(4);
		assertSame(layers.get(4), a.mLayer.currentLayer);
		assertEquals(layers.get(4).name, label());
	}

	@Test
	public void renameFromListAndByTyping() {
		open(Color.BLUE);
		d.click(R.id.layer_name);
		d.click(R.id.layer_name_2);
		// Picking a preset name closes the name sub-panel.
		assertFalse(a.mSubOverlay.isShown());
		assertEquals(a.getString(R.string.layer_name_2) + "1", label());
		assertEquals(label(), rowName(0));
		// the same preset on another layer is numbered on
		d.click(R.id.new_layer);
		d.click(R.id.layer_name);
		d.click(R.id.layer_name_2);
		// After new_layer the current layer is row 0, so the renamed row is read there.
		assertEquals(a.getString(R.string.layer_name_2) + "2", rowName(0));

		typeName("Sky", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Sky", a.mLayer.currentLayer.name);
		assertEquals("Sky", label());
		// an empty name keeps the old one, and the panel still closes by a tap outside
		typeName("", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Sky", a.mLayer.currentLayer.name);
		d.click(R.id.overlay);
		assertFalse(a.mOverlay.isShown());
		// Back on the name dialog: the panel closes too
		d.click(R.id.toolLayer);
		// With 0 as the button, typeName sends Back, so the typed name must not be applied.
		typeName("Sea", 0);
		assertFalse(d.dialog().isShowing());
		assertEquals("Sky", a.mLayer.currentLayer.name);
		d.click(R.id.overlay);
		assertFalse(a.mOverlay.isShown());
	}

	/** Name panel → direct input, types name, then presses the button (0: the Back key). */
	private void typeName(String name, int button) {
		d.click(R.id.layer_name);
		d.click(R.id.direct_input);
		AlertDialog dialog = (AlertDialog) d.dialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		if (button != 0) {
			d.clickDialog(button);
			return;
		}
		// Both key down and key up are sent, since a dialog cancels on Back at key up.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		d.idle();
	}

	@Test
	public void hideAndOpacity() {
		open(Color.BLACK);
		checkRow(0);
		assertFalse(a.mLayer.currentLayer.visible);
		// With the black square hidden, only the white paper shows at (150,150).
		assertEquals(Color.WHITE, shown(150, 150));
		checkRow(0);
		assertEquals(Color.BLACK, shown(150, 150));

		SeekBar bar = d.view(R.id.layer_alpha);
		// A down and up at the bar's middle; the padding makes the result approximate, hence the
		// 30 to 70 range checked below.
		AppDriver.touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
		AppDriver.touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f);
		d.idle();
		int p = a.mLayer.currentLayer.transparency;
		assertTrue("opacity " + p, p > 30 && p < 70);
		assertEquals(p + " %", ((TextView) d.view(R.id.alpha_value)).getText().toString());
		// transparency holds the opacity percent: black at p over white paper gives red 255 -
		// p*255/100, e.g. p = 50 gives 255 - 127 = 128, within 1.
		assertEquals(255 - p * 255 / 100, Color.red(shown(150, 150)), 1);
	}

	@Test
	public void lockRefusesStrokesAndAlphaLockKeepsBlankPixels() {
		open(Color.BLACK);
		// A red pen, so any stroke over the black square would show.
		a.mColor.setColor(Color.RED);
		d.click(R.id.layer_lock);
		assertFalse(d.view(R.id.delete_layer).isEnabled() || d.view(R.id.clear_layer).isEnabled());
		d.click(R.id.overlay);
		// The stroke runs from blank (50,150) across the square to (250,150); under the lock
		// neither the square nor the blank part changes.
		d.drag(50, 150, 150, 150, 250, 150);
		assertEquals(Color.BLACK, d.pixel(150, 150));
		assertEquals(0, d.pixel(60, 150));

		d.click(R.id.toolLayer);
		// Alpha lock takes the place of the full lock: the stroke colours only pixels the layer
		// already holds, so (150,150) turns reddish and stays opaque while (60,150) stays blank.
		d.click(R.id.layer_alphalock);
		assertFalse(a.mLayer.currentLayer.lock);
		d.click(R.id.overlay);
		d.drag(50, 150, 150, 150, 250, 150);
		int c = d.pixel(150, 150);
		assertTrue(Integer.toHexString(c), Color.red(c) > 100 && Color.alpha(c) == 255);
		assertEquals(0, d.pixel(60, 150));
	}

	@Test
	public void clearAndDelete() {
		open(Color.BLUE);
		d.click(R.id.new_layer);
		fill(Color.RED, 100);
		d.click(R.id.clear_layer);
		// d.pixel reads 0 on the cleared current layer while shown still composes the blue layer
		// beneath it.
		assertEquals(0, d.pixel(150, 150));
		assertEquals(Color.BLUE, shown(150, 150));

		d.click(R.id.delete_layer);
		// Cancel first: the layer count must stay at two.
		d.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, layers.size());
		d.click(R.id.delete_layer);
		d.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, layers.size());
		assertEquals(Color.BLUE, d.pixel(150, 150));
		assertFalse(d.view(R.id.delete_layer).isEnabled() || d.view(R.id.merge_layer).isEnabled());
	}

	@Test
	public void mergeBelow() {
		open(Color.BLUE);
		d.click(R.id.new_layer);
		fill(Color.RED, 300);
		// on the bottom layer Merge down is off: the merge panel stays and nothing merges
		tapRow(1);
		d.click(R.id.merge_layer);
		d.click(R.id.merge_below);
		assertTrue(a.mSubOverlay.isShown());
		// A tap on the sub-overlay closes the merge panel without merging.
		d.click(R.id.suboverlay);

		tapRow(0);
		// From the top row, merge down folds the red layer into the blue one, leaving one layer
		// with both squares.
		merge(R.id.merge_below);
		assertEquals(1, layers.size());
		assertEquals(Color.RED, d.pixel(350, 350));
		assertEquals(Color.BLUE, d.pixel(150, 150));
	}

	@Test
	public void mergeVisibleKeepsHiddenLayerThenMergeAll() {
		open(Color.BLUE);
		DrawingLayer.Layer bottom = a.mLayer.currentLayer;
		d.click(R.id.new_layer);
		fill(Color.RED, 300);
		d.click(R.id.new_layer);
		fill(Color.GREEN, 500);
		// Hides row 0, the green layer added last.
		checkRow(0);

		// Merging the visible layers joins red and blue into the bottom layer, which becomes
		// current; the hidden green layer stays above it, still hidden, with its pixels.
		merge(R.id.merge_display);
		assertEquals(2, layers.size());
		assertFalse(layers.get(0).visible);
		assertEquals(Color.GREEN, layers.get(0).bitmap.getPixel(550, 550));
		assertSame(bottom, a.mLayer.currentLayer);
		assertEquals(Color.RED, d.pixel(350, 350));
		assertEquals(Color.BLUE, d.pixel(150, 150));
		// The green square lives in the hidden layer, not in the current one.
		assertEquals(0, d.pixel(550, 550));

		// Merge all takes the hidden layer too, so green joins red and blue in one layer.
		merge(R.id.merge_all);
		assertEquals(1, layers.size());
		assertEquals(Color.GREEN, d.pixel(550, 550));
		assertEquals(Color.RED, d.pixel(350, 350));
	}

	@Test
	public void paperWhiteBlackTransparent() {
		open(Color.BLUE);
		d.click(R.id.bg_black);
		assertTrue(d.view(R.id.bg_black).isSelected() && !d.view(R.id.bg_white).isSelected());
		// (8,0) lies outside the blue square, so it shows the paper alone.
		assertEquals(Color.BLACK, shown(8, 0));
		assertEquals(Color.BLUE, shown(150, 150));
		d.click(R.id.bg_transparent);
		// Transparent paper is drawn from the canvas_bg tile; its pixel at (8,0) differs from
		// white, so the check tells transparent paper from white paper.
		Bitmap tile = BitmapFactory.decodeResource(a.getResources(), R.drawable.canvas_bg);
		assertEquals(tile.getPixel(8, 0), shown(8, 0));
		assertTrue(tile.getPixel(8, 0) != Color.WHITE);
		d.click(R.id.bg_white);
		assertEquals(Color.WHITE, shown(8, 0));
	}

	@Test
	public void dragRowMovesLayer() {
		open(Color.BLUE);
		DrawingLayer.Layer blue = a.mLayer.currentLayer;
		d.click(R.id.new_layer);
		DrawingLayer.Layer red = a.mLayer.currentLayer;
		fill(Color.RED, 100);
		assertEquals(Color.RED, shown(150, 150));

		// Drags row 1, the blue layer, up to row 0: blue goes on top, red stays current and the
		// composed pixel turns blue.
		dragRow(1, rowY(0));
		assertSame(blue, layers.get(0));
		assertSame(red, a.mLayer.currentLayer);
		assertEquals(Color.BLUE, shown(150, 150));
		assertEquals(blue.name, rowName(0));
	}

	@Test
	public void dropOnFooterGoesToLastRow() {
		open(Color.BLUE);
		d.click(R.id.new_layer);
		d.click(R.id.new_layer);
		DrawingLayer.Layer top = layers.get(0);
		// Row 3 is the footer below the three layer rows; dropping the top layer there moves it to
		// the last index, 2.
		dragRow(0, rowY(3));
		assertEquals(3, layers.size());
		assertSame(top, layers.get(2));
	}
}
