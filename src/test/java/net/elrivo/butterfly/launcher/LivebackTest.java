/*
 * Checks the live background that a theme can carry, drawn behind the home pages. Each test
 * installs the apps and turns the liveback setting on, then applies a theme whose liveback.xml
 * scheme names the objects and images. To see the pixels, the surface holder is swapped for a
 * BitmapHolder that draws into an in-memory bitmap, and those pixels are compared with near.
 * Touches, the quick setting, broken schemes and a picked video are driven through the launcher,
 * the ThemeManager and the video list activity, waiting on the main looper after each step.
 */
package net.elrivo.butterfly.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import net.elrivo.butterfly.launcher.liveback.LivebackDrawer;
import net.elrivo.butterfly.launcher.liveback.LivebackManager;
import net.elrivo.butterfly.launcher.themeservice.ThemeManager;
import net.elrivo.butterfly.launcher.themesettings.ThemeSettingsActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivebackTest {

    static final int BACKGROUND = 0xFF1E8449;
    static final int BALL = 0xFFF1C40F;

    /**
     * The ball image is 40 by 40 and its instance sits at (100,100), so it covers x and y 100 to
     * 140. The hop moves it 100 down and the slide moves it 100 right, which should bring it to
     * cover 200 to 240. The clock face lies at (200,300) and is 60 by 60.
     */
    static final String SCHEME = "<liveback type=\"complex\"><transition type=\"slide\"><background src=\"bg1.png\">"
            + "<simpleObject name=\"ball\" src=\"ball.png\" left=\"10\" top=\"20\">"
            + "<touchTrigger><do action=\"hop\"/><do action=\"slide\"/></touchTrigger>"
            + "<action name=\"hop\"><actionSequence><deltaMove deltaX=\"0\" deltaY=\"100\" duration=\"300\"/></actionSequence></action>"
            + "<instance name=\"b1\" left=\"100\" top=\"100\"/></simpleObject>"
            + "<analogClock src=\"face.png\" left=\"200\" top=\"300\"><hourArrow src=\"h.png\"/><minArrow src=\"m.png\"/></analogClock>"
            + "</background></transition>"
            // an action beside the pages, shared by all of them
            + "<action name=\"slide\"><actionSequence><deltaMove deltaX=\"100\" deltaY=\"0\" duration=\"300\"/></actionSequence></action>"
            + "</liveback>";

    private Application mApp;
    private Launcher mLauncher;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Themes.sdcard();
        Apps.install(mApp, Apps.DEFAULT);
        // With the activation preference stored before the launcher starts, the launcher can build
        // the liveback when a theme supplies one.
        mApp.getSharedPreferences("liveback", 0).edit()
                .putBoolean(ThemeSettingsActivity.PREFERENCES_THEME_SETTING_LIVEBACK_ACTIVATED, true).commit();
    }

    /** Writes and applies a theme with the scheme, as the theme settings do. */
    private void applyTheme(String scheme) throws Exception {
        // Each entry path is followed by its bytes. The background is 320 by 480, the same size as
        // BitmapHolder's bitmap.
        Themes.write(mApp, "live", "Live", "1.0",
                "metainfo/liveback/liveback.xml", scheme.getBytes("UTF-8"),
                "metainfo/liveback/bg1.png", Themes.png(320, 480, BACKGROUND),
                "metainfo/liveback/ball.png", Themes.png(40, 40, BALL),
                "metainfo/liveback/face.png", Themes.png(60, 60, 0xFFFFFFFF),
                "metainfo/liveback/h.png", Themes.png(4, 20, 0xFF000000),
                "metainfo/liveback/m.png", Themes.png(4, 28, 0xFF000000));
        mLauncher = Robolectric.buildActivity(Launcher.class).setup().visible().get();
        new ThemeManager(mApp).setTheme("live.thm");
        // Setting the theme finishes asynchronously, so the test waits up to idleUntil's limit for
        // the liveback SurfaceView to appear in its container.
        ThemeTest.idleUntil(() -> surface() != null);
    }

    /**
     * Returns the container's first child only when it is a SurfaceView, and null when the
     * container is empty or holds something else.
     */
    private SurfaceView surface() {
        ViewGroup container = (ViewGroup) mLauncher.findViewById(R.id.liveback_container);
        return container.getChildCount() > 0 && container.getChildAt(0) instanceof SurfaceView
                ? (SurfaceView) container.getChildAt(0) : null;
    }

    /**
     * Reads LivebackManager's private drawer field by reflection. It is null when no liveback was
     * built, which the parse-error test relies on.
     */
    private LivebackDrawer drawer() throws Exception {
        Field f = LivebackManager.class.getDeclaredField("mLivebackDrawer");
        f.setAccessible(true);
        return (LivebackDrawer) f.get(mLauncher.getLiveback());
    }

    /** A surface whose canvas draws into a bitmap, standing for the screen. */
    static class BitmapHolder implements SurfaceHolder {
        /**
         * Every lockCanvas call wraps the same bitmap, so successive frames paint over one another
         * and the test reads whatever was drawn last.
         */
        final Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        public Canvas lockCanvas() { return new Canvas(bitmap); }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        /**
         * Does nothing on post, because the pixels are already in the bitmap.
         */
        public void unlockCanvasAndPost(Canvas canvas) { }
        public void addCallback(Callback callback) { }
        public void removeCallback(Callback callback) { }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
        public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 480); }
        public Surface getSurface() { return null; }
    }

    /** The same colour, give or take the 16-bit colour images are decoded to. */
    static boolean near(int expected, int actual) {
        // Compares the four 8-bit channels one at a time and allows each to differ by up to 8. For
        // example, 0xFF1E8449 against 0xFF1C8448 differs by 0, 2, 0 and 1 per channel and passes.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) > 8) {
                return false;
            }
        }
        return true;
    }

    private BitmapHolder showOnScreen() throws Exception {
        BitmapHolder screen = new BitmapHolder();
        // The holder is swapped before the size change is emitted, so the drawing that follows
        // goes into the bitmap.
        drawer().setHolder(screen);
        // The 320 by 480 size matches the bitmap and the background image.
        shadowOf(surface()).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 480);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void themeLivebackDrawsBehindTheHomePagesAndATouchRunsItsAction() throws Exception {
        applyTheme(SCHEME);
        assertTrue(mApp.getSharedPreferences("liveback", 0)
                .getBoolean(ThemeSettingsActivity.PREFERENCES_THEME_SETTING_LIVEBACK_CONTENT_EXIST, false));
        BitmapHolder screen = showOnScreen();
        // (5,470) lies on the background and clear of the ball and the clock face.
        assertTrue(near(BACKGROUND, screen.bitmap.getPixel(5, 470)));
        // (120,120) lies inside the ball's 100 to 140 square.
        assertTrue(near(BALL, screen.bitmap.getPixel(120, 120)));

        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 120, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 120, 120, 0);
        mLauncher.getLiveback().onTouchEvent(down);
        mLauncher.getLiveback().onTouchEvent(up);
        // a second, a step at a time: the action's steps repost at once while the clock stands
        for (int i = 0; i < 1000; i++) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1));
            // Advancing the clock 1 ms per task for 1000 steps gives 1000 ms in all, which covers
            // the two 300 ms moves even if they run one after the other.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The bitmap is read after this call, so the check sees what the drawer paints for offset
        // 0 once the moves are done.
        drawer().onOffsetChanged(0f);
        // (220,220) lies in the 200 to 240 square the ball should cover after moving 100 right and
        // 100 down.
        assertTrue(near(BALL, screen.bitmap.getPixel(220, 220)));
    }

    @Test
    public void quickSettingOffRemovesTheLiveBackgroundAndOnBringsItBack() throws Exception {
        applyTheme(SCHEME);
        mLauncher.setLiveBackActivate(false);
        assertNull(surface());
        mLauncher.setLiveBackActivate(true);
        assertNotNull(surface());
    }

    @Test
    public void schemeWithAParseErrorLeavesTheBackgroundOff() throws Exception {
        mLauncher = Robolectric.buildActivity(Launcher.class).setup().visible().get();
        // a tag left open, then a root that names no type
        String[] schemes = { "<liveback type=\"complex\"><background src=", "<liveback name=\"typeless\"/>" };
        for (int i = 0; i < schemes.length; i++) {
            // Each scheme goes into its own theme file so every pass sets a different theme.
            Themes.write(mApp, "broken" + i, "Broken", "1.0", "metainfo/liveback/liveback.xml", schemes[i].getBytes("UTF-8"));
            new ThemeManager(mApp).setTheme("broken" + i + ".thm");
            // The condition never holds, so this waits the whole limit, giving the apply time to
            // finish before the test checks that nothing appeared.
            ThemeTest.idleUntil(() -> false);
            assertNull(surface());
            assertNull(drawer());
            assertFalse(mApp.getSharedPreferences("liveback", 0)
                    .getBoolean(ThemeSettingsActivity.PREFERENCES_THEME_SETTING_LIVEBACK_CONTENT_EXIST, false));
        }
    }

    @Test
    public void pickedVideoPlaysAsTheLiveBackground() throws Exception {
        java.io.File movies = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        java.io.File clip = new java.io.File(movies, "clip.mp4");
        // A small file named clip.mp4, with clip.png beside it serving as its thumbnail.
        java.nio.file.Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        java.nio.file.Files.write(new java.io.File(movies, "clip.png").toPath(), Themes.png(64, 48, BALL));
        // Registers the test's video provider under the MediaStore authority so the video list
        // activity has something to query.
        Robolectric.buildContentProvider(mediastore.VideoMediaProvider.class).create(android.provider.MediaStore.AUTHORITY);
        // the device plays any video
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // The video scheme gives a 320 by 240 region, which is the size emitted on the surface
        // below.
        applyTheme("<liveback type=\"video\"><video x=\"0\" y=\"0\" width=\"320\" height=\"240\"/></liveback>");

        net.elrivo.butterfly.launcher.themesettings.VideoListActivity list = Robolectric.buildActivity(
                net.elrivo.butterfly.launcher.themesettings.VideoListActivity.class).setup().get();
        android.widget.ListView videos = (android.widget.ListView) list.findViewById(R.id.videoList);
        assertEquals(1, videos.getAdapter().getCount());
        // Picking the only entry makes that video the live background.
        videos.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        SurfaceView surface = surface();
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 240);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ViewGroup container = (ViewGroup) mLauncher.findViewById(R.id.liveback_container);
        // The container's second child is expected to be the progress spinner shown while the
        // video loads.
        android.widget.ProgressBar spinner = (android.widget.ProgressBar) container.getChildAt(1);
        // the spinner goes once the video has started
        assertEquals(android.view.View.INVISIBLE, spinner.getVisibility());
    }
}
