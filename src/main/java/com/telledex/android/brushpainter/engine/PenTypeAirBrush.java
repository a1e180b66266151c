/*
 * Provides an airbrush pen with two sub-modes: a soft airbrush dab and a spray of random dots. The
 * constructor sets the pen type, presets, interpolation and an inner SprayRenderer, then builds
 * the sub-menu and resets state. For each batch of newly added stroke points, the renderer either
 * dabs the brush once per point or scatters dots around it. It grows a bounding rectangle from the
 * returned radii and may run the water-edge filter over that rectangle. getDetail publishes the
 * sliders for the current sub-mode, and touchStart widens the dirty inset in spray mode so redraws
 * cover the dots.
 */
package com.telledex.android.brushpainter.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import com.telledex.android.brushpainter.Presets;

import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.co.telteno.tabpaint.R;

/**
 * ペンタイプ：エアブラシ
 * 
 *
 */
public class PenTypeAirBrush extends AbstractPen {
	private static final String LOG_TAG = "PenTypeAirBrush";

	/** 	エアーブラシ */
	private static final int SPRAY_AIRBRUSH = 0;
	/** サブタイプ：スプレー	*/
	private static final int SPRAY_SPRAY = 1;
	
	/**	エアブラシのツール名	*/
	private static final String NAME_AIRBRUSH = "airbrush";
	/** スプレーのツール名 */
	private static final String NAME_SPRAY = "spray";

	/**	エアブラシの初期値	*/
	private static Object subTools[][] = {
		{ NAME_AIRBRUSH, R.string.air_brush, R.drawable.toolbar_airbrush, false },
		{ NAME_SPRAY, R.string.spray, R.drawable.toolbar_spray, false },
	};

	public PenTypeAirBrush(DrawingPen pPainter) {
		super(pPainter);
		penType = DrawingPen.TYPE_AIRBRUSH;

		aPresetConfig =  Presets.PRESET_AIRBRUSH;
		aUseInterpolate = true;
		STATE_PENCONFIG = "DrawingPen.Airbrush";
		// The class's own sub-tool table is assigned before setupSubMenu, so the menu is built
		// from the airbrush and spray entries.
		super.subTools = subTools;
		// The renderer is an inner class, so it reads mPenSubType and aPenConfig on every call and
		// a sub-mode switch changes drawing without replacing it.
		aRenderer = new SprayRenderer();

	    setupSubMenu();
		initState();
	}
	
	@Override
	public void initState(){
		// Configs are reset first, then the current sub-type is selected again.
		resetConfigs();
		selectPen(mPenSubType);
	}
	
	/**	スプレータイプの定義	*/
	private int spraySizeRange[] = { 1, 10 };
    /**
     * These ranges become the min and max of the spray sliders in getDetail; bias -100..100
     * becomes an exponent of 0.0..2.0 in drawSpray.
     */
    private int sprayDensityRange[] = { 1, 50 };
    private int sprayBiasRange[] = { -100, 100 };
    private Random rand = new Random();


    class SprayRenderer extends BrushRenderer {
		/**
		 * スプレーを描画する。
		 * @param editCanvas
		 * @param editBitmap
		 * @param paint
		 * @param x0	中心座標の X
		 * @param y0	中心座標の Y
		 * @param r		中心からの半径
		 * @param alpha	アルファ値
		 * @return 最大半径
		 */
		private float drawSpray(Canvas editCanvas, Bitmap editBitmap, Paint paint, float x0, float y0, float r, float alpha){		    
			// Dot count grows with density and radius relative to brush size and is rounded up;
			// e.g. density 20, r 5, aBrushSize 10 gives 20*5/10*2 = 20 dots.
			int den = (int)Math.ceil(((Integer)aPenConfig[CONFIG_SPRAY_DENSITY] * r)/aBrushSize*2);
			float bias = 1.0f + (Integer)aPenConfig[CONFIG_SPRAY_BIAS]/100.0f;
			for(int j=0;j<den;j++){
				// A uniform random value raised to the bias exponent sets the distance from the
				// centre; e.g. u 0.5 with bias 100 (exponent 2) gives 0.25r, pulling dots inward,
				// while bias -100 (exponent 0) puts every dot at exactly r.
				float l = (float)(Math.pow(rand.nextFloat(), bias) * r);
				float th = (float)(rand.nextFloat()*2.0f*Math.PI);
				float x = (float)(l*Math.cos(th));
				float y = (float)(l*Math.sin(th));
				// Each dot gets a random radius from 0 up to the spray size setting.
				float size = rand.nextFloat() * (Float)aPenConfig[CONFIG_SPRAY_SIZE];

				// drawStroke resets the paint to origColor before each point, so this test sees
				// the stroke's colour.
				if(paint.getColor() == Color.BLACK){
					// 黒のときは常に αは 1.0
					drawBrush(editCanvas, editBitmap, paint, x0+x, y0+y, size, 1.0f);
				}else{
					drawBrush(editCanvas, editBitmap, paint, x0+x, y0+y, size, alpha);
				}
			}

			// A dot's size is its radius, so the dots reach that far past r.
			return r + (Float)aPenConfig[CONFIG_SPRAY_SIZE];
		}


		@Override
		protected RectF drawStroke(Canvas editCanvas, Bitmap editBitmap,
				Paint paint, List<float[]> points,
				int added) {
			int len = points.size();
	        	    
		    // Min starts at a large sentinel; max starts at 0, so the right and bottom edges never
		    // fall below 0.
		    float minx = 1.0737418E9f;
		    float miny = 1.0737418E9f;
		    float maxx = 0;
		    float maxy = 0;
		    
	    	// Only the last `added` points are drawn; earlier points were drawn by earlier calls.
	    	for(int i=len-added;i<len;i++){
		    	float[] point = points.get(i);
		    	paint.setColor(origColor);

		    	float r;
		    	if(mPenSubType == SPRAY_AIRBRUSH){
		    		// A point holds x, y, a diameter halved here to a radius, and alpha; the
		    		// returned radius feeds the bounds.
		    		r = drawBrush(editCanvas, editBitmap, paint, point[0], point[1], point[2]/2, point[3]);
		    	}else{
		    		r = drawSpray(editCanvas, editBitmap, paint, point[0], point[1], point[2]/2, point[3]);
		    	}
		    	minx = Math.min(minx, point[0]-r);
		    	miny = Math.min(miny, point[1]-r);
		    	maxx = Math.max(maxx, point[0]+r);
		    	maxy = Math.max(maxy, point[1]+r);
	    	}
	    	drawRect.set(minx, miny, maxx, maxy);
	    	// Grows the rect by 2 px on each side, e.g. 10..20 becomes 8..22.
	    	drawRect.inset(-2, -2);
	    	
	    	// 水彩ペン
	    	if(waterEdgeSize > 0 && origColor != Color.BLACK){
	    		// The filter takes an integer rect, so the float bounds are rounded.
	    		weRect.set(Math.round(drawRect.left),  Math.round(drawRect.top), Math.round(drawRect.right), Math.round(drawRect.bottom));
	    		WaterEdgeFilter.filter(editBitmap, weRect, waterEdgeSize, waterEdgeAlpha, waterEdgeValue);
	    	}
		    
	    	return drawRect;
		}
		
	}


	/**
	 * Column 2 of the sub-tool table is the toolbar drawable for the active sub-mode.
	 */
	@Override
	public void updateToolbox() {
		((ImageView)aActivity.mToolbox.mTools[penType]).setImageResource((Integer)subTools[mPenSubType][2]);
	}



	@Override
	public boolean touchStart(PenEvent event){
		// The flag is set before super.touchStart runs.
		if((Boolean)aPenConfig[CONFIG_MIX]){
			aCopyEditLayer = true;
		}
		boolean ret = super.touchStart(event);
		// Spray dots reach their own size past the brush, so the dirty rect grows by it too.
		if(mPenSubType != SPRAY_AIRBRUSH) aDirtyInset += (Float)aPenConfig[CONFIG_SPRAY_SIZE];
		return ret;
	}


	@Override
	public Map<Integer, Object> getDetail() {
		// Slider entries are int[]{current, min, max}; float settings are cast to int after
		// scaling, sizes by 1 and ratios by ratioRange[2].
		Map<Integer, Object> setting = super.getDetail();
		setting.put(CONFIG_PREVIEW, aSubPenList.get(mPenSubType).get("image"));
		// ペンサイズ
		setting.put(CONFIG_BRUSH_SIZE, new int[]{(int)((Float)aPenConfig[CONFIG_BRUSH_SIZE]*1), sizeRange[0], sizeRange[1]});
		// 不透明度
		setting.put(CONFIG_ALPHA, new int[]{(int)((Float)aPenConfig[CONFIG_ALPHA]*ratioRange[2]), ratioRange[0], ratioRange[1]});
		// 濃度
		setting.put(CONFIG_HARDNESS, new int[]{(int)((Float)aPenConfig[CONFIG_HARDNESS]*ratioRange[2]), ratioRange[0], ratioRange[1]});
		
		// Airbrush mode shows mixing and water-edge sliders; spray mode shows dot size, density
		// and bias.
		if(mPenSubType == SPRAY_AIRBRUSH){
			// A/B
			setting.put(CONFIG_MIX, (Boolean)aPenConfig[CONFIG_MIX]);
			// ボカシ
			setting.put(CONFIG_MIX_COLOR_RATIO, new int[]{(int)((Float)aPenConfig[CONFIG_MIX_COLOR_RATIO]*ratioRange[2]), ratioRange[0], ratioRange[1]});
			// 太さ(ブラシ)
			setting.put(CONFIG_MIX_ALPHA_RATIO, new int[]{(int)((Float)aPenConfig[CONFIG_MIX_ALPHA_RATIO]*ratioRange[2]), ratioRange[0], ratioRange[1]});
			// 長さ
			setting.put(CONFIG_MIX_EXT_RATIO, new int[]{(int)((Float)aPenConfig[CONFIG_MIX_EXT_RATIO]*ratioRange[2]), ratioRange[0], ratioRange[1]});
			// エッジ
			setting.put(CONFIG_WATER_EDGE_SIZE, new int[]{(Integer)aPenConfig[CONFIG_WATER_EDGE_SIZE], waterEdgeSizeRange[0], waterEdgeSizeRange[1]});
			// エッジ濃度
			setting.put(CONFIG_WATER_EDGE_ALPHA, new int[]{(Integer)aPenConfig[CONFIG_WATER_EDGE_ALPHA], waterEdgeEARange[0], waterEdgeEARange[1]});	
			// エッジ明度
			setting.put(CONFIG_WATER_EDGE_VALUE, new int[]{(Integer)aPenConfig[CONFIG_WATER_EDGE_VALUE], waterEdgeEVRange[0], waterEdgeEVRange[1]});			
		}else{
			// サイズ
			setting.put(CONFIG_SPRAY_SIZE, new int[]{(int)((Float)aPenConfig[CONFIG_SPRAY_SIZE]*1), spraySizeRange[0], spraySizeRange[1]});
			// 密度
			setting.put(CONFIG_SPRAY_DENSITY, new int[]{(Integer)aPenConfig[CONFIG_SPRAY_DENSITY], sprayDensityRange[0], sprayDensityRange[1]});
			// 方向性
			setting.put(CONFIG_SPRAY_BIAS, new int[]{(Integer)aPenConfig[CONFIG_SPRAY_BIAS], sprayBiasRange[0], sprayBiasRange[1]});
		}

		// 線の中点
		setting.put(CONFIG_BRUSH_IN, new int[]{(Integer)aPenConfig[CONFIG_BRUSH_IN], brushInOutRange[0], brushInOutRange[1]});
		// 線の両端
		setting.put(CONFIG_BRUSH_OUT, new int[]{(Integer)aPenConfig[CONFIG_BRUSH_OUT], brushInOutRange[0], brushInOutRange[1]});
		
		// 間隔
		if(mPenSubType != SPRAY_SPRAY){
			// The interval slider is left out in spray mode.
			setting.put( CONFIG_INTERVAL, new int[]{(Integer)aPenConfig[CONFIG_INTERVAL], intervalRange[0], intervalRange[1]});
		}
		
		return setting;
	}

}
