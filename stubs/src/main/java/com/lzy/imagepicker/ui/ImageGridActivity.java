package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Stand-in for the image picker library's ImageGridActivity (the library is not served). The
 * gallery is the system's: this screen hands on to the system picker, takes up to the select
 * limit of what it returns as files, crops a single pick when ImagePicker asks (the largest
 * centred frame of the focus frame's shape, saved at the output size) and answers
 * RESULT_CODE_ITEMS with the ImageItems; nothing picked answers the same code with no data.
 */
public class ImageGridActivity extends Activity {
    private static final int REQUEST_GALLERY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, ImagePicker.getInstance().multiMode);
            startActivityForResult(pick, REQUEST_GALLERY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ImagePicker picker = ImagePicker.getInstance();
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
            if (uris.isEmpty() && data.getData() != null) {
                uris.add(data.getData());
            }
        }
        int limit = picker.multiMode ? picker.selectLimit : 1;
        ArrayList<ImageItem> items = new ArrayList<ImageItem>();
        try {
            // Picks past the limit are dropped silently here, while the library's grid stops the
            // user at the limit as they select.
            for (int i = 0; i < uris.size() && i < limit; i++) {
                items.add(new ImageItem(toFile(uris.get(i), i).getAbsolutePath()));
            }
            // The crop here is automatic about the centre and gives the user no frame to move,
            // while the library opens its crop screen for a single pick.
            if (picker.crop && items.size() == 1) {
                items.get(0).path = crop(items.get(0).path, picker).getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
            items.clear();
        }
        if (items.isEmpty()) {
            setResult(ImagePicker.RESULT_CODE_ITEMS);
        } else {
            setResult(ImagePicker.RESULT_CODE_ITEMS, new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items));
        }
        finish();
    }

    /** A file:// pick is its own file; other content is copied into the cache folder. */
    private File toFile(Uri uri, int index) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        File file = new File(getCacheDir(), "pick" + System.currentTimeMillis() + "_" + index + "."
                + (extension == null ? "jpg" : extension));
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    private File crop(String path, ImagePicker picker) throws IOException {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            throw new IOException("not a picture: " + path);
        }
        float scale = Math.min(source.getWidth() / (float) picker.focusWidth,
                source.getHeight() / (float) picker.focusHeight);
        int width = (int) (picker.focusWidth * scale);
        int height = (int) (picker.focusHeight * scale);
        Bitmap framed = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height);
        Bitmap cropped = Bitmap.createScaledBitmap(framed, picker.outPutX, picker.outPutY, true);
        File file = new File(getCacheDir(), "crop" + System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }
}
