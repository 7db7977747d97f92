/*
 * Supplies Effect with the two images to transition between, the position for backdrops and camera
 * offsets, and the size and fit ratios that init multiplies.
 */
package net.elrivo.butterfly.launcher.liveback.effect;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface EffectTarget {
    public void drawBefore(Canvas canvas, Paint paint);

    public void drawAfter(Canvas canvas, Paint paint);

    public int getLeftPosition();

    public int getTopPosition();

    public int getWidth();

    public int getHeight();

    public float getFitRatioWidth();

    public float getFitRatioHeight();
}
