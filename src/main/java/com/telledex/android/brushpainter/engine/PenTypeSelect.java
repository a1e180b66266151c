/*
 * Implements the selection tool, with rectangle, ellipse, tap-by-tap polygon and freehand outlines
 * built into aLayer.selectPath by drawPoint. touchStart and touchEnd move the state mCurrentStep
 * through 0 (drawing), 1 (closed selection with its menu shown) and 2 (a touch that began inside
 * the selection, so dragging moves it). The floating menu is placed under the selection's screen
 * bounds, and its buttons reach onClick for clear, grow, shrink, delete, delete outside, cut,
 * copy, move and fill. Move cuts the pixels into the clipboard and pastes them back into the edit
 * bitmap as a floating copy, and a panel then resizes them from the snapshot origPath until OK
 * commits or cancel undoes. Commits take their update rectangle from getDirty, which returns one
 * only while mCalcDirty is set, so each commit wraps finishEdit in that flag; path changes are
 * made while holding the painter's drawLock.
 */
package com.telledex.android.brushpainter.engine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telledex.android.brushpainter.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import jp.co.telteno.tabpaint.R;

public class PenTypeSelect extends AbstractPen implements View.OnClickListener {

    /**
     * Gap in pixels that moveMenu keeps between the menu and the selection, and between the menu
     * and the toolbox area at the screen edges.
     */
    private static final int             SELECT_MENU_MARGIN = 10; // px

    /**
     * Listeners on the menu buttons are attached on the first prepareMenu only; this flag stops
     * later calls from attaching them again.
     */
    private boolean                   menuConnected = false;

    private static final String NAME_SELECT = "select";
    private static final String NAME_ELLIPSE = "ellipseselect";
    private static final String NAME_LINE = "lineselect";
    private static final String NAME_FREE = "freeselect";
    private static final String NAME_MAGICWAND = "magicwand";

    /**
     * サブツール定義
     */
    private static Object[][] subTools = {
        { NAME_SELECT, R.string.tool_name_select, R.drawable.toolbar_select , false },
        { NAME_ELLIPSE, R.string.tool_name_ellipseselect,
            R.drawable.toolbar_ellipseselect , false },
        { NAME_LINE, R.string.tool_name_lineselect,
            R.drawable.toolbar_lineselect , false },
        { NAME_FREE, R.string.tool_name_freeselect,
            R.drawable.toolbar_freeselect , false },
    };

    private static final String LOG_TAG = "PenTypeSelection";

    /**
     * Subtype indexes; updateToolbox uses mPenSubType as the row of subTools, whose rows 0 to 3
     * hold the name, label, icon and a flag for each subtype, in this order.
     */
    public static final int SELECT_SELECT = 0;
    public static final int SELECT_ELLIPSE = 1;
    public static final int SELECT_LINE = 2;
    public static final int SELECT_FREE = 3;
    public static final int SELECT_MAGICWAND = 4;
    /**
     * A freehand segment is added only when the pointer has moved at least this far on one axis
     * since the previous point.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Percent bound for resizing: the move slider runs from 0 to 200 with 100 meaning no change,
     * and changeSelectSize clamps shrinking at -99 so the scale stays above zero.
     */
    private static final int SELECT_SIZE_MAX = 100;

    /**
     * Reused by moveMenu, which writes the menu's position as top-left margins inside its
     * FrameLayout parent.
     */
    private FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Scratch matrix shared by resizing and moving; every use resets it first.
     */
    private Matrix matrix = new Matrix();

    /**
     * left and top hold the point where a rectangle, ellipse or freehand drag began; drawPoint
     * sets them when a touch starts.
     */
    private float        left;
    private float        right;
    private float        top;
    private float bottom;
    private RectF rectF = new RectF();
    /**
     * Copy of the selection taken when resizing starts, so each size change is applied to this
     * copy and not to the last result; +10 followed by +20 gives 1.2 times the original, not 1.1
     * times 1.2.
     */
    private Path origPath;

    /**
     * Polygon vertices as flat x,y pairs; entries 0 and 1 are the first vertex, which a later tap
     * must come near to close the shape.
     */
    private List<Float> lpoints = new ArrayList<Float>();

    private Paint maskPaint;

    /**
     * 0 while a selection is being drawn, 1 once it is closed and the menu shows, 2 after a touch
     * starts inside it so drags move it.
     */
    public int                mCurrentStep = 0;         // 選択範囲の状態
    /**
     * Set when a touch cleared the old selection, so that same touch does not begin a new polygon;
     * touchEnd resets it.
     */
    private boolean           clearTouch = false;       // 一回目のクリックでクリアする
    /**
     * Set when a touch lands outside the selection while the move panel is up; drawPoint then only
     * repaints the floating copy, and touchEnd resets it.
     */
    private boolean           ignoreEvent = false;      // 移動中は不要な操作を無視
    private boolean           mCalcDirty = false;       // 更新範囲計算をするかどうか
    private boolean           mDirtyAll = false;        // 更新範囲を全面とする

    public PenTypeSelect(DrawingPen pen) {
        super(pen);
        super.penType = DrawingPen.TYPE_SELECT;
        aPenName = R.string.tool_select;
        super.STATE_PENCONFIG = "DrawingPen.Select";

        aDirtyInset = 0;

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(Color.BLACK);

        super.subTools = PenTypeSelect.subTools;
        setupSubMenu();
    }

    //##################################################
    public void initState() {
    }

    /**
     * Hides the menu while paused; onResume shows it again only when a selection path still
     * exists.
     */
    public void onPause() {
        aActivity.mSelectMenu.setVisibility(View.GONE);
    }

    public void onResume() {
        if (aActivity.mLayer.selectPath != null) {
            prepareMenu();
        }
    }

    /**
     * Shows the menu and positions it by calling moveMenu, which can hide it again if the path is
     * empty or the move panel is up.
     */
    private void prepareMenu() {
        if (aActivity.mSelectMenu == null) return;
        if (!menuConnected) {
            if (Config.DEBUG) Log.v(LOG_TAG, "selectMenu connected");
            aActivity.mSelectMenu.findViewById(R.id.selectClear).setOnClickListener(this);
            aActivity.mSelectMenu.findViewById(R.id.selectExpand).setOnClickListener(this);
            aActivity.mSelectMenu.findViewById(R.id.selectReduct).setOnClickListener(this);
            aActivity.mSelectMenu.findViewById(R.id.selectDelete).setOnClickListener(this);
            aActivity.mSelectMenu.findViewById(R.id.selectDeleteOuter).setOnClickListener(this);
            aActivity.mSelectMenu.findViewById(R.id.selectCut).setOnClickListener(this);
            aActivity.mSelectMenu.findViewById(R.id.selectCopy).setOnClickListener(this);
            aActivity.mSelectMenu.findViewById(R.id.selectMove).setOnClickListener(this);
            aActivity.mSelectMenu.findViewById(R.id.selectFill).setOnClickListener(this);
            menuConnected = true;
        }
        aActivity.mSelectMenu.setVisibility(View.VISIBLE);
        moveMenu();
    }

    private void moveMenu() {
        if (aActivity.mSelectMenu == null) return;

        // Bounds are taken in canvas coordinates and mapped to screen coordinates with
        // displayMatrix further down.
        aLayer.selectPath.computeBounds(rectF, true);
        // Bounds with top and bottom both zero are taken as no selection, so the menu stays
        // hidden.
        if (rectF.top == 0 && rectF.bottom == 0) {
            aActivity.mSelectMenu.setVisibility(View.GONE);
            return;
        }

        // The menu is shown only while the move panel is hidden, but its position is still worked
        // out below so it is right when shown again.
        if (aActivity.mSelectMove.getVisibility() == View.GONE) {
            aActivity.mSelectMenu.setVisibility(View.VISIBLE);
        }
        else {
            aActivity.mSelectMenu.setVisibility(View.GONE);
        }

        // 画面からはみ出さないようスペースをあける
        int mw = aActivity.mSelectMenu.getWidth();
        int mh = aActivity.mSelectMenu.getHeight();
        BrushPainterView.displayMatrix.mapRect(rectF);
        int toolsize[] = aActivity.mToolbox.getMenuSize();
        int x = (int)rectF.left;
        // Example: toolbox width 80, selection left 50 on screen: x becomes 90 so the menu clears
        // the toolbox.
        if (x < toolsize[0] + SELECT_MENU_MARGIN) {
            x = toolsize[0] + SELECT_MENU_MARGIN;
        }
        // The right-edge clamp runs after the left one, so it wins when both apply; with surface
        // width 1000, menu width 200 and toolbox width 80, a left of 800 gives x = 1000 - 200 - 10
        // - 80 = 710.
        if (x + mw + SELECT_MENU_MARGIN > aActivity.mPainter.surfaceWidth - toolsize[0]) {
            x = aActivity.mPainter.surfaceWidth - mw - SELECT_MENU_MARGIN - toolsize[0];
        }
        // The menu goes below the selection, then the same clamps as for x are applied against the
        // toolbox height and surface height.
        int y = (int)rectF.bottom + SELECT_MENU_MARGIN;
        if (y < toolsize[1] + SELECT_MENU_MARGIN ) {
            y = toolsize[1] + SELECT_MENU_MARGIN;
        }
        if (y + mh + SELECT_MENU_MARGIN >
            aActivity.mPainter.surfaceHeight - toolsize[1]) {
            y = aActivity.mPainter.surfaceHeight - mh - SELECT_MENU_MARGIN - toolsize[1];
        }
        params.setMargins(x, y, 0, 0);
        aActivity.mSelectMenu.setLayoutParams(params);
    }

    /**
     * Drops the selection and returns to drawing state; the move panel and clipboard are left as
     * they are.
     */
    private void clearSelect () {
        if (Config.DEBUG) Log.d(LOG_TAG, "clearSelect");
        mCurrentStep = 0;
        lpoints.clear();
        aActivity.mSelectMenu.setVisibility(View.GONE);
        aLayer.selectPath = null;
    }

    @Override
    protected void prepareChangePen() {
        // Leaving the tool while a move is in progress undoes the cut, empties the clipboard and
        // hides the panel, like the cancel button of MoveListener but without showing the menu
        // again.
        if (aActivity.mSelectMove.getVisibility() == View.VISIBLE) {
            aLayer.undo();
            aActivity.mClipBoard.clear();
            aActivity.mSelectMove.setVisibility(View.GONE);
            aActivity.mToolbox.setUndoLevel();
        }
    }

    /**
     * v is a percent change of the size of origPath; v = 20 scales origPath by 1.2 about the
     * centre of its bounds and writes the result into aLayer.selectPath.
     */
    private void changeSelectSize(int v) {
        if (v == 0) return;
        // -120 becomes -99, a scale of 0.01.
        if (v < -(SELECT_SIZE_MAX - 1)) v = -(SELECT_SIZE_MAX - 1);
        RectF box = new RectF();
        RectF obox = new RectF();
        origPath.computeBounds(obox, true);
        aLayer.selectPath.computeBounds(box, true);
        aActivity.mPainter.drawLock.lock();
        matrix.reset();
        matrix.setScale(1.0f + v / 100.0f, 1.0f + v / 100.0f,
                        (obox.right + obox.left) * 0.5f, (obox.top + obox.bottom) * 0.5f);
        // When a floating copy exists, the path may have been dragged away from origPath, so the
        // scaled shape is shifted from origPath's centre to the current path's centre.
        if (aActivity.mClipBoard.mClipBitmap != null) {
            // 画像の位置を合わせる
            matrix.postTranslate((box.right + box.left) / 2 - (obox.right + obox.left) / 2,
                                 (box.top + box.bottom) / 2 - (obox.top + obox.bottom) / 2);
        }
        // The transformed copy replaces the contents of selectPath while origPath keeps its shape
        // for the next call.
        origPath.transform(matrix, aLayer.selectPath);
        aActivity.mPainter.drawLock.unlock();
        // The floating pixels are pasted again into a cleared edit bitmap so they follow the new
        // shape.
        if (aActivity.mClipBoard.mClipBitmap != null) {
            aActivity.mPainter.drawLock.lock();
            aLayer.editBitmap.eraseColor(Color.TRANSPARENT);
            aActivity.mClipBoard.paste(aLayer.selectPath, aLayer.editCanvas, false);
            aActivity.mPainter.drawLock.unlock();
        }

        moveMenu();
    }

    /**
     * Opens the move panel: origPath is taken as the resize base, the slider starts at 100 (no
     * change), and the toolbox and undo are disabled until MoveListener handles OK or cancel.
     */
    private void connectSelectMove() {
        ProgressValueBoth pv = null;
        aActivity.mSelectMove.setVisibility(View.VISIBLE);
        origPath = new Path(aActivity.mLayer.selectPath);
        pv = new ProgressValueBoth(aActivity.mSelectMove);
        pv.progress.setMax(SELECT_SIZE_MAX * 2);
        pv.progress.setProgress(SELECT_SIZE_MAX);
        MoveListener ml = new MoveListener();
        aActivity.mSelectMove.findViewById(R.id.okButton).setOnClickListener(ml);
        aActivity.mSelectMove.findViewById(R.id.cancelButton).setOnClickListener(ml);
        // Clicks on the panel background also reach MoveListener, which ignores ids other than OK
        // and cancel.
        aActivity.mSelectMove.setOnClickListener(ml);
        aActivity.mToolbox.setEnabled(false);
        aActivity.mToolbox.disableUndo();
        aActivity.mSelectMenu.setVisibility(View.GONE);
    }

    /**
     * Opens a dialog whose slider (starting at 10) sets a percent to grow or shrink by; origPath
     * is taken when the dialog opens, and cancel leaves the selection unchanged.
     */
    private void expandSelection(final boolean isExpand) {
        origPath = new Path(aActivity.mLayer.selectPath);
        matrix.reset();
        final AlertDialog.Builder builder = new AlertDialog.Builder(aActivity);

        final ProgressValue pv;
        View layout = LayoutInflater.from(aActivity).inflate(R.layout.select_expand, null);
        if (isExpand) {
            ((TextView)layout.findViewById(R.id.windowTitle)).setText(R.string.expand_select);
        }
        else {
            ((TextView)layout.findViewById(R.id.windowTitle)).setText(R.string.shrink_select);
        }
        pv = new ProgressValue(layout);
        pv.progress.setProgress(10);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int value = pv.progress.getProgress();
                    // Example: a slider value of 15 when shrinking calls changeSelectSize(-15),
                    // which scales the path by 0.85.
                    if (isExpand) changeSelectSize(value);
                    else changeSelectSize(-value);
                }
            }).setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
        );
        builder.show();
    }

    //##################################################
    /******* OnClickListener *******/
    public void onClick(View v) {
        if (Config.DEBUG) Log.d(LOG_TAG, "selectMenu: " + v.getId());
        switch (v.getId()) {
            case R.id.selectClear:
                if (Config.DEBUG) Log.d(LOG_TAG, "Select Cancel");
                clearSelect();
                break;

            case R.id.selectExpand:
                expandSelection(true);
                break;

            case R.id.selectReduct:
                expandSelection(false);
                break;

            case R.id.selectDelete:
                if (Config.DEBUG) Log.d(LOG_TAG, "Select Delete");
                // getDirty returns a rectangle only while mCalcDirty is set, so each case sets it
                // just around finishEdit.
                mCalcDirty = true;
                // finishEdit gets a transparent edit bitmap together with the selection bounds
                // from getDirty.
                aLayer.editBitmap.eraseColor(Color.TRANSPARENT);
                aLayer.finishEdit(getDirty(null), true, false);
                mCalcDirty = false;
                break;

            case R.id.selectDeleteOuter:
                if (Config.DEBUG) Log.d(LOG_TAG, "Select Delete");
                mCalcDirty = true;
                // mDirtyAll makes getDirty return the whole canvas, because the area outside the
                // selection can reach every edge; the last argument to finishEdit is the only
                // other difference from plain delete.
                mDirtyAll = true;
                aLayer.editBitmap.eraseColor(Color.TRANSPARENT);
                aLayer.finishEdit(getDirty(null), true, true);
                mDirtyAll = false;
                mCalcDirty = false;
                break;

            case R.id.selectCut:
                if (Config.DEBUG) Log.d(LOG_TAG, "Select Cut");
                {
                    // A negative result is an error; reportError picks the message for it, and the
                    // layer is left as it was.
                    int err = aLayer.addLayer(true, true, false);
                    if (err < 0) {
                        reportError(err);
                    }
                    else {
                        // After a successful addLayer, the selected area of the current layer is
                        // then treated as in Delete.
                        mCalcDirty = true;
                        aLayer.editBitmap.eraseColor(Color.TRANSPARENT);
                        aLayer.finishEdit(getDirty(null), true, false);
                        mCalcDirty = false;
                        aActivity.notifyUser(R.string.layer_cutted);
                    }
                }
                break;

            case R.id.selectCopy:
                if (Config.DEBUG) Log.d(LOG_TAG, "Select Copy");
                {
                    int err = aLayer.addLayer(true, true, false);
                    if (err < 0) {
                        reportError(err);
                    }
                    else {
                        aActivity.notifyUser(R.string.layer_copied);
                    }
                }
                break;

            case R.id.selectMove:
                if (Config.DEBUG) Log.d(LOG_TAG, "Select Move");
                {
                    mCalcDirty = true;
                    if (Config.DEBUG) Log.d(LOG_TAG, "Cut");
                    // Cut, commit and paste back all run under one hold of drawLock, so the
                    // cleared area and the floating copy show up together.
                    aActivity.mPainter.drawLock.lock();
                    aActivity.mClipBoard.cut(aLayer.selectPath, aLayer);
                    aLayer.editBitmap.eraseColor(Color.TRANSPARENT);
                    aLayer.finishEdit(getDirty(null), true, false, false);
                    // The cut pixels are drawn back into the edit bitmap at the selection;
                    // aNeedEditDraw keeps the edit bitmap drawn while they float.
                    aActivity.mClipBoard.paste(aLayer.selectPath, aLayer.editCanvas, false);
                    aActivity.mPainter.drawLock.unlock();
                    aNeedEditDraw = true;
                    connectSelectMove();
                    mCalcDirty = false;
                }
                break;

            case R.id.selectFill:
                if (Config.DEBUG) Log.d(LOG_TAG, "Select Fill");
                mCalcDirty = true;
                // The edit bitmap is filled solid with the current colour for the commit, then
                // cleared so the colour does not stay in the next edit.
                aLayer.editBitmap.eraseColor(aActivity.mColor.currentColor);
                aLayer.finishEdit(getDirty(null), true, false);
                aLayer.editBitmap.eraseColor(Color.TRANSPARENT);
                mCalcDirty = false;
                break;
        }
    }

    /**
     * Maps -1 to the layer-limit message, -2 to the memory message, and any other value to a
     * general layer error.
     */
    public void reportError(int err) {
        AlertDialog.Builder builder;
        int mes = R.string.layer_error;
        switch (err) {
            case -1:
                mes = R.string.layer_limit;
                break;
            case -2:
                mes = R.string.layer_not_enough_memory;
                break;
        }
        builder = new AlertDialog.Builder(aActivity);
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.error)
                .setMessage(mes)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
        builder.show();
    }

    /**
     * Largest difference per channel (0 to 255) that checkColor still treats as the same colour.
     */
    private static int mThreshold = 50;
    /**
     * A pixel matches when alpha, red, green and blue each differ by at most mThreshold; if
     * srcColor has alpha 0, an alpha within the threshold alone is enough and RGB is not checked.
     * Example: source (255,100,100,100) against pixel (255,140,160,100) fails on green, 60 > 50.
     */
    private static boolean checkColor(Bitmap bm, int x, int y, int srcColor) {
        boolean ok = true;
        int color = bm.getPixel(x, y);
        int alpha = Color.alpha(srcColor);
        int da = Math.abs(Color.alpha(color) - alpha);
        if (alpha == 0 && da <= mThreshold) {
            // 透明色のしきい値以下は透明色とみなす
        }
        else if (da > mThreshold) {
            ok = false;
        }
        else if (Math.abs(Color.red(color) - Color.red(srcColor)) > mThreshold) {
            ok = false;
        }
        else if (Math.abs(Color.green(color) - Color.green(srcColor)) > mThreshold) {
            ok = false;
        }
        else if (Math.abs(Color.blue(color) - Color.blue(srcColor)) > mThreshold) {
            ok = false;
        }
        return ok;
    }

    /**
     * Scanline flood fill from the event point: onPreExecute shows a wait overlay and starts an
     * edit, doInBackground paints matching pixels in the edit bitmap with the current colour,
     * marks them white in maskBM and grows aBoundF around them, and onPostExecute closes the
     * overlay.
     */
    class FillTask extends AsyncTask<Void, Void, Void> {
        private Bitmap maskBM;
        private PenEvent mEvent;
        private Stack<Integer> stack;

        public FillTask(PenEvent e) {
            mEvent = e;
            stack = new Stack<Integer>();
        }

        /** Not filled yet, and near srcColor: a new colour within the threshold would match again. */
        private boolean isFillTarget(Bitmap bm, int x, int y, int srcColor) {
            return maskBM.getPixel(x, y) == Color.TRANSPARENT && checkColor(bm, x, y, srcColor);
        }

        @Override
        protected void onPreExecute() {
            aActivity.mOverlay.startWait();
        	aLayer.startEdit(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            int x = (int) mEvent.x;
            int y = (int) mEvent.y;
            Bitmap bm = aLayer.editBitmap;
            int w = bm.getWidth();
            int h = bm.getHeight();

            // Mask the size of the bitmap; transparent means not filled yet.
            maskBM = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            maskBM.eraseColor(Color.TRANSPARENT);
            int srcColor = bm.getPixel(x, y);
            int newColor = aActivity.mColor.currentColor;
            // Filling with the colour already under the point changes nothing, so the task stops
            // before touching any pixel or aBoundF.
            if (srcColor == newColor) {
                if (Config.DEBUG) Log.d(LOG_TAG, "*** paint on same color");
                return null;
            }

            aBoundF.set(x, y, x, y);
            // Seeds are pushed as x then y, so they are popped as y then x.
            stack.push(x);
            stack.push(y);
            do {
                boolean leftSeeded;
                boolean rightSeeded;
                y = stack.pop();
                x = stack.pop();
                leftSeeded = false;
                rightSeeded = false;
                // Climbs to the top of the run in column x; the loop stops one row above it, which
                // the y++ below corrects.
                while (y >= 0 && isFillTarget(bm, x, y, srcColor)) {
                	y--;
                }
                // Paints down the column until a pixel no longer matches or the bottom edge is
                // reached.
                for (y++; y < h && isFillTarget(bm, x, y, srcColor); y++) {
                	// 塗りこみ範囲をマスクにかきこみ
                    bm.setPixel(x, y, newColor);
                    maskBM.setPixel(x, y, Color.WHITE);
                    aBoundF.union(x, y);
                    // 左のチェック
                    if (!leftSeeded && x > 0 && isFillTarget(bm, x - 1, y, srcColor)) {
                        stack.push(x - 1);
                        stack.push(y);
                        leftSeeded = true;
                    }
                    else if (leftSeeded && x > 0 && !isFillTarget(bm, x - 1, y, srcColor)) {
                        leftSeeded = false;
                    }
                    // 右のチェック
                    if (!rightSeeded && x < w - 1 && isFillTarget(bm, x + 1, y, srcColor)) {
                        stack.push(x + 1);
                        stack.push(y);
                        rightSeeded = true;
                    }
                    else if (rightSeeded && x < w - 1 && !isFillTarget(bm, x + 1, y, srcColor)) {
                        rightSeeded = false;
                    }
                }
            } while (stack.size() > 0);
            // Widens the bound by one pixel on every side; a fill spanning x 3 to 7 gives 2 to 8.
            aBoundF.inset(-1, -1);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            aActivity.mOverlay.close();
        }



    }

    @Override
    protected boolean drawPoint(Canvas canvas, float px, float py, float x, float y, float pressure, float size) {
        // (px, py) is the previous point and (x, y) the current one; a previous point of (0, 0)
        // marks the start of a touch. Branches are checked in this order: ignored touch, moving,
        // touch start, then movement. Every path returns true.
        float mx = px;
        float my = py;
        float tx = x;
        float ty = y;
        // The path stays put; only the floating copy is pasted again.
        if (ignoreEvent) {
            // 処理を無視
            if (Config.DEBUG) Log.d(LOG_TAG, "ignoreEvent");
            aActivity.mPainter.drawLock.lock();
            if (aActivity.mClipBoard.mClipBitmap != null) {
                aLayer.editBitmap.eraseColor(Color.TRANSPARENT);
                aActivity.mClipBoard.paste(aLayer.selectPath, aLayer.editCanvas, false);
            }
            aActivity.mPainter.drawLock.unlock();
        }
        else if (mCurrentStep == 2) { // 移動中
            if (px == 0 && py == 0) {
                // タッチ開始時は再描画のみ
                aActivity.mPainter.drawLock.lock();
                if (aActivity.mClipBoard.mClipBitmap != null) {
                    aLayer.editBitmap.eraseColor(Color.TRANSPARENT);
                    aActivity.mClipBoard.paste(aLayer.selectPath, aLayer.editCanvas, false);
                }
                aActivity.mPainter.drawLock.unlock();
            }
            else {
                // 移動量を計算
                float dx = tx - mx;
                float dy = ty - my;
                matrix.reset();
                matrix.setTranslate(dx, dy);
                // 範囲を移動する
                aActivity.mPainter.drawLock.lock();
                aLayer.selectPath.transform(matrix);
                // 画像を移動する
                if (aActivity.mClipBoard.mClipBitmap != null) {
                    aLayer.editBitmap.eraseColor(Color.TRANSPARENT);
                    aActivity.mClipBoard.paste(aLayer.selectPath, aLayer.editCanvas, false);
                }
                aActivity.mPainter.drawLock.unlock();
                moveMenu();
            }
        }
        else if (px == 0 && py == 0) {
            // In polygon mode every new touch adds one vertex, and a tap near the first vertex
            // closes the shape.
            if (mPenSubType == SELECT_LINE) {
                if (lpoints.size() == 0) {
                    if (!clearTouch) {
                        // 領域外は無視
                        if (tx < 0 || tx > aLayer.canvasWidth - 1) return true;
                        if (ty < 0 || ty > aLayer.canvasHeight - 1) return true;
                        // 記録開始
                        lpoints.add(tx);
                        lpoints.add(ty);
                        // 最初の部分をマーク
                        aActivity.mPainter.drawLock.lock();
                        aLayer.selectPath = new Path();
                        // A circle of radius 10 marks the start point; the moveTo after it makes
                        // the following lineTo calls start from the vertex and not from the
                        // circle.
                        aLayer.selectPath.addCircle(tx, ty, 10, Path.Direction.CCW);
                        aLayer.selectPath.moveTo(tx, ty);
                        aActivity.mPainter.drawLock.unlock();
                        aActivity.mToolbox.setEnabled(false);
                    }
                    else if (Config.DEBUG) Log.d(LOG_TAG, "on clear");
                }
                else {
                    float ox = lpoints.get(0), oy = lpoints.get(1);
                    // 閉領域になったら抜ける
                    if ((ox - tx) * (ox - tx) + (oy - ty) * (oy - ty) < 20 * 20) {
                        if (Config.DEBUG) Log.d(LOG_TAG, "SELECT_LINE: closing");
                        aActivity.mPainter.drawLock.lock();
                        // The path is rebuilt from the vertices alone, dropping the start marker;
                        // the closing tap is not added as a vertex.
                        aLayer.selectPath.reset();
                        aLayer.selectPath.moveTo(ox, oy);
                        for (int i = 2; i < lpoints.size(); i += 2) {
                            float sx = lpoints.get(i);
                            float sy = lpoints.get(i + 1);
                            aLayer.selectPath.lineTo(sx, sy);
                        }
                        aLayer.selectPath.close();
                        lpoints.clear();
                        aActivity.mPainter.drawLock.unlock();
                        // 閉領域が作成された
                        mCurrentStep = 1;
                        prepareMenu();
                        aActivity.mToolbox.setEnabled(true);
                        return true;
                    }
                    else {
                        if (Config.DEBUG) Log.d(LOG_TAG, "added path line: " + tx + " " + ty);
                        lpoints.add(tx);
                        lpoints.add(ty);
                        aActivity.mPainter.drawLock.lock();
                        aLayer.selectPath.lineTo(tx, ty);
                        aActivity.mPainter.drawLock.unlock();
                    }
                }
            }
            else {
                // Rectangle, ellipse and freehand remember the touch-down point as the drag
                // anchor.
                left = tx;
                top = ty;
            }
        }
        else if (px != x || py != y) {
            // 始点終点が違えばなにか移動がある
            if (mPenSubType == SELECT_SELECT) {
                aActivity.mPainter.drawLock.lock();
                aLayer.selectPath = new Path();
                // The shape is rebuilt from the anchor to the current point on each move, so only
                // the latest drag is kept.
                rectF.set(left, top, tx, ty);
                aLayer.selectPath.addRect(rectF, Path.Direction.CW);
                aActivity.mPainter.drawLock.unlock();
            }
            else if (mPenSubType == SELECT_ELLIPSE) {
                aActivity.mPainter.drawLock.lock();
                aLayer.selectPath = new Path();
                rectF.set(left, top, tx, ty);
                aLayer.selectPath.addOval(rectF, Path.Direction.CW);
                aActivity.mPainter.drawLock.unlock();
            }
            else if (mPenSubType == SELECT_FREE) {
                // The first movement only starts the path at the anchor; later moves add curves.
                if (aLayer.selectPath == null) {
                    aLayer.selectPath = new Path();
                    aLayer.selectPath.moveTo(left, top);
                }
                else {
                    float dx = Math.abs(tx - mx);
                    float dy = Math.abs(ty - my);
                    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                        aActivity.mPainter.drawLock.lock();
                        // Curves to the midpoint with the previous point as control, which smooths
                        // the line: previous (10,10) and current (20,14) give control (10,10) and
                        // end (15,12).
                        aLayer.selectPath.quadTo(mx, my, (mx + tx) / 2, (my + ty) / 2);
                        aActivity.mPainter.drawLock.unlock();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Turns the path into a Region clipped to its bounds truncated to ints and tests the event
     * point truncated to ints.
     */
    private static boolean pointInPath(Path p, PenEvent e) {
        RectF boundsF = new RectF();
        p.computeBounds(boundsF, true);
        Region r = new Region();
        r.setPath(p, new Region((int)boundsF.left, (int)boundsF.top,
                                (int)boundsF.right, (int)boundsF.bottom));
        return r.contains((int)e.x, (int)e.y);
    }

    @Override
    public boolean touchStart(PenEvent e) {
        // With a selection in place, a touch outside clears it unless the move panel is up, and a
        // touch inside switches to moving.
        if (mCurrentStep != 0) {
            // すでに選択範囲が完成している
            if (!pointInPath(aLayer.selectPath, e)) {
                // 外部ならクリア（移動中は無視する）
                if (aActivity.mSelectMove.getVisibility() != View.VISIBLE) {
                    clearSelect();
                    clearTouch = true; // このタッチでは線選択を開始しない
                }
                else {
                    if (Config.DEBUG) Log.d(LOG_TAG, "On move ignore clear");
                    ignoreEvent = true;
                }
            }
            else { // 内側
                mCurrentStep = 2;
            }
        }
        return super.touchStart(e);
    }

    @Override
    public boolean touchMove(PenEvent e) {
        return super.touchMove(e);
    }

    @Override
    public boolean touchEnd(PenEvent e) {
        boolean ret = true;
        // Once a selection exists, lifting the finger does not call the superclass or close a
        // path; it only ends an ignored touch.
        if (mCurrentStep != 0) {
            if (Config.DEBUG) Log.d(LOG_TAG, "no touchEnd");
            ignoreEvent = false;
        }
        else {
            // Rectangle, ellipse and freehand finish when the finger lifts; polygon mode stays in
            // step 0 until the closing tap.
            if (mPenSubType != SELECT_LINE) {
                // 領域が完成
                if (aLayer.selectPath != null && !aLayer.selectPath.isEmpty()) {
                    aLayer.selectPath.close();
                    mCurrentStep = 1;
                    prepareMenu();
                }
            }
            ret = super.touchEnd(e);
            clearTouch = false;
            ignoreEvent = false;
        }
        return ret;
    }

    /**
     * Returns null unless mCalcDirty is set, the whole canvas when mDirtyAll is set, and otherwise
     * the path's bounds, mapped through m when it is given; the bounds are written into the shared
     * aBoundF first.
     */
    public Rect getDirty(Matrix m) {
        // 更新範囲がある場合のみ計算
        if (!mCalcDirty) return null;
        if (mDirtyAll) {
            return new Rect(0, 0, aLayer.canvasWidth, aLayer.canvasHeight);
        }
        aLayer.selectPath.computeBounds(aBoundF, false);
        if (m != null) {
            m.mapRect(aBoundF);
        }
        Rect rect = new Rect();
        rectFToRect(aBoundF, rect);
        return rect;
    }

    /**
     * Every attribute change also drops the current selection.
     */
    public void setAttribute(int attr, Object value) {
        super.setAttribute(attr, value);
        clearSelect();
    }

    /**
     * 選択中サブツールのアイコンを表示
     */
    public void updateToolbox() {
        if (Config.DEBUG) Log.d(LOG_TAG, "subType=" + mPenSubType);
        // Column 2 of the subtool row is the icon resource, shown on the toolbox button for this
        // pen type.
        ImageView iconView = (ImageView) aActivity.mToolbox.mTools[penType];
        iconView.setImageResource((Integer) subTools[mPenSubType][2]);
    }
 
    // 選択範囲移動パネルのクリック処理
    private class MoveListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // OK and cancel both end the move; clicks on other views return early so nothing is
            // reset.
            switch (v.getId()) {
                case R.id.okButton:
                    // 確定と同時に貼り付け
                    if (Config.DEBUG) Log.d(LOG_TAG, "Paste");
                    mCalcDirty = true;
                    aActivity.mPainter.drawLock.lock();
                    // The floating copy is pasted into the edit canvas and committed over the
                    // selection bounds; aNeedEditDraw is then cleared as the pixels are no longer
                    // floating.
                    aActivity.mClipBoard.paste(aLayer.selectPath, aLayer.editCanvas, true);
                    aLayer.finishEdit(getDirty(null),false, false, false);
                    aActivity.mPainter.drawLock.unlock();
                    mCalcDirty = false;

                    aNeedEditDraw = false;
                    break;
                case R.id.cancelButton:
                    // キャンセルと同時に貼り付けたものをリセット
                    aActivity.mPainter.drawLock.lock();
                    // Undo restores the layer as it was before the cut made by the menu's move
                    // button, and the floating copy is cleared from the edit bitmap.
                    aLayer.undo();
                    aLayer.editBitmap.eraseColor(Color.TRANSPARENT);
                    aActivity.mPainter.drawLock.unlock();
                    break;
                default:
                    return;
            }
            // After either button the clipboard is emptied, the panel hidden, the toolbox and undo
            // enabled again, and the menu shown for the selection.
            aActivity.mClipBoard.clear();
            aActivity.mSelectMove.setVisibility(View.GONE);
            aActivity.mToolbox.setUndoLevel();
            aActivity.mToolbox.setEnabled(true);
            prepareMenu();
        }
    }

    /**
     * シークバー左右ボタン操作つき
     *
     */
    private class ProgressValue implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
        SeekBar progress;
        TextView text;

        public ProgressValue(View layout) {
            progress = (SeekBar) layout.findViewById(R.id.slider);
            progress.setOnSeekBarChangeListener(this);
            text = (TextView) layout.findViewById(R.id.value);
            layout.findViewById(R.id.button_left).setOnClickListener(this);
            layout.findViewById(R.id.button_right).setOnClickListener(this);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int value = seekBar.getProgress();
            text.setText(Integer.toString(value));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onClick(View view) {
            int value;
            switch (view.getId()) {
                case R.id.button_left:
                    value = progress.getProgress();
                    if (value > 0) value--;
                    progress.setProgress(value);
                    break;
                case R.id.button_right:
                    value = progress.getProgress();
                    if (value < progress.getMax()) value++;
                    progress.setProgress(value);
                    break;
            }
        }
    }

    /**
     * シークバー左右ボタン操作つき
     *
     */
    private class ProgressValueBoth implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

        SeekBar progress;
        TextView text;

        public ProgressValueBoth(View layout) {
            progress = (SeekBar) layout.findViewById(R.id.slider);
            progress.setOnSeekBarChangeListener(this);
            text = (TextView) layout.findViewById(R.id.value);
            layout.findViewById(R.id.button_left).setOnClickListener(this);
            layout.findViewById(R.id.button_right).setOnClickListener(this);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int value = seekBar.getProgress();
            value -= SELECT_SIZE_MAX;
            text.setText(Integer.toString(value));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Releasing at 130 calls changeSelectSize(30), a scale of 1.3 on origPath.
            changeSelectSize(progress.getProgress() - SELECT_SIZE_MAX);
        }

        @Override
        public void onClick(View view) {
            int value;
            switch (view.getId()) {
                case R.id.button_left:
                    value = progress.getProgress();
                    if (value > 0) value--;
                    progress.setProgress(value);
                    // Each arrow press changes the size by one step, always measured from
                    // origPath.
                    changeSelectSize(progress.getProgress() - SELECT_SIZE_MAX);
                    break;
                case R.id.button_right:
                    value = progress.getProgress();
                    if (value < progress.getMax()) value++;
                    progress.setProgress(value);
                    changeSelectSize(progress.getProgress() - SELECT_SIZE_MAX);
                    break;
            }
        }
    }
}
