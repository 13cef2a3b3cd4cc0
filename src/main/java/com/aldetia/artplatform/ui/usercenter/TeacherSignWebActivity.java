/*
 * Hosts a web page in a WebView and exposes this activity to its script as the object "android",
 * so the page can drive native steps: registration and login, photo capture for uploads, payment,
 * QR scanning, saving a ticket image and logging out. Intent extras set the title, the start URL,
 * whether the title bar is hidden and where leaving should go. Bridge methods start child
 * activities with request codes 1000 (camera), 1999 (QR scanner) and 2000 (H5 payment), and
 * onActivityResult sends each result back to the page, either through a pending file-chooser
 * callback or by loading a URL. cameraType, imageUri and the two upload callbacks are shared
 * between the bridge, the chooser hooks and the result handler, so the page must set the camera
 * type before it opens a file input. toHome decides whether leaving returns to MainActivity with
 * the activities above it cleared, or just finishes.
 */
package com.aldetia.artplatform.ui.usercenter;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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

import com.aldetia.artplatform.BuildConfig;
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
import com.aldetia.artplatform.ui.utils.camera.CameraActivity;
import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.google.gson.Gson;
import com.tencent.bugly.crashreport.CrashReport;

import io.github.xudaojie.qrcodelib.CaptureActivity;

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

public class TeacherSignWebActivity extends BaseActivity {

    /**
     * The WebView from the layout; backBtnClicked destroys it and sets it to null when toHome is
     * false.
     */
    WebViewMod webView;
    /**
     * Both come from intent extras; title also selects the branch taken in toNext ("注册" or "报名").
     */
    private String title,url;
    /**
     * When true, the whole title bar layout is set to GONE.
     */
    private boolean hide;
    //返回时是否跳转到首页
    private boolean toHome = false;
    //报名传递类型，0人脸拍照，1身份证正面，2无蒙层，3身份证反面
    private int cameraType = 0;
    /**
     * Loading dialog shown while login's request runs, and closed in both of its callbacks.
     */
    private Dialog mDialog;
    /**
     * Set by takePhoto before the camera starts, and used in the result handlers as the fallback
     * when the camera returns RESULT_OK without data.
     */
    private Uri imageUri;
    // 文件上传回调
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Pending callback from the older openFileChooser hooks; chooseBelow completes it and then
     * clears it.
     */
    private ValueCallback<Uri> mUploadCallbackBelow;
    private WebView	mWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        toHome = getIntent().getBooleanExtra("toHome",false);
        System.out.print("-------------------- url is " + url.toString());
        hide = getIntent().getBooleanExtra("hide", false);

        RelativeLayout web_title_layout = (RelativeLayout) findViewById(R.id.web_title_layout);
        if (hide) web_title_layout.setVisibility(View.GONE);
        TextView web_title_text = (TextView) findViewById(R.id.web_title_text);
        web_title_text.setText(title);
        // Heartbeat message sent through WebSocketService, as also done in onResume, onPause and
        // backBtnClicked.
        WebSocketService.sendMessage(WebSocketService.HEART,"TeacherSign web onCreate",null,-1);
        webView = (WebViewMod) findViewById(R.id.webview);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();  // 证书错误时拒绝加载
            }
        };
        webView.setWebViewClient(webViewClient);
        // Android调用Js方法里面的参数全部都是一个实体类，由于Js是弱类型语言，这里定义String类型即可
        webView.addJavascriptInterface(this, "android");
        // 使Web网页支持JavaScript交互
        webView.getSettings().setJavaScriptEnabled(true);
        //垂直滚动条显示
        webView.setScrollContainer(true);
        webView.setVerticalScrollBarEnabled(true);
        //水平滚动条不显示
        webView.setHorizontalScrollBarEnabled(false);
        //是否在webview载入图片前自动调整图片和webview的适应比例
        webView.getSettings().setLoadWithOverviewMode(true);
        //是否开启DOM storage API功能，开启LocalStorage存储功能,默认为false
        webView.getSettings().setDomStorageEnabled(true);
        //是否阻止网络图像
        webView.getSettings().setBlockNetworkImage(false);
        //缓存模式
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        //调试版本开启网页调试
        if(BuildConfig.IS_DEBUG) WebViewMod.setWebContentsDebuggingEnabled(true);
        // 使Web网页支持手机屏幕
        webView.getSettings().setUseWideViewPort(true);
        // Pages loaded over HTTPS may not load any HTTP sub-resources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        String userAgent = webView.getSettings().getUserAgentString();

        // All chooser entry points save their callback and open the custom camera. Accept type and
        // capture mode are only logged, so any file input on the page always leads to a photo.
        webView.setWebChromeClient(new WebChromeClient() {
            private void openFileChooser(ValueCallback<Uri> valueCallback) {
                Log.e("WangJ", "运行方法 openFileChooser-1");
                mUploadCallbackBelow = valueCallback;
                takePhoto();
            }

            // These overloads carry no @Override because they are not part of the public
            // WebChromeClient API; each one funnels into the private single-argument version.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                Log.e("WangJ", "运行方法 openFileChooser-2" + " (acceptType: " + acceptType + ")");
                openFileChooser(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                Log.e("WangJ", "运行方法 openFileChooser-3" + " (acceptType: " + acceptType + "; capture: " + capture + ")");
                openFileChooser(valueCallback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.e("WangJ", "运行方法 onShowFileChooser");
                mUploadCallbackAboveL = filePathCallback;
                takePhoto();
                return true;
            }
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
            }
        });
        webView.getSettings().setUserAgentString(userAgent + ";\u00a0ArtPlatform");
        webView.loadUrl(url);
    }

    @JavascriptInterface
    public void scanQR(String result) {
        // Opens the QR capture screen; the scanned text comes back under request code 1999. The
        // argument from the page is not used.
        Intent openCameraIntent = new Intent(this, CaptureActivity.class);
        startActivityForResult(openCameraIntent, 1999);
    }

    private void takePhoto() {
        System.out.println("------------------------takePhoto");
        String saveDir = Environment.getExternalStorageDirectory() + File.separator
                + Environment.DIRECTORY_PICTURES + File.separator;
        // "hh" is a 12-hour clock, so a photo taken at 14:05:09 gets the suffix _020509, the same
        // as one taken at 02:05:09 on that day.
        String name = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        // Kept in the field so the result handlers can report this file when the camera returns no
        // Intent.
        imageUri = Uri.fromFile(new File(saveDir + name));
        Intent openCameraIntent = new Intent(this, CameraActivity.class);
        // 蒙层类型
        if(cameraType == 0) {
            openCameraIntent.putExtra("MongolianLayerType", CameraActivity.MongolianLayerType.RENLIAN);
            openCameraIntent.putExtra("cameraType", "1");
        }
        else if(cameraType == 1) {
            openCameraIntent.putExtra("MongolianLayerType", CameraActivity.MongolianLayerType.IDCARD_POSITIVE);
            openCameraIntent.putExtra("cameraType", "2");
        }
        else if(cameraType == 2) {
            openCameraIntent.putExtra("MongolianLayerType", CameraActivity.MongolianLayerType.NULL);
            openCameraIntent.putExtra("cameraType", "2");
        }
        else if(cameraType == 3) {
            openCameraIntent.putExtra("MongolianLayerType", CameraActivity.MongolianLayerType.IDCARD_NEGATIVE);
            openCameraIntent.putExtra("cameraType", "2");
        }

        // 蒙层的图片  如果没有可以为空
        openCameraIntent.putExtra("maskUrl", "");
        // 摄像头清晰度
        openCameraIntent.putExtra("cameraDefinition", "2");
        // 拍照界面风格
        openCameraIntent.putExtra("page", 1);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Code 1000 is matched in onActivityResult to complete whichever upload callback is
        // pending.
        startActivityForResult(openCameraIntent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("--------------------onActivityResult requestCode is " + requestCode);
        // The older-API callback is checked first; only one of the two is expected to be pending,
        // because each chooser hook sets only its own field.
        if (requestCode == 1000) {
            if (mUploadCallbackBelow != null) {
                chooseBelow(resultCode, data);
            } else if (mUploadCallbackAboveL != null) {
                chooseAbove(resultCode, data);
            }
        } else if (requestCode == 2000) {
            if (data != null) {
                // H5PayActivity returns a URL under "result"; a blank or missing value leaves the
                // page unchanged.
                String payUrl = data.getStringExtra("result");
                if(payUrl != null && !payUrl.trim().isEmpty())
                    webView.loadUrl(payUrl);
                System.out.println("--------------" + data.getStringExtra("result"));
            }
        } else if (requestCode == 1999) {
            if(data != null) {
                String qrResult = data.getStringExtra("result");
                if(qrResult != null && !qrResult.trim().isEmpty()) {
                    System.out.println("-------------- 1999 result is " + data.getStringExtra("result"));
                    // 转义后再放入JS字符串，避免扫码内容被当作脚本执行
                    String escaped = qrResult.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");
                    webView.loadUrl("javascript:scanQRResult('" + escaped + "')");
                }
            } else {
                // With no result Intent, as when the scanner is closed, the page receives the
                // literal text 'null' and cannot tell it apart from a scanned "null".
                webView.loadUrl("javascript:scanQRResult('null')");
            }
        }
    }

    /**
     * Completes the older single-URI callback. OK with an Intent uses its data URI, or null if it
     * has none. OK without an Intent uses imageUri from takePhoto. Any other result code sends
     * null.
     */
    private void chooseBelow(int resultCode, Intent data) {
        Log.e("WangJ", "返回调用方法--chooseBelow");
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    Log.e("WangJ", "系统返回URI："+uri.toString());
                    mUploadCallbackBelow.onReceiveValue(uri);
                } else mUploadCallbackBelow.onReceiveValue(null);
            } else {
                Log.e("WangJ", "自定义结果："+imageUri.toString());
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }
        } else {
            mUploadCallbackBelow.onReceiveValue(null);
        }
        // Cleared so the next chooser starts fresh and this callback is not answered twice.
        mUploadCallbackBelow = null;
    }

    /**
     * Same decision as chooseBelow, but wraps the result in a one-element array for the
     * Lollipop-style callback, for example {imageUri} when the camera returns no Intent.
     */
    private void chooseAbove(int resultCode, Intent data) {
        Log.e("WangJ", "返回调用方法--chooseAbove " + data);
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    Uri[] uris = new Uri[]{uri};
                    for (int i = 0, j = uris.length; i < j; i++) {
                        Log.e("WangJ", "系统返回URI："+uris[i].toString());
                    }
                    mUploadCallbackAboveL.onReceiveValue(uris);
                } else mUploadCallbackAboveL.onReceiveValue(null);
            } else {
                Log.e("WangJ", "自定义结果："+imageUri.toString());
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            }
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        mUploadCallbackAboveL = null;
    }

    /**
     * Broadcasts a media-scan request for imageUri so the saved photo shows up in the gallery;
     * this happens on every OK result, even when the returned URI differs.
     */
    private void updatePhotos() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }

    /**
     * Page-driven exit. With toHome, CLEAR_TOP brings an existing MainActivity forward and removes
     * the activities above it before this one finishes.
     */
    @JavascriptInterface
    public void toLast(String result) {
        System.out.println("--------------toLast");
        if(toHome) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else finish();
    }

    @JavascriptInterface
    public void toPayBounce(String result) {
        System.out.println("--------------toPayBounce is");
        Intent intent = new Intent();
        intent.setClass(this, TeacherSignWebActivity.class);
        intent.putExtra("hide",true);
        intent.putExtra("title","支付");
        intent.putExtra("toHome",true);
        String uid = Tools.getLoginUser(this).getId();
        // uid, org code and secret key are passed through EncryptUtils.encodeToString; only the
        // secret key has '=' removed, and vt is the current time down to the hour (yyyyMMddHH).
        intent.putExtra("url", URLUtils.ORDER_SY + "?uid=" + EncryptUtils.encodeToString(uid) + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo) + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(this).getSecretKey()).replace("=", "") + "&type=" + URLUtils.APP_NAME + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH"));
        startActivity(intent);
    }

    /**
     * 报名传递类型
     */
    @JavascriptInterface
    public void setCameraType(String result) {
        System.out.println("--------------setCameraType is" + result);
        // The value is read by the next takePhoto; text that is not an integer throws
        // NumberFormatException on the bridge thread and leaves cameraType unchanged.
        cameraType = Integer.parseInt(result);
    }

    @JavascriptInterface
    public void fuyiPay(String result) {
        System.out.println("--------------fuyiPay is" + result);
        // Only the url field of the JSON is used; it opens in a new instance of this activity with
        // the title bar visible and toHome set.
        FuyiPayResult fuyi = new Gson().fromJson(result,FuyiPayResult.class);
        Intent intent = new Intent();
        intent.setClass(this, TeacherSignWebActivity.class);
        intent.putExtra("hide",false);
        intent.putExtra("title","支付");
        intent.putExtra("toHome",true);
        intent.putExtra("url", fuyi.getUrl());
        startActivity(intent);
    }

    @JavascriptInterface
    public void saveTicketPic(String result) {
        System.out.println("--------------saveTicketPic is" + result);
        MainWebSaveBitmapResult pic = new Gson().fromJson(result,MainWebSaveBitmapResult.class);
        // imgStr is expected to be a data URL; the text after the first comma is decoded, so
        // "data:image/png;base64,AAAA" yields "AAAA". A string without a comma throws
        // ArrayIndexOutOfBoundsException.
        saveBitmap(base64ToBitmap(pic.getImgStr().split(",")[1]));
    }

    /**
     * BitmapFactory returns null when the bytes are not a decodable image.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Inserts a new PNG entry into the shared image collection and writes the bitmap into it,
     * showing a success or failure toast. Any exception, including a null entry from insert, ends
     * in the catch with the failure toast.
     */
    public void saveBitmap(Bitmap bm) {
        try {
            ContentValues values = new ContentValues();
            //filename是新的文件名
            values.put(MediaStore.Video.Media.DISPLAY_NAME, System.currentTimeMillis()+"code.png");
            //要保存的文件类型
            values.put(MediaStore.Video.Media.MIME_TYPE, "image/png");
            // RELATIVE_PATH exists only from Android 10 (Q); older versions store the image in the
            // collection's default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (TextUtils.isEmpty(uri.toString()))
            {
                Tools.showToast(this,"保存失败");
                return;
            }

            // try-with-resources closes the stream even if compress throws; PNG ignores the
            // quality value of 100.
            try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                boolean result = bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                if (result) {
                    Tools.showToast(this,"保存成功");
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
    public void toNext(String result) {
        System.out.println("------------ web to next str is " + result);
        MainWebResult mainWeb = new Gson().fromJson(result, MainWebResult.class);
        // A "注册" page logs in with type 2 using the ID card number and password from the JSON. A
        // "报名" page leaves the same way toLast does. Any other title does nothing.
        if(title.equalsIgnoreCase("注册")) {
            login(2,mainWeb.getIdCardNo(),mainWeb.getPwd());
        } else if(title.equalsIgnoreCase("报名")) {
            if(toHome) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else finish();
        }
    }

    @JavascriptInterface
    public void signupAlipay(String result) {
        System.out.println("------------ web signupAlipay url is " + result);
        MainWebResult mainWeb = new Gson().fromJson(result, MainWebResult.class);
        // The payment page URL goes to H5PayActivity; its result under request code 2000 is loaded
        // back into this WebView.
        Intent intent = new Intent(this, H5PayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", mainWeb.getUrl());
        intent.putExtras(bundle);
        startActivityForResult(intent, 2000);
    }

    @JavascriptInterface
    public void signupPay(String result) {
        System.out.println("------------ web signupAlipay url is " + result);
        PayModel payModel = new Gson().fromJson(result, PayModel.class);
        // The model is stored on the application object before paying, so other screens can read
        // it after the payment app returns.
        MyApplication.getInstance().setPayModel(payModel);
        // Only the CHANNEL_ALIMINIPAY channel is handled; any other channel is stored but no
        // payment starts.
        if (payModel.getChannel().equalsIgnoreCase("CHANNEL_ALIMINIPAY")) {
            if(checkAliPayInstalled(this)) {
                // PaymentH5Return.capture runs before the payment request is sent.
                PaymentH5Return.capture(this, webView);
                payAliPay(payModel.getPayData());
            } else Tools.showToast(this, "系统检测未安装支付宝，请安装支付宝后完成支付");
        }
    }

    @JavascriptInterface
    public void returnToLoginPage(String result) {
        //删除本地记录用户数据
        SharedPreferences sp = getSharedPreferences("userData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("account");
        editor.remove("id");
        editor.remove("name");
        editor.remove("idCardNo");
        editor.remove("secretKey");
        editor.remove("token");
        editor.remove("tokenTime");
        editor.remove("tokenExpiryTime");
        editor.commit();
        MyApplication.getInstance().setWebIdEntityNumber("");
        MyApplication.getInstance().setWebPhone("");
        // 删除保存的信息
        if(MyApplication.getInstance().getMyExam() != null) {
            if (MyApplication.getInstance().getMyExam().getStepJsonModel() != null) {
                Tools.deleteFile(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl()
                        .substring(MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().lastIndexOf("/")+1) + ".txt");
            }
            Tools.deleteFile(URLUtils.SAVEPATH + "/persistentObject.txt");
        }
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Sends the payment data to UnifyPayPlugin on the payChannel set here; if no app can handle
     * the request, the ActivityNotFoundException is only logged.
     */
    private void payAliPay(String url){
        UnifyPayRequest msg = new UnifyPayRequest();
        msg.payChannel = "04";
        msg.payData = url;
        try {
            UnifyPayPlugin.getInstance(this).sendPayRequest(msg);
        } catch (ActivityNotFoundException e) {
            System.out.println("--------------------未安装支付宝");
        }
    }

    // 判断是否安装支付宝app
    public static boolean checkAliPayInstalled(Context context) {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    /**
     * 登陆
     */
    public void login(int loginType, String account, String pwd) {
        System.out.println("st1 is " + account);
        mDialog = LoadDialogUtils.createLoadingDialog(this,"");
        String vt = System.currentTimeMillis()+"";
        String secretKey = EncryptUtils.md5("0" + vt);
        String key = secretKey.substring(0,16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(key))
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String,Object> p = new HashMap<>();
        p.put("account",account);
        p.put("smsCode","");
        p.put("type",loginType);
        p.put("pwd", pwd);
        // uid 0 and an empty smsCode are sent because this is a password login with no session
        // yet.
        p.put("uid",0);
        Gson gson = new Gson();
        String paramsStr = gson.toJson(p);
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, Tools.JsonToAesParams(paramsStr, key));
        // vt is passed along with the request so the server can derive the same key from it.
        Call<LoginResult> call = request.loginV1(0+"",URLUtils.APP_NAME,URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(this),vt,"0",body);
        call.enqueue(new Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                LoadDialogUtils.closeDialog(mDialog);
                // A null body, such as an HTTP error, only closes the dialog. A code that is not
                // numeric throws from parseInt, while code 0 means success.
                if (response.body() != null) {
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        System.out.println("response is " + response.body().toString());
                        // 保存登录用户信息到本地
                        Tools.setLoginUser(getApplicationContext(), response);
                        CrashReport.setUserId(Tools.getLoginUser(TeacherSignWebActivity.this).getId());
                        Intent intent = new Intent();
                        intent.setClass(TeacherSignWebActivity.this, MainActivity.class);
                        startActivity(intent);
                    } else {
                        Tools.resultErrorMessage(response, TeacherSignWebActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {
                LoadDialogUtils.closeDialog(mDialog);
                // Network or conversion failures close the dialog and show the connection-failure
                // message.
                Tools.connectFailure(TeacherSignWebActivity.this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, including after returning from the camera,
        // scanner or payment screens.
        Tools.getPersistentObject();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Every back-key event is consumed, down and up alike, so the system back action never
        // runs here; the page's toLast and the title bar button are the ways out.
        if (event.getKeyCode() == event.KEYCODE_BACK) {

            return true;

        }

        return super.dispatchKeyEvent(event);

    }
    @Override
    public void onResume() {
        // Resumes the WebView's timers and script after onPause paused them; the token expiry
        // check runs each time the screen comes back.
        super.onResume();
        webView.onResume();
        WebSocketService.sendMessage(WebSocketService.HEART,"TeacherSign web onResume",null,-1);
        Tools.checkTokenExpiry(this);
    }
    @Override
    protected void onPause() {
        WebSocketService.sendMessage(WebSocketService.HEART,"TeacherSign web onPause",null,-1);
        super.onPause();
        // Null check needed because backBtnClicked may already have destroyed and cleared the
        // WebView.
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Mirrors toLast. Only the non-toHome path destroys the WebView before finishing; with toHome,
     * the WebView is left for normal activity teardown.
     */
    public void backBtnClicked(View view) {
        WebSocketService.sendMessage(WebSocketService.HEART,"TeacherSign web backBtn OnClick",null,-1);
        if(toHome) {
            Intent intent = new Intent(TeacherSignWebActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            if (webView != null) {
                webView.destroy();
            }
            webView = null;
            finish();
        }
    }


    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String urlString) {
            if(!urlString.startsWith("http") && !urlString.startsWith("https")) {
                return true;
            }
            // 支持当前页面的支付方式，H5支付sdk回调结果
            final PayTask task = new PayTask(TeacherSignWebActivity.this);
            boolean isIntercepted = task.payInterceptorWithUrl(
                    urlString, true, new H5PayCallback() {

                        @Override
                        public void onPayResult(H5PayResultModel result) {
                            // 支付结果返回给H5页面
                            final String url = result.getReturnUrl();
                            if ("8000".equals(result.getResultCode())) {
                                Log.e("ContentValues", "shouldOverrideUrlLoading: 订单正在处理...");
                            } else if ("4000".equals(result.getResultCode())) {
                                Log.e("ContentValues", "shouldOverrideUrlLoading: 支付失败");
                            } else if ("5000".equals(result.getResultCode())) {
                                Log.e("ContentValues", "shouldOverrideUrlLoading: 用户重复请求");
                            } else if ("6001".equals(result.getResultCode())) {
                                // 用户中途取消支付，返回上一页
                                Log.e("ContentValues", "shouldOverrideUrlLoading: 用户中途取消");
                                runOnUiThread(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      Intent intentData = new Intent();
                                                      Bundle bundle = new Bundle();
                                                      intentData.putExtras(bundle);
                                                      setResult(-1, intentData);
                                                      onBackPressed();
                                                  }
                                              });
                            } else if ("6002".equals(result.getResultCode())) {
                                Log.e("ContentValues", "shouldOverrideUrlLoading: 网络出错");
                            } else if ("6004".equals(result.getResultCode())) {
                                Log.e("ContentValues", "shouldOverrideUrlLoading: 支付结果未知");
                            } else if ("9000".equals(result.getResultCode())) {
                                // 支付成功，加载returnUrl
                                Log.e("ContentValues", "result.getResultCode(): " + result.getResultCode());
                                Log.e("ContentValues", "url1: " + url);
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

            // 未被支付SDK拦截则继续加载该URL
            if (!isIntercepted) {
                view.loadUrl(urlString);
            }
            return true;
        }
    }

}
