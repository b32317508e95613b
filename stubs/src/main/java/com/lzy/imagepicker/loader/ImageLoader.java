package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

/**
 * Stand-in for the image picker library's loader interface (the library is not served): the app
 * hands in how a picked file is shown in an ImageView.
 */
public interface ImageLoader {
    /**
     * The library's interface also declares clearMemoryCache.
     */
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);
}
