package net.elrivo.butterfly.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Apps.install(mApp, Apps.DEFAULT);
    }

    static View findItem(CellLayout page, int cellX, int cellY) {
        for (int i = 0; i < page.getChildCount(); i++) {
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) page.getChildAt(i).getLayoutParams();
            if (lp.cellX == cellX && lp.cellY == cellY) {
                return page.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void startShowsTheDefaultWorkspace() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Workspace workspace = launcher.getWorkspace();
        CellLayout page0 = (CellLayout) workspace.getChildAt(0);
        ShortcutInfo browser = (ShortcutInfo) findItem(page0, 0, 0).getTag();
        assertEquals(Apps.BROWSER, browser.intent.getComponent());
        UserFolderInfo folder = (UserFolderInfo) findItem(page0, 2, 0).getTag();
        assertEquals(2, folder.contents.size());
        ShortcutInfo music = (ShortcutInfo) findItem((CellLayout) workspace.getChildAt(1), 0, 1).getTag();
        assertEquals(Apps.MUSIC, music.intent.getComponent());
        View dock0 = launcher.getDockBar().getDockScreen().getChildAt(0);
        assertEquals(Apps.CONTACTS, ((ShortcutInfo) dock0.getTag()).intent.getComponent());
    }
}
