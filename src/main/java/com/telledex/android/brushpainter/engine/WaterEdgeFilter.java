/*
 * Raises the alpha of non-transparent pixels that lie within a given radius of a transparent pixel
 * and darkens them, more strongly the closer they are, so a rim forms along painted edges. filter
 * reads the pixels of a clipped rectangle into a shared static int array, changes them in place
 * and writes them back. Radii 2 and 3 run through dedicated loops with the colour math inlined,
 * while other radii loop in filter and call waterEdgePixel. The distance to the nearest
 * transparent pixel comes from unrolled neighbour tests for radii 2, 3 and 4, and from a full
 * window scan for any other radius. Because srcimg and bmRect are static, every call shares them.
 */
package com.telledex.android.brushpainter.engine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * Generate water edge effect with alpha and value adjustments
 */

public class WaterEdgeFilter {

    private static final String LOG_TAG = "WaterEdgeFilter";
    /**
     * Pixels are ARGB ints, and a pixel counts as transparent exactly when its top byte is zero.
     */
    private static final int ALPHA_MASK = 0xff000000;
    /**
     * It grows when a region needs more room than its length and never shrinks, so the largest
     * region seen so far sets its size.
     */
    private static int[] srcimg;
    private static Rect bmRect = new Rect();

    /**
     * Applies the edge effect to area r of bm with radius size; alpha is the most alpha added
     * right at an edge and val the most darkening. r is clipped to the bitmap in place, and
     * nothing happens when it lies wholly outside.
     */
    public static void filter(Bitmap bm, Rect r, int size, int alpha, int val) {
        if (size == 2) {
            filter2(bm, r, alpha, val);
        } else if (size == 3) {
            filter3(bm, r, alpha, val);
        } else {
            // The static bmRect is reused for the bounds test instead of allocating a new Rect on
            // each call.
            bmRect.set(0, 0, bm.getWidth(), bm.getHeight());
            if (r.intersect(bmRect)) {
                int x, y;
                int ptr;
                int w = r.width();
                int h = r.height();

                if (srcimg == null || srcimg.length < w * h) {
                    srcimg = new int[w * h];
                }
                // Rows are packed with stride w, so pixel (x, y) of the region sits at index y * w
                // + x.
                bm.getPixels(srcimg, 0, w, r.left, r.top, w, h);
                // A margin of size pixels inside r is left unchanged so every neighbour read stays
                // inside the array, and those margin pixels serve only as neighbours. If r is
                // narrower or shorter than 2 * size + 1, no pixel changes and the pixels are
                // written back as read.
                for (y = size; y < h - size; y++) {
                    // ptr starts one before the first pixel because it is pre-incremented; for
                    // size 5 and w 100, row 7 starts at 704, and the first pixel tested is 705,
                    // which is (5, 7).
                    ptr = y * w + size - 1;
                    for (x = size; x < w - size; x++) {
                        // Transparent pixels are skipped. Pixels are changed in place, but later
                        // tests only check for zero alpha, and a non-negative alpha argument never
                        // lowers a pixel's alpha, so the order of processing does not change which
                        // pixels count as edges.
                        if ((srcimg[++ptr] & ALPHA_MASK) == 0) {
                            continue;
                        }
                        waterEdgePixel(srcimg, w, x, y, ptr, size, alpha, val);
                    }
                }
                // The whole region is written back, including the unchanged margin.
                bm.setPixels(srcimg, 0, w, r.left, r.top, w, h);
            }
        }
    }

    /**
     * Apply the water edge effect to the pixel at ptr.
     */
    private static void waterEdgePixel(
            int[] img, 
            int w, 
            int x, 
            int y, 
            int ptr, 
            int size, 
            int alpha, 
            int val) {
        // Picks the distance routine for the radius, then applies the same alpha and darkening
        // math that filter2 and filter3 inline.
        float mindist;

        if (size == 2) {
            mindist = waterEdgeMinDist2(img, w, ptr);
        } else if (size == 3) {
            mindist = waterEdgeMinDist3(img, w, ptr);
        } else if (size == 4) {
            mindist = waterEdgeMinDist4(img, w, ptr);
        } else {
            mindist = waterEdgeMinDist(img, w, x, y, size);
        }

        // -1 means no transparent pixel lies within the radius, and the pixel is left as it is.
        if (mindist != -1.0f) {
            float wd;
            int red, green, blue, minChannel;
            int ai = Color.alpha(img[ptr]);
            red = Color.red(img[ptr]);
            green = Color.green(img[ptr]);
            blue = Color.blue(img[ptr]);
            minChannel = Math.min(Math.min(red, green), blue);
            // wd grows as the pixel nears the edge: it is 0 at a distance equal to size and size -
            // 1 for a direct neighbour.
            wd = size - mindist;

            // With size 3, distance 1, pixel alpha 200, alpha 60 and val 100: wd = 2, na = 200 +
            // (2/3) * 60 = 240 and dv = (int)(100 * 40 / 240) = 16, so the pixel gets alpha 240
            // and each channel drops by 16.
            float na = ai + (wd / size) * alpha;
            // dv is val scaled by the share of the new alpha that was added; it uses na before the
            // clamp to 255 below.
            int dv = (int) (val * (na - ai) / na);
            ai = (int) na;
            // Capping dv at the smallest channel keeps every channel at zero or above while
            // subtracting the same amount from all three.
            if (dv > minChannel) {
                dv = minChannel;
            }
            red -= dv;
            green -= dv;
            blue -= dv;
            // Only the upper bound of the new alpha needs a clamp here.
            if (ai > 255) {
                ai = 255;
            }
            img[ptr] = Color.argb(ai, red, green, blue);
        }
    }

    /**
     * Draw water edge with size of 3
     */
    private static void filter3(
        Bitmap bm, Rect r, int alpha, int val) {

        // Follows the generic loop in filter with the radius fixed at 3, calling waterEdgeMinDist3
        // directly and inlining the per-pixel math of waterEdgePixel.
        bmRect.set(0, 0, bm.getWidth(), bm.getHeight());
        if (r.intersect(bmRect)) {
            int x, y;
            int ai, red, green, blue, minChannel, ptr;
            int w = r.width();
            int h = r.height();
            float wd, mindist;

            if (srcimg == null || srcimg.length < w * h) {
                srcimg = new int[w * h];
            }
            bm.getPixels(srcimg, 0, w, r.left, r.top, w, h);
            // The first and last three rows and columns of r form the margin that keeps the
            // offsets of waterEdgeMinDist3, up to three rows or columns away, inside srcimg.
            for (y = 3; y < h - 3; y++) {
                // The pre-increment moves ptr from y * w + 2 to y * w + 3, the pixel in column 3.
                ptr = y * w + 2;
                for (x = 3; x < w - 3; x++) {
                    if ((srcimg[++ptr] & ALPHA_MASK) == 0) {
                        continue;
                    }
                    mindist = waterEdgeMinDist3(srcimg, w, ptr);
                    if (mindist != -1.0f) {
                        ai = Color.alpha(srcimg[ptr]);
                        red = Color.red(srcimg[ptr]);
                        green = Color.green(srcimg[ptr]);
                        blue = Color.blue(srcimg[ptr]);
                        minChannel = Math.min(Math.min(red, green), blue);
                        wd = 3.0f - mindist;

                        // With the largest wd here being 2, a direct neighbour of a transparent
                        // pixel gains two thirds of alpha and a pixel at distance 3 gains nothing.
                        float na = ai + (wd / 3) * alpha;
                        int dv = (int) (val * (na - ai) / na);
                        ai = (int) na;
                        if (dv > minChannel) {
                            dv = minChannel;
                        }
                        red -= dv;
                        green -= dv;
                        blue -= dv;
                        if (ai > 255) {
                            ai = 255;
                        }
                        srcimg[ptr] = Color.argb(ai, red, green, blue);
                    }
                }
            }
            bm.setPixels(srcimg, 0, w, r.left, r.top, w, h);
        }
    }

    private static void filter2(
        Bitmap bm, Rect r, int alpha, int val) {

        // Same flow as filter3 with radius 2, using waterEdgeMinDist2 and a two-pixel margin.
        bmRect.set(0, 0, bm.getWidth(), bm.getHeight());
        if (r.intersect(bmRect)) {
            int x, y;
            int ai, red, green, blue, minChannel, ptr;
            int w = r.width();
            int h = r.height();
            float wd, mindist;

            if (srcimg == null || srcimg.length < w * h) {
                srcimg = new int[w * h];
            }
            bm.getPixels(srcimg, 0, w, r.left, r.top, w, h);
            for (y = 2; y < h - 2; y++) {
                // After the pre-increment the first pixel tested in each row is column 2.
                ptr = y * w + 1;
                for (x = 2; x < w - 2; x++) {
                    if ((srcimg[++ptr] & ALPHA_MASK) == 0) {
                        continue;
                    }
                    mindist = waterEdgeMinDist2(srcimg, w, ptr);
                    if (mindist != -1.0f) {
                        ai = Color.alpha(srcimg[ptr]);
                        red = Color.red(srcimg[ptr]);
                        green = Color.green(srcimg[ptr]);
                        blue = Color.blue(srcimg[ptr]);
                        minChannel = Math.min(Math.min(red, green), blue);
                        wd = 2.0f - mindist;

                        // With size 2, a pixel at distance 1 gains half of alpha, one at the
                        // square root of 2 about 29 percent, and one at distance 2 nothing.
                        float na = ai + (wd / 2) * alpha;
                        int dv = (int) (val * (na - ai) / na);
                        ai = (int) na;
                        if (dv > minChannel) {
                            dv = minChannel;
                        }
                        red -= dv;
                        green -= dv;
                        blue -= dv;
                        if (ai > 255) {
                            ai = 255;
                        }
                        srcimg[ptr] = Color.argb(ai, red, green, blue);
                    }
                }
            }
            bm.setPixels(srcimg, 0, w, r.left, r.top, w, h);
        }
    }

    /**
     * Return the minimum possible distance to a transparent pixel from a
     * pixel specified in x and y position as well as pixel boundary size
     */
    private static float waterEdgeMinDist(int[] img, int w, int x, int y, 
        int size) {

        // Scans the square window of side 2 * size + 1 around (x, y), keeps the smallest squared
        // distance to a transparent pixel inside the circle of radius size, and returns its square
        // root; the caller's margin keeps the window inside img.
        int dist, i, j, mindist = 1000, ptr;
        // mx is one column left of the window because ptr is pre-incremented before each read.
        int mx = x - size - 1;
        // Comparing squared distances with size squared avoids a square root per pixel; for size
        // 3, offset (2, 2) with 8 is kept and offset (1, 3) with 10 is skipped.
        int s = size * size;

        for (j = y - size; j <= y + size; j++) {
            ptr = j * w + mx;
            for (i = x - size; i <= x + size; i++) {
                dist = (j - y) * (j - y) + (i - x) * (i - x);
                ++ptr;
                if (dist > s || (img[ptr] & ALPHA_MASK) != 0) {
                    continue;
                }
                if (dist < mindist) {
                    mindist = dist;
                }
            }
        }
        // 1000 is the start value and marks that no transparent pixel was found.
        if (mindist == 1000) {
            return -1;
        } else {
            return (float) Math.sqrt(mindist);
        }
    }

    /**
     * Compute the minimum distance to a transparent pixel within a
     * radius of 2 around ptr, or -1 if there is none
     */
    private static float waterEdgeMinDist2(int[] img, int w, int ptr) {
        // The four direct neighbours are tested first, and if any is transparent the nested tests
        // fall through to return 1. Otherwise the remaining offsets are tested in rising distance,
        // so the first transparent one found gives the minimum.
        if ((img[ptr - 1] & ALPHA_MASK) != 0) {
            if ((img[ptr + 1] & ALPHA_MASK) != 0) {
                if ((img[ptr - w] & ALPHA_MASK) != 0) {
                    if ((img[ptr + w] & ALPHA_MASK) != 0) {
                        // 1.4142135 is the square root of 2, the distance to a diagonal neighbour.
                        if ((img[ptr - w - 1] & ALPHA_MASK) == 0) {
                            return 1.4142135f;
                        } else if ((img[ptr - w + 1] & ALPHA_MASK) == 0) {
                            return 1.4142135f;
                        } else if ((img[ptr + w - 1] & ALPHA_MASK) == 0) {
                            return 1.4142135f;
                        } else if ((img[ptr + w + 1] & ALPHA_MASK) == 0) {
                            return 1.4142135f;
                        } else if ((img[ptr - 2] & ALPHA_MASK) == 0) {
                            return 2;
                        } else if ((img[ptr + 2] & ALPHA_MASK) == 0) {
                            return 2;
                        } else if ((img[ptr - w * 2] & ALPHA_MASK) == 0) {
                            return 2;
                        } else if ((img[ptr + w * 2] & ALPHA_MASK) == 0) {
                            return 2;
                        }
                        return -1;
                    }
                }
            }
        }
        // a direct neighbour is transparent
        return 1;
    }

    /**
     * Compute the minimum distance to a transparent pixel within a
     * radius of 3 around ptr, or -1 if there is none
     */
    private static float waterEdgeMinDist3(int[] img, int w, int ptr) {
        // Covers every offset with a squared distance up to 9, tested in the rising order 1, 2, 4,
        // 5, 8, 9, so the first hit is the nearest.
        if ((img[ptr - 1] & ALPHA_MASK) != 0) {
            if ((img[ptr + 1] & ALPHA_MASK) != 0) {
                if ((img[ptr - w] & ALPHA_MASK) != 0) {
                    if ((img[ptr + w] & ALPHA_MASK) != 0) {
                        if ((img[ptr - w - 1] & ALPHA_MASK) == 0) {
                            return 1.4142135f;
                        } else if ((img[ptr - w + 1] & ALPHA_MASK) == 0) {
                            return 1.4142135f;
                        } else if ((img[ptr + w - 1] & ALPHA_MASK) == 0) {
                            return 1.4142135f;
                        } else if ((img[ptr + w + 1] & ALPHA_MASK) == 0) {
                            return 1.4142135f;
                        } else if ((img[ptr - 2] & ALPHA_MASK) == 0) {
                            return 2;
                        } else if ((img[ptr + 2] & ALPHA_MASK) == 0) {
                            return 2;
                        } else if ((img[ptr - (w << 1)] & ALPHA_MASK) == 0) {
                            return 2;
                        } else if ((img[ptr + (w << 1)] & ALPHA_MASK) == 0) {
                            return 2;
                        } else if ((img[ptr - (w << 1) - 1] & ALPHA_MASK) == 0) {
                            // 2.236068 is the square root of 5, for offsets of one step on one
                            // axis and two on the other.
                            return 2.236068f;
                        } else if ((img[ptr - (w << 1) + 1] & ALPHA_MASK) == 0) {
                            return 2.236068f;
                        } else if ((img[ptr + (w << 1) - 1] & ALPHA_MASK) == 0) {
                            return 2.236068f;
                        } else if ((img[ptr + (w << 1) + 1] & ALPHA_MASK) == 0) {
                            return 2.236068f;
                        } else if ((img[ptr - w - 2] & ALPHA_MASK) == 0) {
                            return 2.236068f;
                        } else if ((img[ptr - w + 2] & ALPHA_MASK) == 0) {
                            return 2.236068f;
                        } else if ((img[ptr + w - 2] & ALPHA_MASK) == 0) {
                            return 2.236068f;
                        } else if ((img[ptr + w + 2] & ALPHA_MASK) == 0) {
                            return 2.236068f;
                        } else if ((img[ptr - (w << 1) - 2] & ALPHA_MASK) == 0) {
                            // 2.828427 is the square root of 8, the (2, 2) diagonals, which still
                            // lie inside radius 3.
                            return 2.828427f;
                        } else if ((img[ptr - (w << 1) + 2] & ALPHA_MASK) == 0) {
                            return 2.828427f;
                        } else if ((img[ptr + (w << 1) - 2] & ALPHA_MASK) == 0) {
                            return 2.828427f;
                        } else if ((img[ptr + (w << 1) + 2] & ALPHA_MASK) == 0) {
                            return 2.828427f;
                        } else if ((img[ptr + 3] & ALPHA_MASK) == 0) {
                            return 3;
                        } else if ((img[ptr - 3] & ALPHA_MASK) == 0) {
                            return 3;
                        } else if ((img[ptr - w * 3] & ALPHA_MASK) == 0) {
                            return 3;
                        } else if ((img[ptr + w * 3] & ALPHA_MASK) == 0) {
                            return 3;
                        }
                        return -1;
                    }
                }
            }
        }
        // a direct neighbour is transparent
        return 1;
    }

    /**
     * Compute the minimum distance to a transparent pixel within a
     * radius of 4 around ptr, or -1 if there is none
     */
    private static float waterEdgeMinDist4(int[] img, int w, int ptr) {
        // Extends the radius 3 tests with squared distances 10, 13 and 16, the last offsets inside
        // radius 4; (1, 4) and (3, 3), at 17 and 18, lie outside and are not tested.
        if ((img[ptr - 1] & ALPHA_MASK) != 0) {
            if ((img[ptr + 1] & ALPHA_MASK) != 0) {
                if ((img[ptr - w] & ALPHA_MASK) != 0) {
                    if ((img[ptr + w] & ALPHA_MASK) != 0) {
                        if ((img[ptr - w - 1] & ALPHA_MASK) == 0) {
                            return 1.4142135f;
                        } else if ((img[ptr - w + 1] & ALPHA_MASK) == 0) {
                            return 1.4142135f;
                        } else if ((img[ptr + w - 1] & ALPHA_MASK) == 0) {
                            return 1.4142135f;
                        } else if ((img[ptr + w + 1] & ALPHA_MASK) == 0) {
                            return 1.4142135f;
                        } else if ((img[ptr - 2] & ALPHA_MASK) == 0) {
                            return 2;
                        } else if ((img[ptr + 2] & ALPHA_MASK) == 0) {
                            return 2;
                        } else if ((img[ptr - (w << 1)] & ALPHA_MASK) == 0) {
                            return 2;
                        } else if ((img[ptr + (w << 1)] & ALPHA_MASK) == 0) {
                            return 2;
                        } else if ((img[ptr - (w << 1) - 1] & ALPHA_MASK) == 0) {
                            return 2.236068f;
                        } else if ((img[ptr - (w << 1) + 1] & ALPHA_MASK) == 0) {
                            return 2.236068f;
                        } else if ((img[ptr + (w << 1) - 1] & ALPHA_MASK) == 0) {
                            return 2.236068f;
                        } else if ((img[ptr + (w << 1) + 1] & ALPHA_MASK) == 0) {
                            return 2.236068f;
                        } else if ((img[ptr - w - 2] & ALPHA_MASK) == 0) {
                            return 2.236068f;
                        } else if ((img[ptr - w + 2] & ALPHA_MASK) == 0) {
                            return 2.236068f;
                        } else if ((img[ptr + w - 2] & ALPHA_MASK) == 0) {
                            return 2.236068f;
                        } else if ((img[ptr + w + 2] & ALPHA_MASK) == 0) {
                            return 2.236068f;
                        } else if ((img[ptr - (w << 1) - 2] & ALPHA_MASK) == 0) {
                            return 2.828427f;
                        } else if ((img[ptr - (w << 1) + 2] & ALPHA_MASK) == 0) {
                            return 2.828427f;
                        } else if ((img[ptr + (w << 1) - 2] & ALPHA_MASK) == 0) {
                            return 2.828427f;
                        } else if ((img[ptr + (w << 1) + 2] & ALPHA_MASK) == 0) {
                            return 2.828427f;
                        } else if ((img[ptr + 3] & ALPHA_MASK) == 0) {
                            return 3;
                        } else if ((img[ptr - 3] & ALPHA_MASK) == 0) {
                            return 3;
                        } else if ((img[ptr - w * 3] & ALPHA_MASK) == 0) {
                            return 3;
                        } else if ((img[ptr + w * 3] & ALPHA_MASK) == 0) {
                            return 3;
                        } else if ((img[ptr + w * 3 - 1] & ALPHA_MASK) == 0) {
                            // 3.1622777 is the square root of 10, for offsets of one and three.
                            return 3.1622777f;
                        } else if ((img[ptr + w * 3 + 1] & ALPHA_MASK) == 0) {
                            return 3.1622777f;
                        } else if ((img[ptr - w * 3 - 1] & ALPHA_MASK) == 0) {
                            return 3.1622777f;
                        } else if ((img[ptr - w * 3 + 1] & ALPHA_MASK) == 0) {
                            return 3.1622777f;
                        } else if ((img[ptr + w - 3] & ALPHA_MASK) == 0) {
                            return 3.1622777f;
                        } else if ((img[ptr + w + 3] & ALPHA_MASK) == 0) {
                            return 3.1622777f;
                        } else if ((img[ptr - w - 3] & ALPHA_MASK) == 0) {
                            return 3.1622777f;
                        } else if ((img[ptr - w + 3] & ALPHA_MASK) == 0) {
                            return 3.1622777f;
                        } else if ((img[ptr + w * 3 - 2] & ALPHA_MASK) == 0) {
                            // 3.6055512 is the square root of 13, for offsets of two and three;
                            // below, w + w is the same row step as w << 1.
                            return 3.6055512f;
                        } else if ((img[ptr + w * 3 + 2] & ALPHA_MASK) == 0) {
                            return 3.6055512f;
                        } else if ((img[ptr - w * 3 - 2] & ALPHA_MASK) == 0) {
                            return 3.6055512f;
                        } else if ((img[ptr - w * 3 + 2] & ALPHA_MASK) == 0) {
                            return 3.6055512f;
                        } else if ((img[ptr + w + w - 3] & ALPHA_MASK) == 0) {
                            return 3.6055512f;
                        } else if ((img[ptr + w + w + 3] & ALPHA_MASK) == 0) {
                            return 3.6055512f;
                        } else if ((img[ptr - w - w - 3] & ALPHA_MASK) == 0) {
                            return 3.6055512f;
                        } else if ((img[ptr - w - w + 3] & ALPHA_MASK) == 0) {
                            return 3.6055512f;
                        } else if ((img[ptr - 4] & ALPHA_MASK) == 0) {
                            // Axis offsets at 4 are the farthest points inside radius 4.
                            return 4;
                        } else if ((img[ptr + 4] & ALPHA_MASK) == 0) {
                            return 4;
                        } else if ((img[ptr + w * 4] & ALPHA_MASK) == 0) {
                            return 4;
                        } else if ((img[ptr - w * 4] & ALPHA_MASK) == 0) {
                            return 4;
                        }
                        // -1 when every tested pixel is opaque.
                        return -1;
                    }
                }
            }
        }
        // a direct neighbour is transparent
        return 1;
    }
}
