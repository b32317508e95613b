package com.nanchen.compresshelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for CompressHelper (the library is not served): shrinks a picture to fit 720 x 960 and
 * writes it as a JPEG of quality 80 into the app's cache folder under the source's name. A file
 * that is no picture, or can't be written, is answered as it is.
 */
public class CompressHelper {
    private static final int MAX_WIDTH = 720;
    private static final int MAX_HEIGHT = 960;
    private static final int QUALITY = 80;

    private final File destinationDir;

    private CompressHelper(Context context) {
        destinationDir = context.getCacheDir();
    }

    /**
     * Each call makes a new helper here, while the library's getDefault hands back one shared
     * instance.
     */
    public static CompressHelper getDefault(Context context) {
        return new CompressHelper(context);
    }

    public File compressToFile(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= MAX_WIDTH
                && options.outHeight / (options.inSampleSize * 2) >= MAX_HEIGHT) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return file;
        }
        float scale = Math.min(MAX_WIDTH / (float) bitmap.getWidth(), MAX_HEIGHT / (float) bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                    (int) (bitmap.getHeight() * scale), true);
        }
        String name = file.getName();
        File compressed = new File(destinationDir,
                (name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name) + ".jpg");
        try {
            OutputStream out = new FileOutputStream(compressed);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return file;
        }
        return compressed;
    }
}
