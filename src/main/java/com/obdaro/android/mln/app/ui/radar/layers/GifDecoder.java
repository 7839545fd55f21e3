/*
 * Decodes a whole GIF at once and keeps every frame as its own bitmap. Each read first resets the
 * frames and size, then copies the stream into a byte array and feeds it to Glide's
 * StandardGifDecoder. It walks the frames in order and stores an immutable ARGB_8888 copy of each
 * one. The stream is closed and the decoder cleared whatever the outcome. Callers then read the
 * size, the frame count and frames by index.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Decodes every frame of a GIF (the animated radar loop) up front, with Glide's GIF decoder.
 * After {@link #read}, {@link #width} and {@link #height} are the GIF's size (0 when it could not
 * be read) and {@link #getFrame} gives each frame.
 */
class GifDecoder {
    public int width;
    public int height;
    private final List<Bitmap> frames = new ArrayList<>();

    public void read(InputStream in) {
        // Resetting first means a failed or null read leaves no frames and a 0x0 size, not the
        // previous GIF's.
        frames.clear();
        width = 0;
        height = 0;
        if (in == null) {
            return;
        }
        // The provider allocates fresh bitmaps and arrays for each request and never pools them.
        StandardGifDecoder decoder = new StandardGifDecoder(new BitmapProvider());
        try {
            byte[] data = IOUtils.toByteArray(in);
            decoder.read(data);
            for (int i = 0; i < decoder.getFrameCount(); i++) {
                // advance() moves the decoder onto the next frame, starting with frame 0, before
                // that frame is rendered.
                decoder.advance();
                Bitmap frame = decoder.getNextFrame();
                if (frame != null) {
                    // The stored copy is independent of the decoder, which decoder.clear()
                    // releases in the finally block.
                    frames.add(frame.copy(Bitmap.Config.ARGB_8888, false));
                }
            }
            // The size is set only if at least one frame decoded, so a GIF whose frames all came
            // back null still reports 0x0.
            if (!frames.isEmpty()) {
                width = decoder.getWidth();
                height = decoder.getHeight();
            }
        } catch (IOException e) {
            Timber.w(e, "Failed to read the radar GIF");
        } finally {
            // The stream is closed here whether reading succeeded or not, so the caller must not
            // use it afterwards.
            IOUtils.closeQuietly(in);
            decoder.clear();
        }
    }

    public int getFrameCount() {
        return frames.size();
    }

    public Bitmap getFrame(int index) {
        // An out-of-range index gives null instead of throwing; with 5 frames, index 5 or -1
        // returns null.
        return index >= 0 && index < frames.size() ? frames.get(index) : null;
    }

    /** Plain allocations for Glide's decoder (no pool). */
    private static class BitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @NonNull
        @Override
        public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(@NonNull Bitmap bitmap) {
        }

        @NonNull
        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(@NonNull byte[] bytes) {
        }

        @NonNull
        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(@NonNull int[] array) {
        }
    }
}
