/*
 * Wraps one bitmap as a Drawable. It paints the bitmap stretched to the drawable's bounds with
 * bitmap filtering, and reports the bitmap's pixel size as its intrinsic size, so a view that lays
 * it out with intrinsic bounds shows it pixel for pixel. Alpha and color filter both go to its
 * single Paint.
 */
package net.elrivo.butterfly.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap at its own size, with none of BitmapDrawable's density scaling.
 */
class FastBitmapDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    FastBitmapDrawable(Bitmap b) {
        mBitmap = b;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            // The null source rectangle takes the whole bitmap. A null or recycled bitmap draws
            // nothing instead of failing.
            canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getIntrinsicWidth() {
        // A null bitmap reports zero by zero.
        return mBitmap != null ? mBitmap.getWidth() : 0;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap != null ? mBitmap.getHeight() : 0;
    }

    Bitmap getBitmap() {
        return mBitmap;
    }
}
