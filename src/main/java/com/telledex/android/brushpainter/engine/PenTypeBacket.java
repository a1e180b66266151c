/*
 * Implements a fill tool with two sub-modes: a threshold-based flood fill and a linear or radial
 * gradient over the whole layer. A tap ends in a FillTask, which shows a progress dialog and
 * scanline-fills the edit bitmap from the touched pixel off the UI thread. It records each filled
 * pixel in a white mask, then on the UI thread draws the mask and paints the current colour over
 * it with SRC_IN inside the fill bounds. In gradient mode touchStart records the start point,
 * touchMove the end point, and drawControlPath shows them while needControlPath is set. touchEnd
 * draws the gradient and clears the points. Threshold, gradient colour mode and gradient type are
 * saved to preferences and exposed through getDetail and setAttribute.
 */
package com.telledex.android.brushpainter.engine;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.telledex.android.brushpainter.Config;

import java.util.Map;
import java.util.Stack;

import jp.co.telteno.tabpaint.R;

/**
 * ペンタイプ：バケツ/グラデーション
 * 
 *
 */
public class PenTypeBacket extends AbstractPen {
	private static final String LOG_TAG = "PenTypeBacket";

	/**	バケツ	*/
	private static final int BACKET_BACKET = 0;
	/** グラデーション	*/
	private static final int BACKET_GRADIENT = 1;
	
	/** バケツのツール名	*/
	private static final String NAME_BACKET = "backet";
	/** 	グラデーションのツール名	*/
	private static final String NAME_GRADIENT = "gradient";

	/**	ツールの設定	*/
	private static Object subTools[][] = {
		{ NAME_BACKET, R.string.tool_name_backet, R.drawable.toolbar_backet, false },
		{ NAME_GRADIENT, R.string.tool_name_gradient, R.drawable.toolbar_gradient, false },
	};
	
	private static final int DEFAULT_THRESHOLD = 50;
	/**
	 * Static, so every instance and the static checkColor share one threshold: the largest
	 * per-channel difference, 0..100, that still counts as a match.
	 */
	private static int mThreshold;
	private static final int maxThreshold = 100;
	private static final int minThreshold = 0;
	
	private Paint gradientPaint;
	private Paint controlPaint;
	private Paint controlLinePaint;
	/**
	 * Radius of the circles drawn at the gradient's start and end points.
	 */
	private static final float controlPointR = 10;
	
	/**
	 * Gradient start (x0,y0) and end (x1,y1); zero serves as "not set", so an end of (0,0) means
	 * no drag yet.
	 */
	private float x0;
	private float y0;
	private float x1;
	private float y1;
	
	/**
	 * gradientColor 0 blends current to secondary colour and any other value blends current to a
	 * fully transparent copy of it; gradientType 0 is linear and any other value is radial.
	 */
	public int gradientColor = 0;
	public int gradientType = 0;
	
	// マスクに対する描画用
	private PorterDuffXfermode src_in = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	
	// グラデーションのタイプ
	public static final int GRADIENT_LINEAR = 0;
	
	public PenTypeBacket(DrawingPen pPainter) {
		super(pPainter);
		penType = DrawingPen.TYPE_BACKET;
		aPenName = R.string.tool_backet;
		aDirtyInset = 0;

		STATE_PENCONFIG = "DrawingPen.Backet";

		aPaint.setStrokeWidth(1.0f);
		aPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		aPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		
		gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gradientPaint.setStyle(Paint.Style.FILL);

		// コントロールポイント
		controlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		controlPaint.setStrokeWidth(1.0f);
		controlPaint.setStyle(Paint.Style.STROKE);
		controlPaint.setColor(Color.BLACK);
		
		// コントロールライン
		controlLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		controlLinePaint.setStrokeWidth(3.0f);
		controlLinePaint.setStyle(Paint.Style.STROKE);
		controlLinePaint.setStrokeCap(Paint.Cap.SQUARE);
		// Dashes of 5 px drawn and 5 px skipped, starting at phase 10.
		controlLinePaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 10));
		controlLinePaint.setColor(Color.BLACK);

		super.subTools = subTools;
		setupSubMenu();
		initState();

	}
	
	/**	ペンタイプの状態を初期化	*/
	@Override
	public void initState(){
		// 設定リセット
		mThreshold = DEFAULT_THRESHOLD;
		// The sub-type is left unchanged; only fill and gradient settings return to defaults.
		gradientColor = 1;
		gradientType = GRADIENT_LINEAR;
	}
	
	@Override
	public void saveState(SharedPreferences.Editor editor) {
		// Each setting gets its own key, built from STATE_PENCONFIG plus a suffix.
		editor.putInt(STATE_PENCONFIG, mPenSubType);
		editor.putInt(STATE_PENCONFIG+".Threshold", mThreshold);
		editor.putInt(STATE_PENCONFIG+".GradientColor", gradientColor);
		editor.putInt(STATE_PENCONFIG+".GradientType", gradientType);
	}
	
	@Override
	public void restoreState(SharedPreferences prefs) {
		try {
			// If selectPen throws, the sub-type falls back to 0; the settings below are still
			// restored, with defaults matching initState.
			mPenSubType = prefs.getInt(STATE_PENCONFIG, 0);
			if(Config.DEBUG) Log.d(LOG_TAG,"restore subtype="+mPenSubType);
			selectPen(mPenSubType);
		} catch (Exception e) {
			if(Config.DEBUG) e.printStackTrace();
			mPenSubType = 0;
		}
		mThreshold = prefs.getInt(STATE_PENCONFIG+".Threshold", DEFAULT_THRESHOLD);
		gradientColor = prefs.getInt(STATE_PENCONFIG+".GradientColor", 1);
		gradientType = prefs.getInt(STATE_PENCONFIG+".GradientType", GRADIENT_LINEAR);
	}

	@Override
	public void updateToolbox() {
		((ImageView)aActivity.mToolbox.mTools[penType]).setImageResource((Integer)subTools[mPenSubType][2]);
	}

	/**
	 * 
	 * @param bm ビットマップ
	 * @param x x座標
	 * @param y y座標
	 * @param srcColor 色
	 * @return 指定の色がしきい値に近いとき true
	 */
	private static boolean checkColor(Bitmap bm, int x, int y, int srcColor){
	    // With threshold 50 and opaque source (0,0) red, a pixel differing by 35 in green and 30
	    // in blue matches, but one differing by 75 in red does not.
	    int color = bm.getPixel(x, y);
	    int aDiff;
	    int alpha = Color.alpha(srcColor);
	    boolean ret = true;
	    
	    aDiff = Math.abs(Color.alpha(color)-alpha);
	    
	    // When the source is fully transparent and the pixel's alpha is within threshold, RGB is
	    // ignored and the pixel matches whatever its colour.
	    if(alpha != 0 || aDiff > mThreshold){
	    	if(aDiff > mThreshold){
	    		// 半透明のときはアルファ値だけで判定
	    		ret = false;
	    	}else if(Math.abs(Color.red(color)-Color.red(srcColor)) > mThreshold){
	    		ret = false;
	    	}else if(Math.abs(Color.green(color)-Color.green(srcColor)) > mThreshold){
	    		ret = false;
	    	}else if(Math.abs(Color.blue(color)-Color.blue(srcColor)) > mThreshold){
	    		ret = false;
	    	}
	    }
	    
		return ret;
	}

	/**
	 * 輪郭算出（非再帰の境界塗りつぶし）
	 */
	class FillTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The stack holds seed pixels as pairs, pushed x then y and popped y then x.
		 */
		ProgressDialog progressDialog;
		private PenEvent mEvent;
		private Bitmap maskBM;
		private Stack<Integer> stack;
		
		public FillTask(PenEvent event){
			mEvent = event;
			stack = new Stack<Integer>();		
		}
		
		@Override
		protected void onPreExecute() {
			// A spinner dialog that can't be cancelled is shown on the UI thread before the
			// background fill starts.
			progressDialog = new ProgressDialog(aActivity);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(aActivity.getString(R.string.processing));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			
			aLayer.startEdit(true);

		}

		/** まだ塗られておらず、色がしきい値に近いとき true */
		private boolean isFillTarget(Bitmap bm, int x, int y, int srcColor){
			// Pixels already marked white in the mask are skipped, so a fill colour close to the
			// source colour can't be pushed and filled again without end.
			return maskBM.getPixel(x, y) != Color.WHITE && checkColor(bm, x, y, srcColor);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Coordinates are truncated to whole pixels; touchEnd only starts the task for points
			// inside the canvas.
			int x = (int)mEvent.x;
			int y = (int)mEvent.y;
			Bitmap bm = aLayer.editBitmap;
		    int w = bm.getWidth();
			int h = bm.getHeight();
			
			// The mask matches the layer size and starts fully transparent; filled pixels become
			// white.
			maskBM = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			maskBM.eraseColor(Color.TRANSPARENT);
		    
		    int srcColor = bm.getPixel(x, y);
		    int newColor = aActivity.mColor.currentColor;

		    // When the touched pixel already has the current colour, nothing is filled and the
		    // mask stays transparent.
		    if (srcColor == newColor){
		    	if(Config.DEBUG) Log.d(LOG_TAG,"*** paint on same color");
		    }else{
		    	aBoundF.set(x, y, x, y);
					
					int pty;
					boolean scanLeft, scanRight;
					
			        //Add the seeded pixel to the stack.
			        stack.push(x);
			        stack.push(y);

			        // Each popped seed climbs to the top of its matching vertical run, then fills
			        // downward, pushing one new seed for each separate matching run found in the
			        // left and right columns.
			        do{
						pty = stack.pop();
						x = stack.pop();
	
						//Move upwards from the seeded position until the color is no longer found.
						for(y = pty; y >= 0 && isFillTarget(bm, x, y, srcColor); y--){}
						// The upward loop stops one pixel above the run, or at -1, so one step
						// down returns to its first matching pixel.
						y +=1;
	
						//Initialize the scanLeft and scanRight booleans
						scanLeft = scanRight = false;
	
						//Continue downwards from the seeded position.
						for(y = y; y < h && isFillTarget(bm, x, y, srcColor); y++){
							// Each pixel is painted in the layer, marked in the mask and added to
							// the bounds.
							bm.setPixel(x, y, newColor);
							maskBM.setPixel(x, y, Color.WHITE);
							aBoundF.union(x, y);
	
							// Check for colors to the left, skip pixels that are not the test color, push 
							// whenever and index on the left is found with the same test color as the seeded pixel.
							if(!scanLeft && x > 0 && isFillTarget(bm, x - 1, y, srcColor)){
								// Only the first pixel of each left-hand run is pushed; the flag
								// clears when the run breaks, so matches at y 3..5 and 8..9 give
								// two seeds, at 3 and 8.
								stack.push(x-1);
								stack.push(y);
								scanLeft = true;
							// If a matching index is not found to the left, continue scanning downwards.
							}else if(scanLeft && x > 0 && !isFillTarget(bm, x - 1, y, srcColor)){
								scanLeft = false;
							}
	
							// Check for colors to the right, skip pixels that are not the test color, push 
							// whenever and index on the right is found with the same test color as the seeded pixel.
							if(!scanRight && x < w-1 && isFillTarget(bm, x + 1, y, srcColor)){
								stack.push(x+1);
								stack.push(y);
								scanRight = true;
							// If a matching index is not found to the right, continue scanning downwards.
							}else if(scanRight && x < w-1 && !isFillTarget(bm, x + 1, y, srcColor)){
								scanRight = false;
							}
						}
			        }
			        while (stack.size() > 0);
		        
			        // A union of pixel coordinates puts the right and bottom edges at the last
			        // pixel's top-left corner; growing by 1 makes the rect cover those pixels.
			        aBoundF.inset(-1, -1);
		    	}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread; the layer is changed under drawLock, and the SRC_IN rect
			// keeps the current colour only where the mask is opaque.
			aPainter.drawLock.lock();
			aLayer.startEdit(false);
			aLayer.editCanvas.drawBitmap(maskBM, 0, 0, null);
			Paint paint = new Paint();
			paint.setXfermode(src_in);
			paint.setColor(aActivity.mColor.currentColor);
			aLayer.editCanvas.drawRect(aBoundF, paint);
			aLayer.finishEdit(getDirty(null), false, false, true);
			aPainter.drawLock.unlock();
			progressDialog.dismiss();
			
		}
	}
	

	/**
	 * グラデーションを描画
	 */
	private void fillGradient(){
    	if(Config.DEBUG) Log.d(LOG_TAG, "gradient: "+x0+" "+y0+" - "+x1+" "+y1);
        if(Config.DEBUG) Log.d(LOG_TAG, "color: "+Integer.toHexString(aActivity.mColor.currentColor)+" "+Integer.toHexString(aActivity.mColor.secondaryColor));
	    
	    // An end point still at (0,0) means no drag, so nothing is drawn.
	    if(x1 != 0 || y1 != 0){
	    	int color0;
	    	int color1;
	    	
	    	if(gradientColor == 0){
	    		color0 = aActivity.mColor.currentColor;
	    		color1 = aActivity.mColor.secondaryColor;
	    	}else{
	    		color0 = aActivity.mColor.currentColor;
	    		// Clearing the alpha byte keeps the RGB at zero alpha, e.g. 0xFF3366CC becomes
	    		// 0x003366CC.
	    		color1 = aActivity.mColor.currentColor & 0x00FFFFFF;
	    	}
	    	
	    	// A transparent current colour means erasing; touchStart set DST_OUT, so a
	    	// black-to-transparent gradient erases fully at the start and fades out toward the
	    	// end.
	    	if(aActivity.mColor.currentColor == Color.TRANSPARENT){
	    		color0 = Color.BLACK;
	    		color1 = Color.TRANSPARENT;
	    	}
	    	
	    	if(gradientType == GRADIENT_LINEAR){
	    		gradientPaint.setShader(new LinearGradient(x0, y0, x1, y1, color0, color1, Shader.TileMode.CLAMP));
	    	}else{
	    		// The radius is the drag length, e.g. (10,10) to (13,14) gives 5.
	    		float r = (float)Math.sqrt((x1-x0)*(x1-x0)+(y1-y0)*(y1-y0));
	    		// A drag back to its start has no radius, and draws nothing.
	    		if(r == 0) return;
	    		gradientPaint.setShader(new RadialGradient(x0, y0, r, color0, color1, Shader.TileMode.CLAMP));
	    	}

	    	
    		aPainter.drawLock.lock();
    		// The shader fills the whole canvas, and CLAMP carries the end colours past the two
    		// points.
    		aBoundF.set(0, 0, aLayer.editBitmap.getWidth(), aLayer.editBitmap.getHeight());
    		aLayer.editCanvas.drawPaint(gradientPaint);
    		
    		// The whole bitmap is reported as changed, with the erase or alpha-lock flag from
    		// touchStart.
    		aLayer.finishEdit(new Rect(0, 0, aLayer.editBitmap.getWidth(), aLayer.editBitmap.getHeight()), 
    				eraseMode | aLayer.currentLayer.alphalock, false, false);
    		aPainter.drawLock.unlock();
	    }
	}
	
	/**
	 * コントロールパスを表示
	 */
	@Override
	public void drawControlPath(Canvas canvas) {
		if(mPenSubType == BACKET_GRADIENT){
			// The start circle is drawn only when both start coordinates are nonzero; the line and
			// end circle appear once both end coordinates are nonzero.
			if(x0 != 0 && y0 != 0){
				canvas.drawCircle(x0, y0, controlPointR, controlPaint);
			}
			if(x1 != 0 && y1 != 0){
				canvas.drawLine(x0, y0, x1, y1, controlLinePaint);
				canvas.drawCircle(x1, y1, controlPointR, controlPaint);
			}
		}
	}
	
	@Override
	public boolean touchStart(PenEvent event){
		aPaint.setColor(aActivity.mColor.currentColor);
		// Clears the SRC_IN mode set in the constructor, so later drawing with aPaint does not use
		// it.
		aPaint.setXfermode(null);
		
		if(mPenSubType == BACKET_GRADIENT){
			
			// RGBの透過色(Color=0)が指定された場合は消しゴムモードとする
			if(aPaint.getColor() == Color.TRANSPARENT){
				// In erase mode the gradient's alpha removes layer pixels instead of adding
				// colour.
				eraseMode = true;
				gradientPaint.setXfermode(dst_out);
			}else{
				// アルファロックされているとき
				if(aLayer.currentLayer != null && aLayer.currentLayer.alphalock){
					// With alpha lock, SRC_ATOP draws only where the layer already has alpha.
					gradientPaint.setXfermode(src_atop);
				}else{
					gradientPaint.setXfermode(null);
				}
				eraseMode = false;
			}

			
			// 開始位置記録
			aBoundF.set(event.x, event.y, event.x, event.y);
			x0 = event.x;
			y0 = event.y;

			// Resetting the end point makes fillGradient and drawControlPath treat the gesture as
			// not yet dragged.
			x1 = 0;
			y1 = 0;
			
			// Makes the layer draw the control path while the drag lasts.
			aLayer.needControlPath = true;

			aPainter.drawLock.lock();
	        // Editing starts under the draw lock, in erase or alpha-lock mode when either applies.
	        aLayer.startEdit(eraseMode | aLayer.currentLayer.alphalock);
			aPainter.drawLock.unlock();
		}
		
		return true;
	}
	
	@Override
	public boolean touchMove(PenEvent event){
		if(mPenSubType == BACKET_GRADIENT){
			// Fill mode ignores movement; gradient mode widens the bounds and moves the end point.
			aBoundF.union(event.x, event.y);
			x1 = event.x;
			y1 = event.y;
			
		}
		return true;
	}
	
	@Override
	public boolean touchEnd(PenEvent event){
		if(mPenSubType == BACKET_BACKET){
		    // Filling happens only on release and only for points inside the canvas.
		    if(event.x >= 0 && event.x < aLayer.canvasWidth && event.y >=0 && event.y < aLayer.canvasHeight){
		        new FillTask(event).execute();
		    }
		}else{
			// A tap with no drag draws no gradient but still clears the control points.
			if(x1 != 0 || y1 != 0){
				fillGradient();
			}
			aLayer.needControlPath = false;

			// コントロールポイント消去
			x0 = 0;
			y0 = 0;
			x1 = 0;
			y1 = 0;
		}
		return true;
	}


	/** 詳細設定項目	*/
	@Override
	public Map<Integer, Object> getDetail() {
		// One shared map is cleared and refilled for the current sub-mode on each call.
		aDetailSetting.clear();
		if(mPenSubType == BACKET_BACKET){
			aDetailSetting.put( CONFIG_NAME, R.string.tool_name_backet );
			// The threshold slider is int[]{current, 0, 100}.
			aDetailSetting.put( CONFIG_THRESHOLD, new int[]{mThreshold, minThreshold, maxThreshold } );
		}else{
			aDetailSetting.put( CONFIG_NAME, R.string.tool_name_gradient );
			aDetailSetting.put( CONFIG_GRADIENT_TYPE, gradientType);
			aDetailSetting.put( CONFIG_GRADIENT_COLOR, gradientColor);
		}
		
		return aDetailSetting;
	}

	@Override
	public void setAttribute(int key, Object value) {
		// The base class handles its keys first, then this pen stores its own three settings.
		super.setAttribute(key, value);
		// These keys match the entries getDetail publishes.
		if(key == CONFIG_THRESHOLD){
			mThreshold = (Integer)value;
		}
		if(key == CONFIG_GRADIENT_TYPE){
			gradientType = (Integer)value;
		}
		if(key == CONFIG_GRADIENT_COLOR){
			gradientColor = (Integer)value;
		}
	}

}
