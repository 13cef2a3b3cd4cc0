/*
 * Builds one clickable home-screen tile from a HomePageResult.CoreList entry: it inflates the tile
 * layout, loads the entry's image with Glide and attaches a click listener chosen by the entry's
 * banner type. Most listeners first check the entry's URL, where null, empty or "1" means a toast
 * is shown instead of navigating. Otherwise they start a screen: a web page whose URL gets the
 * logged-in user's id, the org code and the user's secret key appended (each passed through
 * EncryptUtils), a PDF viewer, or a native activity that receives the whole entry as an extra.
 * Login data is read when the tile is tapped, not when it is built.
 */
package com.aldetia.artplatform.ui.home;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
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

import java.util.List;

/**
 * Turns one CoreList entry into a tile view; one instance can build several tiles because each
 * init call makes a fresh view. The same context inflates the layout, drives Glide and starts
 * activities, so it should be an Activity context, since no FLAG_ACTIVITY_NEW_TASK is added to the
 * intents.
 */
public class HomeCoreListItemView {
    private Context context;
    /**
     * Holds the view built by the most recent init call; each call replaces it.
     */
    private View view;

    public HomeCoreListItemView(Context context){
        this.context=context;
    }

    /**
     * Returns the inflated tile. A banner type that matches none of the branches below gets no
     * click listener, so tapping that tile does nothing.
     */
    public View init(final HomePageResult.CoreList module, List firstList, List secondList) {

        // Inflated with no parent, so the caller must add the returned view to a container itself.
        view = LayoutInflater.from(context).inflate(R.layout.view_home_corelist_item, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.home_item_bg);
        // Glide loads the image asynchronously, so the tile may show without its background until
        // the load finishes.
        Glide.with(context).load(module.getImgUrl()).into(imageView);
        RelativeLayout relativeLayout=(RelativeLayout)view.findViewById(R.id.home_item_layout);

        int width3 = context.getResources().getDisplayMetrics().widthPixels;
        System.out.println("width3 is "+width3);


        // Type 2 reads the URL and openBack flag once, here at build time. The listener captures
        // these values, so later changes to the module do not affect this tile.
        if (module.getBannerType()==2){
            String beginUrl=module.getUrl();
            System.out.println("---------------beginUrl is "+beginUrl);
            String beginBack=module.getOpenBack();
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation needs a URL that is non-null, not empty and not "1"; any of those
                    // three values shows a toast instead.
                    if (beginUrl!=null&&!beginUrl.equalsIgnoreCase("")&&!beginUrl.equalsIgnoreCase("1")){

                        System.out.println("---------------beginUrl is "+beginUrl);

                        // Chooses the target by substring: "html" is checked first, so a URL
                        // containing both "html" and "pdf" opens in the web screen.
                        if (beginUrl.contains("html")){
                            Intent pushintent = new Intent();
                            pushintent.setClass(context, MainWebActivity.class);
                            // openBack "0" sets hide to true and any other value sets it to false;
                            // openBack must be non-null here because equalsIgnoreCase is called on
                            // it.
                            if (beginBack.equalsIgnoreCase("0")){
                                pushintent.putExtra("hide",true);
                            }else {
                                pushintent.putExtra("hide",false);
                            }
                            pushintent.putExtra("title","新手引导");
                            String uid=Tools.getLoginUser(context).getId();
                            String urlString=beginUrl+"?uid=" + EncryptUtils.encodeToString(uid).replace("=","");
                            System.out.println("-------------url 1 is "+urlString);
                            urlString=urlString+"&fromSource=android_app"+"&orgCode="+EncryptUtils.encodeToString(URLUtils.orgNo).replace("=","");
                            System.out.println("-------------url 2 is "+urlString);
                            urlString=urlString+"&secretKey="+EncryptUtils.encodeToString(Tools.getLoginUser(context).getSecretKey()).replace("=","");
                            // vt is the current time formatted as yyyyMMddHH, so its value changes
                            // once an hour.
                            urlString=urlString+"&vt="+Tools.formatCurrentTime("yyyyMMddHH");
                            pushintent.putExtra("url",urlString);
                            context.startActivity(pushintent);
                        }
                        else if (beginUrl.contains("pdf")){
                            Intent pushintent = new Intent();
                            pushintent.setClass(context, MainPDFActivity.class);
                            String uid=Tools.getLoginUser(context).getId();
                            // The PDF URL strips '=' only from secretKey, leaving it in uid and
                            // orgCode. It also adds type=APP_NAME and has no vt parameter.
                            String urlString=beginUrl+"?uid=" + EncryptUtils.encodeToString(uid)+"&fromSource=android_app"+"&orgCode="+EncryptUtils.encodeToString(URLUtils.orgNo)+"&secretKey="+EncryptUtils.encodeToString(Tools.getLoginUser(context).getSecretKey()).replace("=","")+"&type="+URLUtils.APP_NAME;
                            pushintent.putExtra("url",urlString);
                            context.startActivity(pushintent);
                        }
                        else {
                            // Any other URL opens unchanged in the web screen: no identity
                            // parameters are added and the hide extra is always false.
                            Intent pushintent = new Intent();
                            pushintent.setClass(context, MainWebActivity.class);
                            pushintent.putExtra("hide",false);
                            pushintent.putExtra("title","新手引导");
                            pushintent.putExtra("url",beginUrl);
                            context.startActivity(pushintent);
                        }
                    }else {
                        Tools.showToast(context,"暂未开放");
                    }
                }
            });
        }

        // Type 3 builds the same parameter string as the html branch of type 2. It uses its own
        // title and toast text.
        if (module.getBannerType()==3){
            String enrollUrl=module.getUrl();
            String enrollBack=module.getOpenBack();
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("------------enrollUrl is "+enrollUrl);
                    if (enrollUrl!=null&&!enrollUrl.equalsIgnoreCase("")&&!enrollUrl.equalsIgnoreCase("1")){
                        Intent pushintent = new Intent();
                        pushintent.setClass(context, MainWebActivity.class);
                        if (enrollBack.equalsIgnoreCase("0")){
                            pushintent.putExtra("hide",true);
                        }else {
                            pushintent.putExtra("hide",false);
                        }
                        pushintent.putExtra("title","报名");
                        // Sets the application-wide setWitchPay value to "exam" before the web
                        // screen is launched. This shared state is set on every enrollment tap
                        // that passes the URL check.
                        MyApplication.getInstance().setWitchPay("exam");
                        String uid=Tools.getLoginUser(context).getId();
                        String urlString=enrollUrl+"?uid=" + EncryptUtils.encodeToString(uid).replace("=","");
                        System.out.println("-------------url 1 is "+urlString);
                        urlString=urlString+"&fromSource=android_app"+"&orgCode="+EncryptUtils.encodeToString(URLUtils.orgNo).replace("=","");
                        System.out.println("-------------url 2 is "+urlString);
                        urlString=urlString+"&secretKey="+EncryptUtils.encodeToString(Tools.getLoginUser(context).getSecretKey()).replace("=","");
                        urlString=urlString+"&vt="+Tools.formatCurrentTime("yyyyMMddHH");
                        pushintent.putExtra("url",urlString);
                        context.startActivity(pushintent);
                    }else {
                        Tools.showToast(context,"当前未创建报名");
                    }

                }
            });
        }



        // Type 9 does no URL check. It always opens PracitceLineSelectActivity with the cloud
        // lesson URL held by MyApplication and toHome set to false.
        if (module.getBannerType()==9){
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pushintent = new Intent();
                    pushintent.setClass(context, PracitceLineSelectActivity.class);
                    // Reads openBack at tap time; it must be non-null then.
                    if (module.getOpenBack().equalsIgnoreCase("0")){
                        pushintent.putExtra("hide",true);
                    }else {
                        pushintent.putExtra("hide",false);
                    }
                    pushintent.putExtra("title","云课堂");
                    pushintent.putExtra("toHome",false);
                    pushintent.putExtra("url", MyApplication.getInstance().getCloudLessonUrl());
                    context.startActivity(pushintent);
                }
            });

        }

        // Types 5, 4 and 10 follow one pattern: with a usable URL they start a native activity and
        // pass the whole module as "bannerList". That putExtra call compiles only because CoreList
        // is Serializable or Parcelable.
        if (module.getBannerType()==5){
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pushintent = new Intent();
                    // The null check must come before equalsIgnoreCase, which would throw on a
                    // null URL.
                    if (module.getUrl()!=null){
                        if (module.getUrl().equalsIgnoreCase("")||module.getUrl().equalsIgnoreCase("1")){
                            Tools.showToast(context,"暂未开放");
                        }else {
                            pushintent.setClass(context, PerformanceActivity.class);
                            pushintent.putExtra("bannerList",module);
                            context.startActivity(pushintent);
                        }
                    }
                    else {
                        Tools.showToast(context,"暂未开放");
                    }

                }
            });
        }

        if (module.getBannerType()==4){
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("------------------------module.getBannerType() 4");
                    Intent pushintent = new Intent();
                    if (module.getUrl()!=null){
                        if (module.getUrl().equalsIgnoreCase("")||module.getUrl().equalsIgnoreCase("1")){
                            Tools.showToast(context,"暂未开放");
                        }else {
                            pushintent.setClass(context, TrainingActivity.class);
                            pushintent.putExtra("bannerList",module);
                            context.startActivity(pushintent);
                        }
                    }
                    else {
                        Tools.showToast(context,"暂未开放");
                    }

                }
            });
        }

        if (module.getBannerType()==10){
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pushintent = new Intent();
                    if (module.getUrl()!=null){
                        if (module.getUrl().equalsIgnoreCase("")||module.getUrl().equalsIgnoreCase("1")){
                            Tools.showToast(context,"暂未开放");
                        }else {
                            pushintent.setClass(context, OfflineTrainingActivity.class);
                            pushintent.putExtra("bannerList",module);
                            context.startActivity(pushintent);
                        }
                    }
                    else {
                        Tools.showToast(context,"暂未开放");
                    }

                }
            });
        }

        // Types 11, 12, 13 and 15 share one listener. Unlike types 2 and 3, the URL is fetched
        // from the module at tap time and hide is always true.
        if (module.getBannerType()==11||module.getBannerType()==12||module.getBannerType()==13||module.getBannerType()==15){
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pushintent = new Intent();
                    System.out.println("----------------module.getUrl() is "+module.getUrl());
                    System.out.println("----------------module.getBannerType() is "+module.getBannerType());
                    if (module.getUrl()!=null){
                        if (module.getUrl().equalsIgnoreCase("")||module.getUrl().equalsIgnoreCase("1")){
                            Tools.showToast(context,"暂未开放");
                        }else {
                            pushintent.setClass(context, MainWebActivity.class);
                            pushintent.putExtra("hide",true);
                            String uid=Tools.getLoginUser(context).getId();
                            // Uses the same parameter order and '=' stripping as the type 2 html
                            // branch.
                            String urlString=module.getUrl()+"?uid=" + EncryptUtils.encodeToString(uid).replace("=","");
                            System.out.println("-------------url 1 is "+urlString);
                            urlString=urlString+"&fromSource=android_app"+"&orgCode="+EncryptUtils.encodeToString(URLUtils.orgNo).replace("=","");
                            System.out.println("-------------url 2 is "+urlString);
                            urlString=urlString+"&secretKey="+EncryptUtils.encodeToString(Tools.getLoginUser(context).getSecretKey()).replace("=","");
                            urlString=urlString+"&vt="+Tools.formatCurrentTime("yyyyMMddHH");
                            pushintent.putExtra("url",urlString);
                            context.startActivity(pushintent);
                        }
                    }
                    else {
                        Tools.showToast(context,"暂未开放");
                    }
                }
            });
        }

        // setOnClickListener replaces any listener set earlier on the same view, so for type 10
        // this listener is the one that stays attached. Its behavior matches the type 10 listener
        // above.
        if (module.getBannerType()==10){
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pushintent = new Intent();
                    if (module.getUrl()!=null){
                        if (module.getUrl().equalsIgnoreCase("")||module.getUrl().equalsIgnoreCase("1")){
                            Tools.showToast(context,"暂未开放");
                        }else {
                            pushintent.setClass(context, OfflineTrainingActivity.class);
                            pushintent.putExtra("bannerList",module);
                            context.startActivity(pushintent);
                        }
                    }
                    else {
                        Tools.showToast(context,"暂未开放");
                    }

                }
            });

        }

        // The listeners keep references to context and module for as long as the returned view
        // lives.
        return view;
    }
}
