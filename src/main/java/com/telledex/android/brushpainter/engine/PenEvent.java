package com.telledex.android.brushpainter.engine;

/**
 * ペンイベント
 * 
 *
 */
public class PenEvent {

	/** 過去のイベントかどうか	*/
	public boolean historical;
	
	/**	x座標	*/
	public float x;
	/**	y座標	*/
	public float y;
	/** 筆圧	*/
	public float pressure;
	/**	筆のサイズ	*/
	public float size;
	/** スケール	*/
	public float scale;
	
	/**
	 * Events start as non-historical; every other field stays 0 until the caller sets it.
	 */
	public PenEvent(){
		historical = false;
	}

}
