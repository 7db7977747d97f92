/*
 * Reads the bubbleEnabled flag from the view's XML attributes and the fill color from a resource.
 * When the flag is set, draw paints a rounded rectangle behind the title, sized from the measured
 * text and from the layout's first and last lines, and only then lets the TextView draw the text
 * over it.
 */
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
        // No bubble while the layout is null, which it is before the first layout pass, or while
        // the text is empty.
        if (mBubbleEnabled && layout != null && getText().length() > 0) {
            // Four density-independent pixels: at density 2 the padding is 8 px and the corner
            // radius is 16 px.
            final float pad = 4 * getResources().getDisplayMetrics().density;
            // Capped at the content width, so a title too long for the view gets a bubble no wider
            // than the space the text can use.
            final float textWidth = Math.min(getPaint().measureText(getText().toString()),
                    getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight());
            // The bubble is centered horizontally, and the scroll offset is added so it stays
            // under the visible text.
            final float left = getScrollX() + (getWidth() - textWidth) / 2f;
            final float top = getScrollY() + getExtendedPaddingTop() + layout.getLineTop(0);
            mRect.set(left - pad, top - pad / 2, left + textWidth + pad,
                    top + layout.getLineBottom(layout.getLineCount() - 1) + pad / 2);
            canvas.drawRoundRect(mRect, pad * 2, pad * 2, mPaint);
        }
        // The base draw runs last, so the text lands on top of the bubble.
        super.draw(canvas);
    }
}
