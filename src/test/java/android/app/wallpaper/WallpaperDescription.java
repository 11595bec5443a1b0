package android.app.wallpaper;

/**
 * Test host only: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class, which
 * the SDK 35 framework the tests run on does not have; without it WallpaperManager cannot load.
 */
public final class WallpaperDescription {
}
