package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class in a method signature;
 * SDK 35 lacks it, so the shadow can't be read and WallpaperManager can't start. This empty class
 * fills that name on the test class path; nothing on SDK 35 calls it.
 */
public final class WallpaperDescription {
}
