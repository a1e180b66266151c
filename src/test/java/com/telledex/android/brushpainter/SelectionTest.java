/*
 * Drives the running app through AppDriver to check the select tool and the canvas protector. It
 * covers each sub-tool's shape, the select menu's fill, grow, shrink, delete, copy, cut and move,
 * and the layer limit. Most tests call start(), which records the opaque current colour in c and
 * picks the select tool. select() then drags a rectangle and presses a menu button, and pixels()
 * checks canvas colours at listed points a few pixels inside and outside each expected edge, so
 * edge smoothing never matters. windowTouch sends touches through the window's decor view, so
 * overlays such as the protector receive them as a finger's would.
 */
package com.telledex.android.brushpainter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telledex.android.brushpainter.engine.BrushPainterView;
import com.telledex.android.brushpainter.engine.DrawingLayer;

import jp.co.telteno.tabpaint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Selection (select tool and its menus, move panel) and the canvas protector. */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {

	/**
	 * Driver for the activity under test; each test assigns a fresh one, through start() or
	 * AppDriver.start().
	 */
	private AppDriver d;
	private int c; // the current colour, which Fill uses

	private void start() {
		d = AppDriver.start();
		c = d.activity.mColor.currentColor;
		// The starting colour must be fully opaque, so a filled pixel on the blank layer reads
		// back as exactly c.
		assertEquals(0xff, c >>> 24);
		// Leaves the select tool active; subTool relies on this, since a second click on it opens
		// its sub-tool menu.
		d.click(R.id.toolSelect);
	}

	/** Picks a select sub-tool from the menu a re-tap on the select tool opens. */
	private void subTool(String tag) {
		// The tool is already selected, so this re-tap opens the sub-tool menu in the overlay,
		// where each entry is found by its view tag.
		d.click(R.id.toolSelect);
		d.activity.mOverlay.findViewWithTag(tag).performClick();
		// Runs pending main-looper work so the menu is gone before the next drag.
		d.idle();
	}

	/** A rectangle selection dragged from (x0, y0) to (x1, y1), then a select-menu button. */
	private void select(float x0, float y0, float x1, float y1, int button) {
		d.drag(x0, y0, x1, y1);
		// A finished rectangle must show the select menu, or the button below could not be
		// pressed.
		assertTrue(d.activity.mSelectMenu.isShown());
		d.click(button);
	}

	/**
	 * xy holds x,y pairs; the failure message names the point, e.g. "148,148".
	 */
	private void pixels(int colour, int... xy) {
		for (int i = 0; i < xy.length; i += 2)
			assertEquals(xy[i] + "," + xy[i + 1], colour, d.pixel(xy[i], xy[i + 1]));
	}

	@Test
	public void eachSubToolSelectsItsShapeAndFillFillsIt() {
		start();
		// Rectangle 50..150: points 2 px inside the corners are filled, points 2 px outside the
		// left and right edges stay transparent.
		select(50, 50, 150, 150, R.id.selectFill);
		pixels(c, 52, 52, 148, 148);
		pixels(0, 48, 100, 152, 100);

		subTool("ellipseselect");
		// Ellipse inscribed in 250..450 by 50..250 with centre (350,150): points near its edge on
		// the axes are filled, points near the box corners lie outside the curve and stay empty.
		select(250, 50, 450, 250, R.id.selectFill);
		pixels(c, 350, 150, 255, 150, 350, 245);
		pixels(0, 260, 60, 440, 240);

		// polygon: taps, closed by a tap near the first one
		subTool("lineselect");
		// Single-point drags act as taps adding vertices of the triangle (50,300), (250,300),
		// (50,500).
		d.drag(50, 300);
		d.drag(250, 300);
		d.drag(50, 500);
		// An open polygon shows no menu yet.
		assertFalse(d.activity.mSelectMenu.isShown());
		// (54,303) lies close enough to the first vertex to close the polygon and show the menu.
		d.drag(54, 303);
		d.click(R.id.selectFill);
		// The hypotenuse is x + y = 550: (60,310) and (140,390) fall inside, (160,410) beyond it,
		// and (60,510) below the bottom edge y = 500.
		pixels(c, 60, 310, 140, 390);
		pixels(0, 160, 410, 60, 510);

		subTool("freeselect");
		// A freehand drag ends its selection by itself, so Fill is pressed directly with no
		// closing tap.
		d.drag(300, 300, 500, 300, 500, 500, 300, 500);
		d.click(R.id.selectFill);
		pixels(c, 400, 400, 450, 420);
		pixels(0, 350, 450, 495, 495);
	}

	@Test
	public void tapOutsideDeselectsSoAStrokePaintsEverywhere() {
		start();
		// A rectangle selection, which the tap at (300,300), outside it, then clears.
		d.drag(100, 100, 200, 200);
		d.drag(300, 300);
		// The hidden menu confirms the selection was dropped.
		assertFalse(d.activity.mSelectMenu.isShown());
		d.click(R.id.toolPen);
		d.drag(50, 150, 250, 150);
		// x = 60 lies left of the old 100..200 selection, so ink there proves the stroke reached
		// outside it.
		assertNotEquals(0, d.pixel(60, 150)); // not clipped to the old selection
	}

	@Test
	public void growAndShrinkChangeTheSelectionByTheDialogsPercent() {
		start();
		// The dialog's default is 10 %: 10 % of the 100 px side is split over both edges, 5 px
		// each, and the checks probe 2 px inside and outside the grown edges.
		select(100, 100, 200, 200, R.id.selectExpand);
		d.clickDialog(DialogInterface.BUTTON_POSITIVE); // 10 %: 95..205
		d.click(R.id.selectFill);
		pixels(c, 97, 97, 203, 203);
		pixels(0, 93, 93, 207, 207);

		d.drag(500, 500); // deselect
		select(300, 300, 400, 400, R.id.selectReduct);
		// value shows the dialog's percent; one press of button_right raises the default 10 to 11.
		TextView value = d.dialog().findViewById(R.id.value);
		d.dialog().findViewById(R.id.button_right).performClick();
		assertEquals("11", value.getText().toString());
		d.clickDialog(DialogInterface.BUTTON_POSITIVE); // 11 %: 305.5..394.5
		d.click(R.id.selectFill);
		// Shrinking 300..400 by 11 % moves each edge 5.5 px inward, so 307 and 393 are inside and
		// 304 and 396 outside.
		pixels(c, 307, 307, 393, 393);
		pixels(0, 304, 304, 396, 396);
	}

	@Test
	public void deleteOutsideThenInside() {
		start();
		// Fill 100..300 first so there is paint for the deletes to remove.
		select(100, 100, 300, 300, R.id.selectFill);
		d.drag(500, 500);
		// Delete outer clears everything outside 150..250: the ring at 120 and 280 empties while
		// the inside keeps c.
		select(150, 150, 250, 250, R.id.selectDeleteOuter);
		pixels(0, 120, 120, 280, 280);
		pixels(c, 152, 152, 248, 248);
		// The selection is still active, so Delete now clears its inside as well.
		d.click(R.id.selectDelete);
		pixels(0, 152, 152, 248, 248);
	}

	@Test
	public void copyAndCutPutTheSelectionOnANewLayer() {
		start();
		DrawingLayer layers = d.activity.mLayer;
		select(100, 100, 200, 200, R.id.selectFill);
		d.drag(500, 500);
		// Copy puts the pixels of 150..250 on a new layer while the source keeps them.
		select(150, 150, 250, 250, R.id.selectCopy);
		d.drag(500, 500);
		// Cut of 160..240 moves those pixels off the current layer onto another new layer.
		select(160, 160, 240, 240, R.id.selectCut);
		// bottom first: the copy, the cut, the old layer (still current)
		assertEquals(3, layers.layerList.size());
		assertEquals(layers.layerList.get(2), layers.currentLayer);
		// On the old layer (120,120) and (155,155) keep their paint while (165,165), inside the
		// cut, is empty.
		pixels(c, 120, 120, 155, 155);
		pixels(0, 165, 165);
		// Row 0 is the copy: it lacks (120,120), outside 150..250, but has the other two; row 1 is
		// the cut: only (165,165), inside 160..240, has paint.
		int[][] expect = {{0, c, c}, {0, 0, c}}; // (120,120) (155,155) (165,165)
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 3; j++)
				assertEquals(expect[i][j], layers.layerList.get(i).bitmap.getPixel(new int[] {120, 155, 165}[j],
						new int[] {120, 155, 165}[j]));
	}

	@Test
	public void cutAtTheLayerLimitReportsItAndKeepsThePixels() {
		start();
		select(100, 100, 200, 200, R.id.selectFill);
		// Four copies of one selection bring the count to five layers, which the next cut finds at
		// the limit.
		for (int i = 0; i < 4; i++) d.click(R.id.selectCopy);
		assertEquals(5, d.activity.mLayer.layerList.size());
		// Cut needs one more layer, so it is refused: the count stays 5 and a dialog shows
		// layer_limit.
		d.click(R.id.selectCut);
		assertEquals(5, d.activity.mLayer.layerList.size());
		TextView message = d.dialog().findViewById(android.R.id.message);
		assertEquals(d.activity.getString(R.string.layer_limit), message.getText().toString());
		// The refused cut left the pixels on the current layer.
		pixels(c, 150, 150);
	}

	/** Drags the slider of the move panel from its middle past its right end (+100 %). */
	private void sliderToRightEnd() {
		// Three touches on the slider: down at half its width, move to its full width, up at 1.5
		// times its width, past the right end; event times step 10 ms from t.
		View s = d.view(R.id.slider);
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 3; i++)
			s.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], s.getWidth() * (i + 1) / 2f,
					s.getHeight() / 2f, 0));
		d.idle();
	}

	@Test
	public void moveDragsAndResizesOkCommitsCancelRestores() {
		start();
		d.click(R.id.toolColor); // half transparent, so a second copy would show
		((SeekBar) d.view(R.id.seekBarAlpha)).setProgress(128);
		// Closing the colour overlay applies the alpha; c is read again and must now have alpha
		// 0x80, the progress set above.
		d.click(R.id.overlay);
		c = d.activity.mColor.currentColor;
		assertEquals(0x80, c >>> 24);
		// Fills 100..200 with the half-transparent colour, the area the move panel then works on.
		select(100, 100, 200, 200, R.id.selectFill);
		d.click(R.id.selectMove);
		d.drag(150, 150, 175, 175, 200, 200); // now 150..250
		d.drag(400, 400); // a tap outside is ignored while moving
		sliderToRightEnd(); // twice the size about the centre: 100..300
		// The panel reports the size change as 100.
		assertEquals("100", ((TextView) d.view(R.id.value)).getText().toString());
		d.click(R.id.okButton);
		assertFalse(d.activity.mSelectMove.isShown());
		// Exactly c across 103..297 means one coat of paint; a copy left behind at 100..200 under
		// the scaled one would compound the alpha there.
		pixels(c, 103, 103, 297, 297);
		pixels(0, 97, 97, 303, 303);

		d.click(R.id.selectMove);
		// A second move by (50,50), enlarged one step with button_right, then cancelled: the
		// pixels must stay as committed, with nothing at 303.
		d.drag(200, 200, 250, 250);
		d.click(R.id.button_right);
		d.click(R.id.cancelButton);
		pixels(c, 103, 103, 297, 297);
		pixels(0, 303, 303);
	}

	/** Drags through the activity's window (canvas points, or the centre of a view). */
	private void windowTouch(View target, float... xy) {
		// A copy, because mapPoints overwrites its array and xy may be the caller's own.
		float[] p = xy.clone();
		int[] at = new int[2];
		if (target == null) {
			// Canvas points are mapped to view coordinates by the painter's display matrix, then
			// offset by the painter's position in the window.
			BrushPainterView.displayMatrix.mapPoints(p);
			d.activity.mPainter.getLocationInWindow(at);
		} else {
			target.getLocationInWindow(at);
			// For a view target the single touch point is the view's centre in its own
			// coordinates.
			p = new float[] {target.getWidth() / 2f, target.getHeight() / 2f};
		}
		View decor = d.activity.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// The loop runs up to i == p.length to send one extra event: DOWN at the first point, MOVE
		// at each later one, and UP repeating the last point because j is clamped to p.length - 2;
		// two points give DOWN, MOVE, UP, one point gives DOWN, UP.
		for (int i = 0; i <= p.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == p.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			int j = Math.min(i, p.length - 2);
			// Dispatched to the decor view so the window's hierarchy decides who gets the touch;
			// sending it to the painter directly would bypass the protector.
			decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, p[j] + at[0], p[j + 1] + at[1], 0));
		}
		d.idle();
	}

	private void protectSetting(boolean on) {
		// Touched through the window, so this also shows the toolbar stays reachable while the
		// protector is on.
		windowTouch(d.view(R.id.toolSetting));
		View box = d.view(R.id.protect_canvas);
		assertTrue(box.isShown());
		// Toggles the setting; the caller states which state the toggle must produce.
		box.performClick();
		d.click(R.id.overlay);
		assertFalse(d.activity.mOverlay.isShown());
		assertEquals(on, d.activity.mProtector.isShown());
	}

	@Test
	public void protectCanvasStopsStrokesButNotTheToolbars() {
		d = AppDriver.start();
		windowTouch(null, 100, 200, 300, 200); // off from the start
		// With no protector, the stroke along y = 200 leaves paint at its middle.
		assertNotEquals(0, d.pixel(200, 200));
		protectSetting(true);
		windowTouch(null, 100, 300, 300, 300);
		// Three points along the stroke at y = 300 stay empty while the protector is up.
		pixels(0, 150, 300, 200, 300, 250, 300);
		protectSetting(false);
		windowTouch(null, 100, 400, 300, 400);
		assertNotEquals(0, d.pixel(200, 400));
	}

	@Test
	public void storedProtectionHoldsFromStart() {
		// The protect_canvas preference is written before the activity starts, so the protector
		// has to come from stored settings at start-up.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("protect_canvas", true).commit();
		d = AppDriver.start();
		assertTrue(d.activity.mProtector.isShown());
		windowTouch(null, 100, 300, 300, 300);
		pixels(0, 150, 300, 200, 300, 250, 300);
	}
}
