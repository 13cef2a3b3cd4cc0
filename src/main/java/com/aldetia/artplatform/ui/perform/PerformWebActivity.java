/*
 * Hosts a web page in a WebView and exposes this activity to the page's JavaScript as "android",
 * so the page can drive navigation, payments, photo picking, image saving and registration. The
 * title, url, hide and toHome extras shape the screen; toHome decides whether leaving goes back to
 * PerformanceActivity with FLAG_ACTIVITY_CLEAR_TOP or just finishes. A file input makes the chrome
 * client store the pending callback and call takePhoto, which starts a chooser with request code
 * 1000; onActivityResult then answers that callback. signupAlipay opens H5PayActivity with code
 * 2000 and loads the URL it returns, signupPay hands off to the unified pay plugin, and fuyiPay
 * and toPayBounce open another instance of this activity.
 */
package com.aldetia.artplatform.ui.perform;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.home.H5PayActivity;
import com.aldetia.artplatform.ui.model.PayModel;
import com.aldetia.artplatform.ui.result.FuyiPayResult;
import com.aldetia.artplatform.ui.result.LoginResult;
import com.aldetia.artplatform.ui.result.MainWebResult;
import com.aldetia.artplatform.ui.result.MainWebSaveBitmapResult;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.PaymentH5Return;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.WebViewMod;
import com.aldetia.artplatform.ui.utils.camera.CameraWebActivity;
import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.google.gson.Gson;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PerformWebActivity extends BaseActivity {
    /**
     * 视图
     */
    private WebView mWebView;
    /**
     * 图片的Uri
     */
    private Uri imageUri;

    /**
     * 用于存储网页标题
     */
    private String title;
    /**
     * Page address taken from the "url" extra and loaded once at the end of onCreate; later loads
     * come from the code-2000 result or the payment interceptor.
     */
    private String url;

    /**
     * 文件选择器回调（单个Uri）
     */
    private ValueCallback<Uri> mUploadCallbackBelow;

    /**
     * 文件选择器回调（Uri数组）
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    /**
     * When true the native title bar is removed; toPayBounce opens its payment page this way.
     */
    private boolean hide;
    /**
     * Chosen by whoever starts this activity; toLast, toNext and backBtnClicked read it to choose
     * between returning to PerformanceActivity and just finishing.
     */
    private boolean toHome = false;
    /**
     * Set from the page through setCameraType and read by takePhoto to pick the camera overlay;
     * the default 0 selects the face overlay.
     */
    private int cameraType = 0;
    /**
     * Loading dialog for login; both Retrofit callbacks close it.
     */
    private Dialog mDialog;
    /**
     * The view that actually loads pages and carries the JavaScript bridge.
     */
    WebViewMod webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // Every extra is read before the views are set up, because title and hide decide the title
        // bar right away.
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        toHome = getIntent().getBooleanExtra("toHome", false);
        // The "url" extra is required: it is dereferenced here and loaded at the end of onCreate.
        System.out.print("-------------------- url is " + url.toString());
        hide = getIntent().getBooleanExtra("hide", false);
        RelativeLayout topRelative = findViewById(R.id.web_title_layout);
        if (hide) {
            topRelative.setVisibility(View.GONE);
        }
        TextView web_title_text = findViewById(R.id.web_title_text);
        web_title_text.setText(title);

        // Sends a heartbeat message through the socket service; onResume, onPause and the back
        // button send the same kind.
        WebSocketService.sendMessage(WebSocketService.HEART, "TrainingWebActivity onCreate", null, -1);
        // Missing permissions only show a dialog here; takePhoto checks again and cancels the
        // upload if they are still missing.
        boolean permission = super.checkPermissionForWeb();
        if (!permission) {
            super.showPermissionDialogForWeb();
        }

        webView = findViewById(R.id.webview);
        // Any certificate error cancels the load, so a page with a bad certificate stays blank
        // instead of loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                handler.cancel();
            }
        });

        // Page scripts call the @JavascriptInterface methods below as window.android.name(...),
        // for example android.toLast("").
        webView.addJavascriptInterface(this, "android");

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);//允许使用js

        webView.setScrollContainer(true);
        //网页内容垂直滚动
        webView.setVerticalScrollBarEnabled(true);
        //网页内容水平滚动
        webView.setHorizontalScrollBarEnabled(false);

        //设置缩小适应

        webSettings.setLoadWithOverviewMode(true);
        //开启DOM存储功能
        webSettings.setDomStorageEnabled(true);


        //开启图片允许访问
        webSettings.setBlockNetworkImage(false);

        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        // Blocks http sub-resources on https pages.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // The default agent is read before it is changed, so the line further down appends to it
        // instead of replacing it.
        String userAgent =  webView.getSettings().getUserAgentString();

        webView.setWebChromeClient(new WebChromeClient() {
            // Shared end point of the openFileChooser overloads: it keeps the single-Uri callback
            // and opens the picker.
            private void openFileChooser(ValueCallback<Uri> valueCallback) {
                Log.e("WebChooser", "运行方法 openFileChooser-1");
                mUploadCallbackBelow = valueCallback;
                takePhoto();
            }

            // Not overrides of the public API; both overloads forward to the one-argument version,
            // so the accept type and capture hint are ignored.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                Log.e("WebChooser", "运行方法 openFileChooser-2" + " (acceptType: " + acceptType + ")");
                openFileChooser(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                Log.e("WebChooser", "运行方法 openFileChooser-3" + " (acceptType: " + acceptType + "; capture: " + capture + ")");
                openFileChooser(valueCallback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.e("WebChooser", "运行方法 onShowFileChooser");
                mUploadCallbackAboveL = filePathCallback;
                takePhoto();
                return true;
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress)  {

            }
        });

        // A non-breaking space and "ArtPlatform" are added so the page can tell it runs inside
        // this app.
        webSettings.setUserAgentString(userAgent + ";\u00A0ArtPlatform");

        webView.loadUrl(url);

    }

    /**
     * Opens a chooser whose main option is the gallery picker and whose extra option is
     * CameraWebActivity, under request code 1000. imageUri is set first so that a camera result
     * with no Intent data can be reported as that file.
     */
    private void takePhoto() {

        // Without permission the pending callback gets null right away and is cleared; otherwise
        // the page's file input would wait for an answer that never comes.
        boolean permission = super.checkPermissionForWeb();
        if (!permission) {
            if (mUploadCallbackBelow != null) {
                mUploadCallbackBelow.onReceiveValue(null);
                mUploadCallbackBelow = null;
            }
            if (mUploadCallbackAboveL != null) {
                mUploadCallbackAboveL.onReceiveValue(null);
                mUploadCallbackAboveL = null;
            }
            return;
        }

        // The target is a timestamped JPEG under the public Pictures folder; imageUri keeps it for
        // chooseBelow, chooseAbove and updatePhotos.
        String path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;
        String name = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";

        File file = new File(path + name);
        imageUri = Uri.fromFile(file);
        Intent takeCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takeCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);


        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);


        CameraWebActivity.MongolianLayerType layerType = null;

        String cameratype = "2";
        Intent intent = new Intent(PerformWebActivity.this, CameraWebActivity.class);

        // Maps cameraType to an overlay and a camera-type string: 0 gives RENLIAN with "1"; 1
        // gives IDCARD_POSITIVE, 2 gives NULL and 3 gives IDCARD_NEGATIVE, each with "2"; any
        // other value leaves layerType null with "1". For example setCameraType("3") gives
        // IDCARD_NEGATIVE and "2".
        if (cameraType == 0) {
            layerType = CameraWebActivity.MongolianLayerType.RENLIAN;
            cameratype = "1";
        } else if (cameraType == 1) {
            layerType = CameraWebActivity.MongolianLayerType.IDCARD_POSITIVE;
            cameratype = "2";
        } else if (cameraType == 2) {
            layerType = CameraWebActivity.MongolianLayerType.NULL;
            cameratype = "2";
        } else if (cameraType == 3) {
            layerType = CameraWebActivity.MongolianLayerType.IDCARD_NEGATIVE;
            cameratype = "2";
        } else {
            cameratype = "1";
        }

        //拍照

        intent.putExtra("cameraType", cameratype);
        // The mask URL is empty and the definition and page are fixed at "1" and 1 for every
        // capture from this screen.
        intent.putExtra("maskUrl", "");
        intent.putExtra("cameraDefinition", "1");
        intent.putExtra("page", 1);
        intent.putExtra("MongolianLayerType", layerType);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // The same values are also stored on the application object as well as in the intent
        // extras.
        MyApplication.getInstance().setCameraType(cameratype);
        MyApplication.getInstance().setMaskUrl("");
        MyApplication.getInstance().setCameraDefinition("1");
        MyApplication.getInstance().setPage(1);
        MyApplication.getInstance().setmMongolianLayerType(layerType);


        /**
         * 设置选择图片的意图
         */
        Intent albums = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        /**
         * 弹出对话框提醒用户是要从系统图库中选择图片还是要启动摄像头拍照
         */
        Intent chooserIntent = Intent.createChooser(albums, "选择方式");
        /**
         * 意图的数组，可以同时使得多个意图生效
         */
        Parcelable[] intentArr = {intent};
        /**
         * 添加摄像头的意图
         */
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArr);
        /**
         * 最后的参数为请求码，即选择图片的标志
         */
        startActivityForResult(chooserIntent, 1000);

    }

    /**
     * Code 1000 answers whichever upload callback is pending, the single-Uri one first; if neither
     * is set the result is dropped. Code 2000 is the H5PayActivity result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000) {

            if (mUploadCallbackBelow != null) {
                chooseBelow(resultCode, data);
            } else if (mUploadCallbackAboveL != null) {
                chooseAbove(resultCode, data);
            }
        } else if (requestCode == 2000 && data != null) {
            // Only a non-blank "result" string is loaded into the page; a missing or blank one
            // leaves the current page as it is.
            String value = data.getStringExtra("result");
            if(value!=null && !value.trim().isEmpty()){
                webView.loadUrl(value);
            }
            System.out.println("--------------" + data.getStringExtra("result"));
        }
    }

    /**
     * 回传单个Uri
     * 返回数据中带有uri时回传该uri，没有返回数据时回传拍照的imageUri
     *
     * @param resultCode 请求结果
     * @param data       包含返回的数据
     */
    private void chooseBelow(int resultCode, Intent data) {
        // Cases: RESULT_OK with a data Uri passes that Uri; RESULT_OK with an Intent but no Uri
        // passes null; RESULT_OK with no Intent passes imageUri, where the camera wrote its file;
        // any other result code passes null.
        Log.e("WebChooser", "返回调用方法--chooseBelow");
        if (RESULT_OK == resultCode) {
            // The media scan runs for every OK result, even when the chosen item came from the
            // gallery and not from imageUri.
            updatePhotos();
            if (null != data) {
                Uri result = data.getData();
                if (result != null) {
                    Log.e("WebChooser", "系统返回URI：" + result.toString());
                    mUploadCallbackBelow.onReceiveValue(result);
                } else {
                    mUploadCallbackBelow.onReceiveValue(null);
                }
            } else {
                Log.e("WebChooser", "自定义结果：" + imageUri.toString());
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }

        } else {
            mUploadCallbackBelow.onReceiveValue(null);
        }
        // Cleared so the next chooser starts fresh and onActivityResult does not answer a used
        // callback again.
        mUploadCallbackBelow = null;
    }


    /**
     * 回传Uri数组
     * 返回数据中带有uri时回传该uri，没有返回数据时回传拍照的imageUri
     *
     * @param resultCode 请求结果
     * @param data       包含返回的数据
     */
    private void chooseAbove(int resultCode, Intent data) {
        // Same cases as chooseBelow, but the answer is wrapped in a one-element array, since this
        // callback takes Uri[].
        Log.e("WebChooser", "返回调用方法--chooseAbove " + data);
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (null != data) {
                Uri result = data.getData();
                if (result != null) {
                    // Only one Uri is taken from getData, so a selection of several images still
                    // yields at most one.
                    Uri[] dataUris = new Uri[1];
                    dataUris[0] = result;
                        for (int i = 0; i < dataUris.length; i++) {
                        Log.e("WebChooser", "系统返回URI：" + dataUris[i].toString());
                    }
                    mUploadCallbackAboveL.onReceiveValue(dataUris);
                } else {
                    mUploadCallbackAboveL.onReceiveValue(null);
                }
            } else {
                Log.e("WebChooser", "自定义结果：" + imageUri.toString());
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            }

        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        // Cleared for the same reason as in chooseBelow: each callback gets one answer.
        mUploadCallbackAboveL = null;
    }

    /**
     * 更新系统相册
     */
    private void updatePhotos() {
        // Asks the media scanner to index imageUri so the new photo appears in the gallery.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }

    /**
     * Sends http(s) links through the payment SDK's interceptor first and loads them itself only
     * when the SDK does not take them.
     */
    private class MyWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL not starting with "http" is consumed without loading, so other schemes do
            // nothing.
            if (!(url.startsWith("http") || url.startsWith("https"))) {
                return true;
            }
            // payInterceptorWithUrl returns whether the SDK took over the URL; its callback
            // reports the payment outcome by result code.
            PayTask task = new PayTask(PerformWebActivity.this);
            final boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                @Override
                public void onPayResult(final H5PayResultModel result) {
                    // The return URL is read once and used only in the "9000" branch.
                    final String url = result.getReturnUrl();
                    // 支付结果返回
                    if ("8000".equals(result.getResultCode())) {
                        Log.e(ContentValues.TAG, "shouldOverrideUrlLoading: 订单正在处理...");
                    } else if ("4000".equals(result.getResultCode())) {
                        Log.e(ContentValues.TAG, "shouldOverrideUrlLoading: 支付失败");
                    } else if ("5000".equals(result.getResultCode())) {
                        Log.e(ContentValues.TAG, "shouldOverrideUrlLoading: 用户重复请求");
                    } else if ("6001".equals(result.getResultCode())) {
                        Log.e(ContentValues.TAG, "shouldOverrideUrlLoading: 用户中途取消");
                        // Code 6001 is logged as a user cancel: the result is RESULT_OK with an
                        // empty extras bundle, then the screen is left. WebView and activity calls
                        // are posted to the UI thread because the callback may arrive on another
                        // one.
                        PerformWebActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bundle bundle = new Bundle();
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                PerformWebActivity.this.onBackPressed();
                            }
                        });

                    } else if ("6002".equals(result.getResultCode())) {
                        Log.e(ContentValues.TAG, "shouldOverrideUrlLoading: 网络出错");
                    } else if ("6004".equals(result.getResultCode())) {
                        Log.e(ContentValues.TAG, "shouldOverrideUrlLoading: 支付结果未知");
                    } else if ("9000".equals(result.getResultCode())) {
                        Log.e(ContentValues.TAG, "result.getResultCode(): " + result.getResultCode());
                        // 同步状态
                        Log.e(ContentValues.TAG, "url1: " + url);
                        // Code 9000 loads the return URL in the same view when it is not empty;
                        // every other code only logs.
                        if (!TextUtils.isEmpty(url)) {
                            PerformWebActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.loadUrl(url);
                                }
                            });
                        }
                    }
                }
            });
            // true is returned in both cases, so the WebView never loads the URL on its own.
            if (!isIntercepted) {
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * Called by the page to leave: with toHome it brings PerformanceActivity forward with
     * FLAG_ACTIVITY_CLEAR_TOP before finishing; otherwise it only finishes. The argument is not
     * used.
     */
    @JavascriptInterface
    public void toLast(final String str) {
        System.out.println("--------------toLast");
        if (toHome) {
            Intent intent = new Intent(this, PerformanceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        } else {
            this.finish();
        }
    }

    /**
     * Opens a new instance of this activity on the order page with the title bar hidden and toHome
     * true, so leaving it returns to PerformanceActivity.
     */
    @JavascriptInterface
    public void toPayBounce(final String str) {
        System.out.println("--------------toPayBounce is");
            Intent intent = new Intent();
            intent.setClass(this, PerformWebActivity.class);
            intent.putExtra("hide", true);
            intent.putExtra("title", "支付");
            intent.putExtra("toHome", true);
        String uid = Tools.getLoginUser(PerformWebActivity.this).getId();
            // The query carries the encoded user id, the encoded organisation code, the encoded
            // secret key with every "=" removed, the app name, and a vt stamp in yyyyMMddHH
            // format; a logged-in user must exist, since getLoginUser is dereferenced twice.
            intent.putExtra("url", URLUtils.PERFORMANCE_ORDER_SY + "?uid=" + EncryptUtils.encodeToString(uid) + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo) + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(PerformWebActivity.this).getSecretKey()).replace("=", "") + "&type=" + URLUtils.APP_NAME + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH"));
            startActivity(intent);
    }

    /**
     * Finishes without the toHome check that toLast makes.
     */
    @JavascriptInterface
    public void goBack() {
        finish();
    }

    /**
     * Stores the overlay choice for the next takePhoto; str must be a decimal integer, for example
     * "1" for the front of an ID card, or Integer.parseInt throws.
     */
    @JavascriptInterface
    public void setCameraType(final String str) {
        System.out.println("--------------setCameraType is" + str);
        cameraType = Integer.parseInt(str);

        // The value is stored even without permission; the toast only asks the user to reopen the
        // page and grant access.
        boolean flag = super.checkPermissionForWeb();
        if (!flag) {
            Tools.showToast(this, "请重新进入本页面同意权限后使用");
        }
    }

    /**
     * The JSON's url opens in a new instance of this activity with the title bar shown and toHome
     * true.
     */
    @JavascriptInterface
    public void fuyiPay(final String str) {
        System.out.println("--------------fuyiPay is" + str);
        Gson gson = new Gson();
        FuyiPayResult result = gson.fromJson(str, FuyiPayResult.class);
        Intent intent = new Intent();
        intent.setClass(this, PerformWebActivity.class);
        intent.putExtra("hide", false);
        intent.putExtra("title", "支付");
        intent.putExtra("toHome", true);
        intent.putExtra("url", result.getUrl());
        startActivity(intent);
    }

    /**
     * imgStr is expected as a data URL: the part after the first comma is decoded, for example
     * "data:image/png;base64,XYZ" gives "XYZ".
     */
    @JavascriptInterface
    public void saveTicketPic(final String str) {
        System.out.println("--------------saveTicketPic is" + str);
        Gson gson = new Gson();
        MainWebSaveBitmapResult result = gson.fromJson(str, MainWebSaveBitmapResult.class);

        Bitmap b = base64ToBitmap(result.getImgStr().split(",")[1]);
        saveBitmap(b);
    }

    /**
     * Returns null when the decoded bytes are not an image BitmapFactory can read.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0,data.length);
    }

    /**
     * Inserts a PNG row into MediaStore and writes the bitmap into it, then shows a success or
     * failure toast.
     */
    public void saveBitmap( Bitmap bitmap){
        try {

            ContentValues values = new ContentValues();

            //保存的图片文件名
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, System.currentTimeMillis() + "code.png");

            //保存图片数据类型
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");

            //保存的位置
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from Android Q on; on older versions the row gets no
                // relative path.
                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }

            ContentResolver contentResolver = this.getContentResolver();

            Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // A null insert result means MediaStore refused the row, so nothing is written.
            if(uri == null || TextUtils.isEmpty(uri.toString())){
             Tools.showToast(this, "保存失败");
                return;
            }

            // try-with-resources closes the stream whether or not compression succeeds.
            try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {

                // PNG is lossless, so the quality value 100 does not change the output; if the
                // bitmap is null this call throws and the catch reports failure.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {

                    Tools.showToast(this, "保存成功");
                } else {
                    Tools.showToast(this, "保存失败");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Tools.showToast(this, "保存失败");
        }

    }

    /**
     * Reacts by page title: "注册" logs the new account in with type 2 and the entered ID-card
     * number and password, "报名" leaves like toLast, and any other title ignores the call. title
     * must be non-null here.
     */
    @JavascriptInterface
    public void toNext(final String str) {


        System.out.println("------------ web to next str is " + str);
        Gson gson = new Gson();
        MainWebResult mainWebResult = gson.fromJson(str, MainWebResult.class);
        if (title.equalsIgnoreCase("注册")) {
            login(2, mainWebResult.getIdCardNo(), mainWebResult.getPwd());
        } else if (title.equalsIgnoreCase("报名")) {
            if (toHome) {
                Intent intent = new Intent(this, PerformanceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                this.finish();
            } else {
                this.finish();
            }
        }
    }


    /**
     * Opens the URL from the JSON in H5PayActivity; its result returns under request code 2000 and
     * is loaded by onActivityResult.
     */
    @JavascriptInterface
    public void signupAlipay(final String str) {
        System.out.println("------------ web signupAlipay url is " + str);
        Gson gson = new Gson();
        MainWebResult mainWebResult = gson.fromJson(str, MainWebResult.class);


        Intent intent = new Intent(this, H5PayActivity.class);
        Bundle extras = new Bundle();
        extras.putString("url", mainWebResult.getUrl());
        intent.putExtras(extras);
        startActivityForResult(intent, 2000);


    }

    /**
     * The parsed PayModel is stored on the application object for every channel.
     */
    @JavascriptInterface
    public void signupPay(final String str) {
        System.out.println("------------ web signupAlipay url is " + str);
        Gson gson = new Gson();
        PayModel payModel = gson.fromJson(str, PayModel.class);

        MyApplication.getInstance().setPayModel(payModel);

        // Only the CHANNEL_ALIMINIPAY channel starts a payment; other channels stop after storing
        // the model.
        if(payModel.getChannel().equalsIgnoreCase("CHANNEL_ALIMINIPAY")) {
            // The capture on the current view runs before the payment request is sent.
            PaymentH5Return.capture(this, this.webView);
            this.payAliPay(payModel.getPayData());
        }

    }

    /**
     * Builds a UnifyPayRequest from the channel code and the payData string and hands it to the
     * plugin.
     */
    private void payAliPay(String paydata) {
        UnifyPayRequest lastRequest = new UnifyPayRequest();

        lastRequest.payChannel = "04";
        lastRequest.payData = paydata;

        UnifyPayPlugin.getInstance(this).sendPayRequest(lastRequest);
    }

    /**
     * Posts an encrypted login request and, on code 0, saves the user and opens
     * PerformanceActivity; this activity stays open.
     */
    public void login(int type, String st1, String st2) {

        System.out.println("st1 is " + st1 + " st2 is " + st2);
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        long currentTime = System.currentTimeMillis();
        String vt = currentTime + "";
        // The AES key is the first 16 characters of md5("0" + vt); with vt "123" the hashed input
        // is "0123". The converter and the request body use the same key, and vt is also sent as a
        // header argument.
        String aesKey = EncryptUtils.md5("0" + vt).substring(0, 16);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(aesKey))
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("account", st1);
        map.put("smsCode", "");
        map.put("type", type);
        map.put("pwd", st2);
        map.put("uid", 0);
        String param = new Gson().toJson(map);
        // The JSON map is encrypted with the key before it becomes the request body.
        RequestBody rb = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(param, aesKey));

        Call<LoginResult> call = request.loginV1(String.valueOf(0), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this), vt, "0", rb);
        call.enqueue(new Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                // The dialog is closed first so it goes away on every response, including an empty
                // body.
                LoadDialogUtils.closeDialog(mDialog);

                // A null body ends the call with no message.
                if (response.body() != null) {
                    // getCode must be a numeric string; only 0 counts as success.
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        System.out.println("response is " + response.body().toString());
                        // The login user is stored before getLoginUser is read back for the
                        // crash-report user id.
                        Tools.setLoginUser(PerformWebActivity.this.getApplicationContext(), response);
                        CrashReport.setUserId(Tools.getLoginUser(PerformWebActivity.this).getId());

                        Intent intent = new Intent();
                        // 指定intent要启动的类
                        intent.setClass(PerformWebActivity.this, PerformanceActivity.class);
                        // 启动一个新的Activity
                        PerformWebActivity.this.startActivity(intent);
                    } else {
                        // Any non-zero code is handed to Tools.resultErrorMessage with the whole
                        // response.
                        Tools.resultErrorMessage(response, PerformWebActivity.this);
                    }

                }

            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {
                // A network failure closes the dialog and reports the connection error.
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(PerformWebActivity.this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including when the screen comes back after the camera or payment
        // screens.
        Tools.getPersistentObject();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Every back-key event is consumed, so the hardware back key neither navigates the page back
     * nor closes the screen; leaving happens through backBtnClicked or the page's toLast, goBack
     * and toNext calls.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int actionID = event.getKeyCode();
        if (actionID == KeyEvent.KEYCODE_BACK) {
            return true;
        } else
            return super.dispatchKeyEvent(event);
    }

    /**
     * Sends a heartbeat and checks the login token each time the screen comes to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        WebSocketService.sendMessage(WebSocketService.HEART, "PerformActivity onResume", null, -1);
        Tools.checkTokenExpiry(this);
    }

    protected void onPause() {
        WebSocketService.sendMessage(WebSocketService.HEART, "PerformActivity onPause", null, -1);
        super.onPause();
    }

    /**
     * Back button of the title bar: it leaves with the same toHome rule as toLast, after sending a
     * heartbeat.
     */
    public void backBtnClicked(View v) {
        WebSocketService.sendMessage(WebSocketService.HEART, "PerformActivity backBtn OnClick", null, -1);
        if (toHome) {
            Intent intent2 = new Intent(this, PerformanceActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent2);
            this.finish();
        } else {
            this.finish();
        }
    }
}
