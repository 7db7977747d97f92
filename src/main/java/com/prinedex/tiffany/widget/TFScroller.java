package com.prinedex.tiffany.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

/**
 * The framework's OverScroller, with the fling mode its users set: 1 while a fling or spring-back
 * runs, 0 for a plain scroll.
 */
public class TFScroller extends OverScroller {

    private int mFlingMode;

    public TFScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setFlingMode(int mode) {
        mFlingMode = mode;
    }

    public int getFlingMode() {
        return mFlingMode;
    }
}
