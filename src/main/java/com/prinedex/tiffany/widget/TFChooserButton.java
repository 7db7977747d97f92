package com.prinedex.tiffany.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Checkable;

/**
 * A button of a TFChooserGroup: a click checks it, and a change of its checked state is reported
 * to its group's listener.
 */
public class TFChooserButton extends Button implements Checkable {

    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    public interface OnCheckedChangeListener {
        void onCheckedChanged(TFChooserButton buttonView, boolean isChecked);
    }

    private boolean mChecked;
    private OnCheckedChangeListener mOnCheckedChangeWidgetListener;

    public TFChooserButton(Context context) {
        super(context);
    }

    public TFChooserButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
            if (mOnCheckedChangeWidgetListener != null) {
                mOnCheckedChangeWidgetListener.onCheckedChanged(this, mChecked);
            }
        }
    }

    /**
     * A checked button stays checked when clicked again: the group always has one choice.
     */
    public void toggle() {
        setChecked(true);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeWidgetListener = listener;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
