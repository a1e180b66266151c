/*
 * Holds a single inflated popup in a FrameLayout and places it beside an anchor view or a given
 * point. setChild replaces any earlier child, makes the overlay visible and arms onLayout. After
 * normal layout, onLayout moves the child to the left of the anchor, vertically centred on it and
 * kept inside a TOOL_MARGIN border. A click on the child or on the surrounding overlay calls
 * close, which lets the painter resume and removes the child.
 */
package com.telledex.android.brushpainter.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.telledex.android.brushpainter.BrushPainterActivity;
import com.telledex.android.brushpainter.Config;

public class SubOverlay extends FrameLayout
implements View.OnClickListener{
	public static final int TOOL_MARGIN = 10;	// ツールと直線の表示領域からのマージン

	/** Log tag */
	public static final String LOG_TAG = "SubOverlay";

    private LayoutInflater mInflater; // main activityの
	public View childView;
	View mParent;

	private boolean mLayoutChild = false;
	private FrameLayout.LayoutParams childParams;
	private BrushPainterActivity mActivity;

	private int pposx, pposy;	// 親が無い場合の座標
	/**
	 * Reused buffer for getLocationInWindow, so a layout pass allocates nothing.
	 */
	private int[] mButtonPos = new int[2];
	
	/**
	 * Constructor method
	 * @param context context
	 */
	public SubOverlay(Context context) {
		super(context);
		// Edit mode skips init because init casts the context to the painter activity, which a
		// layout preview cannot supply.
		if (! isInEditMode()) init(context);
	}

	public SubOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (! isInEditMode()) init(context);
	}

	public void init(Context context) {
		// The hosting context must be a BrushPainterActivity; any other context fails this cast.
		mActivity = (BrushPainterActivity)context;
        mInflater = ((Activity)context).getLayoutInflater();
	}

	/**
	 * Child ViewをSubOverlayに設置
	 * @param posx 座標（x）
	 * @param posy 座標（y)
	 * @param layout Child Viewのレイアウト
	 */
	public void setChild(int posx, int posy, int layout) {

		pposx = posx;
		pposy = posy;
		// A null parent makes onLayout use the stored coordinates instead of an anchor's position.
		setChild(null, layout);
		return;
}

	/**
	 * Child ViewをSubOverlayに設置
	 * @param parent 親のView
	 * @param layout Child Viewのレイアウト
	 */
	public void setChild(View parent, int layout) {

		mParent = parent;
		// Only one child is kept; the previous popup is dropped before the new one is added.
		if (childView != null) {
			removeView(childView);
		}
		childView = mInflater.inflate(layout, this, false);
		childParams = new FrameLayout.LayoutParams(
			    FrameLayout.LayoutParams.WRAP_CONTENT,
			    FrameLayout.LayoutParams.WRAP_CONTENT);
		addView(childView, childParams);
		// Listening on both the child and the overlay means any tap closes the popup.
		childView.setOnClickListener(this);
		this.setOnClickListener(this);
		mLayoutChild = true;
		setVisibility(VISIBLE);
		return;
	}

	@Override
	protected void onLayout (boolean changed, int left, int top,
			int right, int bottom) {

		super.onLayout(changed, left, top, right, bottom);

		// Until setChild runs there is no child to place, so only the default layout applies.
		if (! mLayoutChild) {
			return;
		}
        int posx, posy;
		int vWidth = getWidth();
		int vHeight = getHeight();
		int cWidth = childView.getWidth();
		int cHeight = childView.getHeight();
		if (Config.DEBUG) {
			Log.d(LOG_TAG, "view="+vWidth+" "+vHeight+" ,child="+cWidth+" "+cHeight);
		}

		if (mParent != null) {
	        mParent.getLocationInWindow(mButtonPos);
	        posx = mButtonPos[0];
	        posy = mButtonPos[1];
		} else {
			posx = pposx;
			posy = pposy;
		}

		// コントロール巣左側に表示
		posx -= cWidth + TOOL_MARGIN;
		//中心を合わせる
		posy -= cHeight/2;
		//はみ出しチェック
		if (posx + cWidth > vWidth - TOOL_MARGIN) posx = vWidth - TOOL_MARGIN - cWidth;
		if (posy + cHeight > vHeight - TOOL_MARGIN) posy = vHeight - TOOL_MARGIN - cHeight;
		// The low-side clamps run last, so a child larger than the overlay is pinned to the
		// top-left margin.
		if (posx < TOOL_MARGIN) posx = TOOL_MARGIN;
		if (posy < TOOL_MARGIN) posy = TOOL_MARGIN;

		// Example: an anchor at (500, 300), a 200x100 child and an 800x600 overlay give posx
		// 500-210=290 and posy 300-50=250. Both are inside the margins, so the child spans
		// (290,250)-(490,350). An anchor at x=100 would give -110, which is clamped to 10.
		childView.layout(posx, posy, posx+cWidth, posy+cHeight);
	}

	/**
	 * Pallet(SubOverlay)を閉じる
	 */
	public void close() {

		if (mActivity != null) {
			// Clearing the pause flag and resuming lets the painter draw again once the popup is
			// gone.
			mActivity.mPainter.drawPause = false;
			mActivity.mPainter.onResume();
		}
		setVisibility(GONE);
		removeAllViews();
		// Nulling the reference stops the next setChild from removing a view that is already
		// detached.
		childView = null;
		return;
	}
	
	// Palletがクリックされた場合
	public void onClick(View v) {
		this.close();
		return;
	}
}
