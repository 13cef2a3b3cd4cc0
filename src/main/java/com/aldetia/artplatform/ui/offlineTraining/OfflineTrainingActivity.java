/*
 * Shows the offline-training menu, where each of the two buttons opens OfflineTrainingWebActivity
 * on a URL built for the logged-in user. Both URLs carry the same query fields: encoded user id, a
 * fixed source tag, encoded organization code, encoded secret key and an hour-based time value.
 * Only the sign button also sets the application's pay mode before launching. The token expiry is
 * checked each time the screen resumes.
 */
package com.aldetia.artplatform.ui.offlineTraining;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;

public class OfflineTrainingActivity extends BaseActivity {
    private RelativeLayout training_my_layout;
    private RelativeLayout training_video_layout;
    private RelativeLayout training_result_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_training);
        Tools.getPersistentObject();
        System.out.println("----------------------OfflineTrainingActivity");
        Intent intent = getIntent();

        TextView training_sign_button = findViewById(R.id.training_sign_button);
        training_sign_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent();
                mIntent.setClass(OfflineTrainingActivity.this, OfflineTrainingWebActivity.class);
                // The web activity receives three extras: hide, title and the finished url.
                mIntent.putExtra("hide", true);
                mIntent.putExtra("title", "报名");

                String userId = Tools.getLoginUser(OfflineTrainingActivity.this).getId();
                // Set before the web page opens; the order button below does not set it.
                MyApplication.getInstance().setWitchPay("offlineTraining");


                // Each encoded value has every '=' removed before it is added to the query string.
                String url = URLUtils.OFFLINE_TRAINING_SIGN_SY + "?uid=" + EncryptUtils.encodeToString(userId).replace("=", "");

                System.out.println("-------------url 1 is " + url);

                url = url + "&fromSource=android_app" + "&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo).replace("=", "");
                System.out.println("-------------url 2 is " + url);
                url = url + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(OfflineTrainingActivity.this).getSecretKey()).replace("=", "");
                // "yyyyMMddHH" gives ten digits ending in the hour, so the value stays the same
                // for a whole hour and changes when the next hour begins.
                url = url + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH");

                mIntent.putExtra("url", url);
                startActivity(mIntent);
            }
        });

        TextView training_order_button = findViewById(R.id.training_order_button);
        training_order_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent();
                mIntent.setClass(OfflineTrainingActivity.this, OfflineTrainingWebActivity.class);
                mIntent.putExtra("hide", true);
                mIntent.putExtra("title", "报名");

                String userId = Tools.getLoginUser(OfflineTrainingActivity.this).getId();

                // Builds the same query fields as the sign button but on the order base URL.
                String url = URLUtils.OFFLINE_TRAINING_ORDER_SY + "?uid=" + EncryptUtils.encodeToString(userId).replace("=", "");

                System.out.println("-------------url 1 is " + url);

                url = url + "&fromSource=android_app" + "&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo).replace("=", "");
                System.out.println("-------------url 2 is " + url);
                url = url + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(OfflineTrainingActivity.this).getSecretKey()).replace("=", "");

                url = url + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH");

                mIntent.putExtra("url", url);
                startActivity(mIntent);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        // Runs before super.onResume, so the token is checked before the rest of resume handling.
        Tools.checkTokenExpiry(this);
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    //返回按钮实现
    public void backBtnClicked(View view) {
        this.finish();
    }


}
