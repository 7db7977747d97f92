package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title of a home item under its icon; with bubbleEnabled, the title stands on a dark
 * rounded bubble so it stays readable over any wallpaper.
 */
public class BubbleTextView extends TextView {

    private boolean mBubbleEnabled;
    private final RectF mRect = new RectF();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BubbleTextView(Context context) {
        this(context, null);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleTextView);
        mBubbleEnabled = a.getBoolean(R.styleable.BubbleTextView_bubbleEnabled, false);
        a.recycle();
        mPaint.setColor(getResources().getColor(R.color.bubble_dark_background));
    }

    @Override
    public void draw(Canvas canvas) {
        final Layout layout = getLayout();
        if (mBubbleEnabled && layout != null && getText().length() > 0) {
            final int line = layout.getLineCount() - 1;
            final float pad = 4 * getResources().getDisplayMetrics().density;
            final int top = getExtendedPaddingTop() + layout.getLineTop(0);
            final float left = getCompoundPaddingLeft() + layout.getLineLeft(0);
            mRect.set(Math.max(left - pad, getScrollX()), top - pad / 2,
                    Math.min(getCompoundPaddingLeft() + layout.getLineRight(0) + pad, getWidth()),
                    getExtendedPaddingTop() + layout.getLineBottom(line) + pad / 2);
            canvas.drawRoundRect(mRect, pad * 2, pad * 2, mPaint);
        }
        super.draw(canvas);
    }
}
