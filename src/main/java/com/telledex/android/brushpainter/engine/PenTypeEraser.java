package com.telledex.android.brushpainter.engine;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.telledex.android.brushpainter.Presets;

import java.util.Map;

public class PenTypeEraser extends AbstractPen {

	private static final String LOG_TAG = "PenTypeEraser";
	
	/**
	 * DST_OUT scales the destination's alpha by (1 - source alpha). Only the paint's alpha
	 * matters, and its colour channels are ignored.
	 */
	PorterDuffXfermode dst_out = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
	
	public PenTypeEraser(DrawingPen pen) {
		super(pen);
		
		penType = DrawingPen.TYPE_ERASER;
		
		aPresetConfig = Presets.PRESET_ERASER;
		STATE_PENCONFIG = "DrawingPen.Eraser";
		
		aUseInterpolate = true;
		aCopyEditLayer = true;
		
		// Set opaque here. touchStart sets the colour again before each stroke.
		aPaint.setColor(0xff000000);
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
		aPaint.setColor(0x00000000);
		return super.touchStart(event);
	}
	
	@Override
	public Map<Integer, Object> getDetail() {
		Map<Integer, Object> setting = super.getDetail();
		
		setting.put(24, aSubPenList.get(mPenSubType).get("image"));
		
		setting.put(1, new int[]{(int) (1.0f * (Float)aPenConfig[1]), sizeRange[0], sizeRange[1]});
		setting.put(2,  new int[]{(int) ((Float)aPenConfig[2] * ratioRange[2]), ratioRange[0], ratioRange[1]});
		setting.put(5,  new int[]{(int) ((Float)aPenConfig[5] * ratioRange[2]), ratioRange[0], ratioRange[1]});

		setting.put(13, new int[]{(Integer)aPenConfig[13], brushInOutRange[0], brushInOutRange[1]});
		setting.put(14, new int[]{(Integer)aPenConfig[14], brushInOutRange[0], brushInOutRange[1]});
		
		setting.put(15, new int[]{(Integer)aPenConfig[15], intervalRange[0], intervalRange[1]});
		
		return setting;
	}
}
