package com.telledex.android.brushpainter.engine;

import com.telledex.android.brushpainter.Presets;

import java.util.Map;

public class PenTypeBrush extends AbstractPen {

	private static final String LOG_TAG = "PenTypeBrush";

	public PenTypeBrush(DrawingPen pen) {
		super(pen);
		
		penType = DrawingPen.TYPE_BRUSH;
		
		aPresetConfig = Presets.PRESET_BRUSH;
		STATE_PENCONFIG = "DrawingPen.Brush";
		
		aUseInterpolate = true;
		
		initState();
	}

	@Override
	public void initState() {
		resetConfigs();
		selectPen(mPenSubType);
	}
	
	@Override
	public boolean touchStart(PenEvent event) {
		// This override only ever sets aCopyEditLayer to true. Turning option 6 off does not clear
		// it here.
		if ((Boolean)aPenConfig[CONFIG_MIX]==true) {
			aCopyEditLayer = true;
		}
		return super.touchStart(event);
	}
	
	@Override
	public Map<Integer, Object> getDetail() {
		
		Map<Integer, Object> setting = super.getDetail();
		
		setting.put(24, aSubPenList.get(mPenSubType).get("image"));
		
		setting.put(1, new int[]{(int) (1.0f * (Float)aPenConfig[1]), sizeRange[0], sizeRange[1]});
		setting.put(2,  new int[]{(int) ((Float)aPenConfig[2] * ratioRange[2]), ratioRange[0], ratioRange[1]});
		setting.put(5, new int[]{(int) ((Float)aPenConfig[5] * ratioRange[2]), ratioRange[0], ratioRange[1]});
		
		// Option 6 is passed as a bare Boolean, not as a {current, min, max} array like the other
		// entries.
		setting.put(6, (Boolean) aPenConfig[6]);
		
		setting.put(7, new int[]{(int) ((Float)aPenConfig[7] * ratioRange[2]), ratioRange[0], ratioRange[1]});
		setting.put(8, new int[]{(int) ((Float)aPenConfig[8] * ratioRange[2]), ratioRange[0], ratioRange[1]});
		setting.put(9, new int[]{(int) ((Float)aPenConfig[9] * ratioRange[2]), ratioRange[0], ratioRange[1]});
		// Settings 10 to 12 use their own water-edge ranges rather than ratioRange.
		setting.put(10, new int[]{(Integer)aPenConfig[10], waterEdgeSizeRange[0], waterEdgeSizeRange[1]});
		setting.put(11, new int[]{(Integer)aPenConfig[11], waterEdgeEARange[0], waterEdgeEARange[1]});
		setting.put(12, new int[]{(Integer)aPenConfig[12], waterEdgeEVRange[0], waterEdgeEVRange[1]});
		
		setting.put(13, new int[]{(Integer)aPenConfig[13], brushInOutRange[0], brushInOutRange[1]});
		setting.put(14, new int[]{(Integer)aPenConfig[14], brushInOutRange[0], brushInOutRange[1]});
		
		setting.put(15, new int[]{(Integer)aPenConfig[15], intervalRange[0], intervalRange[1]});
		
		return setting;
	}
}
