/*
 * Draws rectangles, ellipses, straight lines and quadratic curves onto the layer's edit canvas,
 * redrawing the whole preview on every move and committing it to the layer on release. A curve
 * takes two gestures: the first drag places its endpoints as a straight line (step 0), the second
 * drags a control point (step 1), and the commit sets step 2, which the next touchStart resets to
 * 0. Each shape keeps its own size, fill and antialias values in shapeConfig, copied from
 * shapePreset, edited through setAttribute, shown by getDetail and saved to SharedPreferences as
 * comma-separated strings. All drawing from touch handlers happens while aPainter.drawLock is
 * held.
 */
package com.telledex.android.brushpainter.engine;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.widget.ImageView;

import com.telledex.android.brushpainter.Config;

import java.util.Map;

import jp.co.telteno.tabpaint.R;

public class PenTypeShape extends AbstractPen {
    private static final String LOG_TAG = "PenTypeShape";
    private static final String NAME_RECTANGLE = "rectangle";
    private static final String NAME_ELLIPSE = "ellipse";
    private static final String NAME_LINE = "line";
    private static final String NAME_CURVE = "curve";

    /**
     * These indices select rows of shapePreset, shapeConfig and subTools and are the values of
     * mPenSubType, so their order must match those tables.
     */
    private static final int SHAPE_RECTANGLE = 0;
    private static final int SHAPE_ELLIPSE = 1;
    private static final int SHAPE_LINE = 2;
    private static final int SHAPE_CURVE = 3;

    // per shape: { size, fill, antialias }
    private Object[][] shapePreset = {
            { 10.0f, false, false },
            { 10.0f, false, true },
            { 10.0f, false, true },
            { 10.0f, false, true },
    };

    /**
     * Each row holds the name, label string, toolbar drawable and a flag; updateToolbox reads
     * column 2 and getDetail column 1.
     */
    private static Object[][] subTools = {
            { NAME_RECTANGLE, R.string.tool_name_rectangle, R.drawable.toolbar_rectangle, false },
            { NAME_ELLIPSE, R.string.tool_name_ellipse, R.drawable.toolbar_ellipse, false },
            { NAME_LINE, R.string.tool_name_line, R.drawable.toolbar_line, false },
            { NAME_CURVE, R.string.tool_name_curve, R.drawable.toolbar_curve, false },
    };

    private RectF rectF = new RectF();
    private RectF clipRect = new RectF();
    /**
     * left/top is where the drag began and right/bottom where it is now; for lines and curves
     * these are the two endpoints, not a sorted rectangle.
     */
    private float left;
    private float top;
    private float right;
    private float bottom;
    /**
     * The point the finger chose for the curve to pass through; drawShape derives the real
     * quadratic control point from it.
     */
    private float controlX;
    private float controlY;
    /**
     * CLEAR mode wipes the edit canvas before each redraw, so earlier preview frames do not pile
     * up.
     */
    private Paint clearPaint = new Paint();
    private Object[][] shapeConfig;
    /**
     * 0 places endpoints, 1 means a curve waits for its control point, 2 means the shape was
     * committed.
     */
    private int currentStep = 0;

    public PenTypeShape(DrawingPen _aParent) {
        super(_aParent);

        penType = DrawingPen.TYPE_SHAPE;
        aPenName = R.string.tool_shape;
        STATE_PENCONFIG = "DrawingPen.Shape";
        aPaint.setAntiAlias(true);
        aPaint.setStyle(Paint.Style.STROKE);
        aPaint.setStrokeCap(Paint.Cap.BUTT);
        aPaint.setStrokeJoin(Paint.Join.MITER);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The class's table is handed to the base class before setupSubMenu runs.
        super.subTools = subTools;

        setupSubMenu();
        initState();
    }

    @Override
    public void initState() {
        // Copies element by element, so later edits to shapeConfig leave shapePreset untouched and
        // every call restores all four shapes to the presets.
        shapeConfig = new Object[shapePreset.length][shapePreset[0].length];
        for (int i = 0; i < shapePreset.length; i++) {
            for (int j = 0; j < shapePreset[i].length; j++) {
                shapeConfig[i][j] = shapePreset[i][j];
            }
        }

        aPaint.setStrokeWidth((Float) shapeConfig[mPenSubType][0]);
        // The dirty inset is twice the stroke width, e.g. 20 for a 10 px stroke, so the edges of
        // thick strokes stay within the redrawn area.
        aDirtyInset = (Float) shapeConfig[mPenSubType][0] * 2.0f;
    }

    @Override
    public void saveState(SharedPreferences.Editor editor) {
        editor.putInt(STATE_PENCONFIG, mPenSubType);
        if (Config.DEBUG) {
            Log.d(LOG_TAG, "save pen=" + mPenSubType);
        }
        // Each shape is saved under STATE_PENCONFIG + "." + index, e.g. "10.0,false,true" for the
        // ellipse preset; column 0 is always written as a Float.
        for (int i = 0; i < shapeConfig.length; i++) {
            Object[] aSubConfig = shapeConfig[i];
            String toSaveConfig = Float.toString((Float) shapeConfig[i][0]);
            for (int j = 1; j < aSubConfig.length; j++) {
                if (aSubConfig[j] instanceof Float) {
                    toSaveConfig += "," + Float.toString((Float) aSubConfig[j]);
                }
                if (aSubConfig[j] instanceof Integer) {
                    toSaveConfig += "," + Integer.toString((Integer) aSubConfig[j]);
                }
                if (aSubConfig[j] instanceof Boolean) {
                    toSaveConfig += "," + Boolean.toString((Boolean) aSubConfig[j]);
                }
            }
            if (Config.DEBUG) {
                Log.d(LOG_TAG, "saveState=" + toSaveConfig);
            }
            editor.putString(STATE_PENCONFIG + "." + i, toSaveConfig);
        }
    }

    @Override
    public void restoreState(SharedPreferences prefs) {
        try {
            // Falls back to the rectangle when no subtype is saved, or when reading or selecting
            // it throws.
            mPenSubType = prefs.getInt(STATE_PENCONFIG, SHAPE_RECTANGLE);
            if (Config.DEBUG) {
                Log.d(LOG_TAG, "restore subtype=" + mPenSubType);
            }
            selectPen(mPenSubType);
        } catch (Exception e) {
            if (Config.DEBUG) {
                e.printStackTrace();
            }
            mPenSubType = SHAPE_RECTANGLE;
        }
        for (int j = 0; j < shapeConfig.length; j++) {
            String toLoadConfig = prefs.getString(STATE_PENCONFIG + "." + j, null);
            if (toLoadConfig != null) {
                if (Config.DEBUG) {
                    Log.d(LOG_TAG, "restoreState " + j + ":" + toLoadConfig);
                }
                String[] configValues = toLoadConfig.split(",");
                // Each saved field is parsed according to the type now held in that slot; extra
                // fields are ignored and missing ones keep their current value.
                for (int i = 0; i < configValues.length && i < shapeConfig[j].length; i++) {
                    if (shapeConfig[j][i] instanceof String) {
                        shapeConfig[j][i] = configValues[i];
                    }
                    if (shapeConfig[j][i] instanceof Float) {
                        shapeConfig[j][i] = Float.parseFloat(configValues[i]);
                    }
                    if (shapeConfig[j][i] instanceof Integer) {
                        shapeConfig[j][i] = Integer.parseInt(configValues[i]);
                    }
                    if (shapeConfig[j][i] instanceof Boolean) {
                        shapeConfig[j][i] = Boolean.parseBoolean(configValues[i]);
                    }
                }
            }
        }
        // Reapplies width and inset for the restored subtype, since both come from the shape's
        // loaded size.
        aPaint.setStrokeWidth((Float) shapeConfig[mPenSubType][0]);
        aDirtyInset = (Float) shapeConfig[mPenSubType][0] * 2.0f;
    }

    @Override
    public void updateToolbox() {
        ((ImageView) aActivity.mToolbox.mTools[penType]).setImageResource((Integer) subTools[mPenSubType][2]);
    }

    /**
     * Rebuilds the full preview: clears the edit canvas, repaints the layer's bitmap as a base in
     * erase or alpha-lock mode (where dst_out and src_atop need the existing pixels), then draws
     * the shape for the current subtype.
     */
    private void drawShape(Canvas canvas) {
        // A drag that has not moved, or the zeroed coordinates after a commit, draws nothing.
        if (left == right && top == bottom) {
            return;
        }
        // Fill is ignored while a curve is still at step 0, so its guide line stays stroked.
        if ((Boolean) shapeConfig[mPenSubType][1] && !(mPenSubType == SHAPE_CURVE && currentStep == 0)) {
            aPaint.setStyle(Paint.Style.FILL);
        } else {
            aPaint.setStyle(Paint.Style.STROKE);
        }
        aPaint.setAntiAlias((Boolean) shapeConfig[mPenSubType][2]);
        canvas.drawPaint(clearPaint);
        if (eraseMode || aLayer.currentLayer.alphalock) {
            aLayer.editBitmap.eraseColor(Color.TRANSPARENT);
            canvas.drawBitmap(aLayer.currentLayer.bitmap, 0, 0, null);
        }
        rectF.set(left, top, right, bottom);
        if (mPenSubType == SHAPE_RECTANGLE) {
            canvas.drawRect(rectF, aPaint);
        } else if (mPenSubType == SHAPE_ELLIPSE) {
            canvas.drawOval(rectF, aPaint);
        } else if (mPenSubType == SHAPE_LINE || (mPenSubType == SHAPE_CURVE && currentStep == 0)) {
            rectF.set(left, top, right, bottom);
            if (Config.DEBUG) {
                Log.d(LOG_TAG, "draw line");
            }
            canvas.drawLine(left, top, right, bottom, aPaint);
        } else if (mPenSubType == SHAPE_CURVE && currentStep != 0) {
            if (!eraseMode && !aLayer.currentLayer.alphalock) {
                aLayer.editBitmap.eraseColor(Color.TRANSPARENT);
            }
            if (Config.DEBUG) {
                Log.d(LOG_TAG, "draw curve");
            }
            aPath.reset();
            aPath.moveTo(left, top);
            // A quadratic's midpoint is (start + 2*control + end) / 4, so control = 2*touch -
            // (start+end)/2 makes the curve pass through the touched point; with top = bottom = 0
            // and controlY = 40, ctlY = 80 and the midpoint lands at y = 40.
            float ctlX = controlX * 2 - (left + right) / 2;
            float ctlY = controlY * 2 - (top + bottom) / 2;
            aPath.quadTo(ctlX, ctlY, right, bottom);
            canvas.drawPath(aPath, aPaint);
        }
    }

    @Override
    public boolean touchStart(PenEvent ev) {
        // Set to true again only when a curve pauses to wait for its control point.
        aNeedEditDraw = false;
        // A new touch after a commit starts a new shape.
        if (currentStep == 2) {
            currentStep = 0;
        }
        // At step 1 the touch only moves the control point; the edit session and paint from step 0
        // stay as they are.
        if (currentStep == 1) {
            controlX = ev.x;
            controlY = ev.y;
        }
        if (currentStep == 0) {
            if (aActivity.mColor.currentColor == Color.TRANSPARENT) {
                // erase mode
                eraseMode = true;
            } else {
                eraseMode = false;
            }
            // The bound starts at the touch point and grows by union in touchMove and touchEnd.
            aBoundF.set(ev.x, ev.y, ev.x, ev.y);

            // backup current layer
            aLayer.startEdit(aCopyEditLayer | eraseMode | aLayer.currentLayer.alphalock);
            left = ev.x;
            top = ev.y;
            right = ev.x;
            bottom = ev.y;

            // setup Paint
            aPaint.setColor(aActivity.mColor.currentColor);
            if (aActivity.mColor.currentColor == Color.TRANSPARENT) {
                // Erase mode
                aPaint.setColor(Color.BLACK);
                aPaint.setXfermode(dst_out);
            } else if (aLayer.currentLayer.alphalock) {
                // Draw only if alpha lock
                aPaint.setXfermode(src_atop);
            } else {
                // Just draw
                aPaint.setXfermode(null);
            }
        }
        return true;
    }

    @Override
    public boolean touchMove(PenEvent ev) {
        // At step 0 a drag moves the end point; at step 1 it moves the control point.
        if (currentStep == 0) {
            right = ev.x;
            bottom = ev.y;
        } else if (currentStep == 1) {
            controlX = ev.x;
            controlY = ev.y;
        }
        aBoundF.union(ev.x, ev.y);
        aPainter.drawLock.lock();
        drawShape(aLayer.editCanvas);
        aPainter.drawLock.unlock();

        return true;
    }

    @Override
    public boolean touchEnd(PenEvent ev) {
        if (currentStep == 0) {
            right = ev.x;
            bottom = ev.y;
        } else if (currentStep == 1) {
            controlX = ev.x;
            controlY = ev.y;
        }
        aBoundF.union(ev.x, ev.y);
        // Releasing exactly on the start point (e.g. a tap) commits nothing and leaves the step
        // and edit session as they were.
        if (ev.x == left && ev.y == top) {
            return true;
        }

        // Commits every shape except a curve that has only its endpoints so far.
        if (mPenSubType != SHAPE_CURVE || currentStep != 0) {
            aPainter.drawLock.lock();
            drawShape(aLayer.editCanvas);
            // Step 2 is set before finishEdit, so getDirty takes the bound-based branch instead of
            // the full-canvas one used at step 1.
            currentStep = 2;
            aLayer.finishEdit(getDirty(null), aCopyEditLayer | eraseMode
                    | aLayer.currentLayer.alphalock, false, false);
            // Zeroed coordinates make drawShape draw nothing until the next touchStart sets them
            // again.
            left = 0;
            top = 0;
            right = 0;
            bottom = 0;
            aPainter.drawLock.unlock();
            // Enables the toolbox again, which was disabled while a curve waited for its control
            // point.
            aActivity.mToolbox.setEnabled(true);
        } else {
            if (Config.DEBUG) {
                Log.d(LOG_TAG, "touchEnd");
            }
            aPainter.drawLock.lock();
            drawShape(aLayer.editCanvas);
            aPainter.drawLock.unlock();

            // the curve's control point starts at the middle of the line
            controlX = (left + right) / 2;
            controlY = (top + bottom) / 2;
            aNeedEditDraw = true;
            currentStep = 1;
            // Disables the toolbox so the tool cannot change while the curve is half finished.
            aActivity.mToolbox.setEnabled(false);
        }

        return true;
    }

    @Override
    public Rect getDirty(Matrix matrix) {
        if (mPenSubType != SHAPE_CURVE) {
            return super.getDirty(matrix);
        }
        // While the control point is being dragged, the curve can bend anywhere, so the whole
        // canvas is reported dirty, mapped to display coordinates when a matrix is given.
        if (currentStep == 1) {
            aDisplayBoundF.set(0, 0, aLayer.canvasWidth, aLayer.canvasHeight);
            if (matrix != null) {
                matrix.mapRect(aDisplayBoundF);
            }
            Rect dirty = new Rect();
            rectFToRect(aDisplayBoundF, dirty);
            return dirty;
        } else {
            return super.getDirty(matrix);
        }
    }

    @Override
    public Map<Integer, Object> getDetail() {
        aDetailSetting.clear();
        aDetailSetting.put(CONFIG_NAME, subTools[mPenSubType][1]);
        aDetailSetting.put(CONFIG_BRUSH_SIZE, new int[] {
                (int) ((Float) shapeConfig[mPenSubType][0] * 1.0f), sizeRange[0], sizeRange[1] });
        // Lines offer no fill option, so the key is left out for them.
        if (mPenSubType != SHAPE_LINE) {
            aDetailSetting.put(CONFIG_FILL, (Boolean) shapeConfig[mPenSubType][1]);
        }
        aDetailSetting.put(CONFIG_ANTI_ALIAS, (Boolean) shapeConfig[mPenSubType][2]);
        return aDetailSetting;
    }

    @Override
    public void setAttribute(int attr, Object value) {
        // The base class handles shared attributes first; the values below are stored only for the
        // current subtype.
        super.setAttribute(attr, value);
        switch (attr) {
            case CONFIG_BRUSH_SIZE: {
                // Size arrives as an Integer and is stored as a float, e.g. 12 becomes 12.0f.
                shapeConfig[mPenSubType][0] = (float) (Integer) value;
                break;
            }
            case CONFIG_FILL: {
                shapeConfig[mPenSubType][1] = (Boolean) value;
                break;
            }
            case CONFIG_ANTI_ALIAS: {
                shapeConfig[mPenSubType][2] = (Boolean) value;
                break;
            }
            default: {
                break;
            }
        }
        // Width and inset are refreshed after any attribute, keeping the paint in step with the
        // stored size.
        aPaint.setStrokeWidth((Float) shapeConfig[mPenSubType][0]);
        aDirtyInset = (Float) shapeConfig[mPenSubType][0] * 2.0f;
    }
}
