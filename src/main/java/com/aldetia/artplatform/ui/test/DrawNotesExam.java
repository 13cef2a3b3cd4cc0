/*
 * Builds an ink-notes question screen: a stem on top, a WebView showing the inknote H5 page, and a
 * button row below. The page pulls data through JavaScript prompts: "getNotes" returns the saved
 * answer text and "getTempoUnit" returns the question's tempo unit. It hands answers back through
 * setNotes on the "android" interface, which saves them into the local answer table via Tools;
 * nativeSetNotes asks the page to trigger that save. createWebExam has to run first, since it sets
 * the context, exam and webView the rest read, and below API 21 it adds only the stem.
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
import java.util.Map;

public class DrawNotesExam {

    private static final String PAGE_URL = URLUtils.UTIL_BASE_URL + "h5/inknote/index.html";

    public TestStemView testStemView;
    /**
     * Static, so the latest createWebExam call replaces the callback for every instance.
     */
    public static WebViewCallback webViewCallback;

    private Exam exam;
    private WebViewMod webView;
    private WebResult webResult;
    private Context context;
    private boolean isToNext = false;
    private AppCompatTextView btn;
    private Dialog mDialog;

    public void createWebExam(Context context,
                              Exam exam,
                              RelativeLayout titleContent,
                              LinearLayout webContent,
                              String state,
                              RelativeLayout buttonContent,
                              WebViewCallback webViewCallback) {
        this.context = context;
        this.exam = exam;
        this.webViewCallback = webViewCallback;

        testStemView = new TestStemView(context, exam);
        titleContent.addView(testStemView.initView());
        System.out.println("----------tempoUnit is "+exam.getQuestionListModel().getTempoUnit());

        if(Build.VERSION.SDK_INT>=21){
            View view = LayoutInflater.from(context).inflate(R.layout.view_web,null);
            webView = (WebViewMod)view.findViewById(R.id.webview);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    handler.cancel();
                }
            });
            // A first size of full width and screen height less 76dp; the pre-draw listener below
            // replaces it once the button bar's height is known.
            webView.setLayoutParams(new LinearLayout.LayoutParams(Tools.getDisplayMetrics(context).widthPixels, Tools.getDisplayMetrics(context).heightPixels - Tools.dip2px(context, 76)));
            // Makes setNotes callable from page scripts as android.setNotes.
            webView.addJavascriptInterface(this,"android");
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            webView.setScrollContainer(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            settings.setLoadWithOverviewMode(true);
            settings.setDomStorageEnabled(true);
            settings.setBlockNetworkImage(false);
            settings.setUseWideViewPort(true);
            // Available from API 21, which the enclosing check ensures.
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
                    // Each page start closes any earlier dialog and makes a new non-cancelable one,
                    // and onPageFinished closes the latest one.
                    if (mDialog != null) {
                        LoadDialogUtils.closeDialog(mDialog);
                    }
                    mDialog = LoadDialogUtils.createLoadingDialog(context, "正在加载");
                    mDialog.setCancelable(false);
                }
            });

            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    // For "getNotes" the page receives the stored answer text unchanged, or an
                    // empty string when no row exists or the answer is blank; no question data is
                    // wrapped around it.
                    if (message.equals("getNotes")) {


                        ArrayList<StatusModel> answerList = Tools.selectWithExamIdAndTestId(context,
                                MyApplication.getInstance().getMyExam().getPaperId() + "", exam.getGroupId(), exam.getbId(),
                                exam.getQuestionId(), MyApplication.getInstance().getMyExam().getId() + "");
                        if(answerList.size()>0){
                            String answer = answerList.get(0).getAnswers();
                            if(answer!=null && !answer.trim().equalsIgnoreCase("") && !answer.trim().isEmpty()){
                                System.out.println("--------answer is "+answer);
                                result.confirm(answer);
                            }else{
                                result.confirm("");
                            }
                        }else {
                            result.confirm("");
                        }
                        return true;
                    }else if(message.equals("getTempoUnit")){
                        result.confirm(exam.getQuestionListModel().getTempoUnit()+"");
                        return true;
                    }
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                }
            });
            String agent = settings.getUserAgentString();
            // Appends a non-breaking space and a fixed marker, so the page can detect that it runs
            // in this app.
            settings.setUserAgentString(agent+";\u00A0ArtPlatform");
            String url = PAGE_URL;
            webView.loadUrl(url);
            webContent.addView(view);
            View view2 = null;
            // State "1" uses the two-button layout and every other state uses the one-button
            // layout; in both cases test_button is labelled 下一题 (next question), whatever the
            // state.
            if(state.equalsIgnoreCase("1")){
                //不是最后一题
                view2 = LayoutInflater.from(context).inflate(R.layout.view_test_previos_btn_two, null);
                buttonContent.addView(view2);
            }else{
                view2 = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
                buttonContent.addView(view2);
            }

            btn = (AppCompatTextView)view2.findViewById(R.id.test_button);
            // The tag ties the button to this Exam for whoever handles it.
            btn.setTag(exam);
            btn.setText("下一题");
            buttonContent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    buttonContent.getViewTreeObserver().removeOnPreDrawListener(this);

                    // Unlike the first size, this subtracts the measured button bar. For example,
                    // with 1920 px, dip2px returning 258 and a 150 px bar, the height is 1512 px;
                    // the title height is not subtracted.
                    webView.setLayoutParams(new LinearLayout.LayoutParams(Tools.getDisplayMetrics(context).widthPixels,
                            Tools.getDisplayMetrics(context).heightPixels - Tools.dip2px(context, 86) - buttonContent.getHeight()));
                    return true;
                }
            });
        }


    }

    /**
     * True only for https URLs whose host equals PAGE_URL's host, ignoring case; an http URL or
     * one with no host gives false.
     */
    private static boolean isPageHost(String url) {
        Uri target = Uri.parse(url);
        String host = target.getHost();
        return "https".equalsIgnoreCase(target.getScheme()) && host != null
                && host.equalsIgnoreCase(Uri.parse(PAGE_URL).getHost());
    }

    private static void openExternally(Context context, String url) {
        try {
            // The new-task flag lets a context that is not an Activity start the viewer; if no app
            // can open the URL, the exception is only printed.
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
        // Calls the page's triggerNativeSave; storage happens only if the page answers by calling
        // setNotes.
        webView.loadUrl("javascript:triggerNativeSave()");
    }

    //JS中需要调用的必须要放在用@JavascriptInterface 注解的方法里面。
    @JavascriptInterface
    public void setNotes(String notes){
        // Runs on a WebView background thread. Only the "data" value is re-serialized and saved,
        // so {"data":{"n":2}} becomes {"n":2.0} because Gson reads untyped numbers as doubles, and
        // a missing "data" saves the text null.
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

        // Matches rows on paper id, group id, b id, question id and the current exam's id; an
        // existing row is updated, otherwise a new one is inserted.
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
            // The argument order differs from the lookup: the exam id comes before the question
            // id, followed by the version, the type code and an empty string ahead of notes.
            Tools.insertAnswer(context, paperId+"", exam.getGroupId(), exam.getbId(),
                    MyApplication.getInstance().getMyExam().getId()+"", exam.getQuestionId(),
                    exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(),
                    "", notes);
        }
    }

}
