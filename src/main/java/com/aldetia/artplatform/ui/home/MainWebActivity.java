/*
 * Hosts a web page in a WebView and exposes this activity to the page's scripts, so the page can
 * pick photos or videos, start payments, save images, log in and open or close instances of this
 * screen. File inputs open choosers started for a result: code 1000 returns an image to the
 * WebView's pending callback, and 3000 sends a picked video into the upload path. A video upload
 * copies the file when needed, fetches short-lived storage credentials, then uploads on a worker
 * thread. Progress messages reach a main-thread handler, which reports to the page and, at 100,
 * serves the local file over port 8080.
 */
package com.aldetia.artplatform.ui.home;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetia.artplatform.MainActivity;
import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.model.PayModel;
import com.aldetia.artplatform.ui.result.FuyiPayResult;
import com.aldetia.artplatform.ui.result.LoginResult;
import com.aldetia.artplatform.ui.result.MainWebResult;
import com.aldetia.artplatform.ui.result.MainWebSaveBitmapResult;
import com.aldetia.artplatform.ui.result.StsInfoResult;
import com.aldetia.artplatform.ui.training.TrainingActivity;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.LocalHttpServer;
import com.aldetia.artplatform.ui.utils.PaymentH5Return;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.WebViewMod;
import com.aldetia.artplatform.ui.utils.camera.CameraWebActivity;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.google.gson.Gson;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MainWebActivity extends BaseActivity {
    private String title;
    private String url;
    /**
     * When true, leaving through toLast, toNext or the back button relaunches MainActivity with
     * FLAG_ACTIVITY_CLEAR_TOP instead of only finishing. The payment screens opened by toPayBounce
     * and fuyiPay set it.
     */
    private boolean toHome = false;
    /**
     * Selects the camera mask used by takePhoto. It is read from the launch intent (default 0) and
     * can be replaced at any time by the page through setCameraType.
     */
    private int cameraType = 0;

    private Dialog mDialog;
    private View customView;
    private FrameLayout videoContainer;
    private WebView mWebView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private boolean isFullscreen = false;
    WebViewMod webView;
    /**
     * When true, the native title bar is removed and only the page is shown.
     */
    private boolean hide;
    /** 上传文件数据 **/
    private ValueCallback<Uri> mUploadCallbackBelow;
    /**
     * Pending result callback from onShowFileChooser. It must be answered with a Uri array or
     * null, so each path that drops it passes null first.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Target file for a camera capture. takePhoto sets it, chooseAbove returns it when the result
     * Intent carries no data URI, and updatePhotos broadcasts it for a media scan.
     */
    private Uri imageUri;

    private Uri videoUri; // 视频拍摄输出路径
    /**
     * Public URL of the object being uploaded, and the local file behind it. uploadFile writes
     * both, and the progress and completion callbacks put them into each handler message.
     */
    private String upload_video_path = "";
    private String local_video_path =  "";
    /**
     * Loopback server that plays the finished upload from local storage. The handler creates it
     * when progress reaches 100; userLeaveH5Status, h5GetAlbumVideo, onDestroy or a later non-100
     * progress message stop it.
     */
    private LocalHttpServer server;
    /**
     * Handle of the most recent upload, kept so userLeaveH5Status can cancel it.
     */
    private OSSAsyncTask uploadTask;

    /**
     * Reads the launch extras (title, url, toHome, cameraType, hide), sets up the WebView with its
     * clients and script bridge, then loads url. A missing permission only shows the dialog; the
     * page still loads, and takePhoto and takeVideo check again before opening anything.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        System.out.println("------------------------nanyi");
        // 初始化视频容器
        videoContainer = findViewById(R.id.video_container);
        title = this.getIntent().getStringExtra("title");
        url = this.getIntent().getStringExtra("url");
        toHome = this.getIntent().getBooleanExtra("toHome", false);
        cameraType = this.getIntent().getIntExtra("cameraType", 0);
        System.out.print("-------------------- url is " + url.toString());
        hide = this.getIntent().getBooleanExtra("hide", false);
        RelativeLayout web_title_layout = findViewById(R.id.web_title_layout);
        if (hide) {
            web_title_layout.setVisibility(View.GONE);
        }

        TextView web_title_text = findViewById(R.id.web_title_text);
        web_title_text.setText(title);
        // Lifecycle events are reported as heartbeats through WebSocketService; onResume, onPause
        // and the back button send the same kind.
        WebSocketService.sendMessage(WebSocketService.HEART,"MainWebActivity onCreate",null,-1);

        if(!super.checkPermissionForWeb()) {
            super.showPermissionDialogForWeb();
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        //找出需要显示内容的WebView
        webView = (WebViewMod) findViewById(R.id.webview);

        // Only SSL errors are overridden here, so ordinary link taps keep the default WebView
        // navigation inside this view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); // 证书校验失败时取消加载
            }
        });
        //允许JavaScript执行
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes this activity to page scripts as window.android. The annotated methods below are
        // what the page can call.
        webView.addJavascriptInterface(this,"android");
        webView.setScrollContainer(true); // 启用滚动容器
        webView.setVerticalScrollBarEnabled(true); // 启用垂直滚动条
        webView.setHorizontalScrollBarEnabled(false); // 禁用水平滚动条
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setAllowFileAccess(true); //设置可以访问文件
        webView.getSettings().setDomStorageEnabled(true);
        // Media on the page may start playing without a user tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Wide viewport together with overview mode lets the page's viewport settings decide the
        // layout width. Wider content is zoomed out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Pages loaded over https cannot pull in http subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The stock user agent is read first so the app marker can be appended to it after the
        // clients are installed.
        String userAgent = webView.getSettings().getUserAgentString();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("WebView", "Console message: " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                System.out.println("-----------newProgress is " + newProgress);

            }

            // These openFileChooser overloads are not overrides. Each one stores the single-Uri
            // callback and always opens the image chooser, ignoring acceptType and capture.
            private void openFileChooser(ValueCallback<Uri> uploadMsg) {
                Log.e("WangJ", "运行方法 openFileChooser-1");
                mUploadCallbackBelow = uploadMsg;
                takePhoto();
            }
            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
                Log.e("WangJ", "运行方法 openFileChooser-2 (acceptType: " + acceptType + ")");
                openFileChooser(uploadMsg);
            }
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Log.e("WangJ", "运行方法 openFileChooser-3 (acceptType: " + acceptType + "; capture: "+capture+")");
                openFileChooser(uploadMsg);
            }
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.e("WangJ", "运行方法 onShowFileChooser");
                // A still-pending earlier request is answered with null, so it does not stay open
                // when the new one replaces it.
                if (mUploadCallbackAboveL != null) {
                    mUploadCallbackAboveL.onReceiveValue(null);
                }
                mUploadCallbackAboveL = filePathCallback;
                // 支持图片和视频选择
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                if (acceptTypes != null && acceptTypes.length > 0) {
                    String acceptType = acceptTypes[0];
                    if (acceptType.contains("image")) {
                        System.out.println("--------------take photo");
                        takePhoto();
                        return true;
                    } else if (acceptType.contains("video")) {
                        takeVideo();
                        return true;
                    }
                }
                // 默认也支持图片
                takePhoto();
                return true;
            }
            @Override
            public Bitmap getDefaultVideoPoster() {
                System.out.println("---------getDefaultVideoPoster 被调用");
                // 返回一个空的 Bitmap，防止报错
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            @Override
            public View getVideoLoadingProgressView() {
                System.out.println("---------getVideoLoadingProgressView 被调用");
                // 返回 null，系统会自动显示默认的加载进度视图
                return null;
            }
            // Only one fullscreen view is shown at a time. A second request is declined at once
            // through its own callback; the stored view and callback are what onHideCustomView
            // later undoes.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                System.out.println("---------点击全屏");
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                videoContainer.addView(customView);
                videoContainer.setVisibility(View.VISIBLE);
                customViewCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                System.out.println("---------退出全屏");
                // Ignored when nothing is fullscreen, so customViewCallback is only called after
                // onShowCustomView has set it.
                if (customView == null) {
                    return;
                }
                videoContainer.removeView(customView);
                videoContainer.setVisibility(View.GONE);
                customView = null;
                customViewCallback.onCustomViewHidden();
            }
        });
        // Appends a non-breaking space and the app marker, so the page can detect from its user
        // agent that it runs inside this app.
        webView.getSettings().setUserAgentString(userAgent + ";\u00A0ArtPlatform");
        // The intent's url is loaded as given; nothing here checks it first.
        webView.loadUrl(url);
    }

    /*
     * 选择或拍摄图片
     * */
    private void takePhoto(){
        // Without permissions the pending chooser is answered with null at once, so the page's
        // file input is released instead of waiting for a result that never comes.
        if(!super.checkPermissionForWeb()) {
            if (null != mUploadCallbackAboveL) {
                mUploadCallbackAboveL.onReceiveValue(null);
                mUploadCallbackAboveL = null;
            }
            return;
        }
        String fileName = "";
        File path = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator);
        fileName = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        File file = new File(path + File.separator + fileName);
        // The capture target is a timestamped JPEG under the public Pictures directory. The camera
        // screen receives it through EXTRA_OUTPUT.
        imageUri = Uri.fromFile(file);
        Intent imageintent = new Intent("android.media.action.IMAGE_CAPTURE");
        imageintent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        Intent intent = new Intent(this, CameraWebActivity.class);
        String cameraType = "2";
        CameraWebActivity.MongolianLayerType maskUrl = null;
        // Maps the page-selected camera type to the extra string and mask. For example,
        // setCameraType("3") gives "2" with IDCARD_NEGATIVE, 0 gives "1" with RENLIAN, and a value
        // outside 0 to 3 gives "1" with a null mask.
        if (this.cameraType ==0) {
            cameraType = "1";
            maskUrl = CameraWebActivity.MongolianLayerType.RENLIAN;
        } else if (this.cameraType == 1) {
            cameraType = "2";
            maskUrl = CameraWebActivity.MongolianLayerType.IDCARD_POSITIVE;
        } else if (this.cameraType == 2) {
            cameraType = "2";
            maskUrl = CameraWebActivity.MongolianLayerType.NULL;
        } else if (this.cameraType == 3) {
            cameraType = "2";
            maskUrl = CameraWebActivity.MongolianLayerType.IDCARD_NEGATIVE;
        } else {
            cameraType = "1";
        }
        intent.putExtra("cameraType", cameraType);
        intent.putExtra("maskUrl", "");
        intent.putExtra("cameraDefinition", "1");
        intent.putExtra("page",1);
        intent.putExtra("MongolianLayerType", maskUrl);
        // 将拍摄的照片输出到imageUri
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // The same string values and mask are also stored on the application object, next to the
        // intent extras.
        MyApplication.getInstance().setCameraType(cameraType);
        MyApplication.getInstance().setMaskUrl("");
        MyApplication.getInstance().setCameraDefinition("1");
        MyApplication.getInstance().setPage(1);
        MyApplication.getInstance().setmMongolianLayerType(maskUrl);

        // 让用户在系统相册和自定义相机之间选择图片来源
        Intent galleryintent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The gallery pick is the chooser's main target and the custom camera is added as an extra
        // initial intent, so the user sees both. Either way the result comes back under request
        // code 1000 and is handled by chooseAbove.
        Intent chooserIntent = Intent.createChooser(galleryintent, "选择方式");
        System.out.println("----------走到这里了么");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{intent});
        startActivityForResult(chooserIntent, 1000);
    }

    /**
     * 从相册选择视频
     */
    private void takeVideo(){
        // Same permission gate as takePhoto: the pending file request gets null and no chooser
        // opens.
        if(!super.checkPermissionForWeb()) {
            if (null != mUploadCallbackAboveL) {
                mUploadCallbackAboveL.onReceiveValue(null);
                mUploadCallbackAboveL = null;
            }
            return;
        }
        System.out.println("--------------takeVideo");
        String fileName = "";
        File path = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_MOVIES + File.separator);
        fileName = "VID_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".mp4";
        File file = new File(path + File.separator + fileName);
        videoUri = Uri.fromFile(file);
        Intent videoIntent = new Intent("android.media.action.VIDEO_CAPTURE");
        videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("video/*");
        Intent chooserIntent = Intent.createChooser(galleryIntent, "选择方式");
        // The chooser offers the gallery video pick; its result returns under request code 3000.
        startActivityForResult(chooserIntent, 3000);
    }

    /**
     * Dispatches by request code: 1000 is the image chooser from takePhoto, 2000 is the payment
     * page started by signupAlipay, and 3000 is the video chooser from takeVideo. Other codes are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("--------------------requestCode is " + requestCode );
        if(requestCode == 1000) {
            System.out.println("--------------------resultCode is " + resultCode );
            System.out.println("--------------------data is " + data);
            chooseAbove(resultCode, data);
        } else if(requestCode == 2000) {
            // The payment page hands back a URL in the result extra; only a non-blank value is
            // loaded into this WebView.
            String url0 = data.getStringExtra("result");
            if (url0 != null && !url0.trim().isEmpty()) {
                webView.loadUrl(url0);
            }
            System.out.println("--------------" + data.getStringExtra("result"));

        } else if (requestCode == 3000) {
            // The WebView's file callback is answered with null first. This closes the page's
            // input, and the chosen video travels through the upload path instead of through the
            // file input.
            if (mUploadCallbackAboveL != null) {
                mUploadCallbackAboveL.onReceiveValue(null);
                mUploadCallbackAboveL = null;
            }
            // 视频选择回调
            if (data != null) {
                Uri selectedVideoUri = null;
                if (data != null) {
                    // 从相册选择的视频
                    selectedVideoUri = data.getData();
                } else {
                    // 视频录制使用的是预设的videoUri
                    selectedVideoUri = videoUri;
                }
                
                // Only a non-null content URI starts processing; a cancelled pick delivers no
                // Intent and stops before this point.
                if (selectedVideoUri != null) {
                    // 处理选择的视频文件
                    processSelectedVideo(selectedVideoUri);
                } else {
                    System.out.println("--------------视频URI为空");
                }
            }
        }
    }

    /**
     * 处理选择的视频文件
     */
    private void processSelectedVideo(Uri uri) {
        // 打印视频文件路径
        System.out.println("处理选择的视频: " + uri.toString());

        // 对于Android 10(Q)以上版本，不能直接使用Uri的path
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 使用上下文来处理
            uploadVideoFromUri(uri);
        } else {
            // Android 10以下版本，使用实用工具类获取真实路径
            AsyncTask<Uri, Void, String> task = new AsyncTask<Uri, Void, String>() {
                // Below Android 10 a worker thread tries to turn the content URI into a file path.
                // If that yields null or a missing file, onPostExecute falls back to copying
                // through the content resolver; otherwise the existing file is uploaded in place.
                @Override
                protected String doInBackground(final Uri... params) {
                    Uri uri = params[0];
                    return Tools.getRealVideoPathFromUri(MainWebActivity.this, uri);
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    if (s == null || !new File(s).exists()) {
                        System.out.println("无法获取视频文件路径，使用Uri方式");
                        // 尝试使用Uri方式上传
                        uploadVideoFromUri(uri);
                        return;
                    }
                    System.out.println("视频文件路径: " + s);

                    // 上传视频文件
                    getOSS(MainWebActivity.this, s);
                }
            };
            task.execute(uri);
        }
    }

    /**
     * 从Uri直接上传视频文件，适用于Android 10+
     */
    private void uploadVideoFromUri(Uri uri) {
        // 在后台线程执行文件操作
        new Thread(() -> {
            // The copy runs on a plain thread. The page calls are posted to the main thread
            // because WebView methods must be called there.
            try {
                // 显示加载提示
                runOnUiThread(() -> {
                    // Asks the page to show its own waiting notice while the copy runs; the
                    // matching false call follows a successful copy.
                    webView.evaluateJavascript("androidVideoUploadBeforeAlert(true)", value -> {});
                });

                // 创建一个临时文件
                File tempDir = new File(getFilesDir(), "temp_videos");
                // Copies go to a private temp_videos folder under the app's files directory,
                // created on first use.
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }

                // The millisecond timestamp keeps names distinct across uploads. The same name
                // becomes the last part of the storage object key in uploadFile.
                String fileName = "upload_video_" + System.currentTimeMillis() + ".mp4";
                File tempFile = new File(tempDir, fileName);

                // 复制文件内容
                try (InputStream inputStream = getContentResolver().openInputStream(uri);
                     FileOutputStream outputStream = new FileOutputStream(tempFile)) {

                    // Copies in 8 KB chunks until read returns -1. try-with-resources closes both
                    // streams even if a read fails.
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }

                System.out.println("视频已复制到临时文件: " + tempFile.getAbsolutePath());

                // 隐藏加载提示
                runOnUiThread(() -> {
                    webView.evaluateJavascript("androidVideoUploadBeforeAlert(false)", value -> {});
                });

                // 使用临时文件路径上传
                getOSS(this, tempFile.getAbsolutePath());

            } catch (Exception e) {
                // Any failure in the copy, such as a URI the resolver cannot open, ends here and
                // no upload is started.
                System.out.println("处理视频文件失败: " + e.getMessage());
                e.printStackTrace();
                Tools.showToast(this, "处理视频文件失败");
            }
        }).start();
    }

    private void chooseBelow(int resultCode, Intent data) {
        Log.e("WangJ", "返回调用方法--chooseBelow");
        if(RESULT_OK == resultCode) {
            updatePhotos();
            if (data != null) {
                Uri result = data.getData();
                if (result != null) {
                    Log.e("WangJ", "系统返回URI：" + result.toString());
                    mUploadCallbackBelow.onReceiveValue(result);
                } else {
                    mUploadCallbackBelow.onReceiveValue(null);
                }
            }
            else{
                Log.e("WangJ", "自定义结果：" + imageUri.toString());
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }
        }
        else {
            mUploadCallbackBelow.onReceiveValue(null);
        }
        mUploadCallbackBelow = null;
    }

    /**
     * Completes the pending file request from the image chooser. An OK result with no data URI
     * means the custom camera wrote to imageUri, so that URI is returned; a picked image's URI is
     * returned as is; a cancel returns null. The callback is cleared at the end so the next
     * onShowFileChooser starts fresh.
     */
    private void chooseAbove(int resultCode, Intent data) {
        System.out.println("返回调用方法--chooseAbove " + data);
        if (mUploadCallbackAboveL == null) {
            System.out.println("---------mUploadCallbackAboveL is null, nothing to return");
            return;
        }
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (data == null || data.getData() == null) {
                Log.e("WangJ", "自定义结果：" + imageUri);
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            } else {
                Uri result = data.getData();
                Log.e("WangJ", "系统返回URI：" + result.toString());
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{result});
            }
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        mUploadCallbackAboveL = null;
    }

    private void updatePhotos() {
        // 该广播即使多发（即选取照片成功时也发送）也没有关系，只是唤醒系统刷新媒体文件
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }
    /**
     * Reads the type field from the page's JSON and stores it through setWitchPay. Only for
     * "shizipeixun" (in any case) does it open TrainingActivity. Malformed JSON or a missing type
     * is printed and otherwise ignored.
     */
    @JavascriptInterface
    public void offlineClassEnterType(String json){
        System.out.println("--------------offlineClassEnterType " + json);

        // 解析json字符串
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(json);
            String type = jsonObject.getString("type");
            Log.d("解析结果", "type = " + type );
            MyApplication.getInstance().setWitchPay(type);
            if(type.equalsIgnoreCase("shizipeixun")){
                startActivity(new Intent(this, TrainingActivity.class));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes this screen for the page. With toHome set, it first brings MainActivity forward and
     * clears what sits above it.
     */
    @JavascriptInterface
    public void toLast(String str){
        System.out.println("--------------toLast");
        if(toHome){
            Intent intent = new Intent(this, MainActivity.class);
            // 配置启动模式参数
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // 清除目标Activity之上的所有Activity

            startActivity(intent);  // 启动Activity
            finish();  // 销毁当前Activity实例
        } else {
            finish();  // 销毁当前Activity实例
        }
    }

    /**
     * Opens a new instance of this activity for the order page, with the title bar hidden and
     * toHome set, so leaving it returns to MainActivity.
     */
    @JavascriptInterface
    public void toPayBounce(String str){
        System.out.println("--------------toPayBounce is");
        Intent intent = new Intent();
        intent.setClass(this, MainWebActivity.class);
        intent.putExtra("hide", true);
        intent.putExtra("title","支付");
        intent.putExtra("toHome",true);
        String uid = Tools.getLoginUser(this).getId();
        // uid, orgCode and secretKey each pass through EncryptUtils.encodeToString, and only the
        // secretKey result has its '=' characters removed. vt is the current time formatted down
        // to the hour, so the URL changes once an hour.
        intent.putExtra("url", URLUtils.ORDER_SY + "?uid=" + EncryptUtils.encodeToString(uid) +
                "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo)
                + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(this).getSecretKey()).replace("=", "")
                + "&type=" + URLUtils.APP_NAME  + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH"));
        startActivity(intent);
    }

    /**
     * Parses the page's value as an int and stores it for the next takePhoto; a non-numeric string
     * throws NumberFormatException on the bridge thread. Without permissions, a toast asks the
     * user to reopen the page.
     */
    @JavascriptInterface public void setCameraType(String str){
        System.out.println("--------------setCameraType is" + str );
        this.cameraType = Integer.parseInt(str);
        if (!super.checkPermissionForWeb()) {
            Tools.showToast(MainWebActivity.this,"请重新进入本页面同意权限后使用");
        }
    }

    /**
     * Opens the URL from the page's JSON in a new instance of this screen, with the title bar
     * shown and toHome set.
     */
    @JavascriptInterface
    public void fuyiPay(String str) {
        System.out.println("--------------fuyiPay is" + str);
        FuyiPayResult fuyiPayResult = new Gson().fromJson(str, FuyiPayResult.class);
        // 2.创建Intent
        Intent intent = new Intent();
        intent.setClass(this, MainWebActivity.class);
        intent.putExtra("hide", false);
        intent.putExtra("title", "支付");
        intent.putExtra("toHome", true);
        intent.putExtra("url", fuyiPayResult.getUrl());

        // 3.启动Activity
        startActivity(intent);
    }
    /**
     * Expects JSON whose imgStr is a data URL. The part after the first comma is decoded and
     * written to the gallery.
     */
    @JavascriptInterface
    public void saveTicketPic(String str) {
        // {"type":"saveTicketPic","imgStr":"data:image/png;base64,"}
        System.out.println("--------------saveTicketPic is" + str);
        MainWebSaveBitmapResult mainWebSaveBitmapResult = new Gson().fromJson(str, MainWebSaveBitmapResult.class);
        // A string without a comma has no index 1 and throws ArrayIndexOutOfBoundsException.
        Bitmap bitmap = base64ToBitmap(mainWebSaveBitmapResult.getImgStr().split(",")[1]); // 将base64字符串转换为Bitmap
        saveBitmap(bitmap); // 将Bitmap保存为图片文件
    }
    /**
     * Decodes standard Base64, then the image bytes; BitmapFactory returns null when the bytes are
     * not a decodable image.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT); // 将base64字符串解码为字节数组
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length); // 将字节数组转换为Bitmap
    }
    /**
     * Writes the bitmap as a PNG into the shared image collection through MediaStore and shows a
     * toast for the outcome. Exceptions are only printed.
     */
    public void saveBitmap(Bitmap bitmap) {
        try {
            ContentValues contentValues = new ContentValues();
            // The millisecond prefix keeps names distinct, for example 1234code.png.
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + "code.png");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // RELATIVE_PATH exists only from Android 10, so older versions use the collection's
            // default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (TextUtils.isEmpty(uri.toString())) {
                Tools.showToast(this,"保存失败");
                return;
            }
            // try-with-resources closes the stream after compress; the quality value 100 has no
            // effect for lossless PNG.
            try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                    Tools.showToast(this,"保存成功");
                } else {
                    Tools.showToast(this,"保存失败");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Acts on this screen's title. "注册" logs in with type 2 using the ID card number and password
     * from the page; "报名" leaves the screen the same way toLast does. Any other title ignores the
     * call.
     */
    @JavascriptInterface public void toNext(String str){
        System.out.println("------------ web to next str is " + str);
        MainWebResult mainWebResult = new Gson().fromJson(str,MainWebResult.class);
        if("注册".equalsIgnoreCase(title)){
            login(2,mainWebResult.getIdCardNo(),mainWebResult.getPwd());
        } else if("报名".equalsIgnoreCase(title)){
            if(toHome){
                Intent intent = new Intent(this, MainActivity.class);
                // 配置启动模式参数
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // 清除目标Activity之上的所有Activity

                startActivity(intent);  // 启动Activity
                finish();  // 销毁当前Activity实例
            } else {
                finish();  // 销毁当前Activity实例
            }
        }
    }

    /**
     * Starts the payment page for the URL in the page's JSON and waits on request code 2000, where
     * onActivityResult loads the URL it returns.
     */
    @JavascriptInterface public void signupAlipay(String str){
        System.out.println("------------ web signupAlipay url is " + str);
        MainWebResult mainWebResult = new Gson().fromJson(str, MainWebResult.class);
        Intent intent = new Intent(MainWebActivity.this, H5PayActivity.class);
        Bundle extras = new Bundle();
        extras.putString("url", mainWebResult.getUrl());
        intent.putExtras(extras);
        startActivityForResult(intent, 2000);
    }

    /**
     * Saves the parsed PayModel on the application object and handles only the CHANNEL_ALIMINIPAY
     * channel, in any case. Other channels do nothing.
     */
    @JavascriptInterface public void signupPay(String str){
        System.out.println("------------ web signupAlipay url is " + str);
        PayModel payModel = new Gson().fromJson(str, PayModel.class);
        MyApplication.getInstance().setPayModel(payModel);
        if(payModel.getChannel().equalsIgnoreCase("CHANNEL_ALIMINIPAY")){
            if(checkAliPayInstalled(this)) {
                // PaymentH5Return.capture receives this WebView before the payment request is
                // sent.
                PaymentH5Return.capture(this, webView);
                payAliPay(payModel.getPayData());
            } else {
                Tools.showToast(this,"系统检测未安装支付宝，请安装支付宝后完成支付");
            }
        }
    }

    /**
     * Wraps the channel's JSON payload in a UnifyPayRequest and hands it to UnifyPayPlugin. An
     * ActivityNotFoundException is only printed.
     */
    private void payAliPay(String payData){
        UnifyPayRequest request = new UnifyPayRequest();
        request.payChannel = "04";  // 支付通道代码
        request.payData = payData;  // 渠道原生报文，json格式

        try {
            UnifyPayPlugin.getInstance(this).sendPayRequest(request);
        } catch (ActivityNotFoundException e) {
            System.out.println("--------------------未安装支付宝");
        }
    }
    /*
     * 判断是否安装支付宝
     */
    public static boolean checkAliPayInstalled(Context context) {
        // Resolves a view Intent for the wallet's URI scheme; a non-null component means some
        // installed app handles it.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        boolean flag = componentName != null;
        return flag;
    }
    /**
     * Logs in through the encrypted API and, on code 0, stores the user and opens MainActivity.
     * The call is asynchronous: the loading dialog opens here and closes in either callback.
     */
    public void login(int type,String st1,String st2) {
        System.out.println("st1 is " + st1);

        mDialog = LoadDialogUtils.createLoadingDialog(this, "");

        String ts = "" + System.currentTimeMillis();
        // The per-request AES key comes from the timestamp: the md5 of "0" plus ts, cut to its
        // first 16 characters. For a 32-character hex digest, substring(0, 16) keeps the first
        // half.
        String mixedString = EncryptUtils.md5("0" + ts);
        String substring16 = mixedString.substring(0, 16);

        // The response converter is built with the same 16-character key that encrypts the request
        // body.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(substring16))
                .build();

        PostRequest_Interface postRequest_interface = retrofit.create(PostRequest_Interface.class);

        // The account and password go with uid 0 and an empty smsCode. type selects the login
        // kind, and toNext passes 2.
        Map<String ,Object> map = new HashMap<>();

        map.put("account",st1);
        map.put("smsCode","");
        map.put("type",type);
        map.put("pwd",st2);
        map.put("uid",0);


        Gson gson = new Gson();
        String mapJson =  gson.toJson(map);
        String encryptionParameters = Tools.JsonToAesParams(mapJson, substring16);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),encryptionParameters);

        Call<LoginResult> call = postRequest_interface.loginV1("0",
                URLUtils.APP_NAME, URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(this),ts, "0",body);
        call.enqueue(new Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                //关闭进度条
                LoadDialogUtils.closeDialog(mDialog);
                if (response.body() != null) {
                    // The code string is parsed as an int, and only 0 counts as success. A null
                    // body closes the dialog and does nothing else.
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        System.out.println("response is " + response.body().toString());

                        // The user is stored first, so the getLoginUser call right after already
                        // sees the new id for the crash report.
                        Tools.setLoginUser(getApplicationContext(),response);
                        CrashReport.setUserId(Tools.getLoginUser(MainWebActivity.this).getId());
                        Intent intent = new Intent();
                        intent.setClass(MainWebActivity.this, MainActivity.class);
                        startActivity(intent);
                    } else {
                        Tools.resultErrorMessage(response,MainWebActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {
                //关闭进度条
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(MainWebActivity.this);
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        Tools.getPersistentObject();
    }
    /**
     * Only logs the new orientation; the page layout is left to the WebView.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            System.out.println("进入横屏");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            System.out.println("恢复竖屏");
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is swallowed for both down and up events, so hardware back never leaves
        // this screen. Exits go through backBtnClicked, toLast or toNext.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            return true;
        } return super.dispatchKeyEvent(event);
    }

    /**
     * Resumes the WebView paused in onPause, sends a heartbeat and checks whether the login token
     * has expired.
     */
    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        WebSocketService.sendMessage(WebSocketService.HEART,"MainWebActivity onResume",null,-1);
        Tools.checkTokenExpiry(this);

    }


    @Override
    protected void onPause() {
        WebSocketService.sendMessage(WebSocketService.HEART,"MainWebActivity onPause",null,-1);
        super.onPause();
        // webView may be null here, because backBtnClicked destroys and clears it before
        // finishing.
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the loopback server if it is still serving, so port 8080 is released when the
        // screen goes away.
        if (server != null) {
            server.stop();
            server = null;
        }
        super.onDestroy();
    }


    /**
     * Handler for the title bar's back button. With toHome it returns to MainActivity as toLast
     * does; otherwise it destroys the WebView, clears the field and finishes.
     */
    public void backBtnClicked(View v) {
        WebSocketService.sendMessage(WebSocketService.HEART,"MainWebActivity backBtn OnClick",null,-1);
        if(toHome){
            Intent intent = new Intent(this, MainActivity.class);
            // 配置启动模式参数
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // 清除目标Activity之上的所有Activity

            startActivity(intent);  // 启动Activity
            finish();  // 销毁当前Activity实例
            return;
        }
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
        finish();
    }

    /**
     * Created on the main thread together with the activity, so handleMessage runs there and can
     * touch the WebView and the server. Messages with what == 1 carry a map holding progress as a
     * string from 0 to 100, the public URL and the local file path.
     */
    private Handler handler = new Handler() {
        // Time of the last progress report passed to the page; 0 lets the next message through the
        // throttle.
        private long lastJsCallTime = 0;
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                HashMap<String, String> hashMap = (HashMap<String, String>) msg.obj;

                String progress = hashMap.get("progress");
                String upload_video_path = hashMap.get("upload_video_path");
                String local_video_path  = hashMap.get("local_video_path");

                // 资源释放也放在同一个地方
                if(progress.equalsIgnoreCase("100")) {
                    // Completion (100) resets the throttle so the final report passes, and it
                    // starts a loopback server on port 8080 that serves the uploaded file from
                    // local storage.
                    lastJsCallTime = 0;
                    server = new LocalHttpServer(8080,local_video_path);
                    try {
                        server.start();
                        Log.d("LocalHttpServer", "Server started on port 8080");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other progress value stops a running server, so a server from an earlier
                    // upload does not keep running while a new upload reports progress.
                    if(server != null) {
                        System.out.println("--------server stop");
                        server.stop();
                        server = null;
                    }
                }

                // 只处理JS调用
                long currentTime = System.currentTimeMillis();
                // Reports at most once every 500 ms. With messages at 1000, 1300 and 1600 ms, the
                // first and last reach the page and the middle one is dropped. The 100 message
                // always passes, because the reset above sets the last time to 0.
                if (currentTime - lastJsCallTime >= 500) { // 500ms throttle
                    lastJsCallTime = currentTime;

                    try {
                        // 用JSONObject构造安全的JSON字符串
                        JSONObject json = new JSONObject();
                        // progress goes to the page as a number, localUrl is the loopback server's
                        // address, and ossUrl is the object's public URL.
                        json.put("progress", Integer.parseInt(progress));
                        json.put("localUrl", "http://127.0.0.1:8080");
                        json.put("ossUrl" , upload_video_path);

                        // 最终传递给JS的字符串
                        String jsString = "'" + json.toString().replace("'", "\\'") + "'";

                        // JS调用
                        String js = "syncVideoProgress(" + jsString + ")";
                        // The JSON is wrapped in single quotes with each ' escaped as \', so
                        // syncVideoProgress receives it as one string argument.
                        webView.evaluateJavascript(js, value -> {});
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Starts an upload of the file at video_url. It asks the server for short-lived storage
     * credentials, stores them, then uploads on a new thread. A non-zero code or a network failure
     * calls Tools.getToken instead, and no upload starts.
     */
    public void getOSS(Context context, String video_url) {
        WebSocketService.sendMessage(WebSocketService.HEART,"MainWebActivity /api/app/v1/oss/stsInfo ",null,-1);
        System.out.println("usermodel is " + Tools.getLoginUser(context));

        String ts = "" + System.currentTimeMillis();
        // Here the AES key is the first 16 characters of md5(token + ts), where login uses "0" in
        // place of the token.
        String mixedString = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + ts);
        String substring16 = mixedString.substring(0, 16);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(substring16))
                .build();
        PostRequest_Interface postRequest_interface = retrofit.create(PostRequest_Interface.class);
        Map<String ,Object> map = new HashMap<>();
        map.put("uid",Tools.getLoginUser(context).getId());

        Gson gson = new Gson();
        String mapJson =  gson.toJson(map);
        String encryptionParameters = Tools.JsonToAesParams(mapJson, substring16);


        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),encryptionParameters);
        System.out.println("getSignature(context,time) is " + Tools.getSignature(context,ts));


        // The token, app name, key id, environment, version, ts and a signature that
        // Tools.getSignature builds from ts go along with the encrypted uid body.
        Call<StsInfoResult> call = postRequest_interface.stsInfo(Tools.getLoginUser(context).getToken(),
                Tools.getAppName(context),URLUtils.AccessKeyId,URLUtils.ENV,
                Tools.getVersionName(context),ts,Tools.getSignature(context,ts),body);

        call.enqueue(new Callback<StsInfoResult>() {
            @Override
            public void onResponse(Call<StsInfoResult> call, Response<StsInfoResult> response) {
                if (response.body() != null) {
                   if (Integer.parseInt(response.body().getCode()) == 0) {
                       // The credentials are handled on a new thread because uploadFile blocks
                       // until the upload ends, and Retrofit delivers onResponse on the main
                       // thread.
                       new Thread(new Runnable() {
                           @Override
                           public void run() {
                               WebSocketService.sendMessage(WebSocketService.HEART,"MainWebActivity /api/app/v1/oss/stsInfo success ",null,-1);
                               System.out.println("getOSS is " + response.body().getData());
                               SharedPreferences sharedPreferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
                               SharedPreferences.Editor editor = sharedPreferences.edit();

                               editor.putString("accessKeyId", response.body().getData().getAccessKeyId());
                               editor.putString("accessKeySecret", response.body().getData().getAccessKeySecret());
                               editor.putString("expiration", response.body().getData().getExpiration());
                               editor.putString("requestId", response.body().getData().getRequestId());
                               editor.putString("securityToken", response.body().getData().getSecurityToken());
                               editor.putString("bucket", response.body().getData().getBucket());
                               editor.putString("endpoint", response.body().getData().getEndpoint());
                               editor.putString("url", response.body().getData().getUrl());

                               // commit writes synchronously, so the values read back just below,
                               // and in uploadFile, are the ones from this response.
                               editor.commit();

                               String accessKeyId = sharedPreferences.getString("accessKeyId", "");
                               String accessKeySecret = sharedPreferences.getString("accessKeySecret", "");
                               String expiration = sharedPreferences.getString("expiration", "");
                               String requestId = sharedPreferences.getString("requestId", "");
                               String securityToken = sharedPreferences.getString("securityToken", "");

                               String savePath = context.getFilesDir().getPath();
                               System.out.println("-------------video_url is " + video_url);
                               // The user's id becomes the folder part of the object key built in
                               // uploadFile.
                               uploadFile(context,accessKeyId,accessKeySecret,securityToken, Tools.getLoginUser(MainWebActivity.this).getId()+"",video_url);
                           }
                       }).start();
                   } else {
                       // A non-zero code is reported as a heartbeat and the token is refreshed
                       // through Tools.getToken; the file is not uploaded.
                       WebSocketService.sendMessage(WebSocketService.HEART,"MainWebActivity /api/app/v1/oss/stsInfo error "+ response.body().getCode(),null,-1);
                       Tools.getToken(context);
                       return;
                   }
                }
            }

            @Override
            public void onFailure(Call<StsInfoResult> call, Throwable t) {
                WebSocketService.sendMessage(WebSocketService.HEART,"MainWebActivity /api/app/v1/oss/stsInfo onFailure "+t,null,-1);
                Tools.getToken(context);
                return;
            }
        });

    }


    /**
     * 使用STS临时凭证上传文件，并通过handler同步上传进度。
     */
    public void uploadFile(Context context, final String accessKeyId, final String accessKeySecret, final String securityToken, final String id, String local_video_path) {
        // Builds an OSS client from the STS credentials, records the object's URL and the local
        // path in fields, and uploads the file while blocking the calling thread. Progress below
        // 100 and the final 100 reach the page through handler messages; a failure reaches it
        // through syncVideoUploadError.
        WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS,"MainWebActivity UPLOAD_OSS",null,-1);
        SharedPreferences sharedPreferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE);

        // Endpoint, bucket and public URL come from the values saved by getOSS, falling back to
        // the URLUtils constants.
        String endpoint = sharedPreferences.getString("endpoint", URLUtils.ENDPOINT);
        String bucket = sharedPreferences.getString("bucket", URLUtils.BUCKET);
        String url = sharedPreferences.getString("url", URLUtils.OSSURL);

        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId,accessKeySecret,securityToken);

        // 60-second connection and socket timeouts, up to 5 concurrent requests, and 3 retries for
        // a failed request.
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(60 * 1000); // 连接超时
        conf.setSocketTimeout(60 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(3); // 失败后最大重试次数
        OSSClient oss = new OSSClient(context, endpoint, credentialProvider, conf);

        ObjectMetadata metadata = new ObjectMetadata();

            // 设置Header。
            metadata.setHeader("x-oss-object-acl", "public-read");


        final String savePath = local_video_path;



        System.out.println("-------------savePath is " + savePath);
        // 完整的文件路径
        String fullPath = savePath;

        // 找到最后一个斜杠的位置
        int slashIndex = fullPath.lastIndexOf("/");

        // 使用substring方法截取文件名
        String fileName = fullPath.substring(slashIndex + 1);

        // For a path ending in /temp_videos/upload_video_123.mp4 and id 42, fileName is
        // upload_video_123.mp4 and the object key is OSSNAME + "42/upload_video_123.mp4".
        // upload_video_path is the stored url plus "/" and that key. A path without '/' gives
        // lastIndexOf -1, so the whole path is used as the name.
        String endUrl = "/"+ URLUtils.OSSNAME + id + "/" + fileName;
        upload_video_path = url + endUrl;
        // The local path is kept in the field so the handler can serve the same file once the
        // upload finishes.
        this.local_video_path = savePath;

        System.out.println("-------------uploadUrl is " + upload_video_path);

        // 构造上传请求。
        PutObjectRequest put = new PutObjectRequest(bucket, URLUtils.OSSNAME + id + "/" + fileName,savePath);
        // The metadata carries a header that sets the uploaded object's ACL to public-read.
        put.setMetadata(metadata);



        // 设置上传进度回调。
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
               // Only partial progress is sent from here; 100 comes only from onSuccess, so the
               // page sees completion only after the upload succeeds. The product is computed in
               // long before the cast: 3,000,000 of 12,000,000 bytes gives 300,000,000 /
               // 12,000,000 = 25.
               if (currentSize < totalSize) {
                   int progress = (int) (100 * currentSize / totalSize);

                   Message msg = new Message();
                   HashMap<String, String> hashMap = new HashMap<String, String>();
                   hashMap.put("progress",""+progress);
                   hashMap.put("upload_video_path",upload_video_path);
                   hashMap.put("local_video_path",MainWebActivity.this.local_video_path);
                   msg.obj = hashMap;
                   msg.what = 1;

                   // The message captures the field values at send time, and the handler reads
                   // them from the map instead of from the fields.
                   handler.sendMessage(msg);

               }
            }
        });
        // The task is stored before the wait below, so userLeaveH5Status can cancel it from the
        // bridge thread.
        uploadTask = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                System.out.println("上传成功：" + result.getETag());


                Message msg = new Message();
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("progress","100");
                hashMap.put("upload_video_path",upload_video_path);
                hashMap.put("local_video_path",MainWebActivity.this.local_video_path);
                msg.obj = hashMap;
                msg.what = 1;

                handler.sendMessage(msg);

                System.out.println("上传完成-------------------finished®");
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                System.out.println("------------------上传失败");
                // The page call is posted to the main thread, where WebView calls belong.
                runOnUiThread(() -> {
                    webView.evaluateJavascript("syncVideoUploadError('上传失败')", value -> {});
                });
                // 请求异常。
                if (clientExcepion != null) {
                    // 本地异常，如网络异常等。
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常。
                    System.out.println("服务端错误: " + serviceException.getRawMessage());
                }
            }
        });

        // Blocks until success or failure. This code runs on the thread started in getOSS, not on
        // the main thread.
        uploadTask.waitUntilFinished(); // 阻塞等待上传完成。

    }

    /**
     * Called when the page reports that the user left: it stops the loopback server and cancels an
     * upload that has not been cancelled yet.
     */
    @JavascriptInterface public void userLeaveH5Status(String str) {
        System.out.println("---------------userLeaveH5Status");
        if(server != null) {
            server.stop();
            server = null;
        }
        if(uploadTask != null && !uploadTask.isCanceled()) {
            uploadTask.cancel();
        }
    }
    /**
     * Stops any server for the previous video, then opens the video chooser; the pick comes back
     * under request code 3000.
     */
    @JavascriptInterface public void h5GetAlbumVideo(String str) {
        System.out.println("---------------h5GetAlbumVideo");
        if(server != null) {
            System.out.println("--------server stop");
            server.stop();
            server = null;
        }
        takeVideo();
    }

    /**
     * Only logs; fullscreen video is handled by onShowCustomView.
     */
    @JavascriptInterface public void fullscreen() {
        System.out.println("---------------fullscreen");
    }

    /**
     * WebViewClient that passes http and https URLs to the Alipay SDK's PayTask interceptor and
     * drops other schemes.
     */
    private class MyWebViewClient extends WebViewClient {
        private static final String TAG = "ContentValues";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 如果不是http或https协议，可以为特殊处理(一般跳转支付宝时会有intent://的特殊协议)，否则部分app会调不起来
            if (!(url.startsWith("http") || url.startsWith("https"))) {
                return true;
            }
            // payInterceptorWithUrl decides whether the URL is a payment page. When it is, the SDK
            // takes over and onPayResult reports the outcome.
            PayTask alipay = new PayTask(MainWebActivity.this);
            //获取当前的支付结果
            boolean isIntercepted = alipay.payInterceptorWithUrl(url, true, new H5PayCallback() {
                @Override
                public void onPayResult(final H5PayResultModel result) {
                    final String url = result.getReturnUrl();
                    // 判断resultCode为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if ("8000".equals(result.getResultCode())) {
                        Log.e(TAG, "shouldOverrideUrlLoading: 订单正在处理...");
                    } else if ("4000".equals(result.getResultCode())) {
                        // 订单支付失败
                        Log.e(TAG, "shouldOverrideUrlLoading: 支付失败");
                    } else if ("5000".equals(result.getResultCode())) {
                        // 重复请求
                        Log.e(TAG, "shouldOverrideUrlLoading: 用户重复请求");
                    } else if ("6001".equals(result.getResultCode())) {
                        // 用户中途取消
                        Log.e(TAG, "shouldOverrideUrlLoading: 用户中途取消");
                        // A user cancel (6001) sets RESULT_OK with an empty extras bundle and goes
                        // back, on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Intent intent = new Intent();
                                Bundle data = new Bundle();

                                intent.putExtras(data);
                                setResult(RESULT_OK, intent);
                                onBackPressed(); // 返回上一级界面
                            }
                        });
                    } else if ("6002".equals(result.getResultCode())) {
                        // 网络连接出错
                        Log.e(TAG, "shouldOverrideUrlLoading: 网络出错");
                    } else if ("6004".equals(result.getResultCode())) {
                        // 支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态
                        Log.e(TAG, "shouldOverrideUrlLoading: 支付结果未知");
                    } else if ("9000".equals(result.getResultCode())) {
                        // 支付成功，取决于后台的异步通知结果
                        Log.e(TAG, "result.getResultCode(): " + result.getResultCode());
                        Log.e(TAG, "url1: " + url);
                        // Success (9000) loads the return URL when the SDK gave one; the other
                        // codes are only logged.
                        if (!TextUtils.isEmpty(url)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.loadUrl(url);
                                }
                            });

                        }

                    }
                }
            });

            // A URL the SDK did not intercept is loaded here. true is returned in every case, so
            // the WebView never navigates on its own.
            if (!isIntercepted) {
                view.loadUrl(url);
            }
            return true;
        }
    }
}
