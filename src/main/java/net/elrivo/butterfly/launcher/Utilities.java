package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for icons, titles and folders, and the spring physics of the scroll effects.
 */
public final class Utilities {

    private static final String TAG = "Launcher.Utilities";

    /**
     * 0: a pressed drawer icon is highlighted under its title; otherwise over it.
     */
    static int PRESSED_EFFECT = 0;

    private static final Rect sOldBounds = new Rect();
    private static final Paint sPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final Paint sPressedPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    static {
        sPressedPaint.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x00505050));
    }

    private Utilities() {
    }

    static int getIconSize(Context context) {
        return context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    /**
     * The drawable drawn at the launcher's icon size.
     */
    public static Bitmap createIconBitmap(Drawable icon, Context context) {
        final int size = getIconSize(context);
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        synchronized (sOldBounds) {
            sOldBounds.set(icon.getBounds());
            icon.setBounds(0, 0, size, size);
            icon.draw(canvas);
            icon.setBounds(sOldBounds);
        }
        return bitmap;
    }

    /**
     * The drawable drawn at its own size: the back of an icon in the drawer.
     */
    static Bitmap createIconBackgroundBitmap(Drawable bg) {
        if (bg instanceof BitmapDrawable) {
            return ((BitmapDrawable) bg).getBitmap();
        }
        final int w = Math.max(bg.getIntrinsicWidth(), 1);
        final int h = Math.max(bg.getIntrinsicHeight(), 1);
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bg.setBounds(0, 0, w, h);
        bg.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The launcher's own icon for a known application (IconMapFactory's table): a row with a class
     * name matches that activity, one without matches the whole package. Null when none matches.
     */
    static Drawable getDefaultIconBitmap(String packageName, String className, Context context) {
        final IconMap map = findIconMap(packageName, className);
        return map != null ? context.getResources().getDrawable(map.mResid) : null;
    }

    static boolean isDefaultThemeIcon(String packageName, String className, Context context) {
        return findIconMap(packageName, className) != null;
    }

    private static IconMap findIconMap(String packageName, String className) {
        IconMap packageMatch = null;
        for (IconMap map : IconMapFactory.getIconMap()) {
            if (!map.mPackageName.equals(packageName)) {
                continue;
            }
            if (map.mClassName == null) {
                if (packageMatch == null) {
                    packageMatch = map;
                }
            } else if (map.mClassName.equals(className)) {
                return map;
            }
        }
        return packageMatch;
    }

    /**
     * Recycles the bitmap of the old drawable unless it is one of the drawables kept.
     */
    static void recycleDrawable(Drawable old, Drawable... keep) {
        if (old == null) {
            return;
        }
        for (Drawable d : keep) {
            if (d == old) {
                return;
            }
        }
        if (old instanceof BitmapDrawable) {
            final Bitmap b = ((BitmapDrawable) old).getBitmap();
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
    }

    /**
     * Draws the bitmap of a pressed drawer item into w x h, lightened when pressed.
     */
    static void drawSelectedAllAppsBitmap(Canvas canvas, int w, int h, boolean pressed, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        final Rect dst = new Rect(0, 0, w, h);
        canvas.drawBitmap(bitmap, null, dst, pressed ? sPressedPaint : sPaint);
    }

    /**
     * The place of the index-th of count icons drawn inside a folder icon of w x h: a 2 x 2 grid
     * with a margin of a tenth of the size.
     */
    static void getRectInPrettyFolderByIndexWithEntireSize(Launcher launcher, int count, int style,
            int index, int w, int h, Rect out) {
        final int marginX = w / 10;
        final int marginY = h / 10;
        final int cellW = (w - marginX * 2) / 2;
        final int cellH = (h - marginY * 2) / 2;
        final int col = index % 2;
        final int row = (index / 2) % 2;
        out.set(marginX + col * cellW, marginY + row * cellH,
                marginX + (col + 1) * cellW, marginY + (row + 1) * cellH);
        out.inset(cellW / 16, cellH / 16);
    }

    /**
     * A copy of the folder background with the icon drawn small at the index-th place.
     */
    static Bitmap createPrettyFolderInnerResizedBitmapByIndex(Bitmap bg, Bitmap icon, Context context,
            int index) {
        final Bitmap b = bg.copy(Bitmap.Config.ARGB_8888, true);
        if (icon != null && !icon.isRecycled()) {
            final Rect r = new Rect();
            getRectInPrettyFolderByIndexWithEntireSize(null, 4, 0, index, b.getWidth(), b.getHeight(), r);
            new Canvas(b).drawBitmap(icon, null, r, sPaint);
        }
        return b;
    }

    /**
     * Notes an out-of-memory failure of the process in the file kill.log, for a later look.
     */
    public static void saveKillLog(Context context, int pid) {
        FileOutputStream out = null;
        try {
            out = context.openFileOutput("kill.log", Context.MODE_APPEND);
            out.write((System.currentTimeMillis() + " pid " + pid + " out of memory\n").getBytes());
        } catch (IOException e) {
            Log.w(TAG, "kill log not saved", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Draws an item title as a bitmap: white text with a dark shadow, as wide as the title texture,
     * ellipsized to one line.
     */
    static class BubbleText {
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mWidth;
        private final int mLineHeight;
        private final int mAscent;

        BubbleText(Context context) {
            final Resources r = context.getResources();
            final float density = r.getDisplayMetrics().density;
            mWidth = r.getDimensionPixelSize(R.dimen.title_texture_width);
            mTextPaint.setTextSize(13 * density);
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setShadowLayer(2 * density, 0, 1, 0xC0000000);
            final Paint.FontMetricsInt fm = mTextPaint.getFontMetricsInt();
            mAscent = -fm.ascent;
            mLineHeight = fm.descent - fm.ascent + (int) (2 * density);
        }

        Bitmap createTextBitmap(String text) {
            final Bitmap b = Bitmap.createBitmap(mWidth, mLineHeight, Bitmap.Config.ARGB_8888);
            final String line = TextUtils.ellipsize(text != null ? text : "",
                    new android.text.TextPaint(mTextPaint), mWidth, TextUtils.TruncateAt.END).toString();
            final float x = (mWidth - mTextPaint.measureText(line)) / 2f;
            new Canvas(b).drawText(line, Math.max(x, 0), mAscent, mTextPaint);
            return b;
        }
    }

    /**
     * A spring that pulls an over-scrolled page back: the force of a drag grows with its speed.
     */
    static class Physics {
        static final float SPRING_MASS = 1.0f;
        static final float SPRING_CONSTANT = 4.0f;

        /**
         * F = m * a, with the acceleration taken as the velocity change per delta pixels.
         */
        static float computeForce(float mass, int velocity, int delta) {
            final float speed = Math.min(Math.abs(velocity), 4000) / 1000f;
            return mass * delta * (1f + speed);
        }

        /**
         * x = F / k, Hooke's law.
         */
        static float computeSpringX(float force, float k) {
            return force / k;
        }

        /**
         * A viscous-fluid curve over 0..1: quick at first, then slowing, reaching 1 at 1.
         */
        float viscousFluid(float x) {
            return curve(x) / curve(1.0f);
        }

        private static float curve(float x) {
            x *= 8.0f;
            if (x < 1.0f) {
                return x - (1.0f - (float) Math.exp(-x));
            }
            final float start = 0.36787944117f; // 1/e
            return start + (1.0f - (float) Math.exp(1.0f - x)) * (1.0f - start);
        }
    }
}
