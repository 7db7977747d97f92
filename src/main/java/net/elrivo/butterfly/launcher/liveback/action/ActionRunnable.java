/*
 * Runs the items of an action sequence one after another on a Handler. Each ActionRunnable, when
 * it runs, unregisters itself from the target's Actioner and takes the next ActionItem from the
 * shared iterator. It then registers that item's runnable and posts it 10 ms later, so the chain
 * ends when the iterator is exhausted. AnimationActionRunnable stretches one step over mDuration
 * milliseconds, calling onStep with an interpolated progress value and reposting itself until
 * progress reaches 1, then continues the chain. There are two pause pairs: the mForcePause flag
 * set by pauseAction stops a later plain resume from restarting the runnable.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.HashMap;
import java.util.Iterator;

import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;

public class ActionRunnable implements Runnable {

    protected ActionTarget mActionTarget;
    protected ActionItem mActionItem;
    protected Iterator<ActionItem> mIterator;
    protected Handler mHandler;
    /**
     * Set by pauseAction. While it is true, resume does not repost, and only resumeAction clears
     * it.
     */
    protected boolean mForcePause = false;

    /**
     * Seconds already elapsed when the sequence was started. run copies it to every following
     * runnable, and AnimationActionRunnable.onStart uses it to begin partway through.
     */
    long mElapsedSecond;
    /**
     * Carried along to each following runnable in run.
     */
    boolean mTimeAction;

    public ActionRunnable(ActionTarget actionTarget, ActionItem actionItem, Iterator<ActionItem> iterator, Handler handler) {
        mActionTarget = actionTarget;
        mActionItem = actionItem;
        mIterator = iterator;
        mHandler = handler;
    }

    public void pause() {
        DebugInfo.logAction("[ActionRunnable.pause]this=" + this);
        // Only removes queued posts; mForcePause is left untouched.
        mHandler.removeCallbacks(this);
    }

    public void resume() {
        DebugInfo.logAction("[ActionRunnable.resume]this=" + this);
        if (!mForcePause) {
            mHandler.post(this);
        }
    }

    public void pauseAction() {
        if (!mForcePause) {
            mHandler.removeCallbacks(this);
            mForcePause = true;
        }
    }

    public void resumeAction() {
        if (mForcePause) {
            mHandler.post(this);
            mForcePause = false;
        }
    }

    public void cancelAction() {
        // Removes queued posts without touching the pause flags, so a later resume or resumeAction
        // can still repost.
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        final Actioner actioner = mActionTarget.getActioner();
        // Removal comes first, so the Actioner never lists both this runnable and its successor as
        // current.
        actioner.removeCurrentAction(ActionRunnable.this);
        if (mIterator.hasNext()) {
            ActionItem actionItem = mIterator.next();
            ActionRunnable runnable = actionItem.getActionRunnable(mActionTarget, mIterator, mHandler);
            // Copying these keeps the elapsed time and the time flag on every step of the chain.
            runnable.mElapsedSecond = mElapsedSecond;
            runnable.mTimeAction = mTimeAction;
            actioner.addCurrentAction(runnable);
            // Posted with a short delay, not run directly, so the next item starts on a later
            // Handler turn.
            mHandler.postDelayed(runnable, 10);
        }
    }

    public static abstract class AnimationActionRunnable extends ActionRunnable {
        /**
         * The state moves from START to RUN on the first run and from RUN to DONE once raw
         * progress reaches 1; it never goes back.
         */
        private static final int STATE_START = 0;
        private static final int STATE_RUN = 1;
        private static final int STATE_DONE = 2;
        /**
         * Static and shared by all instances, so each named interpolator is built once and reused
         * by every animation.
         */
        private static HashMap<String, Interpolator> sInterpolatorCache = new HashMap<String, Interpolator>();

        protected Interpolator mInterpolator;
        protected ActionTarget.AnimationActionTarget mAnimationActionTarget;
        protected long mDuration;
        protected long mStartTime;
        /**
         * Milliseconds of progress saved at a pause. resume and resumeAction use it to rebuild
         * mStartTime.
         */
        protected long mPastTime;
        protected int mState = STATE_START;
        protected boolean mStarted = false;
        protected boolean mPaused = false;
        /**
         * The previous normalize and baseNormalize values from run, used to measure how far each
         * changed since the last step.
         */
        private float mBeforeNormalize = 0;
        private float mBaseBeforeNormalize = 0;

        public AnimationActionRunnable(ActionTarget actionTarget, ActionItem actionItem,
                                         Iterator<ActionItem> iterator, Handler handler) {
            super(actionTarget, actionItem, iterator, handler);
            mAnimationActionTarget = (ActionTarget.AnimationActionTarget)actionTarget;
        }

        long getDuration() {
            return mDuration;
        }

        public boolean isPaused() {
            return mPaused;
        }

        @Override
        public void pause() {
            if (!mPaused) {
                super.pause();
                if (!mForcePause) {
                    // mStartTime is still 0 if the first run never happened, and then no progress
                    // is saved. When force-paused, pauseAction has already saved it.
                    if (mStartTime != 0) {
                        mPastTime = SystemClock.uptimeMillis() - mStartTime;
                    }
                }
                mPaused = true;
            }
        }

        @Override
        public void resume() {
            if (mPaused) {
                // Shifting the start back by the saved progress continues where the animation
                // stopped. Paused 2000 ms in and resumed at uptime 10000, mStartTime becomes 8000.
                mStartTime = SystemClock.uptimeMillis() - mPastTime;
                super.resume();
                mPaused = false;
            }
        }

        @Override
        public void pauseAction() {
            if (!mForcePause) {
                super.pauseAction();
                // If the runnable is already paused, pause has saved mPastTime, so it is not
                // overwritten here.
                if (!mPaused) {
                    mPastTime = SystemClock.uptimeMillis() - mStartTime;
                }
            }
        }

        @Override
        public void resumeAction() {
            if (mForcePause) {
                mStartTime = SystemClock.uptimeMillis() - mPastTime;
                super.resumeAction();
            }
        }

        /**
         * A null name or an unknown name leaves mInterpolator null, which run treats as linear
         * progress.
         */
        protected void setInterpolator(String name) {
            mInterpolator = null;
            if (name != null) {
                mInterpolator = sInterpolatorCache.get(name);
                if (mInterpolator == null) {
                    if (name.equals("normal")) {
                        mInterpolator = new LinearInterpolator();
                    } else if (name.equals("accelerate")) {
                        mInterpolator = new AccelerateInterpolator();
                    } else if (name.equals("accelerateDecelerate")) {
                        mInterpolator = new AccelerateDecelerateInterpolator();
                    } else if (name.equals("decelerate")) {
                        mInterpolator = new DecelerateInterpolator();
                    } else if (name.equals("overshoot")) {
                        mInterpolator = new OvershootInterpolator();
                    }
                    if (mInterpolator != null) {
                        sInterpolatorCache.put(name, mInterpolator);
                    }
                }
            }
        }

        @Override
        public void run() {
            long postInterval = 0;
            float normalize, baseNormalize;

            if (mState == STATE_START) {
                mStartTime = SystemClock.uptimeMillis();
                mState = STATE_RUN;
                // mState is already RUN here. If onPrepare returns false, nothing is reposted,
                // onStart is never called, and the animation stays stopped.
                if (!onPrepare()) {
                    return;
                }
                onStart();
            }

            if (mState == STATE_RUN) {
                // A zero duration jumps straight to full progress and finishes on this run.
                if (mDuration == 0) {
                    baseNormalize = 1;
                } else {
                    baseNormalize = (float)(SystemClock.uptimeMillis() - mStartTime) / mDuration;
                }
                baseNormalize = Math.min(baseNormalize, 1);

                if (mInterpolator != null) {
                    normalize = mInterpolator.getInterpolation(baseNormalize);
                } else {
                    normalize = baseNormalize;
                }

                // Completion depends on elapsed time alone, whatever value the interpolator
                // returned.
                if (baseNormalize == 1) {
                    mState = STATE_DONE;
                }

                // The factor of 1000 cancels in the slope below. The previous values start at 0,
                // so the first step is measured from 0.
                float deltaBaseNormalize = (baseNormalize - mBaseBeforeNormalize) * 1000;
                float deltaNormalize = (normalize - mBeforeNormalize) * 1000;
                mBeforeNormalize = normalize;
                mBaseBeforeNormalize = baseNormalize;
                // An unchanged value skips onStep and leaves postInterval at 0, so the next run is
                // posted without delay.
                if (deltaNormalize != 0) {
                    onStep(normalize);
                    float slope = deltaNormalize / deltaBaseNormalize;

                    // the next step is posted sooner while the interpolated value changes quickly
                    float adjustSlope = 2E07F * slope;
                    // With a linear slope of 1: mDuration 10000 gives 1e8 / 2e7 = 5 ms, 100000
                    // gives 500 ms, and 1000 truncates to 0. A falling value gives a negative
                    // slope, which is clamped to 0, and the upper cap is 2000 ms.
                    postInterval = (long)(Math.min(Math.max(0.0, Math.pow(mDuration, 2.0) / adjustSlope), 2000));
                }
            }

            if (mState == STATE_DONE) {
                // super.run posts the next item of the sequence before onStop stops this target's
                // updates.
                super.run();
                onStop();
            } else {
                if (!mPaused) {
                    // A runnable that was paused during its own onStep is not reposted.
                    mHandler.postDelayed(this, postInterval);
                }
            }
        }

        protected boolean onPrepare() {
            return true;
        }

        protected void onStart() {
            if (mElapsedSecond > 0) {
                // Moving the start back by the elapsed seconds makes the first step land partway
                // through: mElapsedSecond 2 with mDuration 5000 gives a baseNormalize of 0.4.
                mStartTime -= (mElapsedSecond * 1000);
            }
            mStarted = true;
            // Paired with stopUpdate in onStop, which runs only while mStarted is set.
            mAnimationActionTarget.startUpdate();
        }

        protected abstract void onStep(float normalize);

        protected void onStop() {
            if (mStarted) {
                mStarted = false;
                mAnimationActionTarget.stopUpdate();
            }
        }
    }

}
