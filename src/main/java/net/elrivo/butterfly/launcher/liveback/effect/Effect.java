/*
 * Draws an animated transition between a before image and an after image supplied by an
 * EffectTarget. A caller gets a concrete effect by name from getEffect, then repeatedly stores
 * progress from 0 to 1 with setNormalize (passed through mInterpolator when one is set) and calls
 * draw. Below 1, each effect composes both images with clips, translations, camera rotations,
 * scaling or alpha; all but NoneEffect draw only the after image at exactly 1. Effects that need a
 * size read it from the target once, on their first draw, and keep it.
 */
package net.elrivo.butterfly.launcher.liveback.effect;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public abstract class Effect {
    /**
     * Set on the first init call; later calls keep the cached size even if the target's size or
     * fit ratio changes.
     */
    protected boolean mInit = false;
    /**
     * Progress as last stored by setNormalize, already mapped by the interpolator when present;
     * draw methods treat exactly 1 as the finished state.
     */
    protected float mNormalize;
    /**
     * Package-private; while null, setNormalize stores progress unchanged.
     */
    Interpolator mInterpolator;
    /**
     * Each subclass constructor sets a default, 1000 for every effect except NoneEffect, which
     * uses 100; setDuration overrides it.
     */
    protected long mEffectDuration;
    /**
     * Target width times its fit ratio, truncated, e.g. 720 * 1.5 gives 1080; mHeight is derived
     * the same way.
     */
    protected int mWidth;
    protected int mHeight;

    protected void init(EffectTarget target) {
        if (!mInit) {
            mWidth = (int) (target.getWidth() * target.getFitRatioWidth());
            mHeight = (int) (target.getHeight() * target.getFitRatioHeight());
            mInit = true;
        }
    }

    /**
     * Returns a fresh instance, so effects do not share per-instance state; an unrecognised name
     * gives null and a null name throws NullPointerException, since equals is called on it.
     */
    public static Effect getEffect(String type) {
        Effect effect = null;
        if (type.equals("slide")) {
            effect = new SlideEffect();
        } else if (type.equals("rotate")) {
            effect = new RotateEffect();
        } else if (type.equals("dissolve")) {
            effect = new DissolveEffect();
        } else if (type.equals("wipe")) {
            effect = new WipeEffect();
        } else if (type.equals("swing")) {
            effect = new SwingEffect();
        } else if (type.equals("zoom")) {
            effect = new ZoomEffect();
        } else if (type.equals("none")) {
            effect = new NoneEffect();
        }
        return effect;
    }

    /**
     * Accepts exactly the seven names getEffect recognises, so a true result means getEffect will
     * return a non-null effect.
     */
    public static boolean isValidEffect(String type) {
        boolean ret = false;
        if (type.equals("slide")
                || type.equals("rotate")
                || type.equals("dissolve")
                || type.equals("wipe")
                || type.equals("swing")
                || type.equals("zoom")
                || type.equals("none")) {
            ret = true;
        }
        return ret;
    }

    public abstract void draw(Canvas canvas, EffectTarget target, boolean direction, Paint paint);

    /**
     * Example: with an AccelerateInterpolator of default factor, which returns t squared, an input
     * of 0.5 is stored as 0.25, so the transition starts slowly.
     */
    public void setNormalize(float normalize) {
        if (mInterpolator == null) {
            mNormalize = normalize;
        } else {
            mNormalize = mInterpolator.getInterpolation(normalize);
        }
    }

    public void setDuration(long duration) {
        mEffectDuration = duration;
    }

    public long getDuration() {
        return mEffectDuration;
    }

    /**
     * A null name and "normal" both give a linear interpolator; any other unrecognised name gives
     * null, which makes setNormalize use raw progress.
     */
    public static Interpolator getInterpolator(String interpolator) {
        Interpolator ip = null;
        if (interpolator == null) {
            ip = new LinearInterpolator();
        } else if (interpolator.equals("accelerate")) {
            ip = new AccelerateInterpolator();
        } else if (interpolator.equals("accelerateDecelerate")) {
            ip = new AccelerateDecelerateInterpolator();
        } else if (interpolator.equals("decelerate")) {
            ip = new DecelerateInterpolator();
        } else if (interpolator.equals("normal")) {
            ip = new LinearInterpolator();
        }
        return ip;
    }

    /**
     * Pushes the before image out sideways while the after image follows it in from the opposite
     * edge.
     */
    private static class SlideEffect extends Effect {
        public SlideEffect() {
            mEffectDuration = 1000;
        }

        public void draw(Canvas canvas, EffectTarget target, boolean direction, Paint paint) {
            if (canvas != null) {
                super.init(target);
                float normalize = mNormalize;
                if (normalize != 1) {
                    int width = mWidth;
                    int height = mHeight;
                    canvas.save();
                    canvas.clipRect(new Rect(0, 0, width, height));
                    // Example: width 1000 and progress 0.3 give bias 300; with direction true the
                    // before image sits at -300 and the after image at 700, so both move left.
                    float bias = normalize * width;
                    canvas.save();
                    float scroll = direction ? -bias : bias;
                    canvas.translate(scroll, 0);

                    canvas.clipRect(0, 0, width, height);
                    target.drawBefore(canvas, paint);
                    canvas.restore();

                    canvas.save();
                    scroll = direction ? (width - bias) : (-width + bias);
                    canvas.translate(scroll, 0);
                    canvas.clipRect(0, 0, width, height);
                    target.drawAfter(canvas, paint);
                    canvas.restore();

                    canvas.restore();
                } else {
                    target.drawAfter(canvas, paint);
                }
            }
        }
    }

    /**
     * Flips the image about its vertical centre line like a card, with the before image on the
     * front and the after image on the back.
     */
    private static class RotateEffect extends Effect {
        private Camera mCamera;
        private Matrix mMatrix;
        private Paint mPaint;

        public RotateEffect() {
            mMatrix = new Matrix();
            mCamera = new Camera();
            mPaint = new Paint();
            mEffectDuration = 1000;
            mPaint.setColor(Color.BLACK);
        }

        public void draw(Canvas canvas, EffectTarget target, boolean direction, Paint paint) {
            if (canvas != null) {
                super.init(target);
                float normalize = mNormalize;
                if (normalize != 1) {
                    int left = target.getLeftPosition();
                    int top = target.getTopPosition();
                    int width = mWidth;
                    int height = mHeight;

                    int alpha = 255;
                    if (paint != null) {
                        alpha = paint.getAlpha();
                    }
                    mPaint.setAlpha(alpha);
                    // A black backdrop, faded with the caller's alpha, fills the area left
                    // uncovered while the image is turned edge-on.
                    canvas.drawRect(left, top, left + width, top + height, mPaint);
                    mMatrix.reset();

                    mCamera.save();
                    canvas.save();
                    mCamera.translate(left, -top, 0.f);

                    // Progress maps to 0 to 180 degrees, negated when direction is true; e.g. 0.6
                    // gives 108 degrees in magnitude.
                    float z_rotate = direction ? (-180 * normalize) : (180 * normalize);
                    mCamera.rotateY(z_rotate);
                    mCamera.getMatrix(mMatrix);
                    // past 90 degrees the back side faces the viewer, so mirror it
                    if (Math.abs(z_rotate) > 90) {
                        mMatrix.preScale(-1.0f, 1.0f);
                    }

                    // Shifting by half the width before the camera matrix and back after it moves
                    // the pivot from the left edge to the horizontal centre.
                    mMatrix.preTranslate(-(width >> 1), 0);
                    mMatrix.postTranslate(width >> 1, 0);
                    // setMatrix replaces the canvas matrix instead of adding to it; the restore
                    // below brings back the caller's transform.
                    canvas.setMatrix(mMatrix);

                    // Up to 90 degrees the front shows the before image; past that the after image
                    // is drawn, so at 108 degrees the after image appears.
                    if (Math.abs(z_rotate) <= 90) {
                        target.drawBefore(canvas, paint);
                    } else {
                        target.drawAfter(canvas, paint);
                    }

                    canvas.restore();
                    mCamera.restore();
                } else {
                    target.drawAfter(canvas, paint);
                }
            }
        }
    }

    /**
     * Cross-fades by splitting the caller's alpha between the two images; it needs no size, so it
     * never calls init.
     */
    private static class DissolveEffect extends Effect {
        /**
         * Static, so every DissolveEffect instance shares and overwrites this paint on each draw.
         */
        private static Paint sPaint = new Paint();

        public DissolveEffect() {
            mEffectDuration = 1000;
        }

        public void draw(Canvas canvas, EffectTarget target, boolean direction, Paint paint) {
            if (canvas != null) {
                int alpha = 255;
                if (paint != null) {
                    alpha = paint.getAlpha();
                }

                float normalize = mNormalize;
                if (normalize != 1) {
                    // Example: caller alpha 200 and progress 0.25 draw the before image at alpha
                    // 150 and the after image at 50.
                    sPaint.setAlpha((int) ((1 - normalize) * alpha));
                    target.drawBefore(canvas, sPaint);

                    sPaint.setAlpha((int) (normalize * alpha));
                    target.drawAfter(canvas, sPaint);
                } else {
                    target.drawAfter(canvas, paint);
                }
            }
        }
    }

    /**
     * Reveals the after image by sliding it in over a before image whose visible part shrinks in
     * step with it, without moving the before image.
     */
    private static class WipeEffect extends Effect {
        public WipeEffect() {
            mEffectDuration = 1000;
        }

        public void draw(Canvas canvas, EffectTarget target, boolean direction, Paint paint) {
            if (canvas != null) {
                super.init(target);

                float normalize = mNormalize;
                if (normalize != 1) {
                    int width = mWidth;
                    int height = mHeight;
                    canvas.save();
                    canvas.clipRect(0, 0, width, height);


                    canvas.save();

                    float cur_width = normalize * width;
                    // Example: width 1000 and progress 0.4 give cur_width 400; with direction true
                    // the before image keeps x 0 to 600, otherwise x 400 to 1000.
                    canvas.clipRect(direction ? 0 : cur_width,
                            0,
                            direction ? width - cur_width : width,
                            height);
                    target.drawBefore(canvas, paint);
                    canvas.restore();

                    canvas.save();

                    // With direction true the after image is shifted to start at 600 in that
                    // example, so its first 400 pixels fill the gap that was uncovered.
                    canvas.translate(direction ? width - cur_width : -width + cur_width, 0);
                    canvas.clipRect(0, 0, width, height);
                    target.drawAfter(canvas, paint);
                    canvas.restore();

                    canvas.restore();
                } else {
                    target.drawAfter(canvas, paint);
                }
            }
        }
    }

    /**
     * Turns the before image away about one vertical edge while the after image turns in about the
     * opposite edge, like two faces of a rotating box.
     */
    private static class SwingEffect extends Effect {
        private Matrix mMatrix;
        private Camera mCamera;
        private Paint mBackgroundPaint;

        public SwingEffect() {
            mMatrix = new Matrix();
            mCamera = new Camera();
            mBackgroundPaint = new Paint();
            mEffectDuration = 1000;
            mBackgroundPaint.setColor(Color.BLACK);
        }

        public void draw(Canvas canvas, EffectTarget target, boolean direction, Paint paint) {
            if (canvas != null) {
                super.init(target);

                float normalize = mNormalize;
                if (normalize != 1) {
                    int left = target.getLeftPosition();
                    int top = target.getTopPosition();
                    int width = mWidth;
                    int height = mHeight;

                    int alpha = 255;
                    if (paint != null) {
                        alpha = paint.getAlpha();
                    }
                    mBackgroundPaint.setAlpha(alpha);
                    canvas.drawRect(left, top, left + width, top + height, mBackgroundPaint);

                    canvas.save();
                    canvas.clipRect(new Rect(0, 0, width, height));
                    mCamera.save();
                    canvas.save();

                    // Before image goes from 0 to 90 degrees, negated when direction is false;
                    // without the width shift below, the camera pivots about the left edge.
                    float z_rotate = direction ? (90 * normalize) : (-90 * normalize);
                    mCamera.translate(left, -top, 0.f);
                    mCamera.rotateY(z_rotate);
                    mMatrix.reset();
                    mCamera.getMatrix(mMatrix);
                    if (!direction) {
                        // The shift by the full width moves the pivot to the right edge for this
                        // direction.
                        mMatrix.preTranslate(-width, 0);
                        mMatrix.postTranslate(width, 0);
                    }
                    canvas.setMatrix(mMatrix);
                    target.drawBefore(canvas, paint);
                    canvas.restore();
                    mCamera.restore();


                    mCamera.save();
                    canvas.save();

                    // After image starts 90 degrees away and reaches 0 at the end; e.g. progress
                    // 0.5 with direction true puts the before image at 45 and the after image at
                    // -45.
                    float bias = direction ? (-90 + z_rotate) : (90 + z_rotate);

                    mCamera.translate(left, -top, 0.f);
                    mCamera.rotateY(bias);
                    mMatrix.reset();
                    mCamera.getMatrix(mMatrix);
                    if (direction) {
                        mMatrix.preTranslate(-width, 0);
                        mMatrix.postTranslate(width, 0);
                    }
                    canvas.setMatrix(mMatrix);
                    target.drawAfter(canvas, paint);
                    canvas.restore();
                    mCamera.restore();

                    canvas.restore();
                } else {
                    target.drawAfter(canvas, paint);
                }
            }
        }
    }

    /**
     * Shrinks the before image toward one side while the after image grows from the other, both
     * vertically centred and cross-faded.
     */
    private static class ZoomEffect extends Effect {
        private Paint mPaint;
        private Paint mBackgroundPaint;

        public ZoomEffect() {
            mPaint = new Paint();
            mBackgroundPaint = new Paint();
            mEffectDuration = 1000;
            mBackgroundPaint.setColor(Color.BLACK);
        }

        public void draw(Canvas canvas, EffectTarget target, boolean direction, Paint paint) {
            if (canvas != null) {
                super.init(target);

                float normalize = mNormalize;
                if (normalize != 1) {
                    int left = target.getLeftPosition();
                    int top = target.getTopPosition();
                    int width = mWidth;
                    int height = mHeight;

                    int alpha = 255;
                    if (paint != null) {
                        alpha = paint.getAlpha();
                    }
                    mBackgroundPaint.setAlpha(alpha);
                    canvas.drawRect(left, top, left + width, top + height, mBackgroundPaint);

                    // Example: 1000 by 500 at progress 0.3 gives the after image 300 by 150 and
                    // leaves the before image 700 by 350.
                    float cur_width = width * normalize;
                    float cur_height = height * normalize;

                    canvas.save();
                    int last_width = (int) (width - cur_width);
                    int last_height = (int) (height - cur_height);
                    // In that example the before image sits at y (500 - 350) >> 1 = 75 and x 0
                    // when direction is true, or x 300 otherwise, so it stays against one side.
                    canvas.translate(direction ? 0 : width - last_width, (height - last_height) >> 1);
                    canvas.clipRect(0, 0, last_width, last_height);


                    float scale_x = (float) last_width / width;
                    float scale_y = (float) last_height / height;
                    // Scaling by the remaining fraction, 0.7 here, makes the full-size image fit
                    // exactly in the clipped box.
                    canvas.scale(scale_x, scale_y);

                    float alpha_normaiize = alpha * normalize;
                    // With alpha 255 and progress 0.3, the before image gets 178 and the after
                    // image 76, truncated from 178.5 and 76.5.
                    mPaint.setAlpha((int) (alpha - alpha_normaiize));
                    target.drawBefore(canvas, mPaint);
                    canvas.restore();

                    canvas.save();
                    last_width = (int) cur_width;
                    last_height = (int) cur_height;

                    // The after box takes the remaining space on the opposite side, x 700 and y
                    // 175 in the example when direction is true.
                    canvas.translate(direction ? (width - last_width) : 0, (height - last_height) >> 1);
                    canvas.clipRect(0, 0, last_width, last_height);

                    // Uses one minus the before scale, 0.3 here, which matches the after box up to
                    // the int truncation of both boxes.
                    scale_x = 1.0f - scale_x;
                    scale_y = 1.0f - scale_y;
                    canvas.scale(scale_x, scale_y);
                    mPaint.setAlpha((int) alpha_normaiize);
                    target.drawAfter(canvas, mPaint);
                    canvas.restore();
                } else {
                    target.drawAfter(canvas, paint);
                }
            }
        }
    }

    /**
     * Cuts straight from the before image to the after image at the halfway point, with no
     * blending, and has the shortest default duration.
     */
    private static class NoneEffect extends Effect {
        public NoneEffect() {
            mEffectDuration = 100;
        }

        public void draw(Canvas canvas, EffectTarget target, boolean direction, Paint paint) {
            if (canvas != null) {
                float normalize = mNormalize;
                // Progress exactly 0.5 still shows the before image; anything above it shows the
                // after image.
                if (normalize <= 0.5f) {
                    target.drawBefore(canvas, paint);
                } else {
                    target.drawAfter(canvas, paint);
                }
            }
        }
    }
}
