package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.prinedex.tiffany.widget.TFPositionMarker;

/**
 * The home pages: CellLayouts side by side, one screen wide each; a horizontal swipe moves to the
 * next or previous page, and the page marker follows.
 */
public class Workspace extends ViewGroup {

    private static final int SNAP_VELOCITY = 600;

    private int mCurrentScreen;
    private int mNextScreen = -1;
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private float mLastMotionX;
    private float mDownX;
    private boolean mScrolling;
    private int mLayerAlpha = 255;

    private TFPositionMarker mPositionMarker;

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setPositionMarker(TFPositionMarker marker) {
        mPositionMarker = marker;
        marker.setPositionCount(getChildCount());
        marker.setMarkerOffset(mCurrentScreen);
    }

    int getCurrentScreen() {
        return mCurrentScreen;
    }

    void setCurrentScreen(int screen) {
        mScroller.forceFinished(true);
        mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        scrollTo(mCurrentScreen * getWidth(), 0);
        updateMarker();
        invalidate();
    }

    void snapToScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        mNextScreen = whichScreen;
        final int delta = whichScreen * getWidth() - getScrollX();
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 600));
        invalidate();
    }

    /**
     * Adds a view to the current page at the given cells; insert puts it first among the page's
     * children.
     */
    void addInCurrentScreen(View child, int x, int y, int spanX, int spanY, boolean insert) {
        addInScreen(child, mCurrentScreen, x, y, spanX, spanY, insert);
    }

    void addInScreen(View child, int screen, int x, int y, int spanX, int spanY, boolean insert) {
        final CellLayout group = (CellLayout) getChildAt(screen);
        CellLayout.LayoutParams lp = new CellLayout.LayoutParams(x, y, spanX, spanY);
        group.addView(child, insert ? 0 : -1, lp);
    }

    /**
     * The opacity of the home pages and their items, 0 to 255.
     */
    void setLayerAlpha(int alpha) {
        mLayerAlpha = alpha;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setAlpha(alpha / 255f);
        }
    }

    int getLayerAlpha() {
        return mLayerAlpha;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setAlpha(mLayerAlpha / 255f);
        if (mPositionMarker != null) {
            mPositionMarker.setPositionCount(getChildCount());
        }
    }

    private void updateMarker() {
        if (mPositionMarker != null && getWidth() > 0) {
            mPositionMarker.setMarkerOffset(getScrollX() / (float) getWidth());
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            updateMarker();
            postInvalidate();
        } else if (mNextScreen != -1) {
            mCurrentScreen = mNextScreen;
            mNextScreen = -1;
            updateMarker();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        if (changed && mScroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastMotionX = ev.getX();
            mScrolling = !mScroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                mScrolling = true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mScrolling = false;
            break;
        }
        return mScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            mDownX = mLastMotionX = ev.getX();
            break;
        case MotionEvent.ACTION_MOVE:
            final int deltaX = (int) (mLastMotionX - ev.getX());
            mLastMotionX = ev.getX();
            final int max = (getChildCount() - 1) * getWidth();
            scrollTo(Math.max(0, Math.min(max, getScrollX() + deltaX)), 0);
            updateMarker();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mVelocityTracker.computeCurrentVelocity(1000);
            final int velocityX = (int) mVelocityTracker.getXVelocity();
            final int width = Math.max(getWidth(), 1);
            if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                snapToScreen(mCurrentScreen - 1);
            } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                snapToScreen(mCurrentScreen + 1);
            } else {
                snapToScreen((getScrollX() + width / 2) / width);
            }
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mScrolling = false;
            break;
        }
        return true;
    }
}
