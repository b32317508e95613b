/*
 * Shows a PDF from a URL passed in the launching intent as a vertical scroll of page images.
 * onCreate builds the scroll view and its empty vertical list on the UI thread, then starts a
 * worker thread. The worker copies the download into the cache folder and renders every page to a
 * screen-wide bitmap. show posts each bitmap back to the UI thread, so pages appear one at a time
 * in page order. Any I/O or runtime failure ends the worker with a short toast.
 */
package com.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Shows the PDF at the extra "pdfUrl": fetched into a file, its pages drawn by the platform's PdfRenderer, one under the other. */
public class PdfActivity extends Activity {
    /**
     * The vertical list of rendered pages; it is created in onCreate before the worker starts, and
     * views are added to it only on the UI thread through show.
     */
    private LinearLayout pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(pages);
        setContentView(scroll);

        final String pdfUrl = getIntent().getStringExtra("pdfUrl");
        // Read on the UI thread before the worker starts; every page bitmap is exactly this wide.
        final int width = getResources().getDisplayMetrics().widthPixels;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // PdfRenderer needs a seekable file descriptor, hence a local copy instead of
                    // the network stream; the fixed name means each load overwrites the previous
                    // copy.
                    File file = new File(getCacheDir(), "show.pdf");
                    InputStream in = new URL(pdfUrl).openStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();

                    PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                    for (int i = 0; i < renderer.getPageCount(); i++) {
                        PdfRenderer.Page page = renderer.openPage(i);
                        // The height keeps the page's aspect ratio, with integer division: a
                        // 612x792 page on a 1080-pixel-wide screen gives 1080*792/612 = 1397.
                        Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                        // Rendering draws only page content, so the bitmap is filled white first
                        // or blank areas would stay transparent.
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        // A PdfRenderer allows only one open page at a time, so each page is
                        // closed before the next openPage.
                        page.close();
                        show(bitmap);
                    }
                    renderer.close();
                } catch (IOException | RuntimeException e) {
                    // Views and toasts must be touched on the UI thread, not the worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PdfActivity.this, "PDF加载失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Called from the worker once per page, in page order; runOnUiThread queues the additions in
     * that order, so the list matches the document.
     */
    private void show(final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView view = new ImageView(PdfActivity.this);
                // Lets the view's height follow the bitmap's aspect ratio, so each page takes the
                // full width without extra blank space.
                view.setAdjustViewBounds(true);
                view.setImageBitmap(bitmap);
                pages.addView(view);
            }
        });
    }
}
