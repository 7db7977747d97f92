package net.elrivo.butterfly.launcher;

import android.os.Handler;
import android.os.SystemClock;

/**
 * A value that runs linearly from 0 to 1 (forward) or from 1 to 0 (backward) in the given time,
 * reported to the callback at each frame. A start in the other direction turns it back from where
 * it stands.
 */
class SymmetricalLinearTween {

    private static final int FRAME_DELAY = 16;

    private final boolean mFixedLength;
    private final int mDuration;
    private final TweenCallback mCallback;
    private final Handler mHandler = new Handler();

    private boolean mRunning;
    private boolean mDirection;
    private long mBase;
    private float mValue;

    /**
     * @param fixedLength true to always run the whole duration; false to run only the part left
     *        from the current value
     */
    SymmetricalLinearTween(boolean fixedLength, int duration, TweenCallback callback) {
        mFixedLength = fixedLength;
        mDuration = duration;
        mCallback = callback;
    }

    void start(boolean direction) {
        mDirection = direction;
        final long now = SystemClock.uptimeMillis();
        if (mFixedLength) {
            mValue = direction ? 0f : 1f;
        }
        // the time the value would have started from its end to stand where it is now
        final float done = direction ? mValue : 1f - mValue;
        mBase = now - (long) (done * mDuration);
        if (!mRunning) {
            mRunning = true;
            mCallback.onTweenStarted();
            mHandler.post(mTick);
        }
    }

    private final Runnable mTick = new Runnable() {
        public void run() {
            final float oldValue = mValue;
            final float progress = Math.min(1f, (SystemClock.uptimeMillis() - mBase) / (float) mDuration);
            mValue = mDirection ? progress : 1f - progress;
            mCallback.onTweenValueChanged(mValue, oldValue);
            if (progress < 1f) {
                mHandler.postDelayed(this, FRAME_DELAY);
            } else {
                mRunning = false;
                mCallback.onTweenFinished();
            }
        }
    };
}
