/*
 * Abstract list adapter for a drag-and-drop list. It edits the caller's list in place when the
 * remove and drop callbacks fire, then tells the view to redraw. Subclasses must still supply
 * getView, using the stored inflater and layout.
 */
package com.telledex.androidlib.dndlist;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.telledex.android.brushpainter.Config;

import java.util.List;

public abstract class DnDAdapter extends BaseAdapter implements RemoveListener, DropListener {
	private static final String LOG_TAG = "DnDAdapter";

	protected Context        mContext;
	protected int            mLayout;
	/**
	 * This is the caller's own list, not a copy, so the caller sees every edit.
	 */
	protected List           mData;
	protected LayoutInflater mInflater;

	public DnDAdapter( final Context context, final List data, final int resource) {
		mContext  = context;
		mInflater = LayoutInflater.from(context);
		mLayout   = resource;
		mData     = data;
	}
 
	public int getCount() {
		return mData.size();
	}
 
	public Object getItem(int position) {
		return mData.get(position);
	}
 
	public long getItemId(int position) {
		// Ids are just positions, so they shift after any remove or move.
		return position;
	}

	public void onRemove( final int which ) {
		if (Config.DEBUG) Log.d(LOG_TAG,  "onRemove: from="+which);
		// An out-of-range index is ignored with no error.
		if( (which< 0) || (which >= mData.size()) ){ return; }
		mData.remove(which);
		notifyDataSetChanged();
	}

	public void onDrop(final int from, final int to) {
		if (Config.DEBUG) Log.d(LOG_TAG,  "onDrop: from="+from+", to="+to);

		Object temp = mData.get(from);
		mData.remove(from);
		// The insert index applies to the list after the removal. For example, [A,B,C] with a drop
		// from 0 to 2 becomes [B,C], then [B,C,A].
		mData.add( to, temp );

		notifyDataSetChanged();	// リスト・ビューの更新
	}
}
