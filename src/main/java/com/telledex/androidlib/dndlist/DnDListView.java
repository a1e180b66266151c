package com.telledex.androidlib.dndlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telledex.android.brushpainter.Config;

/**
 * A ListView whose data rows are reordered by a long press and a drag. The drop listener (and the
 * drag listener, if any) is the adapter given to setAdapter. Rows are never removed by a gesture.
 */
public class DnDListView extends ListView {
	private static final String LOG_TAG = "DnDListView";

	private DropListener mDropListener;
	private DragListener mDragListener;
	private View   mDragView;	// the row being dragged, null while no drag runs
	private Bitmap mDragBitmap;	// its copy, drawn under the finger
	private int    mDragFrom;	// its data position
	private int    mDragOffset;	// finger y minus the row top
	private int    mTouchY;		// last touch y

	public DnDListView(Context context) {
		this(context, null);
	}

	public DnDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A long press on a data row starts a drag. Headers and footers are refused, so their
		// long press falls back to the list's own handling.
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				int from = position - getHeaderViewsCount();
				if (mDropListener == null || from < 0 || from >= getDataCount()) return false;
				startDrag(view, from);
				return true;
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// With a footer, getAdapter() returns a wrapper, so the listeners are taken here.
		mDropListener = (adapter instanceof DropListener) ? (DropListener) adapter : null;
		mDragListener = (adapter instanceof DragListener) ? (DragListener) adapter : null;
	}

	private int getDataCount() {
		return getCount() - getHeaderViewsCount() - getFooterViewsCount();
	}

	private void startDrag(View item, int from) {
		if (Config.DEBUG) Log.d(LOG_TAG, "startDrag: from=" + from);
		mDragFrom = from;
		mDragOffset = mTouchY - item.getTop();
		mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
		item.draw(new Canvas(mDragBitmap));
		item.setVisibility(INVISIBLE);
		mDragView = item;
		// The moves belong to the drag, not to a scrolling parent.
		if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
		if (mDragListener != null) mDragListener.onStartDrag(item);
		invalidate();
	}

	private void stopDrag(boolean drop) {
		if (mDragListener != null) mDragListener.onStopDrag(mDragView);
		mDragView.setVisibility(VISIBLE);
		mDragView = null;
		mDragBitmap.recycle();
		mDragBitmap = null;
		invalidate();
		if (!drop) return;
		// The target is the row under the finger. Below the last row, or on the footer, it is the
		// last row.
		int to = getDataCount() - 1;
		for (int i = 0; i < getChildCount(); i++) {
			if (mTouchY < getChildAt(i).getBottom()) {
				to = Math.min(to, getFirstVisiblePosition() + i - getHeaderViewsCount());
				break;
			}
		}
		if (to < 0) to = 0;
		if (Config.DEBUG) Log.d(LOG_TAG, "stopDrag: from=" + mDragFrom + ", to=" + to);
		if (to != mDragFrom) mDropListener.onDrop(mDragFrom, to);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mTouchY = (int) ev.getY();
		if (mDragView != null) {
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_UP:
					stopDrag(true);
					break;
				case MotionEvent.ACTION_CANCEL:
					stopDrag(false);
					break;
				default:
					if (mDragListener != null) mDragListener.onDrag((int) ev.getX(), mTouchY, this);
					invalidate();
					return true;
			}
		}
		// UP and CANCEL also reach the list, which resets its own touch state.
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) canvas.drawBitmap(mDragBitmap, mDragView.getLeft(), mTouchY - mDragOffset, null);
	}
}
