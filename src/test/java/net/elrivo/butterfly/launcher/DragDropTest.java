/*
 * Robolectric tests that drive a real Launcher with synthetic touch events: drags from the drawer
 * onto a home page, a shortcut dropped on another shortcut, an upward swipe, widget moves, the
 * bubble menu, reordering in menu-edit mode and a refused drop. setUp installs the default apps,
 * builds a visible Launcher and puts its window in touch mode. Each test starts a drag with a long
 * click, then turns cells into screen points with cellOnScreen and feeds MOVE and UP through
 * touch. It checks the resulting views and the Favorites or AllApps rows in the content provider.
 */
package net.elrivo.butterfly.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.elrivo.butterfly.launcher.LauncherSettings.AllApps;
import net.elrivo.butterfly.launcher.LauncherSettings.Favorites;

@RunWith(RobolectricTestRunner.class)
public class DragDropTest {

    private Application mApp;
    private Launcher mLauncher;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Apps.install(mApp, Apps.DEFAULT);
        mLauncher = Robolectric.buildActivity(Launcher.class).setup().visible().get();
        // a finger on the screen: the launcher's long presses need touch mode
        mLauncher.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
        // Runs the work posted on the main looper during creation, so layout is done before cells
        // are mapped to screen points.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void touch(int action, int[] xy) {
        touch(mLauncher, action, xy);
    }

    /** A touch of the screen at a point, as the launcher's window gets it. */
    static void touch(Launcher launcher, int action, int[] xy) {
        // Uses the same time as both the down time and the event time, with no meta state; the
        // point is in window coordinates.
        MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                action, xy[0], xy[1], 0);
        launcher.dispatchTouchEvent(ev);
        // The event goes back to the pool only after dispatch, so the launcher handles it
        // synchronously.
        ev.recycle();
    }

    /**
     * Has no DOWN, because the drag is already started by a long click; MOVE carries it to the
     * point and UP drops it there.
     */
    private void dragTo(int[] xy) {
        touch(MotionEvent.ACTION_MOVE, xy);
        touch(MotionEvent.ACTION_UP, xy);
    }

    /** The middle of a cell of a home page, on the screen. */
    private int[] cellOnScreen(CellLayout page, int cellX, int cellY) {
        RectF r = new RectF();
        page.cellToRect(cellX, cellY, 1, 1, r);
        int[] xy = new int[2];
        page.getLocationOnScreen(xy);
        // cellToRect is relative to the page, so the page's screen origin is added. A page at
        // 0,100 with a cell rect centred at 60,80 gives 60,180.
        return new int[] { xy[0] + (int) r.centerX(), xy[1] + (int) r.centerY() };
    }

    private CellLayout page0() {
        return (CellLayout) mLauncher.getWorkspace().getChildAt(0);
    }

    @Test
    public void applicationDraggedFromTheDrawerBecomesASavedShortcut() {
        AllApps2D drawer = mLauncher.getAllAppsGrid();
        mLauncher.showAllApps(false);
        AllApps2D.Page page = drawer.getAllAppsMenu().getPage();
        // Linear search for Camera's slot on the drawer page; it relies on setUp having installed
        // Camera.
        int position = 0;
        while (!Apps.CAMERA.equals(page.getApp(position).componentName)) {
            position++;
        }
        int[] target = cellOnScreen(page0(), 3, 3);
        // The long click gets the target point as its touch position and starts the drag; the
        // drawer then hides itself.
        assertTrue(drawer.onItemLongClick(drawer, target[0], target[1], position));
        assertTrue(!drawer.isVisible());
        dragTo(target);

        View view = LauncherTest.findItem(page0(), 3, 3);
        assertTrue(view instanceof ShortcutIcon);
        ShortcutInfo info = (ShortcutInfo) view.getTag();
        assertEquals(Apps.CAMERA, info.intent.getComponent());
        // Reads back the shortcut's own row to check that the drop was saved as screen 0, cell
        // 3,3.
        Cursor c = mApp.getContentResolver().query(Favorites.getContentUri(info.id, false), null, null, null, null);
        c.moveToFirst();
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow(Favorites.SCREEN)));
        assertEquals(3, c.getInt(c.getColumnIndexOrThrow(Favorites.CELLX)));
        assertEquals(3, c.getInt(c.getColumnIndexOrThrow(Favorites.CELLY)));
        c.close();
    }

    @Test
    public void shortcutDroppedOnAnotherMakesOneFolderOfBoth() {
        View browser = LauncherTest.findItem(page0(), 0, 0);
        mLauncher.onLongClick(browser);
        // Cell 1,0 already holds another shortcut, so this drop merges the two items into a folder
        // instead of moving the browser.
        dragTo(cellOnScreen(page0(), 1, 0));

        View folderView = LauncherTest.findItem(page0(), 1, 0);
        UserFolderInfo folder = (UserFolderInfo) folderView.getTag();
        assertNull(LauncherTest.findItem(page0(), 0, 0));
        // Counts the rows whose container is the new folder's id: the two shortcuts it now holds.
        Cursor c = mApp.getContentResolver().query(Favorites.CONTENT_URI, null, "container=?",
                new String[] { String.valueOf(folder.id) }, null);
        assertEquals(2, c.getCount());
        c.close();
        // the new folder's long press shows its bubble menu, as one loaded from launcher.db does
        assertTrue(folderView.performLongClick());
        assertNotNull(mLauncher.getDragController().getBubbleMenuView());
    }

    @Test
    public void upwardSwipeOnAnEmptyPartOfAPageOpensTheQuickSettingZone() {
        // The test expects cell 3,1 of the first page to be empty.
        int[] empty = cellOnScreen(page0(), 3, 1);
        touch(MotionEvent.ACTION_DOWN, empty);
        // A 100-pixel upward move, with no UP, is enough for the zone to show.
        touch(MotionEvent.ACTION_MOVE, new int[] { empty[0], empty[1] - 100 });
        assertTrue(mLauncher.getQuickSettingZone().isVisible());
    }

    @Test
    public void themeWidgetMovesToAFreePlaceAndStaysThere() {
        View clock = LauncherTest.findItem(page0(), 0, 2);
        ItemInfo info = (ItemInfo) clock.getTag();
        int[] cell = cellOnScreen(page0(), 1, 0);
        // Half a cell is added to the centre of the top-left cell to reach the middle of a 2x2
        // block. With 80-pixel cells, cell 1's centre at 120 plus 40 gives 160, the border between
        // cells 1 and 2.
        int dx = page0().getCellWidth() / 2;
        int dy = page0().getCellHeight() / 2;
        // the middle of the 2x2 cells from 1,0: the settings shortcut and the folder are there
        assertTrue(clock.performLongClick());
        dragTo(new int[] { cell[0] + dx, cell[1] + dy });
        // That first drop overlaps taken cells, so the widget stays at 0,2.
        assertEquals(clock, LauncherTest.findItem(page0(), 0, 2));

        cell = cellOnScreen(page0(), 2, 2);
        assertTrue(clock.performLongClick());
        dragTo(new int[] { cell[0] + dx, cell[1] + dy });
        assertEquals(clock, LauncherTest.findItem(page0(), 2, 2));
        Cursor c = mApp.getContentResolver().query(Favorites.getContentUri(info.id, false), null, null, null, null);
        c.moveToFirst();
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow(Favorites.CELLX)));
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow(Favorites.CELLY)));
        c.close();
        // A fresh Launcher loads the layout from the database, which proves the move to 2,2 was
        // persisted and was not only a change of views.
        Launcher restarted = Robolectric.buildActivity(Launcher.class).setup().get();
        CellLayout page = (CellLayout) restarted.getWorkspace().getChildAt(0);
        assertEquals(info.id, ((ItemInfo) LauncherTest.findItem(page, 2, 2).getTag()).id);
    }

    @Test
    public void bubbleMenuShowsOnLongPressAndGoesOnATouchOutside() {
        View browser = LauncherTest.findItem(page0(), 0, 0);
        mLauncher.onLongClick(browser);
        int[] here = cellOnScreen(page0(), 0, 0);
        // UP at the point of the long press, with no move in between, leaves the bubble menu open
        // instead of dropping.
        touch(MotionEvent.ACTION_UP, here);
        BubbleMenuView menu = mLauncher.getDragController().getBubbleMenuView();
        assertNotNull(menu);
        assertEquals(2, menu.getChildCount());
        // A DOWN on another cell closes the menu, and no drag follows.
        touch(MotionEvent.ACTION_DOWN, cellOnScreen(page0(), 2, 3));
        assertNull(mLauncher.getDragController().getBubbleMenuView());
        // the item stayed where it was
        assertEquals(browser, LauncherTest.findItem(page0(), 0, 0));
    }

    @Test
    public void reorderInMenuEditSavesTheNewIndexes() {
        AllApps2D drawer = mLauncher.getAllAppsGrid();
        mLauncher.showAllApps(false);
        drawer.setMode(AllApps2D.MODE_MENU_EDIT);
        // Runs the layout work that follows the mode change before the menu's size is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        AllAppsMenu menu = drawer.getAllAppsMenu();
        AllApps2D.Page page = menu.getPage();
        ApplicationInfo first = page.getApp(0);
        ApplicationInfo third = page.getApp(2);
        int[] xy = new int[2];
        menu.getLocationOnScreen(xy);
        // Cell size comes from the menu's size split by the grid's columns and rows.
        int cellWidth = menu.getWidth() / Launcher.ALLAPPS_COLUMN;
        int cellHeight = menu.getHeight() / Launcher.ALLAPPS_ROW;
        // the right edge of the third item's cell: a move there, not a folder
        int[] target = { xy[0] + 3 * cellWidth - 3, xy[1] + cellHeight / 2 };
        int[] start = { xy[0] + cellWidth / 2, xy[1] + cellHeight / 2 };
        assertTrue(drawer.onItemLongClick(drawer, start[0], start[1], 0));
        touch(MotionEvent.ACTION_MOVE, target);
        touch(MotionEvent.ACTION_UP, target);

        // Moving item 0 to slot 2 shifts the old third item down into slot 1.
        assertEquals(2, first.index);
        assertEquals(third, page.getApp(1));
        Cursor c = mApp.getContentResolver().query(AllApps.getContentUri(first.id, false), null, null, null, null);
        c.moveToFirst();
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow(AllApps.APPINDEX)));
        c.close();
    }

    @Test
    public void dropOnATakenCellIsRefused() {
        // The row count before the attempt; a refused drop must leave it unchanged.
        Cursor c = mApp.getContentResolver().query(Favorites.CONTENT_URI, null, null, null, null);
        int before = c.getCount();
        c.close();
        AllApps2D drawer = mLauncher.getAllAppsGrid();
        mLauncher.showAllApps(false);
        int[] clock = cellOnScreen(page0(), 1, 2);
        // Starts a drag of drawer item 0 with the touch already on cell 1,2.
        assertTrue(drawer.onItemLongClick(drawer, clock[0], clock[1], 0));
        // a cell of the analog clock widget (0,2 to 1,3)
        dragTo(clock);
        c = mApp.getContentResolver().query(Favorites.CONTENT_URI, null, null, null, null);
        assertEquals(before, c.getCount());
        c.close();
    }
}
