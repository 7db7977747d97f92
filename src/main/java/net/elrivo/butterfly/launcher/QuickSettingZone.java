/*
 * Provides a panel that slides up from the bottom of the screen with a live-background toggle
 * button and a seek bar controlling workspace opacity. setLauncher must run before the panel is
 * shown or touched, since it supplies both the launcher and the "liveback" preferences that
 * startQuickSetting and the button read. startQuickSetting builds the slide animations on first
 * use, shows the panel and syncs the button with the stored preference; endQuickSetting slides it
 * out unless setWillNotEnd(true) is in force. Dragging downward past the touch slop, seen either
 * while intercepting child touches or in the panel's own handler, closes the panel. Seek bar
 * changes are converted from 0-100 to a 0-255 alpha and applied to the workspace layer.
 */
package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class QuickSettingZone extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    static final int INOUT_DURATION = 300;

    /**
     * When true, endQuickSetting does nothing, so a downward drag cannot close the panel.
     */
    private boolean mWillNotEnd = false;
    /**
     * True between startQuickSetting and endQuickSetting; isVisible reports it.
     */
    private boolean mRunning;
    private SeekBar mSeekBar;

    private Launcher mLauncher;

    private Button mButton;
    private Drawable mBtn_on;
    private Drawable mBtn_off;
    private SharedPreferences mPrefs;
    private boolean mLiveBackMode;
    private View mHandle;

    private static final int INVALID_POINTER = -1;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    private int mTouchState = TOUCH_STATE_REST;
    private float mLastMotionY;

    private int mActivePointerId = INVALID_POINTER;
    private int mTouchSlop;

    /**
     * Flips the stored live-background flag, commits it synchronously, updates the button image,
     * then tells the launcher the new state.
     */
    private OnClickListener mButtonListener = new OnClickListener() {
        public void onClick(View v) {
            SharedPreferences.Editor ed = mPrefs.edit();
            if (mLiveBackMode) {
                mLiveBackMode = false;
                ed.putBoolean("theme_setting_liveback_activated", false);
                mButton.setBackgroundDrawable(mBtn_off);
            } else {
                mLiveBackMode = true;
                ed.putBoolean("theme_setting_liveback_activated", true);
                mButton.setBackgroundDrawable(mBtn_on);
            }
            ed.commit();
            mLauncher.setLiveBackActivate(mLiveBackMode);
        }
    };

    public QuickSettingZone(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mRunning = false;
        mWillNotEnd = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Resources res = getResources();
        mBtn_on = res.getDrawable(R.drawable.liveback_on);
        mBtn_off = res.getDrawable(R.drawable.liveback_off);

        // The layout must contain children with these ids, otherwise the casts below yield null
        // and the listener calls fail.
        mButton = (Button) findViewById(R.id.setting_btn);
        mButton.setOnClickListener(mButtonListener);

        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);

        TextView title = (TextView) findViewById(R.id.seekbar_title);
        title.setText("WORKSPACE OPACITY");
        TextView left = (TextView) findViewById(R.id.seekbar_left);
        left.setText("0");
        TextView right = (TextView) findViewById(R.id.seekbar_right);
        right.setText("100");

    }

    public void endQuickSetting() {
        // Both checks are needed: a running panel is kept open when mWillNotEnd is set, and a
        // second call after closing does nothing.
        if (!mWillNotEnd && mRunning) {
            // The slide-out starts before the view is set to GONE.
            startAnimation(mOutAnimation);
            setVisibility(View.GONE);
            mRunning = false;
        }
    }

    public void startQuickSetting() {
        createAnimations();
        startAnimation(mInAnimation);
        setVisibility(View.VISIBLE);

        mRunning = true;
        // Without live-background content the mode is forced off and the button disabled, whatever
        // the activated flag says.
        boolean livebackContentExist = mPrefs.getBoolean("theme_setting_liveback_content_exist", false);
        if (livebackContentExist) {
            mLiveBackMode = mPrefs.getBoolean("theme_setting_liveback_activated", false);
        } else {
            mLiveBackMode = false;
        }

        if (mLiveBackMode) {
            mButton.setBackgroundDrawable(mBtn_on);
        } else {
            mButton.setBackgroundDrawable(mBtn_off);
        }

        mButton.setEnabled(livebackContentExist);
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
        mPrefs = mLauncher.getSharedPreferences("liveback", Context.MODE_PRIVATE);
    }

    public void setHandle(View handle) {
        mHandle = handle;
    }

    public boolean isVisible() {
        return mRunning;
    }

    // Maps a 0-255 alpha onto the 0-100 seek bar, rounded to nearest.
    public void setProgress(int progress) {
        // Adding 0.5 before truncation rounds to nearest: an alpha of 127 gives 49.8 + 0.5 = 50.3,
        // stored as 50, and onProgressChanged turns 50 back into 255*50/100 = 127.
        int currentProgress = (int) (progress * 100.0f / 255.0f + 0.5f);
        mSeekBar.setProgress(currentProgress);
    }

    private AnimationSet mInAnimation;
    private AnimationSet mOutAnimation;

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        Log.d("QuickSettingZone", "onInterceptTouchEvent action:" + action);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final float y = ev.getY();

                mLastMotionY = y;
                // Remembers the first pointer so later moves follow that finger even if others
                // touch down.
                mActivePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);

                // A negative index means the tracked pointer is absent from this event, for
                // example when it was reset to INVALID_POINTER, so the move is skipped.
                if (pointerIndex < 0) {
                    Log.d("QuickSettingZone", "pointerIndex:" + pointerIndex);
                    break;
                }

                final float y = ev.getY(pointerIndex);
                final int yDiff = (int) Math.abs(y - mLastMotionY);
                boolean yMoved = yDiff > mTouchSlop;

                // Only travel beyond the system touch slop counts; upward movement is merely
                // logged, while downward movement closes the panel.
                if (yMoved) {
                    if (y < mLastMotionY) {
                        Log.d("QuickSettingZone", "onInterceptTouchEvent ACTION_MOVE yMoved");
                    } else {
                        mTouchState = TOUCH_STATE_REST;
                        endQuickSetting();
                    }
                }

                break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTouchState = TOUCH_STATE_REST;
                    mActivePointerId = INVALID_POINTER;
                    break;

                default:
                    break;
        }

        // Returning true would take the gesture from the child views; this is true only while
        // mTouchState is not at rest.
        return mTouchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // While the workspace is locked the panel refuses the touch, so no move or up events reach
        // this handler for that gesture.
        if (mLauncher.isWorkspaceLocked()) {
            return false;
        }

        final int action = ev.getAction();
        Log.d("QuickSettingZone", "onTouchEvent action:" + action);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mLastMotionY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);

                if (pointerIndex >= 0) {
                    final float y = ev.getY(pointerIndex);
                    final int yDiff = (int) Math.abs(y - mLastMotionY);
                    final boolean yMoved = yDiff > mTouchSlop;
                    if (yMoved) {
                        if (y < mLastMotionY) {
                            Log.d("QuickSettingZone", "onTouchEvent ACTION_MOVE yMoved");
                        } else {
                            mTouchState = TOUCH_STATE_REST;
                            endQuickSetting();
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
                mActivePointerId = INVALID_POINTER;
                break;

            default:
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture, so a later downward
        // move can close the panel.
        return true;
    }

    private void createAnimations() {
        // Each animation is built once and reused on later openings and closings.
        if (mInAnimation == null) {
            mInAnimation = new AnimationSet(true);
            AnimationSet animations = mInAnimation;
            animations.setInterpolator(new AccelerateInterpolator());

            // Slides in from one full panel height below its resting place to its final position.
            TranslateAnimation a = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f,
                    TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

            animations.addAnimation(a);

            animations.setDuration(INOUT_DURATION);
        }

        if (mOutAnimation == null) {
            mOutAnimation = new AnimationSet(true);
            AnimationSet animations = mOutAnimation;
            animations.setInterpolator(new AccelerateInterpolator());

            // The reverse path: from the resting place down by one panel height.
            TranslateAnimation a = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f,
                    TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f);

            animations.addAnimation(a);

            animations.setDuration(INOUT_DURATION);
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Integer arithmetic truncates: progress 50 gives 12750/100 = 127 and progress 100 gives
        // 255.
        int alpha = 255 * progress / 100;
        mLauncher.getWorkspace().setLayerAlpha(alpha);
        // Invalidation makes the workspace redraw with the new layer alpha.
        mLauncher.getWorkspace().invalidate();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void setWillNotEnd(boolean willNotEnd) {
        mWillNotEnd = willNotEnd;
    }

}
