/*
 * Draws a 256-bar histogram: setHistogram stores the array, and onDraw fills the view white and
 * draws one black bar per value, each w/256 wide.
 */
package com.telledex.android.brushpainter.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * ヒストグラムView 
 */
public class HistramView extends View {
	private int[] histogram = null;

	public HistramView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHistogram(int[] h){
		histogram = h;
	}

	@Override
	public void onDraw(Canvas canvas){
		float w = getWidth();
		float h = getHeight();
		float linew = ((float)getWidth()) / 256;
		// Count that fills the full height: with a 256x100 view this is 5120, so a count of 2560
		// reaches half height and larger counts are capped at the top.
		float max = w*h/5;		// Viewの面積の1/5を最大表示

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(1);

		canvas.drawColor(Color.WHITE);

		int hmax;
		if( histogram != null ){
			hmax = 0;
			for(int x=0; x<=255; x++)
				if( hmax < histogram[x])
					hmax = histogram[x]; 

			for(int x=0; x<=255; x++){
				canvas.drawRect(x*linew, Math.max(0.0f, 1-histogram[x]/max)*h, 
						(x+1)*linew, h, paint);
			}
		}
	}
}
