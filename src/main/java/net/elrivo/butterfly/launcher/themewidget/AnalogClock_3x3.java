/*
 * Shows an analog clock widget whose layout, clock hands and hourly backgrounds come from the
 * active theme package, or from built-in resources when the theme supplies none. onThemeChanged
 * inflates a layout description, and initTheme binds the resulting child views and hand bitmaps
 * into fields; it then loads per-hour and date images through loadImages and paints the current
 * state. After that, the AClock child drives updates through mTimeChangedListener: backgrounds
 * change on the hour and the date digits refresh at midnight. The Calendar field, the cached
 * drawables and the last-applied background indices are shared by all the update methods.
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

public class AnalogClock_3x3 extends FrameLayout implements IThemeWidget {

    private static final String TAG = "InternalWidget";
    private static final boolean DEBUG = false;

    /**
     * View references found by tag in the inflated layout; any of them stays null when the layout
     * lacks that tag, and every update method checks for null before use.
     */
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

    private Calendar mCalendar;

    private static final String PATH_PREFIX = "metainfo/analogclock_3x3/";

    private int DEFAULT_BACKGROUND_RES_ID = R.drawable.elrivo_widget_clock_analog_bg_3x3;
    private int DEFAULT_HOURHAND_RES_ID = R.drawable.elrivo_widget_clock_analog_hour_3x3;
    private int DEFAULT_MINUTEHAND_RES_ID = R.drawable.elrivo_widget_clock_analog_minute_3x3;

    /**
     * One slot per hour of the day, 0 to 23, filled from the theme keys background_1 to
     * background_24, so hour 0 uses background_1.
     */
    private Drawable[] mBgDrawables = new Drawable[24];
    private Drawable[] mAClockBgDrawables = new Drawable[24];

    /**
     * -2 means no background has been applied yet; it matches neither a real hour index (0 to 23)
     * nor the -1 that callers pass to mean the current hour, so the first update always sets a
     * drawable.
     */
    private int mCurrentBgIndex = -2;
    private int mCurrentAClockBgIndex = -2;

    /**
     * Digit images indexed by the digit itself, 0 to 9, used for every year, month and day
     * position.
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
	 * Bitmaps this widget created itself; they are kept so a later theme change can recycle them,
	 * and they stay null when the hand uses the theme's own bitmap unchanged.
	 */
	Bitmap mHourBitmap;
    Bitmap mMinBitmap;

    public AnalogClock_3x3(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        initMember();
    }

    public AnalogClock_3x3(Context context) {
        this(context, null);
    }

    public AnalogClock_3x3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Swallows IOException so that closing in a finally block cannot replace the real outcome of
     * the try.
     */
    private static void closeSafely(Closeable c) {
        try {
            c.close();
        }
        catch(IOException ioe) {
            // Ignore
        }
    }

    /**
     * Resets every bound view and cached drawable before a new layout is bound, so a view or image
     * from the previous theme cannot survive into a theme that lacks it. Setting both indices back
     * to -2 forces the next background update to apply its drawable.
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
     * Only reacts at whole hours; the hour passed in lies in 0 to 23, so the update methods use it
     * directly instead of reading the clock again.
     */
    private AClock.TimeChangedListener mTimeChangedListener = new AClock.TimeChangedListener() {
        @Override
        public void onTimeChanged(int hour, int minute) {
            // update background at first of every hour
            if (minute == 0) {
                updateBackground(hour);
                updateAClockBackground(hour);
            }

            // update date at 00:00
            if (hour == 0 && minute == 0) {
            	// invalidate asks for a redraw so the new date digits show at once, not only on
            	// the next unrelated redraw.
            	updateDate();
            	invalidate();
            }
        }
    };

    @Override
    public void onThemeChanged(AbstractThemePackage atp) {
        Log.i(TAG, "onThemeChanged()");

        String xmlString = null;
        if (atp != null) {
            // The layout description is a themed text file under PATH_PREFIX; a null or empty
            // result selects the built-in layout below.
            xmlString = atp.getThemedString(PATH_PREFIX + "widget.xml");
        }

        ThemeWidgetInflater inflater = new ThemeWidgetInflater(getContext());
        if (xmlString == null || xmlString.length() < 1) {
            // no themed layout: fall back to the built-in default layout
            xmlString = "<AnalogClock> " +
                    "\n<layout Name=\"background\" Width=\"330\" Height=\"330\" X=\"0\" Y=\"0\" /> " +
                    "\n<AnalogClockWidget Width=\"211\" Height=\"211\" X=\"34\" Y=\"51\" /> " +
                    "\n<Image Name=\"background_1\" Src=\"default.png\" /> " +
                    "\n<Image Name=\"AnalogClockWidget_hour\" Src=\"default.png\" /> " +
                   "\n<Image Name=\"AnalogClockWidget_min\" Src=\"default.png\" /> " +
                    "\n</AnalogClock> " +
                    "\n";
            // Clearing atp makes initTheme and loadImages take their resource-only paths, so the
            // default layout never mixes in images from a theme that lacked widget.xml.
            atp = null;
        }

        InputStream xmlStream = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            xmlStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
            View v = inflater.inflate(xmlStream);

            // Binding happens before the old views are removed, and the new view is then added
            // centered with its own size, not stretched to this frame.
            initTheme(v, atp, inflater);
            removeAllViews();

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            addView(v, lp);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        finally {
            if (xmlStream != null) {
                closeSafely(xmlStream);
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
     * Returns without touching any state when the root's tag is absent or does not hold a data
     * map. Otherwise it scans only the direct children of the root: the AClock child gets its
     * hands and listener, and other children are matched by their tag string.
     */
    private void initTheme(View widget, AbstractThemePackage atp, ThemeWidgetInflater inflater) {
        ViewGroup v = (ViewGroup)widget;
        Object obj = v.getTag();
        if(obj == null) {
            return;
        }
        ThemeWidgetScheme.Data data = (ThemeWidgetScheme.Data)obj;
        if(data.data == null) {
            return;
        }

        initMember();
        int n = v.getChildCount();
        for (int i = 0; i < n; i ++) {
            View child = v.getChildAt(i);
            obj = child.getTag();

            if (child instanceof AClock) {
                String hourFileName =  data.data.get("AnalogClockWidget_hour");
                String minFileName =  data.data.get("AnalogClockWidget_min");

                mAClock = child;
                AClock aClock = (AClock)child;
                // Registers the listener here so hourly and midnight updates start as soon as the
                // clock view is bound.
                aClock.setOnTimeChangedListener(mTimeChangedListener);

                Drawable drawableHour, drawableMin;
                if (atp != null) {
                    // The hand file names come from the layout's Image entries; with no matching
                    // entry the name is null and the path ends in "null".
                    drawableHour =
                        atp.getThemedDrawable(PATH_PREFIX + hourFileName, true);
                    drawableMin =
                        atp.getThemedDrawable(PATH_PREFIX + minFileName, true);
                }
                else {
                    drawableHour = getResources().getDrawable(DEFAULT_HOURHAND_RES_ID);
                    drawableMin = getResources().getDrawable(DEFAULT_MINUTEHAND_RES_ID);
                    // The default theme has no per-hour images, so hour slot 0 gets the built-in
                    // background; updateBackground falls back to slot 0 for every hour that has no
                    // image, which here is all of them.
                    mBgDrawables[0] = getResources().getDrawable(DEFAULT_BACKGROUND_RES_ID);
                }

                if (drawableHour != null) {
                    Bitmap bitmap, scaledBitmap;
                    // The hand drawable must be a BitmapDrawable, or this cast throws
                    // ClassCastException.
                    bitmap = ((BitmapDrawable)drawableHour).getBitmap();

                    // Recycles the bitmap created for the previous theme before replacing it; the
                    // theme's own bitmap is never stored in this field, so it is never recycled
                    // here.
                    if (mHourBitmap != null && !mHourBitmap.isRecycled()) {
                        mHourBitmap.recycle();
                        mHourBitmap = null;
                    }

                    if (bitmap != null) {
                        inflater.getRatio();
                        int bWidth = bitmap.getWidth();
                        int bHeight = bitmap.getHeight();
                        scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                                bWidth,
                                bHeight, true);
                        // createScaledBitmap may return the source itself when no scaling is
                        // needed; in that case nothing is stored, because that bitmap belongs to
                        // the theme drawable.
                        mHourBitmap = (scaledBitmap != bitmap) ? scaledBitmap : null;
                        aClock.setHourHand(new BitmapDrawable(getResources(), scaledBitmap));
                    }
                }

                if (drawableMin != null) {
                    Bitmap bitmap, scaledBitmap;
                    bitmap = ((BitmapDrawable)drawableMin).getBitmap();

                    if (mMinBitmap != null && !mMinBitmap.isRecycled()) {
                        mMinBitmap.recycle();
                        mMinBitmap = null;
                    }

                    if (bitmap != null) {
                    	inflater.getRatio();
                    	int bWidth = bitmap.getWidth();
                        int bHeight = bitmap.getHeight();
                        scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                                bWidth,
                                bHeight, true);
                        // Same ownership rule as the hour hand: only a newly created bitmap is
                        // kept for later recycling.
                        mMinBitmap = (scaledBitmap != bitmap) ? scaledBitmap : null;
                        aClock.setMinuteHand(new BitmapDrawable(getResources(), scaledBitmap));
                    }
                }
            }

            else if (obj != null) {

                // Tags that match none of the names below are left unbound and keep whatever the
                // inflater gave them.
                String tag = obj.toString();
                String fileName = null;
                if (tag.equals("background")) {
                    mBgView = child;
                }
                else if (tag.equals("date_year_1")) {
                	mYearView1 = child;
                }
                else if (tag.equals("date_year_2")) {
                	mYearView2 = child;
                }
                else if (tag.equals("date_year_3")) {
                	mYearView3 = child;
                }
                else if (tag.equals("date_year_4")) {
                	mYearView4 = child;
                }
                else if (tag.equals("date_mon_1")) {
                	mMonthView1 = child;
                }
                else if (tag.equals("date_mon_2")) {
                	mMonthView2 = child;
                }
                else if (tag.equals("date_day_1")) {
                	mDayView1 = child;
                }
                else if (tag.equals("date_day_2")) {
                	mDayView2 = child;
                }
                else if (tag.equals("date_dayofweek")) {
                	mDayOfWeekView = child;
                }
                else if (tag.equals("date_sep_1")) {
                	// Both separator views share one image key, date_sep, so a theme supplies a
                	// single separator picture.
                	fileName = data.data.get("date_sep");
                }
                else if (tag.equals("date_sep_2")) {
                	fileName = data.data.get("date_sep");
                }
                
                if (fileName != null) {
                    Drawable drawable = atp.getThemedDrawable(
                            PATH_PREFIX + fileName, true);
                    if (drawable != null) {
                        child.setBackgroundDrawable(drawable);
                    }
                }
            }
        }

        // Images must be loaded before the update calls, because those calls read mBgDrawables,
        // mAClockBgDrawables and mDateNum; passing -1 makes each update read the current hour
        // itself.
        loadImages(atp, data);
        updateBackground(-1);
        updateAClockBackground(-1);
        updateDate();
    }

    /**
     * Fills the image caches from the theme's key to file-name map; keys that are absent leave
     * their slot null. With no theme it returns at once, so only the resource images set in
     * initTheme are used.
     */
    private void loadImages(AbstractThemePackage atp, ThemeWidgetScheme.Data data) {
        if (atp == null) {
            return;
        }

        for (int i = 0; i < 24; i++) {
            String bgFileName = data.data.get("background_" + (i + 1));
            if (bgFileName != null) {
                mBgDrawables[i] = ThemeWidgetHelper.loadDrawable(
                        getContext(), atp, PATH_PREFIX + bgFileName);
            }
        }

        for (int i = 0; i < 24; i++) {
            String bgFileName = data.data.get("AnalogClockWidget_background_" + (i + 1));
            if (bgFileName != null) {
                mAClockBgDrawables[i] = ThemeWidgetHelper.loadDrawable(
                        getContext(), atp, PATH_PREFIX + bgFileName);
            }
        }

        String dateFileName = data.data.get("date_num");
        // One date_num entry supplies all ten digit images, which ThemeWidgetHelper.setDrawables
        // places into mDateNum.
        ThemeWidgetHelper.setDrawables(getContext(), atp, PATH_PREFIX + dateFileName, mDateNum);
        
        String sunFileName = data.data.get("date_sun");
        if (sunFileName != null) {
        	mSun = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + sunFileName);
        }
        String monFileName = data.data.get("date_mon");
        if (monFileName != null) {
        	mMon = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + monFileName);
        }
        String tueFileName = data.data.get("date_tue");
        if (tueFileName != null) {
        	mTue = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + tueFileName);
        }
        String wedFileName = data.data.get("date_wed");
        if (wedFileName != null) {
        	mWed = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + wedFileName);
        }
        String thuFileName = data.data.get("date_thu");
        if (thuFileName != null) {
        	mThu = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + thuFileName);
        }
        String friFileName = data.data.get("date_fri");
        if (friFileName != null) {
        	mFri = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + friFileName);
        }
        String satFileName = data.data.get("date_sat");
        if (satFileName != null) {
        	mSat = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + satFileName);
        }
    }

    /**
     * Splits the current date into single decimal digits and shows each as the matching image from
     * mDateNum; a digit with no image clears that view's background.
     */
    private void updateDate() {
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }

        long currentTime = System.currentTimeMillis();
        mCalendar.setTimeInMillis(currentTime);

        int year = mCalendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January becomes 1 after this step and December 12.
        int month = mCalendar.get(Calendar.MONTH) + 1; // indexed from 0
        int day = mCalendar.get(java.util.Calendar.DATE);
        int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK); // Starting from sunday
        
        // For example, 2024 gives 2, 0, 2 and 4: dividing by 1000 takes the first digit, then each
        // modulo drops the digit just used.
        int year1 = year / 1000;
        year %= 1000;
        int year2 = year / 100;
        year %= 100;
        int year3 = year / 10;
        int year4 = year % 10;
        
        // The month is always shown with two digits, so July gives 0 and 7, and November gives 1
        // and 1.
        int month1 = month / 10;
        month %=10;
        int month2 = month;
        
        // Likewise for the day: 31 gives 3 and 1, and 5 gives 0 and 5.
        int day1 = day / 10;
        day %= 10;
        int day2 = day;
        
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
     * Maps Calendar's day constants, which start at Sunday, to the themed images. It returns null
     * for a day whose image was not loaded, which clears the background of the day-of-week view.
     */
    private Drawable getDrawableDayOfWeek(int day) {
    	Drawable drawable = null;
    	
    	switch (day) {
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
    	default:
    		break;
    	}
    	
    	return drawable;
    }
    

    /**
     * Any hour outside 0 to 23, as in the -1 from initTheme, means reading the current hour from
     * the clock. An hour without its own image uses slot 0 and records index 0; for example, 14:00
     * with no background_15 shows background_1. The background is set only when the index changes,
     * so an hour that falls back to slot 0 does not reapply the same drawable.
     */
    private void updateBackground(int curHour) {
        if (mBgView != null) {
            if (mCalendar == null) {
                mCalendar = Calendar.getInstance();
            }

            int updateTime = 0;

            if (curHour >= 0 && curHour <= 23) {
                updateTime = curHour;
            }
            else {
                mCalendar.setTimeInMillis(System.currentTimeMillis());
                updateTime = mCalendar.get(Calendar.HOUR_OF_DAY);
            }

            // updateTime is within 0 to 23 here, because out-of-range input was replaced by
            // HOUR_OF_DAY, which never leaves that range.
            Drawable drawableBg = mBgDrawables[updateTime];
            if (drawableBg == null) {
                drawableBg = mBgDrawables[0];
                updateTime = 0;
            }

            if (mCurrentBgIndex != updateTime) {
                mCurrentBgIndex = updateTime;
                mBgView.setBackgroundDrawable(drawableBg);
            }
        }
    }

    /**
     * Same rules as updateBackground, but for the clock face drawn behind the hands, using the
     * AnalogClockWidget_background images and its own last-applied index.
     */
    private void updateAClockBackground(int curHour) {
        if (mAClock != null) {
            if (mCalendar == null) {
                mCalendar = Calendar.getInstance();
            }

            int updateTime = 0;

            if (curHour >= 0 && curHour <= 23) {
                updateTime = curHour;
            }
            else {
                mCalendar.setTimeInMillis(System.currentTimeMillis());
                updateTime = mCalendar.get(Calendar.HOUR_OF_DAY);
            }

            Drawable drawableBg = mAClockBgDrawables[updateTime];
            if (drawableBg == null) {
                // With no theme every slot is null, so slot 0 yields null as well and the clock
                // view's background is cleared on the first update.
                drawableBg = mAClockBgDrawables[0];
                updateTime = 0;
            }

            if (mCurrentAClockBgIndex != updateTime) {
                mCurrentAClockBgIndex = updateTime;
                mAClock.setBackgroundDrawable(drawableBg);
            }
        }
    }

	@Override
	public void onRemove() {
		Log.i(TAG, "onRemove");
	}
}
