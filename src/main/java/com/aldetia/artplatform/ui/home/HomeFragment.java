/*
 * Builds the home screen, whose sections come from one server response. onCreateView inflates the
 * layout with every dynamic section hidden. Each onResume checks the token and, if a user id is
 * stored, calls getHomePage. That method posts an AES-encrypted request, and its async callback
 * clears and refills the news strip, core list, module tile rows and banner carousel. The callback
 * also puts the cloud-lesson URL and any type-8 module into MyApplication. The host activity must
 * implement FloatClickListener; it is captured in onAttach and handed to FloatingManage.
 */
package com.aldetia.artplatform.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.result.HomePageResult;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.floatingview.FloatingManage;
import com.aldetia.artplatform.ui.utils.floatingview.listener.FloatClickListener;
import com.google.gson.Gson;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class HomeFragment extends Fragment {

    private RelativeLayout home_block;
    private ImageView perform_bg;
    private ImageView cultivate_bg;
    private String performUrl;
    private String cultivateUrl;
    private String beginUrl;
    private String enrollUrl;
    private View root;
    /**
     * Running count of tiles placed by initSubView during one response. getHomePage resets it to 0
     * before each module loop, so tile positions restart on every refresh.
     */
    int subViewCount = 0;
    private ImageView main_beginer_bg, main_enroll_bg;
    private Banner main_header_image;
    private LinearLayout corelist_layout;
    private LinearLayout expand_layout;
    private LinearLayout expand_layout2;
    private RelativeLayout message_layout;
    private TextView message_text;
    /**
     * Set in onAttach from the host activity and passed to FloatingManage when a floating module
     * is created.
     */
    private FloatClickListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebSocketService.sendMessage(WebSocketService.HEART, "HomeFragment onCreate", null, -1);
        // Every dynamic section starts as GONE. A section becomes visible only when the response
        // fills it, so a logged-out user or a failed load leaves those sections hidden.
        root = inflater.inflate(R.layout.fragment_home, container, false);
        main_header_image = root.findViewById(R.id.main_header_image);
        main_header_image.addBannerLifecycleObserver(getViewLifecycleOwner());//添加生命周期观察者
        main_beginer_bg = root.findViewById(R.id.main_beginer_bg);
        main_beginer_bg.setVisibility(View.GONE);
        main_enroll_bg = root.findViewById(R.id.main_enroll_bg);
        main_enroll_bg.setVisibility(View.GONE);
        expand_layout = root.findViewById(R.id.expand_layout);
        expand_layout.setVisibility(View.GONE);
        expand_layout2 = root.findViewById(R.id.expand_layout2);
        expand_layout2.setVisibility(View.GONE);
        corelist_layout = root.findViewById(R.id.corelist_layout);
        corelist_layout.setVisibility(View.GONE);
        message_layout = root.findViewById(R.id.message_layout);
        message_text = root.findViewById(R.id.message_text);
        message_layout.setVisibility(View.GONE);
        MyApplication.getInstance().isShowAuth();

        return root;
    }

    @Override
    public void onResume() {
        WebSocketService.sendMessage(WebSocketService.HEART, "HomeFragment onResume", null, -1);
        // The token check runs before the login user is read. The home page is fetched only when
        // that user has a non-null, non-empty id, and it is fetched again on every resume, which
        // is why the callback clears each container before refilling it.
        Tools.checkTokenExpiry(root.getContext());
        if (Tools.getLoginUser(root.getContext()).getId() != null && !Tools.getLoginUser(root.getContext()).getId().isEmpty()) {
            //初始化banner图片
            getHomePage();
        }
        Tools.appVersion(root.getContext());
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that does not implement FloatClickListener throws
        // ClassCastException, so this fragment can only be hosted by such an activity.
        if (context instanceof FloatClickListener) {
            // 如果是的话，强制类型转换并且赋值给listener
            listener = (FloatClickListener) context;
        } else {
            // 如果不是，抛出异常，提示调用者该Activity必须实现MyListener
            throw new ClassCastException(context.toString() + " must implement MyListener");
        }
    }

    private void getHomePage() {
        // The per-request key is the MD5 of token plus millisecond timestamp, and its first 16
        // characters become the AES key. The same timestamp is later passed to homePage and
        // getSignature, so key, header and signature all come from one instant.
        String timestamp = System.currentTimeMillis() + "";
        String totalSign = Tools.getLoginUser(root.getContext()).getToken() + timestamp;
        String key = EncryptUtils.md5(totalSign);
        //aes密钥
        String aes_key = key.substring(0, 16);
        // A new Retrofit instance is built for each call because the response converter is created
        // with this request's aes_key.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(aes_key))
                .build();
        PostRequest_Interface api = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("uid", Tools.getLoginUser(root.getContext()).getId());
        map.put("orgNo", URLUtils.orgNo);
        Gson gson = new Gson();
        String json = gson.toJson(map);
        // The plain JSON {uid, orgNo} is encrypted by JsonToAesParams with the same aes_key before
        // it is sent as the request body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json, aes_key));
        System.out.println("--------------body is " + body.toString());
        Call<HomePageResult> call = api.homePage(Tools.getLoginUser(root.getContext()).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(root.getContext()), timestamp, Tools.getSignature(root.getContext(), timestamp), body);
        call.enqueue(new Callback<HomePageResult>() {
            @Override
            public void onResponse(Call<HomePageResult> call, Response<HomePageResult> response) {
                // A missing body or missing data ends the callback early, and whatever the
                // sections showed before stays in place.
                if (response.body() == null || response.body().getData() == null) return;
                System.out.println("--------------HomePageResult is " + response.body().getData());
                System.out.println("--------------HomePageResult is " + 2);
                // Only the first news item is shown. Its click handler reads that item's URL from
                // the response at click time.
                if (response.body().getData().getNewsBanner() != null && response.body().getData().getNewsBanner().getNewsInfoList() != null && response.body().getData().getNewsBanner().getNewsInfoList().size() > 0) {

                    message_layout.setVisibility(View.VISIBLE);
                    message_text.setText(response.body().getData().getNewsBanner().getNewsInfoList().get(0).getTitle());
                    message_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (response.body().getData().getNewsBanner().getNewsInfoList().get(0).getUrl() != null) {
                                String id = Tools.getLoginUser(root.getContext()).getId();
                                Intent intent = new Intent(root.getContext(), MainWebActivity.class);
                                // The query adds the encoded uid, source, encoded orgCode and
                                // encoded secretKey, the app name and vt. Only the secretKey has
                                // its '=' characters removed. vt is the current time to the hour,
                                // for example 2024031509 for 09:xx.
                                String url = response.body().getData().getNewsBanner().getNewsInfoList().get(0).getUrl() + "?uid=" + EncryptUtils.encodeToString(id) + "&fromSource=android_app" + "&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo) + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(root.getContext()).getSecretKey()).replace("=", "") + "&type=" + URLUtils.APP_NAME + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH");
                                intent.putExtra("url", url);
                                startActivity(intent);
                            } else {
                                Tools.showToast(root.getContext(), "未配置url");
                            }

                        }
                    });
                }

                // The core list is emptied first, so repeated resumes replace rows instead of
                // adding more. Entries are appended in response order, and each one receives both
                // banner lists.
                corelist_layout.removeAllViews();
                List<HomePageResult.CoreList> coreList = response.body().getData().getCoreList();
                if (coreList != null) {
                    for (int j = 0; j < coreList.size(); j++) {
                        HomePageResult.CoreList coreListInfo = coreList.get(j);
                        initCoreList(coreListInfo, response.body().getData().getTrainBannerList(), response.body().getData().getPerformanceBannerList());
                    }
                }
                List<HomePageResult.ModuleList> moduleList = response.body().getData().getModuleList();

                expand_layout.removeAllViews();
                expand_layout2.removeAllViews();
                // The counter goes back to 0 with both tile rows empty, so the first tile of this
                // response again lands in expand_layout.
                subViewCount = 0;
                if (moduleList != null) {
                    for (int i = 0; i < moduleList.size(); i++) {
                        HomePageResult.ModuleList moduleInfo = moduleList.get(i);
                        // Type-8 modules never become tiles. With a non-blank URL, the module is
                        // stored in MyApplication. A FloatingManage is created and added only if
                        // the application holds none yet, so later refreshes reuse the first one.
                        // A blank URL is ignored. Every other type goes to initSubView.
                        if (moduleInfo.getBannerType() == 8) {
                            if (moduleInfo.getUrl() == null || moduleInfo.getUrl().trim().equalsIgnoreCase("")) {
                            } else {
                                MyApplication.getInstance().setModule(moduleInfo);
                                if (MyApplication.getInstance().getFloatingManage()==null) {
                                    System.out.println("--------------------------floatingManage is null");
                                    FloatingManage floatingManage = new FloatingManage(getActivity(), listener);
                                    floatingManage.add();
                                    MyApplication.getInstance().setFloatingManage(floatingManage);
                                }
                            }
                        } else {
                            initSubView(moduleInfo, response.body().getData().getTrainBannerList(), response.body().getData().getPerformanceBannerList());
                        }
                    }
                }


                if (response.body().getData().getBannerList() != null) {
                    // The banners are copied into a local list that the click listener captures.
                    // The carousel index i therefore maps directly to bannerList.get(i).
                    List<HomePageResult.BannerInfo> bannerList = new ArrayList<>();
                    for (int i = 0; i < response.body().getData().getBannerList().size(); i++) {
                        bannerList.add(response.body().getData().getBannerList().get(i));
                    }
                    // The chained setBannerRound(0) runs after this call, so the radius applied
                    // last is 0.
                    main_header_image.setBannerRound(20);
                    main_header_image = main_header_image.setAdapter(new ImageAdapter(bannerList))
                            .setBannerRound(0)
                            .setIndicator(new CircleIndicator(root.getContext()));
                    main_header_image.setOnBannerListener(new OnBannerListener() {
                        @Override
                        public void OnBannerClick(Object o, int i) {
                            System.out.println("banner data is " + bannerList.get(i).toString());
                            String id = Tools.getLoginUser(root.getContext()).getId();
                            Intent intent = new Intent(root.getContext(), MainWebActivity.class);
                            // Builds the same query parameters as the news click, appended to the
                            // clicked banner's URL, and opens it in MainWebActivity.
                            String url = bannerList.get(i).getUrl() + "?uid=" + EncryptUtils.encodeToString(id) + "&fromSource=android_app" + "&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo) + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(root.getContext()).getSecretKey()).replace("=", "") + "&type=" + URLUtils.APP_NAME + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH");
                            intent.putExtra("url", url);
                            startActivity(intent);
                        }
                    });
                }

                // The stored cloud-lesson URL is what HomeItemView sends when a type-9 tile is
                // clicked. It is only overwritten by a non-null value, so an earlier URL survives
                // a response without one.
                if (response.body().getData().getCloudLessonUrl() != null) {
                    MyApplication.getInstance().setCloudLessonUrl(response.body().getData().getCloudLessonUrl());
                }
            }

            @Override
            public void onFailure(Call<HomePageResult> call, Throwable t) {
                // On network failure only a toast is shown, and the sections keep their previous
                // content.
                Tools.showToast(root.getContext(), "首页加载失败，请检查网络后重试");
            }
        });
    }

    /**
     * Each call makes the core list visible and appends one HomeCoreListItemView row built from
     * the entry and both banner lists.
     */
    private void initCoreList(HomePageResult.CoreList moduleInfo, List trainBannerList, List performanceBannerList) {
        corelist_layout.setVisibility(View.VISIBLE);
        HomeCoreListItemView itemView = new HomeCoreListItemView(root.getContext());
        View view = itemView.init(moduleInfo, trainBannerList, performanceBannerList);
        corelist_layout.addView(view);
    }

    private void initSubView(HomePageResult.ModuleList moduleInfo, List trainBannerList, List performanceBannerList) {
        // The counter is incremented before the test, so tiles 3, 6, 9 and so on are marked last
        // column. Tiles 1 to 3 go to expand_layout and every later tile goes to expand_layout2.
        // Example: with 5 tiles, row one holds 1, 2, 3 with 3 marked last, and row two holds 4 and
        // 5.
        boolean isLastColumn = (++subViewCount % 3 == 0);
        expand_layout.setVisibility(View.VISIBLE);
        int width3 = root.getContext().getResources().getDisplayMetrics().widthPixels;
        System.out.println("width3 is " + width3);
        int margin = Tools.dip2px(root.getContext(), 30);
        System.out.println("margin is " + margin);
        HomeItemView homeItemView = new HomeItemView(root.getContext());
        View view = homeItemView.init(moduleInfo, trainBannerList, performanceBannerList, isLastColumn);

        if (subViewCount <= 3)
            expand_layout.addView(view);
        else
        {
            expand_layout2.setVisibility(View.VISIBLE);
            expand_layout2.addView(view);
        }
    }

    /**
     * Only sends a heartbeat message before the normal lifecycle call.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        WebSocketService.sendMessage(WebSocketService.HEART, "HomeFragment onActivityCreated", null, -1);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds a one-button dialog whose button dismisses it and navigates nav_host_fragment to
     * navigation_my. Both the navigation and the width code cast root's context to Activity, so
     * the fragment must be inside an activity.
     */
    private void showDialog() {
        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        View view = inflater.inflate(R.layout.one_btn_dialog_layout, null, false);
        AlertDialog dialog = new AlertDialog.Builder(root.getContext()).setView(view).create();
        TextView text = view.findViewById(R.id.alert_Title_text);
        text.setText("当前账号未进行认证，认证后才可进行报名考试");
        TextView btn = (TextView) view.findViewById(R.id.btn_agree_high_opion);
        btn.setText("去认证");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Navigation.findNavController((Activity) root.getContext(), R.id.nav_host_fragment).navigate(R.id.navigation_my);

            }
        });
        dialog.show();
        int windowWidth = ((Activity) root.getContext()).getWindowManager().getDefaultDisplay().getWidth();
        // The integer division runs first: a 1080-pixel window gives 1080/4*3 = 810, and 1082 also
        // gives 270*3 = 810.
        int dialogWidth = windowWidth / 4 * 3;
        dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
