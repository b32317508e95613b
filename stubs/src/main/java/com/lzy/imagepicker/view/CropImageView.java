package com.lzy.imagepicker.view;

/**
 * Stand-in for the image picker library's CropImageView (the library is not served): only the
 * shape of the crop frame, which ImagePicker takes as a setting.
 */
public class CropImageView {
    /**
     * The library's class around it is an image view.
     */
    public enum Style {
        RECTANGLE, CIRCLE
    }
}
