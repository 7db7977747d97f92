package net.elrivo.butterfly.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import net.elrivo.butterfly.launcher.LauncherSettings.AllApps;
import net.elrivo.butterfly.launcher.themewidget.ProgMonitor;

@RunWith(RobolectricTestRunner.class)
public class AllApps2DTest {

    private Application mApp;
    private Launcher mLauncher;
    private AllApps2D mDrawer;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Apps.install(mApp, Apps.DEFAULT);
    }

    private void start() {
        mLauncher = Robolectric.buildActivity(Launcher.class).setup().get();
        mDrawer = mLauncher.getAllAppsGrid();
    }

    private AllApps2D.Page page() {
        return mDrawer.getAllAppsMenu().getPage();
    }

    private int positionOf(android.content.ComponentName cn) {
        for (int i = 0; i < page().getItemCountOfPage(0); i++) {
            if (cn.equals(page().getApp(i).componentName)) {
                return i;
            }
        }
        throw new AssertionError(cn + " not in the drawer");
    }

    @Test
    public void applicationsButtonOpensTheDrawerAndATapStartsAnApp() {
        start();
        mLauncher.getDockBar().getAllAppsButton().performClick();
        assertTrue(mDrawer.isVisible());

        ApplicationInfo music = page().getApp(positionOf(Apps.MUSIC));
        mDrawer.onItemClick(mDrawer, positionOf(Apps.MUSIC));
        assertEquals(Apps.MUSIC, shadowOf(mLauncher).getNextStartedActivity().getComponent());
        Cursor c = mApp.getContentResolver().query(AllApps.getContentUri(music.id, false), null, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow(AllApps.EXECTUED_COUNTER)));
        c.close();

        mLauncher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(mDrawer.isVisible());
    }

    @Test
    public void styleFromTheOptionsMenuChangesTheLayout() {
        start();
        mLauncher.showAllApps(false);
        assertEquals(2, mDrawer.getAllAppsMenu().getDrawStyle());
        mLauncher.onOptionsItemSelected(new RoboMenuItem(Launcher.MENU_SORT_ALPHABET));
        assertEquals(0, mDrawer.getAllAppsMenu().getDrawStyle());
        assertEquals(AllApps2D.MENU_STYLE_VIEW_VERTICAL, mDrawer.getMenuStyle());
    }

    @Test
    public void menuFolderDeletesIntoTheListAfterItsConfirmDialog() {
        ContentValues values = new ContentValues();
        values.put(AllApps.APPINDEX, 0);
        values.put(LauncherSettings.Favorites.ITEM_TYPE, AllApps.ITEM_TYPE_MENU_FOLDER);
        values.put(AllApps.TITLE, "Tools");
        long folderId = Long.parseLong(mApp.getContentResolver()
                .insert(AllApps.CONTENT_URI_NO_NOTIFICATION, values).getLastPathSegment());
        ApplicationInfo calculator = new ApplicationInfo();
        calculator.setActivity(Apps.CALCULATOR, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        values = new ContentValues();
        values.put(AllApps.APPINDEX, -1);
        values.put(AllApps.CONTAINER, folderId);
        values.put(AllApps.INTENT, calculator.intent.toUri(0));
        mApp.getContentResolver().insert(AllApps.CONTENT_URI_NO_NOTIFICATION, values);

        start();
        mLauncher.showAllApps(false);
        mDrawer.setMode(AllApps2D.MODE_MENU_EDIT);
        assertTrue(page().getApp(0) instanceof MenuFolderInfo);
        mDrawer.onItemClick(mDrawer, 0);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(page().getApp(0) instanceof MenuFolderInfo);
        positionOf(Apps.CALCULATOR);
        Cursor c = mApp.getContentResolver().query(AllApps.getContentUri(folderId, false), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void deleteMarkUninstallsInMenuEdit() {
        start();
        mLauncher.showAllApps(false);
        mDrawer.setMode(AllApps2D.MODE_MENU_EDIT);
        mDrawer.onItemClick(mDrawer, positionOf(Apps.MUSIC));
        Intent intent = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("com.android.music", intent.getData().getSchemeSpecificPart());
    }

    @Test
    public void programMonitorOpensTheRunningViewAndCloseAllKillsThem() {
        ActivityManager am = (ActivityManager) mApp.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = Apps.MUSIC;
        task.numRunning = 1;
        shadowOf(am).setTasks(Arrays.asList(task));
        // pid -1: Robolectric's ActivityManager gives no process memory, and the list shows 0 MB
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                "com.android.music", -1, new String[] { "com.android.music" });
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf(am).setProcesses(Arrays.asList(process));
        start();

        mApp.sendBroadcast(new Intent(ProgMonitor.SHOW_RUNNING_TASKINFO));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mDrawer.isVisible());
        assertEquals(AllApps2D.MENU_TYPE_RUNNING, mDrawer.getMenuType());
        android.widget.TextView count = (android.widget.TextView) mDrawer.findViewById(R.id.runningappcount);
        assertEquals("1", count.getText().toString());
        mDrawer.findViewById(R.id.closeall).performClick();
        assertEquals("com.android.music", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void installedAppJoinsTheDrawer() {
        start();
        android.content.ComponentName notes = new android.content.ComponentName("org.example.notes", "org.example.notes.Notes");
        Apps.install(mApp, notes);
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                android.net.Uri.fromParts("package", "org.example.notes", null)));
        shadowOf(Looper.getMainLooper()).idle();
        positionOf(notes);
    }
}
