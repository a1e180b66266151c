/*
 * Configures the eraser pen, which paints with a DST_OUT transfer mode so each dab removes
 * existing pixels instead of adding colour. It copies the edit layer, interpolates strokes and
 * reports size, opacity, hardness, brush in/out and interval sliders.
 */
package com.telledex.android.brushpainter.engine;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.telledex.android.brushpainter.Presets;

import java.util.Map;

public class PenTypeEraser extends AbstractPen {

	private static final String LOG_TAG = "PenTypeEraser";
	
	/**
	 * DST_OUT keeps the destination scaled by one minus the source alpha, so the paint's RGB has
	 * no effect and only its alpha decides how much is erased.
	 */
	PorterDuffXfermode dst_out = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
	
	public PenTypeEraser(DrawingPen pen) {
		super(pen);
		
		penType = DrawingPen.TYPE_ERASER;
		
		aPresetConfig = Presets.PRESET_ERASER;
		STATE_PENCONFIG = "DrawingPen.Eraser";
		
		aUseInterpolate = true;
		aCopyEditLayer = true;
		
		aPaint.setColor(Color.BLACK);
		aPaint.setXfermode(dst_out); 
		
		initState();
	}

	@Override
	public void initState() {
		resetConfigs();
		selectPen(mPenSubType);
	}
	
	@Override
	public boolean touchStart(PenEvent event) {
		// Reset at every stroke start; under DST_OUT only this colour's alpha matters.
		aPaint.setColor(Color.TRANSPARENT);
		return super.touchStart(event);
	}
	
	@Override
	public Map<Integer, Object> getDetail() {
		// Each range entry is {current, min, max}, with float ratios scaled by ratioRange[2].
		Map<Integer, Object> setting = super.getDetail();
		
		setting.put(CONFIG_PREVIEW, aSubPenList.get(mPenSubType).get("image"));
		
		setting.put(CONFIG_BRUSH_SIZE, new int[]{(int) (1.0f * (Float)aPenConfig[CONFIG_BRUSH_SIZE]), sizeRange[0], sizeRange[1]});
		setting.put(CONFIG_ALPHA,  new int[]{(int) ((Float)aPenConfig[CONFIG_ALPHA] * ratioRange[2]), ratioRange[0], ratioRange[1]});
		setting.put(CONFIG_HARDNESS,  new int[]{(int) ((Float)aPenConfig[CONFIG_HARDNESS] * ratioRange[2]), ratioRange[0], ratioRange[1]});

		setting.put(CONFIG_BRUSH_IN, new int[]{(Integer)aPenConfig[CONFIG_BRUSH_IN], brushInOutRange[0], brushInOutRange[1]});
		setting.put(CONFIG_BRUSH_OUT, new int[]{(Integer)aPenConfig[CONFIG_BRUSH_OUT], brushInOutRange[0], brushInOutRange[1]});
		
		setting.put(CONFIG_INTERVAL, new int[]{(Integer)aPenConfig[CONFIG_INTERVAL], intervalRange[0], intervalRange[1]});
		
		return setting;
	}
}
