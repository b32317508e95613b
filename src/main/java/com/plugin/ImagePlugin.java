/*
 * A Cordova plugin that opens the ImagePicker grid in one of two modes. "pick" lets the user
 * choose up to five images, compresses every non-GIF image, and returns the path and byte size of
 * each. "header" picks and crops one image, compresses it, and uploads it with a user id as a
 * multipart POST on a worker thread. url, userId and file are static fields: execute and
 * onActivityResult write them, and the upload Runnable reads them. A successful upload goes to
 * MainHandler in a Message with what=1 and is answered there; upload failures are answered from
 * the worker thread.
 */
package com.plugin;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.activity.GlideImageLoader;
import com.android.LoadingProgressDialog;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.nanchen.compresshelper.CompressHelper;
import com.lorrabex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePlugin extends CordovaPlugin {
    private static final String ACTION_PICK = "pick";
    private static final String ACTION_HEADER = "header";

    /**
     * Request codes that onActivityResult uses to tell the two modes apart.
     */
    public static final int IMAGE_PICKER = 1;
    public static final int IMAGE_HEADER = 2;

    private CallbackContext callbackContext;

    /**
     * Created in uploadHead and dismissed by the upload thread.
     */
    private LoadingProgressDialog lpd;

    /**
     * These are static, so they are shared by every instance and overwritten by each "header"
     * call.
     */
    private static String url = "";
    private static String userId = "";
    private static File file;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        if (ACTION_PICK.equals(action)) {
            // ImagePicker is a shared instance, so each action sets every option again. Otherwise
            // the crop setting from "header" would carry over into a later "pick".
            ImagePicker imagePicker = ImagePicker.getInstance();
            imagePicker.setImageLoader(new GlideImageLoader());
            imagePicker.setMultiMode(true);
            imagePicker.setShowCamera(true);
            imagePicker.setCrop(false);
            imagePicker.setSaveRectangle(true);
            // Multi-select is capped at five images.
            imagePicker.setSelectLimit(5);
            imagePicker.setStyle(CropImageView.Style.RECTANGLE);
            imagePicker.setFocusWidth(800);
            imagePicker.setFocusHeight(800);
            imagePicker.setOutPutX(1000);
            imagePicker.setOutPutY(1000);

            Intent intent = new Intent(cordova.getActivity(), ImageGridActivity.class);
            cordova.startActivityForResult(this, intent, IMAGE_PICKER);

            return true;
        } else if (ACTION_HEADER.equals(action)) {
            url = args.getString(0);
            userId = args.getString(1);

            ImagePicker imagePicker = ImagePicker.getInstance();
            imagePicker.setImageLoader(new GlideImageLoader());
            imagePicker.setMultiMode(false);
            imagePicker.setShowCamera(true);
            // Single selection with cropping, for one head image.
            imagePicker.setCrop(true);
            imagePicker.setSaveRectangle(true);
            imagePicker.setSelectLimit(1);
            imagePicker.setStyle(CropImageView.Style.RECTANGLE);
            imagePicker.setFocusWidth(800);
            imagePicker.setFocusHeight(800);
            imagePicker.setOutPutX(1000);
            imagePicker.setOutPutY(1000);

            Intent intent = new Intent(cordova.getActivity(), ImageGridActivity.class);
            cordova.startActivityForResult(this, intent, IMAGE_HEADER);

            return true;
        } else {
            callbackContext.error("方法无效！");
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than RESULT_CODE_ITEMS is answered as cancelled.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null && requestCode == IMAGE_PICKER) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>)data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                JSONArray results = new JSONArray();

                try {
                    for (ImageItem item : images) {
                        File file = new File(item.path);
                        File newFile;

                        // The match is on the file name only, and anywhere in it. Both "a.GIF"
                        // (after lowercasing) and "x.gif.jpg" are returned uncompressed.
                        if (file.getName().toLowerCase(Locale.ROOT).lastIndexOf(".gif") >= 0) {
                            newFile = file;
                        } else {
                            newFile = CompressHelper.getDefault(webView.getContext()).compressToFile(file);
                        }

                        JSONObject jObj = new JSONObject();
                        jObj.put("path", newFile.getAbsolutePath());
                        // The size in bytes of the file actually returned, whether compressed or
                        // original.
                        jObj.put("size", newFile.length());

                        results.put(jObj);
                    }
                    // A single success carries an array of {path, size} objects in the order the
                    // picker returned them.
                    callbackContext.success(results);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error("图片压缩失败");
                }
            } else if (data != null && requestCode == IMAGE_HEADER) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>)data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);

                try {
                    // The break means only the first item is uploaded. An empty list starts no
                    // upload and sends no answer.
                    for (ImageItem item : images) {
                        File file = new File(item.path);
                        // Stored in the static field that the upload Runnable reads.
                        ImagePlugin.file = CompressHelper.getDefault(webView.getContext()).compressToFile(file);
                        uploadHead();
                        break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.error("图片压缩失败");
                }
            } else {
                // Missing data or an unknown request code shows a toast and answers with an error.
                Toast.makeText(webView.getContext(), "没有数据", Toast.LENGTH_SHORT).show();
                callbackContext.error("没有数据");
            }
        } else {
            callbackContext.error("您已取消");
        }
    }

    private void uploadHead() {
        // The dialog is shown on the calling thread before the worker starts.
        lpd = new LoadingProgressDialog(webView.getContext(), R.style.LoadingProgressTheme);
        lpd.setMessage("正在上传");
        lpd.show();

        lpd.setCanceledOnTouchOutside(false);

        Thread net = new Thread(connectNet); // 在线程中上传，避免阻塞UI
        net.start(); // 开始执行线程
    }

    /**
     * Built once with the plugin; every upload starts a new Thread that runs this same Runnable.
     */
    private Runnable connectNet = new Runnable() {
        @Override
        public void run() {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                // set the http protocol version to use
                httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

                HttpPost httppost = new HttpPost(url);

                MultipartEntity mpe = new MultipartEntity();
                FileBody fileBody = new FileBody(file);

                mpe.addPart("file", fileBody);
                // The request has two parts: "file" holds the compressed image and "user_id" holds
                // the id passed to "header".
                mpe.addPart("user_id", new StringBody(userId));

                httppost.setEntity(mpe);

                System.out.println("executing request " + httppost.getRequestLine());

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();
                String strResult = "";

                lpd.dismiss();

                if (resEntity != null) {
                    // The body is decoded as UTF-8. With no entity, the answer is an empty string.
                    strResult = EntityUtils.toString(resEntity, "utf-8");
                    resEntity.consumeContent();
                }

                Message msg = new Message();
                msg.what = 1;
                msg.obj = strResult;

                // The response text is handed to mHandler, so success is sent from the handler's
                // thread, not from this worker.
                mHandler.sendMessage(msg);
            } catch (Exception ex) {
                lpd.dismiss();
                ex.printStackTrace();
                // On failure the error is sent straight from the worker thread.
                callbackContext.error("上传失败");
            } finally {
                // The connection manager is shut down on both success and failure.
                httpclient.getConnectionManager().shutdown();
            }
        }
    };

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the plugin.
     */
    protected MainHandler mHandler = new MainHandler();
    @SuppressLint("HandlerLeak")
    public class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 is answered; any other message is only passed to the superclass.
            if (msg.what == 1) {
                callbackContext.success(msg.obj.toString());
            }

            super.handleMessage(msg);
        }
    }
}
