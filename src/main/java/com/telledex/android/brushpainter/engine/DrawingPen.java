/*
 * Owns one instance of each pen type, created once and indexed by the TYPE constants, and tracks
 * which is current. changePen lets the outgoing pen prepare before switching and shows the select
 * menu only for the select pen with a selection. Init, save, restore and toolbox updates reach
 * every pen, while pause and resume reach only the current one.
 */
package com.telledex.android.brushpainter.engine;

import android.content.SharedPreferences;
import android.view.View;

import com.telledex.android.brushpainter.BrushPainterActivity;

public class DrawingPen {
	public static final String LOG_TAG="DrawingPen";

	public BrushPainterActivity mActivity;
	private AbstractPen penPool[];

	public AbstractPen currentPen;
	public AbstractPen originalPen;

	/**
	 * Length of penPool; each TYPE constant must stay below it.
	 */
	private static final int NUM_OF_TYPES=10;
	public static final int TYPE_PEN=0;
	public static final int TYPE_PENCIL=1;
	public static final int TYPE_BRUSH=2;
	public static final int TYPE_AIRBRUSH=3;
	public static final int TYPE_ERASER=4;
	public static final int TYPE_BACKET=5;
	public static final int TYPE_BLUR=6;
	public static final int TYPE_SELECT=7;
	public static final int TYPE_SHAPE=8;
	public static final int TYPE_SPOIT=9;

	public DrawingPen(BrushPainterActivity activity) {
		this.mActivity=activity;

		// create pens
		penPool=new AbstractPen[NUM_OF_TYPES];
		penPool[TYPE_PEN]=new PenTypePen(this);
		penPool[TYPE_PENCIL]=new PenTypePencil(this);
		penPool[TYPE_BRUSH]=new PenTypeBrush(this);
		penPool[TYPE_AIRBRUSH]=new PenTypeAirBrush(this);
		penPool[TYPE_ERASER]=new PenTypeEraser(this);
		penPool[TYPE_BACKET]=new PenTypeBacket(this);
		penPool[TYPE_BLUR]=new PenTypeBlur(this);
		penPool[TYPE_SELECT]=new PenTypeSelect(this);
		penPool[TYPE_SHAPE]=new PenTypeShape(this);
		penPool[TYPE_SPOIT]=new PenTypeSpoit(this);

		// The plain pen is current at start.
		currentPen=penPool[TYPE_PEN];
	}

	// Change the current drawing pen.
    public void changePen(int penType) {
    	// penType must be a TYPE constant or the array access throws; prepareChangePen runs on the
    	// pen being left.
    	currentPen.prepareChangePen();
    	currentPen=penPool[penType];

    	// The select menu shows only when the select pen is chosen and selectPath is non-null; any
    	// other case hides it.
    	if(currentPen==penPool[TYPE_SELECT]&&mActivity.mLayer.selectPath!=null) {
    	    if(mActivity.mSelectMenu!=null) mActivity.mSelectMenu.setVisibility(View.VISIBLE);
    	}
    	else {
    	    if(mActivity.mSelectMenu!=null) mActivity.mSelectMenu.setVisibility(View.GONE);
    	}
    }

    // Initialize the drawing pen states
	public void initState() {
		for(AbstractPen pen:penPool) {
			pen.initState();
		}
	}
	
	// Called before the UI pause.
	public void onPause() {
		currentPen.onPause();
	}
	
	// Called after the UI resuming.
	public void onResume() {
		currentPen.onResume();
	}
	
	public void saveState(SharedPreferences.Editor editor) {
		for(AbstractPen pen:penPool) {
			pen.saveState(editor);
		}
	}
	
	public void restoreState(SharedPreferences prefs) {
		for(AbstractPen pen:penPool) {
			pen.restoreState(prefs);
		}
	}
	
	public void updateToolbox() {
		for(AbstractPen pen:penPool) {
			pen.updateToolbox();
		}
	}
}
