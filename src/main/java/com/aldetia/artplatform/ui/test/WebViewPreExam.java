/*
 * Hosts a question rendered by a web page and turns the page's bridge calls into a stored answer
 * and a navigation request. createWebExam sets up the WebView, exposes this object to JavaScript
 * and loads the URL from pageUrl, which also hands the stored answer back to the page. toNext and
 * toLast parse the page's result. If it holds a base64 picture, the picture is written to disk and
 * uploaded through getOSS and uploadFile, and only then does finishAnswer save the answer and post
 * the navigation callback to the main thread. isToNext, webResult and fileName are shared along
 * this chain and overwritten by each bridge call, so the chain expects one call at a time.
 */
package com.aldetia.artplatform.ui.test;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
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
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.model.StringQuestionModel;
import com.aldetia.artplatform.ui.result.StsInfoResult;
import com.aldetia.artplatform.ui.result.WebResult;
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
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * A web page question (type 140) showing the question's guide page.
 * The page answers through the "android" bridge with toNext / toLast, giving a WebResult; the
 * answer is kept as "img@@@code@@@page" (a base64 picture is uploaded to the object store first
 * and its URL kept). Then the host moves on through WebViewCallback with a view tagged with the
 * Exam.
 */
public class WebViewPreExam {

    private Context context;
    private Exam exam;
    private WebViewCallback webViewCallback;
    /**
     * Never shown; it only carries the Exam to the WebViewCallback methods.
     */
    private View tagView;
    private WebResult webResult;
    /**
     * Direction of the latest bridge call; finishAnswer reads it, after the upload when there is
     * one.
     */
    private boolean isToNext = false;
    /**
     * Name of the picture file written by saveImage; uploadFile rebuilds the local path and the
     * object key from it.
     */
    private String fileName;
    /**
     * JavaScript bridge methods are called off the main thread, so the navigation callback is
     * posted through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void createWebExam(Context context, Exam exam, String buttonType, RelativeLayout buttonContent,
                              WebViewCallback webViewCallback) {
        this.context = context;
        this.exam = exam;
        this.webViewCallback = webViewCallback;
        AppCompatTextView btn = new AppCompatTextView(context);
        btn.setTag(exam);
        tagView = btn;

        View webLayout = LayoutInflater.from(context).inflate(R.layout.view_web, null);
        WebViewMod webView = webLayout.findViewById(R.id.webview);
        // The height is the screen minus the status bar minus 60dp; e.g. a 2340px screen with an
        // 80px status bar at density 3 gives 2340 - 80 - 180 = 2080px.
        webView.setLayoutParams(new LinearLayout.LayoutParams(Tools.getDisplayMetrics(context).widthPixels,
                Tools.getDisplayMetrics(context).heightPixels - Tools.getStatusBarHeight(context) - Tools.dip2px(context, 60)));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load, so such a page is not shown.
                handler.cancel();
            }
        });
        // The page calls android.toNext(json) or android.toLast(json); only methods marked
        // @JavascriptInterface are reachable from JavaScript.
        webView.addJavascriptInterface(this, "android");
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setUseWideViewPort(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The default user agent is extended with a no-break space and "ArtPlatform".
        settings.setUserAgentString(settings.getUserAgentString() + ";\u00a0ArtPlatform");
        webView.setScrollContainer(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        String pageUrl = pageUrl();
        // With no URL, the WebView is added but stays blank.
        if (pageUrl != null && !pageUrl.trim().isEmpty()) {
            webView.loadUrl(pageUrl);
        }
        buttonContent.addView(webLayout);
    }

    /**
     * The question's guideUrl (the first of a comma list), else detailInfo "url", else a question
     * text that is itself a link; with the candidate and the saved answer as query.
     */
    private String pageUrl() {
        String base = null;
        String guideUrl = exam.getQuestionListModel().getGuideUrl();
        if (guideUrl != null) {
            for (String part : guideUrl.split(",")) {
                if (!part.trim().isEmpty()) {
                    base = part.trim();
                    break;
                }
            }
        }
        Map detailInfo = exam.getQuestionListModel().getQuestionDto().getDetailInfo();
        // detailInfo "url" is used only when it is a String.
        if ((base == null || base.isEmpty()) && detailInfo != null && detailInfo.get("url") instanceof String) {
            base = (String) detailInfo.get("url");
        }
        if (base == null || base.trim().isEmpty()) {
            String question = exam.getQuestionListModel().getQuestionDto().getQuestion();
            if (question != null && !question.trim().isEmpty()) {
                StringQuestionModel model = new Gson().fromJson(question, StringQuestionModel.class);
                String msg = model == null ? null : model.getMsg();
                if (msg != null && (msg.trim().startsWith("http://") || msg.trim().startsWith("https://"))) {
                    base = msg;
                }
            }
        }
        if (base == null || base.trim().isEmpty()) {
            return null;
        }
        base = base.trim();

        String img = "";
        String selectCode = "";
        String page = "";
        ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context, MyApplication.getInstance().getMyExam().getPaperId() + "",
                exam.getGroupId(), exam.getbId(), exam.getQuestionId(), MyApplication.getInstance().getMyExam().getId() + "");
        if (answers.size() > 0 && answers.get(0).getAnswers() != null) {
            // A limit of -1 keeps trailing empty parts. Answers written by saveAnswers always have
            // three parts, and "null" maps back to empty; e.g. "null@@@B@@@2" gives img "",
            // selectCode "B" and page "2".
            String[] parts = answers.get(0).getAnswers().split("@@@", -1);
            if (parts.length >= 3) {
                img = "null".equalsIgnoreCase(parts[0]) ? "" : parts[0];
                selectCode = "null".equalsIgnoreCase(parts[1]) ? "" : parts[1];
                page = "null".equalsIgnoreCase(parts[2]) ? "" : parts[2];
            }
        }
        // idEntityNumber and phone, stored by finishAnswer from an earlier page result, are added
        // only when non-blank.
        String idNumPhone = "";
        if (MyApplication.getInstance().getWebIdEntityNumber() != null && !MyApplication.getInstance().getWebIdEntityNumber().trim().isEmpty()) {
            idNumPhone = "&idEntityNumber=" + MyApplication.getInstance().getWebIdEntityNumber();
        }
        if (MyApplication.getInstance().getWebPhone() != null && !MyApplication.getInstance().getWebPhone().trim().isEmpty()) {
            idNumPhone += "&phone=" + MyApplication.getInstance().getWebPhone();
        }
        return base + (base.contains("?") ? "&" : "?")
                + "questionId=" + exam.getQuestionId()
                + "&ticketNum=" + MyApplication.getInstance().getMyExam().getTicketNum()
                + "&paperId=" + MyApplication.getInstance().getMyExam().getPaperId()
                + "&userSignId=" + MyApplication.getInstance().getMyExam().getId()
                + "&youXunExamNum=" + MyApplication.getInstance().getMyExam().getYouXunExamNum()
                + "&idCardNo=" + MyApplication.getInstance().getMyExam().getIdCardNo()
                + "&env=" + URLUtils.LIVE_ENV
                + "&selectCode=" + selectCode + "&img=" + img + "&page=" + page + idNumPhone;
    }

    @JavascriptInterface
    public void toNext(String str) {
        // The direction is set before answer because finishAnswer may run much later, after the
        // upload.
        isToNext = true;
        answer(str);
    }

    @JavascriptInterface
    public void toLast(String str) {
        isToNext = false;
        answer(str);
    }

    private void answer(String str) {
        // Gson returns null for empty input, so a blank WebResult is used and the answer is saved
        // as "null@@@null@@@null".
        webResult = new Gson().fromJson(str, WebResult.class);
        if (webResult == null) {
            webResult = new WebResult();
        }
        String img = webResult.getImg();
        // Only a non-blank, non-"null" value without "http" is treated as picture data; a value
        // holding a URL is saved as it is. If saveImage fails, the raw value goes on to
        // finishAnswer.
        if (img != null && !img.trim().isEmpty() && !"null".equalsIgnoreCase(img.trim()) && !img.trim().contains("http")) {
            // On success, getOSS takes over and calls finishAnswer with the uploaded URL.
            if (saveImage(img.trim())) {
                getOSS(context);
                return;
            }
        }
        finishAnswer(img);
    }

    /**
     * Decodes a data URL ("data:image/png;base64,...") into SAVEPATH/<exam dir>/<ms>_web.png.
     */
    private boolean saveImage(String dataUrl) {
        try {
            // Keeps everything after the first comma, which drops a "data:...;base64," prefix.
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // below turns into false.
            String base64 = dataUrl.contains(",") ? dataUrl.substring(dataUrl.indexOf(',') + 1) : dataUrl;
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Named by the current time in milliseconds, so each call writes a new file.
            fileName = System.currentTimeMillis() + "_web.png";
            File dir = new File(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            FileOutputStream os = new FileOutputStream(new File(dir, fileName));
            try {
                // Bytes that do not decode as an image are written unchanged, still under the .png
                // name.
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                } else {
                    os.write(bytes);
                }
                os.flush();
            } finally {
                os.close();
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void finishAnswer(String imgUrl) {
        // The answer is stored before navigation is posted, so the next screen already finds it.
        saveAnswers(imgUrl, webResult.getSelectCode(), webResult.getPageCode());
        // Remembered on the application object so that pageUrl can add them to later web
        // questions.
        if (webResult.getIdEntityNumber() != null && !webResult.getIdEntityNumber().trim().isEmpty()) {
            MyApplication.getInstance().setWebIdEntityNumber(webResult.getIdEntityNumber());
        }
        if (webResult.getPhone() != null && !webResult.getPhone().trim().isEmpty()) {
            MyApplication.getInstance().setWebPhone(webResult.getPhone());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With no callback, the answer is saved but no navigation happens.
                if (webViewCallback == null) {
                    return;
                }
                if (isToNext) {
                    webViewCallback.webViewToNextCallback(tagView);
                } else {
                    webViewCallback.webViewToPrevCallback(tagView);
                }
            }
        });
    }

    public void saveAnswers(String img, String selectCode, String pageCode) {
        // Empty parts are kept as "null" so that the three parts survive String.split.
        String answer = part(img) + "@@@" + part(selectCode) + "@@@" + part(pageCode);
        long paperId = MyApplication.getInstance().getMyExam().getPaperId();
        String userSignId = MyApplication.getInstance().getMyExam().getId() + "";
        ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context, paperId + "", exam.getGroupId(), exam.getbId(),
                exam.getQuestionId(), userSignId);
        if (answers.size() > 0) {
            Tools.updateAnswerWithExamIdAndTestId(context, paperId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(),
                    userSignId, answer);
        } else {
            Tools.insertAnswer(context, paperId + "", exam.getGroupId(), exam.getbId(), userSignId, exam.getQuestionId(),
                    exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(),
                    "-1", answer);
        }
    }

    private static String part(String value) {
        return value == null || value.trim().isEmpty() ? "null" : value.trim();
    }

    /**
     * STS credentials, then the picture goes to the object store under
     * OSSNAME/<paperId>/<userSignId>/<file>.
     */
    public void getOSS(Context c) {
        // The AES key is the first 16 characters of md5(token + timestamp). The request body is
        // encrypted with it, and the converter decodes the response with the same key, so the
        // timestamp also goes in the headers.
        Tools.checkTokenExpiry(c);
        final String timestamp = System.currentTimeMillis() + "";
        final String aesKey = EncryptUtils.md5(Tools.getLoginUser(c).getToken() + timestamp).substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(aesKey))
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> map = new HashMap<>();
        map.put("uid", Tools.getLoginUser(c).getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                Tools.JsonToAesParams(new Gson().toJson(map), aesKey));
        Call<StsInfoResult> call = request.stsInfo(Tools.getLoginUser(c).getToken(), Tools.getAppName(c), URLUtils.AccessKeyId, URLUtils.ENV,
                Tools.getVersionName(c), timestamp, Tools.getSignature(c, timestamp), body);
        call.enqueue(new Callback<StsInfoResult>() {
            @Override
            public void onResponse(Call<StsInfoResult> call, final Response<StsInfoResult> response) {
                // A missing body, a non-zero code or missing data stops the chain here.
                // finishAnswer is not reached, so nothing is saved and no navigation happens for
                // this bridge call.
                if (response.body() == null || Integer.parseInt(response.body().getCode()) != 0 || response.body().getData() == null) {
                    if (response.body() != null) {
                        // The token is refreshed only when the server did answer.
                        Tools.getToken(c);
                    }
                    Tools.showToast(c, "图片上传失败，请重试");
                    return;
                }
                // The credentials are stored and the upload runs on a new thread, because
                // putObject blocks.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // commit writes synchronously, which is acceptable here because this runs
                        // off the main thread; uploadFile reads these values back right after.
                        SharedPreferences.Editor editor = c.getSharedPreferences("userData", 0).edit();
                        editor.putString("accessKeyId", response.body().getData().getAccessKeyId());
                        editor.putString("accessKeySecret", response.body().getData().getAccessKeySecret());
                        editor.putString("expiration", response.body().getData().getExpiration());
                        editor.putString("requestId", response.body().getData().getRequestId());
                        editor.putString("securityToken", response.body().getData().getSecurityToken());
                        editor.putString("bucket", response.body().getData().getBucket());
                        editor.putString("endpoint", response.body().getData().getEndpoint());
                        editor.putString("url", response.body().getData().getUrl());
                        editor.commit();
                        uploadFile(c, response.body().getData().getAccessKeyId(), response.body().getData().getAccessKeySecret(),
                                response.body().getData().getSecurityToken());
                    }
                }).start();
            }

            @Override
            public void onFailure(Call<StsInfoResult> call, Throwable t) {
                // On a network failure the answer is not saved and no navigation happens.
                Tools.connectFailure(c);
            }
        });
    }

    private void uploadFile(Context c, String accessKeyId, String accessKeySecret, String securityToken) {
        SharedPreferences preferences = c.getSharedPreferences("userData", 0);
        // Reads the values just committed by getOSS, falling back to the URLUtils defaults when a
        // key is absent.
        String endpoint = preferences.getString("endpoint", URLUtils.ENDPOINT);
        String bucket = preferences.getString("bucket", URLUtils.BUCKET);
        String url = preferences.getString("url", URLUtils.OSSURL);
        ClientConfiguration conf = new ClientConfiguration();
        // 60-second connection and socket timeouts, with up to 3 retries on error.
        conf.setConnectionTimeout(60 * 1000);
        conf.setSocketTimeout(60 * 1000);
        conf.setMaxErrorRetry(3);
        OSSClient oss = new OSSClient(c, endpoint, new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken), conf);
        ObjectMetadata metadata = new ObjectMetadata();
        // The object is public-read, so the URL saved in the answer can be opened without signing.
        metadata.setHeader("x-oss-object-acl", "public-read");
        // Example: paperId 12, candidate id 34 and file "1700_web.png" give OSSNAME +
        // "12/34/1700_web.png".
        String objectKey = URLUtils.OSSNAME + MyApplication.getInstance().getMyExam().getPaperId() + "/"
                + MyApplication.getInstance().getMyExam().getId() + "/" + fileName;
        // The same file saveImage wrote, rebuilt from fileName.
        String localPath = URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/" + fileName;
        PutObjectRequest put = new PutObjectRequest(bucket, objectKey, localPath, metadata);
        try {
            oss.putObject(put);
            // Runs on the upload thread; finishAnswer posts its callback to the main thread
            // itself.
            finishAnswer(url + "/" + objectKey);
        } catch (ClientException | ServiceException e) {
            e.printStackTrace();
            // On failure only a toast is shown; no answer is saved and no navigation happens.
            Tools.showToast(c, "图片上传失败，请重试");
        }
    }
}
