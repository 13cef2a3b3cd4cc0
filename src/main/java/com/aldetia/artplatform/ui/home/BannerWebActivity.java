/*
 * Shows a web page passed in through the launching intent inside a WebView and lets the page's
 * JavaScript call this activity through an object named "android". File inputs on the page are
 * answered by a chooser that offers a gallery pick plus an in-app camera screen. The chosen or
 * captured image comes back through onActivityResult and is handed to whichever WebView upload
 * callback is pending. JavaScript calls can also open more instances of this activity for payment
 * pages, start payment flows, save a base64 image to the gallery, log in after registration, or
 * close the screen. The toHome extra, read once in onCreate, decides on each exit path whether
 * MainActivity is brought back to the top first.
 */
package com.aldetia.artplatform.ui.home;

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
import android.view.WindowManager;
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

/**
 * Each instance is configured entirely by its launching intent extras, and several bridge methods
 * below start new instances of this same class with their own extras.
 */
public class BannerWebActivity extends BaseActivity {

    /**
     * Intent title: it fills the header text and also selects the branch taken in toNext, so it
     * must match the literal titles compared there.
     */
    private String title;
    private String url;
    /**
     * When true, toLast, toNext and backBtnClicked start MainActivity with FLAG_ACTIVITY_CLEAR_TOP
     * before finishing, instead of only finishing.
     */
    private boolean toHome = false;
    WebViewMod webView;
    private Dialog mDialog;
    private WebView mWebView;
    private boolean hide;

    /**
     * Output location prepared by takePhoto. It is the fallback result when the chooser returns no
     * intent, and the file that updatePhotos asks the media scanner to index.
     */
    private Uri imageUri;
    /**
     * Pending upload callbacks. Each one is set when a chooser opens and cleared after being
     * answered, so the page can open another chooser later.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    private ValueCallback<Uri> mUploadCallbackBelow;

    /**
     * Selects the camera overlay used in takePhoto. The page sets it through setCameraType, and it
     * defaults to 0.
     */
    private int cameraType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner_web);
        // Pans the window instead of resizing it when the soft keyboard opens, so the WebView
        // keeps its size while form fields are edited.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        toHome = getIntent().getBooleanExtra("toHome", false);
        if (!url.contains("http")) {
            url = "https://" + url;
        }
        hide = getIntent().getBooleanExtra("hide", false);
        RelativeLayout rl = findViewById(R.id.web_title_layout);
        if (hide) rl.setVisibility(View.GONE);
        TextView titleText = findViewById(R.id.web_title_text);
        titleText.setText(title);

        // Heartbeat message that marks this lifecycle step. onResume, onPause and backBtnClicked
        // send the same kind of message.
        WebSocketService.sendMessage(WebSocketService.HEART, "MainWebActivity onCreate", null, -1);

        webView = findViewById(R.id.webview);
        // Any certificate error cancels the load, so a page with an invalid HTTPS certificate is
        // not shown.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();//证书错误时取消加载
            }
        });
        // Exposes each @JavascriptInterface method of this activity to the page as window.android.
        // Injected objects only appear on the next page load, so this call must come before
        // loadUrl.
        webView.addJavascriptInterface(this, "android");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollContainer(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setUseWideViewPort(true);
        // Compatibility mode lets an HTTPS page load some HTTP subresources instead of blocking
        // all of them.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        String ua = webView.getSettings().getUserAgentString(); // 获取 UA
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }

            // Every openFileChooser overload funnels here. It stores the single-Uri callback and
            // opens the same image chooser; acceptType and capture are only logged.
            private void openFileChooser(ValueCallback<Uri> valueCallback) {
                Log.e("WangJ", "运行方法 openFileChooser-1");
                mUploadCallbackBelow = valueCallback;
                takePhoto();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                Log.e("WangJ", "运行方法 openFileChooser-2 (acceptType: " + acceptType + ")");
                openFileChooser(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                Log.e("WangJ", "运行方法 openFileChooser-3 (acceptType: " + acceptType + "; capture: " + capture + ")");
                openFileChooser(valueCallback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.e("WangJ", "运行方法 onShowFileChooser");
                mUploadCallbackAboveL = filePathCallback;
                takePhoto();
                return true;
            }

        });
        // The marker is appended after a no-break space, giving "<default UA>;<nbsp>ArtPlatform".
        // It is set before loadUrl so that the first request already carries it.
        webView.getSettings().setUserAgentString(ua + ";\u00A0" + "ArtPlatform");//附加UA
        webView.loadUrl(url);
    }

    //跳转相机
    private void takePhoto() {
        String filename = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)).toString();
        File outputImage = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator, "IMG_" + filename + ".jpg");
        imageUri = Uri.fromFile(outputImage);


        Intent i1 = new Intent("android.media.action.IMAGE_CAPTURE");
        i1.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        Intent i2 = new Intent("android.media.action.IMAGE_CAPTURE");
        i2.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        // Maps the page-selected value to a string extra and an overlay. 0 gives "1" with RENLIAN,
        // while 1, 2 and 3 each give "2" with IDCARD_POSITIVE, NULL and IDCARD_NEGATIVE. Any other
        // value keeps "1" and a null overlay. The local cameraType shadows the field.
        CameraWebActivity.MongolianLayerType mType = null;
        Intent i3 = new Intent(BannerWebActivity.this, CameraWebActivity.class);
        String cameraType = "1";
        if (this.cameraType == 0)//脸
        {
            cameraType = "1";
            mType = CameraWebActivity.MongolianLayerType.RENLIAN;
        } else if (this.cameraType == 1)//身份证人像面
        {
            cameraType = "2";
            mType = CameraWebActivity.MongolianLayerType.IDCARD_POSITIVE;
        } else if (this.cameraType == 2)//身份证无背景
        {
            cameraType = "2";
            mType = CameraWebActivity.MongolianLayerType.NULL;
        } else if (this.cameraType == 3)//身份证国徽面
        {
            cameraType = "2";
            mType = CameraWebActivity.MongolianLayerType.IDCARD_NEGATIVE;
        }
        i3.putExtra("cameraType", cameraType);
        i3.putExtra("maskUrl", "");
        i3.putExtra("cameraDefinition", "1");
        i3.putExtra("page", 1);
        i3.putExtra("MongolianLayerType", mType);
        i3.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        // The same five values are also written to the MyApplication singleton, so they outlive
        // this intent. They are overwritten on every chooser launch.
        MyApplication.getInstance().setCameraType(cameraType);
        MyApplication.getInstance().setMaskUrl("");
        MyApplication.getInstance().setCameraDefinition("1");
        MyApplication.getInstance().setPage(1);
        MyApplication.getInstance().setmMongolianLayerType(mType);


        // The chooser's main target is a gallery pick, and the camera screen is added as an extra
        // initial intent, so both are offered. Request code 1000 routes the answer to chooseBelow
        // or chooseAbove.
        Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "选择方式");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{i3});
        startActivityForResult(chooserIntent, 1000);
    }

    //回调返回出来的图片
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only one callback path handles a given result; the legacy single-Uri callback takes
        // precedence if both are set.
        if (requestCode == 1000) {
            if (mUploadCallbackBelow != null) {
                chooseBelow(resultCode, intent);
            } else if (mUploadCallbackAboveL != null) {
                chooseAbove(resultCode, intent);
            }
        } else if (requestCode == 2000) {
            String url = intent.getStringExtra("result");
            if (url != null && !url.trim().isEmpty()) {
                webView.loadUrl(url);
            }
            System.out.println("--------------" + intent.getStringExtra("result"));
        }
    }

    //单个文件选择后的回调
    private void chooseBelow(int resultCode, Intent intent) {
        Log.e("WangJ", "返回调用方法--chooseBelow");
        // On success, a data URI in the result intent means a gallery pick. A null intent means
        // the camera screen returned without data, so the prepared imageUri is reported instead.
        // Cancel reports null.
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (intent != null) {
                Uri result = intent.getData();
                if (result != null) {
                    Log.e("WangJ", "系统返回URI：" + result.toString());
                    mUploadCallbackBelow.onReceiveValue(result);
                } else {
                    mUploadCallbackBelow.onReceiveValue(null);
                }
            } else {
                Log.e("WangJ", "自定义结果：" + imageUri.toString());
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }
        } else {
            mUploadCallbackBelow.onReceiveValue(null);
        }
        // Cleared so the next file input can register a fresh callback. WebView expects each
        // callback to be answered exactly once, which is why the non-success branches pass null
        // instead of returning silently.
        mUploadCallbackBelow = null;
    }

    //多文件选择后的回调
    private void chooseAbove(int resultCode, Intent intent) {
        Log.e("WangJ", "返回调用方法--chooseAbove " + intent);
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (intent != null) {
                Uri result = intent.getData();
                if (result != null) {
                    Uri[] datas = new Uri[]{result};
                    for (int i = 0; i < datas.length; i++) {
                        Log.e("WangJ", "系统返回URI：" + datas[i].toString());
                    }
                    mUploadCallbackAboveL.onReceiveValue(datas);
                } else {
                    mUploadCallbackAboveL.onReceiveValue(null);
                }
            } else {
                Log.e("WangJ", "自定义结果：" + imageUri.toString());
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            }
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        mUploadCallbackAboveL = null;
    }

    //更新相册
    private void updatePhotos() {
        // Asks the media scanner to index imageUri so that a camera capture shows up in the
        // gallery. It runs after every successful result, including gallery picks.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }

    @JavascriptInterface
    public void toLast(String str) {
        System.out.println("--------------toLast");
        if (toHome) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    @JavascriptInterface
    public void toPayBounce(String str) {
        System.out.println("--------------toPayBounce is");
        Intent intent = new Intent();
        intent.setClass(BannerWebActivity.this, BannerWebActivity.class);
        intent.putExtra("hide", true);
        intent.putExtra("title", "支付");
        intent.putExtra("toHome", true);
        String uid = Tools.getLoginUser(this).getId();
        // uid, orgCode and secretKey pass through EncryptUtils.encodeToString, and '=' characters
        // are stripped from the secret key only. vt is the current time to the hour, formatted as
        // yyyyMMddHH.
        intent.putExtra("url", URLUtils.ORDER_SY + "?uid=" + EncryptUtils.encodeToString(uid) + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo) + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(this).getSecretKey()).replace("=", "") + "&type=" + URLUtils.APP_NAME + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH"));
        startActivity(intent);
    }

    @JavascriptInterface
    public void setCameraType(String str) {
        System.out.println("--------------setCameraType is" + str);
        // Non-numeric input throws NumberFormatException. Values outside 0 to 3 are stored and
        // fall through takePhoto's mapping.
        cameraType = Integer.parseInt(str);
    }

    @JavascriptInterface
    public void fuyiPay(String str) {
        System.out.println("--------------fuyiPay is" + str);
        Gson gson = new Gson();
        FuyiPayResult fuyiPayResult = gson.fromJson(str, FuyiPayResult.class);
        Intent intent = new Intent();
        intent.setClass(BannerWebActivity.this, BannerWebActivity.class);
        intent.putExtra("hide", false);
        intent.putExtra("title", "支付");
        intent.putExtra("toHome", true);
        intent.putExtra("url", fuyiPayResult.getUrl());
        startActivity(intent);
    }

    @JavascriptInterface
    public void saveTicketPic(String str) {
        System.out.println("--------------saveTicketPic is" + str);
        Gson gson = new Gson();
        MainWebSaveBitmapResult result = gson.fromJson(str, MainWebSaveBitmapResult.class);
        // Expects a data URL such as "data:image/png;base64,<payload>". Only the part after the
        // first comma is decoded, so a string without a comma throws here.
        Bitmap bitmap = base64ToBitmap(result.getImgStr().split(",")[1]);
        saveBitmap(bitmap);

    }

    /**
     * BitmapFactory returns null for bytes that are not a supported image. saveBitmap then fails
     * inside its try block and shows the failure toast.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Inserts a MediaStore row named <millis>code.png with a PNG MIME type, then writes the
     * compressed bitmap to the URI the insert returned. On Android 10 and later, RELATIVE_PATH
     * places the file under Pictures. Every failure path, including exceptions, ends in a toast.
     */
    public void saveBitmap(Bitmap b) {
        long datetime = System.currentTimeMillis();
        try {
            ContentValues contentValues;
            contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, datetime + "code" + ".png");
            contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (uri == null || TextUtils.isEmpty(uri.toString())) {
                Tools.showToast(this, "保存失败");
            } else {
                // try-with-resources closes the stream whether or not compress succeeds. The
                // quality value 100 has no effect for lossless PNG.
                try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                    if (b.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                        Tools.showToast(this, "保存成功");
                    } else {
                        Tools.showToast(this, "保存失败");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Tools.showToast(this, "保存失败");
        }
    }

    @JavascriptInterface
    public void toNext(String str) {
        System.out.println("------------ web to next");
        Gson gson = new Gson();
        MainWebResult mainWebResult = gson.fromJson(str, MainWebResult.class);
        if ("注册".equalsIgnoreCase(title)) {
            login(2, mainWebResult.getIdCardNo(), mainWebResult.getPwd());
        } else if ("报名".equalsIgnoreCase(title)) {
            if (toHome) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                finish();
            }
        }
    }

    @JavascriptInterface
    public void signupAlipay(String str) {
        System.out.println("------------ web signupAlipay url is " + str);
        Gson gson = new Gson();
        MainWebResult mainWebResult = gson.fromJson(str, MainWebResult.class);
        Intent intent = new Intent(BannerWebActivity.this, H5PayActivity.class);
        Bundle extras = new Bundle();
        String url = mainWebResult.getUrl();
        extras.putString("url", url);
        intent.putExtras(extras);
        BannerWebActivity.this.startActivityForResult(intent, 2000);
    }

    @JavascriptInterface
    public void signupPay(String str) {
        System.out.println("------------ web signupAlipay url is " + str);
        Gson gson = new Gson();
        PayModel pa = gson.fromJson(str, PayModel.class);
        MyApplication.getInstance().setPayModel(pa);
        if (pa.getChannel().equalsIgnoreCase("CHANNEL_ALIMINIPAY")) {
            PaymentH5Return.capture(this, webView);
            payAliPay(pa.getPayData());
        }
    }

    /**
     * Wraps the raw payData in a UnifyPayRequest with payChannel "04" and sends it through the
     * plugin instance for this activity.
     */
    private void payAliPay(String payData) {
        UnifyPayRequest msg = new UnifyPayRequest();
        msg.payChannel = "04";
        msg.payData = payData;
        UnifyPayPlugin.getInstance(this).sendPayRequest(msg);
    }

    /**
     * Posts the credentials to loginV1 asynchronously while a loading dialog is shown. vt, the
     * current millis as text, is sent as a parameter and also seeds the key: the first 16
     * characters of EncryptUtils.md5("0" + vt), so vt "123" hashes "0123". The same key goes to
     * both CustomGsonConverterFactory and Tools.JsonToAesParams.
     */
    public void login(int type, String st1, String st2) {
        System.out.println("st1 is " + st1);
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        String vt = "" + System.currentTimeMillis();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(EncryptUtils.md5("0" + vt).substring(0, 16)))
                .build();
        PostRequest_Interface service = retrofit.create(PostRequest_Interface.class);
        // The body carries account and pwd from the caller, an empty smsCode, the login type, and
        // uid 0.
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("account", st1);
        jsonParams.put("smsCode", "");
        jsonParams.put("type", type);
        jsonParams.put("pwd", st2);
        jsonParams.put("uid", 0);
        Gson gson = new Gson();
        String jsonString = gson.toJson(jsonParams);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonString, EncryptUtils.md5("0" + vt).substring(0, 16)));
        Call<LoginResult> call = service.loginV1("0", URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this), vt, "0", requestBody);

        call.enqueue(new Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                // The dialog is closed first on every response. A null body does nothing further.
                // Code "0" stores the login, tags crash reports with the user id and opens
                // MainActivity without finishing this screen. Any other code is shown through
                // Tools.resultErrorMessage. getCode must be numeric, or parseInt throws.
                LoadDialogUtils.closeDialog(mDialog);
                if (response.body() != null) {
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        System.out.println("response is " + response.body().toString());
                        Tools.setLoginUser(getApplicationContext(), response);
                        CrashReport.setUserId(Tools.getLoginUser(BannerWebActivity.this).getId());//bugly上报用户登录后id
                        Intent intent = new Intent();
                        intent.setClass(BannerWebActivity.this, MainActivity.class);
                        startActivity(intent);
                    } else {
                        Tools.resultErrorMessage(response, BannerWebActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {
                // Network and conversion failures close the dialog and show the shared
                // connection-failure message.
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(BannerWebActivity.this);
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Tools.getPersistentObject runs on every start; its return value is not kept here.
        Tools.getPersistentObject();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes both the down and up events of the back key, so hardware back never navigates
        // the WebView or closes the screen. Leaving goes through backBtnClicked or the page's
        // toLast.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        WebSocketService.sendMessage(WebSocketService.HEART, "MainWebActivity onResume", null, -1);
        // Token expiry is checked on every return to the foreground, after the heartbeat is sent.
        Tools.checkTokenExpiry(this);
    }

    @Override
    protected void onPause() {
        WebSocketService.sendMessage(WebSocketService.HEART, "MainWebActivity onPause", null, -1);
        super.onPause();
    }

    /**
     * Click handler that takes a View. It sends a heartbeat and then follows the same toHome exit
     * rule as toLast.
     */
    public void backBtnClicked(View view) {
        WebSocketService.sendMessage(WebSocketService.HEART, "MainWebActivity backBtn OnClick", null, -1);
        if (toHome) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }


    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!(url.startsWith("http") || url.startsWith("https"))) {
                return true;
            }
            // 由支付宝SDK拦截H5支付链接，未拦截时正常加载
            final PayTask task = new PayTask(BannerWebActivity.this);
            boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                @Override
                public void onPayResult(final H5PayResultModel result) {
                    final String url = result.getReturnUrl();
                    if ("8000".equals(result.getResultCode())) {//订单正在处理中
                        Log.e("ContentValues", "shouldOverrideUrlLoading: 订单正在处理...");
                    } else if ("4000".equals(result.getResultCode())) {//订单支付失败
                        Log.e("ContentValues", "shouldOverrideUrlLoading: 支付失败");
                    } else if ("5000".equals(result.getResultCode())) {//重复请求
                        Log.e("ContentValues", "shouldOverrideUrlLoading: 用户重复请求");
                    } else if ("6001".equals(result.getResultCode())) {//用户中途取消
                        Log.e("ContentValues", "shouldOverrideUrlLoading: 用户中途取消");
                        BannerWebActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                BannerWebActivity.this.onBackPressed();
                            }
                        });
                    } else if ("6002".equals(result.getResultCode())) {//网络出错
                        Log.e("ContentValues", "shouldOverrideUrlLoading: 网络出错");
                    } else if ("6004".equals(result.getResultCode())) {
                        Log.e("ContentValues", "shouldOverrideUrlLoading: 支付结果未知");
                    } else if ("9000".equals(result.getResultCode())) {//支付成功
                        Log.e("ContentValues", "result.getResultCode(): " + result.getResultCode());
                        Log.e("ContentValues", "url1: " + url);
                        if (!TextUtils.isEmpty(url)) {
                            BannerWebActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.loadUrl(url);
                                }
                            });
                        }
                    }
                }
            });
            if (!isIntercepted) {
                view.loadUrl(url);
            }
            return true;
        }
    }

}
