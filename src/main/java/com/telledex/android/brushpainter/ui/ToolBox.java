/*
 * Wires the painter's tool buttons into one array indexed by tool number and handles their taps
 * and long presses. The constructor finds each button in the activity layout, tags it with its
 * number and registers this object as its listener, so onClick and onLongClick dispatch on that
 * tag. Pen numbers go to selectPen and configPen, which pick the pen or open its option popup; the
 * other numbers open overlays, pickers or activities, or act on the layers and the painter. The
 * remaining methods keep the buttons in step with state held elsewhere: undo and redo counts,
 * zoom, colours, bar placement from Config, and two guard views shown when tools are disabled. The
 * constructor needs the activity's content view already set, since every lookup must find its
 * view.
 */
package com.telledex.android.brushpainter.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telledex.android.brushpainter.BrushPainterActivity;
import com.telledex.android.brushpainter.Config;
import com.telledex.android.brushpainter.PrefsActivity;
import com.telledex.android.brushpainter.engine.DrawingPen;
import com.telledex.android.helpview.HelpView;

import jp.co.telteno.tabpaint.R;

/**
 * Toolbox class
 * このアプリでは左(右)側と上(下)にそれぞれツールが並んでいる
 */
public class ToolBox implements
    View.OnClickListener, View.OnLongClickListener {

	/** Log Tag */
    private static final String LOG_TAG = "ToolBox";

	// ツールの数
	private static final int TOOL_SIZE = 23;

	// ID variable
    private static final int ID_COLOR =   R.id.toolColor;
    private static final int ID_COLOR2 =   R.id.toolColor2;
    
    private static final int ID_PEN =     R.id.toolPen;
    private static final int ID_PENCIL =  R.id.toolPencil;
    private static final int ID_BRUSH =   R.id.toolBrush;
    private static final int ID_AIRBRUSH= R.id.toolAirbrush;
    private static final int ID_ERASER =  R.id.toolEraser;
    private static final int ID_BACKET =  R.id.toolBacket;
    private static final int ID_BLUR =    R.id.toolBlur;

	private static final int ID_SELECT =  R.id.toolSelect;
    private static final int ID_SHAPE  =  R.id.toolShape;
    private static final int ID_SPOIT  =  R.id.toolSpoit;
    private static final int ID_DETAIL =  R.id.toolDetail;
    private static final int ID_HFLIP =   R.id.toolHFlip;
    private static final int ID_VFLIP =   R.id.toolVFlip;

    private static final int ID_UNDO =    R.id.toolUndo;
    private static final int ID_REDO =    R.id.toolRedo;

    private static final int ID_FILE =    R.id.toolFile;
    private static final int ID_ZOOM =    R.id.layerZoom;
    private static final int ID_LAYER =   R.id.toolLayer;
    private static final int ID_FILTER =  R.id.toolFilter;
    private static final int ID_SETTING = R.id.toolSetting;
    private static final int ID_HELP =    R.id.toolHelp;

    // TOOL ID variable. ペン追加時には新しい番号をつける
    public static final int TOOL_COLOR =  19;
    /**
     * The constructor's listener loop dereferences every slot, so the ten pen type numbers and the
     * thirteen tool numbers here must together cover each index from 0 to TOOL_SIZE-1 exactly
     * once.
     */
    public static final int TOOL_DETAIL = 12;
    public static final int TOOL_UNDO =   10;
    public static final int TOOL_REDO =   11;
    public static final int TOOL_FILE =   13;
    public static final int TOOL_SETTING =14;
    public static final int TOOL_HELP =   15;
    public static final int TOOL_HFLIP =  16;
    public static final int TOOL_LAYER =  17;
    public static final int TOOL_FILTER = 18;
    public static final int TOOL_ZOOM =   20;
    public static final int TOOL_VFLIP =  21;
    public static final int TOOL_COLOR2 = 22;

	// Private variable
    private BrushPainterActivity activity;
    /**
     * Shown by setEnabled(false) to block the bars; they get a click listener but no tag, so
     * onClick ignores their taps.
     */
    private View vDisabler;
    private View hDisabler;

    /*
     * Public variable
     */
    // ツール用のViewたち。通し番号で管理
    public View[] mTools = new View[TOOL_SIZE];
    /**
     * The vertical and horizontal tool bars; placePallet positions them and onPrepareOptionsMenu
     * cycles their visibility.
     */
    public View mVMenu;
    public View mHMenu;

    // セットアップ
	private static View setupTool(Activity act, int id, int tag) {
		// A missing id yields null here and fails at setTag, so every listed id must exist in the
		// activity layout.
		View v = act.findViewById(id);
		// This Integer tag is what onClick and onLongClick unbox to find the tool number.
		v.setTag(new Integer(tag));
		return(v);
	}

	public ToolBox(BrushPainterActivity context) {

		activity = context;

		mVMenu = context.findViewById(R.id.vmenu);
		mHMenu = context.findViewById(R.id.hmenu);
	    // ツールバー分離ガード
		vDisabler = context.findViewById(R.id.vDisabler);
		hDisabler = context.findViewById(R.id.hDisabler);
		// 色選択パレット
		mTools[TOOL_COLOR] = setupTool(context, ID_COLOR,TOOL_COLOR);
		// Penset
		mTools[DrawingPen.TYPE_PEN] = setupTool(context, ID_PEN, DrawingPen.TYPE_PEN);
		mTools[DrawingPen.TYPE_PENCIL] = setupTool(context,  ID_PENCIL, DrawingPen.TYPE_PENCIL);
		mTools[DrawingPen.TYPE_BRUSH] = setupTool(context,  ID_BRUSH, DrawingPen.TYPE_BRUSH);
		mTools[DrawingPen.TYPE_AIRBRUSH] = setupTool(context,  ID_AIRBRUSH, DrawingPen.TYPE_AIRBRUSH);
		mTools[DrawingPen.TYPE_ERASER] = setupTool(context,  ID_ERASER, DrawingPen.TYPE_ERASER);
		mTools[DrawingPen.TYPE_BACKET]  = setupTool(context, ID_BACKET, DrawingPen.TYPE_BACKET);
		mTools[DrawingPen.TYPE_BLUR] = setupTool(context, ID_BLUR, DrawingPen.TYPE_BLUR);
		// 選択ツール
		mTools[DrawingPen.TYPE_SELECT] = setupTool(context,  ID_SELECT, DrawingPen.TYPE_SELECT);
    	mTools[DrawingPen.TYPE_SHAPE]  = setupTool(context, ID_SHAPE, DrawingPen.TYPE_SHAPE);
    	mTools[DrawingPen.TYPE_SPOIT]  = setupTool(context, ID_SPOIT, DrawingPen.TYPE_SPOIT);
		// ペンの設定画面
    	mTools[TOOL_DETAIL] = setupTool(context, ID_DETAIL, TOOL_DETAIL);
		// 色のスワップ
    	mTools[TOOL_COLOR2] = setupTool(context, ID_COLOR2, TOOL_COLOR2);
		// Undo
		mTools[TOOL_UNDO] = setupTool(context, ID_UNDO, TOOL_UNDO);
		// Redo
		mTools[TOOL_REDO] = setupTool(context, ID_REDO, TOOL_REDO);
		// file操作
		mTools[TOOL_FILE] = setupTool(context, ID_FILE, TOOL_FILE);
		// 設定画面
		mTools[TOOL_SETTING] = setupTool(context, ID_SETTING, TOOL_SETTING);
		// ヘルプ
		mTools[TOOL_HELP] = setupTool(context, ID_HELP, TOOL_HELP);
		// 拡大縮小
		mTools[TOOL_ZOOM] = setupTool(context, ID_ZOOM, TOOL_ZOOM);
		// フリップ（裏返し)
		mTools[TOOL_HFLIP] = setupTool(context, ID_HFLIP, TOOL_HFLIP);
		// フリップ（裏返し)
		mTools[TOOL_VFLIP] = setupTool(context, ID_VFLIP, TOOL_VFLIP);
		// レイヤー
		mTools[TOOL_LAYER] = setupTool(context, ID_LAYER, TOOL_LAYER);
		// フィルター
		mTools[TOOL_FILTER] = setupTool(context, ID_FILTER, TOOL_FILTER);

		// Every slot gets both listeners, though long presses only act on most pens and the
		// settings tool.
		for (View tool : mTools) {
			tool.setOnClickListener(this);
			tool.setOnLongClickListener(this);
		}

		// The guards get only a click listener; once visible they take the taps themselves, and
		// onClick drops them for lack of a tag.
		vDisabler.setOnClickListener(this);
		hDisabler.setOnClickListener(this);
		// 初期設定
		setEnabled(true);
	}

	/**
	 * ツールの有効無効切り替え
 	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {

		// Enabling hides both guards and disabling shows both; the tools themselves are never
		// individually disabled here.
		if (enabled) {
			hDisabler.setVisibility(View.GONE);
			vDisabler.setVisibility(View.GONE);
		} else {
			hDisabler.setVisibility(View.VISIBLE);
			vDisabler.setVisibility(View.VISIBLE);
		}
		return;
	}

	/**
	 * 縦横メニューの大きさを返す
	 * @return
	 */
	public int[] getMenuSize() {
		// Returns the width of the vertical bar and the height of the horizontal one, in that
		// order; both read 0 until the bars have been laid out.
		return new int[] {mVMenu.getWidth(), mHMenu.getHeight()};
	}

	/**
	 * 縦横メニューの位置
	 */
	public void placePallet() {
		RelativeLayout.LayoutParams params;

		// The horizontal bar spans the full width and sits on the top or bottom edge.
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (Config.menubar_on_top) {
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		mHMenu.setLayoutParams(params);

		params =  new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The left-handed setting puts the vertical bar on the right edge.
		if (Config.left_hand_pallet) {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		// 上か下か
		if (Config.menubar_on_top) {
			// Anchoring to hmenu keeps the vertical bar from overlapping the horizontal one in
			// either arrangement.
			params.addRule(RelativeLayout.BELOW, R.id.hmenu);
		} else {
			params.addRule(RelativeLayout.ABOVE, R.id.hmenu);
		}
		mVMenu.setLayoutParams(params);
	}

	/**
	 * Redo,Undo を無効にする。
	 */
	public void disableUndo() {
		// Each undo and redo button is a group whose child 0 is the icon and child 1 the count
		// text; the icon is disabled along with the group.
		mTools[TOOL_UNDO].setEnabled(false);
		((ViewGroup)mTools[TOOL_UNDO]).getChildAt(0).setEnabled(false);
		mTools[TOOL_REDO].setEnabled(false);
		((ViewGroup)mTools[TOOL_REDO]).getChildAt(0).setEnabled(false);
	}

	/**
	 * Undo,Redo ボタンの数字表示の更新と、表示設定
	 */
	public void setUndoLevel() {
		// Example: undo 3 and redo 0 enables undo showing "3" and disables redo showing "0"; the
		// counts are written even when zero.
		int undo = activity.mLayer.undoCount();
		int redo = activity.mLayer.redoCount();

		if (Config.DEBUG) {
			Log.d(LOG_TAG, "set undo=" + undo + ", redo=" + redo);
		}
		if (undo > 0) {
			mTools[TOOL_UNDO].setEnabled(true);
			((ViewGroup)mTools[TOOL_UNDO]).getChildAt(0).setEnabled(true);
		} else {
			mTools[TOOL_UNDO].setEnabled(false);
			((ViewGroup)mTools[TOOL_UNDO]).getChildAt(0).setEnabled(false);
		}
		((TextView)((ViewGroup)mTools[TOOL_UNDO]).getChildAt(1)).setText(Integer.toString(undo));
		if (redo > 0) {
			mTools[TOOL_REDO].setEnabled(true);
			((ViewGroup)mTools[TOOL_REDO]).getChildAt(0).setEnabled(true);
		} else {
			mTools[TOOL_REDO].setEnabled(false);
			((ViewGroup)mTools[TOOL_REDO]).getChildAt(0).setEnabled(false);
		}
		((TextView)((ViewGroup)mTools[TOOL_REDO]).getChildAt(1)).setText(Integer.toString(redo));
	}


	/**
	 * 拡大縮小表示の更新
	 * @param scale
	 */
	public void setZoom(float scale) {
		((TextView)mTools[TOOL_ZOOM]).setText(
				Integer.toString(Math.round(scale * 100)) + "%");
	}

	/**
	 * 普通の色ツールのセットアップ
	 * @param primary
	 */
	public void setColor(int primary) {
        // 線の色
        final ColorDrawable colorView = new ColorDrawable(primary);
        ((ImageView)mTools[TOOL_COLOR]).setImageDrawable(colorView);
	}

	/**
	 * 2色の色ツールのセットアップ
	 * @param pri 線の色
	 * @param sec 背景色
	 */
	public void setColor2(int pri, int sec) {
        // 線の色
        final ColorDrawable colorView = new ColorDrawable(pri);
        ((ImageView)mTools[TOOL_COLOR]).setImageDrawable(colorView);

        // 背景色
        final ColorDrawable backView = new ColorDrawable(sec);
        ((ImageView)mTools[TOOL_COLOR2].findViewById(R.id.toolColor2image)).setImageDrawable(backView);
	}

	/**
	 * Shortクリック時の処理（ツール選択）
	 * @param view
	 */
	public void onClick(View view) {

		int toolNo = 0;
		Object tagObj = view.getTag();
		// タグの無いView（ガード）は何もしない
		if (tagObj == null) {
			return;
		}
		toolNo = (Integer)view.getTag();
		if (Config.DEBUG) {
			Log.d(LOG_TAG, "onClick=" + toolNo);
		}

		// Pen numbers go to selectPen: a first tap selects the pen, and a tap on the already
		// selected pen opens its options.
		switch (toolNo) {
		case DrawingPen.TYPE_PEN:
		case DrawingPen.TYPE_PENCIL:
		case DrawingPen.TYPE_BRUSH:
		case DrawingPen.TYPE_AIRBRUSH:
		case DrawingPen.TYPE_ERASER:
		case DrawingPen.TYPE_BACKET:
		case DrawingPen.TYPE_BLUR:
		case DrawingPen.TYPE_SELECT:
    	case DrawingPen.TYPE_SHAPE:
    	case DrawingPen.TYPE_SPOIT:
			selectPen(toolNo);
			break;

		case TOOL_UNDO:
			activity.mLayer.undo();
			break;

		case TOOL_REDO:
			activity.mLayer.redo();
			break;

		case TOOL_SETTING:
			// The setting panel is put into the overlay under its button before the overlay is
			// asked to fill it; the filter panel follows the same order.
			activity.mOverlay.setChild(mTools[toolNo],
					R.layout.tool_setting, null, false, false);
			activity.mOverlay.toolSetting();
			break;

    	case TOOL_DETAIL:  // ペンの詳細設定
    		// Only pen types below 12 get a detail panel, anchored to that pen's own button
    		// because mTools is indexed by pen type.
    		if (activity.mPen.currentPen.penType < 12) {
  				activity.mOverlay.setPenOption(mTools[activity.mPen.currentPen.penType], activity.mPen);
    		}
    		break;

		case TOOL_FILE:
			activity.mOverlay.setChild(mTools[toolNo],  R.layout.tool_file, null, false, true);
			break;

		case TOOL_HELP:
			Intent helpIntent = new Intent(activity, HelpView.class);
			activity.startActivity(helpIntent);
			break;

		case TOOL_HFLIP:
			// The selected state toggles with each flip, so two taps flip the canvas back and
			// leave the button unselected.
			mTools[toolNo].setSelected(mTools[toolNo].isSelected() ? false : true);
			activity.mPainter.flipHorizontal();
			break;

		case TOOL_VFLIP:
			mTools[toolNo].setSelected(mTools[toolNo].isSelected() ? false : true);
			activity.mPainter.flipVertical();
			break;

		case TOOL_LAYER:
			if (Config.DEBUG) {
				Log.d(LOG_TAG, "layer picker");
			}
			// No reference to the picker is kept.
			new LayerPicker(activity, view);
			break;

		case TOOL_FILTER:
			// Locked is checked before hidden, so a layer that is both reports the lock.
			if (activity.mLayer.currentLayer.lock) {
		    	activity.notifyUser(R.string.layer_locked);
				break;
			}
			if (! activity.mLayer.currentLayer.visible) {
		    	activity.notifyUser(R.string.layer_not_visible);
				break;
			}
			activity.mOverlay.setChild(mTools[toolNo],
					R.layout.filter_choice, null, false, false);
			activity.mOverlay.filterchoiceSetting();
			break;

		case TOOL_COLOR: // カラーピッカー
			if (Config.DEBUG) {
				Log.d(LOG_TAG, "color picker");
			}
			new ColorPicker(activity, view);
			break;

		case TOOL_COLOR2: // 色のスワップ
			activity.mColor.swapColor();
			break;

		case TOOL_ZOOM:
			activity.mOverlay.setChild(
					mTools[TOOL_ZOOM],  R.layout.tool_zoom, null, false, true);
			break;

		default:
			break;
		}
		return;
	}

	/**
	 * onLongClick
	 *
	 */
	public boolean onLongClick(View v) {

		int toolNo = 0;
		Object tagObj = v.getTag();
		if (tagObj != null) {
			toolNo = (Integer)v.getTag();
		}
		if (Config.DEBUG) {
			Log.d(LOG_TAG, "onLongClick=" + toolNo);
		}
		// どのtoolが選択されているか
		switch (toolNo) {
		// Only the pens up to TYPE_SHAPE respond to a long click; the eyedropper falls through to default.
		case DrawingPen.TYPE_PEN:
		case DrawingPen.TYPE_PENCIL:
		case DrawingPen.TYPE_BRUSH:
		case DrawingPen.TYPE_AIRBRUSH:
		case DrawingPen.TYPE_ERASER:
		case DrawingPen.TYPE_BACKET:
		case DrawingPen.TYPE_BLUR:
		case DrawingPen.TYPE_SELECT:
    	case DrawingPen.TYPE_SHAPE:
			// Selects the pen and opens its options in one gesture.
			selectPen(toolNo);
			configPen(toolNo);
			return true;

		case TOOL_SETTING:
			// A long press on settings opens the preferences screen instead of the in-overlay
			// settings panel.
			Intent intent = new Intent(activity, PrefsActivity.class);
			activity.startActivity(intent);
			return true;
		default:
			break;
		}
		// Handled long presses are consumed, so no click follows.
		return false;
	}

	/**
	 * ペンの選択
	 * @param penNo
	 */
	public void selectPen(int penNo) {
		// Pen types must occupy indices 0 through TYPE_SPOIT, because the loop clears selection on
		// exactly that range.
		if (!mTools[penNo].isSelected()) {
			// 他のペンの選択を解除
			for (int i = 0; i <= DrawingPen.TYPE_SPOIT; i++) {
				mTools[i].setSelected(false);
			}
			mTools[penNo].setSelected(true);
			// changePen runs only when the pen actually changes; reselecting the current pen goes
			// to configPen instead.
			activity.mPen.changePen(penNo);
		} else {
			configPen(penNo);
		}
	}

	private void configPen(int penNo) {
		// show pen option
		switch (penNo) {
		// PenPicker is used for the pen, pencil, brush and eraser. The overlay's selectMenu handles
		// the airbrush and TYPE_BACKET to TYPE_SHAPE, and the eyedropper opens the pen option panel
		// directly.
		case DrawingPen.TYPE_PEN:
		case DrawingPen.TYPE_PENCIL:
		case DrawingPen.TYPE_BRUSH:
		case DrawingPen.TYPE_ERASER:
			// PenPicker does its work in its constructor, anchored to the pen's button, so no
			// reference is kept.
			new PenPicker(activity, activity.mPen, mTools[penNo]);
			break;
		case DrawingPen.TYPE_SHAPE:
		case DrawingPen.TYPE_AIRBRUSH:
		case DrawingPen.TYPE_BACKET:
		case DrawingPen.TYPE_BLUR:
		case DrawingPen.TYPE_SELECT:
			activity.mOverlay.selectMenu(mTools[penNo], activity.mPen);
			break;
		case DrawingPen.TYPE_SPOIT:
			activity.mOverlay.setPenOption(mTools[penNo], activity.mPen);
			break;
		default:
			break;
		}
	}

	/**
	 * メニュー設定の初期化
	 * @param menu メニュー
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		// 縦メニューと横メニュー切替
		if (mHMenu.getVisibility() == View.VISIBLE) {
			// Each Menu key press cycles the bars: both visible, then horizontal only, then
			// neither, then both again.
			if (mVMenu.getVisibility() == View.VISIBLE) {
				mVMenu.setVisibility(View.GONE);
			} else {
				mHMenu.setVisibility(View.GONE);
			}
		} else {
			mHMenu.setVisibility(View.VISIBLE);
			mVMenu.setVisibility(View.VISIBLE);
		}
		// No menu to show: false leaves the panel unprepared, so every Menu key calls this again.
		return false;
	}

	/**
	 * 未実装ダイアログボックスを表示する。
	 */
	public void noToolAlert(int tooltipTitle) {
		String title;
		// A value of 0 means no title was given, so the generic info title is used.
		if (tooltipTitle == 0) {
			tooltipTitle = R.string.info;
		}
		title = activity.getString(tooltipTitle);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(title)
			.setMessage(R.string.not_yet_ready)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Both OK and cancel only dismiss; the dialog has no other effect.
					dialog.dismiss();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
		builder.show();
	}
}
