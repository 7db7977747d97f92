/*
 * Caches launcher icons and titles for each activity component in an SQLite table keyed by package
 * and class name. Each row stores a PNG-compressed original icon, an optional user icon and user
 * title, a keep flag, a theme name, and one title column per locale. open must run before any
 * query or update, since all of them use mDb, and close releases it. getTitleAndIcon fills an
 * ApplicationInfo from the cache and inserts a row the first time a component is seen. The getters
 * prefer a user icon or title over the original unless the keep flag is 0. Replaced bitmaps are
 * queued under a lock and freed later by runRecycleBitmap, and icon updates can be batched through
 * addUpdateCmd and execUpdateCmd.
 */
package net.elrivo.butterfly.launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import net.elrivo.butterfly.launcher.themeservice.ThemeManager;

public class IconCacheDbAdapter {
    
    public static final String KEY_ID = "_id";
    public static final String KEY_PKG_NAME = "pkgname";
    public static final String KEY_CLS_NAME = "clsname";
    public static final String KEY_ICON = "icon";
    public static final String KEY_USER_ICON = "usericon";
    /**
     * Keep flag: 1 is the column default, and updateUserIconAndKeepFlag writes 1 or 2. A value of
     * 0, written by clearKeepFlag, makes getEntry, getIcon and getTitle ignore the user icon and
     * user title.
     */
    public static final String KEY_KEEP_FLAG = "keepflag";
    /**
     * Empty for icons loaded from the package manager; themed icons carry a name starting with
     * theme, which the theme checks below compare with the current theme setting.
     */
    public static final String KEY_THEME_NAME = "themename";
    public static final String KEY_USER_TITLE = "usertitle";

    /**
     * Result holder filled by getEntry: the icon to show and the resolved title.
     */
    public static class Entry {
        Bitmap icon;
        String title;
    }

    /**
     * Theme name recorded for icons taken from Utilities.getDefaultIconBitmap, and used as the
     * current theme when the theme setting is empty.
     */
    private final static String mDefaultThemeName = "theme_Default";
    private static final String TAG = "IconCacheDbAdapter";
    private static final boolean DBG = false;
    
    private final static String DB_NAME = "IconCacheDB.db"; 
    private final static String TB_NAME = "iconinfo";
    /**
     * Any version change drops and recreates the table in onUpgrade, so raising this number
     * discards every cached icon and title.
     */
    private final static int DB_VER = 4;
    // Database creation sql statement
    private static final String DB_CREATE =
    "create table " + TB_NAME + " ( " +
    KEY_ID + " integer primary key autoincrement, " +
    KEY_PKG_NAME + " text not null, " +
    KEY_CLS_NAME + " text not null, " +
    KEY_ICON + " blob not null, " +
    KEY_USER_ICON + " blob default null, " +
    KEY_KEEP_FLAG + " integer not null default 1, " + 
    KEY_THEME_NAME + " text not null, " + 
    KEY_USER_TITLE + " text, "; // the locale column is appended in onCreate
    
    /**
     * Backquoted name of the title column for the current default locale, such as `en_US`; it is
     * put into SQL verbatim, so the backquotes must stay.
     */
    public String mLocaleColumn;
    private final Context mCtx;
    private final LauncherApplication mApp;
    private final Utilities.BubbleText mBubble;
    private IconCacheDbHelper mDbHelper;
    private SQLiteDatabase mDb;
    /**
     * Single reused instance: each getEntry call overwrites and returns it, so a caller must read
     * it before the next lookup.
     */
    private Entry mEntry = new Entry();
    /**
     * Shared bitmaps handed to many items; addRecycleBitmap(ApplicationInfo) and
     * clearIconBackground skip them when queueing bitmaps for recycling.
     */
    private final Bitmap mDefaultIcon;
    private final Bitmap mDefaultBackground;
    /**
     * Holds up to ICON_BG_MAX_COUNT backgrounds. Slot 0 holds mDefaultBackground until
     * updateIconBg overwrites it, and mIconBgCnt counts the filled slots.
     */
    private Bitmap[] mIconBackground;
    private final static int ICON_BG_MAX_COUNT = 4;
    private int mIconBgCnt = 0;
    private PackageManager mPm;
    /**
     * Bitmaps waiting to be recycled; guarded by synchronizing on the list itself and emptied by
     * runRecycleBitmap.
     */
    private ArrayList<Bitmap> clearBitmapList = new ArrayList<Bitmap>();
    
    /**
     * Four parallel lists of pending icon updates: index i in each list describes one update,
     * appended by addUpdateCmd and applied by execUpdateCmd.
     */
    ArrayList<String> pkgList = new ArrayList<String>();
    ArrayList<String> clsList = new ArrayList<String>();
    ArrayList<String> themeNameList = new ArrayList<String>();
    ArrayList<Bitmap> iconList = new ArrayList<Bitmap>();
    
    private ThemeManager mThemeManager;
    
    /**
     * Queues the icon and title bitmaps that an ApplicationInfo holds before they are replaced.
     * The shared default icon is skipped because other items still draw it, and bitmaps that are
     * null or already recycled are left out.
     */
    public void addRecycleBitmap(ApplicationInfo appInfo) {
    	synchronized (clearBitmapList) {
    		if (!isDefaultIcon(appInfo.iconBitmap)) {
    			if (appInfo.iconBitmap != null) {
    				if ( !appInfo.iconBitmap.isRecycled()) {
    					clearBitmapList.add(appInfo.iconBitmap);
    				}
    			}
    		}
    		if (appInfo.titleBitmap != null) {
				if ( !appInfo.titleBitmap.isRecycled()) {
					clearBitmapList.add(appInfo.titleBitmap);
				}
			}
		}
    }
    private void addRecycleBitmap(Bitmap b) {
    	synchronized (clearBitmapList) {
			clearBitmapList.add(b);
		}
    }
    /**
     * Recycles every queued bitmap and empties the queue while holding the lock, so a bitmap
     * queued meanwhile waits for the next pass. A recycled bitmap can no longer be drawn, so call
     * this only once no view shows the queued bitmaps.
     */
    public void runRecycleBitmap() {
    	synchronized (clearBitmapList) {
    		Bitmap bb;
    		for (Bitmap b : clearBitmapList) {
    			bb = b;
    			bb.recycle();
			}
    		clearBitmapList.clear();
    	}
    }
    /**
     * Builds the default icon and background and the locale column name, and creates the helper,
     * but does not open the database; open must be called first. mThemeManager may be null here,
     * and the theme checks create one on demand.
     */
    public IconCacheDbAdapter(Context ctx) {
		mCtx = ctx;
    	mPm = ctx.getPackageManager();
        mBubble = new Utilities.BubbleText(ctx);
        mDefaultIcon = makeDefaultIcon();
        mDefaultBackground = makeDefaultBackground();
        mIconBackground = new Bitmap[ICON_BG_MAX_COUNT];
        mIconBackground[0] = mDefaultBackground;
        
        Locale lo = Locale.getDefault();
        mLocaleColumn = "`" + lo.toString() + "`";
        mDbHelper = new IconCacheDbHelper(mCtx, DB_NAME, null, DB_VER);
        mApp = (LauncherApplication) mCtx.getApplicationContext();
        mThemeManager = mApp.getThemeManager();
        
	}

    /**
     * getWritableDatabase creates the table through onCreate on first use, or recreates it through
     * onUpgrade when DB_VER differs.
     */
    public void open() {
    	mDb = mDbHelper.getWritableDatabase();
	}
	public void close() {
		mDb.close();
	}
	class IconCacheDbHelper extends SQLiteOpenHelper {
		public IconCacheDbHelper(Context ctx, String dbname, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(ctx, dbname, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Titles are stored per locale in a column named by Locale.toString(), such as
			// "en_US", written in backquotes. This column completes the statement that DB_CREATE
			// leaves open.
			db.execSQL(DB_CREATE + mLocaleColumn + " text );");
		}

		/**
		 * Drops every cached row instead of migrating; rows are rebuilt one by one as
		 * getTitleAndIcon finds them missing.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		db.execSQL("DROP TABLE IF EXISTS " + TB_NAME);
            onCreate(db);
		}
	}
	
	/**
	 * The value must already be backquoted, as setLocaleChanged builds it.
	 */
	void setLocaleString(String locale) {
		mLocaleColumn = locale;
	}
	/**
	 * Probes for the column by selecting it. SQLite rejects an unknown column with a message
	 * starting with no such column, which maps to false; the rows returned are ignored and any
	 * other error propagates.
	 */
	boolean existLocaleColumn(String locale){
		boolean ret = true;
		
		try{
			Cursor c = mDb.query(TB_NAME, new String[] {
                    locale },
                    KEY_PKG_NAME + "=?" ,
                    new String[]{ "abcd" }, null, null, null);
			if(c!=null)c.close();
		}catch(SQLiteException e){
			if(e.getMessage().startsWith("no such column")) ret = false;
			else throw e;
		}
		return ret;
	}
	/**
	 * Adding a column that already exists raises a duplicate column error, which is swallowed so
	 * the call can be repeated; other SQL errors propagate.
	 */
	public void alterTable(String locale) {
        try{
        	mDb.execSQL("alter table " + TB_NAME + " add column " + locale + " text");
        }catch(SQLException e){
        	if(!e.getMessage().startsWith("duplicate column"))
        		throw e;
        }

	}
	/**
	 * Call after the default locale changes: it makes sure a title column for the new locale
	 * exists before switching mLocaleColumn to it. Existing rows start with a null title in that
	 * column, and getTitleAndIcon fills it from the label on the next lookup.
	 */
	public void setLocaleChanged() {
		Locale lo = Locale.getDefault();
		String loStr = "`" + lo.toString() + "`";
		
		if(!existLocaleColumn(loStr)){
			alterTable(loStr);
		}		
		setLocaleString(loStr);
	}
    /**
     * Renders the drawable into a new ARGB_8888 bitmap at its intrinsic size. The max with 1 keeps
     * createBitmap from receiving -1, which drawables without an intrinsic size report.
     */
    private Bitmap makeDefaultBackground() {
    	Drawable d = mCtx.getResources().getDrawable(R.drawable.menu_ic_default_bg);
    	Bitmap b = Bitmap.createBitmap(
    			Math.max(d.getIntrinsicWidth(), 1),
    			Math.max(d.getIntrinsicHeight(), 1),
    			Bitmap.Config.ARGB_8888);
    	Canvas c = new Canvas(b);
    	d.setBounds(0, 0, b.getWidth(), b.getHeight());
    	d.draw(c);
    	
    	return b;
    }
	
    /**
     * Same rendering as makeDefaultBackground, applied to the package manager's default activity
     * icon.
     */
    private Bitmap makeDefaultIcon() {
        Drawable d = mPm.getDefaultActivityIcon();
        Bitmap b = Bitmap.createBitmap(
                Math.max(d.getIntrinsicWidth(), 1),
                Math.max(d.getIntrinsicHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(c);
        
        return b;
    }
    
    
    /**
     * Compares with equals against the single mDefaultIcon instance built in the constructor,
     * which initTitleAndIcon and getIcon hand out.
     */
    public boolean isDefaultIcon(Bitmap b) {
        boolean ret = mDefaultIcon.equals(b);
        return ret;
    }
    
    /**
     * Fills in default title, title bitmap, icon and background
     * for the fields that are still unset.
     */
    public void initTitleAndIcon(ApplicationInfo application, ResolveInfo info) {
        // Falls back to the activity class name, so the title is set before the title bitmap is
        // drawn from it.
        if(application.title == null) {
        	application.title = info.activityInfo.name;
        }
        if(application.titleBitmap == null) {
        	application.titleBitmap = mBubble.createTextBitmap(application.title.toString());
        }
        if(application.iconBitmap == null) {
        	application.iconBitmap = mDefaultIcon;
        }
        if(application.backgroundBitmap == null) {
        	application.backgroundBitmap = mIconBackground[0];
        }
    }
    
    /**
     * Uses a fresh BubbleText instead of mBubble, and redraws the title bitmap on every call even
     * when one exists.
     */
    public void getFolderTitle(ApplicationInfo application) {
        if(application.title == null) {
        	application.title = mCtx.getResources().getText(R.string.folder_name);
        }
        Utilities.BubbleText bubble = new Utilities.BubbleText(mCtx);
        application.titleBitmap = bubble.createTextBitmap(application.title.toString());
    }
    
    public void getTitleAndIcon(ApplicationInfo appInfo, ResolveInfo resInfo) {
    	getTitleAndIcon(appInfo, resInfo, null);
    }
    
    public void getTitleAndIcon(ApplicationInfo appInfo, android.content.pm.ApplicationInfo info) {
    	getTitleAndIcon(appInfo, null, info);
    }
    
    /**
     * The public overloads pass null for one of resInfo and info. A cache miss loads the icon and
     * label and inserts a row. A hit takes the stored icon and title, and fills the locale title
     * from the label when it is empty.
     */
    private void getTitleAndIcon(ApplicationInfo appInfo, ResolveInfo resInfo, android.content.pm.ApplicationInfo info) {
    	ComponentName cn = appInfo.componentName;
    	// The returned Entry is the shared mEntry, so its fields are copied out below before any
    	// other lookup.
    	Entry e = getEntry(cn);
    	Bitmap icon = null;
    	String title = "";
    	if (e == null) {
    		// not exist in database
    		boolean isThemed = false;
    		String themeName = "";
    		
    		// A non-null drawable marks the icon as themed and records mDefaultThemeName with the
    		// new row, so clearNotCurrThemedIcon can later replace it.
    		Drawable d = Utilities.getDefaultIconBitmap(cn.getPackageName(), cn.getClassName(), mCtx);
    		if (d == null) {
    			if (resInfo != null) {
    				icon = Utilities.createIconBitmap( resInfo.activityInfo.loadIcon(mPm), mCtx );
        		} else if (info != null) {
        			icon = Utilities.createIconBitmap( info.loadIcon(mPm), mCtx );
        		}
    		} else {
    			icon = Utilities.createIconBitmap(d, mCtx);
    			isThemed = true;
    			themeName = mDefaultThemeName;
    		}
    		
    		if (resInfo != null) {
    			title = resInfo.loadLabel(mPm).toString();
    		} else if (info != null) {
    			title = info.loadLabel(mPm).toString();
    		}
    		// First sighting of the component: the row stores the original icon and stores the
    		// title under the current locale column.
    		insertEntry(cn, icon, title, isThemed, themeName);
    	} else {
    		// exist in db
    		if ((e.title != null) && (e.title.length() >= 1)) {
    			title = e.title;
    		} else {
    			if (resInfo != null) {
    				title = resInfo.loadLabel(mPm).toString();
        		} else if (info != null) {
        			title = info.loadLabel(mPm).toString();
        		}
    			
    			// Writes the label to the locale column only; the user title is not touched.
    			updateTitle(cn, title);
    		}
    		icon = e.icon;
    	}
    	
    	// Must run before the fields below are overwritten, or the old bitmaps would no longer be
    	// reachable for recycling.
    	addRecycleBitmap(appInfo);
    	
    	appInfo.title = title;
    	// Drawn from the resolved title on each call, so a user title or a new locale shows at
    	// once.
    	appInfo.titleBitmap = mBubble.createTextBitmap(title);
    	appInfo.iconBitmap = icon;
    }
    
    /**
     * Fills slots 0 to 3 in call order. The first call replaces mDefaultBackground in slot 0, and
     * calls after the fourth are ignored.
     */
    public void updateIconBg(Bitmap b) {
    	if(mIconBgCnt < ICON_BG_MAX_COUNT)
    		mIconBackground[mIconBgCnt++] = b;
    }
    /**
     * Picks a background by the length of name modulo the filled count, so names of equal length
     * share one. With 3 backgrounds, the name Mail (length 4) gets slot 1. Before any updateIconBg
     * call, slot 0 is returned and name is not read.
     */
    public Bitmap getIconBackground(String name) {
    	Bitmap bitmap = null;
    	if(mIconBgCnt == 0) {
    		bitmap = mIconBackground[0];
    	} else {
    		int bgIndex = name.length() % mIconBgCnt;
    		bitmap = mIconBackground[bgIndex];
    	}
    	return bitmap;
    }
    /**
     * Queues every added background except the shared default for recycling and resets to the
     * single default, so the next updateIconBg calls start again at slot 0.
     */
    private void clearIconBackground() {
    	Bitmap b;
		for (Bitmap bb : mIconBackground) {
			b = bb;
			if (b != null) {
				if (!mDefaultBackground.equals(b)) {
					addRecycleBitmap(b);
				}
			}
		}
    	mIconBgCnt = 0;
    	mIconBackground[0] = mDefaultBackground;
    }
    /**
     * Returns the class name of the first row whose class name starts with clsName,
     * unless that row has a user icon that is kept; null otherwise.
     */
    public String isExistClass(String clsName) {
    	String ret = null;
    	// The like pattern clsName% also matches longer class names sharing the prefix. SQLite's
    	// like ignores ASCII case, and % or _ inside clsName act as wildcards.
    	Cursor c = mDb.query(TB_NAME, new String[] {KEY_CLS_NAME, KEY_KEEP_FLAG, KEY_USER_ICON},
                KEY_CLS_NAME + " like ?",
                new String[]{ clsName + "%" }, null, null, null);
    	if (c != null) {
    		if (c.getCount() > 0) {
    			c.moveToFirst();
    			String cls = c.getString(0);
    			int keepFlag = c.getInt(1);
    			byte[] b = c.getBlob(2);
    			if (b == null) {
    				ret = cls;
    			} else if (keepFlag != 1) {
    				ret = cls;
    			}
    		}
    		c.close();
    	}
    	return ret;
    }
    /**
     * clear icon which is not the current theme icon. 
     */
    public void clearNotCurrThemedIcon() {
    	// The manager from the application may be null; in that case one is created here and kept
    	// for later calls.
    	if (mThemeManager == null) {
    		mThemeManager = new ThemeManager(mCtx);
		}
    	String currThemeName = mThemeManager.readCurrentThemeSetting();
    	if (currThemeName.equalsIgnoreCase("")) {
			currThemeName = mDefaultThemeName;
		}
    	
    	String name;
    	boolean find = false;
    	// Only rows whose theme name starts with theme are candidates; icons loaded from the
    	// package manager carry an empty theme name and are not selected.
    	Cursor c = mDb.query(TB_NAME, new String[] {KEY_PKG_NAME, KEY_CLS_NAME, KEY_THEME_NAME},
                KEY_THEME_NAME + " like ?", new String[]{"theme%"}, null, null, null);

    	if (c != null && c.getCount() > 0) {
    		mDb.beginTransaction();
			try {
				while (c.moveToNext()) {
					name = c.getString(2);
					if (name.length() > 3) {
						// This is a substring match, so a stored theme_Default stays when the
						// current theme is theme_Default. Other themed rows get the package
						// manager icon back with an empty theme name through updateIcon, which
						// makes them plain again.
						if (!name.contains(currThemeName)) {
							find = true;
							try {
								ComponentName cn = new ComponentName(c.getString(0), c.getString(1));
								Drawable d = mPm.getActivityIcon(cn);
					    		Bitmap icon = Utilities.createIconBitmap(d, mCtx);
					    		// updateIcon stores a PNG copy, so the bitmap can be recycled
					    		// right after.
					    		updateIcon(cn, icon);
					    		icon.recycle();
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// All icon writes commit together; an SQLException rolls the whole batch back,
				// because endTransaction then runs without setTransactionSuccessful.
				mDb.setTransactionSuccessful();
			} catch (SQLException se) {
				se.printStackTrace();
			} finally {
				mDb.endTransaction();
			}
		}
    	if (c != null) c.close();
    	
    	// Backgrounds from updateIconBg are dropped only when at least one themed icon was reset.
    	if (find) {
    		clearIconBackground();
		}
    }
    /**
     * 
     * @param pkgName
     * @param clsName
     * @return true if the stored theme name of the component contains the current theme name
     */
    public boolean isCurrThemedIcon(String pkgName, String clsName) {
    	boolean ret = false;
    	if (mThemeManager == null) {
    		mThemeManager = new ThemeManager(mCtx);
		}
    	String currThemeName = mThemeManager.readCurrentThemeSetting();
    	if (currThemeName.equalsIgnoreCase("")) {
			currThemeName = mDefaultThemeName;
		}
    	
    	String name;
    	Cursor c = mDb.query(TB_NAME, new String[] {KEY_THEME_NAME},
                KEY_PKG_NAME + "=? and " + KEY_CLS_NAME + "=?" ,
                new String[]{ pkgName, clsName }, null, null, null);
    	if(c!=null){
    		// A missing row, or a stored name of 3 characters or fewer such as the empty name of
    		// unthemed icons, gives false.
    		if(c.getCount()==1){
    			c.moveToFirst();
    			name = c.getString(0);
    			if (name != null && name.length() > 3) {
					if (name.contains(currThemeName)) {
						ret = true;
					}
				}
    		}
    		c.close();
    	}
    	return ret;
    }
    /**
     * Sets every row with keep flag 0 or 2 to flag 0 and clears its user icon, in one transaction;
     * rows with flag 1 keep their user icon.
     */
    public void clearKeepFlag() {
    	ComponentName cn;
    	
    	Cursor c = mDb.query(TB_NAME, new String[] {KEY_PKG_NAME, KEY_CLS_NAME, KEY_KEEP_FLAG},
                KEY_KEEP_FLAG + " = ?" + " or " + KEY_KEEP_FLAG + " = ?",
                new String[]{ "0", "2" }, null, null, null);
    	if(c!=null && c.getCount() > 0) {
    		mDb.beginTransaction();
			try {
				while ( c.moveToNext() ) {
					cn = new ComponentName(c.getString(0), c.getString(1));
					updateKeepFlagAndClearUserIcon(cn);
				}
				mDb.setTransactionSuccessful();
			} catch (SQLException se) {
				se.printStackTrace();
			} finally {
				mDb.endTransaction();
			}
			
    	}
    	if(c!=null) c.close();
    }
    /**
     * clsNameArray and iconArray are read by the same index, so iconArray must hold
     * BitmapDrawables and be at least as long as clsNameArray. All writes share one transaction.
     */
    public void updateIconArray(ArrayList<String> clsNameArray, ArrayList<Drawable> iconArray, boolean isKeep) {
    	int cnt;
    	Bitmap b;
    	BitmapDrawable bd;
    	
    	mDb.beginTransaction();
		try {
			cnt = clsNameArray.size();
			for (int i = 0; i < cnt ; i++) {
				bd = (BitmapDrawable) iconArray.get(i);
				b = bd.getBitmap();
				updateUserIconAndKeepFlag(clsNameArray.get(i), b, isKeep);
			}
			mDb.setTransactionSuccessful();
		} catch (SQLException se) {
			se.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
    }
    /**
     * isKeep writes keep flag 1, otherwise 2; a later clearKeepFlag discards flag 2 icons but
     * keeps flag 1 ones. The update matches on class name alone, so every row with that class
     * name, in any package, changes. A null icon writes nothing.
     */
    private void updateUserIconAndKeepFlag(String clsName, Bitmap icon, boolean isKeep) {
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		if(icon != null){
			icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] img = stream.toByteArray();
			ContentValues cv = new ContentValues();
			cv.put(KEY_USER_ICON, img);
			if (isKeep) {
				cv.put(KEY_KEEP_FLAG, 1);
			}else {
				cv.put(KEY_KEEP_FLAG, 2);
			}
			mDb.update(TB_NAME, cv, KEY_CLS_NAME + "=?", new String[]{ clsName });
		}
    }
    /**
     * Flag 0 with a null user icon returns the component to its original icon and title in the
     * getters.
     */
    private long updateKeepFlagAndClearUserIcon(ComponentName cn) {
    	ContentValues cv = new ContentValues();
    	
		cv.put(KEY_KEEP_FLAG, 0);
		byte[] img = null;
		cv.put(KEY_USER_ICON, img);
		return mDb.update(TB_NAME, cv, KEY_PKG_NAME + "=? and " + KEY_CLS_NAME + "=?",
				new String[]{ cn.getPackageName(), cn.getClassName() });
    }
    /**
     * Recycles the queued icons, so a bitmap passed to addUpdateCmd must not be used after
     * execUpdateCmd or clearUpdateCmd.
     */
    public void clearUpdateCmd() {
    	pkgList.clear();
    	clsList.clear();
    	themeNameList.clear();
    	Bitmap b;
    	for	(Bitmap bb : iconList) {
    		b = bb;
    		if (b != null && !b.isRecycled()) {
				b.recycle();
			}
    		
    	}
    	iconList.clear();
    }
    /**
     * The bitmap passed here belongs to the queue from now on and is recycled when the queue is
     * cleared.
     */
    public void addUpdateCmd(String pkg, String cls, Bitmap b, String themeName) {
    	pkgList.add(pkg);
    	clsList.add(cls);
    	themeNameList.add(themeName);
    	iconList.add(b);
    }
    /**
     * Applies the queued updates in one transaction only when the four lists have the same length,
     * then empties the queue and recycles its icons.
     */
    public void execUpdateCmd() {
    	int pkgSize = pkgList.size();
    	int clsSize = clsList.size();
    	int themeNameSize = themeNameList.size();
    	int iconSize = iconList.size();
    	if ((pkgSize == clsSize) && (pkgSize == themeNameSize) && (pkgSize == iconSize) ) {
    		mDb.beginTransaction();
    		try {
    			for(int i = 0; i < pkgSize; i++) {
    				// updateIcon skips rows whose stored theme name already equals the queued one.
    				updateIcon(pkgList.get(i), clsList.get(i), iconList.get(i), themeNameList.get(i));
    			}
    			mDb.setTransactionSuccessful();
    		} catch (SQLException se) {
    			se.printStackTrace();
    		} finally {
    			mDb.endTransaction();
    		}
		}
    	clearUpdateCmd();
    }
    /**
     * Clears the user icon and user title of every component that has one.
     * @return the class names of the cleared components, or null if none
     */
    public String[] clearUserIconAndTitle() {
    	String[] arr = null;
    	Cursor c = mDb.query(TB_NAME, new String[] {KEY_PKG_NAME, KEY_CLS_NAME},
                KEY_USER_ICON + "!=?" + " or " + KEY_USER_TITLE + "!=?",
                new String[]{ "null", "null" }, null, null, null);
    	if (c != null) {
    		int count = c.getCount();
    		if (count > 0) {
    			arr = new String[count];
    			mDb.beginTransaction();
    			int i = 0;
    			try {
    				while (c.moveToNext()) {
						// arr is sized from the cursor count before the loop, so each matched row
						// fills one slot, in cursor order.
						arr[i++] = c.getString(1);
						updateUserIcon(c.getString(0), c.getString(1), (Bitmap) null);
						updateUserTitle(c.getString(0), c.getString(1), (String) null);
					}
    				mDb.setTransactionSuccessful();
    			} catch (SQLException e) {
    				e.printStackTrace();
				} finally {
					mDb.endTransaction();
				}
			}
    		c.close();
		}
    	return arr;
    }
    public long updateUserTitle(ComponentName cn, String title) {
		return updateUserTitle(cn.getPackageName(), cn.getClassName(), title);
	}
    /**
     * Passing the current locale title stores a null user title, so getTitle falls back to the
     * locale title. With the locale title Camera, setting Camera clears the override, and passing
     * null clears it too.
     */
    public long updateUserTitle(String pkgName, String clsName, String title) {
    	Log.d(TAG," updateTitle  pkgName:"+ pkgName + "  clsName:" +clsName +" title:"+ title);
		ContentValues cv = new ContentValues();
		if (title != null) {
			Cursor c = mDb.query(TB_NAME, new String[] {
	                mLocaleColumn },
	                KEY_PKG_NAME + "=?" + " and " + KEY_CLS_NAME + "=?" ,
	                new String[]{ pkgName, clsName }, null, null, null);
			if (c != null) {
				if( c.getCount() == 1 ){
					c.moveToFirst();
					String str = c.getString(0);
					if (title.equals(str)) {
						title = null;
					}
		    	}
				c.close();
			}
	    	
		}
		
			cv.put(KEY_USER_TITLE, title);
			Log.d(TAG," updateTitle  pkgName:"+ pkgName + "  clsName:" +clsName +" title:"+ title);
			return mDb.update(TB_NAME, cv, KEY_PKG_NAME + "=? and " + KEY_CLS_NAME + "=?",
					new String[]{ pkgName, clsName });
			} 
			
    /**
     * Writes the localized title for the current locale, not the user title.
     */
    private long updateTitle(ComponentName cn, String title){
    	return updateTitle(cn.getPackageName(), cn.getClassName(), title);
    }
    private long updateTitle(String pkgName, String clsName, String title){
    	ContentValues cv = new ContentValues();
    	cv.put(mLocaleColumn, title);
    	return mDb.update(TB_NAME, cv, KEY_PKG_NAME + "=? and " + KEY_CLS_NAME + "=?",
    			new String[]{ pkgName, clsName });
    }
    private long updateIcon(ComponentName cn, Bitmap icon) { 
    	return updateIcon(cn.getPackageName(), cn.getClassName(), icon, "");
    }
    /**
     * Returns the number of updated rows, or 0 when skipped. The update is skipped when the stored
     * theme name is longer than 3 characters and equals themeName ignoring case, for example
     * stored theme_Blue with THEME_BLUE requested. An empty themeName never causes a skip. icon
     * must be non-null.
     */
    public long updateIcon(String pkgName, String clsName, Bitmap icon, String themeName) {
    	boolean needUpdate = true;
    	String name;
    	Cursor c = mDb.query(TB_NAME, new String[] {KEY_THEME_NAME},
                KEY_PKG_NAME + "=? and " + KEY_CLS_NAME + "=?" ,
                new String[]{ pkgName, clsName }, null, null, null);
    	if(c!=null){
    		if(c.getCount()==1){
    			c.moveToFirst();
    			name = c.getString(0);
    			if (name != null && name.length() > 3) {
					if (name.equalsIgnoreCase(themeName)) {
						needUpdate = false;
					}
				}
    		}
    		c.close();
    	}
    	if (needUpdate) {
    		ByteArrayOutputStream stream = new ByteArrayOutputStream();
    		
    			icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
    		
    		byte[] img = stream.toByteArray();
    		ContentValues cv = new ContentValues();
    		cv.put(KEY_ICON, img);
    		cv.put(KEY_THEME_NAME, themeName);
    		return mDb.update(TB_NAME, cv, KEY_PKG_NAME + "=? and " + KEY_CLS_NAME + "=?",
    				new String[]{ pkgName, clsName });
		}
    	return 0;
    	
    }
    public long updateUserIcon(ComponentName cn, Bitmap icon) {
    	return updateUserIcon(cn.getPackageName(), cn.getClassName(), icon);
    }
    /**
     * A null icon clears the stored user icon, so the getters fall back to the original icon.
     */
    public long updateUserIcon(String pkgName, String clsName, Bitmap icon) {
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	long l;
		
		if(icon != null){
			icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] img = stream.toByteArray();
			ContentValues cv = new ContentValues();
			cv.put(KEY_USER_ICON, img);
	    	l = mDb.update(TB_NAME, cv, KEY_PKG_NAME + "=? and " + KEY_CLS_NAME + "=?",
	    			new String[]{ pkgName, clsName });
		}else{
	    	ContentValues cv = new ContentValues();
	    	byte[] img = null;
			cv.put(KEY_USER_ICON, img);
			l = mDb.update(TB_NAME, cv, KEY_PKG_NAME + "=? and " + KEY_CLS_NAME + "=?",
					new String[]{ pkgName, clsName });
	    }
    	return l;
    }
    public long updateKeepFlag(ComponentName cn, int keepflag) {
		return updateKeepFlag(cn.getPackageName(), cn.getClassName(), keepflag);
	}
    /**
     * Returns the number of rows changed, which is 0 when the component has no row.
     */
    public long updateKeepFlag(String pkgName, String clsName, int keepflag) {
    	ContentValues cv = new ContentValues();
    	cv.put(KEY_KEEP_FLAG, keepflag);
    	return mDb.update(TB_NAME, cv, KEY_PKG_NAME + "=? and " + KEY_CLS_NAME + "=?",
    			new String[]{ pkgName, clsName });
	}
    private long insertEntry( ComponentName cn, Bitmap icon, String title, boolean themed, String themeName) {
        return insertEntry(cn.getPackageName(), cn.getClassName(),  icon, title, themed, themeName);
    }
    /**
     * Leaves the user icon, the user title and the other locale columns null, and the keep flag at
     * its default of 1. icon must be non-null because it is compressed to PNG.
     */
    private long insertEntry( String pkgName, String clsName, Bitmap icon, String title, boolean themed, String themeName) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        
        icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] img = stream.toByteArray();
        ContentValues cv = new ContentValues();
        cv.put(KEY_PKG_NAME, pkgName);
        cv.put(KEY_CLS_NAME, clsName);
        cv.put(KEY_ICON, img);
        cv.put(mLocaleColumn, title);
        cv.put(KEY_THEME_NAME, themeName);
        return mDb.insert(TB_NAME, null, cv);
    }
    /**
     * Deletes every row of the package, whatever the class.
     */
    public void remove(String pkgName) {
    	mDb.delete(TB_NAME, KEY_PKG_NAME + "=?", new String[]{ pkgName });
    }
    /**
     * Thread.dumpStack prints the current call stack to standard error before the delete.
     */
    public void remove(ComponentName cn, ApplicationInfo appInfo) {
    	Thread.dumpStack();
    	mDb.delete(TB_NAME, KEY_PKG_NAME + "=? and " + KEY_CLS_NAME + "=?",
    			new String[]{ cn.getPackageName(), cn.getClassName() });
    }
    private Entry getEntry(ComponentName cn) {
        return getEntry(cn.getPackageName(), cn.getClassName());
    }
	
    /**
     * If the locale column is missing, the column is added and the query is retried once. For both
     * icon and title, the user value wins unless it is null or the keep flag is 0. Returns null
     * unless exactly one row matches.
     */
    private Entry getEntry( String pkgName, String clsName) {
		Bitmap orgBitmap;
		String title;
		Cursor c = null;
		try{
			c = mDb.query(TB_NAME, new String[] {
                KEY_ICON, KEY_USER_ICON,
                mLocaleColumn, KEY_KEEP_FLAG, KEY_USER_TITLE },
                KEY_PKG_NAME + "=?" + " and " + KEY_CLS_NAME + "=?" ,
                new String[]{ pkgName, clsName }, null, null, null);
		}catch(SQLException e){
			if(e.getMessage().startsWith("no such column")){
				alterTable(mLocaleColumn);
				c = mDb.query(TB_NAME, new String[] {
		                KEY_ICON, KEY_USER_ICON,
		                mLocaleColumn, KEY_KEEP_FLAG, KEY_USER_TITLE },
		                KEY_PKG_NAME + "=?" + " and " + KEY_CLS_NAME + "=?" ,
		                new String[]{ pkgName, clsName }, null, null, null);
			}else throw e;
		}
    	if(c!=null){
    		if(c.getCount()==1){
    			c.moveToFirst();
    			
	    		byte[] b = c.getBlob(1);
	    		int keepChange = c.getInt(3);
	    		if(b == null) b = c.getBlob(0);
	    		else if (keepChange == 0) b = c.getBlob(0);
	    		// Decoded bitmaps are immutable; a mutable ARGB_8888 copy is kept and the decoded
	    		// one is recycled at once.
	    		orgBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
	            mEntry.icon = orgBitmap.copy(Bitmap.Config.ARGB_8888, true);
	            orgBitmap.recycle();
	            title = c.getString(4);
	            if (title == null) title = c.getString(2);
	            else if (keepChange == 0) title = c.getString(2);
	    		mEntry.title = title;
	    		c.close();
	    		return mEntry;
    		}
    		c.close();
    	}
    	return null;
	}
	/**
	 * Clears info before the lookup; the result comes from the cache alone.
	 */
	public Bitmap getIcon(ComponentName cn, final ShortcutInfo info) {
		info.clear();
        return getIcon(cn.getPackageName(), cn.getClassName());
    }
    public Bitmap getIcon(Intent intent) {
    	ComponentName cn = intent.getComponent();
    	return cn!=null ? getIcon(cn.getPackageName(), cn.getClassName()):null;	
    }
	
    /**
     * Same user-over-original rule as getEntry. When there is no single matching row, it returns
     * the shared mDefaultIcon, which callers must not recycle.
     */
    public Bitmap getIcon(String pkgName, String clsName) {
		Bitmap orgBitmap, icon;
		Cursor c = mDb.query(TB_NAME, new String[] {
                KEY_ICON, KEY_USER_ICON, KEY_KEEP_FLAG },
                KEY_PKG_NAME + "=?" + " and " + KEY_CLS_NAME + "=?" ,
                new String[]{ pkgName, clsName }, null, null, null);
    	if(c!=null){
    		if(c.getCount()==1){
    			c.moveToFirst();
	    		byte[] b = c.getBlob(1);
	    		int keepChange = c.getInt(2);
	    		if(b == null) b = c.getBlob(0);
	    		else if (keepChange == 0) b = c.getBlob(0);
	    		orgBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
	    		icon = orgBitmap.copy(Bitmap.Config.ARGB_8888, true);
	            orgBitmap.recycle();
	    		c.close();
	    		return icon;
    		}
    		c.close();
    	}
    	return mDefaultIcon;
	}
    /**
     * Returns null when there is no single matching row or no stored icon.
     */
    public Bitmap getOriginIcon(String pkgName, String clsName) {
		Bitmap orgBitmap, icon = null;
		Cursor c = mDb.query(TB_NAME, new String[] {
                KEY_ICON },
                KEY_PKG_NAME + "=?" + " and " + KEY_CLS_NAME + "=?" ,
                new String[]{ pkgName, clsName }, null, null, null);
    	if(c!=null){
    		if(c.getCount()==1){
    			c.moveToFirst();
	    		byte[] b = c.getBlob(0);
	    		if (b != null) {
					orgBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
		    		icon = orgBitmap.copy(Bitmap.Config.ARGB_8888, true);
		            orgBitmap.recycle();
				}
	    		c.close();
	    		return icon;
    		}
    		c.close();
    	}
    	return icon;
	}
    /**
     * Returns null when the row is missing or has no user icon, whatever the keep flag.
     */
    public Bitmap getUserIcon(String pkgName, String clsName) {
		Bitmap orgBitmap, icon = null;
		Cursor c = mDb.query(TB_NAME, new String[] {KEY_USER_ICON},
                KEY_PKG_NAME + "=?" + " and " + KEY_CLS_NAME + "=?" ,
                new String[]{ pkgName, clsName }, null, null, null);
    	if(c!=null){
    		if(c.getCount()==1){
    			c.moveToFirst();
	    		byte[] b = c.getBlob(0);
	    		if (b != null) {
					orgBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
		    		icon = orgBitmap.copy(Bitmap.Config.ARGB_8888, true);
		            orgBitmap.recycle();
				}
	    		c.close();
	    		return icon;
    		}
    		c.close();
    	}
    	return icon;
	}
    /**
     * Returns 1, the column default, when no single row matches.
     */
    public int getKeepFlag(String pkgName, String clsName) {
		int keepFlag = 1;
		Cursor c = mDb.query(TB_NAME, new String[]{KEY_KEEP_FLAG}, 
				KEY_PKG_NAME + "=?" + " and " + KEY_CLS_NAME + "=?" ,
                new String[]{ pkgName, clsName }, null, null, null);
		if(c!=null){
			if( c.getCount()==1){
				c.moveToFirst();
				keepFlag = c.getInt(0);
			}
			c.close();	
		}
		return keepFlag;
	}
    /**
     * intent must carry a component; unlike getIcon(Intent), this method has no null branch.
     */
    public String getTitle(Intent intent) {	
    	ComponentName cn = intent.getComponent();
    	return getTitle(cn.getPackageName(), cn.getClassName());	
    }
    public String getTitle(ComponentName cn) {
    	return getTitle(cn.getPackageName(), cn.getClassName());	
    }
    
    /**
     * Returns the user title unless it is null or the keep flag is 0, and otherwise the current
     * locale title. Returns null when no single row matches or neither title is set.
     */
    public String getTitle(String pkgName, String clsName) {
    	String title = null; 
		Cursor c = mDb.query(TB_NAME, new String[] {
                mLocaleColumn, KEY_KEEP_FLAG, KEY_USER_TITLE },
                KEY_PKG_NAME + "=?" + " and " + KEY_CLS_NAME + "=?" ,
                new String[]{ pkgName, clsName }, null, null, null);
    	if(c!=null){
    		if( c.getCount()==1){
    			c.moveToFirst();
    			title = c.getString(2);
    			int keepChange = c.getInt(1);
                if (title == null) title = c.getString(0);
                else if (keepChange == 0) title = c.getString(0);
    		}
    		c.close();
    	}
    	return title;
	}
    
    /**
     * Builds a new bitmap on each call, separate from the shared mDefaultIcon, so the caller owns
     * it.
     */
    public Bitmap getDefaultIcon() {
		return makeDefaultIcon();
	}
    /**
     * Counts all cached rows; returns 0 if the query yields no row.
     */
    public int getCount() {
		int cnt = 0;
		Cursor c = mDb.rawQuery("select count(*) from "+TB_NAME, null);
		if(c!=null){
    		if (c.getCount() == 1) {
    			c.moveToFirst();
	    		cnt = c.getInt(0);
	    		c.close();
    		}else
    			c.close();
    	}
    	return cnt;
	}
    /**
     * Selects with the same filter as clearUserIconAndTitle but only reads the class names,
     * changing nothing.
     */
    public String[] getUserIconClsName() {
    	String[] clsName = null;
    	Cursor c = mDb.query(TB_NAME, new String[] {KEY_CLS_NAME},
                KEY_USER_ICON + "!=?" + " or " + KEY_USER_TITLE + "!=?",
                new String[]{ "null", "null" }, null, null, null);
    	if (c != null) {
    		int count = c.getCount();
    		if (count > 0) {
    			clsName = new String[count];
    			int i = 0;
    			while (c.moveToNext()) {
    				clsName[i++] = c.getString(0);
				}
			}
    		c.close();
    	}
    	return clsName;
    }
}
