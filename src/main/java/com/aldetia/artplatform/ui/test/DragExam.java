/*
 * Builds a drag-and-drop question screen: a question stem on top, a WebView showing the draggable
 * H5 page, and next/finish buttons below. The page pulls its setup through a JavaScript prompt
 * with the message "getNotes" and gets the question's detail map as JSON, with any saved answer
 * merged in. It pushes answers back by calling setNotes on the "android" JavaScript interface,
 * which stores them in the local answer table through Tools; nativeSetNotes asks the page to start
 * that save. createWebExam must run before the other methods, because they read the context, exam
 * and webView it stores.
 */
package com.aldetia.artplatform.ui.test;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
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
import com.aldetia.artplatform.ui.result.WebResult;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.WebViewMod;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DragExam {

    private static final String PAGE_URL = URLUtils.UTIL_BASE_URL + "h5/draggableTopic/draggable.html";

    public TestStemView testStemView;
    /**
     * Static, so each new screen's createWebExam overwrites the callback shared by every instance.
     */
    public static WebViewCallback webViewCallback;

    private Exam exam;
    private WebViewMod webView;
    private WebResult webResult;
    private Context context;
    private boolean isToNext = false;
    private Dialog mDialog;

    public void createWebExam(Context context, Exam exam, RelativeLayout titleContent,
                              LinearLayout webContent, String state, RelativeLayout buttonContent,
                              WebViewCallback webViewCallback){
        this.context = context;
        this.exam = exam;
        this.webViewCallback = webViewCallback;
        final AppCompatTextView btn;

        testStemView = new TestStemView(context, exam);
        titleContent.addView(testStemView.initView());

        // A one-element array lets the pre-draw listener, an inner class, write the measured title
        // height that the button listener reads later; it stays 0 until the title's first
        // pre-draw.
        final int[] titleContentHeight = {0};
        titleContent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing itself first makes the measurement happen only once, on the first
                // frame.
                titleContent.getViewTreeObserver().removeOnPreDrawListener(this);
                titleContentHeight[0] = titleContent.getHeight();
                return true;
            }
        });





        // The initial payload copies boxColor and boxBorderW to the top level and nests the whole
        // detail map under "data", as {"boxColor":…, "boxBorderW":…, "data":{…}}.
        Map detailMap =  exam.getQuestionListModel().getQuestionDto().getDetailInfo();
        Gson gson = new Gson();
        Map initDrawMap  = new HashMap();
        initDrawMap.put("boxColor",detailMap.get("boxColor"));
        initDrawMap.put("boxBorderW",detailMap.get("boxBorderW"));
        initDrawMap.put("data",detailMap);

        // This payload is serialized once, here, so later puts into initDrawMap inside the prompt
        // handler do not change it.
        String jsonParams  = gson.toJson(initDrawMap);


        // Below API 21 only the stem is added, and webView stays null.
        if(Build.VERSION.SDK_INT>=21){
            View view = LayoutInflater.from(context).inflate(R.layout.view_web,null);
            webView = (WebViewMod)view.findViewById(R.id.webview);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    handler.cancel();
                }
            });

            // Exposes this object's @JavascriptInterface methods, here setNotes, to page scripts
            // under the name android.
            webView.addJavascriptInterface(this,"android");

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(false);
            webView.setScrollContainer(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            settings.setLoadWithOverviewMode(true);
            settings.setDomStorageEnabled(true);
            settings.setBlockNetworkImage(false);
            settings.setUseWideViewPort(true);
            // setMixedContentMode exists only from API 21, which the enclosing check guarantees.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    System.out.println("------shouldOverrideUrlLoading-------url is "+url);
                    if (isPageHost(url)) {
                        view.loadUrl(url);
                    } else {
                        openExternally(view.getContext(), url);
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    System.out.println("------onPageFinished-------url is "+url);
                    LoadDialogUtils.closeDialog(mDialog);

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    System.out.println("------onPageStarted-------url is "+url);
                    if (mDialog != null) {
                        LoadDialogUtils.closeDialog(mDialog);
                    }
                    // Any loading dialog still open from an earlier start is closed before the new
                    // non-cancelable one replaces it, and onPageFinished closes it.
                    mDialog = LoadDialogUtils.createLoadingDialog(context, "正在加载");
                    mDialog.setCancelable(false);

                }
            });

            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    // The page asks for its setup by calling prompt with "getNotes", and the
                    // confirmed string becomes prompt's return value; other prompts keep the
                    // default dialog behaviour.
                    if (message.equals("getNotes")) {
                        System.out.println("-----------------getNotes");

                        ArrayList<StatusModel> answerList = Tools.selectWithExamIdAndTestId(context,
                                MyApplication.getInstance().getMyExam().getPaperId() + "", exam.getGroupId(), exam.getbId(),
                                exam.getQuestionId(), MyApplication.getInstance().getMyExam().getId() + "");
                        // With a non-blank saved answer, "data" is replaced by a smaller map whose
                        // positionVal is that answer string. Otherwise the page gets jsonParams,
                        // holding the full detail map. The put changes initDrawMap itself, so the
                        // replacement persists for later prompts, while jsonParams does not
                        // change.
                        if(answerList.size()>0){
                            String answer = answerList.get(0).getAnswers();
                            if(answer!=null && !answer.trim().equalsIgnoreCase("") && !answer.trim().isEmpty()){
                                System.out.println("--------answer is "+answer);
                                Map dragMap = new HashMap();
                                dragMap.put("audioUrl",detailMap.get("audioUrl"));
                                dragMap.put("questionImgUrl",detailMap.get("questionImgUrl"));
                                dragMap.put("positionVal",answer);//占位空间列表
                                dragMap.put("selectElementVal",detailMap.get("selectElementVal"));//待选列表
                                initDrawMap.put("data",dragMap);
                                result.confirm(gson.toJson(initDrawMap));
                            }else{
                                result.confirm(jsonParams);
                            }
                        }else {
                            result.confirm(jsonParams);
                        }
                        return true;
                    }
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                }
            });
            String agent = settings.getUserAgentString();
            // Appends a non-breaking space and a fixed marker to the default user agent, so the
            // page can tell it is running inside this app.
            settings.setUserAgentString(agent+";\u00A0ArtPlatform");
            String url = PAGE_URL;
            webView.loadUrl(url);
            webContent.addView(view);

            AppCompatTextView textView = null;

            // With getOpenLinkAnswer "0", the two-button layout is added: state "1" labels it 下一题
            // (next question) and "2" labels it 完成考试 (finish exam). Any other state also adds a
            // one-button layout, whose button becomes textView and is labelled finish for "-1" and
            // next otherwise.
            if (MyApplication.getInstance().getMyExam().getOpenLinkAnswer().equalsIgnoreCase("0")) {
                View v = LayoutInflater.from(context).inflate(R.layout.view_test_previos_btn_two, null);
                buttonContent.addView(v);
                if (state.equalsIgnoreCase("1")) {
                    //不是最后一题
                    textView = (AppCompatTextView) v.findViewById(R.id.test_button);
                    textView.setText("下一题");
                } else if (state.equalsIgnoreCase("2")) {
                    //最后一题
                    textView = (AppCompatTextView) v.findViewById(R.id.test_button);
                    textView.setText("完成考试");
                } else {
                    View view3 = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
                    buttonContent.addView(view3);
                    if (state.equalsIgnoreCase("-1")){
                        textView = (AppCompatTextView) view3.findViewById(R.id.test_button);
                        textView.setText("完成考试");
                    } else {
                        textView = (AppCompatTextView) view3.findViewById(R.id.test_button);
                        textView.setText("下一题");
                    }
                }

            } else {
                // Otherwise only the one-button layout is added, labelled finish for states "-1"
                // and "2" and next for every other state.
                View v = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
                buttonContent.addView(v);
                if (state.equalsIgnoreCase("-1") || state.equalsIgnoreCase("2")) {
                    textView = (AppCompatTextView) v.findViewById(R.id.test_button);
                    textView.setText("完成考试");
                } else {
                    textView = (AppCompatTextView) v.findViewById(R.id.test_button);
                    textView.setText("下一题");
                }
            }


            btn = textView;
            // The Exam is attached as the button's tag, so whoever reads the tag knows which
            // question the button belongs to.
            btn.setTag(exam);
            buttonContent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    buttonContent.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Full screen width, and whatever height is left after 96dp, the button bar
                    // and the title. For example, with a 1920 px screen, dip2px returning 288, a
                    // 150 px bar and a 200 px title, the result is 1282 px.
                    webView.setLayoutParams(new LinearLayout.LayoutParams(Tools.getDisplayMetrics(context).widthPixels,
                            Tools.getDisplayMetrics(context).heightPixels - Tools.dip2px(context, 96) - buttonContent.getHeight() - titleContentHeight[0]));
                    return true;
                }
            });
        }


    }

    /**
     * True only for https URLs whose host matches PAGE_URL's host, ignoring case. For example, an
     * http link to that same host, or a URL with no host, returns false.
     */
    private static boolean isPageHost(String url) {
        Uri target = Uri.parse(url);
        String host = target.getHost();
        return "https".equalsIgnoreCase(target.getScheme()) && host != null
                && host.equalsIgnoreCase(Uri.parse(PAGE_URL).getHost());
    }

    private static void openExternally(Context context, String url) {
        try {
            // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an Activity; if no
            // app handles the URL, the exception is printed and the link is dropped.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void nativeSetNotes(){
        System.out.println("------------------------nativeSetNotes");
        testNativeSetNotes();
    }

    /**
     * 测试交互
     */
    public void testNativeSetNotes(){

        // Runs the page's triggerNativeSave function; an answer is stored only when the page then
        // calls setNotes.
        webView.loadUrl("javascript:triggerNativeSave()");

    }

    //JS中需要调用的必须要放在用@JavascriptInterface 注解的方法里面。
    @JavascriptInterface
    public void setNotes(String notes){

        // Called from the page on a WebView background thread. Only the value under "data" is kept
        // and re-serialized. For example, {"data":{"x":1}} is stored as {"x":1.0}, because Gson
        // reads untyped numbers as doubles, and a missing "data" is stored as the text null.
        System.out.println("-----获取字符串 "+notes);
        Gson gson = new Gson();
        Map data = gson.fromJson(notes,Map.class);
        String notesStr = gson.toJson(data.get("data"));
        saveAnswers(context,MyApplication.getInstance().getMyExam().getPaperId(), exam, notesStr);

    }


    /**
     * 保存答案
     * @param paperId 试卷id
     * @param exam 内容
     */
    public void saveAnswers(Context context, long paperId, Exam exam, String notes){

        // Rows are matched on paper id, group id, b id, question id and the current exam's id; any
        // match is updated, and no match causes an insert.
        ArrayList<StatusModel> answerList = Tools.selectWithExamIdAndTestId(context,
                paperId+"", exam.getGroupId(), exam.getbId(),
                exam.getQuestionId(),MyApplication.getInstance().getMyExam().getId()+"");
        System.out.println("-------answers is "+answerList);
        if(answerList.size()>0){
            //更新
            System.out.println("更新了");
            Tools.updateAnswerWithExamIdAndTestId(context,
                    paperId+"", exam.getGroupId(), exam.getbId(),
                    exam.getQuestionId(),MyApplication.getInstance().getMyExam().getId()+"", notes);
        }else{
            System.out.println("新增了");
            // insertAnswer takes the exam id before the question id, the reverse of the lookup and
            // update calls, and adds the question version, type code and an empty string ahead of
            // notes.
            Tools.insertAnswer(context, paperId+"", exam.getGroupId(), exam.getbId(),
                    MyApplication.getInstance().getMyExam().getId()+"", exam.getQuestionId(),
                    exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(),
                    "", notes);
        }
    }

}
