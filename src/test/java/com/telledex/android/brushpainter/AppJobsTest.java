/*
 * Robolectric tests that work BrushPainterActivity through AppDriver as a user would, with toolbar
 * clicks, touches on the painter and dialog buttons, and then check layers, pixels, the display
 * matrix, preferences and Config. Each test builds its own activity, mostly through start(), which
 * answers the login dialog with Continue and waits for the drawing thread. The helpers read the
 * driver and activity from the fields d and a, so one of the start paths must run first.
 * Background jobs such as saving or loading are awaited by idling the main looper until their task
 * field is null or their progress dialog closes.
 */
package com.telledex.android.brushpainter;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telledex.android.brushpainter.engine.BrushPainterView;
import com.telledex.android.brushpainter.engine.DrawingLayer;
import com.telledex.android.helpview.HelpView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import jp.co.telteno.tabpaint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 10, part B jobs: temporary save, new canvas, view, settings, screens, start and quit. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	/**
	 * Set by start(), or by AppDriver.launch in the tests that stop at the login dialog; every
	 * helper below reads them.
	 */
	private AppDriver d;
	private BrushPainterActivity a;

	private void start() {
		d = AppDriver.start();
		a = d.activity;
	}

	private void file(int item) {
		d.click(R.id.toolFile);
		d.click(item);
	}

	/**
	 * Message of the latest dialog; the cast throws ClassCastException if that dialog is not an
	 * AlertDialog.
	 */
	private String message() {
		return shadowOf((AlertDialog) d.dialog()).getMessage().toString();
	}

	private String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * A copy of the nine values of the static display matrix, so a value taken before an action
	 * can be compared with one taken after it.
	 */
	private float[] matrix() {
		float[] m = new float[9];
		BrushPainterView.displayMatrix.getValues(m);
		return m;
	}

	/** Bucket fill of the whole current layer in the primary colour. */
	private void fill() {
		// The colour is read before the click so that the wait compares against it. The drag is
		// one point, DOWN then UP at (300, 400). The wait ends when corner pixel (0, 0) holds the
		// colour, so a fill that stops short of the corner times out after 20 s.
		int c = a.mColor.currentColor;
		d.click(R.id.toolBacket);
		d.drag(300, 400);
		d.waitFor(() -> d.pixel(0, 0) == c);
	}

	private void doubleTap() {
		// Waits out the double-tap time first, so an earlier touch cannot pair with these. Then it
		// makes two taps 100 ms apart at (400, 600), each held 50 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 200; i += 100) {
			d.touch(t + i, t + i, MotionEvent.ACTION_DOWN, 400, 600);
			d.touch(t + i, t + i + 50, MotionEvent.ACTION_UP, 400, 600);
		}
		d.idle();
	}

	/**
	 * The preset view is found in the overlay by its tag, a percent string such as "400".
	 */
	private void zoomMenu(String percent) {
		d.click(R.id.layerZoom);
		a.mOverlay.findViewWithTag(percent).performClick();
		d.idle();
	}

	private String zoomLabel() {
		return ((TextView) d.view(R.id.layerZoom)).getText().toString();
	}

	/** Name, lock, alpha lock, opacity and a pixel of each layer, top first. */
	private String layers() {
		// Each layer adds its fields and the ARGB int of the bottom-right pixel (599, 799) of the
		// 600x800 paper, then ';', so a whole stack compares as one string.
		String s = "";
		for (DrawingLayer.Layer l : a.mLayer.layerList)
			s += l.name + l.lock + l.alphalock + l.transparency + l.bitmap.getPixel(599, 799) + ";";
		return s;
	}

	private void saveTmp() {
		file(R.id.file_menu_save_tmp);
		// Done once the activity has dropped its save task.
		d.waitFor(() -> a.saveTask == null);
	}

	@Test
	public void saveTmpEraseAllAndLoadTmp() {
		start();
		fill();
		d.click(R.id.toolLayer);
		d.click(R.id.layer_alphalock);
		// Three presses of the overlay's left button; the check below expects this layer's opacity
		// to go from 100 to 97.
		for (int i = 0; i < 3; i++) a.mOverlay.findViewById(R.id.button_left).performClick();
		d.click(R.id.new_layer);
		d.click(R.id.layer_name);
		d.click(R.id.layer_name_2);
		d.click(R.id.overlay);
		d.click(R.id.toolColor2);
		fill();
		d.click(R.id.toolLayer);
		d.click(R.id.layer_lock);
		d.click(R.id.overlay);
		String saved = layers();
		// The fragments are lock, alpha lock, opacity and pixel. The top layer is locked, at 100
		// and opaque white (-1). The first layer is alpha-locked, at 97 and black (-16777216).
		assertTrue(saved, saved.contains("truefalse100-1;") && saved.contains("falsetrue97-16777216;"));
		saveTmp();
		assertEquals(a.getString(R.string.save_complete), text(d.dialog().findViewById(R.id.text)));
		// Counted through /proc, so a stream the save left unclosed would show here.
		assertEquals(0, AppDriver.openFiles(ImageManager.TMP_NAME));

		file(R.id.file_menu_delete);
		assertEquals(a.getString(R.string.delete_all_layer), message());
		d.clickDialog(BUTTON_POSITIVE);
		// Erasing everything leaves one layer, transparent (0) at the corner.
		assertEquals(1, a.mLayer.layerList.size());
		assertEquals(0, d.pixel(0, 0));

		file(R.id.file_load_tmp);
		assertEquals(a.getString(R.string.delete_for_load_tmp), message());
		d.clickDialog(BUTTON_POSITIVE);
		// Captured before waiting, so the wait keeps watching this progress dialog even if another
		// dialog shows later.
		android.app.Dialog progress = d.dialog();
		d.waitFor(() -> !progress.isShowing());
		// The loaded stack matches the saved string field for field, names included.
		assertEquals(saved, layers());
		assertEquals(0, AppDriver.openFiles(ImageManager.TMP_NAME));
	}

	/** Start, a filled layer under a new blank one. */
	private void twoLayers() {
		start();
		fill();
		d.click(R.id.toolLayer);
		d.click(R.id.new_layer);
		d.click(R.id.overlay);
	}

	/** The two layers, saved as the temporary image. */
	private void saveTwoLayers() {
		twoLayers();
		saveTmp();
	}

	@Test
	public void aTemporarySaveWithItsInfoCutShortStillLoads() throws IOException {
		saveTwoLayers();
		// as a write stopped halfway leaves it
		File info = a.getFileStreamPath(ImageManager.TMP_INFO);
		byte[] xml = Files.readAllBytes(info.toPath());
		// Keeps only the first half of the info file's bytes.
		Files.write(info.toPath(), Arrays.copyOf(xml, xml.length / 2));
		file(R.id.file_load_tmp);
		d.clickDialog(BUTTON_POSITIVE);
		android.app.Dialog progress = d.dialog();
		d.waitFor(() -> !progress.isShowing());
		// Both layers still come back. The filled one is at index 1, under the blank top layer,
		// with black at (300, 400).
		assertEquals(2, a.mLayer.layerList.size());
		assertEquals(Color.BLACK, a.mLayer.layerList.get(1).bitmap.getPixel(300, 400));
	}

	@Test
	public void aSurfaceMadeAgainAtOnceIsDrawnByOneLoop() throws InterruptedException {
		start();
		Thread first = a.mPainter.drawingThread;
		// the surface goes and comes straight back, as when the user leaves the app and returns
		a.mPainter.surfaceDestroyed(a.mPainter.getHolder());
		a.mPainter.surfaceCreated(a.mPainter.getHolder());
		// Waits up to 5 s for the old loop. The checks then require that it ended and that a live
		// new thread took over, so one loop is left drawing.
		first.join(5000);
		assertFalse(first.isAlive());
		assertTrue(a.mPainter.drawingThread.isAlive());
	}

	private NewCanvas newCanvas() {
		NewCanvas nc = d.newCanvas();
		// d.newCanvas has already pressed OK on this warning; it is still the latest dialog, so
		// its message can be read here.
		assertEquals(a.getString(R.string.delete_for_new_canvas), message());
		return nc;
	}

	/**
	 * d.ok returns early when the screen refuses the size and stays open, so a refused size leaves
	 * nc usable for another try.
	 */
	private void custom(NewCanvas nc, String w, String h) {
		((CheckBox) nc.findViewById(R.id.custom)).setChecked(true);
		((EditText) nc.findViewById(R.id.customWidth)).setText(w);
		((EditText) nc.findViewById(R.id.customHeight)).setText(h);
		d.ok(nc);
	}

	/**
	 * A new canvas has exactly one layer of the given size, transparent at the corner.
	 */
	private void canvas(int w, int h) {
		assertEquals(1, a.mLayer.layerList.size());
		assertEquals(w, a.mLayer.currentLayer.bitmap.getWidth());
		assertEquals(h, a.mLayer.currentLayer.bitmap.getHeight());
		assertEquals(0, d.pixel(0, 0));
	}

	@Test
	public void newCanvasPresetCustomAndTooLarge() {
		twoLayers();
		NewCanvas nc = newCanvas();
		// second row, first size: 480 x 640
		((ViewGroup) ((ViewGroup) nc.findViewById(R.id.canvas)).getChildAt(1)).getChildAt(0).performClick();
		d.ok(nc);
		canvas(480, 640);

		nc = newCanvas();
		// A width of 1025 is refused with the out-of-size message and the screen stays open; 1024
		// by 30 is accepted.
		custom(nc, "1025", "100");
		assertFalse(nc.isFinishing());
		assertEquals(a.getString(R.string.custom_out_size), message());
		custom(nc, "1024", "30");
		canvas(1024, 30);
	}

	@Test
	public void zoomMenuPinchPanAndDoubleTapReset() {
		start();
		float[] home = matrix();
		zoomMenu("400");
		assertEquals(4, matrix()[Matrix.MSCALE_X], 0.001f);
		assertEquals("400%", zoomLabel());
		zoomMenu("50");
		// Zoom follows the span ratio: 0.5 × 400 / 200 = 1, so the scale lands near 1, and the
		// label shows it rounded to a whole percent.
		d.pinch(200, 400, 0);
		float s = matrix()[Matrix.MSCALE_X];
		assertTrue("scale " + s, s > 0.75f && s < 1.25f);
		assertEquals(Math.round(s * 100) + "%", zoomLabel());
		float x = matrix()[Matrix.MTRANS_X];
		// A fixed 300 px span with its middle moved 100 px pans without zooming, so the x
		// translation grows by about 100.
		d.pinch(300, 300, 100);
		assertEquals(x + 100, matrix()[Matrix.MTRANS_X], 1);

		// The double tap restores the home translation and a scale of 1.
		doubleTap();
		assertEquals("100%", zoomLabel());
		assertEquals(home[Matrix.MTRANS_X], matrix()[Matrix.MTRANS_X], 0.001f);
		assertEquals(1, matrix()[Matrix.MSCALE_X], 0.001f);
	}

	@Test
	public void flipsStayThroughZoomPresetsUntilReset() {
		start();
		float[] home = matrix();
		d.click(R.id.toolHFlip);
		assertEquals(-1, matrix()[Matrix.MSCALE_X], 0.001f);
		d.click(R.id.toolVFlip);
		assertEquals(-1, matrix()[Matrix.MSCALE_Y], 0.001f);
		assertTrue(d.view(R.id.toolHFlip).isSelected() && d.view(R.id.toolVFlip).isSelected());
		// mirrored in place: the canvas corners swap
		float[] p = {0, 0, 600, 800};
		BrushPainterView.displayMatrix.mapPoints(p);
		// Canvas (0, 0) now lands at home plus (600, 800), where the opposite corner stood before
		// the flips.
		assertEquals(home[Matrix.MTRANS_X] + 600, p[0], 0.01f);
		assertEquals(home[Matrix.MTRANS_Y] + 800, p[1], 0.01f);

		// A zoom preset keeps the flip signs, giving -2 on both axes, while the label shows plain
		// 200%.
		zoomMenu("200");
		assertEquals(-2, matrix()[Matrix.MSCALE_X], 0.001f);
		assertEquals(-2, matrix()[Matrix.MSCALE_Y], 0.001f);
		assertEquals("200%", zoomLabel());

		// The reset also clears both flips and the buttons' selected state.
		doubleTap();
		assertEquals(1, matrix()[Matrix.MSCALE_X], 0.001f);
		assertEquals(1, matrix()[Matrix.MSCALE_Y], 0.001f);
		assertFalse(d.view(R.id.toolHFlip).isSelected() || d.view(R.id.toolVFlip).isSelected());
	}

	private void menuKey() {
		View decor = a.getWindow().getDecorView();
		// MENU down and up go through the decor view, as a hardware key press arrives.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		d.idle();
	}

	@Test
	public void menuKeyCyclesToolbars() {
		start();
		View h = a.mToolbox.mHMenu, v = a.mToolbox.mVMenu;
		// From both bars shown, each press steps: horizontal only, then none, then both again.
		menuKey();
		assertTrue(h.isShown() && !v.isShown());
		menuKey();
		assertTrue(!h.isShown() && !v.isShown());
		menuKey();
		assertTrue(h.isShown() && v.isShown());
	}

	/** Red of the painter's edge pixel at 1.5 x zoom, composed as the drawing thread does. */
	private int shownAtEdge() {
		// At 1.5x, screen pixel 151 covers canvas x 100.67 to 101.33, straddling the painted edge
		// at 101. Its red is 0 while unfiltered, and a blend once display antialiasing is on.
		Bitmap b = Bitmap.createBitmap(200, 10, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.scale(1.5f, 1.5f);
		// Synchronized on the painter's holder, as the direct bitmap write in
		// toolSettingsAreStoredAndApplied is.
		synchronized (a.mPainter.getHolder()) {
			a.mLayer.drawScreen(c, a.mPen.currentPen, false, false);
		}
		return Color.red(b.getPixel(151, 5));
	}

	@Test
	public void toolSettingsAreStoredAndApplied() {
		start();
		// The write to the layer bitmap is made under the holder lock to keep it apart from the
		// drawing thread.
		synchronized (a.mPainter.getHolder()) {
			new Canvas(a.mLayer.currentLayer.bitmap).drawRect(0, 0, 101, 800, new Paint());
		}
		assertEquals(0, shownAtEdge());
		d.click(R.id.toolSetting);
		// Toggles left-hand palette, toolbar on top and display antialiasing. The preference keys
		// checked below are lefthand_pallet, menubar_on_top and antialias_display.
		for (int id : new int[] {R.id.lefthand_pallet, R.id.top_toolbar, R.id.antialias_display}) d.click(id);
		((SeekBar) d.view(R.id.smooth_stroke)).setProgress(6);
		assertEquals("6", text(d.view(R.id.smooth_value)));
		d.click(R.id.overlay);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		assertTrue(prefs.getBoolean("lefthand_pallet", false) && prefs.getBoolean("menubar_on_top", false)
				&& prefs.getBoolean("antialias_display", false) && prefs.getInt("smooth_stroke", 0) == 6);
		assertTrue(Config.left_hand_pallet && Config.menubar_on_top && Config.antialias_display);
		assertEquals(6, Config.smooth_stroke);
		// bars: the horizontal one on top, the vertical one below it on the right
		View h = a.mToolbox.mHMenu, v = a.mToolbox.mVMenu;
		assertEquals(0, h.getTop());
		assertEquals(h.getBottom(), v.getTop());
		assertEquals(((View) v.getParent()).getWidth(), v.getRight());
		int edge = shownAtEdge();
		// With antialiasing on, the edge pixel blends the black with what lies beside it, so its
		// red falls well inside 0..255.
		assertTrue("smoothed edge " + edge, edge > 50 && edge < 200);

		// Reopening the settings panel shows the stored values.
		d.click(R.id.toolSetting);
		assertTrue(((CheckBox) d.view(R.id.top_toolbar)).isChecked());
		assertEquals(6, ((SeekBar) d.view(R.id.smooth_stroke)).getProgress());
	}

	private SeekBar penSize() {
		d.click(R.id.toolDetail);
		// Opens the pen detail panel on each call and returns the slider of the row tagged 1,
		// which these checks use as the pen size.
		return a.mOverlay.findViewWithTag(1).findViewById(R.id.slider);
	}

	@Test
	public void resetPenOptions() {
		start();
		int size = penSize().getProgress();
		penSize().setProgress(size + 20);
		d.click(R.id.overlay);
		// Closing and reopening the panel shows that the new size was kept, not only displayed.
		assertEquals(size + 20, penSize().getProgress());
		d.click(R.id.overlay);
		d.click(R.id.toolSetting);
		d.click(R.id.initOption);
		assertEquals(a.getString(R.string.confirm_init_option), message());
		d.clickDialog(BUTTON_POSITIVE);
		// After the reset is confirmed, the slider is back at the value seen at start.
		assertEquals(size, penSize().getProgress());
	}

	@Test
	public void preferenceChangeIsReadOnResume() {
		start();
		zoomMenu("200");
		// The long press starts the preference screen, which is built from the started intent
		// while the painter is stopped.
		d.longClick(R.id.toolSetting);
		d.controller.pause().stop();
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, shadowOf(a).getNextStartedActivity())
				.setup().get();
		ListView list = prefs.getListView();
		int at = 0;
		while (list.getItemAtPosition(at) != prefs.findPreference("ignore_double_tap")) at++;
		// Clicking the ignore_double_tap row turns it on. After resume the painter has reread it,
		// so the double tap leaves the 200% zoom.
		list.performItemClick(list.getChildAt(at), at, at);
		prefs.finish();
		d.controller.restart().resume();
		doubleTap();
		assertEquals("200%", zoomLabel());
	}

	@Test
	public void helpCloses() {
		start();
		d.click(R.id.toolHelp);
		HelpView help = Robolectric.buildActivity(HelpView.class, shadowOf(a).getNextStartedActivity()).setup().get();
		help.findViewById(R.id.close).performClick();
		assertTrue(help.isFinishing());
	}

	private void back() {
		// BACK is sent to the activity, which must ask the quit question rather than finish at
		// once.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.idle();
		assertEquals(a.getString(R.string.really_quit), message());
	}

	@Test
	public void backAsksBeforeQuitting() {
		start();
		back();
		// Negative keeps the activity running; positive finishes it.
		d.clickDialog(BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		back();
		d.clickDialog(BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void plainStartAsksLoginAndRestoresTheTemporarySave() {
		saveTwoLayers();
		// The first activity is fully destroyed, so the next launch starts from a fresh activity.
		d.controller.pause().stop().destroy();

		d = AppDriver.launch(null);
		a = d.activity;
		assertEquals(a.getString(R.string.need_login), message());
		assertFalse(a.mPainter.isShown());
		d.clickDialog(BUTTON_NEGATIVE);
		d.waitFor(() -> a.mPainter.drawingThread != null);
		assertEquals(2, a.mLayer.layerList.size());
		assertEquals(Color.BLACK, a.mLayer.layerList.get(1).bitmap.getPixel(300, 400));
		// The current layer, the blank top one, is transparent at the point where the layer below
		// is black.
		assertEquals(0, d.pixel(300, 400));
	}

	@Test
	public void quitOnNeedLoginFinishes() {
		d = AppDriver.launch(null);
		// Positive on the need-login dialog is Quit, and it finishes the activity before the
		// painter starts.
		d.clickDialog(BUTTON_POSITIVE);
		assertTrue(d.activity.isFinishing());
	}
}
