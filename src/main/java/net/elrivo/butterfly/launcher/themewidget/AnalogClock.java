/*
 * A FrameLayout theme widget that shows an analog clock with per-hour backgrounds and an optional
 * digit-image date. onThemeChanged reads the theme's widget.xml, or a built-in layout if the theme
 * has none, and inflates it. initTheme then binds the tagged children and the AClock hands,
 * loadImages fills the drawable tables, and the update methods apply the current hour and date.
 * After that, AClock's time callback swaps backgrounds at the top of each hour and redraws the
 * date at midnight. All of this runs through shared fields: the view references, the drawable
 * arrays and the last-applied background indices.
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

public class AnalogClock extends FrameLayout implements IThemeWidget {
	private static final String TAG = "InternalWidget";

	/**
	 * Prefix for every theme asset path, e.g. "metainfo/analogclock/widget.xml".
	 */
	private static final String PATH_PREFIX = "metainfo/analogclock/";
	
	private static final boolean DEBUG = false;

	private View mAClock = null;
	
	private int DEFAULT_BACKGROUND_RES_ID = R.drawable.elrivo_widget_clock_analog_bg;
	private int DEFAULT_HOURHAND_RES_ID = R.drawable.elrivo_widget_clock_analog_hour;
	private int DEFAULT_MINUTEHAND_RES_ID = R.drawable.elrivo_widget_clock_analog_minute;
	
	private Calendar mCalendar;

	private View mYearView1 = null;
    private View mYearView2 = null;
    private View mYearView3 = null;
    private View mYearView4 = null;
    private View mMonthView1 = null;
    private View mMonthView2 = null;
    private View mDayView1 = null;
    private View mDayView2 = null;
    private View mDayOfWeekView = null;
    
	private View mBgView = null;
	/**
	 * One slot per hour of day, indexed by Calendar.HOUR_OF_DAY (0..23). An empty slot falls back
	 * to slot 0.
	 */
	private Drawable[] mBgDrawables = new Drawable[24];
	private Drawable[] mAClockBgDrawables = new Drawable[24];
	/**
	 * -2 matches no valid index, so the first update after a reset always applies a background.
	 */
	private int mCurrentBgIndex = -2;
    private int mCurrentAClockBgIndex = -2;
    /**
     * Digit images indexed by digit value 0..9; updateDate picks entries by the digits of the
     * current date.
     */
    private Drawable[] mDateNum = new Drawable[10];
    private Drawable mSun;
    private Drawable mMon;
    private Drawable mTue;
    private Drawable mWed;
    private Drawable mThu;
    private Drawable mFri;
    private Drawable mSat;
    
    public AnalogClock(Context c) {
    	this(c, null);
    }
    
    public AnalogClock(Context c, AttributeSet a) {
    	this(c, a, 0);
    }
    
    public AnalogClock(Context c, AttributeSet a, int d) {
    	super(c, a, d);
    	
    	initMember();
    }
    
    private static void closeSafely(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// Do nothing
		}
	}
    
    /**
     * Clears every view reference, drawable table and applied index. It runs in the constructor
     * and again at the start of each initTheme, so nothing from the previous theme survives into
     * the new one.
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
     * Scaled hand bitmaps owned by this widget; each is recycled when the next theme replaces that
     * hand.
     */
    Bitmap mHourBitmap;
    Bitmap mMinBitmap;
    
	/**
	 * Replaces all children with the newly inflated view, centered. Binding happens in initTheme
	 * before the old views are removed, and the stream is closed in finally. UTF-8 is always
	 * supported, so the encoding catch exists only because the checked exception must be handled.
	 */
	public void onThemeChanged(AbstractThemePackage atp) {
		
		Log.i(TAG, "onThemeChanged()");
		
		String s = null;
		if(atp != null) {
			s = atp.getThemedString(PATH_PREFIX + "widget.xml");
		}
		
		ThemeWidgetInflater inflator = new ThemeWidgetInflater(getContext());
		
		// Fall back to the built-in layout when the theme provides none
		if(s == null || s.length() < 1) {
			s = "<AnalogClock> \n"+
			"<layout Name=\"background\" Width=\"211\" Height=\"211\" X=\"0\" Y=\"0\" /> \n"+
			"<AnalogClockWidget Width=\"211\" Height=\"211\" X=\"0\" Y=\"0\" /> \n"+
			"<Image Name=\"background_1\" Src=\"default.png\" /> \n"+
			"<Image Name=\"AnalogClockWidget_hour\" Src=\"default.png\" /> \n"+
			"<Image Name=\"AnalogClockWidget_min\" Src=\"default.png\" /> \n"+
			"</AnalogClock> \n";
			// A null package makes initTheme load the built-in hand and background resources, and
			// makes loadImages return early.
			atp = null;
		}
		
		InputStream bais = null;
		try {
			bais = new ByteArrayInputStream(s.getBytes("UTF-8"));
			View v = inflator.inflate(bais);
			initTheme(v, atp, inflator);
			removeAllViews();
			FrameLayout.LayoutParams clp = 
	    			new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 
	    					FrameLayout.LayoutParams.WRAP_CONTENT);
			clp.gravity = Gravity.CENTER;
			addView(v, clp);
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			if(bais != null) {
				closeSafely(bais);
			}
		}
	}
	
	public void onPagePause() {
	}
	
	public void onPageResume() {
	}
	
	/**
	 * Needs the inflated root to be a ViewGroup tagged with ThemeWidgetScheme.Data, whose map
	 * links image keys to file names. Without it, the method returns before resetting anything.
	 * Only direct children are scanned.
	 */
	private void initTheme(View v, AbstractThemePackage atp,
			ThemeWidgetInflater inflator) {
		
		ViewGroup vg = (ViewGroup) v;
		ThemeWidgetScheme.Data d = (ThemeWidgetScheme.Data) v.getTag();
		if(d == null || d.data == null) {
			return;
		}
		
		initMember();
		
		int size = vg.getChildCount();
    	for(int i = 0 ; i < size ; i++) {
    		View child = vg.getChildAt(i);
    		Object o = child.getTag();
    		
    		if(child instanceof AClock) {
    			String hourName = d.data.get("AnalogClockWidget_hour");
    			String minuteName = d.data.get("AnalogClockWidget_min");
    			Drawable hour = null;
    			Drawable minute = null;
    			mAClock = child;
    			AClock aClock = (AClock) child;
    			
    			aClock.setOnTimeChangedListener(mTimeChangedListener);
    			
    			if(atp != null) {
    				hour = atp.getThemedDrawable(PATH_PREFIX + hourName, true);
    				minute = atp.getThemedDrawable(PATH_PREFIX + minuteName, true);
    			}
    			else {
    				hour = getResources().getDrawable(DEFAULT_HOURHAND_RES_ID);
    				minute = getResources().getDrawable(DEFAULT_MINUTEHAND_RES_ID);
    				// The default background goes into slot 0, which updateBackground falls back
    				// to for every hour.
    				mBgDrawables[0] = getResources().getDrawable(DEFAULT_BACKGROUND_RES_ID);
    			}
    			
    			//hourchange
    			if(hour != null) {
    				// The themed hand is cast to BitmapDrawable, so a hand image must decode to a
    				// bitmap.
    				Bitmap bitmap = ((BitmapDrawable) hour).getBitmap();
    				//hour bitmap recycle
    				if(mHourBitmap != null && mHourBitmap.isRecycled() == false) {
    					mHourBitmap.recycle();
    					mHourBitmap = null;
    				}
    				
    				if(bitmap != null) {
    					float ratio = inflator.getRatio();
    					int width = bitmap.getWidth();
    					int height = bitmap.getHeight();
    					
    					Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
    					aClock.setHourHand(new BitmapDrawable(getResources(), scaled));
    					// A same-size result is the shared source bitmap, which this widget does not own.
    					mHourBitmap = (scaled != bitmap) ? scaled : null;
    				}
    			}
    			
    			//minuteChange
    			Bitmap bitmap2 = null;
    			if(minute != null) {
    				//minute bitmap recycle
    				if(mMinBitmap != null && mMinBitmap.isRecycled() == false) {
    					mMinBitmap.recycle();
    					mMinBitmap = null;
    				}
    				

    				bitmap2 = ((BitmapDrawable) minute).getBitmap();
    				if(bitmap2 != null) {
    					float ratio = inflator.getRatio();
    					int width = bitmap2.getWidth();
    					int height = bitmap2.getHeight();
    					
    					Bitmap scaled = Bitmap.createScaledBitmap(bitmap2, width, height, true);
    					aClock.setMinuteHand(new BitmapDrawable(getResources(), scaled));
    					mMinBitmap = (scaled != bitmap2) ? scaled : null;
    				}
    			}
    		}
    		else if(o != null) {
    			// The tag is the child's name from the layout. The first chain stores the views
    			// that updates later change. The second check gives both separators the single
    			// "date_sep" image, set once here because separators never change with time.
    			String tag = o.toString();
    			if(tag.equals("background")) {
    				mBgView = child;
    			}
    			else if(tag.equals("date_year_1")) {
    				mYearView1 = child;
    			}
    			else if(tag.equals("date_year_2")) {
    				mYearView2 = child;
    			}
    			else if(tag.equals("date_year_3")) {
    				mYearView3 = child;
    			}
    			else if(tag.equals("date_year_4")) {
    				mYearView4 = child;
    			}
    			else if(tag.equals("date_mon_1")) {
    				mMonthView1 = child;
    			}
    			else if(tag.equals("date_mon_2")) {
    				mMonthView2 = child;
    			}
    			else if(tag.equals("date_day_1")) {
    				mDayView1 = child;
    			}
    			else if(tag.equals("date_day_2")) {
    				mDayView2 = child;
    			}
    			else if(tag.equals("date_dayofweek")) {
    				mDayOfWeekView = child;
    			}

    			String drawableName = null;
    			if(tag.equals("date_sep_1")) {
    				drawableName = d.data.get("date_sep");
    			}
    			else if(tag.equals("date_sep_2")) {
    				drawableName = d.data.get("date_sep");
    			}
    			
    			if(drawableName != null) {
    				Drawable drawable = atp.getThemedDrawable(PATH_PREFIX + drawableName, true);
    				if(drawable != null) {
    					child.setBackgroundDrawable(drawable);
    				}
    			}
    		}    		
    	}
    	
    	// The images must be loaded before the update calls, which read the arrays. Passing -1
    	// makes both background updates use the current hour.
    	loadImages(atp, d);
    	
    	updateBackground(-1);
    	updateAClockBackground(-1);

    	updateDate();
	}
	
	/**
	 * Theme keys are one-based and slots are zero-based: "background_13" fills slot 12 and is
	 * shown from 12:00 to 12:59. A missing key leaves its slot null, so that hour shows slot 0.
	 */
	private void loadImages(AbstractThemePackage atp,
			ThemeWidgetScheme.Data d) {
		if(atp == null) {
			return;
	    }
	    	
	    String drawableImageName;
	    for(int i = 0 ; i < 24 ; i++) {
	    	drawableImageName = "background_" + (i + 1);
	    	drawableImageName = d.data.get(drawableImageName);
	    	if(drawableImageName != null) {
	    		mBgDrawables[i] = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + drawableImageName);
	    	}
	    }
	    
	    for(int i = 0 ; i < 24 ; i++) {
	    	drawableImageName = "AnalogClockWidget_background_" + (i + 1);
	    	drawableImageName = d.data.get(drawableImageName);
	    	if(drawableImageName != null) {
	    		mAClockBgDrawables[i] = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + drawableImageName);
	    	}
	    }
	    
	    drawableImageName = "date_num";
	    drawableImageName = d.data.get(drawableImageName);
	    // The "date_num" image fills all ten digit slots of mDateNum through
	    // ThemeWidgetHelper.setDrawables.
	    ThemeWidgetHelper.setDrawables(getContext(), atp, PATH_PREFIX + drawableImageName, mDateNum);
	    
	    drawableImageName = "date_sun";
	    drawableImageName = d.data.get(drawableImageName);
	    if(drawableImageName != null) {
	    	mSun = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + drawableImageName);
	    }
		
	    drawableImageName = "date_mon";
	    drawableImageName = d.data.get(drawableImageName);
	    if(drawableImageName != null) {
	    	mMon = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + drawableImageName);
	    }
	    
	    drawableImageName = "date_tue";
	    drawableImageName = d.data.get(drawableImageName);
	    if(drawableImageName != null) {
	    	mTue = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + drawableImageName);
	    }
	    
	    drawableImageName = "date_wed";
	    drawableImageName = d.data.get(drawableImageName);
	    if(drawableImageName != null) {
	    	mWed = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + drawableImageName);
	    }
	    
	    drawableImageName = "date_thu";
	    drawableImageName = d.data.get(drawableImageName);
	    if(drawableImageName != null) {
	    	mThu = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + drawableImageName);
	    }
	    
	    drawableImageName = "date_fri";
	    drawableImageName = d.data.get(drawableImageName);
	    if(drawableImageName != null) {
	    	mFri = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + drawableImageName);
	    }
	    
	    drawableImageName = "date_sat";
	    drawableImageName = d.data.get(drawableImageName);
	    if(drawableImageName != null) {
	    	mSat = ThemeWidgetHelper.loadDrawable(getContext(), atp, PATH_PREFIX + drawableImageName);
	    }
	}
	
	/**
	 * Breaks the date into single digits by division and remainder. Month 12 gives 1 and 2, and
	 * day 7 gives 0 and 7. A 4-digit year gives one digit per year view. Views the layout did not
	 * declare stay null and are skipped.
	 */
	private void updateDate() {
    	if(mCalendar == null) {
    		mCalendar = Calendar.getInstance();
    	}
    	
    	long currentTime = System.currentTimeMillis();
    	mCalendar.setTimeInMillis(currentTime);
    	
    	int year = mCalendar.get(Calendar.YEAR);
	    int month = mCalendar.get(Calendar.MONTH) + 1; // [0-11] +1
	    int day = mCalendar.get(Calendar.DAY_OF_MONTH); // Day of Month
	    int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);

	    int year1 = year / 1000;
	    year = year % 1000;
	    int year2 = year / 100;
	    year = year % 100;
	    int year3 = year / 10;
	    year = year % 10;
	    int year4 = year;
	    
	    int month1 = month / 10;
	    int month2 = month % 10;
	    
	    int day1 = day / 10;
	    int day2 = day % 10;
	    
	    if(mYearView1 != null) {
        	mYearView1.setBackgroundDrawable(mDateNum[year1]);
        }
        if(mYearView2 != null) {
        	mYearView2.setBackgroundDrawable(mDateNum[year2]);
        }
        if(mYearView3 != null) {
        	mYearView3.setBackgroundDrawable(mDateNum[year3]);
        }
        if(mYearView4 != null) {
        	mYearView4.setBackgroundDrawable(mDateNum[year4]);
        }
        if(mMonthView1 != null) {
        	mMonthView1.setBackgroundDrawable(mDateNum[month1]);
        }
        if(mMonthView2 != null) {
        	mMonthView2.setBackgroundDrawable(mDateNum[month2]);
        }
        if(mDayView1 != null) {
        	mDayView1.setBackgroundDrawable(mDateNum[day1]);
        }
        if(mDayView2 != null) {
        	mDayView2.setBackgroundDrawable(mDateNum[day2]);
        }
        if(mDayOfWeekView != null) {
        	Drawable drawable = getDrawableDayOfWeek(dayOfWeek);
        	mDayOfWeekView.setBackgroundDrawable(drawable);
        }
    }
	
	/**
	 * Maps a Calendar day constant to its image. An unexpected value yields null, which clears the
	 * view's background.
	 */
	private Drawable getDrawableDayOfWeek(int dayOfWeek) {
		Drawable drawable = null;
    	switch(dayOfWeek) {
    	case Calendar.SUNDAY : // 1
    		drawable = mSun;
    		break;
    	case Calendar.MONDAY : // 2
    		drawable = mMon;
    		break;
    	case Calendar.TUESDAY : // 3
    		drawable = mTue;
    		break;
    	case Calendar.WEDNESDAY : // 4
    		drawable = mWed;
    		break;
    	case Calendar.THURSDAY : // 5
    		drawable = mThu;
    		break;
    	case Calendar.FRIDAY : // 6
    		drawable = mFri;
    		break;
    	case Calendar.SATURDAY : // 7
    		drawable = mSat;
    		break;
    	default:
    		break;
    	}
		return drawable;
	}
	
	/**
	 * An index outside 0..23 is replaced by the current hour. An empty slot falls back to slot 0
	 * and is recorded as 0. The background is set only when the index differs from the last one
	 * applied, so if slots 14 and 15 are both empty, moving from hour 14 to 15 changes nothing.
	 */
	private void updateBackground(int index) {
		if(mBgView == null) {
			return;
		}
		
		if(mCalendar == null) {
			mCalendar = Calendar.getInstance();
		}
		
		if(index < 0 || index > 23) {
			long currentTime = System.currentTimeMillis();
	    	mCalendar.setTimeInMillis(currentTime);
			index = mCalendar.get(Calendar.HOUR_OF_DAY);
		}
		
		Drawable drawable;
		
		drawable = mBgDrawables[index];
		if(drawable == null) {
			drawable = mBgDrawables[0];
			index = 0;
		}
		
		if(mCurrentBgIndex != index) {
			mCurrentBgIndex = index;
			mBgView.setBackgroundDrawable(drawable);
		}
	}
	
	/**
	 * Works like updateBackground but paints the clock view from mAClockBgDrawables and tracks
	 * mCurrentAClockBgIndex.
	 */
	private void updateAClockBackground(int index) {
		if(mAClock == null) {
			return;
		}
		
		if(mCalendar == null) {
			mCalendar = Calendar.getInstance();
		}
		
		if(index < 0 || index > 23) {
			long currentTime = System.currentTimeMillis();
	    	mCalendar.setTimeInMillis(currentTime);
			index = mCalendar.get(Calendar.HOUR_OF_DAY);
		}
		
		Drawable drawable;
		
		drawable = mAClockBgDrawables[index];
		if(drawable == null) {
			drawable = mAClockBgDrawables[0];
			index = 0;
		}
		
		if(mCurrentAClockBgIndex != index) {
			mCurrentAClockBgIndex = index;
			mAClock.setBackgroundDrawable(drawable);
		}
	}
	
	/**
	 * Reacts only on whole hours. At minute 0, both backgrounds switch to that hour. At 00:00, the
	 * date digits are redrawn as well, so between theme changes the date advances only on this
	 * midnight callback.
	 */
	private AClock.TimeChangedListener mTimeChangedListener = 
		new AClock.TimeChangedListener() {
		
		public void onTimeChanged(int hour, int minute) {
			if(minute == 0) {
				updateBackground(hour);
				updateAClockBackground(hour);
			}
			if(hour == 0 && minute == 0) {
				updateDate();
				invalidate();
			}
		}
	};

	public void onRemove() {
		Log.i(TAG, "onRemove");
	}
	
	
}
