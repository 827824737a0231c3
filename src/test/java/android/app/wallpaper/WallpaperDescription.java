package android.app.wallpaper;

/**
 * Test-host stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in its
 * method signatures, which SDK 35's android-all lacks, so WallpaperManager cannot load without it.
 */
public final class WallpaperDescription {
}
