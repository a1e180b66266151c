/*
 * Builds the layer panel inside the activity's overlay and keeps it in step with activity.mLayer.
 * The panel has a header for the current layer's name, transparency and lock flags, action
 * buttons, a drag-and-drop list of layers, and a footer for choosing the paper type. Handlers
 * change the current layer, its flags or the layer list directly, then most of them call
 * updateLayer to refresh the header and notifyDataSetChanged to redraw the list. Naming and merge
 * choices open in mSubOverlay. Delete and merge run only after a confirmation dialog, and failed
 * layer additions are reported in an alert.
 */
package com.telledex.android.brushpainter.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.telledex.android.brushpainter.BrushPainterActivity;
import com.telledex.android.brushpainter.Config;
import com.telledex.android.brushpainter.engine.DrawingLayer;
import com.telledex.androidlib.dndlist.DnDAdapter;
import com.telledex.androidlib.dndlist.DnDListView;

import java.util.List;

import jp.co.telteno.tabpaint.R;

/**
 * One instance listens to the slider, the list rows and every button in the panel, so onClick
 * tells its sources apart by view id.
 */
public class LayerPicker implements
	SeekBar.OnSeekBarChangeListener,
	AdapterView.OnItemClickListener,
	View.OnClickListener
{
	private static final String LOG_TAG = "LayerPicker";
	private BrushPainterActivity activity;
	
	private LayoutInflater inflater;
	private LayerListAdapter listAdapter;
	private TextView layerName;
	private SeekBar transparentBar;
	private TextView transparencyValue;
	private EditText directInput; 
	private View mergeButton;
	private View deleteButton;
	private View clearButton;
	/**
	 * Operation codes used only inside this class; the OK handler in confirmLayerChange maps them
	 * to the DrawingLayer operations.
	 */
	private static final int DELETE_LAYER = 0;
	private static final int MERGE_LAYER_BELOW = 1;
	private static final int MERGE_LAYER_DISPLAY = 2;
	private static final int MERGE_LAYER_ALL = 3;
	/**
	 * Index 0 is the white button, 1 the black one and 2 the transparent one. The constructor uses
	 * activity.mLayer.paperType directly as an index, so that value must be 0, 1 or 2.
	 */
	private View[] paperType = new View[3];
	/**
	 * Background colour for the list row of the current layer; every other row is set to
	 * transparent.
	 */
	private int mSelectedColor;
	private View transparentLeft;
	private View transparentRight;

	
	/**
	 * Puts layer_picker into mOverlay, anchored at the given button, and then looks up its views
	 * there, so setChild must come before any findViewById call.
	 */
	public LayerPicker(BrushPainterActivity context, View button) {
		activity = context;
		
		inflater = context.getLayoutInflater();
		mSelectedColor = context.getResources().getColor(R.color.menu_selected);
		
		activity.mOverlay.setChild(button, R.layout.layer_picker, null, false, false);
		
		//Setup layer_picker layout
		layerName = (TextView) activity.mOverlay.findViewById(R.id.layer_name);
		layerName.setOnClickListener(this);
		transparentBar = (SeekBar)activity.mOverlay.findViewById(R.id.layer_alpha);
		transparencyValue = (TextView)activity.mOverlay.findViewById(R.id.alpha_value);
		// Transparency is kept as a percentage from 0 to 100, and both labels show it with a " %"
		// suffix.
		transparentBar.setMax(100);
		transparentBar.setOnSeekBarChangeListener(this);
		activity.mOverlay.findViewById(R.id.layer_lock).setOnClickListener(this);
		activity.mOverlay.findViewById(R.id.layer_alphalock).setOnClickListener(this);
		activity.mOverlay.findViewById(R.id.new_layer).setOnClickListener(this);
		activity.mOverlay.findViewById(R.id.copy_layer).setOnClickListener(this);		
		mergeButton = activity.mOverlay.findViewById(R.id.merge_layer);
		mergeButton.setOnClickListener(this);
		clearButton = activity.mOverlay.findViewById(R.id.clear_layer);
		clearButton.setOnClickListener(this);
		deleteButton = activity.mOverlay.findViewById(R.id.delete_layer);
		deleteButton.setOnClickListener(this);
		transparentLeft = activity.mOverlay.findViewById(R.id.button_left);
		transparentLeft.setOnClickListener(this);
		transparentRight = activity.mOverlay.findViewById(R.id.button_right);
		transparentRight.setOnClickListener(this);
		activity.mLayer.updateThumbs();
		updateLayer(); //This is called after updateThumbs to initialize layer name etc.
		
		//Setup list part
		DnDListView layerList = (DnDListView) activity.mOverlay.findViewById(R.id.layer_list);
		
		View paperView;
		// The footer is inflated on its own, so its paper buttons are looked up on paperView
		// rather than on the overlay.
		paperView = inflater.inflate(R.layout.layer_footer, null);
		paperType[0] = paperView.findViewById(R.id.bg_white);
		paperType[0].setOnClickListener(this);
		paperType[1] = paperView.findViewById(R.id.bg_black);
		paperType[1].setOnClickListener(this);
		paperType[2] = paperView.findViewById(R.id.bg_transparent);
		paperType[2].setOnClickListener(this);
		
		(paperType[activity.mLayer.paperType]).setSelected(true);
		// onItemClick treats rows with a negative id as this footer and ignores them.
		layerList.addFooterView(paperView);

		// The adapter is given activity.mLayer.layerList itself, so adding, removing or merging
		// layers shows up after notifyDataSetChanged without building a new adapter.
		listAdapter = new LayerListAdapter(context, activity.mLayer.layerList, R.layout.layer_item);
		layerList.setAdapter(listAdapter);
		layerList.setOnItemClickListener(this);
		
	}
	
	/**
	 * Maps a negative result from addLayer to a message. Codes other than RESULT_LIMIT and
	 * RESULT_NO_MEMORY fall back to the generic layer_error text.
	 */
	public void reportError(int errorCode) {
		int resId = R.string.layer_error;
		switch (errorCode) {
			case DrawingLayer.RESULT_LIMIT:
				resId = R.string.layer_limit;
				break;
			case DrawingLayer.RESULT_NO_MEMORY:
				resId = R.string.layer_not_enough_memory;
				break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.error)
			.setMessage(resId)
			.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
			});
		builder.show();
	}
	
	/**
	 * Cases that end in return skip the shared refresh at the bottom. The paper buttons only move
	 * the highlight, the nudge buttons rely on onProgressChanged, and delete refreshes from its
	 * confirmation dialog.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bg_white:
				activity.mLayer.paperType = DrawingLayer.PAPER_WHITE;
				paperType[0].setSelected(true);
				paperType[1].setSelected(false);
				paperType[2].setSelected(false);
				return;
			case R.id.bg_black:
				activity.mLayer.paperType = DrawingLayer.PAPER_BLACK;
				paperType[0].setSelected(false);
				paperType[1].setSelected(true);
				paperType[2].setSelected(false);
				return;
			case R.id.bg_transparent:
				activity.mLayer.paperType = DrawingLayer.PAPER_TRANSPARENT;
				paperType[0].setSelected(false);
				paperType[1].setSelected(false);
				paperType[2].setSelected(true);
				return;
			case R.id.layer_name:
				if (Config.DEBUG)
					Log.d(LOG_TAG, "name subchild");
				activity.mSubOverlay.setChild(v, R.layout.layer_name);
				LayerNameListener layerNameListener = new LayerNameListener();
				activity.mSubOverlay.childView.findViewById(R.id.layer_name_1).setOnClickListener(layerNameListener);
				activity.mSubOverlay.childView.findViewById(R.id.layer_name_2).setOnClickListener(layerNameListener);
				activity.mSubOverlay.childView.findViewById(R.id.layer_name_3).setOnClickListener(layerNameListener);
				activity.mSubOverlay.childView.findViewById(R.id.layer_name_4).setOnClickListener(layerNameListener);
				activity.mSubOverlay.childView.findViewById(R.id.layer_name_5).setOnClickListener(layerNameListener);
				activity.mSubOverlay.childView.findViewById(R.id.layer_name_6).setOnClickListener(layerNameListener);
				activity.mSubOverlay.childView.findViewById(R.id.layer_name_7).setOnClickListener(layerNameListener);
				activity.mSubOverlay.childView.findViewById(R.id.direct_input).setOnClickListener(layerNameListener);
				break;
			// Lock and alphalock exclude each other: turning one on clears the other, while
			// turning one off leaves the other unchanged.
			case R.id.layer_lock:
				if (activity.mLayer.currentLayer.lock) {
					activity.mLayer.currentLayer.lock = false;
				} else {
					activity.mLayer.currentLayer.lock = true;
					activity.mLayer.currentLayer.alphalock = false;
				}
				activity.mOverlay.findViewById(R.id.layer_lock).setSelected(activity.mLayer.currentLayer.lock);
				activity.mOverlay.findViewById(R.id.layer_alphalock).setSelected(activity.mLayer.currentLayer.alphalock);
				break;
			case R.id.layer_alphalock:
				if (activity.mLayer.currentLayer.alphalock) {
					activity.mLayer.currentLayer.alphalock = false;
				} else {
					activity.mLayer.currentLayer.alphalock = true;
					activity.mLayer.currentLayer.lock = false;
				}
				activity.mOverlay.findViewById(R.id.layer_lock).setSelected(activity.mLayer.currentLayer.lock);
				activity.mOverlay.findViewById(R.id.layer_alphalock).setSelected(activity.mLayer.currentLayer.alphalock);
				break;
			// Steps the slider by 1 and clamps at the ends, so 0 stays 0 on the left and 100 stays
			// 100 on the right. setProgress then calls onProgressChanged, which stores the new
			// value in the layer.
			case R.id.button_left:
				if (transparentLeft.isEnabled()) {
					int value = transparentBar.getProgress();
					if (value > 0)
						value--;
					if (Config.DEBUG)
						Log.d(LOG_TAG, "left: " + value);
					transparentBar.setProgress(value);
				}
				return;
			case R.id.button_right:
				if (transparentRight.isEnabled()) {
					int value = transparentBar.getProgress();
					if (value < transparentBar.getMax())
						value++;
					if (Config.DEBUG)
						Log.d(LOG_TAG, "right: " + value);
					transparentBar.setProgress(value);
				}
				return;
			case R.id.new_layer:
			{
				// addLayer returns a negative code on failure. In that case the dialog is shown
				// and the thumbnail and panel refresh are skipped; copy_layer differs only in
				// passing true as the first argument.
				int error = activity.mLayer.addLayer(false, false);
				if (error < 0) {
					reportError(error);
					return;
				} else {
					activity.mLayer.updateThumbs();					
				}
				break;
			}
			case R.id.copy_layer:
			{
				int error = activity.mLayer.addLayer(true, false);
				if (error < 0) {
					reportError(error);
					return;
				} else {
					activity.mLayer.updateThumbs();
				}
				break;
			}				
			case R.id.delete_layer:
				confirmLayerChange(DELETE_LAYER);
				return;
			case R.id.merge_layer:
			{
				if (Config.DEBUG)
					Log.d(LOG_TAG, "merge layer");
				activity.mSubOverlay.setChild(v, R.layout.layer_merge);
				LayerMergeListener mergeListener = new	LayerMergeListener();
				int index = 0;
				// Linear search for the index of the current layer. If it is the last entry, for
				// example index 2 of 3 layers, merge_below is disabled.
				for(; index < activity.mLayer.layerList.size() && activity.mLayer.layerList.get(index) != activity.mLayer.currentLayer; index++);
				if (index == activity.mLayer.layerList.size() - 1) {
					TableRow row = (TableRow)activity.mSubOverlay.childView.findViewById(R.id.merge_below);
					// Only the row's first child is disabled and the row itself stays clickable,
					// so LayerMergeListener checks this same child before it acts.
					row.getChildAt(0).setEnabled(false);
				}
				activity.mSubOverlay.childView.findViewById(R.id.merge_below).setOnClickListener(mergeListener);
				activity.mSubOverlay.childView.findViewById(R.id.merge_display).setOnClickListener(mergeListener);
				activity.mSubOverlay.childView.findViewById(R.id.merge_all).setOnClickListener(mergeListener);
				activity.mLayer.updateThumbs();
			}
				break;
			case R.id.clear_layer:
				activity.mLayer.clearLayer();
				activity.mLayer.updateThumbs();
				break;
		}		
		updateLayer();
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Handles the choices in the merge sub-overlay by opening a confirmation dialog. A tap on a
	 * disabled merge_below returns early and leaves the sub-overlay open; every other path closes
	 * it.
	 */
	class LayerMergeListener implements View.OnClickListener { 

		public void onClick(View v) {
			int id = v.getId();
			if (Config.DEBUG)
				Log.d(LOG_TAG, "LayerMergeListener: onClick=" + id);
			
			switch (id) {
				case R.id.merge_below:
					TableRow row = (TableRow)activity.mSubOverlay.childView.findViewById(R.id.merge_below);
					if (row.getChildAt(0).isEnabled()) {
						confirmLayerChange(MERGE_LAYER_BELOW);
					} else {
						return;
					}
					break;
				case R.id.merge_display:
					confirmLayerChange(MERGE_LAYER_DISPLAY);
					break;
				case R.id.merge_all:
					confirmLayerChange(MERGE_LAYER_ALL);
					break;
			}
			activity.mSubOverlay.close();
		}
		
	}
	
	/**
	 * Preset buttons set one of the stored names through setName(String). direct_input opens a
	 * text dialog instead, and its OK handler calls setName(name, true).
	 */
	class LayerNameListener implements View.OnClickListener {
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
				case R.id.layer_name_1:
					activity.mLayer.setName(activity.getResources().getString(R.string.layer_name_1));
					break;
				case R.id.layer_name_2:
					activity.mLayer.setName(activity.getResources().getString(R.string.layer_name_2));
					break;
				case R.id.layer_name_3:
					activity.mLayer.setName(activity.getResources().getString(R.string.layer_name_3));
					break;
				case R.id.layer_name_4:
					activity.mLayer.setName(activity.getResources().getString(R.string.layer_name_4));
					break;
				case R.id.layer_name_5:
					activity.mLayer.setName(activity.getResources().getString(R.string.layer_name_5));
					break;
				case R.id.layer_name_6:
					activity.mLayer.setName(activity.getResources().getString(R.string.layer_name_6));
					break;
				case R.id.layer_name_7:
					activity.mLayer.setName(activity.getResources().getString(R.string.layer_name_7));
					break;
				case R.id.direct_input:
					// Keeps the main overlay open while the name dialog is up. OK, Cancel and Back
					// all clear the flag.
					activity.mOverlay.ignoreClose = true;
					directInput = new EditText(activity);
					InputFilter[] filters = new InputFilter[1];
					// Limits a typed name to 20 characters.
					filters[0] = new InputFilter.LengthFilter(20);
					directInput.setFilters(filters);
					
					directInput.setText(activity.mLayer.currentLayer.name);
					new AlertDialog.Builder(activity)
					.setTitle(R.string.layer_name)
					.setMessage(R.string.input_layer_name)
					.setView(directInput)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String name= directInput.getText().toString();
							// An empty entry leaves the name as it was, but the overlay flag is
							// still cleared.
							if (name != null && name.length() > 0) {
								activity.mLayer.setName(name, true);							
								updateLayer();
								listAdapter.notifyDataSetChanged();
							}
							activity.mOverlay.ignoreClose = false;
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							activity.mOverlay.ignoreClose = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							activity.mOverlay.ignoreClose = false;
						}
					})
					.show();	
					break;
			}
			// Also runs for direct_input, right after show() and before the user answers. The
			// sub-overlay closes while the dialog stays up, and OK refreshes the panel again.
			activity.mSubOverlay.close();
			updateLayer();
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Nothing changes until OK is pressed. After the operation, the thumbnails, header and list
	 * are refreshed in that order, the same order the constructor uses for updateThumbs and
	 * updateLayer.
	 */
	private void confirmLayerChange(final int operation) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		if (operation == DELETE_LAYER) {
			builder.setTitle(R.string.delete).setMessage(R.string.confirm_delete_layer);
		} else {
			builder.setTitle(R.string.merge).setMessage(R.string.confirm_merge_layer);
		}
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// mergeLayer modes: 0 = below, 1 = displayed, 2 = all
					if (operation == DELETE_LAYER) {
						activity.mLayer.removeLayer();
					} else if (operation == MERGE_LAYER_BELOW) {
						activity.mLayer.mergeLayer(DrawingLayer.MERGE_BELOW);
					} else if (operation == MERGE_LAYER_DISPLAY) {
						activity.mLayer.mergeLayer(DrawingLayer.MERGE_DISPLAY);
					} else if (operation == MERGE_LAYER_ALL) {
						activity.mLayer.mergeLayer(DrawingLayer.MERGE_ALL);
					}
					
					activity.mLayer.updateThumbs();
					updateLayer();
					listAdapter.notifyDataSetChanged();
				}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
		}).show();			
	}

	/**
	 * Copies the current layer's state into the header. A locked layer disables delete, clear, the
	 * slider and the nudge buttons. When the value differs, setProgress calls onProgressChanged,
	 * which also updates the percentage label.
	 */
	private void updateLayer() {
		layerName.setText(activity.mLayer.currentLayer.name);
		transparentBar.setProgress(activity.mLayer.currentLayer.transparency);
		if (activity.mLayer.currentLayer.lock) {
			deleteButton.setEnabled(false);
			clearButton.setEnabled(false);
			transparentBar.setEnabled(false);
			transparentLeft.setEnabled(false);
			transparentRight.setEnabled(false);
			activity.mOverlay.findViewById(R.id.layer_lock).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.btn_pressed_small));
		} else {
			deleteButton.setEnabled(true);
			clearButton.setEnabled(true);
			transparentBar.setEnabled(true);
			transparentLeft.setEnabled(true);
			transparentRight.setEnabled(true);
			activity.mOverlay.findViewById(R.id.layer_lock).setBackgroundDrawable(activity.getResources().getDrawable(android.R.drawable.btn_default));
		}
		if (activity.mLayer.currentLayer.alphalock) {
			activity.mOverlay.findViewById(R.id.layer_alphalock).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.btn_pressed_small));
		} else {
			activity.mOverlay.findViewById(R.id.layer_alphalock).setBackgroundDrawable(activity.getResources().getDrawable(android.R.drawable.btn_default));
		}
		// Checked after the lock block so that it can override it. With one unlocked layer, the
		// lock block enables delete and this block disables it again. With several layers, delete
		// is re-enabled only when the layer is unlocked, so the lock rule still holds.
		if (activity.mLayer.layerList.size() == 1) {
			mergeButton.setEnabled(false);
			deleteButton.setEnabled(false);
		} else {
			mergeButton.setEnabled(true);
			if (!activity.mLayer.currentLayer.lock) {
				deleteButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * The row id is passed to changeLayer as the layer index.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//Change current layer
		if (Config.DEBUG)
			Log.d(LOG_TAG, "onItemClick=" + id);
		if (id  < 0) {
			//Paper type selecter
		} else {			
			activity.mLayer.changeLayer((int)id);
			updateLayer();
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Runs for drags, for the nudge buttons and for setProgress in updateLayer, and in every case
	 * it writes the slider value into the current layer.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int value = seekBar.getProgress();
		transparencyValue.setText(Integer.toString(value) + " %");
		activity.mLayer.currentLayer.transparency = value;
		// The constructor calls updateLayer before listAdapter is assigned, so this callback can
		// run while the adapter is still null.
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * The list rows reuse views through ViewHolder; mLayout and mInflater are assigned and used
	 * here but are not declared in this class.
	 */
	class LayerListAdapter extends DnDAdapter {
		Context mCnxt;
		List<DrawingLayer.Layer> mData;
        public LayerListAdapter(Context context, List<DrawingLayer.Layer> data, int resource) {
        	super(context, data, resource);
        	mCnxt = context;
        	mLayout = resource;
        	mData = data;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
        	
            if (convertView == null) {
                convertView = mInflater.inflate(mLayout, null); //Create new view
                
                holder = new ViewHolder();
                holder.thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
                holder.visibility = (CheckBox)convertView.findViewById(R.id.visible);
                holder.transparency = (TextView)convertView.findViewById(R.id.transparency);
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.lock = (ImageView)convertView.findViewById(R.id.lock);
                
                // Attached once per inflated row. It finds its layer through the tag, which is set
                // again on every bind, so a reused row toggles the layer it currently shows.
                holder.visibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						int pos = (Integer)buttonView.getTag();
						DrawingLayer.Layer l = activity.mLayer.layerList.get(pos);
						if (Config.DEBUG)
							Log.d(LOG_TAG, "visible: " + l.name + " = " + isChecked);
						l.visible = isChecked;
					}
                });
                
                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder)convertView.getTag();
            }
            
            DrawingLayer.Layer l = mData.get(position);
            
            if (l == activity.mLayer.currentLayer) {
            	convertView.setBackgroundColor(mSelectedColor);
            } else {
            	convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            
            // The tag must be set before setChecked. Calling setChecked on a reused row can fire
            // the listener, and the fresh tag makes it write the value to this layer rather than
            // to the layer the row showed before.
            holder.visibility.setTag(Integer.valueOf(position));
            holder.visibility.setChecked(l.visible);
            holder.name.setText(l.name);
            holder.transparency.setText(Integer.toString(l.transparency) + " %");
            holder.thumbnail.setImageBitmap(l.thumbnail);
            
            holder.visibility.setEnabled(true);
            
            // If both flags were set, the lock icon would take priority; onClick keeps them
            // exclusive, so at most one icon is shown.
            if (l.lock) {
            	holder.lock.setImageResource(R.drawable.layer_lock);
            	holder.lock.setVisibility(View.VISIBLE);
            } else if (l.alphalock) {
            	holder.lock.setImageResource(R.drawable.layer_alphalock);
            	holder.lock.setVisibility(View.VISIBLE);
            } else {
            	holder.lock.setVisibility(View.GONE);
            }
            
            return convertView;
        }
	}
	
	/**
	 * Holds the child views of one row; it is stored as that row's tag so they are looked up only
	 * when the row is inflated.
	 */
	private class ViewHolder {
		CheckBox visibility;
		TextView name;
		TextView transparency;
		ImageView thumbnail;
		ImageView lock;
	}
}
