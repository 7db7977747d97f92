/*
 * Runs the home screen activity. onCreate stores the theme manager, icon cache and model on
 * LauncherApplication, loads the grid config, and computes the cell size. It then opens the saved
 * theme, builds the views, registers themed parts and broadcast receivers, and finally applies the
 * theme. The bind methods rebuild the pages, dock slots, drawer and the folder map mFolders from
 * the model's data. Taps, long presses, keys and touches are routed to startActivitySafely,
 * folders, the drawer, the bubble menu or the DragController. mReceiver reacts to theme, icon,
 * setting and backup broadcasts by reapplying settings or restarting the loader.
 */
package net.elrivo.butterfly.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinedex.spareparts.NemusLauncherIntent;
import com.prinedex.tiffany.widget.TFPositionMarker;

import java.util.ArrayList;
import java.util.HashMap;

import net.elrivo.butterfly.launcher.LauncherSettings.Favorites;
import net.elrivo.butterfly.launcher.liveback.LivebackManager;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;
import net.elrivo.butterfly.launcher.themeservice.ThemeManager;
import net.elrivo.butterfly.launcher.themeservice.ThemeResourceApplyManager;
import net.elrivo.butterfly.launcher.themeservice.ThemeServiceClientHelper;
import net.elrivo.butterfly.launcher.themesettings.IconMakerActivity;
import net.elrivo.butterfly.launcher.themesettings.ThemeSettingsActivity;
import net.elrivo.butterfly.launcher.themesettings.VideoListActivity;
import net.elrivo.butterfly.launcher.themewidget.IThemeWidget;
import net.elrivo.butterfly.launcher.themewidget.ProgMonitor;

/**
 * The home screen: the home pages (Workspace) with their shortcuts, folders, theme widgets and
 * links, the page marker, the dock and the application drawer (AllApps2D), with the items that
 * LauncherModel loads from launcher.db.
 */
public final class Launcher extends Activity implements View.OnClickListener, View.OnLongClickListener {
    static final String TAG = "Launcher";

    /**
     * The grid of a home page and of a drawer page; Config.loadConfig reads them from
     * R.xml.config.
     */
    static int NUMBER_CELLS_X = 4;
    /**
     * These are static, so the values from Config.loadConfig hold for the whole process. They must
     * be loaded before sCellWidth is computed in onCreate.
     */
    static int NUMBER_CELLS_Y = 4;
    static int ALLAPPS_COLUMN = 4;
    static int ALLAPPS_ROW = 4;

    /**
     * Drawer items show their own pressed effect instead of the list selector.
     */
    static boolean USE_PRESSED_EFFECT = false;

    /**
     * In prefs file "launcher", PREF_WORKSPACE_COUNT holds the number of home pages. It defaults
     * to DEFAULT_WORKSPACE_COUNT at startup but to 0 after a backup import.
     */
    static final String PREFERENCES = "launcher";
    static final String PREF_WORKSPACE_COUNT = "workspacecount";
    static final String PREFERENCES_LIVEBACK = "liveback";
    private static final int DEFAULT_WORKSPACE_COUNT = 5;

    /**
     * Set in onCreate and read through getCellWidth and getCellHeight; both are 0 before the first
     * onCreate.
     */
    private static int sCellWidth;
    private static int sCellHeight;

    /**
     * Ids run consecutively from Menu.FIRST. onPrepareOptionsMenu loops from MENU_STYLE to
     * MENU_ICONMAKER, so those five ids must stay contiguous.
     */
    static final int MENU_STYLE = Menu.FIRST;
    static final int MENU_SORT_ALPHABET = MENU_STYLE + 1;
    static final int MENU_SORT_USER = MENU_STYLE + 2;
    static final int MENU_EDIT = MENU_STYLE + 3;
    static final int MENU_ICONMAKER = MENU_STYLE + 4;
    static final int MENU_THEME_SETTINGS = MENU_STYLE + 5;
    static final int MENU_ADD = MENU_STYLE + 6;
    static final int MENU_BACKUP = MENU_STYLE + 7;

    /**
     * The theme widgets of the Add menu: item type, label and icon.
     */
    private static final int[][] WIDGETS = {
        { Favorites.ITEM_TYPE_ELRIVO_WIDGET_CLOCK_ANALOG, R.string.label_elrivo_analog_clock, R.drawable.elrivo_icon_analog_clock },
        { Favorites.ITEM_TYPE_ELRIVO_WIDGET_CLOCK_ANALOG_3x3, R.string.label_elrivo_analog_clock_3x3, R.drawable.elrivo_icon_analog_clock },
        { Favorites.ITEM_TYPE_ELRIVO_WIDGET_CLOCK_ANALOG_4x3, R.string.label_elrivo_analog_clock_4x3, R.drawable.elrivo_icon_analog_clock },
        { Favorites.ITEM_TYPE_ELRIVO_WIDGET_CLOCK_DIGITAL, R.string.label_elrivo_digital_clock, R.drawable.elrivo_icon_digital_clock },
        { Favorites.ITEM_TYPE_ELRIVO_WIDGET_SEARCH, R.string.label_elrivo_search, R.drawable.elrivo_icon_search },
        { Favorites.ITEM_TYPE_ELRIVO_WIDGET_PROGMONITOR, R.string.label_elrivo_progmonitor, R.drawable.elrivo_icon_progmonitor },
        { Favorites.ITEM_TYPE_ELRIVO_WIDGET_NEWEST, R.string.label_elrivo_newest, R.drawable.ic_launcher_elrivo_widgets },
        { Favorites.ITEM_TYPE_ELRIVO_WIDGET_MEMO, R.string.label_elrivo_memo, R.drawable.elrivo_icon_memo },
        { Favorites.ITEM_TYPE_ELRIVO_WIDGET_MEMO_4x2, R.string.label_elrivo_memo_4x2, R.drawable.elrivo_icon_memo },
        { Favorites.ITEM_TYPE_ELRIVO_WIDGET_MEMO_4x3, R.string.label_elrivo_memo_4x3, R.drawable.elrivo_icon_memo },
        { Favorites.ITEM_TYPE_ELRIVO_WIDGET_MEMO_4x4, R.string.label_elrivo_memo_4x4, R.drawable.elrivo_icon_memo },
    };

    /**
     * Set in onCreate from app.setLauncher. It is also registered there as the receiver for
     * package changes.
     */
    private LauncherModel mModel;
    private ThemeManager mThemeManager;
    private IconCacheDbAdapter mIconCache;

    private ViewGroup mDragLayer;
    private Workspace mWorkspace;
    private DockBar mDockBar;
    private AllApps2D mAllAppsGrid;
    /**
     * One controller is shared by the workspace, the drawer and every home shortcut view
     * registered as a drop target.
     */
    private DragController mDragController;

    /**
     * The single open home folder, or null. openFolder closes any previous one first.
     */
    private Folder mOpenFolder;

    private LivebackManager mLiveback;

    private QuickSettingZone mQuickSettingZone;
    /**
     * The spare preferences can override it. When it is false, showQuickSettingZone does nothing.
     */
    private boolean mQuickSettingZoneEnabled = true;
    private final ScrollEffect mScrollEffect = new ScrollEffect();

    /**
     * The user folders of the home pages by id, as the model loaded them or putFolder added them.
     */
    private final HashMap<Long, UserFolderInfo> mFolders = new HashMap<Long, UserFolderInfo>();

    public static int getCellWidth() {
        return sCellWidth;
    }

    public static int getCellHeight() {
        return sCellHeight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can only be requested before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // LauncherApplication holds the theme manager, icon cache and model so that views such as
        // Folder and FolderIcon can reach them through the application context. The cache opened
        // here is closed in onDestroy.
        LauncherApplication app = (LauncherApplication) getApplication();
        mThemeManager = new ThemeManager(this);
        app.setThemeManager(mThemeManager);
        mIconCache = new IconCacheDbAdapter(this);
        mIconCache.open();
        app.setIcAdapter(mIconCache);
        app.setLauncherModel(new LauncherModel(app));
        mModel = app.setLauncher(this);

        // Must run before the cell size below, which divides by NUMBER_CELLS_X.
        Config.loadConfig(this);
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // Integer division: a 480-pixel-wide screen gives 120 with 4 columns and 96 with 5. The
        // height comes from a dimension, not from the screen.
        sCellWidth = dm.widthPixels / NUMBER_CELLS_X;
        sCellHeight = getResources().getDimensionPixelSize(R.dimen.workspace_cell_height);

        // A null or empty setting leaves no theme open.
        final String theme = mThemeManager.readCurrentThemeSetting();
        if (theme != null && theme.length() > 0) {
            mThemeManager.openTheme(theme);
        }

        // setupViews needs the inflated layout, and registerThemedParts uses the views that
        // setupViews found.
        setContentView(R.layout.launcher);
        setupViews();
        registerThemedParts();

        // Package installs, removals and changes go to the model. They are matched on the package:
        // scheme that those broadcasts carry.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        registerReceiver(mModel, filter);
        // The launcher's own events go to mReceiver. Both receivers are unregistered in onDestroy.
        filter = new IntentFilter(ProgMonitor.SHOW_RUNNING_TASKINFO);
        filter.addAction(ThemeServiceClientHelper.INTENT_APPLY_THEME_ACTION_END);
        filter.addAction(IconMakerActivity.ACTION_RELOAD_ICON);
        filter.addAction(ThemeSettingsActivity.ACTION_THEME_SETTING_CHANGED);
        filter.addAction(VideoListActivity.ACTION_USER_SELECT_FILE_CHANGED);
        filter.addAction(NemusLauncherIntent.ACTION_PREFERENCE_CHANGED);
        filter.addAction(LauncherBackupManager.ACTION_DATA_BACKUP_RESULT);
        registerReceiver(mReceiver, filter);

        // the theme's drawables, then the items with their icons
        mThemeManager.applyTheme(true);
    }

    private void setupViews() {
        mDragLayer = (ViewGroup) findViewById(R.id.drag_layer);
        // The controller is built on the drag layer before any view is given it.
        mDragController = new DragController(this, mDragLayer);

        mWorkspace = (Workspace) findViewById(R.id.workspace);
        mWorkspace.setLauncher(this);
        mWorkspace.setDragController(mDragController);
        // Adds pages up to the saved count, 5 if unset, on top of whatever the layout already
        // holds. mLiveback is still null here, so addPagesFor skips its page-count update and the
        // calls below make it instead.
        addPagesFor(getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .getInt(PREF_WORKSPACE_COUNT, DEFAULT_WORKSPACE_COUNT));
        mWorkspace.setPositionMarker((TFPositionMarker) findViewById(R.id.ws_position_marker));

        mDockBar = (DockBar) findViewById(R.id.dockbar_zone);
        mDockBar.setup(this);

        mAllAppsGrid = (AllApps2D) findViewById(R.id.all_apps_view);
        mAllAppsGrid.setLauncher(this);
        mAllAppsGrid.setScrollEffect(mScrollEffect);
        mAllAppsGrid.setDragController(mDragController);
        mDragController.setAllAppsView(mAllAppsGrid);
        mDragController.addDropTarget(4, mAllAppsGrid);
        mDragController.addDropTarget(DragController.MODE_HOME, mWorkspace);

        mLiveback = new LivebackManager(this, (ViewGroup) findViewById(R.id.liveback_container));
        // The live background reports whether it has content and whether it can roll; both values
        // are stored in prefs "liveback".
        mLiveback.setLivebackChangeListener(new LivebackManager.LivebackChangeListener() {
            public void onChangeLiveback(boolean enable, boolean enableRolling) {
                // what the theme settings and the quick setting zone offer
                getSharedPreferences(PREFERENCES_LIVEBACK, MODE_PRIVATE).edit()
                        .putBoolean(ThemeSettingsActivity.PREFERENCES_THEME_SETTING_LIVEBACK_CONTENT_EXIST, enable)
                        .putBoolean(ThemeSettingsActivity.PREFERENCES_THEME_SETTING_LIVEBACK_PAGE_TYPE, enableRolling)
                        .commit();
            }
        });
        // Tells the live background the page count and the current page now that both exist.
        mLiveback.onChangeWorkspaceCount(mWorkspace.getChildCount());
        mLiveback.setCurrentWorkspace(mWorkspace.getCurrentScreen());
        applyLivebackSettings();

        mQuickSettingZone = (QuickSettingZone) findViewById(R.id.setting_zone);
        mQuickSettingZone.setLauncher(this);
        // Runs last, so the quick setting zone flag and the static drawer and icon options are set
        // from the spare prefs once the views exist.
        applySparePreferences();
    }

    /**
     * The settings of prefs "launcher_spare" that a companion settings program writes, for the
     * launcher's parts that have them.
     */
    private void applySparePreferences() {
        // Every read falls back to the value already in force, so a missing key leaves that
        // setting unchanged. All of this is reapplied on each PREFERENCE_CHANGED broadcast.
        final SharedPreferences spare = getSharedPreferences(Spare.LAUNCHER_SPARE_PREFERENCES, MODE_PRIVATE);
        mScrollEffect.setStyle(spare.getInt(Spare.WORKSPACE_PAGE_TOUCHED_OVERSCROLL_STYLE_PREF, mScrollEffect.getStyle()));
        // Several of these are static fields of other classes, so each value holds for the whole
        // process, not for one view.
        FolderAnimator.sAnimationStyle = spare.getInt(Spare.FOLDER_ANIMATION_STYLE_PREF, FolderAnimator.sAnimationStyle);
        AllAppsMenu.MenuEditAnimator.MODE_DEFAULT = spare.getInt(Spare.MENUEDIT_ANIMATIONS_PREF,
                AllAppsMenu.MenuEditAnimator.MODE_DEFAULT);
        AllAppsMenu.DRAW_ICON_BACKGROUND = spare.getBoolean(Spare.MENU_DRAW_ICON_BACKGROUND_PREF,
                AllAppsMenu.DRAW_ICON_BACKGROUND);
        USE_PRESSED_EFFECT = spare.getBoolean(Spare.USE_PRESSED_EFFECT_PREF, USE_PRESSED_EFFECT);
        Utilities.PRESSED_EFFECT = spare.getInt(Spare.ICON_PRESSED_EFFECT_PREF, Utilities.PRESSED_EFFECT);
        AllAppsMenu.NOPAGE_EDIT_ANIMATION_ENABLED = spare.getBoolean(
                Spare.MENUEDIT_ANIMATION_ENABLED_IN_ALPHABETSORT_PREF, AllAppsMenu.NOPAGE_EDIT_ANIMATION_ENABLED);
        AllAppsMenu.PAGE_EDIT_ANIMATION_ENABLED = spare.getBoolean(
                Spare.MENUEDIT_ANIMATION_ENABLED_IN_USERSORT_PREF, AllAppsMenu.PAGE_EDIT_ANIMATION_ENABLED);
        mQuickSettingZoneEnabled = spare.getBoolean(Spare.OVERBOUNDS_QUICKSETTINGZONE_ENABLED_PREF,
                mQuickSettingZoneEnabled);
    }

    ScrollEffect getScrollEffect() {
        return mScrollEffect;
    }

    QuickSettingZone getQuickSettingZone() {
        return mQuickSettingZone;
    }

    /**
     * The quick setting zone comes up over the home screen (an upward swipe past the pages), with
     * the pages' opacity on its seek bar.
     */
    void showQuickSettingZone() {
        // Shown only when the prefs enable it, when it is not already up, and when the drawer is
        // not covering the pages. The seek bar starts at the pages' current layer alpha.
        if (mQuickSettingZoneEnabled && !mQuickSettingZone.isVisible() && !isWorkspaceLocked()) {
            mQuickSettingZone.setProgress(mWorkspace.getLayerAlpha());
            mQuickSettingZone.startQuickSetting();
        }
    }

    /**
     * Adds home pages up to the count.
     */
    private void addPagesFor(int count) {
        // Only adds pages, never removes them. With 5 pages, a count of 3 changes nothing, and a
        // count of 0 adds nothing.
        while (mWorkspace.getChildCount() < count) {
            mWorkspace.addView(getLayoutInflater().inflate(R.layout.workspace_screen, mWorkspace, false));
        }
        // Null during the first call from setupViews, before the live background exists.
        if (mLiveback != null) {
            mLiveback.onChangeWorkspaceCount(mWorkspace.getChildCount());
        }
    }

    LivebackManager getLiveback() {
        return mLiveback;
    }

    /**
     * The live background's on and rolling settings of prefs "liveback".
     */
    private void applyLivebackSettings() {
        // written by the theme list's process
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_LIVEBACK, MODE_MULTI_PROCESS);
        // Both settings default to off when the keys are missing.
        mLiveback.enable(prefs.getBoolean(ThemeSettingsActivity.PREFERENCES_THEME_SETTING_LIVEBACK_ACTIVATED, false));
        mLiveback.enableRolling(prefs.getBoolean(ThemeSettingsActivity.PREFERENCES_THEME_SETTING_LIVEBACK_PAGE_ROLLING, false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the current page's theme widgets are resumed or paused with the activity; widgets
        // on other pages are not touched here.
        setPageWidgetsShown(mWorkspace.getCurrentScreen(), true);
        mLiveback.onResume();
    }

    @Override
    protected void onPause() {
        setPageWidgetsShown(mWorkspace.getCurrentScreen(), false);
        // Widgets and the live background pause before super.onPause.
        mLiveback.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate: unregisters both receivers and closes the icon cache opened there.
        unregisterReceiver(mModel);
        unregisterReceiver(mReceiver);
        mIconCache.close();
        super.onDestroy();
    }

    /**
     * The launcher's broadcasts: the program monitor widget's request for the running view; the
     * end of ThemeManager.setTheme, after which the launcher shows the new theme and tells the
     * theme settings so (APPLY_THEME_OPEN); icons and titles the user changed; the live
     * background's settings and the video picked for it; the spare preferences; the end of a
     * backup import.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The branches are exclusive, and an action matching none of them is ignored.
            final String action = intent.getAction();
            if (ProgMonitor.SHOW_RUNNING_TASKINFO.equals(action)) {
                // Opens the drawer without animation, then switches it to the running-programs
                // view.
                showAllApps(false);
                mAllAppsGrid.setMenuType(AllApps2D.MENU_TYPE_RUNNING);
            } else if (ThemeServiceClientHelper.INTENT_APPLY_THEME_ACTION_END.equals(action)) {
                // Only result code 0 swaps and reapplies the theme. A missing extra reads as -1
                // and is handled like any other failure.
                if (intent.getIntExtra(ThemeServiceClientHelper.INTENT_APPLY_THEME_EXTRA_RESULTCODE, -1) == 0) {
                    final String theme = intent.getStringExtra(ThemeServiceClientHelper.INTENT_APPLY_THEME_EXTRA_THEMEPACKAGE);
                    // The old theme is closed first. A null or empty package leaves no theme open
                    // before applyTheme runs.
                    mThemeManager.closeTheme();
                    if (theme != null && theme.length() > 0) {
                        mThemeManager.openTheme(theme);
                    }
                    mThemeManager.applyTheme(true);
                }
                // Sent whatever the result, so the theme settings always hear that the apply has
                // ended.
                sendBroadcast(new Intent(ThemeSettingsActivity.APPLY_THEME_OPEN));
            } else if (IconMakerActivity.ACTION_RELOAD_ICON.equals(action)) {
                // Only the named classes are refreshed in the drawer. Restarting the loader then
                // rebinds the home items, and bindItem reads their icons from the cache again.
                mAllAppsGrid.refreshAppInfoIcon(mIconCache,
                        intent.getStringArrayExtra(IconMakerActivity.RELOAD_CLASS_NAME));
                mModel.startLoader(Launcher.this, false);
            } else if (ThemeSettingsActivity.ACTION_THEME_SETTING_CHANGED.equals(action)) {
                applyLivebackSettings();
            } else if (VideoListActivity.ACTION_USER_SELECT_FILE_CHANGED.equals(action)) {
                final SharedPreferences prefs = getSharedPreferences(PREFERENCES_LIVEBACK, MODE_MULTI_PROCESS);
                // The path is stored Base64-encoded without line wraps and is decoded to a string
                // with the default charset. Width and height default to 0.
                final String path = new String(Base64.decode(
                        prefs.getString(VideoListActivity.USER_SELECT_FILE, ""), Base64.NO_WRAP));
                mLiveback.setVideoSrc(path, prefs.getInt(VideoListActivity.USER_SELECT_FILE_WIDTH, 0),
                        prefs.getInt(VideoListActivity.USER_SELECT_FILE_HEIGHT, 0));
            } else if (NemusLauncherIntent.ACTION_PREFERENCE_CHANGED.equals(action)) {
                applySparePreferences();
            } else if (LauncherBackupManager.ACTION_DATA_BACKUP_RESULT.equals(action)) {
                // A missing result extra counts as a failed import.
                final int result = intent.getIntExtra("result", LauncherBackupManager.DB_IMPORT_FAILED);
                Toast.makeText(Launcher.this, result == LauncherBackupManager.DB_IMPORT_SUCCESS
                        ? R.string.setting_backup_toast_xml_to_db_successed
                        : R.string.setting_backup_toast_wrong_backup_operation, Toast.LENGTH_SHORT).show();
                // Adds pages up to the count the import saved, then reloads. With no saved count,
                // no page is added.
                addPagesFor(getSharedPreferences(PREFERENCES, MODE_PRIVATE).getInt(PREF_WORKSPACE_COUNT, 0));
                mModel.startLoader(Launcher.this, false);
            }
        }
    };

    /**
     * The launcher's parts that a theme restyles: the dock's applications button and empty slots,
     * the page marker, and (with the app icons) the drawer and the home items.
     */
    private void registerThemedParts() {
        // Each registration pairs a theme drawable name with a launcher resource and a callback
        // that puts the resulting drawable on a view.
        final ThemeResourceApplyManager tram = mThemeManager.getThemeResourceApplyManager();
        tram.registerThemeDrawableAndTarget("drawable/dockbar_menu", R.drawable.icon_allapps,
                new ThemeResourceApplyManager.ThemeDrawableApplyCallback() {
                    public void applyThemeDrawable(ThemeResourceApplyManager.ThemeDrawableRetriever retriever) {
                        ((TextView) mDockBar.getAllAppsButton()).setCompoundDrawablesWithIntrinsicBounds(
                                null, retriever.getDrawable(), null, null);
                    }
                });
        tram.registerThemeDrawableAndTarget("drawable/dockbar_empty", R.drawable.icon_empty,
                new ThemeResourceApplyManager.ThemeDrawableApplyCallback() {
                    public void applyThemeDrawable(ThemeResourceApplyManager.ThemeDrawableRetriever retriever) {
                        mDockBar.getDockScreen().changeEmptyDrawable(retriever.getDrawable());
                    }
                });
        // Looked up once; the three marker callbacks below capture it.
        final TFPositionMarker marker = (TFPositionMarker) findViewById(R.id.ws_position_marker);
        tram.registerThemeDrawableAndTarget("drawable/pageindicator_focus_workspace", R.drawable.elrivo_pageindicator_focus,
                new ThemeResourceApplyManager.ThemeDrawableApplyCallback() {
                    public void applyThemeDrawable(ThemeResourceApplyManager.ThemeDrawableRetriever retriever) {
                        marker.setMarker(retriever.getDrawable());
                    }
                });
        tram.registerThemeDrawableAndTarget("drawable/pageindicator_normal_workspace", R.drawable.elrivo_pageindicator_normal,
                new ThemeResourceApplyManager.ThemeDrawableApplyCallback() {
                    public void applyThemeDrawable(ThemeResourceApplyManager.ThemeDrawableRetriever retriever) {
                        marker.setMarkerBackground(retriever.getDrawable());
                    }
                });
        tram.registerThemeDrawableAndTarget("drawable/pageindicator_more_workspace", R.drawable.elrivo_pageindicator_more,
                new ThemeResourceApplyManager.ThemeDrawableApplyCallback() {
                    public void applyThemeDrawable(ThemeResourceApplyManager.ThemeDrawableRetriever retriever) {
                        marker.setMarkerMore(retriever.getDrawable());
                    }
                });
        // When run, passes the current theme package to the live background.
        tram.setRefreshLivebackRunnable(new Runnable() {
            public void run() {
                mLiveback.onThemeChanged(getCurThemePackage());
            }
        });
        // Refreshes the drawer's theme drawables and app icons, then restarts the loader so the
        // home items are bound again with the new icons.
        tram.setRefreshThemedAppIconsRunnable(new Runnable() {
            public void run() {
                mAllAppsGrid.setThemeDrawable();
                mAllAppsGrid.refreshAppInfoIcon(mIconCache, null);
                mModel.startLoader(Launcher.this, false);
            }
        });
    }

    Workspace getWorkspace() {
        return mWorkspace;
    }

    DragController getDragController() {
        return mDragController;
    }

    AllApps2D getAllAppsGrid() {
        return mAllAppsGrid;
    }

    DockBar getDockBar() {
        return mDockBar;
    }

    /**
     * The home pages take no edit while the drawer covers them.
     */
    boolean isWorkspaceLocked() {
        // While the drawer is visible, long presses and the quick setting zone are refused.
        return mAllAppsGrid.isVisible();
    }

    AbstractThemePackage getCurThemePackage() {
        return mThemeManager.getThemePackage();
    }

    void setModeDragController(int mode) {
        mDragController.setMode(mode);
    }

    // ---------------------------------------------------------------- binding

    /**
     * Shows the home items: shortcuts and folders on their pages or in their dock slots, theme
     * widgets and links.
     */
    void bindItems(ArrayList<ItemInfo> items, HashMap<Long, UserFolderInfo> folders) {
        // Every page is emptied first. Shortcut drop targets leave the drag controller so it keeps
        // no detached views, and theme widgets are paused and then removed.
        for (int i = 0; i < mWorkspace.getChildCount(); i++) {
            final CellLayout page = (CellLayout) mWorkspace.getChildAt(i);
            for (int j = 0; j < page.getChildCount(); j++) {
                if (page.getChildAt(j) instanceof DropTarget) {
                    mDragController.removeDropTarget((DropTarget) page.getChildAt(j));
                } else if (page.getChildAt(j) instanceof IThemeWidget) {
                    // a memo keeps its text; the widget's own work stops with its view
                    ((IThemeWidget) page.getChildAt(j)).onPagePause();
                    ((IThemeWidget) page.getChildAt(j)).onRemove();
                }
            }
            page.removeAllViews();
        }
        // Any open folder sat on a page that was just cleared, so the reference is dropped.
        mOpenFolder = null;
        mDockBar.clearItems();
        // The folder map is replaced by the given folders, not merged with them.
        mFolders.clear();
        mFolders.putAll(folders);
        // Items are bound in list order, and each is routed by its container.
        for (ItemInfo item : items) {
            bindItem(item);
        }
    }

    private void bindItem(ItemInfo item) {
        // Dock items never reach the pages. Only shortcuts with cellX from 0 to NUMBER_CELLS_X - 2
        // are shown (0 to 2 with 4 columns); every other dock item is skipped.
        if (item.container == DockBar.CONTAINER_DOCKBAR) {
            if (item instanceof ShortcutInfo && item.cellX >= 0 && item.cellX < NUMBER_CELLS_X - 1) {
                final ShortcutInfo info = (ShortcutInfo) item;
                final DockScreen dock = mDockBar.getDockScreen();
                final View view = ShortcutIcon.createShortcut(R.layout.application_dockbar, this, dock,
                        info, info.getIcon(mIconCache));
                dock.addItem(view, item.cellX);
            }
            return;
        }
        // Page indexes start at 0: with 5 pages, screen 5 or -1 is skipped. Any item outside the
        // desktop, such as one whose container is a folder id, is skipped as well.
        if (item.container != Favorites.CONTAINER_DESKTOP || item.screen < 0
                || item.screen >= mWorkspace.getChildCount()) {
            return;
        }
        final CellLayout page = (CellLayout) mWorkspace.getChildAt(item.screen);
        View view = null;
        // The view is chosen by item type; an item of none of these types gets no view.
        if (item instanceof ShortcutInfo) {
            view = createShortcut((ShortcutInfo) item, page);
        } else if (item instanceof UserFolderInfo) {
            view = FolderIcon.fromXml(R.layout.folder_icon, this, page, (UserFolderInfo) item);
        } else if (item instanceof LinkInfo) {
            view = createLinkIcon((LinkInfo) item, page);
        } else if (item instanceof ElrivoWidget) {
            view = createWidget((ElrivoWidget) item, page);
            // A widget on the current page is resumed at once, because setPageWidgetsShown only
            // reaches widgets that are already present when it runs.
            if (item.screen == mWorkspace.getCurrentScreen()) {
                ((IThemeWidget) view).onPageResume();
            }
        }
        if (view != null) {
            mWorkspace.addInScreen(view, item.screen, item.cellX, item.cellY, item.spanX, item.spanY, false);
        }
    }

    /**
     * A home page's view of a shortcut: a drop target (a shortcut dropped on it makes a folder)
     * whose long press shows its bubble menu and drags it.
     */
    View createShortcut(ShortcutInfo info, CellLayout page) {
        // Dock shortcuts use their own layout and are not drop targets. These home shortcuts are,
        // and each must be removed from the controller when its view goes.
        final ShortcutIcon view = ShortcutIcon.createShortcut(R.layout.application, this, page, info,
                info.getIcon(mIconCache));
        view.setOnLongClickListener(this);
        mDragController.addDropTarget(DragController.MODE_HOME, view);
        return view;
    }

    /**
     * A store link: the app of the arrays linkwidget_* named by the item, opened in the store
     * application that is installed (the new one before the old one).
     */
    private View createLinkIcon(LinkInfo info, CellLayout page) {
        final PackageManager pm = getPackageManager();
        final String[] stores = getResources().getStringArray(R.array.linkwidget_linkstore);
        final String[] storeClasses = getResources().getStringArray(R.array.linkwidget_linkstore_class);
        // Reset first, so a link whose stores are all missing reads NOT_INSTALLED.
        info.storeVersion = LinkInfo.NOT_INSTALLED;
        // Tries store versions from NEW_VERSION_INSTALLED down to just above NOT_INSTALLED. The
        // first store with a launch intent wins, and version v takes class entry v - 1.
        for (int version = LinkInfo.NEW_VERSION_INSTALLED; version > LinkInfo.NOT_INSTALLED; version--) {
            final String store = LinkInfo.getStorePackageNameForLinkWidget(this, R.array.linkwidget_linkstore, version);
            // A null launch intent means the package is missing or has no launcher activity.
            if (pm.getLaunchIntentForPackage(store) != null) {
                info.storeVersion = version;
                info.storePackageName = store;
                info.storeClassName = storeClasses[version - 1];
                break;
            }
        }
        // The title holds the linked app's package name. Its index in linkwidget_packagename picks
        // the pid.
        final int index = LinkInfo.comparePackageNameForLinkWidget(this, info.title.toString(),
                R.array.linkwidget_packagename);
        info.pid = LinkInfo.getPidForLinkWidget(this, R.array.linkwidget_pid, index);
        // Without a store, info.intent is left as it was; onClick shows a toast when it is null.
        if (info.storePackageName != null) {
            info.intent = new Intent(Intent.ACTION_MAIN);
            info.intent.setClassName(info.storePackageName, info.storeClassName);
            info.intent.putExtra("PID", info.pid);
        }
        Bitmap icon;
        // Uses the linked app's own icon if it is installed, otherwise the generic application
        // icon.
        try {
            icon = Utilities.createIconBitmap(pm.getApplicationIcon(info.title.toString()), this);
        } catch (PackageManager.NameNotFoundException e) {
            icon = Utilities.createIconBitmap(getResources().getDrawable(R.drawable.ic_launcher_application), this);
        }
        final LinkIcon view = LinkIcon.createLinkIcon(info.layoutResource, this, page, info, icon);
        // A long press opens the bubble menu, as for the other home items.
        view.setOnLongClickListener(this);
        return view;
    }

    /**
     * A theme widget's view: its item is its tag before it takes the current theme.
     */
    private View createWidget(ElrivoWidget item, CellLayout page) {
        // Inflated with the page for its layout params, not attached. The root view must implement
        // IThemeWidget for the casts here and in bindItem.
        final View view = getLayoutInflater().inflate(item.layoutResource, page, false);
        view.setTag(item);
        ((IThemeWidget) view).onThemeChanged(getCurThemePackage());
        view.setOnLongClickListener(this);
        return view;
    }

    /**
     * Tells the theme widgets of a page that it is shown (resume) or hidden.
     */
    void setPageWidgetsShown(int screen, boolean shown) {
        // getChildAt gives null for a page index out of range, and the loop then does nothing.
        final CellLayout page = (CellLayout) mWorkspace.getChildAt(screen);
        for (int i = 0; page != null && i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof IThemeWidget) {
                final IThemeWidget widget = (IThemeWidget) page.getChildAt(i);
                if (shown) {
                    widget.onPageResume();
                } else {
                    widget.onPagePause();
                }
            }
        }
    }

    /**
     * Places a new theme widget on the first free cells of the current page, saved.
     */
    void addWidget(int itemType) {
        // The new item's span comes from its type, and findCellForSpan writes the free cell into
        // cell.
        final ElrivoWidget item = LauncherModel.makeElrivoWidget(itemType);
        final CellLayout page = (CellLayout) mWorkspace.getChildAt(mWorkspace.getCurrentScreen());
        final int[] cell = new int[2];
        if (!page.findCellForSpan(cell, item.spanX, item.spanY)) {
            // No room: a toast is shown, and nothing is saved or displayed.
            Toast.makeText(this, R.string.out_of_space, Toast.LENGTH_SHORT).show();
            return;
        }
        // Saved to the favorites first, at the found cell on the current page. bindItem then shows
        // it only if the item carries CONTAINER_DESKTOP and a valid screen, as passed here.
        LauncherModel.addItemToDatabase(this, item, Favorites.CONTAINER_DESKTOP,
                mWorkspace.getCurrentScreen(), cell[0], cell[1], false);
        bindItem(item);
    }

    /**
     * Registers a new user folder, so a tap on its icon opens it.
     */
    void putFolder(UserFolderInfo info) {
        // Keyed by id, so a folder whose id is already present replaces the old entry.
        mFolders.put(info.id, info);
    }

    void bindAllApplications(ArrayList<ApplicationInfo> apps) {
        mAllAppsGrid.setApps(apps);
    }

    void bindAppsAdded(ArrayList<ApplicationInfo> apps) {
        mAllAppsGrid.addApps(apps);
    }

    /**
     * An uninstalled application leaves the drawer, the dock and the home pages.
     */
    void bindAppsRemoved(ArrayList<ApplicationInfo> apps) {
        // Removes from the drawer and the dock first, then removes shortcuts inside folders and on
        // pages, deleting each from the favorites.
        mAllAppsGrid.removeApps(apps);
        mDockBar.getDockScreen().removeItems(apps);
        for (UserFolderInfo folder : mFolders.values()) {
            // Iterates over a copy because folder.remove changes the list being scanned.
            for (ShortcutInfo info : new ArrayList<ShortcutInfo>(folder.contents)) {
                if (isOfApps(info, apps)) {
                    LauncherModel.deleteItemFromDatabase(this, info);
                    folder.remove(info);
                }
            }
        }
        for (int i = 0; i < mWorkspace.getChildCount(); i++) {
            final CellLayout page = (CellLayout) mWorkspace.getChildAt(i);
            // Walks backwards so that removeViewAt does not shift the children not yet visited.
            for (int j = page.getChildCount() - 1; j >= 0; j--) {
                final View view = page.getChildAt(j);
                if (view.getTag() instanceof ShortcutInfo && isOfApps((ShortcutInfo) view.getTag(), apps)) {
                    LauncherModel.deleteItemFromDatabase(this, (ShortcutInfo) view.getTag());
                    // createShortcut registered these home shortcut views as drop targets, so they
                    // leave the controller together with the view.
                    mDragController.removeDropTarget((DropTarget) view);
                    page.removeViewAt(j);
                } else if (view instanceof FolderIcon) {
                    ((FolderIcon) view).createIconDrawableFromFolderInfo(false);
                }
            }
        }
    }

    private static boolean isOfApps(ShortcutInfo info, ArrayList<ApplicationInfo> apps) {
        // Matching is by package: a removed package takes every shortcut naming any of its
        // activities. A shortcut with no component is never matched.
        final ComponentName cn = info.intent.getComponent();
        if (cn == null) {
            return false;
        }
        for (ApplicationInfo app : apps) {
            if (cn.getPackageName().equals(app.componentName.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- actions

    public void onClick(View v) {
        // The tag decides the action. The applications button has no item tag and is checked last.
        final Object tag = v.getTag();
        if (tag instanceof ShortcutInfo) {
            startActivitySafely(((ShortcutInfo) tag).intent, tag);
        } else if (tag instanceof UserFolderInfo) {
            openFolder((UserFolderInfo) tag);
        } else if (tag instanceof LinkInfo) {
            final LinkInfo link = (LinkInfo) tag;
            // A link has an intent only when createLinkIcon found a store; otherwise a toast is
            // shown.
            if (link.intent != null) {
                startActivitySafely(link.intent, link);
            } else {
                Toast.makeText(this, R.string.ozstore_not_found, Toast.LENGTH_SHORT).show();
            }
        } else if (v == mDockBar.getAllAppsButton()) {
            showAllApps(true);
        }
    }

    /**
     * A long press on a home item shows its bubble menu (move, delete) and starts dragging it;
     * moving the drag away dismisses the menu.
     */
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed when the drawer is up or the view holds
        // no item.
        if (isWorkspaceLocked() || !(v.getTag() instanceof ItemInfo)) {
            return false;
        }
        // Captured by the menu listeners; the move item starts the drag again on the same view.
        final View item = v;
        final ArrayList<BubbleMenuView.BubbleMenuItem> items = new ArrayList<BubbleMenuView.BubbleMenuItem>();
        items.add(makeBubbleMenuItem(R.string.move_menu, R.drawable.menu_move,
                new BubbleMenuView.OnBubbleMenuItemClickListener() {
                    public void onBubbleMenuItemClick(BubbleMenuView.BubbleMenuItem menuItem) {
                        mWorkspace.startDrag(item);
                    }
                }));
        items.add(makeBubbleMenuItem(R.string.delete_menu, R.drawable.menu_delete,
                new BubbleMenuView.OnBubbleMenuItemClickListener() {
                    public void onBubbleMenuItemClick(BubbleMenuView.BubbleMenuItem menuItem) {
                        removeHomeItem(item);
                    }
                }));
        // The drag starts at once and the menu shows beside it. While dragging, dispatchTouchEvent
        // hands every touch to the controller.
        mWorkspace.startDrag(v);
        mDragController.showBubbleMenuView(v, items);
        return true;
    }

    private BubbleMenuView.BubbleMenuItem makeBubbleMenuItem(int text, int icon,
            BubbleMenuView.OnBubbleMenuItemClickListener listener) {
        final BubbleMenuView.BubbleMenuItem item = new BubbleMenuView.BubbleMenuItem();
        item.text = getText(text);
        item.icon = getResources().getDrawable(icon);
        item.onClickListener = listener;
        return item;
    }

    /**
     * Takes a shortcut or folder off its page and out of the favorites.
     */
    void removeHomeItem(View view) {
        // The view's tag must be an ItemInfo, and the view must still have a parent.
        final ItemInfo info = (ItemInfo) view.getTag();
        ((ViewGroup) view.getParent()).removeView(view);
        // Shortcut views leave the drag controller. A folder leaves the map, so its id no longer
        // opens it. A theme widget stops its own work.
        if (view instanceof DropTarget) {
            mDragController.removeDropTarget((DropTarget) view);
        }
        if (info instanceof UserFolderInfo) {
            mFolders.remove(info.id);
        } else if (view instanceof IThemeWidget) {
            ((IThemeWidget) view).onRemove();
        }
        // Deleted from the favorites last, after the view is gone.
        LauncherModel.deleteItemFromDatabase(this, info);
    }

    /**
     * Starts the intent in a new task; an application's start is counted for the drawer.
     */
    void startActivitySafely(Intent intent, Object tag) {
        // NEW_TASK is added to the passed intent object itself, so an item's stored intent keeps
        // the flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            // Counted for the drawer only after startActivity returns; a failed start counts
            // nothing.
            if (tag instanceof ApplicationInfo) {
                mAllAppsGrid.updateAppsByApplicationInfo((ApplicationInfo) tag);
            } else if (tag instanceof ShortcutInfo) {
                mAllAppsGrid.updateAppsByShortcutInfo((ShortcutInfo) tag);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Unable to launch. tag=" + tag + " intent=" + intent, e);
        } catch (SecurityException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Launcher does not have the permission to launch " + intent, e);
        }
    }

    /**
     * Opens a user folder over the current page, from the place of its icon.
     */
    void openFolder(UserFolderInfo info) {
        // Only one home folder stays open; the old one is closed before the new view is made.
        if (mOpenFolder != null) {
            closeFolder(mOpenFolder);
        }
        final Folder folder = Folder.fromXml(this);
        folder.bind(info);
        // closeFolder clears this flag again.
        info.opened = true;
        // The folder spans the whole grid of the current page, starting at cell 0,0.
        mWorkspace.addInCurrentScreen(folder, 0, 0, NUMBER_CELLS_X, NUMBER_CELLS_Y, false);
        // The animation starts from the icon's cell; an unset cell of -1 is clamped to 0.
        folder.startAnimation(FolderAnimator.makeFolderAnimation(true,
                Math.max(info.cellX, 0), Math.max(info.cellY, 0)));
        mOpenFolder = folder;
    }

    void closeFolder(Folder folder) {
        // getInfo is set, since every folder here comes from openFolder after bind.
        folder.getInfo().opened = false;
        final ViewGroup parent = (ViewGroup) folder.getParent();
        // A folder already taken off its page, as bindItems does, has no parent; then only the
        // flag and the reference are reset.
        if (parent != null) {
            folder.clearAnimation();
            parent.removeView(folder);
        }
        // The tracked reference is cleared only for that same folder.
        if (mOpenFolder == folder) {
            mOpenFolder = null;
        }
    }

    Folder getOpenFolder() {
        return mOpenFolder;
    }

    void showAllApps(boolean animated) {
        // Zoom 1.0 shows the drawer, and zoomed hides the pages once it ends.
        mAllAppsGrid.zoom(1.0f, animated);
        mAllAppsGrid.requestFocus();
    }

    void closeAllApps(boolean animated) {
        // Skipped when the drawer is hidden, so focus stays where it is.
        if (mAllAppsGrid.isVisible()) {
            mAllAppsGrid.zoom(0.0f, animated);
            mWorkspace.requestFocus();
        }
    }

    /**
     * The drawer's zoom has come to its end: the home pages show again when it is hidden.
     */
    void zoomed(float zoom) {
        // Only an exact 1.0 hides the pages. Any other end value, such as 0.0 after closing, shows
        // them.
        mWorkspace.setVisibility(zoom == 1.0f ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Asks before a drawer folder is deleted; its applications go back to the drawer.
     */
    void showMenuFolderDeleteConfirmDialog(final MenuFolderInfo info) {
        // Only the OK button deletes the folder; cancel or dismiss leaves it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_menu)
                .setMessage(info.title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mAllAppsGrid.deleteFolder(info);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * During a drag the touches go to the DragController; a touch on the launcher outside an open
     * bubble menu dismisses it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While dragging, no touch reaches the views.
        if (mDragController.isDragging()) {
            return mDragController.onTouchEvent(ev);
        }
        // The down that dismisses a bubble menu is consumed, so it does not also press the view
        // beneath.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mDragController.getBubbleMenuView() != null) {
            mDragController.removeBubbleMenuView();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back with a bubble menu up only removes the menu, on both the down and the up event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mDragController.getBubbleMenuView() != null) {
            mDragController.removeBubbleMenuView();
            return true;
        }
        // On back release, the first open layer closes: the quick setting zone, then a drawer
        // folder or the drawer, then a home folder.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mQuickSettingZone.isVisible()) {
                mQuickSettingZone.endQuickSetting();
                return true;
            }
            if (mAllAppsGrid.isVisible()) {
                if (mAllAppsGrid.isExistOpenFolder()) {
                    mAllAppsGrid.closeFolder(true);
                } else {
                    closeAllApps(true);
                }
                return true;
            }
            if (mOpenFolder != null) {
                closeFolder(mOpenFolder);
                return true;
            }
        }
        // Every other back event is consumed, so back never finishes the launcher.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * HOME closes the drawer and an open folder.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new MAIN intent closes an open home folder and then the drawer.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            if (mOpenFolder != null) {
                closeFolder(mOpenFolder);
            }
            closeAllApps(true);
        }
    }

    // ---------------------------------------------------------------- options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_STYLE, 0, R.string.menu_mainmenu_style);
        menu.add(0, MENU_SORT_ALPHABET, 0, R.string.menu_mainmenu_sort_alphabet);
        menu.add(0, MENU_SORT_USER, 0, R.string.menu_mainmenu_sort_user);
        menu.add(0, MENU_EDIT, 0, R.string.menu_edit);
        menu.add(0, MENU_ICONMAKER, 0, R.string.elrivo_menu_iconmaker);
        menu.add(0, MENU_THEME_SETTINGS, 0, R.string.menu_elrivo_settings);
        menu.add(0, MENU_ADD, 0, R.string.menu_add);
        menu.add(0, MENU_BACKUP, 0, R.string.backup_popup_title);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Drawer items show only while the drawer is up, add and backup only on the pages, and
        // theme settings always.
        final boolean drawer = mAllAppsGrid.isVisible();
        // Relies on the ids from MENU_STYLE to MENU_ICONMAKER being consecutive.
        for (int id = MENU_STYLE; id <= MENU_ICONMAKER; id++) {
            menu.findItem(id).setVisible(drawer);
        }
        menu.findItem(MENU_ADD).setVisible(!drawer);
        menu.findItem(MENU_BACKUP).setVisible(!drawer);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_STYLE:
            // Cycles the style through 0, 1 and 2; from 2 it wraps to 0.
            final int next = (mAllAppsGrid.getMenuStyle() + 1) % 3;
            mAllAppsGrid.setMenuStyle(next);
            return true;
        case MENU_SORT_ALPHABET:
            // Alphabet sort is shown as the vertical list, and user sort as horizontal pages.
            mAllAppsGrid.setMenuStyle(AllApps2D.MENU_STYLE_VIEW_VERTICAL);
            return true;
        case MENU_SORT_USER:
            mAllAppsGrid.setMenuStyle(AllApps2D.MENU_STYLE_VIEW_HORIZONTAL_PAGE);
            return true;
        case MENU_EDIT:
            mAllAppsGrid.setMode(AllApps2D.MODE_MENU_EDIT);
            return true;
        case MENU_ICONMAKER:
            mAllAppsGrid.setMode(AllApps2D.MODE_ICON_EDIT);
            return true;
        case MENU_THEME_SETTINGS:
            // A null tag means no drawer start is counted.
            startActivitySafely(new Intent(this, ThemeSettingsActivity.class), null);
            return true;
        case MENU_ADD:
            showAddWidgetDialog();
            return true;
        case MENU_BACKUP:
            showBackupDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The theme widgets by label and icon; the chosen one goes on the current page.
     */
    private void showAddWidgetDialog() {
        // Each row is a WIDGETS entry: [0] is the type, [1] the label, [2] the icon. Resource 0 is
        // unused because getView builds each row.
        final ArrayAdapter<int[]> adapter = new ArrayAdapter<int[]>(this, 0, WIDGETS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final TextView view = (TextView) (convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.add_list_item, parent, false));
                view.setText(getItem(position)[1]);
                // The icon goes to the left of the label, taken by resource id at its intrinsic
                // size.
                view.setCompoundDrawablesWithIntrinsicBounds(getItem(position)[2], 0, 0, 0);
                return view;
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_elrivo_widget)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The list position indexes WIDGETS directly.
                        addWidget(WIDGETS[which][0]);
                    }
                })
                .show();
    }

    /**
     * The other home applications whose favorites can be read; the chosen one's home pages are
     * imported (LauncherBackupManager), and BACKUP_RESULT reports the end.
     */
    private void showBackupDialog() {
        final LauncherBackupManager backup = new LauncherBackupManager(this,
                getSharedPreferences(PREFERENCES, MODE_PRIVATE));
        // checkHomeApp runs before the two lists below are read.
        backup.checkHomeApp();
        final String[] packages = backup.getPossiblePackageList();
        final ResolveInfo[] homes = backup.getPossibleActivityList();
        // If no other home application is found, a toast is shown and no dialog opens.
        if (packages.length == 0) {
            Toast.makeText(this, R.string.setting_backup_toast_can_not_found_launcher, Toast.LENGTH_SHORT).show();
            return;
        }
        // The rows show the activities, and a chosen row's index picks from packages, so the two
        // lists must line up by index.
        final ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(this, 0, homes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.import_list_row, parent, false);
                ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(getItem(position).loadIcon(getPackageManager()));
                ((TextView) view.findViewById(R.id.label)).setText(getItem(position).loadLabel(getPackageManager()));
                return view;
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.backup_select_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        backup.doOtherLauncherDBExportAndImportToThisLauncher(Launcher.this, false,
                                packages[which]);
                    }
                })
                .show();
    }

    // ---------------------------------------------------------------- themes

    /**
     * Tells the launcher that ThemeManager.setTheme has ended, with its result code.
     */
    public static void broadcastApplyThemeEnd(Context context, String themePackage, int resultCode,
            String clientToken) {
        // Its extras are what mReceiver reads: the package to open and the result code, where only
        // 0 makes it reopen the theme. The client token is not read there.
        Intent intent = new Intent(ThemeServiceClientHelper.INTENT_APPLY_THEME_ACTION_END);
        intent.putExtra(ThemeServiceClientHelper.INTENT_APPLY_THEME_EXTRA_THEMEPACKAGE, themePackage);
        intent.putExtra(ThemeServiceClientHelper.INTENT_APPLY_THEME_EXTRA_RESULTCODE, resultCode);
        intent.putExtra(ThemeServiceClientHelper.INTENT_APPLY_THEME_EXTRA_CLIENTTOKEN, clientToken);
        context.sendBroadcast(intent);
    }

    void setLiveBackActivate(boolean activate) {
        mLiveback.enable(activate);
    }
}
