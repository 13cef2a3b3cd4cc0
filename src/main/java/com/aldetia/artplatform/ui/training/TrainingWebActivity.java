/*
 * Hosts a page from the "url" extra in a WebView and lets it reach native features through the
 * @JavascriptInterface methods exposed as "android": going back, opening payment pages, choosing a
 * camera mask, saving a ticket image, finishing a step, or logging in. A file input on the page
 * goes to takePhoto, which offers the gallery or CameraWebActivity. onActivityResult then hands
 * the picked or captured Uri to whichever WebView callback is stored. Payments either open new
 * instances of this activity, open H5PayActivity for request code 2000, or go through
 * UnifyPayPlugin. The toHome flag, read once in onCreate, decides how each exit leaves.
 */
package com.aldetia.artplatform.ui.training;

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

public class TrainingWebActivity extends BaseActivity {
    private String title;
    private String url;
    /**
     * When true, every exit path (toLast, toNext for "报名", backBtnClicked) opens TrainingActivity
     * with FLAG_ACTIVITY_CLEAR_TOP before finishing. When false they only finish.
     */
    private boolean toHome = false;

    private Dialog mDialog;

    private boolean hide;

    private WebView mWebView;
    WebViewMod webView;

    /**
     * Set from the page through setCameraType and read in takePhoto. Values outside 0..3 fall back
     * to a null mask type with camera type "1".
     */
    private int cameraType = 0; // 0人脸  1正面  2无蒙板  3反面


    /**
     * Upload callback from the legacy openFileChooser path. It holds one Uri and is cleared after
     * each delivery in chooseBelow.
     */
    private ValueCallback<Uri> mUploadCallbackBelow;

    /**
     * Upload callback from onShowFileChooser. It holds a Uri array and is cleared after each
     * delivery in chooseAbove.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    // 自定义相机拍照的输出地址
    private Uri imageUri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Intent intent=this.getIntent();
        title=intent.getStringExtra("title");
        url=intent.getStringExtra("url");
        toHome=intent.getBooleanExtra("toHome",false);
        // The "url" extra must be present, since calling toString on a missing one throws before
        // the page loads.
        System.out.print("-------------------- url is "+ url.toString());

        hide=intent.getBooleanExtra("hide",false);
        RelativeLayout layout=(RelativeLayout) findViewById(R.id.web_title_layout);
        // The "hide" extra only collapses the title bar. The title text is still set below.
        if(hide){
            layout.setVisibility(View.GONE);
        }
        TextView titleView=(TextView) findViewById(R.id.web_title_text);
        titleView.setText(title);

        WebSocketService.sendMessage(WebSocketService.HEART, "TrainingWebActivity onCreate", null, -1);

        // The check is repeated in takePhoto, so declining here only makes file inputs return null
        // later. The page still loads.
        if (!super.checkPermissionForWeb()) {
            super.showPermissionDialogForWeb();
        }

        webView = (WebViewMod) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling the handler stops the load of any page whose certificate fails, and
                // nothing is shown in its place.
                handler.cancel(); // 证书有误时不继续加载
            }
        });

        // Exposes this activity to page scripts as window.android. Only methods marked
        // @JavascriptInterface can be called, and they run on the WebView's own thread, not the UI
        // thread.
        webView.addJavascriptInterface(this, "android");

        // 启用JS
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollContainer(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 允许加载网络图片
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setUseWideViewPort(true);
        // Compatibility mode lets an https page load some http subresources, such as images, the
        // way browsers allow.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        String ua = webView.getSettings().getUserAgentString();

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }

            // Each openFileChooser overload ends here. It stores the single-Uri callback and
            // starts the same chooser that onShowFileChooser uses.
            private void openFileChooser(ValueCallback<Uri> valueCallback) {
                Log.e("ZhaoQ", "运行方法 openFileChooser-1");
                TrainingWebActivity.this.mUploadCallbackBelow = valueCallback;
                takePhoto();
            }

            // These public signatures are the hidden callbacks that older WebView versions look up
            // by name. They carry no @Override because WebChromeClient does not declare them.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                Log.e("ZhaoQ", "运行方法 openFileChooser-2 (acceptType: " + acceptType + ")");
                openFileChooser(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                Log.e("ZhaoQ", "运行方法 openFileChooser-3 (acceptType: " + acceptType + "; capture: " + capture + ")");
                openFileChooser(valueCallback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.e("ZhaoQ", "运行方法 onShowFileChooser");
                TrainingWebActivity.this.mUploadCallbackAboveL = filePathCallback;
                takePhoto();
                return true;
            }
        });

        // The marker is appended after a semicolon and a non-breaking space, so page scripts can
        // detect the app while keeping the stock user agent.
        webView.getSettings().setUserAgentString(ua + ";" +  "\u00a0ArtPlatform");
        webView.loadUrl(url);
    }

    /**
     * 打开本地相册  打开本地相机
     */
    private void takePhoto() {
        // Without permission, any pending callback gets null and is cleared. Otherwise the WebView
        // would keep waiting for a value and no later chooser could open.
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

        String dir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;

        // The name comes from the current time in the pattern "yyyyMMdd_hhmmss". Two photos taken
        // within one second would therefore share a file name.
        String fileCode = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + "";
        String fileName = "IMG_" + fileCode + ".jpg";
        // The field keeps this Uri so that, when the custom camera returns no data Intent,
        // chooseBelow or chooseAbove can report the file written here.
        imageUri = Uri.fromFile(new File(dir + fileName));

        Intent cameraIntents = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        CameraWebActivity.MongolianLayerType mMongolianLayerType = null;
        Intent intent = null;

        intent = new Intent(this, CameraWebActivity.class);

        // A worked case: cameraType 0 gives mask RENLIAN with type "1". Values 1, 2 and 3 keep "2"
        // with IDCARD_POSITIVE, NULL and IDCARD_NEGATIVE. Any other value, such as 7, leaves the
        // mask null with type "1".
        String cameraTypeStr = "2";
        if(cameraType == 0) {
            mMongolianLayerType = CameraWebActivity.MongolianLayerType.RENLIAN;
            cameraTypeStr = "1";
        }
        else if (cameraType == 1){
            mMongolianLayerType = CameraWebActivity.MongolianLayerType.IDCARD_POSITIVE;
        }
        else if (cameraType == 2){
            mMongolianLayerType = CameraWebActivity.MongolianLayerType.NULL;
        }
        else if (cameraType == 3){
            mMongolianLayerType = CameraWebActivity.MongolianLayerType.IDCARD_NEGATIVE;
        }
        else {
            cameraTypeStr = "1";
        }

        intent.putExtra("cameraType", cameraTypeStr);
        intent.putExtra("maskUrl", "");
        intent.putExtra("cameraDefinition", "1");
        intent.putExtra("page", 1);
        intent.putExtra("MongolianLayerType", mMongolianLayerType);
        intent.putExtra("output", imageUri);

        // The same camera settings go into the intent extras and into MyApplication, so
        // CameraWebActivity can read them from either source.
        MyApplication.getInstance().setCameraType(cameraTypeStr);
        MyApplication.getInstance().setMaskUrl("");
        MyApplication.getInstance().setCameraDefinition("1");
        MyApplication.getInstance().setPage(1);
        MyApplication.getInstance().setmMongolianLayerType(mMongolianLayerType);

        /**
         * 用隐式的Intent打开系统相册选择，
         * 并把自定义相机作为附加选项加入选择列表。
         */
        Intent Photoi = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooserIntent = Intent.createChooser(Photoi, "选择方式");
        // EXTRA_INITIAL_INTENTS puts the CameraWebActivity intent into the chooser beside the apps
        // that handle the gallery pick.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{intent});

        startActivityForResult(chooserIntent, 1000);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000) {
            // The legacy callback is checked first. If both callbacks were somehow set, only the
            // single-Uri one would be answered on this result.
            if (this.mUploadCallbackBelow != null) {
                chooseBelow(resultCode, data);
            } else if (this.mUploadCallbackAboveL != null) {
                chooseAbove(resultCode, data);
            }
        }
        else if (requestCode == 2000) {
            // Request 2000 comes from signupAlipay. A non-blank "result" string from H5PayActivity
            // is loaded as the next page URL.
            String result = data.getStringExtra("result");
            if (result != null && !result.trim().isEmpty()) {
                webView.loadUrl(result);
            }
            System.out.println("--------------" + data.getStringExtra("result"));
        }
    }

    private void chooseBelow(int resultCode, Intent data) {
        Log.e("ZhaoQ", "返回调用方法--chooseBelow");

        // Three outcomes are possible. A data Intent with a Uri means a gallery pick. A data
        // Intent without one yields null. No Intent at all means the custom camera wrote to
        // imageUri.
        if (RESULT_OK == resultCode) {
            updatePhotos();

            if (data != null) {
                Uri result = data.getData();

                if (result != null) {
                    Log.e("ZhaoQ", "系统返回URI：" + result.toString());
                    mUploadCallbackBelow.onReceiveValue(result);
                } else {
                    mUploadCallbackBelow.onReceiveValue(null);
                }
            } else {
                Log.e("ZhaoQ", "自定义结果：" + imageUri.toString());
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }
        } else {
            mUploadCallbackBelow.onReceiveValue(null);
        }

        // Clearing the field lets onActivityResult route the next chooser result correctly, and no
        // callback ever receives a second value.
        mUploadCallbackBelow = null;
    }

    private void chooseAbove(int resultCode, Intent data) {
        Log.e("ZhaoQ", "返回调用方法--chooseAbove " + data);

        if (RESULT_OK == resultCode) {
            // The scan request runs before the branch, so it fires on gallery picks as well. In
            // that case it points at a camera file that may not exist.
            updatePhotos();

            if (data != null) {
                Uri result = data.getData();

                if (result != null) {
                    Uri[] datas = new Uri[]{result};

                    // The array only ever holds the single picked Uri, so this loop logs exactly
                    // one entry.
                    for (int i = 0, dataLength = datas.length; i < dataLength; i++) {
                        Log.e("ZhaoQ", "系统返回URI：" + datas[i].toString());
                    }

                    mUploadCallbackAboveL.onReceiveValue(datas);
                } else {
                    mUploadCallbackAboveL.onReceiveValue(null);
                }
            } else {
                Log.e("ZhaoQ", "自定义结果：" + imageUri.toString());
                // Any successful result without an Intent is taken to be the custom camera's
                // output at the field imageUri.
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            }
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }

        mUploadCallbackAboveL = null;
    }

    private void updatePhotos() {
        // Asking the media scanner to index imageUri makes a photo taken by the custom camera show
        // up in gallery apps.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }

    /**
     * JS通知app返回上一个页面
     */
    @JavascriptInterface
    public void toLast(String data){
        System.out.println("--------------toLast");
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing TrainingActivity and
        // brings it forward. Without toHome, only this page closes.
        if(toHome){
            Intent intent = new Intent(TrainingWebActivity.this, TrainingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//关闭其他的页面
            startActivity(intent);
            this.finish();
        }
        else{
            this.finish();
        }
    }

    /**
     * JS通知app跳到支付页面
     */
    @JavascriptInterface
    public void toPayBounce(String data){
        System.out.println("--------------toPayBounce is");
        Intent intent = new Intent();
        // Starts a new instance of this activity for the order page, not a replacement. Because
        // toHome is true there, leaving it returns to TrainingActivity.
        intent.setClass(TrainingWebActivity.this, TrainingWebActivity.class);
        intent.putExtra("hide",true);
        intent.putExtra("title","支付");
        intent.putExtra("toHome",true);
        String uid = Tools.getLoginUser(this).getId();
        // The uid, org code and secret key each go through EncryptUtils.encodeToString, and "="
        // padding is stripped from the key only. vt is the current time down to the hour in the
        // pattern "yyyyMMddHH".
        String urlString = URLUtils.TRAINING_ORDER_SY + "?"
                + "uid=" + EncryptUtils.encodeToString(uid)
                + "&fromSource=" + "android_app"
                + "&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo)
                + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(this).getSecretKey()).replace("=","")
                + "&type=" + URLUtils.APP_NAME
                + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH");
        intent.putExtra("url", urlString);
        startActivity(intent);
    }

    /**
     * 设置JS的拍照类型，用于知道拍照用哪个蒙板
     */
    @JavascriptInterface
    public void setCameraType(String data){
        System.out.println("--------------setCameraType is" + data);
        // The value must be a decimal integer. Text such as "a" throws NumberFormatException
        // before the permission check and leaves cameraType unchanged.
        cameraType = Integer.parseInt(data);
        if (!super.checkPermissionForWeb()) {
            Tools.showToast(this,"请重新进入本页面同意权限后使用");
        }
    }

    /**
     * 富翊支付
     */
    @JavascriptInterface
    public void fuyiPay(String data){
        System.out.println("--------------fuyiPay is" + data);
        Gson gson = new Gson();
        // The JSON must parse to an object with a url. That url opens in a new instance of this
        // activity with the title bar shown and toHome set.
        FuyiPayResult result = gson.fromJson(data,FuyiPayResult.class);
        Intent intent = new Intent();
        intent.setClass(TrainingWebActivity.this, TrainingWebActivity.class);
        intent.putExtra("hide",false);
        intent.putExtra("title","支付");
        intent.putExtra("toHome",true);
        intent.putExtra("url", result.getUrl());
        startActivity(intent);
    }

    /**
     * 网页生成的票据图片的保存
     */
    @JavascriptInterface
    public void saveTicketPic(String data){
        System.out.println("--------------saveTicketPic is" + data);
        Gson gson = new Gson();
        // 转成Bitmap
        MainWebSaveBitmapResult result = gson.fromJson(data, MainWebSaveBitmapResult.class);
        // imgStr must contain a comma, as a data URL like "data:image/png;base64,<payload>" does.
        // Only the part after the first comma is decoded, and without a comma indexing [1] throws.
        Bitmap bm = base64ToBitmap(result.getImgStr().split(",")[1]);
        saveBitmap(bm);
    }

    /**
     * base64 转 bitmap
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        // BitmapFactory returns null for bytes that are not an image. saveBitmap then throws
        // inside its try and shows "保存失败".
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 保存bitmap
     */
    public void saveBitmap(Bitmap bm) {
        try {
            ContentValues values = new ContentValues();
            // The millisecond timestamp keeps each saved name distinct, such as "1000code.png" for
            // time 1000.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + "code.png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from Android Q. On older versions the insert goes into
                // the default image location.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }
            // 使用MediaStore API 添加图片到媒体库,插入图片信息
            Uri imageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (imageUri == null || TextUtils.isEmpty(imageUri.toString())){
                Tools.showToast(TrainingWebActivity.this,"保存失败");
                return;
            }
            // try-with-resources closes the stream even when compress fails. For PNG the quality
            // value 100 is ignored, since the format is lossless.
            try (OutputStream outputStream = this.getContentResolver().openOutputStream(imageUri)) {
                if (bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream)){
                    Tools.showToast(TrainingWebActivity.this,"保存成功");
                }
                else{
                    Tools.showToast(TrainingWebActivity.this,"保存失败");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Tools.showToast(TrainingWebActivity.this,"保存失败");
        }
    }


    /**
     * JS完成操作，通知app完成
     */
    @JavascriptInterface
    public void toNext(String data){
        System.out.println("------------ web to next str is " + data);
        Gson gson = new Gson();
        MainWebResult result = gson.fromJson(data, MainWebResult.class);

        // The step is chosen by the page title from the launching intent. "注册" logs in with the
        // returned ID number and password as type 2, "报名" leaves the page, and any other title
        // does nothing.
        if(title.equalsIgnoreCase("注册")){
            this.login(2, result.getIdCardNo(), result.getPwd());
        }
        else if(title.equalsIgnoreCase("报名")){
            if(toHome){
                Intent intent = new Intent(TrainingWebActivity.this,TrainingActivity.class);
                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);//关闭其他的页面
                startActivity(intent);
                this.finish();
            }
            else{
                this.finish();
            }
        }
    }

    /**
     * JS阿里支付
     */
    @JavascriptInterface
    public void signupAlipay(String data){
        System.out.println("------------ web signupAlipay url is " + data);
        Gson gson = new Gson();
        MainWebResult result = gson.fromJson(data, MainWebResult.class);

        Intent intent = new Intent(TrainingWebActivity.this, H5PayActivity.class);
        Bundle extras = new Bundle();
        extras.putString("url", result.getUrl());
        intent.putExtras(extras);
        // Request code 2000 ties the result to onActivityResult, which loads any returned "result"
        // URL into this WebView.
        startActivityForResult(intent, 2000);
    }

    /**
     * JS报名支付
     */
    @JavascriptInterface
    public void signupPay(String data){
        System.out.println("------------ web signupAlipay url is " + data);
        Gson gson = new Gson();
        PayModel result = gson.fromJson(data, PayModel.class);

        MyApplication.getInstance().setPayModel(result);
        // Only the "CHANNEL_ALIMINIPAY" channel starts a payment. Every other channel is only
        // stored in MyApplication.
        if(result.getChannel().equalsIgnoreCase("CHANNEL_ALIMINIPAY")){
            // PaymentH5Return.capture receives this activity and the WebView before the payment
            // request goes out.
            PaymentH5Return.capture(TrainingWebActivity.this, webView);
            payAliPay(result.getPayData());
        }
    }

    private void payAliPay(String payData){
        UnifyPayRequest msg = new UnifyPayRequest();
        msg.payChannel = "04";
        msg.payData = payData;
        //调用支付接口
        UnifyPayPlugin.getInstance(this).sendPayRequest(msg);
    }

    public void login(int type, String st1, String st2) {

        System.out.println("st1 is " + st1);

        // mDialog is closed in both onResponse and onFailure, so the loading dialog ends on every
        // outcome of the call.
        mDialog = LoadDialogUtils.createLoadingDialog(this,"");
        long currentTimeStamp = System.currentTimeMillis();
        String signForEncode = "0" + currentTimeStamp;
        // The AES key is the first 16 characters of EncryptUtils.md5's output for "0" plus the
        // timestamp. For example, timestamp 1000 hashes "01000". The same key encrypts the body
        // and builds the response converter, and the timestamp is sent with the request.
        String key = EncryptUtils.md5(signForEncode).substring(0, 16);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(key))
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> params = new HashMap<>();
        params.put("account", st1);
        params.put("smsCode", "");
        params.put("type", type);
        params.put("pwd", st2);
        // type is 2 when called from toNext. smsCode is empty and uid is 0 because the user is not
        // logged in yet.
        params.put("uid", 0);

        Gson gson = new Gson();
        String mapToJson = gson.toJson(params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(mapToJson, key));

        Call<LoginResult> call = request.loginV1("0", URLUtils.APP_NAME,
                URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this),
                currentTimeStamp + "", "0", body);
        call.enqueue(new Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                LoadDialogUtils.closeDialog(mDialog);
                if (response.body() != null) {

                    // The code string must be numeric, and only 0 counts as success. On success
                    // the user is stored, its id goes to CrashReport, and TrainingActivity starts
                    // while this page stays on the stack.
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        System.out.println("response is " + response.body().toString());
                        Tools.setLoginUser(getApplicationContext(), response);

                        // 上传Bugly用户信息
                        CrashReport.setUserId(Tools.getLoginUser(TrainingWebActivity.this).getId());

                        Intent intent = new Intent();
                        intent.setClass(TrainingWebActivity.this, TrainingActivity.class);
                        startActivity(intent);
                    } else {
                        Tools.resultErrorMessage(response, TrainingWebActivity.this);
                    }
                } else {
                    Tools.showToast(TrainingWebActivity.this, "登录失败，请稍后重试");
                }
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(TrainingWebActivity.this);
            }
        });

    }

    /**
     * A client that hands each http(s) navigation to PayTask first. It always returns true, so the
     * WebView never loads a URL on its own. Non-http schemes are dropped.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // 步骤3. 验证该链接是否是拦截的支付宝支付链接，如果是走 5；
            //        否则走 7，调起 WebView 载入 URL
            if (url.startsWith("http") || url.startsWith("https")) {
                final PayTask task = new PayTask(TrainingWebActivity.this);
                // 步骤5: 调起h5支付
                boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                    @Override
                    public void onPayResult(final H5PayResultModel result) {
                        String url = result.getReturnUrl();
                        // 步骤6: 支付结果通知
                        if ("8000".equals(result.getResultCode())) {
                            Log.e("ContentValues", "shouldOverrideUrlLoading: 订单正在处理...");
                        } else if ("4000".equals(result.getResultCode())) {
                            Log.e("ContentValues", "shouldOverrideUrlLoading: 支付失败");
                        } else if ("5000".equals(result.getResultCode())) {
                            Log.e("ContentValues", "shouldOverrideUrlLoading: 用户重复请求");
                        } else if ("6001".equals(result.getResultCode())) {
                            Log.e("ContentValues", "shouldOverrideUrlLoading: 用户中途取消");
                            // The activity and WebView are touched only inside runOnUiThread.
                            // Calling onBackPressed directly also bypasses the back-key block in
                            // dispatchKeyEvent.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //结束当前activity
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);
                                    onBackPressed();
                                }
                            });
                        } else if ("6002".equals(result.getResultCode())) {
                            Log.e("ContentValues", "shouldOverrideUrlLoading: 网络出错");
                        } else if ("6004".equals(result.getResultCode())) {
                            Log.e("ContentValues", "shouldOverrideUrlLoading: 支付结果未知");
                        } else if ("9000".equals(result.getResultCode())) {
                            Log.e("ContentValues", "result.getResultCode(): "+ result.getResultCode());
                            Log.e("ContentValues", "url1: "+ url);
                            // On code "9000", a non-empty return URL is loaded into the WebView
                            // that made the request.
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

                if (!isIntercepted) {
                    // 步骤7: 未拦截，用WebView载入URL
                    view.loadUrl(url);
                }
                return true;
            } else {
                return true;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Tools.getPersistentObject();
    }

    /**
     * 屏幕配置变化（如横竖屏切换）
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Every back-key event, both down and up, is consumed, so the hardware key does nothing.
        // Leaving goes through backBtnClicked, toLast, toNext or a finished payment instead.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            // 拦截真实按键为回退键事件
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Heartbeats on resume, pause and create go through WebSocketService with the lifecycle
        // stage as text. Tools.checkTokenExpiry runs on each resume.
        WebSocketService.sendMessage(WebSocketService.HEART, "TrainingWebActivity onResume", null, -1);

        Tools.checkTokenExpiry(this);

    }

    @Override
    protected void onPause() {
        // The pause heartbeat is sent before super.onPause, while the activity is still in its
        // resumed state.
        WebSocketService.sendMessage(WebSocketService.HEART, "TrainingWebActivity onPause", null, -1);
        super.onPause();
    }

    public void backBtnClicked(View view) {
        WebSocketService.sendMessage(WebSocketService.HEART, "TrainingWebActivity backBtn OnClick", null, -1);

        // Same exit rule as toLast. toHome chooses between clearing back to TrainingActivity and
        // simply finishing.
        if(toHome){
            Intent intent = new Intent(TrainingWebActivity.this,TrainingActivity.class);
            intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);//关闭其他的页面
            startActivity(intent);
            this.finish();
        }
        else{
            this.finish();
        }
    }

}
