/*
 * Opens a .thm theme package, a zip read through ZipFile with the theme manager's key, and serves
 * its drawables, colors, strings, file descriptors and wallpaper. The package may sit in the
 * external themes folder, the icon-pack folder or an internal backup copy. openTheme first checks
 * the package through loadThemePackageInfo, then opens the zip and builds the entry-name map and
 * the color map from it. The themed getters need that state; when it is missing they return null,
 * or throw for colors, and close resets all of it. Decoded images can be cached per entry name
 * until close. Static helpers list, back up and delete theme files, using folder paths that the
 * constructor fills in.
 */
package net.elrivo.butterfly.launcher.themeservice;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elrivo.butterfly.launcher.Utilities;

public class ThmThemePackage extends AbstractThemePackage {

	private final static boolean DEBUG = true;
	private final static boolean DEBUG_XML = false;
	private final static String TAG = "ThemeService";

	/**
	 * Open theme archive. It is null until openTheme succeeds and again after close, which is what
	 * isOpen reports.
	 */
	private ZipFile mZipFile;
	private String mPackageName = "";
	private ThemeManager mThemeManager;
	/**
	 * True when the open theme was loaded from the internal backup folder. It selects the path
	 * used by getThmFilePath, and backupThemeToInternalStorage returns early when it is set.
	 */
	private boolean mInternalStorage;
	/**
	 * Maps full color names such as "color/x" to parsed ARGB ints from res/values/colors.xml. It
	 * is null when the file is missing or no known color parsed, so getThemedColor then throws.
	 */
	private HashMap<String, Integer> mThmColorMap;
	/**
	 * Index from lookup keys (resource names, app icon and back keys, numbered system icon backs)
	 * to zip entry names, plus the wallpaper entry. It is built once per openTheme.
	 */
	private ThmThemeInternalEntryName mThmEntryNameMap;
	/**
	 * Cache of decoded drawables keyed by zip entry name. It is filled only when a caller passes
	 * cache=true and is cleared by close.
	 */
	public HashMap<String,Drawable> mThemedDrawableMap = new HashMap<String, Drawable>(); 
	
	private Context mContext;

	private static final String THM_FILE_EXTENSION = ".thm";
	private static final String THM_THEME_INFO_XML_FILENAME = "theme_info.xml";
	/**
	 * Extensions accepted by findThmEntryName. A file name must equal the resource name plus one
	 * of these exactly, so "img.9.png" matches through ".9.png".
	 */
	private static final String[] THM_RES_FILE_EXTENSIONS = new String[] {
        ".png",
        ".9.png",
        ".jpg",
		".xml"
	};
	/**
	 * These static paths are assigned in the constructor, so the static helpers below read
	 * null-based paths until at least one instance has been created. The latest constructor call
	 * overwrites them for all instances.
	 */
	private static String THM_INTERNAL_BACKUP_FOLDER_PATH;
	private static String THM_EXTERNAL_FOLDER_PATH;
	private static String THM_EXTERNAL_PREVIEW_PATH;
	private static String THM_EXTERNAL_ICONPACK_PATH;
	private static String THM_EXTERNAL_ICONPACK_PREVIEW_PATH;
	
	public ThmThemePackage(Context ctx) {
		mContext = ctx;
		try {
			// getFilesDir can return null, and calling getAbsolutePath on it raises the
			// NullPointerException caught below. The fixed app data path is used instead.
			THM_INTERNAL_BACKUP_FOLDER_PATH = ctx.getFilesDir().getAbsolutePath();		
		} catch (NullPointerException e) {
			Log.d(TAG,"NullPointerException...");
			THM_INTERNAL_BACKUP_FOLDER_PATH = "/data/data/net.elrivo.butterfly.launcher/files";
		}
		THM_EXTERNAL_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/themelauncher/themes";
		THM_EXTERNAL_PREVIEW_PATH = Environment.getExternalStorageDirectory() + "/themelauncher/previews";
		THM_EXTERNAL_ICONPACK_PATH = Environment.getExternalStorageDirectory() + "/themelauncher/iconpack";
		THM_EXTERNAL_ICONPACK_PREVIEW_PATH = Environment.getExternalStorageDirectory() + "/themelauncher/iconpack_preview";
	}
	
	@Override
	public ThemePackageInfo isValid(String packageName, boolean internal, ThemeManager mgr) {
		if (DEBUG) Log.d(TAG, "isValid(" + packageName+ ", "+ internal +")");
		
		ThemePackageInfo tpi = null;
		if ((mgr == null) || (packageName == null) || (packageName.length() == 0)) {
			close();
		} else {
			tpi = loadThemePackageInfo(packageName, internal, mgr);
			if (tpi == null) {
				tpi = null;
			} else {
				mPackageName = packageName;
			}
		}
		return tpi;
	}
	@Override
	public boolean openTheme(String packageName, boolean internal, ThemeManager mgr) {
		if (DEBUG) Log.d(TAG, "openTheme(" + packageName+ ", "+ internal +")");
		// open theme
		if (DEBUG) Log.d(TAG, "this : "+this);
		if ((mgr == null) || (packageName == null) || (packageName.length() == 0)) {
			if (DEBUG) Log.d(TAG, "mgr : "+mgr+" packageName : "+packageName+(packageName == null ? 0 : packageName.length()) );
			close();
			return false;
		}
		if (DEBUG) Log.d(TAG,"openTheme("+packageName+", "+internal+", " + mgr + ")");
		final ThemePackageInfo tpi = loadThemePackageInfo(packageName, internal, mgr);
		if (tpi == null) {
			if (DEBUG) Log.d(TAG, "tpi : "+tpi);
			return false;
		}
		mThemeManager = mgr;
		mPackageName = packageName;
		mInternalStorage = internal;
		// The path must match the folder chosen in loadThemePackageInfo. A theme found there only
		// in the icon-pack folder is not reached by this path, so the zip open fails and false is
		// returned.
		String filePath = (internal ? THM_INTERNAL_BACKUP_FOLDER_PATH : THM_EXTERNAL_FOLDER_PATH) + File.separator + packageName;
		if (DEBUG) Log.d(TAG, "filePath : "+filePath);
		try {
			mZipFile = new ZipFile(new File(filePath), 1, mThemeManager.getDrmKey());
			if (DEBUG) Log.d(TAG, "zip file ok");
		} catch(IOException e) {
			Log.d(TAG, "zip file open failed. filePath : "+filePath);
			close();
			return false;
		}
		
		// Both maps are derived from the open zip, so they must be rebuilt after mZipFile is
		// assigned and before any getter runs.
		mThmEntryNameMap = makeEntryNameMap(mZipFile.entries());
		mThmColorMap = makeEntryColorMap(mZipFile);
		
		return true;
	}
	
	/**
	 * Falls back to the internal backup copy when external storage is not mounted; otherwise it
	 * searches the external folders.
	 */
	public static ThemePackageInfo loadThemePackageInfo(String packageName, ThemeManager mgr) {
		final boolean defaultSDDir = !isExternalStorageMounted();
		return loadThemePackageInfo(packageName, defaultSDDir, mgr);
	}
	
	/**
	 * With internal set, only the backup folder is searched. Otherwise the themes folder is tried
	 * first and the icon-pack folder only when no file of that name exists there. A name present
	 * in both folders therefore resolves to the themes folder. Null or empty names give null.
	 */
	public static ThemePackageInfo loadThemePackageInfo(String packageName, boolean internal, ThemeManager mgr) {
		ThemePackageInfo tpi = null;
		if ((packageName == null) || packageName.length() == 0) {
			return tpi;
		}
		
		// try to get theme info from internal path
		if(internal) {
			String filePath = THM_INTERNAL_BACKUP_FOLDER_PATH + File.separator + packageName;
			tpi = loadThemePackageInfo(packageName, filePath, mgr);
			// if found, return it
			if (tpi != null) return tpi;
			// if not found, return null
			return null;
		}
		// otherwise, look in the external theme folder
		String 	filePath = THM_EXTERNAL_FOLDER_PATH + File.separator + packageName;
		File 	f = new File(filePath);
		
		// if not found in external, try to get from default path for icon pack
		if(!f.exists()) {
			filePath = THM_EXTERNAL_ICONPACK_PATH + File.separator + packageName;				
		}					
		tpi = loadThemePackageInfo(packageName, filePath, mgr);
		
		return tpi;
	}
	
	/**
	 * Returns null unless the path is an existing readable file ending in ".thm" whose zip holds
	 * theme_info.xml. That entry is read fully as UTF-8 into a string and handed to
	 * ThemePackageInfo.makeThemePackageInfo together with the file's modification time. Read and
	 * open errors are logged and also give null.
	 */
	private static ThemePackageInfo loadThemePackageInfo(String packageName, String filePath, ThemeManager mgr) {
		ThemePackageInfo tpi = null;
		File f = new File(filePath);
		// try to load theme package information from meta data file
		if (f.exists() && f.isFile() && f.canRead() && filePath.endsWith(THM_FILE_EXTENSION)) {
			ZipFile zf = null;
			try {
				// open zip file
				zf = new ZipFile(f, 1, mgr.getDrmKey());
				ZipEntry entry = zf.getEntry(THM_THEME_INFO_XML_FILENAME);
				if (entry != null) {
					// open meta data file
					BufferedInputStream is = new BufferedInputStream(zf.getInputStream(entry), 1024);
					InputStreamReader r = new InputStreamReader(is, "utf-8");
					try {
						// read meta data file to a string buffer
						char[] buffer = new char[1024];
						StringBuilder sb = new StringBuilder();
						// The read loop keeps appending until read returns -1, so an XML longer
						// than the 1024-char buffer is read completely.
						while (true) {
							final int readSize = r.read(buffer);
							if (readSize == -1) break;
							sb.append(buffer,0,readSize);
						}
						// parse string buffer to theme package information
						tpi = ThemePackageInfo.makeThemePackageInfo(packageName, sb.toString(), f.lastModified());
					} catch (IOException e ) {
						Log.d(TAG, e.getMessage());
					} finally {
						closeSafely(r);
						closeSafely(is);
					}
				} else {
					Log.w(TAG, THM_THEME_INFO_XML_FILENAME + " not found");
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				Log.d(TAG, "error:"+e.getMessage(), e);
			} finally {
				// finalize resources used in this step
	            if(zf != null) closeSafely(zf);
			}
		}
		return tpi;
	}

	/**
	 * Reads res/values/colors.xml from the open zip into a string and parses it with
	 * makeEntryColorMapImpl. A missing entry, an IO error or running out of memory leaves the map
	 * null, and an out-of-memory case is also recorded through Utilities.saveKillLog.
	 */
	private HashMap<String,Integer> makeEntryColorMap(ZipFile zFile) {
		HashMap<String, Integer> map = null;
		ZipEntry zEntry = null;
		try {
			zEntry = zFile.getEntry("res/values/colors.xml");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		if (zEntry != null) {
			InputStreamReader r = null;
			BufferedInputStream is = null;
			try {
				is = new BufferedInputStream(zFile.getInputStream(zEntry), 128 * 2048);
				r = new InputStreamReader(is, "utf-8");
				StringBuilder sb = new StringBuilder();
				int buffersize = 128 * 2048;
				char[] buffer = new char[buffersize];
				while (true) {
					final int readSize = r.read(buffer);
					if (readSize == -1) break;
					sb.append(buffer,0,readSize);
				}
				map = makeEntryColorMapImpl(sb.toString());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				Log.d(TAG, "OutOfMemoryError!!");
				Utilities.saveKillLog(mContext,android.os.Process.myPid());
			} finally {
				if(r != null) {
					try{r.close();} catch(IOException e){}
				}
				if(is != null) {
					try{is.close();} catch(IOException e){}
				}
			}
		}
		return map;
	}

	/**
	 * Matches only the names listed in ThemeElement.ALL_THEME_PACKAGE_COLOR_NAMES, not every color
	 * in the file. For "color/x", the prefix is dropped and `<color name="x">#FF0000</color>`
	 * yields Color.parseColor("#FF0000") stored under "color/x". Values parseColor rejects are
	 * skipped, and only the first match per name counts.
	 */
	private HashMap<String,Integer> makeEntryColorMapImpl(String colorXml) {
		String 	strColorName, strColorValue;
		int 	iColorValue;
		// XML comments are removed first so that a commented-out color element cannot be matched.
		// DOTALL lets a comment span several lines.
		final Pattern patternComment = Pattern.compile("<!--(.+?)-->", Pattern.MULTILINE | Pattern.DOTALL);
		String s = patternComment.matcher(colorXml).replaceAll("");

		HashMap<String,Integer> retVal = new HashMap<String, Integer>();

		for (String colorFullName : ThemeElement.ALL_THEME_PACKAGE_COLOR_NAMES) {
			if (colorFullName.startsWith("color/")) {
				strColorName = colorFullName.substring("color/".length());
			} else {
				strColorName = colorFullName;
			}
			final String patternString = "<color name=\\\"___NAME_HERE___\\\">(.*?)</color>".replace("___NAME_HERE___", strColorName);
			final Pattern pattern = Pattern.compile(patternString);
			Matcher m = pattern.matcher(s);
			if (m.find()) {
				strColorValue = m.group(1);
				try {
					iColorValue = Color.parseColor(strColorValue);
					retVal.put(colorFullName, iColorValue);
				} catch (IllegalArgumentException e) {
					// do nothing
				}
			}
		}

		// An empty result becomes null, so getThemedColor throws for every name rather than
		// looking into an empty map.
		if (retVal.size() <= 0) {
			retVal = null;
		}

		return retVal;
	}

	/**
	 * Returns the part of the file name after the prefix, with ".9.png" or ".png" removed, or null
	 * when the path does not contain the prefix. The path test looks at the whole path, but the
	 * prefix length is then cut from the file name, so the file name is expected to begin with the
	 * prefix.
	 */
	private String findIconEntry(String entryName, String findPrefix) {
		int i;
		String keyStr = entryName;
		
		if (keyStr.contains(findPrefix)) {
			i = keyStr.lastIndexOf("/");
			keyStr = keyStr.substring(i + 1);
			if (keyStr.length() > 0) {
				i = keyStr.indexOf(".9.png");
				if(i > 0)
					keyStr = keyStr.substring(0, i);
				else {
					i = keyStr.indexOf(".png");
					if(i > 0)
						keyStr = keyStr.substring(0, i);
				}
			}
			keyStr = keyStr.substring(findPrefix.length());
		} else {
			keyStr = null;
		}
		
		return keyStr;
	}
    
    /**
     * Walks every zip entry once, recording app icons, app backs and system icon backs by name
     * pattern, and collects all names for the later resource lookups. System backs get keys
     * system_iconback_0, _1 and so on in enumeration order, and iconBackCount ends as their count.
     * getThemedAppIcons and getThemedSystemIconBack pick among these numbered keys.
     */
    private ThmThemeInternalEntryName makeEntryNameMap(Enumeration<? extends ZipEntry> entries) {
    	String keyStr;
       	HashMap<String, String> nameMap;
    	ThmThemeInternalEntryName retVal = new ThmThemeInternalEntryName();
    	nameMap = retVal.drawableEntryNameMap;
    	ArrayList<String> entryList = new ArrayList<String>();
    	String defaultBack = null;
        
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry)entries.nextElement();
            entryList.add(entry.getName());
            
            // An entry such as "res/drawable/elrivo_appicon_com_example_app.png" becomes key
            // "com_example_app_icon", which matches the query built in getThemedAppIcons. The
            // continue keeps app icons out of the back checks that follow.
            keyStr = findIconEntry(entry.getName(), "elrivo_appicon_");
            if(keyStr != null) {
            	nameMap.put(keyStr + "_icon", entry.getName());
            	continue;
            }
            // App backs also go through the system-back check below; only app icons skip it
            // through the continue. The first app back whose key does not name the theme manager
            // is remembered as a fallback system back.
            keyStr = findIconEntry(entry.getName(), "elrivo_appback_");
            if(keyStr != null) {
            	nameMap.put(keyStr + "_back", entry.getName());
            	if(defaultBack == null && !keyStr.contains("net_elrivo_thememanager") && !keyStr.contains("net.elrivo.thememanager"))
            		defaultBack = entry.getName();
            }
        	keyStr = findIconEntry(entry.getName(), "system_iconback_");
        	if(keyStr != null) {
        		nameMap.put("system_iconback_" + retVal.iconBackCount, entry.getName());
        		retVal.iconBackCount++;
        	}
        }
        
        // When the package has no system_iconback_ images, the remembered app back becomes
        // system_iconback_0, so random and modulo back selection still has one candidate.
        if(defaultBack != null && retVal.iconBackCount < 1) {
    		nameMap.put("system_iconback_" + retVal.iconBackCount, defaultBack);
    		retVal.iconBackCount++;
        }
        
        // An empty string from findThmEntryName means no wallpaper, and applyWallpaper returns
        // early when it is empty.
        String wi[] = tokenizeThemeResourceName("drawable/img_wallpaper");
        retVal.bitmapImgWallpaperEntryName = findThmEntryName(entryList, wi);
        
        // Only non-empty matches are stored, so a missing resource leaves no key and lookups fall
        // through to null.
        for (String drawableName : ThemeElement.ALL_THEME_PACKAGE_DRAWABLE_NAMES) {
        	String[] tokenized = tokenizeThemeResourceName(drawableName);
        	String s = findThmEntryName(entryList, tokenized);
        	if (s.length() > 0) {
        		nameMap.put(drawableName, s);
        	}
        }
        
        for (String drawableName : ThemeElement.ALL_THEME_PACKAGE_DRAWABLE_SHORTCUT_ICONS) {
        	String[] tokenized = tokenizeThemeResourceName(drawableName);
        	String s = findThmEntryName(entryList, tokenized);
        	if (s.length() > 0) {
        		nameMap.put(drawableName, s);
        	}
        }
        
        return retVal;
	}

	/**
	 * Splits on "/". "drawable/img_wallpaper" gives 2 parts, and a zip entry path such as
	 * "res/drawable/x.png" gives 3, which is what findThmEntryName relies on.
	 */
	private String[] tokenizeThemeResourceName(String n) {
		String[] arr = n.split("/");
		assert (arr.length == 2);
		return arr;
	}
	
	private String findThmEntryName(List<String> entries, String[] typeAndName) {
        for (String entryName : entries) {
        	String[] arr = tokenizeThemeResourceName(entryName);
        	if (arr.length == 3) {
	        	if (arr[0].equals("res")) {
	        		if (arr[1].startsWith(typeAndName[0])) {
		        		if (arr[2].startsWith(typeAndName[1])) {
		        			for (String strExtention : THM_RES_FILE_EXTENSIONS) {
		                    	if (arr[2].equals(typeAndName[1] + strExtention)) {
		                    		return entryName;
		                    	}
		                    }
		        		}
	        		}
	        	}
        	}
        }
		return "";
	}
	
	/**
	 * Redraws an ARGB_8888 bitmap into a new RGB_565 bitmap of the same size with dithering and
	 * filtering, which drops alpha and halves bytes per pixel. Any other config gives null.
	 */
	private static Bitmap make565Bitmap(BitmapDrawable d) {
		if (d.getBitmap().getConfig() == Bitmap.Config.ARGB_8888) {
			final Bitmap .Config config = Bitmap.Config.RGB_565;
			Bitmap output = Bitmap.createBitmap( d.getBitmap().getWidth(), d.getBitmap().getHeight(), config );
			Canvas c = new Canvas( output );
			d.setBounds( 0, 0, d.getBitmap().getWidth(), d.getBitmap().getHeight() );
			d.setDither( true );
			d.setFilterBitmap( true );
			d.draw( c );
			return output;
		} else {
			return null;
		}
	}
	
	/**
	 * Decodes .png and .jpg entries only; other entries, such as .xml, leave d null and give null.
	 * With scale set, the source is treated as 240 dpi and scaled to the device density; otherwise
	 * no target density is set. Cached results are returned before any decoding, so the flags of
	 * the first caching call decide what later callers receive.
	 */
	private Drawable makeDrawableFromInputStream(InputStream is, String entryName, boolean cache, boolean scale, boolean convert565) {
		Drawable d = null;	

		if(entryName.endsWith(".png") || entryName.endsWith(".jpg")) {
			if( cache && mThemedDrawableMap.containsKey( entryName ) ) {
				return mThemedDrawableMap.get(entryName);
			}
			
			BitmapFactory.Options bfo;
			bfo = new BitmapFactory.Options();
			// RGB_565 is only a preferred config; images with alpha can still decode as ARGB_8888,
			// which is what the convert565 step below checks for.
			bfo.inPreferredConfig = Bitmap.Config.RGB_565;
			if (scale) {
				bfo.inDensity = 240;
				bfo.inTargetDensity = DisplayMetrics.DENSITY_DEVICE;
			} else {
				bfo.inDensity = DisplayMetrics.DENSITY_DEVICE;
			}
			
			try {
				// Nine-patch images are decoded with the app Resources and return null on any
				// exception. Plain images are decoded with null Resources.
				if (entryName.endsWith(".9.png")) {
					try {
						d = Drawable.createFromResourceStream(mContext.getResources(), null, is, entryName, bfo);
					} catch (Exception e) {
						return null;
					}
				} else {
					d = Drawable.createFromResourceStream(null, null, is, entryName, bfo);
				}
				Rect rect = new Rect();
				// If decoding gave null, padding is skipped and null is returned below.
				if (d != null) d.getPadding(rect);
			} catch (OutOfMemoryError e) {
				Log.d(TAG, "OutOfMemoryError!!");
				Utilities.saveKillLog(mContext,android.os.Process.myPid());
			} catch (NullPointerException e) {
				Log.d(TAG, "NullPointerException!!");
				// A NullPointerException during decoding kills the whole process instead of
				// returning null.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}

		if (d != null) {
			if(DEBUG) Log.d(TAG, d.getClass().getName()+" loaded from "+ entryName);
			if (d instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) d;
				bd.setTargetDensity(mContext.getResources().getDisplayMetrics());
			}
			if ( cache ) {
				// The cast assumes the decoded drawable is a BitmapDrawable, and conversion
				// happens only when the result is also being cached. The old bitmap is recycled
				// after the 565 copy replaces it, so only the new drawable may be used afterwards.
				if ( convert565 ) {
					BitmapDrawable bd = (BitmapDrawable)d;
					d.setBounds( 0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight() );
					if (bd.getBitmap().getConfig() == Bitmap.Config.ARGB_8888) {
						Bitmap newBitmap = make565Bitmap(bd);
						if ( newBitmap != null && newBitmap != bd.getBitmap() ) {
							bd.getBitmap().recycle();
							d = new BitmapDrawable( mContext.getResources(), newBitmap );
							d.setBounds( 0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight() );
						}
					}
				}
				mThemedDrawableMap.put(entryName, d);
			}
		} else {
			Log.d(TAG, "Drawable loading failed. "+entryName);
		}
		
		
		return d;
	}
	
    @Override
    public ParcelFileDescriptor openResourceFileDescriptor(String resName) {
    	if (DEBUG) Log.d(TAG, "openResourceFileDescriptor("+resName+") called");
    	if ((mZipFile == null) || (mThmEntryNameMap == null)) return null;
    	mThemeManager.deleteTempFiles();
    	HashMap<String, String> nameMap = mThmEntryNameMap.drawableEntryNameMap;
    	String entryName = nameMap.get(resName);
    	if ((entryName == null) || (entryName.length() == 0)) {
    		if (resName.startsWith("metainfo/")) {
    			ZipEntry metaEntry = mZipFile.getEntry(resName);
    			if (metaEntry != null) entryName = resName;
    			else return null;
    		} else {
    			return null;
    		}
    	}
     	ZipEntry origEntry = mZipFile.getEntry(entryName);
        InputStream is = null;
        BufferedInputStream bs = null;
    	try {
    		is = mZipFile.getInputStream(origEntry);
    		bs = new BufferedInputStream(is, 256*1024);
    		File tempFile = mThemeManager.writeTempFileFromInputStream(bs, entryName);
    		return ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY | ParcelFileDescriptor.MODE_WORLD_READABLE);
    	} catch (IOException e) {
    		e.printStackTrace();
    		return null;
    	} finally {
    		if (bs != null) closeSafely(bs);
    		if (is != null) closeSafely(is);
    	}
    }
    
	/**
	 * Copies the external .thm file byte for byte into the internal backup folder using a 1 MiB
	 * buffer. On any IO error the partial copy is deleted and the exception is rethrown, so
	 * makeInternalBackupFile can report failure. A theme already opened from internal storage is
	 * not copied.
	 */
	private void backupThemeToInternalStorage() throws IOException {
		if (isInternal()) return;
		if (DEBUG) Log.d(TAG, "backupThemeToInternalStorage(). thisTheme:"+ getPackageName());
		int 				readCount, buffersize;
		FileOutputStream 	fos = null;
		FileInputStream 	fis = null;
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
	
		File fout = new File(THM_INTERNAL_BACKUP_FOLDER_PATH + File.separator + getPackageName());
		File fin = new File(THM_EXTERNAL_FOLDER_PATH + File.separator + getPackageName());
		
		try {
			fos  = new FileOutputStream(fout);
			fis = new FileInputStream(fin);
			
			buffersize = 1024 * 1024;
			bos = new BufferedOutputStream(fos, buffersize);
			bis = new BufferedInputStream(fis, buffersize);
			
			final byte[] buffer = new byte[buffersize];
			while (true) {
				readCount = bis.read(buffer, 0, buffersize);
				if (readCount == -1) break;
				bos.write(buffer, 0, readCount);
			}
			bos.flush();
			if (DEBUG) Log.d(TAG, "copy successful. dest file : " + fout.getAbsolutePath() );
		} catch (IOException e) {
			e.printStackTrace();
			// close streams
			if (bis != null) closeSafely(bis);
			if (bos != null) closeSafely(bos);
			if (fis != null) closeSafely(fis);
			if (fos != null) closeSafely(fos);
			// delete temp file
			Log.d(TAG, "Exception while backup process. deleting tmp file : " + fout.getAbsolutePath() );
			fout.delete();
			Log.d(TAG, "delete complete");
			throw e;
		}
		// close streams
		if (bis != null) closeSafely(bis);
		if (bos != null) closeSafely(bos);
		if (fis != null) closeSafely(fis);
		if (fos != null) closeSafely(fos);
	}

	/**
	 * Errors raised while closing are ignored, so cleanup in finally blocks cannot replace the
	 * original outcome.
	 */
	private static void closeSafely(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// do nothing at all
		}
	}

	/**
	 * True only when the external file exists and the internal copy is missing, is not a plain
	 * file, or differs in length or modification time. A missing external file or an empty name
	 * gives false, since there is nothing to copy from.
	 */
	public static boolean needToBackupTheme(String themePackageName) {
		if (DEBUG) Log.d(TAG, "needToBackupTheme() themePackageName : "+ themePackageName);
		if ((themePackageName != null) && !("".equals(themePackageName))) {
			String fileName = themePackageName;
			File fExt = new File(THM_EXTERNAL_FOLDER_PATH + File.separator + fileName);
			File fInt = new File(THM_INTERNAL_BACKUP_FOLDER_PATH + File.separator + fileName);
			
			if (fExt.exists() == false) {
				if (DEBUG) Log.d(TAG, " : "+ fExt.exists());
				return false;
			} else if (fInt.exists() == false) {
				return true;
			}
			if (!fExt.isFile() || !fInt.isFile()) return true;		
			if ((fExt.length() != fInt.length()) || (fExt.lastModified() != fInt.lastModified())) return true;
		} else {
			if (DEBUG) Log.d(TAG, " : "+ themePackageName);
		}
		return false;
	}

	static long getFreeSpace(String path) {
		@SuppressWarnings("deprecation")
		final StatFs sfs = new StatFs(path);
		// Both factors are widened to long before multiplying so that large volumes do not
		// overflow int.
		return (long)sfs.getAvailableBlocks() * (long)sfs.getBlockSize();
	}

	@Override
	public int makeInternalBackupFile() {
		if (!needToBackupTheme(getPackageName())) return 0;
		final long freeSpace = getFreeSpace(Environment.getDataDirectory().toString());
		final long extFileSize = (new File(THM_EXTERNAL_FOLDER_PATH + File.separator + getPackageName())).length();

		if ((10*1024*1024) > (freeSpace - extFileSize)) {
	    	return 2;
		}
		try {
			backupThemeToInternalStorage();
		} catch (IOException e) {
			return 3;
		}
		
		return 0;
	}

	public boolean isInternal() {
		return mInternalStorage;
	}
	
	public String getThmFilePath() {
		return isInternal() ? (THM_INTERNAL_BACKUP_FOLDER_PATH + File.separator + getPackageName())
				: (THM_EXTERNAL_FOLDER_PATH + File.separator + getPackageName());
	}

	@Override
	public void applyWallpaper() {
		WallpaperManager ws = WallpaperManager.getInstance(mContext);
		
		if ((mZipFile == null) || (mThmEntryNameMap == null)) return;
		if (mThmEntryNameMap.bitmapImgWallpaperEntryName.length() <= 0) return;
		
		boolean needToClose = false;
		BufferedInputStream bi = null;
		
		try {
			ZipEntry ze = mZipFile.getEntry(mThmEntryNameMap.bitmapImgWallpaperEntryName);

			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

			// crop theme wallpaper to the ratio of two screens side by side
			float current_w = metrics.widthPixels * 2;
			float current_h = metrics.heightPixels; 
			float current_ratio = current_w / current_h;
			
			bi = new BufferedInputStream(mZipFile.getInputStream(ze));
			needToClose = true;
			Bitmap b = BitmapFactory.decodeStream(bi);
			float img_w = b.getWidth();
			float img_h = b.getHeight();
			float img_ratio = img_w / img_h;
			
			Bitmap b1 = null;
			// On a 720x1280 screen the target is 1440x1280, ratio 1.125. A 1920x1080 image is
			// wider, so target_w = 1440*1080/1280 = 1215 and the crop starts at x = 352. A
			// 1080x1920 image is taller, so target_h = 1280*1080/1440 = 960 and the crop starts at
			// y = 480. Equal ratios skip cropping.
			if (img_ratio != current_ratio) {
				if (img_ratio > current_ratio) {
					/**
                         * crop the image left and right
                         */
					int target_w = (int) (current_w * img_h / current_h);
					b1 = Bitmap.createBitmap(b, (int) ((img_w - target_w) / 2f), 0, target_w, (int) img_h);
				} else {
					/**
                         * crop the image top and bottom
                         */
					int target_h = (int) (current_h * img_w / current_w);
					b1 = Bitmap.createBitmap(b, 0, (int) ((img_h - target_h) / 2f), (int) img_w, target_h);
				}
			}
			if( b1 != null ) ws.setBitmap(b1);
			else if( b != null ) ws.setBitmap(b);
			if( b != null && !b.isRecycled() ) b.recycle();
			if( b1 != null && !b1.isRecycled() ) b1.recycle();
	        if (DEBUG) Log.d(TAG, "WallpaperService.setStream() complete");
		} catch (IOException e) {
		 	Log.w(TAG, "WallpaperService.setStream() failed");
		 	e.printStackTrace();
		} catch (NullPointerException e) {
			Log.w(TAG, "WallpaperService.setStream() failed");
		 	e.printStackTrace();
		} finally {
			if (needToClose) closeSafely(bi);
		}
	}

	@Override
	public boolean isOpen() {
		return (mZipFile != null);
	}
	
	@Override
	public void close() {
		Log.d(TAG, "ThmThemePackage : close()");
		if (mZipFile != null) {
			closeSafely(mZipFile);
			mZipFile = null;
		}
		mPackageName = "";
		if (mThmColorMap != null) mThmColorMap.clear();
		mThmColorMap = null;
		if (mThmEntryNameMap != null) mThmEntryNameMap.drawableEntryNameMap.clear();
		mThmEntryNameMap = null;
		mThemeManager = null;
		mInternalStorage = false;
		mThemedDrawableMap.clear();
	}
	
	@Override
	public Drawable getThemedShortcutFixedIcon( int position )
	{
		String namePrefix = "drawable/shortcut_icon_1".substring( 0, "drawable/shortcut_icon_1".length()-1 );
		String drawableName = namePrefix + (position+1);
		return getThemedDrawable( drawableName, true );
	}
	
    /**
     * @param targetApp
     * @return pair of Drawable
     * first is for app icon, second is for app back image
     */
    @Override
    public Drawable[] getThemedAppIcons(ComponentName targetApp) {
    	// Queries are built from the lowercased class name, dropping trailing segments one at a
    	// time. "com.example.app.MainActivity" tries "com_example_app_mainactivity_", then
    	// "com_example_app_", then "com_example_"; the single first segment is never tried alone.
    	// The first query with an icon or back key wins.
    	if (mThmEntryNameMap == null) return null;
    	
    	Drawable[] retVal = new Drawable[2];
    	String className = targetApp.getClassName().toLowerCase();
    	String[] arr = className.split("[.]");

    	int len = arr.length - 1;
    	for (int i = len; i > 0; i--) {
    		String QueryStr = "";
    		for (int j = 0; j <= i; j++) {
    			QueryStr = QueryStr + arr[j] + "_";
    		}
    		
    		if(mThmEntryNameMap.drawableEntryNameMap.containsKey(QueryStr + "icon")) {
    			retVal[0] = getThemedDrawable(QueryStr + "icon", true);
    			retVal[1] = getThemedDrawable(QueryStr + "back", true);
    			// With no app-specific back, a system back is chosen by class-name length modulo
    			// the back count. That keeps the choice stable per app: the name above has 28
    			// characters, so with 3 backs it uses system_iconback_1.
    			if (retVal[1] == null) {
    				int mod = mThmEntryNameMap.iconBackCount;
    				if( mod > 0 )
    					retVal[1] = getThemedDrawable("system_iconback_" + className.length() % mod, true);
    			}
    			break;
    		}
    		else if(mThmEntryNameMap.drawableEntryNameMap.containsKey(QueryStr + "back"))
    		{
    			retVal[0] = null;
    			retVal[1] = getThemedDrawable(QueryStr + "back", true);
    			break;
    		}
    	}
    	
    	if (retVal[1] == null) {
			int mod = mThmEntryNameMap.iconBackCount;
			if( mod > 0 )
		        retVal[1] = getThemedDrawable("system_iconback_" + className.length() % mod, true);
		}
    	
    	// Null is returned only when neither an icon nor any back was found, for example when no
    	// keys match and the theme has no system backs.
    	if ((retVal[0] == null) && (retVal[1] == null)) return null;
    	
    	return retVal;
    }
    
    /**
     * 
     * @return system icon back
     */
    @Override
    public Drawable getThemedSystemIconBack() {
    	Drawable drawable = null;
    	if (mThmEntryNameMap != null) {
        	int mod = mThmEntryNameMap.iconBackCount;
        	if( mod >= 1 ) {
        		if ( mod == 1 )
        			drawable = getThemedDrawable("system_iconback_" + 0, true);			        			
        		else
        		{			        			
        			Random rnd = new Random();
        			drawable = getThemedDrawable("system_iconback_" + rnd.nextInt( mod ), true);
        		}
        	}
    	}
    	return drawable;
    }
    
    /**
     * Load themed drawable
     * 
     * @param resName : key in the drawable entry name map, or a "metainfo/" entry path
     * @return the drawable, or null if not found
     */
	@Override
	public Drawable getThemedDrawable(String resName, boolean cache) {
		Drawable drawable = null;
    	if ((mZipFile == null) || (mThmEntryNameMap == null)) return null;
    	HashMap<String, String> nameMap = mThmEntryNameMap.drawableEntryNameMap;
    	String entryName = nameMap.get(resName);
    	if ((entryName == null) || (entryName.length() == 0)) {
    		if (resName.startsWith("metainfo/")) {
    			ZipEntry metaEntry = mZipFile.getEntry(resName);
    			if (metaEntry != null) entryName = resName;
    			else return null;
    		} else {
    			return null;
    		}
    	}
     	ZipEntry theEntry = mZipFile.getEntry(entryName);

        InputStream is = null;

    	try {
    		is = mZipFile.getInputStream(theEntry);
    		if (is == null) return null;
    		drawable = makeDrawableFromInputStream(is, entryName, cache, true, false);
    	} catch (IOException e) {
    		Log.d(TAG, "error:"+e.getMessage(), e);
    		drawable = null;
    	} finally {
    		if (is != null) closeSafely(is);
    	}
		return drawable;
	}
	
	/**
     * Load themed drawable without density scaling
     * 
     * @param resName : key in the drawable entry name map, or a "metainfo/" entry path
     * @return the drawable, or null if not found
     */
	@Override
	public Drawable getThemedDrawableLiveback(String resName, boolean cache, boolean force565) {
		Drawable drawable = null;
    	if ((mZipFile == null) || (mThmEntryNameMap == null)) return null;
    	HashMap<String, String> nameMap = mThmEntryNameMap.drawableEntryNameMap;
    	String entryName = nameMap.get(resName);
    	if ((entryName == null) || (entryName.length() == 0)) {
    		if (resName.startsWith("metainfo/")) {
    			ZipEntry metaEntry = mZipFile.getEntry(resName);
    			if (metaEntry != null) entryName = resName;
    			else return null;
    		} else {
    			return null;
    		}
    	}
     	ZipEntry theEntry = mZipFile.getEntry(entryName);

        InputStream is = null;

    	try {
    		is = mZipFile.getInputStream(theEntry);
    		if (is == null) return null;
    		drawable = makeDrawableFromInputStream(is, entryName, cache, false, force565);
    	} catch (IOException e) {
    		Log.d(TAG, "error:"+e.getMessage(), e);
    		drawable = null;
    	} finally {
    		if (is != null) closeSafely(is);
    	}
		return drawable;
	}
	@Override
	public String getThemedString(String fileName) {
		if (mZipFile == null) {
			return null;
		}
		final ZipEntry ze = mZipFile.getEntry(fileName);
		if (ze != null) {
			InputStream is = null;
			try {
				is = mZipFile.getInputStream(ze);
				if (is != null) {
					Writer wr = new StringWriter();
					char[] buffer = new char[1024];
					Reader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					while(true) {
						int n = r.read(buffer);
						if (n == -1) break;
						wr.write(buffer,0,n);
					}
					return wr.toString();
				}
			} catch (IOException e) {
				Log.d(TAG, "error:"+e.getMessage(), e);
			} finally {
				if (is != null) closeSafely(is);
			}
			return "";
		}
		return null;
	}
	
	@Override
	public int getThemedColor(String name) throws Resources.NotFoundException {
		if ((mThmColorMap == null) || (!mThmColorMap.containsKey(name))) {
			throw new Resources.NotFoundException();
		}
		return mThmColorMap.get(name);
	}
	
	@Override
	public String getPackageName() {
		return mPackageName;
	}

    /**
     * function to delete specified theme file
     * 
     * @param themeName : filename to delete
     * @param internal : if true, the file is deleted from the internal backup folder.
     * otherwise, it is deleted from the external theme folder together with its preview folders.
     * 
     */
	public static boolean deleteTheme(String themeName, boolean internal) {
		if(DEBUG) Log.d(TAG, "deleteTheme("+themeName+", "+internal+")");
		String fileName = themeName;
		String path = (internal ? THM_INTERNAL_BACKUP_FOLDER_PATH : THM_EXTERNAL_FOLDER_PATH) + File.separator + fileName;
		File f = new File(path);
		boolean retVal;
		if ((!f.exists()) || (themeName == null) || (themeName.length() == 0)) {
			retVal = true;
			if(DEBUG) Log.d(TAG, "nothing to delete");
		} else {
			retVal = f.delete();
			if(DEBUG) Log.d(TAG, "deleteTheme() file ["+f.getPath()+"] delete "+(retVal?"success":"fail"));
			if(!internal) {
				String pvDirStr = themeName.substring(0,themeName.lastIndexOf(THM_FILE_EXTENSION));
				File pvDir = new File(THM_EXTERNAL_PREVIEW_PATH + File.separator + pvDirStr);
				if(pvDir.exists() && pvDir.isDirectory()) {
					String[] arr = pvDir.list();
					for(String filename : arr) {
						File df = new File(pvDir.getPath() + File.separator + filename);
						if(df.exists() && df.isFile()) {
							df.delete();
						}
					}
					pvDir.delete();
				}
				pvDir = new File(THM_EXTERNAL_ICONPACK_PREVIEW_PATH + File.separator + pvDirStr);
				if(pvDir.exists() && pvDir.isDirectory()) {
					String[] arr = pvDir.list();
					for(String filename : arr) {
						File df = new File(pvDir.getPath() + File.separator + filename);
						if(df.exists() && df.isFile()) {
							df.delete();
						}
					}
					pvDir.delete();
				}
			}
		}
		return retVal;
	}
	
	public static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}
	
	/**
	 * user friendly theme order : last modification date. most recent modified file comes first. 
	 */
	public static List<String> loadInstalledThemePackageNames() {
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<File> fArrayList = new ArrayList<File>();
		String 	fileName;
		File 	f, dir;
		if (isExternalStorageMounted()) {
	    	dir = new File(THM_EXTERNAL_FOLDER_PATH);
			if (dir.exists() && dir.isDirectory()) {
				for (String str : dir.list()) {
					fileName = str;
					f = new File(THM_EXTERNAL_FOLDER_PATH + File.separator + fileName);
					if (!f.exists() || !f.isFile() || !f.canRead()
							|| !fileName.endsWith(THM_FILE_EXTENSION) || fileName.startsWith(".")) {
						continue;
					}
					fArrayList.add(f);
				}
			}
			dir = new File(THM_EXTERNAL_ICONPACK_PATH);
			if (dir.exists() && dir.isDirectory()) {
				for (String str : dir.list()) {
					fileName = str;
					f = new File(THM_EXTERNAL_ICONPACK_PATH + File.separator + fileName);
					if (!f.exists() || !f.isFile() || !f.canRead()
							|| !fileName.endsWith(THM_FILE_EXTENSION) || fileName.startsWith(".")) {
						continue;
					}
					fArrayList.add(f);
				}
			}
		} else {
	    	dir = new File(THM_INTERNAL_BACKUP_FOLDER_PATH);
			if (dir.exists() && dir.isDirectory()) {
				for (String str : dir.list()) {
					fileName = str;
					f = new File(THM_INTERNAL_BACKUP_FOLDER_PATH + File.separator + fileName);
					if (!f.exists() || !f.isFile() || !f.canRead()
							|| !fileName.endsWith(THM_FILE_EXTENSION) || fileName.startsWith(".")) {
						continue;
					}
					fArrayList.add(f);
				}
			}   		
		}
		
		final File[] fList = fArrayList.toArray(new File[fArrayList.size()]);

		// Sorting by descending modification time puts the newest file first.
		Arrays.sort(fList, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return new Long(f2.lastModified()).compareTo(new Long(f1.lastModified()));
			}

		});
		for (File file : fList) {
			list.add(file.getName());
		}
		return list;
	}
	
	/**
	 * Removes every readable, non-hidden ".thm" backup in internal storage except the one named
	 * curThemeName. Files are collected first and deleted afterwards, so the directory listing is
	 * not changed while it is being walked.
	 */
	public static void deleteUnusedBackupThemes(String curThemeName) {
		if (DEBUG) Log.d(TAG, "deleteUnusedBackupThemes("+curThemeName+")");
		ArrayList<File> fArrayList = new ArrayList<File>();
		String fileName;
		File f, dir;
		
    	dir = new File(THM_INTERNAL_BACKUP_FOLDER_PATH);
		if (dir.exists() && dir.isDirectory()) {
			for (String str : dir.list()) {
				fileName = str;
				f = new File(THM_INTERNAL_BACKUP_FOLDER_PATH + File.separator + fileName);
				if ((fileName.equals(curThemeName)) || !f.exists() || !f.isFile() || !f.canRead()
						|| !fileName.endsWith(THM_FILE_EXTENSION) || (fileName.startsWith("."))) continue;

				fArrayList.add(f);
			}
		}
		
		for (File fDel : fArrayList) {
			if (DEBUG) Log.d(TAG, "deleting "+fDel.getAbsolutePath());
			fDel.delete();			
		}
	}

    /**
     * Holds the output of makeEntryNameMap: the key-to-entry map, the number of numbered
     * system_iconback_ keys, which the back pickers use as their modulo or random range, and the
     * wallpaper entry name, where "" means none.
     */
    private static class ThmThemeInternalEntryName {
    	public HashMap<String, String> drawableEntryNameMap = new HashMap<String, String>();
    	public int iconBackCount = 0;
    	public String bitmapImgWallpaperEntryName = "";
    }
    
}
