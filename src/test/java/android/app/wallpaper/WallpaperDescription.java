package android.app.wallpaper;

/**
 * Test-only shim: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in its
 * methods, so WallpaperManager can't load on SDK 35 without it. Nothing uses it.
 */
public final class WallpaperDescription {
}
