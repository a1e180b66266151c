package com.telledex.android.brushpainter.engine;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UndoBufferTest {

    /** Small regions are kept as bitmaps, regions over 1 MB as PNG bytes: both restore. */
    @Test
    public void undoAndRedoRestoreSmallAndCompressedRegions() {
        for (int size : new int[] {20, 600}) {
            Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.RED);
            UndoBuffer undo = new UndoBuffer();
            undo.push(b, new Rect(0, 0, size + 5, size), null);
            b.eraseColor(Color.TRANSPARENT);
            undo.undo(b, null);
            assertEquals(Color.RED, b.getPixel(size - 1, size - 1));
            assertEquals(1, undo.redoCount());
            undo.redo(b, null);
            assertEquals(Color.TRANSPARENT, b.getPixel(size - 1, size - 1));
            assertEquals(1, undo.undoCount());
        }
    }
}
