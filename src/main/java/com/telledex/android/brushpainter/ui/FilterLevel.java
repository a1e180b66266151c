/*
 * Implements a levels adjustment panel for one drawing layer. The constructor snapshots the
 * layer's pixels into sourcepixels, builds channel and luminance histograms, and keeps one Level
 * per mode (combined RGB, red, green, blue). Dragging the histogram markers edits the selected
 * mode's input black, gamma and white points, and dragging the lower markers edits its output min
 * and max. Preview and Apply both run ExecTask, which composes each channel's Level with the RGB
 * Level into lookup tables on a worker thread and writes the result into the layer's edit bitmap.
 * A preview stays uncommitted and is written back from the snapshot in onChildClose; Apply
 * finishes the edit and closes the overlay.
 */
package com.telledex.android.brushpainter.ui;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telledex.android.brushpainter.BrushPainterActivity;
import com.telledex.android.brushpainter.engine.DrawingLayer;

import jp.co.telteno.tabpaint.R;

public class FilterLevel implements View.OnClickListener, OverlayListener {
	private static final String LOG_TAG = "FilterLevel";

	private BrushPainterActivity mActivity;
	private Overlay mOverlay;
	private DrawingLayer mLayer;

	private Button   mRGBButton;
	private Button   mRedButton;
	private Button   mGreenButton;
	private Button   mBlueButton;
	private HistramView mHistView;
	private View         mImageArea;
	private LinearLayout mHistLayoutBlack;
	private ImageView    mHistArrowBlack;
	private TextView     mHistTextBlack;
	private LinearLayout mHistLayoutGray;
	private ImageView    mHistArrowGray;
	private TextView     mHistTextGray;
	private LinearLayout mHistLayoutWhite;
	private ImageView    mHistArrowWhite;
	private TextView     mHistTextWhite;
	private ImageView    mLevelArrowMin;		
	private ImageView    mLevelArrowMax;		

	private Histogram mHistogram;

	private static final int MODE_RGB = 0, MODE_RED = 1, MODE_GREEN = 2, MODE_BLUE = 3, MODE_NUM = 4;

	private int mSelectedType;
	/**
	 * Indexed by the MODE_ constants; each entry is edited in place by the drag handlers and read
	 * by ExecTask.
	 */
	private Level _config[];


	/**
	 * Output buffer for the filter, allocated in ExecTask.onPreExecute and reused while its length
	 * matches sourcepixels.
	 */
	private int[] filterpixels = null;
	/**
	 * Unmodified copy of the layer pixels taken in the constructor; every filter run starts from
	 * it, so settings never compound, and it restores the layer after a preview.
	 */
	private int[] sourcepixels = null;

	private ProgressDialog progressDialog;


	/**
	 * Set by the Preview or Apply click just before the task starts; onPostExecute and
	 * onChildClose read it to choose between a revertible update and a committed edit.
	 */
	private boolean inPreview = false;     // プレビュー中か否かのフラグ

	private final Handler beginHandler = new Handler();
	/**
	 * Deferred so setMode runs after the overlay is laid out; it places markers from view widths
	 * and left edges, which read as zero before layout.
	 */
	private Runnable mBeginTask = new Runnable() {
		public void run() {
			setMode(MODE_RGB);
		}
	};



	public FilterLevel(BrushPainterActivity activity, DrawingLayer layer, View button){
		mActivity = activity;
		mOverlay = mActivity.mOverlay;
		mLayer = layer;

		mOverlay.setChild(button, R.layout.filter_level, null, false, false);

		mRGBButton = (Button)mOverlay.findViewById(R.id.filterLevelButtonRGB);
		mRGBButton.setOnClickListener(this);
		mRedButton = (Button)mOverlay.findViewById(R.id.filterLevelButtonRed);
		mRedButton.setOnClickListener(this);
		mGreenButton = (Button)mOverlay.findViewById(R.id.filterLevelButtonGreen);
		mGreenButton.setOnClickListener(this);
		mBlueButton = (Button)mOverlay.findViewById(R.id.filterLevelButtonBlue);
		mBlueButton.setOnClickListener(this);
		mOverlay.findViewById(R.id.filterLevelApply).setOnClickListener(this);
		mOverlay.findViewById(R.id.filterLevelPreview).setOnClickListener(this);
		mOverlay.findViewById(R.id.filterLevelCancel).setOnClickListener(this);
		mHistView = (HistramView)mOverlay.findViewById(R.id.filterLevelHistramView);
		mImageArea = mOverlay.findViewById(R.id.filterLevelImageArea);
		mHistLayoutBlack = (LinearLayout)mOverlay.findViewById(R.id.filterLevelHistLayoutBlack);
		mHistLayoutBlack.setOnTouchListener(cursorMoving);
		mHistArrowBlack = (ImageView)mOverlay.findViewById(R.id.filterLevelHistArrowBlack);
		mHistTextBlack = (TextView)mOverlay.findViewById(R.id.filterLevelHistTextBlack);
		mHistLayoutGray = (LinearLayout)mOverlay.findViewById(R.id.filterLevelHistLayoutGray);
		mHistLayoutGray.setOnTouchListener(cursorMoving);
		mHistArrowGray = (ImageView)mOverlay.findViewById(R.id.filterLevelHistArrowGray);
		mHistTextGray = (TextView)mOverlay.findViewById(R.id.filterLevelHistTextGray);
		mHistLayoutWhite = (LinearLayout)mOverlay.findViewById(R.id.filterLevelHistLayoutWhite);
		mHistLayoutWhite.setOnTouchListener(cursorMoving);
		mHistArrowWhite = (ImageView)mOverlay.findViewById(R.id.filterLevelHistArrowWhite);
		mHistTextWhite = (TextView)mOverlay.findViewById(R.id.filterLevelHistTextWhite);
		mLevelArrowMin = (ImageView)mOverlay.findViewById(R.id.filterLevelBlack);
		mLevelArrowMin.setOnTouchListener(cursorMoving);
		mLevelArrowMax = (ImageView)mOverlay.findViewById(R.id.filterLevelWhite);
		mLevelArrowMax.setOnTouchListener(cursorMoving);

		// レベル変換設定
		_config = new Level[MODE_NUM];
		// Defaults are the full input range, gamma 1 and the full output range, so an untouched
		// mode leaves values unchanged up to truncation.
		for(int i=0; i<MODE_NUM; i++){
			_config[i] = new Level();
			_config[i].black = 0;
			_config[i].white = 255;
			_config[i].gamma = 1.0;
			_config[i].min = 0;
			_config[i].max = 255;
		}

		mOverlay.setListener(this);

		// イメージ編集開始
		mLayer.startEdit(true);
		// イメージをピクセル配列として取得
		Bitmap bm = mLayer.editBitmap;
		int w = bm.getWidth();
		int h = bm.getHeight();
		sourcepixels = new int[w*h];
		bm.getPixels(sourcepixels, 0, w, 0, 0, w, h);

		// ヒストグラム作成
		mHistogram = getHistograms(sourcepixels);

		// 遅延セット
		beginHandler.postDelayed(mBeginTask, 50L);
	}


	public void onChildClose() {
		// リスナ解除
		mOverlay.setListener(null);

		// Only a preview leaves filtered pixels in the layer with the edit still open, so closing
		// after one writes the snapshot back; after Apply the flag is false and the result stays.
		if( inPreview ){	
			// イメージ編集開始
			mLayer.startEdit(true);
			// レイヤーイメージにピクセル配列を戻す。
			Bitmap bm = mLayer.editBitmap;
			int w = bm.getWidth();
			int h = bm.getHeight();
			bm.setPixels(sourcepixels, 0, w, 0, 0, w, h);
			// イメージ編集終了
			Rect bound = new Rect();
			bound.left = 0;
			bound.top = 0;
			bound.right  = w;
			bound.bottom = h;
			mLayer.copyEdit(bound);
		}
	}

	public void onClick(View v) {
		switch (v.getId()){
		case R.id.filterLevelButtonRGB:
			setMode(MODE_RGB);
			break;
		case R.id.filterLevelButtonRed:
			setMode(MODE_RED);
			break;
		case R.id.filterLevelButtonGreen:
			setMode(MODE_GREEN);
			break;
		case R.id.filterLevelButtonBlue:
			setMode(MODE_BLUE);
			break;
		case R.id.filterLevelApply:
		{
			inPreview = false;            // プレビューＯＦＦ
			// Apply and Preview run the same task; the flag set just before decides in
			// onPostExecute whether the edit is finished and the panel closed.
			ExecTask task = new ExecTask();
			task.execute();
		}
		break;

		case R.id.filterLevelPreview:
		{
			inPreview = true;             // プレビューＯＮ
			ExecTask task = new ExecTask();
			task.execute();
		}
		break;

		case R.id.filterLevelCancel:
			mOverlay.close();
			break;
		}
	}



	/**
	 * Switches which Level the markers edit: highlights the chosen button, shows the luminance
	 * histogram for RGB or the channel's own histogram otherwise, and moves all five markers to
	 * that Level's stored values.
	 */
	private void setMode(int mode){
		mSelectedType = mode;

		Resources res = mActivity.getResources();
		switch (mode){
		case MODE_RGB:
			mRGBButton.setBackgroundDrawable(res.getDrawable(R.drawable.btn_pressed));
			mRedButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
			mGreenButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
			mBlueButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
			setHistogram(mHistogram.V);
			break;
		case MODE_RED:
			mRGBButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
			mRedButton.setBackgroundDrawable(res.getDrawable(R.drawable.btn_pressed));
			mGreenButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
			mBlueButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
			setHistogram(mHistogram.R);
			break;
		case MODE_GREEN:
			mRGBButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
			mRedButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
			mGreenButton.setBackgroundDrawable(res.getDrawable(R.drawable.btn_pressed));
			mBlueButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
			setHistogram(mHistogram.G);
			break;
		case MODE_BLUE:
			mRGBButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
			mRedButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
			mGreenButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
			mBlueButton.setBackgroundDrawable(res.getDrawable(R.drawable.btn_pressed));
			setHistogram(mHistogram.B);
			break;
		}
		setHistArrow(_config[mode]);
		setLevelArrow(_config[mode]);
	}




	private void setHistArrow(Level lev){
		setHistArrowByVal(mHistLayoutBlack, lev.black);
		setHistArrowByVal(mHistLayoutWhite, lev.white);
		setupHistGrayPos();
	}
	/**
	 * Distance from a marker layout's left edge to its arrow tip, so values refer to the tip: the
	 * black layout has its text left of the arrow, the white one starts with its arrow, and the
	 * gray one is centred on the wider of text and arrow.
	 */
	private int getArrowOffset(LinearLayout layout){
		int ret = 0;
		switch (layout.getId()){
		case R.id.filterLevelHistLayoutBlack:
			ret = mHistTextBlack.getWidth() + mHistArrowBlack.getWidth()/2;
			break;
		case R.id.filterLevelHistLayoutGray:
			ret = mHistTextGray.getWidth();
			if( ret < mHistArrowGray.getWidth() )
				ret = mHistArrowGray.getWidth();
			ret /= 2;
			break;
		case R.id.filterLevelHistLayoutWhite:
			ret = mHistArrowWhite.getWidth()/2;
			break;
		}
		return ret;
	}
	private double minmax(double x, double min, double max){
		return Math.min(max, Math.max(x, min));
	}
	/**
	 * Maps a left margin to 0..255 across the histogram view. Example: view left 20, right 276 and
	 * offset 10 give min 10 and max 266, so pos 138 yields 128*255/256 = 127.
	 */
	private int histPos2Val(LinearLayout layout, int pos){
		int offset = getArrowOffset(layout);
		int min = mHistView.getLeft() - offset;
		int max = mHistView.getRight() - offset;
		return (int)((double)((pos - min) * 255) / (max - min));
	}
	/**
	 * Inverse mapping: with the same view and offset, val 127 gives 256*127/255 = 127 after
	 * truncation, plus 10, so margin 137.
	 */
	private int histVal2Pos(LinearLayout layout, int val){
		int min = mHistView.getLeft() - getArrowOffset(layout);
		return (int)(mHistView.getWidth() * (double)val/255) + min;
	}
	private void setHistArrowByVal(LinearLayout layout, int val){
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)layout.getLayoutParams();
		param.leftMargin = histVal2Pos(layout, val);
		// The margin is stored for later layout passes, and layout() moves the marker at once.
		layout.layout(param.leftMargin, param.topMargin, param.leftMargin + layout.getWidth(), param.topMargin + layout.getHeight());
		setHistText(layout, val);
	}
	/**
	 * Drag handler for the histogram markers: converts the position to a value, clamps it per
	 * marker, snaps the marker to the clamped value and stores it in the selected Level.
	 */
	private void setHistArrowByPos(LinearLayout layout, int pos){
		int min = 0;
		int max = 255;
		int val = histPos2Val(layout, pos);
		switch (layout.getId()){
		case R.id.filterLevelHistLayoutBlack:
			// Black stays at least two below white and white at least two above black, leaving
			// room for gray one inside each; white - black is therefore never zero when the gamma
			// and the filter divide by it.
			max = _config[mSelectedType].white - 2;
			break;
		case R.id.filterLevelHistLayoutGray:
			// 黒線白線と重ならないように
			min = _config[mSelectedType].black + 1;
			max = _config[mSelectedType].white - 1;
			break;
		case R.id.filterLevelHistLayoutWhite:
			min = _config[mSelectedType].black + 2;
			break;
		}
		if( val < min )
			val = min;
		else if( val > max )
			val = max;
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)layout.getLayoutParams();
		param.leftMargin = histVal2Pos(layout, val);
		layout.layout(param.leftMargin, param.topMargin, param.leftMargin + layout.getWidth(), param.topMargin + layout.getHeight());

		// 黒/白の値またはガンマ値を設定
		switch (layout.getId()){
		case R.id.filterLevelHistLayoutBlack:
			_config[mSelectedType].black = val;
			// Moving black or white keeps the stored gamma and re-places the gray marker from it,
			// instead of keeping the gray marker's position.
			setupHistGrayPos();
			break;
		case R.id.filterLevelHistLayoutGray:
			// Gamma is chosen so that setupHistGrayPos's black + 0.5^gamma*(white-black) lands
			// back on val. Example: black 0, white 255 and val 64 give rate 0.251 and gamma about
			// 1.99; val 128 gives about 0.99.
			double rate = (double)(val - _config[mSelectedType].black)/(_config[mSelectedType].white - _config[mSelectedType].black);
			double gamma = Math.log(minmax(rate,0,1))/Math.log(0.5);
			// The clamp keeps the filter's exponent 1/gamma finite and positive.
			_config[mSelectedType].gamma = minmax(gamma, 0.01, 6.99);
			break;
		case R.id.filterLevelHistLayoutWhite:
			_config[mSelectedType].white = val;
			setupHistGrayPos();
			break;
		}
		setHistText(layout, val);
	}
	/**
	 * Black and white show their value; gray shows the gamma rounded up to two decimals and
	 * ignores val, so 0.994 is shown as 1.0.
	 */
	private void setHistText(LinearLayout view, int val){
		switch (view.getId()){
		case R.id.filterLevelHistLayoutBlack:
			mHistTextBlack.setText("" + val);
			break;
		case R.id.filterLevelHistLayoutGray:
		{
			double gamma = Math.ceil(_config[mSelectedType].gamma * 100)/100;
			mHistTextGray.setText("" + gamma);
		}
		break;
		case R.id.filterLevelHistLayoutWhite:
			mHistTextWhite.setText("" + val);
			break;
		}			
	}
	private void setupHistGrayPos(){
		// Gray position from gamma: gamma 1 gives the midpoint, so black 0 and white 255 give 127.
		int val = (int)(_config[mSelectedType].black + Math.pow(0.5, _config[mSelectedType].gamma) * (_config[mSelectedType].white - _config[mSelectedType].black));
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)mHistLayoutGray.getLayoutParams();
		param.leftMargin = histVal2Pos(mHistLayoutGray, val);
		mHistLayoutGray.layout(param.leftMargin, param.topMargin, param.leftMargin + mHistLayoutGray.getWidth(), param.topMargin + mHistLayoutGray.getHeight());
		setHistText(mHistLayoutGray, val);
	}
	private void setLevelArrow(Level lev){
		setLevelArrowByVal(mLevelArrowMin, lev.min);
		setLevelArrowByVal(mLevelArrowMax, lev.max);
	}
	/**
	 * Same mapping as histPos2Val, but over the image area and with the offset fixed at half the
	 * arrow width, so the arrow's centre marks the value.
	 */
	private int levelPos2Val(ImageView v, int pos){
		int offset = v.getWidth()/2;
		int min = mImageArea.getLeft() - offset;
		int max = mImageArea.getRight() - offset;
		return (int)((double)((pos - min) * 255) / (max - min));
	}
	private int levelVal2Pos(ImageView v, int val){
		int min = mImageArea.getLeft() - v.getWidth()/2;
		return (int)(mImageArea.getWidth() * (double)val/255) + min;
	}
	private void setLevelArrowByVal(ImageView arrow, int val){
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)arrow.getLayoutParams();
		param.leftMargin = levelVal2Pos(arrow, val);
		arrow.layout(param.leftMargin, param.topMargin, param.leftMargin + arrow.getWidth(), param.topMargin + arrow.getHeight());
	}


	/**
	 * Drag handler for the output markers: min stays at least two below max and max at least two
	 * above min, so the output range never inverts; no text label is updated here.
	 */
	private void setLevelArrowByPos(ImageView arrow, int pos){
		int min = 0;
		int max = 255;
		int val = levelPos2Val(arrow, pos);
		switch (arrow.getId()){
		case R.id.filterLevelBlack:
			max = _config[mSelectedType].max - 2;
			break;
		case R.id.filterLevelWhite:
			min = _config[mSelectedType].min + 2;
			break;
		}
		if( val < min )
			val = min;
		else if( val > max )
			val = max;

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)arrow.getLayoutParams();
		param.leftMargin = levelVal2Pos(arrow, val);
		arrow.layout(param.leftMargin, param.topMargin, param.leftMargin + arrow.getWidth(), param.topMargin + arrow.getHeight());

		// min/maxを設定
		switch (arrow.getId()){
		case R.id.filterLevelBlack:
			_config[mSelectedType].min = val;
			break;
		case R.id.filterLevelWhite:
			_config[mSelectedType].max = val;
			break;
		}
	}


	/**
	 * Shared by all five draggable markers. Raw screen X keeps the delta independent of the marker
	 * moving under the finger, and returning true on ACTION_DOWN keeps the following move events
	 * coming to this listener.
	 */
	final View.OnTouchListener cursorMoving = new View.OnTouchListener(){
		private float downX;
		private int downLeftMargin;
		public boolean onTouch(View v, MotionEvent event){
			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				downX = event.getRawX();
				downLeftMargin = param.leftMargin;
				return true;
			}
			else if(event.getAction() == MotionEvent.ACTION_MOVE){
				int dx = (int)(event.getRawX() - downX);
				switch(v.getId()){
				case R.id.filterLevelHistLayoutBlack:
				case R.id.filterLevelHistLayoutGray:
				case R.id.filterLevelHistLayoutWhite:
					// The new position is the margin at touch-down plus the finger's travel; the
					// ByPos methods clamp it, so the marker stops at its limit while the finger
					// moves on.
					setHistArrowByPos((LinearLayout)v, downLeftMargin + dx);
					return true;
				case R.id.filterLevelBlack:
				case R.id.filterLevelWhite:
					setLevelArrowByPos((ImageView)v, downLeftMargin + dx);
					return true;
				}
				return true;
			}
			return false;
		}
	};




	/**
	 * Rebuilt on every run; each maps an input channel value 0..255 to its output.
	 */
	private int[] lut_r = new int[256];		// ルックアップテーブル
	private int[] lut_g = new int[256];		// ルックアップテーブル
	private int[] lut_b = new int[256];		// ルックアップテーブル



	/**
	 * Runs on ExecTask's worker thread and writes into filterpixels, which must be at least
	 * source.length long. Each table entry applies the channel's own Level first and the RGB Level
	 * to that result, so the RGB setting acts on already adjusted channels.
	 */
	public void filterLevelRGB(int[] source, Level cfg_r, Level cfg_g, Level cfg_b, Level cfg_rgb){
		for(int i=0; i<=255; i++){
			lut_r[i] = filterLevelRGB_func(filterLevelRGB_func(i, cfg_r), cfg_rgb); 
			lut_g[i] = filterLevelRGB_func(filterLevelRGB_func(i, cfg_g), cfg_rgb); 
			lut_b[i] = filterLevelRGB_func(filterLevelRGB_func(i, cfg_b), cfg_rgb); 
		}
		int color;
		for(int i=0; i<source.length; i++){
			color = source[i];
			if( Color.alpha(color)==0 )			// 透明ならそのまま
				filterpixels[i] = color;
			else								// アルファ以外の色を変換
				filterpixels[i] = Color.argb(Color.alpha(color), lut_r[Color.red(color)],
						lut_g[Color.green(color)], lut_b[Color.blue(color)]);
		}
	}



	/**
	 * レベル変換
	 */
	private int filterLevelRGB_func(int x, Level cfg)
	{
		int ret;
		// Inputs outside the black..white range saturate to min or max.
		if( x < cfg.black ){
			ret = cfg.min;
		}
		else if( x > cfg.white ){
			ret = cfg.max;
		}
		else{
			// The normalised value is raised to 1/gamma and scaled to the output range. Example:
			// black 0, white 255, gamma 1.99, min 0, max 255 and x 64 give 0.251^0.502 ≈ 0.50, so
			// 127: the gray marker's input lands mid-output.
			double p = Math.pow((double)(x - cfg.black)/(cfg.white-cfg.black), 1/cfg.gamma);
			p *= (cfg.max-cfg.min);
			ret = cfg.min + (int)p;
			if( ret < 0 )
				ret = 0;
			else if( ret > 255 )
				ret = 255;
		}
		return ret;
	}


	/**
	 *	ヒストグラムを作成
	 */
	private Histogram getHistograms(int[] sourcepixels){

		// Counts only pixels with non-zero alpha, the same pixels the filter changes.
		Histogram hist = new Histogram();
		hist.R = new int[256];
		hist.G = new int[256];
		hist.B = new int[256];
		hist.V = new int[256];

		for(int i=0; i<=255; i++)
		{
			hist.R[i] = hist.G[i] = hist.B[i] = hist.V[i] = 0;
		}

		int color;
		for(int idx=0; idx<sourcepixels.length; idx++)
		{
			color = sourcepixels[idx];
			if( Color.alpha(color)>0 ){
				int red   = Color.red(color);
				int green = Color.green(color);
				int blue  = Color.blue(color);
				hist.R[red]++;
				hist.G[green]++;
				hist.B[blue]++;
				// Weighted luminance; the weights sum to about 1.000001, so white gives 255.0003,
				// truncated to 255, keeping the index within 0..255.
				int v = (int)( red*0.298912 + green*0.586611 + blue*0.114478 );
				hist.V[v]++;
			}
		}
		return hist;
	}


	/**
	 *	ヒストグラムの棒グラフ部分を表示する 
	 */
	public void setHistogram(int[] h){
		// The view keeps this array itself; invalidate schedules the redraw.
		mHistView.setHistogram(h);
		mHistView.invalidate();
	}



	/**
	 * One mode's settings: black, white and gamma shape the input, min and max set the output
	 * range.
	 */
	private class Level{
		public int black;
		public int white;
		public double gamma;
		public int min;
		public int max;
	}

	/**
	 * Counts per value 0..255: R, G and B per channel, and V for the luminance shown in RGB mode.
	 */
	private class Histogram{
		public int[] R;
		public int[] G;
		public int[] B;
		public int[] V;
	}
	/**
	 * One filter pass: dialog and buffer setup on the UI thread, table and pixel work in the
	 * background, and the bitmap update back on the UI thread.
	 */
	class ExecTask extends AsyncTask<Void, Void, Void> {

		public ExecTask() {
		}

		@Override
		protected void onPreExecute() {
			// プログレスダイアログ表示
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Resources res = mActivity.getResources();
			progressDialog.setMessage(res.getString(R.string.tool_filter_progmessage));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			// 編集開始
			mLayer.startEdit(false);

			// フィルタ後のドットパターン
			if( filterpixels==null || filterpixels.length!=sourcepixels.length )
				filterpixels = new int[sourcepixels.length];

		}

		protected Void doInBackground(Void... params) {
			// Filters the whole snapshot with the red, green and blue Levels, each composed with
			// the RGB Level.
			filterLevelRGB(sourcepixels, _config[MODE_RED], _config[MODE_GREEN],
					_config[MODE_BLUE],  _config[MODE_RGB]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			Bitmap bm = mLayer.editBitmap;
			int w = bm.getWidth();
			int h = bm.getHeight();

			// 編集範囲設定
			Rect bound = new Rect();
			bound.left = 0;
			bound.top = 0;
			bound.right  = w;
			bound.bottom = h;

			// On Apply the snapshot is first written and pushed with copyEdit, so the layer holds
			// the original rather than an earlier preview before the filtered pixels replace it
			// and finishEdit commits them.
			if (inPreview == false && sourcepixels!=null) {
				// レイヤーイメージにピクセル配列をコピー
				bm.setPixels(sourcepixels, 0, w, 0, 0, w, h);
				// イメージ変更を出力
				mLayer.copyEdit(bound);
			}

			// レイヤーイメージにフィルタ後のピクセル配列をコピー
			bm.setPixels(filterpixels, 0, w, 0, 0, w, h);

			// イメージ編集終了
			if( inPreview ){
				mLayer.copyEdit(bound);
				progressDialog.dismiss();
			}else{
				mLayer.finishEdit(bound, true, false);
				progressDialog.dismiss();
				// プログレス終了後にパネルを閉じるように指定
				mOverlay.close();
			}
		}
	}


}
