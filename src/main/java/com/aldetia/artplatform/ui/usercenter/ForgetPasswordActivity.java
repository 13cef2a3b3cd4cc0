/*
 * Lets a user look up their account by ID-card number as the first step of a password reset. The
 * check button sends the trimmed number through card(), an AES-wrapped JSON POST. A reply with
 * data stores the account's mobile in a field, disables the ID input and enables the next button.
 * A reply without data reveals check_user_content_text instead. The next button forwards the ID
 * number and the stored mobile to ResetPasswordActivity, and touches outside a focused EditText
 * hide the soft keyboard.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.result.CardResult;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ForgetPasswordActivity extends AppCompatActivity {

    TextView check_user_text,check_user_content_text,check_user_check_button;
    private Dialog mDialog;
    AppCompatTextView check_next_button;

    /**
     * Stays null until a card() reply with code 0 and data arrives. The next button is enabled
     * only in that same branch, so it reads this value only after it has been assigned.
     */
    private String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);


        check_user_text = (TextView)findViewById(R.id.check_user_text);
        check_user_text.setHint("请输入证件号");
        check_user_content_text = (TextView)findViewById(R.id.check_user_content_text);
        check_user_content_text.setVisibility(View.INVISIBLE);

        check_user_check_button = (TextView)findViewById(R.id.check_user_check_button) ;
        check_user_check_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed text is used both for the emptiness check and for the value sent, so
                // an entry of only spaces is rejected rather than posted.
                if(check_user_text.getText().toString().trim().isEmpty()){
                    Tools.showToast(ForgetPasswordActivity.this,"请填写证件号");
                }else{
                    card(check_user_text.getText().toString().trim());
                }
            }
        });

        check_next_button = (AppCompatTextView)findViewById(R.id.check_next_button) ;
        // Next starts disabled and gray. Only a card() reply with code 0 and non-null data turns
        // it on.
        check_next_button.setEnabled(false);

        check_next_button.setBackground(getResources().getDrawable(R.drawable.gray_shape));

        check_next_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ForgetPasswordActivity.this, ResetPasswordActivity.class);
                // The ID field is disabled once the check succeeds, so this is the same trimmed
                // number that card() confirmed.
                intent.putExtra("idCardNo", check_user_text.getText().toString().trim());
                intent.putExtra("mobile", mobile);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void card(final String idCardNo){
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        String ts = System.currentTimeMillis() + "";
        // The per-request key is the first 16 hex characters of md5 of "0" plus the millisecond
        // timestamp; for example, ts "123" hashes "0123". The same key encrypts the body and is
        // handed to the converter factory that parses the reply.
        final String key = EncryptUtils.md5("0" + ts).substring(0,16);
        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_BASE_URL).addConverterFactory(CustomGsonConverterFactory.create(key)).build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        // body
        Map<String,Object> body_ = new HashMap<>();
        body_.put("uid", 0);
        body_.put("idCardNo", idCardNo);
        Gson gson = new Gson();
        String jsonStr = gson.toJson(body_);
        // 最终的参数存储器
        RequestBody body=RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonStr, key));
        // The call receives the same ts the key was derived from.
        Call<CardResult> call = request.card("0", URLUtils.APP_NAME,URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(ForgetPasswordActivity.this),ts,"0",body);
        call.enqueue(new Callback<CardResult>() {
            @Override
            public void onResponse(Call<CardResult> call, Response<CardResult> response) {
                // The loading dialog is closed first on every reply. A null body, such as from a
                // non-2xx status, then shows nothing further.
                LoadDialogUtils.closeDialog(mDialog);
                if (response.body() != null) {
                    // The code arrives as a string and is parsed as an int, so "0" means success.
                    // Any other code goes to the shared error display.
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        if(response.body().getData() != null){
                            mobile = response.body().getData().getMobile();
                            check_user_content_text.setVisibility(View.INVISIBLE);

                            // Locking the ID field keeps the number passed to the next screen
                            // equal to the one just checked.
                            check_user_text.setEnabled(false);

                            check_next_button.setEnabled(true);
                            check_next_button.setBackground(Tools.getThemeDrawable(ForgetPasswordActivity.this,R.attr.forgetSubmitButton));
                        }else{
                            // Code 0 with no data counts as a failed lookup: the content text is
                            // shown and next stays disabled and gray.
                            check_user_content_text.setVisibility(View.VISIBLE);

                            check_next_button.setEnabled(false);
                            check_next_button.setBackground(getResources().getDrawable(R.drawable.gray_shape));
                        }
                    }else { // 显示失败原因
						Tools.resultErrorMessage(response,ForgetPasswordActivity.this);
                    }
                }
            }
            @Override
            public void onFailure(Call<CardResult> call, Throwable t) {
                // Transport failures also close the dialog before reporting, so the spinner does
                // not stay up.
                LoadDialogUtils.closeDialog(mDialog);
				Tools.connectFailure(ForgetPasswordActivity.this);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is examined. The event is still passed to super in every case, so
        // hiding the keyboard does not swallow the tap.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its window
     * rectangle. Edges use strict comparison, so a touch exactly on the border counts as outside.
     * For example, a field at (40,200) sized 600x120 keeps the keyboard for 40<x<640 and
     * 200<y<320.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void hideKeyboard(IBinder token) {
        // A null token, meaning the view has no window, is skipped. HIDE_NOT_ALWAYS leaves a
        // keyboard that was shown forced.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void backBtnClicked(View v) {
        finish();
    }
}
