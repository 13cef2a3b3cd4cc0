/*
 * Shows an offline-training web page and exposes this activity to its script as "android", so the
 * page drives navigation, payment, login, camera mode and image saving through the
 * @JavascriptInterface methods. File inputs go through takePhoto, which keeps the WebView's
 * pending callback and opens a chooser of gallery picker plus CameraWebActivity under request code
 * 1000; onActivityResult then passes the resulting Uri back to that callback. The cameraType
 * field, set by the page beforehand, selects the camera overlay. Payments either reopen this
 * activity on a payment URL or start H5PayActivity under code 2000, whose returned URL is loaded
 * into the WebView.
 */
package com.aldetia.artplatform.ui.offlineTraining;

import android.annotation.SuppressLint;
import android.app.Dialog;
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

public class OfflineTrainingWebActivity extends BaseActivity {
    /**
     * Read from the "hide" extra; when true the title bar layout is set to GONE.
     */
    private boolean hide;
    private String title;
    private String url;
    WebViewMod webView;
    /**
     * Pending WebView upload callbacks, one for the single-Uri form and one for the array form.
     * Each is answered once with onReceiveValue and then set to null, either in takePhoto's
     * permission branch or in chooseBelow/chooseAbove.
     */
    private ValueCallback<Uri> mUploadCallbackBelow;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    private Uri imageUri;
    /**
     * When true, every exit path (toLast, backBtnClicked, toNext under the 报名 title) restarts
     * OfflineTrainingActivity with CLEAR_TOP before finishing, instead of only finishing; the
     * payment launchers below always open their page with it set.
     */
    private boolean toHome = false;
    /**
     * Set by the page through setCameraType and read by takePhoto; the default 0 means an upload
     * before any setCameraType call gets the RENLIAN layer.
     */
    private int cameraType = 0;
    /**
     * Loading dialog created by login and closed in both Retrofit callbacks.
     */
    private Dialog mDialog;
    private WebView mWebView;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // title also selects the branch in toNext, where it is dereferenced, so it must be present
        // whenever the page can call toNext.
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        toHome = getIntent().getBooleanExtra("toHome", false);

        // url must be present in the launching Intent: it is dereferenced here and loaded at the
        // end of onCreate.
        System.out.print("-------------------- url is " + url.toString());

        hide = getIntent().getBooleanExtra("hide", false);
        RelativeLayout web_title_layout = findViewById(R.id.web_title_layout);
        if (hide) {
            web_title_layout.setVisibility(View.GONE);
        }

        TextView web_title_text = findViewById(R.id.web_title_text);
        web_title_text.setText(title);

        // Lifecycle points are reported over WebSocketService as HEART messages; onResume, onPause
        // and backBtnClicked send the same kind of message.
        WebSocketService.sendMessage(WebSocketService.HEART,"TrainingWebActivity onCreate", null, -1);

        // Permission is only requested here; takePhoto checks again and answers the upload with
        // null if it is still missing.
        if (!super.checkPermissionForWeb()) {
            super.showPermissionDialogForWeb();
        }


        webView = (WebViewMod) findViewById(R.id.webview);

        // 证书校验失败时中止加载
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });

        // Page script reaches this activity as window.android; only methods annotated
        // @JavascriptInterface are callable, and the WebView invokes them on its own background
        // thread, not the UI thread.
        webView.addJavascriptInterface(this, "android");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollContainer(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);//水平不显示滚动条
        webView.getSettings().setLoadWithOverviewMode(true);


        webView.getSettings().setDomStorageEnabled(true);  //支持
        webView.getSettings().setBlockNetworkImage(false); //解决图片不加载问题
        // With setLoadWithOverviewMode above, the page is laid out at its viewport width and
        // zoomed out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);

        //兼容模式加载混合内容
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);



        // The default agent is read before any change and extended just before loading with a
        // no-break space and "ArtPlatform", so the first request already carries the suffix.
        String ua = webView.getSettings().getUserAgentString();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            // Every legacy openFileChooser overload ends here: it stores the single-Uri callback
            // and starts the shared photo flow. These overloads are not part of the public
            // WebChromeClient API and are only reached on older WebView versions that look them
            // up.
            private void openFileChooser(ValueCallback<Uri> valueCallback) {
                Log.e("ChooserLog", "运行方法 openFileChooser-1");
                mUploadCallbackBelow = valueCallback;
                takePhoto();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                Log.e("ChooserLog", "运行方法 openFileChooser-2 (acceptType: " + acceptType + ")");
                openFileChooser(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                Log.e("ChooserLog", "运行方法 openFileChooser-3 (acceptType: " + acceptType + "; capture: " + capture + ")");
                openFileChooser(valueCallback);
            }

            // Returning true tells the WebView this client now owns filePathCallback and will
            // answer it later, in chooseAbove or in takePhoto's permission branch.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                Log.e("ChooserLog", "运行方法 onShowFileChooser");
                mUploadCallbackAboveL = filePathCallback;
                takePhoto();
                return true;
            }

        });
        webView.getSettings().setUserAgentString(ua + ";\u00A0" + "ArtPlatform");
        // Loading starts only after the clients, settings and user agent are all in place.
        webView.loadUrl(url);
    }


    /**
     * Cancels the pending upload with null when permissions are missing; otherwise builds a target
     * Uri from the current time and opens a chooser whose main target is the gallery picker and
     * whose extra entry is CameraWebActivity, with both returning under request code 1000.
     */
    private void takePhoto() {
        if (!super.checkPermissionForWeb()) {
            if (mUploadCallbackAboveL != null) {
                mUploadCallbackAboveL.onReceiveValue(null);
                mUploadCallbackAboveL = null;
            }
            if (mUploadCallbackBelow != null) {
                mUploadCallbackBelow.onReceiveValue(null);
                mUploadCallbackBelow = null;
            }
            return;
        }

        //拍照
        String savePath = "";
        String filePath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;
        // The name comes from the current time to the second, formatted with a Locale.CHINA
        // calendar; only the Uri is made here, the file itself is not created.
        String fileName = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        File f = new File(filePath + fileName);
        imageUri = Uri.fromFile(f);

        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        Intent intentCarema = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCarema.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        // Mapping from the page-set mode: 0 gives RENLIAN with "1"; 1 gives IDCARD_POSITIVE, 2
        // gives NULL and 3 gives IDCARD_NEGATIVE, each with "2"; any other value leaves the layer
        // null and sends "1". For example setCameraType("3") yields IDCARD_NEGATIVE and "2", while
        // setCameraType("7") yields a null layer and "1".
        CameraWebActivity.MongolianLayerType mongolianLayerType = null;
        Intent openCameraIntent = new Intent(OfflineTrainingWebActivity.this, CameraWebActivity.class);
        String cameraType = "2";
        if (this.cameraType == 0) {
            mongolianLayerType = CameraWebActivity.MongolianLayerType.RENLIAN;
            cameraType = "1";
        } else if (this.cameraType == 1) {
            mongolianLayerType = CameraWebActivity.MongolianLayerType.IDCARD_POSITIVE;
        } else if (this.cameraType == 2) {
            mongolianLayerType = CameraWebActivity.MongolianLayerType.NULL;
        } else if (this.cameraType == 3) {
            mongolianLayerType = CameraWebActivity.MongolianLayerType.IDCARD_NEGATIVE;
        } else {
            cameraType = "1";
        }

        openCameraIntent.putExtra("cameraType", cameraType);
        openCameraIntent.putExtra("maskUrl", savePath);
        openCameraIntent.putExtra("cameraDefinition", "1");
        openCameraIntent.putExtra("page", 1);
        openCameraIntent.putExtra("MongolianLayerType", mongolianLayerType);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        // The same settings are also written to the MyApplication singleton, shared app-wide state
        // that keeps them until the next takePhoto overwrites them.
        MyApplication.getInstance().setCameraType(cameraType);
        MyApplication.getInstance().setMaskUrl(savePath);
        MyApplication.getInstance().setCameraDefinition("1");
        MyApplication.getInstance().setPage(1);
        MyApplication.getInstance().setmMongolianLayerType(mongolianLayerType);

        // EXTRA_INITIAL_INTENTS adds CameraWebActivity next to the picker's own targets, so
        // whichever the user picks comes back to onActivityResult with code 1000.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooserIntent = Intent.createChooser(i, "选择方式");

        //camera screen, local image selection,  camera hide button
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{openCameraIntent});
        startActivityForResult(chooserIntent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The legacy single-Uri callback takes precedence if both are set; if neither is set, the
        // result is dropped.
        if (requestCode == 1000) {
            if (mUploadCallbackBelow != null) {
                chooseBelow(resultCode, data);
            } else if (mUploadCallbackAboveL != null) {
                chooseAbove(resultCode, data);
            }
        } else if (requestCode == 2000) {
            // Code 2000 comes from the H5PayActivity started by signupAlipay; only a non-blank
            // "result" URL is loaded into the page.
            String str = data.getStringExtra("result");
            if (str != null && !str.trim().isEmpty()) {
                webView.loadUrl(str);
            }
            System.out.println("--------------" + data.getStringExtra("result"));
        }

    }

    /**
     * A gallery pick returns data holding a Uri, which is passed on; data that holds no Uri gives
     * null, not imageUri; a result with no Intent at all is taken as the camera having written to
     * imageUri; any result other than RESULT_OK gives null. The callback is cleared afterwards so
     * the next chooser starts fresh.
     */
    private void chooseBelow(int resultCode, Intent data) {
        Log.e("ChooserLog", "返回调用方法--chooseBelow");

        if (RESULT_OK == resultCode) {
            // Runs on every successful result, gallery picks included, where imageUri names the
            // camera target rather than the picked image.
            updatePhotos();
            if (data != null) {
                //从相册选择
                Uri result = data.getData();
                if (null != result) {
                    Log.e("ChooserLog", "系统返回URI：" + result.toString());
                    mUploadCallbackBelow.onReceiveValue(result);
                } else {
                    mUploadCallbackBelow.onReceiveValue(null);
                }
            } else {
                Log.e("ChooserLog", "自定义结果：" + imageUri.toString());
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }
        } else {
            mUploadCallbackBelow.onReceiveValue(null);
        }
        mUploadCallbackBelow = null;
    }

    /**
     * Same decision tree as chooseBelow, but the Uri is wrapped in a one-element array, which is
     * what the array-form callback takes; null still means no file was chosen.
     */
    private void chooseAbove(int resultCode, Intent data) {
        Log.e("ChooserLog", "返回调用方法--chooseAbove " + data);
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (data != null) {
                //从相册选择
                Uri result = data.getData();
                if (null != result) {
                    Uri[] datas = new Uri[1];
                    datas[0] = result;
                    // The array always has exactly one entry here, so this logs a single Uri.
                    for (int i = 0; i < datas.length; i++) {
                        Log.e("ChooserLog", "系统返回URI：" + datas[i].toString());
                    }
                    mUploadCallbackAboveL.onReceiveValue(datas);
                } else {
                    mUploadCallbackAboveL.onReceiveValue(null);
                }
            } else {
                Log.e("ChooserLog", "自定义结果：" + imageUri.toString());
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            }
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        mUploadCallbackAboveL = null;
    }

    /**
     * imageUri is set only by takePhoto, so the broadcast always names the most recent camera
     * target path.
     */
    private void updatePhotos() {
        // 该广播即使多发（即选取照片成功时也发送）也没有关系，只是唤醒系统刷新媒体文件
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }


    /**
     * With toHome, FLAG_ACTIVITY_CLEAR_TOP brings an existing OfflineTrainingActivity in the task
     * forward and finishes the activities above it, then this one finishes; otherwise it only
     * finishes. The str argument is ignored.
     */
    @JavascriptInterface
    public void toLast(String str) {
        System.out.println("--------------toLast");
        if (toHome) {
            Intent i = new Intent(OfflineTrainingWebActivity.this, OfflineTrainingActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else {
            finish();
        }
    }


    /**
     * Opens a new instance of this activity on the order page with the title bar hidden and toHome
     * set, so leaving the pay page returns to OfflineTrainingActivity rather than to this page.
     */
    @JavascriptInterface
    public void toPayBounce(String str) {
        System.out.println("--------------toPayBounce is");
        Intent intent = new Intent();
        intent.setClass(OfflineTrainingWebActivity.this, OfflineTrainingWebActivity.class);
        intent.putExtra("hide", true);
        intent.putExtra("title", "支付");
        intent.putExtra("toHome", true);
        String uid = Tools.getLoginUser(OfflineTrainingWebActivity.this).getId();
        // The query carries the logged-in user's id, the organisation code and the secret key,
        // each passed through EncryptUtils.encodeToString, with every '=' stripped from the key's
        // encoding only; then the app name and vt, the current time to the hour as yyyyMMddHH.
        intent.putExtra("url", URLUtils.OFFLINE_TRAINING_ORDER_SY + "?uid=" + EncryptUtils.encodeToString(uid)
                + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo)
                + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(OfflineTrainingWebActivity.this).getSecretKey()).replace("=", "")
                + "&type=" + URLUtils.APP_NAME
                + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH"));
        startActivity(intent);
    }

    @JavascriptInterface
    public void setCameraType(String str) {
        System.out.println("--------------setCameraType is" + str);
        // Non-numeric input makes parseInt throw NumberFormatException and leaves cameraType
        // unchanged; numbers outside 0 to 3 are stored and fall into takePhoto's last branch.
        cameraType = Integer.parseInt(str);
        // Missing permission only shows a toast; the new mode is kept anyway.
        if (!super.checkPermissionForWeb()) {
            Tools.showToast(OfflineTrainingWebActivity.this, "请重新进入本页面同意权限后使用");
        }
    }

    /**
     * Parses the page's JSON into FuyiPayResult and opens its url in a new instance of this
     * activity, with the title bar shown and toHome set.
     */
    @JavascriptInterface
    public void fuyiPay(String str) {
        System.out.println("--------------fuyiPay is" + str);
        Gson gson = new Gson();
        FuyiPayResult fyResult = gson.fromJson(str, FuyiPayResult.class);

        Intent intent = new Intent();
        intent.setClass(OfflineTrainingWebActivity.this, OfflineTrainingWebActivity.class);
        intent.putExtra("hide", false);
        intent.putExtra("title", "支付");
        intent.putExtra("toHome", true);
        intent.putExtra("url", fyResult.getUrl());
        startActivity(intent);
    }

    /**
     * Expects JSON whose imgStr is a data URL such as "data:image/png;base64,<data>": the string
     * is split on commas and element 1, the text after the first comma, is decoded. An imgStr
     * without a comma throws ArrayIndexOutOfBoundsException before anything is saved.
     */
    @JavascriptInterface
    public void saveTicketPic(String str) {
        System.out.println("--------------saveTicketPic is" + str);
        Gson gson = new Gson();
        MainWebSaveBitmapResult mainWebResult = gson.fromJson(str, MainWebSaveBitmapResult.class);
        String imgStr = mainWebResult.getImgStr();
        String[] parts = imgStr.split(",");
        Bitmap bitmap = base64ToBitmap(parts[1]);
        saveBitmap(bitmap);
    }

    /**
     * Base64.DEFAULT reads the standard alphabet and tolerates line breaks; bad padding throws
     * IllegalArgumentException, and bytes that are not a decodable image make decodeByteArray
     * return null.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 保存图片到图库
     * @param bitmap
     */
    public void saveBitmap(Bitmap bitmap) {
        // Inserts a MediaStore row first and then streams the PNG into it; on Android 10 (Q) and
        // later RELATIVE_PATH places it under Pictures, while earlier versions get no relative
        // path.
        try {
            ContentValues values = new ContentValues();
            // The display name is the epoch milliseconds followed by "code.png", so two saves
            // clash on name only within the same millisecond.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + "code.png");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }
            Uri insert = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (insert == null || TextUtils.isEmpty(insert.toString())) {
                Tools.showToast(OfflineTrainingWebActivity.this, "保存失败");
                return;
            }
            boolean save;
            // try-with-resources closes the stream even when compress fails; the quality of 100
            // does not matter for PNG, which is lossless.
            try (OutputStream outputStream = getContentResolver().openOutputStream(insert)) {
                save = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            }
            if (save) {
                Tools.showToast(OfflineTrainingWebActivity.this, "保存成功");
            } else {
                Tools.showToast(OfflineTrainingWebActivity.this, "保存失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Tools.showToast(OfflineTrainingWebActivity.this, "保存失败");
        }
    }


    /**
     * Branches on the page title: for 注册 it logs in as type 2 with the id-card number and password
     * from the JSON; for 报名 it leaves exactly as toLast does; any other title does nothing.
     */
    @JavascriptInterface
    public void toNext(String str) {
        System.out.println("------------ web to next str is " + str);

        Gson gson = new Gson();
        MainWebResult mainWebResult;

        mainWebResult = gson.fromJson(str, MainWebResult.class);

        if (title.equalsIgnoreCase("注册")) {
            login(2, mainWebResult.getIdCardNo(), mainWebResult.getPwd());
        }
        else if (title.equalsIgnoreCase("报名")) {
            if (toHome) {
                Intent i = new Intent(OfflineTrainingWebActivity.this, OfflineTrainingActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            } else {
                finish();
            }
        }
    }


    /**
     * Opens H5PayActivity on the url from the JSON with request code 2000; onActivityResult later
     * loads its "result" extra into this WebView.
     */
    @JavascriptInterface
    public void signupAlipay(String str) {
        System.out.println("------------ web signupAlipay url is " + str);

        Gson gson = new Gson();
        MainWebResult mainWebResult;

        mainWebResult = gson.fromJson(str, MainWebResult.class);

        Intent navigation = new Intent(OfflineTrainingWebActivity.this, H5PayActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("url", mainWebResult.getUrl());
        navigation.putExtras(bundle);
        startActivityForResult(navigation, 2000);
    }

    /**
     * The parsed PayModel is always stored on MyApplication, but payment only starts for channel
     * CHANNEL_ALIMINIPAY: the WebView is handed to PaymentH5Return.capture first, then payData is
     * sent. Other channels are stored and nothing else happens.
     */
    @JavascriptInterface
    public void signupPay(String str) {
        System.out.println("------------ web signupAlipay url is " + str);

        Gson gson = new Gson();
        PayModel payModel;

        payModel = gson.fromJson(str, PayModel.class);
        MyApplication.getInstance().setPayModel(payModel);
        if (payModel.getChannel().equalsIgnoreCase("CHANNEL_ALIMINIPAY")) {
            PaymentH5Return.capture(OfflineTrainingWebActivity.this, webView);
            payAliPay(payModel.getPayData());
        }

    }


    /**
     * Wraps the server-provided payData in a UnifyPayRequest with a fixed channel value and sends
     * it through the UnifyPayPlugin instance for this context; no pay result is handled in this
     * class.
     */
    private void payAliPay(String payData) {
        UnifyPayRequest msg = new UnifyPayRequest();
        msg.payChannel = "04";
        msg.payData = payData;
        // 调用统一接口UnifyPayPlugin支付
        UnifyPayPlugin.getInstance(this).sendPayRequest(msg);
    }


    /**
     * Runs an asynchronous login: the JSON body is encrypted with a key derived from the current
     * timestamp, and the same key is given to the response converter. On code 0 the user is stored
     * and OfflineTrainingActivity is opened; this activity is not finished.
     */
    public void login(int type, String st1, String st2) {
        System.out.println("st1 is " + st1);

        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        // 获取当前时间戳
        String currentTime = System.currentTimeMillis() + "";
        // 获取当前时间戳MD5的加密后的前面16位
        String timePassword = EncryptUtils.md5("0" + currentTime).substring(0, 16);

        // A new Retrofit is built for each call because its converter factory is created with this
        // call's timePassword.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_BASE_URL).addConverterFactory(CustomGsonConverterFactory.create(timePassword)).build();


        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        //把参数封装成Map集合对象
        Map<String, Object> map = new HashMap<>();
        // Only account, type and pwd vary; smsCode is empty and uid is 0. The map is serialised to
        // JSON and then encrypted by Tools.JsonToAesParams.
        map.put("account", st1);
        map.put("smsCode", "");
        map.put("type", type);
        map.put("pwd", st2);
        map.put("uid", 0);
        Gson gson = new Gson();
        String strMap = gson.toJson(map);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(strMap, timePassword));
        String appVersion = Tools.getVersionName(OfflineTrainingWebActivity.this);
        //调用loginV1接口，请求体已加密
        Call<LoginResult> call = request.loginV1("0", URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, appVersion, currentTime, "0", body);
        call.enqueue(new Callback<LoginResult>() {
            // Retrofit on Android delivers onResponse and onFailure on the main thread, so the
            // dialog and Intent work here runs on the UI thread.
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                LoadDialogUtils.closeDialog(mDialog);
                LoginResult rolesResp = response.body();
                // A null body, as with a non-2xx response, only closes the dialog and shows no
                // message; getCode must hold a number, or parseInt throws.
                if (rolesResp != null) {
                    if (Integer.parseInt(rolesResp.getCode()) == 0) {
                        System.out.println("response is " + rolesResp.toString());

                        // The user is stored first so that getLoginUser on the next line reads
                        // back this login's id for the crash report.
                        Tools.setLoginUser(OfflineTrainingWebActivity.this.getApplicationContext(), response);
                        // 设置Bugly用户id
                        CrashReport.setUserId(Tools.getLoginUser(OfflineTrainingWebActivity.this).getId());

                        Intent intent = new Intent();
                        intent.setClass(OfflineTrainingWebActivity.this, OfflineTrainingActivity.class);
                        startActivity(intent);
                    } else {
                        Tools.resultErrorMessage(response, OfflineTrainingWebActivity.this);
                    }
                }
            }

            // Network or conversion failures close the dialog and leave reporting to
            // Tools.connectFailure.
            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(OfflineTrainingWebActivity.this);
            }
        });

    }


    @Override
    protected void onStart() {
        super.onStart();
        Tools.getPersistentObject();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Every back-key event, both down and up, is consumed, so the hardware back key does nothing;
     * leaving goes through backBtnClicked or the page calling toLast or toNext.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The token check runs each time the page returns to the foreground, including after the
     * chooser, camera and payment screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        WebSocketService.sendMessage(WebSocketService.HEART,"TrainingWebActivity onResume", null, -1);
        Tools.checkTokenExpiry(OfflineTrainingWebActivity.this);
    }


    @Override
    protected void onPause() {
        WebSocketService.sendMessage(WebSocketService.HEART,"TrainingWebActivity onPause", null, -1);
        super.onPause();
    }

    /**
     * Has the public View-parameter signature that android:onClick needs; the exit logic is the
     * same as toLast, plus a heartbeat message.
     */
    public void backBtnClicked(View v) {
        WebSocketService.sendMessage(WebSocketService.HEART,"TrainingWebActivity backBtn OnClick", null, -1);
        if (toHome) {
            Intent i = new Intent(OfflineTrainingWebActivity.this, OfflineTrainingActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Routes navigation through the SDK's PayTask: URLs not starting with "http" are swallowed,
     * URLs the SDK takes over as payments are intercepted, and all others are loaded in this same
     * WebView.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {

            // startsWith("http") already matches https, so any URL beginning with http passes;
            // other schemes return true and are never loaded.
            if (!(url.startsWith("http") || url.startsWith("https"))) {
                return true;
            }
            /**
             * 推荐采用的新的二合一接口(payInterceptorWithUrl),只需调用一次
             */
            final PayTask task = new PayTask(OfflineTrainingWebActivity.this);
            // isIntercepted is true when the SDK handles the URL itself; the callback below fires
            // later with the pay result.
            boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                @Override
                public void onPayResult(final H5PayResultModel result) {
                    // 支付结果解析就是重写这个
                    final String url = result.getReturnUrl();
                    String resultCode = result.getResultCode();
                    // Only 6001 and 9000 lead to an action; every other code is only logged.
                    if ("8000".equals(resultCode)) {
                        Log.e("ContentValues", "shouldOverrideUrlLoading: 订单正在处理...");
                    } else if ("4000".equals(resultCode)) {
                        Log.e("ContentValues", "shouldOverrideUrlLoading: 支付失败");
                    } else if ("5000".equals(resultCode)) {
                        Log.e("ContentValues", "shouldOverrideUrlLoading: 用户重复请求");
                    } else if ("6001".equals(resultCode)) {
                        Log.e("ContentValues", "shouldOverrideUrlLoading: 用户中途取消");
                        // RESULT_OK with an empty bundle is set before onBackPressed, which is
                        // called directly, so the back-key block in dispatchKeyEvent does not stop
                        // it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                onBackPressed();
                            }
                        });
                    } else if ("6002".equals(resultCode)) {
                        Log.e("ContentValues", "shouldOverrideUrlLoading: 网络出错");
                    } else if ("6004".equals(resultCode)) {
                        Log.e("ContentValues", "shouldOverrideUrlLoading: 支付结果未知");
                    } else if ("9000".equals(resultCode)) {
                        // 支付成功后加载返回地址
                        Log.e("ContentValues", "result.getResultCode(): " + result.getResultCode());
                        Log.e("ContentValues", "url1: " + url);
                        // On 9000 the returned URL is loaded back into the view on the UI thread;
                        // an empty return URL leaves the page as it is.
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

            // 支付宝拦截支付
            if (isIntercepted) {
                // The SDK already handles this URL, so the WebView must not load it too.
                return true;
            }
            // Loading manually and returning true keeps the navigation inside this WebView instead
            // of handing it to the system.
            view.loadUrl(url);
            return true;
        }
    }

}
