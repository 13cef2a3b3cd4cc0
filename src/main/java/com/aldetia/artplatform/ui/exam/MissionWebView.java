/*
 * Shows one exam step as a web page inside a given layout, saves the page's answer into the exam's
 * step data and then tells a callback to move forward or back. createMissionWebView builds the
 * WebView, loads the step URL with exam fields and any earlier answer, and registers this object
 * as the page's "android" bridge. The page calls toNext or toLast with a JSON result. A base64
 * data-URL picture is written to a PNG, then getOSS fetches temporary storage credentials and
 * uploadFile sends the file; any other result is saved at once. The direct path and the upload's
 * success and failure branches all call saveAnswers and then the forward or back callback, sharing
 * the webResult, fileName and isToNext fields across these asynchronous steps.
 */
package com.aldetia.artplatform.ui.exam;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.model.StepListModel;
import com.aldetia.artplatform.ui.result.StsInfoResult;
import com.aldetia.artplatform.ui.result.WebResult;
import com.aldetia.artplatform.ui.test.WebViewCallback;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.WebViewMod;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public  class MissionWebView implements WebViewCallback{
    /**
     * Static, so it holds the callback from the latest createMissionWebView call for every
     * instance; the webViewTo*Callback methods forward to it only when it is set.
     */
    public static WebViewCallback webViewCallback;
    private Context context;
    private StepListModel stepListModel;
    private AppCompatTextView btn ;
    /**
     * Last result parsed from the page. The credential and upload callbacks read this field when
     * they run, so they use whichever result toNext or toLast stored most recently.
     */
    private WebResult webResult;
    /**
     * Name of the PNG written by toNext or toLast. uploadFile builds both the local file path and
     * the object key from it, so it must be set before getOSS runs.
     */
    private String fileName;
    /**
     * True after toNext and false after toLast; the handler reads it to choose forward or back
     * once the upload path finishes.
     */
    private boolean isToNext = false;


    /**
     * Sets the context and step that saveAnswers and getOSS later use, so it must run before the
     * page can call back. The WebView is added to rlPhoto only on API 21 and later.
     */
    public void  createMissionWebView (Context context,StepListModel stepListModel, RelativeLayout rlPhoto,
                                       WebViewCallback webViewCallback){
        this.context  = context;
        this.stepListModel = stepListModel;
        MissionWebView.webViewCallback = webViewCallback;
        // The answer file is SAVEPATH plus the last segment of the step JSON URL plus ".txt"; for
        // example a URL ending in "/steps.json" gives "steps.json.txt".
        if (Tools.fileIsExists(URLUtils.SAVEPATH+"/"+ MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().
                substring(MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().lastIndexOf("/")+1)+".txt")) {
            String result =  Tools.ReadTxtFile(URLUtils.SAVEPATH+"/"+ MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().
                    substring(MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().lastIndexOf("/")+1)+".txt");
            System.out.println("-----------------jsonText is "+result);
            Gson gson = new Gson();
            // Parsing with Map.class gives Gson's generic maps as values rather than StepListModel
            // objects.
            Map<String, StepListModel> map = gson.fromJson(result, Map.class);
            System.out.println("-----------------map size is "+map.size());
        }

        // setMixedContentMode below needs API 21, and on older versions no view is created.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View wbl_web = LayoutInflater.from(context).inflate(R.layout.view_web, null);

            WebViewMod webViewMod = (WebViewMod) wbl_web.findViewById(R.id.webview);
            webViewMod.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // 证书无效时不继续加载
                    handler.cancel();
                }

            });
            // Full screen width, with height reduced by 76dp for the controls outside the page.
            webViewMod.setLayoutParams(new LinearLayout.LayoutParams(Tools.getDisplayMetrics(context).widthPixels,
                    Tools.getDisplayMetrics(context).heightPixels - Tools.dip2px(context,76)));
            // Exposes the @JavascriptInterface methods toNext and toLast to page scripts as
            // window.android.
            webViewMod.addJavascriptInterface(this, "android");
            webViewMod.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webViewMod.getSettings().setJavaScriptEnabled(true);
            webViewMod.setScrollContainer(false);
            webViewMod.setVerticalScrollBarEnabled(false);
            webViewMod.setHorizontalScrollBarEnabled(false);
            webViewMod.getSettings().setLoadWithOverviewMode(true);//设置高度兼容问题
            webViewMod.getSettings().setDomStorageEnabled(true);
            webViewMod.getSettings().setBlockNetworkImage(false);
            webViewMod.getSettings().setUseWideViewPort(true);
            // Lets an HTTPS page still load some HTTP subresources, such as images.
            webViewMod.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            String ua = webViewMod.getSettings().getUserAgentString();

            String weburl;
            // Appends a non-breaking space and "ArtPlatform" to the default agent string.
            webViewMod.getSettings().setUserAgentString(ua+";\u00a0ArtPlatform");

            Map stepMap = MyApplication.getInstance().getMyExam().getStepMapModel();
            String selectCode = "";
            String img = "";

            // The step map is keyed by the step id as a string; for example id 7 is looked up as
            // "7".
            if(stepMap!=null&& stepMap.get(stepListModel.getId()+"")!=null){
                // Serializing and re-parsing turns the stored value into a StepListModel whether
                // it is already one or is a generic map read back from the answer file.
                StepListModel stepListModel3 = new Gson().fromJson(new Gson().toJson(stepMap.get(stepListModel.getId()+"")), StepListModel.class);
                selectCode = stepListModel3.getSelectCode();
                img = stepListModel3.getImgUrl();

            }
            String elephant = stepListModel.getStepMsg();
            String idNumPhone = "";
            // Identity number and phone come from an earlier page result stored by toNext or
            // toLast, and each is added only when it is not blank, for example
            // "&idEntityNumber=X&phone=Y".
            if(MyApplication.getInstance().getWebIdEntityNumber()!=null&&!MyApplication.getInstance().
                    getWebIdEntityNumber().trim().isEmpty()){
                idNumPhone = "&idEntityNumber="+MyApplication.getInstance().getWebIdEntityNumber();
            }
            if(MyApplication.getInstance().getWebPhone()!=null&&!MyApplication.getInstance().getWebPhone().
                    trim().isEmpty()){
                idNumPhone += "&phone="+MyApplication.getInstance().getWebPhone();
            }

            // Only selectCode and img go through Uri.encode. The result looks like
            // stepMsg?questionId=7&ticketNum=…&img=…, with idNumPhone appended last.
            weburl = elephant+"?"
                    +"questionId="+stepListModel.getId()+"&ticketNum="+MyApplication.getInstance().getMyExam().getTicketNum()+
                    "&paperId="+MyApplication.getInstance().getMyExam().getPaperId()+"&userSignId="
                    +MyApplication.getInstance().getMyExam().getId()+"&youXunExamNum="+MyApplication.getInstance().getMyExam().getYouXunExamNum()+
                    "&idCardNo="+MyApplication.getInstance().getMyExam().getIdCardNo()+"&env="+
                    URLUtils.LIVE_ENV+"&selectCode="+Uri.encode(selectCode)+"&img="+Uri.encode(img)+idNumPhone;

            System.out.println("-----------------------weburl is "+weburl);
            webViewMod.loadUrl(weburl);
            // The inflated wrapper view, not just the WebView, is added to the layout.
            rlPhoto.addView(wbl_web);

        }

    }

    /**
     * WebView calls bridge methods on its own background thread, not the UI thread, so everything
     * below runs there until work moves to the handler.
     */
    @JavascriptInterface
    public  void  toNext(String str){
        isToNext = true;
        Gson gson = new Gson();
        webResult = gson.fromJson(str, WebResult.class);
        System.out.println("-----web toNext img is "+webResult.getSelectCode()+" webResult.getImg() is "+webResult.getImg());
        // Only an inline data URL takes the upload path. For example
        // "data:image/png;base64,<data>" is non-blank, has a comma and no "http", so split(",")[1]
        // gives "<data>" to decode.
        if(webResult.getImg()!=null&&!webResult.getImg().trim().equalsIgnoreCase("")&&!webResult.getImg().trim().
                equalsIgnoreCase("null")&&webResult.getImg().contains(",")&&!webResult.getImg().trim().isEmpty()&&!webResult.getImg().trim().contains("http")) {
            byte[] decodedString = Base64.decode(webResult.getImg().split(",")[1], Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            // A millisecond timestamp keeps names distinct, for example "<millis>_signatrue.png";
            // uploadFile reuses this field.
            fileName = System.currentTimeMillis() + "_signatrue.png";
            String path =  URLUtils.SAVEPATH;
            System.out.println("-------Save Path=" + path);

            File file = new File(path, fileName);
            try {
                // 写入
                FileOutputStream os = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
                os.close();
                System.out.println("-------The picture is save to your phone!");
            } catch (IOException e) {
                System.out.println("------" + e);
                e.printStackTrace();
            }

            // Returns at once; navigation happens later when the credential or upload callbacks
            // post message 1 to the handler.
            getOSS(context);

        }else
        {
            System.out.println("--------直接save了？？？？");
            // Here the image string is stored as received, which may be a web URL or blank, and
            // the upload URL stays empty.
            saveAnswers(webResult.getImg(), webResult.getSelectCode(),webResult.getPageCode(),"");
            if(webResult.getIdEntityNumber()!=null&&!webResult.getIdEntityNumber().trim().isEmpty()){
                MyApplication.getInstance().setWebIdEntityNumber(webResult.getIdEntityNumber());
            }
            if(webResult.getPhone()!=null&&!webResult.getPhone().trim().isEmpty()){
                MyApplication.getInstance().setWebPhone(webResult.getPhone());
            }
            // Moves on immediately, on the bridge thread, without going through the handler.
            toNextTest();
        }

    }




    /**
     * Mirrors toNext, but clears isToNext so the handler and the direct path go back a step
     * through toLastTest.
     */
    @JavascriptInterface
    public  void  toLast(String str){
        isToNext = false;
        Gson gson = new Gson();
        webResult = gson.fromJson(str, WebResult.class);
        System.out.println("-----web toNext img is "+webResult.getSelectCode());
        if(webResult.getImg()!=null&&!webResult.getImg().trim().equalsIgnoreCase("")&&!webResult.getImg().trim().
                equalsIgnoreCase("null")&&webResult.getImg().contains(",")&&
                !webResult.getImg().trim().isEmpty()&&!webResult.getImg().trim().contains("http")) {
            byte[] decodedString = Base64.decode(webResult.getImg().split(",")[1], Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            fileName = System.currentTimeMillis() + "_signatrue.png";
            String path =  URLUtils.SAVEPATH;
            Log.d("Save Bitmap", "Save Path=" + path);

            File file = new File(path, fileName);
            try {
                // 写入
                FileOutputStream os = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
                os.close();
                Log.d("Save Bitmap", "The picture is save to your phone!");
            } catch (IOException e) {
                e.printStackTrace();
            }

            getOSS(context);

        }else
        {
            System.out.println("--------直接save了？？？？");
            saveAnswers(webResult.getImg(), webResult.getSelectCode(),webResult.getPageCode(),"");
            if(webResult.getIdEntityNumber()!=null&&!webResult.getIdEntityNumber().trim().isEmpty()){
                MyApplication.getInstance().setWebIdEntityNumber(webResult.getIdEntityNumber());
            }
            if(webResult.getPhone()!=null&&!webResult.getPhone().trim().isEmpty()){
                MyApplication.getInstance().setWebPhone(webResult.getPhone());
            }
            toLastTest();
        }
    }


    //WebView 回调
    public void toNextTest(){
        // Passes the btn field to whichever callback is registered.
        webViewToNextCallback(btn);
    }

    public void toLastTest(){
        webViewToPrevCallback(btn);
    }

    //oss签名类
    public void getOSS(Context c){
        System.out.println("usermodel is "+Tools.getLoginUser(c));
        Tools.checkTokenExpiry(c);
        long time = System.currentTimeMillis();
        final String timestamp = time+"";
        // The key is the first 16 characters of md5(token + timestamp). It changes with every call
        // and is used both to encrypt the body and to build the response converter.
        final String aesKey = EncryptUtils.md5(Tools.getLoginUser(c).getToken() + timestamp).substring(0, 16);
        // A new Retrofit client is built for each call, because the converter is created with this
        // request's key.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL) //设置网络请求的Url地址
                .addConverterFactory(CustomGsonConverterFactory.create(aesKey))//设置数据解析器

                .build();


        final PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> map = new HashMap<>();
        map.put("uid", Tools.getLoginUser(c).getId());
        Gson gson = new Gson();
        String json = gson.toJson(map);
        // The JSON {"uid": …} is encrypted with the same key before it is sent.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),Tools.JsonToAesParams(json,aesKey));
        System.out.println("getSignature(context,time) is " + Tools.getSignature(c,timestamp));
        // The token, app name, access key id, environment, version, timestamp and a signature of
        // the timestamp travel with the encrypted body.
        Call<StsInfoResult> call = request.stsInfo(Tools.getLoginUser(c).getToken(),Tools.getAppName(c),URLUtils.AccessKeyId, URLUtils.ENV,Tools.getVersionName(c)
                ,timestamp,Tools.getSignature(c,timestamp),body);



        // Asynchronous; onResponse and onFailure run later, after toNext or toLast has returned.
        call.enqueue(new Callback<StsInfoResult>() {
            @Override
            public void onResponse(Call<StsInfoResult> call, final Response<StsInfoResult> response) {
                // Any body other than code 0 saves without a URL and navigates first. The
                // code-specific branches below then only log or refresh the token.
                if (response.body()==null||Integer.parseInt(response.body().getCode())!=0){
                    // Without credentials the answer is kept without its picture's URL, as when
                    // the upload itself fails.
                    saveAnswers(webResult.getImg(), webResult.getSelectCode(),webResult.getPageCode(),"");
                    handler.sendEmptyMessage(1);
                }
                if (response.body()==null){
                    return;
                }else if (Integer.parseInt(response.body().getCode())==0) {
                    // uploadFile calls multipartUpload synchronously, so it runs on its own thread
                    // and not in this callback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //属性重新赋值
                            System.out.println("getOSS is "+response.body().getData());
                            SharedPreferences.Editor sharedata = c.getSharedPreferences("userData", 0).edit();
                            sharedata.putString("accessKeyId", response.body().getData().getAccessKeyId());
                            sharedata.putString("accessKeySecret", response.body().getData().getAccessKeySecret());
                            sharedata.putString("expiration", response.body().getData().getExpiration());
                            sharedata.putString("requestId", response.body().getData().getRequestId());
                            sharedata.putString("securityToken", response.body().getData().getSecurityToken());
                            sharedata.putString("bucket", response.body().getData().getBucket());
                            sharedata.putString("endpoint", response.body().getData().getEndpoint());
                            sharedata.putString("url", response.body().getData().getUrl());
                            // commit writes to disk before returning, so the values read back just
                            // below are the ones stored above.
                            sharedata.commit();

                            SharedPreferences sharedPreferences = c.getSharedPreferences("userData",
                                    0);
                            String accessKeyId = sharedPreferences.getString("accessKeyId", "");
                            String accessKeySecret = sharedPreferences.getString("accessKeySecret", "");
                            sharedPreferences.getString("expiration", "");
                            sharedPreferences.getString("requestId", "");
                            String securityToken = sharedPreferences.getString("securityToken", "");

                            // 构造上传请求
                            String path = c.getFilesDir().getPath();
                            // The local file is looked up under the app files directory, and an
                            // empty remotePath puts the object straight under OSSNAME.
                            uploadFile(c, accessKeyId, accessKeySecret, securityToken,"" + MyApplication.getInstance().
                                    getMyExam().getPaperId(), ""+MyApplication.getInstance().
                                    getMyExam().getId(),path, "");
                        }
                    }).start();

                }
                else if (Integer.parseInt(response.body().getCode())==4){
                    System.out.println("加密错误");

                } else if (Integer.parseInt(response.body().getCode())==2){
                    Tools.getToken(c);
                    System.out.println("token错误");

                } else if (Integer.parseInt(response.body().getCode())==3){
                    System.out.println("token过期");
                    Tools.getToken(c);
                }
            }
            @Override
            public void onFailure(Call<StsInfoResult> call, Throwable t) {
                // A network or parsing failure refreshes the token, then saves the answer without
                // a picture URL and navigates as usual.
                Tools.getToken(c);
                saveAnswers(webResult.getImg(), webResult.getSelectCode(),webResult.getPageCode(),"");
                handler.sendEmptyMessage(1);
            }
        });


    }

//oss相关类
    public void uploadFile(Context context, String accessKeyId, String accessKeySecret, String securityToken,
                           String paperId, final String examId, String filePath, String remotePath) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userData",
                0);
        // Values stored by getOSS take priority, and the URLUtils constants are used when a key is
        // absent.
        String endpoint = sharedPreferences.getString("endpoint", URLUtils.ENDPOINT);
        String bucket = sharedPreferences.getString("bucket", URLUtils.BUCKET);
        final String url = sharedPreferences.getString("url", URLUtils.OSSURL);
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret,
                securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        // Each connection and socket timeout is 60 seconds, with at most 5 concurrent requests and
        // 3 retries after a failure.
        conf.setConnectionTimeout(60 * 1000);
        // 连接超时
        conf.setSocketTimeout(60 * 1000);
        // Socket 超时
        conf.setMaxConcurrentRequest(5);
        // 最大并发请求数
        conf.setMaxErrorRetry(3);
        // 失败后最大重试次数
        OSSClient oss = new OSSClient(context, endpoint, credentialProvider, conf);
        ObjectMetadata objectMetadata = new ObjectMetadata();
        // The object is given public-read access, so the stored URL can be fetched directly.
        objectMetadata.setHeader("x-oss-object-acl", "public-read");

        // With remotePath "", paperId "12" and examId "34", the key is OSSNAME + "12/34/" +
        // fileName, and uploadUrl2 is url + "/" + that key.
        final String uploadUrl = "/"+URLUtils.OSSNAME + remotePath+paperId+"/"+examId+"/"+ fileName;
        final String uploadUrl2 = url + uploadUrl;
        System.out.println("-------------uploadUrl is "+uploadUrl2);


        MultipartUploadRequest multipartUploadRequest =
                new MultipartUploadRequest(bucket,URLUtils.OSSNAME + remotePath+paperId+"/"+examId+"/"+ fileName,
                        filePath + "/" +
                                fileName, objectMetadata);
        // 设置分块大小
        multipartUploadRequest.setPartSize(1024 * 1024);
        multipartUploadRequest.setProgressCallback(new OSSProgressCallback<MultipartUploadRequest>() {
            @Override
            public void onProgress(MultipartUploadRequest request, long currentSize, long totalSize) {
                // Only the final progress report, where currentSize reaches totalSize, saves the
                // answer with its URL and stores the identity number and phone.
                if(currentSize>=totalSize){
                    System.out.println("上传完成-------------------finished®");
                    saveAnswers(webResult.getImg(), webResult.getSelectCode(),webResult.getPageCode(),uploadUrl2);
                    if(webResult.getIdEntityNumber()!=null&&!webResult.getIdEntityNumber().trim().isEmpty()){
                        MyApplication.getInstance().setWebIdEntityNumber(webResult.getIdEntityNumber());
                    }
                    if(webResult.getPhone()!=null&&!webResult.getPhone().trim().isEmpty()){
                        MyApplication.getInstance().setWebPhone(webResult.getPhone());
                    }
                    Message message1 =new Message();
                    message1.what=1;
                    // The handler chooses forward or back from isToNext.
                    handler.sendMessage(message1);


                }
                // 对currentSize的进度处理可以做一些显示效果
            }
        });

        // This blocks until the upload ends. A client or service error saves the answer without a
        // URL and still navigates.
        try {
            // 调用 multipartUpload 上传请求，
            oss.multipartUpload(multipartUploadRequest);
        } catch (ClientException e) {
            e.printStackTrace();
            // 异常处理
            saveAnswers(webResult.getImg(), webResult.getSelectCode(),webResult.getPageCode(),"");
            handler.sendEmptyMessage(1);
        } catch (ServiceException e) {
            e.printStackTrace();
            // 异常处理
            saveAnswers(webResult.getImg(), webResult.getSelectCode(),webResult.getPageCode(),"");
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Writes the answer into this step, merges it into the exam's step map under the step id and
     * persists the whole map as JSON.
     */
    public void saveAnswers(String base64Img,String beizhuSelectCode,String pageCode,String  uploadUrl) {
        stepListModel.setImgUrl(base64Img);
        stepListModel.setSelectCode(beizhuSelectCode);
        stepListModel.setPageCode(pageCode);
        stepListModel.setUploadUrl(uploadUrl);

        Gson gson;
        Map<String, StepListModel> map;
        String result;
        // The existing file is read, so earlier steps' answers survive; with no file, the map
        // starts empty.
        if (Tools.fileIsExists(URLUtils.SAVEPATH+"/"+ MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().
                substring(MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().lastIndexOf("/")+1)+".txt")) {
            result =  Tools.ReadTxtFile(URLUtils.SAVEPATH+"/"+ MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().
                    substring(MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().lastIndexOf("/")+1)+".txt");
            System.out.println("-----------------jsonText is "+result);
            gson = new Gson();
            map = gson.fromJson(result, Map.class);
        }else{
            map = new HashMap<>();
        }

        // A repeated step id replaces that step's earlier answer.
        map.put(stepListModel.getId()+"",stepListModel);

        MyApplication.getInstance().getMyExam().setStepMapModel(map);


        result =  new Gson().toJson(MyApplication.getInstance().getMyExam().getStepMapModel());

        // Persists the file under the URL's last segment, the same base name that the read above
        // uses with ".txt".
        Tools.persistentExamBeginList(context,result,MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().
                substring(MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().lastIndexOf("/")+1));

    }


    /**
     * Created with no looper argument, so it runs on the looper of the thread that constructs this
     * object. Worker threads and callbacks send message 1 here to navigate.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                if(isToNext){
                    toNextTest();
                }else {
                    toLastTest();
                }

            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void webViewToNextCallback(View btn) {
            if (webViewCallback != null) {
                webViewCallback.webViewToNextCallback(btn);
            }
    }

    @Override
    public void webViewToPrevCallback(View btn) {
            if (webViewCallback != null) {
                webViewCallback.webViewToPrevCallback(btn);
            }
    }
}
