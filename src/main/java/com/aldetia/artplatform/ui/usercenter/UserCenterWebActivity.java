/*
 * Hosts a web page in a WebView and connects it to native features. The page calls the methods
 * exposed to JavaScript as "android" to leave the screen, open payment pages, pick or capture
 * photos for file inputs, record video, save a base64 image to the gallery, and sign in after
 * registration. The launch extras url, title, hide and toHome set up each instance, and toHome
 * makes the leave paths in toLast, toNext and backBtnClicked bring MainActivity to the front
 * instead of only finishing. Other activities are started for a result, and their results come
 * back through onActivityResult by request code: 1000 for file-chooser picks, 2000 for the H5
 * payment page and 9090 for video recording. Results reach the page either through the stored
 * WebView file callback or through a loaded URL or javascript: call.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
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

import com.aldetia.artplatform.MainActivity;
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

public class UserCenterWebActivity extends BaseActivity {

    private WebView mWebView;

    private String url;
    private String title;
    /**
     * When true, the title bar is hidden; toPayBounce opens new instances with this set.
     */
    private boolean hide;
    /**
     * Loading dialog created by login and closed in both the success and the failure callback of
     * the network call.
     */
    private Dialog mDialog;

    /** Web视图 */
    WebViewMod webView;

    /**
     * File Uri that takePhoto passes as EXTRA_OUTPUT to the camera activity; chooseBelow and
     * chooseAbove report it when a RESULT_OK comes back without an Intent, and updatePhotos
     * broadcasts it.
     */
    private Uri imageUri;
    /**
     * Pending multi-file callback from onShowFileChooser; it must be answered once and then set to
     * null so the WebView can show a chooser again.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Pending single-Uri callback from the openFileChooser overloads; onActivityResult checks it
     * before the multi-file one.
     */
    private ValueCallback<Uri> mUploadCallbackBelow;

    /**
     * Read from the launch extras; decides whether leaving the screen also starts MainActivity
     * with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private boolean toHome = false;

    /**
     * Set by the page through setCameraType; takePhoto maps 0 to 3 to a mask type, and any other
     * value falls back to camera type "1" with no mask.
     */
    private int cameraType = 0;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("---------------------fileChooserParams getAcceptTypes is " + "新的web view");

        // 设置窗体
        setContentView(R.layout.activity_web);

        // The url extra is required: it is dereferenced for logging below and then loaded, so
        // launching without it throws before the page appears.
        title = this.getIntent().getStringExtra("title");
        url = this.getIntent().getStringExtra("url");
        toHome = this.getIntent().getBooleanExtra("toHome", false);
        System.out.print("-------------------- url is " + url.toString());

        hide = this.getIntent().getBooleanExtra("hide", false);

        RelativeLayout top = (RelativeLayout) findViewById(R.id.web_title_layout);

        if (hide) {
            top.setVisibility(View.GONE);
        }

        TextView title_main_txt = (TextView) findViewById(R.id.web_title_text);
        title_main_txt.setText(title);

        //心跳
        WebSocketService.sendMessage(WebSocketService.HEART, "MainWebActivity onCreate", null, -1);

        // A missing permission only shows the dialog; the page still loads, and takePhoto and
        // setCameraType check again when they are used.
        boolean permission = super.checkPermissionForWeb();
        if (!permission) {
            //未获取到权限
            super.showPermissionDialogForWeb();
        }

        webView = (WebViewMod) findViewById(R.id.webview);

        //WebView加载web资源
        webView.setWebViewClient(new WebViewClient()  {
            // 证书校验失败时不继续加载
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });

        // Every @JavascriptInterface method of this activity becomes callable from page scripts as
        // window.android; these calls run on the WebView bridge thread, not the main thread.
        webView.addJavascriptInterface(this, "android");

        webView.getSettings().setJavaScriptEnabled(true);

        //支持内容重新布局
        webView.setScrollContainer(true);

        //允许垂直滚动条
        webView.setVerticalScrollBarEnabled(true);
        //禁止水平滚动条
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setLoadWithOverviewMode(true);

        //支持DomStorage
        webView.getSettings().setDomStorageEnabled(true);
        //允许加载网络图片
        webView.getSettings().setBlockNetworkImage(false);
        //扩大比例的缩放
        webView.getSettings().setUseWideViewPort(true);

        //混合内容使用兼容模式，https h5 中的 http 脚本不加载
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // The default agent is read before it is replaced, so the marker appended below extends it
        // instead of replacing it.
        String oldUserAgent = webView.getSettings().getUserAgentString();

        webView.setWebChromeClient(new WebChromeClient() {

            // All three openFileChooser overloads store the single-Uri callback and open the same
            // picker; onShowFileChooser does the same for the array callback.
            private void openFileChooser(ValueCallback<Uri> valueCallback) {
                Log.e("WebUpload", "运行方法 openFileChooser-1");
                mUploadCallbackBelow = valueCallback;
                takePhoto();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                Log.e("WebUpload", "运行方法 openFileChooser-2 (acceptType: " + acceptType + ")");
                openFileChooser(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                Log.e("WebUpload", "运行方法 openFileChooser-3 (acceptType: " + acceptType + "; capture: " + capture + ")");
                openFileChooser(valueCallback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                Log.e("WebUpload", "运行方法 onShowFileChooser");
                System.out.println("---------------------fileChooserParams getFilenameHint is " + fileChooserParams.getFilenameHint());
                mUploadCallbackAboveL = filePathCallback;
                takePhoto();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

        // Page scripts can find the appended "ArtPlatform" token in navigator.userAgent and tell
        // that they run inside the app.
        webView.getSettings().setUserAgentString(oldUserAgent + ";\u00a0ArtPlatform");
        // 加载地址
        webView.loadUrl(url);
    }

    @JavascriptInterface
    public void onStartRecordVideo(String body) {
        System.out.println("----------------------onStartRecordVideo is " + body.toString());
        Intent intent = new Intent(UserCenterWebActivity.this, UploadRecordActivity.class);
        String uri = body.trim().replace("{", "").replace("}","").replace("\"", "");
        intent.putExtra("videoPath", uri);
        startActivityForResult(intent, 9090);
    }

    /**
     * Opens a chooser whose main choice is a gallery pick and whose extra choice is the in-app
     * camera; both answer to request code 1000.
     */
    private void takePhoto() {

        // Without permission, any pending callback is answered with null and cleared, so the
        // page's file input finishes and can be tapped again.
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

        String IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;
        // hh is the 12-hour field, so the name has the form IMG_yyyyMMdd_hhmmss.jpg with hours 01
        // to 12, for example IMG_20xx0101_030507.jpg for both 03:05:07 and 15:05:07.
        String fileName = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";//照片命名
        File out = new File(IMAGE_FILE_LOCATION, fileName);
        imageUri = Uri.fromFile(out);

        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        String cameraTypeStr = "1";
        CameraWebActivity.MongolianLayerType mongolianLayerType = null;

        Intent scanIntent = new Intent(this, CameraWebActivity.class);
        // Mapping: 0 gives "1" and RENLIAN, 1 gives "2" and IDCARD_POSITIVE, 2 gives "2" and NULL,
        // 3 gives "2" and IDCARD_NEGATIVE; any other value keeps "1" with a null layer type.
        if (cameraType == 0) {
            cameraTypeStr = "1";
            mongolianLayerType = CameraWebActivity.MongolianLayerType.RENLIAN;
        } else if (cameraType == 1) {
            cameraTypeStr = "2";
            mongolianLayerType = CameraWebActivity.MongolianLayerType.IDCARD_POSITIVE;
        } else if (cameraType == 2) {
            cameraTypeStr = "2";
            mongolianLayerType = CameraWebActivity.MongolianLayerType.NULL;
        }else if (cameraType == 3) {
            cameraTypeStr = "2";
            mongolianLayerType = CameraWebActivity.MongolianLayerType.IDCARD_NEGATIVE;
        }else {
            cameraTypeStr = "1";
        }

        // The same settings go both into the intent extras and into the MyApplication singleton,
        // so either source gives the camera activity matching values.
        scanIntent.putExtra("cameraType", cameraTypeStr);//相机
        scanIntent.putExtra("maskUrl", "");//蒙板URL
        scanIntent.putExtra("cameraDefinition", "1");//清晰度
        scanIntent.putExtra("page", 1);//第几页照片
        scanIntent.putExtra("MongolianLayerType", mongolianLayerType);
        scanIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        MyApplication.getInstance().setCameraType(cameraTypeStr);//相机
        MyApplication.getInstance().setMaskUrl("");//蒙板URL
        MyApplication.getInstance().setCameraDefinition("1");//清晰度
        MyApplication.getInstance().setPage(1);//第几页照片
        MyApplication.getInstance().setmMongolianLayerType(mongolianLayerType);

        // EXTRA_INITIAL_INTENTS puts the camera activity next to the apps that handle ACTION_PICK,
        // and the chosen one returns under request code 1000.
        Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "选择方式");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{scanIntent});
        startActivityForResult(chooserIntent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only one callback is answered per result, and the single-Uri one wins if both happen to
        // be set.
        if (requestCode == 1000) {
            if (null != mUploadCallbackBelow) {
                chooseBelow(resultCode, data);
            } else if (null != mUploadCallbackAboveL) {
                chooseAbove(resultCode, data);
            }
        } else if (requestCode == 2000 && data != null) {
            String retrunUrl = data.getStringExtra("result");
            if (retrunUrl != null && !retrunUrl.trim().isEmpty()) {
                webView.loadUrl(retrunUrl);
            }
            System.out.println("--------------" + data.getStringExtra("result"));
        } else if (requestCode == 9090 && data != null) {
            Uri uridata = data.getData();
            System.out.println("--------------------uridata is " + uridata.toString());
            if (uridata.toString() != null && !uridata.toString().equalsIgnoreCase("")) {
                getRecordVideoData(uridata.toString());
            }
        }
    }

    /**
     * str is placed unescaped between single quotes in a javascript: URL, so it must not contain a
     * single quote or backslash, or the script call changes.
     */
    public void getRecordVideoData(String str) {
        System.out.println("-------------------getRecordVideoData ");
        webView.loadUrl("javascript:getRecordVideoData('" + str + "')");
    }

    /**
     * Cases: RESULT_OK with an Intent holding a Uri reports that Uri (gallery pick); RESULT_OK
     * with an Intent but no Uri reports null; RESULT_OK with no Intent reports imageUri (camera
     * wrote to EXTRA_OUTPUT); any other result code reports null. The callback is cleared
     * afterwards in every case.
     */
    private void chooseBelow(int resultCode, Intent data) {
        Log.e("WebUpload", "返回调用方法--chooseBelow");
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (data != null) {
                // 这里是针对从文件中选图片的返回处理
                Uri result = data.getData();
                if (result != null) {
                    Log.e("WebUpload", "系统返回URI：" + result.toString());
                    mUploadCallbackBelow.onReceiveValue(result);
                } else {
                    mUploadCallbackBelow.onReceiveValue(null);
                }
            } else {
                Log.e("WebUpload", "自定义结果：" + imageUri.toString());
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }
        } else {
            mUploadCallbackBelow.onReceiveValue(null);
        }
        mUploadCallbackBelow = null;
    }

    /**
     * Same decision table as chooseBelow, but each Uri is wrapped in a one-element array, as the
     * multi-file callback expects.
     */
    private void chooseAbove(int resultCode, Intent data) {
        Log.e("WebUpload", "返回调用方法--chooseAbove " + data);
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (data != null) {
                // 这里是针对从文件中选图片的返回处理
                Uri result = data.getData();
                if (result != null) {
                    Uri[] results = new Uri[]{result};
                    for (int i = 0; i < results.length; i++) {
                        Log.e("WebUpload", "系统返回URI：" + results[i].toString());
                    }
                    mUploadCallbackAboveL.onReceiveValue(results);
                } else {
                    mUploadCallbackAboveL.onReceiveValue(null);
                }
            } else {
                Log.e("WebUpload", "自定义结果：" + imageUri.toString());
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            }
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        mUploadCallbackAboveL = null;
    }

    /**
     * Sends a media-scan broadcast for imageUri after every RESULT_OK, including gallery picks
     * where that file may not have been written.
     */
    private void updatePhotos() {
        // 该广播即使多发（即选取照片成功时也发送）也没有关系，只是唤醒系统刷新媒体文件
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        UserCenterWebActivity.this.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void toLast(String str) {
        System.out.println("--------------toLast");

        if (toHome) {
            Intent a = new Intent(this, MainActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought to the
            // front and the activities above it are finished.
            a.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(a);
            finish();
        } else {
            finish();
        }
    }

    @JavascriptInterface
    public void toPayBounce(String str) {
        System.out.println("--------------toPayBounce is");

        Intent intent = new Intent();
        intent.setClass(UserCenterWebActivity.this, UserCenterWebActivity.class);
        intent.putExtra("hide", true);
        intent.putExtra("title", "支付");
        intent.putExtra("toHome", true);

        String acountID = Tools.getLoginUser(UserCenterWebActivity.this).getId();
        intent.putExtra("url", URLUtils.ORDER_SY + "?"
                + "uid=" + EncryptUtils.encodeToString(acountID)
                + "&fromSource=android_app"
                + "&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo)
                + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(UserCenterWebActivity.this).getSecretKey()).replace("=", "")
                + "&type=" + URLUtils.APP_NAME
                + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH"));

        startActivity(intent);
    }

    /** 设置拍照框的类型 */
    @JavascriptInterface
    public void setCameraType(String body) {
        System.out.println("--------------setCameraType is" + body);

        cameraType = Integer.parseInt(body);

        boolean permission = super.checkPermissionForWeb();
        if (!permission) {
            Tools.showToast(this, "请重新进入本页面同意权限后使用");
        }
    }

    @JavascriptInterface
    public void fuyiPay(String body) {
        System.out.println("--------------fuyiPay is" + body);

        FuyiPayResult fuyiPayResult = new Gson().fromJson(body, FuyiPayResult.class);

        Intent intent = new Intent();
        intent.setClass(UserCenterWebActivity.this, UserCenterWebActivity.class);
        intent.putExtra("hide", false);
        intent.putExtra("title", "支付");
        intent.putExtra("toHome", true);
        intent.putExtra("url", fuyiPayResult.getUrl());

        startActivity(intent);
    }

    @JavascriptInterface
    public void saveTicketPic(String body) {
        System.out.println("--------------saveTicketPic is" + body);

        MainWebSaveBitmapResult mainWebSaveBitmapResult = new Gson().fromJson(body, MainWebSaveBitmapResult.class);
        String imageString = mainWebSaveBitmapResult.getImgStr();
        String[] imgs = imageString.split(",");
        Bitmap bitmap = base64ToBitmap(imgs[1]);

        saveBitmap(bitmap);
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and
     * BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image.
     */
    public static Bitmap base64ToBitmap(String base64Data) {

        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

    }

    /**
     * Inserts a new MediaStore image row named with the current milliseconds plus "code.png" and
     * streams the bitmap into it as PNG; the quality argument 100 has no effect on lossless PNG.
     * Any exception, including a null Uri from insert or a null bitmap, ends in the catch and
     * shows the failure toast.
     */
    public void saveBitmap(Bitmap bm) {

        try {

            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.DISPLAY_NAME,System.currentTimeMillis() + "code.png");

            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

            // RELATIVE_PATH only exists from Android Q, so older versions use MediaStore's default
            // location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }

            Uri safeuri= getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (TextUtils.isEmpty(safeuri.toString())) {
                Tools.showToast(this,"保存失败");

                return;

            }
            // try-with-resources closes the output stream whether or not compress succeeds.
            try (OutputStream outputStream = getContentResolver().openOutputStream(safeuri)) {
                if (bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                    Tools.showToast(this,"保存成功");//保存到相册成功
                } else {
                    Tools.showToast(this,"保存失败");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Tools.showToast(this,"保存失败");
        }
    }

    @JavascriptInterface
    public void toNext(String body) {
        System.out.println("------------ web to next str is " + body);

        MainWebResult mainWebResult = new Gson().fromJson(body, MainWebResult.class);

        if (title.equalsIgnoreCase("注册")) {
            login(2, mainWebResult.getIdCardNo(), mainWebResult.getPwd());
        } else if (title.equalsIgnoreCase("报名")) {
            if (toHome) {
                Intent a = new Intent(this, MainActivity.class);
                a.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(a);
                finish();
            } else {
                finish();
            }
        }
    }

    @JavascriptInterface
    public void signupAlipay(String body) {
        System.out.println("------------ web signupAlipay url is " + body);

        MainWebResult mainWebResult = new Gson().fromJson(body, MainWebResult.class);

        Intent intent = new Intent(this, H5PayActivity.class);
        Bundle extras = new Bundle();
        extras.putString("url", mainWebResult.getUrl());
        intent.putExtras(extras);
        startActivityForResult(intent, 2000);
    }

    @JavascriptInterface
    public void signupPay(String body) {
        System.out.println("------------ web signupAlipay url is " + body);

        PayModel payModel = new Gson().fromJson(body, PayModel.class);
        MyApplication.getInstance().setPayModel(payModel);

        if (payModel.getChannel().equalsIgnoreCase("CHANNEL_ALIMINIPAY")) {
            if (checkAliPayInstalled(this)) {
                PaymentH5Return.capture(this, webView);
                payAliPay(payModel.getPayData());
            } else {
                Tools.showToast(UserCenterWebActivity.this, "系统检测未安装支付宝，请安装支付宝后完成支付");
            }
        }
    }

    /**
     * The unified pay plugin gets the page's payData as is; if no activity handles the request,
     * the ActivityNotFoundException is only logged.
     */
    private void payAliPay(String payDataStr) {
        UnifyPayRequest payRequest = new UnifyPayRequest();
        payRequest.payChannel = "04";
        payRequest.payData = payDataStr;

        //跳转支付页面
        try {
            UnifyPayPlugin.getInstance(this).sendPayRequest(payRequest);
        }catch (ActivityNotFoundException anfe){
            System.out.println("--------------------未安装支付宝");
        }
    }

    /**
     * Returns true when some installed activity resolves an ACTION_VIEW intent for the alipays:
     * scheme.
     */
    public static boolean checkAliPayInstalled(Context context) {

        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    /** 报名登录 */
    public void login(int type, String st1, String st2 ) {

        System.out.println("st1 is " + st1);

        mDialog = LoadDialogUtils.createLoadingDialog(UserCenterWebActivity.this, "");

        String st = System.currentTimeMillis() + "";
        String pwdkey = EncryptUtils.md5("0" + st).substring(0, 16);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(pwdkey))
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> params = new HashMap<>();
        params.put("account", st1);
        params.put("smsCode", "");
        params.put("type", type);
        params.put("pwd", st2);
        params.put("uid", 0);

        String postBodyText = new Gson().toJson(params);
        RequestBody body = RequestBody.create(//表示请求正文的类型
                MediaType.parse("application/json; charset=utf-8"),//将传过来的String类型json,转换为utf-8
                Tools.JsonToAesParams(postBodyText, pwdkey));

        Call<LoginResult> call = request.loginV1("0",
                URLUtils.APP_NAME,
                URLUtils.AccessKeyId,
                URLUtils.ENV,
                Tools.getVersionName(this),
                st,
                "0",
                body);

        call.enqueue(new Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {

                // Retrofit on Android delivers enqueue callbacks on the main thread, so the dialog
                // can be closed here directly. A null body only closes the dialog, and a code
                // field that is not an integer makes parseInt throw.
                LoadDialogUtils.closeDialog(mDialog);

                if (response.body() != null) {
                    if (Integer.parseInt(response.body().getCode()) == 0) {

                        System.out.println("response is " + response.body().toString());

                        //数据保存
                        Tools.setLoginUser(getApplicationContext(), response);

                        CrashReport.setUserId(Tools.getLoginUser(UserCenterWebActivity.this).getId());

                        //前往首页
                        Intent intent = new Intent();
                        intent.setClass(UserCenterWebActivity.this, MainActivity.class);
                        startActivity(intent);

                    } else {
                        Tools.resultErrorMessage(response, UserCenterWebActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {

                LoadDialogUtils.closeDialog(mDialog);

                Tools.connectFailure(UserCenterWebActivity.this);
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

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // 屏蔽返回按钮
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();

        webView.onResume();

        //心跳
        WebSocketService.sendMessage(WebSocketService.HEART, "MainWebActivity onResume", null, -1);

        Tools.checkTokenExpiry(UserCenterWebActivity.this);
    }

    @Override
    protected void onPause() {

        //心跳
        WebSocketService.sendMessage(WebSocketService.HEART, "MainWebActivity onPause", null, -1);

        super.onPause();

        webView.onPause();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith("http") && !url.startsWith("https")) {//其他协议不加载
                return true;
            } else {//http和https协议开头的交给支付宝拦截处理

                PayTask task = new PayTask(UserCenterWebActivity.this);
                //尝试拦截支付宝H5支付
                boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                    @Override
                    public void onPayResult(final H5PayResultModel result) {
                        final String url = result.getReturnUrl();
                        // resultCode 为 "9000" 代表支付成功
                        if ("8000".equals(result.getResultCode())) {
                            Log.e(ContentValues.TAG, "shouldOverrideUrlLoading: 订单正在处理...");
                        } else if ("4000".equals(result.getResultCode())) {
                            Log.e(ContentValues.TAG, "shouldOverrideUrlLoading: 支付失败");
                        } else if ("5000".equals(result.getResultCode())) {
                            Log.e(ContentValues.TAG, "shouldOverrideUrlLoading: 用户重复请求");
                        } else if ("6001".equals(result.getResultCode())) {
                            Log.e(ContentValues.TAG, "shouldOverrideUrlLoading: 用户中途取消");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);
                                    UserCenterWebActivity.this.onBackPressed();
                                }
                            });

                        } else if ("6002".equals(result.getResultCode())) {
                            Log.e(ContentValues.TAG, "shouldOverrideUrlLoading: 网络出错");
                        } else if ("6004".equals(result.getResultCode())) {
                            Log.e(ContentValues.TAG, "shouldOverrideUrlLoading: 支付结果未知");
                        } else if ("9000".equals(result.getResultCode())) {
                            Log.e(ContentValues.TAG, "result.getResultCode(): " + result.getResultCode());
                            Log.e(ContentValues.TAG, "url1: " + url);
                            if (!TextUtils.isEmpty(url)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //支付完跳转界面
                                        view.loadUrl(url);
                                    }
                                });
                            }
                        }

                    }

                });

                // 未被支付宝拦截时正常加载
                if (!isIntercepted) {
                    view.loadUrl(url);
                }
                return true;
            }
        }
    }

    /** 返回 */
    public void backBtnClicked(View v) {

        //心跳
        WebSocketService.sendMessage(WebSocketService.HEART, "MainWebActivity backBtn OnClick", null, -1);

        if (toHome) {
            Intent a = new Intent(this, MainActivity.class);
            a.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(a);
            finish();
        } else {
            finish();
        }
    }

}
