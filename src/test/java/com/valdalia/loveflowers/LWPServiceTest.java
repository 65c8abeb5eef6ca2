/*
 * Robolectric tests of the live wallpaper: its manifest entry as a wallpaper picker sees it, and
 * how its MovieEngine loads the bundled 36x64 movie, scales it to the surface, redraws every 40 ms
 * while shown, and queues nothing when hidden, destroyed or without a surface. show fakes the
 * wallpaper system's window state by writing framework fields. pending reads queued redraws
 * straight from the main looper, so tests can check exact due times against Robolectric's clock,
 * which stays still until a test idles it.
 */
package com.valdalia.loveflowers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.os.Message;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LWPServiceTest {

    @Test
    public void pickerFindsTheWallpaper() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // Lists every service answering the wallpaper action, as a picker does; GET_META_DATA is
        // needed so WallpaperInfo below can read the wallpaper's XML description.
        List<ResolveInfo> found = pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(LWPService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
        // This constructor parses that meta-data and throws when it is missing or malformed, hence
        // the throws clause.
        WallpaperInfo info = new WallpaperInfo(context, found.get(0));
        assertEquals("Love Flowers", info.loadLabel(pm).toString());
    }

    @Test
    public void startsAnEngineOverTheBundledMovie() {
        WallpaperService.Engine engine = Robolectric.setupService(LWPService.class).onCreateEngine();
        assertTrue(engine instanceof LWPService.MovieEngine);
        // Under Robolectric the movie is decoded by ShadowMovie, so these numbers are what it
        // reads from the GIF; 2000 ms is the sum of the frame delays.
        Movie movie = ReflectionHelpers.getField(engine, "mMovie");
        assertEquals(36, movie.width());
        assertEquals(64, movie.height());
        assertEquals(2000, movie.duration());
    }

    @Test
    public void fillsTheScreen() {
        LWPService.MovieEngine engine = engine();
        // A 72x256 surface over the 36x64 movie gives 72/36 = 2 and 256/64 = 4, so each axis is
        // stretched on its own.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 72, 256);
        assertEquals(2f, engine.mScaleX, 0f);
        assertEquals(4f, engine.mScaleY, 0f);

        Bitmap screen = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        int saves = canvas.getSaveCount();
        engine.mWhen = 1200; // the third frame, from 1000 to 1500 ms
        engine.drawImage(canvas);
        assertEquals(0xFFD81B60, screen.getPixel(18, 32));
        assertTrue(shadowOf(canvas).getDescription().endsWith(" scaled by (2.0,4.0)"));
        // drawImage must restore every save it makes, or later drawing on this canvas would stay
        // scaled.
        assertEquals(saves, canvas.getSaveCount());
    }

    /** The README's start: the wallpaper shown on a 1080x1920 screen while the clock runs. */
    @Test
    public void animates() {
        LWPService.MovieEngine engine = engine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        show(engine, true);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
        // Exactly one redraw is due 40 ms from now, so the offset change did not queue a second
        // one.
        assertEquals(List.of(SystemClock.uptimeMillis() + 40), pending(engine));

        boolean wrapped = false;
        // 60 steps of 40 ms cover 2400 ms, more than one 2000 ms loop, so the movie time must wrap
        // at least once.
        for (int i = 0; i < 60; i++) {
            int before = engine.mWhen;
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(40));
            // Each redraw sets the movie time to uptime modulo the duration, e.g. an uptime of
            // 2040 ms gives 40, and queues one follow-up.
            assertEquals(SystemClock.uptimeMillis() % 2000, engine.mWhen);
            assertEquals(List.of(SystemClock.uptimeMillis() + 40), pending(engine));
            wrapped |= engine.mWhen < before;
        }
        assertTrue(wrapped);
        Canvas surface = holder.lockCanvas();
        holder.unlockCanvasAndPost(surface);
        // 1080/36 and 1920/64 are both 30, so the last frame on the surface is scaled evenly.
        assertTrue(shadowOf(surface).getDescription().endsWith(" scaled by (30.0,30.0)"));
    }

    @Test
    public void stopsWhenHiddenOrDestroyed() {
        LWPService.MovieEngine engine = engine();
        show(engine, true);
        engine.onVisibilityChanged(true);
        show(engine, false);
        engine.onVisibilityChanged(false);
        assertEquals(List.of(), pending(engine));

        show(engine, true);
        engine.onVisibilityChanged(true);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(List.of(), pending(engine));

        // Whatever this visibility change queues, onDestroy must leave nothing pending.
        engine.onVisibilityChanged(true);
        engine.onDestroy();
        assertEquals(List.of(), pending(engine));
    }

    @Test
    public void drawsNothingWhileTheSurfaceIsNotReady() {
        LWPService.MovieEngine engine = engine();
        // With no show call or surface change, the movie time still advances but no redraw is
        // queued.
        engine.drawFrame();
        assertEquals(SystemClock.uptimeMillis() % 2000, engine.mWhen);
        assertEquals(List.of(), pending(engine));
    }

    private static LWPService.MovieEngine engine() {
        return (LWPService.MovieEngine) Robolectric.setupService(LWPService.class).onCreateEngine();
    }

    /** Plays the wallpaper system's part: a window that may be drawn and is shown, or hidden. */
    private static void show(WallpaperService.Engine engine, boolean visible) {
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        ReflectionHelpers.setField(engine, "mReportedVisible", visible);
    }

    /** When each pending redraw of this engine is due. */
    private static List<Long> pending(LWPService.MovieEngine engine) {
        // Redraws are matched by identity with the engine's own runnable, so other main-thread
        // messages are skipped.
        Runnable redraw = ReflectionHelpers.getField(engine, "mDrawRunnable");
        List<Long> due = new ArrayList<>();
        // Follows the queue's private linked list, which is kept in due-time order, so the result
        // comes out in that order.
        for (Message m = ReflectionHelpers.getField(getMainLooper().getQueue(), "mMessages");
                m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() == redraw) {
                due.add(m.getWhen());
            }
        }
        return due;
    }
}
