/*
 * Resamples raw input points (x, y, pressure) along a quadratic B-spline through them, returning
 * new points spaced about `level` apart. next is called once per input point and returns null when
 * nothing new is far enough along. The first call seeds the list with the point twice, so the
 * first segment (index 2) can be evaluated. lastStroke, _lastIndex and _lastT carry the last
 * emitted point and its position on the spline between calls.
 */
package com.telledex.android.brushpainter.engine;

import java.util.ArrayList;

public class StrokeSmoother {
	/**
	 * Indices into each point array: x, y and pressure.
	 */
	private static final int PX = 0, PY = 1, PP = 2;
	private float[] lastStroke;
	private float smooth = 4;
	private float epsilon = 0.1f;
	private ArrayList<float []>strokes = new ArrayList<float []>();
	public ArrayList<float[]> result = new ArrayList<float[]>();
	private int _lastIndex;
	private float _lastT;
	
	public StrokeSmoother() {
		smooth = 4;
		epsilon = 0.1f;
		strokes.clear();
		_lastIndex = 2;
		_lastT = 0;
	}
	
	public ArrayList<float[]> next(float s[], int level) {
		this.smooth = level;
		float[] u, v;
		float t, t0, t1;
		float dist2;
		int i;
		if (this.strokes.size() == 0) {
			this.strokes.add(s);
			this.strokes.add(s);
			this.lastStroke = s;
			// On the first point the internal list itself is returned, not result.
			return this.strokes;
		} else {
			// Input less than 1 px from the last emitted point (squared distance below 1) is
			// dropped.
			if (distance2(this.lastStroke, s)<1) {
				return null;
			}
			this.strokes.add(s);
		}
		u = this.lastStroke;
		
		final float eps = this.epsilon;
		// Spacing is checked on squared distances: level 4 targets 16 ± 0.1.
		dist2 = smooth*smooth;
		result.clear();
		
		// walk along the spline, emitting points spaced "smooth" apart (found by bisection)
		t = _lastT;
		// Segment i is built from points i-2, i-1 and i, and resumes from the last segment and t
		// where a point was emitted.
		for(i=_lastIndex;i<this.strokes.size();i++) {
			while (t < 1) {
				t0 = t;
				t1 = 1.0f;
				// Bisection on (t0, 1) finds the t whose spline point is `smooth` from u; when
				// none remains, t converges to 1 in float precision, ending the segment, and the
				// next one starts at t = 0.
				t = (t0+t1)/2;
				while (0<t && t<1) {
					v = bspline_stroke(strokes, i, t);
					float d = distance2(u,v);
					if (d > dist2+eps) {
						t1 = t;
						t = (t0+t1)/2;
					} else if (d < dist2-eps) {
						t0 = t;
						t = (t0+t1)/2;
					} else {
						_lastIndex = i;
						_lastT = t;
						result.add(v);
						u = v;
						break;
					}
				}
			}
			t = 0;
		}
		
		lastStroke = u;
		return result.size()==0 ? null : result;
	}
	
	private float[] bspline_stroke(ArrayList<float []> strokes, int idx, float t) {
		float[] s0 = strokes.get(idx);
		float[] ss1 = strokes.get(idx-1);
		float[] ss2 = strokes.get(idx-2);
	  return new float[] {
		bspline(s0[PX], ss1[PX], ss2[PX], t),
		bspline(s0[PY], ss1[PY], ss2[PY], t),
		bspline(s0[PP], ss1[PP], ss2[PP], t),
	  };
	}
	private float bspline(float x0, float x1, float x2, float t) {
	  // At t = 0 this gives the midpoint of x1 and x2, at t = 1 that of x0 and x1, so each segment
	  // runs between midpoints, with x1 as the control value.
	  return (x1+x2)/2 + (x1-x2+((x0+x2)/2-x1)*t)*t;
	}
	
	@SuppressWarnings("unused")
	private float[] cardinalspline_stroke(ArrayList<float[]> strokes, int idx, float t, float c) {
		float[] s0 = strokes.get(idx);
		float[] ss1 = strokes.get(idx-1);
		float[] ss2 = strokes.get(idx-2);
		float[] ss3 = strokes.get(idx-3);
		return new float[] {
		    cardinalspline(ss3[0], ss2[0], ss1[0], s0[0], t, c),
		    cardinalspline(ss3[1], ss2[0], ss1[1], s0[1], t, c),
		    cardinalspline(ss3[2], ss2[2], ss1[2], s0[2], t, c),
		};
	}
	
	@SuppressWarnings("unused")
	private float cardinalspline(float x0, float x1, float x2, float x3, float t, float c) {
		float t2 = t*t, t3 = t2*t;
		float m0 = (x2-x0)*c/2, m1 = (x3-x1)*c/2;
		return (2*t3-3*t2+1) * x1 + (t3-2*t2+t) * m0 + (-2*t3+3*t2) * x2 + (t3-t2) * m1;
	}
	
	/**
	 * Pressure is ignored; only x and y count toward distance.
	 */
	private float distance2(float[] s1, float[] s2) {
		return (s1[PX]-s2[PX]) * (s1[PX]-s2[PX]) + (s1[PY]-s2[PY]) * (s1[PY]-s2[PY]);
	}
}
