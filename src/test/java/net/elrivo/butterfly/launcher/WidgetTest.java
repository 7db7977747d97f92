/*
 * Robolectric tests of the launcher's theme widgets, drawn with native graphics so that pixels can
 * be read back from bitmaps. Each test starts from setUp's emptied storage and installed apps,
 * builds a Launcher, then finds or adds a widget on a workspace page and checks what it draws,
 * saves, starts or shows. find and textViews walk view trees depth-first, and color samples a
 * view's background bitmap. Two tests point Java's HTTP proxy properties at a local server, and
 * tearDown clears them because system properties outlive a test.
 */
package net.elrivo.butterfly.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import net.elrivo.butterfly.launcher.LauncherSettings.Favorites;
import net.elrivo.butterfly.launcher.themewidget.AClock;
import net.elrivo.butterfly.launcher.themewidget.AnalogClock;
import net.elrivo.butterfly.launcher.themewidget.Memo;
import net.elrivo.butterfly.launcher.themewidget.Newest;
import net.elrivo.butterfly.launcher.themewidget.ProgMonitor;
import net.elrivo.butterfly.launcher.themewidget.Search;

import themestore.ThemeStoreServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Runs before any Launcher is built in a test, so every test starts with an empty themes
        // folder on the same mounted storage.
        Themes.sdcard();
        Apps.install(mApp, Apps.DEFAULT);
    }

    @After
    public void tearDown() {
        // Without these removals, every later test in the JVM would send its HTTP requests to a
        // server that has already been closed.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Searches depth-first in pre-order: the root is checked first, then each child's whole
     * subtree in child order, and the first match is returned. It gives null when nothing matches,
     * and also for a null root, since null is neither an instance nor a ViewGroup.
     */
    private static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static CellLayout page(Launcher launcher, int screen) {
        return (CellLayout) launcher.getWorkspace().getChildAt(screen);
    }

    @Test
    public void defaultWorkspaceWidgetsAreOnTheirPages() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertTrue(LauncherTest.findItem(page(launcher, 0), 0, 2) instanceof AnalogClock);
        assertTrue(LauncherTest.findItem(page(launcher, 1), 0, 0) instanceof Search);
    }

    @Test
    public void analogClockHandsFollowTheTime() {
        // visible() attaches and lays out the activity, which gives the clock a size; a zero width
        // or height would make createBitmap throw.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().visible().get();
        AClock clock = find(page(launcher, 0), AClock.class);
        assertNotNull(clock);
        java.util.Calendar now = java.util.Calendar.getInstance();
        Bitmap b = Bitmap.createBitmap(clock.getWidth(), clock.getHeight(), Bitmap.Config.ARGB_8888);
        clock.draw(new Canvas(b));
        // The minute hand turns 6 degrees per minute clockwise from twelve, and the sample point
        // lies on it a quarter of the clock's smaller side from the centre. At minute 15 on a 200
        // by 200 clock: the angle is 90 degrees and r is 50, so x is 100 + 50 = 150 and y is 100 -
        // 0 = 100.
        double angle = Math.toRadians(now.get(java.util.Calendar.MINUTE) * 6);
        int r = Math.min(clock.getWidth(), clock.getHeight()) / 4;
        int x = clock.getWidth() / 2 + (int) Math.round(r * Math.sin(angle));
        int y = clock.getHeight() / 2 - (int) Math.round(r * Math.cos(angle));
        // the minute hand's placeholder colour
        assertEquals(0xFF922B21, b.getPixel(x, y));
    }

    @Test
    public void memoTextSurvivesARestart() throws Exception {
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        controller.get().addWidget(Favorites.ITEM_TYPE_ELRIVO_WIDGET_MEMO);
        // Waits until the memo's EditText shows up on page 0, which needs the looper to run,
        // before the text is typed into it.
        ThemeTest.idleUntil(() -> find(page(controller.get(), 0), EditText.class) != null);
        find(page(controller.get(), 0), EditText.class).setText("buy milk");
        // The first Launcher goes through pause, stop and destroy, so the second one, built in the
        // same application, can get the text only from what the first left behind.
        controller.pause().stop().destroy();
        Thread.sleep(200);

        final Launcher again = Robolectric.buildActivity(Launcher.class).setup().get();
        // The Memo is looked up again on each check because the new launcher's widgets may not be
        // in place when setup returns.
        ThemeTest.idleUntil(() -> "buy milk".equals(String.valueOf(find(find(page(again, 0), Memo.class), EditText.class).getText())));
        assertEquals("buy milk", find(find(page(again, 0), Memo.class), EditText.class).getText().toString());
    }

    @Test
    public void searchButtonStartsGlobalSearch() {
        ComponentName searcher = new ComponentName("com.android.quicksearch", "com.android.quicksearch.Search");
        // Robolectric's package manager resolves only activities registered with it, so without
        // this activity and its global-search filter the intent would have no target.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(searcher);
        IntentFilter filter = new IntentFilter(SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(searcher, filter);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Search search = (Search) LauncherTest.findItem(page(launcher, 1), 0, 0);
        search.onClick(search);
        // The shadow records started intents instead of launching them; the next one must carry
        // the global-search action.
        assertEquals(SearchManager.INTENT_ACTION_GLOBAL_SEARCH, shadowOf(launcher).getNextStartedActivity().getAction());
    }

    @Test
    public void programMonitorShowsTheRunningAppCount() throws Exception {
        ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo music = new ActivityManager.RunningTaskInfo();
        music.baseActivity = Apps.MUSIC;
        music.numRunning = 1;
        ActivityManager.RunningTaskInfo camera = new ActivityManager.RunningTaskInfo();
        camera.baseActivity = Apps.CAMERA;
        camera.numRunning = 1;
        // Two running tasks, so the widget should show the count "2"; both processes below carry
        // this JVM's own pid.
        shadowOf(am).setTasks(Arrays.asList(music, camera));
        shadowOf(am).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("com.android.music", (int) ProcessHandle.current().pid(),
                        new String[] { "com.android.music" }),
                new ActivityManager.RunningAppProcessInfo("com.android.camera", (int) ProcessHandle.current().pid(),
                        new String[] { "com.android.camera" })));
        final Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.addWidget(Favorites.ITEM_TYPE_ELRIVO_WIDGET_PROGMONITOR);
        final ProgMonitor monitor = find(page(launcher, 0), ProgMonitor.class);
        // Three seconds of looper time, so that the monitor's first refresh has put the count on
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        TextView count = null;
        for (TextView t : textViews(monitor, new java.util.ArrayList<TextView>())) {
            if (t.getText().toString().equals("2")) {
                count = t;
            }
        }
        assertNotNull(count);
        // one refresh loop: busy CPU until its next refresh shows a share of 10% or more, the count in red
        final int[] refreshes = { 0 };
        // afterTextChanged fires once for each change of the count view's text, so this counts the
        // refreshes that set it.
        count.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int after) {
            }

            public void afterTextChanged(android.text.Editable s) {
                refreshes[0]++;
            }
        });
        // One thread per processor spins for 500 ms of wall time; joining them all before idling
        // puts the load ahead of the next refresh.
        long end = System.currentTimeMillis() + 500;
        Thread[] busy = new Thread[Runtime.getRuntime().availableProcessors()];
        for (int i = 0; i < busy.length; i++) {
            busy[i] = new Thread(() -> {
                while (System.currentTimeMillis() < end) {
                    Math.sqrt(Math.random());
                }
            });
            busy[i].start();
        }
        for (Thread t : busy) {
            t.join();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Exactly one refresh in the two seconds of looper time, and the colour it set is the red
        // for a high share.
        assertEquals(1, refreshes[0]);
        assertEquals(0xFFC02D14, count.getCurrentTextColor());
    }

    /**
     * Adds every TextView under v to out in depth-first order and returns out, so callers can
     * iterate the result directly; it does not look inside a TextView.
     */
    private static java.util.List<TextView> textViews(View v, java.util.List<TextView> out) {
        if (v instanceof TextView) {
            out.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                textViews(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void newestShowsTheTwoNewestThemesFromTheStore() throws Exception {
        // Port 0 lets the system pick a free port; getPort gives the port actually used for the
        // proxy properties, which send the widget's plain HTTP requests to this server whatever
        // host they name.
        ThemeStoreServer store = new ThemeStoreServer(new File("stubs/themestore"), 0);
        store.start();
        try {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(store.getPort()));
            Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
            launcher.addWidget(Favorites.ITEM_TYPE_ELRIVO_WIDGET_NEWEST);
            final Newest newest = find(page(launcher, 0), Newest.class);
            final View item1 = newest.findViewWithTag("Item1");
            final View item2 = newest.findViewWithTag("Item2");
            // Item1 and Item2 should show the centre colours of the newest and the second newest
            // image in the store's folder.
            ThemeTest.idleUntil(() -> color(item1) == 0xFF3399FF && color(item2) == 0xFF2E8B57);
            assertEquals(0xFF3399FF, color(item1));
            assertEquals(0xFF2E8B57, color(item2));
        } finally {
            store.stop();
        }
    }

    @Test
    public void newestAsksTheStoreOffTheMainThread() throws Exception {
        // a store that takes the request and doesn't answer
        java.net.ServerSocket store = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        // A CopyOnWriteArrayList, because the accepter thread adds sockets while the test thread
        // reads the list; the thread ends when closing the server socket makes accept throw.
        java.util.List<java.net.Socket> taken = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread accepter = new Thread(() -> {
            try {
                while (true) {
                    taken.add(store.accept());
                }
            } catch (java.io.IOException e) {
                // closed
            }
        });
        accepter.start();
        try {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(store.getLocalPort()));
            Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
            launcher.addWidget(Favorites.ITEM_TYPE_ELRIVO_WIDGET_NEWEST);
            Newest newest = find(page(launcher, 0), Newest.class);
            // If the widget asked the store on the main thread, idling would block on a socket
            // that never answers; the wall-clock check under 2000 ms catches that.
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            assertTrue(System.currentTimeMillis() - start < 2000);
            // A taken connection shows that the request was made; with no answer, Item1 still has
            // no bitmap background, so color gives 0.
            ThemeTest.idleUntil(() -> !taken.isEmpty());
            assertEquals(0, color(newest.findViewWithTag("Item1")));
        } finally {
            store.close();
            for (java.net.Socket socket : taken) {
                socket.close();
            }
        }
    }

    /**
     * The centre pixel of the background bitmap, or 0 for any other background, null included; 0
     * cannot equal the opaque colours the tests expect.
     */
    private static int color(View v) {
        if (!(v.getBackground() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap b = ((BitmapDrawable) v.getBackground()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void addPlacesAWidgetOnTheCurrentPageAndSavesIt() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.getWorkspace().setCurrentScreen(2);
        launcher.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(Launcher.MENU_ADD));
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // the digital clock
        shadowOf(dialog).clickOnItem(3);
        assertTrue(LauncherTest.findItem(page(launcher, 2), 0, 0) instanceof
                net.elrivo.butterfly.launcher.themewidget.DigitalClock);
        // One row with the digital clock's item type on screen 2 in the favorites provider shows
        // that the widget was saved, not only drawn.
        Cursor c = mApp.getContentResolver().query(Favorites.CONTENT_URI, null, "itemType=? and screen=2",
                new String[] { String.valueOf(Favorites.ITEM_TYPE_ELRIVO_WIDGET_CLOCK_DIGITAL) }, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
