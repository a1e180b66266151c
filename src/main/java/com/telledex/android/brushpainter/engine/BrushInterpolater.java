/*
 * Turns a sequence of input points into evenly spaced brush dabs, each stored in result as {x, y,
 * size, alpha}. addStroke passes points, optionally through StrokeSmoother, to calc, which lays a
 * quadratic Bézier over the last three stored points and bisects for the parameter where the next
 * dab sits one spacing from the previous dab. finishStroke draws the tail up to the final point,
 * shrinking the size as it goes. init has to run before each stroke, because it reloads the pen
 * settings and clears the stored points, the taper state and result.
 */
package com.telledex.android.brushpainter.engine;

import com.telledex.android.brushpainter.Config;

import java.util.ArrayList;

/*
 * Adaptive interpolation for continuous/fluctuating medium
 */
public class BrushInterpolater {

    private static final String LOG_TAG = "PenInterpolater";

    private float brush = 10;
    /**
     * A ratio of brush, not a size: dabs range from brush*brushMin at the tapered ends up to
     * brush.
     */
    private float brushMin = 0;
    private float alpha = 0.7f;        // global alpha
    /**
     * init multiplies it by alpha, so it ends up absolute; a ratio of 0.5 with alpha 0.7 gives
     * 0.35.
     */
    private float alphaMin = alpha;
    /**
     * Lengths over which size grows at the start of a stroke (brushIn) and shrinks at its end
     * (brushOut); a brushIn of 0 skips the start taper.
     */
    private int brushIn = 0;
    private int brushOut = 0;
    /**
     * Dab spacing as a fraction of dab size; init reads it as a percentage, so 10 becomes 0.1.
     */
    private float interval = 0.1f;      // brush interval
    /**
     * Distance covered inside the start taper, growing by one spacing per dab until it reaches
     * brushIn.
     */
    private float adjInLen;

    /**
     * The tolerance applies to squared distances in the bisection, not to plain distances.
     */
    private static final float epsilon = 0.1f;    // a magic number to check closest point on Bèzier curve

    private ArrayList<float[]> strokes = new ArrayList<float[]>();
    /**
     * The last dab emitted, or else the first input point; its x, y and size decide where the next
     * dab goes.
     */
    private float[] lastStroke;

    /**
     * Taper-in factor and curve parameter of the latest dab; finishStroke resumes the last curve
     * from lastT and starts its taper at this size.
     */
    private float lastInFix;
    private float lastT;

    /**
     * Keeps the per-curve target alpha just under alpha: alpha 0.7 with alphaMin 0.35 gives
     * 0.35*0.999+0.35 = 0.69965.
     */
    private static final float alphaFix = 0.999f;

    /**
     * Every add to this list happens inside synchronized(result).
     */
    public ArrayList<float[]> result = new ArrayList<float[]>();

    public boolean useSmoother = true;
    private StrokeSmoother smoother = null;

    /**
     * Ease-out on [0,1]: 0 maps to 0, 1 maps to 1, and 0.5 to about 0.646, so size rises quickly
     * at first.
     */
    private static float inFix(float x) {

        return (float) (1.0f - Math.pow(1.0f - x, 1.5f));
    }

    /**
     * Falls from 1 at 0 to 0 at 1, with 0.5 giving about 0.646.
     */
    private static float outFix(float x) {

        return (float) (1.0f - Math.pow(x, 1.5f));
    }

    public void init(Object[] penConfig, float penAlpha) {
        brush = (Float) penConfig[AbstractPen.CONFIG_BRUSH_SIZE];
        brushMin = (Float) penConfig[AbstractPen.CONFIG_BRUSH_MIN_RATIO];
        alpha = (Float) penConfig[AbstractPen.CONFIG_ALPHA];
        alphaMin = (Float) penConfig[AbstractPen.CONFIG_ALPHA_MIN] * alpha;
        interval = (Integer) penConfig[AbstractPen.CONFIG_INTERVAL] / 100.0f;
        brushIn = (Integer) penConfig[AbstractPen.CONFIG_BRUSH_IN];
        brushOut = (Integer) penConfig[AbstractPen.CONFIG_BRUSH_OUT];

        // A penAlpha of 0 leaves the configured alpha as it is instead of zeroing it.
        if (penAlpha != 0) {
            alpha *= penAlpha;
            alphaMin *= penAlpha;
        }

        smoother = new StrokeSmoother();
        adjInLen = 0.f;
        lastInFix = 1.0f;
        lastT = 0.f;
        strokes.clear();
        synchronized (result) {
            result.clear();
        }
    }

    /**
     * Returns the number of dabs added. The smoother can hold points back (null, giving 0) or
     * release several, and each one goes through calc in order.
     */
    public int addStroke(float[] stroke) {

        if (Config.smooth_stroke != 0 && useSmoother) {
            ArrayList<float[]> ret = smoother.next(stroke, Config.smooth_stroke);
            if (ret == null) {
                return 0;
            } else {
                int drawn = 0;
                for (float[] st : ret) {
                    drawn += calc(st);
                }
                return drawn;
            }
        } else {
            return calc(stroke);
        }
    }

    public int calc(float[] stroke) {
        int drawn = 0;
        float t, ta, tb;

        // The first call stores the point twice, so the first curve (oldest = middle = first
        // point) starts exactly on it. That array is changed in place: index 2 becomes the start
        // size brush*brushMin.
        if (strokes.size() < 2) {
            if (strokes.size() == 0) {
                strokes.add(stroke);// first point, begin
                lastStroke = stroke;
                lastStroke[2] = brush * brushMin;
            }
            strokes.add(stroke);
            return drawn;
        }

        // continued points
        if ((stroke[0] - lastStroke[0]) * (stroke[0] - lastStroke[0]) + (stroke[1] - lastStroke[1]) * (stroke[1] - lastStroke[1]) < 1) {
            return drawn;
        }
        // Points less than 1 unit from the last dab were rejected just above, so jitter adds no
        // curve.
        strokes.add(stroke);


        float[] ustroke = lastStroke;
        int len = strokes.size() - 1;

        float[] newest = strokes.get(len);
        float[] middle = strokes.get(len - 1);
        float[] oldest = strokes.get(len - 2);

        t = 0;
        ta = 0;
        tb = 1;

        float alphaCurInterval = Math.max(0, (alpha - alphaMin) * alphaFix) + alphaMin;

        while (true) {
            float[] pos = new float[3];
            // A quadratic Bézier from the midpoint of oldest and middle (t=0) to the midpoint of
            // middle and newest (t=1), with middle as control point, so consecutive curves join at
            // their shared midpoints.
            pos[0] = (middle[0] + oldest[0]) / 2 + (middle[0] - oldest[0] + ((newest[0] + oldest[0]) / 2 - middle[0]) * t) * t;
            pos[1] = (middle[1] + oldest[1]) / 2 + (middle[1] - oldest[1] + ((newest[1] + oldest[1]) / 2 - middle[1]) * t) * t;

            float tmpFix = 1;
            float pointSize = brush;
            float minSpacing = 1.0f;
            // Start taper example: brush 10, brushMin 0.2, brushIn 20 and adjInLen 10 give
            // inFix(0.5) = 0.646 and a size of 10*(0.2+0.8*0.646) ≈ 7.2.
            if (adjInLen < brushIn) {
                tmpFix = inFix(adjInLen / brushIn);
                pointSize *= (brushMin + (1 - brushMin) * tmpFix);
            }

            float avgSize = (ustroke[2] + pointSize) / 2;

            // Spacing is interval times the mean of the previous and current sizes, never below 1.
            // The per-dab alpha makes overlapping dabs build toward alphaCurInterval: a target of
            // 0.7 at spacing/size 0.1 gives 1-0.3^0.1 ≈ 0.11, with a floor of 0.1.
            float needDrawMin = Math.max(minSpacing, interval * avgSize);
            float alphaCur = Math.max(0.1f, 1 - (float) Math.pow(1 - alphaCurInterval, needDrawMin / avgSize));
            needDrawMin *= needDrawMin;
            float tmp = (pos[0] - ustroke[0]) * (pos[0] - ustroke[0]) + (pos[1] - ustroke[1]) * (pos[1] - ustroke[1]);

            // Bisection on t within [ta, tb]. A point too far shrinks tb and a point too near
            // raises ta. Within epsilon of the squared spacing, a dab is emitted and the search
            // starts again on [t, 1] from that dab.
            if (tmp > needDrawMin + epsilon) {
                tb = t;
                t = (ta + tb) / 2;
            } else if (tmp < needDrawMin - epsilon) {
                ta = t;
                t = (ta + tb) / 2;
            } else {
                float[] addPoint = new float[4];
                pos[2] = pointSize;
                addPoint[0] = pos[0];
                addPoint[1] = pos[1];
                addPoint[2] = pos[2];
                addPoint[3] = alphaCur;
                synchronized (result) {
                    result.add(addPoint);
                    drawn++;
                }
                lastInFix = tmpFix;
                lastT = t;
                if (adjInLen < brushIn) {
                    adjInLen += Math.max(minSpacing, interval * avgSize);
                }
                ustroke = pos;
                tb = 1;
                ta = t;
                t = (ta + tb) / 2;
            }

            // Ends once halving can no longer put t strictly inside (ta, tb), meaning the rest of
            // the curve is shorter than one spacing; the leftover carries into the next call
            // through lastStroke.
            if (ta < t && t < tb)
                continue;
            break;
        }

        lastStroke = ustroke;

        return drawn;
    }

    /**
     * Returns 0 without drawing when the final point's squared distance from the last dab is under
     * size²/2, i.e. closer than about 0.71 times its size.
     */
    public int finishStroke(float[] stroke) {

        int drawn = 0;
        float t, ta, tb;

        float outdist = (stroke[0] - lastStroke[0]) * (stroke[0] - lastStroke[0]) + (stroke[1] - lastStroke[1]) * (stroke[1] - lastStroke[1]);

        if (outdist < lastStroke[2] * lastStroke[2] / 2.f) {
            return drawn;
        }
        outdist = (float) Math.sqrt(outdist);

        float[] ustroke = lastStroke;

        float stLen = 0, outLen = 0;
        // The taper covers at most brushOut. A gap of 50 with brushOut 20 gives stLen 30 at full
        // size followed by a 20-unit taper; a gap of 12 tapers over all 12.
        if (outdist >= brushOut) {
            stLen = outdist - brushOut;   // 收筆長度
            outdist = brushOut;
        }
        // Scaled by lastInFix so the first tail dab matches the size the start taper had reached.
        float shift = (1 - brushMin) * lastInFix;
        // Three passes: the rest of the last curve from lastT; then, with the end point appended,
        // a curve toward it; then, with it appended again as both middle and newest, a curve
        // ending exactly on it. With fewer than three stored points every pass is skipped.
        for (int i = 0; i < 3; i++) {
            int len = strokes.size() - 1;
            if (len < 2) {
                continue;
            }

            t = lastT;
            ta = lastT;
            tb = 1;

            float[] newest = strokes.get(len);
            float[] middle = strokes.get(len - 1);
            float[] oldest = strokes.get(len - 2);

            float minSpacing = 1.0f;

            float alphaCurInterval = Math.max(0, (alpha - alphaMin) * alphaFix) + alphaMin;
            while (true) {
                float[] pos = new float[3];
                pos[0] = (middle[0] + oldest[0]) / 2 + (middle[0] - oldest[0] + ((newest[0] + oldest[0]) / 2 - middle[0]) * t) * t;
                pos[1] = (middle[1] + oldest[1]) / 2 + (middle[1] - oldest[1] + ((newest[1] + oldest[1]) / 2 - middle[1]) * t) * t;

                // Stays 0 until stLen has been covered in spacings, then climbs to 1; outFix turns
                // that into a size factor falling from 1 to 0.
                float tmpFix = Math.min(1, Math.max((outLen - stLen) / outdist, 0));
                tmpFix = outFix(tmpFix);

                float pointSize = brush * (brushMin + shift * tmpFix);

                float avgSize = (ustroke[2] + pointSize) / 2;

                float needDrawMin = Math.max(minSpacing, interval * avgSize);
                float alphaCur = Math.max(0.1f, 1 - (float) Math.pow(1 - alphaCurInterval, needDrawMin / avgSize));

                needDrawMin *= needDrawMin;
                float tmp = (pos[0] - ustroke[0]) * (pos[0] - ustroke[0]) + (pos[1] - ustroke[1]) * (pos[1] - ustroke[1]);
                if (tmp > needDrawMin + epsilon) {
                    tb = t;
                    t = (ta + tb) / 2;
                } else if (tmp < needDrawMin - epsilon) {
                    ta = t;
                    t = (ta + tb) / 2;
                } else {
                    float[] addPoint = new float[4];
                    pos[2] = pointSize;
                    addPoint[0] = pos[0];
                    addPoint[1] = pos[1];
                    addPoint[2] = pos[2];
                    addPoint[3] = alphaCur;
                    synchronized (result) {
                        result.add(addPoint);
                        drawn++;
                    }

                    if (outLen - stLen < brushOut) {
                        outLen += Math.max(minSpacing, interval * avgSize);
                    }

                    ustroke = pos;
                    tb = 1;
                    ta = t;
                    t = (ta + tb) / 2;
                }

                if (ta < t && t < tb)
                    continue;
                break;
            }

            lastT = 0;
            strokes.add(stroke);// 补尾
        }
        return drawn;
    }
}
