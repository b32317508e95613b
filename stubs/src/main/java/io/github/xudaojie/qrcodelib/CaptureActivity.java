package io.github.xudaojie.qrcodelib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Stand-in for the QR code library's CaptureActivity (the library is not served; the camera is a
 * device): in place of a live preview it hands on to the system's camera app for a picture,
 * decodes the QR code in it with zxing and answers RESULT_OK with the text under extra "result".
 * A picture without a code asks the camera again, as a scanner keeps looking; a cancelled camera,
 * or back, finishes with no data.
 */
public class CaptureActivity extends Activity {
    private static final int REQUEST_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            takePicture();
        }
    }

    private void takePicture() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without EXTRA_OUTPUT the camera app returns only a small thumbnail under "data", so a
        // code must fill much of the frame to decode, while the library's scanner reads the full
        // frames of a live preview.
        Bitmap picture = data == null ? null : (Bitmap) data.getParcelableExtra("data");
        if (resultCode != RESULT_OK || picture == null) {
            finish();
            return;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
        } catch (ReaderException e) {
            takePicture();
        }
    }
}
