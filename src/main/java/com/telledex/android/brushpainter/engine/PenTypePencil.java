package com.telledex.android.brushpainter.engine;

import com.telledex.android.brushpainter.Presets;

import java.util.Map;

/**
 * Pencil tool with the same detail layout as the pen, but starting from PRESET_PENCIL and saved
 * under its own state key.
 */
public class PenTypePencil extends AbstractPen {
	public static final String LOG_TAG = "PenTypePencil";

	public PenTypePencil(DrawingPen _aParent) {
		super(_aParent);

		penType = DrawingPen.TYPE_PENCIL;
		aPresetConfig = Presets.PRESET_PENCIL;
		STATE_PENCONFIG = "DrawingPen.Pencil";
		aUseInterpolate = true;
		aUseHistory = true;

		initState();
	}

	@Override
	public void initState() {
		resetConfigs();
		selectPen(mPenSubType);
	}

	@Override
	public boolean touchStart(PenEvent ev) {
		// When config slot 6 is on, the stroke is edited on a copy of the layer. The flag is set
		// before super.touchStart runs and is never cleared here.
		if ((Boolean)aPenConfig[CONFIG_MIX]) {
			aCopyEditLayer = true;
		}
		return super.touchStart(ev);
	}

	@Override
	public Map<Integer, Object> getDetail() {
		Map<Integer, Object> setting = super.getDetail();
		setting.put(24, aSubPenList.get(mPenSubType).get("image"));
		// Each entry is {value, min, max}. Size is shown unscaled, while ratio slots are
		// multiplied by ratioRange[2] and truncated. For example, 0.55f times 100 gives 55.
		setting.put(1, new int[] {
				(int) ((Float)aPenConfig[1] * 1.0f), sizeRange[0], sizeRange[1] });
		setting.put(2, new int[] {
				(int)((Float)aPenConfig[2] * ratioRange[2]), ratioRange[0], ratioRange[1] });
		setting.put(5, new int[] {
				(int) ((Float)aPenConfig[5] * ratioRange[2]), ratioRange[0], ratioRange[1] });
		setting.put(6, (Boolean)aPenConfig[6]);
		
		setting.put(7, new int[] {
				(int) ((Float)aPenConfig[7] * ratioRange[2]), ratioRange[0], ratioRange[1] });
		setting.put(8, new int[] {
				(int) ((Float)aPenConfig[8] * ratioRange[2]), ratioRange[0], ratioRange[1] });
		setting.put(9, new int[] {
				(int) ((Float)aPenConfig[9] * ratioRange[2]), ratioRange[0], ratioRange[1] });
		setting.put(10, new int[] {
				(Integer) aPenConfig[10], waterEdgeSizeRange[0], waterEdgeSizeRange[1] });
		setting.put(11, new int[] {
				(Integer) aPenConfig[11], waterEdgeEARange[0], waterEdgeEARange[1] });
		setting.put(12, new int[] {
				(Integer) aPenConfig[12], waterEdgeEVRange[0], waterEdgeEVRange[1] });
		setting.put(13, new int[] {
				(Integer) aPenConfig[13], brushInOutRange[0], brushInOutRange[1] });
		setting.put(14, new int[] {
				(Integer) aPenConfig[14], brushInOutRange[0], brushInOutRange[1] });
		setting.put(15, new int[] {
				(Integer) aPenConfig[15], intervalRange[0], intervalRange[1] });
		return setting;
	}
}
