/*
 * Shows a themeable analog clock with hourly backgrounds and a digit-image date readout.
 * onThemeChanged gets a layout scheme from the theme package, or from a built-in fallback string,
 * and inflates it with ThemeWidgetInflater. initTheme then walks the inflated children, binds the
 * AClock and the tagged date views, and sets the clock hands. After that, loadImages fills the
 * hourly background arrays, the digit array and the weekday drawables, and three update calls
 * paint the current state. Later refreshes come only from the AClock time listener, which switches
 * backgrounds on each full hour and redraws the date at midnight; all of these paths share
 * mCalendar, the drawable arrays and the two cached background indices.
 */
package net.elrivo.butterfly.launcher.themewidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import net.elrivo.butterfly.launcher.R;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

/**
 * A FrameLayout that holds at most one inflated child, because each theme change removes all views
 * before adding the new tree.
 */
public class AnalogClock_2x2 extends FrameLayout implements IThemeWidget {
    private static final String PATH_PREFIX = "metainfo/analogclock/";
    private static final String TAG = "InternalWidget";
    private static final boolean DEBUG = false;

    private View mBgView;
    private View mAClock;

    private View mYearView1;
    private View mYearView2;
    private View mYearView3;
    private View mYearView4;
    private View mMonthView1;
    private View mMonthView2;
    private View mDayView1;
    private View mDayView2;
    private View mDayOfWeekView;

    private Drawable mSun;
    private Drawable mMon;
    private Drawable mTue;
    private Drawable mWed;
    private Drawable mThu;
    private Drawable mFri;
    private Drawable mSat;

    private Calendar mCalendar;

    private int DEFAULT_BACKGROUND_RES_ID = R.drawable.elrivo_widget_clock_analog_bg;
    private int DEFAULT_HOURHAND_RES_ID = R.drawable.elrivo_widget_clock_analog_hour;
    private int DEFAULT_MINUTEHAND_RES_ID = R.drawable.elrivo_widget_clock_analog_minute;

    /**
     * Holds one slot per hour of the day, 0 to 23, filled from scheme keys numbered 1 to 24; slot
     * 0 is also the fallback for any hour whose slot is empty.
     */
    private Drawable mBgDrawables[] = new Drawable[24];
    private Drawable mAClockBgDrawables[] = new Drawable[24];
    /**
     * The value -2 never equals a resolved hour (0 to 23), so the first update after a reset
     * always applies a drawable.
     */
    private int mCurrentBgIndex = -2;
    private int mCurrentAClockBgIndex = -2;

    /**
     * Digit images indexed by the digit value 0 to 9; updateDate reads them for each position of
     * the year, month and day.
     */
    private Drawable mDateNum[] = new Drawable[10];

    /**
     * Set only when scaling produced a new bitmap; that bitmap belongs to this widget and is
     * recycled before it is replaced.
     */
    Bitmap mHourBitmap;

    Bitmap mMinBitmap;

    public AnalogClock_2x2(Context context) {
        this(context, null);
    }

    public AnalogClock_2x2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnalogClock_2x2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMember();
    }

    /**
     * Any IOException from close is dropped, so the finally block in onThemeChanged cannot throw
     * and hide the outcome of the try block.
     */
    private static void closeSafely(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }

    }

    /**
     * Clears the view references and the weekday and digit state, and sets both index caches back
     * to -2. Because of this, a re-theme starts empty, and the next updateBackground call
     * reapplies an image even if the hour has not changed. It runs from the constructor and again
     * from initTheme once a valid scheme tag is confirmed.
     */
    private void initMember() {
        mBgView = null;
        mAClock = null;
        mYearView1 = null;
        mYearView2 = null;
        mYearView3 = null;
        mYearView4 = null;
        mMonthView1 = null;
        mMonthView2 = null;
        mDayView1 = null;
        mDayView2 = null;
        mDayOfWeekView = null;

        ThemeWidgetHelper.initDrawables(mBgDrawables);
        ThemeWidgetHelper.initDrawables(mAClockBgDrawables);
        ThemeWidgetHelper.initDrawables(mDateNum);

        ThemeWidgetHelper.initDrawable(mSun);
        mSun = null;
        ThemeWidgetHelper.initDrawable(mMon);
        mMon = null;
        ThemeWidgetHelper.initDrawable(mTue);
        mTue = null;
        ThemeWidgetHelper.initDrawable(mWed);
        mWed = null;
        ThemeWidgetHelper.initDrawable(mThu);
        mThu = null;
        ThemeWidgetHelper.initDrawable(mFri);
        mFri = null;
        ThemeWidgetHelper.initDrawable(mSat);
        mSat = null;

        mCurrentBgIndex = -2;
        mCurrentAClockBgIndex = -2;
    }

    /**
     * Rebuilds the whole widget for a new theme package. A null package, or one whose widget.xml
     * is missing or empty, falls back to the built-in scheme.
     */
    @Override
    public void onThemeChanged(AbstractThemePackage atp) {
        Log.i(TAG, "onThemeChanged()");
        String viewScheme = null;
        if (atp != null) {
            viewScheme = atp.getThemedString(PATH_PREFIX + "widget.xml");
        }
        ThemeWidgetInflater inflater = new ThemeWidgetInflater(getContext());
        InputStream inputStream = null;
        // The fallback scheme only declares a background layout and the clock. Its image entries
        // all name default.png, which is never looked up, because atp is cleared below.
        if (viewScheme == null || viewScheme.length() < 1) {
            // Built-in fallback layout using the default resources
            viewScheme = "<AnalogClock> \n" +
                    "<layout Name=\"background\" " + "Width=\"211\" Height=\"211\" X=\"0\" Y=\"0\" /> \n"
                    +
                    "<AnalogClockWidget " +
                    "Width=\"211\" Height=\"211\" " +
                    "X=\"0\" Y=\"0\" /> \n" +
                    "<Image Name=\"background_1\" Src=\"default.png\" /> \n" +
                    "<Image Name=\"AnalogClockWidget_hour\" Src=\"default.png\" /> \n" +
                    "<Image Name=\"AnalogClockWidget_min\" Src=\"default.png\" /> \n" +
                    "</AnalogClock> \n";
            // With atp null, initTheme uses the packaged default drawables for the hands and for
            // background slot 0, and loadImages returns at once.
            atp = null;
        }
        try {
            // Encoding with UTF-8 is required by getBytes(String), which declares the checked
            // UnsupportedEncodingException caught below.
            inputStream = new ByteArrayInputStream(viewScheme.getBytes("UTF-8"));
            View v = inflater.inflate(inputStream);
            // The new tree is initialized before the old children are removed. If anything fails
            // first, the previous content stays in place.
            initTheme(v, atp, inflater);
            removeAllViews();
            // Wrap-content size with centre gravity keeps the fixed-size scheme layout centred
            // inside whatever cell size the host gives.
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            addView(v, layoutParams);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                closeSafely(inputStream);
            }
        }
    }

    /**
     * Nothing is paused here, because time updates come from the AClock listener, not from this
     * page lifecycle.
     */
    @Override
    public void onPagePause() {

    }

    @Override
    public void onPageResume() {

    }

    /**
     * Expects the inflater to return a ViewGroup whose tag is a ThemeWidgetScheme.Data. Its data
     * map links scheme keys to image file names. If the tag is absent, the method returns before
     * any state is reset, so the previous references stay as they were.
     */
    private void initTheme(View v, AbstractThemePackage atp, ThemeWidgetInflater inflater) {
        ViewGroup vg = (ViewGroup) v;
        Object object = vg.getTag();
        if (object == null)
            return;
        ThemeWidgetScheme.Data data = (ThemeWidgetScheme.Data) object;
        if (data == null || data.data == null)
            return;
        // The reset happens only after the tag is known to be valid, so each child found below
        // replaces a cleared field.
        initMember();
        int childViewCount = vg.getChildCount();
        for (int i = 0; i < childViewCount; i++) {
            View childView = vg.getChildAt(i);
            object = childView.getTag();
            String imageName = null;
            // The AClock child gets the hands and the time listener. Any other child is matched by
            // its tag string.
            if (childView instanceof AClock) {
                String hourHandName = data.data.get("AnalogClockWidget_hour");
                String minHandName = data.data.get("AnalogClockWidget_min");
                mAClock = childView;
                AClock aClock = (AClock) childView;
                aClock.setOnTimeChangedListener(mTimeChangedListener);
                Drawable hourHand = null;
                Drawable minuteHand = null;
                // In theme mode the hands come from the scheme's hand names under PATH_PREFIX. In
                // default mode they come from built-in resources, and background slot 0 is also
                // set, which becomes the background for every hour.
                if (atp != null) {
                    hourHand = atp.getThemedDrawable(PATH_PREFIX + hourHandName, true);
                    minuteHand = atp.getThemedDrawable(PATH_PREFIX + minHandName, true);
                } else {
                    hourHand = getResources().getDrawable(DEFAULT_HOURHAND_RES_ID);
                    minuteHand = getResources().getDrawable(DEFAULT_MINUTEHAND_RES_ID);
                    mBgDrawables[0] = getResources().getDrawable(DEFAULT_BACKGROUND_RES_ID);
                }
                if (hourHand != null) {
                    // The drawable is cast straight to BitmapDrawable, so hand images must decode
                    // as bitmaps.
                    Bitmap hourHandBmp = ((BitmapDrawable) hourHand).getBitmap();
                    // The previously owned scaled bitmap is recycled before it is replaced, so
                    // repeated theme changes do not keep old hand bitmaps alive.
                    if (mHourBitmap != null && !mHourBitmap.isRecycled()) {
                        mHourBitmap.recycle();
                        mHourBitmap = null;
                    }
                    if (hourHandBmp != null) {
                        inflater.getRatio();
                        int orgWidth = hourHandBmp.getWidth();
                        int orgHeight = hourHandBmp.getHeight();
                        hourHandBmp = Bitmap.createScaledBitmap(hourHandBmp, orgWidth,
                                orgHeight, true);
                        // A same-size result is the shared source bitmap, which this widget does not own.
                        mHourBitmap = (hourHandBmp != ((BitmapDrawable) hourHand).getBitmap()) ? hourHandBmp : null;
                        aClock.setHourHand(new BitmapDrawable(getResources(), hourHandBmp));
                    }
                }
                if (minuteHand != null) {
                    // The minute hand follows the same ownership rule as the hour hand: recycle
                    // the old owned copy, and keep the new one only if scaling returned a
                    // different object.
                    if (mMinBitmap != null && !mMinBitmap.isRecycled()) {
                        mMinBitmap.recycle();
                        mMinBitmap = null;
                    }
                    Bitmap minuteHandBmp = ((BitmapDrawable) (minuteHand)).getBitmap();
                    if (minuteHandBmp != null) {
                        inflater.getRatio();
                        int orgWidth = minuteHandBmp.getWidth();
                        int orgHeight = minuteHandBmp.getHeight();
                        minuteHandBmp = Bitmap.createScaledBitmap(minuteHandBmp, orgWidth,
                                orgHeight, true);
                        mMinBitmap = (minuteHandBmp != ((BitmapDrawable) minuteHand).getBitmap()) ? minuteHandBmp : null;
                        aClock.setMinuteHand(new BitmapDrawable(getResources(), minuteHandBmp));
                    }
                }
            } else if (object != null) {
                String tag = object.toString();
                if (tag.equals("background")) {
                    mBgView = childView;
                } else if (tag.equals("date_year_1")) {
                    mYearView1 = childView;
                } else if (tag.equals("date_year_2")) {
                    mYearView2 = childView;
                } else if (tag.equals("date_year_3")) {
                    mYearView3 = childView;
                } else if (tag.equals("date_year_4")) {
                    mYearView4 = childView;
                } else if (tag.equals("date_mon_1")) {
                    mMonthView1 = childView;
                } else if (tag.equals("date_mon_2")) {
                    mMonthView2 = childView;
                } else if (tag.equals("date_day_1")) {
                    mDayView1 = childView;
                } else if (tag.equals("date_day_2")) {
                    mDayView2 = childView;
                } else if (tag.equals("date_dayofweek")) {
                    mDayOfWeekView = childView;
                } else if (tag.equals("date_sep_1")) {
                    // Both separator views use the single date_sep image, which is applied right
                    // away because it never changes with time.
                    imageName = data.data.get("date_sep");
                } else if (tag.equals("date_sep_2")) {
                    imageName = data.data.get("date_sep");
                }
                if (imageName != null) {
                    Drawable drawable = atp.getThemedDrawable(PATH_PREFIX + imageName, true);
                    if (drawable != null) {
                        childView.setBackgroundDrawable(drawable);
                    }
                }
            }// end else

        }// end for
        // Images load only after the children are bound, and each update gets -1 so it resolves
        // the current hour itself.
        loadImages(atp, data);
        updateBackground(-1);
        updateAClockBackground(-1);
        updateDate();
    }// end initTheme

    /**
     * Each key numbered n fills slot n-1; for example, background_13 fills slot 12, shown from
     * 12:00 to 12:59. Missing keys leave a slot empty, and the update methods then fall back to
     * slot 0.
     */
    private void loadImages(AbstractThemePackage atp, ThemeWidgetScheme.Data data) {
        if (atp == null)
            return;
        int index = 0;
        for (index = 0; index < 24; index++) {
            String imageName = data.data.get("background_" + (index + 1));
            if (imageName != null) {
                mBgDrawables[index] = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX
                        + imageName);
            }
        }

        for (index = 0; index < 24; index++) {
            String imageName = data.data.get("AnalogClockWidget_background_" + (index + 1));
            if (imageName != null) {
                mAClockBgDrawables[index] = ThemeWidgetHelper.loadDrawable(getContext(), atp,
                        PATH_PREFIX +
                                imageName);
            }
        }

        // The digit array is handed to ThemeWidgetHelper.setDrawables together with the date_num
        // entry; updateDate later reads slots 0 to 9 from it.
        String date_num = data.data.get("date_num");
        ThemeWidgetHelper.setDrawables(getContext(), atp, PATH_PREFIX + date_num, mDateNum);

        // A weekday with no key keeps the null set by initMember, so on that day the weekday view
        // gets no background.
        String sun = data.data.get("date_sun");
        if (sun != null)
            mSun = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + sun);

        String mon = data.data.get("date_mon");
        if (mon != null)
            mMon = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + mon);

        String tue = data.data.get("date_tue");
        if (tue != null)
            mTue = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + tue);

        String wed = data.data.get("date_wed");
        if (wed != null)
            mWed = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + wed);

        String thu = data.data.get("date_thu");
        if (thu != null)
            mThu = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + thu);

        String fri = data.data.get("date_fri");
        if (fri != null)
            mFri = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + fri);

        String sat = data.data.get("date_sat");
        if (sat != null)
            mSat = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + sat);
    }

    /**
     * Splits the current date into single digits that index mDateNum. The month gets +1 because
     * Calendar.MONTH counts from zero. For example, month 11 gives digits 1 and 1, and day 5 gives
     * digits 0 and 5.
     */
    private void updateDate() {
        if (mCalendar == null)
            mCalendar = Calendar.getInstance();
        long now = System.currentTimeMillis();
        mCalendar.setTimeInMillis(now);

        int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH) + 1;
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);

        // The four year digits are taken as thousands, hundreds, tens and ones. Each stays within
        // 0 to 9 for years up to 9999, so each is a valid mDateNum index.
        int year1 = year / 1000;
        int year2 = (year % 1000) / 100;
        int year3 = (year % 100) / 10;
        int year4 = (year % 10);

        int mon1 = month / 10;
        int mon2 = month % 10;

        int day1 = day / 10;
        int day2 = day % 10;

        // Views the scheme did not declare stay null and are skipped, so a theme may show only
        // part of the date.
        if (mYearView1 != null)
            mYearView1.setBackgroundDrawable(mDateNum[year1]);
        if (mYearView2 != null)
            mYearView2.setBackgroundDrawable(mDateNum[year2]);
        if (mYearView3 != null)
            mYearView3.setBackgroundDrawable(mDateNum[year3]);
        if (mYearView4 != null)
            mYearView4.setBackgroundDrawable(mDateNum[year4]);
        if (mMonthView1 != null)
            mMonthView1.setBackgroundDrawable(mDateNum[mon1]);
        if (mMonthView2 != null)
            mMonthView2.setBackgroundDrawable(mDateNum[mon2]);
        if (mDayView1 != null)
            mDayView1.setBackgroundDrawable(mDateNum[day1]);
        if (mDayView2 != null)
            mDayView2.setBackgroundDrawable(mDateNum[day2]);
        if (mDayOfWeekView != null)
            mDayOfWeekView.setBackgroundDrawable(getDrawableDayOfWeek(dayOfWeek));
    }

    /**
     * Maps Calendar's SUNDAY to SATURDAY constants to the stored weekday drawables; any other
     * value returns null.
     */
    private Drawable getDrawableDayOfWeek(int dayOfWeek) {
        Drawable drawable = null;

        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                drawable = mSun;
                break;
            case Calendar.MONDAY:
                drawable = mMon;
                break;
            case Calendar.TUESDAY:
                drawable = mTue;
                break;
            case Calendar.WEDNESDAY:
                drawable = mWed;
                break;
            case Calendar.THURSDAY:
                drawable = mThu;
                break;
            case Calendar.FRIDAY:
                drawable = mFri;
                break;
            case Calendar.SATURDAY:
                drawable = mSat;
                break;
        }
        return drawable;
    }

    /**
     * Any hour outside 0 to 23, such as the -1 from initTheme, is replaced by the current hour of
     * day. If that hour's slot is empty, slot 0 is used and 0 is stored as the current index. For
     * example, with only slots 0 and 6 filled, hour 7 resolves to 0, and if 0 is already current
     * nothing is reapplied.
     */
    private void updateBackground(int hourOfDay) {
        if (mBgView == null)
            return;
        if (mCalendar == null)
            mCalendar = Calendar.getInstance();
        if (hourOfDay < 0 || hourOfDay > 23) {
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            hourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
        }
        Drawable drawable = mBgDrawables[hourOfDay];
        if (drawable == null) {
            drawable = mBgDrawables[0];
            hourOfDay = 0;
        }
        // The background is set only when the resolved index changes, so hours that share the
        // fallback do not reassign the same drawable each hour.
        if (mCurrentBgIndex != hourOfDay) {
            mCurrentBgIndex = hourOfDay;
            mBgView.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Follows the same resolution and caching as updateBackground, but uses the clock-face array
     * and its own cache and paints the AClock view itself.
     */
    private void updateAClockBackground(int hourOfDay) {
        if (mAClock == null)
            return;
        if (mCalendar == null)
            mCalendar = Calendar.getInstance();
        if (hourOfDay < 0 || hourOfDay > 23) {
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            hourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
        }
        Drawable drawable = mAClockBgDrawables[hourOfDay];
        if (drawable == null) {
            drawable = mAClockBgDrawables[0];
            hourOfDay = 0;
        }
        if (mCurrentAClockBgIndex != hourOfDay) {
            mCurrentAClockBgIndex = hourOfDay;
            mAClock.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Registered on each AClock in initTheme. Its hourOfDay is passed straight to the updaters,
     * which fall back to the current time only when the value is outside 0 to 23.
     */
    private AClock.TimeChangedListener mTimeChangedListener = new AClock.TimeChangedListener() {

        @Override
        public void onTimeChanged(int hourOfDay, int minute) {
            // Backgrounds are checked only at minute 0, so a new hour's image appears at the full
            // hour and not before.
            if (minute == 0) {
                updateBackground(hourOfDay);
                updateAClockBackground(hourOfDay);
            }
            // The date changes only at 00:00, so the digits are redrawn only then. Invalidate asks
            // for a redraw after the backgrounds change.
            if (hourOfDay == 0 && minute == 0) {
                updateDate();
                invalidate();
            }
        }
    };

    /**
     * Removal only logs; bitmaps and view references stay held by this widget until the next theme
     * change replaces them.
     */
    @Override
    public void onRemove() {
        Log.i(TAG, "onRemove");
    }

}
