package com.prinedex.tiffany.widget;

import android.graphics.Rect;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Moves rectangles from their source to their destination: at a progress of 0 to 1, each output
 * rectangle stands between its pair, by the interpolator.
 */
public class TFAnimateEngine {

    private Interpolator mInterpolator = new LinearInterpolator();

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void getRect(Rect[] src, Rect[] dst, Rect[] out, float progress) {
        getRect(src, dst, out, progress, 0f);
    }

    /**
     * As getRect, with the i-th rectangle starting delay * i later and all arriving at 1.
     */
    public void getRect(Rect[] src, Rect[] dst, Rect[] out, float progress, float delay) {
        final int count = Math.min(out.length, Math.min(src.length, dst.length));
        final float span = Math.max(1f - delay * (count - 1), 0.0001f);
        for (int i = 0; i < count; i++) {
            float p = Math.max(0f, Math.min(1f, (progress - delay * i) / span));
            p = mInterpolator.getInterpolation(p);
            final Rect s = src[i];
            final Rect d = dst[i];
            out[i].set(s.left + Math.round((d.left - s.left) * p),
                    s.top + Math.round((d.top - s.top) * p),
                    s.right + Math.round((d.right - s.right) * p),
                    s.bottom + Math.round((d.bottom - s.bottom) * p));
        }
    }
}
