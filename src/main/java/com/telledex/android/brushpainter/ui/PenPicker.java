/*
 * Shows the current pen's variants as a list in the activity's overlay, anchored to a tool button,
 * and applies the one the user taps. The constructor reads the list of maps from the current pen
 * and inflates the picker layout into the overlay. The inner adapter puts a string resource id
 * into each name TextView and a Bitmap into each image ImageView. The row whose index equals the
 * pen's sub type is highlighted and scrolled to. A tap writes that row's "name" value back as the
 * pen's name attribute and hides the overlay.
 */
package com.telledex.android.brushpainter.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.telledex.android.brushpainter.BrushPainterActivity;
import com.telledex.android.brushpainter.Config;
import com.telledex.android.brushpainter.engine.AbstractPen;
import com.telledex.android.brushpainter.engine.DrawingPen;

import java.util.List;
import java.util.Map;

import jp.co.telteno.tabpaint.R;

/**
 * PenPicker class
 */
public class PenPicker implements android.widget.AdapterView.OnItemClickListener
{
	/** Log tag */
	public static final String LOG_TAG = "PenPicker";

	/* variables for sub menu */
	DrawingPen mPen;
	int mCurrentPen;                    // 現在選択されているペン
	/**
	 * Rows for the adapter; each map must hold an Integer string resource under "name" and a
	 * Bitmap under "image".
	 */
	List<Map<String, Object>> mList;
	Overlay mOverlay;

	private int mSelectedColor;
	private Activity mActivity;

	public PenPicker(BrushPainterActivity activity, DrawingPen pen, View button){
		mPen = pen;
		mList = pen.currentPen.getList();
		// With no list the constructor stops before touching the overlay, so nothing is shown and
		// no click listener is registered.
		if (mList == null) {
			if (Config.DEBUG) {
				Log.d(LOG_TAG, "list null");
			}
			return;
		}
        mSelectedColor = activity.getResources().getColor(R.color.menu_selected);

		// The sub type doubles as a row index, used both for the initial scroll and for the
		// highlight in getView.
		mCurrentPen = pen.currentPen.mPenSubType;
		mOverlay = activity.mOverlay;
		mOverlay.setChild(button, R.layout.penpicker, null, true, false);
		ListView penlist = (ListView)mOverlay.findViewById(R.id.penlist);

		if (mList != null) {
			ListAdapter adapter = new PenListAdapter(
					activity, mList,
					R.layout.penitem,
					new String[] {"name", "image"},
					new int[] {R.id.penName, R.id.penImage});
			penlist.setAdapter(adapter);
		}
		penlist.setSelection(mCurrentPen);
		penlist.setOnItemClickListener(this);
		return;
	}

	public void onItemClick(AdapterView<?> parent, View view,
			int pos, long id) {
		Object penName;

		if (Config.DEBUG) {
			Log.d(LOG_TAG, "onItemClick=" + id);
		}
		// SimpleAdapter reports each row's position as its id, so id indexes mList directly.
		penName = mList.get((int)id).get("name");
		mPen.currentPen.setAttribute(AbstractPen.CONFIG_NAME, penName);
		mOverlay.setVisibility(View.GONE);
		return;
	}

	// ペンリスト用のadapter
    private class PenListAdapter extends SimpleAdapter implements SimpleAdapter.ViewBinder {
        Context mContext;
    	public PenListAdapter(Context context,
    			List<Map<String, Object>> data, int resource, String[] from,
    			int[] to) {
    		super(context, data, resource, from, to);
    		mContext = context;
    		// Registering itself as binder sends every from/to pair through setViewValue.
    		setViewBinder(this);
    	}

		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {

			boolean result = true;

			// The name value is passed as an int, so setText treats it as a string resource id.
			if (view instanceof TextView) {
				((TextView)view).setText((Integer)data);
			} else if (view instanceof ImageView) {
				if (Config.DEBUG) {
					Log.d(LOG_TAG, "setViewValue=" + data);
				}
				((ImageView)view).setImageBitmap((Bitmap)data);
	        }else {
	        	// Returning false hands any other view back to SimpleAdapter's default binding.
	        	result = false;
	        }
			return(result);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			// Both branches are needed because a recycled row view keeps the background from its
			// previous position.
			if (position == mCurrentPen) {
				v.setBackgroundColor(mSelectedColor);
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}

			return v;
		}
    }
}
