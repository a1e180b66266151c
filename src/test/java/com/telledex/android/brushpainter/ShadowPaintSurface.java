package com.telledex.android.brushpainter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Host part, not app code: gives a SurfaceView the surface a device would. Robolectric's own
 * SurfaceView has none, so BrushPainterView would never start its drawing thread. Here the surface
 * is a bitmap of the view's size: created (surfaceCreated, surfaceChanged) once the view is shown
 * and laid out, posted at about 60 frames a second, and destroyed when the view is hidden or its
 * test is over. Registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowPaintSurface extends ShadowSurfaceView {
	@RealObject
	private SurfaceView view;
	private final Holder holder = new Holder();

	/** What the surface shows now. */
	public static Bitmap surface(SurfaceView v) {
		return ((ShadowPaintSurface) Shadow.extract(v)).holder.bitmap;
	}

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		view.getViewTreeObserver().addOnGlobalLayoutListener(holder::update);
	}

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	private class Holder implements SurfaceHolder {
		private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
		private final Object app = RuntimeEnvironment.getApplication();
		volatile Bitmap bitmap;

		void update() {
			boolean shown = view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
			if (shown && bitmap == null) {
				bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				for (Callback c : callbacks) c.surfaceCreated(this);
				for (Callback c : callbacks) c.surfaceChanged(this, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
			} else if (!shown && bitmap != null) {
				destroy();
			}
		}

		private void destroy() {
			bitmap = null;
			for (Callback c : callbacks) c.surfaceDestroyed(this);
		}

		public Canvas lockCanvas(Rect dirty) {
			Bitmap b = bitmap;
			if (b != null && app != RuntimeEnvironment.getApplication()) {
				// the test that made this surface is over
				destroy();
				b = null;
			}
			if (b == null) return null;
			Canvas c = new Canvas(b);
			if (dirty != null) c.clipRect(dirty);
			return c;
		}

		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		public void unlockCanvasAndPost(Canvas canvas) {
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Rect getSurfaceFrame() {
			Bitmap b = bitmap;
			return b == null ? new Rect() : new Rect(0, 0, b.getWidth(), b.getHeight());
		}

		public Surface getSurface() {
			return null;
		}
	}
}
