/*
 * Lets the user choose between online and offline practice. The online row opens
 * PracitceOnlineActivity and forwards the url and hide extras this activity received. The offline
 * row opens MainWebActivity with a query string built from the logged-in user and the organisation
 * code. A floating-view click opens MainWebActivity on the customer service page.
 */
package com.aldetia.artplatform.ui.practice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.floatingview.FloatRootView;
import com.aldetia.artplatform.ui.utils.floatingview.FloatingManage;
import com.aldetia.artplatform.ui.utils.floatingview.listener.FloatClickListener;

public class PracitceLineSelectActivity extends BaseActivity implements FloatClickListener {

    private RelativeLayout pracitce_online_layout;
    private RelativeLayout pracitce_offline_layout;
    private TextView perform_enroll_button;
    private TextView perform_exam_button;
    private String url;
    private boolean hide;


    private FloatingManage floatingManage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pracitce_line_select);

        Tools.getPersistentObject();
        TextView perform_title_text = (TextView) findViewById(R.id.perform_title_text);
        perform_title_text.setText("社会艺术教育");
        // url is null and hide is false when the launcher omits them; both are forwarded unchanged
        // by the online row.
        url = getIntent().getStringExtra("url");
        System.out.println("-------------");
        hide = getIntent().getBooleanExtra("hide",false);


        pracitce_online_layout = (RelativeLayout) findViewById(R.id.pracitce_online_layout);
        pracitce_online_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(PracitceLineSelectActivity.this, PracitceOnlineActivity.class);
                it.putExtra("hide",hide);
                it.putExtra("url",url);
                startActivity(it);

            }
        });

        pracitce_offline_layout = (RelativeLayout) findViewById(R.id.pracitce_offline_layout);
        pracitce_offline_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(PracitceLineSelectActivity.this, MainWebActivity.class);

                it.putExtra("hide",true);
                it.putExtra("title", "报名");
                // Stores "exam" on the application singleton before the web screen starts, so the
                // value outlives this activity.
                MyApplication.getInstance().setWitchPay("exam");

                // uid, orgCode and secretKey each pass through EncryptUtils.encodeToString with
                // every '=' removed, which keeps them free of the character that splits query keys
                // from values. They are appended in the order uid, fromSource, orgCode, secretKey.
                String url1 = URLUtils.OFFLINE_MAIN_SY + "?uid=" + EncryptUtils.encodeToString(Tools.getLoginUser(PracitceLineSelectActivity.this).getId()).replace("=", "");
                System.out.println("-------------url 1 is "+url1);
                String url2 = url1 + "&fromSource=android_app" + "&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo).replace("=", "");
                System.out.println("-------------url 2 is "+url2);

                url2 = url2 + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(PracitceLineSelectActivity.this).getSecretKey()).replace("=", "");

                it.putExtra("url", url2);
                startActivity(it);

            }
        });

    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        // The token is checked each time the screen returns to the front, before super.onResume.
        Tools.checkTokenExpiry(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A public void method taking one View matches the signature Android requires for an onClick
     * handler declared in a layout.
     */
    public void backBtnClicked(View v) {

        finish();
    }

    @Override
    public void onClick(FloatRootView rootView) {

        Intent it = new Intent();
        it.setClass(this, MainWebActivity.class);
        it.putExtra("hide", false);
        it.putExtra("title", "客服咨询");
        it.putExtra("toHome", false);
        it.putExtra("url", MyApplication.getInstance().getMyExam().getCustomerServiceTarget());
        startActivity(it);

    }
}
