/*
 * Edits an ARGB colour through an overlay panel: a hue/saturation/value wheel sets red, green and
 * blue, a seek bar sets alpha, and a grid of stored colours replaces the whole colour. The
 * constructor inflates the panel, links the wheel and grid back to this picker, then seeds every
 * control from the activity's current colour. The four channel fields and currentColor are the
 * shared state. Each change goes to the toolbox at once, but the activity's own colour is written
 * only when the overlay's finish handler runs.
 */
package com.telledex.android.brushpainter.ui;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telledex.android.brushpainter.BrushPainterActivity;

import jp.co.telteno.tabpaint.R;

public class ColorPicker implements SeekBar.OnSeekBarChangeListener {
    private static final String LOG_TAG = "ColorPicker";

    private BrushPainterActivity mActivity;
    /**
     * Channel values in 0..255; they are what currentColor is rebuilt from and what the finish
     * handler writes back.
     */
    private int alpha, red, green, blue;
    public int currentColor;

    private TextView valueRed, valueGreen, valueBlue, valueAlpha, valueAlphaPer;
    private SeekBar seekAlpha;
    ColorView colorView;

    public ColorPicker(BrushPainterActivity activity, View v) {
        mActivity = activity;
        Overlay overlay = activity.mOverlay;
        // The panel layout must be placed in the overlay first, because every lookup below
        // searches the overlay for its views.
        overlay.setChild(v, R.layout.colorpicker, onFinish, true, true);

        seekAlpha = (SeekBar) overlay.findViewById(R.id.seekBarAlpha);
        valueRed = (TextView) overlay.findViewById(R.id.valueRed);
        valueGreen = (TextView) overlay.findViewById(R.id.valueGreen);
        valueBlue = (TextView) overlay.findViewById(R.id.valueBlue);
        valueAlpha = (TextView) overlay.findViewById(R.id.valueAlpha);
        valueAlphaPer = (TextView) overlay.findViewById(R.id.valueAlphaPer);
        colorView = (ColorView) overlay.findViewById(R.id.colorView);
        // Back-references let the wheel call setNoAlphaColor and the grid call setCurrentColor on
        // this picker.
        colorView.picker = this;
        DefColorView defColor = (DefColorView) overlay.findViewById(R.id.defcolor);
        defColor.picker = this;

        initialize();
    }

    public void initialize() {
        // A maximum of 255 makes the seek bar's progress equal the alpha byte, so no scaling is
        // needed in onProgressChanged.
        seekAlpha.setMax(255);
        seekAlpha.setOnSeekBarChangeListener(this);
        int color = mActivity.mColor.currentColor;
        setCurrentColor(color);
        colorView.setCurrentColor(color);
    }

    /**
     * Handed to the overlay as its finish callback; it rebuilds the activity colour from the four
     * channel fields rather than from currentColor.
     */
    Handler onFinish = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // put the colour back into the main activity
            mActivity.mColor.setARGB(alpha, red, green, blue);
        }// end handleMessage()
    };// end onFinish event handler

    /**
     * Replaces all four channels, including alpha. Only the seek bar is set for alpha; its change
     * callback updates the alpha labels.
     */
    public void setCurrentColor(int c) {
        currentColor = c;
        alpha = Color.alpha(c);
        red = Color.red(c);
        green = Color.green(c);
        blue = Color.blue(c);
        valueRed.setText(Integer.toString(red));
        valueGreen.setText(Integer.toString(green));
        valueBlue.setText(Integer.toString(blue));
        seekAlpha.setProgress(alpha);
        // The seek bar reports a change only when its progress actually moves, so a zero alpha on
        // a bar already at zero would leave the alpha labels unset; they are written directly
        // here.
        if (alpha == 0) {
            valueAlpha.setText("0");
            valueAlphaPer.setText("0");
        }
        mActivity.mToolbox.setColor(currentColor);
    }

    /**
     * Takes only red, green and blue from c and keeps the current alpha. For example, with alpha
     * 128, an opaque red from the wheel yields currentColor 0x80FF0000.
     */
    public void setNoAlphaColor(int c) {
        red = Color.red(c);
        green = Color.green(c);
        blue = Color.blue(c);
        valueRed.setText(Integer.toString(red));
        valueGreen.setText(Integer.toString(green));
        valueBlue.setText(Integer.toString(blue));
        currentColor = Color.argb(alpha, red, green, blue);
        mActivity.mToolbox.setColor(currentColor);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        alpha = seekBar.getProgress();
        valueAlpha.setText(Integer.toString(alpha));
        // Integer percentage that rounds down: alpha 128 gives 128*100/255 = 50.
        valueAlphaPer.setText(Integer.toString(alpha * 100 / 255));
        currentColor = Color.argb(alpha, red, green, blue);
        mActivity.mToolbox.setColor(currentColor);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
