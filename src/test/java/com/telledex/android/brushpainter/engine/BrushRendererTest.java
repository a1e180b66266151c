package com.telledex.android.brushpainter.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrushRendererTest {

    /** A pen config row; mix uses the same colour and alpha ratio, ext ratio 0.5. */
    private static Object[] row(float hardness, boolean mix, float ratio, int waterEdge) {
        return new Object[] {0, 20f, 1f, 1f, 0f, hardness, mix, ratio, ratio, 0.5f, waterEdge, 60, 120, 0, 0, 10};
    }

    private static Paint paint(int color, PorterDuff.Mode mode) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        if (mode != null) p.setXfermode(new PorterDuffXfermode(mode));
        return p;
    }

    /** Dabs of diameter 20 at y 30, x from x0 to x1 every 2 px. */
    private static List<float[]> line(int x0, int x1, float alpha) {
        List<float[]> points = new ArrayList<float[]>();
        for (int x = x0; x <= x1; x += 2) points.add(new float[] {x, 30, 20, alpha});
        return points;
    }

    private static int[] draw(int background, Paint paint, Object[] row, List<float[]> points) {
        Bitmap b = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(background);
        BrushRenderer r = new BrushRenderer();
        r.init(paint, row);
        r.drawStroke(new Canvas(b), b, paint, points, points.size());
        int[] px = new int[100 * 60];
        b.getPixels(px, 0, 100, 0, 0, 100, 60);
        return px;
    }

    @Test
    public void zeroAndSubPixelDabsDoNotThrow() {
        Paint red = paint(Color.RED, null);
        // taper start and spray dots: zero and sub-pixel sizes must not throw
        List<float[]> zero = new ArrayList<float[]>();
        zero.add(new float[] {50, 30, 0, 1});
        assertArrayEquals(new int[100 * 60], draw(0, red, row(0.5f, false, 0, 0), zero));
        zero.add(new float[] {51, 30, 0.2f, 1});
        draw(0, red, row(0.5f, false, 0, 0), zero);
        assertTrue(new BrushRenderer().drawBrush(new Canvas(), null, red, 5, 5, -1, 1) >= 0);
    }

    @Test
    public void mixingInvariants() {
        Paint red = paint(Color.RED, null);
        // mix off, or on with the brush's own colour and alpha at full share: plain paint
        assertArrayEquals(draw(0x800000ff, red, row(0.5f, false, 0, 0), line(10, 90, 0.5f)),
                draw(0x800000ff, red, row(0.5f, true, 1f, 0), line(10, 90, 0.5f)));
        assertEquals(Color.RED, red.getColor());
        // the blender keeps a flat area and puts nothing on a clear one
        int[] flat = draw(Color.GREEN, red, row(0.2f, true, 0, 0), line(10, 90, 1f));
        for (int p : flat) assertEquals(Color.GREEN, p);
        assertArrayEquals(new int[100 * 60], draw(0, red, row(0.2f, true, 0, 0), line(10, 90, 1f)));
        // erasing ignores mixing
        Paint eraser = paint(Color.BLACK, PorterDuff.Mode.DST_OUT);
        assertArrayEquals(draw(0x80ff0000, eraser, row(0.5f, false, 0, 0), line(10, 90, 0.5f)),
                draw(0x80ff0000, eraser, row(0.5f, true, 0, 0), line(10, 90, 0.5f)));
    }

    @Test
    public void noWaterEdgeWhileErasing() {
        // DST_OUT erases under the path; the grey around the hole gets no water edge
        Paint eraser = paint(Color.BLACK, PorterDuff.Mode.DST_OUT);
        int[] erased = draw(0xff808080, eraser, row(1f, false, 0, 3), line(10, 90, 1f));
        assertEquals(0, erased[30 * 100 + 50]);
        for (int y = 40; y < 60; y++) assertEquals(0xff808080, erased[y * 100 + 50]);
        assertEquals(Color.BLACK, eraser.getColor());
    }
}
