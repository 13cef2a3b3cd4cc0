/*
 * Builds one home tile for a module and returns it for HomeFragment to place in a row. The tile
 * loads the module image with Glide and hides its home_item_block when isLastColumn is set. Its
 * width is a third of the screen width after fixed margins. A click handler is attached according
 * to bannerType: 9, 5, 4, 10, 11 to 13 and 15 each get one, and any other type gets none. For all
 * handled types except 9, a null, empty or "1" URL shows a toast instead of opening a screen.
 */
package com.aldetia.artplatform.ui.home;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.offlineTraining.OfflineTrainingActivity;
import com.aldetia.artplatform.ui.perform.PerformanceActivity;
import com.aldetia.artplatform.ui.practice.PracitceLineSelectActivity;
import com.aldetia.artplatform.ui.result.HomePageResult;
import com.aldetia.artplatform.ui.training.TrainingActivity;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.List;

public class HomeItemView {
    /**
     * Overwritten by each init call, so it holds only the most recently built tile.
     */
    private View view;
    private Context context;
    public HomeItemView(Context context) {
        this.context = context;
    }

    public View init(HomePageResult.ModuleList moduleInfo, List trainBannerList, List performanceBannerList, boolean isLastColumn) {
        view = LayoutInflater.from(context).inflate(R.layout.view_home_item, null);
        ImageView home_item_bg = view.findViewById(R.id.home_item_bg);
        Glide.with(context).load(moduleInfo.getImgUrl()).into(home_item_bg);
        // HomeFragment sets this for every third tile, so that tile lacks the home_item_block
        // element.
        if (isLastColumn) {
            View home_item_block = view.findViewById(R.id.home_item_block);
            home_item_block.setVisibility(View.GONE);
        }
        //setWidth
        RelativeLayout home_item_layout = (RelativeLayout) view.findViewById(R.id.home_item_layout);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        System.out.println("width3 is " + width);
        // The margin is two 30dp spaces plus two 20dp spaces, and the rest of the screen is split
        // three ways. If dip2px gives 90 and 60 pixels, the margin is 300, and a 1080-pixel screen
        // gives (1080-300)/3 = 260 pixels per tile; the float result is truncated to an int.
        int margin = Tools.dip2px(context, 30) * 2 + Tools.dip2px(context, 20) * 2;
        float value = (width - margin) / 3.0f;
        ViewGroup.LayoutParams width1 = home_item_layout.getLayoutParams();
        width1.width = (int) value;
        home_item_layout.setLayoutParams(width1);

        // Opens PracitceLineSelectActivity with the cloud-lesson URL stored by HomeFragment. That
        // URL is read at click time, so a later response's value is used. "hide" is true only when
        // openBack equals "0", ignoring case.
        if (moduleInfo.getBannerType() == 9) {
            home_item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(context, PracitceLineSelectActivity.class);
                    if (moduleInfo.getOpenBack().equalsIgnoreCase("0")) {
                        intent.putExtra("hide", true);
                    } else {
                        intent.putExtra("hide", false);
                    }
                    intent.putExtra("title","云课堂");
                    intent.putExtra("toHome",false);
                    intent.putExtra("url",MyApplication.getInstance().getCloudLessonUrl());
                    context.startActivity(intent);

                }
            });
        }

        // Opens PerformanceActivity and passes the performance banner list as a Serializable
        // extra.
        if (moduleInfo.getBannerType() == 5) {
            home_item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    if (moduleInfo.getUrl() == null || moduleInfo.getUrl().equalsIgnoreCase("") || moduleInfo.getUrl().equalsIgnoreCase("1")) {
                        Tools.showToast(context, "暂未开放");
                    } else {
                        intent.setClass(context, PerformanceActivity.class);
                        intent.putExtra("bannerList", (Serializable) performanceBannerList);
                        context.startActivity(intent);
                    }
                }
            });
        }
        // Opens TrainingActivity with the training banner list.
        if (moduleInfo.getBannerType() == 4) {
            home_item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    if (moduleInfo.getUrl() == null || moduleInfo.getUrl().equalsIgnoreCase("") || moduleInfo.getUrl().equalsIgnoreCase("1")) {
                        Tools.showToast(context, "暂未开放");
                    } else {
                        intent.setClass(context, TrainingActivity.class);
                        intent.putExtra("bannerList", (Serializable) trainBannerList);
                        context.startActivity(intent);
                    }
                }
            });
        }
        // Opens OfflineTrainingActivity, which also receives the training banner list.
        if (moduleInfo.getBannerType() == 10) {
            home_item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    if (moduleInfo.getUrl() == null || moduleInfo.getUrl().equalsIgnoreCase("") || moduleInfo.getUrl().equalsIgnoreCase("1")) {
                        Tools.showToast(context, "暂未开放");
                    } else {
                        intent.setClass(context, OfflineTrainingActivity.class);
                        intent.putExtra("bannerList", (Serializable) trainBannerList);
                        context.startActivity(intent);
                    }
                }
            });
        }
        // Opens the module URL in MainWebActivity with "hide" set to true. The query is built step
        // by step: the encoded uid, source, encoded orgCode and encoded secretKey, each with '='
        // removed, then vt for the current hour in yyyyMMddHH form.
        if (moduleInfo.getBannerType() == 11 || moduleInfo.getBannerType() == 12 || moduleInfo.getBannerType() == 13) {
            home_item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent();
                    System.out.println("----------------module.getUrl() is " + moduleInfo.getUrl());
                    System.out.println("----------------module.getBannerType() is " + moduleInfo.getBannerType());
                    if (moduleInfo.getUrl() == null || moduleInfo.getUrl().equalsIgnoreCase("") || moduleInfo.getUrl().equalsIgnoreCase("1")) {
                        Tools.showToast(context, "暂未开放");
                    } else {
                        intent.setClass(context, MainWebActivity.class);
                        intent.putExtra("hide", true);
                        String id = Tools.getLoginUser(context).getId();
                        String uid = EncryptUtils.encodeToString(id).replace("=", "");
                        String url1 = moduleInfo.getUrl() + "?uid=" + uid;
                        System.out.println("-------------url 1 is " + url1);
                        String fromSource = "android_app";
                        String orgNo = EncryptUtils.encodeToString(URLUtils.orgNo).replace("=", "");
                        String url2 = url1 + "&fromSource=" + fromSource + "&orgCode=" + orgNo;
                        System.out.println("-------------url 2 is " + url2);
                        String secretKey = EncryptUtils.encodeToString(Tools.getLoginUser(context).getSecretKey()).replace("=", "");
                        String url3 = url2 + "&secretKey=" + secretKey;
                        String vt = Tools.formatCurrentTime("yyyyMMddHH");
                        String url = url3 + "&vt=" + vt;
                        intent.putExtra("url", url);
                        context.startActivity(intent);
                    }
                }
            });
        }

        // Builds the same web URL as types 11 to 13 and adds the extra cameraType = 2. Each type
        // test is a separate if, but the types differ, so at most one listener is set on a tile.
        if (moduleInfo.getBannerType() == 15) {
            home_item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    System.out.println("----------------module.getBannerType() " + " 111111 is " + moduleInfo.getBannerType());
                    if (moduleInfo.getUrl() == null || moduleInfo.getUrl().equalsIgnoreCase("") || moduleInfo.getUrl().equalsIgnoreCase("1")) {
                        Tools.showToast(context, "暂未开放");
                    } else {
                        intent.setClass(context, MainWebActivity.class);
                        intent.putExtra("hide", true);
                        intent.putExtra("cameraType", 2);
                        String id = Tools.getLoginUser(context).getId();
                        String uid = EncryptUtils.encodeToString(id).replace("=", "");
                        String url1 = moduleInfo.getUrl() + "?uid=" + uid;
                        String fromSource = "android_app";
                        String orgNo = EncryptUtils.encodeToString(URLUtils.orgNo).replace("=", "");
                        String url2 = url1 + "&fromSource=" + fromSource + "&orgCode=" + orgNo;
                        String secretKey = EncryptUtils.encodeToString(Tools.getLoginUser(context).getSecretKey()).replace("=", "");
                        String url3 = url2 + "&secretKey=" + secretKey;
                        String vt = Tools.formatCurrentTime("yyyyMMddHH");
                        String url = url3 + "&vt=" + vt;
                        intent.putExtra("url", url);
                        context.startActivity(intent);
                    }
                }
            });
        }
        // Returns the inflated tile; HomeFragment decides which row it joins.
        return view;
    }
}
