package com.telledex.android.brushpainter;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.telledex.android.brushpainter.engine.BrushPainterView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.telteno.tabpaint.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test-side driver: starts BrushPainterActivity as Android would and works it as a user would.
 * Robolectric runs AsyncTask work on real threads and posts the results to the paused main
 * looper, so waiting means idling that looper until a visible result shows.
 * The painter's surface comes from ShadowPaintSurface once the painter shows.
 */
public class AppDriver {
	public final ActivityController<BrushPainterActivity> controller;
	public final BrushPainterActivity activity;
	private IntentForResult newCanvas;

	private AppDriver(Intent intent) {
		// a portrait tablet, so the 600x800 paper and both toolbars fit
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port-mdpi");
		controller = Robolectric.buildActivity(BrushPainterActivity.class, intent).setup();
		activity = controller.get();
	}

	/** Launches and waits for InitTask: its "need login" (or error) dialog is then showing. */
	public static AppDriver launch(Intent intent) {
		AppDriver d = new AppDriver(intent);
		d.waitFor(() -> d.activity.initTask == null);
		return d;
	}

	/** Plain start: launch, answer "need login" with Continue, wait until the painter shows. */
	public static AppDriver start() {
		AppDriver d = launch(null);
		d.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		d.waitFor(() -> d.activity.mPainter.drawingThread != null);
		return d;
	}

	/** Runs what is due on the main looper, then 100 ms of it (delayed posts). */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Idles until done() holds, letting background tasks finish; fails after 20 s. */
	public void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	/** Clicks a toolbar (or any shown) view by id. */
	public void click(int id) {
		view(id).performClick();
		idle();
	}

	public void longClick(int id) {
		view(id).performLongClick();
		idle();
	}

	/**
	 * Touches the painter along the given canvas points (x0, y0, x1, y1, ...): DOWN, MOVEs, UP.
	 * Like a hand, it pauses first past the double-tap time: two quick taps reset the view.
	 */
	public void drag(float... xy) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
		float[] p = xy.clone();
		BrushPainterView.displayMatrix.mapPoints(p);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < p.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			touch(t, t + i * 10, action, p[i], p[i + 1]);
		}
		touch(t, t + p.length * 10, MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1]);
		idle();
	}

	/** Two fingers on the painter around (400, 600): their span goes from, to; their middle moves by shift. */
	public void pinch(float from, float to, float shift) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[1].id = 1;
		for (int i = 0; i <= 6; i++) {
			float f = Math.min(i, 5) / 5f, half = (from + (to - from) * f) / 2, x = 400 + shift * f;
			MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			pc[0].x = x - half;
			pc[1].x = x + half;
			pc[0].y = pc[1].y = 600;
			int action = i == 0 ? MotionEvent.ACTION_POINTER_2_DOWN : i == 6 ? MotionEvent.ACTION_POINTER_2_UP : MotionEvent.ACTION_MOVE;
			if (i == 0) touch(t, t, MotionEvent.ACTION_DOWN, pc[0].x, 600);
			activity.mPainter.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i + 10, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		touch(t, t + 200, MotionEvent.ACTION_UP, 400 + shift, 600);
		idle();
	}

	/** A touch on the painter in its own coordinates. */
	void touch(long down, long time, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
		activity.mPainter.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A touch on any view at (x, y) of it, now. */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A pixel of the current layer, in canvas coordinates. */
	public int pixel(int x, int y) {
		return activity.mLayer.currentLayer.bitmap.getPixel(x, y);
	}

	public Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** File → New canvas, its warning answered OK: the NewCanvas screen that then starts. */
	public NewCanvas newCanvas() {
		click(R.id.toolFile);
		click(R.id.file_menu_new);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		newCanvas = shadowOf(activity).getNextStartedActivityForResult();
		return Robolectric.buildActivity(NewCanvas.class, newCanvas.intent).setup().get();
	}

	/** OK on the NewCanvas screen, its result fed back as Android does when it finishes. */
	public void ok(NewCanvas nc) {
		nc.findViewById(R.id.okButton).performClick();
		if (!nc.isFinishing()) return;
		shadowOf(activity).receiveResult(newCanvas.intent, shadowOf(nc).getResultCode(), shadowOf(nc).getResultIntent());
		idle();
	}

	/** How many files whose name starts with prefix this process holds open (Linux /proc). */
	public static int openFiles(String prefix) {
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (fd.getCanonicalFile().getName().startsWith(prefix)) n++;
			} catch (IOException gone) {
				// closed while listed
			}
		}
		return n;
	}

	/** Presses a button of the latest AlertDialog (BUTTON_POSITIVE, ...). */
	public void clickDialog(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		idle();
	}
}
