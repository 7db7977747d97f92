/*
 * Keeps a horizontal row of TFChooserButton children in which one checked button is expanded. When
 * there are more than two buttons, the others collapse to a narrow width. When a button becomes
 * checked, the shared check listener rewrites every child's layout params, sets
 * mLayoutAnimationNeeded and requests a layout. onLayout then records each child's bounds before
 * and after LinearLayout places them and hands both sets to LayoutAnimator. LayoutAnimator reposts
 * itself about every 33 ms and moves the children between the two sets. The choice index is saved
 * as a Bundle holding a SavedState.
 */
package com.prinedex.tiffany.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class TFChooserGroup extends LinearLayout {

    private static final String TAG = "TFChooserGroup";

    private static final boolean DEBUG = false;

    /**
     * Called only when a button becomes checked and its index was found, never for an unchecked
     * event.
     */
    private OnChoiceChangeListener mListener;

    private LayoutAnimator mLayoutAnimator = new LayoutAnimator();

    /**
     * Set by the check listener and cleared at the end of every onLayout, so only the next layout
     * pass can animate.
     */
    private boolean mLayoutAnimationNeeded = false;

    /**
     * The three rect arrays are parallel and indexed by child position; prepareAnimationRects
     * keeps their length equal to the child count.
     */
    private Rect[] mAnimationStartRects = new Rect[0];

    private Rect[] mAnimationEndRects = new Rect[0];

    private Rect[] mAnimationCurRects = new Rect[0];

    class LayoutAnimator implements Runnable {

        private long mAnimationStartTime;

        TFAnimateEngine mAnimateEngine = new TFAnimateEngine();

        /**
         * Restarting first removes any pending frame, so two frame loops never run at once.
         */
        void start() {
            stop();
            mAnimationStartTime = SystemClock.uptimeMillis();
            final int rectCount = mAnimationStartRects.length;
            for (int i = 0; i < rectCount; i++) {
                if (mAnimationStartRects[i].equals(mAnimationEndRects[i])) {
                    continue;
                }
                // super.onLayout has already put the child at its end bounds; moving it back to
                // the start bounds keeps the first frame from jumping to the end.
                getChildAt(i).layout(mAnimationStartRects[i].left, mAnimationStartRects[i].top,
                        mAnimationStartRects[i].right, mAnimationStartRects[i].bottom);
            }
            // Integer division gives 1000 / 30 = 33 ms between frames.
            postDelayed(this, 1000 / LAYOUT_ANIMATION_FPS);
        }

        void stop() {
            removeCallbacks(this);
        }

        public void run() {
            final long curTime = SystemClock.uptimeMillis();
            // Elapsed time over duration, for example 75 ms / 150 ms = 0.5; it is clamped to 1 so
            // a late frame cannot overshoot.
            float progress = (curTime - mAnimationStartTime) / (float) LAYOUT_ANIMATION_DURATION;
            progress = Math.min(progress, 1.0f);
            // mAnimateEngine fills mAnimationCurRects for this progress from the start and end
            // rects.
            mAnimateEngine.getRect(mAnimationStartRects, mAnimationEndRects, mAnimationCurRects,
                    progress);
            final int rectCount = mAnimationCurRects.length;
            for (int i = 0; i < rectCount; i++) {
                if (mAnimationStartRects[i].equals(mAnimationEndRects[i])) {
                    continue;
                }
                getChildAt(i).layout(mAnimationCurRects[i].left, mAnimationCurRects[i].top,
                        mAnimationCurRects[i].right, mAnimationCurRects[i].bottom);
            }
            // The frame computed at progress 1 is the last one, so nothing is reposted after it.
            if (progress < 1.0f) {
                postDelayed(this, 1000 / LAYOUT_ANIMATION_FPS);
            }
        }

    }

    private TFChooserButton.OnCheckedChangeListener mWidgetCheckChangeListener = new TFChooserButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(TFChooserButton buttonView, boolean isChecked) {
            // Unchecked events are ignored; the other buttons are unchecked here as a side effect
            // of checking one.
            if (isChecked) {
                int choiceIndex = -1;
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    boolean selected;
                    if (buttonView == child) {
                        selected = true;
                        choiceIndex = i;
                        lp.weight = 1.0f;
                        lp.width = LayoutParams.MATCH_PARENT;
                        child.setSelected(selected);
                        ((TFChooserButton) child).setChecked(selected);
                    } else {
                        selected = false;
                        // With three or more buttons, unselected ones get weight 0 and a fixed
                        // collapsed width, so the selected one takes the rest. With one or two
                        // buttons, all of them share the width equally.
                        lp.weight = (getChildCount() > 2) ? 0.0f : 1.0f;
                        lp.width = ((getChildCount() > 2)) ? getCollapsedWidth(child)
                                : LayoutParams.MATCH_PARENT;
                        child.setSelected(selected);
                        ((TFChooserButton) child).setChecked(selected);
                    }
                }
                // The flag makes the layout pass started by requestLayout animate from the old
                // bounds to the new ones.
                mLayoutAnimationNeeded = true;
                requestLayout();
                if (mListener != null && choiceIndex != -1) {
                    mListener.onChoiceChanged(TFChooserGroup.this, choiceIndex);
                }
            }
        }
    };

    /**
     * Returned by getCollapsedWidth as a raw pixel width, not scaled for density.
     */
    final public static int MIN_COLLAPSED_WIDTH = 70;

    /**
     * Measured in uptime milliseconds, so it lasts about five frames at 30 fps.
     */
    final public static int LAYOUT_ANIMATION_DURATION = 150;

    private static final int LAYOUT_ANIMATION_FPS = 30;

    public TFChooserGroup(Context context) {
        this(context, null);
    }

    public TFChooserGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An out-of-range index is ignored, and an already-checked button causes no change and no
     * listener call. Otherwise the change goes through the same listener as a tap, so the layout,
     * animation and notification match.
     */
    public void setChoiceIndex(int index) {
        if (index >= 0 && index < getChildCount()) {
            TFChooserButton v = ((TFChooserButton) getChildAt(index));
            if (!v.isChecked()) {
                mWidgetCheckChangeListener.onCheckedChanged(v, true);
            }
        }
    }

    /**
     * Returns the first checked child, or -1 when none is checked, for example with no children.
     */
    public int getChoiceIndex() {
        for (int i = 0; i < getChildCount(); i++) {
            TFChooserButton v = ((TFChooserButton) getChildAt(i));
            if (v.isChecked()) {
                return i;
            }
        }
        return -1;
    }

    public void setOnChoiceChangeListener(OnChoiceChangeListener listener) {
        mListener = listener;
    }

    /**
     * Empty and final so the orientation cannot be changed; onFinishInflate sets it through super.
     */
    @Override
    final public void setOrientation(int orientation) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // We always layout chooser buttons horizontally
        super.setOrientation(HORIZONTAL);
        final int childCount = getChildCount();
        // check if child widgets are instances of TFChooserButton
        for (int i = 0; i < childCount; i++) {
            checkChildType(getChildAt(i));
        }

        // The first checked button wins; any later checked ones are unchecked by the loop below.
        int checkedIndex = -1;
        for (int i = 0; i < childCount; i++) {
            TFChooserButton v = (TFChooserButton) getChildAt(i);
            prepareChild(v);
            if (v.isChecked() && checkedIndex == -1) {
                checkedIndex = i;
            }
        }

        // At least one button has to be pushed
        if (checkedIndex == -1 && getChildCount() > 0) {
            checkedIndex = 0;
        }

        // Applies the same params as the check listener, but without animation or a listener call.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            boolean selected;
            if (i == checkedIndex) {
                selected = true;
                lp.weight = 1.0f;
                lp.width = LayoutParams.MATCH_PARENT;
                child.setSelected(selected);
                ((TFChooserButton) child).setChecked(selected);
            } else {
                selected = false;
                lp.weight = (getChildCount() > 2) ? 0.0f : 1.0f;
                lp.width = ((getChildCount() > 2)) ? getCollapsedWidth(getChildAt(i))
                        : LayoutParams.MATCH_PARENT;
                child.setSelected(selected);
                ((TFChooserButton) child).setChecked(selected);
            }
        }
        // Sizing the arrays now keeps the first animated layout from taking the reallocation path,
        // which would skip its animation.
        prepareAnimationRects();
    }

    /**
     * Only checks the child type before adding.
     */
    public void addView(View child, int index, LayoutParams params) {
        checkChildType(child);
        super.addView(child, index, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        checkChildType(child);
        // The type check above must run before this cast; the child then becomes single-line with
        // an end ellipsis and reports to the shared listener.
        prepareChild((TFChooserButton) child);
        super.addView(child, index, params);
    }

    /**
     * @return true if allocation is done, false if not
     */
    private boolean prepareAnimationRects() {
        final int childCount = getChildCount();
        if (childCount != mAnimationStartRects.length) {
            mAnimationStartRects = new Rect[childCount];
            mAnimationEndRects = new Rect[childCount];
            mAnimationCurRects = new Rect[childCount];
            for (int i = 0; i < childCount; i++) {
                mAnimationStartRects[i] = new Rect();
                mAnimationEndRects[i] = new Rect();
                mAnimationCurRects[i] = new Rect();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int childCount = getChildCount();
        boolean needLayoutAnimation = false;
        // No animation during rotation
        if (!changed) {
            needLayoutAnimation = mLayoutAnimationNeeded;
        }
        // Reallocation means the child count changed, so this pass is laid out without animation.
        if (needLayoutAnimation && prepareAnimationRects()) {
            needLayoutAnimation = false;
        }
        int diffCount = 0;
        int i;
        if (needLayoutAnimation) {
            for (i = 0; i < childCount; i++) {
                View v = getChildAt(i);
                // Captured before super.onLayout moves the children, so they hold the old
                // positions.
                mAnimationStartRects[i].set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                mAnimationCurRects[i].set(mAnimationStartRects[i]);
            }
        }
        super.onLayout(changed, left, top, right, bottom);
        if (needLayoutAnimation) {
            for (i = 0; i < childCount; i++) {
                View v = getChildAt(i);
                mAnimationEndRects[i].set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            }
        }
        // If no child moved, any running animation is stopped instead of started.
        for (i = 0; i < childCount && needLayoutAnimation; i++) {
            if (!mAnimationEndRects[i].equals(mAnimationStartRects[i])) {
                diffCount++;
            }
        }
        if (diffCount > 0) {
            mLayoutAnimator.start();
        } else {
            mLayoutAnimator.stop();
        }
        mLayoutAnimationNeeded = false;
    }

    private void checkChildType(View v) {
        if (!(v instanceof TFChooserButton)) {
            throw new IllegalStateException(
                    "TFChooserGroup accepts only TFChooserButtons as child view");
        }
    }

    private void prepareChild(TFChooserButton child) {
        child.setSingleLine(true);
        child.setEllipsize(TextUtils.TruncateAt.END);
        child.setOnCheckedChangeWidgetListener(mWidgetCheckChangeListener);
    }

    /**
     * Uses the left compound drawable's width plus horizontal padding, for example 48 + 12 + 12 =
     * 72. Without that drawable it falls back to a positive minimum width, otherwise
     * MIN_COLLAPSED_WIDTH.
     */
    private int getCollapsedWidth(View child) {
        if (child instanceof TFChooserButton) {
            TFChooserButton b = (TFChooserButton) child;
            Drawable[] d = b.getCompoundDrawables();
            // Index 0 of getCompoundDrawables is the left drawable.
            if (d != null && d[0] != null) {
                return d[0].getIntrinsicWidth() + child.getPaddingLeft() + child.getPaddingRight();
            } else if (b.getMinimumWidth() > 0) {
                return b.getMinimumWidth();
            }
        }
        return MIN_COLLAPSED_WIDTH;
    }

    protected void onSaveInstanceState2(Bundle b) {
        SavedState ss = new SavedState();
        ss.choiceIndex = getChoiceIndex();
        b.putParcelable(TFChooserGroup.SavedState.SAVE_STATE_KEY, ss);
    }

    protected void onRestoreInstanceState2(Bundle b) {
        // The class loader lets the Bundle unparcel the SavedState class.
        b.setClassLoader(TFChooserGroup.SavedState.class.getClassLoader());
        SavedState ss = (SavedState) b.getParcelable(TFChooserGroup.SavedState.SAVE_STATE_KEY);
        // setChoiceIndex goes through the check listener, which sets the animation flag; the next
        // line clears it.
        setChoiceIndex(ss.choiceIndex);
        // Restored choice is laid out directly, without animation
        mLayoutAnimationNeeded = false;
        requestLayout();
    }

    @Override
    final public Parcelable onSaveInstanceState() {
        // View requires the super call during state saving, but its result is discarded because
        // the Bundle is returned instead.
        super.onSaveInstanceState();

        Bundle ss = new Bundle();
        onSaveInstanceState2(ss);

        return ss;
    }

    @Override
    final public void onRestoreInstanceState(Parcelable state) {
        // View rejects a state that is not an AbsSavedState, and a Bundle is not one, so the empty
        // state is passed up instead.
        super.onRestoreInstanceState(AbsSavedState.EMPTY_STATE);
        // A state that is not a Bundle is ignored, and the current choice stays.
        if (state instanceof Bundle) {
            Bundle ss = (Bundle) state;
            onRestoreInstanceState2(ss);
        }
    }

    /**
     * The index is the position of the newly checked child.
     */
    public interface OnChoiceChangeListener {
        public void onChoiceChanged(TFChooserGroup parent, int index);
    }

    /**
     * Holds only the choice index, parcelled as a single int.
     */
    static class SavedState implements Parcelable {

        int choiceIndex;

        static final String SAVE_STATE_KEY = "com.prinedex.tiffany.tfchoosergroup.savedstate";

        SavedState() {
        }

        private SavedState(Parcel in) {
            choiceIndex = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(choiceIndex);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public String toString() {
            return "TFChooserGroup.SavedState{" + Integer.toHexString(System.identityHashCode(this))
                    + " choiceIndex=" + choiceIndex + "}";
        }
    }
}
