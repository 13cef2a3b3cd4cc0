/*
 * Runs the second step of a password reset: it shows the ID number and mobile from the intent,
 * requests an SMS code for that mobile, and submits a new password together with the code. The
 * code button calls getCode() and starts a 60-second countdown, driven by a background Timer that
 * posts to a Handler on the UI thread. verificationButtonCanClick, verificationTimer, timerTask
 * and handler are the shared state of that countdown, and onDestroy tears it down. The reset
 * button validates the three inputs and calls updatePwdByCard(), which returns to MainActivity on
 * success. Touches outside a focused EditText hide the soft keyboard.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.MainActivity;
import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.result.BaseResult;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ResetPasswordActivity extends AppCompatActivity {

    private Dialog mDialog;
    private TextView verify_button;
    private TextView re_password_text,password_text,verify_text;

    // 定时间隔:
    private Timer verificationTimer;
    private TimerTask timerTask;
    private TextView idcard_text, phone_text;
    /**
     * Created anew on each countdown start, on the thread that handled the click. handleMessage
     * therefore runs on the UI thread and may update views.
     */
    private Handler handler;
    /**
     * Seconds left in the countdown. It is set to 60 at the start and decremented once per tick.
     */
    private int verificationNum;
    private AppCompatTextView reset_button;
    /**
     * Blocks a second code request while a countdown runs. It becomes true again when the count
     * reaches zero.
     */
    private boolean verificationButtonCanClick = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        idcard_text = (TextView)findViewById(R.id.idcard_text);
        phone_text = (TextView)findViewById(R.id.phone_text);

        // The reset listener below captures idCardNo, so it must stay effectively final.
        String idCardNo = getIntent().getStringExtra("idCardNo");
        String mobile = getIntent().getStringExtra("mobile");

        idcard_text.setText(idCardNo);
        phone_text.setText(mobile);

        verify_button = (TextView)findViewById(R.id.verify_button);
        verify_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVerificationCodeButtonClick();
            }
        });

        verify_text = (TextView)findViewById(R.id.verify_text);
        password_text = (TextView)findViewById(R.id.password_text);
        re_password_text = (TextView)findViewById(R.id.re_password_text);

        reset_button = (AppCompatTextView)findViewById(R.id.reset_button);
        reset_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String verify = verify_text.getText().toString().trim();
                // All three inputs are trimmed before the emptiness check, so entries of only
                // whitespace are rejected with a toast.
                if(verify.isEmpty() || password_text.getText().toString().trim().isEmpty() || re_password_text.getText().toString().trim().isEmpty()){
                    Tools.showToast(ResetPasswordActivity.this, "请填写完整信息");
                }else{
                    // Both passwords are compared after trimming, and the trimmed value is the one
                    // submitted.
                    if (password_text.getText().toString().trim().equals(re_password_text.getText().toString().trim())){
                        updatePwdByCard(idCardNo,password_text.getText().toString().trim(),verify);
                    }else{
                        Tools.showToast(ResetPasswordActivity.this, "密码输入不一致");
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is non-null only while a countdown runs, and handler is always assigned in the
        // same click, so it is non-null here too. Cancelling the timer stops new ticks, and
        // removing messages drops any already queued, so handleMessage does not update views after
        // destroy.
        if (verificationTimer != null) {
            verificationTimer.cancel();
            verificationTimer = null;
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 接收验证码按钮被点击
     */
    public void onVerificationCodeButtonClick() {
        String phone = phone_text.getText().toString();
        // The phone must be exactly 11 digits starting with 1. For example, 13800000000 passes,
        // while 23800000000 or a 10-digit number fails.
        if (!Pattern.matches("^[1]\\d{10}$", phone)) {
            Tools.showToast(this, "请填写正确的手机号");
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            Tools.showToast(this, "请填写手机号");
            return;
        }
        System.out.println("-----------------------------注册时候的 验证码按钮");
        // When the flag is false the click is ignored without a message, keeping to one countdown
        // and one code request at a time.
        if (verificationButtonCanClick) {
            verificationButtonCanClick = false;
            // The request is sent before the countdown starts, and its outcome does not change the
            // countdown. A failed request still locks the button for the full 60 seconds.
            getCode(phone);

            verificationNum = 60;
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            // Assigned before the timer is scheduled below, because the task dereferences handler
            // on its first run.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            // Each tick decrements first, so the button shows 59 down to 1. On the
                            // 60th tick the count reaches 0: the timer and task are cancelled and
                            // nulled, the label is restored and the button is unlocked.
                            verificationNum--;
                            if (verificationNum > 0) {
                                verify_button.setText(verificationNum + "");
                            } else {
                                verificationTimer.cancel();
                                verificationTimer.purge();
                                verificationTimer = null;
                                timerTask.cancel();
                                timerTask = null;
                                verify_button.setText("获取验证码");
                                verificationButtonCanClick = true;
                            }
                            break;
                    }
                }
            };
            // A daemon timer thread that first fires after 1000 ms and then every 1000 ms. Its
            // task only posts a message, leaving view updates to the handler.
            verificationTimer = new Timer(true);
            verificationTimer.schedule(timerTask, 1000, 1000);
        }
    }

    private void getCode(String phone) {
        String ts = System.currentTimeMillis() + "";
        // The key is derived the same way as on the check screen: the first 16 hex characters of
        // md5("0"+ts). It is used for both the body encryption and the converter factory.
        final String key = EncryptUtils.md5("0" + ts).substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_BASE_URL).addConverterFactory(CustomGsonConverterFactory.create(key)).build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        // body
        Map<String, Object> body_ = new HashMap<>();
        body_.put("phone", phone);
        body_.put("uid", 0);
        Gson gson = new Gson();
        String jsonStr = gson.toJson(body_);
        // 最终的参数存储器
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                Tools.JsonToAesParams(jsonStr, key));

        Call<BaseResult> call = request.getCodeV1("0", URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV,
                Tools.getVersionName(ResetPasswordActivity.this), ts, "0", body);
        call.enqueue(new retrofit2.Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                // No loading dialog is shown for this call. A null body gives a retry toast, a
                // nonzero code shows the server's error, and code "0" passes without any message.
                if (response.body() == null) {
                    Tools.showToast(ResetPasswordActivity.this, "请求失败，请稍后重试");
                    return;
                }
                String code = response.body().getCode();
                if (!"0".equals(code)) {
					Tools.resultErrorMessage(response,ResetPasswordActivity.this);
                }
            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                Tools.connectFailure(ResetPasswordActivity.this);
            }
        });
    }

    /**
     * Posts the ID number, the hashed password and the SMS code under a key derived from the
     * current timestamp. A code-0 reply leads back to MainActivity and closes this screen. Any
     * other code shows the server message, and a null body or transport failure shows a retry or
     * connection toast.
     */
    public void updatePwdByCard(String idCardNo,String password,String code){
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        String ts = System.currentTimeMillis() + "";
        final String key = EncryptUtils.md5("0" + ts).substring(0,16);
        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_BASE_URL).addConverterFactory(CustomGsonConverterFactory.create(key)).build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        // body
        Map<String,Object> body_ = new HashMap<>();
        body_.put("uid", 0);
        body_.put("idCardNo", idCardNo);
        // The password is sent as the lowercase md5 hex digest, not as typed.
        body_.put("pwd", EncryptUtils.md5(password).toLowerCase());
        body_.put("smsCode", code);

        Gson gson = new Gson();
        String jsonStr = gson.toJson(body_);
        // 最终的参数存储器
        RequestBody body=RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonStr, key));
        Call<CardResult> call = request.updatePwdByCard("0", URLUtils.APP_NAME,URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(ResetPasswordActivity.this),ts,"0",body);
        call.enqueue(new retrofit2.Callback<CardResult>() {
            @Override
            public void onResponse(Call<CardResult> call, Response<CardResult> response) {
                LoadDialogUtils.closeDialog(mDialog);
                if (response.body() != null) {
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        Intent intent = new Intent(ResetPasswordActivity.this, MainActivity.class);
                        // If MainActivity is already in the task, CLEAR_TOP closes the activities
                        // above it, including the ID check screen. finish() closes this screen in
                        // every case.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }else { // 显示失败原因
						Tools.resultErrorMessage(response,ResetPasswordActivity.this);
                    }
                } else {
                    Tools.showToast(ResetPasswordActivity.this, "请求失败，请稍后重试");
                }
            }
            @Override
            public void onFailure(Call<CardResult> call, Throwable t) {
                LoadDialogUtils.closeDialog(mDialog);
				Tools.connectFailure(ResetPasswordActivity.this);
            }
        });
    }
    /**
     * Closes this screen and returns to the previous one in the back stack.
     */
    public void backBtnClicked(View v) {
        finish();
    }

    // 统一处理DOWN事件
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial press decides keyboard hiding. super still receives every event, so the
        // touched view handles it normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only for a focused EditText when the press falls strictly outside its window
     * bounds. A press inside, or with no EditText focused, keeps the keyboard.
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
        // Without a window token there is nothing to hide from, so the call is skipped.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
