/*
 * Holds constant data only: a default color palette and one table of preset rows per drawing tool,
 * with no code here that reads or checks them.
 */
package com.telledex.android.brushpainter;

import jp.co.telteno.tabpaint.R;

public class Presets {
	/**
	 * Each entry is a packed 32-bit color in the 0xAARRGGBB layout Android uses for color ints.
	 */
	public static final int[] defColors = { 0xffff005d, 0xffed1c24, 0xffff5800, 0xffffa500, 0xfffff200, 0xff7eff00,
			0xff21e43f, 0xffec008c, 0xffa500ff, 0xff5200ff, 0xff0000ff, 0xff0058ff, 0xff00a5ff, 0xff00ffc7, 0xffffffff,
			0xfffbe7e2, 0xffffdcc8, 0xfff3bd9e, 0xffcc9475, 0xff6b5745, 0xff56493d, 0xff000000, 0x00000000,
			0xff333333, 0xff7f7f7f, 0xffcccccc, 0xff798ba8, 0xff464b55 };
	// Each row: name string resource id followed by the tool's parameters
	public static final Object PRESET_BRUSH[][] = {
			{ R.string.brush_brush, 20.f, 0.9f, 1.f, 0.f, 0.8f, true, 0.5f, 0.5f, 0.1f, 0, 0, 0, 50, 50, 10, },
			{ R.string.brush_thin, 5.f, 0.9f, 1.f, 0.f, 0.8f, true, 0.5f, 0.5f, 0.1f, 0, 0, 0, 50, 50, 10 },
			{ R.string.brush_thick, 40.f, 1.0f, 1.f, 0.f, 0.9f, true, 0.3f, 0.5f, 0.2f, 2, 30, 50, 50, 50, 10 },
			{ R.string.brush_water, 20.f, 0.6f, 1.f, 0.f, 1.0f, true, 0.2f, 0.2f, 0.7f, 0, 0, 0, 0, 0, 10 },
			{ R.string.brush_water_opaque, 20.f, 0.9f, 1.f, 0.f, 0.8f, true, 0.5f, 0.3f, 0.4f, 0, 0, 0, 0, 0, 10 },
			{ R.string.brush_oil, 20.f, 0.8f, 1.f, 0.f, 1.0f, true, 0.4f, 0.95f, 0.1f, 0, 0, 0, 0, 0, 10 },
			{ R.string.brush_waterful, 40.f, 1.0f, 1.f, 0.f, 0.8f, true, 0.4f, 0.4f, 0.5f, 3, 20, 10, 0, 0, 10 },
			{ R.string.brush_mix, 40.f, 1.0f, 1.f, 0.f, 0.2f, true, 0.0f, 0.0f, 0.1f, 0, 0, 0, 0, 0, 10 } };
	/**
	 * Each literal is autoboxed by its type, so 2.f becomes a Float, 0 an Integer and false a
	 * Boolean, and the string id in column 0 is an Integer. A reader must cast each column to the
	 * wrapper its literal has. Pencil rows share the brush rows' layout of 16 entries.
	 */
	public static final Object PRESET_PENCIL[][] = {
			{ R.string.pencil_h, 2.f, 0.8f, 1.f, 0.f, 1.0f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10 },
			{ R.string.pencil_hb, 2.f, 0.9f, 1.f, 0.f, 1.0f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10 },
			{ R.string.pencil_b, 3.f, 1.0f, 1.f, 0.f, 0.7f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10 },
			{ R.string.pencil_2b, 3.f, 1.0f, 1.f, 0.f, 0.5f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10 },
			{ R.string.pencil_sharp, 1.f, 1.0f, 1.f, 0.f, 0.8f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10 }, };
	public static final Object PRESET_PEN[][] = {
			{ R.string.pen_g, 2.f, 1.0f, 1.f, 0.f, 1.0f, false, 0.f, 0.f, 0.f, 0, 0, 0, 50, 50, 10 },
			{ R.string.pen_mil_thin, 1.f, 1.0f, 1.f, 0.f, 1.0f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10 },
			{ R.string.pen_mil_mid, 3.f, 1.0f, 1.f, 0.f, 1.0f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10 },
			{ R.string.pen_magic_thin, 5.f, 1.0f, 1.f, 0.f, 0.8f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10 },
			{ R.string.pen_magic_thick, 10.f, 1.0f, 1.f, 0.f, 0.8f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10 }, };
	/**
	 * Airbrush rows extend the shared 16 entries with four more values (a Boolean, two Integers
	 * and a Float), so only these rows may be indexed at columns 16 to 19 with those types.
	 */
	public static final Object PRESET_AIRBRUSH[][] = {
			{ R.string.air_brush, 70.f, 0.5f, 1.f, 0.f, 0.f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10, false, 20, 0, 1.f },
			{ R.string.spray, 70.f, 1.0f, 1.f, 0.f, 1.f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 20, true, 30, -30, 1.f }, };
	/**
	 * Eraser rows use only the shared 16 entries, like the brush, pencil and pen rows.
	 */
	public static final Object PRESET_ERASER[][] = {
			{ R.string.eraser_hard, 10.f, 1.f, 1.f, 0.f, 0.6f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10 },
			{ R.string.eraser_soft, 10.f, 1.f, 1.f, 0.f, 0.2f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10 },
			{ R.string.eraser_wild, 30.f, 1.f, 1.f, 0.f, 1.f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10 },
			{ R.string.eraser_light, 30.f, 0.85f, 1.f, 0.f, 0.5f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10 },
			{ R.string.eraser_thin, 3.f, 1.f, 1.f, 0.f, 1.f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10 }, };
	/**
	 * Blur, burn and dodge rows append a Float and then a run of Integers after the shared 16
	 * entries, so column 16 holds a Float here but a Boolean in the airbrush rows.
	 */
	public static final Object PRESET_BLUR[][] = {
			{ R.string.tool_name_blur, 30.f, 1.f, 1.f, 0.f, 0.6f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10, 3.0f, 0, 0, 0,
					3, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ R.string.tool_name_burn, 30.f, 1.f, 1.f, 0.f, 0.3f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10, .2f, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 20 },
			{ R.string.tool_name_dodge, 30.f, 1.f, 1.f, 0.f, 0.3f, false, 0.f, 0.f, 0.f, 0, 0, 0, 0, 0, 10, .2f, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 20 }, };
}
