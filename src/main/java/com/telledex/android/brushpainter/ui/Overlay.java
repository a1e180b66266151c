/*
 * Shows pop-up panels over the activity: a tool menu, a pen option sheet, app settings, the
 * tool_file menu, filter choice buttons and a centered wait view. setChild inflates one layout as
 * the only child, records the size and screen position of the button that opened it, pauses the
 * pen (and, if asked, the painter) and makes the overlay visible. onLayout then places the child
 * next to that button, kept inside the overlay's bounds. Builders such as selectMenu, setPenOption
 * and toolSetting fill in the child after setChild. A tap on the overlay outside the panel saves
 * pending values into the current pen and calls close, which resumes drawing, empties the overlay
 * and notifies the listener.
 */
package com.telledex.android.brushpainter.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.telledex.android.brushpainter.BrushPainterActivity;
import com.telledex.android.brushpainter.Config;
import com.telledex.android.brushpainter.engine.AbstractPen;
import com.telledex.android.brushpainter.engine.DrawingPen;
import com.telledex.android.brushpainter.engine.PenTypeBacket;
import com.telledex.android.brushpainter.engine.PenTypeSpoit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.telteno.tabpaint.R;

public class Overlay extends FrameLayout implements View.OnClickListener {
	
	public static final String LOG_TAG = "Overlay";

	/**
	 * Added to every Y position computed in onLayout; at 0 it leaves positions unchanged.
	 */
	private static final int TITLEBAR_HEIGHT = 0;
	/**
	 * Gap in pixels between the button and the panel, and the smallest distance onLayout leaves
	 * between the panel and the overlay's edges.
	 */
	public static final int TOOL_MARGIN = 20;

	private View childView;
	private FrameLayout.LayoutParams childParams;
	private int childId;

	private LayoutInflater mInflater;
	/**
	 * While true, onLayout moves the child next to the opening button. startWait sets it false so
	 * the wait view keeps its centered gravity, and setChild sets it back to true.
	 */
	private boolean mLayoutChild = true;
	/**
	 * Screen coordinates from getLocationOnScreen. onLayout uses index 1 as Y for horizontal
	 * panels and index 0 as X for vertical ones.
	 */
	private int[] mButtonPos = new int[2];
	private int mButtonWidth, mButtonHeight;
	/**
	 * Slider rows built by setPenOption. onClick copies each row's last value into the pen, and
	 * close empties the list.
	 */
	private List<EditableProgress> mEditableList;
	private BrushPainterActivity mActivity;
	private OverlayListener mOverlayListener = null;
	private DrawingPen mPen;
	/**
	 * True places the panel beside the button, to its left or right. False places it above or
	 * below the button.
	 */
	private boolean mLayoutHorizon;
	/**
	 * Optional handler that receives empty message 0 when the overlay is dismissed by a tap.
	 * selectMenu and setPenOption pass null.
	 */
	private Handler onFinish;
	private View mTarget;


	public Overlay(Context context) {
		super(context);
		// In the layout editor the context is not a BrushPainterActivity, so the cast in init
		// would throw there.
		if (!this.isInEditMode())
			this.init(context);
	}

	public Overlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!this.isInEditMode())
			this.init(context);
	}

	/**
	 * The context must be a BrushPainterActivity. The two lists created here are reused by every
	 * panel and emptied by close.
	 */
	public void init(Context context) {
		mActivity = (BrushPainterActivity) context;
		mInflater = ((Activity) context).getLayoutInflater();
		mEditableList = new ArrayList<EditableProgress>();
		mChecks = new ArrayList<CheckBox>();
	}

	/** Overlay サイズ変更 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// super.onLayout runs first so the child already has the size this code reads. The child
		// keeps that size, and only its origin is recomputed on each layout pass.
		if (mLayoutChild) {
			// Overlayの位置更新
			int viewWidth = this.getWidth();
			int viewHeight = this.getHeight();

			int childWidth = childView.getWidth();
			int childHeight = childView.getHeight();

			if (Config.DEBUG) Log.d(LOG_TAG, "view=" + viewWidth + " "+ viewHeight +" ,child=" + childWidth + " "+ childHeight);

			int posX, posY;
			if (Config.DEBUG) Log.d(LOG_TAG, "move child");
			// With a left-hand palette the panel goes to the left of the button. Its right edge
			// then ends mButtonWidth + TOOL_MARGIN from the overlay's right edge. Otherwise the
			// panel starts just past the button on the left.
			if (mLayoutHorizon) {
				if (Config.left_hand_pallet)
					posX = viewWidth - mButtonWidth - childWidth - TOOL_MARGIN;
				else
					posX = mButtonWidth + TOOL_MARGIN;
				posY = mButtonPos[1];
			} else {
				// A vertical panel lines up with the button's X. It sits under a top menu bar, or
				// above a bottom bar so that its bottom edge is mButtonHeight + TOOL_MARGIN above
				// the overlay's bottom.
				posX = mButtonPos[0];
				if (Config.menubar_on_top)
					posY = mButtonHeight + TOOL_MARGIN;
				else
					posY = viewHeight - childHeight - mButtonHeight
							- TOOL_MARGIN;
			}

			// ゆとり
			posY += TITLEBAR_HEIGHT;
			
			// The right edge is checked before the left edge, so a child wider than viewWidth -
			// 2*TOOL_MARGIN ends at posX = TOOL_MARGIN. Example: view width 800, child 300, posX
			// 600: 600+300+20 = 920 > 800, so posX becomes 480.
			if (posX + childWidth + TOOL_MARGIN > viewWidth) {
				posX = viewWidth - childWidth - TOOL_MARGIN;
			}
			if (posX < TOOL_MARGIN) {
				posX = TOOL_MARGIN;
			}

			// Example: view height 480, child height 200, button Y 350: 350+200+20 = 570 > 480, so
			// posY becomes 260. As with X, the top margin wins when the child is too tall.
			if (posY + childHeight + TOOL_MARGIN > viewHeight) {
				posY = viewHeight - childHeight - TOOL_MARGIN;
			}
			if (posY < TOOL_MARGIN) {
				posY = TOOL_MARGIN;
			}

			childView.layout(posX, posY, posX + childWidth, posY + childHeight);
		}
	}

	/** Overlay タッチ 終了 */
	public boolean ignoreClose = false;
	/**
	 * ignoreClose is set from outside this code. While it is true, taps leave the overlay open and
	 * nothing is written to the pen.
	 */
	@Override
	public void onClick(View v) {

		// Only taps on the overlay itself close it. setChild also sets this listener on the child,
		// so taps inside the panel arrive here with v set to the child and are dropped.
		if (v == this) {
			if (!ignoreClose) {
				if (Config.DEBUG) Log.d(LOG_TAG, "onClick id=" + childId);
				// The settings are saved here, before close removes the views that onFinishSetting
				// reads.
				if (childId == R.layout.tool_setting) {
					onFinishSetting();
				}
				if (onFinish != null) onFinish.sendEmptyMessage(0);
				// The slider and check box values go into the current pen. Check boxes are written
				// only here, so panels closed by MenuListener or ResetOptionListener do not apply
				// them.
				for (EditableProgress ep : mEditableList) {
					mPen.currentPen.setAttribute(ep.mKey, ep.intVal);
				}
				for(CheckBox cb : mChecks) {
					mPen.currentPen.setAttribute((Integer)cb.getTag(), new Boolean(cb.isChecked()));
				}
				// Must come after the loops, because close clears both lists.
				this.close();
			}else
				if (Config.DEBUG) Log.d(LOG_TAG, "[[[ IGNORE CLOSE ]]]");

		}
	}

	/**
	 * Undoes setChild and startWait. It resumes the painter even when setChild did not pause it.
	 * It empties the lists so a later onClick cannot write rows from an old sheet. It nulls the
	 * preview fields so EditableProgress stops redrawing. The listener is called last, once the
	 * overlay is already empty.
	 */
	public void close() {
		if (Config.DEBUG) Log.d(LOG_TAG, "close");
		if (mActivity != null) {
			mActivity.mPainter.drawPause = false;
			mActivity.mPainter.onResume();
		}
		setVisibility(GONE);
		this.mEditableList.clear();
		this.mChecks.clear();
		this.removeAllViews();
		this.childView = null;
		this.previewImage = null;
		this.previewBitmap = null;
		mActivity.mPen.onResume();
		if (mOverlayListener != null) mOverlayListener.onChildClose();
	}

	public void setListener(OverlayListener listener) {
		this.mOverlayListener = listener;
	}

	/**
	 * The button must already be laid out, because its width and height are read here. Builders
	 * such as selectMenu and toolSetting rely on childView, which this method sets, so it must run
	 * before them.
	 */
	public void setChild(View buttonView, int id, Handler onfinish,
			boolean horizon, boolean pause) {
		
		if (pause && mActivity != null) {
			if (Config.DEBUG) Log.d(LOG_TAG, "Pause mPainter");
			mActivity.mPainter.drawPause = pause;
			mActivity.mPainter.onPause();
		}
		
		this.onFinish = onfinish;
		this.mLayoutHorizon = horizon;

		// These are screen coordinates, while onLayout places the child inside this overlay.
		buttonView.getLocationOnScreen(mButtonPos);
		mButtonWidth = buttonView.getWidth();
		mButtonHeight = buttonView.getHeight();

		if (Config.DEBUG)
			Log.d(LOG_TAG, "button @" + mButtonPos[0] + " " + mButtonPos[1]
				+ ",w=" + +mButtonWidth);

		// The overlay holds one panel at a time, so the previous child is removed before the new
		// one is inflated.
		if (childView != null) {
			removeView(childView);
		}
		// Inflating against this parent without attaching it. The WRAP_CONTENT params below then
		// set the child's size.
		childView = mInflater.inflate(id, this, false);
		childParams = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(childView, childParams);
		this.childId = id;

		// Example: with a non-empty browser key and an empty contentID, login and save are
		// disabled and save-new stays enabled. With no key, login stays enabled and both save
		// items are disabled.
		if (id == R.layout.tool_file) {
			if (mActivity.mClip != null
					&& mActivity.mClip.mBrowserKey != null
					&& mActivity.mClip.mBrowserKey.length() != 0) {
				// Each item is a ViewGroup. Disabling the parent does not disable its children, so
				// the first child is disabled as well so that it looks disabled too.
				childView.findViewById(R.id.file_login).setEnabled(false);
				((ViewGroup) childView.findViewById(R.id.file_login))
					.getChildAt(0).setEnabled(false);
			}

			if (mActivity.mClip == null || mActivity.mClip.mBrowserKey == null
					|| mActivity.mClip.mBrowserKey.length() == 0) {
				childView.findViewById(R.id.file_menu_save).setEnabled(false);
				((ViewGroup) childView.findViewById(R.id.file_menu_save))
					.getChildAt(0).setEnabled(false);
				childView.findViewById(R.id.file_menu_save_new).setEnabled(
						false);
				((ViewGroup) childView.findViewById(R.id.file_menu_save_new))
					.getChildAt(0).setEnabled(false);
			} else {
				if (mActivity.mClip.contentID == null
						|| mActivity.mClip.contentID.length() == 0) {
					childView.findViewById(R.id.file_menu_save).setEnabled(
							false);
					((ViewGroup) childView.findViewById(R.id.file_menu_save))
							.getChildAt(0).setEnabled(false);

				}
			}
		}

		// ボタンに連動して、クリック可能にする.
		childView.setOnClickListener(this);
		
		// とにかく、全体をクリックしたら、サブウインドウを閉じる
		setOnClickListener(this);

		mLayoutChild = true;
		// The pen stays paused while any panel opened here is shown. close resumes it.
		mActivity.mPen.onPause();
		setVisibility(VISIBLE);
		
	}

	// ツール初期設定終了
	public void onFinishSetting() {
		// Reads the tool_setting controls, so it needs childView to be that layout. onClick calls
		// it before close.
		if (Config.DEBUG) Log.d(LOG_TAG, "onFinishSetting");
		if (this.childView != null) {
			boolean lefthand = ((CheckBox) childView
					.findViewById(R.id.lefthand_pallet)).isChecked();
			boolean toptoolbar = ((CheckBox) childView
					.findViewById(R.id.top_toolbar)).isChecked();
			boolean antialias_display = ((CheckBox) childView
					.findViewById(R.id.antialias_display)).isChecked();
			boolean protect_canvas = ((CheckBox) childView
					.findViewById(R.id.protect_canvas)).isChecked();
			int smooth_stroke = ((SeekBar) childView
					.findViewById(R.id.smooth_stroke)).getProgress();

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
					mActivity).edit();
			editor.putBoolean(Config.LEFT_HAND_PALLET, lefthand);
			editor.putBoolean(Config.MENUBAR_ON_TOP, toptoolbar);
			editor.putBoolean(Config.ANTIALIAS_DISPLAY, antialias_display);
			editor.putBoolean(Config.PROTECT_CANVAS, protect_canvas);
			editor.putInt(Config.SMOOTH_STROKE, smooth_stroke);
			// commit writes synchronously, so Config.readPreferences sees the new values. The
			// palette, display anti-alias and canvas protector are then applied again from Config.
			editor.commit();
			
			Config.readPreferences(mActivity);
			mActivity.mToolbox.placePallet();
			mActivity.mLayer.setDisplayAntiAlias();
			mActivity.mProtector.setState();
		}
	}

	private class SmoothListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Smoothing 0 is shown as OFF. Any other value is shown as its number.
			if (progress == 0) {
				smoothValue.setText("OFF");
			} else {
				smoothValue.setText(Integer.toString(progress));
			}
		}
	}

	/**
	 * Set by toolSetting and updated by SmoothListener.
	 */
	TextView smoothValue;

	// ツール設定
	public void toolSetting() {

		// Call after setChild with R.layout.tool_setting. Both reset buttons share settingOnClick,
		// which tells them apart by view id.
		childView.findViewById(R.id.initColor).setOnClickListener(
				settingOnClick);
		childView.findViewById(R.id.initOption).setOnClickListener(
				settingOnClick);

		((CheckBox) childView.findViewById(R.id.lefthand_pallet))
				.setChecked(Config.left_hand_pallet);
		((CheckBox) childView.findViewById(R.id.top_toolbar))
				.setChecked(Config.menubar_on_top);
		((CheckBox) childView.findViewById(R.id.antialias_display))
				.setChecked(Config.antialias_display);
		((CheckBox) childView.findViewById(R.id.protect_canvas))
				.setChecked(Config.protect_canvas);

		SeekBar smoother = (SeekBar) childView.findViewById(R.id.smooth_stroke);
		smoothValue = (TextView) childView.findViewById(R.id.smooth_value);

		// The range is 0..10. The listener is attached before setProgress so that a stored
		// non-zero value updates the label through SmoothListener.
		smoother.setMax(10);
		smoother.setOnSeekBarChangeListener(new SmoothListener());
		smoother.setProgress(Config.smooth_stroke);

		// A stored 0 may leave the progress where it is and fire no callback, so the label is set
		// directly here.
		if (Config.smooth_stroke == 0)
			smoothValue.setText("OFF");

	}

	/**
	 * 初期化ボタン（オプション／カラー）の確認ダイアログ
	 */
	View.OnClickListener settingOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The id picks the dialog message and which initState the OK button runs. It is final
			// so the inner listener can read it.
			final int id = v.getId();

			AlertDialog.Builder alertDlg = new AlertDialog.Builder(mActivity);

			if (id == R.id.initOption)
				alertDlg.setMessage(R.string.confirm_init_option);
			else if (id == R.id.initColor)
				alertDlg.setMessage(R.string.confirm_init_color);

			alertDlg
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.confirm)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (id == R.id.initOption)
										mActivity.mPen.initState();
									else if (id == R.id.initColor)
										mActivity.mColor.initState();

								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			alertDlg.show();

			// Closes the overlay as soon as the dialog appears, not after the answer. The OK
			// callback uses only mActivity, which close keeps.
			close();
		}
	};
	
	public void filterchoiceSetting() {
		// Call after setChild with a layout that contains these three buttons. All three share one
		// listener.
		childView.findViewById(R.id.filterChoiceLevelButton).setOnClickListener(filterchoiceOnClick);
		childView.findViewById(R.id.filterChoiceColorButton).setOnClickListener(filterchoiceOnClick);
		childView.findViewById(R.id.filterChoiceBalanceButton).setOnClickListener(filterchoiceOnClick);
	}
	
	View.OnClickListener filterchoiceOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			
			// Each tap creates a new filter object from the activity, its layer and the tapped
			// button. This listener does not close the overlay.
			switch (id) {
			default:
				break;
			case R.id.filterChoiceLevelButton:
				new FilterLevel(mActivity, mActivity.mLayer, v);
				break;
			case R.id.filterChoiceColorButton:
				new FilterColor(mActivity, mActivity.mLayer, v);
				break;
			case R.id.filterChoiceBalanceButton:
				new FilterBalance(mActivity, mActivity.mLayer, v);
				break;
			}
		}
	};
	
	public void startWait() {
		// The wait view has no tap dismissal and does not pause the painter or the pen. It stays
		// until something calls close.
		if (Config.DEBUG) Log.d(LOG_TAG, "startWait");
		if (childView != null) removeView(childView);
		childView = mInflater.inflate(R.layout.waiting, this, false);
		childParams = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// With mLayoutChild false, onLayout leaves this gravity in charge, so the view stays
		// centered.
		childParams.gravity = Gravity.CENTER;
		addView(childView, childParams);

		// 全体はクリックできない
		this.setOnClickListener(null);
		
		mLayoutChild = false;

		setVisibility(VISIBLE);

	}

	/** サブウインドウ */
	public void selectMenu(View target, DrawingPen drawingPen) {
		// mPen is set first, because MenuListener and onClick read it.
		this.mPen = drawingPen;
		setChild(target, R.layout.tool_menu, null, true, false);
		
		List<Map<String, Object>> toolList = drawingPen.currentPen.getList();
		// A null list leaves the empty menu on screen.
		if (toolList == null) return;
		
		OnClickListener menuListener = new MenuListener(target);
		TableLayout layout = (TableLayout) childView.findViewById(R.id.menuTable);
		boolean first = true;
		for (int i = 0; i < toolList.size(); i++) {
			// Each map supplies the item's tag (NAME), its label (MENU_TEXT) and an image resource
			// id (MENU_IMAGE).
			Map<String, Object> map = toolList.get(i);
			String name = (String) map.get(NAME);
			String text = (String) map.get(MENU_TEXT);
			int imageId = (Integer) map.get(MENU_IMAGE);
			View item = mInflater.inflate(R.layout.menu_item, this, false);
			item.setTag(name);

			ImageView iv = (ImageView) item.findViewById(R.id.menuImage);
			iv.setImageResource(imageId);
			TextView tv = (TextView) item.findViewById(R.id.menuText);
			tv.setText(text);
			
			// When development mode is off, each map must hold a Boolean under "debug". Debug
			// items then get a greyed label and no click listener.
			if(Config.enable_development == false && (Boolean)map.get("debug")) {
				item.findViewById(R.id.menuText).setEnabled(false);
			} else {
				item.setEnabled(true);
				item.setOnClickListener(menuListener);
			}
			
			// A separator goes before every item except the first, so none lead or trail.
			if(!first) {
			  View separator = mInflater.inflate(R.layout.menu_separator, this, false);
			  layout.addView(separator);
			}
			// A list position equal to the pen's sub type marks that item as the current one.
			if (i == drawingPen.currentPen.mPenSubType) {
				item.setSelected(true);
			}
			layout.addView(item);
			if (Config.DEBUG) Log.d(LOG_TAG, "selectMenu added: " + name);
			first = false;
		}
	}
	
	public static final String NAME = "name";
	public static final String MENU_TEXT = "menu_text";
	public static final String MENU_IMAGE = "menu_image";
	
	/**
	 * Handles a tap on a menu item. The target button passed to the constructor must be an
	 * ImageView, because its image is replaced.
	 */
	private class MenuListener implements OnClickListener {
		private static final String LOG_TAG = "ToolListener";
		View mView;

		public MenuListener(View v) {
			this.mView = v;
		}

		@Override
		public void onClick(View v) {
			// The item's first child is expected to be the menu image. If it is not, only the pen
			// name is set.
			View iv = ((ViewGroup) v).getChildAt(0);
			if (iv instanceof ImageView) {
				Drawable drawable = ((ImageView) iv).getDrawable();
				((ImageView) mView).setImageDrawable(drawable);
			}
			Object tag = v.getTag();
			if (tag instanceof String) {
				if (Config.DEBUG) Log.d(LOG_TAG, "onClick=" + tag);
				// The item's tag is the NAME string from the tool list, stored on the pen as its
				// configuration name.
				mPen.currentPen.setAttribute(AbstractPen.CONFIG_NAME, tag);
			}
			close();
		}
	}
	
	/**
	 * Check boxes built by setPenOption. Each box's tag holds its pen attribute key.
	 */
	private List<CheckBox> mChecks;

	/** サブウインドウ */
	public void setPenOption(View target, DrawingPen drawingPen) {
		// Kept so that ResetOptionListener can rebuild this sheet for the same button.
		mTarget = target;
		mPen = drawingPen;
		if (Config.DEBUG) Log.d(LOG_TAG, "setPenOption: "+ drawingPen.currentPen.penType);
		setChild(target, R.layout.pen_option, null, true, false);
		mEditableList.clear();
		mChecks.clear();
		// The keys are pen attribute ids. CONFIG_NAME holds the title's string id, and the other
		// values depend on the row type.
		Map<Integer, Object> map = drawingPen.currentPen.getDetail();
		// タイトル
		int titleId = (Integer)map.get(AbstractPen.CONFIG_NAME);
		((TextView) childView.findViewById(R.id.windowTitle)).setText(titleId);

		TableLayout layout = (TableLayout) childView.findViewById(R.id.optionTable);

		// A map whose only entry is the name has no options, so the "no item" text is shown
		// instead of the table.
		if (map.size() == 1) {
			layout.setVisibility(GONE);
			childView.findViewById(R.id.noItem).setVisibility(VISIBLE);
		} else {
			childView.findViewById(R.id.noItem).setVisibility(GONE);

			// Only one branch runs. The spoit panel is checked first, then the gradient panel, and
			// only otherwise the DETAIL_ITEMS rows.
			if(map.containsKey(CONFIG_SPOIT)) {
				if(Config.DEBUG) Log.d(LOG_TAG, "setPenOption: CONFIG_SPOIT");
				View item = mInflater.inflate(R.layout.option_spoit, this, false);
				SpoitMenuListener listener = new SpoitMenuListener();
				
				spoitAll = item.findViewById(R.id.spoit_all);
				spoitAll.setOnClickListener(listener);
				// The current mode's button gets the pressed background. The others keep the
				// layout's own background.
				if((Integer)map.get(CONFIG_SPOIT)==PenTypeSpoit.SPOIT_ALL) {
					spoitAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pressed));
				}
				spoitCurrent = item.findViewById(R.id.spoit_current);
				spoitCurrent.setOnClickListener(listener);
				if((Integer)map.get(CONFIG_SPOIT)==PenTypeSpoit.SPOIT_CURRENT) {
					spoitCurrent.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pressed));
				}
				spoitTop = item.findViewById(R.id.spoit_top);
				spoitTop.setOnClickListener(listener);
				if((Integer)map.get(CONFIG_SPOIT)==PenTypeSpoit.SPOIT_TOP) {
					spoitTop.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pressed));
				}
				layout.addView(item);
			} else if(map.containsKey(CONFIG_GRADIENT)) {
				if(Config.DEBUG) Log.d(LOG_TAG, "setPenOption: CONFIG_GRADIENT");
				// Which buttons start highlighted depends on CONFIG_GRADIENT_COLOR (0 or 1) and
				// CONFIG_GRADIENT_SHAPE (linear or 1).
				View item = mInflater.inflate(R.layout.option_gradient, this, false);
				GradientMenuListener listener = new GradientMenuListener();
				
				gradColor1 = item.findViewById(R.id.grad_color1);
				gradColor1.setOnClickListener(listener);
				if((Integer)map.get(CONFIG_GRADIENT_COLOR)==0) {
					gradColor1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pressed));
				}
				gradColor2 = item.findViewById(R.id.grad_color2);
				gradColor2.setOnClickListener(listener);
				if((Integer)map.get(CONFIG_GRADIENT_COLOR)==1) {
					gradColor2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pressed));
				}
				gradLinear = item.findViewById(R.id.grad_linear);
				gradLinear.setOnClickListener(listener);
				if((Integer)map.get(CONFIG_GRADIENT_SHAPE)==PenTypeBacket.GRADIENT_LINEAR) {
					gradLinear.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pressed));
				}
				gradCircle = item.findViewById(R.id.grad_circle);
				gradCircle.setOnClickListener(listener);
				if((Integer)map.get(CONFIG_GRADIENT_SHAPE)==1) {
					gradCircle.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pressed));
				}
				layout.addView(item);
			} else {
				// rowAdded is true once a row has been added since the last separator. A separator
				// row is inflated only then, and it is added only in front of the next row shown.
				// This gives no leading, trailing or doubled separators.
				boolean rowAdded = false;
				View separator = null;
				// Example: a map with preview, brush size, alpha and fill. It gives a preview row,
				// a separator, size, alpha, then one pending separator, then fill. The separator
				// entries between alpha and fill find rowAdded false, so they inflate nothing
				// more.
				for (Object[] item : DETAIL_ITEMS) {
					if (map.containsKey(item[0])) {
						Object obj = map.get(item[0]);
						// A layout of -1 marks the preview row. Its map value is a Bitmap that
						// ResetOptionListener and the sliders redraw into.
						if ((Integer) item[1] == -1) {
							View prev = mInflater.inflate(R.layout.option_preview, this, false);
							previewImage = (ImageView) prev.findViewById(R.id.preview_image);
							previewBitmap = (Bitmap) obj;
							previewImage.setImageBitmap(previewBitmap);
							prev.findViewById(R.id.reset_preset).setOnClickListener(new ResetOptionListener());
							layout.addView(prev);
							rowAdded = true;
							continue;
						}
						View vi = mInflater.inflate((Integer) item[1], this, false);
						vi.setTag(item[0]);
						// For value rows the map value is an int[] of {current, min, max}. Column
						// 4 is the text shown at the minimum, or null to show the number.
						if ((Integer) item[1] == R.layout.option_value) {
							String text = mActivity.getString((Integer) item[2]);
							((TextView) vi.findViewById(R.id.text)).setText(text);
							((TextView) vi.findViewById(R.id.unit)).setText((String) item[3]);
							mEditableList.add(new EditableProgress(vi, (Integer) item[0], (int[]) obj, (String)item[4]));
						}
						// Check rows have only four columns, and their map value is a Boolean. The
						// box is also tagged with the key for onClick.
						if ((Integer) item[1] == R.layout.option_check) {
							String text = mActivity.getString((Integer) item[2]);
							CheckBox cb = ((CheckBox) vi.findViewById(R.id.check));
							cb.setTag(item[0]);
							cb.setText(text);
							cb.setChecked((Boolean) obj);
							mChecks.add(cb);
						}
						if(separator!=null) {
							layout.addView(separator);
							separator = null;
						}
						layout.addView(vi);
						rowAdded = true;
					}
					if ((Integer) item[0] == -1 && rowAdded == true) {
						separator  = mInflater.inflate(R.layout.option_separator, this, false);
						rowAdded = false;
					}
				}
			}
		}
	}
	
	/**
	 * Kept so that GradientMenuListener can move the pressed background between the buttons.
	 */
	View gradColor1, gradColor2, gradLinear, gradCircle;
	
	private class GradientMenuListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (Config.DEBUG) Log.d(LOG_TAG, "SpoitMenuListener: "+ v.getId());
			// Each pair works like a radio group: the tapped button is highlighted, its partner is
			// reset, and the pen attribute is written at once.
			switch(v.getId()) {
			default:
				break;
			case R.id.grad_color1:
				gradColor1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pressed));
				gradColor2.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
				mPen.currentPen.setAttribute(CONFIG_GRADIENT_COLOR, 0);
				break;
			case R.id.grad_color2:
				gradColor1.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
				gradColor2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pressed));
				mPen.currentPen.setAttribute(CONFIG_GRADIENT_COLOR, 1);
				break;
			case R.id.grad_linear:
				gradLinear.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pressed));
				gradCircle.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
				mPen.currentPen.setAttribute(CONFIG_GRADIENT_SHAPE, PenTypeBacket.GRADIENT_LINEAR);
				break;
			case R.id.grad_circle:
				gradLinear.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
				gradCircle.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pressed));
				mPen.currentPen.setAttribute(CONFIG_GRADIENT_SHAPE, 1);
				break;
			}
		}
	}

	View spoitAll, spoitCurrent, spoitTop;
	/**
	 * Keeps exactly one of the three spoit buttons highlighted, and stores the chosen mode in the
	 * pen at once.
	 */
	private class SpoitMenuListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (Config.DEBUG) Log.d(LOG_TAG, "SpoitMenuListener: "+ v.getId());
			switch(v.getId()) {
			default:
				break;
			case R.id.spoit_all:
				spoitAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pressed));
				spoitCurrent.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
				spoitTop.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
				mPen.currentPen.setAttribute(CONFIG_SPOIT,PenTypeSpoit.SPOIT_ALL);
				break;
			case R.id.spoit_current:
				spoitAll.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
				spoitCurrent.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pressed));
				spoitTop.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
				mPen.currentPen.setAttribute(CONFIG_SPOIT,PenTypeSpoit.SPOIT_CURRENT);
				break;
			case R.id.spoit_top:
				spoitAll.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
				spoitCurrent.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
				spoitTop.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_pressed));
				mPen.currentPen.setAttribute(CONFIG_SPOIT,PenTypeSpoit.SPOIT_TOP);
				break;
			}
		}
	}

	/**
	 * Detail-map keys for the special panels. The gradient check and the shape attribute share the
	 * key 27.
	 */
	private static final int CONFIG_SPOIT = 25;
	private static final int CONFIG_GRADIENT = 27;
	private static final int CONFIG_GRADIENT_COLOR = 26;
	private static final int CONFIG_GRADIENT_SHAPE = 27;

	// {キー, レイアウト(-1: プレビュー), 項目名, 単位, 最小値の表示}
	// キー -1 の行は区切り線
	private static final Object[][] DETAIL_ITEMS = {
		{AbstractPen.CONFIG_PREVIEW, -1},
		{-1, R.layout.option_separator},
		{AbstractPen.CONFIG_BRUSH_SIZE, R.layout.option_value, R.string.size, "", null},
		{AbstractPen.CONFIG_ALPHA, R.layout.option_value, R.string.transparency, "%", null},
		{AbstractPen.CONFIG_HARDNESS, R.layout.option_value, R.string.hardness, "%", null},
		{AbstractPen.CONFIG_STRENGTH, R.layout.option_value, R.string.strength, "", null},
		{AbstractPen.CONFIG_BURNSTRENGTH, R.layout.option_value, R.string.burnstrength, "%", null},
		{AbstractPen.CONFIG_THRESHOLD, R.layout.option_value, R.string.threshold, "", null},
		{-1, R.layout.option_separator},
		{AbstractPen.CONFIG_MIX, R.layout.option_check, R.string.mix, ""},
		{AbstractPen.CONFIG_MIX_COLOR_RATIO, R.layout.option_value, R.string.mix_color_ratio, "%", null},
		{AbstractPen.CONFIG_MIX_ALPHA_RATIO, R.layout.option_value, R.string.mix_alpha_ratio, "%", null},
		{AbstractPen.CONFIG_MIX_EXT_RATIO, R.layout.option_value, R.string.mix_ext_ratio, "%", null},
		{-1, R.layout.option_separator},
		{AbstractPen.CONFIG_WATER_EDGE_SIZE, R.layout.option_value, R.string.water_edge_size, "", "OFF"},
		{AbstractPen.CONFIG_WATER_EDGE_ALPHA, R.layout.option_value, R.string.water_edge_ea, "", null},
		{AbstractPen.CONFIG_WATER_EDGE_VALUE, R.layout.option_value, R.string.water_edge_ev, "", null},
		{AbstractPen.CONFIG_SPRAY_SIZE, R.layout.option_value, R.string.spray_size, "", null},
		{AbstractPen.CONFIG_SPRAY_DENSITY, R.layout.option_value, R.string.spray_dens, "", null},
		{AbstractPen.CONFIG_SPRAY_BIAS, R.layout.option_value, R.string.spray_bias, "", null},
		{-1, R.layout.option_separator},
		{AbstractPen.CONFIG_FILL, R.layout.option_check, R.string.fill, ""},
		{AbstractPen.CONFIG_ANTI_ALIAS, R.layout.option_check, R.string.anti_alias, ""},
		{AbstractPen.CONFIG_INTERVAL, R.layout.option_value, R.string.interval, "", null},
		{AbstractPen.CONFIG_BRUSH_IN, R.layout.option_value, R.string.pen_in, "", "OFF"},
		{AbstractPen.CONFIG_BRUSH_OUT, R.layout.option_value, R.string.pen_out, "", "OFF"},
	};

	/**
	 * Set by the preview row in setPenOption and nulled by close. EditableProgress redraws the
	 * preview only while previewImage is non-null.
	 */
	Bitmap previewBitmap;
	ImageView previewImage;
	private class ResetOptionListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (Config.DEBUG) Log.d(LOG_TAG, "reset option");
			// The preview is redrawn before close, because close nulls previewBitmap. The sheet is
			// then rebuilt from the reset values.
			mPen.currentPen.resetConfig();
			mPen.currentPen.drawPreview(previewBitmap, Color.BLACK);
			close();
			setPenOption(mTarget, mPen);
		}
	}

	/**
	 * Links one option_value row's slider, its ± buttons and its label to one pen attribute.
	 * Progress is an offset: the value is minValue + progress.
	 */
	class EditableProgress implements SeekBar.OnSeekBarChangeListener {

		private static final String LOG_TAG = "EditableProgress";

		public TextView value;
		public SeekBar bar;
		public int minValue, maxValue;
		public int mKey;
		/**
		 * The last value shown. onClick writes it into the pen when the overlay is dismissed.
		 */
		private int intVal;
		private String mOff;

		private OnClickListener buttonListener = new ValueButtonListener();
		private View buttonLeft;
		private View buttonRight;

		public EditableProgress(View currentView, int key, int[] minmax, String off) {
			mKey = key;

			value = (TextView) currentView.findViewById(R.id.value);

			bar = (SeekBar) currentView.findViewById(R.id.slider);
			buttonLeft = currentView.findViewById(R.id.button_left);
			buttonLeft.setOnClickListener(buttonListener);
			buttonRight = currentView.findViewById(R.id.button_right);
			buttonRight.setOnClickListener(buttonListener);

			// minmax holds {current, min, max}. Example: {5, 1, 50} gives a bar max of 49 and
			// progress 4. The callback then shows "5" and sets intVal to 5.
			minValue = minmax[1];
			maxValue = minmax[2];
			bar.setMax(maxValue - minValue);
			bar.setOnSeekBarChangeListener(this);

			bar.setProgress(minmax[0] - minValue);
			// At the minimum the progress stays 0, so the label and intVal are set here. The off
			// text, such as "OFF", replaces the number.
			if(minmax[0] - minValue == 0) {
				if(off!=null) {
					value.setText(off);
				} else {
					value.setText(Integer.toString(minmax[0]));
				}
				intVal = minValue;
			}
			// The field initializer below runs before this constructor, so the setProgress above
			// did not write to the pen. From now on, changes do.
			needRedrawPreview = true;
			mOff = off;
		}

		private boolean needRedrawPreview = false;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress 0 shows the off text when there is one. The stored value is still minValue.
			if(progress==0 && mOff!=null) {
				value.setText(mOff);
			} else {
				value.setText(Integer.toString(minValue + progress));
			}
			intVal = minValue + progress;

			// False only while a drag is in progress. Button steps and other changes then update
			// the pen and the preview immediately.
			if (needRedrawPreview) {
				mPen.currentPen.setAttribute(mKey, intVal);
				if (previewImage != null) {
					mPen.currentPen.drawPreview(previewBitmap, Color.BLACK);
					previewImage.setImageBitmap(previewBitmap);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// During a drag the pen is not updated, so the preview is redrawn only once, when the
			// finger lifts.
			needRedrawPreview = false;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Applies the value reached by the drag and redraws the preview once.
			needRedrawPreview = true;
			mPen.currentPen.setAttribute(mKey, intVal);
			if (previewImage != null) {
				mPen.currentPen.drawPreview(previewBitmap, Color.BLACK);
				previewImage.setImageBitmap(previewBitmap);
			}
		}

		/**
		 * Each button step moves the bar by 1, staying within 0..max. onProgressChanged then
		 * updates the label and the pen.
		 */
		private class ValueButtonListener implements OnClickListener {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.button_left:
					int p = bar.getProgress();
					if(p>0) --p;
					bar.setProgress(p);
					break;
				case R.id.button_right:
					p = bar.getProgress();
					if(p<bar.getMax()) ++p;
					bar.setProgress(p);
					break;
				}
			}
		}

	}

}
