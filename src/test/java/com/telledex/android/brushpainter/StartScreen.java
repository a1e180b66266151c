package com.telledex.android.brushpainter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;


import java.io.FileOutputStream;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start launcher: a plain start, pictured as the screen shows it. target/start-login.png: InitTask
 * done, the "need login" dialog over the toolbars. target/start-screen.png: Continue pressed and
 * LoadBGTask done, the toolbars over the paper. Run with `mvn test -Dtest=StartScreen`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

	@Test
	public void shot() throws Exception {
		AppDriver d = AppDriver.launch(null);
		// InitTask done: "need login" is up over the toolbars; the painter is still hidden.
		write(d, "target/start-login.png");
		d.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		d.waitFor(() -> d.activity.mPainter.drawingThread != null);
		Thread.sleep(100);
		// Continue pressed, LoadBGTask done: the painting surface with the paper.
		write(d, "target/start-screen.png");
	}

	/** Draws what the screen shows: the surface, the window over it, a showing dialog on top. */
	static void write(AppDriver d, String file) throws Exception {
		BrushPainterActivity a = d.activity;
		View decor = a.getWindow().getDecorView();
		int w = decor.getWidth(), h = decor.getHeight();
		Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(shot);
		decor.getBackground().draw(c);
		Bitmap surface = ShadowPaintSurface.surface(a.mPainter);
		if (surface != null) {
			// The surface lies under the window and shows through it: what
			// BrushPainterView's drawing thread drew there.
			int[] at = new int[2];
			a.mPainter.getLocationInWindow(at);
			c.drawBitmap(surface, at[0], at[1], null);
		}
		// The window's views (its background is drawn above, under the surface).
		Drawable background = decor.getBackground();
		decor.setBackground(null);
		decor.draw(c);
		decor.setBackground(background);

		Dialog dialog = d.dialog();
		if (dialog != null && dialog.isShowing()) {
			// The dialog window, dimmed behind and placed as its window attributes say.
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
			}
			View dv = dialog.getWindow().getDecorView();
			Rect place = new Rect();
			Gravity.apply(lp.gravity, dv.getWidth(), dv.getHeight(), new Rect(0, 0, w, h), lp.x, lp.y, place);
			c.translate(place.left, place.top);
			dv.draw(c);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
