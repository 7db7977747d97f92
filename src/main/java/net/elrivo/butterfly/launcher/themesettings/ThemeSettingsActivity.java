/*
 * Shows the installed launcher themes in a horizontal gallery, lets the user preview, apply or
 * delete one, and edits the "liveback" preferences. setupConfig first scans installed packages
 * into two maps, then starts mLoadingRunnable on a worker thread. That thread builds the theme
 * list with a default entry at index 0 and hands it to the main thread through mHandler, where
 * mSetAdapter rebuilds the gallery. Applying a theme shows a progress dialog and runs ThemeManager
 * on a worker thread. mFinishRunnable ends the wait, either 100 ms after an APPLY_THEME_OPEN
 * broadcast or after a 35 s timeout. It then checks whether another home app is the default before
 * finishing the task.
 */
package net.elrivo.butterfly.launcher.themesettings;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.elrivo.butterfly.launcher.IconServiceForSettings;
import net.elrivo.butterfly.launcher.Launcher;
import net.elrivo.butterfly.launcher.LauncherApplication;
import net.elrivo.butterfly.launcher.R;
import net.elrivo.butterfly.launcher.themeservice.IThemeService;
import net.elrivo.butterfly.launcher.themeservice.ThemeManager;
import net.elrivo.butterfly.launcher.themeservice.ThemePackageInfo;
import net.elrivo.butterfly.launcher.themeservice.ThmThemePackage;

public class ThemeSettingsActivity extends Activity implements
        AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "ThemeSettings";
    private static final boolean USE_SERVICE = false;
    /**
     * Package-name prefix shared by the separate theme installer apps; setupConfig filters
     * packages with it, and the loader and delete broadcast build installer names from it.
     */
    private static final String PREFIX_INSTALLER_PKG = "net.elrivo.themeinstaller.";
    /**
     * Longest wait for a theme apply, in milliseconds (35 000): applyTheme posts mFinishRunnable
     * with this delay so the progress dialog closes even if no APPLY_THEME_OPEN broadcast arrives.
     */
    private static final long APPLY_TIMEOUT = 35 * 1000;

    public static final String APPLY_THEME_OPEN = "net.elrivo.butterfly.launcher.APPLY_THEME_OPEN";
    /**
     * Short delay between receiving APPLY_THEME_OPEN and running mFinishRunnable; the receiver
     * cancels the pending 35 s timeout before posting this one, so mFinishRunnable is queued only
     * once.
     */
    private static final long APPLY_DELAY_TIME = 100;

    private ThemeManager mThemeManager;

    /**
     * Root folder of per-theme preview thumbnails; ImageAdapter appends "/<theme
     * name>/theme_preview_thumbnail.png".
     */
    private static final String PREVIEW_FOLDER_PATH = Environment
            .getExternalStorageDirectory() + "/themelauncher/previews";
    /**
     * Same layout as PREVIEW_FOLDER_PATH, but used for entries whose packageType is "iconpack".
     */
    private static final String ICONPACK_PREVIEW_PATH = Environment
            .getExternalStorageDirectory() + "/themelauncher/iconpack_preview";
    private static final String PREVIEW_THM_EXT = ".thm";
    private static final String SHOPLINK_URL = "http://shop.example/butterfly/getShop.action";
    private static final String MANUAL_URL_KO = "http://manual.example/jsp/themeservice/manual/butterfly/ko/page_main.html";
    private static final String MANUAL_URL_EN = "http://manual.example/jsp/themeservice/manual/butterfly/en/page_main.html";

    /**
     * Gallery model: index 0 is an empty ThemePackageInfo standing for the built-in default look,
     * and every later entry is a loaded theme; it is replaced as a whole on the main thread by
     * postThemeList.
     */
    private ArrayList<ThemePackageInfo> mThemeList = new ArrayList<ThemePackageInfo>();
    /**
     * List index of the theme currently applied, or -1 when the loader found none; applyBtnSetText
     * compares the selected index with it to show the "used" state.
     */
    private int mCurrSettedIndex = -1;
    /**
     * Package name of the applied theme as reported by ThemeManager; the loader compares each
     * theme's packageName with it, and a delete result uses it to find the applied entry's new
     * index.
     */
    private String mCurrThemeName;

    /**
     * Index the gallery selects after loading; setupConfig resets it to 0 and the loader moves it
     * to the applied theme.
     */
    private int mCurrThemeIndex;
    /**
     * Index passed to the last detail screen, kept so the apply button can be refreshed when that
     * screen returns.
     */
    private int mClickedIndex = -1;
    /**
     * True when the activity was started with the theme-detail action; mSetAdapter then opens the
     * detail screen for list index 1 right after loading.
     */
    private boolean mDetailMode;

    private ImageAdapter mImgAdapter;
    private Gallery mImgList;
    private TextView mCurrentNum;
    private TextView mTotalNum;
    private ProgressBar mProgress;

    private boolean mTypePage;
    private Button mBtnHelp;
    private Button mBtnGuide;
    private Button mBtnApply;
    private ImageView mShopLink;
    /**
     * Chooses where the 3G confirmation dialog sends the user: 0 opens the manual page, 1 opens
     * the shop link.
     */
    private int mLinkUrl;

    private CheckBox mCheckLivebackActivated;
    private CheckBox mCheckLivebackPageRolling;
    private LinearLayout mLayoutLiveback;
    private LinearLayout mLayoutRolling;
    /**
     * Progress dialog instance captured in onPrepareDialog so mFinishRunnable can cancel it.
     */
    private Dialog mApplyDlg;
    /**
     * Created on the activity's main thread, so runnables posted here touch views there.
     */
    private Handler mHandler = new Handler();
    /**
     * Installer packages with the prefix that still expose an INSTALLER_MAIN activity; a version-2
     * theme without a parent is hidden while its installer is in this map.
     */
    private HashMap<String, Boolean> mUnlicensedList = new HashMap<String, Boolean>();
    /**
     * Every installed package whose name starts with the installer prefix; a version-2 theme is
     * listed only if its installer package is in this map.
     */
    private HashMap<String, Boolean> mInstalledList = new HashMap<String, Boolean>();

    private SharedPreferences mPrefs;
    private Toast mToast;
    private boolean mIsLivebackPageRolling;
    private boolean mIsLivebackContentExist;
    private boolean mIsLivebackActivated;

    public static final boolean ISROLLING = false;
    public static final String ACTION_THEME_SETTING_CHANGED = "net.elrivo.butterfly.launcher.THEME_SETTING_CHANGED";
    public static final String PREFERENCES_LIVEBACK = "liveback";
    public static final String PREFERENCES_THEME_SETTING_LIVEBACK_CONTENT_EXIST = "theme_setting_liveback_content_exist";
    public static final String PREFERENCES_THEME_SETTING_LIVEBACK_ACTIVATED = "theme_setting_liveback_activated";
    public static final String PREFERENCES_THEME_SETTING_LIVEBACK_PAGE_ROLLING = "theme_setting_liveback_page_rolling";
    public static final String PREFERENCES_THEME_SETTING_LIVEBACK_PAGE_TYPE = "theme_setting_liveback_page_type";
    public static final String PREFERENCES_THEME_SETTING_3G_CONNECT_CONFIRM = "theme_setting_3g_connect_confirm";

    public static final String EXTRA_LIVEBACK_SETTING_CHANGED = "net.elrivo.butterfly.launcher.CHANGED_LIVEBACK";
    public static final String EXTRA_ROLLING_SETTING_CHANGED = "net.elrivo.butterfly.launcher.CHANGED_ROLLING";

    public static final String ACTION_APPLICATION_DETAILS_SETTINGS = "android.settings.APPLICATION_DETAILS_SETTINGS";
    private static final String ACTION_THEME_SHOP_CHECK = "net.elrivo.butterfly.shop.intent.action.ACTION_MAIN";
    private static final String THEME_DELETE = "net.elrivo.action.THEME_DELETE";

    /**
     * Request code for ThemeDetailActivity; its result code 1 means apply, 2 means delete.
     */
    private static final int REQ_START_THEME_DETAIL = 1;
    /**
     * Request code for the system app-details screen of another home app; returning from it
     * finishes this activity.
     */
    private static final int REQ_START_SETTING_DETAIL = 2;

    /**
     * Dialog ids for showDialog; each dialog calls removeDialog on close, so the next showDialog
     * builds a new instance.
     */
    private static final int DIALOG_APPLY_DEFAULT = 1;
    private static final int DIALOG_COFIRM_3G_NETWORK = 2;
    private static final int DIALOG_APPLY_PROGRESS = 3;
    private static final int DIALOG_DOWNLOAD_THEMESHOP = 4;
    private static final int DIALOG_OTHER_DEFALT_HOME = 5;
    private static final int DIALOG_APPLY_ICONPACK_HELP = 6;

    private IThemeService mThemeService = null;
    /**
     * When a service binds, stores its interface and reloads the theme list on a new thread, the
     * same loading path that setupConfig starts.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mThemeService = IThemeService.Stub.asInterface(service);
            Log.d(TAG, "onServiceConnected : " + mThemeService);
            Thread th = new Thread(mLoadingRunnable);
            th.start();
        }

        public void onServiceDisconnected(ComponentName name) {
            mThemeService = null;
        }
    };

    /**
     * Ends an apply: closes the progress dialog, discards it with removeDialog so the next apply
     * builds a new one, then decides how to leave via checkDefaultHome.
     */
    private Runnable mFinishRunnable = new Runnable() {
        public void run() {
            if (mApplyDlg != null) {
                mApplyDlg.cancel();
            }
            removeDialog(DIALOG_APPLY_PROGRESS);
            checkDefaultHome();
        }
    };

    /**
     * Checks every activity that answers the HOME intent; if a package other than this app holds a
     * preferred-activity entry, it is another default home. In that case a dialog offers to open
     * its settings; otherwise the activity finishes right away.
     */
    private void checkDefaultHome() {
        boolean IsOtherHomeDefault = false;
        PackageManager pm = getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> ris = pm.queryIntentActivities(i, 0);
        List<ComponentName> prefActList = new ArrayList<ComponentName>();
        List<IntentFilter> intentList = new ArrayList<IntentFilter>();
        for (ResolveInfo ri : ris) {
            // Stored in a field because startAppDetailsSettings needs the package of the other
            // default home; after the loop it holds the package that stopped the search, or the
            // last one checked.
            mOtherDefaultHomePkgName = ri.activityInfo.packageName;
            prefActList.clear();
            intentList.clear();
            // Fills prefActList with the preferred activities that this package has registered;
            // the lists are cleared first so entries from the previous package don't count.
            pm.getPreferredActivities(intentList, prefActList,
                    mOtherDefaultHomePkgName);
            if (prefActList.size() > 0
                    && !(getApplication().getPackageName())
                    .equals(mOtherDefaultHomePkgName)) {
                IsOtherHomeDefault = true;
                break;
            }
        }
        if (IsOtherHomeDefault)
            showDialog(DIALOG_OTHER_DEFALT_HOME);
        else
            onFinish();
    }

    /**
     * Runs on the main thread after loading: builds a new adapter over mThemeList, selects
     * mCurrThemeIndex and swaps the spinner for the gallery. Counters show 1-based positions, e.g.
     * index 2 of three entries reads "3" of "3".
     */
    private Runnable mSetAdapter = new Runnable() {
        public void run() {
            if (mImgAdapter != null) {
                mImgAdapter = null;
            }
            mImgAdapter = new ImageAdapter(ThemeSettingsActivity.this);
            mImgList.setAdapter(mImgAdapter);
            Log.i(TAG, "setIdx:" + mCurrSettedIndex + " currIdx"
                    + mCurrThemeIndex);
            mImgList.setSelection(mCurrThemeIndex, true);
            mProgress.setVisibility(View.INVISIBLE);
            mImgList.setVisibility(View.VISIBLE);
            mCurrentNum.setText(String.valueOf(mCurrThemeIndex + 1));
            mTotalNum.setText(String.valueOf(mThemeList.size()));
            // In detail mode, index 1 is the first real theme after the default entry; with only
            // the default entry, nothing is opened.
            if (mDetailMode) {
                if (mThemeList.size() > 1) {
                    mImgList.setSelection(1, true);
                    startDetailActivity(1);
                } else
                    mImgList.setSelection(0, true);
            }
        }
    };

    /**
     * Runs off the main thread. Each installed theme name is loaded through ThemeManager; names
     * that fail to load are deleted. Version "2." themes are shown only when their installer
     * package matches the rules below; other themes are shown as they are. The applied theme's
     * index is the list size just before it is added: with the default at 0 and theme A at 1, an
     * applied theme B gets index 2.
     */
    Runnable mLoadingRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "mLoadingRunnable");
            final ArrayList<ThemePackageInfo> list = new ArrayList<ThemePackageInfo>();
            // Placeholder for the built-in default theme, which keeps index 0 in every list.
            list.add(new ThemePackageInfo());

            // Theme data lives on external storage; when it is not mounted, only the default entry
            // is posted.
            if (!isExtUnmounted()) {
                String[] ret = mThemeManager
                        .loadInstalledThemePackageNames().toArray(
                                new String[0]);
                mCurrThemeName = mThemeManager.readCurrentThemeSetting();
                ThemePackageInfo tpi;

                String pName;
                for (int i = 0; i < ret.length; i++) {
                    tpi = mThemeManager.loadThemePackageInfo(ret[i]);
                    if (tpi != null) {
                        if (tpi.versionName.startsWith("2.")) {
                            // Installer name is the prefix plus the theme name without ".thm". For
                            // example, "foo.thm" gives "net.elrivo.themeinstaller.foo". packageName
                            // must contain ".thm", or substring throws.
                            pName = PREFIX_INSTALLER_PKG
                                    + tpi.packageName.substring(0,
                                    tpi.packageName.indexOf(".thm"));
                            // A theme with a parent comes from a combined installer named prefix +
                            // parentPkgName. It is listed only if that package is installed and
                            // its component "<installer>.<theme name>" is disabled.
                            if (tpi.parentPkgName.length() > 1) {
                                pName = PREFIX_INSTALLER_PKG
                                        + tpi.parentPkgName;
                                if (mInstalledList.containsKey(pName)) {
                                    PackageManager mPm = getPackageManager();
                                    int last = tpi.packageName
                                            .indexOf(".thm");
                                    ComponentName cn = new ComponentName(
                                            pName, pName + "."
                                            + tpi.packageName.substring(
                                            0, last));

                                    if (mPm.getComponentEnabledSetting(cn) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                                        if (mCurrThemeName
                                                .equals(tpi.packageName)) {
                                            mCurrSettedIndex = list
                                                    .size();
                                            mCurrThemeIndex = mCurrSettedIndex;
                                        }
                                        list.add(tpi);
                                    }
                                }
                            } else {
                                // A theme without a parent is listed only if its own installer
                                // package is installed and no longer exposes an INSTALLER_MAIN
                                // activity.
                                if (!mUnlicensedList.containsKey(pName)) {
                                    if (mInstalledList.containsKey(pName)) {
                                        if (mCurrThemeName.equals(tpi.packageName)) {
                                            mCurrSettedIndex = list.size();
                                            mCurrThemeIndex = mCurrSettedIndex;
                                        }
                                        list.add(tpi);
                                    }
                                }
                            }
                        } else {
                            if (mCurrThemeName.equals(tpi.packageName)) {
                                mCurrSettedIndex = list.size();
                                mCurrThemeIndex = mCurrSettedIndex;
                            }

                            list.add(tpi);
                        }
                    } else {
                        ThmThemePackage.deleteTheme(ret[i], false);
                    }
                }

                postThemeList(list);
            } else {
                postThemeList(list);
                mCurrThemeIndex = 0;
            }
        }
    };

    /**
     * Moves the finished list to the main thread, so mThemeList and the gallery are changed only
     * there and never while the worker is still building its list.
     */
    private void postThemeList(final ArrayList<ThemePackageInfo> list) {
        mHandler.post(new Runnable() {
            public void run() {
                mThemeList = list;
                mSetAdapter.run();
            }
        });
    }

    /**
     * On storage mount or unmount, shows the spinner again and reruns setupConfig so the list
     * reflects the new storage state.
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
     * ThemeManager signals with APPLY_THEME_OPEN that the new theme is open; the apply then
     * completes shortly afterwards rather than waiting for the timeout.
     */
    private BroadcastReceiver mThemeApplyBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(APPLY_THEME_OPEN)) {
                Log.d(TAG, "APPLY_THEME_OPEN");
                mHandler.removeCallbacks(mFinishRunnable);
                mHandler.postDelayed(mFinishRunnable, APPLY_DELAY_TIME);
            }
        }
    };

    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elrivo_themelist);

        // Detail mode is chosen by the starting intent's action; onNewIntent repeats the same
        // check when the activity is reused.
        if ("net.elrivo.butterfly.launcher.intent.action.ACTION_VIEW_THEME_DETAIL"
                .equals(getIntent().getAction())) {
            mDetailMode = true;
        } else {
            mDetailMode = false;
        }
        // The "help", "guide" and "shoplink" tags are how onClick tells these views apart; the
        // apply button instead gets the selected index as its tag in onItemSelected.
        mBtnHelp = (Button) findViewById(R.id.elrivo_settings_btn_help);
        mBtnHelp.setTag("help");
        mBtnHelp.setOnClickListener(this);

        mBtnGuide = (Button) findViewById(R.id.elrivo_settings_btn_guide);
        mBtnGuide.setTag("guide");
        mBtnGuide.setOnClickListener(this);

        mBtnApply = (Button) findViewById(R.id.elrivo_settings_btn_apply);
        mBtnApply.setOnClickListener(this);

        mImgList = (Gallery) findViewById(R.id.gallery);
        mProgress = (ProgressBar) findViewById(R.id.loading);
        mCurrentNum = (TextView) findViewById(R.id.elrivo_settings_txt_current_num);
        mTotalNum = (TextView) findViewById(R.id.elrivo_settings_txt_total_num);

        mShopLink = (ImageView) findViewById(R.id.elrivo_settings_shoplink);
        mShopLink.setTag("shoplink");
        mShopLink.setOnClickListener(this);

        LauncherApplication app = (LauncherApplication) getApplication();

        // Each creation installs a new ThemeManager in the application object, and this activity
        // uses that same instance.
        app.setThemeManager(new ThemeManager(this));
        mThemeManager = app.getThemeManager();

        mImgList.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);

        mToast = new Toast(this);

        mImgList.setOnItemSelectedListener(this);
        mImgList.setOnItemClickListener(this);

        mCheckLivebackActivated = (CheckBox) findViewById(R.id.check_liveback);
        mCheckLivebackPageRolling = (CheckBox) findViewById(R.id.check_rolling);

        mLayoutLiveback = (LinearLayout) findViewById(R.id.layout_liveback);
        mLayoutRolling = (LinearLayout) findViewById(R.id.layout_rolling);

        // Media broadcasts carry a file: data URI, so the filter needs the "file" scheme to match
        // them.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        registerReceiver(mExtMountedReceiver, filter);
        // Starts the first load; the spinner stays visible until mSetAdapter runs.
        setupConfig();
        startService(new Intent(this, IconServiceForSettings.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the thumbnail cache when the activity pauses; ImageAdapter.getView creates a new
        // DrawableCache the next time it draws.
        if (mImgAdapter != null && mImgAdapter.mDrawableCache != null) {
            mImgAdapter.mDrawableCache.clearCache();
            mImgAdapter.mDrawableCache = null;
        }
    }

    /**
     * Reuses the running activity for a new intent: recomputes detail mode and reloads the whole
     * list.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mProgress.setVisibility(View.VISIBLE);
        mImgList.setVisibility(View.INVISIBLE);
        if ("net.elrivo.butterfly.launcher.intent.action.ACTION_VIEW_THEME_DETAIL"
                .equals(intent.getAction())) {
            mDetailMode = true;
        } else {
            mDetailMode = false;
        }
        setupConfig();
    }

    /**
     * Returns true when the external storage state is anything other than MEDIA_MOUNTED, so
     * callers treat true as "storage not available".
     */
    private boolean isExtUnmounted() {
        return !Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Only warns with a toast while storage is unavailable; the list itself was already limited to
     * the default entry by the loader.
     */
    protected void onResume() {
        if (isExtUnmounted()) {
            mToast.cancel();
            CustToastHelper.showLong(mToast, getLayoutInflater(), getResources()
                    .getString(R.string.elrivo_sdcard_unstart));
        }
        super.onResume();
    }

    /**
     * Picks the manual page by the first two characters of the default locale string, e.g. "ko_KR"
     * gives "ko" and the Korean page; any other language gets the English page.
     */
    private void connectManualPage() {
        Uri uri;
        String locale = Locale.getDefault().toString().substring(0, 2);
        if ("ko".equalsIgnoreCase(locale)) {
            uri = Uri.parse(MANUAL_URL_KO);
        } else {
            uri = Uri.parse(MANUAL_URL_EN);
        }
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(sendIntent);
    }

    /**
     * Appends the device's mobile country and network codes from the configuration, e.g. mcc 450
     * and mnc 5 give "?mcc=450&mnc=5".
     */
    private void connectShopLink() {
        Configuration config = getResources().getConfiguration();

        String url = SHOPLINK_URL + "?mcc=" + config.mcc + "&mnc="
                + config.mnc;

        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    /**
     * Resets indices, rebuilds both installer maps, registers the apply receiver, starts a new
     * loading thread, and refreshes the liveback controls from preferences. The maps must be
     * filled before the thread starts, because the loader reads them.
     */
    private void setupConfig() {
        mCurrThemeIndex = 0;
        mCurrSettedIndex = -1;
        PackageManager mPm = getPackageManager();
        mUnlicensedList.clear();
        // Installer packages that answer the INSTALLER_MAIN action go into mUnlicensedList.
        for (ResolveInfo ri : mPm.queryIntentActivities(new Intent(
                "net.elrivo.action.INSTALLER_MAIN"), 0)) {
            if (ri.activityInfo.packageName.startsWith(PREFIX_INSTALLER_PKG)) {
                mUnlicensedList.put(ri.activityInfo.packageName, true);
            }
        }
        mInstalledList.clear();
        // Every installed package with the prefix goes into mInstalledList, whether or not it has
        // an INSTALLER_MAIN activity.
        for (PackageInfo pi : mPm.getInstalledPackages(0)) {
            if (pi.packageName.startsWith(PREFIX_INSTALLER_PKG)) {
                mInstalledList.put(pi.packageName, true);
            }
        }
        
        registerReceiver(mThemeApplyBroadcastReceiver, new IntentFilter(
                APPLY_THEME_OPEN));
        Thread th = new Thread(mLoadingRunnable);
        th.start();

        // Liveback flags come from the "liveback" preferences file and default to false when a key
        // is absent.
        mPrefs = getSharedPreferences(PREFERENCES_LIVEBACK, 0);
        if (mPrefs != null) {
            mIsLivebackContentExist = mPrefs.getBoolean(
                    PREFERENCES_THEME_SETTING_LIVEBACK_CONTENT_EXIST, false);
            mIsLivebackActivated = mPrefs.getBoolean(
                    PREFERENCES_THEME_SETTING_LIVEBACK_ACTIVATED, false);
            mIsLivebackPageRolling = mPrefs.getBoolean(
                    PREFERENCES_THEME_SETTING_LIVEBACK_PAGE_ROLLING, false);
        }

        mCheckLivebackActivated.setChecked(mIsLivebackActivated);
        // The activation checkbox is usable only when liveback content exists.
        mCheckLivebackActivated.setEnabled(mIsLivebackContentExist);
        mLayoutLiveback.setEnabled(mIsLivebackContentExist);
        mCheckLivebackPageRolling.setChecked(mIsLivebackPageRolling);

        mTypePage = mPrefs.getBoolean(PREFERENCES_THEME_SETTING_LIVEBACK_PAGE_TYPE, false);
        // Page rolling is enabled only when content exists, liveback is activated and page type is
        // set; any false input disables it.
        boolean rollingEnabled = 
                  mIsLivebackContentExist
                & mIsLivebackActivated
                & mTypePage;
        mLayoutRolling.setEnabled(rollingEnabled);
        // The listeners are attached after setChecked, so on the first setupConfig the initial
        // values do not trigger saveSettings.
        mCheckLivebackActivated
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // Rolling follows the new activation state at once, but only if page type
                        // is set.
                        boolean isShow = mTypePage & isChecked;
                        mLayoutRolling.setEnabled(isShow);
                        saveSettings();
                    }
                });

        mCheckLivebackPageRolling
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        saveSettings();
                    }
                });
    }

    /**
     * Writes only the flags that differ from the remembered values, then broadcasts
     * ACTION_THEME_SETTING_CHANGED on every call, even when nothing changed.
     */
    private void saveSettings() {
        if (mIsLivebackActivated != mCheckLivebackActivated.isChecked()) {
            mIsLivebackActivated = mCheckLivebackActivated.isChecked();
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putBoolean(PREFERENCES_THEME_SETTING_LIVEBACK_ACTIVATED,
                    mIsLivebackActivated);
            ed.commit();
        }

        if (mIsLivebackPageRolling != mCheckLivebackPageRolling.isChecked()) {
            mIsLivebackPageRolling = mCheckLivebackPageRolling.isChecked();
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putBoolean(PREFERENCES_THEME_SETTING_LIVEBACK_PAGE_ROLLING,
                    mIsLivebackPageRolling);
            ed.commit();
        }

        Intent i = new Intent(ACTION_THEME_SETTING_CHANGED);
        sendBroadcast(i);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps a gallery position to a list index one to one; the adapter, listeners and
     * startDetailActivity all go through it.
     */
    private int getPos(int pos) {
        return pos;
    }

    /**
     * Stores the selected list index as the apply button's tag, which onClick reads back when the
     * button is pressed.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
            long id) {
        int idx = getPos(pos);
        mBtnApply.setTag(Integer.valueOf(idx));
        applyBtnSetText(idx);
        mCurrentNum.setText(String.valueOf(idx + 1));
    }

    /**
     * The button shows the "used" style when the index is the applied theme, otherwise "apply
     * now".
     */
    private void applyBtnSetText(int index) {
        if (mCurrSettedIndex == index) {
            mBtnApply
                    .setBackgroundResource(R.drawable.elrivo_settings_apply_selected);
            mBtnApply.setText(R.string.label_elrivo_btn_used);
        } else {
            mBtnApply
                    .setBackgroundResource(R.drawable.elrivo_settings_apply_normal);
            mBtnApply.setText(R.string.label_elrivo_btn_apply_now);
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Tapping the default entry at index 0 asks to confirm applying the default; tapping any other
     * entry opens its detail screen.
     */
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        int idx = getPos(pos);
        ThemePackageInfo info = mThemeList.get(pos);
        if (idx > 0) {
            startDetailActivity(pos);
        } else {
            showDialog(DIALOG_APPLY_DEFAULT);
        }
    }

    /**
     * Sends the theme's name, label, description, whether it is the applied one and whether it is
     * an icon pack to ThemeDetailActivity. The result comes back in onActivityResult under
     * REQ_START_THEME_DETAIL.
     */
    private void startDetailActivity(int idx) {
        ThemePackageInfo tpi = mThemeList.get(getPos(idx));
        Intent i = new Intent(this, ThemeDetailActivity.class);
        i.putExtra("net.elrivo.butterfly.launcher.DETAIL_THEME_NAME",
                tpi.packageName);
        i.putExtra("net.elrivo.butterfly.launcher.DETAIL_THEME_LABEL", tpi.label);
        i.putExtra("net.elrivo.butterfly.launcher.DETAIL_THEME_DESC",
                tpi.description);
        i.putExtra("net.elrivo.butterfly.launcher.DETAIL_THEME_CURRENT",
                (mCurrSettedIndex == idx));
        i.putExtra("net.elrivo.butterfly.launcher.DETAIL_ISICONPACK",
                tpi.packageType.equalsIgnoreCase("iconpack"));
        mClickedIndex = idx;
        Log.d(TAG, "idx:" + idx);
        Log.d(TAG, "pkgName:" + i.getStringExtra("net.elrivo.butterfly.launcher.DETAIL_THEME_NAME"));
        Log.d(TAG, "Label:" + i.getStringExtra("net.elrivo.butterfly.launcher.DETAIL_THEME_LABEL"));
        Log.d(TAG, "desc:" + i.getStringExtra("net.elrivo.butterfly.launcher.DETAIL_THEME_DESC"));
        startActivityForResult(i,
                REQ_START_THEME_DETAIL);
    }

    /**
     * Keeps the clicked, selected and applied indices across recreation; onRestoreInstanceState
     * reads them back.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("clickIndex", mClickedIndex);
        outState.putInt("currIndex", mCurrThemeIndex);
        outState.putInt("currSettedIndex", mCurrSettedIndex);
        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mClickedIndex = savedInstanceState.getInt("clickIndex", -1);
        mCurrThemeIndex = savedInstanceState.getInt("currIndex", 0);
        mCurrSettedIndex = savedInstanceState.getInt("currSettedIndex", 0);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Detail result 1 applies the returned theme. Result 2 deletes it: the entry leaves the list,
     * except index 0 and names not found (-1). The applied index is found again, the adapter is
     * refreshed, and installers are told to remove the package.
     */
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        Log.i(TAG, "onActivityResult req:" + requestCode + " res:" + resultCode);
        if (requestCode == REQ_START_THEME_DETAIL) {
            if (data != null) {
                String pkgName = data
                        .getStringExtra("net.elrivo.butterfly.launcher.DETAIL_THEME_NAME");
                int index = findIndexfromPkgName(pkgName);
                ThemePackageInfo tpi = null;

                switch (resultCode) {
                    case 1:
                        applyTheme(pkgName);
                        break;
                    case 2:
                        if (index > 0) {
                            tpi = mThemeList.get(index);
                            mThemeList.remove(index);
                        }
                        // Removing an entry shifts later indices down by one, so the applied
                        // theme's index is looked up again by name instead of being kept.
                        mCurrSettedIndex = findIndexfromPkgName(mCurrThemeName);
                        mTotalNum.setText(String.valueOf(mThemeList.size()));
                        mImgAdapter.notifyDataSetChanged();
                        applyBtnSetText(mClickedIndex);
                        // A parent name gets a trailing dot so sendDeleteBroadcast can join it
                        // with the theme name.
                        if (tpi != null && tpi.parentPkgName.length() > 1) {
                            sendDeleteBroadcast(pkgName, tpi.parentPkgName + ".");
                        } else {
                            sendDeleteBroadcast(pkgName, "");
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Returning from the other home app's settings screen ends this activity through
            // onFinish.
            if (requestCode == REQ_START_SETTING_DETAIL) {
                onFinish();
            }
        }
    }

    /**
     * Builds the installer package to delete as prefix + parent + theme name without ".thm". For
     * example, "foo.thm" with parent "bar." gives "net.elrivo.themeinstaller.bar.foo". pkgName must
     * contain ".thm".
     */
    private void sendDeleteBroadcast(String pkgName, String parentPkgName) {
        String pName = PREFIX_INSTALLER_PKG
                + parentPkgName
                + pkgName.subSequence(
                0,
                pkgName.indexOf(".thm"));
        Intent i = new Intent(THEME_DELETE);
        i.putExtra("packageName", pName);
        sendBroadcast(i);
    }

    /**
     * Case-insensitive linear search over mThemeList; returns the first matching index, or -1 when
     * none matches.
     */
    private int findIndexfromPkgName(String pkgName) {
        int i;
        for (i = 0; i < mThemeList.size(); i++) {
            if (pkgName.equalsIgnoreCase(mThemeList.get(i).packageName))
                return i;
        }
        return -1;
    }

    /**
     * Both onPrepareDialog overloads keep the current progress dialog in mApplyDlg, so
     * mFinishRunnable can cancel whichever instance is showing.
     */
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case DIALOG_APPLY_PROGRESS:
                mApplyDlg = dialog;
                break;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_APPLY_PROGRESS:
                mApplyDlg = dialog;
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Sends the one-argument form to the Bundle form, so every dialog is built in one place.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return onCreateDialog(id, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog result = null;
        switch (id) {
            case DIALOG_APPLY_DEFAULT:
                Dialog dialogDefalt = new CustDlg.Builder(this)
                        .setIcon(0)
                        .setMessage(R.string.mytheme_defalut_apply_dialog_msg)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(DIALOG_APPLY_DEFAULT);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel_action),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        removeDialog(DIALOG_APPLY_DEFAULT);

                                    }
                                })
                        .setPositiveButton(getString(R.string.rename_action),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        removeDialog(DIALOG_APPLY_DEFAULT);
                                        // The default look is applied by passing an empty theme
                                        // name, and the selected index goes back to the default
                                        // entry.
                                        applyTheme("");
                                        mCurrThemeIndex = 0;
                                    }
                                }).create();
                result = dialogDefalt;
                break;
            case DIALOG_COFIRM_3G_NETWORK:
                View layout = ((LayoutInflater) this
                        .getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.elrivo_3g_network_confirm, null);

                final CheckBox cb = (CheckBox) layout
                        .findViewById(R.id.elrivo_settings_3g_confirm_checkbox);

                Dialog dialog3G = new CustDlg.Builder(
                        this).setIcon(0).setContentView(layout)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(DIALOG_COFIRM_3G_NETWORK);
                            }

                        }).setNegativeButton(getString(R.string.cancel_action),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        removeDialog(DIALOG_COFIRM_3G_NETWORK);

                                    }
                                })
                        .setPositiveButton(getString(R.string.rename_action),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        removeDialog(DIALOG_COFIRM_3G_NETWORK);

                                        // A ticked checkbox stores the confirmation, so later
                                        // guide taps on mobile data skip this dialog.
                                        if (cb.isChecked()) {
                                            SharedPreferences.Editor ed = mPrefs
                                                    .edit();
                                            ed.putBoolean(
                                                    PREFERENCES_THEME_SETTING_3G_CONNECT_CONFIRM,
                                                    true);
                                            ed.commit();
                                        }
                                        // mLinkUrl, set before showDialog, decides which page
                                        // opens after confirmation.
                                        if (mLinkUrl == 0) {
                                            connectManualPage();
                                        } else if (mLinkUrl == 1) {
                                            connectShopLink();
                                        }
                                    }
                                }).create();
                result = dialog3G;
                break;
            case DIALOG_APPLY_PROGRESS: {
                Dialog applyProgress = new CustDlg.Builder(this)
                        .setIcon(0).setProgressDialog().create();
                result = applyProgress;
                break;
            }
            case DIALOG_DOWNLOAD_THEMESHOP :
                Dialog dialogShop = new CustDlg.Builder(
                        this).setIcon(0).setMessage(R.string.elrivo_themeshop_download_msg)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(DIALOG_DOWNLOAD_THEMESHOP);
                            }                            
                            
                        }).setNegativeButton(getString(R.string.cancel_action),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        removeDialog(DIALOG_DOWNLOAD_THEMESHOP);
                                    }
                                })
                        .setPositiveButton(getString(R.string.download_action),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        removeDialog(DIALOG_DOWNLOAD_THEMESHOP);
                                        connectShopLink();
                                    }
                                }).create();
                result = dialogShop;
                break;              
            // Shown when another app is the preferred home. Cancel and the negative button finish
            // at once; the positive button opens that app's details screen, and onFinish runs when
            // it returns.
            case DIALOG_OTHER_DEFALT_HOME :
                Dialog dialogOtherDefaultHome = new CustDlg.Builder(
                        this).setIcon(0).setMessage(R.string.elrivo_other_default_home_msg)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(DIALOG_OTHER_DEFALT_HOME);
                                onFinish();
                            }                            
                            
                        }).setNegativeButton(getString(R.string.cancel_action),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        removeDialog(DIALOG_OTHER_DEFALT_HOME);
                                        onFinish();
                                    }
                                })
                        .setPositiveButton(getString(R.string.rename_action),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        removeDialog(DIALOG_OTHER_DEFALT_HOME);
                                        startAppDetailsSettings();
                                      
                                    }
                                }).create();
                result = dialogOtherDefaultHome;
                break;              
            case DIALOG_APPLY_ICONPACK_HELP :
                Dialog dialogIconPackHelp = new CustDlg.Builder(
                        this).setIcon(R.drawable.elrivo_settings_information_icon).setMessage(R.string.elrivo_iconpack_apply_help_msg)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(DIALOG_APPLY_ICONPACK_HELP);
                            }                            
                        }).setPositiveButton(getString(R.string.rename_action),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        removeDialog(DIALOG_APPLY_ICONPACK_HELP);
                                    }
                                }).create();
                result = dialogIconPackHelp;
                break;   
            default:
                result = super.onCreateDialog(id, args);
                break;
        }
        return result;
    }



    
    private String mOtherDefaultHomePkgName;
    /**
     * Below API level 9, opens the settings app's InstalledAppDetails component with a "pkg"
     * extra; from 9 on, uses the public details action with a "package:" URI. Both wait for a
     * result so onActivityResult can finish afterwards.
     */
    private void startAppDetailsSettings() {
        if(Build.VERSION.SDK_INT < 9) {
                Intent detailIntent = new Intent(Intent.ACTION_VIEW);
                detailIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.InstalledAppDetails"));
                detailIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                detailIntent.putExtra("pkg", mOtherDefaultHomePkgName);
                startActivityForResult(detailIntent, REQ_START_SETTING_DETAIL);
        } else {
                Uri pUri = Uri.parse("package:" + mOtherDefaultHomePkgName);
                Intent detailIntent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS, pUri);
                detailIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivityForResult(detailIntent, REQ_START_SETTING_DETAIL);
        }
    }    

    /**
     * Finds this activity's own task among up to 1000 running tasks by task id and base package,
     * and finishes. If the next task in the list belongs to another package, it starts Launcher,
     * so leaving here returns to this app's home screen.
     */
    private void onFinish() {
        String myPkgName = getApplication().getPackageName();
        int myTaskId = getTaskId();
        Log.i(TAG, "onFinish pkg:" + myPkgName + " taskID:" + myTaskId);
        
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1000);
        ActivityManager.RunningTaskInfo ri;
        ActivityManager.RunningTaskInfo cri;
        for (int index = 0; index < taskList.size(); index++) {
            ri = taskList.get(index);
            if(ri.numRunning > 0){
                if (ri.baseActivity.getPackageName().equals(myPkgName) && ri.id == myTaskId) {
                    finish();
                    // Bring the launcher up if the next task belongs to another package
                    if (index + 1 < taskList.size()) {
                        cri = taskList.get(index + 1);
                        if (!cri.baseActivity.getPackageName().equals(myPkgName)) {
                            Intent it = new Intent();
                            it.setClassName(this, Launcher.class.getName());
                            startActivity(it);
                        }
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * True when either a mobile or a Wi-Fi connection is available and connected.
     */
    public boolean isCurrNetwork() {
        return isCurrMobileNetwork() || isCurrWifiNetwork();
    }

    /**
     * Checks mobile data only on devices that report a phone type; devices without telephony
     * always get false.
     */
    public boolean isCurrMobileNetwork() {
        boolean result = false;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo.isAvailable() && networkInfo.isConnected()) {
                result = true;
            }
        }
        return result;
    }

    public boolean isCurrWifiNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isAvailable() && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Unregisters both receivers and stops the icon service, then kills this app's own process.
     * The kill ends all process state, including the ThemeManager held by the application.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mThemeApplyBroadcastReceiver);
        unregisterReceiver(mExtMountedReceiver);
        mUnlicensedList.clear();
        mInstalledList.clear();
        super.onDestroy();
        stopService(new Intent(this, IconServiceForSettings.class));
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void onClick(View v) {

        // Views without a tag are ignored; the help, guide and shop-link views have String tags,
        // and the apply button has an Integer tag once an item has been selected.
        if (v.getTag() == null) return;
        if (v.getTag().equals("help")) {
            Intent intent = new Intent(this, HelpWebViewActivity.class);
            Configuration config = getResources().getConfiguration();
            Locale locale = config.locale;
            String localeLanguage = locale.getLanguage();
            String fileUrl;
            
            // Korean locales get help_ko.html from the app's assets; all other locales get
            // help.html.
            if ("ko".equals(localeLanguage)) {
                fileUrl = "file:///android_asset/help/help_" + localeLanguage + ".html"; 
            } else {
                fileUrl = "file:///android_asset/help/help.html"; 
            }
 
            intent.putExtra("urlLink", fileUrl);
            startActivity(intent);
        } else if (v.getTag().equals("guide")) {
            // On Wi-Fi the manual opens directly. On mobile data it opens only after a
            // confirmation, which is skipped once the user has ticked "don't ask". With no network
            // at all, a toast is shown instead.
            if (isCurrNetwork()) {
                if (!isCurrWifiNetwork()) {
                    boolean confirm3g = mPrefs.getBoolean(PREFERENCES_THEME_SETTING_3G_CONNECT_CONFIRM, false);
                    if (!confirm3g) {
                        mLinkUrl = 0;
                        showDialog(DIALOG_COFIRM_3G_NETWORK);
                    } else {
                        connectManualPage();  
                    }
                } else {
                    connectManualPage();
                }
            } else {
                mToast.cancel();
                CustToastHelper.showShort(mToast, getLayoutInflater(), getResources().getString(
                        R.string.elrivo_network_notavailable));
            }
        } else if (v == mBtnApply) {
            int idx = ((Integer) v.getTag()).intValue();
            ThemePackageInfo tpi = mThemeList.get(idx);
            // Icon packs are not applied from this button; a help dialog is shown instead.
            if (tpi.packageType.equalsIgnoreCase("iconpack")) {
                showDialog(DIALOG_APPLY_ICONPACK_HELP);
            } else {
            // Pressing apply on the index equal to mCurrThemeIndex does nothing; index 0 needs
            // confirmation, and other indices apply only when the list holds a real theme besides
            // the default.
            if (idx != mCurrThemeIndex) {
                if(idx == 0){
                    showDialog(DIALOG_APPLY_DEFAULT);
                } else {
                    if (mThemeList.size() >= 2)
                                applyTheme(tpi.packageName);
                    }
                }
            }
        } else if (v.getTag().equals("shoplink")) {
            String pName = getDeviceProductName(this);
            // For two specific device models, the shop link first tries a preinstalled store app
            // by its package and main activity. A missing package throws NameNotFoundException and
            // falls through to the generic shop path below.
            if ("GT-I9220".equalsIgnoreCase(pName) || "GT-N7000".equalsIgnoreCase(pName)) {
                try {
                    getPackageManager().getPackageInfo("com.sec.android.app.samsungapps",0);
                    
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    
                    i.setComponent(new ComponentName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main"));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(i);
                    return;
                    
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // If no activity handles the theme shop action, the user is offered a download, or
            // told no network is available.
            Intent it = new Intent(ACTION_THEME_SHOP_CHECK);
            ComponentName cn = it.resolveActivity(getPackageManager());
            if (cn == null) {
                if (isCurrNetwork()) {
                    showDialog(DIALOG_DOWNLOAD_THEMESHOP);
                } else {
                    mToast.cancel();
                    CustToastHelper.showShort(mToast, getLayoutInflater(), getResources().getString(
                    R.string.elrivo_network_notavailable));
                }
            } else {
                startActivity(it);
            }
        }
    }

    /**
     * The timeout is posted before the work starts, so the progress dialog closes even if setTheme
     * never sends its broadcast. setTheme and closeTheme run in order on a new thread to keep the
     * main thread free.
     */
    private void applyTheme(final String themeName) {

        mHandler.postDelayed(mFinishRunnable, APPLY_TIMEOUT);
        showDialog(DIALOG_APPLY_PROGRESS);
 
        new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, "themeManager : " + mThemeManager);
                mThemeManager.setTheme(themeName);
                mThemeManager.closeTheme();
            }
        }).start();
    }

    /**
     * Both helpers read a system property through the platform's SystemProperties API and return
     * it in upper case; a null result gives "".
     */
    public static String getDeviceModelName(Context ctx) {
        String model = SystemProperties.get("ro.hardware");
        return (model != null) ? model.toUpperCase() : "";
    }

    public static String getDeviceProductName(Context ctx) {
        String model = SystemProperties.get("ro.product.model");
        return (model != null) ? model.toUpperCase() : "";
    }

    /**
     * Adapter over mThemeList for the gallery; each view's background is a thumbnail with a label
     * image drawn on top, cached per theme name in a lazily created DrawableCache.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private DrawableCache mDrawableCache;
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
            mInflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return mThemeList.size();
        }

        public Object getItem(int position) {
            // Item and id are both just the position, since the activity reads entries from
            // mThemeList itself.
            return getPos(position);
        }

        public long getItemId(int position) {
            return getPos(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            int pos = getPos(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.elrivo_themelist_item,
                        parent, false);
            }
            View preview = convertView.findViewById(R.id.elrivo_preview);
            if (mDrawableCache == null)
                mDrawableCache = new DrawableCache();

            // The default entry is drawn from a bundled image and cached under the key "default".
            if (pos == 0) {
                Drawable drawable = mDrawableCache.getDrawableFromCache("default");
                if (drawable == null) {
                    Bitmap sourceBitmap = BitmapFactory.decodeResource(
                    mContext.getResources(), R.drawable.elrivo_themelist_default);
                    // Decoded resource bitmaps can be immutable, so a mutable RGB_565 copy is made
                    // for Canvas to draw the label onto.
                    Bitmap bmp = sourceBitmap.copy(Bitmap.Config.RGB_565, true);
                    
                    Canvas canvas = new Canvas(bmp);
                    Drawable lDrawable = mContext.getResources().getDrawable(R.drawable.elrivo_settings_label_theme);
                    BitmapDrawable labelDrawable = (BitmapDrawable)lDrawable;
                    canvas.drawBitmap(labelDrawable.getBitmap(), 0, 0, new Paint());
                    drawable = new BitmapDrawable(mContext.getResources(), bmp);
                    mDrawableCache.addDrawableToCache("default", drawable);
                }
                preview.setBackgroundDrawable(drawable);
            } else {
                // Positions beyond the list are clamped to the last entry.
                if (pos >= mThemeList.size())
                    pos = mThemeList.size() - 1;
                if (pos <= 0) {
                    convertView = null;
                } else {
                    final String pkgName = mThemeList.get(pos).packageName;
                    // Cache key and preview folder name are the package name up to ".thm", e.g.
                    // "foo.thm" gives "foo"; a name without ".thm" makes substring throw.
                    final String themeName = pkgName.substring(0, pkgName.indexOf(".thm"));
                    final String packageType = mThemeList.get(pos).packageType;
                    Drawable drawable = mDrawableCache.getDrawableFromCache(themeName);
                    if (drawable == null) {
                        StringBuffer imgPathBuf = new StringBuffer();
                        Drawable lDrawable;
                        if (packageType.equalsIgnoreCase("iconpack")){
                            imgPathBuf.append(ICONPACK_PREVIEW_PATH);
                            lDrawable = mContext.getResources().getDrawable(R.drawable.elrivo_settings_label_iconpack);
                        } else {
                            imgPathBuf.append(PREVIEW_FOLDER_PATH);
                            lDrawable = mContext.getResources().getDrawable(R.drawable.elrivo_settings_label_theme);
                        }
                        BitmapDrawable labelDrawable = (BitmapDrawable)lDrawable;
                        imgPathBuf.append("/");
                        imgPathBuf.append(themeName);
                        imgPathBuf.append("/theme_preview_thumbnail.png");
                        String imgPathStr = imgPathBuf.toString();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inScreenDensity = DisplayMetrics.DENSITY_DEVICE;
                        // Thumbnails are decoded from external storage as RGB_565; a missing or
                        // unreadable file falls back to the bundled default image.
                        Bitmap sourceBitmap = BitmapFactory.decodeFile(imgPathStr, options);
                        if (sourceBitmap == null)
                            sourceBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.elrivo_themelist_default);
                        Bitmap bmp = sourceBitmap.copy(Bitmap.Config.RGB_565, true);
                        // The source is recycled right after copying, because only the labeled
                        // copy is kept and cached.
                        sourceBitmap.recycle();
                        Canvas canvas = new Canvas(bmp);
                        canvas.drawBitmap(labelDrawable.getBitmap(), 0, 0, new Paint());
                        
                        drawable = new BitmapDrawable(mContext.getResources(), bmp);
                        mDrawableCache.addDrawableToCache(themeName, drawable);
                    }
                    preview.setBackgroundDrawable(drawable);
                }
            }
            return convertView;
        }
    }

    /**
     * Two-level cache: up to 16 strong references kept in least-recently-used order, plus evicted
     * entries held as soft references that the collector may clear. The soft map is static, so it
     * is shared by every DrawableCache, while each instance has its own hard map.
     */
    static class DrawableCache {
        // holds the key and the associated drawable in memory
        
        private static final int HARD_CACHE_CAPACITY = 16;
        private static final int DELAY_BEFORE_PURGE = 10 * 1000;
        /**
         * Static and concurrent, so entries evicted by any adapter's cache can be read by later
         * caches until memory pressure clears them.
         */
        final static ConcurrentHashMap<String, SoftReference<Drawable>> sSoftDrawableCache = new ConcurrentHashMap<String, SoftReference<Drawable>>(
                HARD_CACHE_CAPACITY / 2);

        /**
         * Access-ordered LinkedHashMap (third argument true), so get moves an entry to the newest
         * end and the eldest entry is the least recently used.
         */
        private final HashMap<String, Drawable> sHardDrawableCache = new LinkedHashMap<String, Drawable>(
                HARD_CACHE_CAPACITY / 2, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(
                    Map.Entry<String, Drawable> eldest) {
                // Entries evicted from the hard cache move to the soft cache
                if (size() > HARD_CACHE_CAPACITY) {
                    // When a put pushes the size to 17, the least recently used entry is demoted
                    // to a soft reference instead of being lost outright.
                    sSoftDrawableCache.put(eldest.getKey(),
                            new SoftReference<Drawable>(eldest.getValue()));
                    return true;
                } else
                    return false;
            }
        };

        private final Handler purgeHandler = new Handler();

        /**
         * Stores a key/drawable pair into the drawable cache
         * 
         * @param url as the key
         * @param drawable The drawable to cache; ignored if null.
         */
        private void addDrawableToCache(String url, Drawable drawable) {
            if (drawable != null) {
                // The hard map is not thread-safe, so every put and lookup is synchronized on it.
                synchronized (sHardDrawableCache) {
                    sHardDrawableCache.put(url, drawable);
                }
            }
        }

        /**
         * @param url The key of the drawable you want to get.
         * @return The cached drawable, or null if it is not cached.
         */
        private Drawable getDrawableFromCache(String url) {
            // First try the hard reference cache
            synchronized (sHardDrawableCache) {
                Drawable drawable = sHardDrawableCache.get(url);
                if (drawable != null) {
                    // Drawable found in hard cache
                    // Move element to the most recent position, so that it is removed last
                    sHardDrawableCache.remove(url);
                    sHardDrawableCache.put(url, drawable);
                    return drawable;
                }
            }

            // Then try the soft reference cache
            SoftReference<Drawable> drawableReference = sSoftDrawableCache
                    .get(url);
            if (drawableReference != null) {
                // A soft hit is returned but not moved back into the hard cache.
                Drawable drawable = drawableReference.get();
                if (drawable != null) {
                    // Drawable found in soft cache
                    return drawable;
                } else {
                    // Soft reference has been Garbage Collected
                    sSoftDrawableCache.remove(url);
                }
            }

            return null;
        }

        /**
         * Clears the static soft map as well, so it also empties soft entries that other
         * DrawableCache instances put there.
         */
        public void clearCache() {
            sHardDrawableCache.clear();
            sSoftDrawableCache.clear();
        }

    }
}
