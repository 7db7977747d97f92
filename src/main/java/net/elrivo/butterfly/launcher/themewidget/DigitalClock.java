/*
 * Shows a 12-hour clock, and a date when the layout has date slots, by swapping digit images into
 * ImageViews instead of drawing text. init builds a built-in layout from an inline XML scheme
 * through ThemeWidgetInflater, binds child views by their tags and loads default drawables;
 * onThemeChanged can replace that layout and its images with ones read from a theme package under
 * PATH_PREFIX. While attached to a window, a Runnable posted on a Handler redraws the time each
 * second, swaps the background at the top of each hour and checks the date at 12:00. The view
 * fields, drawable arrays and mCalendar are shared by init, initTheme and the ticker, so after a
 * reload onThemeChanged cancels the pending tick and runs one at once to fill the new views.
 */
package net.elrivo.butterfly.launcher.themewidget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import net.elrivo.butterfly.launcher.R;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

public class DigitalClock extends FrameLayout implements IThemeWidget {

    private static final String TAG = "InternalWidget";
    private static final boolean DEBUG = false;
    /**
     * Joined to every theme asset name: the scheme file widget.xml and each image name found in
     * the scheme data.
     */
    private static final String PATH_PREFIX = "metainfo/digitalclock/";
    
    private Handler mHandler;
    private Runnable mTicker;
    /**
     * Set on detach; the ticker checks it first and stops reposting itself, which ends the
     * per-second loop.
     */
    private boolean mTickerStopped = false;
    /**
     * Shared by the ticker, updateDate and updateBackground; each sets it to the current time
     * before reading fields.
     */
    private Calendar mCalendar;

    String[] mHour = new String[2];
    String[] mMinute = new String[2];

    /**
     * Digit images indexed by value 0 to 9; the ticker indexes it with hour / 10, hour % 10 and
     * the same for minutes.
     */
    Drawable[] mTimeNum = new Drawable[10];
    /**
     * One background per hour of the day, indexed like HOUR_OF_DAY (0 to 23); slot 0 is the
     * fallback whenever an hour's slot is null.
     */
    Drawable[] mBgDrawables = new Drawable[24];
    Drawable mAm;
    Drawable mPm;
    /**
     * -2 lies outside 0 to 23, so the next updateBackground always sets a drawable; it is reset to
     * -2 before each forced refresh.
     */
    private int mCurrentBgIndex = -2;

    // date
    private int mYear;
    /**
     * With mYear and mDay, the date last drawn; initMember zeroes them, which no real date
     * matches, so the next updateDate always draws.
     */
    private int mMonth;
    private int mDay;
    
    private View mBgView;
    private View mAmPmView;
    private ImageView mHourView1;
    private ImageView mHourView2;
    private ImageView mMinView1;
    private ImageView mMinView2;
    /**
     * Filled only by loadImages from a theme; the built-in scheme has no date slots, so the date
     * views stay null and this array is not read there.
     */
    private Drawable[] mDateNum = new Drawable[10];
    private ImageView mYearView1;
    private ImageView mYearView2;
    private ImageView mYearView3;
    private ImageView mYearView4;
    private ImageView mMonthView1;
    private ImageView mMonthView2;
    private ImageView mDayView1;
    private ImageView mDayView2; 
    private View mDayOfWeekView;
    /**
     * Day-of-week images chosen by getDrawableDayOfWeek; they stay null unless a theme names them.
     */
    private Drawable mSun;
    private Drawable mMon;
    private Drawable mTue;
    private Drawable mWed;
    private Drawable mThu;
    private Drawable mFri;
    private Drawable mSat;

    public DigitalClock(Context context) {
        this(context, null);
    }
    
    public DigitalClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DigitalClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Builds the built-in layout: clears state, inflates a fixed scheme, loads default images,
     * binds children by tag, then attaches the view and draws background and date; called from the
     * constructor and again by onThemeChanged when the theme has no scheme.
     */
    private void init() {
        // Clearing first keeps views and images of an earlier layout from lingering when init
        // reruns after a theme change.
        initMember();
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }

        Context context = getContext();
        View view = null;

        ThemeWidgetInflater inflater = new ThemeWidgetInflater(getContext());
        InputStream is = null;
        // Each layout entry gives a child's size and position; the loop below binds children by
        // matching these Name values against their tags.
        try {
            is = new ByteArrayInputStream((
                    "<DigitalClock>\n"
                    + "<layout Name=\"background\"  Width=\"207\" Height=\"83\" X=\"0\"   Y=\"0\"  />\n"
                    + "<layout Name=\"time_ampm\"   Width=\"18\"  Height=\"18\" X=\"22\"  Y=\"50\" />\n"
                    + "<layout Name=\"time_hour_1\" Width=\"25\"  Height=\"33\" X=\"47\"  Y=\"15\" />\n"
                    + "<layout Name=\"time_hour_2\" Width=\"32\"  Height=\"42\" X=\"72\"  Y=\"19\" />\n"
                    + "<layout Name=\"time_sep\"    Width=\"4\"   Height=\"17\" X=\"107\" Y=\"27\" />\n"
                    + "<layout Name=\"time_min_1\"  Width=\"21\"  Height=\"28\" X=\"118\" Y=\"16\" />\n"
                    + "<layout Name=\"time_min_2\"  Width=\"25\"  Height=\"33\" X=\"137\" Y=\"19\" />\n"
                    + "</DigitalClock>\n"
                    ).getBytes("UTF-8"));
            view = inflater.inflate(is);

            // Only slot 0 gets a default, so updateBackground falls back to it for every hour.
            mBgDrawables[0] = getContext().getResources().getDrawable(R.drawable.elrivo_widget_clock_digital_bg);
            Drawable timeDrawable = getContext().getResources().getDrawable(R.drawable.elrivo_widget_clock_digital_time);
            int length = mTimeNum.length;
            for (int i=0 ; i<length ; i++) {
                // One strip drawable is passed to extractDrawable with the count 10 and each
                // index, giving one image per digit 0 to 9.
                mTimeNum[i] = ThemeWidgetHelper.extractDrawable(context, timeDrawable, length, i);
            }
            mAm = getContext().getResources().getDrawable(R.drawable.elrivo_widget_clock_digital_am);
            mPm = getContext().getResources().getDrawable(R.drawable.elrivo_widget_clock_digital_pm);
            
            ViewGroup vg = (ViewGroup) view;
            // With no root tag, init returns before adding the view or drawing; the finally block
            // still closes the stream.
            if (vg.getTag() == null) {
                return;
            }
            
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = vg.getChildAt(i);
                Object tag = v.getTag();
                if (tag == null) {
                    ;
                } else {
                    String tagName = tag.toString();
                    if (tagName.equals("background")) {
                        mBgView = v;
                    } else if (tagName.equals("time_ampm")) {
                        mAmPmView = v;
                    } else if (tagName.equals("time_hour_1")) {
                        mHourView1 = (ImageView) v;
                    } else if (tagName.equals("time_hour_2")) {
                        mHourView2 = (ImageView) v;
                    } else if (tagName.equals("time_min_1")) {
                        mMinView1 = (ImageView) v;
                    } else if (tagName.equals("time_min_2")) {
                        mMinView2 = (ImageView) v;
                    } else if (tagName.equals("time_sep")) {
                        // The separator never changes, so it is painted once here and not kept in
                        // a field.
                        v.setBackgroundResource(R.drawable.elrivo_widget_clock_digital_time_sep);
                    } else if (tagName.equals("date_year_1")) {
                        mYearView1 = (ImageView) v;
                    } else if (tagName.equals("date_year_2")) {
                        mYearView2 = (ImageView) v;
                    } else if (tagName.equals("date_year_3")) {
                        mYearView3 = (ImageView) v;
                    } else if (tagName.equals("date_year_4")) {
                        mYearView4 = (ImageView) v;
                    } else if (tagName.equals("date_mon_1")) {
                        mMonthView1 = (ImageView) v;
                    } else if (tagName.equals("date_mon_2")) {
                        mMonthView2 = (ImageView) v;
                    } else if (tagName.equals("date_day_1")) {
                        mDayView1 = (ImageView) v;
                    } else if (tagName.equals("date_day_2")) {
                        mDayView2 = (ImageView) v;
                    } else if (tagName.equals("date_dayofweek")) {
                        mDayOfWeekView = v;
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; if it did, no view would be added.
            e.printStackTrace();
            return;
        } finally {
            if (is != null) {
                closeSafely(is);
            }
        }
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(view, params);

        // -2 forces a redraw, and -1 is out of range, so updateBackground uses the current
        // HOUR_OF_DAY; updateDate then draws the date if date views exist.
        mCurrentBgIndex = -2;
        updateBackground(-1);
        updateDate();
    }
    
    /**
     * Drops every view reference, image and day-of-week drawable and zeroes the stored date so a
     * reload starts empty; each old drawable is passed to ThemeWidgetHelper before its field is
     * nulled.
     */
    private void initMember() {
        mBgView = null;
        mAmPmView = null;
        mHourView1 = null;
        mHourView2 = null;
        mMinView1 = null;
        mMinView2 = null;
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
        ThemeWidgetHelper.initDrawables(mTimeNum);
        ThemeWidgetHelper.initDrawables(mDateNum);
        ThemeWidgetHelper.initDrawable(mAm);
        mAm = null;
        ThemeWidgetHelper.initDrawable(mPm);
        mPm = null;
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
        mYear = 0;
        mMonth = 0;
        mDay = 0;
    }
    
    @Override
    protected void onAttachedToWindow() {
        mTickerStopped = false;
        super.onAttachedToWindow();
        
        mHandler = new Handler();
        
        /**
         * requests a tick on the next hard-second boundary
         */
        mTicker = new Runnable() {
            public void run() {
                // After detach the tick neither draws nor reposts, so the chain of posts ends
                // here.
                if (mTickerStopped) return;
                
                mCalendar.setTimeInMillis(System.currentTimeMillis());
                // HOUR runs 0 to 11; 0 is shown as 12, so 00:05 reads 12:05 AM and 12:30 reads
                // 12:30 PM.
                int hour = mCalendar.get(Calendar.HOUR);
                int minute = mCalendar.get(Calendar.MINUTE);
                int ampm = mCalendar.get(Calendar.AM_PM);
                if (hour == 0) {
                    hour = 12;
                }

                if (mAmPmView != null) {
                    mAmPmView.setBackgroundDrawable((ampm == Calendar.AM) ? mAm : mPm);
                }

                // Two digits always show: hour 9 gives tens 0 and ones 9, so a leading zero image
                // appears; these four views are used without null checks, unlike the date views.
                mHourView1.setImageDrawable(mTimeNum[hour / 10]);
                mHourView2.setImageDrawable(mTimeNum[hour % 10]);
                mMinView1.setImageDrawable(mTimeNum[minute / 10]);
                mMinView2.setImageDrawable(mTimeNum[minute % 10]);

                // Runs on every tick of minute 0; mCurrentBgIndex keeps the drawable from being
                // set again each second.
                if (minute == 0) {
                    // Turns the 12-hour value into a 24-hour slot: 12 AM gives 12 % 12 = 0, 3 PM
                    // gives 3 % 12 + 12 = 15, 12 PM gives 0 + 12 = 12.
                    updateBackground(ampm == Calendar.AM ? hour % 12 : hour % 12 + 12);
                }
                // True during the first minute after midnight and after noon, with a call each
                // tick; updateDate redraws only when the date has changed.
                if (hour == 12 && minute == 0) {
                    updateDate();
                }
                
                invalidate();
                long now = SystemClock.uptimeMillis();
                // Aims at the next whole second on the uptime clock that postAtTime uses: now
                // 12345 gives 12345 + 655 = 13000; an exact multiple waits a full 1000.
                long next = now + (1000 - now % 1000);
                mHandler.postAtTime(mTicker, next);
            }
        };
        mTicker.run();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only sets the flag; a tick already posted still runs once and then stops at the check.
        mTickerStopped = true;
    }
    
    /**
     * Ignores IOException so closing in a finally block cannot replace a return or exception
     * already under way.
     */
    private static void closeSafely(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            ;
        }
    }
    
    /**
     * Reads the theme's widget.xml; with none, rebuilds the built-in layout; otherwise inflates it
     * and applies it only if its root tag carries image data. mTicker is null before the first
     * attach, and then the attach itself runs the first tick.
     */
    public void onThemeChanged(AbstractThemePackage atp) {
        Log.i(TAG, "onThemeChanged()");
        
        String widgetScheme = atp.getThemedString(PATH_PREFIX + "widget.xml");
        if (widgetScheme == null || widgetScheme.length() < 1) {
            // no themed scheme: fall back to the built-in layout
            removeAllViews();
            init();
            if (mTicker != null) {
                // Removing the pending post before running a tick keeps two chains from each
                // reposting every second.
                mHandler.removeCallbacks(mTicker);
                mTicker.run();
            }
            return;
        }
        
        ThemeWidgetInflater inflater = new ThemeWidgetInflater(getContext());
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(widgetScheme.getBytes("UTF-8"));
            View view = inflater.inflate(is);
            Object rootTag = view.getTag();
            // Returning here leaves the current layout, fields and images untouched.
            if (rootTag == null || ((ThemeWidgetScheme.Data) rootTag).data == null) {
                // Without image data the current layout stays as it is.
                return;
            }
            // Binds fields to children of the new view before the old view is removed, so the tick
            // after it finds the themed views.
            initTheme(view, atp);

            removeAllViews();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            addView(view, params);

            if (mTicker != null) {
                mHandler.removeCallbacks(mTicker);
                mTicker.run();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                closeSafely(is);
            }
        }
    }
    
    /**
     * No work on page resume or pause; the ticker follows window attach and detach instead.
     */
    public void onPageResume() {
    }
    
    public void onPagePause() {
    }

    /**
     * Rebinds fields to the themed children, paints separators from theme images, loads all
     * images, then forces a background and date refresh.
     */
    private void initTheme(View v, AbstractThemePackage atp) {
        ViewGroup vg = (ViewGroup) v;
        Object tag = vg.getTag();
        if (tag != null) {
            ThemeWidgetScheme.Data data = (ThemeWidgetScheme.Data) tag;
            if (data.data == null) {
                return;
            }
        
            // Cleared only after the data check, so a scheme without data leaves the previous
            // state intact.
            initMember();

            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                v = vg.getChildAt(i);
                tag = v.getTag();
                if (tag != null) {
                    String tagName = tag.toString();

                    String imageName = null;
                    if (tagName.equals("background")) {
                        mBgView = v;
                    } else if (tagName.equals("time_ampm")) {
                        mAmPmView = v;
                    } else if (tagName.equals("time_hour_1")) {
                        mHourView1 = (ImageView) v;
                    } else if (tagName.equals("time_hour_2")) {
                        mHourView2 = (ImageView) v;
                    } else if (tagName.equals("time_min_1")) {
                        mMinView1 = (ImageView) v;
                    } else if (tagName.equals("time_min_2")) {
                        mMinView2 = (ImageView) v;
                    } else if (tagName.equals("time_sep")) {
                        imageName = data.data.get("time_sep");
                    } else if (tagName.equals("date_year_1")) {
                        mYearView1 = (ImageView) v;
                    } else if (tagName.equals("date_year_2")) {
                        mYearView2 = (ImageView) v;
                    } else if (tagName.equals("date_year_3")) {
                        mYearView3 = (ImageView) v;
                    } else if (tagName.equals("date_year_4")) {
                        mYearView4 = (ImageView) v;
                    } else if (tagName.equals("date_mon_1")) {
                        mMonthView1 = (ImageView) v;
                    } else if (tagName.equals("date_mon_2")) {
                        mMonthView2 = (ImageView) v;
                    } else if (tagName.equals("date_day_1")) {
                        mDayView1 = (ImageView) v;
                    } else if (tagName.equals("date_day_2")) {
                        mDayView2 = (ImageView) v;
                    } else if (tagName.equals("date_dayofweek")) {
                        mDayOfWeekView = v;
                    } else if (tagName.equals("date_sep_1")) {
                        // Both date separators share the single date_sep key.
                        imageName = data.data.get("date_sep");
                    } else if (tagName.equals("date_sep_2")) {
                        imageName = data.data.get("date_sep");
                    }
                    
                    if (imageName != null) {
                        // When the theme lacks the image, the child keeps whatever background
                        // inflation gave it.
                        Drawable d = atp.getThemedDrawable(PATH_PREFIX + imageName, true);
                        if (d != null) {
                            v.setBackgroundDrawable(d);
                        }
                    }
                }
            }

            loadImages(atp, data);

            mCurrentBgIndex = -2;
            updateBackground(-1);
            updateDate();
        }
    }
    

    /**
     * Maps scheme data keys to images: time_num and date_num fill the ten-digit arrays through
     * setDrawables, single keys give AM, PM and weekdays, background_1 to background_24 give the
     * hours; a missing AM, PM, weekday or background key leaves that field null, as initMember
     * left it.
     */
    private void loadImages(AbstractThemePackage atp, ThemeWidgetScheme.Data data) {
        // time
        String str = data.data.get("time_num");
        ThemeWidgetHelper.setDrawables(getContext(), atp, PATH_PREFIX + str, mTimeNum);
        str = data.data.get("time_am");
        if (str != null) {
            mAm = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + str);
        }
        str = data.data.get("time_pm");
        if (str != null) {
            mPm = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + str);
        }
        // date
        str = data.data.get("date_num");
        ThemeWidgetHelper.setDrawables(getContext(), atp, PATH_PREFIX + str, mDateNum);
        str = data.data.get("date_sun");
        if (str != null) {
            mSun = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + str);
        }
        str = data.data.get("date_mon");
        if (str != null) {
            mMon = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + str);
        }
        str = data.data.get("date_tue");
        if (str != null) {
            mTue = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + str);
        }
        str = data.data.get("date_wed");
        if (str != null) {
            mWed = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + str);
        }
        str = data.data.get("date_thu");
        if (str != null) {
            mThu = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + str);
        }
        str = data.data.get("date_fri");
        if (str != null) {
            mFri = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + str);
        }
        str = data.data.get("date_sat");
        if (str != null) {
            mSat = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + str);
        }
        // Background
        for (int i=0; i<24 ; i++) {
            // Keys are 1-based: background_1 fills slot 0 (hour 0) and background_24 fills slot
            // 23.
            str = data.data.get("background_" + (i+1));
            if (str != null) {
                mBgDrawables[i] = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + str);
            }
        }
    }
    
    
    /**
     * Reads today's date and redraws the date digits and weekday only when it differs from the one
     * last drawn; each date view is optional.
     */
    private void updateDate() {
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }
        
        long currentTime = System.currentTimeMillis();
        mCalendar.setTimeInMillis(currentTime);
        int year = mCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so adding 1 gives 1 to 12: January is 0 + 1 = 1.
        int month = mCalendar.get(Calendar.MONTH) + 1;
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
        
        if (mYear != year || mMonth != month || mDay != day) {
            // Splits the year into four digits: 2024 gives 2, 0, 2 and 4.
            int dy1 = year / 1000;
            int dy2 = (year % 1000) / 100;
            int dy3 = ((year % 1000) % 100) / 10;
            int dy4 = ((year % 1000) % 100) % 10;
            int dm1 = month / 10;
            int dm2 = month % 10;
            int dd1 = day / 10;
            int dd2 = day % 10;
            
            if (mYearView1 != null) {
                mYearView1.setImageDrawable(mDateNum[dy1]);
            }
            if (mYearView2 != null) {
                mYearView2.setImageDrawable(mDateNum[dy2]);
            }
            if (mYearView3 != null) {
                mYearView3.setImageDrawable(mDateNum[dy3]);
            }
            if (mYearView4 != null) {
                mYearView4.setImageDrawable(mDateNum[dy4]);
            }
            if (mMonthView1 != null) {
                mMonthView1.setImageDrawable(mDateNum[dm1]);
            }
            if (mMonthView2 != null) {
                mMonthView2.setImageDrawable(mDateNum[dm2]);
            }
            if (mDayView1 != null) {
                mDayView1.setImageDrawable(mDateNum[dd1]);
            }
            if (mDayView2 != null) {
                mDayView2.setImageDrawable(mDateNum[dd2]);
            }
            if (mDayOfWeekView != null) {
                // With no themed weekday image the drawable is null and the background is cleared.
                mDayOfWeekView.setBackgroundDrawable(getDrawableDayOfWeek(dayOfWeek));
            }
            // Stored after drawing, so later calls on the same date do nothing.
            mYear = year;
            mMonth = month;
            mDay = day;
        }
    }
    
    /**
     * Returns the image for a Calendar DAY_OF_WEEK constant; any other value returns null.
     */
    private Drawable getDrawableDayOfWeek(int dayOfWeek) {
        Drawable d = null;
        switch (dayOfWeek) {
        case Calendar.SUNDAY : d = mSun; break;
        case Calendar.MONDAY : d = mMon; break;
        case Calendar.TUESDAY : d = mTue; break;
        case Calendar.WEDNESDAY : d = mWed; break;
        case Calendar.THURSDAY : d = mThu; break;
        case Calendar.FRIDAY : d = mFri; break;
        case Calendar.SATURDAY : d = mSat; break;
        default : break;
        }
        return d;
    }
    
    /**
     * An index outside 0 to 23 means the current hour: -1 at 15:20 becomes 15; if slot 15 is null
     * it falls back to slot 0; the drawable is set only when the chosen index differs from
     * mCurrentBgIndex.
     */
    private void updateBackground(int index) {
        // A layout with no background child ignores every call.
        if (mBgView == null) {
            return;
        }

        if (index < 0 || index > 23) {
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            index = mCalendar.get(Calendar.HOUR_OF_DAY);
        }
        
        Drawable bgDrawable = mBgDrawables[index];
        if (bgDrawable == null) {
            // Recording 0 instead of the hour lets later hours that also fall back skip setting
            // the same drawable again.
            index = 0;
            bgDrawable = mBgDrawables[0];
        }
        
        if (mCurrentBgIndex != index) {
            mCurrentBgIndex = index;
            mBgView.setBackgroundDrawable(bgDrawable);
        }
    }

    @Override
    public void onRemove() {
        Log.i(TAG, "onRemove");
    }
}
