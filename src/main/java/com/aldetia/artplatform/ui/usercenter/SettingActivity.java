/*
 * Settings screen: it opens the privacy policy page, shows a version string built from the app
 * version and two build flags on each resume, and runs the logout confirmation dialog. Logout
 * removes the stored account and token entries, clears YouxunKeyStore, deletes exam cache files,
 * removes the JPush alias and then opens MainActivity. A hidden panel stays gone until
 * showHideFunction reveals it; it marks records for upload by a typed id and reports the first
 * pending record through Tools.eventAdd. payAliPay and payWXPay differ only in the channel code
 * they give UnifyPayPlugin.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import cn.jpush.android.api.JPushInterface;

import com.aldetia.artplatform.BuildConfig;
import com.aldetia.artplatform.MainActivity;
import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.YouxunKeyStore;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;

import java.util.ArrayList;

public class SettingActivity extends BaseActivity {

    private TextView versionTextView;
    private TextView phoneTextView;

    /**
     * One-element array so that anonymous listeners can change the count; the submit handler in
     * showHideFunction sets it back to 0.
     */
    final int[] hideCount = {0};

    String test = "{\"miniuser\":\"YOUR_MINIUSER_ID\",\"msgType\":\"trade.appPreOrder\",\"package\":\"Sign=ALI\",\"minipath\":\"pages/appPay/test/test\",\"appScheme\":\"qmfpppay\",\"sign\":\"3CC5A15FBCB85B2AA59FDC357B24B260\",\"prepayid\":\"ori=1017202210141350284357614794\",\"noncestr\":\"VQwoKzMJNCbTaRsGaqZRPcEDhOLNjXiS\",\"timestamp\":\"20221014135028\"}";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);


        // The hidden panel starts gone on every creation, and only showHideFunction makes it
        // visible.
        final RelativeLayout hide_layout = findViewById(R.id.hide_layout);
        hide_layout.setVisibility(View.GONE);
        RelativeLayout hide_title_layout = findViewById(R.id.setting_title_layout);
        hide_title_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        RelativeLayout privacyPoliciesBtn = findViewById(R.id.yinsi_layout);
        privacyPoliciesBtn.setVisibility(View.VISIBLE);
        // Passes URLUtils.PRIVACY_POLICIES to PrivacyPoliciesActivity under the "url" extra.
        privacyPoliciesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = URLUtils.PRIVACY_POLICIES;
                Intent intent = new Intent(SettingActivity.this, PrivacyPoliciesActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

    }

    /**
     * Shows the hidden panel and binds its button. The typed text goes to
     * Tools.updateNeedUploadWithUsersignId, then the first record from Tools.selectNotUpload is
     * sent with Tools.eventAdd, or "0" is sent when that list is empty.
     */
    private void showHideFunction(){
        final RelativeLayout hide_layout = findViewById(R.id.hide_layout);
        hide_layout.setVisibility(View.VISIBLE);
        final EditText hide_text = findViewById(R.id.hide_text);
        AppCompatTextView hide_button = findViewById(R.id.hide_button);
        hide_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("--------------hide_text is " + hide_text.getText());
                Tools.updateNeedUploadWithUsersignId(SettingActivity.this, hide_text.getText().toString());
                ArrayList<StatusModel> models = Tools.selectNotUpload(SettingActivity.this);
                if(models.size() > 0 ){
                    StatusModel tempModel = models.get(0);
                    Tools.eventAdd(SettingActivity.this, tempModel.toString());
                }else{
                    Tools.eventAdd(SettingActivity.this, "0");
                }
                // Resets the counter, empties the field and hides the panel again, so each reveal
                // starts from a blank input.
                hideCount[0] = 0;
                hide_text.setText("");
                hide_layout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a UnifyPayRequest with channel code "04" and the caller's payData, then sends it
     * through the UnifyPayPlugin instance obtained with this activity.
     */
    private void payAliPay(String payData){
        com.chinaums.pppay.unify.UnifyPayRequest payRequest = new com.chinaums.pppay.unify.UnifyPayRequest();
        payRequest.payChannel = "04";
        payRequest.payData = payData;

        UnifyPayPlugin unifyPayPlugin = UnifyPayPlugin.getInstance(this);

        unifyPayPlugin.sendPayRequest(payRequest);
    }

    /**
     * Same as payAliPay except for channel code "01".
     */
    private void payWXPay(String payData){
        com.chinaums.pppay.unify.UnifyPayRequest payRequest = new com.chinaums.pppay.unify.UnifyPayRequest();
        payRequest.payChannel = "01";
        payRequest.payData = payData;

        UnifyPayPlugin unifyPayPlugin = UnifyPayPlugin.getInstance(this);

        unifyPayPlugin.sendPayRequest(payRequest);
    }

    @Override
    public void onResume() {
        String versionName = Tools.getVersionName(this);
        versionTextView = findViewById(R.id.version);
        // Appends the debug and cheat flags as 1 or 0, followed by a fixed 2; version 1.3 with
        // IS_DEBUG true and ISCHEAT false shows 1.3_1.0.2.
        versionTextView.setText(versionName+"_"+(BuildConfig.IS_DEBUG? "1":"0")+"."+ (BuildConfig.ISCHEAT? "1":"0")+"."+ "2");
        super.onResume();
    }

    /**
     * Passes the internal files directory path to Tools.deleteFolderFile with the flag true, then
     * calls Tools.deleteAll and shows a completion toast.
     */
    public void deleteFiles(){
        Tools.deleteFolderFile(getBaseContext().getFilesDir().getPath(),true);
        Tools.deleteAll(SettingActivity.this);
        Tools.showToast(this,"清除完成");
    }

    /**
     * Builds the confirm dialog from high_opinion_dialog_layout and sets its title, message and
     * button texts here. Nothing is cleared unless the confirm button is pressed.
     */
    public void logout(View view){
        View v = LayoutInflater.from(SettingActivity.this).inflate(R.layout.high_opinion_dialog_layout, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).setView(v).create();
        TextView d_alert_title_text = v.findViewById(R.id.alert_Title_text);
        TextView d_alert_content_text = v.findViewById(R.id.alert_content_text);
        d_alert_title_text.setText("提示");
        d_alert_title_text.setTextColor(getBaseContext().getResources().getColor(R.color.black));

        d_alert_content_text.setText("是否退出本账号");
        d_alert_content_text.setTextColor(getBaseContext().getResources().getColor(R.color.red));

        TextView noBtn = v.findViewById(R.id.btn_cancel_high_opion);
        noBtn.setText("取消");
        TextView yesBtn = v.findViewById(R.id.btn_agree_high_opion);
        yesBtn.setText("确认");


        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        // The editor is created once before the dialog shows and is used only by the confirm
        // handler.
        final SharedPreferences.Editor editor = getSharedPreferences("userData",MODE_PRIVATE).edit();
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // commit() writes synchronously, so the login and token entries are gone before
                // MainActivity starts.
                editor.remove("account");
                editor.remove("id");
                editor.remove("name");
                editor.remove("idCardNo");
                editor.remove("secretKey");
                editor.remove("token");
                YouxunKeyStore.clear();
                editor.remove("tokenTime");
                editor.remove("tokenExpiryTime");
                editor.commit();

                // Blanks the web id number and phone held by MyApplication.
                MyApplication.getInstance().setWebIdEntityNumber("");
                MyApplication.getInstance().setWebPhone("");

                // Cache files are deleted only when an exam is set. The step file is named after
                // the last segment of the step URL plus .txt, so a URL ending in a/b/step.json
                // removes SAVEPATH/step.json.txt.
                if(MyApplication.getInstance().getMyExam() != null){
                    if(MyApplication.getInstance().getMyExam().getStepJsonModel() != null){
                        Tools.deleteFile(URLUtils.SAVEPATH +"/"+MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl()
                                .substring(MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().lastIndexOf("/")+1)+".txt");
                    }
                    Tools.deleteFile(URLUtils.SAVEPATH +"/persistentObject.txt");
                }

                // 1 is the sequence number passed to JPushInterface with the alias removal.
                JPushInterface.deleteAlias(SettingActivity.this, 1);

                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        dialog.show();
        // The size is set after show(). The width is three quarters of the display width with
        // integer division, so 1080 px gives 1080/4*3 = 810 px.
        dialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth()/4*3, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    public void backBtnClicked(View view){
        finish();
    }
}
