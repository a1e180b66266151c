/*
 * Sets up the pen tool as an AbstractPen with its own preset, saved-state key, interpolation and
 * history, then resets its configs and selects the current sub-pen. touchStart switches the layer
 * to copy-editing when mixing is on, then hands over to the base stroke. getDetail adds this pen's
 * settings to the base map, mostly as {value, min, max} int arrays for the settings panel.
 */
package com.telledex.android.brushpainter.engine;

import com.telledex.android.brushpainter.Presets;

import java.util.Map;

public class PenTypePen extends AbstractPen {
	public static final String LOG_TAG = "PenTypePen";

	public PenTypePen(DrawingPen _aParent) {
		super(_aParent);

		penType = DrawingPen.TYPE_PEN;
		aPresetConfig = Presets.PRESET_PEN;
		STATE_PENCONFIG = "DrawingPen.Pen";
		aUseInterpolate = true;
		aUseHistory = true;

		// initState runs last, after the type, preset and state key are set, so the reset and
		// sub-pen selection use this pen's values.
		initState();
	}

	@Override
	public void initState() {
		resetConfigs();
		selectPen(mPenSubType);
	}

	@Override
	public boolean touchStart(PenEvent ev) {
		// When CONFIG_MIX is on, the stroke is edited on a copy of the layer. The flag is set
		// before delegating so the base touchStart already sees it. It is never cleared here.
		if ((Boolean)aPenConfig[CONFIG_MIX]) {
			aCopyEditLayer = true;
		}
		return super.touchStart(ev);
	}

	@Override
	public Map<Integer, Object> getDetail() {
		Map<Integer, Object> setting = super.getDetail();
		// The preview is the "image" entry of the selected sub-pen's map.
		setting.put(CONFIG_PREVIEW, aSubPenList.get(mPenSubType).get("image"));
		setting.put(CONFIG_BRUSH_SIZE, new int[] {
				(int) ((Float)aPenConfig[CONFIG_BRUSH_SIZE] * 1.0f), sizeRange[0], sizeRange[1] });
		setting.put(CONFIG_ALPHA, new int[] {
				(int)((Float)aPenConfig[CONFIG_ALPHA] * ratioRange[2]), ratioRange[0], ratioRange[1] });
		setting.put(CONFIG_HARDNESS, new int[] {
				(int) ((Float)aPenConfig[CONFIG_HARDNESS] * ratioRange[2]), ratioRange[0], ratioRange[1] });
		setting.put(CONFIG_MIX, (Boolean)aPenConfig[CONFIG_MIX]);
		
		setting.put(CONFIG_MIX_COLOR_RATIO, new int[] {
				(int) ((Float)aPenConfig[CONFIG_MIX_COLOR_RATIO] * ratioRange[2]), ratioRange[0], ratioRange[1] });
		setting.put(CONFIG_MIX_ALPHA_RATIO, new int[] {
				(int) ((Float)aPenConfig[CONFIG_MIX_ALPHA_RATIO] * ratioRange[2]), ratioRange[0], ratioRange[1] });
		setting.put(CONFIG_MIX_EXT_RATIO, new int[] {
				(int) ((Float)aPenConfig[CONFIG_MIX_EXT_RATIO] * ratioRange[2]), ratioRange[0], ratioRange[1] });
		setting.put(CONFIG_WATER_EDGE_SIZE, new int[] {
				(Integer) aPenConfig[CONFIG_WATER_EDGE_SIZE], waterEdgeSizeRange[0], waterEdgeSizeRange[1] });
		setting.put(CONFIG_WATER_EDGE_ALPHA, new int[] {
				(Integer) aPenConfig[CONFIG_WATER_EDGE_ALPHA], waterEdgeEARange[0], waterEdgeEARange[1] });
		setting.put(CONFIG_WATER_EDGE_VALUE, new int[] {
				(Integer) aPenConfig[CONFIG_WATER_EDGE_VALUE], waterEdgeEVRange[0], waterEdgeEVRange[1] });
		setting.put(CONFIG_BRUSH_IN, new int[] {
				(Integer) aPenConfig[CONFIG_BRUSH_IN], brushInOutRange[0], brushInOutRange[1] });
		setting.put(CONFIG_BRUSH_OUT, new int[] {
				(Integer) aPenConfig[CONFIG_BRUSH_OUT], brushInOutRange[0], brushInOutRange[1] });
		setting.put(CONFIG_INTERVAL, new int[] {
				(Integer) aPenConfig[CONFIG_INTERVAL], intervalRange[0], intervalRange[1] });
		return setting;
	}

}
