/*
 * Base class for the painting pens: it turns touch events into brush strokes on the drawing
 * layer's edit canvas and keeps per-sub-pen settings. A stroke runs touchStart, then touchMove
 * repeatedly, then touchEnd; each sends points through drawPoint to track bounds and, when
 * interpolation is on, through BrushInterpolater to BrushRenderer. Settings live in aPenState, one
 * Object row per sub-pen, filled from aPresetConfig and indexed by the CONFIG_ constants;
 * aPenConfig is the row of the selected sub-pen. setAttribute edits that row, and saveState and
 * restoreState keep all rows in SharedPreferences as comma-separated strings.
 */
package com.telledex.android.brushpainter.engine;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.telledex.android.brushpainter.BrushPainterActivity;
import com.telledex.android.brushpainter.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.telteno.tabpaint.R;

/*
 * ペンのスーパークラス。
 */
public abstract class AbstractPen {

	protected static final String LOG_TAG = "AbstractPen";

	/**
	 * Indexes into a sub-pen's settings row; index 0 holds the name's Integer resource id, which
	 * also identifies the row when saving.
	 */
	public static final int CONFIG_NAME = 0;
	public static final int CONFIG_BRUSH_SIZE = 1;
	public static final int CONFIG_ALPHA = 2;
	public static final int CONFIG_ALPHA_MIN = 3;
	public static final int CONFIG_BRUSH_MIN_RATIO = 4;
	public static final int CONFIG_HARDNESS = 5;
	public static final int CONFIG_MIX = 6;
	public static final int CONFIG_MIX_COLOR_RATIO = 7;
	public static final int CONFIG_MIX_ALPHA_RATIO = 8;
	public static final int CONFIG_MIX_EXT_RATIO = 9;
	public static final int CONFIG_WATER_EDGE_SIZE = 10;
	public static final int CONFIG_WATER_EDGE_ALPHA = 11;
	public static final int CONFIG_WATER_EDGE_VALUE = 12;
	public static final int CONFIG_BRUSH_IN = 13;
	public static final int CONFIG_BRUSH_OUT = 14;
	public static final int CONFIG_INTERVAL = 15;
	public static final int CONFIG_SPRAY = 16;
	public static final int CONFIG_SPRAY_DENSITY = 17;
	public static final int CONFIG_SPRAY_BIAS = 18;
	public static final int CONFIG_SPRAY_SIZE = 19;
	public static final int CONFIG_STRENGTH = 20;
	public static final int CONFIG_THRESHOLD = 21;
	public static final int CONFIG_FILL = 22;
	public static final int CONFIG_ANTI_ALIAS = 23;
	public static final int CONFIG_PREVIEW = 24;
	public static final int CONFIG_SPOIT = 25;
	public static final int CONFIG_GRADIENT_COLOR = 26;
	public static final int CONFIG_GRADIENT_TYPE = 27;
	public static final int CONFIG_BURNSTRENGTH = 28;

	// 筆圧の適用先の定数
	protected static final int PRESSURE_SIZE = 1; // ペンの筆圧サイズ
	protected static final int PRESSURE_COLOR = 2; // ペンの筆圧色

	// ペンタイプ
	public int penType = -1;

	// 詳細情報のマップ
	protected HashMap<Integer, Object> aDetailSetting = new HashMap<Integer, Object>();

	// ペン先情報
	private float px, py;

	// ペンのサブタイプ（筆先の種類）
	public int mPenSubType;

	public boolean aNeedEditDraw;
	public boolean aUseHistory;
	protected boolean aCopyEditLayer;
	protected boolean aUseDrawPath, aUseInterpolate;
	private Paint aDebugPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected RectF aBoundF = new RectF(), aDisplayBoundF = new RectF();
	protected Rect aBound = new Rect();
	protected float aDirtyInset = 3.0f;
	/**
	 * Refers to the same array as aPenState[mPenSubType], not a copy, so writes here change the
	 * stored sub-pen state.
	 */
	protected Object aPenConfig[] = null; // 個別のペンの設定値を格納。
	protected Object aPenState[][]; // 各サブペンの状態を保持例：aPenState[0][];

	protected int sizeRange[] = { 1, 100 };
	/**
	 * The third entry is the divisor setAttribute uses to turn slider integers into 0..1 ratios.
	 */
	protected int ratioRange[] = { 0, 100, 100 };
	protected int waterEdgeSizeRange[] = { 0, 5 };
	protected int waterEdgeEARange[] = { 0, 100 };
	protected int waterEdgeEVRange[] = { 0, 100 };
	protected int brushInOutRange[] = { 0, 100 };
	protected int intervalRange[] = { 1, 100 };
	protected Object[][] aPresetConfig;

	protected BrushPainterActivity aActivity;
	protected BrushPainterView aPainter;
	protected DrawingLayer aLayer;
	protected int aPenName;
	protected ArrayList<Map<String, Object>> aSubPenList; // 詳細設定で使用するペンのデータ。
	protected Path aPath;
	protected Paint aPaint;

	protected List<Map<String, Object>> aPenSubTypeList;

	public float aBrushSize = 10;

	protected String STATE_PENCONFIG = "DrawingPen";

	/**
	 * Takes the activity, layer and painter from the pen, so those must already exist when a pen
	 * is constructed.
	 */
	public AbstractPen(DrawingPen pen) {
		aActivity = pen.mActivity;
		aLayer = aActivity.mLayer;
		aPainter = aActivity.mPainter;
		aPenName = R.string.tool_pen;
		// 描画に使用するオブジェクトをセットアップ。
		aPath = new Path();
		aPaint = new Paint();
		aPaint.setAntiAlias(true);
		aPaint.setStrokeWidth(0.0f);
		aPaint.setStyle(Paint.Style.FILL);
		aDebugPaint.setColor(Color.BLACK);
		aDebugPaint.setStrokeWidth(0.0f);
		aDebugPaint.setStyle(Paint.Style.STROKE);
		aInterpolater = new BrushInterpolater();
		aRenderer = new BrushRenderer();
	}

	protected void initBrush(Paint paint) {
		// Brush setup runs only for interpolating pens; other pens keep the paint as it is.
		if (aUseInterpolate) {
			// A fully transparent colour selects erasing: the paint turns opaque black with
			// DST_OUT, so the stroke's coverage removes pixels from the layer instead of painting.
			if (paint.getColor() == Color.TRANSPARENT) {
				eraseMode = true;
				aPaint.setColor(Color.BLACK);
				aPaint.setXfermode(dst_out);
			} else {
				// With alpha lock, SRC_ATOP draws only where the layer already has pixels, so its
				// transparency is kept.
				if (aLayer.currentLayer != null && aLayer.currentLayer.alphalock) {
					aPaint.setXfermode(src_atop);
				} else {
					aPaint.setXfermode(null);
				}
				eraseMode = false;
			}
			// Colour alpha goes in as 0..1, e.g. alpha 128 gives about 0.5.
			aInterpolater.init(aPenConfig, Color.alpha(paint.getColor())/255f);
			aRenderer.init(paint, aPenConfig);
			aBrushSize = (Float) aPenConfig[CONFIG_BRUSH_SIZE];
			// Example: brush size 10 gives an inset of 13, enough to cover the brush radius plus
			// the rendered edge.
			aDirtyInset = aBrushSize + 3; // フチの分をいれてちょっと大きめに。
		}
	}

	/**
	 * Rounds each edge on its own, so a 0.4-pixel bound can collapse to an empty Rect.
	 */
	protected static void rectFToRect(RectF src, Rect dst) {
		dst.set(Math.round(src.left), Math.round(src.top), Math.round(src
				.right), Math.round(src.bottom));
	}

	// ////////////////////////////////////////////////////////////////////
	// 各描画要素への参照宣言
	// ////////////////////////////////////////////////////////////////////
	BrushInterpolater aInterpolater;
	BrushRenderer aRenderer;
	protected PorterDuffXfermode dst_out = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
	protected PorterDuffXfermode src_atop = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
	public boolean eraseMode = false;

	public void onResume() {

	}

	public void onPause() {

	}

	// タッチスタート時処理
	public boolean touchStart(PenEvent event) {
		if (event == null)
			return false;
		// Clears the previous point so the first drawPoint call starts a fresh path and bound.
		px = 0;
		py = 0;

		// ペンタイプ4以外は現在の色を設定
		if (penType != DrawingPen.TYPE_ERASER) {
			// The eraser keeps the colour it already has.
			aPaint.setColor(aActivity.mColor.currentColor);
		}
		initBrush(aPaint);

		// レイヤーの準備
		aLayer.startEdit(aCopyEditLayer | eraseMode
				| aLayer.currentLayer.alphalock, penType != DrawingPen.TYPE_SPOIT ? -1 : mPenSubType);

		// 初期点の描画
		boolean result = drawPoint(aLayer.editCanvas, px, py, event.x, event.y,
				event.pressure, event.size);
		if (aUseInterpolate && Config.interpolate) {
			float defaultZ = 1;  // z値は1に固定
			// The start point only feeds the interpolator; nothing is rendered until touchMove
			// returns points.
			aInterpolater.addStroke(new float[] { event.x, event.y, defaultZ });
		}

		if (result) {
			px = event.x;
			py = event.y;
		}

		if (Config.event_track) {
			aLayer.editCanvas.drawCircle(event.x, event.y, 10, aDebugPaint);
		}

		return true;
	}

	// タッチムーブ時処理
	public boolean touchMove(PenEvent event) {
		// 点の描画
		boolean result = drawPoint(aLayer.editCanvas, px, py, event.x, event.y, event.pressure,
				event.size);
		if (aUseInterpolate && Config.interpolate) {
			int count = 0;
			float defaultZ = 1;  // z値は1に固定
			// addStroke returns how many new interpolated points are ready in result; zero means
			// nothing to render yet.
			count = aInterpolater.addStroke(new float[] { event.x, event.y, defaultZ });
			// The render into editBitmap is done under the painter's drawLock, shared with the
			// painter's own drawing.
			aPainter.drawLock.lock();
			if (count != 0) {
				aRenderer.drawStroke(aLayer.editCanvas, aLayer.editBitmap, aPaint,
						aInterpolater.result, count);
			}
			aPainter.drawLock.unlock();
		}
		if (aUseDrawPath)
			drawPath(aLayer.editCanvas);

		// ペン先位置を更新
		if (result) {
			px = event.x;
			py = event.y;
		}

		// デバッグ用
		if (Config.event_track) {
			aLayer.editCanvas.drawCircle(event.x, event.y, 10, aDebugPaint);
		}
		return true;
	}

	public boolean touchEnd(PenEvent event) {
		// 点の描画
		drawPoint(aLayer.editCanvas, px, py, event.x, event.y,
				event.pressure, event.size);
		if (aUseInterpolate && Config.interpolate) {
			float defaultZ = 1; // z値は1に固定
			// finishStroke flushes the points the interpolator still holds, so the stroke's tail
			// is drawn.
			int count = aInterpolater.finishStroke(new float[] { event.x, event.y, defaultZ });
			aPainter.drawLock.lock();
			if (count != 0) {
				aRenderer.drawStroke(aLayer.editCanvas, aLayer.editBitmap, aPaint,
						aInterpolater.result, count);
			}
			aPainter.drawLock.unlock();
		}
		if (aUseDrawPath)
			drawPath(aLayer.editCanvas);

		// デバッグ用
		if (Config.event_track) {
			aLayer.editCanvas.drawCircle(event.x, event.y, 10, aDebugPaint);
		}
		// Selection and picker pens skip committing, as do strokes that produced no interpolated
		// points.
		if ((penType != DrawingPen.TYPE_SELECT && penType != DrawingPen.TYPE_SPOIT)
				&& aUseInterpolate && aInterpolater.result.size() > 0) {
			// A null matrix keeps the dirty rectangle in layer coordinates, as finishEdit gets it.
			Rect dirty = getDirty(null);
			aLayer.finishEdit(dirty, aCopyEditLayer | eraseMode
					| aLayer.currentLayer.alphalock, false);
		}
		return true;
	}

	/**
	 * Grows the tracked bound by aDirtyInset on every side, then maps it to the view when a matrix
	 * is given. Example: bound (10,10)-(20,20) with inset 13 gives (-3,-3)-(33,33). A new Rect is
	 * made on each call.
	 */
	public synchronized Rect getDirty(Matrix viewMatrix) {
		if (aUseDrawPath)
			aPath.computeBounds(aBoundF, false);
		aDisplayBoundF.set(aBoundF);
		aDisplayBoundF.inset(-aDirtyInset, -aDirtyInset);
		if (viewMatrix != null)
			viewMatrix.mapRect(aDisplayBoundF);
		Rect rect = new Rect();
		rectFToRect(aDisplayBoundF, rect);
		return rect;
	}

	// ペン変更前に呼ばれる。
	protected void prepareChangePen() {
	}

	protected void drawPath(Canvas c) {
	}

	protected void drawControlPath(Canvas c) {

	}

	/**
	 * Only tracks the stroke's bounding box and path start; subclasses draw. It always returns
	 * true, so the caller always moves px and py to the new point.
	 */
	protected boolean drawPoint(Canvas c, float px, float py, float x, float y,
			float pressure, float size) {
		if (px == 0 && py == 0) {
			aBoundF.set(x, y, x, y);
			aPath.reset();
			aPath.moveTo(x, y);
		} else {
			aBoundF.union(x, y);
		}
		return true;
	}

	protected Object subTools[][];

	// 説明などを格納した詳細設定用のペンのリストをセットアップ。
	protected void setupSubMenu() {
		if (subTools != null) {
			aPenSubTypeList = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < subTools.length; i++) {
				Map<String, Object> row = new HashMap<String, Object>();
				// Each subTools row holds name, string resource id for the menu text, image and
				// debug flag, in that order.
				row.put("name", subTools[i][0]);
				row.put("menu_text", aActivity
						.getString(((Integer) subTools[i][1]).intValue()));
				row.put("menu_image", subTools[i][2]);
				row.put("debug", subTools[i][3]);
				aPenSubTypeList.add(row);
			}
		}
	}

	// ペンの設定を初期化。サブペンごとに構造をリセット
	protected void resetConfigs() {
		// Needs aPresetConfig already set by the subclass; each sub-pen gets its own copy of its
		// preset row.
		aPenState = new Object[aPresetConfig.length][];
		for (int i = 0; i < aPresetConfig.length; i++) {
			resetConfig(i);
		}
		aSubPenList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < aPenState.length; i++) {
			HashMap<String, Object> hash = new HashMap<String, Object>();
			hash.put("name", aPresetConfig[i][0]);
			Bitmap previewBitmap = Bitmap.createBitmap(240, 60,
					Bitmap.Config.ARGB_8888);
			// Points aPenConfig at each row in turn so drawPreview renders that sub-pen;
			// afterwards it is left on the last row until selectPen runs.
			aPenConfig = aPenState[i];
			drawPreview(previewBitmap, Color.BLACK);
			hash.put("image", previewBitmap);
			aSubPenList.add(hash);
		}
	}

	// 現在のサブペンの設定を初期値に戻して選択し直す
	public void resetConfig() {
		resetConfig(mPenSubType);
		selectPen(mPenSubType);
	}

	protected void resetConfig(int subPen) {
		// Copies the preset row element by element, so edits to the state never reach
		// aPresetConfig itself.
		aPenState[subPen] = new Object[aPresetConfig[subPen].length];
		for (int j = 0; j < aPresetConfig[subPen].length; j++) {
			aPenState[subPen][j] = aPresetConfig[subPen][j];
		}
	}

	// サブペンの選択
	protected void selectPen(int subPenType) {
		mPenSubType = subPenType;
		// Before resetConfigs has run only the index is stored; otherwise the name and dirty inset
		// follow the chosen row.
		if (aPenState != null) {
			aPenConfig = aPenState[subPenType];
			aPenName = (Integer) aPenConfig[CONFIG_NAME];
			aDirtyInset = (Float) aPenConfig[CONFIG_BRUSH_SIZE] + 3;
		}
	}

	// 見本を描画
	public void drawPreview(Bitmap previewBitmap, int color) {
		// The brush size is clamped to 30 so wide brushes fit the preview, then put back at the
		// end.
		float tmpSize = ((Float) aPenConfig[CONFIG_BRUSH_SIZE]).floatValue();
		aPenConfig[CONFIG_BRUSH_SIZE] = Math.min(30,
				((Float) aPenConfig[CONFIG_BRUSH_SIZE]).floatValue());
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		int w = previewBitmap.getWidth(), h = previewBitmap.getHeight();
		int offset = 5, sOffset = 10;
		// For a 240x60 bitmap: sx=20, ex=225, sy=20, ey=45.
		int sx = offset + 15, ex = sOffset + w - offset - 20;
		int sy = offset + 15, ey = sOffset + h - offset - 20;
		Canvas c = new Canvas(previewBitmap);
		previewBitmap.eraseColor(Color.TRANSPARENT);
		initBrush(paint);
		int count = 0;
		float defaultZ = 1; // z値は1に固定
		// Smoothing is off so the preview follows the four fixed points; it is switched back on
		// afterwards.
		aInterpolater.useSmoother = false;
		count += aInterpolater.addStroke(new float[] { sx, ey, 0 });
		// Integer division gives the two inner zigzag points: x=(450+100)/7=78 at the top and
		// x=(1125+40)/7=166 at the bottom.
		count += aInterpolater.addStroke(new float[] { (ex * 2 + sx * 5) / 7, sy,
				defaultZ });
		count += aInterpolater.addStroke(new float[] {
				(ex * 5 + sx * 2) / 7, ey, defaultZ });
		count += aInterpolater.finishStroke(new float[] { ex, sy, 0 });
		aRenderer.drawPreview(c, previewBitmap, paint, aInterpolater.result, count);
		aInterpolater.useSmoother = true;
		aPenConfig[CONFIG_BRUSH_SIZE] = tmpSize;
	}

	public List<Map<String, Object>> getList() {
		// The sub-tool menu list wins over the sub-pen list; null when neither exists.
		return aPenSubTypeList != null ? aPenSubTypeList
				: aPenState != null ? aSubPenList : null;
	}

	public Map<Integer, Object> getDetail() {
		// The same map is cleared and returned on every call, so earlier results change with later
		// calls.
		aDetailSetting.clear();
		aDetailSetting.put(CONFIG_NAME, aPenName);
		return aDetailSetting;
	}

	// executes when some value is changed in the dialog of paint routine
	public void setAttribute(int attr, Object arg) {
		if (attr == CONFIG_NAME) {
			// A name is matched against both preset rows and sub-tool names; when both match, the
			// sub-tool match is applied last.
			if (aPenConfig != null) {
				for (int i = 0; i < aPresetConfig.length; i++) {
					if (aPresetConfig[i][0].equals(arg)) {
						selectPen(i);
						break;
					}
				}
			}
			if (subTools != null) {
				for (int i = 0; i < subTools.length; i++) {
					if (subTools[i][0].equals(arg)) {
						if (Config.DEBUG)
							Log.v(LOG_TAG, "type=" + i);
						mPenSubType = i;
						if (aPenConfig != null) {
							selectPen(i);
						}
						break;
					}
				}
			}
		}
		if (attr == CONFIG_BRUSH_SIZE) {
			if (aPenConfig != null) {
				// Config stores brush size as a Float while the dialog sends an Integer.
				aPenConfig[CONFIG_BRUSH_SIZE] = (float) (Integer) arg;
			}
			aBrushSize = (Integer) arg;
		}
		if (aPenConfig != null) {
			switch (attr) {
			case CONFIG_ALPHA:
				// Example: a slider value of 75 divided by 100 stores 0.75.
				aPenConfig[CONFIG_ALPHA] = (float) (Integer) arg
						/ ratioRange[2];
				if (Config.DEBUG)
					Log.d(LOG_TAG, "set alpha: " + arg + " => "
							+ aPenConfig[CONFIG_ALPHA]);
				break;
			case CONFIG_HARDNESS:
				aPenConfig[CONFIG_HARDNESS] = (float) (Integer) arg
						/ ratioRange[2];
				if (Config.DEBUG)
					Log.d(LOG_TAG, "set hardness: " + arg + " => "
							+ aPenConfig[CONFIG_HARDNESS]);
				break;
			case CONFIG_MIX:
				aPenConfig[CONFIG_MIX] = (Boolean) arg;
				break;
			case CONFIG_MIX_COLOR_RATIO:
				aPenConfig[CONFIG_MIX_COLOR_RATIO] = (float) (Integer) arg
						/ ratioRange[2];
				break;
			case CONFIG_MIX_ALPHA_RATIO:
				aPenConfig[CONFIG_MIX_ALPHA_RATIO] = (float) (Integer) arg
						/ ratioRange[2];
				break;
			case CONFIG_MIX_EXT_RATIO:
				aPenConfig[CONFIG_MIX_EXT_RATIO] = (float) (Integer) arg
						/ ratioRange[2];
				break;
			case CONFIG_WATER_EDGE_SIZE:
				aPenConfig[CONFIG_WATER_EDGE_SIZE] = (Integer) arg;
				break;
			case CONFIG_WATER_EDGE_ALPHA:
				aPenConfig[CONFIG_WATER_EDGE_ALPHA] = (Integer) arg;
				break;
			case CONFIG_WATER_EDGE_VALUE:
				aPenConfig[CONFIG_WATER_EDGE_VALUE] = (Integer) arg;
				break;
			case CONFIG_BRUSH_IN:
				aPenConfig[CONFIG_BRUSH_IN] = (Integer) arg;
				break;
			case CONFIG_BRUSH_OUT:
				aPenConfig[CONFIG_BRUSH_OUT] = (Integer) arg;
				break;
			case CONFIG_INTERVAL:
				aPenConfig[CONFIG_INTERVAL] = (Integer) arg;
				break;
			case CONFIG_SPRAY_DENSITY:
				aPenConfig[CONFIG_SPRAY_DENSITY] = (Integer) arg;
				break;
			case CONFIG_SPRAY_BIAS:
				aPenConfig[CONFIG_SPRAY_BIAS] = (Integer) arg;
				break;
			case CONFIG_SPRAY_SIZE:
				aPenConfig[CONFIG_SPRAY_SIZE] = (float) (Integer) arg;
				break;
			case CONFIG_STRENGTH:
			// Both strength settings are stored unscaled at their own index; attributes without a
			// case are ignored.
			case CONFIG_BURNSTRENGTH:
				aPenConfig[attr] = (Integer) arg;
				break;
			}
		}
		// Always recomputed from aBrushSize, which tracks only CONFIG_BRUSH_SIZE changes.
		aDirtyInset = aBrushSize + 3;
	}

	public void saveState(SharedPreferences.Editor edit) {
		if (Config.DEBUG)
			Log.d(LOG_TAG, "saving: " + STATE_PENCONFIG + "=" + mPenSubType);
		// The selected sub-pen index is saved even when there are no per-sub-pen settings.
		edit.putInt(STATE_PENCONFIG, mPenSubType);
		if (aPenConfig != null) {
			for (int j = 0; j < aPenState.length; j++) {
				Object arr[] = aPenState[j];
				String saveState = Integer
						.toString(((Integer) aPenState[j][0]).intValue()); // 先頭は名前のID
				// Only Float, Integer and Boolean values are written. Example: a row holding name
				// id n, 10.0f and true becomes "n,10.0,true".
				for (int i = 1; i < arr.length; i++) {
					if (arr[i] instanceof Float) {
						saveState += "," + Float.toString(((Float) arr[i]));
					}
					if (arr[i] instanceof Integer) {
						saveState += "," + Integer.toString(((Integer) arr[i]));
					}
					if (arr[i] instanceof Boolean) {
						saveState += "," + Boolean.toString(((Boolean) arr[i]));
					}
				}
				if (Config.DEBUG)
					Log.d(LOG_TAG, "saveState=" + saveState);
				edit.putString(STATE_PENCONFIG + "." + j, saveState);
			}
		}
	}

	public void restoreState(SharedPreferences pref) {
		try {
			// A stored index outside the state array makes selectPen throw, and the catch falls
			// back to sub-pen 0.
			mPenSubType = pref.getInt(STATE_PENCONFIG, 0);
			if (Config.DEBUG)
				Log.d(LOG_TAG, "restore subtype=" + mPenSubType);
			selectPen(mPenSubType);
		} catch (Exception e) {
			// エラーの場合は先頭のサブペン
			mPenSubType = 0;
		}
		if (aPenConfig != null) {
			try {
				for (int j = 0; j < aPenState.length; j++) {
					String saveState = pref.getString(STATE_PENCONFIG + "."
							+ j, null);
					if (saveState != null) {
						if (Config.DEBUG)
							Log.d(LOG_TAG, "restoreState " + j + ":"
									+ saveState);
						String arr[] = saveState.split(",");
						// Stops at the shorter of the saved and current rows; each field is parsed
						// by the type now held in that slot, so the preset's types set the format.
						for (int i = 1; i < arr.length
								&& i < aPenState[j].length; i++) {
							if (aPenState[j][i] instanceof String) {
								aPenState[j][i] = arr[i];
							}
							if (aPenState[j][i] instanceof Float) {
								aPenState[j][i] = Float.parseFloat(arr[i]);
							}
							if (aPenState[j][i] instanceof Integer) {
								aPenState[j][i] = Integer.parseInt(arr[i]);
							}
							if (aPenState[j][i] instanceof Boolean) {
								aPenState[j][i] = Boolean.parseBoolean(arr[i]);
							}
						}
					}
					// Each preview bitmap built by resetConfigs is redrawn with the restored
					// values.
					aPenConfig = aPenState[j];
					drawPreview(
							(Bitmap) aSubPenList.get(j).get("image"),
							Color.BLACK);
				}
			} catch (Exception e) {
				if (Config.DEBUG)
					e.printStackTrace();
			} finally {
				// Whatever happened above, aPenConfig ends up on the selected sub-pen's row again.
				aPenConfig = aPenState[mPenSubType];
			}
		}
	}

	// サブクラスで実装する
	public abstract void initState();

	public void updateToolbox() {
	}
}
