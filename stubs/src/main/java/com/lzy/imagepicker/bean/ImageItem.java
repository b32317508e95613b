package com.lzy.imagepicker.bean;

import java.io.Serializable;

/**
 * Stand-in for the image picker library's ImageItem (the library is not served): one picked
 * image, as a local file path.
 */
public class ImageItem implements Serializable {
    /**
     * The library's item also carries a name, size, dimensions and type.
     */
    public String path;

    public ImageItem(String path) {
        this.path = path;
    }
}
