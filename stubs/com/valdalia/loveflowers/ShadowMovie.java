/*
 * Stand-in for Android's native GIF player behind android.graphics.Movie, which Robolectric, the
 * project's host here, does not have: a shadow that decodes the GIF with the JDK's javax.imageio
 * reader and draws the frame current at the set time as a Bitmap.
 */
package com.valdalia.loveflowers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

@Implements(Movie.class)
public class ShadowMovie {
    private final List<Bitmap> mFrames = new ArrayList<>();
    // The time at which each frame ends, in ms: the sum of the delays up to it.
    private final List<Integer> mEnds = new ArrayList<>();
    private int mWidth, mHeight, mTime;

    @Implementation
    protected static Movie decodeStream(InputStream in) {
        try {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(in));
            Movie movie = ReflectionHelpers.callConstructor(Movie.class,
                    ClassParameter.from(long.class, 1L));
            ShadowMovie shadow = Shadow.extract(movie);
            Element screen = child(reader.getStreamMetadata()
                    .getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            shadow.mWidth = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
            shadow.mHeight = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
            int[] pixels = new int[shadow.mWidth * shadow.mHeight];
            int end = 0;
            for (int i = 0; i < reader.getNumImages(true); i++) {
                BufferedImage image = reader.read(i);
                Node meta = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                Element at = child(meta, "ImageDescriptor");
                int left = Integer.parseInt(at.getAttribute("imageLeftPosition"));
                int top = Integer.parseInt(at.getAttribute("imageTopPosition"));
                // Each frame is laid over the ones before it; transparent pixels keep them.
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        int argb = image.getRGB(x, y);
                        // Every frame is laid over the previous result and the GIF's disposal
                        // method is never read, whereas Android's native GIF decoder applies
                        // disposal, so frames relying on it draw differently here.
                        if (argb >>> 24 != 0) {
                            pixels[(top + y) * shadow.mWidth + left + x] = argb;
                        }
                    }
                }
                Element control = child(meta, "GraphicControlExtension");
                end += control == null ? 0 : 10 * Integer.parseInt(control.getAttribute("delayTime"));
                shadow.mFrames.add(Bitmap.createBitmap(pixels, shadow.mWidth, shadow.mHeight,
                        Bitmap.Config.ARGB_8888));
                shadow.mEnds.add(end);
            }
            return movie;
        } catch (IOException e) {
            return null;
        }
    }

    private static Element child(Node tree, String name) {
        return (Element) ((Element) tree).getElementsByTagName(name).item(0);
    }

    @Implementation
    protected int width() {
        return mWidth;
    }

    @Implementation
    protected int height() {
        return mHeight;
    }

    @Implementation
    protected int duration() {
        return mEnds.get(mEnds.size() - 1);
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        int before = frame();
        mTime = Math.min(relativeMilliseconds, duration());
        return frame() != before;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        canvas.drawBitmap(mFrames.get(frame()), x, y, null);
    }

    private int frame() {
        int i = 0;
        while (i < mEnds.size() - 1 && mTime >= mEnds.get(i)) {
            i++;
        }
        return i;
    }
}
