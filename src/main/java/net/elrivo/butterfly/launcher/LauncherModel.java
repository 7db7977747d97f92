/*
 * Builds the Launcher's home and drawer contents from launcher.db and the package manager, and
 * keeps the drawer in step with package broadcasts. startLoader reads every Favorites row into
 * items and user folders, then matches the installed launcher activities to their saved AllApps
 * rows by intent string, and binds both lists to the Launcher. The Launcher is held only weakly
 * and is set by initialize; until then, or after it is collected, loading and broadcasts do
 * nothing. mAllApps is rebuilt on each load and patched by onReceive. The static helpers update or
 * insert rows through the content resolver and write the new row ids back into the items.
 */
package net.elrivo.butterfly.launcher;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.elrivo.butterfly.launcher.LauncherSettings.AllApps;
import net.elrivo.butterfly.launcher.LauncherSettings.Favorites;

/**
 * Loads the home items (favorites) and the drawer's applications (the package manager's launcher
 * activities with their saved order, folders and counters) and hands them to the Launcher; follows
 * packages being added, removed and changed. The static helpers write items to launcher.db.
 */
public class LauncherModel extends BroadcastReceiver {
    private static final String TAG = "Launcher.Model";

    /**
     * Held by every writer of launcher.db: the provider and LauncherBackupManager's import.
     */
    static final Object sDBLock = new Object();

    /**
     * Collator for the default locale, so titles sort by language rules rather than by char code;
     * shared by every name comparison.
     */
    private static final Collator sCollator = Collator.getInstance();

    static final Comparator<ApplicationInfo> APP_NAME_COMPARATOR = new Comparator<ApplicationInfo>() {
        public final int compare(ApplicationInfo a, ApplicationInfo b) {
            // String.valueOf turns a null title into "null", so a missing title sorts as that word
            // instead of throwing.
            return sCollator.compare(String.valueOf(a.title), String.valueOf(b.title));
        }
    };

    /**
     * By drawer index, then by title for equal (or unassigned) indexes.
     */
    static final Comparator<ApplicationInfo> APP_INDEX_AND_NAME_COMPARATOR = new Comparator<ApplicationInfo>() {
        public final int compare(ApplicationInfo a, ApplicationInfo b) {
            // Comparing instead of subtracting keeps extreme indexes from overflowing; e.g. index
            // 3 against 5 gives -1, and two entries both at -1 fall through to the title order.
            if (a.index != b.index) {
                return a.index < b.index ? -1 : 1;
            }
            return APP_NAME_COMPARATOR.compare(a, b);
        }
    };

    private final LauncherApplication mApp;
    /**
     * A weak reference lets the Launcher be collected; getLauncher then returns null and the
     * loader and receiver stop early.
     */
    private WeakReference<Launcher> mLauncher;

    /**
     * Every application of the drawer, those in folders too.
     */
    private final ArrayList<ApplicationInfo> mAllApps = new ArrayList<ApplicationInfo>();

    /**
     * The application object supplies the icon cache adapter used when building drawer entries.
     */
    LauncherModel(LauncherApplication app) {
        mApp = app;
    }

    void initialize(Launcher launcher) {
        mLauncher = new WeakReference<Launcher>(launcher);
    }

    private Launcher getLauncher() {
        return mLauncher != null ? mLauncher.get() : null;
    }

    /**
     * Loads the favorites and the applications and binds them to the Launcher, if there is one.
     */
    void startLoader(Context context, boolean isLaunching) {
        final Launcher launcher = getLauncher();
        if (launcher == null) {
            return;
        }
        // Filled by loadWorkspace keyed by folder row id and handed to bindItems, so shortcuts
        // inside folders reach the Launcher through their folder rather than through the item
        // list.
        final HashMap<Long, UserFolderInfo> folders = new HashMap<Long, UserFolderInfo>();
        // Both loads finish before any bind, so the Launcher gets the home items first and then
        // the drawer, each complete.
        final ArrayList<ItemInfo> items = loadWorkspace(context, folders);
        final ArrayList<ApplicationInfo> apps = loadAllApps(context);
        launcher.bindItems(items, folders);
        launcher.bindAllApplications(apps);
    }

    // ---------------------------------------------------------------- favorites

    private ArrayList<ItemInfo> loadWorkspace(Context context, HashMap<Long, UserFolderInfo> folders) {
        final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
        final ArrayList<ShortcutInfo> folderChildren = new ArrayList<ShortcutInfo>();
        // A null projection returns every column; a null cursor leaves the home screen empty.
        final Cursor c = context.getContentResolver().query(Favorites.CONTENT_URI, null, null, null, null);
        if (c == null) {
            return items;
        }
        try {
            // Column indexes are looked up once before the loop; a missing column throws
            // IllegalArgumentException instead of reading wrong data.
            final int idIndex = c.getColumnIndexOrThrow(Favorites._ID);
            final int titleIndex = c.getColumnIndexOrThrow(Favorites.TITLE);
            final int intentIndex = c.getColumnIndexOrThrow(Favorites.INTENT);
            final int containerIndex = c.getColumnIndexOrThrow(Favorites.CONTAINER);
            final int screenIndex = c.getColumnIndexOrThrow(Favorites.SCREEN);
            final int cellXIndex = c.getColumnIndexOrThrow(Favorites.CELLX);
            final int cellYIndex = c.getColumnIndexOrThrow(Favorites.CELLY);
            final int spanXIndex = c.getColumnIndexOrThrow(Favorites.SPANX);
            final int spanYIndex = c.getColumnIndexOrThrow(Favorites.SPANY);
            final int itemTypeIndex = c.getColumnIndexOrThrow(Favorites.ITEM_TYPE);
            final PackageManager pm = context.getPackageManager();
            while (c.moveToNext()) {
                final int itemType = c.getInt(itemTypeIndex);
                final ItemInfo item;
                // Applications and shortcuts both become ShortcutInfo; only their stored intent
                // and title are read here.
                if (itemType == Favorites.ITEM_TYPE_APPLICATION || itemType == Favorites.ITEM_TYPE_SHORTCUT) {
                    ShortcutInfo info = new ShortcutInfo();
                    try {
                        // A null intent string makes parseUri throw NullPointerException, so it is
                        // caught with bad URI syntax and the row is skipped with a log line naming
                        // its id.
                        info.intent = Intent.parseUri(c.getString(intentIndex), 0);
                    } catch (URISyntaxException | NullPointerException e) {
                        Log.w(TAG, "bad intent of favorite " + c.getLong(idIndex));
                        continue;
                    }
                    info.title = c.getString(titleIndex);
                    if (info.title == null) {
                        // Without a stored title the label comes from the activity the intent
                        // resolves to.
                        info.title = getTitle(pm, info.intent);
                    }
                    item = info;
                } else if (itemType == Favorites.ITEM_TYPE_USER_FOLDER) {
                    // The folder is looked up first, so an entry already in the map is reused and
                    // only its title is set.
                    UserFolderInfo folder = folders.get(c.getLong(idIndex));
                    if (folder == null) {
                        folder = new UserFolderInfo();
                        folders.put(c.getLong(idIndex), folder);
                    }
                    folder.title = c.getString(titleIndex);
                    item = folder;
                } else if (itemType == Favorites.ITEM_TYPE_WIDGET_LINK_ICON) {
                    LinkInfo link = LinkInfo.makeLinkInfo();
                    link.title = c.getString(titleIndex);
                    item = link;
                } else {
                    // Any other type is tried as a built-in widget; a type makeElrivoWidget
                    // doesn't know returns null and the row is dropped.
                    item = makeElrivoWidget(itemType);
                    if (item == null) {
                        continue;
                    }
                }
                item.id = c.getLong(idIndex);
                item.container = c.getLong(containerIndex);
                item.screen = c.getInt(screenIndex);
                item.cellX = c.getInt(cellXIndex);
                item.cellY = c.getInt(cellYIndex);
                // Widgets keep the spans their factory gave them; every other item takes its spans
                // from the row.
                if (!(item instanceof ElrivoWidget)) {
                    item.spanX = c.getInt(spanXIndex);
                    item.spanY = c.getInt(spanYIndex);
                }
                // A shortcut with a positive container lives in the folder whose row id equals
                // that container. It is set aside and attached only after the whole cursor is
                // read, because the folder's row may come after its children.
                if (item.container > 0 && item instanceof ShortcutInfo) {
                    folderChildren.add((ShortcutInfo) item);
                } else {
                    items.add(item);
                }
            }
        } finally {
            c.close();
        }
        // A child whose folder row is missing is dropped; it reaches neither a folder nor the item
        // list.
        for (ShortcutInfo child : folderChildren) {
            UserFolderInfo folder = folders.get(child.container);
            if (folder != null) {
                folder.add(child);
            }
        }
        return items;
    }

    private static CharSequence getTitle(PackageManager pm, Intent intent) {
        final ResolveInfo ri = pm.resolveActivity(intent, 0);
        // Falls back to the component's class name when no activity resolves the intent.
        return ri != null ? ri.loadLabel(pm) : intent.getComponent().getClassName();
    }

    /**
     * Maps each widget item type to its factory; any other type gives null.
     */
    static ElrivoWidget makeElrivoWidget(int itemType) {
        switch (itemType) {
        case Favorites.ITEM_TYPE_ELRIVO_WIDGET_CLOCK_DIGITAL: return ElrivoWidget.makeElrivoDigitalClock();
        case Favorites.ITEM_TYPE_ELRIVO_WIDGET_CLOCK_ANALOG: return ElrivoWidget.makeElrivoAnalogClock();
        case Favorites.ITEM_TYPE_ELRIVO_WIDGET_SEARCH: return ElrivoWidget.makeElrivoSearch();
        case Favorites.ITEM_TYPE_ELRIVO_WIDGET_PROGMONITOR: return ElrivoWidget.makeElrivoProgMonitor();
        case Favorites.ITEM_TYPE_ELRIVO_WIDGET_NEWEST: return ElrivoWidget.makeElrivoNewest();
        case Favorites.ITEM_TYPE_ELRIVO_WIDGET_MEMO: return ElrivoWidget.makeElrivoMemo();
        case Favorites.ITEM_TYPE_ELRIVO_WIDGET_MEMO_4x2: return ElrivoWidget.makeElrivoMemo_4x2();
        case Favorites.ITEM_TYPE_ELRIVO_WIDGET_MEMO_4x3: return ElrivoWidget.makeElrivoMemo_4x3();
        case Favorites.ITEM_TYPE_ELRIVO_WIDGET_MEMO_4x4: return ElrivoWidget.makeElrivoMemo_4x4();
        case Favorites.ITEM_TYPE_ELRIVO_WIDGET_CLOCK_ANALOG_3x3: return ElrivoWidget.makeElrivoAnalogClock_3x3();
        case Favorites.ITEM_TYPE_ELRIVO_WIDGET_CLOCK_ANALOG_4x3: return ElrivoWidget.makeElrivoAnalogClock_4x3();
        }
        return null;
    }

    // ---------------------------------------------------------------- applications

    /**
     * The installed launcher activities, with the drawer's saved index, folder and counters of
     * each; the result holds the top-level entries, folders with their applications among them.
     */
    private ArrayList<ApplicationInfo> loadAllApps(Context context) {
        // The list is rebuilt from scratch, so entries from an earlier load are dropped even if a
        // caller still holds them.
        mAllApps.clear();
        for (ResolveInfo ri : queryLauncherActivities(context, null)) {
            mAllApps.add(makeApplicationInfo(context, ri));
        }

        // Keyed by intent.toUri(0): a saved row matches an installed activity only if its INTENT
        // column holds exactly this string. If two activities give the same string, the later one
        // wins.
        final HashMap<String, ApplicationInfo> byIntent = new HashMap<String, ApplicationInfo>();
        for (ApplicationInfo app : mAllApps) {
            byIntent.put(app.intent.toUri(0), app);
        }
        final HashMap<Long, MenuFolderInfo> folders = new HashMap<Long, MenuFolderInfo>();
        // Saved position of each matched application inside its folder, used only to order folder
        // contents below.
        final HashMap<ApplicationInfo, Integer> positions = new HashMap<ApplicationInfo, Integer>();
        final ArrayList<ApplicationInfo> result = new ArrayList<ApplicationInfo>();
        // With no cursor nothing matches, and every application falls to the top level with the
        // index it was built with.
        final Cursor c = context.getContentResolver().query(AllApps.CONTENT_URI, null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    final long id = c.getLong(c.getColumnIndexOrThrow(AllApps._ID));
                    final int index = c.getInt(c.getColumnIndexOrThrow(AllApps.APPINDEX));
                    if (c.getInt(c.getColumnIndexOrThrow(Favorites.ITEM_TYPE)) == AllApps.ITEM_TYPE_MENU_FOLDER) {
                        // Folder rows become MenuFolderInfo entries that go straight into the
                        // result at their saved index.
                        MenuFolderInfo folder = new MenuFolderInfo(context);
                        folder.id = id;
                        folder.index = index;
                        String title = c.getString(c.getColumnIndexOrThrow(AllApps.TITLE));
                        if (title != null) {
                            folder.title = title;
                            // The title bitmap is rendered only when the row has a title.
                            folder.titleBitmap = new Utilities.BubbleText(context).createTextBitmap(title);
                        }
                        folders.put(id, folder);
                        result.add(folder);
                        continue;
                    }
                    ApplicationInfo app = byIntent.get(c.getString(c.getColumnIndexOrThrow(AllApps.INTENT)));
                    if (app == null) {
                        // Rows for applications that are no longer installed are skipped; their
                        // rows stay in the table.
                        continue;
                    }
                    app.id = id;
                    app.index = index;
                    app.container = c.getLong(c.getColumnIndexOrThrow(AllApps.CONTAINER));
                    app.executedCounter = c.getInt(c.getColumnIndexOrThrow(AllApps.EXECTUED_COUNTER));
                    app.recentTimestamp = c.getLong(c.getColumnIndexOrThrow(AllApps.RECENT_TIMESTAMP));
                    positions.put(app, c.getInt(c.getColumnIndexOrThrow(AllApps.POSITION_IN_CONTAINER)));
                }
            } finally {
                c.close();
            }
        }
        // An application whose container names a loaded folder joins that folder and gets index
        // -1; any other is reset to the drawer menu and listed at the top level. E.g. container 12
        // with folder 12 loaded goes into it; if folder 12's row is gone, the application returns
        // to the top level.
        for (final ApplicationInfo app : mAllApps) {
            final MenuFolderInfo folder = app.container > 0 ? folders.get(app.container) : null;
            if (folder == null) {
                app.container = AllApps.CONTAINER_MENU;
                result.add(app);
            } else {
                folder.contents.add(app);
                app.index = -1;
            }
        }
        for (MenuFolderInfo folder : folders.values()) {
            // Folder contents are ordered by saved position; positions 2, 0, 1 sort into the order
            // of rows 0, 1, 2.
            Collections.sort(folder.contents, new Comparator<ApplicationInfo>() {
                public int compare(ApplicationInfo a, ApplicationInfo b) {
                    return positions.get(a) - positions.get(b);
                }
            });
        }
        return result;
    }

    /**
     * A null package name leaves the query unrestricted, listing launcher activities of all
     * packages.
     */
    private static List<ResolveInfo> queryLauncherActivities(Context context, String packageName) {
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(packageName);
        return context.getPackageManager().queryIntentActivities(mainIntent, 0);
    }

    private ApplicationInfo makeApplicationInfo(Context context, ResolveInfo ri) {
        final ApplicationInfo info = new ApplicationInfo(ri);
        final IconCacheDbAdapter icAdapter = mApp.getIcAdapter();
        // With the icon cache adapter, title and icons are filled through it. Without it they are
        // loaded from the package manager, and the icon doubles as the background bitmap.
        if (icAdapter != null) {
            icAdapter.getTitleAndIcon(info, ri);
            icAdapter.initTitleAndIcon(info, ri);
        } else {
            final PackageManager pm = context.getPackageManager();
            info.title = ri.loadLabel(pm);
            info.iconBitmap = Utilities.createIconBitmap(ri.loadIcon(pm), context);
            info.titleBitmap = new Utilities.BubbleText(context).createTextBitmap(info.title.toString());
            info.backgroundBitmap = info.iconBitmap;
        }
        return info;
    }

    // ---------------------------------------------------------------- packages

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Package broadcasts carry "package:<name>" data; the scheme-specific part is the package
        // name.
        final String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
        final Launcher launcher = getLauncher();
        // Broadcasts sent while a package is being replaced are ignored, so an update's remove and
        // add don't delete the package's rows and counters.
        if (packageName == null || launcher == null
                || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        // Every drawer entry of the package is first marked for removal; a change can keep some of
        // them below.
        final ArrayList<ApplicationInfo> removed = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo app : mAllApps) {
            if (packageName.equals(app.componentName.getPackageName())) {
                removed.add(app);
            }
        }
        final ArrayList<ApplicationInfo> added = new ArrayList<ApplicationInfo>();
        // For an add or a change, the package's current launcher activities are built as new
        // entries.
        if (!Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            for (ResolveInfo ri : queryLauncherActivities(context, packageName)) {
                added.add(makeApplicationInfo(context, ri));
            }
        }
        // On a change, an entry whose component is still present keeps its object, so its id,
        // index, folder and counters survive, and takes the fresh title and icons. E.g. activities
        // A and B changing to A and C refresh A in place, remove B and add C.
        if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            // an application whose activities stay keeps its place, index and counters
            for (ApplicationInfo app : new ArrayList<ApplicationInfo>(removed)) {
                for (int i = 0; i < added.size(); i++) {
                    if (added.get(i).componentName.equals(app.componentName)) {
                        app.title = added.get(i).title;
                        app.iconBitmap = added.get(i).iconBitmap;
                        app.titleBitmap = added.get(i).titleBitmap;
                        added.remove(i);
                        removed.remove(app);
                        break;
                    }
                }
            }
        }
        // Removed entries leave the model, lose their AllApps rows and are unbound, in that order.
        if (!removed.isEmpty()) {
            mAllApps.removeAll(removed);
            deleteAppFromDatabase(context, removed);
            launcher.bindAppsRemoved(removed);
        }
        if (!added.isEmpty()) {
            // New entries are appended and bound but not written to the table here; they get rows
            // when the drawer order is saved.
            mAllApps.addAll(added);
            launcher.bindAppsAdded(added);
        }
    }

    // ---------------------------------------------------------------- drawer database

    /**
     * Saves the drawer order: each entry's index, and each folder with the position of its
     * applications in it. New entries get their row id.
     */
    static void saveIndexAllAppsToDatabase(Context context, ArrayList<ApplicationInfo> list) {
        final ContentResolver cr = context.getContentResolver();
        // Iterates a copy, so changes to the caller's list during the save don't disturb the loop.
        for (ApplicationInfo info : new ArrayList<ApplicationInfo>(list)) {
            if (info instanceof MenuFolderInfo) {
                saveFolder(cr, (MenuFolderInfo) info);
            } else {
                // Top-level applications are forced to the drawer menu container with position 0.
                info.container = AllApps.CONTAINER_MENU;
                saveApp(cr, info, 0);
            }
        }
    }

    /**
     * Saves a new or changed folder, so it has its id, and points its applications at it.
     */
    static void saveIndexAllAppsToDatabaseAndUpdateItsAppsContainerToFolderId(Context context,
            MenuFolderInfo folder) {
        saveFolder(context.getContentResolver(), folder);
    }

    /**
     * The folder row is saved first, because a new folder has no id until its insert returns one
     * and its applications need that id as their container.
     */
    private static void saveFolder(ContentResolver cr, MenuFolderInfo folder) {
        final ContentValues values = new ContentValues();
        folder.container = AllApps.CONTAINER_MENU;
        folder.onAddToDatabase(values);
        // Updates in place when the folder has an id and its row exists; otherwise inserts without
        // notification and takes the id from the returned URI.
        if (folder.id <= 0 || cr.update(AllApps.getContentUri(folder.id, false), values, null, null) == 0) {
            Uri uri = cr.insert(AllApps.CONTENT_URI_NO_NOTIFICATION, values);
            if (uri != null) {
                folder.id = ContentUris.parseId(uri);
            }
        }
        final ArrayList<ApplicationInfo> contents = folder.contents;
        // Each application's position is its place in the contents list, so the saved order is the
        // current list order.
        for (int i = 0; i < contents.size(); i++) {
            contents.get(i).container = folder.id;
            saveApp(cr, contents.get(i), i);
        }
    }

    private static void saveApp(ContentResolver cr, ApplicationInfo info, int position) {
        final ContentValues values = new ContentValues();
        info.onAddToDatabase(values);
        // Position and both counters are added after onAddToDatabase, so these values are the ones
        // written.
        values.put(AllApps.POSITION_IN_CONTAINER, position);
        values.put(AllApps.EXECTUED_COUNTER, info.executedCounter);
        values.put(AllApps.RECENT_TIMESTAMP, info.recentTimestamp);
        // An existing row is updated; if there is no id or the update matched no row, a new row is
        // inserted and its id stored back.
        if (info.id > 0 && cr.update(AllApps.getContentUri(info.id, false), values, null, null) > 0) {
            return;
        }
        final Uri uri = cr.insert(AllApps.CONTENT_URI_NO_NOTIFICATION, values);
        if (uri != null) {
            info.id = ContentUris.parseId(uri);
        }
    }

    /**
     * Counts one more start of the application, now.
     */
    static void saveAddedCounterAllAppsToDatabase(Context context, ApplicationInfo info) {
        // The counter and timestamp change in memory before the save, so the written row and the
        // object agree.
        info.executedCounter++;
        info.recentTimestamp = System.currentTimeMillis();
        saveApp(context.getContentResolver(), info, 0);
    }

    static void deleteAppFromDatabase(Context context, ArrayList<ApplicationInfo> list) {
        final ContentResolver cr = context.getContentResolver();
        for (ApplicationInfo info : list) {
            // Entries never saved (id not positive) have no row to delete and are skipped.
            if (info.id > 0) {
                cr.delete(AllApps.getContentUri(info.id, false), null, null);
            }
        }
    }

    // ---------------------------------------------------------------- favorites database

    /**
     * Adds the item to the favorites at the given place and gives it its row id.
     */
    static void addItemToDatabase(Context context, ItemInfo item, long container, int screen,
            int cellX, int cellY, boolean notify) {
        // The place is set on the item before onAddToDatabase, so the inserted values carry it.
        item.container = container;
        item.screen = screen;
        item.cellX = cellX;
        item.cellY = cellY;
        final ContentValues values = new ContentValues();
        item.onAddToDatabase(values);
        final Uri uri = context.getContentResolver().insert(
                notify ? Favorites.CONTENT_URI : Favorites.CONTENT_URI_NO_NOTIFICATION, values);
        if (uri != null) {
            item.id = ContentUris.parseId(uri);
        }
    }

    /**
     * Moves a saved item, or adds one that isn't saved yet.
     */
    static void addOrMoveItemInDatabase(Context context, ItemInfo item, long container, int screen,
            int cellX, int cellY) {
        // An item without an id has no row yet and is inserted, without notification.
        if (item.id == ItemInfo.NO_ID) {
            addItemToDatabase(context, item, container, screen, cellX, cellY, false);
            return;
        }
        item.container = container;
        item.screen = screen;
        item.cellX = cellX;
        item.cellY = cellY;
        final ContentValues values = new ContentValues();
        // Only the place columns are written; the rest of the row is left as it is.
        values.put(Favorites.CONTAINER, container);
        values.put(Favorites.SCREEN, screen);
        values.put(Favorites.CELLX, cellX);
        values.put(Favorites.CELLY, cellY);
        context.getContentResolver().update(Favorites.getContentUri(item.id, false), values, null, null);
    }

    /**
     * Removes the item from the favorites; a folder's shortcuts go with it.
     */
    static void deleteItemFromDatabase(Context context, ItemInfo item) {
        final ContentResolver cr = context.getContentResolver();
        if (item instanceof UserFolderInfo) {
            // Rows whose container is the folder's id are deleted before the folder row itself.
            cr.delete(Favorites.CONTENT_URI_NO_NOTIFICATION, Favorites.CONTAINER + "=?",
                    new String[] { String.valueOf(item.id) });
        }
        cr.delete(Favorites.getContentUri(item.id, false), null, null);
    }
}
