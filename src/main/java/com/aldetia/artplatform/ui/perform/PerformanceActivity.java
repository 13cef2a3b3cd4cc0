/*
 * Shows the performance hub screen: a banner carousel built from whatever the launching screen
 * passed under "bannerList", plus a set of tiles that open sign-up, results, reservation, imagery
 * and list screens. onCreate does all the work. It converts the extra into TopLinkModel slides and
 * wires a banner click handler that routes each link, by its text, to a web or PDF viewer. It then
 * attaches a click listener to each tile. Most tiles first store a flow name on the MyApplication
 * singleton, then open PerformWebActivity with a URL built from a base address plus the logged-in
 * user's encoded id, org code and secret key and an hourly time stamp. onResume runs a token
 * expiry check each time the screen returns to the foreground.
 */
package com.aldetia.artplatform.ui.perform;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.home.BannerWebActivity;
import com.aldetia.artplatform.ui.home.MainPDFActivity;
import com.aldetia.artplatform.ui.home.TopLinkImageAdapter;
import com.aldetia.artplatform.ui.model.TopLinkModel;
import com.aldetia.artplatform.ui.result.HomePageResult;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

public class PerformanceActivity extends BaseActivity {

    /**
     * View references are looked up and given their listeners only in onCreate; no other method
     * reads them.
     */
    private RelativeLayout perform_enroll_geren_layout;
    private RelativeLayout perform_enroll_tuanti_layout;
    private TextView perform_enroll_button;
    private RelativeLayout perform_order_layout;
    private RelativeLayout perform_result_layout;
    private RelativeLayout perform_reservation_layout;
    private TextView perform_exam_button;
    private RelativeLayout perform_video_layout;
    private RelativeLayout perform_imagine_layout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perform);

        Tools.getPersistentObject();

        Intent intent= getIntent();

        // The home card passes its CoreList, the home tile the performance banner list; back-to-hub calls pass nothing.
        Object extra = intent.getSerializableExtra("bannerList");
        // The list is built once and captured by the banner click listener, so a click position
        // indexes the same slides the adapter shows. If the extra is null or of any other type,
        // the list stays empty and the banner has nothing to show or click.
        List<TopLinkModel> bannerList = new ArrayList<>();
        // A CoreList gives exactly one slide, with id 1, built from its top link and top image
        // URL.
        if (extra instanceof HomePageResult.CoreList) {
            HomePageResult.CoreList module = (HomePageResult.CoreList) extra;
            TopLinkModel tl= new TopLinkModel();
            tl.setId(1);
            tl.setUrl(module.getTopLink());
            tl.setImgUrl(module.getTopUrl());
            System.out.println("-------------------------module.getTopUrl() is "+ module.getTopUrl());
            bannerList.add(tl);
        } else if (extra instanceof List) {
            // Each element is cast to BannerInfo, so an element of another type throws
            // ClassCastException here. Ids are 1-based in list order: three elements get ids 1, 2
            // and 3.
            for (Object o : (List<?>) extra) {
                TopLinkModel tl = new TopLinkModel();
                tl.setId(bannerList.size() + 1);
                tl.setUrl(((HomePageResult.BannerInfo) o).getUrl());
                tl.setImgUrl(((HomePageResult.BannerInfo) o).getImgUrl());
                bannerList.add(tl);
            }
        }
        Banner banner = (Banner) findViewById(R.id.perform_header_image);
        banner.setBannerRound(20);

        banner.addBannerLifecycleObserver(this)//添加生命周期观察者
            .setAdapter(new TopLinkImageAdapter(bannerList)) .setBannerRound(0f)  .setIndicator(new CircleIndicator(this))
            .setOnBannerListener(new OnBannerListener() {
                @Override
                public void OnBannerClick(Object data, int position) {

                    // Slides without a URL ignore clicks. Routing tests substrings anywhere in the
                    // link, and "html" is tested first. So a link such as "page.html?file=a.pdf"
                    // opens the web view, not the PDF viewer.
                    if(bannerList.get(position).getUrl() != null){
                        String link = bannerList.get(position).getUrl();
                        if(link.contains("html")){
                        Intent intent = new Intent(PerformanceActivity.this, BannerWebActivity.class);
                        intent.putExtra("url",link);
                        startActivity(intent);}
                        else if(link.contains("pdf")){
                            Intent intent = new Intent();
                            intent.setClass(PerformanceActivity.this, MainPDFActivity.class);
                            // The user's query parameters are appended after a literal "?", which
                            // assumes the link has no query string of its own. Here only the
                            // secret key has its '=' characters removed; the uid and org code keep
                            // theirs, unlike in the tile URLs below.
                            intent.putExtra("url", link + "?uid="+ EncryptUtils.encodeToString(Tools.getLoginUser(PerformanceActivity.this).getId()) +
                                    "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo)
                                    + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(PerformanceActivity.this).getSecretKey()).replace("=", "")
                            + "&type=" +URLUtils.APP_NAME );
                            startActivity(intent);
                        } else{
                            // Links that contain neither "html" nor "pdf" also open the web view,
                            // but with "hide" set to false, where the html branch passes no "hide"
                            // extra at all.
                            Intent intent3 = new Intent();
                            intent3.setClass(PerformanceActivity.this, BannerWebActivity.class);
                            intent3.putExtra("hide", false);
                            intent3.putExtra("url",  link);
                            startActivity(intent3); }
                    }
                }});

        // The main sign-up button builds the same URL as the individual sign-up tile below. Only
        // the title extra differs.
        perform_enroll_button = (TextView) findViewById(R.id.perform_enroll_button);
        perform_enroll_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PerformanceActivity.this, PerformWebActivity.class);
                intent.putExtra("hide", true);
                intent.putExtra("title", "报名");
                String uid = Tools.getLoginUser(PerformanceActivity.this).getId();
                // The flow name is stored on the application singleton before the web page starts,
                // so whichever tile was tapped last decides the stored value.
                MyApplication.getInstance().setWitchPay("performance");
                // Query order is uid, fromSource, orgCode, secretKey, vt. Each encoded value has
                // every '=' removed before it is appended. The login user is fetched again for the
                // secret key rather than reused.
                String url = URLUtils.PERFORMANCE_SIGN_SY + "?uid=" + EncryptUtils.encodeToString(uid).replace("=", "");
                System.out.println("-------------url 1 is " + url);
                url = url + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo).replace("=", "");
                System.out.println("-------------url 2 is " + url);
                url = url + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(PerformanceActivity.this).getSecretKey()).replace("=", "");

                // vt is the current time formatted to the hour, so the URL for the same user
                // changes only once an hour.
                url = url + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH");
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

        // This container of the two sign-up tiles is forced visible in code, whatever the layout
        // declares.
        RelativeLayout perform_enroll_two_layout = (RelativeLayout) findViewById(R.id.perform_enroll_two_layout);
        perform_enroll_two_layout.setVisibility(View.VISIBLE);
        //个人展演报名
        perform_enroll_geren_layout = (RelativeLayout) findViewById(R.id.perform_enroll_geren_layout);
        // Individual sign-up uses PERFORMANCE_SIGN_SY with the flow name "performance".
        perform_enroll_geren_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PerformanceActivity.this, PerformWebActivity.class);
                intent.putExtra("hide", true);
                intent.putExtra("title", "省市级展演报名");
                String uid = Tools.getLoginUser(PerformanceActivity.this).getId();
                MyApplication.getInstance().setWitchPay("performance");
                String url = URLUtils.PERFORMANCE_SIGN_SY + "?uid=" + EncryptUtils.encodeToString(uid).replace("=", "");
                System.out.println("-------------url 1 is " + url);
                url = url + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo).replace("=", "");
                System.out.println("-------------url 2 is " + url);
                url = url + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(PerformanceActivity.this).getSecretKey()).replace("=", "");

                url = url + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH");
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
        //团体展演报名
        perform_enroll_tuanti_layout = (RelativeLayout) findViewById(R.id.perform_enroll_tuanti_layout);
        // Group sign-up is the only tile with its own base URL, OFFLINE_SIGNIN_ZHANYAN_TUANTI_SY,
        // and its own flow name, "performance_tuanti". Any later step that reads the flow name can
        // tell it apart from the individual flow.
        perform_enroll_tuanti_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PerformanceActivity.this, PerformWebActivity.class);
                intent.putExtra("hide", true);
                intent.putExtra("title", "全国总展演报名");
                String uid = Tools.getLoginUser(PerformanceActivity.this).getId();
                MyApplication.getInstance().setWitchPay("performance_tuanti");
                String url = URLUtils.OFFLINE_SIGNIN_ZHANYAN_TUANTI_SY + "?uid=" + EncryptUtils.encodeToString(uid).replace("=", "");
                System.out.println("-------------url 1 is " + url);
                url = url + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo).replace("=", "");
                System.out.println("-------------url 2 is " + url);
                url = url + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(PerformanceActivity.this).getSecretKey()).replace("=", "");

                url = url + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH");
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

        //我的报名（入口隐藏）
        perform_order_layout = (RelativeLayout) findViewById(R.id.perform_order_layout);
        // Because the view is GONE it cannot receive taps, so this listener stays inactive until
        // something makes the view visible. Its URL is the same sign-up address used by the enroll
        // tiles.
        perform_order_layout.setVisibility(View.GONE);
        perform_order_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PerformanceActivity.this, PerformWebActivity.class);
                intent.putExtra("hide", true);
                intent.putExtra("title", "我的报名");
                String uid = Tools.getLoginUser(PerformanceActivity.this).getId();
                MyApplication.getInstance().setWitchPay("performance");
                String url = URLUtils.PERFORMANCE_SIGN_SY + "?uid=" + EncryptUtils.encodeToString(uid).replace("=", "");
                System.out.println("-------------url 1 is " + url);
                url = url + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo).replace("=", "");
                System.out.println("-------------url 2 is " + url);
                url = url + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(PerformanceActivity.this).getSecretKey()).replace("=", "");

                url = url + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH");
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

        //展演成绩
        perform_result_layout = (RelativeLayout) findViewById(R.id.perform_result_layout);
        // Results follow the shared URL pattern with PERFORMANCE_RESULT_SY as the base and the
        // "performance" flow name.
        perform_result_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PerformanceActivity.this, PerformWebActivity.class);
                intent.putExtra("hide", true);
                intent.putExtra("title", "展演成绩");
                String uid = Tools.getLoginUser(PerformanceActivity.this).getId();
                MyApplication.getInstance().setWitchPay("performance");
                String url = URLUtils.PERFORMANCE_RESULT_SY + "?uid=" + EncryptUtils.encodeToString(uid).replace("=", "");
                System.out.println("-------------url 1 is " + url);
                url = url + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo).replace("=", "");
                System.out.println("-------------url 2 is " + url);
                url = url + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(PerformanceActivity.this).getSecretKey()).replace("=", "");

                url = url + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH");
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
        //活动预约
        perform_reservation_layout = (RelativeLayout) findViewById(R.id.perform_reservation_layout);
        // Reservation follows the same pattern with PERFORMANCE_RESERVATION_SY as the base.
        perform_reservation_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PerformanceActivity.this, PerformWebActivity.class);
                intent.putExtra("hide", true);
                intent.putExtra("title", "活动预约");
                String uid = Tools.getLoginUser(PerformanceActivity.this).getId();
                MyApplication.getInstance().setWitchPay("performance");
                String url = URLUtils.PERFORMANCE_RESERVATION_SY + "?uid=" + EncryptUtils.encodeToString(uid).replace("=", "");
                System.out.println("-------------url 1 is " + url);
                url = url + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo).replace("=", "");
                System.out.println("-------------url 2 is " + url);
                url = url + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(PerformanceActivity.this).getSecretKey()).replace("=", "");

                url = url + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH");
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
        //展演名单
        perform_exam_button = (TextView) findViewById(R.id.perform_exam_button);
        // The list screen is native and gets no extras, so it must look up any user data itself.
        perform_exam_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PerformanceActivity.this, PerformListActivity.class);
                startActivity(intent);
            }
        });
        //展演视频
        perform_video_layout = (RelativeLayout) findViewById(R.id.perform_video_layout);
        // Finished performances also open a native screen with no extras and no stored flow name.
        perform_video_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PerformanceActivity.this, PerformFinishedListActivity.class);
                startActivity(intent);
            }
        });
        //展演映像
        perform_imagine_layout = (RelativeLayout) findViewById(R.id.perform_imagine_layout);
        // The imagery page uses PERFORMANCE_IMAGINE_SY and, like the other web tiles, sets "hide"
        // to true and stores "performance" as the flow name.
        perform_imagine_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PerformanceActivity.this, PerformWebActivity.class);
                intent.putExtra("hide", true);
                intent.putExtra("title", "展演映象");
                String uid = Tools.getLoginUser(PerformanceActivity.this).getId();
                MyApplication.getInstance().setWitchPay("performance");
                System.out.println("------URLUtils.PERFORMANCE_IMAGINE_SY is " +URLUtils.PERFORMANCE_IMAGINE_SY);
                String url = URLUtils.PERFORMANCE_IMAGINE_SY + "?uid=" + EncryptUtils.encodeToString(uid).replace("=", "");
                System.out.println("-------------url 1 is " + url);
                url = url + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo).replace("=", "");
                System.out.println("-------------url 2 is " + url);
                url = url + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(PerformanceActivity.this).getSecretKey()).replace("=", "");

                url = url + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH");
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // The token check runs before super.onResume on every return to the foreground, including
        // the first one after onCreate.
        Tools.checkTokenExpiry(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * The public void method taking a View has the signature that an XML android:onClick attribute
     * requires. finish() closes this screen and returns to the one beneath it on the back stack.
     */
    public void backBtnClicked(View v) {
        finish();
    }
}
