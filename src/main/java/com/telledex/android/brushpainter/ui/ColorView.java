/*
 * Draws a hue ring around a square whose saturation runs left to right and whose value runs top to
 * bottom, and turns touches on either into a colour for the picker. onMeasure computes the
 * geometry, and drawing happens with the origin moved to the view centre. selectedHSV holds the
 * chosen hue, saturation and value. updateColor rebuilds the hue marker, the square's shader and
 * the pointer position from it, so it must run after selectedHSV or the size changes. Touches
 * write selectedHSV and pass the new opaque colour to the picker's setNoAlphaColor.
 */
package com.telledex.android.brushpainter.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telledex.android.brushpainter.Config;

public class ColorView extends View {
    public static final String LOG_TAG = "ColorView";

    /**
     * Width of the hue ring stroke; it also sets the ring's inner edge for hit testing in
     * onTouchEvent.
     */
    private static final float CENTER_RADIUS = 25;
    private static final float POINTER_R = 7;

    private static final int[] HUE_COLORS = { 0xFF00FF80, 0xFF00FFFF, 0xFF0080FF, 0xFF0000FF, 0xFF8000FF,
            0xFFFF00FF, 0xFFFF0080, 0xFFFF0000, 0xFFFF8000, 0xFFFFFF00, 0xFF80FF00, 0xFF00FF00, 0xFF00FF80 };

    private int selectedColor = Color.RED;
    private float[] selectedHSV = { 0, 0, 0 };

    private int cx, cy, width, height;
    private RectF cRectF = new RectF();
    private RectF rRectF = new RectF();
    private RectF dRectF = new RectF();

    private Paint mPaintC;
    private Paint mPaintR;
    private Paint mPaintW;
    private Paint mPaintP;
    /**
     * Static scratch array for HSV conversions, shared by every instance of this view.
     */
    private static float[] calcHSV = { 1, 1, 1 };

    private LinearGradient valueGradient;
    private float rr, rectPx, rectPy;
    private int fillHueColor = 0;
    private Path hPath = new Path();

    public ColorPicker picker;

    public ColorView(Context context) {
        super(context);
        init(context);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The sweep gradient is centred at (0,0), which matches the translated origin used in
        // onDraw.
        Shader s = new SweepGradient(0, 0, HUE_COLORS, null);
        mPaintC = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintC.setStyle(Paint.Style.STROKE);
        mPaintC.setStrokeWidth(CENTER_RADIUS);
        mPaintC.setShader(s);

        mPaintR = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintR.setStyle(Paint.Style.FILL);

        mPaintW = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintW.setStyle(Paint.Style.STROKE);
        mPaintW.setStrokeWidth(1);
        mPaintW.setColor(Color.GRAY);

        mPaintP = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintP.setStyle(Paint.Style.STROKE);
        mPaintP.setStrokeWidth(2);
        mPaintP.setColor(Color.GRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (Config.DEBUG)
            Log.d(LOG_TAG, "onMeasure");

        width = getMeasuredWidth();
        height = getMeasuredHeight();
        cx = width / 2;
        cy = height / 2;

        cRectF.set(-cx, -cy, cx, cy);
        float r = cx - CENTER_RADIUS / 2;
        // Half the side of the square. r is the mid-line of the ring, so rr = (cx - CENTER_RADIUS)
        // / 1.7; with cx = 200 that is 175 / 1.7 ≈ 102.9, which leaves the square's corners inside
        // the ring.
        rr = (r - CENTER_RADIUS / 2) / 1.7f;
        rRectF.set(-rr, -rr, rr, rr);

        // Vertical white-to-black gradient across the square; updateColor multiplies it with the
        // horizontal hue gradient.
        valueGradient = new LinearGradient(-rr, -rr, -rr, rr, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);

        // The marker path, the square shader and the pointer all depend on cx, cy and rr, so they
        // are rebuilt once the size is known.
        updateColor();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(cx, cy);

        // draw hue circle
        dRectF.set(cRectF);
        dRectF.inset(1, 1);
        canvas.drawOval(dRectF, mPaintW);
        // Each inset moves half the ring width plus one pixel inward, so the coloured stroke sits
        // between the outer and inner gray outlines.
        dRectF.inset(CENTER_RADIUS / 2 + 1, CENTER_RADIUS / 2 + 1);
        canvas.drawOval(dRectF, mPaintC);
        dRectF.inset(CENTER_RADIUS / 2 + 1, CENTER_RADIUS / 2 + 1);
        canvas.drawOval(dRectF, mPaintW);

        dRectF.set(rRectF);
        canvas.drawRect(dRectF, mPaintW);
        dRectF.inset(1, 1);
        canvas.drawRect(dRectF, mPaintR);

        canvas.drawPath(hPath, mPaintP);
        // select the position into gradient
        canvas.drawCircle(rectPx, rectPy, POINTER_R, mPaintP);

        canvas.restore();
    }

    /**
     * Linear interpolation of one channel: s=0, d=255, p=0.5 gives 0 + round(127.5) = 128.
     */
    private static int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }

    /**
     * Maps unit in [0,1] onto the colour stops. With 13 stops, unit 0.5 gives p = 6.0, so the
     * result is exactly colors[6]; values between stops blend the two neighbours channel by
     * channel.
     */
    private static int interpColor(int colors[], float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }
        float p = unit * (colors.length - 1);
        int i = (int) p;
        p -= i;

        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    public void updateColor() {
        // Wraps the rotated angle back into the 0..360 range used for the marker.
        float rotate = selectedHSV[0] + 30f;
        if (rotate > 360f)
            rotate -= 360f;
        // The two edge angles lie 3 degrees either side of the marker centre; the coordinates are
        // negated below, which places the wedge on the opposite side of the centre.
        float x0 = (float) Math.cos((rotate + 3) * Math.PI / 180);
        float y0 = (float) Math.sin((rotate + 3) * Math.PI / 180);
        float x1 = (float) Math.cos((rotate - 3) * Math.PI / 180);
        float y1 = (float) Math.sin((rotate - 3) * Math.PI / 180);
        hPath.reset();
        hPath.moveTo(-x0 * cx, -y0 * cy);
        hPath.lineTo(-x0 * (cx - CENTER_RADIUS), -y0 * (cy - CENTER_RADIUS - 2));
        hPath.lineTo(-x1 * (cx - CENTER_RADIUS), -y1 * (cy - CENTER_RADIUS - 2));
        hPath.lineTo(-x1 * cx, -y1 * cy);
        hPath.lineTo(-x0 * cx, -y0 * cy);

        // Full saturation and value give the pure hue used at the square's right edge.
        calcHSV[0] = selectedHSV[0];
        calcHSV[1] = 1f;
        calcHSV[2] = 1f;
        fillHueColor = Color.HSVToColor(calcHSV);
        
        Shader s = new LinearGradient(-rr, -rr, rr, -rr, Color.WHITE, fillHueColor, Shader.TileMode.CLAMP);
        // MULTIPLY keeps white at top-left, the pure hue at top-right and black along the bottom
        // edge.
        ComposeShader shader = new ComposeShader(valueGradient, s, PorterDuff.Mode.MULTIPLY);
        mPaintR.setShader(shader);

        // show the selected position on the gradient
        rectPx = (selectedHSV[1] - 0.5f) * rRectF.width();
        rectPy = (0.5f - selectedHSV[2]) * rRectF.height();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - cx;
        float y = event.getY() - cy;
        float distance = (float) Math.sqrt(x * x + y * y);

        boolean inRing = false;
        boolean inSquare = false;
        // Hit testing uses cx as the outer radius for both axes; a point counts for the ring only
        // between the outer edge and one ring width inward, otherwise it counts for the square
        // only if it lies inside rRectF.
        if (distance <= cx) {
            if (distance > cx - CENTER_RADIUS) {
                inRing = true;
            } else if (rRectF.left <= x && x <= rRectF.right && rRectF.top <= y && y <= rRectF.bottom) {
                inSquare = true;
            }
        }

        // Down, move and up all share the same handling, so dragging updates the colour
        // continuously; any other action is ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                if (inRing) {
                    float angle = (float) Math.atan2(y, x);
                    // need to turn angle [-PI ... PI] into unit [0....1]
                    float unit = (float) (angle / (2 * Math.PI));
                    if (unit < 0) {
                        unit += 1;
                    }

                    selectedColor = interpColor(HUE_COLORS, unit);
                    // Only the hue of the interpolated colour is kept, so the current saturation
                    // and value survive a hue change.
                    Color.colorToHSV(selectedColor, calcHSV);
                    selectedHSV[0] = calcHSV[0];
                    selectedColor = Color.HSVToColor(selectedHSV);

                    // The hue changed, so the marker and the square shader must be rebuilt before
                    // redrawing.
                    updateColor();
                    picker.setNoAlphaColor(selectedColor);
                    invalidate();
                    break;
                } else if (inSquare) {
                    rectPx = x;
                    rectPy = y;
                    
                    // Saturation and value are not clamped here, but the square hit test keeps x
                    // and y within rRectF, which keeps both in 0..1.
                    selectedHSV[1] = x / rRectF.width() + 0.5f;
                    selectedHSV[2] = 0.5f - y / rRectF.height();
                    selectedColor = Color.HSVToColor(selectedHSV);

                    picker.setNoAlphaColor(selectedColor);
                    invalidate();
                    break;
                }
        }
        return true;
    }

    /**
     * Sets only selectedHSV and requests a redraw. The marker and shader stay stale until
     * updateColor runs, which onMeasure does on first layout and the grid does after each pick.
     */
    public void setCurrentColor(int color) {
        selectedColor = color;
        Color.colorToHSV(selectedColor, selectedHSV);

        invalidate();
    }
}
