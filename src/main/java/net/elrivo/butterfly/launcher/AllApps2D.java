/*
 * Runs the launcher's app drawer. Every app and menu folder sits in mAllAppsList. In the paged
 * style the same entries are also laid out in the nested Page model, and each entry's index is
 * rewritten from its page and slot, then saved through LauncherModel. Entries arrive through
 * setApps, addApps, removeApps and updateApps, and reach the AllAppsMenu view through its
 * setApps(list, page). Taps launch, uninstall, open folders or start icon editing, depending on
 * mIsMode. Long presses start drags, and onDragEnter, onDragOver and onDrop then reorder slots or
 * pages or merge apps into folders. onFinishInflate must have run, and setLauncher must have been
 * called, before almost any other method, because they use mMenu, mPage and mLauncher.
 */
package net.elrivo.butterfly.launcher;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinedex.tiffany.widget.TFPositionMarker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;
import net.elrivo.butterfly.launcher.themesettings.IconMakerActivity;
import net.elrivo.butterfly.launcher.themesettings.IconSelectActivity;
import net.elrivo.butterfly.launcher.themesettings.IconSelectForThemeActivity;

/**
 * The drawer is the DragSource for items dragged out of it. It also takes the drag-over and drop
 * calls for drags inside it (onDragEnter, onDragOver, onDrop, acceptDrop, estimateDropLocation),
 * so one drag can be served by both roles at once.
 */
public class AllApps2D extends RelativeLayout implements AllAppsView,
	AllAppsMenu.OnItemClickListener,
	AllAppsMenu.OnItemLongClickListener, View.OnKeyListener, DragSource
{
	private static final boolean DEBUG_ADDAPPS = true; 
	
	/**
	 * Values of mMenuType. The type button flips between the app grid and the running-apps panel,
	 * and it always shows the type that is not currently on screen.
	 */
	public static final int MENU_TYPE_ALL = 0; 
	public static final int MENU_TYPE_RUNNING = 1;
	/**
	 * Start position and total travel of the drag view's settle animation. onDragEndAnimationStart
	 * sets them, and onDragEndAnimationing scales them by the interpolator value.
	 */
	private int mDistanceX;
	private int mDistanceY;
	private int mSrcX;
	private int mSrcY;
	private boolean mDropped;
	/**
	 * Set by onDrop when a drop merges the dragged app into a folder, and cleared in onDragStart.
	 * While it is set, onDragEndAnimationStart leaves mDistanceX and mDistanceY unchanged instead
	 * of aiming at the dragged app's slot.
	 */
	private boolean mFolderAdded;
	/**
	 * Values of mIsMode, changed through setMode. Normal mode launches apps. Menu edit rearranges,
	 * uninstalls and deletes folders. Icon edit sends taps to the icon maker.
	 */
	public static final int MODE_NORMAL = 0;
	public static final int MODE_MENU_EDIT = 1;
	public static final int MODE_ICON_EDIT = 2;

    private static final String TAG="Launcher.AllApps2D";

    private static final boolean DEBUG = false;

    private DragController mDragController;
    private Launcher mLauncher;
	private RunningApps mRunningApps;

    /**
     * Top-level entries in display order. A folder is one MenuFolderInfo entry, and its apps live
     * in the folder's contents, not here. addApps and setMenuStyle replace this list object, so
     * references to it kept elsewhere can go stale.
     */
    private ArrayList<ApplicationInfo> mAllAppsList = new ArrayList<ApplicationInfo>();
	private AllAppsMenu mMenu;
	private LinearLayout mRunningAppsLayout;
	private LinearLayout mMemoryLayout;
	private Button mTypeButton;
	private RelativeLayout mBottomLayout;
	private RelativeLayout mBottomIconChangeLayout;
	private Button mBtnIconChangeRecent;
	private Button mBtnIconChangeAll;
	private int mMenuType = MENU_TYPE_ALL;

	/**
	 * Styles accepted by setMenuStyle. Each one maps to the AllAppsMenu draw style with the same
	 * number. Only the paged style fills mPage and orders entries by their stored index.
	 */
	public static final int MENU_STYLE_VIEW_VERTICAL = 0;
	public static final int MENU_STYLE_VIEW_HORIZONTAL = 1;
	public static final int MENU_STYLE_VIEW_HORIZONTAL_PAGE = 2;
	private int mMenuStyle = MENU_STYLE_VIEW_HORIZONTAL_PAGE;
	/**
	 * Page model for the paged style, built in onFinishInflate with the menu's item count per
	 * page. Every global index in this class is page * itemCountOfPage + slot.
	 */
	private Page mPage;
	/**
	 * Index of the page thumbnail being dragged in draw style 3. onDragOver moves it along with
	 * the page, and the settle animation aims at it.
	 */
	private int mDragPageIndex;
	
	private int mIsMode;
	
	/**
	 * Scratch rectangle shared by onDragOver, setDragViewAndShadow and getStatusbarHeight. Its
	 * contents hold only until the next of these calls.
	 */
	private Rect mTmpRect = new Rect();

	/**
	 * Visibility level. zoom sets it, and onAnimationEnd snaps it to exactly 0 or 1. isVisible and
	 * isOpaque test it with small tolerances.
	 */
	private float mZoom;
	private ScrollEffect mScrollEffect;
	private AllAppsBackgroundDrawable mAllAppsBgDrawable = new AllAppsBackgroundDrawable();

	private Drawable mDefaultBackgroundDrawable;
	private Drawable mBackgroundDrawable;
	private Drawable mRunningButtonDrawable;
	private Drawable mAllAppsButtonDrawable;
	private Drawable mIconHomeDrawable;
	
	private Drawable mBottomBackgroundDrawable;
	/**
	 * Entry dragged inside the menu, set when a drag starts in menu edit or from an open folder.
	 * Its index is read as the source slot in onDragOver and as the landing slot in
	 * onDragEndAnimationStart.
	 */
	private ApplicationInfo mDragItem;
	private TFPositionMarker position_maker;
	
	/**
	 * Layer that holds an open MenuFolder and its dim layer. getCurrentOpenFolder finds the folder
	 * by scanning this layer's children.
	 */
	private CellLayout mFolderCellLayout;
	
	/**
	 * Set when a drag starts from inside an open folder. onDropCompleted then resets the drag
	 * controller and leaves menu edit.
	 */
	private boolean mMenuFolderLongClicked;

	/**
	 * Bitmap that the background drawable paints. It must be refreshed whenever
	 * mBackgroundDrawable changes, and the cast needs a BitmapDrawable.
	 */
	private Bitmap mBackgroundBitmap;

	/**
	 * Orders by launch count descending, then by recentTimestamp descending. For example, counters
	 * 5 and 2 put the 5 first, and two apps with 3 launches each are ordered by the newer
	 * timestamp. Full ties return 0, so binarySearch may report any equal slot.
	 */
	public static final Comparator<ApplicationInfo> FREQUENTLY_USE_APP_COMPARATOR =
		new Comparator<ApplicationInfo>() {
		@Override
		public final int compare(ApplicationInfo a, ApplicationInfo b) {
			int ret = 0;
			if(a.executedCounter < b.executedCounter)
				ret = 1;
			else if(a.executedCounter > b.executedCounter)
				ret = -1;
			else {
				if(a.recentTimestamp < b.recentTimestamp)
					ret = 1;
				else if(a.recentTimestamp > b.recentTimestamp)
					ret = -1;
			}
			
			return ret;
		}
	};

    /**
     * defStyle is ignored; this delegates to the two-argument constructor.
     */
    public AllApps2D(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }
    
    /**
     * Starts GONE, and zoom makes it visible. It loads the built-in drawables that
     * setThemeDrawable later replaces with themed ones, and each button drawable is kept so the
     * type button can switch images.
     */
    public AllApps2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
        setSoundEffectsEnabled(false);

        Resources r = context.getResources();
        mRunningApps = new RunningApps(context);

        mDefaultBackgroundDrawable = r.getDrawable(R.drawable.allapps_bg);
        mBackgroundDrawable = mDefaultBackgroundDrawable;
        mRunningButtonDrawable = r.getDrawable(R.drawable.icon_running);
        mAllAppsButtonDrawable = r.getDrawable(R.drawable.icon_mainmenu);
        mIconHomeDrawable = r.getDrawable(R.drawable.icon_home);
        mBottomBackgroundDrawable = r.getDrawable(R.drawable.shortcut_mainmenu_bg);
        
        mBackgroundBitmap = ((BitmapDrawable)mBackgroundDrawable).getBitmap();
    }
    
    /**
     * Frees the off-screen background bitmap when the view leaves the window. The next draw in
     * cached mode reallocates it.
     */
    @Override
    protected void onDetachedFromWindow()
    {
    	super.onDetachedFromWindow();
    	
    	releaseCaches();
    }
    
    private void releaseCaches()
    {
		mAllAppsBgDrawable.releaseBitmapCache();
    }
    
    /**
     * Finds the child views by tag or id and wires their listeners. A missing home button throws
     * Resources.NotFoundException, which is caught and logged, so the fields assigned after that
     * point in the block stay null.
     */
    @Override
    protected void onFinishInflate() {
        setBackgroundDrawable(mAllAppsBgDrawable);
        
        try {
            position_maker = (TFPositionMarker)findViewWithTag("all_apps_marker");

            mMenu = (AllAppsMenu)findViewWithTag("all_apps_2d_menu");
            mMenu.setOnItemClickListener(this);
            mMenu.setOnItemLongClickListener(this);
            mMenu.setPositionMarker(position_maker);
            // mScrollEffect may still be null here. setScrollEffect forwards any later value to
            // the menu.
            mMenu.setScrollEffect(mScrollEffect);
            mMenu.setAllApps(this);

            mRunningAppsLayout = (LinearLayout)findViewWithTag("running_apps_layout");
            
            mBottomLayout = (RelativeLayout) findViewById(R.id.mainmenuBottomLayout);
            mBottomLayout.setBackgroundDrawable(mBottomBackgroundDrawable);
            
            mBottomIconChangeLayout = (RelativeLayout) findViewById(R.id.mainmenuIconChangeBottomLayout);
            mBtnIconChangeRecent = (Button) findViewById(R.id.iconChangeRecent);
            mBtnIconChangeRecent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					
			        Intent i = new Intent(mLauncher, IconSelectActivity.class);
			        mLauncher.startActivity(i);
					
				}
			});
            mBtnIconChangeAll = (Button) findViewById(R.id.iconChangeAll);
            if (mBtnIconChangeAll != null) {
				mBtnIconChangeAll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(mLauncher, IconSelectForThemeActivity.class);
						i.putExtra("changeallicon", true);
						mLauncher.startActivity(i);
					}

				});
            }

            // The page size comes from the menu, so mMenu must be found before this line. Every
            // page and slot calculation divides by this count.
            mPage = new Page(mMenu.getItemCountOfPage());
            
            ImageButton homeButton = (ImageButton)findViewWithTag("all_apps_2d_home");
            if (homeButton == null) {
                throw new Resources.NotFoundException();
            }
            homeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mLauncher.closeAllApps(true);
				}
			});

            final Button typeButton = (Button)findViewWithTag("all_apps_typeButton");
            final TextView typeButtonText = (TextView)findViewById(R.id.leftButtonText);
            mTypeButton = typeButton;

            // mMenuType starts as MENU_TYPE_ALL, so the button first offers the running list.
            if (mMenuType == MENU_TYPE_ALL) {
            	typeButton.setBackgroundDrawable(mRunningButtonDrawable);
                typeButtonText.setText(R.string.running);
			} else {
				typeButton.setBackgroundDrawable(mAllAppsButtonDrawable);
	            typeButtonText.setText(R.string.all);
			}

            typeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    if (mMenuType == MENU_TYPE_ALL) {
                    	setMenuType(MENU_TYPE_RUNNING);
                    } else {
                    	setMenuType(MENU_TYPE_ALL);
                    }
				}
			});

            LinearLayout memoryLayout = (LinearLayout) findViewWithTag("all_apps_memory");
            mMemoryLayout = memoryLayout;

            // Opens the manage-applications settings screen. If that activity is missing or
            // refused, the same intent is retried with the package-storage action through
            // startActivitySafely.
            memoryLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean failed = false;
					Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						mLauncher.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						failed = true; // fail_safe below
					} catch (SecurityException e) {
						failed = true; // fail_safe below
					}
					if (failed) {
						intent.setAction(Intent.ACTION_MANAGE_PACKAGE_STORAGE);
						mLauncher.startActivitySafely(intent, TAG);
					}
				}
			});
            
            mFolderCellLayout = (CellLayout)findViewById(R.id.folder_cell);

        } catch (Resources.NotFoundException e) {
        	Log.e(TAG, "Can't find necessary layout elements for AllApps2D");
        }
        
        setOnKeyListener(this);
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    Launcher getLauncher() {
        return mLauncher;
    }
    
    /**
     * Can be called before or after inflation. The value is stored for onFinishInflate and passed
     * straight to the menu when it already exists.
     */
    public void setScrollEffect(ScrollEffect scrollEffect) {
    	mScrollEffect = scrollEffect;
    	
    	if (mMenu != null) {
    		mMenu.setScrollEffect(mScrollEffect);
    	}
    }

    /**
     * Implementation of View.OnKeyListener.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only Back is handled, and only while visible: it closes the drawer with animation. Other
        // keys, and every key while hidden, return false so other listeners see them.
        if (!isVisible()) {
            return false;
        }

        boolean handled = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            mLauncher.closeAllApps(true);
            handled = true;

            break;
        }

        return handled;
    }

    /**
     * Overridden with an empty body, so the superclass focus handling does not run.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    }

    public void setDragController(DragController dragger) {
        mDragController = dragger;
    }

    public void onDragViewVisible() {
    }

	/**
	 * A drag that started in an open folder forced menu-edit mode, so finishing it resets the drag
	 * controller and returns to normal mode. Indexes are renumbered after every drop so they match
	 * page positions.
	 */
	@Override
	public void onDropCompleted(View target, boolean success) {
		if(mMenuFolderLongClicked) {
			mLauncher.setModeDragController(0);
			setMode(MODE_NORMAL);
            mMenuFolderLongClicked = false;
		}
		mPage.updateAllAppsIndex();
	}

	/**
	 * Shows or hides the drawer. isVisible(), which tests mZoom > 0.001 after the assignment,
	 * picks the branch. A level of exactly 1 also switches the background to direct drawing for
	 * the animation, and onAnimationEnd switches it back.
	 */
	public void zoom(float zoomLevel, boolean animate) {

		cancelLongPress();
		mZoom = zoomLevel;
		if (mZoom == 1) {
			// 실제로 보이는 상태이면 비트맵 백그라운드 드로잉 사용을 중단한다
			mAllAppsBgDrawable.setDirectDraw(true);
			resetAllAppsBackground();
		}
		
        if (isVisible()) {
            // Make sure the AllApps2D is on top
            getParent().bringChildToFront(this);
            
            setVisibility(View.VISIBLE);
            // Showing always resets to the all-apps type and rebinds the entries, whatever type
            // was on screen when the drawer last closed.
            setMenuType(MENU_TYPE_ALL);
            mMenu.setApps(mAllAppsList, mPage);

            if (animate) {
    	        if (AllAppsMenu.ICON_ANIMATION_TYPE == 3)
                    mMenu.initEffects();
                startAnimation(AnimationUtils.loadAnimation(
                    getContext(), R.anim.all_apps_2d_fade_in));
            } else {
                onAnimationEnd();
            }
            // 4 is the same drag-controller mode that initMenuDragController picks for a visible
            // drawer that is neither in draw style 3 nor in menu edit.
            mLauncher.setModeDragController(4);
        } else {
        	// Leaving edit mode before hiding can also remove blank pages and save indexes (see
        	// setMode).
        	if (!isNormalMode()) {
        		setMode(MODE_NORMAL);
        	}
            if (animate) {
                startAnimation(AnimationUtils.loadAnimation(
                        getContext(), R.anim.all_apps_2d_fade_out));
            } else {
                onAnimationEnd();
            }
            mLauncher.setModeDragController(0);
        }
    }

    /**
     * Also called directly when zoom runs without animation. Hidden: the menu's references are
     * dropped and mZoom becomes 0. Shown: mZoom becomes exactly 1 and the background goes back to
     * its cached bitmap. The launcher is told the final level in both cases.
     */
    @Override
    protected void onAnimationEnd() {
        if (!isVisible()) {
            setVisibility(View.GONE);
            mMenu.setApps(null, null);
            mZoom = 0.0f;
        } else {
            mZoom = 1.0f;
            // 비트맵 백그라운드는 오프-스크린 상태에서만 드로잉된다
            mAllAppsBgDrawable.setDirectDraw(false);
            resetAllAppsBackground();
            invalidate();
        }
        
        mLauncher.zoomed(mZoom);
    }

    /**
     * A small tolerance so a tiny leftover float still counts as hidden. isOpaque below needs
     * nearly full zoom.
     */
    public boolean isVisible() {
        return mZoom > 0.001f;
    }

    @Override
    public boolean isOpaque() {
        return (mZoom > 0.999f);
    }

    /**
     * Full rebuild: clears the list and the pages, then addApps sorts, pages, saves and rebinds
     * the new entries.
     */
    public void setApps(ArrayList<ApplicationInfo> list) {
        mAllAppsList.clear();
        mPage.clear();
    	addApps(list);
    }

	/**
	 * Returns the index of the top-level entry that holds the component: either the app itself or
	 * the folder containing it, and -1 when neither matches. In the folder case, the matching app
	 * is taken out of the folder as a side effect and the folder's own index is returned.
	 */
	private static int findAppByComponent(ArrayList<ApplicationInfo> list, ApplicationInfo item) {
		// Matches on the intent's component. A folder entry is never matched by its own intent,
		// only through one of its contents.
		ComponentName component = item.intent.getComponent();
		final int N = list.size();
		for (int i=0; i<N; i++) {
			ApplicationInfo x = list.get(i);
			if ( x instanceof MenuFolderInfo) {
				MenuFolderInfo folder = (MenuFolderInfo)x;
				for(int j=0;j < folder.contents.size(); j++) {
					ApplicationInfo y = folder.contents.get(j);
					if (y.intent.getComponent().equals(component)) {
						// the app lives in a folder: take it out of the folder
						folder.remove(y);
						// Returning the folder's index tells removeApps to keep the folder: it
						// sees a MenuFolderInfo at that index and skips the top-level removal.
						return i;
					}
				}
			} else if (x.intent.getComponent().equals(component)) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Returns the matching entry itself, searching folder contents without changing them, or null
	 * when nothing matches. updateAppsByShortcutInfo uses it.
	 */
	private static ApplicationInfo findAppByComponent(ArrayList<ApplicationInfo> list, ComponentName componentName) {
		final int N = list.size();
		for (int i=0; i<N; i++) {
			ApplicationInfo x = list.get(i);
			if ( x instanceof MenuFolderInfo ) {
				MenuFolderInfo folderInfo = (MenuFolderInfo)x;
				for(ApplicationInfo app : folderInfo.contents) {
					if(app.intent.getComponent().equals(componentName)) {
						return app;
					}
				}
				continue;
			}
			if (x instanceof ApplicationInfo && x.intent.getComponent().equals(componentName)) {
				return x;
			}
		}
		return null;
	}

    /**
     * Inserts each entry at its sorted position by binary search, so mAllAppsList stays sorted as
     * long as it was sorted before. The paged style sorts by stored index, then name; the other
     * styles sort by name only.
     */
    public void addApps(ArrayList<ApplicationInfo> list) {

    	Log.d(TAG, "addApps: " + list.size() + " apps: " + list.toString());

    	int N = list.size();

    	Comparator<ApplicationInfo> comparator;

    	if (mMenuStyle == MENU_STYLE_VIEW_HORIZONTAL_PAGE) {
    		comparator = LauncherModel.APP_INDEX_AND_NAME_COMPARATOR;
    	} else {
    		comparator = LauncherModel.APP_NAME_COMPARATOR;
    	}

    	for (int i=0; i<N; i++) {
    		final ApplicationInfo info = list.get(i);

    		// An entry with no stored index (MAX_VALUE) gets index 0 only when it is one of the
    		// default theme icons. The rest keep MAX_VALUE, and Page.addApps appends them after
    		// all placed entries.
    		if(info.index == Integer.MAX_VALUE && mMenuStyle == MENU_STYLE_VIEW_HORIZONTAL_PAGE) {
    			// 인덱스가 지정되지 않은 앱은 런처의 기본 테마패키지 아이콘인 경우에만 0으로 설정해주자.
    			boolean isDefaultPackage = Utilities.isDefaultThemeIcon(info.componentName.getPackageName(), 
						info.componentName.getClassName(), mContext);

    			if(isDefaultPackage) {
    				info.index = 0;
    			}
    		}

    		// binarySearch returns -(insertion point) - 1 when no equal element exists; for
    		// example, -3 becomes insertion point 2. When an equal element exists, the new entry
    		// goes at the position found.
    		int index = Collections.binarySearch(mAllAppsList, info, comparator);
    		if (index < 0) {
    			index = -(index+1);
    		}
    		mAllAppsList.add(index, info);
    	}

    	// The vertical style regroups the list: entries with itemType 5 come first, sorted by
    	// name, then all other entries, sorted by name.
    	if ( mMenuStyle == MENU_STYLE_VIEW_VERTICAL ) {

    		// sweep out the folders
    		final ArrayList<ApplicationInfo> allList = mAllAppsList;
    		final int count = allList.size();
    		final ArrayList<ApplicationInfo> folders = new ArrayList<ApplicationInfo>();
    		final ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();

    		for (int i=0; i<count; i++) {
    			ApplicationInfo info = allList.get(i);
    			if (info.itemType == 5) {
    				folders.add(info);
    			} else {
    				apps.add(info);
    			}
    		}

    		final ArrayList<ApplicationInfo> folderTempList = new ArrayList<ApplicationInfo>();

    		for (ApplicationInfo info : folders)
        	{
    			int index = Collections.binarySearch(folderTempList, info, LauncherModel.APP_NAME_COMPARATOR);
    			if (index < 0) {
        			index = -(index+1);
        		}
    			folderTempList.add(index, info);
        	}

    		final ArrayList<ApplicationInfo> atmpList = new ArrayList<ApplicationInfo>();

    		for (ApplicationInfo ainfo : apps)
    		{
    			int index = Collections.binarySearch(atmpList, ainfo, LauncherModel.APP_NAME_COMPARATOR);
    			if (index < 0) {
    				index = -(index+1);
    			}
    			atmpList.add(index, ainfo);
    		}

    		// replace the two sorted sub-lists
    		ArrayList<ApplicationInfo> allAppsList = new ArrayList<ApplicationInfo>();
    		for (ApplicationInfo info : folderTempList) {
    			allAppsList.add(info);
    		}

    		for (ApplicationInfo info : atmpList ) {
    			allAppsList.add(info);
    		}
    		// Replaces the list object, so any reference taken to the old list no longer sees
    		// later changes.
    		mAllAppsList = allAppsList;
    	}
    	
    	// Pages are rebuilt from scratch. Only the paged style fills them, so in the other styles
    	// mPage stays empty and reports 0 pages.
    	mPage.clear();
    	if ( mMenuStyle == MENU_STYLE_VIEW_HORIZONTAL_PAGE ) {
    		mPage.addApps(mAllAppsList);
    		// Renumbering follows placement, because Page.addApps can push entries into the next
    		// page when a page overflows.
    		mPage.updateAllAppsIndex();
    	}
    	
    	// Saves only when entries were added. An empty list skips the database write but still
    	// refreshes the views and flags below.
    	if ( N > 0 ) {
    		LauncherModel.saveIndexAllAppsToDatabase(getContext(), mAllAppsList);
    	}

    	// The menu is rebound only while the grid is the shown type. Frequent-use flags are
    	// refreshed either way.
    	if (mMenuType == MENU_TYPE_ALL) {
    		setAllApps();
    	}
    	setFrequentlyUseApps();

    	mPage.dump();
    }
    
	/**
	 * Binds the list and pages to the menu, then sets up the page marker with the theme's
	 * indicator drawables, using built-in ones when the theme returns null. With no pages the
	 * marker is hidden: INVISIBLE keeps its space in the paged style, GONE removes it otherwise.
	 */
	public void setAllApps() {
		mMenu.setApps(mAllAppsList, mPage);
		
		int pageCount = mPage.getPageCount();
		
		if (pageCount > 0) {
			position_maker.setVisibility(View.VISIBLE);
			position_maker.setPositionCount(mPage.getPageCount());
			// getCurrentPage is a float while scrolling, so the marker rounds it to the nearest
			// page.
			position_maker.setMarkerOffset(Math.round(mMenu.getCurrentPage()));
			
			Resources res = this.getResources();
			
			Drawable dFocus = 
					mLauncher.getCurThemePackage().getThemedDrawable("drawable/pageindicator_focus_mainmenu", true);
			Drawable dNormal = 
					mLauncher.getCurThemePackage().getThemedDrawable("drawable/pageindicator_normal_mainmenu", true);
			Drawable dMore = 
					mLauncher.getCurThemePackage().getThemedDrawable("drawable/pageindicator_more_mainmenu", true);
			
			position_maker.setMarker(dFocus == null ? res.getDrawable(R.drawable.elrivo_pageindicator_focus) : dFocus);
			position_maker.setMarkerBackground(dNormal == null ? res.getDrawable(R.drawable.elrivo_pageindicator_normal) : dNormal);
			position_maker.setMarkerMore(dMore == null ? res.getDrawable(R.drawable.elrivo_pageindicator_more) : dMore);
			position_maker.invalidate();
		} else {
			if (mMenuStyle == MENU_STYLE_VIEW_HORIZONTAL_PAGE) {
				position_maker.setVisibility(View.INVISIBLE);
			} else {
				position_maker.setVisibility(View.GONE);
			}
		}
		
	}

    public void removeApps(ArrayList<ApplicationInfo> list) {
    	removeApps(list, true);
    }
    
    /**
     * isNofity false skips the page and menu refresh. updateApps uses that because it adds entries
     * back right after.
     */
    public void removeApps(ArrayList<ApplicationInfo> list, boolean isNofity) {
        final int N = list.size();
        for (int i=0; i<N; i++) {
            final ApplicationInfo item = list.get(i);
            // For an app inside a folder, this call has already taken it out of the folder and
            // returned the folder's index, so the continue below keeps the folder itself.
            int index = findAppByComponent(mAllAppsList, item);
            if (index >= 0) {
            	
            	if (mAllAppsList.get(index) instanceof MenuFolderInfo) {
            		continue;
            	}
            	
                mAllAppsList.remove(index);
                // Page removal matches the passed item by equals, not by the index found above.
                mPage.removeApp(item);
            } else {
                Log.w(TAG, "couldn't find a match for item \"" + item + "\"");
            }
        }
        
        if(isNofity) {
        	// The paged style renumbers and drops pages that are now empty. The other styles only
        	// rebind the menu.
        	if ( mMenuStyle == MENU_STYLE_VIEW_HORIZONTAL_PAGE ) {
        		mPage.updateAllAppsIndex();
        		removeAllBlankPages();
        	} else {
        		mMenu.setApps(mAllAppsList, mPage);
        	}
        }
    }

    /**
     * Removes the updated entries, puts each one whose container equals a folder's id back into
     * that folder, and sends the rest through addApps to their sorted place. The caller's list is
     * changed: entries returned to folders are taken out of it.
     */
    public void updateApps(ArrayList<ApplicationInfo> list) {
    	// 폴더에 있는 앱은 폴더로 되돌리고, 나머지만 다시 추가한다
    	removeApps(list, false);
    	
    	// Iterates over a copy, because matching entries are removed from list inside the loop.
    	for(ApplicationInfo info : new ArrayList<ApplicationInfo>(list)) {
    		for(ApplicationInfo app : mAllAppsList) {
    			if(app instanceof MenuFolderInfo) {
        	    	if(info.container == app.id) {
        	    		MenuFolderInfo folderInfo = (MenuFolderInfo) app;
        	    		folderInfo.contents.add(info);
        	    		list.remove(info);
        	    	}
    			}
    		}
    	}
    	addApps(list);
    }

	/**
	 * Only saves the entry's added counter; no view state changes.
	 */
	public void updateAppsByApplicationInfo(ApplicationInfo info) {
		LauncherModel.saveAddedCounterAllAppsToDatabase(getContext(), info);
	}

	/**
	 * Finds the drawer entry for the shortcut's component, including apps inside folders, and
	 * saves its counter. Components not in the drawer are ignored.
	 */
	public void updateAppsByShortcutInfo(ShortcutInfo info) {
		ApplicationInfo app = findAppByComponent(mAllAppsList, info.intent.getComponent());
		if (app != null) {
			updateAppsByApplicationInfo(app);
		}
	}

    public void dumpState() {
        ApplicationInfo.dumpApplicationInfoList(TAG, "mAllAppsList", mAllAppsList);
    }

    public void surrender() {
    }
    
    /**
     * position is a global slot in the paged style, resolved through mPage, and may give null for
     * an empty slot. In the other styles it is a list position. Taps are ignored while the running
     * list is shown.
     */
    public void onItemClick(View view, int position) {
        if (mMenuType != MENU_TYPE_RUNNING) {
        	ApplicationInfo app = null;
        	
	        if ( mMenuStyle == MENU_STYLE_VIEW_HORIZONTAL_PAGE ) {
	        	app = mPage.getApp(position);
	        } else {
	        	app = mAllAppsList.get(position);
	        }

	        // In menu edit, a folder asks for delete confirmation (paged style only), and an app
	        // with bit 0 of its flags clear opens the system uninstall screen for its package.
	        if ( mIsMode == MODE_MENU_EDIT ) {
	        	if (app instanceof MenuFolderInfo) {
	        		if(mMenuStyle == MENU_STYLE_VIEW_HORIZONTAL_PAGE) {
	        			mLauncher.showMenuFolderDeleteConfirmDialog((MenuFolderInfo)app);
	        		}
	        	} else if ((app.flags & 1) == 0) {
	        		Uri uri = Uri.fromParts("package", app.intent.getComponent().getPackageName(), null);
	        		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
	        		// no launch of the app: its usage counter stays
	        		mLauncher.startActivitySafely(intent, TAG);
				}
	        } else if ( mIsMode == MODE_ICON_EDIT ) {
	        	if (app != null) {

	        		if ( app instanceof MenuFolderInfo ) {
		        		openFolder((MenuFolderInfo)app);
		        	} else {
		        		ComponentName cm = app.intent.getComponent();
						String pkgName = cm.getPackageName();
						String clsName = cm.getClassName();
		        		Intent i = new Intent();
		        		i.setClassName(mLauncher, IconMakerActivity.class.getName());
		        		i.putExtra("PACKAGE_NAME", pkgName);
		        		i.putExtra("CLASS_NAME", clsName);
		        		mLauncher.startActivity(i);
		        	}
	        	}
	        } else 
	        {
	        	if (app != null) {
		        	if ( app instanceof MenuFolderInfo ) {
		        		openFolder((MenuFolderInfo)app);
		        	} else {
		        		mLauncher.startActivitySafely(app.intent, app);
		        	}
	        	}
	        }
        }
    }

	/**
	 * Starts a drag of the touched entry. It returns false outside touch mode, and in non-paged
	 * styles during menu edit. It returns true, consuming the press, in icon edit and on the
	 * running list even though no drag starts.
	 */
	@Override
	public boolean onItemLongClick(View view, int rawx, int rawy, int position) {

		if (!view.isInTouchMode()) {
			return false;
		}

		if (mIsMode == MODE_ICON_EDIT) {
			return true;
		}

		if(mMenuType == MENU_TYPE_RUNNING) {
			return true;
		}

		ApplicationInfo tag = null;

		if (mMenuStyle == MENU_STYLE_VIEW_HORIZONTAL_PAGE ) {
			tag = mPage.getApp(position);
		} else {

			if (mIsMode == MODE_MENU_EDIT) {
				return false;
			}

			tag = mAllAppsList.get(position);
		}

		Bitmap dragSrc;

		// In draw style 3 the dragged item is a whole-page thumbnail from the menu switcher, and
		// the drawer enters menu edit before the drag begins.
		if (mMenu.getDrawStyle() == 3) {
			dragSrc = mMenu.getMenuSwitcher().buildBimtap(position);
			setMode(MODE_MENU_EDIT);
		} else if (tag instanceof MenuFolderInfo) {
			dragSrc = ((MenuFolderInfo)tag).getDragBitmap(mLauncher, mMenu);
		} else {
			dragSrc = tag.iconBitmap;
		}

		int iconW = dragSrc.getWidth();
		int iconH = dragSrc.getHeight();

		// Centres the drag bitmap on the touch point and moves it down by the menu's top. For
		// example, a 72x72 icon touched at (200, 300) with the menu top at 50 starts at (164,
		// 314).
		int left = rawx - iconW / 2;
		int top = rawy - iconH / 2 + mMenu.getTop();

		mDragController.startDrag(dragSrc, left, top, 0, 0, iconW, iconH, AllApps2D.this, tag, DragController.DRAG_ACTION_COPY);

		// In menu edit the item stays in the drawer and its slot or page is hidden while it is
		// dragged. Otherwise the drawer closes at once, without animation, while the drag
		// continues.
		if ( mIsMode == MODE_MENU_EDIT ) {
			if ( mMenu.getDrawStyle() == 3 ) {
				// Only the page index is kept from this point on. onDragOver, endDrag and the
				// settle animation all work from it.
				dragSrc.recycle();
				mDragPageIndex = position;
				mMenu.getMenuSwitcher().setInvisiblePage(position);
	    	} else {

	    		mDragItem = tag;
	    		mMenu.setInvisibleApp(tag);
	    	}

			mMenu.invalidate();
		} else {
			mLauncher.closeAllApps(false);
		}
		return true;
	}

	/**
	 * Drags an app out of an open menu folder. Outside touch mode or in icon edit it returns false
	 * and does nothing. Otherwise it enters menu edit and sets mMenuFolderLongClicked so
	 * onDropCompleted can leave that mode. location is the icon's position, and left is moved
	 * right by half the icon width.
	 */
	public boolean folderItemLongClick(View view, int[] location, ApplicationInfo tag) {
		if (!view.isInTouchMode() || mIsMode == MODE_ICON_EDIT) {
			return false;
		}

		Bitmap dragSrc;
		dragSrc = tag.iconBitmap;

		int iconW = dragSrc.getWidth();
		int iconH = dragSrc.getHeight();
		int left = location[0] + iconW / 2;
		int top = location[1];
		mDragController.startDrag(dragSrc, left, top, 0, 0, iconW, iconH, AllApps2D.this, tag, DragController.DRAG_ACTION_COPY);
		setMode(MODE_MENU_EDIT);
		mMenuFolderLongClicked = true;
	 	mDragItem = tag;
	 	mMenu.setInvisibleApp(tag);
	 	mMenu.invalidate();
			
		return true;
	}

	/**
	 * Sorts the top-level entries by usage into a separate list; mAllAppsList keeps its order.
	 * Launched entries (counter above 0) among the first page-size entries are flagged as
	 * frequently used. For example, with 16 per page, the 17th most-used entry is unflagged even
	 * if it was launched.
	 */
	public void setFrequentlyUseApps() {
		ArrayList<ApplicationInfo> tempList = mAllAppsList;
		ArrayList<ApplicationInfo> frequentlyAppsList = new ArrayList<ApplicationInfo>();
		
    	for (ApplicationInfo info : tempList) {
    		int index = Collections.binarySearch(frequentlyAppsList, info,
    				FREQUENTLY_USE_APP_COMPARATOR);
    		
    		if (index < 0) {
    			index = -(index+1);
    		}
    		
    		frequentlyAppsList.add(index, info);
    	}
    	
		int maxAppNumber = mMenu.getItemCountOfPage();
    	
    	int maxCount = 0;
    	ArrayList<ApplicationInfo> list = frequentlyAppsList;
    	for (ApplicationInfo info : list) {
    		
    		if (info.executedCounter > 0) {
    			info.isFrequentlyUsed = true;
    		} else {
    			info.isFrequentlyUsed = false;
    		}
    		
    		maxCount++;
    		if(maxCount > maxAppNumber) {
    			info.isFrequentlyUsed = false;
    		}
    	}
    	
	}
	

	/**
	 * Leaves any edit mode first, even for an out-of-range style, which then returns with nothing
	 * else changed. A valid style sets the draw style and marker visibility, then re-adds the
	 * current entries through setApps so they are sorted and paged for the new style.
	 */
	public void setMenuStyle(int style) {

		if (mIsMode != MODE_NORMAL)
		{
			setMode(MODE_NORMAL);
		}
		
		if (style < MENU_STYLE_VIEW_VERTICAL || style > MENU_STYLE_VIEW_HORIZONTAL_PAGE) {
			return;
		}
		
		mMenuStyle = style;
		
		switch(style) {
		case MENU_STYLE_VIEW_VERTICAL: // 세로형식
			mMenu.setDrawStyle(0);
			position_maker.setVisibility(View.GONE);
			break;
		case MENU_STYLE_VIEW_HORIZONTAL:
			mMenu.setDrawStyle(1);
			position_maker.setVisibility(View.GONE);
			break;
		case MENU_STYLE_VIEW_HORIZONTAL_PAGE:
			mMenu.setDrawStyle(2);
			position_maker.setVisibility(View.VISIBLE);
			break;
		}
		
		// The old list is handed to setApps only after mAllAppsList is replaced, because setApps
		// clears mAllAppsList before adding. Passing the same object would empty it first.
		ArrayList<ApplicationInfo> tempAllAppsList = mAllAppsList;
		mAllAppsList = new ArrayList<ApplicationInfo>();
		setApps(tempAllAppsList);
	}

	public int getMenuStyle() { return mMenuStyle; }

	/**
	 * Swaps the grid and the running-apps panel and sets the type button to offer the other type.
	 * The memory bar shows RAM for the running list and internal storage for the grid. Choosing
	 * the running type reloads the running list every time.
	 */
	public void setMenuType(int type) {

		mMenuType = type;
		final TextView typeButtonText = (TextView)findViewById(R.id.leftButtonText);
		
		if (type == MENU_TYPE_RUNNING) {
			position_maker.setVisibility(View.GONE);
			mMenu.setVisibility(View.INVISIBLE);
			mRunningAppsLayout.setVisibility(View.VISIBLE);
			
			setRunningApps();
			mTypeButton.setBackgroundDrawable(mAllAppsButtonDrawable);
            typeButtonText.setText(R.string.all);
            
            setMemoryAmount(true);
		} else {
			if ( mMenuStyle == MENU_STYLE_VIEW_HORIZONTAL_PAGE ) {
				position_maker.setVisibility(View.VISIBLE);
	        } else {
	        	position_maker.setVisibility(View.GONE);
	       	}
			mMenu.setVisibility(View.VISIBLE);
			mRunningAppsLayout.setVisibility(View.GONE);
			
			mTypeButton.setBackgroundDrawable(mRunningButtonDrawable);
            typeButtonText.setText(R.string.running);
            
            setMemoryAmount(false);
		}
		
		final TextView homeButtonText = (TextView)findViewById(R.id.rightButtonText);
		homeButtonText.setText(R.string.home);
	}

	public int getMenuType() {
		return mMenuType;
	}
	
	public boolean isMenuSwitcherEnabled() {
		return mMenu.getDrawStyle() == 3;
	}
	
	public void closeMenuSwitcher() {
		mMenu.getMenuSwitcher().hide(mMenu.getMenuSwitcher().getCurrentPage());
		mMenu.invalidate();
	}
	
	public void menuInvalidate() {
		mMenu.invalidate();
	}

	/**
	 * Acts only on ApplicationInfo payloads. Rearranging happens only in draw style 2, but the
	 * indexes are saved for any such drop. Coordinates are converted to menu-local ones before hit
	 * testing.
	 */
	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {

		ApplicationInfo _dragInfo = null;
		if (dragInfo instanceof ApplicationInfo) {
			_dragInfo = (ApplicationInfo)dragInfo;
		}
		
		if (_dragInfo != null) {
			mMenu.setCurrentDragOverInfo(null);
			mMenu.startDndAnimation();
			mDropped = true;
			int action;
			AllAppsMenu menu = mMenu;
			x -= menu.getLeft();
			y -= menu.getTop();

			if (mMenu.getDrawStyle() == 2) {
				if ( !(dragInfo instanceof ApplicationInfo) ) {
					return;
				}

				Page page = mPage;
				final int itemCountOfPage = page.itemCountOfPage;
				ArrayList<ApplicationInfo> list = mAllAppsList;
				int dragIndex = _dragInfo.index;
				int touchIndex = menu.getTouchIndex(x, y);
				// Pages come from integer division. For example, with 16 per page, touch index 35
				// is page 2, slot 3.
				int curPage = touchIndex / itemCountOfPage;
				int dragPage = dragIndex / itemCountOfPage;

				ApplicationInfo touchAppInfo = page.getApp(touchIndex);
				// A dragIndex of -1 marks an app that came out of a folder. It is detached from
				// its folder, added to the list if missing, and placed on the touched page at its
				// last slot, or appended when that page is short.
				if(dragIndex == -1) {
					// item dragged out of a menu folder
					MenuFolderInfo curFolderInfo = null; 
					for(ApplicationInfo app : list) {
						if(_dragInfo.container == app.id && app instanceof MenuFolderInfo) {
							curFolderInfo = (MenuFolderInfo) app;
							break;
						}
					}
					if(curFolderInfo != null) {
						_dragInfo.container = -1;
						curFolderInfo.remove(_dragInfo);
					}

					if (!mAllAppsList.contains(_dragInfo)) {
						mAllAppsList.add(_dragInfo);
					}
					page.addApp(curPage, _dragInfo);  
					page.updateAllAppsIndex();
				}
				Log.d(TAG, "onDrop touchIndex:" + touchIndex + "  dragIndex:" + dragIndex);
				// A drop on an empty slot moves the app onto the page on screen, at that page's
				// last slot or its end.
				if(touchAppInfo == null && dragIndex > -1) {
					Log.d(TAG, "touchAppInfo is null :" + touchAppInfo);
					
					mPage.removeApp(dragPage, _dragInfo);
					mPage.addApp((int)mMenu.getCurrentPage(), _dragInfo);
					mPage.updateAllAppsIndex();
				} else if(touchIndex != dragIndex && !(_dragInfo instanceof MenuFolderInfo)) {
					action = mMenu.getDropActions(x, y, touchIndex, dragIndex);

					Log.d(TAG, "onDrop action : " + action);

					// Dropping on a folder adds the app to it. Dropping on an app makes a new
					// folder at the touched slot holding both apps. Either way mFolderAdded keeps
					// the settle animation from aiming at the dragged app's slot.
					if (action == AllAppsMenu.MENUFOLDER_AREA_CENTER) {
						MenuFolderInfo folderInfo = null;

						if(touchAppInfo instanceof MenuFolderInfo) {
							folderInfo = (MenuFolderInfo)touchAppInfo;
							// Removes by the drag's source position. For example, index 19 with 16
							// per page is page 1, slot 3.
							page.removeApp(dragPage, dragIndex % itemCountOfPage);
							folderInfo.add(_dragInfo);
							mAllAppsList.remove(_dragInfo);
							
							mPage.updateAllAppsIndex();
							
							mFolderAdded = true;
						  } else if(touchAppInfo instanceof ApplicationInfo) {
							folderInfo = new MenuFolderInfo(getContext());
							mAllAppsList.add(folderInfo);
							folderInfo.add(touchAppInfo);
							folderInfo.add(_dragInfo);
							
							mPage.removeApp(_dragInfo);
							mPage.removeApp(touchAppInfo);
							
							mAllAppsList.remove(_dragInfo);
							mAllAppsList.remove(touchAppInfo);
							mPage.addApp(curPage, touchIndex % itemCountOfPage, folderInfo);
							mPage.updateAllAppsIndex();
							mFolderAdded = true;
						}
						
						if(folderInfo != null) {
							// Saves the folder's index and contents through LauncherModel, then
							// points the in-memory container fields at the folder's id.
							LauncherModel.saveIndexAllAppsToDatabaseAndUpdateItsAppsContainerToFolderId(getContext(), folderInfo);
							_dragInfo.container = (int) folderInfo.id;
							touchAppInfo.container = (int) folderInfo.id;
						}
					} else {
						page.removeApp(_dragInfo);
						page.addApp(curPage, touchIndex % itemCountOfPage, _dragInfo);
					}
					
				}  else if (_dragInfo instanceof MenuFolderInfo) {
					Log.d(TAG, "_dragInfo instanceof MenuFolderInfo");
				}
                
				page.updateAllAppsIndex();
				// After a paged drop, an empty page is kept at the end whenever the last page has
				// items, so there is room to drag onto a new page.
				addBlankPage();
			}

			LauncherModel.saveIndexAllAppsToDatabase(getContext(), mAllAppsList);
		}
	}

	/**
	 * Outside draw style 3, an app with index -1 and a set container is coming out of a folder. As
	 * soon as the drag enters, it is inserted on the page on screen and appended to the list. If
	 * its folder is found, it also takes the new index and is detached from that folder. The cast
	 * assumes an ApplicationInfo payload.
	 */
	public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
		AllAppsMenu menu = mMenu;
		
		if (menu.getDrawStyle() != 3) {

			mMenu.setCurrentDragOverInfo(null);
			ApplicationInfo _drageInfo = (ApplicationInfo)dragInfo;
			
			if ( _drageInfo.index == -1 && _drageInfo.container != -1 ) {
				Page page = mPage;
				
				int insertedIndex = page.addApp((int)mMenu.getCurrentPage(), _drageInfo);
				mAllAppsList.add(_drageInfo);
				MenuFolderInfo oldFolderInfo = null;  
				for(ApplicationInfo app : mAllAppsList) {
					if(_drageInfo.container == app.id && app instanceof MenuFolderInfo) {
						oldFolderInfo = (MenuFolderInfo) app;
						break;
					}
				}
				if (oldFolderInfo != null) {
					_drageInfo.index = insertedIndex;  
					_drageInfo.container = -1;
					oldFolderInfo.remove(_drageInfo);
				}

			}
		}
	}

	/**
	 * Computes where the dragged item would land and stores that rectangle on the drag view as its
	 * shadow. It then replaces the drag view's bitmap with one scaled to the rectangle. The two
	 * locals hold the rectangle's left and top. Nothing happens when estimateDropLocation returns
	 * null.
	 */
	void setDragViewAndShadow(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
		Rect drawRect = estimateDropLocation(source, x, y, xOffset, yOffset, dragView, dragInfo, mTmpRect);
		
		if (drawRect != null) {
			int dragIcoonCenterX = drawRect.left;
			int dragIcoonCenterY = drawRect.top;
			
			int drawWidth = drawRect.width();
			int drawHeight = drawRect.height();

			CellLayout.LayoutParams lp = new CellLayout.LayoutParams(dragView.getLayoutParams());    	

			lp.x = dragIcoonCenterX;
			lp.y = dragIcoonCenterY;
			lp.width = drawWidth;
			lp.height = drawHeight;
			dragView.setShadowInfo(lp);

			Bitmap transitionBitmap = estimateDropView(source, x, y, xOffset, yOffset, dragView, dragInfo);

			if (transitionBitmap != null) {
				if (transitionBitmap != null) {
					dragView.setBitmap(transitionBitmap);
					transitionBitmap.recycle(); 
				}
			}
		}
	}

	/**
	 * Ignores points outside the menu and calls made while a page scroll runs. In draw style 3,
	 * hovering over a different thumbnail moves the dragged page there. Otherwise the menu's area
	 * test chooses between reordering live (side area), marking a merge target (centre area) or
	 * clearing the mark.
	 */
	public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
		final Rect r = mTmpRect;
		final Page page = mPage;
		final AllAppsMenu menu = mMenu;

		menu.getHitRect(r);

		if ( !(r.contains(x, y)) || menu.isScrollingPage()) {
			return;
		}

		// the landing place and picture of the dragged item, in the drag layer's coordinates
		setDragViewAndShadow(source, x, y, xOffset, yOffset, dragView, dragInfo);

		x -= menu.getLeft();
		y -= menu.getTop();

		if (menu.getDrawStyle() == 3) {
			final int dragIndex = mDragPageIndex;
			// 현재 터치된 위치의 페이지와 드래그 인덱스 페이지가 다르면 애니메이션 처리후 변경한다.

			int touchIndex = menu.getMenuSwitcher().getTouchIndex(x, y);

			if (touchIndex != -1 && dragIndex != touchIndex && !menu.isScrollingPage()) {
				final int pageCount = page.getPageCount();
				menu.getMenuSwitcher().startDndAnimation();
				Page.PageInfo removeApps = page.removePage(dragIndex);
				// Clamping to the old count minus 1 equals the list size after removePage, so
				// addPage then appends. For example, with 5 pages, touch index 7 becomes 4 and the
				// page goes to the end.
				if (touchIndex >= pageCount) {
					touchIndex = pageCount - 1;
				}
				page.addPage(touchIndex, removeApps);

				mDragPageIndex = touchIndex;    
				menu.getMenuSwitcher().setInvisiblePage(touchIndex);

				page.updateAllAppsIndex(); 
				
				menu.invalidate();
			}
		} else if ( dragInfo instanceof ApplicationInfo ) {
			ApplicationInfo _dragInfo = (ApplicationInfo)dragInfo;
			final int itemCountOfPage = page.itemCountOfPage;

			// touchIndex : 현재 드래그하고 있는 위치의 인덱스
			// dragIndex: 자신이 드래그하고 있는 인덱스
			final int dragIndex = mDragItem.index;
			final int dragPage = dragIndex / itemCountOfPage;
			final int touchIndex = menu.getTouchIndex(x, y);

			if ( touchIndex != -1 ) {

				final int curPage = touchIndex / itemCountOfPage;
				
				ApplicationInfo touchApp = page.getApp(curPage, touchIndex % itemCountOfPage);

				int action = mMenu.getDragOverActions(x, y, touchIndex, dragIndex);

				// Reorders while the drag moves, so the grid opens a gap where the item would
				// land. The dragged item's index changes with each move.
				if (action == AllAppsMenu.MENUFOLDER_AREA_SIDE) {
					menu.startDndAnimation();
					
					page.removeApp(dragPage, dragIndex % itemCountOfPage);
					page.addApp(curPage, touchIndex % itemCountOfPage, mDragItem);
					
					page.updateAllAppsIndex();

					menu.setCurrentDragOverInfo(null);
					menu.invalidate();
				} else if (action == AllAppsMenu.MENUFOLDER_AREA_CENTER) {
						
					// A dragged folder never marks a target. Any non-null entry under a dragged
					// app is marked, folders included, since MenuFolderInfo is an ApplicationInfo.
					if ( !( _dragInfo instanceof MenuFolderInfo ) &&  touchApp instanceof ApplicationInfo) {
						menu.setCurrentDragOverInfo(touchApp);
					} else {
						menu.setCurrentDragOverInfo(null);  
					}
				} else if (action == AllAppsMenu.MENUFOLDER_AREA_INVALID) { // 폴더 입장에서의 invalid  
					menu.setCurrentDragOverInfo(null);
				}
			}
		}
	}

	public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
	}

	public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
		return true;
	}

	/**
	 * Converts to menu coordinates, finds the entry under the point and delegates. Returns null
	 * for payloads that are not ApplicationInfo.
	 */
	public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, Rect recycle) {
		if (!(dragInfo instanceof ApplicationInfo)) {
			return null;
		}

		// In menu coordinates, as onDrop and onDragOver take them.
		x -= mMenu.getLeft();
		y -= mMenu.getTop();
		int touchIndex = mMenu.getTouchIndex(x, y);
		ApplicationInfo touchAppInfo = mPage.getApp(touchIndex);

		return estimateDropLocation(x, y, touchAppInfo, dragInfo, recycle);
	}

	/**
	 * Returns the on-screen rectangle the dragged item would take, written into recycle when one
	 * is given. When a merge is possible (the payload is not a folder, the touched slot is
	 * occupied and differs from the source, and the area is neither side nor invalid), it is the
	 * spot inside the target folder's preview. Otherwise it is the item's own icon at its current
	 * slot.
	 */
	Rect estimateDropLocation(int x, int y, ApplicationInfo target, Object dragInfo, Rect recycle) {
		Rect transitionRect = null;
    	if (recycle != null) {
    		transitionRect = recycle;
    	} else {
    		transitionRect = new Rect();
    	}
    	
    	int dragIndex = ((ApplicationInfo) dragInfo).index;
    	int touchIndex = -1;
    	if(target != null) {
    		touchIndex = target.index;
    	}

    	ApplicationInfo _dragInfo = ((ApplicationInfo)dragInfo);
    	ApplicationInfo touchAppInfo = mPage.getApp(touchIndex);
    	
    	int action = mMenu.getDragOverActions(x, y, touchIndex, dragIndex);
    	
    	if(!(dragInfo instanceof MenuFolderInfo) && touchAppInfo != null &&
    			touchIndex != dragIndex && touchIndex != -1 &&
    			action != AllAppsMenu.MENUFOLDER_AREA_SIDE && 
    			action != AllAppsMenu.MENUFOLDER_AREA_INVALID) {
	    	int xy[] = new int[2];
	    	
	    	if(touchAppInfo instanceof MenuFolderInfo) {
    			MenuFolderInfo dropFolderInfo = (MenuFolderInfo)touchAppInfo;
    			// For an existing folder the item would be the last of contents + 1 entries. For
    			// example, a folder of 3 gives a layout of 4 with the item at position 3.
    			Utilities.getRectInPrettyFolderByIndexWithEntireSize(mLauncher 
    					, dropFolderInfo.contents.size() + 1, 0, dropFolderInfo.contents.size(),
    					touchAppInfo.iconBitmap.getWidth(), touchAppInfo.iconBitmap.getHeight(), transitionRect);

	    	} else if(touchAppInfo instanceof ApplicationInfo) {
	    		// For an app target, a scratch MenuFolderInfo holding both apps, added to no list,
	    		// gives the two-item layout with the dragged app last.
	    		MenuFolderInfo dropFolderInfo = new MenuFolderInfo(mLauncher);
	    		dropFolderInfo.addTemporary(touchAppInfo);
	    		dropFolderInfo.addTemporary(_dragInfo);
	    		Utilities.getRectInPrettyFolderByIndexWithEntireSize(mLauncher 
    					, dropFolderInfo.contents.size(), 0, dropFolderInfo.contents.size() - 1,
    					touchAppInfo.iconBitmap.getWidth(), touchAppInfo.iconBitmap.getHeight(), transitionRect);

	    	}
	    	
	    	// The rectangle from Utilities is relative to the target icon, so the target slot's
	    	// screen position is added to make it absolute.
	    	mMenu.getLocationOnScreen(touchIndex, xy);
        	int pTrasitionRectX = xy[0] + transitionRect.left;
			int pTrasitionRectY = xy[1] + transitionRect.top;
			
			int pTransitionWidth	= transitionRect.width();		
			int pTransitionHeight	= transitionRect.height();		

			transitionRect.set(
					pTrasitionRectX, 
					pTrasitionRectY,
					pTrasitionRectX + pTransitionWidth,
					pTrasitionRectY + pTransitionHeight);
    	} else {
    		ApplicationInfo appInfo = (ApplicationInfo)dragInfo;
    		int xy[] = new int[2];
        	mMenu.getIconLocationOnScreen(appInfo.index, xy);
        	Bitmap transitionBitmap = 
        			appInfo.iconBitmap;
        	
        	int rectX = xy[0];
			int rectY = xy[1];

			int pTransitionWidth	= transitionBitmap.getWidth();
			int pTransitionHeight	= transitionBitmap.getHeight();

			transitionRect.set(
					rectX, 
					rectY,
					rectX + pTransitionWidth,
					rectY + pTransitionHeight);

    	}
    	
    	return transitionRect;
	}

	/**
	 * Folders drag their folder bitmap. Apps get their icon scaled to the shadow size, so
	 * setShadowInfo must run before this, as in setDragViewAndShadow.
	 */
	public Bitmap estimateDropView(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
		Bitmap transitionBitmap = null;

		if (!(dragInfo instanceof ApplicationInfo)) {
			return null;
		} 
		
		if (dragInfo instanceof MenuFolderInfo) {
			MenuFolderInfo appInfo = (MenuFolderInfo)dragInfo;
			transitionBitmap = appInfo.getDragBitmap(mLauncher, mMenu);
			
		} else {
			ApplicationInfo appInfo = (ApplicationInfo)dragInfo;
			CellLayout.LayoutParams lp = dragView.getShadowInfo();
			int sx = lp.width;
			int sy = lp.height;

			transitionBitmap = Bitmap.createScaledBitmap(appInfo.iconBitmap, sx, sy, false);
		}
		
		return transitionBitmap;
	}

	public void onDragStart(DragSource source, Object info, int dragAction) {
		mFolderAdded = false;
	}

	public void onDragEnd() {
		endDrag();
	}
	
	/**
	 * Adds one empty page only when the last page has items, so repeated calls never stack more
	 * than one blank page. It needs at least one page and keeps the marker count in step.
	 */
	private void addBlankPage()
	{
		final Page page = mPage;
		final int pageCount = page.getPageCount();

		if (pageCount > 0) {
			if (page.getItemCountOfPage(pageCount - 1) > 0) {
				page.addPage(page.makePageInfo());
				position_maker.setPositionCount(page.getPageCount());
				position_maker.invalidate();
			}
		}
	}
	
	/**
	 * Deletes every empty page while keeping the user on the page they were viewing. It remembers
	 * that page's PageInfo, or the next non-empty one after it, removes the empty pages, then
	 * searches near the old position for the remembered page and selects it.
	 */
	private void removeAllBlankPages() {
		final Page page = mPage;
		final AllAppsMenu menu = mMenu;

		int pageCount = page.getPageCount();
		if (pageCount > 0) {
			Page.PageInfo curPageApps;
			int currentPageIndex = (int) menu.getCurrentPage();

			if (currentPageIndex >= pageCount) {
				currentPageIndex = pageCount - 1;
			}
			
			curPageApps = page.getPage(currentPageIndex);
			
			if (curPageApps.getCount() <= 0) {
				curPageApps = null;
				
				for (int i = currentPageIndex; i < pageCount; i++) {
					Page.PageInfo pageInfo = page.getPage(i);
					if (pageInfo.getCount() > 0) {
						curPageApps = pageInfo;
						currentPageIndex = i;
						break;
					}
				}
			}
			int removedPageCount = 0;
			// Iterates backwards so each removal leaves the lower indexes still to be checked in
			// place.
			for (int i = pageCount - 1; i >= 0; i--) {
				if (page.getItemCountOfPage(i) <= 0) {
					page.removePage(i);
					removedPageCount++;
				}
			}
			
			page.updateAllAppsIndex();
			
			int newPageCount = page.getPageCount();
			
			if (curPageApps != null) {
				// 보고 있던 페이지가 그대로 선택되도록 한다.
				for (int i = currentPageIndex - removedPageCount;
					 i <= currentPageIndex + removedPageCount;
					 i++) {
					 if (i >= newPageCount) {
						 break;
					 }
					 
					 if (i < 0) {
						 i = 0;
					 }
					 
					 Page.PageInfo pageInfo = page.getPage(i);
					 if (curPageApps == pageInfo) {
						 menu.setCurrentPage(i);
						 break;
					 }
				}
			}
			
			menu.setApps(mAllAppsList, page);
			position_maker.setPositionCount(newPageCount);
			position_maker.invalidate();
			
		}		
		
	}
	
	/**
	 * Entering menu edit adds a blank page in draw style 2 and, except in draw style 3, turns on
	 * delete icons and the edit animation. Leaving menu edit for any other mode removes blank
	 * pages and saves indexes in draw style 2, then turns the switcher back on. mIsMode is
	 * assigned after these branches, so the leave branch still sees the old mode.
	 */
	public void setMode(int mode) {
		int drawStyle = mMenu.getDrawStyle();
		
		AllAppsMenu menu = mMenu;
		if (mode == MODE_MENU_EDIT) {
			if ( drawStyle == 2 ) {
				addBlankPage();
			}
			if (drawStyle != 3) {
				menu.setDeleteIconEnabled(true);
				menu.setMenuEditAnimationEnabled(true);
			}
			menu.setMenuSwitcherEnabled(false);
			menu.setRecentEnabled(false);
			menu.invalidate();
		} else {
			if (mIsMode == MODE_MENU_EDIT) {
				if ( drawStyle == 2 ) {
					removeAllBlankPages();
					LauncherModel.saveIndexAllAppsToDatabase(getContext(), mAllAppsList);
				}
				menu.setMenuSwitcherEnabled(true);
				menu.setDeleteIconEnabled(false);
				menu.setMenuEditAnimationEnabled(false);
				menu.invalidate();
			}
			menu.setRecentEnabled(true);
		}
		
		mIsMode = mode;
		
		// The bottom bar swap: icon edit slides in the icon-change buttons, and every other mode
		// slides the normal bar back in.
		if ( mIsMode ==  MODE_ICON_EDIT ) {
			// Iconchange 버튼 보여주기

			Animation slideAni = AnimationUtils.loadAnimation(mContext, R.anim.bottomlayer_slide_up);
			slideAni.setDuration(150);
			mBottomLayout.setVisibility(View.GONE);
			mBottomIconChangeLayout.startAnimation(slideAni);
			
			mBottomIconChangeLayout.setVisibility(View.VISIBLE);
			
		} else {
			// 기존 mBottomLayout 보여주기
			Animation slideAni = AnimationUtils.loadAnimation(mContext, R.anim.bottomlayer_slide_up);
			slideAni.setDuration(150);
			mBottomIconChangeLayout.setVisibility(View.GONE);
			mBottomLayout.startAnimation(slideAni);
			mBottomLayout.setVisibility(View.VISIBLE);
		}
		// In draw style 3 the drag-controller mode is left as it was.
		if ( drawStyle != 3 ) {
			initMenuDragController();
		}
	}
	
	public boolean isNormalMode() {
		return mIsMode == MODE_NORMAL;
	}
	
	public boolean isIconEditMode() {
		return mIsMode == MODE_ICON_EDIT;
	}

	public void scrollLeft() 
	{
		mMenu.scrollLeft();
	}

	public void scrollRight() 
	{
		mMenu.scrollRight();
	}

	/**
	 * Unhides the dragged item. In draw style 3 it also unhides the page thumbnail and leaves the
	 * edit mode entered in onItemLongClick.
	 */
	public void endDrag() {
		mMenu.setInvisibleApp(null);
		mMenu.invalidate();

		if (mMenu.getDrawStyle() == 3) {
			mMenu.getMenuSwitcher().setInvisiblePage(-1);
			setMode(MODE_NORMAL);
		}
	}

	/**
	 * Records where the drag view is and how far it must travel: to the dragged page's thumbnail
	 * in draw style 3, or else to the dragged app's current slot, centring the view on the target.
	 * For example, a 100-wide view landing on a 72-wide icon at x 40 ends at x 26.
	 */
	public void onDragEndAnimationStart(DragView dragView)
	{
		if (dragView != null) {
			mSrcX = dragView.getLeftView();
			mSrcY = dragView.getTopView();
			
			if (mMenu.getDrawStyle() == 3) {
				Rect r = mMenu.getMenuSwitcher().getRectOnScreen(mDragPageIndex);

				int dstX = r.left - (dragView.getWidth() - r.width()) / 2;
				int dstY = r.top - (dragView.getHeight() - r.height()) / 2;

				mDistanceX = dstX - mSrcX;
				mDistanceY = dstY - mSrcY;
			} else if (!mFolderAdded) {
				ApplicationInfo dragItem = mDragItem;
				
				int xy[] = new int[2];
				mMenu.getIconLocationOnScreen(dragItem.index, xy);
	        	
				int dstX = xy[0] - (dragView.getWidth() - dragItem.iconBitmap.getWidth()) / 2;
				int dstY = xy[1] - (dragView.getHeight() - dragItem.iconBitmap.getHeight()) / 2;

				mDistanceX = dstX - mSrcX;
				mDistanceY = dstY - mSrcY;
			}
		}
	}

	/**
	 * Moves the view linearly along the recorded distance and passes a divisor that goes from 1 to
	 * 1 / bitmap scale. For example, a scale of 1.25 gives a divisor of 0.8 when the interpolator
	 * reaches 1.
	 */
	public void onDragEndAnimationing(DragView dragView, float interpolatorValue)
	{
		if (dragView != null) {
			final float BITMAP_SCALE_DIV = 1.0f - (1.0f - 1.0f / dragView.getBitmapScale()) * interpolatorValue;
			int distanceX = (int) (mDistanceX * interpolatorValue);
			int distanceY = (int) (mDistanceY * interpolatorValue);
			dragView.updateLayout(mSrcX + distanceX, mSrcY + distanceY, BITMAP_SCALE_DIV);
		}
	}
	
	public void onDragEndAnimationEnd(DragView dragView)
	{
		
	}
	
	public void setCurrentPage(int index) {
		mMenu.setCurrentPage(index);
	}
	
	public int getCurrentPage() {
		return Math.round(mMenu.getCurrentPage());
	}
	
	/**
	 * Reads the top of the window's visible frame as the status bar height. It writes into the
	 * shared mTmpRect.
	 */
	private int getStatusbarHeight()
	{
		final Rect r = mTmpRect;
		final Window window = mLauncher.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(mTmpRect);
		return r.top;
	}

	private void resetAllAppsBackground()
	{
		mAllAppsBgDrawable.invalidateContents();
		setBackgroundDrawable(mAllAppsBgDrawable);
	}

	/**
	 * Picks the drag-controller mode from the draw style and edit mode. Nothing changes while the
	 * drawer is hidden.
	 */
	public void initMenuDragController() {
		if (isVisible()) {
			if (mMenu.getDrawStyle() == 3) {
				mLauncher.setModeDragController(3);
			} else if (mIsMode == MODE_MENU_EDIT) {
				mLauncher.setModeDragController(2);
			} else {
				mLauncher.setModeDragController(4);
			}
		}
	}

	/**
	 * Paints mBackgroundBitmap scaled to cover the view. It draws either straight onto the canvas
	 * or from an off-screen bitmap that is rebuilt only after invalidateContents or a change in
	 * view size.
	 */
	class AllAppsBackgroundDrawable extends Drawable
	{
		private static final String TAG = "AllAppsBackgroundDrawable";
		private static final boolean DEBUG_DRAW = false;
		
		private boolean mValidContents;
		private Bitmap mContentsBitmap;
		private boolean mDirectDraw = false;
		
		private final Rect mTmpRect = new Rect();
		private WallpaperManager mWm;
		
	    public AllAppsBackgroundDrawable() {
	        mWm = (WallpaperManager)getContext().getSystemService(Context.WALLPAPER_SERVICE);
	    }
		
		public void invalidateContents()
		{
			mValidContents = false;
		}
		
		public void setDirectDraw(boolean directDraw)
		{
			mDirectDraw = directDraw;
			invalidateContents();
		}
		
		void releaseBitmapCache()
		{
			if (mContentsBitmap != null) {
				mContentsBitmap.recycle();
				mContentsBitmap = null;
			}
			
			mValidContents = false;
		}
			
		
		/**
		 * If building the cached bitmap runs out of memory, it asks for a collection, marks the
		 * cache stale and draws directly for this frame.
		 */
		@Override
		public void draw(Canvas canvas) {
	        SystemClock.uptimeMillis();
	        
	        if (mDirectDraw) {
	        	drawDirect(canvas);
	        } else {
	        	try {
	        		drawCached(canvas);
	        	} catch (OutOfMemoryError e) {
		            Log.d(TAG, "=============================");
					Log.d(TAG, "OutOfMemory from drawCached()", e);
					Log.d(TAG, "=============================");

					Log.d(TAG, "drawing direct in emergency mode");
					
					System.gc();
					invalidateContents();
					drawDirect(canvas);
				}
			}
	        
	        SystemClock.uptimeMillis();
		}
		
		/**
		 * If the image is at least as large as the view (height plus status bar) both ways, it is
		 * centred unscaled. Otherwise it is scaled by the larger ratio to cover, centred, and
		 * shifted up by the status bar height. For example, a 300x400 image in a 480-wide view of
		 * 760 + 40: ratios 1.6 and 2, scale 2, translate (-60, -40).
		 */
		private void drawDirect(Canvas canvas)
		{
			Bitmap bgBmp = mBackgroundBitmap;
			
			if (bgBmp != null) {
				final int statusbarH = getStatusbarHeight();
				final int width = bgBmp.getWidth();
		   		final int height= bgBmp.getHeight();
			
	    		final int viewWidth = AllApps2D.this.getWidth();
	    		final int viewHeight= AllApps2D.this.getHeight() + statusbarH;
	    		
	    		final int availW = viewWidth - width;
	    		final int availH = viewHeight - height;
	    		
	    		int xOffset = availW / 2;
	    		int yOffset = availH / 2;

	    		canvas.save();
	    		if (availW <= 0 && availH <= 0) {
	    			canvas.translate(xOffset, yOffset - statusbarH);
	    		} else {
	    			float multiplierX = (float)viewWidth / (float)width;
	    			float multiplierY = (float)viewHeight/ (float)height;

	           		if (multiplierX != 1.0f || multiplierY != 1.0f) {
	           			// scale by the larger factor so that the view is fully covered
	           			if (!(multiplierX > multiplierY)) {
	           				multiplierX = multiplierY;
	           			}
	           			xOffset = 0;
	           			yOffset = 0;
	           			if (width * multiplierX != viewWidth) {
	           				xOffset = (int)(viewWidth - width * multiplierX);
	           			}
	           			if (height * multiplierX != viewHeight) {
	           				yOffset = (int)(viewHeight - height * multiplierX);
	           			}
	           			canvas.translate(xOffset / 2, yOffset / 2 - statusbarH);
		           		canvas.scale(multiplierX, multiplierX);
	           		}
	    		}
           		canvas.drawBitmap(bgBmp, 0, 0, null);
	    		canvas.restore();
			}
		}
		
		/**
		 * Keeps a bitmap the size of the view. A size mismatch recycles it so it is reallocated.
		 * The contents are redrawn through drawDirect only while mValidContents is false. RGB_565
		 * has no alpha channel, so the cached copy is opaque.
		 */
		private void drawCached(Canvas canvas)
		{
    		final int viewWidth = AllApps2D.this.getWidth();
    		final int viewHeight= AllApps2D.this.getHeight();

    		// 이미 생성된 비트맵 컨텐츠가 있으면, 현재 뷰의 크기에 맞춰져 있는지 체크해본다
    		if (mContentsBitmap != null) {
    			if (viewWidth != mContentsBitmap.getWidth() || viewHeight != mContentsBitmap.getHeight()) {
    				// 할당된 비트맵의 크기가 다르다면 다시 만들기 위해 제거하고 invalidate 시킨다
    				mContentsBitmap.recycle();
    				mContentsBitmap = null;
    				mValidContents = false;
    			}
    		}
    		
    		// 오프-스크린 비트맵이 생성이 안되었으면 만들어준다
    		if (mContentsBitmap == null) {
	    		mContentsBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
    			mValidContents = false;
    		}
    		
    		// internalDraw가 필요하면 내부에 그려놓고 버퍼로 접근도록 한다
    		if (!mValidContents) {
        		// 오프-스크린용 비트맵 컨텐츠를 만든다
    			Canvas c = new Canvas(mContentsBitmap);
    			drawDirect(c);
        		
           		mValidContents = true;
    		}
    		
    		canvas.drawBitmap(mContentsBitmap, 0, 0, null);
		}		
		
	    /**
	     * Draws the system wallpaper panned with the workspace scroll, which is clamped to 0
	     * through width * (pages - 1). A wallpaper narrower than the bounds is centred instead.
	     * For example, a 960-wide wallpaper, 480-wide bounds, 5 pages of 480 and scroll 960 out of
	     * 1920 give xPos -240.
	     */
	    private void drawWorkspaceWallpaper(Canvas canvas, Rect bounds) {
	        Drawable d = mWm.getFastDrawable();
	        if (d != null) {
	            final int count = mLauncher.getWorkspace().getChildCount();
	            final int scrollX = mLauncher.getWorkspace().getScrollX();
	            final int scrollXMax = (mLauncher.getWorkspace().getWidth()) * (count - 1);
	            
	            final int wallpaperDrawableWidth = d.getIntrinsicWidth();

	            // The wallpaper needs to draw from top, not center
	            int top = bounds.top;
	            int bottom = top + d.getIntrinsicHeight();
	            int left = 0;
	            int right = left + wallpaperDrawableWidth;
	            d.setBounds(left, top, right, bottom);

	            int xPan = scrollX;
	            if (xPan < 0) {
	                xPan = 0;
	            }
	            if (xPan > scrollXMax) { 
	                xPan = scrollXMax;
	            }	        	

	            int c = canvas.save();
	            int availW = (wallpaperDrawableWidth - bounds.width()); // blank area
	            
	            float xPos = 0;
	            if (count > 1) {
	                xPos = (-availW * 1.0f) * ((float)xPan / (float)scrollXMax);
	            }
	            if (availW < 0) {
	            	xPos = 0.0f + (availW * -0.5f); // Explicit center	            	
	            }
	            
	            final int ypos = getStatusbarHeight();
	        	float yPos = -1.0f * ypos;

	            // Before Honeycomb the horizontal shift is rounded to a whole pixel.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    canvas.translate(xPos, yPos);
			    } else {
				    canvas.translate((int)(xPos + 0.5f), yPos);
			    }
	            
	            d.draw(canvas);
	            canvas.restoreToCount(c);
	        }
	    }
		
		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		/**
		 * Alpha and colour filters are rejected with an error instead of being ignored.
		 */
		@Override
		public void setAlpha(int alpha) {
			throw new AbstractMethodError("AllAppsBackgroundDrawable.setAlpha() not supported");
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			throw new AbstractMethodError("AllAppsBackgroundDrawable.setColorFilter() not supported");
		}
	}
	

    /**
     * Not an inner class for me to use it from xml.
     */
    public static class HomeButton extends ImageButton {
        public HomeButton(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        /**
         * Only an upward search finds a view. Every other direction returns null, so focus cannot
         * move from this button in those directions.
         */
        @Override
        public View focusSearch(int direction) {
            if (direction == FOCUS_UP) {
                return super.focusSearch(direction);
            } else {
                return null;
            }
        }
    }    
    
	public class AppsAdapter extends ArrayAdapter<ApplicationInfo> {
		private final LayoutInflater mInflater;

		public AppsAdapter(Context context, ArrayList<ApplicationInfo> apps) {
			super(context, 0, apps);
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Reuses the recycled view when there is one, otherwise inflates the boxed layout. It
		 * shows the icon above the title, and DENSITY_NONE stops the bitmap being rescaled for
		 * screen density.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ApplicationInfo info = getItem(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.application_boxed, parent, false);
			}
			TextView textView = (TextView)convertView;
            info.iconBitmap.setDensity(Bitmap.DENSITY_NONE);
			textView.setCompoundDrawablesWithIntrinsicBounds(null,
                    new BitmapDrawable(info.iconBitmap),
					null, null);
			textView.setText(info.title);
			return convertView;
		}
	}
	
	/*
	 * Groups the apps into pages of itemCountOfPage items.
	 */
	static final class Page {
		/**
		 * Pages in display order. Global index = page * itemCountOfPage + slot; for example, with
		 * 16 per page, page 2 slot 3 is index 35.
		 */
		ArrayList<PageInfo> pages = new ArrayList<Page.PageInfo>();
		int[] tempPageAndItemIndex = new int[2];
		int itemCountOfPage;
		
		boolean usedIndex;
		
		Page(boolean usedIndex, int itemCount) {
			this.usedIndex = usedIndex;
			this.itemCountOfPage = itemCount;
		}
		
		Page(int itemCount) {
			this(true, itemCount);
		}
		
		/**
		 * Inverse of convertToAppIndex: for example, 35 with 16 per page gives page 2, slot 3.
		 */
		void convertToPageAndItemIndex(int appIndex, int[] outPair) {
			outPair[0] = appIndex / itemCountOfPage;
			outPair[1] = appIndex % itemCountOfPage;
		}
		
		int convertToAppIndex(int pageIndex, int itemIndexOfPage) {
			return pageIndex * itemCountOfPage + itemIndexOfPage;
		}
		
		/**
		 * Places entries with a stored index at that page and slot, and appends the others. A page
		 * index past the end creates a single new page at the end, so gaps collapse: with 16 per
		 * page and one page, index 40 lands on page 1, not page 2.
		 */
		void addApps(ArrayList<ApplicationInfo> allApps) {
			int count = allApps.size();
			int[] pageAndItemIndex = tempPageAndItemIndex;
			for(int i = 0; i < count; i++) {
				ApplicationInfo app = allApps.get(i);
				if (usedIndex) {
					if (app.index != Integer.MAX_VALUE) {
						convertToPageAndItemIndex(app.index, pageAndItemIndex);
						int pageIndex = pageAndItemIndex[0];
						int itemIndexOfPage = pageAndItemIndex[1];
						addApp(pageIndex, itemIndexOfPage, app);
					} else {
						addApp(app);
					}
				} else {
					addApp(app);
				}
			}
		}
		
		void addPage(PageInfo pageInfo) {
			pages.add(pageInfo);
		}
		
		/**
		 * An out-of-range index appends the page at the end instead of failing.
		 */
		void addPage(int pageIndex, PageInfo pageInfo) {
			int count = pages.size();
			if (pageIndex >= 0 && pageIndex < count) {
				pages.add(pageIndex, pageInfo);
			} else {
				pages.add(pageInfo);
			}
		}
		
		boolean removePage(PageInfo pageInfo) {
			return pages.remove(pageInfo);
		}
		
		PageInfo removePage(int pageIndex) {
			int count = pages.size();
			if (pageIndex >= 0 && pageIndex < count) {
				return pages.remove(pageIndex);
			} else {
				return null;
			}
		}
		
		/**
		 * Appends to the last page, or to a new first page. The slot itemCountOfPage is past every
		 * valid slot, so a full last page takes the entry and then passes its last entry to a new
		 * page.
		 */
		void addApp(ApplicationInfo app) {
			int count = pages.size();
			if (count > 0) { 
				addApp(count - 1, itemCountOfPage, app);
			} else {
				addApp(0, 0, app);
			}
		}

		/**
		 * 
		 * 
		 * @param pageIndex
		 * @param app
		 * @return the index of the newly added app.
		 */
		int addApp(int pageIndex, ApplicationInfo app) {
			// When the page is full, the app goes into its last slot and the previous last entry
			// overflows to the next page. A shorter page just appends.
			return addApp(pageIndex, itemCountOfPage - 1, app);
		}
		
		/**
		 * Returns the new global index, or -1. A missing page becomes a new page at the end.
		 * Inside this branch the local itemCountOfPage is the page's entry count, while
		 * this.itemCountOfPage is the capacity. After an overflow the last entry moves to slot 0
		 * of the next page, recursively, so a run of full pages each pass one entry on. The
		 * returned index is computed before that move.
		 */
		int addApp(int pageIndex, int itemIndexOfPage, ApplicationInfo app) {
			int pageCount = pages.size();
			
			if (pageCount == 0 || pageIndex < 0 || pageIndex >= pageCount) {
				PageInfo newPageInfo = new PageInfo(itemCountOfPage);
				int pageIndexOfNewApp = pages.size();
				if (pages.add(newPageInfo)) {
					int itemIndex = newPageInfo.add(app); 
					if (itemIndex != -1) {
						return pageIndexOfNewApp * itemCountOfPage + itemIndex;
					}
				}
			} else {
				PageInfo pageInfo = pages.get(pageIndex);
				
				int indexOfApp = -1;
				int itemCountOfPage = pageInfo.getCount();
				
				if (itemIndexOfPage >= 0 && itemIndexOfPage < itemCountOfPage) {
					int itemIndex = pageInfo.add(itemIndexOfPage, app);
					indexOfApp = pageIndex * this.itemCountOfPage + itemIndex;
				} else {
					int itemIndex = pageInfo.add(app);
				    if (itemIndex != -1) {
				    	// 어플이 있으면 global index를 반환
				        indexOfApp = pageIndex * this.itemCountOfPage + itemIndex;
					}					
				}

				// 페이지가 넘치면 마지막 앱을 다음 페이지 맨 앞으로 넘긴다
				itemCountOfPage = pageInfo.getCount();
				if (itemCountOfPage > this.itemCountOfPage) {
					int lastIndexOfPage = itemCountOfPage - 1;
					ApplicationInfo passApp = pageInfo.remove(lastIndexOfPage);
					addApp(pageIndex + 1, 0, passApp);
				}
				
				return indexOfApp;  
			}

			return -1;
		}
		
		boolean removeApp(ApplicationInfo app) {
			int pageCount = pages.size();
			boolean ret = false;
			for (int i = 0; i < pageCount; i++) {
				ret = removeApp(i, app);
				if (ret == true) {
					break;
				}
			}
			
			return ret;
		}
		
		/**
		 * Matches with equals and returns false for a page out of range.
		 */
		boolean removeApp(int pageIndex, ApplicationInfo app) {
			int pageCount = pages.size();
			if (pageCount == 0 || pageIndex < 0 || pageIndex >= pageCount) {
				return false;
			} else {
				PageInfo pageInfo = pages.get(pageIndex);
				boolean ret = pageInfo.remove(app);
				return ret;
			}
		}

		/**
		 * Returns null for any page or slot out of range, including a slot past the page's current
		 * count.
		 */
		ApplicationInfo removeApp(int pageIndex, int itemIndexOfPage) {
			int pageCount = pages.size();
			if (pageCount == 0
					|| pageIndex < 0
					|| pageIndex >= pageCount
					|| itemIndexOfPage < 0
					|| itemIndexOfPage >= itemCountOfPage
					) {
				return null;
			} else {
				PageInfo pageInfo = pages.get(pageIndex);
				if (itemIndexOfPage < pageInfo.getCount()) {
					ApplicationInfo removedApp = pageInfo.remove(itemIndexOfPage);
					return removedApp;
				} else {
					return null;
				}
			}
		}

		void clear() {
			pages.clear();
		}
		
		/**
		 * Writes each entry's index from its page and slot. Within Page only this writes index, so
		 * callers must call updateAllAppsIndex after moving entries.
		 */
		void updateAppIndex(int pageIndex) {
			int pageCount = pages.size();
			
			if (pageIndex >= pageCount || pageIndex < 0) {
				return;
			}
			
			PageInfo pageInfo = pages.get(pageIndex);
			int appCount = pageInfo.apps.size();
			for (int i = 0; i < appCount; i++) {
				ApplicationInfo app = pageInfo.apps.get(i);
				int appIndex = convertToAppIndex(pageIndex, i);
				app.index = appIndex;  
			}
		}
		
		void updateAllAppsIndex() {
			int pageCount = pages.size();
			for (int i = 0; i < pageCount; i++) {
				updateAppIndex(i);
			}
		}
		
		ApplicationInfo getApp(int pageIndex, int itemIndexOfPage) {
			int pageCount = pages.size();
			if (pageIndex >= pageCount || pageIndex < 0) {
				return null;
			}
			PageInfo pageInfo = pages.get(pageIndex);

			int appCount = pageInfo.getCount(); 
			if (itemIndexOfPage < appCount) {
				return pageInfo.apps.get(itemIndexOfPage);
			} else {
				return null;
			}
		}
		
		/**
		 * Negative indexes, such as -1 from a touch that hit no slot, return null.
		 */
		ApplicationInfo getApp(int globalIndex) {
			if (globalIndex < 0) {
				return null;
			} else {
				int pageIndex = globalIndex / itemCountOfPage;
				int index = globalIndex % itemCountOfPage;   
				return getApp(pageIndex, index);
			}
		}
		
		PageInfo getPage(int pageIndex) {
			int pageCount = pages.size();
			return (pageIndex >= pageCount || pageIndex < 0) ? null : pages.get(pageIndex);
		}
		
		int getPageCount() {
			return pages.size();
		}
		
		/**
		 * Unlike getPage there is no range check, so the page index must be valid.
		 */
		int getItemCountOfPage(int pageIndex) {
			return pages.get(pageIndex).getCount();
		}
		
		 PageInfo makePageInfo() {
			return new PageInfo(itemCountOfPage);
		}
		
		void dump() {
			int pageCount = pages.size();
			Log.d(TAG, "Page count=" + pageCount);
			for (int i = 0; i < pageCount; i++) {
				PageInfo pageInfo = pages.get(i);
				pageInfo.dump();
			}
		}
		
		/**
		 * Holds one page's entries in slot order. The capacity limit is applied by Page, not here.
		 */
		static final class PageInfo {
			ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();

			PageInfo(int itemCount) {
			}
			
			ApplicationInfo getApp(int indexOfPage) {
				return apps.get(indexOfPage);
			}
			
			int getCount() {
				return apps.size();
			}

			int add(ApplicationInfo app) {
				int index = apps.size();
				return apps.add(app) ? index : -1;
			}
			
			/**
			 * Inserts and shifts the later entries, so indexOfPage must be between 0 and the
			 * current count.
			 */
			int add(int indexOfPage, ApplicationInfo app) {
				apps.add(indexOfPage, app); 
				return indexOfPage;
			}
			
			boolean remove(ApplicationInfo app) {
				return apps.remove(app);
			}
			
			ApplicationInfo remove(int indexOfPage) {
				return apps.remove(indexOfPage);
			}
			
			void dump() {
				Log.d(TAG, "PageInfo=" + this);
				int count = apps.size();
				for (int i = 0; i < count; i++) {
					ApplicationInfo info = apps.get(i);
					Log.d(TAG, "----index=" + info.index + " componentName=" + info.componentName);
				}
			}
			
		}
	}

    /**
     * Returns the entry with the same package and class. Failing that, it returns the last entry
     * seen with the same package, and null when none share the package or the list is null. Only
     * top-level entries are searched.
     */
    public static ApplicationInfo getApplicationInfo(ArrayList<ApplicationInfo> allAppsList, ComponentName componentName) {
    	if(allAppsList == null) return null;
		ApplicationInfo applicationInfo = null;
    	
        int count = allAppsList.size();
        for (int i = 0; i < count; i++) {
        	ApplicationInfo info = allAppsList.get(i);
        	if(info.componentName.getPackageName().equals(componentName.getPackageName())) {
        		applicationInfo = info;
        		if(info.componentName.getClassName().equals(componentName.getClassName())) {
        			applicationInfo = info;
        			return applicationInfo;
        		}
        	}
        }
    	
        return applicationInfo;
    }
    
    /**
     * Returns the first top-level entry of that package, or null.
     */
    public static ApplicationInfo getApplicationInfo(ArrayList<ApplicationInfo> allAppsList, String packageName) {
    	if(allAppsList == null) return null;
		ApplicationInfo applicationInfo = null;
    	
        int count = allAppsList.size();
        for (int i = 0; i < count; i++) {
        	ApplicationInfo info = allAppsList.get(i);
        	if(info.componentName.getPackageName().equals(packageName)) {
        		applicationInfo = info;
        		return applicationInfo;
        	}
        }
    	
        return applicationInfo;
    }    
    
	/**
	 * Reapplies the current theme to the background, page marker, bottom bar, buttons and bottom
	 * texts. Each themed lookup that returns null uses the built-in resource. A pressed-state list
	 * is built only when the theme supplies both the normal and the pressed image.
	 */
	public void setThemeDrawable() {
		Resources r = getResources();
		Drawable tempDrawable = null;
		
		tempDrawable = mLauncher.getCurThemePackage().getThemedDrawable("drawable/mainmenu_bg", true);
		if(tempDrawable == null) {
	    	Utilities.recycleDrawable(mBackgroundDrawable, mDefaultBackgroundDrawable);
			mBackgroundDrawable = mDefaultBackgroundDrawable;
		} else {
	    	Utilities.recycleDrawable(mBackgroundDrawable, mDefaultBackgroundDrawable, tempDrawable);
			mBackgroundDrawable = tempDrawable;
		}
		// The background drawable paints this bitmap, not mBackgroundDrawable, so it must be
		// refreshed here. The themed image must be a BitmapDrawable.
		mBackgroundBitmap = ((BitmapDrawable)mBackgroundDrawable).getBitmap();
		resetAllAppsBackground();
		
    	Drawable dFocus = 
    			mLauncher.getCurThemePackage().getThemedDrawable("drawable/pageindicator_focus_mainmenu", true);
    	Drawable dNormal = 
    			mLauncher.getCurThemePackage().getThemedDrawable("drawable/pageindicator_normal_mainmenu", true);
    	Drawable dMore = 
    			mLauncher.getCurThemePackage().getThemedDrawable("drawable/pageindicator_more_mainmenu", true);
		
		position_maker.setMarker(dFocus == null ? r.getDrawable(R.drawable.elrivo_pageindicator_focus) : dFocus);
		position_maker.setMarkerBackground(dNormal == null ? r.getDrawable(R.drawable.elrivo_pageindicator_normal) : dNormal);
		position_maker.setMarkerMore(dMore == null ? r.getDrawable(R.drawable.elrivo_pageindicator_more) : dMore);

		Drawable bg = mLauncher.getCurThemePackage().getThemedDrawable("drawable/shortcut_mainmenu_bg", true);
		if(bg != null) {
			mBottomLayout.setBackgroundDrawable(bg);
		}else {
			mBottomLayout.setBackgroundDrawable(mBottomBackgroundDrawable);
		}
		
		Drawable HomeNormal = mLauncher.getCurThemePackage().getThemedDrawable("drawable/allapps_home_normal", true);
		Drawable HomePressed = mLauncher.getCurThemePackage().getThemedDrawable("drawable/allapps_home_pressed", true);
		StateListDrawable tempHomeDrawable = null;
		if(HomeNormal != null && HomePressed != null) {
			tempHomeDrawable = new StateListDrawable();
			
			tempHomeDrawable.addState(new int[]{android.R.attr.state_pressed}, HomePressed);
			tempHomeDrawable.addState(new int[]{-android.R.attr.state_pressed}, HomeNormal);
		}

		Drawable RunningNormal = mLauncher.getCurThemePackage().getThemedDrawable("drawable/allapps_running_normal", true);
		Drawable RunningPressed = mLauncher.getCurThemePackage().getThemedDrawable("drawable/allapps_running_pressed", true);
		StateListDrawable RunningDrawable = null;
		if(RunningNormal != null && RunningPressed != null) {
			RunningDrawable = new StateListDrawable();
			
			RunningDrawable.addState(new int[]{android.R.attr.state_pressed}, RunningPressed);
			RunningDrawable.addState(new int[]{-android.R.attr.state_pressed}, RunningNormal);
		}			

		Drawable AllNormal = mLauncher.getCurThemePackage().getThemedDrawable("drawable/allapps_all_normal", true);
		Drawable AllPressed = mLauncher.getCurThemePackage().getThemedDrawable("drawable/allapps_all_pressed", true);
		StateListDrawable AllDrawable = null;
		if(AllNormal != null && AllPressed != null) {
			AllDrawable = new StateListDrawable();
			
			AllDrawable.addState(new int[]{android.R.attr.state_pressed}, AllPressed);
			AllDrawable.addState(new int[]{-android.R.attr.state_pressed}, AllNormal);
		}
		
		mIconHomeDrawable = tempHomeDrawable == null ? r.getDrawable(R.drawable.icon_home) : tempHomeDrawable;
		mRunningButtonDrawable = RunningDrawable == null ? r.getDrawable(R.drawable.icon_running) : RunningDrawable;
		mAllAppsButtonDrawable = AllDrawable == null ? r.getDrawable(R.drawable.icon_mainmenu) : AllDrawable;
		// 하단 메뉴 버튼들 설정
		final Button typeButton = (Button)findViewWithTag("all_apps_typeButton");
		mTypeButton = typeButton;

        if (mMenuType == MENU_TYPE_ALL) {
        	typeButton.setBackgroundDrawable(mRunningButtonDrawable);
        } else {
        	typeButton.setBackgroundDrawable(mAllAppsButtonDrawable);
        }
		
		ImageButton ib = (ImageButton)findViewWithTag("all_apps_2d_home");
		ib.setImageDrawable(mIconHomeDrawable);
        
		// icon change string res apply
        TextView btmLeftTv = (TextView)findViewById(R.id.mainmenu_bottom_left_desc);
        if (btmLeftTv != null)
        {
        	btmLeftTv.setText(R.string.elrivo_mainmenu_bottom_desc);
        }
        
        TextView btmRightTv = (TextView)findViewById(R.id.textview_mainmenu_bottom_recentchange);
        if (btmRightTv != null)
        {
        	btmRightTv.setText(R.string.elrivo_mainmenu_bottom_recent_desc);
        }
        
        TextView btmRightChangeall = (TextView)findViewById(R.id.textview_mainmenu_bottom_changeall);
        if (btmRightChangeall != null)
        {
        	btmRightChangeall.setText(R.string.elrivo_mainmenu_bottom_changeall_desc);
        }
	}
	
	/**
	 * Queues cache updates for one app. The theme's icon is used when it has one. Otherwise, when
	 * the activity no longer resolves, the title and icon come from the package info. The icon
	 * background comes from the app's themed back or the theme's system icon back.
	 */
	private void refreshAppInfoOneItem(ApplicationInfo appInfo, IconCacheDbAdapter icAdapter) 
	{
		LauncherApplication app = (LauncherApplication) mContext.getApplicationContext();
		String currThemeName = app.getThemeManager().readCurrentThemeSetting();
		
		Launcher l           = (Launcher) getContext();
		PackageManager pm    = l.getPackageManager();
		
		String packageName   = null;
		String className     = null;
		
		if (appInfo.intent != null && appInfo.intent.getComponent() != null) {
			packageName= appInfo.intent.getComponent().getPackageName();            		
			className  = appInfo.intent.getComponent().getClassName();
		}
		
		if(packageName != null) {
			Drawable[] appIcons = l.getCurThemePackage().getThemedAppIcons(new ComponentName(packageName, className));
					
			// The pair holds the icon at index 0 and its background at index 1, as read below.
			if (appIcons != null && appIcons.length == 2) {
				if (appIcons[0] != null) {
					Bitmap b = Utilities.createIconBitmap(appIcons[0], l);
					icAdapter.addUpdateCmd(packageName, className, b, "theme_" + currThemeName);
				} else {
					// 테마 아이콘이 없고 액티비티를 찾을 수 없으면 패키지 정보에서 가져온다
					if (pm.resolveActivity(appInfo.intent, 0) == null) {
						try {
							android.content.pm.ApplicationInfo application = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
							icAdapter.getTitleAndIcon(appInfo, application);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
		
				// 아이콘백을 업데이트 해두자!!
				if (appIcons[1] != null) {
					Bitmap b = Utilities.createIconBackgroundBitmap(appIcons[1]);
					icAdapter.updateIconBg(b);
				} else {
					Drawable bg = l.getCurThemePackage().getThemedSystemIconBack();
					if (bg != null) {
						Bitmap b = Utilities.createIconBackgroundBitmap(bg);
						icAdapter.updateIconBg(b);
					}
				}
			} else {
				// 앱아이콘/ 아이콘백이 없는 경우, 현재 기본테마인 상황인지 검사해서 아이콘을 업데이트 해두자!!
				if (currThemeName.equalsIgnoreCase("") == true) {
					Drawable d = Utilities.getDefaultIconBitmap(packageName, className, getContext());
					if (d != null) {
						Bitmap b = Utilities.createIconBitmap(d, getContext());
						icAdapter.addUpdateCmd(packageName, className, b, "theme_Default");
					}
				}
			}
		}
	}
	/**
	 * With reloadClsName null, it rebuilds the icon cache for every app, folder contents included,
	 * in one batch, then reloads every entry's icon and background from the cache. With names
	 * given, only entries whose class name matches one of them, ignoring case, reload title and
	 * icon from their resolved activity.
	 */
	public void refreshAppInfoIcon(IconCacheDbAdapter icAdapter, String[] reloadClsName)
	{
		if (mAllAppsList == null || mAllAppsList.size() <= 0) return;
		
		// icon draft update (icon bitmap을 세팅한다)
		if (reloadClsName == null)
		{
			// Commands are cleared first and executed once after the loop, so each per-app call
			// only queues its work.
			icAdapter.clearUpdateCmd();
			// update icon cache && create update cmd
			for(int i = 0; i < mAllAppsList.size(); i++) {
				ApplicationInfo appInfo = mAllAppsList.get(i);
				if (appInfo instanceof MenuFolderInfo) {
					MenuFolderInfo folderInfo = (MenuFolderInfo)appInfo;
					
					for (int j = 0; j < folderInfo.contents.size(); j++) {
						ApplicationInfo contentInfo = folderInfo.contents.get(j);
						refreshAppInfoOneItem(contentInfo, icAdapter);
					}
				} else {
					refreshAppInfoOneItem(appInfo, icAdapter);
				}
			}			
			icAdapter.execUpdateCmd();
		}
		
		// remake app info & icon info
		Launcher l = (Launcher) getContext();
		PackageManager pm = l.getPackageManager();
		
		if (reloadClsName == null)
		{
			for(int i = 0; i < mAllAppsList.size(); i++) {
				ApplicationInfo appInfo = mAllAppsList.get(i);
				if (appInfo instanceof MenuFolderInfo ) {
					String packageName = null;
					
					MenuFolderInfo folderInfo = (MenuFolderInfo)appInfo;
					for (int j = 0; j < folderInfo.contents.size(); j++) {
						ApplicationInfo contentInfo = folderInfo.contents.get(j);
						if (contentInfo.intent != null && contentInfo.intent.getComponent() != null) {
							packageName = contentInfo.intent.getComponent().getPackageName();
						}
						
						/// icon 하나 업데이트
						contentInfo.iconBitmap = icAdapter.getIcon(contentInfo.intent);
						contentInfo.backgroundBitmap = icAdapter.getIconBackground(packageName);
					}
				} else {
					String packageName = null;
					if (appInfo.intent != null && appInfo.intent.getComponent() != null) {
						packageName = appInfo.intent.getComponent().getPackageName();
					}
					
					/// icon 하나 업데이트
					icAdapter.getTitleAndIcon(appInfo, pm.resolveActivity(appInfo.intent, 0));
					appInfo.backgroundBitmap = icAdapter.getIconBackground(packageName);
				}
			}
			
			return;
		}

		// 지정된 것만!!
		for(int i = 0; i < mAllAppsList.size(); i++)
		{
			ApplicationInfo appInfo = mAllAppsList.get(i);
			String className = null;
			if (appInfo instanceof MenuFolderInfo ) // folder item
			{
				MenuFolderInfo folderInfo = (MenuFolderInfo)appInfo;
				for (int j = 0; j < folderInfo.contents.size(); j++)
				{
					ApplicationInfo contentInfo = folderInfo.contents.get(j);
					
					if (contentInfo.intent != null && contentInfo.intent.getComponent() != null)
						className = contentInfo.intent.getComponent().getClassName();
					
					// reload
		        	for (int k = 0, len = reloadClsName.length; k < len; k++)
		        	{
		        		if (reloadClsName[k].equalsIgnoreCase(className) == true)
		        		{
		        			ResolveInfo resolveInfo = pm.resolveActivity(contentInfo.intent, 0);
		                    icAdapter.getTitleAndIcon(contentInfo, resolveInfo);
		        		}
		        	}
				}
			}
			else
			{
				if (appInfo.intent != null && appInfo.intent.getComponent() != null)
					className = appInfo.intent.getComponent().getClassName();
				
				// reload
				for (int k = 0, len = reloadClsName.length; k < len; k++)
				{
					if (reloadClsName[k].equalsIgnoreCase(className) == true)
					{
						ResolveInfo resolveInfo = pm.resolveActivity(appInfo.intent, 0);
						
	            		icAdapter.getTitleAndIcon(appInfo, resolveInfo);
					}
				}
			}
		}
	}

	/**
	 * Fills the running panel from RunningApps, leaving out the launcher's own activity, and wires
	 * close-all and item taps. The close-all handler ends the packages in the list loaded by this
	 * call, then reloads the panel after 100 ms through setMenuType.
	 */
	void setRunningApps() {
		mRunningApps.clearAllExceptApps();
		mRunningApps.addExceptApp(new ComponentName(getContext().getPackageName(), mLauncher.getClass().getName()), false);
		
		final ArrayList<RunningApps.RunningApplicationInfo> runningAppsList = mRunningApps.loadRunningAppsList(mAllAppsList);
		final int count = runningAppsList.size();

		final LinearLayout layout = mRunningAppsLayout;
		final TextView runningAppCountView = (TextView)layout.findViewById(R.id.runningappcount);
		final TextView noRunningAppsView = (TextView)layout.findViewById(R.id.norunningapps);
		((TextView)layout.findViewById(R.id.runningapplabel)).setText(R.string.running_program);
		
		final ListView list = (ListView)layout.findViewById(R.id.runningappslist);
		final Button closeAllBtn = (Button)layout.findViewById(R.id.closeall);
		
		closeAllBtn.setText(R.string.menu_runningtasks_close_all);
		closeAllBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int count = runningAppsList.size();
				String[] pkgs = new String[count];
				for (int i = 0; i < count; i++) {
					pkgs[i] = runningAppsList.get(i).componentName.getPackageName();
				}
				
				RunningApps.closeAllRunningTasks(getContext(), pkgs);
				AllApps2D.this.postDelayed(new Runnable() {
					public void run() {
						setMenuType(MENU_TYPE_RUNNING);
					}
				}, 100);
			}
		});
		
		// Update the header on the left
		runningAppCountView.setText(String.valueOf(count));

		// And add some text when there are no active apps 
		noRunningAppsView.setGravity(Gravity.CENTER);
		
		Drawable d = getResources().getDrawable(R.drawable.ic_running_empty);
        noRunningAppsView.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
		
		if (count == 0) {
			noRunningAppsView.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		} else {
			noRunningAppsView.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			
			list.setAdapter(new RunningApps.ListAdapter(getContext(), this, runningAppsList));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			        RunningApps.ListAdapter listAdapter = (RunningApps.ListAdapter)adapterView.getAdapter();
			        RunningApps.RunningApplicationInfo info = listAdapter.getItem(position);
			        // An entry without an intent gets a MAIN intent for its component, flagged
			        // new-task and reset-task-if-needed. The intent is kept on the entry for later
			        // taps.
			        if (info.intent == null) {
			        	info.intent = new Intent(Intent.ACTION_MAIN);
				        info.intent.setComponent(info.componentName);
				        info.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			        }
			        mLauncher.startActivitySafely(info.intent, TAG);
                }
			});
		}
	}

	/**
	 * Builds a MenuFolder, styles its title and body from the theme (built-in images when
	 * missing), and adds a full-cover dim layer and the folder to mFolderCellLayout. It then binds
	 * the folder's contents and plays the open animation. The dim layer fades in after that
	 * animation and is registered as a drop target.
	 */
	void openFolder(final MenuFolderInfo folderInfo) {
        Resources res = getResources();
		MenuFolder openFolder = MenuFolder.fromXml(mLauncher);
		FrameLayout fl = (FrameLayout)openFolder.findViewById(R.id.folder_frame);
		GridView grid = (GridView)openFolder.findViewById(R.id.folder_content);
        
		// 메뉴 폴더 기본 UI들 설정~
	    AbstractThemePackage curThemePackage = mLauncher.getCurThemePackage();
	    if (curThemePackage != null) {
	    	Drawable titleNormal = 
	    			curThemePackage.getThemedDrawable("drawable/folder_title_normal", true);
	    	Drawable titlePressed = 
	    			curThemePackage.getThemedDrawable("drawable/folder_title_pressed", true);
	    	Button button = (Button)openFolder.findViewById(R.id.folder_close);
	    	if (titleNormal != null && titlePressed != null) {
	    		StateListDrawable titleStateDrawable = new StateListDrawable();
	    		titleStateDrawable.addState(new int[]{android.R.attr.state_pressed}, titlePressed);
	    		titleStateDrawable.addState(new int[]{-android.R.attr.state_pressed}, titleNormal);
	    		button.setBackgroundDrawable(titleStateDrawable);
	    	} else {
	    		button.setBackgroundDrawable(res.getDrawable(R.drawable.box_launcher_title));
	    	}
	    	button.setPadding(res.getDimensionPixelSize(R.dimen.folder_title_left_padding),
	    			button.getPaddingTop(),
	    			res.getDimensionPixelSize(R.dimen.folder_title_right_padding),
	    			button.getPaddingBottom());
	    	
	    	Drawable body = 
	    			curThemePackage.getThemedDrawable("drawable/folder_body", true);
	    	if (body != null) {
	    		fl.setBackgroundDrawable(body); 
	    	} else {
	    		fl.setBackgroundDrawable(res.getDrawable(R.drawable.box_launcher_body));
	    	}
	    	int padding = res.getDimensionPixelSize(R.dimen.folder_body_padding);
	    	grid.setPadding(0, padding, 0, grid.getPaddingBottom());
	    }
		
    	if (Launcher.USE_PRESSED_EFFECT) {
    		grid.setSelector(new ColorDrawable(0));
    	}
    	
    	if (openFolder.mFolderDimLayer != null) {
    		CellLayout.LayoutParams lp = (CellLayout.LayoutParams) openFolder.mFolderDimLayer.getLayoutParams();
    		if (lp == null) {
    			lp = new CellLayout.LayoutParams(0, 0, 0, 0);
    		}
    		// Starting at cell -1 with a span of cells + 2 makes the dim layer reach one cell past
    		// every edge. For example, a 4-cell row is covered from -1 to 4.
    		lp.cellX   = -1;
    		lp.cellY   = -1;
    		lp.cellHSpan = Launcher.NUMBER_CELLS_X + 2;
    		lp.cellVSpan = Launcher.NUMBER_CELLS_Y + 2;
    		openFolder.mFolderDimLayer.setLayoutParams(lp);
    		mFolderCellLayout.addView(openFolder.mFolderDimLayer, -1, lp);
    	}
    	
        RectF r = new RectF();        
        mFolderCellLayout.cellToRect(0, 0,
        		4,
        		4, r);
		
		// The folder takes 4 cells across and 3 down, from the top-left cell.
		CellLayout.LayoutParams lp =
				new CellLayout.LayoutParams(
					0,
					0,
					4,
					3);					
        
        openFolder.setLayoutParams(lp);
        mFolderCellLayout.addView(openFolder, -1, lp);
		openFolder.setDragController(mDragController);
		openFolder.setLauncher(mLauncher);
        
		openFolder.bind(folderInfo);
		folderInfo.opened = true;
		openFolder.onOpen();
		
		Animation folderAnim = FolderAnimator.makeFolderAnimation(true, 1, 1);
		final MenuFolder fFolder = openFolder;
        folderAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				fFolder.clearAnimation();
			}
		});
		fFolder.startAnimation(folderAnim);
		
		if (openFolder.mFolderDimLayer != null) {
			Animation ani = 
					AnimationUtils.loadAnimation(mLauncher, R.anim.all_apps_2d_fade_in);
			ani.setDuration(200);
			ani.setStartOffset(folderAnim.getDuration());
			openFolder.mFolderDimLayer.startAnimation(ani);
			mDragController.addDropTarget(4, openFolder.mFolderDimLayer);
		}
		
		mLauncher.setModeDragController(5);
	}
	
	/**
	 * Closes the open folder, if any, and sets drag-controller mode 4, the value zoom uses when
	 * the drawer is shown.
	 */
	void closeFolder(boolean animated) {
		MenuFolder folder = getCurrentOpenFolder();
		if (folder != null) {
			closeFolder(folder, animated);
		}
		
		mLauncher.setModeDragController(4);
	}
	
	/**
	 * Clears opened, then either animates the folder out and removes it and its dim layer when the
	 * animation ends, or removes them at once. Drop targets are unregistered right away in both
	 * cases, not after the animation.
	 */
	void closeFolder(MenuFolder folder, boolean animated) {
		final MenuFolder folderView = folder;
		
		folder.getInfo().opened = false;
		
        final ViewGroup parent = (ViewGroup)folder.getParent();
        if (parent != null) {
            if (animated) {
        		folder.setVisibility(View.INVISIBLE);
       			Animation folderAnim = FolderAnimator.makeFolderAnimation(false, 1, 1);
       			final MenuFolder fFolder = folderView;

    			folderAnim.setAnimationListener(new Animation.AnimationListener() {
    				@Override
				    public void onAnimationRepeat(Animation animation) {
    				}
    				@Override
					public void onAnimationStart(Animation animation) {
    				}
    				@Override
					public void onAnimationEnd(Animation animation) {
    					fFolder.clearAnimation();
    					CellLayout cl = (CellLayout)parent;
    					cl.removeView(fFolder);
    					if (fFolder.mFolderDimLayer != null) {
    						cl.removeView(fFolder.mFolderDimLayer);
    					}
    				}
    			});
    			folder.startAnimation(folderAnim);

    			if (folder.mFolderDimLayer != null) {
    				Animation ani = 
    						AnimationUtils.loadAnimation(mLauncher, R.anim.all_apps_2d_fade_out);
    				ani.setDuration(folderAnim.getDuration());
    				folder.mFolderDimLayer.startAnimation(ani);
    			}
            } else {
            	mFolderCellLayout.removeView(folder);
                if (folder.mFolderDimLayer != null) {
                	mFolderCellLayout.removeView(folder.mFolderDimLayer);
                }            	
            }

            if (folder instanceof DropTarget) {
            	mDragController.removeDropTarget(folder);
            }
        }
        
		folder.onClose();
		if (folder.mFolderDimLayer instanceof DropTarget) {
			mDragController.removeDropTarget(folder.mFolderDimLayer);
		}
	}
	
	boolean isExistOpenFolder() {
		return getCurrentOpenFolder() == null ? false : true;
	}
	
	/**
	 * Returns the first MenuFolder child, or null. It only looks at what the layer holds at this
	 * moment.
	 */
	private MenuFolder getCurrentOpenFolder() {
		if (mFolderCellLayout == null) {
			return null;
		}
		
		int count = mFolderCellLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = mFolderCellLayout.getChildAt(i);
			if (v instanceof MenuFolder) {
				return (MenuFolder)v;
			}
		}
		
		return null;
	}
	
	/**
	 * Removes the folder from the pages, the list and the database, and puts its apps at the
	 * folder's old page and slot. Inserting from the last app to the first at the same slot keeps
	 * their order: contents A, B, C at slot 5 end up as A at 5, B at 6, C at 7.
	 */
	void deleteFolder(MenuFolderInfo folderInfo) {
		Page page = mPage;
		int itemCountOfPage = page.itemCountOfPage;
		int folderPosition = folderInfo.index;
		int folderPageIndex = folderPosition / itemCountOfPage;
		int folderIndex = folderPosition % itemCountOfPage;
		
		page.removeApp(folderInfo);
		page.updateAllAppsIndex();
		
		mAllAppsList.remove(folderInfo);
		
		int n = folderInfo.contents.size();
		
		// 폴더 안의 앱들을 폴더가 있던 자리에 풀어놓는다
		for (int i = n - 1; i >= 0; i--) {
			ApplicationInfo app = folderInfo.contents.get(i);
			
			app.container = -1;
			
			page.addApp(folderPageIndex, folderIndex, app);
			
			// Skips an app already in the list, so the list does not get it twice.
			if (!mAllAppsList.contains(app)) {
				mAllAppsList.add(app);
			}
		}
		
		page.updateAllAppsIndex();
		
		ArrayList<ApplicationInfo> deleteInfos = new ArrayList<ApplicationInfo>();
		deleteInfos.add(folderInfo);
		LauncherModel.deleteAppFromDatabase(getContext(), deleteInfos);
		LauncherModel.saveIndexAllAppsToDatabase(getContext(), mAllAppsList);
	}
	
	/**
	 * Shows used over total in MB, as text and as a fraction of the progress bar's max. For
	 * example, 600 of 1000 MB on a max of 100 sets the bar to 60.
	 */
	private void setMemoryAmount(boolean ram) 
	{
		final LinearLayout memLayout = mMemoryLayout;
		final TextView nameView = (TextView)memLayout.findViewById(R.id.memoryname);
		ProgressBar progressBar = (ProgressBar)memLayout.findViewById(R.id.memoryprogress);
		TextView amountView = (TextView)memLayout.findViewById(R.id.memoryamount);

		progressBar.setProgress(0);
		float rate;
		if (ram) {
			nameView.setText(R.string.used_ram);
			long[] ret = new long[2];
			getRamMemory(ret);
			rate = ((float)ret[1] / (float)ret[0]);
			amountView.setText(ret[1] + "/" + ret[0] + "MB");
		} else {
			nameView.setText(R.string.internal_phone_storage);
			long[] ret = new long[2];
			getDataMemory(ret);
			rate = ((float)ret[1] / (float)ret[0]);
			amountView.setText(ret[1] + "/" + ret[0] + "MB");
		}
		
		progressBar.setProgress(0);
		progressBar.setProgress((int)(progressBar.getMax() * rate));
	}

	/**
	 * Total and used internal storage, in MB.
	 * 
	 * @param ret ret[0] total, ret[1] used
	 */
	private void getDataMemory(long[] ret) 
	{
		// Total is block count times block size, and used is total minus available. Each is
		// truncated to whole MB separately. For example, 1,000,000 blocks of 4096 bytes with
		// 250,000 available gives 3906 total and 3906 - 976 = 2930 used.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		ret[0] = stat.getBlockCount() * blockSize / (1024 * 1024);
		ret[1] = ret[0] - (availableBlocks * blockSize / (1024 * 1024));
	}
	
	/**
	 * Total and used RAM, in MB.
	 * 
	 * @param ret ret[0] total, ret[1] used
	 */
	private void getRamMemory(long[] ret) 
	{
		// Total is MemTotal from /proc/meminfo in kB, divided by 1024 to get MB. Used is total
		// minus ActivityManager's available memory in MB. For example, MemTotal 2,048,000 kB is
		// 2000 MB, and 512 MB available gives 1488 used.
		ActivityManager am = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);      
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);

        final long[] out = new long[1];
        android.os.Process.readProcLines("/proc/meminfo", new String[]{"MemTotal:"}, out);
        
        ret[0] = out[0] / 1024;
        ret[1] = ret[0] - (memInfo.availMem / (1024 * 1024));
	}
	
	public AllAppsMenu getAllAppsMenu() 
	{
		return mMenu;
	}

}
