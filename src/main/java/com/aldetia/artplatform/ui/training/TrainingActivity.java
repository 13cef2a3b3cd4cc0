/*
 * Serves as a training menu screen where two buttons and three rows each open another screen when
 * tapped. Three of the handlers build a query string from the logged-in user's id and secret key,
 * the organisation code and a time value. Each passes that query to a web screen as the "url"
 * extra, together with "hide" and a "title". The other two rows open list screens with no extras,
 * and the token expiry check runs each time the screen resumes.
 */
package com.aldetia.artplatform.ui.training;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.perform.PerformWebActivity;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;

public class TrainingActivity extends BaseActivity {

    /**
     * These are kept as fields only so that onCreate can attach their click listeners; no other
     * method reads them.
     */
    private RelativeLayout training_result_layout;
    private RelativeLayout training_video_layout;
    private RelativeLayout training_my_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training);

        Tools.getPersistentObject();

        Intent intent = getIntent();

        TextView test_order_button = findViewById(R.id.training_sign_button);
        test_order_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This local intent is a new explicit intent that shadows the outer one, so
                // nothing from getIntent() is passed on.
                Intent intent = new Intent();
                intent.setClass(TrainingActivity.this, TrainingWebActivity.class);
                intent.putExtra("hide", true);
                intent.putExtra("title","报名");
                // The logged-in user is read at click time rather than in onCreate, so the id
                // belongs to whoever is logged in when the button is pressed.
                String uid = Tools.getLoginUser(TrainingActivity.this).getId();
                // Only this handler records "training" on the application object before opening
                // the web screen; the order and result handlers leave that value as it is.
                MyApplication.getInstance().setWitchPay("training");
                // Each encoded value has every '=' character removed before it is appended, so no
                // '=' is left inside any parameter value.
                String url = URLUtils.TRAINING_SIGN_SY + "?uid=" + EncryptUtils.encodeToString(uid).replace("=","") ;
                System.out.println("-------------url 1 is " + url);
                url += ("&fromSource=android_app&orgCode="+ (EncryptUtils.encodeToString(URLUtils.orgNo).replace("=","")));
                System.out.println("-------------url 2 is " + url);
                url += ("&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(TrainingActivity.this).getSecretKey()).replace("=",""));
                // vt is the current time only to the hour, so two clicks at 15:40 and 15:59 on the
                // same day both end with the same "15" and build an identical URL.
                url += ("&vt="+ Tools.formatCurrentTime("yyyyMMddHH"));

                intent.putExtra(
                        "url",
                        url
                );
                startActivity(intent);
            }
        });
        // Builds the same query as the sign button but starts from TRAINING_ORDER_SY and does not
        // set the pay marker on the application object.
        TextView exam_order_button = findViewById(R.id.training_order_button);
        exam_order_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(TrainingActivity.this, TrainingWebActivity.class);
                intent.putExtra("hide", true);
                intent.putExtra("title","报名");
                String uid = Tools.getLoginUser(TrainingActivity.this).getId();
                String url = URLUtils.TRAINING_ORDER_SY + "?uid=" + EncryptUtils.encodeToString(uid).replace("=","") ;
                System.out.println("-------------url 1 is " + url);
                url += ("&fromSource=android_app&orgCode="+ (EncryptUtils.encodeToString(URLUtils.orgNo).replace("=","")));
                System.out.println("-------------url 2 is " + url);
                url += ("&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(TrainingActivity.this).getSecretKey()).replace("=",""));
                url += ("&vt="+ Tools.formatCurrentTime("yyyyMMddHH"));

                intent.putExtra(
                        "url",
                        url
                );

                startActivity(intent);
            }
        });
        training_my_layout = findViewById(R.id.training_my_layout);
        training_my_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(TrainingActivity.this, TrainingListActivity.class);
                startActivity(intent);
            }
        });
        training_video_layout = findViewById(R.id.training_video_layout);
        training_video_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(TrainingActivity.this, TrainingFinishedListActivity.class);
                startActivity(intent);
            }
        });

        training_result_layout = findViewById(R.id.training_result_layout);
        training_result_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Unlike the other two web links, this one opens PerformWebActivity and appends t
                // in milliseconds instead of vt, so every click yields a different URL.
                intent.setClass(TrainingActivity.this, PerformWebActivity.class);
                intent.putExtra("hide", true);
                intent.putExtra("title","我的报名");
                String uid = Tools.getLoginUser(TrainingActivity.this).getId();
                String url = URLUtils.TRAINING_RESULT_SY + "?uid=" + EncryptUtils.encodeToString(uid).replace("=","") ;
                System.out.println("-------------url 1 is " + url);
                url += ("&fromSource=android_app&orgCode="+ (EncryptUtils.encodeToString(URLUtils.orgNo).replace("=","")));
                System.out.println("-------------url 2 is " + url);
                url += ("&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(TrainingActivity.this).getSecretKey()).replace("=",""));
                url += ("&t="+ System.currentTimeMillis());

                intent.putExtra(
                        "url",
                        url);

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
        // Checks the token each time the screen comes back into view, before the base class's
        // onResume runs.
        Tools.checkTokenExpiry(this);

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * It is public and takes a View so it can act as an onClick handler, and it only closes this
     * screen.
     */
    public void backBtnClicked(View view) {
        finish();
    }
}
