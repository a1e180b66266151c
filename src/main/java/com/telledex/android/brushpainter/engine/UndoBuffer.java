/*
 * Records rectangular pixel snapshots of a bitmap, with an optional copy of a selection path, on
 * an undo stack so that edits can be stepped back and forth. A caller pushes the area it is about
 * to change before it draws. Undo pops the latest snapshot, first saves the bitmap's current
 * pixels in that area onto the redo stack, then paints the old pixels back; redo does the same in
 * the other direction. Small areas are kept as bitmaps and large ones as PNG bytes. Every push
 * empties the redo stack.
 */
package com.telledex.android.brushpainter.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import com.telledex.android.brushpainter.Config;

import java.io.ByteArrayOutputStream;
import java.util.Stack;

public class UndoBuffer {

    /**
     * The top of each stack is the most recent entry; index 0 holds the oldest, which push drops
     * when the undo stack is full.
     */
    private Stack<UndoRegion> mUndoStack, mRedoStack;
    /**
     * The SRC transfer mode makes a restored snapshot replace the destination pixels, transparency
     * included, instead of blending over what is there.
     */
    private Paint mBitmapPaint;
    public static final String LOG_TAG = "UndoBuffer";

    // shared buffer for PNG compression of large regions
    private static ByteArrayOutputStream bout =
        new ByteArrayOutputStream();

    /**
     * One saved area: rect gives its position in the full bitmap, and setupRegion fills exactly
     * one of bitmap or barray with its pixels.
     */
    private class UndoRegion {

        public UndoRegion() {
            rect = new Rect();
        }

        public Rect rect;

        public Bitmap bitmap;

        // PNG compressed bitmap in byte array
        public byte[] barray;

        /**
         * A copy of the selection path taken at capture time, or null when no path was given.
         */
        public Path selectPath;
    }

    public UndoBuffer() {
        mUndoStack = new Stack<UndoRegion>();
        mRedoStack = new Stack<UndoRegion>();
        mBitmapPaint = new Paint();
        mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public void clear() {
        mUndoStack.clear();
        mRedoStack.clear();
    }

    public int undoCount() {
        return mUndoStack.size();
    }

    public int redoCount() {
        return mRedoStack.size();
    }

    /**
     * Copies the pixels of b inside r into region and records r and a copy of spath; r must
     * already lie within b and be non-empty.
     */
    private static void setupRegion(
            UndoRegion region, 
            Bitmap b, 
            Rect r, 
            Path spath) {
        Bitmap bm;

        // decide to use bitmap or byte array depending on the region size:
        // use bitmap if the total uncompressed bytes < 1M

        if (r.width() * r.height() * 4 < 1024 * 1024) {
            // For example, a 512x511 area needs 512*511*4 = 1,046,528 bytes and stays a bitmap,
            // while 512x512 needs exactly 1,048,576, which is not below the limit, so it is
            // compressed.
            bm = Bitmap.createBitmap(r.width(), r.height(), 
                Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            // dr is r shifted to the origin, so r (10,20)-(110,70) becomes (0,0)-(100,50) and the
            // area lands at the top-left of the new bitmap.
            Rect dr = new Rect();
            dr.set(r);
            dr.offset(-r.left, -r.top);
            c.drawBitmap(b, r, dr, null);
            region.bitmap = bm;
        } else {
            // PNG is lossless, so the restored pixels match the saved ones; toByteArray returns a
            // copy, which leaves bout free to be reset by the next call.
            bm = Bitmap.createBitmap(b, r.left, r.top,  r.width(), r.height());
            bout.reset();
            bm.compress(Bitmap.CompressFormat.PNG, 100, bout);
            region.barray = bout.toByteArray();
            if (Config.DEBUG) {
                Log.d(LOG_TAG, "setupRegion: " + r 
                        + ", size=" + region.barray.length);
            }
        }
        if (spath != null) {
            region.selectPath = new Path(spath);
        }
        region.rect.set(r);
    }

    /**
     * Saves the area r of b before the caller draws into it; r is clipped to the bitmap bounds in
     * place, so the caller's rectangle changes.
     */
    public void push(Bitmap b, Rect r, Path spath) {
        int w, h;

        UndoRegion region = null;

        r.intersect(0, 0, b.getWidth(), b.getHeight());
        w = r.width();
        h = r.height();

        // An empty area is not recorded, and because this return comes before the try block the
        // redo stack is left as it was.
        if (w ==0 || h == 0) {
            return;
        }

        if (Config.DEBUG) {
            Log.d(LOG_TAG, "push: " + r + ", " + w + "x" + h);
        }

        try {
            // keep at most 10 undo steps
            if (mUndoStack.size() >= Config.MAX_UNDO) {
                // Stack extends Vector, so index 0 is the oldest entry, dropped here to keep the
                // undo stack within Config.MAX_UNDO.
                mUndoStack.remove(mUndoStack.get(0));
            }

            region = new UndoRegion();
            setupRegion(region, b, r, spath);

            mUndoStack.push(region);
        } catch (Exception e) {
            if (Config.DEBUG) {
                e.printStackTrace();
            }
        } catch (OutOfMemoryError e) {
            if (Config.DEBUG) {
                e.printStackTrace();
            }
        } finally {
            // The finally block runs on success and failure alike, so any push made after an undo
            // discards the redo history.
            mRedoStack.clear();
        }
    }

    /**
     * Reverts the newest recorded area of b; does nothing when the undo stack is empty.
     */
    public void undo(Bitmap b, Path spath) {
        UndoRegion cur, region = null;

        if (Config.DEBUG) {
            Log.v(LOG_TAG, "==> undo");
        }

        try {
            if (mUndoStack.size() != 0) {
                cur = mUndoStack.pop();
                if (Config.DEBUG) {
                    Log.d(LOG_TAG, "undo pop: " + cur.rect);
                }
                region = new UndoRegion();
                // The current pixels of the same area are captured before they are overwritten;
                // pushed onto the redo stack, they let redo bring this state back.
                setupRegion(region, b, cur.rect, spath);
                Canvas c = new Canvas(b);
                c.clipRect(cur.rect);
                // draw the saved pixels back into the region
                if (cur.bitmap != null) {
                    c.drawBitmap(cur.bitmap, cur.rect.left, cur.rect.top, 
                            mBitmapPaint);
                } else {
                    // Large areas were stored as PNG bytes, so they are decoded into a temporary
                    // bitmap that is recycled right after drawing.
                    Bitmap bm = BitmapFactory.decodeByteArray(cur.barray, 0,
                            cur.barray.length);
                    c.drawBitmap(bm, cur.rect.left, cur.rect.top, mBitmapPaint);
                    if (Config.DEBUG) {
                        Log.d(LOG_TAG, "undo bm: " + bm.getWidth() 
                                + ", " + bm.getHeight());
                    }
                    bm.recycle();
                }

                // Only a snapshot that holds a path copies it into spath; a snapshot without one
                // leaves the caller's selection as it is.
                if (cur.selectPath != null)  {
                    if (spath == null) {
                        spath = new Path();
                    }
                    spath.set(cur.selectPath);
                }
                mRedoStack.push(region);
            }
        } catch (Exception e) {
            if (Config.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors undo: pops from the redo stack, saves the current pixels of that area onto the undo
     * stack, and paints the redo snapshot back.
     */
    public void redo(Bitmap b, Path spath) {
        if (Config.DEBUG) {
            Log.v(LOG_TAG, "==> redo");
        }
        UndoRegion cur, region = null;
        try {
            if (mRedoStack.size() != 0) {
                cur = mRedoStack.pop();
                if (Config.DEBUG) {
                    Log.d(LOG_TAG, "undo pop: " + cur.rect);
                }
                region = new UndoRegion();
                setupRegion(region, b, cur.rect, spath);
                Canvas c = new Canvas(b);
                c.clipRect(cur.rect);
                // draw the saved pixels back into the region
                if (cur.bitmap != null) {
                    c.drawBitmap(cur.bitmap, cur.rect.left, cur.rect.top, 
                            mBitmapPaint);
                } else {
                    Bitmap bm = BitmapFactory.decodeByteArray(cur.barray, 0,
                            cur.barray.length);
                    c.drawBitmap(bm, cur.rect.left, cur.rect.top, mBitmapPaint);
                    if (Config.DEBUG) {
                        Log.d(LOG_TAG, "redo bm: " + bm.getWidth() 
                                + ", " + bm.getHeight());
                    }
                    bm.recycle();
                }
                if (cur.selectPath != null)  {
                    if (spath == null) {
                        spath = new Path();
                    }
                    spath.set(cur.selectPath);
                }
                mUndoStack.push(region);
            }
        } catch (Exception e) {
            if (Config.DEBUG) {
                e.printStackTrace();
            }
        }
    }
}
