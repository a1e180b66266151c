/*
 * A SurfaceView that redraws the layered canvas on its own thread and sends touch input either to
 * the current pen or to pan and zoom gestures. Touch events arrive on the UI thread. They are
 * mapped through the inverse of the static displayMatrix into canvas coordinates and handed to the
 * pen as one reused PenEvent. The drawing thread renders the layers through displayMatrix, limited
 * to the pen's dirty rectangle while a stroke is in progress. Each change to displayMatrix is
 * followed by updateMatrix so the cached values and the inverse stay in step.
 */
package com.telledex.android.brushpainter.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telledex.android.brushpainter.BrushPainterActivity;
import com.telledex.android.brushpainter.Config;
import com.telledex.android.brushpainter.ui.ToolBox;

import java.util.concurrent.locks.ReentrantLock;

import jp.co.telteno.tabpaint.R;

public class BrushPainterView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String LOG_TAG = "BrushPainterView";

    private BrushPainterActivity activity;
    private SurfaceHolder surfaceHolder;

    public int surfaceWidth = 0;
    public int surfaceHeight = 0;

    private Paint pointerPaint;
    /**
     * Identifies the render thread that should be running; clearing or replacing it ends the old
     * thread's loop.
     */
    public volatile Thread drawingThread = null;
    ReentrantLock drawLock = new ReentrantLock();

    private int canvasBgColor;
    /**
     * While true, the render loop sleeps in 100 ms steps instead of drawing.
     */
    public boolean drawPause = false;

    /**
     * Static, so every instance shares it; matrixValues and invertedMatrix are caches of it,
     * refreshed only by updateMatrix.
     */
    public static Matrix displayMatrix = new Matrix();
    private static float[] matrixValues = new float[9];
    /**
     * Set from each touch event before the detectors run, so onScroll sees the current count.
     */
    private static int pointerCount = 0;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * Lasts from the first stroke move or the first recognized gesture until ACTION_UP or
     * ACTION_CANCEL. In EVENT_DRAWING the detectors get no events; in EVENT_MOVE the pen gets
     * none.
     */
    private int eventMode = EVENT_UNKNOWN;
    private static final int EVENT_UNKNOWN = 0;
    private static final int EVENT_DRAWING = 1;
    private static final int EVENT_MOVE = 2;
    /**
     * Only the first pointer drives the pen and the on-screen pointer.
     */
    private static final int POINTER_INDEX = 0;

    private float eventX;
    private float eventY;
    private float eventPressure;
    private float eventSize;

    private int fps = 0;

    /**
     * One static PenEvent and point buffer serve every event, so a pen that keeps the object sees
     * it overwritten by the next event.
     */
    private static PenEvent penEvent = new PenEvent();
    private static float[] mappedPoint = new float[2];

    private static Matrix invertedMatrix = new Matrix();

    /**
     * Has to follow every change to displayMatrix, since touch mapping, the zoom display and the
     * pointer radius read only these caches.
     */
    private static void updateMatrix() {
        displayMatrix.getValues(matrixValues);
        displayMatrix.invert(invertedMatrix);
    }

    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (Config.ignore_double_tap) {
                return false;
            }
            resetCanvasMatrix();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Panning needs more than one pointer; a one-finger drag returns false and so is not
            // taken as a gesture.
            if (pointerCount > 1) {
                // two finger slide
                displayMatrix.postTranslate(-distanceX, -distanceY);
                updateMatrix();
                return true;
            }
            return false;
        }

    }

    private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float scale = detector.getScaleFactor();
            float x = detector.getFocusX();
            float y = detector.getFocusY();
            // Factors within 10% of 1 are ignored; returning false lets the detector keep
            // accumulating until the change is larger.
            if (0.9f < scale && scale < 1.1f) {
                return false;
            }
            // Clamps the factor so the resulting zoom stays inside the limits: at zoom 4 with a
            // limit of 10, a factor of 3 becomes 2.5. Absolute values are used because a
            // horizontal flip makes MSCALE_X negative.
            if (Math.abs(matrixValues[Matrix.MSCALE_X] * scale) < Config.MIN_ZOOM) {
                // min zoom=0.1
                scale = Config.MIN_ZOOM / Math.abs(matrixValues[Matrix.MSCALE_X]);
            }
            if (Math.abs(matrixValues[Matrix.MSCALE_X] * scale) > Config.MAX_ZOOM) {
                // max zoom=18
                scale = Config.MAX_ZOOM / Math.abs(matrixValues[Matrix.MSCALE_X]);
            }

            displayMatrix.postScale(scale, scale, x, y);
            updateMatrix();

            activity.mToolbox.setZoom(Math.abs(matrixValues[Matrix.MSCALE_X]));
            return true;
        }

    }

    public BrushPainterView(Context context) {
        super(context);
        // init casts the context to BrushPainterActivity, so it is skipped when isInEditMode() is
        // true.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public BrushPainterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {

        if (Config.DEBUG) {
            Log.v(LOG_TAG, "*** init ***");
        }

        activity = (BrushPainterActivity) context;

        canvasBgColor = context.getResources().getColor(R.color.canvas_background);

        gestureDetector = new GestureDetector(context, new MyGestureDetector(), null, false);
        scaleDetector = new ScaleGestureDetector(context, new MyScaleListener());

        displayMatrix.reset();
        updateMatrix();

        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setColor(Color.BLACK);
        pointerPaint.setStrokeWidth(0.0f);
        pointerPaint.setStyle(Paint.Style.STROKE);

        surfaceHolder = getHolder();
        surfaceHolder.setFormat(PixelFormat.RGBA_8888);
        surfaceHolder.setKeepScreenOn(true);
        surfaceHolder.addCallback(this);
    }

    public void onResume() {
        // Removing pending messages first keeps just one 300 ms update loop running even if
        // onResume is called twice.
        infoUpdater.removeMessages(0);
        if (Config.DEBUG) {
            activity.mDebugText.setVisibility(VISIBLE);
            infoUpdater.sendEmptyMessage(0);
        } else {
            activity.mDebugText.setVisibility(GONE);
        }
    }

    public void onPause() {
        infoUpdater.removeMessages(0);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (Config.DEBUG) {
            Log.v(LOG_TAG, "** surfaceCreated");
        }

        // A new thread per surface; any earlier thread stops once drawingThread no longer equals
        // it.
        drawingThread = new DrawingThread();
        drawingThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (Config.DEBUG) {
            Log.v(LOG_TAG, "** surfaceDestroyed");
        }

        // The drawing loop checks this field each pass and exits once it no longer holds that thread.
        drawingThread = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (Config.DEBUG) {
            Log.v(LOG_TAG, "** surfaceChanged screen=" + w + " x " + h);
        }

        surfaceWidth = w;
        surfaceHeight = h;

        // surfaceCreated has already set drawingThread, so setZoom really re-centers the canvas
        // for the new size.
        resetCanvasMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This handler will be called by UI Thread

        boolean result = false;
        // The whole action value is compared, so actions carrying a pointer index, such as a
        // second finger going down, match no case below.
        int action = event.getAction();
        pointerCount = event.getPointerCount();
        eventX = event.getX(POINTER_INDEX);
        eventY = event.getY(POINTER_INDEX);

        if (Config.DEBUG) {
            eventPressure = event.getPressure(POINTER_INDEX);
            eventSize = event.getSize(POINTER_INDEX);
        }

        // Gestures are checked only outside a stroke. Once a detector claims the event or a scale
        // is in progress, the rest of this touch sequence goes to pan and zoom.
        if (eventMode != EVENT_DRAWING) {
            result |= gestureDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);

            if (result || scaleDetector.isInProgress()) {
                eventMode = EVENT_MOVE;
            }
        }

        if (eventMode != EVENT_MOVE) {
            switch (action) {
                // touchStart runs on DOWN even in EVENT_UNKNOWN, before a later gesture may switch
                // the mode to EVENT_MOVE.
                case MotionEvent.ACTION_DOWN: {
                    if (activity.mLayer.currentLayer.visible && !activity.mLayer.currentLayer.lock) {    //当前图层可见+可编辑
                        // UI Thread call UI Thread
                        if (Config.DEBUG) {
                            Log.d(LOG_TAG, "EVENT_DOWN");
                        }
                        MotionEventToPenEvent(event);
                        result |= activity.mPen.currentPen.touchStart(penEvent);
                    } else {
                        if (activity.mLayer.currentLayer.lock) {
                            activity.notifyUser(R.string.layer_locked);
                        } else if (!activity.mLayer.currentLayer.visible) {
                            activity.notifyUser(R.string.layer_not_visible);
                        }
                    }
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    if (activity.mLayer.currentLayer.visible && !activity.mLayer.currentLayer.lock) {
                        // The first accepted move fixes the mode, so a second finger added later
                        // neither pans nor zooms.
                        eventMode = EVENT_DRAWING;
                        // Batched samples go first, oldest first, then the event's current point,
                        // so the pen gets every position in time order.
                        if (Config.process_history && activity.mPen.currentPen.aUseHistory) {
                            final int historySize = event.getHistorySize();
                            for (int i = 0; i < historySize; i++) {
                                MotionEventHistoricalToPenEvent(event, i);
                                result |= activity.mPen.currentPen.touchMove(penEvent);
                            }
                        }
                        MotionEventToPenEvent(event);// This is current point
                        result |= activity.mPen.currentPen.touchMove(penEvent);
                    }
                }
                break;

                case MotionEvent.ACTION_UP: {
                    if (activity.mLayer.currentLayer.visible && !activity.mLayer.currentLayer.lock) {
                        // UI Thread call UI Thread
                        if (Config.process_history && activity.mPen.currentPen.aUseHistory) {
                            final int historySize = event.getHistorySize();
                            for (int i = 0; i < historySize; i++) {
                                MotionEventHistoricalToPenEvent(event, i);
                                result |= activity.mPen.currentPen.touchMove(penEvent);
                            }
                        }

                        if (Config.DEBUG) {
                            Log.d(LOG_TAG, "EVENT_END");
                        }
                        MotionEventToPenEvent(event);
                        result |= activity.mPen.currentPen.touchEnd(penEvent);
                    }
                }
                break;
            }
        }

        // Reset after the switch so the UP itself is still handled in the mode it belonged to.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            eventMode = EVENT_UNKNOWN;
        }
        return result;
    }

    /**
     * Converts screen to canvas coordinates with the inverse display matrix; scale is the signed x
     * scale, which is negative after a horizontal flip.
     */
    private static void MotionEventToPenEvent(MotionEvent event) {
        mappedPoint[0] = event.getX(POINTER_INDEX);
        mappedPoint[1] = event.getY(POINTER_INDEX);
        invertedMatrix.mapPoints(mappedPoint);
        penEvent.x = mappedPoint[0];
        penEvent.y = mappedPoint[1];
        penEvent.scale = matrixValues[Matrix.MSCALE_X];
        penEvent.historical = false;
        penEvent.pressure = event.getPressure(POINTER_INDEX);
        penEvent.size = event.getSize(POINTER_INDEX);
    }

    private static void MotionEventHistoricalToPenEvent(MotionEvent event, int historyIndex) {
        mappedPoint[0] = event.getHistoricalX(POINTER_INDEX, historyIndex);
        mappedPoint[1] = event.getHistoricalY(POINTER_INDEX, historyIndex);
        invertedMatrix.mapPoints(mappedPoint);
        penEvent.x = mappedPoint[0];
        penEvent.y = mappedPoint[1];
        penEvent.scale = matrixValues[Matrix.MSCALE_X];
        penEvent.historical = true;
        penEvent.pressure = event.getHistoricalPressure(POINTER_INDEX, historyIndex);
        penEvent.size = event.getHistoricalSize(POINTER_INDEX, historyIndex);
    }

    /**
     * The flip buttons are cleared first so setZoom builds an unflipped matrix at 100%.
     */
    public void resetCanvasMatrix() {
        if (Config.DEBUG) {
            Log.d(LOG_TAG, "resetCanvasMatrix");
        }

        // init matrix to fit the canvas in screen
        displayMatrix.reset();
        activity.mToolbox.mTools[ToolBox.TOOL_HFLIP].setSelected(false);
        activity.mToolbox.mTools[ToolBox.TOOL_VFLIP].setSelected(false);
        setZoom(100);
    }

    public void setZoom(int zoom) {
        if (Config.DEBUG) {
            Log.d(LOG_TAG, "setZoom: " + zoom);
        }

        // Does nothing until a surface exists, since the drawing thread is created in
        // surfaceCreated.
        if (drawingThread != null) {
            displayMatrix.reset();
            float scale = zoom / 100.0f;
            displayMatrix.setScale(scale, scale);

            // Center it
            int[] wh = activity.mToolbox.getMenuSize();
            // Centers the scaled canvas in the area beside the menu. With a 1200x800 surface, menu
            // size 200x0 and an 800x600 canvas at 100%, x = (1200-200-800)/2 = 100, or 300 when
            // the menu sits on the left, and y = (800-0-600)/2 = 100.
            float x = (surfaceWidth - wh[0] - activity.mLayer.canvasWidth * scale) / 2.0f;
            if (!Config.left_hand_pallet) {
                x += wh[0];
            }
            float y = (surfaceHeight - wh[1] - activity.mLayer.canvasHeight * scale) / 2.0f;
            displayMatrix.postTranslate(x, y);
            updateMatrix();

            // The toolbox gets the zoom before any flip; a selected flip is then applied again on
            // top of the new scale and offset.
            activity.mToolbox.setZoom(matrixValues[Matrix.MSCALE_X]);

            // horizontal flip
            if (activity.mToolbox.mTools[ToolBox.TOOL_HFLIP].isSelected()) {
                // Mirrors about the middle of the drawing area. With width 1200 and menu 200, this
                // is x = 700, or x = 500 with the menu on the right.
                displayMatrix.postScale(-1, 1, (surfaceWidth + (Config.left_hand_pallet ? -wh[0] : wh[0])) * 0.5f, 0);
                updateMatrix();
            }
            // vertical flip
            if (activity.mToolbox.mTools[ToolBox.TOOL_VFLIP].isSelected()) {
                displayMatrix.postScale(1, -1, 0, (surfaceHeight - wh[1]) * 0.5f);
                updateMatrix();
            }
        }
    }

    /**
     * Post-multiplies, so it mirrors the current view about the middle of the free area, and
     * calling it twice gives back the original view.
     */
    public void flipHorizontal() {//固定在中间
        int[] wh = activity.mToolbox.getMenuSize();
        displayMatrix.postScale(-1, 1, (surfaceWidth + (Config.left_hand_pallet ? -wh[0] : wh[0])) * 0.5f, 0);
        updateMatrix();
    }

    public void flipVertical() {
        int[] wh = activity.mToolbox.getMenuSize();
        // Mirrors about half of the surface height minus the menu's second size value.
        displayMatrix.postScale(1, -1, 0, (surfaceHeight - wh[1]) * 0.5f);
        updateMatrix();
    }

    private class DrawingThread extends Thread {

        @Override
        public void run() {

            int frames = 0;
            long time = System.currentTimeMillis(), newTime;

            // Exits once drawingThread points somewhere else, which surfaceDestroyed or a new
            // surfaceCreated causes.
            while (drawingThread == this) {
                // Drawing
                if (drawPause) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        if (Config.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                    continue;
                }
                synchronized (surfaceHolder) {
                    if (Config.DEBUG) {
                        frames++;
                    }

                    Rect dirty = null;
                    drawLock.lock();
                    // During a stroke only the pen's dirty rectangle in screen space is locked and
                    // redrawn; otherwise the whole surface is.
                    if (eventMode == EVENT_DRAWING) {
                        dirty = activity.mPen.currentPen.getDirty(displayMatrix);
                    }
                    Canvas canvas = surfaceHolder.lockCanvas(dirty);
                    try {
                        canvas.drawColor(canvasBgColor);
                        // Paint
                        canvas.save();
                        canvas.concat(displayMatrix);
                        // Layers are drawn in canvas space through displayMatrix, and restore
                        // returns to screen space for the dirty outline and the pointer.
                        activity.mLayer.drawScreen(canvas, activity.mPen.currentPen,
								(eventMode == EVENT_DRAWING),
								activity.mPen.currentPen.aNeedEditDraw);
                        canvas.restore();

                        if (Config.draw_dirty && dirty != null) {
                            canvas.drawRect(dirty, pointerPaint);
                        }

                        // Pointer
                        if (dirty != null && !activity.mLayer.needControlPath) {
                            // A pointer circle at the raw touch position, drawn only during a
                            // stroke: the brush radius times the zoom, plus one pixel.
                            canvas.drawCircle(eventX, eventY, activity.mPen.currentPen.aBrushSize * 0.5f * Math.abs(matrixValues[Matrix.MSCALE_X])+1, pointerPaint);
                        }
                    } catch (Exception e) {
                        if (Config.DEBUG) {
                            e.printStackTrace();
                        }
                    } finally {
                        // Releases drawLock and posts the canvas even when rendering throws; the
                        // caught exception is not rethrown, so the loop keeps running.
                        if (drawLock.isHeldByCurrentThread()) {
                            drawLock.unlock();
                        }
                        if (canvas != null) {
                            surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }

                // fps holds the frame count of the last window longer than one second, counted
                // only in debug mode.
                if (Config.DEBUG && (newTime = System.currentTimeMillis()) - time > 1000) {
                    time = newTime;
                    fps = frames;
                    frames = 0;
                }
            }
        }

    }

    /**
     * Posts itself again every 300 ms to refresh the debug text; onPause stops it by removing the
     * pending message.
     */
    Handler infoUpdater = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String debugText = "";
            debugText += "Screen: " + Float.toString(matrixValues[Matrix.MTRANS_X]) + " x " + Float.toString(matrixValues[Matrix.MTRANS_Y]) + " @ "
					+ Float.toString(matrixValues[Matrix.MSCALE_X] * 100) + "%";
            debugText += "\n" + "Pointer: " + (int) eventX + "x" + (int) eventY + " " + pointerCount + " " + eventMode
					+ " " + " (" + fps + "fps) p=" + eventPressure + ", s=" + eventSize;
            debugText += "\n" + "MEM Free: " + Long.toString(Config.runtime.freeMemory() / 1024) + "kb" + ", Total=" + Long.toString(Config.runtime.totalMemory() / 1024) + "kb";
            activity.mDebugText.setText(debugText);
            sendMessageDelayed(obtainMessage(0), 300);
        }
    };

}
