/*
 * Lets the user browse installed themes and icon packs in a gallery, view the icons of the chosen
 * entry in a grid, and either return one tapped icon as PNG bytes or write the whole set into the
 * icon cache database. setupConfig collects installer packages, then mLoadingRunnable filters
 * theme packages on a worker thread and posts the result through postThemeList to mSetAdapter on
 * the UI thread. A gallery click starts ThemeIconOpen, which reads the archive off the UI thread
 * and posts its lists back before r fills the grid. mIconNameList must stay index-aligned with
 * mThemeAllIconList or mDefaultAllIconList, because applyRunnableClass pairs them by index.
 * mCurrThemeIndex decides which list is in use and lets late archive loads be thrown away.
 */
package net.elrivo.butterfly.launcher.themesettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.elrivo.butterfly.launcher.IconCacheDbAdapter;
import net.elrivo.butterfly.launcher.IconMap;
import net.elrivo.butterfly.launcher.IconMapFactory;
import net.elrivo.butterfly.launcher.LauncherApplication;
import net.elrivo.butterfly.launcher.R;
import net.elrivo.butterfly.launcher.themeservice.IThemeService;
import net.elrivo.butterfly.launcher.themeservice.ThemeManager;
import net.elrivo.butterfly.launcher.themeservice.ThemePackageInfo;
import net.elrivo.butterfly.launcher.themeservice.ThmThemePackage;
import net.elrivo.butterfly.launcher.themeservice.ZipEntry;
import net.elrivo.butterfly.launcher.themeservice.ZipFile;

/**
 * Both gallery listeners are implemented here. Selection only updates the position counter, and a
 * click loads that entry's icons into the grid.
 */
public class IconSelectForThemeActivity extends Activity implements
		OnItemSelectedListener, OnItemClickListener {

	public static final String SELECT_THEME_ICON_BITMAP = "IconSelectForThemeActivity.SELECT_THEME_ICON_BITMAP";
	/**
	 * Folder of theme archives. ThemeIconOpen appends a separator and the package name of any
	 * entry that is not an icon pack.
	 */
	private static final String THM_EXTERNAL_FOLDER_PATH = Environment
			.getExternalStorageDirectory() + "/themelauncher/themes";
	/**
	 * Holds one subfolder per theme, named by the package name cut before ".thm". Each subfolder
	 * is read for theme_preview_thumbnail.png by ImageAdapter.
	 */
	private static final String PREVIEW_FOLDER_PATH = Environment
			.getExternalStorageDirectory() + "/themelauncher/previews";
	/**
	 * Package names shown in the gallery are cut at the index of this extension, so every listed
	 * name is expected to contain it.
	 */
	private static final String PREVIEW_THM_EXT = ".thm";
	private static final String TAG = "IconSelectForThemeActivity";
	private static final boolean DEBUG = false;
	private Gallery mImgList;
	private ProgressBar mProgress;
	private ProgressBar mIconLoading;
	/**
	 * Gallery data. After each load, slot 0 holds an empty ThemePackageInfo that the gallery shows
	 * as the default entry, and real packages follow it. The list is replaced only on the UI
	 * thread, by postThemeList.
	 */
	private ArrayList<ThemePackageInfo> mThemeList = new ArrayList<ThemePackageInfo>();
	private ImageAdapter mImgAdapter;
	/**
	 * Set once a load has read the installed packages. The type popup starts a reload only after
	 * this is true.
	 */
	private boolean mInit = false;
	private Handler mHandler = new Handler();
	/**
	 * Default icons with repeated bitmaps left out. This is what the grid shows while entry 0 is
	 * chosen.
	 */
	private ArrayList<Drawable> mDefaultIconList = new ArrayList<Drawable>();
	/**
	 * Distinct icons of the chosen theme, shown in the grid. The drawables are the same objects
	 * held in mThemeAllIconList.
	 */
	private ArrayList<Drawable> mThemeIconList = new ArrayList<Drawable>();
	/**
	 * Every default icon in IconMapFactory order, repeats included. Index i matches index i of
	 * mIconNameList when the default entry is chosen.
	 */
	private ArrayList<Drawable> mDefaultAllIconList = new ArrayList<Drawable>();
	/**
	 * Every decoded icon of the chosen theme. Its bitmaps are recycled by clearIconList whenever
	 * the choice changes or the activity is destroyed.
	 */
	private ArrayList<Drawable> mThemeAllIconList = new ArrayList<Drawable>();
	/**
	 * Icon keys for the current entry. At apply time each '_' becomes '.' to look up a class in
	 * the icon cache.
	 */
	private ArrayList<String> mIconNameList = new ArrayList<String>();
	/**
	 * Index into mThemeList of the entry whose icons are loaded; 0 means the defaults.
	 * ThemeIconOpen's posted runnable compares against it to drop stale results.
	 */
	private int mCurrThemeIndex;
	private ThemeManager mThemeManager;
	private boolean mApplyAll;
	private String mCurrThemeName;
	private static final String PREFIX_INSTALLER_PKG = "net.elrivo.themeinstaller.";
	/**
	 * Installer packages that still resolve the INSTALLER_MAIN action, filled by setupConfig. A
	 * 2.x theme without a parent is hidden while its installer is in this map.
	 */
	private HashMap<String, Boolean> mUnlicensedList = new HashMap<String, Boolean>();
	/**
	 * Every installed package whose name starts with PREFIX_INSTALLER_PKG, filled by setupConfig.
	 */
	private HashMap<String, Boolean> mInstalledList = new HashMap<String, Boolean>();
	/**
	 * Filled in parallel by initDefaultIconList: the class name of each IconMap entry, or its
	 * package name when the class name is null. mDefaultResId holds the matching drawable resource
	 * ids.
	 */
	private String[] mDefaultResString;
	private int[] mDefaultResId;
	private IThemeService mThemeService = null;
	private Button mTypeSelector;
	private String[] strType;
	/**
	 * These values are positions in the elrivo_iconedit_arrIcontype array and in the type popup.
	 */
	private static final int SELTYPE_ALL = 0;
	private static final int SELTYPE_THEME = 1;
	private static final int SELTYPE_ICONPACK = 2;
	/**
	 * While this is false, onCreate builds a ThemeManager directly and stores it in
	 * LauncherApplication.
	 */
	private static final boolean USE_SERVICE = false;
	private IconListAdapter mDefaultListAdapter;
	private IconListAdapter mThemeListAdapter;
	/**
	 * One of the SELTYPE_* values. mLoadingRunnable uses it to filter packages by type, and it
	 * indexes strType for the button text.
	 */
	private int mSelectorIndex;
	private static final String ICONPACK_PREVIEW_PATH = Environment
			.getExternalStorageDirectory() + "/themelauncher/iconpack_preview";
	private TextView mCurrentNum;
	private TextView mTotalNum;
	private static final String THM_EXTERNAL_ICONPACK_PATH = Environment
			.getExternalStorageDirectory() + "/themelauncher/iconpack";

	/**
	 * On connect, keeps the service interface and starts a theme list load on a new thread. On
	 * disconnect, only the reference is cleared.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mThemeService = IThemeService.Stub.asInterface(service);
			Log.d(TAG, "onServiceConnected : " + mThemeService);
			Thread th = new Thread(mLoadingRunnable);
			th.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mThemeService = null;
		}
	};

	/**
	 * Run on the UI thread from postThemeList. It builds a new ImageAdapter, whose hard preview
	 * cache starts empty, restores the selection to mCurrThemeIndex and shows the counter 1-based.
	 * For example, index 0 with 4 entries shows 1 and 4.
	 */
	private Runnable mSetAdapter = new Runnable() {

		@Override
		public void run() {
			if (mImgAdapter != null) {
				mImgAdapter = null;
			}
			mImgAdapter = new ImageAdapter(IconSelectForThemeActivity.this);
			mImgList.setAdapter(mImgAdapter);
			mImgList.setSelection(mCurrThemeIndex, true);
			mProgress.setVisibility(View.INVISIBLE);
			mImgList.setVisibility(View.VISIBLE);
			mCurrentNum.setText(String.valueOf(mCurrThemeIndex + 1));
			mTotalNum.setText(String.valueOf(mThemeList.size()));
		}
	};

	/**
	 * Runs on a worker thread. It fills a new local list instead of editing mThemeList, then hands
	 * that list to postThemeList so the adapter data changes only on the UI thread. The lock on
	 * mThemeList serializes loads started by setupConfig, the type popup and the service
	 * connection.
	 */
	Runnable mLoadingRunnable = new Runnable() {

		@Override
		public void run() {
			synchronized (mThemeList) {
				Log.d(TAG, "mLoadingRunnable");
				final ArrayList<ThemePackageInfo> themeList = new ArrayList<ThemePackageInfo>();
				// The default entry is added first, even when storage is unmounted, so the gallery
				// always has something at position 0.
				themeList.add(new ThemePackageInfo());

				if (!isExtUnmounted()) {
					List mPkgList = mThemeManager
							.loadInstalledThemePackageNames();
					String[] temp = (String[]) mPkgList
							.toArray(new String[0]);
					mCurrThemeName = mThemeManager.readCurrentThemeSetting();
					int i = 0;
					int length = temp.length;
					for (; i < length; ++i) {
						ThemePackageInfo tpi;
						tpi = mThemeManager.loadThemePackageInfo(temp[i]);
						// A package whose info cannot be loaded is deleted through ThmThemePackage
						// and left out of the list.
						if (tpi == null) {
							ThmThemePackage.deleteTheme(temp[i], false);
							continue;
						}
						// With SELTYPE_THEME, icon packs are skipped. With SELTYPE_ICONPACK, only
						// icon packs pass. SELTYPE_ALL lets every type through.
						if (mSelectorIndex == SELTYPE_THEME
								&& tpi.packageType
										.equalsIgnoreCase("iconpack")) {
							continue;
						}
						if (mSelectorIndex == SELTYPE_ICONPACK
								&& !(tpi.packageType
										.equalsIgnoreCase("iconpack"))) {
							continue;
						}
						Log.d(TAG, "pkgName:" + tpi.packageName
								+ " tpi.versionName : "
								+ tpi.versionName + " tpi:pakageType : "
								+ tpi.packageType);
						// Version 2.x themes are listed only when their installer package is
						// present. The installer name is PREFIX_INSTALLER_PKG plus the package
						// name up to ".thm", so "blue.thm" gives "net.elrivo.themeinstaller.blue".
						if (tpi.versionName.startsWith("2.")) {
							String pName = PREFIX_INSTALLER_PKG
									+ tpi.packageName.substring(0,
											tpi.packageName.indexOf(".thm"));
							// With a parent package, the installer is PREFIX_INSTALLER_PKG plus
							// parentPkgName. The theme is listed only if that installer is
							// installed and its component is disabled, where the component class
							// is the installer name plus "." plus the theme name. For parent
							// "pack" and "blue.thm", the class ends in "pack.blue".
							if (tpi.parentPkgName.length() > 1) {
								pName = PREFIX_INSTALLER_PKG
										+ tpi.parentPkgName;
								if (mInstalledList.containsKey(pName)) {
									PackageManager mPm = getPackageManager();
									int last = tpi.packageName
											.indexOf(".thm");
									ComponentName cn = new ComponentName(
											pName, pName
													+ "."
													+ tpi.packageName
															.substring(0,
																	last));
									if (mPm.getComponentEnabledSetting(cn) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
										mCurrThemeName.equals(tpi.packageName);
										themeList.add(tpi);
									}
								}
							} else if (!mUnlicensedList.containsKey(pName)
									&& mInstalledList.containsKey(pName)) {
								mCurrThemeName.equals(tpi.packageName);
								themeList.add(tpi);
							}
						} else {
							mCurrThemeName.equals(tpi.packageName);
							themeList.add(tpi);
						}
					}
					// mInit is set before posting, so from here on a type change in the popup
					// triggers a reload.
					mInit = true;
					postThemeList(themeList);
				} else {
					// With storage unmounted, only the default entry is posted, and the selection
					// index is set back to 0.
					postThemeList(themeList);
					mCurrThemeIndex = 0;
				}
			}
		}

	};

	/**
	 * Returns true when external storage is not in the "mounted" state, so callers test
	 * !isExtUnmounted() before reading the theme folders.
	 */
	private boolean isExtUnmounted() {
		return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Copies the worker's list into mThemeList on the UI thread and runs mSetAdapter in the same
	 * message. This way the gallery never sees a half-filled list.
	 */
	private void postThemeList(final ArrayList<ThemePackageInfo> list) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mThemeList.clear();
				mThemeList.addAll(list);
				mSetAdapter.run();
			}
		});
	}

	/**
	 * On a media mount or unmount broadcast, hides the gallery behind the spinner and reruns
	 * setupConfig. That resets the selection to the default entry and reloads the list.
	 */
	private BroadcastReceiver mExtMountedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mProgress.setVisibility(View.VISIBLE);
			mImgList.setVisibility(View.INVISIBLE);
			setupConfig();
		}
	};

	/**
	 * Dialog ids passed to showDialog. DLG_APPLY_ICONSET confirms change-all, DLG_APPLY_PROGRESS
	 * is shown while applyRunnable works, and DLG_SELECT_TYPE is the type popup.
	 */
	private static final int DLG_APPLY_ICONSET = 0;

	private static final int DLG_APPLY_PROGRESS = 1;

	private static final int DLG_SELECT_TYPE = 2;

	/**
	 * The progress dialog, captured in onPrepareDialog so mFinishRunnable can cancel it.
	 */
	private Dialog mApplyDlg;

	private Toast mToast;

	private GridView mIconGridView;

	/**
	 * Posted 1500 ms after the apply work ends. It closes the progress dialog, removes it from the
	 * managed dialogs and finishes the activity.
	 */
	private Runnable mFinishRunnable = new Runnable() {

		@Override
		public void run() {
			if (mApplyDlg != null) {
				mApplyDlg.cancel();
			}
			removeDialog(DLG_APPLY_PROGRESS);
			IconSelectForThemeActivity.this.finish();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.elrivo_iconselect_for_theme);
		// When true, a grid tap opens the change-all confirmation instead of returning the tapped
		// icon, and the subtitle is shown.
		mApplyAll = getIntent().getBooleanExtra("changeallicon", false);
		if (mApplyAll) {
			TextView tv = (TextView) findViewById(R.id.text_subtitle);
			if (tv != null) {
				tv.setVisibility(View.VISIBLE);
			}
		}
		
		mImgList = (Gallery) findViewById(R.id.gallery);
		mProgress = (ProgressBar) findViewById(R.id.loading);
		mIconLoading = (ProgressBar) findViewById(R.id.iconloading);
		mIconLoading.setVisibility(View.INVISIBLE);
		mCurrentNum = (TextView) findViewById(R.id.elrivo_settings_txt_current_num);
		mTotalNum = (TextView) findViewById(R.id.elrivo_settings_txt_total_num);

		if (!USE_SERVICE) {
			final LauncherApplication app = (LauncherApplication) getApplication();
			// A new ThemeManager replaces the application's instance each time this activity is
			// created.
			app.setThemeManager(new ThemeManager(this));
			mThemeManager = app.getThemeManager();
		}

		mImgList.setVisibility(View.INVISIBLE);
		mProgress.setVisibility(View.VISIBLE);
		mToast = new Toast(this);
		mImgList.setOnItemSelectedListener(this);
		mImgList.setOnItemClickListener(this);

		mTypeSelector = (Button) findViewById(R.id.typeSelector);
		strType = getResources().getStringArray(R.array.elrivo_iconedit_arrIcontype);
	    // Without the selector button, the type stays SELTYPE_ALL and the type popup cannot be
	    // opened.
	    if (mTypeSelector != null) {
	        mSelectorIndex = SELTYPE_ALL;
	        mTypeSelector.setText(strType[mSelectorIndex]);
	        mTypeSelector.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showDialog(DLG_SELECT_TYPE);
				}
			});
        }else{
			mSelectorIndex = SELTYPE_ALL;
		}
	    
	    // Must run before the adapter and name list below, because both read the lists and arrays
	    // it fills.
	    initDefaultIconList();
	    
	    mDefaultListAdapter = new IconListAdapter(IconSelectForThemeActivity.this, 0, mDefaultIconList);

	    // Names are copied in IconMapFactory order so they line up index for index with
	    // mDefaultAllIconList, as apply requires.
	    mIconNameList.clear();
	    for(String str : mDefaultResString) {
			mIconNameList.add(str);
		}
	    
	    mIconGridView = (GridView) findViewById(R.id.icongridview);
	    mIconGridView.setAdapter(mDefaultListAdapter);
	    mIconGridView.setOnItemClickListener(new OnItemClickListener() {
	        
	    	@Override
	        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
	            
	            if (mApplyAll) {
	                showDialog(DLG_APPLY_ICONSET);
	            }else{
	                Drawable d = null;
	                // Entry 0 takes the tapped drawable from the default adapter, and any other
	                // entry takes it from the theme adapter set by r. Both adapters hold only
	                // distinct icons.
	                if (mCurrThemeIndex == 0) {
	                	d = mDefaultListAdapter.getItem(pos);
	                }else{
	                	d = mThemeListAdapter.getItem(pos);
	                }
	                // The bitmap is copied to a mutable ARGB_8888 bitmap. It is returned as PNG at
	                // quality 100 under the extra key "data" with RESULT_OK.
	                Bitmap b = ((BitmapDrawable)d).getBitmap().copy(Bitmap.Config.ARGB_8888, true);

	                ByteArrayOutputStream stream = new ByteArrayOutputStream();
	                if (b != null) {
	                    b.compress(Bitmap.CompressFormat.PNG, 100, stream);
	                    byte[] icon = stream.toByteArray();
	                    Intent i = new Intent();
	                    Bundle extras = new Bundle();
	                    extras.putByteArray("data", icon);
	                    i.putExtras(extras);
	                    IconSelectForThemeActivity.this.setResult(RESULT_OK, i);
	                }else{
	                    IconSelectForThemeActivity.this.setResult(RESULT_CANCELED);
	                }
	                IconSelectForThemeActivity.this.finish();
	            }
	        }
	    });

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry file URIs, so the filter only matches once the "file" data scheme
		// is added.
		filter.addDataScheme("file");    
		registerReceiver(mExtMountedReceiver, filter);

		// Builds the installer maps and starts the first theme list load.
		setupConfig();
	}
	
    /**
     * Both overloads record the progress dialog for mFinishRunnable. The fall-through into default
     * has no effect.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case DLG_APPLY_PROGRESS:
                mApplyDlg = dialog;
            default:
                break;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DLG_APPLY_PROGRESS:
                mApplyDlg = dialog;
            default:
                break;
        }
        super.onPrepareDialog(id, dialog);
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	// Sends the single-argument callback to the Bundle overload with null args, so both paths
    	// build the same dialogs.
    	return onCreateDialog(id,null);
	}
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case DLG_APPLY_ICONSET:
                // Every close path calls removeDialog, so the next showDialog builds a new dialog
                // with its checkbox in the default state.
                dialog = new CustDlg.Builder(this)
                .setCheckbox()
                .setIcon(R.drawable.elrivo_settings_help_title)
                .setTitle(R.string.elrivo_iconselectfortheme_popup_changeall_title)
                .setMessage(R.string.elrivo_iconselectfortheme_popup_changeall_msg)
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(DLG_APPLY_ICONSET);
                    }
                })
                .setNegativeButton(getString(R.string.elrivo_settings_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DLG_APPLY_ICONSET);
                    }
                })
                .setPositiveButton(getString(R.string.elrivo_settings_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DLG_APPLY_ICONSET);
                        showDialog(DLG_APPLY_PROGRESS);
                        // The checkbox state is stored in the shared applyRunnable before its
                        // thread starts. It is later passed as the last argument of
                        // updateIconArray.
                        if (((CustDlg)dialog).getChecked()) {
                        	Log.d("xxx", " checked.....");
                        	applyRunnable.setChecked(true);
                        }else{
                        	Log.d("xxx", " Not  checked.....");
                        	applyRunnable.setChecked(false);
                        }
                        new Thread(applyRunnable).start();
                    }
                })
                .create();
                break;
            case DLG_APPLY_PROGRESS:
                dialog = new CustDlg.Builder(this)
                .setIcon(0)
                .setProgressDialog()
                .create();
                break;
            case DLG_SELECT_TYPE:
            	// Picking a different type resets the selection to the default entry and reloads
            	// the list once a first load has finished. It also puts the default icons and
            	// names back in the grid. Picking the current type only closes the popup.
            	IconSelectCustPopupDlg dlg = new IconSelectCustPopupDlg(this, mSelectorIndex);
            	dialog =  dlg;
                dlg.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int pos, long id) {
						removeDialog(DLG_SELECT_TYPE);
						if (mSelectorIndex != pos) {
							mCurrThemeIndex = 0;
							mSelectorIndex = pos;
							mTypeSelector.setText(strType[mSelectorIndex]);	
							if (mInit) {
								Thread th = new Thread(mLoadingRunnable);
								th.start();
							}
							// default 를 읽어 들임
							mIconGridView.setAdapter (mDefaultListAdapter);
							mIconNameList.clear();
						    for(String str : mDefaultResString) {
								mIconNameList.add(str);
							}
						}

					}
            	});
                dlg.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						removeDialog(DLG_SELECT_TYPE);
					}
                });
                
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
	    // Selection only moves the counter; icons load on click.
	    int idx = getPos(pos);
		mCurrentNum.setText(String.valueOf(idx + 1));
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
	    int idx = getPos(pos);
		// A click on the entry that is already loaded does nothing.
		if (mCurrThemeIndex != idx) {
		    // 선택된 테마의 아이콘들을 읽어들임
			mCurrThemeIndex = idx;
			
			mIconGridView.setVisibility(View.INVISIBLE);
	
			mIconLoading.setVisibility(View.VISIBLE);
			// Default 가 선택 되었을 경우에는 아이콘 리스트를 default 걸로 셋팅 한다.
			if (idx <= 0) {
			    // The theme bitmaps are recycled before switching back. mThemeIconList holds the
			    // same drawables, so it only needs clearing.
			    clearIconList(mThemeAllIconList);
				mThemeIconList.clear();
				
				mIconGridView.setAdapter(mDefaultListAdapter);
				mIconNameList.clear();
				for(String str : mDefaultResString) {
					mIconNameList.add(str);
				}

			    mIconLoading.setVisibility(View.INVISIBLE);
				mIconGridView.setVisibility(View.VISIBLE);
				return;	
			}else{
			    clearIconList(mThemeAllIconList);
				mThemeIconList.clear();
				// Names are cleared too, so keys from the old theme cannot mix with those of the
				// new one while ThemeIconOpen runs.
				mIconNameList.clear();
				// The archive is read on a worker thread. The grid is filled later by r through
				// mHandler.
				ThemeIconOpen ti = new ThemeIconOpen(this, idx);
				ti.start();
			}
		}
	}

	/**
	 * Grid adapter that shows each drawable in a square ImageView and reuses the recycled view it
	 * is given.
	 */
	class IconListAdapter extends ArrayAdapter<Drawable> {

		private List<Drawable> mList;

		private LayoutInflater mInflater;

		private Context mCtx;

		public IconListAdapter(Context context, int textViewResourceId,
				List<Drawable> list) {

			super(context, textViewResourceId, list);
			mCtx = context;
			mInflater = (LayoutInflater) getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			this.mList = list;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			ImageView iv;
			if (v == null) {
				// The cell side comes from a pixel dimension used for both width and height.
				// FIT_CENTER scales each icon to fit inside that square.
				int iconSize = getResources().getDimensionPixelSize(R.dimen.elrivo_iconmaker_gridicon_size_for_theme);
				
				iv = new ImageView(mCtx);
				iv.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setPadding(2, 2, 2, 2);
			} else {
				iv = (ImageView) v;
			}
			// Background and image are set on every call, because a recycled view still holds the
			// previous icon.
			iv.setBackgroundResource(R.drawable.elrivo_iconselect_fro_theme_icon_bg);
			iv.setImageDrawable(mList.get(pos));
			return iv;
		}
	}

	/**
	 * Gallery adapter over mThemeList. It builds preview tiles with a type label drawn at the top
	 * left and keeps them in a DrawableCache. The cache is created on first use and dropped in
	 * onPause.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		
		private DrawableCache mDrawableCache;
		
		private LayoutInflater mInflater;

		public ImageAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return mThemeList.size();
		}

		public Object getItem(int position) {
			return getPos(position);
		}

		public long getItemId(int position) {
			return getPos(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Drawable d = null;
			
			int pos = getPos(position);

			if (convertView == null) {
				 convertView = mInflater.inflate(R.layout.elrivo_themelist_item, parent, false);
			}
			
			View iv = convertView.findViewById(R.id.elrivo_preview);
			
			if (mDrawableCache == null) {
				mDrawableCache = new DrawableCache();
			}
			
			// Default tile: a mutable RGB_565 copy of the resource image with the theme label
			// drawn at 0,0, cached under "default".
			if (pos == 0) {
				d = mDrawableCache.getDrawableFromCache("default");
				if (d == null) {
					Bitmap o = BitmapFactory.decodeResource(mContext.getResources(),
							R.drawable.elrivo_themelist_default);
					
					Bitmap b = o.copy(Bitmap.Config.RGB_565, true);
					Canvas c = new Canvas(b);
					Drawable d1 = mContext.getResources().getDrawable(R.drawable.elrivo_settings_label_theme);
					BitmapDrawable label_bd = (BitmapDrawable)d1;
					c.drawBitmap(label_bd.getBitmap(), 0, 0, new Paint());
					d = new BitmapDrawable(mContext.getResources(), b);

					mDrawableCache.addDrawableToCache("default", d);
				}
					
				iv.setBackgroundDrawable(d);
			} else {
				// A position past the end is clamped to the last entry. If that leaves position 0
				// or below, null is returned instead of a view.
				if (pos >= mThemeList.size()) {
					pos = mThemeList.size() - 1;
				}
				if (pos <= 0) {
					convertView = null;
				}else{
					String pkgName = mThemeList.get(pos).packageName;
					// The cache key and folder name are the package name cut before ".thm". For
					// example, "blue.thm" gives "blue", which leads to PREVIEW_FOLDER_PATH +
					// "/blue/theme_preview_thumbnail.png".
					String themeName = pkgName.substring(0, pkgName.indexOf(PREVIEW_THM_EXT));
					String packageType = mThemeList.get(pos).packageType;

					d = mDrawableCache.getDrawableFromCache(themeName);
					if (d == null) {
						// PREVIEW_FOLDER_PATH 로 패키지 명으로 파일명을 조립한다.
						StringBuffer imgPathBuf = new StringBuffer();
						Drawable d1;
						// Icon packs read their preview from ICONPACK_PREVIEW_PATH and get the
						// icon pack label; every other type uses the theme folder and label.
						if (packageType.equalsIgnoreCase("iconpack")) {
							imgPathBuf.append(ICONPACK_PREVIEW_PATH);
							d1 = mContext.getResources().getDrawable(R.drawable.elrivo_settings_label_iconpack);
						}else{
							imgPathBuf.append(PREVIEW_FOLDER_PATH);
							d1 = mContext.getResources().getDrawable(R.drawable.elrivo_settings_label_theme);
						}
						BitmapDrawable label_bd = (BitmapDrawable)d1;

						imgPathBuf.append("/");
						imgPathBuf.append(themeName);
						// preview 파일명은 현재 고정된 것을 쓰고 있다. 
						imgPathBuf.append("/theme_preview_thumbnail.png");
						String imgPathStr = imgPathBuf.toString();
						// 비트맵을 읽어들임
						Options bfo = new BitmapFactory.Options();
						bfo.inPreferredConfig = Bitmap.Config.RGB_565;
						bfo.inScreenDensity = DisplayMetrics.DENSITY_DEVICE;
						Bitmap o = BitmapFactory.decodeFile(imgPathStr, bfo);
						// A missing or undecodable thumbnail falls back to the default tile image.
						// Either way the copy below gets the label.
						if (o == null) {
							o = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.elrivo_themelist_default);
						}
						
						Bitmap b = o.copy(Bitmap.Config.RGB_565, true);
						// The source is recycled after copying, so only the labelled mutable copy
						// stays in memory.
						o.recycle();
						Canvas c = new Canvas(b);
						c.drawBitmap(label_bd.getBitmap(), 0.0f, 0.0f, new Paint());
						
						d = new BitmapDrawable(mContext.getResources(), b);
						mDrawableCache.addDrawableToCache(themeName, d);
					}
					
					iv.setBackgroundDrawable(d);
				}
			}
			return convertView;
		}
	}

	/**
	 * Two-level cache. Up to 16 drawables are held strongly in access order, and evicted ones move
	 * to a soft-reference map that the garbage collector may clear.
	 */
	static class DrawableCache {
	    private static final int HARD_CACHE_CAPACITY = 16;
	    private static final int DELAY_BEFORE_PURGE = 10 * 1000;

	    // Hard cache, with a fixed maximum capacity
	    private final HashMap<String, Drawable> sHardDrawableCache = new LinkedHashMap<String, Drawable>(
	            HARD_CACHE_CAPACITY / 2, 0.75f, true) {

	        @Override
	        protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {
	            if (size() > HARD_CACHE_CAPACITY) {
	                // Entries push-out of hard reference cache are transferred to soft reference cache
	                sSoftDrawableCache.put(eldest.getKey(), new SoftReference<Drawable>(eldest.getValue()));
	                return true;
	            } else
	            	return false;
	        }
	    };
		
	    // Soft cache for drawables kicked out of hard cache
	    static final ConcurrentHashMap<String, SoftReference<Drawable>> sSoftDrawableCache =
	        new ConcurrentHashMap<String, SoftReference<Drawable>>(HARD_CACHE_CAPACITY / 2);		
		private final Handler purgeHandler = new Handler();
		
		private void addDrawableToCache(String url, Drawable drawable) {
	        // Add to the cache
	        if (drawable != null) {
	            synchronized (sHardDrawableCache) {
	                sHardDrawableCache.put(url, drawable);
	            }
	        }
	    }
		
	    /**
	     * A hard hit is moved to the most recent end and returned. A soft hit is returned without
	     * being promoted back to the hard map. A cleared soft reference is removed. Returns null
	     * when the key is in neither map.
	     */
	    private Drawable getDrawableFromCache(String url) {
	        // First try the hard reference cache
	        synchronized (sHardDrawableCache) {
	            final Drawable bitmap = sHardDrawableCache.get(url);
	            if (bitmap != null) {
	                // Drawable found in hard cache
	                // Re-insert the element so that it is removed last
	                sHardDrawableCache.remove(url);
	                sHardDrawableCache.put(url, bitmap);
	                return bitmap;
	            }
	        }

	        // Then try the soft reference cache
	        SoftReference<Drawable> drawableReference = sSoftDrawableCache.get(url);
	        if (drawableReference != null) {
	            final Drawable bitmap = drawableReference.get();
	            if (bitmap != null) {
	                // Drawable found in soft cache
	                return bitmap;
	            } else {
	                // Soft reference has been Garbage Collected
	                sSoftDrawableCache.remove(url);
	            }
	        }

	        return null;
	    }
	    
	    public void clearCache() {
			sHardDrawableCache.clear();
	        sSoftDrawableCache.clear();
		}
	}
	
	/**
	 * Returns the position unchanged, so every gallery position is used directly as an mThemeList
	 * index.
	 */
	private int getPos(int pos) {
		return pos;
	}
	
	/**
	 * True when any bitmap in the list matches b under sameAs. An empty list gives false, and each
	 * element must be a BitmapDrawable.
	 */
	private boolean isSameAs(ArrayList<Drawable> ar, Bitmap b) {
		boolean ret=false;
		Drawable d;
		BitmapDrawable bd;
		for (int i=0; i<ar.size(); ++i) {
			d = ar.get(i);
			bd = (BitmapDrawable)d;
			if (sameAs(b, bd.getBitmap())) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	/**
	 * Bitmap.sameAs is used from SDK 12. Otherwise, bitmaps match when their config, size and
	 * compared pixels are equal.
	 */
	private boolean sameAs(Bitmap src, Bitmap dst) {
		boolean ret = false;
		if (Build.VERSION.SDK_INT >= 12) {
			ret = src.sameAs(dst);
		}else{
			// Returns false when config or size differ, or at the first differing pixel. Equal
			// bitmaps need every pixel compared: 48 by 48 means 2304 getPixel pairs.
			if (src.getConfig() == dst.getConfig() &&
				src.getWidth() == dst.getWidth() &&
				src.getHeight() == dst.getHeight()) {
				int w = src.getWidth();
				int h = src.getHeight();
				for (int y=0; y<h; ++y) {
					for (int x=0; x<w; ++x) {
						if (src.getPixel(x, y) != dst.getPixel(x, y)) {
							return ret;
						}
					}
				}
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Worker thread that reads the icons of one archive. The ThemePackageInfo is captured in the
	 * constructor on the UI thread, so later list changes cannot alter which archive is read.
	 */
	class ThemeIconOpen extends Thread {
		private int mIdx;
		private ZipFile mZipFile;
		private ThemePackageInfo mTpi;

		public ThemeIconOpen(Context c, int i) {
			this.mIdx = i;
			this.mTpi = mThemeList.get(i);
		}
		
		@Override
		public void run() {
			super.run();
			StringBuffer filePathBuf = new StringBuffer();

			ThemePackageInfo tpi = mTpi;
			String filePath;
			if (tpi.packageType.equalsIgnoreCase("iconpack")) {
				filePathBuf.append(THM_EXTERNAL_ICONPACK_PATH);
			}else{
				filePathBuf.append(THM_EXTERNAL_FOLDER_PATH);
			}
			filePathBuf.append(File.separator);
			filePathBuf.append(tpi.packageName);
			filePath = filePathBuf.toString();
			// Results are gathered in local lists rather than the shared fields, because the UI
			// thread may switch entries while this runs.
			final ArrayList<String> names = new ArrayList<String>();
			final ArrayList<Drawable> icons = new ArrayList<Drawable>();
			final ArrayList<Drawable> allIcons = new ArrayList<Drawable>();
			
			try {
				// Opened with the ThemeManager's DRM key. An open or read failure goes to the
				// IOException handler, and whatever was collected so far is still posted.
				mZipFile = new ZipFile(new File(filePath), 1, mThemeManager.getDrmKey());
				Enumeration<? extends ZipEntry> enumeration = mZipFile.entries();

				while (enumeration.hasMoreElements()) {
					ZipEntry entry = enumeration.nextElement();
					
					// Only entries whose path contains "elrivo_appicon_" are icons. Keys containing
					// "net_elrivo_" are skipped.
					String keyStr = findIconEntry(entry.getName(), "elrivo_appicon_");
					if (keyStr != null) {
						if (keyStr.contains("net_elrivo_")) {
							continue;
						}
						// Every decoded entry adds one name and one allIcons slot. This keeps
						// index i of mIconNameList matching index i of mThemeAllIconList.
						// mThemeIconList holds only distinct bitmaps, for display.
						InputStream is = mZipFile.getInputStream(entry);
						Drawable d = makeDrawableFromInputStream(is, entry.getName());
						// An entry whose decode returns null adds nothing to any list, so names
						// and allIcons stay aligned.
						BitmapDrawable bd = (BitmapDrawable)d;
						if (d != null) {
							names.add(keyStr);
							if (!isSameAs (allIcons, bd.getBitmap())) {
								icons.add(d);
							}
							allIcons.add(d);
						}
					}
				}

			} catch (IOException e) {
				Log.e(TAG, "cannot open theme archive : " + filePath, e);
			}
			// The lists that the grid and apply read change on the UI thread, and only while this
			// theme is still the chosen one.
			mHandler.post(new Runnable() {
				public void run() {
					// If another entry was clicked meanwhile, these bitmaps are recycled and the
					// current grid is left alone.
					if (mCurrThemeIndex != mIdx) {
						clearIconList(allIcons);
						return;
					}
					mIconNameList.addAll(names);
					mThemeIconList.addAll(icons);
					mThemeAllIconList.addAll(allIcons);
					r.run();
				}
			});
		}
	}
	
	/**
	 * Builds a new grid adapter over mThemeIconList and shows the grid. ThemeIconOpen calls it
	 * only after the shared lists are filled.
	 */
	Runnable r = new Runnable() {
			
		@Override
		public void run() {
			mThemeListAdapter = new IconListAdapter(IconSelectForThemeActivity.this, 0, mThemeIconList);
	
		    mIconGridView.setAdapter (mThemeListAdapter);
			
			mIconLoading.setVisibility(View.INVISIBLE);
			mIconGridView.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Only names ending in ".png" or ".jpg" are decoded; others return null. inDensity 240 with
	 * inTargetDensity set to the device density makes the decoder scale by their ratio.
	 * OutOfMemoryError kills the process, and NullPointerException leaves the result null.
	 */
	private Drawable makeDrawableFromInputStream(InputStream is, String entryName) {
		Drawable d = null;
		if (entryName.endsWith(".png") || 
			entryName.endsWith(".jpg") ){
			
    		Options bfo = new Options();
    		bfo.inPreferredConfig = Bitmap.Config.RGB_565;
    		bfo.inDensity = 240;
			bfo.inTargetDensity = DisplayMetrics.DENSITY_DEVICE;
			
            try {
				d = Drawable.createFromResourceStream (null, null, is, entryName, bfo);
			} catch (OutOfMemoryError e) {
				Log.d (TAG, "OutOfMemoryError!!");
	           	Process.killProcess(Process.myPid());            	
			} catch (NullPointerException  e) {
				Log.d (TAG, "NullPointerException!!");
			}

 		}
		return d;
	}
	
	/**
	 * Turns an entry path into an icon key. It keeps the text after the last "/", drops ".9.png"
	 * or ".png", then removes findPrefix's length from the front. For example,
	 * "res/drawable/elrivo_appicon_com_android_phone.png" gives "com_android_phone". Returns null
	 * when the path lacks the prefix.
	 */
	private String findIconEntry (String entryName, String findPrefix) {
		String keyStr = entryName;
		if (keyStr.contains(findPrefix)) {
			int i = keyStr.lastIndexOf("/");
			keyStr = keyStr.substring(i+1);
			if (keyStr.length() > 0) {
				i = keyStr.indexOf(".9.png");
				if (i > 0) {
					keyStr = keyStr.substring(0, i);
				}else{
					int i1 = keyStr.indexOf(".png");
					if (i1 > 0) {
						keyStr = keyStr.substring(0, i1);
					}
				}
			}
		} else {
			keyStr = null; 
		}
		if (keyStr != null) {
			keyStr = keyStr.substring(findPrefix.length());
		}
		return keyStr;
	}
	
	@Override
	protected void onDestroy() {
		// Only theme bitmaps are recycled. Default drawables come from resources, so their lists
		// are just cleared.
		unregisterReceiver(mExtMountedReceiver);
		mUnlicensedList.clear();
		mInstalledList.clear();
		clearIconList(mThemeAllIconList);
		mThemeIconList.clear();
		mDefaultAllIconList.clear();
        mDefaultIconList.clear();
		super.onDestroy();
	}

	/**
	 * Each element must be a BitmapDrawable. Already recycled bitmaps are skipped, so a drawable
	 * listed twice is recycled once, and the list is emptied at the end.
	 */
	private void clearIconList(ArrayList<Drawable> l) {
		BitmapDrawable bd;
        for (Drawable icon : l) {
            bd = (BitmapDrawable) icon;
            if (!bd.getBitmap().isRecycled()) {
                bd.getBitmap().recycle();
            }			
        }  	    
        l.clear();
	}
	
	/**
	 * One instance shared by every apply. setChecked must be called before each thread start.
	 */
	applyRunnableClass applyRunnable = new applyRunnableClass() ;
	
	class applyRunnableClass implements Runnable {
		private boolean mChecked = false;
		
		void setChecked(boolean b) {
			mChecked = b;
		}
		@Override
		public void run() {
			IconCacheDbAdapter icAdapter = new
					IconCacheDbAdapter(IconSelectForThemeActivity.this);
			icAdapter.open();
		
			ArrayList<Drawable> updateIconList = new ArrayList<Drawable>();
			ArrayList<String> updateClassList = new ArrayList<String>();
			
			ArrayList<Drawable> dList;
		    // Default 가 선택된 경우는 mDefaultAllIconList 에서 바꾸도록 함
		    if (mCurrThemeIndex > 0) {
                dList = mThemeAllIconList;
		    }else{
                dList = mDefaultAllIconList;
		    }
		    for (int i=0; i<mIconNameList.size(); ++i) {
		    	String className = mIconNameList.get(i).replace('_', '.');
	            
	            String keyClsName = icAdapter.isExistClass(className);
		        if (keyClsName != null) {
			        // Uses the all-icons list rather than the distinct one, because only it is
			        // index-aligned with mIconNameList.
			        updateIconList.add (dList.get(i));
		    	    updateClassList.add(keyClsName);
		        }
		    }
		    // The database update and reload broadcast happen only when at least one class
		    // matched. The broadcast carries the matched keys as a String array.
		    if (updateIconList.size() > 0) {
		        icAdapter.updateIconArray(updateClassList, updateIconList, mChecked);	 
		        Intent reloadLauncher = new Intent("net.elrivo.butterfly.ACTION_RELOAD_ICON");
	        	String[] strArray = updateClassList.toArray(new String[updateClassList.size()]);
		        reloadLauncher.putExtra("net.elrivo.butterfly.RELOAD_CLASS_NAME", strArray);
		        sendBroadcast(reloadLauncher);
		    }
		    // The finish is scheduled on the UI thread 1500 ms later whether or not anything
		    // matched. The database is closed right after.
		    mHandler.postDelayed(mFinishRunnable, 1500);
		    icAdapter.close();
		}
	}

	/**
	 * Fills the name and resource-id arrays from IconMapFactory, then loads each drawable. The
	 * all-list gets every drawable. The distinct list gets a separate getDrawable result only when
	 * its bitmap differs from every earlier one.
	 */
	private void initDefaultIconList() {
        // Load Default Icons.
        IconMap[] sIconMap = IconMapFactory.getIconMap();
	    mDefaultResString = new String[sIconMap.length];
	    mDefaultResId = new int[sIconMap.length];
        for (int i=0; i<sIconMap.length; ++i) {
            IconMap im = sIconMap[i];
            if (im.mClassName != null) {
            	 mDefaultResString[i] = im.mClassName;
	    	}else{
				mDefaultResString[i] = im.mPackageName;
	    	}
         	mDefaultResId[i] = im.mResid;
        }
        Resources res = getResources();
        for (int i : mDefaultResId) {
        	Drawable d = res.getDrawable(i);

        	if (!isSameAs (mDefaultAllIconList, ((BitmapDrawable)d).getBitmap())) {
				mDefaultIconList.add (res.getDrawable(i));
			}
        	mDefaultAllIconList.add (d);
  		}

	}	
    
    /**
     * Empties both preview caches, including the shared soft map, and drops the cache.
     * ImageAdapter creates a new one on its next getView.
     */
    protected void onPause() {
    	super.onPause();
    	if ((mImgAdapter != null) && (mImgAdapter.mDrawableCache != null)) {
    		mImgAdapter.mDrawableCache.clearCache();
    		mImgAdapter.mDrawableCache = null;
    	}
    }

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {		
		// Shows a long toast when storage is unmounted, cancelling any earlier one first. The list
		// itself is reloaded by the media receiver.
		if (isExtUnmounted()) {
			mToast.cancel();
			CustToastHelper.showLong(mToast, getLayoutInflater(), getResources().getString(R.string.elrivo_sdcard_unstart));
		}
		super.onResume();
	}
	
    /**
     * Resets to the default entry and rebuilds both installer maps from PackageManager, then
     * starts a load thread. The maps must be complete before the thread starts, because the loader
     * reads them.
     */
    private void setupConfig() {
		mCurrThemeIndex = 0;
    	PackageManager mPm = getPackageManager();
        Intent main = new Intent("net.elrivo.action.INSTALLER_MAIN");
        List<ResolveInfo> apps = mPm.queryIntentActivities(main, 0);
        mUnlicensedList.clear();
        // 라이선스 관련
        for (ResolveInfo ri : apps) {
        	// Only activities whose package starts with PREFIX_INSTALLER_PKG are recorded as still
        	// answering INSTALLER_MAIN.
        	if(ri.activityInfo.packageName.startsWith(PREFIX_INSTALLER_PKG)) {
        		mUnlicensedList.put(ri.activityInfo.packageName, true);
        	}
        }
        List<PackageInfo> packAppInfos = mPm.getInstalledPackages(0); 
       	mInstalledList.clear();
        for (PackageInfo pi : packAppInfos) {
        	if(pi.packageName.startsWith(PREFIX_INSTALLER_PKG)) {
        		mInstalledList.put(pi.packageName, true);
        	}
        }			

    	Thread th = new Thread(mLoadingRunnable);
		th.start();  
	}
    
    @Override
    public void onBackPressed() {
    	    super.onBackPressed();
    }
}
