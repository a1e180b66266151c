/*
 * Lets the user shift the hue, saturation and lightness of a drawing layer's bitmap from an
 * overlay panel with three sliders, each with one-step buttons. The constructor fills the overlay
 * with the panel, wires every control to this object and centres each slider on zero. Preview and
 * Apply each start an ExecTask: on the UI thread it snapshots the layer pixels once into
 * sourcepixels, on a worker thread it runs every pixel through a COLORVAL HSL round trip into
 * filterpixels, and back on the UI thread it writes them to the layer. The inPreview flag and both
 * pixel buffers are shared between the task, onClick and onChildClose, which puts the snapshot
 * back when the overlay closes after a preview.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.telledex.android.brushpainter.BrushPainterActivity;
import com.telledex.android.brushpainter.engine.DrawingLayer;

import jp.co.telteno.tabpaint.R;

public class FilterColor implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, OverlayListener{
	private BrushPainterActivity	mActivity
									;
	Overlay							mOverlay
									;
	private TextView				mHueText
									;
	private SeekBar					mHueBar
									;
	private TextView				mSatText
									;
	private SeekBar					mSatBar
									;
	private TextView				mBriText
									;
	private SeekBar					mBriBar
									;
	/**
	 * Slider progress runs from 0 to the matching SLIDEMAX, and adding the SLIDEOFF gives the
	 * signed adjustment: hue progress 0..360 maps to -180..180 degrees, and saturation and
	 * brightness 0..200 map to -100..100 percent.
	 */
	private static final int		SLIDEOFF_HUE	= -180
									;
	private static final int		SLIDEMAX_HUE	= 360
									;
	private static final int		SLIDEOFF_SAT	= -100
									;
	private static final int		SLIDEMAX_SAT	= 200
									;
	private static final int		SLIDEOFF_BRI	= -100
									;
	private static final int		SLIDEMAX_BRI	= 200
									;
	
	/**
	 * Output buffer, the same length as sourcepixels, allocated in the same step as the snapshot.
	 */
	private int[]					filterpixels		= null
									;
	/**
	 * Snapshot of the layer taken on the first task run; every later preview or apply starts from
	 * it, so repeated previews never stack their effects.
	 */
	private int[]					sourcepixels		= null
									;
	private ProgressDialog			progressDialog
									;
	/**
	 * Set by onClick before each task starts; onPostExecute uses it to choose between showing the
	 * result and finishing the edit, and onChildClose uses it to decide whether to restore.
	 */
	private boolean					inPreview			= false
									;
	
	private DrawingLayer			mLayer				;
	
	public FilterColor(BrushPainterActivity activity, DrawingLayer layer, View button){
		mActivity = activity
						;
		mOverlay = activity.mOverlay
						;
		mLayer = layer
						;
		
		// The panel must be set first, because the findViewById lookups below search the
		// filter_color layout it inflates.
		mOverlay.setChild(button, R.layout.filter_color, null, false, false)
						;
		
		mOverlay.findViewById(R.id.filterColorHueLeftbutton).setOnClickListener(this)
						;
		mOverlay.findViewById(R.id.filterColorHueRightbutton).setOnClickListener(this)
						;
		
		mOverlay.findViewById(R.id.filterColorSatLeftbutton).setOnClickListener(this)
						;
		mOverlay.findViewById(R.id.filterColorSatRightbutton).setOnClickListener(this)
						;
		
		mOverlay.findViewById(R.id.filterColorBriLeftbutton).setOnClickListener(this)
						;
		mOverlay.findViewById(R.id.filterColorBriRightbutton).setOnClickListener(this)
						;
		
		mOverlay.findViewById(R.id.filterColorApply).setOnClickListener(this)
						;
		mOverlay.findViewById(R.id.filterColorPreview).setOnClickListener(this)
						;
		mOverlay.findViewById(R.id.filterColorCancel).setOnClickListener(this)
						;
		
		mHueText = (TextView)mOverlay.findViewById(R.id.filterColorHueValue)
						;
		mHueBar = (SeekBar)mOverlay.findViewById(R.id.filterColorHueSlider)
						;
	    mHueBar.setMax(SLIDEMAX_HUE)
	    				;
	    // Progress of minus the offset puts each slider at zero adjustment: 180 for hue and 100
	    // for the other two.
	    mHueBar.setProgress(-SLIDEOFF_HUE)
	    				;
	    mHueBar.setOnSeekBarChangeListener(this)
						;
		
	    mSatText = (TextView)mOverlay.findViewById(R.id.filterColorSatValue)
						;
		mSatBar = (SeekBar)mOverlay.findViewById(R.id.filterColorSatSlider)
						;
	    mSatBar.setMax(SLIDEMAX_SAT)
	    				;
	    mSatBar.setProgress(-SLIDEOFF_SAT)
	    				;
	    mSatBar.setOnSeekBarChangeListener(this)
						;
		
	    mBriText = (TextView)mOverlay.findViewById(R.id.filterColorBriValue)
						;
		mBriBar = (SeekBar)mOverlay.findViewById(R.id.filterColorBriSlider)
						;
	    mBriBar.setMax(SLIDEMAX_BRI)
	    				;
	    mBriBar.setProgress(-SLIDEOFF_BRI)
	    				;
	    mBriBar.setOnSeekBarChangeListener(this)
						;
	    
	    // Registering here lets the overlay report its closing through onChildClose.
	    mOverlay.setListener(this)
						;
	}
	
	@Override
	public void onChildClose(){
		// Unregistering first means this object gets no further callbacks from the overlay.
		mOverlay.setListener(null)
					;
		
		// restore the original pixels if only a preview was shown
		if(inPreview && sourcepixels != null){
			mLayer.startEdit(true)
					;
			Bitmap	bm = mLayer.editBitmap
					;
			int		w = bm.getWidth()
							,
					h = bm.getHeight()
							;
			// The whole bitmap is overwritten with the snapshot, so copyEdit is given full-size
			// bounds.
			bm.setPixels(sourcepixels, 0, w, 0, 0, w, h)
							;
			Rect	bound = new Rect()
							;
			bound.left = 0
							;
			bound.top = 0
							;
			bound.right = w
							;
			bound.bottom = h
							;
			mLayer.copyEdit(bound)
							;
		}
	}
	
	@Override
	public void onClick(View v){
		// Each step button moves its slider by one within 0..max and sets the label itself,
		// because setProgress called from code reports fromUser as false and onProgressChanged
		// then skips it; for example, hue progress 0 stays at 0 and the label reads -180.
		int		id = v.getId()
				,
				val
						;
		switch(id){
			case R.id.filterColorHueLeftbutton:
				val = mHueBar.getProgress() - 1
						;
				if(val < 0){
					val = 0
								;
				}
				mHueBar.setProgress(val)
								;
				
				mHueText.setText("" + (val + SLIDEOFF_HUE))
								;
				break
								;
				
			case R.id.filterColorHueRightbutton:
				val = mHueBar.getProgress() + 1
						;
				if(val > SLIDEMAX_HUE){
					val = SLIDEMAX_HUE
									;
				}
				mHueBar.setProgress(val)
								;
				
				mHueText.setText("" + (val + SLIDEOFF_HUE))
								;
				break
								;
				
			case R.id.filterColorSatLeftbutton:
				val = mSatBar.getProgress() - 1
						;
				if(val < 0){
					val = 0
									;
				}
				mSatBar.setProgress(val)
								;
				mSatText.setText("" + (val + SLIDEOFF_SAT))
								;
				break
								;
				
			case R.id.filterColorSatRightbutton:
				val = mSatBar.getProgress() + 1
						;
				if(val > SLIDEMAX_SAT){
					val = SLIDEMAX_SAT
										;
				}
				mSatBar.setProgress(val)
								;
				mSatText.setText("" + (val + SLIDEOFF_SAT))
								;
				break
								;
				
			case R.id.filterColorBriLeftbutton:
				val = mBriBar.getProgress() - 1
						;
				if(val < 0){
					val = 0
									;
				}
				mBriBar.setProgress(val)
								;
				mBriText.setText("" + (val + SLIDEOFF_BRI))
								;
				break
								;
				
			case R.id.filterColorBriRightbutton:
				val = mBriBar.getProgress() + 1
						;
				if(val > SLIDEMAX_BRI){
					val = SLIDEMAX_BRI
									;
				}
				mBriBar.setProgress(val)
								;
				mBriText.setText("" + (val + SLIDEOFF_BRI))
								;
				break
								;
				
			// Clearing inPreview makes the task finish the edit and close the overlay, so
			// onChildClose does not restore the snapshot afterwards.
			case R.id.filterColorApply:
				inPreview = false
									;
				ExecTask task = new ExecTask()
									;
				task.execute()
								;
				break
								;
				
			case R.id.filterColorPreview:
				inPreview = true
									;
				task = new ExecTask()
									;
				task.execute()
								;
				break
								;
				
			// Closing after a preview triggers onChildClose, which puts the snapshot pixels back.
			case R.id.filterColorCancel:
				mOverlay.close()
								;
				break
								;
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar v, int value, boolean fromUser){
		// Only drags update the label here; the step buttons in onClick write their own labels.
		if(fromUser == true){
			int id = v.getId()
						;
			switch(id){
				case R.id.filterColorHueSlider:
					mHueText.setText("" + (mHueBar.getProgress() + SLIDEOFF_HUE))
									;
					break
									;
				case R.id.filterColorSatSlider:
					mSatText.setText("" + (mSatBar.getProgress() + SLIDEOFF_SAT))
									;
					break
									;
				case R.id.filterColorBriSlider:
					mBriText.setText("" + (mBriBar.getProgress() + SLIDEOFF_BRI))
									;
					break
									;
			}
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar){
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar){
		
	}
	
	/**
	 * One mutable holder reused for every pixel: channels are 0..255 doubles, h is in degrees from
	 * 0 up to 360, and s and l run from 0 to 1.
	 */
	private class COLORVAL{
		public double	a = 255.0
							, 
						r = 0.0
							,
						g = 0.0
							,
						b = 0.0
							,
						h
							,
						s
							,
						l
							;
		
		public void setColor(int color){
			this.a = Color.alpha(color)
						;
			this.r = Color.red(color)
						;
			this.g = Color.green(color)
						;
			this.b = Color.blue(color)
						;
		}
		
		/**
		 * Truncates and clamps each colour channel to 0..255; alpha is not clamped, because
		 * setColor always stores a value already in range.
		 */
		public int getColor(){
			int alpha = (int)this.a
					,
				red = (int)this.r
					,
				green = (int)this.g
					,
				blue = (int)this.b
						;
			
			red = red < 0 ? 0 : red
					;
			red = red > 255 ? 255 : red
					;
			green = green < 0 ? 0 : green
					;
			green = green > 255 ? 255 : green
					;
			blue = blue < 0 ? 0 : blue
					;
			blue = blue > 255 ? 255 : blue
					;
			
			return Color.argb(alpha, red, green, blue)
					;
		}
		
		public void setRgb(double r, double g, double b){
			// Flooring means calcRGB's fractional results round down, for example 127.5 becomes
			// 127.
			this.r = Math.floor(r)
						;
			this.g = Math.floor(g)
						;
			this.b = Math.floor(b)
						;
		}
		
		// RGB (0-255) to hue (0-360), lightness and saturation (0-1)
		private void calcHLS(){
			// Resetting first leaves h and s at zero for black and for greys; pure black (max 0)
			// also keeps l at 0.
			this.h = this.s = this.l = 0.0
							;
			
			double	r	= this.r / 255.0
							,
					g	= this.g / 255.0
							,
					b	= this.b / 255.0
							;
			
			double	max = java.lang.Math.max(java.lang.Math.max(r, g), b)
							,
					min = java.lang.Math.min(java.lang.Math.min(r, g), b)
							;
			
			// Example: RGB 255,128,0 scales to 1, about 0.502 and 0, giving delta 1, l 0.5, s 1
			// and h about 30.1 degrees.
			if(max != 0){
				double delta = max - min
									;
				
				this.l = (max + min) / 2.0
									;
				
				if(delta != 0.0){
					// A nonzero delta means l is strictly between 0 and 1, so the denominator
					// cannot be zero.
					this.s = delta / (1 - java.lang.Math.abs(2.0 * this.l - 1))
										;
					if(r == max){
						this.h = 60.0 * (g - b) / delta
										;
					}else if(g == max){
						this.h = 60.0 * (b - r) / delta + 120.0
										;
					}else{
						this.h = 60.0 * (r - g) / delta + 240.0
										;
					}
					
					// The red-max branch is negative when blue exceeds green, so it wraps into
					// 0..360.
					if(this.h < 0.0){
						this.h += 360.0
											;
					}
				}
			}
		}
		
		// hue, lightness and saturation back to RGB (0-255)
		private void calcRGB(){
			double	r = 0.0,
					g = 0.0,
					b = 0.0;
			
			// With zero saturation all three channels equal the lightness scaled to 255.
			if(this.s == 0.0){
				this.r = java.lang.Math.round(this.l * 255.0);
				this.g = this.r;
				this.b = this.r;
			}else{
				// i is the 60-degree sector and f the position inside it; c is the chroma, x the
				// top channel, y the bottom channel, p the channel rising across the sector and q
				// the one falling. For h 30, l 0.5 and s 1: i 0, f 0.5, c 1, x 255, y 0, p 127.5.
				double	i = java.lang.Math.floor(this.h / 60.0)
								,
						f = this.h / 60.0 - i
								,
						c = (1.0 - java.lang.Math.abs(2 * this.l - 1)) * this.s
								,
						x = (this.l + c / 2.0) * 255.0
								,
						y = (this.l - c / 2.0) * 255.0
								,
						p = (this.l + c * (f - 0.5)) * 255.0
								,
						q = (this.l + c *(1 - f -0.5)) * 255.0
								;
				
				switch((int)i){
					case 0:
						r = x;
						g = p;
						b = y;
						break;
					case 1:
						r = q;
						g = x;
						b = y;
						break;
					case 2:
						r = y;
						g = x;
						b = p;
						break;
					case 3:
						r = y;
						g = q;
						b = x;
						break;
					case 4:
						r = p;
						g = y;
						b = x;
						break;
					case 5:
						r = x;
						g = y;
						b = q;
						break;
				}
				this.setRgb(r, g, b);
			}
		}
	}
	
	/**
	 * h is in degrees and l and s are in percent, all as taken from the sliders; each result goes
	 * to the same index in filterpixels, which must be at least as long as source.
	 */
	private void filterHLS(int[] source, double h, double l, double s){
		COLORVAL	colorval = new COLORVAL()
								;
		int			x;
		for(x = 0; x < source.length; x++){
			int color = source[x];
			// Fully transparent pixels are copied unchanged, with no HSL conversion.
			if(Color.alpha(color) == 0){
				filterpixels[x] = color
									;
			}else{
				colorval.setColor(color)
									;
				colorval.calcHLS()
									;
				
				colorval.h += h
									;
				// Keeps hue in 0..360, for example 300 plus 100 becomes 40.
				if(colorval.h < 0){
					colorval.h += 360
										;
				}
				if(colorval.h >= 360){
					colorval.h -= 360
										;
				}
				
				// Only coloured pixels get the saturation shift; greys have no hue, so they stay
				// grey.
				if(colorval.s > 0){
					colorval.s = java.lang.Math.min(1.0, java.lang.Math.max(0.0, colorval.s + s/100.0))
										;
				}
				// Example: l 0.5 with +100 becomes 1.0, which is white.
				colorval.l = java.lang.Math.min(1.0, java.lang.Math.max(0.0, colorval.l + l/100.0))
									;
				colorval.calcRGB()
									;
				filterpixels[x] = colorval.getColor()
									;
			}
		}
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
	 * thread between them.
	 */
	class ExecTask extends AsyncTask<Void, Void, Void>{
		public ExecTask(){
			
		}
		
		@Override
		protected void onPreExecute(){
			progressDialog = new ProgressDialog(mActivity)
								;
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
								;
			Resources	res = mActivity.getResources()
								;
			progressDialog.setMessage(res.getString(R.string.tool_filter_progmessage))
								;
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
								;
			progressDialog.show()
								;
			
			// The first run snapshots the layer and allocates both buffers; later runs reuse that
			// snapshot and call startEdit with false.
			if(sourcepixels == null){
				mLayer.startEdit(true)
									;
				Bitmap	bm = mLayer.editBitmap
									;
				int		w = bm.getWidth()
										,
						h = bm.getHeight()
										;
				
				sourcepixels = new int[w * h]
									;
				bm.getPixels(sourcepixels, 0, w, 0, 0, w, h)
									;
				
				filterpixels = new int[sourcepixels.length]
									;
			}else{
				mLayer.startEdit(false)
									;
			}
		}
		
		@Override
		protected Void doInBackground(Void... params){
			// Slider progress is turned back into signed adjustments; the brightness value is
			// passed in the lightness position.
			filterHLS(sourcepixels, mHueBar.getProgress() + SLIDEOFF_HUE, mBriBar.getProgress() + SLIDEOFF_BRI, mSatBar.getProgress() + SLIDEOFF_SAT)
								;
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			Bitmap	bm = mLayer.editBitmap
							;
			int		w = bm.getWidth()
									,
					h = bm.getHeight()
									;
			Rect	bound = new Rect()
									;
			bound.left = 0
									;
			bound.top = 0
									;
			bound.right = w
									;
			bound.bottom = h
									;
			
			// The snapshot is written back first, so the layer holds the unfiltered image rather
			// than an earlier preview before the filtered pixels replace it.
			if(inPreview == false && sourcepixels != null){
				bm.setPixels(sourcepixels, 0, w, 0, 0, w, h)
									;
				mLayer.copyEdit(bound)
									;
			}
			
			bm.setPixels(filterpixels, 0, w, 0, 0, w, h)
							;
			// A preview leaves the edit and the overlay open; Apply finishes the edit over the
			// full bounds and closes the overlay.
			if(inPreview){
				mLayer.copyEdit(bound)
								;
				progressDialog.dismiss()
								;
			}else{
				mLayer.finishEdit(bound, true, false)
								;
				progressDialog.dismiss()
								;
				
				mOverlay.close()
								;
			}
		}
	}
	
	private static final String		LOG_TAG = "FilterColor"
									;
}
