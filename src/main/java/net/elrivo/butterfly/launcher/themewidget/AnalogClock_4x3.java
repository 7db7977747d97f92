/*
 * Shows a themable analog clock widget made of an hourly background, a clock face with hour and
 * minute hands, and a date built from per-digit images plus a day-of-week image. onThemeChanged
 * reads the layout XML from the theme package, or uses a built-in fallback, and inflates it
 * through ThemeWidgetInflater. initTheme then walks the inflated root's children to bind views by
 * tag and set the hand bitmaps, and loadImages fills the drawable tables. The background and date
 * updates read those tables and bound views, so nothing appears until initTheme has run. The
 * AClock listener triggers these updates on the hour and at midnight, and they share one Calendar
 * instance.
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

public class AnalogClock_4x3 extends FrameLayout implements IThemeWidget {
    private static final String TAG = "InternalWidget";
    private static final boolean DEBUG = false;

    /**
     * Prefix for every themed lookup; item names from the layout data are appended to it, so an
     * image named hour.png is fetched as metainfo/analogclock_4x3/hour.png.
     */
    private static final String PATH_PREFIX = "metainfo/analogclock_4x3/";

    /**
     * Built-in images used only when there is no theme package; the background one fills slot 0 of
     * mBgDrawables, which becomes the fallback for every hour.
     */
    private int DEFAULT_BACKGROUND_RES_ID = R.drawable.elrivo_widget_clock_analog_bg_4x3;
    private int DEFAULT_HOURHAND_RES_ID = R.drawable.elrivo_widget_clock_analog_hour_4x3;
    private int DEFAULT_MINUTEHAND_RES_ID = R.drawable.elrivo_widget_clock_analog_minute_4x3;

    private View mBgView;
    /**
     * Indexed by hour of day 0..23; a null slot falls back to slot 0 in updateBackground.
     */
    private Drawable[] mBgDrawables = new Drawable[24];
    /**
     * Hand bitmaps created by this widget, kept so they can be recycled when a new theme replaces
     * them; null when the hand uses the source bitmap directly.
     */
    Bitmap mHourBitmap;
    Bitmap mMinBitmap;

    private View mAClock;
    /**
     * Same hour indexing and slot-0 fallback as mBgDrawables, applied to the clock face view.
     */
    private Drawable[] mAClockBgDrawables = new Drawable[24];

    /**
     * Index of the background now shown; -2 matches no hour, so the first update after initMember
     * always applies a drawable.
     */
    private int mCurrentBgIndex = -2;
    private int mCurrentAClockBgIndex = -2;

    /**
     * Created lazily by the first update that needs it and then shared by updateDate and both
     * background updates.
     */
    private Calendar mCalendar;

    private View mYearView1;
    private View mYearView2;
    private View mYearView3;
    private View mYearView4;
    private View mMonthView1;
    private View mMonthView2;
    private View mDayView1;
    private View mDayView2;
    private View mDayOfWeekView;
    /**
     * Digit images indexed by the digit they show, 0..9.
     */
    private Drawable[] mDateNum = new Drawable[10];
    private Drawable mSun;
    private Drawable mMon;
    private Drawable mTue;
    private Drawable mWed;
    private Drawable mThu;
    private Drawable mFri;
    private Drawable mSat;

    /**
     * On minute 0 this swaps both hourly backgrounds for the reported hour; at 0:00 it also
     * redraws the date digits, since the date only changes then.
     */
    private AClock.TimeChangedListener mTimeChangedListener = new AClock.TimeChangedListener() {
        @Override
        public void onTimeChanged(int hour, int minute) {
            if (minute == 0) {
                updateBackground(hour);
                updateAClockBackground(hour);
            }
            if (hour == 0 && minute == 0) {
                updateDate();
                invalidate();
            }
        }

    };

    public AnalogClock_4x3(Context context) {
        this(context, null);
    }

    public AnalogClock_4x3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so every instance starts from the reset state of
     * initMember; no child views exist until onThemeChanged.
     */
    public AnalogClock_4x3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMember();
    }

    /**
     * Close errors are ignored; the stream closed here is an in-memory buffer that only the
     * inflater reads.
     */
    private static void closeSafely(Closeable obj) {
        try {
            obj.close();
        } catch (IOException e) {
        }
    }

    /**
     * Clears every view reference and drawable table and resets both background indices to -2, so
     * views or images from a previous theme are not reused when the new layout lacks them.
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

    @Override
    public void onThemeChanged(AbstractThemePackage atp) {
        Log.i(TAG, "onThemeChanged()");
        InputStream is = null;
        String xml = null;
        // A null package skips the lookup and goes straight to the built-in layout below.
        if (atp != null) {
            xml = atp.getThemedString(PATH_PREFIX + "widget.xml");
        }

        ThemeWidgetInflater inflater = new ThemeWidgetInflater(getContext());
        // No themed layout: fall back to the built-in layout and default resources
        if (xml == null || xml.length() < 1) {
            xml = "<AnalogClock> \n"
                    + "<layout Name=\"background\" Width=\"470\" Height=\"440\" X=\"0\" Y=\"0\" /> \n"
                    + "<AnalogClockWidget Width=\"274\" Height=\"274\" X=\"66\" Y=\"68\" /> \n"
                    + "<Image Name=\"background_1\" Src=\"default.png\" /> \n"
                    + "<Image Name=\"AnalogClockWidget_hour\" Src=\"default.png\" /> \n"
                    + "<Image Name=\"AnalogClockWidget_min\" Src=\"default.png\" /> \n" +
                    "</AnalogClock> \n";
            // Clearing the package tells initTheme to load the default resources instead of themed
            // images.
            atp = null;
        }
        try {
            is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            View v = inflater.inflate(is);
            // Views are bound and images loaded before the old content is removed, so the previous
            // layout stays visible until the new one is ready.
            initTheme(v, atp, inflater);

            removeAllViews();
            // Wrap-content with centered gravity keeps the inflated layout at its own size in the
            // middle of this frame.
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            fl.gravity = Gravity.CENTER;
            addView(v, fl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                closeSafely(is);
            }
        }
    }

    @Override
    public void onPagePause() {
    }

    @Override
    public void onPageResume() {
    }

    /**
     * Expects the inflated root to be a ViewGroup tagged with a ThemeWidgetScheme.Data; without
     * that tag or its data map nothing is bound and the old references stay. Only direct children
     * are examined, so tagged views nested deeper are not found.
     */
    private void initTheme(View v, AbstractThemePackage atp, ThemeWidgetInflater inflater) {
        ViewGroup vg = (ViewGroup) v;
        Object tag = vg.getTag();
        if (tag != null) {
            ThemeWidgetScheme.Data data = (ThemeWidgetScheme.Data) tag;
            if (data.data != null) {
                // The reset happens only once the new data is present, and before the loop so the
                // default background stored inside the loop is not wiped.
                initMember();

                int cnt = vg.getChildCount();
                for (int i = 0; i < cnt; i++) {
                    View child = vg.getChildAt(i);
                    tag = child.getTag();

                    // The clock face is recognized by its type, not by a tag; its hand image names
                    // come from the data map.
                    if (child instanceof AClock) {
                        String hourname = data.data.get("AnalogClockWidget_hour");
                        String minname = data.data.get("AnalogClockWidget_min");

                        mAClock = child;
                        AClock aClock = (AClock) child;
                        aClock.setOnTimeChangedListener(mTimeChangedListener);

                        Drawable HourDrawable;
                        Drawable MinDrawable;

                        if (atp != null) {
                            HourDrawable = atp.getThemedDrawable(PATH_PREFIX + hourname, true);
                            MinDrawable = atp.getThemedDrawable(PATH_PREFIX + minname, true);
                        } else {
                            HourDrawable = getResources().getDrawable(DEFAULT_HOURHAND_RES_ID);
                            MinDrawable = getResources().getDrawable(DEFAULT_MINUTEHAND_RES_ID);
                            // With no theme, the single default background sits in slot 0 and
                            // serves every hour.
                            mBgDrawables[0] = getResources().getDrawable(DEFAULT_BACKGROUND_RES_ID);
                        }

                        if (HourDrawable != null) {
                            // Themed and resource hand images must be BitmapDrawables; any other
                            // drawable type throws ClassCastException here.
                            Bitmap sourceBitmap = ((BitmapDrawable) HourDrawable).getBitmap();
                            // The bitmap created for the previous theme is recycled before its
                            // replacement is made.
                            if(mHourBitmap!=null && !mHourBitmap.isRecycled()) {
                                mHourBitmap.recycle();
                                mHourBitmap = null;
                            }
                            if (sourceBitmap != null) {
                                inflater.getRatio();
                                int width = sourceBitmap.getWidth();
                                int height = sourceBitmap.getHeight();
                                Bitmap scaled = Bitmap.createScaledBitmap(sourceBitmap, width, height, true);
                                aClock.setHourHand(new BitmapDrawable(getResources(), scaled));
                                // A same-size result is the shared source bitmap, which this widget does not own.
                                mHourBitmap = (scaled != sourceBitmap) ? scaled : null;
                            }
                        }

                        if (MinDrawable != null) {
                            if(mMinBitmap!=null && !mMinBitmap.isRecycled()) {
                                mMinBitmap.recycle();
                                mMinBitmap = null;
                            }
                            // Same hand handling as above, except that the previous bitmap is
                            // recycled before the source is read.
                            Bitmap sourceBitmap = ((BitmapDrawable) MinDrawable).getBitmap();
                            if (sourceBitmap != null) {
                                inflater.getRatio();
                                int width = sourceBitmap.getWidth();
                                int height = sourceBitmap.getHeight();
                                Bitmap scaled = Bitmap.createScaledBitmap(sourceBitmap, width, height, true);
                                aClock.setMinuteHand(new BitmapDrawable(getResources(), scaled));
                                mMinBitmap = (scaled != sourceBitmap) ? scaled : null;
                            }
                        }

                    } else if (tag != null) {
                        // Tags are compared as exact strings; a tag matching none of them leaves
                        // the child untouched.
                        String stag = tag.toString();
                        String date_imgname = null;
                        if (stag.equals("background")) {
                            mBgView = child;
                        } else if (stag.equals("date_year_1")) {
                            mYearView1 = child;
                        } else if (stag.equals("date_year_2")) {
                            mYearView2 = child;
                        } else if (stag.equals("date_year_3")) {
                            mYearView3 = child;
                        } else if (stag.equals("date_year_4")) {
                            mYearView4 = child;
                        } else if (stag.equals("date_mon_1")) {
                            mMonthView1 = child;
                        } else if (stag.equals("date_mon_2")) {
                            mMonthView2 = child;
                        } else if (stag.equals("date_day_1")) {
                            mDayView1 = child;
                        } else if (stag.equals("date_day_2")) {
                            mDayView2 = child;
                        } else if (stag.equals("date_dayofweek")) {
                            mDayOfWeekView = child;
                        } else if (stag.equals("date_sep_1")) {
                            date_imgname = data.data.get("date_sep");
                        } else if (stag.equals("date_sep_2")) {
                            date_imgname = data.data.get("date_sep");
                        }

                        if (date_imgname != null) {
                            // Separator images are set once here rather than in updateDate because
                            // they do not change with the date.
                            Drawable dw = atp.getThemedDrawable(PATH_PREFIX + date_imgname, true);
                            if (dw != null) {
                                child.setBackgroundDrawable(dw);
                            }
                        }
                    }
                }

                // Runs after the child loop, so the tables are filled only after initMember's
                // reset.
                loadImages(atp, data);

                // -1 is outside 0..23, which makes both updates read the current hour.
                updateBackground(-1);
                updateAClockBackground(-1);

                // Shows the current date right away instead of waiting for the midnight tick.
                updateDate();
            }
        }
    }

    private void loadImages(AbstractThemePackage atp, ThemeWidgetScheme.Data data) {
        // Without a theme package the tables keep only what initTheme set, so the default
        // background in slot 0 is the only image.
        if (atp == null) return;

        // One background image per hour of the day
        String imgname;
        for (int i = 0; i < 24; i++) {
            // Keys are 1-based while slots are 0-based, so background_15 lands in slot 14 and is
            // shown during hour 14.
            imgname = data.data.get("background_" + (i + 1));
            if (imgname != null) {
                mBgDrawables[i] = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + imgname);
            }
        }

        for (int i = 0; i < 24; i++) {
            imgname = data.data.get("AnalogClockWidget_background_" + (i + 1));
            if (imgname != null) {
                mAClockBgDrawables[i] = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + imgname);
            }
        }

        String split_string = "date_num";
        String date_imgname = data.data.get(split_string);
        ThemeWidgetHelper.setDrawables(getContext(), atp, PATH_PREFIX + date_imgname, mDateNum);

        // Each weekday image is optional; a missing key leaves that day null, which clears the
        // weekday view on that day.
        split_string = "date_sun";
        date_imgname = data.data.get(split_string);
        if (date_imgname != null) {
            mSun = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + date_imgname);
        }

        split_string = "date_mon";
        date_imgname = data.data.get(split_string);
        if (date_imgname != null) {
            mMon = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + date_imgname);
        }

        split_string = "date_tue";
        date_imgname = data.data.get(split_string);
        if (date_imgname != null) {
            mTue = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + date_imgname);
        }

        split_string = "date_wed";
        date_imgname = data.data.get(split_string);
        if (date_imgname != null) {
            mWed = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + date_imgname);
        }

        split_string = "date_thu";
        date_imgname = data.data.get(split_string);
        if (date_imgname != null) {
            mThu = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + date_imgname);
        }

        split_string = "date_fri";
        date_imgname = data.data.get(split_string);
        if (date_imgname != null) {
            mFri = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + date_imgname);
        }

        split_string = "date_sat";
        date_imgname = data.data.get(split_string);
        if (date_imgname != null) {
            mSat = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + date_imgname);
        }
    }

    /**
     * Reads the current time itself rather than taking the listener's values, so initTheme can
     * call it as well.
     */
    private void updateDate() {
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }

        long currentTime = System.currentTimeMillis();
        mCalendar.setTimeInMillis(currentTime);

        final int year = mCalendar.get(Calendar.YEAR);
        // Calendar months start at 0, so the +1 gives 1..12 to match the digit images.
        final int month = mCalendar.get(Calendar.MONTH) + 1;
        final int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        final int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);

        // Split the date into single digits, each shown by its own digit image
        final int year1 = year / 1000;
        final int year2 = (year % 1000) / 100;
        final int year3 = (year % 100) / 10;
        final int year4 = year % 10;
        // Each two-digit value splits into tens and units: 27 gives 2 and 7, and 9 gives 0 and 9,
        // so single-digit months and days show a leading zero.
        final int month1 = month / 10;
        final int month2 = month % 10;
        final int day1 = day / 10;
        final int day2 = day % 10;

        // Each digit view is optional in the layout; a view that was not bound is skipped.
        if (mYearView1 != null) {
            mYearView1.setBackgroundDrawable(mDateNum[year1]);
        }
        if (mYearView2 != null) {
            mYearView2.setBackgroundDrawable(mDateNum[year2]);
        }
        if (mYearView3 != null) {
            mYearView3.setBackgroundDrawable(mDateNum[year3]);
        }
        if (mYearView4 != null) {
            mYearView4.setBackgroundDrawable(mDateNum[year4]);
        }
        if (mMonthView1 != null) {
            mMonthView1.setBackgroundDrawable(mDateNum[month1]);
        }
        if (mMonthView2 != null) {
            mMonthView2.setBackgroundDrawable(mDateNum[month2]);
        }
        if (mDayView1 != null) {
            mDayView1.setBackgroundDrawable(mDateNum[day1]);
        }
        if (mDayView2 != null) {
            mDayView2.setBackgroundDrawable(mDateNum[day2]);
        }

        if (mDayOfWeekView != null) {
            mDayOfWeekView.setBackgroundDrawable(getDrawableDayOfWeek(dayOfWeek));
        }
    }

    /**
     * Maps Calendar's SUNDAY..SATURDAY constants to the loaded images; returns null for a day
     * without an image or for any other value.
     */
    private Drawable getDrawableDayOfWeek(int dayOfWeek) {
        Drawable d = null;
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                d = mSun;
                break;
            case Calendar.MONDAY:
                d = mMon;
                break;
            case Calendar.TUESDAY:
                d = mTue;
                break;
            case Calendar.WEDNESDAY:
                d = mWed;
                break;
            case Calendar.THURSDAY:
                d = mThu;
                break;
            case Calendar.FRIDAY:
                d = mFri;
                break;
            case Calendar.SATURDAY:
                d = mSat;
                break;
            default:
                break;
        }
        return d;
    }

    /**
     * Hours 0..23 are used as given; any other value, such as the -1 from initTheme, reads the
     * current hour. Example: hour 14 with slot 14 empty uses slot 0 and records index 0, so a
     * later hour that also falls back does not set the same drawable again.
     */
    private void updateBackground(final int hour) {
        if (mBgView != null) {
            if (mCalendar == null) {
                mCalendar = Calendar.getInstance();
            }

            int index = hour;
            if (hour < 0 || hour > 23) {
                mCalendar.setTimeInMillis(System.currentTimeMillis());
                index = mCalendar.get(Calendar.HOUR_OF_DAY);
            }

            Drawable d = mBgDrawables[index];
            if (d == null) {
                d = mBgDrawables[0];
                index = 0;
            }

            // An unchanged index skips the call, so the view is not given the same background
            // again.
            if (mCurrentBgIndex != index) {
                mCurrentBgIndex = index;
                mBgView.setBackgroundDrawable(d);
            }
        }
    }

    /**
     * Same hour choice, slot-0 fallback and change check as updateBackground, applied to the clock
     * face view with its own index.
     */
    private void updateAClockBackground(final int hour) {
        if (mAClock != null) {
            if (mCalendar == null) {
                mCalendar = Calendar.getInstance();
            }

            int index = hour;
            if (hour < 0 || hour > 23) {
                mCalendar.setTimeInMillis(System.currentTimeMillis());
                index = mCalendar.get(Calendar.HOUR_OF_DAY);
            }

            Drawable d = mAClockBgDrawables[index];
            if (d == null) {
                d = mAClockBgDrawables[0];
                index = 0;
            }

            if (mCurrentAClockBgIndex != index) {
                mCurrentAClockBgIndex = index;
                mAClock.setBackgroundDrawable(d);
            }
        }
    }

    @Override
    public void onRemove() {
        // Only logs the removal.
        Log.i(TAG, "onRemove");
    }
}
