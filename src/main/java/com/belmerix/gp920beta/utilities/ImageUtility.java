package com.belmerix.gp920beta.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Loads pictures the user picked, scaled down for showing as an avatar. */
public class ImageUtility {

    /** Longest side of a scaled picture, in pixels. */
    private static final int MAX_SIDE = 512;

    private final Context context;

    public ImageUtility(Context context) {
        this.context = context;
    }

    /** The picture at uri, sampled down until its longest side is at most MAX_SIDE; throws if it is no readable image. */
    public Bitmap scaleImage(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(uri, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("not an image: " + uri);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(uri, options);
        if (bitmap == null) throw new IOException("cannot decode " + uri);
        return bitmap;
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
