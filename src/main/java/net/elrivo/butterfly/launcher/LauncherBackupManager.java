/*
 * Finds other installed home apps whose favorites content provider can be read, and copies one of
 * their workspaces into this launcher's own favorites database. checkHomeApp fills two parallel
 * lists that the getPossible methods return. doOtherLauncherDBExportAndImportToThisLauncher drops
 * any queued job and submits an import runnable to a three-thread pool. The runnable reads the
 * other launcher's rows, replaces this launcher's on-screen rows with them under
 * LauncherModel.sDBLock, and points folder contents at their folders' new ids. It then raises the
 * stored workspace count if needed and broadcasts the result.
 */
package net.elrivo.butterfly.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import net.elrivo.butterfly.launcher.LauncherSettings.Favorites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LauncherBackupManager {

    public static final String ACTION_DATA_BACKUP_START = "net.elrivo.butterfly.intent.action.BACKUP_START";
    public static final String ACTION_DATA_BACKUP_RESULT = "net.elrivo.butterfly.intent.action.BACKUP_RESULT";
    public static final String ACTION_RELOAD_WORKSPACE = "net.elrivo.butterfly.intent.action.RELOAD_WORKSPACE";

    private static final boolean DEBUG = false;
    private static final String TABLE_NAME = "favorites";

    private SharedPreferences mPref;
    private Context mContext;
    private ThreadPoolExecutor mExecutor;

    private List<String> mLauncherAppPkgList = new ArrayList<String>();
    private List<ResolveInfo> mLauncherAppResolveInfoList = new ArrayList<ResolveInfo>();
    private ArrayList<Runnable> mCurrentJob = new ArrayList<Runnable>();
    /**
     * Return states
     */
    static final int DB_IMPORT_SUCCESS = 0;
    /**
     * These values go out in the "result" extra of ACTION_DATA_BACKUP_RESULT; the import runnable
     * sends only DB_IMPORT_SUCCESS or DB_IMPORT_FAILED.
     */
    static final int DB_IMPORT_FAILED = 2;

    static final int DB_EXPORT_SUCCESS = 1;
    static final int DB_EXPORT_FAILED = 3;

    static final int DELETE_DATA_SUCCESS = 4;
    static final int DELETE_DATA_FAILED = 5;
    static final int ACTIVITY_NOT_FOUND = 6;
    static final int SECURITY_EXCEPTION = 7;
    static final int OPERATION_EXPORT_IMAGE = 8;
    static final int IS_NOT_A_SCENEFILE = 9;


    public LauncherBackupManager(Context context, SharedPreferences pref) {
        mContext = context;
        mPref = pref;

        // Three core and three maximum threads with a bounded queue of ten. A task submitted while
        // all three threads are busy and ten tasks are queued goes to the rejection handler below
        // and is not run.
        mExecutor = new ThreadPoolExecutor(3, 3,
                10, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(10));

        mExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                log("rejectedExecution!");
            }
        });
    }

    /**
     * Queries activities for the MAIN intent with the HOME and DEFAULT categories and probes each
     * one's favorites provider. A package is kept only if the query returns a cursor with at least
     * one column and the package is not this app's own. Any exception for one package is printed
     * and that package is skipped, so the scan goes on. The lists are only appended to here and
     * are never cleared.
     */
    public void checkHomeApp() {
        PackageManager manager = mContext.getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        intent.addCategory("android.intent.category.DEFAULT");

        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

        for (ResolveInfo info : infos) {
            String pkgName = info.activityInfo.packageName;

            try {
                if (pkgName.equalsIgnoreCase("com.android.launcher")) {
                    pkgName += "2";
                }
                Uri contentUri = Uri.parse("content://" + pkgName + ".settings/favorites/");
                Cursor cursor = mContext.getContentResolver().query(contentUri, null, null, null, null);

                if (cursor == null) {
                    log(pkgName + " cursor is null ");
                } else {
                    int numcols = cursor.getColumnCount();
                    // The package-name check uses the possibly suffixed name, so it is the
                    // provider authority prefix that is compared with this app's package.
                    if (numcols > 0 && !mContext.getPackageName().equalsIgnoreCase(pkgName)) {
                        log(pkgName + " cursor columnCount : " + numcols);
                        mLauncherAppPkgList.add(pkgName);
                        mLauncherAppResolveInfoList.add(info);
                    }
                    cursor.close();
                }
            } catch (SecurityException ex) {
                ex.printStackTrace();
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The two lists are filled together, so index i in this array and in getPossibleActivityList
     * describes the same launcher.
     */
    public String[] getPossiblePackageList() {
        return mLauncherAppPkgList.toArray(new String[mLauncherAppPkgList.size()]);
    }

    public ResolveInfo[] getPossibleActivityList() {
        return mLauncherAppResolveInfoList.toArray(new ResolveInfo[mLauncherAppResolveInfoList.size()]);
    }

    private static void log(String msg) {
    }

    /*
     * Received event:
     * Doing DB processing as per case of Import.
     */
    public void doOtherLauncherDBExportAndImportToThisLauncher(Context context, boolean email, String launcherPackageName) {

        // Only queued jobs can be withdrawn; an import already running on a pool thread runs to
        // the end.
        cancelCurrentJob();

        final Runnable r = new ImportFromOtherLaunchersRunnable(context, launcherPackageName);
        mCurrentJob.add(r);
        mExecutor.execute(r);
    }

    /*
     * Cancel the current job.
     */
    public void cancelCurrentJob() {
        if (mCurrentJob != null) {
            for (Runnable r : mCurrentJob) {
                // ThreadPoolExecutor.remove succeeds only for a task still waiting in the queue
                // and returns false for one already taken by a thread.
                final boolean res = mExecutor.remove(r);
                log("Cancel the current job. " + r + " res:" + res);
            }
            mCurrentJob.clear();
        }
        mExecutor.purge();
    }

    class ImportFromOtherLaunchersRunnable implements Runnable {
        String mOtherLauncherPackageName;
        Context mContext;
        ArrayList<ContentValues> mValueList;
        boolean mImportFailed;

        ImportFromOtherLaunchersRunnable(Context context, String otherLauncherPackageName) {
            mContext = context;
            mOtherLauncherPackageName = otherLauncherPackageName;
            mValueList = new ArrayList<ContentValues>();
        }

        /**
         * The broadcast carries DB_IMPORT_FAILED when nothing was read or the import transaction
         * threw, and DB_IMPORT_SUCCESS otherwise.
         */
        public void run() {
            // The three steps share mValueList: the export fills it and the import reads it. If
            // the provider returns no cursor or no rows, the list stays empty and the import
            // reports failure.
            exportOtherLaunchersWorkspace();
            processingOtherLaunchersWorkspace();
            importOtherLaunchersWorkspace();

            // saveSharedInfo runs even after a failed import, and it uses the manager's own
            // context and preferences rather than this runnable's mContext. It finishes before the
            // broadcast is sent.
            saveSharedInfo();
            Intent intent = new Intent(ACTION_DATA_BACKUP_RESULT);
            intent.putExtra("result", mImportFailed ? DB_IMPORT_FAILED : DB_IMPORT_SUCCESS);
            mContext.sendBroadcast(intent);
        }

        private void exportOtherLaunchersWorkspace() {

            mOtherLauncherPackageName = mOtherLauncherPackageName.equals("com.android.launcher")
                    ? mOtherLauncherPackageName + "2" : mOtherLauncherPackageName;
            final Uri contentUri
                    = Uri.parse("content://" + mOtherLauncherPackageName + ".settings/favorites/");

            boolean icsSSLauncher = false;
            // For this package the projection leaves out the isShortcut, uri and displayMode
            // columns.
            if (mOtherLauncherPackageName.equals("com.sec.android.app.launcher")) {
                icsSSLauncher = true;
            }

            String[] projection;
            String[] types;
            if (icsSSLauncher) {
                projection = new String[]{
                        Favorites._ID,
                        Favorites.TITLE,
                        Favorites.INTENT,
                        Favorites.CONTAINER,
                        Favorites.SCREEN,
                        Favorites.CELLX,
                        Favorites.CELLY,
                        Favorites.SPANX,
                        Favorites.SPANY,
                        Favorites.ITEM_TYPE,
                        Favorites.APPWIDGET_ID,
                        Favorites.ICON_TYPE,
                        Favorites.ICON_PACKAGE,
                        Favorites.ICON_RESOURCE,
                        Favorites.ICON
                };
                // types is indexed by cursor column position, so it must list a type for each
                // projection column, in the same order.
                types = new String[]{
                        "INTEGER",  //_id
                        "TEXT",        //title
                        "TEXT",        //intent
                        "INTEGER",       //container
                        "INTEGER",      //screen
                        "INTEGER",    //celLX
                        "INTEGER",    //celLY
                        "INTEGER",        //spanx
                        "INTEGER",        //spany
                        "INTEGER",        //item type
                        "INTEGER",        //appwidgetID
                        "INTEGER",        //iconType
                        "TEXT",        //iconPackage
                        "TEXT",        //iconResource
                        "BLOB"        //icon
                };
            } else {
                projection = new String[]{
                        Favorites._ID,
                        Favorites.TITLE,
                        Favorites.INTENT,
                        Favorites.CONTAINER,
                        Favorites.SCREEN,
                        Favorites.CELLX,
                        Favorites.CELLY,
                        Favorites.SPANX,
                        Favorites.SPANY,
                        Favorites.ITEM_TYPE,
                        Favorites.APPWIDGET_ID,
                        Favorites.IS_SHORTCUT,
                        Favorites.ICON_TYPE,
                        Favorites.ICON_PACKAGE,
                        Favorites.ICON_RESOURCE,
                        Favorites.ICON,
                        Favorites.URI,
                        Favorites.DISPLAY_MODE};
                types = new String[]{
                        "INTEGER",  //_id
                        "TEXT",        //tittle
                        "TEXT",        //intent
                        "INTEGER",       //container
                        "INTEGER",      //screen
                        "INTEGER",    //celLX
                        "INTEGER",    //celLY
                        "INTEGER",        //spanx
                        "INTEGER",        //spany
                        "INTEGER",        //item type
                        "INTEGER",        //appwidgetID
                        "INTEGER",        //isShoutcut
                        "INTEGER",        //iconType
                        "TEXT",        //iconPackage
                        "TEXT",        //iconResource
                        "BLOB",        //icon
                        "TEXT",        //uri
                        "INTEGER"
                };
            }

            // Keeps rows on screens 0 to 8 that sit either on the desktop (container -100) or
            // inside a folder (positive container id).
            final String selection = "screen >= 0 and screen < 9" +
                    " and ( container = " + "-100" + " or container > 0)";

            final Cursor cursor = mContext.getContentResolver().query(contentUri,
                    projection, selection, null, null);
            if (cursor != null) {
                int numcols = cursor.getColumnCount();
                int idx;
                String name;
                String type;
                byte[] val;
                String value;

                log("Start exporting table ");
                cursor.moveToFirst();
                // On an empty cursor, moveToFirst leaves the position at 0 and the count is 0, so
                // the loop body never runs.
                while (cursor.getPosition() < cursor.getCount()) {
                    ContentValues cv = new ContentValues();
                    for (idx = 0; idx < numcols; idx++) {
                        name = cursor.getColumnName(idx);
                        type = types[idx];
                        if (type == null || name == null) {
                            continue;
                        }

                        // Every non-BLOB column is read as a string, so _id and container reach
                        // the import as text and are parsed there.
                        if (type.equals("BLOB")) {
                            val = cursor.getBlob(idx);
                            cv.put(name, val);
                        } else {
                            value = cursor.getString(idx);
                            cv.put(name, value);
                        }
                    }
                    cursor.moveToNext();

                    mValueList.add(cv);
                }
                cursor.close();
            }
        }

        private void processingOtherLaunchersWorkspace() {
        }

        private void importOtherLaunchersWorkspace() {
            // An empty result never touches this launcher's database, so the existing workspace is
            // kept.
            if (mValueList.isEmpty()) {
                mImportFailed = true;
                return;
            }
            synchronized (LauncherModel.sDBLock) {
                SQLiteDatabase db = mContext.openOrCreateDatabase(
                        mContext.getDatabasePath("launcher.db").toString(),
                        Context.MODE_PRIVATE, null);

                db.beginTransaction();
                try {
                    // Deletes every row on a screen, including this launcher's folder contents.
                    // Because this runs inside the transaction, a later failure rolls the delete
                    // back.
                    int count = db.delete(TABLE_NAME, "screen >= 0", null);
                    if (count > 0) {
                        log("db delete successful");
                    }

                    HashMap<Long, Long> willUpdateIDs = new HashMap<Long, Long>();
                    // the new id of each inserted row in a folder, with its folder's old id
                    HashMap<Long, Long> folderOfNewIDs = new HashMap<Long, Long>();

                    long old_id;
                    long new_id;
                    for (ContentValues contentValues : mValueList) {
                        // _id is removed before the insert so that SQLite assigns a fresh id. The
                        // old-to-new mapping is what lets folder references be rewritten
                        // afterwards.
                        old_id = Long.parseLong((String) contentValues.get("_id"));
                        contentValues.remove("_id");
                        new_id = db.insert(TABLE_NAME, null, contentValues);
                        willUpdateIDs.put(old_id, new_id);
                        // getAsLong parses the container text. A missing container would throw on
                        // unboxing, which the catch turns into a failed, rolled-back import.
                        if (contentValues.getAsLong(Favorites.CONTAINER) > 0) {
                            folderOfNewIDs.put(new_id, contentValues.getAsLong(Favorites.CONTAINER));
                        }

                        log(contentValues.toString());
                    }

                    ContentValues updateValues = new ContentValues();

                    // Example: a folder copied with _id 12 is inserted as 57, so every inserted row
                    // whose container was 12 is rewritten to 57, once: a new id may equal an old one.
                    Iterator<Map.Entry<Long, Long>> iter = folderOfNewIDs.entrySet().iterator();

                    // Point items inside folders at the folders' new ids
                    while (iter.hasNext()) {
                        updateValues.clear();

                        Map.Entry<Long, Long> entry = iter.next();
                        // If the folder's old id was not among the copied rows, the item keeps its
                        // old container value.
                        if (willUpdateIDs.containsKey(entry.getValue())) {
                            updateValues.put(Favorites.CONTAINER, willUpdateIDs.get(entry.getValue()));
                            db.update(TABLE_NAME, updateValues, "_id=?", new String[] { String.valueOf(entry.getKey()) });
                        }
                    }

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    mImportFailed = true;
                    log("Error in transaction");
                    log(e.toString());
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * Derives the number of screens from the highest screen in use: a max screen of 6 gives 7.
     * With the stored "workspacecount" at 5 (or unset, defaulting to 5), 7 is written. The stored
     * count only ever grows here. On an empty table the NULL max reads as 0, giving 1.
     */
    private void saveSharedInfo() {

        int workspaceCount = 3;
        SQLiteDatabase db = mContext.openOrCreateDatabase(
                mContext.getDatabasePath("launcher.db").toString(),
                Context.MODE_PRIVATE, null);

        if (db != null) {

            Cursor c = db.rawQuery("select max(screen) from " + TABLE_NAME, null);

            if (c != null) {
                c.moveToFirst();
                workspaceCount = c.getInt(0);
                c.close();
            }
            db.close();
        }
        workspaceCount += 1;


        int screenCount = mPref.getInt("workspacecount", 5);

        if (screenCount < workspaceCount) {
            SharedPreferences.Editor ed = mPref.edit();
            ed.putInt("workspacecount", workspaceCount);
            ed.commit();
        }
    }

}
