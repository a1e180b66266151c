/*
 * Shows a grid of swatches, first the user's stored colours and then the preset colours, wrapped
 * every NUM_ROW cells, and applies a tapped swatch to the picker. A user slot holding 0 is empty
 * and shows an add icon; tapping it stores the picker's current colour there. Tapping a filled
 * user slot selects that colour and opens a small menu whose delete action empties the slot again.
 * Each tap ends by pushing the chosen colour into the picker and its wheel view and rebuilding the
 * wheel.
 */
package com.telledex.android.brushpainter.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telledex.android.brushpainter.BrushPainterActivity;
import com.telledex.android.brushpainter.Config;
import com.telledex.android.brushpainter.Presets;

import jp.co.telteno.tabpaint.R;

/**
 * The grid view widget for Colour Picker module
 */
public class DefColorView extends View implements View.OnTouchListener {
    public static final String LOG_TAG = "DefColorView";

    private BrushPainterActivity activity;
    public ColorPicker picker;

    private int width, height;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintW = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintBG = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Cell edge length in pixels; onMeasure replaces it with the width split into NUM_ROW cells.
     */
    private int size = 40;
    /**
     * Number of cells per grid row, used both for drawing and for turning a touch into a cell
     * index.
     */
    public static final int NUM_ROW = 7;

    private Bitmap addBitmap;
    private int addBitmapWidth;
    private static final int padding = 3;

    public DefColorView(Context context) {
        super(context);
        // The layout editor skips setup, because init casts the context to the activity and loads
        // resources.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public DefColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    void init(Context context) {
        // The view must be inflated with the painter activity as its context, or this cast fails.
        activity = (BrushPainterActivity) context;
        setOnTouchListener(this);
        paintW.setStrokeWidth(0);
        paintW.setColor(context.getResources().getColor(R.color.item_border));
        paintW.setStyle(Paint.Style.STROKE);

        addBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.color_plus);
        addBitmapWidth = addBitmap.getWidth();
        Bitmap bgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.canvas_bg);
        // The tiled background is drawn under each swatch so that translucent colours show over it
        // rather than over the view behind.
        Shader s = new BitmapShader(bgBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paintBG.setShader(s);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (Config.DEBUG)
            Log.d(LOG_TAG, "onMeasure");

        width = getMeasuredWidth();
        height = getMeasuredHeight();
        size = width / NUM_ROW;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (isInEditMode())
            return;

        // x and y carry on from the user loop into the preset loop, so the presets start in the
        // cell right after the last user slot.
        int x = 0;
        int y = 0;

        // draw user defined colors
        for (int c : activity.mColor.userColors) {
            canvas.drawRect(x + padding, y + padding, x + size - padding, y + size - padding, paintW);
            if (c == 0) {
                // An empty slot shows the add bitmap centred in the cell; it is treated as square,
                // using its width for both offsets.
                canvas.drawBitmap(addBitmap, x + (size - addBitmapWidth) / 2, y + (size - addBitmapWidth) / 2, null);
            } else {
                paint.setColor(c);
                // The fill starts one pixel inside the border on the top and left so the gray
                // outline stays visible.
                canvas.drawRect(x + padding + 1, y + padding + 1, x + size - padding, y + size - padding, paintBG);
                canvas.drawRect(x + padding + 1, y + padding + 1, x + size - padding, y + size - padding, paint);
            }

            x += size;
            // After NUM_ROW cells, x returns to the left edge and y moves down one row.
            if (x >= size * NUM_ROW) {
                x = 0;
                y += size;
            }
        }

        // draw preset colors
        for (int c : Presets.defColors) {
            paint.setColor(c);
            canvas.drawRect(x + padding, y + padding, x + size - padding, y + size - padding, paintW);
            canvas.drawRect(x + padding + 1, y + padding + 1, x + size - padding, y + size - padding, paintBG);
            canvas.drawRect(x + padding + 1, y + padding + 1, x + size - padding, y + size - padding, paint);

            x += size;
            if (x >= size * NUM_ROW) {
                x = 0;
                y += size;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the initial press selects; returning true for the other actions still consumes
        // them.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        }

        // decide the color
        float touchX = event.getX();
        float touchY = event.getY();
        int gridX = (int) touchX / size;
        int gridY = (int) touchY / size;
        // Row-major cell index. With size 40, a tap at (130, 90) gives gridX 3 and gridY 2, so
        // cell 17; if there are 14 user slots, that cell is preset 3.
        int touchedGrid = (gridY * NUM_ROW) + gridX;

        // A tap beyond the last cell keeps the current colour.
        int newColor = picker.currentColor;
        if (touchedGrid < activity.mColor.userColors.length && picker != null) {
            newColor = activity.mColor.userColors[touchedGrid];
            // A zero slot is empty: it is filled with the picker's colour, and the grid is redrawn
            // to show the new swatch.
            if (newColor == 0) {
                activity.mColor.userColors[touchedGrid] = picker.currentColor;
                if (Config.DEBUG)
                    Log.d(LOG_TAG, "new color: index=" + touchedGrid + ", color=" + Integer.toHexString(picker.currentColor));
                newColor = picker.currentColor;
                invalidate();
            } else {
                // show the operation menu for this user color
                int wloc[] = new int[2];
                v.getLocationInWindow(wloc);
                ColorOpListener listener = new ColorOpListener(touchedGrid);
                // The menu opens near the touch point, converted to window coordinates and shifted
                // 20 pixels left; the selected colour below is still applied.
                activity.mSubOverlay.setChild((int) (wloc[0] + touchX - 20), (int) (wloc[1] + touchY), R.layout.color_op);
                activity.mSubOverlay.childView.findViewById(R.id.delete_color).setOnClickListener(listener);
            }
        } else if (touchedGrid < activity.mColor.userColors.length + Presets.defColors.length && picker != null) {
            // Preset cells follow the user cells, so the user-slot count is subtracted to get the
            // preset index.
            newColor = Presets.defColors[touchedGrid - activity.mColor.userColors.length];
        }
        if (Config.DEBUG)
            Log.d(LOG_TAG, "touch=" + touchedGrid + ",color=" + Integer.toHexString(newColor));
        // The picker updates its channels, labels and toolbox first. The wheel then takes the
        // resulting colour and must have updateColor called, because setCurrentColor on the wheel
        // does not rebuild its marker or shader.
        picker.setCurrentColor(newColor);
        picker.colorView.setCurrentColor(picker.currentColor);
        picker.colorView.updateColor();
        return true;
    }

    /**
     * Each menu gets its own listener, which remembers the slot index that was tapped when the
     * menu opened.
     */
    private class ColorOpListener implements View.OnClickListener {
        int index;

        /**
         * @param index index of the user color the menu operates on
         */
        public ColorOpListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.delete_color:
                    // Setting the slot to 0 turns it back into an empty add cell on the next draw.
                    activity.mColor.userColors[index] = 0;
                    invalidate();
                    break;
            }
            // The sub-overlay closes after any click handled here, including clicks whose id
            // matches no case.
            activity.mSubOverlay.close();
        }

    }
}
