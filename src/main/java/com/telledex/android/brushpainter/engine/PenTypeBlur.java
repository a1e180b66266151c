/*
 * Implements the blur, burn and dodge tools as a pen that filters the canvas under a stroke
 * instead of painting colour. The canvas is split into 64 px tiles; drawBrush clips each dab and
 * _ensureFilter computes the filtered pixels of every tile it touches, once per stroke, into
 * filterpixels. The stroke shape itself is drawn as an ordinary brush into a private mask bitmap,
 * and drawStroke then blends filterpixels over the target with the mask alpha as weight.
 * touchStart clears the tile flags, mask and filter so each stroke starts fresh, and mPenSubType
 * picks the filter.
 */
package com.telledex.android.brushpainter.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import com.telledex.android.brushpainter.Presets;

import java.util.List;
import java.util.Map;

import jp.co.telteno.tabpaint.R;

public class PenTypeBlur extends AbstractPen {

	private static final String LOG_TAG = "PenTypeBlur";

	/**
	 * Blur strength is the number of 3x3 passes; the constructor sizes workpixels for the maximum
	 * of 3.
	 */
	private static final int MAXBLURSTRENGTH = 3;
	private static final int MINBLURSTRENGTH = 1;

	/**
	 * Burn and dodge strength is a percentage of 255 added to or taken from each channel.
	 */
	private static final int MAXBURNSTRENGTH = 100;
	private static final int MINBURNSTRENGTH = 0;

	private static final String NAME_BLUR = "blur";
	private static final String NAME_BURN = "burn";
	private static final String NAME_DODGE = "dodge";

	/**
	 * Indexes into subTools and values of mPenSubType.
	 */
	private static final int BLUR_BLUR = 0;
	private static final int BLUR_BURN = 1;
	private static final int BLUR_DODGE = 2;
	/**
	 * One flag per tile, row-major with _mapBlockWidth columns; true once that tile's filter is
	 * computed in the current stroke.
	 */
	private boolean[] _map = null;
	/**
	 * Plain brush renderer used to draw the stroke shape into the mask and to draw previews.
	 */
	private BrushRenderer mImgRenderer = null;
	private int _mapBlockWidth;
	private int _mapBlockHeight;
	private int _mapWidth;
	private int _mapHeight;
	private int _mapSize;
	/**
	 * Union of canvas pixels touched in the current stroke step, grown by updateDrawArea and used
	 * as the composite region.
	 */
	private RectF _drawArea;
	private boolean isDodge; // otherwise is burn
	private Canvas maskCanvas = null;
	private Bitmap maskBitmap = null;
	/**
	 * Scratch buffer for one blur region with a 1 px border on each side.
	 */
	private int[] workpixels = null;
	/**
	 * Filtered copy of the whole canvas, indexed y * _mapWidth + x; only tiles flagged in _map
	 * hold current data.
	 */
	private int[] filterpixels = null;
	private int[] sourcepixels = null;
	private int[] maskpixels = null;
	/**
	 * Shared result of updateDrawArea; each call overwrites it, so callers read it before the next
	 * call.
	 */
	private final Rect workRect = new Rect();

	/**
	 * Each row holds tool name, label string, toolbar icon and a flag; updateToolbox reads column
	 * 2.
	 */
	private static Object[][] subTools = { { NAME_BLUR, R.string.tool_name_blur, R.drawable.toolbar_blur, false },
			{ NAME_BURN, R.string.tool_name_burn, R.drawable.toolbar_burn, false },
			{ NAME_DODGE, R.string.tool_name_dodge, R.drawable.toolbar_dodge, false }, };

	public PenTypeBlur(DrawingPen pen) {
		super(pen);

		penType = DrawingPen.TYPE_BLUR;

		aPresetConfig = Presets.PRESET_BLUR;

		aUseInterpolate = true;
		aCopyEditLayer = true;

		STATE_PENCONFIG = "DrawingPen.Blur";

		aPaint.setAntiAlias(true);
		aPaint.setStrokeWidth(0.0f);
		aPaint.setStyle(Paint.Style.FILL);

		super.subTools = subTools;

		aRenderer = new BlurRenderer();
		// _mapSize is the tile edge in pixels.
		_mapSize = 64;
		_drawArea = new RectF();

		isDodge = false;

		mImgRenderer = new BrushRenderer();

		// A tile plus 2 * MAXBLURSTRENGTH margin per side is 64 + 12 = 76 px; two more for the
		// border gives 78 * 78 ints, enough for the largest blur region.
		int mapSize = _mapSize + 12;
		workpixels = new int[(mapSize + 2) * (mapSize + 2)];

		setupSubMenu();
		initState();
	}

	@Override
	public void initState() {
		resetConfigs();
		selectPen(mPenSubType);
	}

	@Override
	public void updateToolbox() {
		((ImageView) aActivity.mToolbox.mTools[penType]).setImageResource((Integer) subTools[mPenSubType][2]);
	}

	@Override
	public Map<Integer, Object> getDetail() {
		// Each slider entry is {current, min, max}; float settings are scaled by ratioRange[2] to
		// integers.
		Map<Integer, Object> setting = super.getDetail();

		setting.put(CONFIG_PREVIEW, aSubPenList.get(mPenSubType).get("image"));

		setting.put(CONFIG_BRUSH_SIZE, new int[] { (int) (1.0f * (Float) aPenConfig[CONFIG_BRUSH_SIZE]), sizeRange[0], sizeRange[1] });
		setting.put(CONFIG_ALPHA,
				new int[] { (int) ((Float) aPenConfig[CONFIG_ALPHA] * ratioRange[2]), ratioRange[0], ratioRange[1] });
		setting.put(CONFIG_HARDNESS,
				new int[] { (int) ((Float) aPenConfig[CONFIG_HARDNESS] * ratioRange[2]), ratioRange[0], ratioRange[1] });

		// Blur exposes the pass count 1..3, while burn and dodge share the 0..100 burn strength.
		switch (mPenSubType) {
		case BLUR_BLUR:
			setting.put(CONFIG_STRENGTH, new int[] { (Integer) aPenConfig[CONFIG_STRENGTH], MINBLURSTRENGTH,
					MAXBLURSTRENGTH });
			break;
		case BLUR_BURN:
		case BLUR_DODGE:
			setting.put(CONFIG_BURNSTRENGTH, new int[] { (Integer) aPenConfig[CONFIG_BURNSTRENGTH],
					MINBURNSTRENGTH, MAXBURNSTRENGTH });
			break;
		}

		setting.put(CONFIG_INTERVAL, new int[] { (Integer) aPenConfig[CONFIG_INTERVAL], intervalRange[0],
				intervalRange[1] });

		setting.put(CONFIG_BRUSH_IN, new int[] { (Integer) aPenConfig[CONFIG_BRUSH_IN], brushInOutRange[0],
				brushInOutRange[1] });
		setting.put(CONFIG_BRUSH_OUT, new int[] { (Integer) aPenConfig[CONFIG_BRUSH_OUT], brushInOutRange[0],
				brushInOutRange[1] });

		return setting;
	}

	@Override
	public boolean touchStart(PenEvent event) {
		// Forget all filtered tiles so the new stroke samples the canvas as it is now.
		if (_map != null) {
			for (int n = 0; n < _map.length; n++) {
				_map[n] = false;
			}
		}

		mImgRenderer.init(aPaint, aPenConfig);

		// Mask coverage left from the previous stroke would otherwise be composited again.
		if (maskCanvas != null) {
			maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}

		if (filterpixels != null) {
			for (int n = 0; n < filterpixels.length; n++) {
				filterpixels[n] = 0x00000000;
			}
		}

		return super.touchStart(event);
	}

	private void _ensureFilter(Bitmap targetbmp, int sx, int sy, int ex, int ey) {

		// Pixel bounds become tile indices by floor division: sx 70 and ex 140 with 64 px tiles
		// give columns 1 to 2.
		int msize = _mapSize;

		int msx = (int) Math.floor((double) sx / (double) msize);
		int msy = (int) Math.floor((double) sy / (double) msize);
		int mex = (int) Math.floor((double) ex / (double) msize);
		int mey = (int) Math.floor((double) ey / (double) msize);

		for (int my = msy; my <= mey; my++) {
			for (int mx = msx; mx <= mex; mx++) {

				int mn = my * _mapBlockWidth + mx;

				// Grows _drawArea by the whole tile even if it was filtered earlier, so the
				// composite still covers it.
				updateDrawArea(mx * msize, my * msize, msize, msize);

				// The bounds check stops a coordinate past the last tile column or row from marking
				// a tile of the next row, or indexing out of the array.
				if (mx < _mapBlockWidth && my < _mapBlockHeight && _map[mn] == false) {
					try {
						_map[mn] = true;

						switch (mPenSubType) {
						case BLUR_BLUR:
							_prepareFilter_blur(mx, my, targetbmp);
							break;
						case BLUR_BURN:
							// _prepareFilter_burn reads isDodge for the sign, so it is set before
							// each call.
							isDodge = false;
							_prepareFilter_burn(mx, my, targetbmp);
							break;
						case BLUR_DODGE:
							isDodge = true;
							_prepareFilter_burn(mx, my, targetbmp);
							break;
						}

					} catch (Exception e) {
					}
				}
			}
		}

	}

	/**
	 * Clamps the span [sx, sx+aw) x [sy, sy+ah) to the canvas, keeping each start in 0..size-1 and
	 * each end in 1..size, extends _drawArea by it and returns it in workRect. For sx -6 and aw 76
	 * on a 100 px wide canvas the result spans 0 to 70.
	 */
	private Rect updateDrawArea(int sx, int sy, int aw, int ah) {

		int gw = sx + aw;
		int gh = sy + ah;

		if (0 <= sx) {
			if (sx < _mapWidth) {
			} else {
				sx = _mapWidth - 1;
			}
		} else {
			sx = 0;
		}

		if (0 < gw) {
			if (gw <= _mapWidth) {
			} else {
				gw = _mapWidth;
			}
		} else {
			gw = 1;
		}

		if (0 <= sy) {
			if (sy < _mapHeight) {
			} else {
				sy = _mapHeight - 1;
			}
		} else {
			sy = 0;
		}

		if (0 < gh) {
			if (gh <= _mapHeight) {
			} else {
				gh = _mapHeight;
			}
		} else {
			gh = 1;
		}

		// update drawarea
		{
			// Against the inverted start set in drawStroke, the first call simply copies this
			// span.
			if (sx < _drawArea.left) {
				_drawArea.left = sx;
			}
			if (_drawArea.right < gw) {
				_drawArea.right = gw;
			}
			if (sy < _drawArea.top) {
				_drawArea.top = sy;
			}
			if (_drawArea.bottom < gh) {
				_drawArea.bottom = gh;
			}
		}

		workRect.left = sx;
		workRect.right = gw;
		workRect.top = sy;
		workRect.bottom = gh;

		return workRect;
	}

	/**
	 * Blurs tile (mx, my) into filterpixels. The region is the tile widened by 2 * strength per
	 * side so the passes have neighbours beyond the tile edge; it is copied with a 1 px border
	 * into workpixels, then blurred strength times with an alpha-weighted 3x3 mean.
	 */
	private boolean _prepareFilter_blur(int mx, int my, Bitmap targetbmp) {

		int blurStrength = (Integer) aPenConfig[CONFIG_STRENGTH];

		int msize = _mapSize;

		// Strength 2 on tile (1,0) of a 200 px canvas asks for x 60..132 and y -4..68, clamped to
		// y 0..68, giving aw 72 and ah 68.
		Rect rect = updateDrawArea(mx * msize - (2 * blurStrength), my * msize - (2 * blurStrength), msize
				+ (4 * blurStrength), msize + (4 * blurStrength));

		int sx = rect.left;
		int sy = rect.top;
		int aw = rect.width();
		int ah = rect.height();

		int px;
		// pw is the buffer row stride: the region plus one border column on each side.
		int pw = aw + 2;
		// Columns read per row; the row stride stays pw.
		int rw = pw;
		int py;
		int ph = ah + 2;
		int offset = 0;
		int workfill = 0x00000000;

		// At a canvas edge there is no source row or column for the 1 px border. Those slots
		// stay transparent zero instead.
		if (0 < sx) {
			px = sx - 1;
		} else {
			px = 0;
			offset += 1;
			rw -= 1;
		}

		if (px + rw <= _mapWidth) {
		} else {
			rw = _mapWidth - px;
		}

		if (0 < sy) {
			py = sy - 1;
		} else {
			py = 0;
			offset += pw;
		}

		if (py + ph <= _mapHeight) {
		} else {
			ph = _mapHeight - py;
		}

		// Clears the previous tile's pixels so border slots that are not read stay transparent.
		for (int n = 0; n < workpixels.length; n++) {
			workpixels[n] = workfill;
		}

		// Because of offset, buffer cell (x+1, y+1) holds region pixel (x, y).
		targetbmp.getPixels(workpixels, offset, pw, px, py, rw, ph);

		for (int b = 0; b < blurStrength; b++) {

			// blur filter
			for (int y = 0; y < ah; y++) {
				for (int x = 0; x < aw; x++) {

					int b_ptr = ((y + 1) * pw) + (x + 1);

					int color;
					double calp;
					double cred = 0.0f;
					double cgre = 0.0f;
					double cblu = 0.0f;
					double csum = 0.0f;

					try {
						int ptr = b_ptr - pw;
						for (int fy = -1; fy <= 1; fy++) {

							color = workpixels[ptr - 1];
							calp = Color.alpha(color);
							// Colour is weighted by alpha so transparent neighbours add nothing to
							// the hue.
							cred += Color.red(color) * calp;
							cgre += Color.green(color) * calp;
							cblu += Color.blue(color) * calp;
							csum += calp;

							color = workpixels[ptr];
							calp = Color.alpha(color);
							cred += Color.red(color) * calp;
							cgre += Color.green(color) * calp;
							cblu += Color.blue(color) * calp;
							csum += calp;

							color = workpixels[ptr + 1];
							calp = Color.alpha(color);
							cred += Color.red(color) * calp;
							cgre += Color.green(color) * calp;
							cblu += Color.blue(color) * calp;
							csum += calp;

							ptr += pw;
						}

						// An all-transparent neighbourhood leaves filterpixels at its cleared
						// zero.
						if (0 < csum) {
							int ptr_ = (sy + y) * _mapWidth + (sx + x);

							// alpha is the mean of the 3x3 neighbourhood
							color = Color.argb((int) (0.1111 * csum), (int) (cred / csum), (int) (cgre / csum),
									(int) (cblu / csum));
							filterpixels[ptr_] = color;

							// Written back in place, so later pixels in the same pass read
							// already-blurred neighbours, and the next pass starts from this
							// result.
							workpixels[b_ptr] = color;
						}

					} catch (Exception e) {
					}
				}
			}
		}

		return true;
	}

	/**
	 * Burns or dodges tile (mx, my): copies it from the target into filterpixels at its canvas
	 * position, then shifts R, G and B by s while keeping alpha.
	 */
	private boolean _prepareFilter_burn(int mx, int my, Bitmap targetbmp) {

		int burnStrength = (Integer) aPenConfig[CONFIG_BURNSTRENGTH];
		// Burn at strength 40 gives -0.4, scaled below to -102, so red 200 becomes 98; dodge adds
		// instead and clamps at 255.
		double s = 0.01 * burnStrength * (isDodge ? 1.0 : -1.0);

		int msize = _mapSize;

		Rect rect = updateDrawArea(mx * msize, my * msize, msize, msize);

		int sx = rect.left;
		int sy = rect.top;
		int aw = rect.width();
		int ah = rect.height();

		int offset = _mapWidth * sy + sx;

		// Offset and stride _mapWidth put the tile at the same coordinates it has on the canvas.
		targetbmp.getPixels(filterpixels, offset, _mapWidth, sx, sy, aw, ah);

		// burn,dodge filter

		int sx_ = sx;
		int ex_ = sx + aw;
		int sy_ = sy;
		int ey_ = sy + ah;

		s *= 255.0;

		for (int y = sy_; y < ey_; y++) {
			for (int x = sx_; x < ex_; x++) {

				try {
					int ptr = y * _mapWidth + x;

					int c;
					int ca;
					int cr;
					int cg;
					int cb;

					c = filterpixels[ptr];
					ca = Color.alpha(c);
					cr = Color.red(c);
					cg = Color.green(c);
					cb = Color.blue(c);

					cr = (int) Math.max(0.0f, Math.min(255.0f, Math.floor(cr + s)));
					cg = (int) Math.max(0.0f, Math.min(255.0f, Math.floor(cg + s)));
					cb = (int) Math.max(0.0f, Math.min(255.0f, Math.floor(cb + s)));

					c = Color.argb(ca, cr, cg, cb);

					filterpixels[ptr] = c;

				} catch (Exception e) {
				}
			}
		}

		return true;
	}

	/**
	 * Renderer installed as aRenderer; it turns each stroke step into mask drawing, tile filtering
	 * and compositing.
	 */
	class BlurRenderer extends BrushRenderer {

		@Override
		protected RectF drawStroke(Canvas canvas, Bitmap targetbmp, Paint apaint, List<float[]> strokePoints, int strokeCurveOffset) {

			// Previews skip the filter path and draw an ordinary brush stroke.
			if (previewDrawing) {

				// choose preview brush
				mImgRenderer.init(apaint, aPenConfig);
				return mImgRenderer.drawStroke(canvas, targetbmp, apaint, strokePoints, strokeCurveOffset);
			}

			_mapWidth = canvas.getWidth();
			_mapHeight = canvas.getHeight();
			// Buffers are sized to the canvas and rebuilt only when its size changes.
			if ((maskCanvas == null) || (_mapWidth != maskBitmap.getWidth()) || (_mapHeight != maskBitmap.getHeight())) {

				// map size changed
				maskBitmap = Bitmap.createBitmap(_mapWidth, _mapHeight, Bitmap.Config.ARGB_8888);
				maskCanvas = new Canvas(maskBitmap);
				maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				filterpixels = new int[_mapWidth * _mapHeight];
				for (int n = 0; n < filterpixels.length; n++) {
					filterpixels[n] = 0x00000000;
				}

				int size = 0;
				{
					// Tile counts round up: a 1000 px width is 15 full tiles plus a 40 px
					// remainder, so 16 columns.
					_mapBlockWidth = _mapWidth / _mapSize;
					if (0 < (_mapWidth % _mapSize))
						_mapBlockWidth++;

					_mapBlockHeight = _mapHeight / _mapSize;
					if (0 < (_mapHeight % _mapSize))
						_mapBlockHeight++;

					size = _mapBlockWidth * _mapBlockHeight;
				}

				// The tile map is replaced only when it must grow; a larger one is reused.
				if ((_map == null) || (size > _map.length)) {
					_map = new boolean[size];

					if (_map.length < size) {
						_map = null;
						System.gc();
						_map = new boolean[size];
					}

					for (int n = 0; n < _map.length; n++) {
						_map[n] = false;
					}
				}
			}

			// The mask's alpha gives the per-pixel blend weight used in the composite below.
			RectF result = mImgRenderer.drawStroke(maskCanvas, maskBitmap, apaint, strokePoints, strokeCurveOffset);

			// Inverted rectangle so the min/max updates in updateDrawArea start from empty; if
			// none happen, width and height stay non-positive and the early return fires.
			_drawArea.set(_mapWidth, _mapHeight, 0, 0);

			// Runs after the reset so any _drawArea growth belongs to this step, and before the
			// composite that reads _drawArea.
			super.drawStroke(canvas, targetbmp, apaint, strokePoints, strokeCurveOffset);

			{
				int sx = (int) _drawArea.left;
				int sy = (int) _drawArea.top;
				int aw = (int) _drawArea.width();
				int ah = (int) _drawArea.height();

				if ((0 >= aw) || (0 >= ah)) {
					return result; // NOT UPDATE
				}

				// Scratch arrays sized to the draw area, reused while large enough.
				int s = aw * ah;
				if ((sourcepixels == null) || (sourcepixels.length < s)) {
					sourcepixels = new int[s];
					maskpixels = new int[s];
				}

				targetbmp.getPixels(sourcepixels, 0, aw, sx, sy, aw, ah);
				maskBitmap.getPixels(maskpixels, 0, aw, sx, sy, aw, ah);

				for (int fy = 0; fy < ah; fy++) {
					for (int fx = 0; fx < aw; fx++) {
						int p = fy * aw + fx;

						try {
							double a1 = Color.alpha(maskpixels[p]);

							// Pixels outside the stroke mask keep their source colour.
							if (0 < a1) {

								int fp = (sy + fy) * _mapWidth + (sx + fx);

								int c;
								double fa, fr, fg, fb;
								int ca, cr, cg, cb;

								c = filterpixels[fp];
								fa = Color.alpha(c);
								fr = Color.red(c);
								fg = Color.green(c);
								fb = Color.blue(c);

								c = sourcepixels[p];
								ca = Color.alpha(c);
								cr = Color.red(c);
								cg = Color.green(c);
								cb = Color.blue(c);

								// filter alpha (0 ~ 255) over source color ...
								// still 0-255
								double a = (a1 * fa + (255.0 - a1) * ca) / 255.0;
								double r = (a1 * fr + (255.0 - a1) * cr) / 255.0;
								double g = (a1 * fg + (255.0 - a1) * cg) / 255.0;
								double b = (a1 * fb + (255.0 - a1) * cb) / 255.0;

								// Mask alpha 128, filter red 200 and source red 100 give (128*200
								// + 127*100) / 255 = 150.2, floored to 150.
								sourcepixels[p] = Color.argb((int) Math.floor(a), (int) Math.floor(r), (int) Math.floor(g), (int) Math.floor(b));
							}

						} catch (Exception e) {
						}
					}
				}

				// Only the draw area is written back, and it is returned as the changed rectangle.
				targetbmp.setPixels(sourcepixels, 0, aw, sx, sy, aw, ah);

				result = _drawArea;
			}

			return result;
		}

		/**
		 * Paints nothing: clips the dab's square bounds to the canvas and ensures the filter tiles
		 * under it exist. A dab wholly off the canvas returns early; every path returns the
		 * radius.
		 */
		@Override
		protected float drawBrush(final Canvas canvas, final Bitmap targetbmp, final Paint apaint, final float brushX, final float brushY,
				final float aBrushRad, final float step) {

			final float radius = aBrushRad;

			int sx = (int) (brushX - radius);
			if (0 <= sx) {
				if (sx < _mapWidth) {
				} else {
					return radius;
				}
			} else {
				sx = 0;
			}

			int ex = (int) (brushX + radius);
			if (0 < ex) {
				if (ex <= _mapWidth) {
				} else {
					ex = _mapWidth;
				}
			} else {
				return radius;
			}

			int sy = (int) (brushY - radius);
			if (0 <= sy) {
				if (sy < _mapHeight) {
				} else {
					return radius;
				}
			} else {
				sy = 0;
			}

			int ey = (int) (brushY + radius);
			if (0 < ey) {
				if (ey <= _mapHeight) {
				} else {
					ey = _mapHeight;
				}
			} else {
				return radius;
			}

			_ensureFilter(targetbmp, sx, sy, ex, ey);

			return radius;
		}
	}

}
