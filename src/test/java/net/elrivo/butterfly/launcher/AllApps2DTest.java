/*
 * Robolectric tests of the launcher's app drawer, which check modes, touches, dialogs, launch
 * counts and broadcasts. setUp installs the default apps before any Launcher is built. Tests then
 * use start for a bare launcher, or openDrawerIn, which adds twelve apps, opens the drawer from
 * the dock and picks a mode from the options menu. cellOnScreen, touch, tap, longPress and frame
 * turn drawer positions into screen touches and drawn frames, and the tests read results back from
 * the drawer, the started intents and the content provider.
 */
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
import android.view.MotionEvent;
import android.view.KeyEvent;

import java.time.Duration;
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
import net.elrivo.butterfly.launcher.themesettings.IconMakerActivity;
import net.elrivo.butterfly.launcher.themesettings.IconSelectActivity;
import net.elrivo.butterfly.launcher.themesettings.IconSelectForThemeActivity;
import net.elrivo.butterfly.launcher.themewidget.ProgMonitor;

/**
 * NATIVE graphics makes drawing and text measuring real, which the line-count and layout checks
 * and frame's bitmap drawing rely on.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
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

    /**
     * Searches only the first page and throws AssertionError when the app is not there, so a call
     * on its own works as an assertion that the app is present.
     */
    private int positionOf(android.content.ComponentName cn) {
        for (int i = 0; i < page().getItemCountOfPage(0); i++) {
            if (cn.equals(page().getApp(i).componentName)) {
                return i;
            }
        }
        throw new AssertionError(cn + " not in the drawer");
    }

    /**
     * The launcher on the screen with more apps than a drawer page holds, the drawer opened by
     * the dock's applications button and put in a mode by the options menu.
     */
    private void openDrawerIn(int menuItem) {
        // Installed before the launcher is built, so the drawer loads them along with the default
        // apps.
        for (int i = 0; i < 12; i++) {
            Apps.install(mApp, new android.content.ComponentName("org.example.app" + i, "org.example.app" + i + ".Main"));
        }
        mLauncher = Robolectric.buildActivity(Launcher.class).setup().visible().get();
        // Puts the window in touch mode, as a real finger would, before the synthetic touches.
        mLauncher.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
        mDrawer = mLauncher.getAllAppsGrid();
        mLauncher.getDockBar().getAllAppsButton().performClick();
        mLauncher.onOptionsItemSelected(new RoboMenuItem(menuItem));
        // Runs the main looper's work due within one second of fake time, so the work posted by
        // opening the drawer and changing its mode is done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void touch(int action, int[] xy) {
        DragDropTest.touch(mLauncher, action, xy);
    }

    /** A point of the cell of a drawer position on the current page, on the screen (0.5, 0.5: its middle). */
    private int[] cellOnScreen(int position, float fx, float fy) {
        AllAppsMenu menu = mDrawer.getAllAppsMenu();
        int[] xy = new int[2];
        menu.getLocationOnScreen(xy);
        // Cells are an even split of the menu's size. With, say, 4 columns and 4 rows, position 21
        // gives p = 5, column 1 and row 1, and fx 0.5 puts x at the menu's left plus 1.5 cell
        // widths.
        int w = menu.getWidth() / Launcher.ALLAPPS_COLUMN;
        int h = menu.getHeight() / Launcher.ALLAPPS_ROW;
        int p = position % (Launcher.ALLAPPS_COLUMN * Launcher.ALLAPPS_ROW);
        return new int[] { xy[0] + (int) ((p % Launcher.ALLAPPS_COLUMN + fx) * w), xy[1] + (int) ((p / Launcher.ALLAPPS_COLUMN + fy) * h) };
    }

    /** A frame of the screen: the drawer's page scroll steps as it draws. */
    private void frame() {
        // Drawing the decor view into a throwaway bitmap runs onDraw, which is where the page
        // scroll advances.
        android.view.View root = mLauncher.getWindow().getDecorView();
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** A long press on a drawer position: the drag of menu edit starts. */
    private void longPress(int position) {
        touch(MotionEvent.ACTION_DOWN, cellOnScreen(position, 0.5f, 0.5f));
        // A second of looper time passes the long-press delay, after which a drag must be under
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(mLauncher.getDragController().isDragging());
    }

    @Test
    public void iconEditModeShowsTheAppsAndATapOpensTheIconMaker() {
        openDrawerIn(Launcher.MENU_ICONMAKER);
        AllAppsMenu menu = mDrawer.getAllAppsMenu();
        // Checks that the menu was laid out large and not collapsed before positions are turned
        // into touches.
        assertTrue(menu.getHeight() > mDrawer.getHeight() / 2);
        int[] music = cellOnScreen(positionOf(Apps.MUSIC), 0.5f, 0.5f);
        touch(MotionEvent.ACTION_DOWN, music);
        touch(MotionEvent.ACTION_UP, music);
        // A tap in icon edit mode starts the icon maker for that app, naming its class in the
        // CLASS_NAME extra.
        Intent intent = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals(IconMakerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Apps.MUSIC.getClassName(), intent.getStringExtra("CLASS_NAME"));
    }

    /** A tap on the middle of a view, on the screen. */
    private void tap(android.view.View v) {
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        xy[0] += v.getWidth() / 2;
        xy[1] += v.getHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, xy);
        touch(MotionEvent.ACTION_UP, xy);
        // Idling runs the click that the touch sequence posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void iconEditBarWordsReadWholeSideBySideAndATapOnEachOpensItsList() {
        openDrawerIn(Launcher.MENU_ICONMAKER);
        android.widget.TextView desc = (android.widget.TextView) mLauncher.findViewById(R.id.mainmenu_bottom_left_desc);
        android.widget.TextView recent = (android.widget.TextView) mLauncher.findViewById(R.id.textview_mainmenu_bottom_recentchange);
        android.widget.TextView all = (android.widget.TextView) mLauncher.findViewById(R.id.textview_mainmenu_bottom_changeall);
        // A line count of 1 means the label is not wrapped; the next two checks require the three
        // labels to sit left to right without overlap and inside the drawer.
        assertEquals(1, recent.getLineCount());
        assertEquals(1, all.getLineCount());
        assertTrue(desc.getRight() <= recent.getLeft() && recent.getRight() <= all.getLeft());
        assertTrue(all.getRight() <= mDrawer.getWidth());
        tap(recent);
        assertEquals(IconSelectActivity.class.getName(), shadowOf(mLauncher).getNextStartedActivity().getComponent().getClassName());
        tap(all);
        assertEquals(IconSelectForThemeActivity.class.getName(), shadowOf(mLauncher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appHeldAtTheScreensEdgeTurnsOnePageADwell() {
        openDrawerIn(Launcher.MENU_EDIT);
        ApplicationInfo first = page().getApp(0);
        longPress(0);
        // Two pixels from the window's right edge, on the first row, keeps the dragged app at the
        // screen's edge.
        int[] edge = { mLauncher.getWindow().getDecorView().getWidth() - 2, cellOnScreen(0, 0.5f, 0.5f)[1] };
        touch(MotionEvent.ACTION_MOVE, edge);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        frame();
        // getCurrentPage is fractional while scrolling, so it is rounded; a second wait and frame
        // must leave it at page 1.
        assertEquals(1, Math.round(mDrawer.getAllAppsMenu().getCurrentPage()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        frame();
        assertEquals(1, Math.round(mDrawer.getAllAppsMenu().getCurrentPage()));
        // dropped at the right edge of the second page's first cell: it moves there
        int[] there = cellOnScreen(0, 0.97f, 0.5f);
        touch(MotionEvent.ACTION_MOVE, there);
        touch(MotionEvent.ACTION_UP, there);
        // An index of at least one page's cell count shows the app now sits past the first page.
        assertTrue(first.index >= Launcher.ALLAPPS_COLUMN * Launcher.ALLAPPS_ROW);
    }

    @Test
    public void dragOverAnAppGivesTheDragViewItsPlaceInTheFolder() {
        openDrawerIn(Launcher.MENU_EDIT);
        ApplicationInfo first = page().getApp(0);
        longPress(0);
        // Hovering over the app at position 2 makes the drag view show its place in a folder.
        touch(MotionEvent.ACTION_MOVE, cellOnScreen(2, 0.5f, 0.5f));
        DragView dragView = null;
        android.view.ViewGroup layer = (android.view.ViewGroup) mLauncher.findViewById(R.id.drag_layer);
        // The loop keeps the last DragView among the drag layer's children.
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof DragView) {
                dragView = (DragView) layer.getChildAt(i);
            }
        }
        CellLayout.LayoutParams place = dragView.getShadowInfo();
        // the second slot of a folder of two, smaller than the icon, and the picture at that size
        assertTrue(place.width > 0 && place.width < first.iconBitmap.getWidth());
        // The private bitmap is read by reflection to check that the picture was scaled to the
        // slot's width.
        assertEquals(place.width, ((android.graphics.Bitmap) org.robolectric.util.ReflectionHelpers
                .getField(dragView, "mBitmap")).getWidth());
    }

    @Test
    public void applicationsButtonOpensTheDrawerAndATapStartsAnApp() {
        start();
        mLauncher.getDockBar().getAllAppsButton().performClick();
        assertTrue(mDrawer.isVisible());

        // Looked up before the launch so that its database row can be queried by id afterwards.
        ApplicationInfo music = page().getApp(positionOf(Apps.MUSIC));
        mDrawer.onItemClick(mDrawer, positionOf(Apps.MUSIC));
        assertEquals(Apps.MUSIC, shadowOf(mLauncher).getNextStartedActivity().getComponent());
        Cursor c = mApp.getContentResolver().query(AllApps.getContentUri(music.id, false), null, null, null, null);
        c.moveToFirst();
        // A single launch leaves the app's executed counter at 1.
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow(AllApps.EXECTUED_COUNTER)));
        c.close();

        // A BACK key-up event closes the drawer.
        mLauncher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(mDrawer.isVisible());
    }

    @Test
    public void styleFromTheOptionsMenuChangesTheLayout() {
        start();
        mLauncher.showAllApps(false);
        // Style 2 is the starting style; sorting alphabetically switches it to 0 and makes the
        // menu style vertical.
        assertEquals(2, mDrawer.getAllAppsMenu().getDrawStyle());
        mLauncher.onOptionsItemSelected(new RoboMenuItem(Launcher.MENU_SORT_ALPHABET));
        assertEquals(0, mDrawer.getAllAppsMenu().getDrawStyle());
        assertEquals(AllApps2D.MENU_STYLE_VIEW_VERTICAL, mDrawer.getMenuStyle());
    }

    @Test
    public void menuFolderDeletesIntoTheListAfterItsConfirmDialog() {
        // A menu folder at index 0 and a calculator inside it, with APPINDEX -1 and the folder as
        // its container, are written before start so that the launcher loads them.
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
        // Tapping the folder in menu edit mode opens a confirm dialog; its positive button
        // performs the delete.
        mDrawer.onItemClick(mDrawer, 0);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the delete, position 0 is no longer the folder, the calculator is back on the
        // first page, and the folder's row is gone from the provider.
        assertFalse(page().getApp(0) instanceof MenuFolderInfo);
        positionOf(Apps.CALCULATOR);
        Cursor c = mApp.getContentResolver().query(AllApps.getContentUri(folderId, false), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void deleteMarkRightAfterADropUninstallsAndCountsNoLaunch() {
        openDrawerIn(Launcher.MENU_EDIT);
        longPress(0);
        // A drag and drop at the right edge of cell 2 puts the drawer into the state where a tap
        // shows the delete mark.
        int[] there = cellOnScreen(2, 0.97f, 0.5f);
        touch(MotionEvent.ACTION_MOVE, there);
        touch(MotionEvent.ACTION_UP, there);
        ApplicationInfo music = page().getApp(positionOf(Apps.MUSIC));
        int[] xy = cellOnScreen(positionOf(Apps.MUSIC), 0.5f, 0.5f);
        touch(MotionEvent.ACTION_DOWN, xy);
        touch(MotionEvent.ACTION_UP, xy);
        Intent intent = shadowOf(mLauncher).getNextStartedActivity();
        // The tap now asks to uninstall Music, with its package in the data URI, and the counter
        // at 0 shows the tap did not count as a launch.
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("com.android.music", intent.getData().getSchemeSpecificPart());
        Cursor c = mApp.getContentResolver().query(AllApps.getContentUri(music.id, false), null, null, null, null);
        c.moveToFirst();
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow(AllApps.EXECTUED_COUNTER)));
        c.close();
    }

    @Test
    public void programMonitorOpensTheRunningViewAndCloseAllKillsThem() {
        ActivityManager am = (ActivityManager) mApp.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = Apps.MUSIC;
        task.numRunning = 1;
        // A fake running Music task and service process are given to the shadowed ActivityManager
        // before the launcher starts.
        shadowOf(am).setTasks(Arrays.asList(task));
        // pid -1: Robolectric's ActivityManager gives no process memory, and the list shows 0 MB
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                "com.android.music", -1, new String[] { "com.android.music" });
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf(am).setProcesses(Arrays.asList(process));
        start();

        // This broadcast opens the drawer on the running-apps view.
        mApp.sendBroadcast(new Intent(ProgMonitor.SHOW_RUNNING_TASKINFO));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mDrawer.isVisible());
        assertEquals(AllApps2D.MENU_TYPE_RUNNING, mDrawer.getMenuType());
        android.widget.TextView count = (android.widget.TextView) mDrawer.findViewById(R.id.runningappcount);
        assertEquals("1", count.getText().toString());
        mDrawer.findViewById(R.id.closeall).performClick();
        // Close all makes the shadow record a background kill of Music's package.
        assertEquals("com.android.music", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void installedAppJoinsTheDrawer() {
        start();
        android.content.ComponentName notes = new android.content.ComponentName("org.example.notes", "org.example.notes.Notes");
        // Installed after start, so the drawer sees it only through the package-added broadcast;
        // positionOf fails if the app did not join the first page.
        Apps.install(mApp, notes);
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                android.net.Uri.fromParts("package", "org.example.notes", null)));
        shadowOf(Looper.getMainLooper()).idle();
        positionOf(notes);
    }
}
