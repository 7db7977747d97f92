package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The picture of a dragged item, drawn a little enlarged over the launcher where the touch is.
 * Its shadow info is the place and size a drop would give the item.
 */
public class DragView extends View {

    private static final float DRAG_SCALE = 1.2f;

    private Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mDst = new Rect();
    private float mScale = DRAG_SCALE;
    private CellLayout.LayoutParams mShadowInfo;
    private int mLeft;
    private int mTop;

    DragView(Context context, Bitmap bitmap) {
        super(context);
        setBitmap(bitmap);
        final int w = (int) (mBitmap.getWidth() * DRAG_SCALE);
        final int h = (int) (mBitmap.getHeight() * DRAG_SCALE);
        setLayoutParams(new FrameLayout.LayoutParams(w, h));
    }

    /**
     * Takes a copy, so the caller may recycle its bitmap.
     */
    void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        invalidate();
    }

    float getBitmapScale() {
        return DRAG_SCALE;
    }

    int getLeftView() {
        return mLeft;
    }

    int getTopView() {
        return mTop;
    }

    /**
     * Moves the picture's top-left corner to x, y and draws it at scale times the drag size.
     */
    void updateLayout(int x, int y, float scale) {
        mLeft = x;
        mTop = y;
        mScale = DRAG_SCALE * scale;
        setTranslationX(x);
        setTranslationY(y);
        invalidate();
    }

    void move(int x, int y) {
        updateLayout(x, y, 1f);
    }

    void setShadowInfo(CellLayout.LayoutParams lp) {
        mShadowInfo = lp;
    }

    CellLayout.LayoutParams getShadowInfo() {
        return mShadowInfo;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = (int) (mBitmap.getWidth() * mScale);
        final int h = (int) (mBitmap.getHeight() * mScale);
        mDst.set(0, 0, w, h);
        canvas.drawBitmap(mBitmap, null, mDst, mPaint);
    }
}
