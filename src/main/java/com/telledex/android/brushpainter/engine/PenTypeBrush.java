/*
 * Configures the regular paint brush: preset, saved-state key and stroke interpolation, plus the
 * slider settings it reports, including colour mixing and water-edge options. When mixing is
 * enabled, touchStart requests a copy of the edit layer before handing the stroke to the base pen.
 */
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
		// Only turns the copy flag on; nothing in this class turns it off again.
		if ((Boolean)aPenConfig[CONFIG_MIX]==true) {
			aCopyEditLayer = true;
		}
		return super.touchStart(event);
	}
	
	@Override
	public Map<Integer, Object> getDetail() {
		
		// Each range entry is {current, min, max}; float ratios are scaled by ratioRange[2].
		Map<Integer, Object> setting = super.getDetail();
		
		setting.put(CONFIG_PREVIEW, aSubPenList.get(mPenSubType).get("image"));
		
		setting.put(CONFIG_BRUSH_SIZE, new int[]{(int) (1.0f * (Float)aPenConfig[CONFIG_BRUSH_SIZE]), sizeRange[0], sizeRange[1]});
		setting.put(CONFIG_ALPHA,  new int[]{(int) ((Float)aPenConfig[CONFIG_ALPHA] * ratioRange[2]), ratioRange[0], ratioRange[1]});
		setting.put(CONFIG_HARDNESS, new int[]{(int) ((Float)aPenConfig[CONFIG_HARDNESS] * ratioRange[2]), ratioRange[0], ratioRange[1]});
		
		// The mix switch is passed as a plain Boolean rather than a range.
		setting.put(CONFIG_MIX, (Boolean) aPenConfig[CONFIG_MIX]);
		
		setting.put(CONFIG_MIX_COLOR_RATIO, new int[]{(int) ((Float)aPenConfig[CONFIG_MIX_COLOR_RATIO] * ratioRange[2]), ratioRange[0], ratioRange[1]});
		setting.put(CONFIG_MIX_ALPHA_RATIO, new int[]{(int) ((Float)aPenConfig[CONFIG_MIX_ALPHA_RATIO] * ratioRange[2]), ratioRange[0], ratioRange[1]});
		setting.put(CONFIG_MIX_EXT_RATIO, new int[]{(int) ((Float)aPenConfig[CONFIG_MIX_EXT_RATIO] * ratioRange[2]), ratioRange[0], ratioRange[1]});
		// Water edge values are stored as integers and passed through unscaled.
		setting.put(CONFIG_WATER_EDGE_SIZE, new int[]{(Integer)aPenConfig[CONFIG_WATER_EDGE_SIZE], waterEdgeSizeRange[0], waterEdgeSizeRange[1]});
		setting.put(CONFIG_WATER_EDGE_ALPHA, new int[]{(Integer)aPenConfig[CONFIG_WATER_EDGE_ALPHA], waterEdgeEARange[0], waterEdgeEARange[1]});
		setting.put(CONFIG_WATER_EDGE_VALUE, new int[]{(Integer)aPenConfig[CONFIG_WATER_EDGE_VALUE], waterEdgeEVRange[0], waterEdgeEVRange[1]});
		
		setting.put(CONFIG_BRUSH_IN, new int[]{(Integer)aPenConfig[CONFIG_BRUSH_IN], brushInOutRange[0], brushInOutRange[1]});
		setting.put(CONFIG_BRUSH_OUT, new int[]{(Integer)aPenConfig[CONFIG_BRUSH_OUT], brushInOutRange[0], brushInOutRange[1]});
		
		setting.put(CONFIG_INTERVAL, new int[]{(Integer)aPenConfig[CONFIG_INTERVAL], intervalRange[0], intervalRange[1]});
		
		return setting;
	}
}
