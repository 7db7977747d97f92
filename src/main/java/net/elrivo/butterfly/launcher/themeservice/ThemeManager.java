/*
 * Central theme controller that owns one theme package object and one resource-apply manager, both
 * created in the constructor and reused by every call. setTheme checks a requested package,
 * copying an external one inside first when needed, then opens it, stores its name in shared
 * preferences, applies its wallpaper, closes it and broadcasts the outcome. applyTheme later hands
 * the same package object to the apply manager. The stored name is the state shared between these
 * calls and other processes. The class also copies package streams into temporary .png files and
 * deletes those files again.
 */
package net.elrivo.butterfly.launcher.themeservice;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.elrivo.butterfly.launcher.Launcher;
import net.elrivo.butterfly.launcher.R;

/**
 * the core object handling themes.
 *
 */
public class ThemeManager
{
	/**
	 * Preferences key holding the current theme name; the preferences file is named after the app
	 * package, so setTheme, applyTheme and other processes all read the same value.
	 */
	private static final String CUR_THEME_SHPREF_KEY = "curThemePackageName";

	private static final boolean DEBUG = 	false;
	private static final boolean DEBUG_TMP_FILE = DEBUG && false;
	private static final String TAG = "ThemeManager";

	/**
	 * Set to 256 KiB and used both as the copy buffer and as the BufferedOutputStream size in
	 * writeTempFileFromInputStream.
	 */
	static final int BUFFER_SIZE = 1024 * 256;
    public static final String THEME_METAINFO_DIR = "metainfo";

	private static final String TMP_FILE_PREFIX = "tmpThemeFile";

	/**
	 * Relative folder placed under external storage or under the app's files dir, whichever
	 * getTmpFileWriteFolderFile picks.
	 */
	private static final String TMP_FILE_FOLDER = "themelauncher/tmp";

	private final Context mContext;

    private final ThemeResourceApplyManager mTram;
    /**
     * The single package instance used for every check, open and close, so opening a new theme has
     * to close the previous one first.
     */
    private final AbstractThemePackage mAtp;

	public ThemeManager(Context context)
	{
		mContext = context;
		mAtp = new ThmThemePackage(mContext);
	    mTram = new ThemeResourceApplyManager(mContext);
	}

	public ThemeResourceApplyManager getThemeResourceApplyManager() {
		return mTram;
	}

	/**
	 * Get ThemePackage.
	 */
	public AbstractThemePackage getThemePackage() {
		return mAtp;
	}

	/**
	 * Returns 0 when the package passes the magic-word check and opens, 4 when the check fails and
	 * 6 when opening fails. The current package is closed before opening because mAtp is the only
	 * package object.
	 */
	private int internalThemeOpen(String themePackageName) {
		ThemePackageInfo tpi = mAtp.isValid(themePackageName, true, this);
		if(tpi == null) {
			return 4;
		} else {
			mAtp.close();

			if(!mAtp.openTheme(themePackageName, true, this))
				return 6;

			return 0;
		}
	}

	/**
	 * Order matters: the package is set on the apply manager before applyCurrentTheme and cleared
	 * afterwards, and then unused backup themes are deleted using the stored name.
	 */
	public void applyTheme(boolean forceUpdateThemeSettings) {
		mTram.setCurrentThemePackage(getThemePackage());
		mTram.applyCurrentTheme(forceUpdateThemeSettings);
		mTram.setCurrentThemePackage(null);
		ThmThemePackage.deleteUnusedBackupThemes(this.readCurrentThemeSetting());
	}

	/**
	 * application (Launcher) may set new theme package.
	 * The old theme package will not be applied.
	 * @param themePackageName
	 */
	public void setTheme(String themePackageName){
        // The stored name defaults to an empty string when none was saved, so it is never null
        // here. A null request never equals it, skips the checks and resets to the default
        // wallpaper.
        final String oldThemePackageName = readCurrentThemeSetting();
        int errCode = 0;
        // Requesting the theme that is already stored skips all work, but the end event is still
        // broadcast with errCode 0.
        if(!oldThemePackageName.equals(themePackageName)) {

	        if(themePackageName != null && themePackageName.length() > 0) {
	        	// Example: an external package that fails this magic-word check but passes the
	        	// unchecked one is copied inside by makeInternalBackupFile and then opened through
	        	// internalThemeOpen, which checks it again.
	        	final ThemePackageInfo tpi = mAtp.isValid(themePackageName, true, this);
	        	if(tpi != null) { // 해당 테마패키지가 유효한 경우 바로 열어봄.
	        		errCode = internalThemeOpen(themePackageName);
	        	} else {
	        		ThemePackageInfo extPackageInfo = mAtp.isValid(themePackageName, false, this);
	        		if(extPackageInfo != null) { // 외부 테마패키지가 유효할 경우 내부로 복사..
	        			errCode = mAtp.makeInternalBackupFile();
		        		if(errCode == 0) {
		        			errCode = internalThemeOpen(themePackageName);
		        		}
	        		} else {
	        			// fail
	        			errCode = 5;
	        		}
	        	}
	        }
	        // Only on success is the name saved and the wallpaper set; the package is closed right
	        // after its wallpaper is applied.
	        if(errCode == 0) {
	        	if(themePackageName != null && themePackageName.length() > 0) {
	        		saveCurrentThemeSetting(themePackageName);
	        		applyWallpaperFromTheme(mAtp);
	        		mAtp.close();
	        	} else {
	        		// An empty or null name stores that value and sets the bundled default
	        		// wallpaper instead of a package one.
	        		saveCurrentThemeSetting(themePackageName);
	        		applyWallpaperFromTheme(null);
	        		mAtp.close();
	        	}
	        }
        }
		Log.d(TAG, "readTheme:" + oldThemePackageName + ", applyTheme:" + themePackageName + ", errCode:" + errCode);
		// Sent on every call with whatever errCode resulted, including the unchanged-theme case.
		Launcher.broadcastApplyThemeEnd(mContext, themePackageName, errCode, "FX");
		// Launcher is running ?
		if(!checkRunningLauncher()) {

			// 런쳐가 비실행 상태이면 THEME_OPEN 엑션을 브로드캐스트한다.
			Intent broadcast = new Intent("net.elrivo.butterfly.launcher.APPLY_THEME_OPEN");
			// Sent only when checkRunningLauncher returns false.
			mContext.sendBroadcast(broadcast);
		}
	}

	/**
	 * Looks at up to 1000 tasks and counts those with a running activity whose base activity
	 * belongs to this app's package. It returns true only when the count is exactly two, so a
	 * count of one or three gives false.
	 */
	private boolean checkRunningLauncher(){
		// count running tasks whose base activity belongs to this package
		String cur_package = mContext.getPackageName();

		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

		int maxNum = 1000;

		List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(maxNum);
		int count = 0;
		for(ActivityManager.RunningTaskInfo i : runningTaskInfo) {
			if(i.numRunning > 0){
				if(i.baseActivity.getPackageName().equals(cur_package))
					count++;
			}
		}

		return (count == 2);
	}

	/**
	 * whether a external theme package is opened.
	 * @return
	 */
	public boolean isOpen(){
		return mAtp.isOpen();
	}

	/**
	 * opens the given theme package.
	 *
	 * @param themePackageName
	 */
	public boolean openTheme(String themePackageName) {
        boolean success = mAtp.openTheme(themePackageName, true, this);

        return success;
	}

	public void closeTheme()
	{
		mAtp.close();
	}

	/**
	 * Returns the bytes of the device's ANDROID_ID in the platform default charset, or the bytes
	 * of a fixed fallback string when that setting is null.
	 */
	public byte[] getDrmKey() {
		String android_id = Settings.Secure.getString(mContext.getContentResolver(), 
		        Settings.Secure.ANDROID_ID);
	    
	    if(android_id == null)
	    	android_id = "themelauncher";
	    return android_id.getBytes();
	}

	/**
	 * get all installed theme packages
	 * @return
	 */
	public List<String> loadInstalledThemePackageNames() {
		return ThmThemePackage.loadInstalledThemePackageNames();
	}

	/**
	 * Loads the info for each installed name and drops any null result, so the list can be shorter
	 * than the name list.
	 */
	public List<ThemePackageInfo> loadInstalledThemePackageInfos() {
		List<ThemePackageInfo> resultList = new ArrayList<ThemePackageInfo>();
		for (String packageName : this.loadInstalledThemePackageNames()) {
			ThemePackageInfo tpi = this.loadThemePackageInfo(packageName);
			if(tpi != null)
				resultList.add(tpi);
		}
		return resultList;
	}

	/**
	 * get theme package info.
	 *
	 * @param themePackageName
	 * @return
	 */
	public ThemePackageInfo loadThemePackageInfo(String themePackageName) {
		return ThmThemePackage.loadThemePackageInfo(themePackageName, this);
	}


	/**
	 * MODE_MULTI_PROCESS makes this read see a value committed by another process; the result is
	 * an empty string when nothing was saved.
	 */
	public String readCurrentThemeSetting(){
		// the theme list's process may have written it
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getPackageName(),
				Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS);
		return pref.getString(CUR_THEME_SHPREF_KEY, "");
	}

	/**
	 * commit writes synchronously before returning, so a later readCurrentThemeSetting in
	 * applyTheme sees the new name.
	 */
	public void saveCurrentThemeSetting(String themePackageName){
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString(CUR_THEME_SHPREF_KEY, themePackageName);
		ed.commit();
	}


	/**
	 * The desired size is set to twice the display width by the display height before either
	 * branch runs. A package applies its own wallpaper, while null uses the bundled default image
	 * cropped to that aspect ratio.
	 */
	public void applyWallpaperFromTheme(AbstractThemePackage atp) {
		WallpaperManager wallPaperManager = (WallpaperManager)mContext.getSystemService(Context.WALLPAPER_SERVICE);
		WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		wallPaperManager.suggestDesiredDimensions(display.getWidth() * 2, display.getHeight());

		if(atp != null) {
			atp.applyWallpaper();
		} else {
			WallpaperManager wm = WallpaperManager.getInstance(mContext);
			try
			{
				DisplayMetrics dm = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(dm);
				float current_w = dm.widthPixels * 2;
				float current_h = dm.heightPixels;
				float current_ratio = current_w / current_h;

				Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_wallpaper_default_theme);
				float img_w = b.getWidth();
				float img_h = b.getHeight();
				float img_ratio = img_w / img_h;

				// crop the default wallpaper to the screen's aspect ratio
				Bitmap b1 = null;
				// Example with a 720x1280 display: the target is 1440x1280, a ratio of 1.125. A
				// 1920x1280 image (ratio 1.5) is wider, so target_w = 1440*1280/1280 = 1440 and x
				// = (1920-1440)/2 = 240. A 1000x1000 image is taller, so target_h = 1280*1000/1440
				// = 888 and y = 56. When the ratios are equal, b is used uncropped.
				if(img_ratio != current_ratio)
				{
					if(img_ratio > current_ratio){
						int target_w = (int)(current_w * img_h / current_h);
						b1 = Bitmap.createBitmap(b, (int)((img_w - target_w) / 2.f), 0, target_w, (int)img_h);
					}
					else{
						int target_h = (int)(current_h * img_w / current_w);
						b1 = Bitmap.createBitmap(b, 0, (int)((img_h - target_h) / 2.f), (int)img_w, target_h);
					}
				}

				if(b1 != null)
					wm.setBitmap(b1);
				else if(b != null)
					wm.setBitmap(b);

				// Both bitmaps are recycled after setBitmap. The isRecycled check covers b1 being
				// the same object as b, which createBitmap can return when the crop spans the
				// whole image.
				if(b != null && !b.isRecycled()) b.recycle();
				if(b1 != null && !b1.isRecycled()) b1.recycle();

				Log.d(TAG, "WallpaperService.setResource() complete");
			}
			catch(IOException e)
			{
				Log.e(TAG, "Wallpaper reset failed");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Matches any name ending in .png, which also covers .9.png temp files.
	 */
	private static FilenameFilter mTmpFilenameFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			if(filename.endsWith(".png")){
				return true;
			} else {
				return false;
			}
		}
	};


	/**
	 * Scans both the external and the internal temp folder, because writeTempFileFromInputStream
	 * chooses between them by mount state at write time.
	 */
	void deleteTempFiles() {
		final boolean tryCandidates[] = {true, false};
		for(boolean isExternal : tryCandidates) {
			File fTmpFolder = new File(getTmpFileWriteFolderFile(isExternal), TMP_FILE_FOLDER);
			if(fTmpFolder.exists()) {
			 	File[] list = fTmpFolder.listFiles(mTmpFilenameFilter);
				for(File f : list) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Copies the stream into a new temp file and returns that file, or null when creating, writing
	 * or closing it fails. The input stream is read to its end but not closed here.
	 */
	File writeTempFileFromInputStream(InputStream fromXthm, String file) {
		File fResult = null;
		boolean isCached = false;
		String extension = ".png";

		// Keeps the .9.png suffix so a nine-patch name such as frame.9.png still ends in .9.png
		// after copying; any other name gets .png.
		if(file.endsWith(".9.png")) {
			extension = ".9.png";
		}

		try {
			int bufferSize = ThemeManager.BUFFER_SIZE;

			File fTmp = null;

			File fTmpFolder = new File(this.getTmpFileWriteFolderFile(), TMP_FILE_FOLDER);
			fTmpFolder.mkdirs();

			// An empty .nomedia file keeps the media scanner from indexing these images; a failure
			// to create it is only logged.
			File fNoMedia = new File(fTmpFolder, ".nomedia");
			try {
				fNoMedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// createTempFile inserts a unique part between the prefix and the extension, so
			// repeated copies get distinct files.
			fResult = fTmp = File.createTempFile(TMP_FILE_PREFIX, extension, fTmpFolder);
			byte[] buffer = new byte[bufferSize];
			FileOutputStream fos = null;
			BufferedOutputStream dest = null;
			try {
				fos = new FileOutputStream(fTmp);
				dest = new BufferedOutputStream(fos, bufferSize);
				// 버퍼 상관없이 복사한다.
				int readSize = 0;
				while((readSize=fromXthm.read(buffer)) != -1) {
					dest.write(buffer, 0, readSize);
				}
				isCached = true;
			} catch (IOException e) {
				isCached = false;
				e.printStackTrace();
			} finally {
				// Closing dest flushes the buffered bytes, so a failure here marks the copy as not
				// cached; closing fos a second time has no effect.
				if(dest != null) {
					try {
						dest.close();
					} catch (IOException e) {
						isCached = false;
						e.printStackTrace();
					}
				}
				if(fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return isCached ? fResult : null;
	}

	/**
	 * External storage is used only while it is mounted; otherwise the app's private files dir is
	 * used.
	 */
	private File getTmpFileWriteFolderFile() {
		return getTmpFileWriteFolderFile(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}
	private File getTmpFileWriteFolderFile(boolean tryExternal) {
		File returnFile = mContext.getFilesDir();
		if(tryExternal) {
			returnFile = Environment.getExternalStorageDirectory();
		}
		return returnFile;
	}

}
