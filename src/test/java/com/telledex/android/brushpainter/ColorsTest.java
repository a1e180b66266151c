package com.telledex.android.brushpainter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telledex.android.brushpainter.engine.DrawingColor;

import jp.co.telteno.tabpaint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Colours: the picker, user swatches, swap, init colour, persistence and the eyedropper. */
@RunWith(RobolectricTestRunner.class)
public class ColorsTest {
	private static final int RED = 0xffed1c24, GREEN = 0xff21e43f; // presets 1 and 6: grid cells 8 and 13

	private AppDriver d;
	private DrawingColor c;

	private void start() {
		d = AppDriver.start();
		c = d.activity.mColor;
	}

	/** A tap on the centre of palette cell i (7 per row: user slots first, then the presets). */
	private void swatch(int i) {
		View p = d.view(R.id.defcolor);
		float cell = p.getWidth() / 7;
		AppDriver.touch(p, MotionEvent.ACTION_DOWN, (i % 7 + 0.5f) * cell, (i / 7 + 0.5f) * cell);
		d.idle();
	}

	private static Bitmap drawn(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private int shown(int id) {
		return ((ColorDrawable) ((ImageView) d.view(id)).getDrawable()).getColor();
	}

	private String text(int id) {
		return ((TextView) d.view(id)).getText().toString();
	}

	/** Toolbox shows, and the pens paint with, primary p and secondary s. */
	private void colours(int p, int s) {
		assertEquals(p, c.currentColor);
		assertEquals(s, c.secondaryColor);
		assertEquals(p, shown(R.id.toolColor));
		assertEquals(s, shown(R.id.toolColor2image));
	}

	/** A stroke pixel in colour c: the 2 px pen's edge and its dab build-up take off some alpha. */
	private static void painted(int c, int px) {
		assertEquals(Color.alpha(c), Color.alpha(px), 40);
		for (int shift = 0; shift < 24; shift += 8) assertEquals(c >> shift & 0xff, px >> shift & 0xff, 8);
	}

	@Test
	public void pickerSetsColourAndNextStrokePaintsIt() {
		start();
		d.click(R.id.toolPen);
		// a palette swatch
		d.click(R.id.toolColor);
		swatch(7 + 1);
		assertEquals("237", text(R.id.valueRed));
		d.click(R.id.overlay);
		colours(RED, Color.WHITE);
		d.drag(100, 100, 200, 100);
		painted(RED, d.pixel(150, 100));

		// hue ring straight below the centre is blue, at the red's saturation and value; the square's
		// centre halves saturation and value
		d.click(R.id.toolColor);
		View ring = d.view(R.id.colorView);
		float cx = ring.getWidth() / 2, cy = ring.getHeight() / 2;
		AppDriver.touch(ring, MotionEvent.ACTION_DOWN, cx, cy + cx - 10);
		assertEquals("237", text(R.id.valueBlue));
		AppDriver.touch(ring, MotionEvent.ACTION_DOWN, cx, cy);
		int sv = Color.HSVToColor(new float[] {240, 0.5f, 0.5f});
		assertEquals(Color.red(sv) + "," + Color.blue(sv),
				text(R.id.valueRed) + "," + text(R.id.valueBlue));
		// alpha slider: a tap at its middle
		SeekBar bar = d.view(R.id.seekBarAlpha);
		AppDriver.touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f, 5);
		assertEquals(128, bar.getProgress());
		assertEquals("50", text(R.id.valueAlphaPer));
		d.click(R.id.overlay);
		int half = (sv & 0xffffff) | 0x80000000;
		colours(half, Color.WHITE);
		d.drag(100, 300, 200, 300);
		painted(half, d.pixel(150, 300));
	}

	@Test
	public void emptyUserSlotStoresColourAndItsMenuDeletesIt() {
		start();
		d.click(R.id.toolColor);
		swatch(7 + 6);
		swatch(3);
		View p = d.view(R.id.defcolor);
		int cell = p.getWidth() / 7;
		assertEquals(GREEN, c.userColors[3]);
		assertEquals(GREEN, drawn(p).getPixel(cell * 7 / 2, cell / 2));
		swatch(7 + 1);
		// a stored slot picks its colour and opens its menu
		swatch(3);
		d.click(R.id.delete_color);
		assertArrayEquals(new int[7], c.userColors);
		assertNotEquals(GREEN, drawn(p).getPixel(cell * 7 / 2, cell / 2));
		d.click(R.id.overlay);
		colours(GREEN, Color.WHITE);
	}

	/** At a width that is no multiple of 7, a tap on row 2 or later picks the swatch drawn there. */
	@Test
	public void tapPicksTheSwatchDrawnThere() {
		start();
		d.click(R.id.toolColor);
		View p = d.view(R.id.defcolor);
		p.measure(MeasureSpec.makeMeasureSpec(250, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(175, MeasureSpec.EXACTLY));
		p.layout(p.getLeft(), p.getTop(), p.getLeft() + 250, p.getTop() + 175);
		Bitmap drawn = drawn(p);
		int cell = 250 / 7;
		for (int i = 7; i < 35; i++) {
			int x = (i % 7) * cell + cell / 2, y = (i / 7) * cell + cell / 2;
			AppDriver.touch(p, MotionEvent.ACTION_DOWN, x, y);
			int picked = shown(R.id.toolColor);
			if (Color.alpha(picked) == 255) assertEquals("cell " + i, drawn.getPixel(x, y), picked);
		}
	}

	@Test
	public void secondColourButtonSwapsAndInitColourResets() {
		start();
		d.click(R.id.toolColor2);
		colours(Color.WHITE, Color.BLACK);
		d.click(R.id.toolColor);
		swatch(7 + 1);
		swatch(0);
		d.click(R.id.overlay);
		colours(RED, Color.BLACK);
		d.click(R.id.toolSetting);
		d.click(R.id.initColor);
		d.clickDialog(DialogInterface.BUTTON_POSITIVE);
		colours(Color.BLACK, Color.WHITE);
		assertArrayEquals(new int[7], c.userColors);
	}

	@Test
	public void coloursAndPaletteComeBackAfterRestart() {
		start();
		d.click(R.id.toolColor);
		swatch(7 + 6);
		swatch(5);
		swatch(7 + 1);
		d.click(R.id.overlay);
		d.click(R.id.toolColor2);
		// quit with Back, then the system destroys the activity
		d.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(d.activity.isFinishing());
		d.controller.pause().stop().destroy();

		start();
		colours(Color.WHITE, RED);
		assertArrayEquals(new int[] {0, 0, 0, 0, 0, GREEN, 0}, c.userColors);
	}

	@Test
	public void badSavedColoursKeepTheDefaults() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("DrawingColor.current", RED).putString("DrawingColor.user", "1,x").commit();
		start();
		colours(Color.BLACK, Color.WHITE);
		assertArrayEquals(new int[7], c.userColors);
	}

	@Test
	public void eyedropperTakesTheColourUnderIt() {
		start();
		d.click(R.id.toolPen);
		d.click(R.id.toolColor);
		swatch(7 + 6);
		d.click(R.id.overlay);
		d.drag(100, 100, 200, 100);
		d.click(R.id.toolColor2);
		d.click(R.id.toolSpoit);
		d.drag(150, 100);
		painted(GREEN, c.currentColor);
		colours(d.pixel(150, 100), GREEN);
	}
}
