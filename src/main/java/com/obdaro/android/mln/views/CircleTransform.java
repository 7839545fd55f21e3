package com.obdaro.android.mln.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Crops an image to the largest centred circle, transparent outside it.
 */
public class CircleTransform implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        // For example, a 400x300 source gives size 300 and a crop starting at x=50, y=0.
        final int size = Math.min(source.getWidth(), source.getHeight());
        final Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        // ARGB_8888 keeps alpha, so the area outside the circle stays transparent.
        final Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        new Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // The crop can be the source itself. Only a separate crop is recycled here, and the source
        // is recycled below.
        if (square != source) {
            square.recycle();
        }
        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return circle;
    }

    @Override
    public String key() {
        // The key is fixed because the output depends only on the input bitmap.
        return "circle";
    }
}
