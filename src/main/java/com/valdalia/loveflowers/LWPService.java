/*
 * Plays a decoded animated image from a raw resource as a live wallpaper. The service builds one
 * MovieEngine per wallpaper instance, which decodes the movie once in its constructor and keeps
 * its duration. Surface size changes set per-axis scale factors, and visibility, offset and
 * surface changes each trigger drawFrame. Each frame picks a movie time from system uptime modulo
 * the duration, draws it scaled onto the locked canvas, and reposts itself on the shared handler
 * while the wallpaper stays visible. Hiding the wallpaper, destroying the surface or destroying
 * the engine removes the pending callback.
 */
package com.valdalia.loveflowers;

import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;

public class LWPService extends WallpaperService {
    
	static final String TAG = "NYAN";
    /**
     * Created when the class loads with no Looper given, so it binds to the loading thread's
     * looper, and every engine posts its draw callback to this one handler.
     */
    static final Handler mHandler = new Handler();
    public static final String SHARED_PREFS_NAME = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public Engine onCreateEngine() {
        try {
            return new MovieEngine();
        } catch (IOException e) {
            Log.w(TAG, "Error creating MovieEngine", e);
        }
        // Reached only when the movie resource cannot be loaded, so the service stops itself and
        // returns no engine.
        stopSelf();
        return null;
    }

    class MovieEngine extends Engine {

        private final Movie mMovie;
        private final int mMovieDuration;
        private final Runnable mDrawRunnable = new Runnable() {
            @Override
            public void run() { drawFrame(); }
        };

        long mStart;
        int mWhen = 0;
        float mScaleX, mScaleY;

        MovieEngine() throws IOException {
            InputStream in = getResources().openRawResource(R.raw.loveflowers);
            if (in == null) {
                throw new IOException("Unable to open R.raw.loveflowers");
            }
            try {
                mMovie = Movie.decodeStream(in);
                mMovieDuration = mMovie.duration();
            }
            finally {
                // always close the stream
                in.close();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mHandler.removeCallbacks(mDrawRunnable);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                drawFrame();
            }
            else {
                mHandler.removeCallbacks(mDrawRunnable);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder,
                int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Stretches the movie to fill the surface on each axis independently, e.g. a 360-wide
            // movie on a 1080-wide surface gives mScaleX 3.0.
            mScaleX = width/(1.f*mMovie.width());
            mScaleY = height/(1.f*mMovie.height());
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mHandler.removeCallbacks(mDrawRunnable);
        }
        
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep, int xPixelOffset,
                int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
                    xPixelOffset, yPixelOffset);
            drawFrame();
        }

        /*
         * Draw one frame of the animation. This method gets called repeatedly by posting
         * a delayed Runnable while the wallpaper is visible.
         */
        void drawFrame() {
            // Position in the movie, looping over its duration
            mWhen = (int)(SystemClock.uptimeMillis() % mMovieDuration);

            final SurfaceHolder holder = getSurfaceHolder();

            // Here is where the actual drawing takes place
            Canvas c = null;
            try {
                // The lock can yield null, for example when the surface is not ready, so drawing
                // is skipped and nothing is posted back.
                c = holder.lockCanvas();
                if (c != null) {
                    drawImage(c);
                }
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }

            // Reschedule the next redraw
            mHandler.removeCallbacks(mDrawRunnable);
            if (isVisible()) {
                // A 40 ms delay gives at most about 25 frames per second; while hidden nothing is
                // posted, so drawing stops until onVisibilityChanged calls drawFrame again.
                mHandler.postDelayed(mDrawRunnable, 40);
            }
        }
        
        void drawImage(Canvas c) {
            // Saving and restoring around the scale keeps it from leaking into any later drawing
            // on this canvas.
            c.save();
            c.scale(mScaleX, mScaleY);
            mMovie.setTime(mWhen);
            mMovie.draw(c, 0, 0);
            c.restore();
        }
    }
}
