/*
 * Runs a color balance filter on a drawing layer from an overlay panel, where three tone ranges
 * (shadow, halftone, highlight) each hold red, green and blue offsets from -100 to 100. The three
 * sliders and their step buttons are shared by all tones: choosing a tone reloads the sliders from
 * that tone's stored offsets, and slider callbacks write back into whichever tone is selected.
 * Preview and Apply each start an ExecTask, which snapshots the layer's pixels on the first run,
 * builds per-channel lookup tables from all three tones on a worker thread, and writes the mapped
 * pixels back on the UI thread. Apply commits the result and closes the overlay, while closing
 * after a preview puts the snapshot back.
 */
package com.telledex.android.brushpainter.ui;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telledex.android.brushpainter.BrushPainterActivity;
import com.telledex.android.brushpainter.engine.DrawingLayer;

import jp.co.telteno.tabpaint.R;

/**
 * フィルター＞カラーバランス
 *
 */
public class FilterBalance
	implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, OverlayListener {
    private static final String LOG_TAG = "FilterChoice";

	private BrushPainterActivity mActivity;
	Overlay mOverlay;
	private DrawingLayer mLayer;

    /**
     * Receives the output of filterColorBalance and always has the same length as sourcepixels,
     * since both are allocated together in ExecTask.onPreExecute on the first run.
     */
    private int[] filterpixels = null;
    /**
     * Snapshot of the layer pixels taken on the first Preview or Apply. Every later run filters
     * this same snapshot, so previews never stack on each other, and onChildClose writes it back
     * to undo a preview.
     */
    private int[] sourcepixels = null;
	/**
	 * True when the last started run was a preview. onPostExecute reads it to choose between
	 * showing and committing, and onChildClose reads it to decide whether to restore the snapshot.
	 */
	private boolean inPreview = false;

    private TextView mRedText;
    private SeekBar mRedBar;
    private TextView mGreenText;
    private SeekBar mGreenBar;
    private TextView mBlueText;
    private SeekBar mBlueBar;

    private Button mShadowButton;
    private Button mHalftoneButton;
    private Button mHighlightButton;

	/**
	 * Tone range the three sliders currently edit; onProgressChanged stores slider values into the
	 * matching briColor.
	 */
	private int mSelectedType = MODE_SHADOW;

    /**
     * Slider progress runs 0..SLIDEMAX and the shown offset is progress plus SLIDEOFF, so progress
     * 0, 100 and 200 mean -100, 0 and +100.
     */
    private static final int SLIDEOFF_RED = -100;
    private static final int SLIDEMAX_RED = 200;
    private static final int SLIDEOFF_GREEN = -100;
    private static final int SLIDEMAX_GREEN = 200;
    private static final int SLIDEOFF_BLUE = -100;
    private static final int SLIDEMAX_BLUE = 200;

    private static final int MODE_SHADOW = 0;
    private static final int MODE_HALFTONE = 1;
    private static final int MODE_HIGHLIGHT = 2;
    /**
     * Weight tables indexed by input level 0..255. filterColorBalance fills them once on first
     * use, reuses them on later runs, and picks which ones scale each tone's offset.
     */
    private double cblut_sahs[] = new double[256]; // shadow-and-hightlight
    private double cblut_m[] = new double[256]; // midtones
    private double cblut_ha[] = new double[256]; // hightlight-add
    private double cblut_ss[] = new double[256]; // shadow-subtract
    private boolean cblut_init = false; // lut initial 1,0
    /**
     * Final per-channel maps from input level to output level, rebuilt on every run from the
     * current offsets.
     */
    private int lut_r[] = new int[256];
    private int lut_g[] = new int[256];
    private int lut_b[] = new int[256];
    
    /**
     * Offsets per tone range, stored as doubles but always set from whole slider values.
     */
    private briColor _balanceShadow;
    private briColor _balanceHalftone;
    private briColor _balanceHighlight;
    /**
     * Red, green and blue offsets for one tone range.
     */
    private class briColor{
      public double r;
      public double g;
      public double b;
    };

	/**
	 * Inflates the panel into the overlay, wires all buttons and sliders to this object, starts
	 * every slider at progress 100 (offset 0) and marks Shadow as selected. Each slider's listener
	 * is attached after its setProgress call, so those initial values do not reach
	 * onProgressChanged.
	 */
	public FilterBalance(BrushPainterActivity activity, DrawingLayer layer, View focus) {
    	mActivity = activity;
    	mOverlay = activity.mOverlay;
    	mLayer = layer;

    	mOverlay.setChild(focus, R.layout.filter_balance, null, false, false);

    	mShadowButton = (Button)mOverlay.findViewById(R.id.filterBalanceButtonShadow);
    	mShadowButton.setOnClickListener(this);
    	mHalftoneButton = (Button)mOverlay.findViewById(R.id.filterBalanceButtonHalftone);
    	mHalftoneButton.setOnClickListener(this);
    	mHighlightButton = (Button)mOverlay.findViewById(R.id.filterBalanceButtonHighlight);
    	mHighlightButton.setOnClickListener(this);
    	mOverlay.findViewById(R.id.filterBalanceREDLeftbutton).setOnClickListener(this);
    	mOverlay.findViewById(R.id.filterBalanceREDRightbutton).setOnClickListener(this);
    	mOverlay.findViewById(R.id.filterBalanceGREENLeftbutton).setOnClickListener(this);
    	mOverlay.findViewById(R.id.filterBalanceGREENRightbutton).setOnClickListener(this);
    	mOverlay.findViewById(R.id.filterBalanceBLUELeftbutton).setOnClickListener(this);
    	mOverlay.findViewById(R.id.filterBalanceBLUERightbutton).setOnClickListener(this);
    	mOverlay.findViewById(R.id.filterBalanceApply).setOnClickListener(this);
    	mOverlay.findViewById(R.id.filterBalancePreview).setOnClickListener(this);
    	mOverlay.findViewById(R.id.filterBalanceCancel).setOnClickListener(this);

    	mRedText = (TextView)mOverlay.findViewById(R.id.filterBalanceREDValue);
    	mRedBar = (SeekBar)mOverlay.findViewById(R.id.filterBalanceREDSlider);
    	mRedBar.setMax(SLIDEMAX_RED);
    	mRedBar.setProgress(-SLIDEOFF_RED);
    	mRedBar.setOnSeekBarChangeListener(this);
    	
    	mGreenText = (TextView)mOverlay.findViewById(R.id.filterBalanceGREENValue);
    	mGreenBar = (SeekBar)mOverlay.findViewById(R.id.filterBalanceGREENSlider);
    	mGreenBar.setMax(SLIDEMAX_GREEN);
    	mGreenBar.setProgress(-SLIDEOFF_GREEN);
    	mGreenBar.setOnSeekBarChangeListener(this);
    	
    	mBlueText = (TextView)mOverlay.findViewById(R.id.filterBalanceBLUEValue);
    	mBlueBar = (SeekBar)mOverlay.findViewById(R.id.filterBalanceBLUESlider);
    	mBlueBar.setMax(SLIDEMAX_BLUE);
    	mBlueBar.setProgress(-SLIDEOFF_BLUE);
    	mBlueBar.setOnSeekBarChangeListener(this);
		
		Resources res = mActivity.getResources();
		// Selection is shown by giving the chosen tone button the pressed background and the other
		// two the default one.
		mShadowButton.setBackgroundDrawable(res.getDrawable(R.drawable.btn_pressed));
		mHalftoneButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
		mHighlightButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));

		// 色調補正用データ保存
        _balanceShadow = new briColor();
        _balanceShadow.r = 0;
        _balanceShadow.g = 0;
        _balanceShadow.b = 0;
        _balanceHalftone = new briColor();
        _balanceHalftone.r = 0;
        _balanceHalftone.g = 0;
        _balanceHalftone.b = 0;
        _balanceHighlight = new briColor();
        _balanceHighlight.r = 0;
        _balanceHighlight.g = 0;
        _balanceHighlight.b = 0;

    	// Registers for onChildClose so a preview can be rolled back when the overlay closes.
    	mOverlay.setListener(this);
	}

	@Override
	public void onChildClose() {
		mOverlay.setListener(null);
		if (inPreview && sourcepixels != null) {
	    	mLayer.startEdit(true);
    	    Bitmap bm = mLayer.editBitmap;
    	    int w = bm.getWidth(), h = bm.getHeight();
    	    bm.setPixels(sourcepixels, 0, w, 0, 0, w, h);
    	    Rect bound = new Rect();
    	    bound.left = 0;
            bound.top = 0;
            bound.right = w;
            bound.bottom = h;
    	    mLayer.copyEdit(bound);
		}
	}

	@Override
	public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        // mSelectedType is set before the sliders move because each setProgress below reaches
        // onProgressChanged, which stores into the selected tone. In the other order, the previous
        // tone would be overwritten with this tone's values. For example, a stored shadow red of
        // 25 gives progress 25 - (-100) = 125.
        case R.id.filterBalanceButtonShadow:
        	mSelectedType = MODE_SHADOW;
    		Resources res = mActivity.getResources();
    		mShadowButton.setBackgroundDrawable(res.getDrawable(R.drawable.btn_pressed));
    		mHalftoneButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
    		mHighlightButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
        	{
                int val = (int)_balanceShadow.r;
                mRedBar.setProgress(val - SLIDEOFF_RED);
                mRedText.setText("" + val);
                val = (int)_balanceShadow.g;
                mGreenBar.setProgress(val - SLIDEOFF_GREEN);
                mGreenText.setText("" + val);
                val = (int)_balanceShadow.b;
                mBlueBar.setProgress(val - SLIDEOFF_BLUE);
                mBlueText.setText("" + val);
        	}
			break;
        // Same steps as the Shadow case, for the halftone offsets.
        case R.id.filterBalanceButtonHalftone:
        	mSelectedType = MODE_HALFTONE;
    		res = mActivity.getResources();
    		mShadowButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
    		mHalftoneButton.setBackgroundDrawable(res.getDrawable(R.drawable.btn_pressed));
    		mHighlightButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
        	{
                int val = (int)_balanceHalftone.r;
                mRedBar.setProgress(val - SLIDEOFF_RED);
                mRedText.setText("" + val);
                val = (int)_balanceHalftone.g;
                mGreenBar.setProgress(val - SLIDEOFF_GREEN);
                mGreenText.setText("" + val);
                val = (int)_balanceHalftone.b;
                mBlueBar.setProgress(val - SLIDEOFF_BLUE);
                mBlueText.setText("" + val);
        	}
			break;
        // Same steps as the Shadow case, for the highlight offsets.
        case R.id.filterBalanceButtonHighlight:
        	mSelectedType = MODE_HIGHLIGHT;
    		res = mActivity.getResources();
    		mShadowButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
    		mHalftoneButton.setBackgroundDrawable(res.getDrawable(android.R.drawable.btn_default));
    		mHighlightButton.setBackgroundDrawable(res.getDrawable(R.drawable.btn_pressed));
        	{
                int val = (int)_balanceHighlight.r;
                mRedBar.setProgress(val - SLIDEOFF_RED);
                mRedText.setText("" + val);
                val = (int)_balanceHighlight.g;
                mGreenBar.setProgress(val - SLIDEOFF_GREEN);
                mGreenText.setText("" + val);
                val = (int)_balanceHighlight.b;
                mBlueBar.setProgress(val - SLIDEOFF_BLUE);
                mBlueText.setText("" + val);
        	}
			break;
        // Step buttons move the slider by one and clamp to 0..SLIDEMAX. setProgress reports the
        // change to onProgressChanged with fromUser false, which stores it into the selected tone,
        // so the label is set here. From progress 0, Left stays at 0 and the label shows -100.
        case R.id.filterBalanceREDLeftbutton:
        {
            int val = mRedBar.getProgress() - 1;
            if (val < 0) val = 0;
            mRedBar.setProgress(val); 
            mRedText.setText("" + (val + SLIDEOFF_RED));
        }
        break;
        case R.id.filterBalanceREDRightbutton:
        {
            int val = mRedBar.getProgress() + 1;
            if (val > SLIDEMAX_RED) val = SLIDEMAX_RED;
            mRedBar.setProgress(val);
            mRedText.setText("" + (val + SLIDEOFF_RED));
        }
        break;
        case R.id.filterBalanceGREENLeftbutton:
        {
            int val = mGreenBar.getProgress() - 1;
            if (val < 0) val = 0;
            mGreenBar.setProgress(val); 
            mGreenText.setText("" + (val + SLIDEOFF_GREEN));
        }
        break;
        case R.id.filterBalanceGREENRightbutton:
        {
            int val = mGreenBar.getProgress() + 1;
            if (val > SLIDEMAX_GREEN) val = SLIDEMAX_GREEN;
            mGreenBar.setProgress(val);
            mGreenText.setText("" + (val + SLIDEOFF_GREEN));
        }
        break;
        case R.id.filterBalanceBLUELeftbutton:
        {
            int val = mBlueBar.getProgress() - 1;
            if (val < 0) val = 0;
            mBlueBar.setProgress(val);
            mBlueText.setText("" + (val + SLIDEOFF_BLUE));
        }
        break;
        case R.id.filterBalanceBLUERightbutton:
        {
            int val = mBlueBar.getProgress() + 1;
            if (val > SLIDEMAX_BLUE) val = SLIDEMAX_BLUE;
            mBlueBar.setProgress(val);
            mBlueText.setText("" + (val + SLIDEOFF_BLUE));
        }
        break;
        // inPreview is cleared before the task starts so onPostExecute commits and closes.
        case R.id.filterBalanceApply:
        {
        	inPreview = false;
            ExecTask task = new ExecTask();
            task.execute();
        }
        break;
        case R.id.filterBalancePreview:
        {
        	// inPreview is set so onPostExecute only shows the result and onChildClose restores
        	// the snapshot later.
        	inPreview = true;
            ExecTask task = new ExecTask();
            task.execute();
        }
        break;
        case R.id.filterBalanceCancel:
        	// This object is the overlay's listener, and onChildClose performs any preview
        	// rollback.
        	mOverlay.close();
        	break;
        default:
            break;
        }
	}

	@Override
	public void onProgressChanged(SeekBar v, int value, boolean fromUser) {
        int id = v.getId();
        switch (id) {
        case R.id.filterBalanceREDSlider:
        {
    		int i= value + SLIDEOFF_RED;
    		switch (mSelectedType) {
			case MODE_SHADOW:
				_balanceShadow.r = i;
				break;
			case MODE_HALFTONE:
				_balanceHalftone.r = i;
				break;
			case MODE_HIGHLIGHT:
				_balanceHighlight.r = i;
				break;
			default:
				break;
    		}
    		// fromUser is false for setProgress calls made in code. Those callers set the text
    		// themselves, so it is only written here for user drags.
    		if (fromUser) mRedText.setText("" + i);
        }
        break;
        case R.id.filterBalanceGREENSlider:
        {
    		int i= value + SLIDEOFF_GREEN;
    		switch (mSelectedType) {
			case MODE_SHADOW:
				_balanceShadow.g = i;
				break;
			case MODE_HALFTONE:
				_balanceHalftone.g = i;
				break;
			case MODE_HIGHLIGHT:
				_balanceHighlight.g = i;
				break;
			default:
				break;
    		}
    		if (fromUser) mGreenText.setText("" + i);
        }
        break;
        case R.id.filterBalanceBLUESlider:
        {
    		int i= value + SLIDEOFF_BLUE;
    		switch (mSelectedType) {
			case MODE_SHADOW:
				_balanceShadow.b = i;
				break;
			case MODE_HALFTONE:
				_balanceHalftone.b = i;
				break;
			case MODE_HIGHLIGHT:
				_balanceHighlight.b = i;
				break;
			default:
				break;
    		}
    		if (fromUser) mBlueText.setText("" + i);
        }
        break;
        default:
            break;
        }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

    // 色調を補正する
    private void filterColorBalance(int[] source, briColor shadows, briColor midtones, briColor highlights)
    {
        int i;
        // The weight tables depend only on level, so they are built once. cblut_ha rises from
        // 0.075 at 0 to about 1.016 at 255 and cblut_ss is its mirror. cblut_sahs rises from about
        // 0.059 at 0 to 1.0 at 255. cblut_m peaks at 0.667 at 127, is 0 at 0 and dips slightly
        // below 0 at 255.
        if (cblut_init == false)
        {
            for (i = 0; i <= 255; ++i)
            {
                cblut_ha[i] = 1.075 - 1 / (i / 16.0 + 1);
                cblut_ss[i] = 1.075 - 1 / (((double)255 - i) / 16 + 1);
                cblut_m[i] = 0.667 * (1 - java.lang.Math.pow (((i - 127.0) / 127.0), 2.0));
                cblut_sahs[i] = 1.0 / (((double)255 - i) / 16 + 1);
            }
            cblut_init = true;
        }

        // The sign of each offset picks its weight table: a negative shadow offset uses cblut_ss
        // and a positive one cblut_sahs, while a negative highlight offset uses cblut_sahs and a
        // positive one cblut_ha. Midtones always use cblut_m.
        double lut_rs[] = (shadows.r <= 0) ? cblut_ss : cblut_sahs;
        double lut_rh[] = (highlights.r <= 0) ? cblut_sahs : cblut_ha;
        double lut_gs[] = (shadows.g <= 0) ? cblut_ss : cblut_sahs;
        double lut_gh[] = (highlights.g <= 0) ? cblut_sahs : cblut_ha;
        double lut_bs[] = (shadows.b <= 0) ? cblut_ss : cblut_sahs;
        double lut_bh[] = (highlights.b <= 0) ? cblut_sahs : cblut_ha;

        // Each level gets the shadow, midtone and highlight terms added in that order, clamped to
        // 0..255 after each step, so any excess past a bound is lost before the next term. Example
        // with the other offsets 0: midtone red +30 at level 128 adds about 30 x 0.667 = 20.0 to
        // give 148. Shadow red -50 at level 0 adds about -50.8 and clamps to 0.
        for (i = 0; i <= 255; ++i)
        {
            double r = i;
            r += shadows.r * lut_rs[i];
            r = java.lang.Math.max(0, java.lang.Math.min(255, r));
            r += midtones.r * cblut_m[i];
            r = java.lang.Math.max(0, java.lang.Math.min(255, r));
            r += highlights.r * lut_rh[i];
            r = java.lang.Math.max(0, java.lang.Math.min(255, r));
            double g = i;
            g += shadows.g * lut_gs[i];
            g = java.lang.Math.max(0, java.lang.Math.min(255, g));
            g += midtones.g * cblut_m[i];
            g = java.lang.Math.max(0, java.lang.Math.min(255, g));
            g += highlights.g * lut_gh[i];
            g = java.lang.Math.max(0, java.lang.Math.min(255, g));
            double b = i;
            b += shadows.b * lut_bs[i];
            b = java.lang.Math.max(0, java.lang.Math.min(255, b));
            b += midtones.b * cblut_m[i];
            b = java.lang.Math.max(0, java.lang.Math.min(255, b));
            b += highlights.b * lut_bh[i];
            b = java.lang.Math.max(0, java.lang.Math.min(255, b));
            if (r < 0) r = 0;
            else if (r > 255) r = 255;
            if (g < 0) g = 0;
            else if (g > 255) g = 255;
            if (b < 0) b = 0;
            else if (b > 255) b = 255;
            // The cast drops the fraction, so 148.009 becomes 148.
            lut_r[i] = (int)r;
            lut_g[i] = (int)g;
            lut_b[i] = (int)b;
        }

        // フィルタ適用
        for (i = 0; i < source.length; ++i)
        {
            int color = source[i];
            int a = Color.alpha(color);
            // Fully transparent pixels are copied unchanged. The others keep their alpha and have
            // each channel replaced by its table value.
            if (a == 0) {
            	filterpixels[i] = color;
            	continue;
            }

            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            int r1 = lut_r[r];
            int g1 = lut_g[g];
            int b1 = lut_b[b];
            filterpixels[i] = Color.argb(a, r1, g1, b1);
        }

        return;
    }
    
	/**
	 * Shared by the three ExecTask callbacks: created and shown in onPreExecute, dismissed in
	 * onPostExecute.
	 */
	private ProgressDialog progressDialog;
    /**
     * Runs one filter pass. Per AsyncTask, onPreExecute and onPostExecute run on the UI thread and
     * doInBackground on a worker thread. Each Preview or Apply click creates a new task.
     */
    class ExecTask extends AsyncTask<Void, Void, Void> {
    	public ExecTask() { }
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Resources res = mActivity.getResources();
            progressDialog.setMessage(res.getString(R.string.tool_filter_progmessage));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

    	    // The first run calls startEdit(true), copies the whole edit bitmap into sourcepixels
    	    // and sizes filterpixels to match. Later runs call startEdit(false) and reuse the
    	    // snapshot, so they filter the original pixels rather than the last preview.
    	    if (sourcepixels == null) {
    	    	mLayer.startEdit(true);
        	    Bitmap bm = mLayer.editBitmap;
        	    int w = bm.getWidth(), h = bm.getHeight();
        	    sourcepixels = new int[w * h];
        	    bm.getPixels(sourcepixels, 0, w, 0, 0, w, h);
        	    filterpixels = new int[sourcepixels.length];
    	    }
    	    else {
    	    	mLayer.startEdit(false);
    	    }
        }
        @Override
        protected Void doInBackground(Void... args) {
    		filterColorBalance(sourcepixels, _balanceShadow, _balanceHalftone, _balanceHighlight);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
    	    // Both paths write and report the whole bitmap.
    	    Bitmap bm = mLayer.editBitmap;
    	    int w = bm.getWidth(), h = bm.getHeight();
            Rect bound = new Rect();
    	    bound.left = 0;
            bound.top = 0;
            bound.right = w;
            bound.bottom = h;
            // For Apply, the snapshot is first written back and copied to the layer, so the layer
            // holds the unfiltered pixels before the filtered ones go into the edit bitmap and are
            // passed to finishEdit.
            if (!inPreview && sourcepixels != null) {
        	    bm.setPixels(sourcepixels, 0, w, 0, 0, w, h);
                mLayer.copyEdit(bound);
            }
    	    bm.setPixels(filterpixels, 0, w, 0, 0, w, h);
    	    // A preview only copies the filtered pixels to the layer and leaves the overlay open.
    	    // Apply finishes the edit and closes the overlay, and because inPreview is false then,
    	    // onChildClose keeps the result.
    	    if (inPreview) {
    	    	mLayer.copyEdit(bound);
                progressDialog.dismiss();
    	    }
    	    else {
                mLayer.finishEdit(bound, true, false);
                progressDialog.dismiss();
        		mOverlay.close();
    	    }
        }
    }
}
