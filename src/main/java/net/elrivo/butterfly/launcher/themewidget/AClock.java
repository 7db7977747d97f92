/*
 * Draws an analog clock's hour and minute hand drawables, each rotated about the view's centre.
 * updateTime copies the current hour and minute into fields at construction, on attach, and on
 * each time broadcast. The broadcast receiver is registered on attach and unregistered on detach,
 * with mAttached guarding both. Only the receiver calls the listener, after updating the fields
 * and before asking for a redraw.
 */
package net.elrivo.butterfly.launcher.themewidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The hands of an analog clock widget: each hand's drawable, pointing at 12 when unrotated, is
 * drawn centred and turned to the time. The listener hears each minute's change.
 */
public class AClock extends View {

    public interface TimeChangedListener {
        void onTimeChanged(int hourOfDay, int minute);
    }

    private Drawable mHourHand;
    private Drawable mMinuteHand;
    private TimeChangedListener mListener;
    /**
     * Reused for each update; its time zone is reset each time so that a zone change takes effect.
     */
    private final Calendar mCalendar = Calendar.getInstance();
    private int mHour;
    private int mMinute;
    /**
     * Keeps registration and unregistration paired, so the receiver is never registered twice or
     * unregistered while not registered.
     */
    private boolean mAttached;

    public AClock(Context context) {
        super(context);
        updateTime();
    }

    public void setOnTimeChangedListener(TimeChangedListener listener) {
        mListener = listener;
    }

    public void setHourHand(Drawable hand) {
        mHourHand = hand;
        invalidate();
    }

    public void setMinuteHand(Drawable hand) {
        mMinuteHand = hand;
        invalidate();
    }

    private void updateTime() {
        mCalendar.setTimeZone(TimeZone.getDefault());
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        mMinute = mCalendar.get(Calendar.MINUTE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached) {
            mAttached = true;
            IntentFilter filter = new IntentFilter();
            // TIME_TICK arrives each minute; the other two actions cover the clock or zone being
            // set.
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            getContext().registerReceiver(mTimeReceiver, filter);
        }
        // Refreshed on every attach, so the hands are current after time spent off the window.
        updateTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            getContext().unregisterReceiver(mTimeReceiver);
            mAttached = false;
        }
    }

    private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
            if (mListener != null) {
                // The hour passed on is 0 to 23, from HOUR_OF_DAY.
                mListener.onTimeChanged(mHour, mMinute);
            }
            invalidate();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int cx = getWidth() / 2;
        final int cy = getHeight() / 2;
        // The hour hand moves 30 degrees an hour plus a share for the minutes; at 15:30 it is (3 +
        // 0.5) * 30 = 105 degrees, and the minute hand is 30 * 6 = 180 degrees. The float 60f
        // keeps the minute share from truncating to 0.
        drawHand(canvas, mHourHand, cx, cy, (mHour % 12 + mMinute / 60f) * 30f);
        drawHand(canvas, mMinuteHand, cx, cy, mMinute * 6f);
    }

    private static void drawHand(Canvas canvas, Drawable hand, int cx, int cy, float degrees) {
        // A hand that was never set is skipped.
        if (hand == null) {
            return;
        }
        // The hand is drawn at its intrinsic size, centred on the view, so its own middle is the
        // pivot; an odd width such as 11 gives bounds 10 wide, because of integer halving.
        final int w = hand.getIntrinsicWidth();
        final int h = hand.getIntrinsicHeight();
        // save and restore keep this rotation from carrying over to the next hand.
        canvas.save();
        canvas.rotate(degrees, cx, cy);
        hand.setBounds(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        hand.draw(canvas);
        canvas.restore();
    }
}
