package com.aldetia.artplatform.ui.test;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.PopupMenu;
import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.result.ResultV2;
import com.aldetia.artplatform.ui.test.rtc.BoardCastListResult;
import com.aldetia.artplatform.ui.test.rtc.BoardcastListAdapter;
import com.aldetia.artplatform.ui.test.rtc.BoardcastModel;
import com.aldetia.artplatform.ui.test.rtc.MenuConfigResult;
import com.aldetia.artplatform.ui.test.rtc.UserDataCenter;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.YouxunCredentials;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.agora.advancedvideo.rawdata.MediaDataAudioObserver;
import io.agora.advancedvideo.rawdata.MediaDataVideoObserver;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Live exam screen that shows the question page in a WebView, the configurable popup menu and the
 * broadcast list, and also receives raw audio and video data and live-finish callbacks.
 */
public class LiveActivity<Int> extends RtcBaseActivity implements Thread.UncaughtExceptionHandler, MediaDataAudioObserver, MediaDataVideoObserver, LiveFinishCallback {

    private PopupMenu popupMenu;
    private long questionId;

    private WebView webView;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private RelativeLayout bottom_container;
    private FrameLayout videoContainer;
    private RelativeLayout exam_finish_layout;
    private String content;

    private Dialog mDialog;
    private ArrayList menuList = null;

    private Map configMap = null;

    /**
     * Shows bimage over the camera area on the handler's thread. bimage has to be set before
     * changeStatus posts here.
     */
    private Handler configHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ImageView imageView = (ImageView) findViewById(R.id.person_shade_image);
            imageView.setImageBitmap(bimage);
            imageView.setVisibility(View.VISIBLE);
        }
    };
    /**
     * JS-callable bridge. The name of each annotated method is what the page calls.
     */
    public class WebAppBridge {
        private final Activity activity;

        public WebAppBridge(Activity activity) {
            this.activity = activity;
        }


        // 方法名需要与JS中调用的方法名一致
        @JavascriptInterface
        public void onImageClick(String imgUrl) {
            System.out.println("-----------------imgUrl is "+imgUrl);

            // 在UI线程中执行以确保线程安全
            activity.runOnUiThread(() -> {
                Activity activity = this.activity;
                // Only a LiveActivity host forwards the click. Any other activity ignores it.
                if(activity instanceof LiveActivity){
                    ((LiveActivity)activity).clickTestImage(imgUrl);
                }

            });
        }
    }
    private void setWebviewQuestion() {
        bottom_container = (RelativeLayout) findViewById(R.id.bottom_container);
        videoContainer = (FrameLayout) findViewById(R.id.video_container);

        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        webView = (WebView) findViewById(R.id.exam_question_webview);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A page with a certificate error is not loaded. The loading dialog is then left
                // to onReceivedError or onPageFinished.
                handler.cancel();
            }


            @Override
            public void onPageFinished(WebView view, String url) {

                mDialog.dismiss();

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                mDialog.dismiss();
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {
            // 全屏显示视频时调用的方法
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one full-screen view is kept. A second request is refused at once through
                // its own callback.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                videoContainer.addView(customView);
                videoContainer.setVisibility(View.VISIBLE);
                customViewCallback = callback;

                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;

                System.out.println("------------screenWidth is "+screenWidth+"  screenHeight is "+screenHeight);
                RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) bottom_container.getLayoutParams();
                // Integer division happens before the multiply, so a height of 1925 gives 192*9 =
                // 1728. Dropping the BELOW rule and the margins lets the container start at the
                // top for full-screen video. onHideCustomView puts both back.
                layoutparams.height = screenHeight/10*9;
                layoutparams.width = screenWidth ;
                layoutparams.removeRule(RelativeLayout.BELOW);
                layoutparams.setMargins(0, 0, 0, 0);
                bottom_container.setLayoutParams(layoutparams);
            }


            //隐藏视频时调用的方法
            public void onHideCustomView() {
                if (customView == null)
                    return;
                else {
                    videoContainer.removeView(customView);
                    videoContainer.setVisibility(View.GONE);
                    customView = null;
                    //通知webkit全屏销毁
                    customViewCallback.onCustomViewHidden();

                    Display display = getWindowManager().getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    int screenWidth = metrics.widthPixels;
                    int screenHeight = metrics.heightPixels;
                    System.out.println("------------screenWidth is "+screenWidth+"  screenHeight is "+screenHeight);

                    RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) bottom_container.getLayoutParams();
                    layoutparams.height = screenHeight;
                    layoutparams.width = screenWidth ;
                    // Restores the 20dp side margins and the placement under status_bar_layout
                    // that full-screen mode removed.
                    layoutparams.setMargins(Tools.dip2px(LiveActivity.this, 20), 0,Tools.dip2px(LiveActivity.this, 20), 0);
                    layoutparams.addRule(RelativeLayout.BELOW, R.id.status_bar_layout);
                    bottom_container.setLayoutParams(layoutparams);
                }
            }
        });


        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(false);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Both ids go through Integer.parseInt, so a non-numeric id throws here. The t parameter
        // makes every load a distinct URL.
        webView.loadUrl("https://wap.exam-portal.example/cm/wap/exam/paper/"+ URLUtils.LIVE_ENV +"/"+ Integer.parseInt(UserDataCenter.getInstance().getExamData().getId()) +"/"+ questionId +"?pid="+Integer.parseInt(UserDataCenter.getInstance().getPersonData().getId())+"&t="+System.currentTimeMillis());

        // Page scripts reach WebAppBridge under the name AppBridge.
        webView.addJavascriptInterface(new WebAppBridge(this), "AppBridge");



    }


    private Timer questionTimer;
    private void setQuestionTimerTask(){
        // First tick after 100 ms, then every 1000 ms. The TimerTask runs on the timer thread, so
        // it only posts what=1 to questionActionHandler. questionTimer must already be created.
        questionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                questionActionHandler.sendMessage(message);
            }
        }, 100, 1000);
    }


    /**
     * Nothing is requested when no credentials are available. The menu then never gets built.
     */
    private void getVerifyConfig(){

        YouxunCredentials credentials = credentialsForRequest();
        if (credentials == null) {
            return;
        }
        String youxunKey = credentials.getKey();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_LIVE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // 创建 网络请求接口 的实例
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);


        Map params = new HashMap();
        params.put("authKey", youxunKey);
        params.put("examId", Long.parseLong(credentials.getExamId()));
        // Only a zh locale asks for "cn". Every other language asks for "en".
        if(getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh"))
            params.put("lang","cn");
        else
            params.put("lang","en");
        // The digest is taken while authKey is still in the map, and only then is the key removed,
        // so the header carries an MD5 that depends on the key while the sent body holds only
        // examId and lang. Swapping these steps would either send the key or sign without it.
        Gson gson = new Gson();
        String body = gson.toJson(params);
        String encryptString = EncryptUtils.md5(body);
        params.remove("authKey");
        String sendBody = gson.toJson(params);
        Call<ResultV2> call = request.menuConfig(encryptString, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), sendBody));
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                if (response.body().getCode()) {
                    menuList = new ArrayList();
                    try {
                        String decodeString = EncryptUtils.liveDecrypt(response.body().getData(), youxunKey);
                        System.out.println("-------------getVerifyConfig is "+decodeString);

                        Gson gson = new Gson();
                        // If decryption or parsing throws, menuList stays the empty list made
                        // above, so initMenu still runs and the popup keeps only the items
                        // inflated from R.menu.menu.
                        menuList = gson.fromJson(decodeString, new TypeToken<List<MenuConfigResult>>(){}.getType());
                    } catch (Exception e) {
                        System.out.println("getMenuConfig excption e is " + e);
                    }
                    initMenu(menuList);

                }else{
                    // A response without a success code starts the whole request again, and so
                    // does every failure below, each time with a fresh signature, until a success
                    // code arrives.
                    getVerifyConfig();
                }

            }
            @Override
            public void onFailure(Call<ResultV2> call, Throwable t) {
                Toast toast = Toast.makeText(LiveActivity.this, getResources().getString(R.string.network_anomalies), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                getVerifyConfig();
            }
        });
    }


    private void initMenu(ArrayList menuList){
        configMap = new HashMap();
        popupMenu = new PopupMenu(this, exam_finish_layout);

        popupMenu.inflate(R.menu.menu);


        // One timestamp is used for every item, so all items are judged at the same instant.
        long current = System.currentTimeMillis();

        // Item ids are 4 person_info, 1 video_help, 3 for both exit and abort_exam, 5 exam_message
        // and 6 get_paper. The menu position comes from getIndex, and any other type is skipped.
        for(int i=0;i<menuList.size();i++){
            System.out.println(" menuList is "+menuList.get(i));
            MenuConfigResult menuConfigResult = (MenuConfigResult) menuList.get(i);



                Menu menu = popupMenu.getMenu();
                SpannableString styledString = null;
                if(menuConfigResult.getType().equalsIgnoreCase("person_info")){
                    styledString = getNowMenuColor(menuConfigResult, current);

                    menu.add(0, 4, menuConfigResult.getIndex(), styledString);

                }else if(menuConfigResult.getType().equalsIgnoreCase("video_help")){
                    styledString = getNowMenuColor(menuConfigResult, current);
                    menu.add(0, 1, menuConfigResult.getIndex(), styledString);

                }else if(menuConfigResult.getType().equalsIgnoreCase("exit")) {
                    // The title is replaced before getNowMenuColor so the colour span covers the
                    // replacement text.
                    menuConfigResult.setTitle("交卷");
                    ArrayList examStepArry = new ArrayList();
                    // For exit the steps list must be present. For abort_exam a null list just
                    // leaves no configMap entry. Entries are keyed by the index as a string, for
                    // example "2".
                    for(int j=0; j<menuConfigResult.getSteps().size();j++){
                        examStepArry.add(menuConfigResult.getSteps().get(j));
                    }
                    configMap.put(menuConfigResult.getIndex()+"", examStepArry);

                    styledString = getNowMenuColor(menuConfigResult, current);
                    menu.add(0, 3, menuConfigResult.getIndex(), styledString);

                } else if (menuConfigResult.getType().equalsIgnoreCase("abort_exam")){
                    ArrayList examStepArry = new ArrayList();
                    if(menuConfigResult.getSteps()!=null){
                        for(int j=0; j<menuConfigResult.getSteps().size();j++){
                            examStepArry.add(menuConfigResult.getSteps().get(j));
                        }
                        configMap.put(menuConfigResult.getIndex()+"", examStepArry);

                    }

                    styledString = getNowMenuColor(menuConfigResult, current);
                    menu.add(0, 3, menuConfigResult.getIndex(), styledString);
                }else if(menuConfigResult.getType().equalsIgnoreCase("exam_message")){

                    styledString = getNowMenuColor(menuConfigResult, current);
                    menu.add(0, 5, menuConfigResult.getIndex(), styledString);
                }else if(menuConfigResult.getType().equalsIgnoreCase("get_paper")) {
                    styledString = getNowMenuColor(menuConfigResult, current);
                    menu.add(0, 6, menuConfigResult.getIndex(), styledString);

                }



        }
    }

    /**
     * Black when there is no time window (start and end both 0), when current lies in [start, end]
     * inclusive, or when only an end is set and has not passed. Everything else is gray. With
     * start 0 and end 1000, current 1000 is black and 1001 is gray. With start 500 and end 0, any
     * positive current is gray.
     */
    public SpannableString getNowMenuColor(MenuConfigResult menuConfigResult, long current){
        ForegroundColorSpan styledString = null;
        if(menuConfigResult.getStartTime() == 0 && menuConfigResult.getEndTime() == 0){
            int color = this.getBaseContext().getResources().getColor(R.color.black);
            styledString = new ForegroundColorSpan(color);
        }else if(current >= menuConfigResult.getStartTime() && current <= menuConfigResult.getEndTime()){
            int color = this.getBaseContext().getResources().getColor(R.color.black);
            styledString = new ForegroundColorSpan(color);
        }else if(menuConfigResult.getStartTime() == 0 && menuConfigResult.getEndTime() != 0 && current <= menuConfigResult.getEndTime()){
            int color = this.getBaseContext().getResources().getColor(R.color.black);
            styledString = new ForegroundColorSpan(color);
        }else{
            int color = this.getBaseContext().getResources().getColor(R.color.gray);
            styledString = new ForegroundColorSpan(color);
        }
        SpannableString spannableString = new SpannableString(menuConfigResult.getTitle());
        spannableString.setSpan(styledString, 0, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;

    }
    /**
     * Blocks on the network, with a connect timeout of 0, which waits without limit, so it has to
     * run off the main thread. Returns null when the connection or the decoding fails.
     */
    private Bitmap getHttpBitmap(String url1) {
        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url1);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setConnectTimeout(0);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Any thread can call this. The ImageView change happens in configHandler.
     */
    public void changeStatus(){
        Message message = new Message();
        configHandler.sendMessage(message);
    }

    public void cameraFaceSkip(View view){
        Message message = new Message();
        // what=8 is the skip request handled by cameraActionHandler.
        message.what = 8;
        cameraActionHandler.sendMessage(message);
    }



    public Bitmap getNativeImage(String strSrc) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        Bitmap bitmp = BitmapFactory.decodeFile(strSrc, opt);
        // Returns null when the file cannot be decoded.
        bitmp = BitmapFactory.decodeFile(strSrc, opt);
        return bitmp;
    }


    BoardCastListResult boardCastListResult;
    private void getBoardcastList(){
        YouxunCredentials credentials = credentialsForRequest();
        if (credentials == null) {
            return;
        }
        String youxunKey = credentials.getKey();
        System.out.println("---------getBoardcastList------- onclick");


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_LIVE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // 创建 网络请求接口 的实例
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);


        Map params = new HashMap();
        params.put("authKey", youxunKey);
        params.put("examId", Long.parseLong(credentials.getExamId()));
        params.put("personId", Long.parseLong(credentials.getPersonId()));
        // The timestamp goes into both the signed JSON and the sent body, so each call carries a
        // different digest.
        params.put("timestamp", System.currentTimeMillis()+"");
        Gson gson = new Gson();
        String body = gson.toJson(params);
        String encryptString = EncryptUtils.md5(body);
        params.remove("authKey");
        String sendBody = gson.toJson(params);
        Call<ResultV2> call = request.broadcastList(encryptString, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), sendBody));
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {

                if (response.body().getCode()) {
                    try {
                        Gson gson = new Gson();
                        // If decryption or parsing throws, boardCastListResult keeps the value
                        // from the previous successful call.
                        boardCastListResult = gson.fromJson(EncryptUtils.liveDecrypt(response.body().getData(), youxunKey), BoardCastListResult.class);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    boardcastList = new ArrayList();
                    System.out.println("getBoardcastList response is "+response.body().getData());
                    long current = System.currentTimeMillis();
                    System.out.println("current is "+current);
                    if(boardCastListResult.getList().size() > 0) {
                        LiveActivity.this.findViewById(R.id.no_broadcast_message).setVisibility(View.GONE);

                        for(int i=0; i<boardCastListResult.getList().size();i++){
                            int id = ((BoardCastListResult.BoardCast) boardCastListResult.getList().get(i)).getId();
                            String content = ((BoardCastListResult.BoardCast) boardCastListResult.getList().get(i)).getContent();
                            long sendTime = ((BoardCastListResult.BoardCast) boardCastListResult.getList().get(i)).getSendTime();
                            // Broadcasts with a future send time are left out. If all of them are
                            // in the future, the list is empty but the "no broadcast" message
                            // stays hidden.
                            if(sendTime <= current){
                                BoardcastModel boardcastModel = new BoardcastModel(id, content, sendTime);
                                boardcastList.add(boardcastModel);
                            }

                        }

                        // The adapter is rebuilt on every refresh so it holds the list object that
                        // was just replaced.
                        initBoardcast();
                        ((RelativeLayout)LiveActivity.this.findViewById(R.id.boardcast_list_layout)).setVisibility(View.VISIBLE);

                        ((ScrollView)LiveActivity.this.findViewById(R.id.boardcast_text_scrollview)).setVisibility(View.GONE);
                        ((ImageView)LiveActivity.this.findViewById(R.id.boardcast_backtolist_button)).setVisibility(View.GONE);
                    }else{
                        LiveActivity.this.findViewById(R.id.no_broadcast_message).setVisibility(View.VISIBLE);
                        ((RelativeLayout)LiveActivity.this.findViewById(R.id.boardcast_list_layout)).setVisibility(View.VISIBLE);
                        ((ScrollView)LiveActivity.this.findViewById(R.id.boardcast_text_scrollview)).setVisibility(View.GONE);
                        ((ImageView)LiveActivity.this.findViewById(R.id.boardcast_backtolist_button)).setVisibility(View.GONE);
                    }
                }
            }
            @Override
            public void onFailure(Call<ResultV2> call, Throwable t) {
                System.out.println("---------getBoardcastList------- onFailure");
            }
        });
    }
    private List<BoardcastModel> boardcastList = new ArrayList<>();
    private void initBoardcast() {

        BoardcastListAdapter adapter = new BoardcastListAdapter(LiveActivity.this, R.layout.activity_boardcast_list_item, boardcastList);
        ListView listView = (ListView) findViewById(R.id.boardcast_list);
        listView.setAdapter(adapter);
        listView.setDivider(null);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { //列表项的点击事件
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { //第三个参数的值为 int类型的position， 为 点击的子项的 位置  点击第0个 子项，则值为0
                // position indexes boardcastList, the same list the adapter was built from, so a
                // click maps to the item that was drawn.
                BoardcastModel organization = boardcastList.get(position);
                System.out.println("organization is "+organization);

                ScrollView boardcast_text_scrollview = ((ScrollView) LiveActivity.this.findViewById(R.id.boardcast_text_scrollview));
                boardcast_text_scrollview .setVisibility(View.VISIBLE);
                boardcast_text_scrollview .smoothScrollTo(0, 0);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(organization.getSendTime());
                // Hours and minutes in the device's default time zone. For example, a send time of
                // 0 shows 08:00 in UTC+8.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                String time = simpleDateFormat.format(calendar.getTime());
                ((TextView)LiveActivity.this.findViewById(R.id.boardcast_time_text)).setText(time);
                ((TextView)LiveActivity.this.findViewById(R.id.boardcast_text)).setText(organization.getContent());


                ((ImageView)LiveActivity.this.findViewById(R.id.boardcast_backtolist_button)).setVisibility(View.VISIBLE);
            }
        });
    }


}
