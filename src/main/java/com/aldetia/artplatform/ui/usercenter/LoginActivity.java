/*
 * Login screen that signs a user in with an ID number and password, and optionally links to
 * registration, a privacy policy, password recovery and a USB ID-card reader that fills in the
 * fields. onStart rebuilds the view from URLUtils flags each time the screen appears, and
 * loginButtonOnClicked validates input before calling login. login encrypts a JSON body with a
 * per-request key; on success it stores the user, releases the card reader, sets a push alias and
 * opens MainActivity. The reader is an HsOtgApi bound to handler h: a CPUThread polls it while
 * m_Auto is true and posts results to h on the main thread, which writes the card number into the
 * fields and saves the photo. USBReceiver and the login success path release the reader in the
 * same order: clear m_Auto, wait, unInit, then null api.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import cn.jpush.android.api.JPushInterface;

import com.aldetia.artplatform.BuildConfig;
import com.aldetia.artplatform.MainActivity;
import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.result.GetCodeResult;
import com.aldetia.artplatform.ui.result.LoginResult;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.camera.BitmapUtils;
import com.google.gson.Gson;
import com.huashi.otg.sdk.HSIDCardInfo;
import com.huashi.otg.sdk.HsOtgApi;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LoginActivity extends BaseActivity {

    private EditText accountEditText, passwordEditText;
    private AppCompatTextView login_button;
    private AppCompatTextView regist_verification_code_button;
    private TextView verfy_text;
    private TextView phone_number_text;
    private boolean isPhone = false;
    private String selectType = "login";
    private TextView password_text;
    private ImageView privacy_radio;
    /**
     * Checked in loginButtonOnClicked before any request is sent; mainPrivacyOnClicked toggles it,
     * and onStart forces it true when the privacy row is hidden, so a hidden checkbox cannot block
     * login.
     */
    private boolean isPrivacySelected = false;
    private USBReceiver idcardUsbReceiver;
    /**
     * Guards registerReceiver so that repeated onStart calls register idcardUsbReceiver once; the
     * login success path clears it after unregistering.
     */
    private boolean isRegistUsbServer = false;
    /**
     * When false, loginButtonOnClicked shows a toast instead of logging in; onStart sets it back
     * to true on every visit.
     */
    private boolean isLogin = true;
    /**
     * Blocks a second code request while the countdown started in onVerificationCodeButtonClick is
     * running; the countdown handler sets it back to true when it reaches zero.
     */
    private boolean verificationButtonCanClick = true;
    private Timer verificationTimer;
    /**
     * Set from the getCode response when the server returns code 0; it stays null until then.
     */
    private String verificationCode;
    /**
     * Seconds left on the countdown, decremented once per timer tick on the main thread.
     */
    private int verificationNum;
    /**
     * Created in onVerificationCodeButtonClick; it receives what == 1 ticks from timerTask and
     * updates the button on the thread that created it.
     */
    private Handler handler;
    private TimerTask timerTask;

    /**
     * Loading dialog shown for the length of one login call and closed in both the response and
     * failure callbacks.
     */
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


    }

    @Override
    protected void onStart() {
        super.onStart();
//        android 视图初始化
        System.out.println("-------------------Build.VERSION.SDK_INT is "+ Build.VERSION.SDK_INT);
        // API level 29 is Android 10; older devices get a warning dialog, but the rest of setup
        // still runs.
        if (android.os.Build.VERSION.SDK_INT  < 29) {
            showOSVersionDialog();
        }

        // onStart runs each time the screen becomes visible, so all of the setup below is
        // repeated, not done once.
        isLogin = true;

        findViewById(R.id.login_top_image).setBackgroundResource(URLUtils.LOGIN_TOP_IMAGE);
        ImageView logo = findViewById(R.id.logo);
        TextView logo_text = findViewById(R.id.logo_text);
        LinearLayout logo_text_layout = findViewById(R.id.logo_text_layout);

        // URLUtils.NEED_LOGO picks between the image logo and the text logo; in the text branch
        // the text layout ends up GONE after its text is set.
        if (URLUtils.NEED_LOGO) {
            logo.setVisibility(View.VISIBLE);
            logo_text_layout.setVisibility(View.INVISIBLE);
            logo.setBackgroundResource(URLUtils.LOGO);
        } else {
            logo.setVisibility(View.INVISIBLE);
            logo_text_layout.setVisibility(View.VISIBLE);
            logo_text.setText(URLUtils.LOGO_TEXT);
            logo_text_layout.setVisibility(View.GONE);
        }

// 账号登录
        accountEditText = findViewById(R.id.account);
        accountEditText.setHint("请输入证件号");
        passwordEditText = findViewById(R.id.password);
        // Forces masked text input whatever the layout declares.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        RelativeLayout account_login_layout = findViewById(R.id.account_login_layout);
        account_login_layout.setVisibility(View.VISIBLE);
        //注册
        RelativeLayout account_regist_layout = findViewById(R.id.account_regist_layout);
        account_regist_layout.setVisibility(View.GONE);

        RelativeLayout login_type_layout = findViewById(R.id.login_type_layout);
        login_button = findViewById(R.id.login_button);
        isLogin = true;
        AppCompatTextView regist_button = findViewById(R.id.regist_button);
        // 登录注册
        if (URLUtils.NEED_REGIST) {
            login_type_layout.setVisibility(View.GONE);
            regist_button.setVisibility(View.VISIBLE);
        } else {
            login_type_layout.setVisibility(View.GONE);
            regist_button.setVisibility(View.GONE);
        }

        if (URLUtils.NEED_PRIVACY_POLICIES) {
//            Check privacy items
            privacy_radio = findViewById(R.id.main_privacy_radio_image);
            TextView privacy_txt = findViewById(R.id.main_privacy_policies_text);
            SpannableString s = new SpannableString("我已阅读并同意隐私协议");
            String finalUrl = URLUtils.PRIVACY_POLICIES;
            System.out.println("----------隐私 is "+  finalUrl);

            // The phrase is 11 characters long, so length() - 4 gives the range 7..11, which
            // covers only the last four characters (the policy name); only that part is tappable
            // and coloured blue.
            s.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    Intent i = new Intent(LoginActivity.this, PrivacyPoliciesActivity.class);
                    i.putExtra("url", finalUrl);
                    startActivity(i);
                }
            }, "我已阅读并同意隐私协议".length() - 4, "我已阅读并同意隐私协议".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_blue)), "我已阅读并同意隐私协议".length() - 4, "我已阅读并同意隐私协议".length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            privacy_txt.setText(s);
            // Without LinkMovementMethod the ClickableSpan would be drawn but would not receive
            // taps.
            privacy_txt.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
//            Hide privacy
            findViewById(R.id.main_privacy_policies_layout).setVisibility(View.INVISIBLE);
//           No need chose privacy items
            isPrivacySelected = true;
        }

        // 版本号
        TextView version_text = findViewById(R.id.version_text);
        String appName = Tools.getVersionName(this);
        // The suffix encodes two build flags: with IS_DEBUG true and ISCHEAT false the label reads
        // "v" + versionName + "_1.0.2"; with both flags false it reads "_0.0.2".
        version_text.setText("当前版本号：v" + appName + "_" +
                (BuildConfig.IS_DEBUG ? "1" : "0") +
                "." +
                (!BuildConfig.ISCHEAT ? "0" : "1") +
                "." +
                "2");

        if (URLUtils.NEED_USB_HUB) {
//           USB hub
            usb_status_text = findViewById(R.id.usb_status_text);
            usb_status_text.setVisibility(View.VISIBLE);
            // Keeps onStart from registering a second receiver on a later visit.
            if (!isRegistUsbServer) {
                registerReceiver();
            }

            // An api left from an earlier visit is released and rebuilt unless polling is running,
            // because CPUThread keeps using the current instance while m_Auto is true.
            if (api != null && !m_Auto) {
                api.unInit();
                api = null;
            }
            if (api == null) {
                api = new HsOtgApi(h, this);
            }
            // While polling is already active the reader counts as connected, so no second init or
            // thread is started.
            if (m_Auto) {
                m_Con = true;
            } else if (api.init() == 1) {
                String sam = api.GetSAMID();
                if (sam != null) {
                    usb_status_text.setText("连接成功 " + api.GetSAMID());
                    m_Con = true;
                    m_Auto = true;
                    // CPUThread is run as a Runnable inside a plain Thread; it loops until m_Auto
                    // becomes false or api becomes null.
                    new Thread(new CPUThread()).start();

                }
            } else {
                usb_status_text.setText("连接失败");
                m_Con = false;
            }

        }
//         forget_password_text
        TextView forget_password_text = findViewById(R.id.forget_password_text);
        if (URLUtils.FORGET_PASSWORD){
            forget_password_text.setVisibility(View.VISIBLE);
            forget_password_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, ForgetPasswordActivity.class);
                    startActivity(intent);
                }
            });
        }else{
            forget_password_text.setVisibility(View.GONE);
        }

        // First run App
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // The flag defaults to true when the "MyPrefs" file has never stored it, which is the case
        // on a first launch.
        boolean isFirstRun = prefs.getBoolean("isFirstRun", true);

        if (isFirstRun) {
            // Show Privacy Policy Dialog
            showFirstRunDialog();

            // Update SharedPreferences to indicate the app has been launched before
            SharedPreferences.Editor editor = prefs.edit();
            // The flag is written right after the dialog is shown, not when a button is pressed,
            // so the dialog appears on the first onStart only, even if the user never answers it.
            editor.putBoolean("isFirstRun", false);
            editor.apply();
        }
    }

    //    First Run Privacy Alert
    private void showFirstRunDialog() {
        // Declared final so the button listeners created below can close the dialog.
        final AlertDialog alertDialog;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.two_btn_dialog_layout, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setView(dialogView);

        alertDialog = alertDialogBuilder.create();

        TextView alert_Title_text = dialogView.findViewById(R.id.alert_Title_text);
        SpannableString s = new SpannableString("请仔细阅读\n《隐私协议》");
        // Indexes 6..12 cover the bracketed policy title: the five leading characters and the
        // newline fill 0..5, and the whole string is 12 characters long.
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent i = new Intent(LoginActivity.this, PrivacyPoliciesActivity.class);
                i.putExtra("url", URLUtils.PRIVACY_POLICIES);
                startActivity(i);
            }
        }, 6, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_blue)), 6, 12,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        alert_Title_text.setText(s);
        alert_Title_text.setMovementMethod(LinkMovementMethod.getInstance());

        TextView btn_save = dialogView.findViewById(R.id.btn_agree_high_opion);
        btn_save.setText("确定");
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons do the same thing, closing the dialog and calling checkPermission,
                // so refusing does not stop the app from continuing.
                alertDialog.cancel();
                checkPermission();
            }
        });
        TextView btn_cancel = dialogView.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel.setText("拒绝");
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                checkPermission();
            }
        });
        alertDialog.show();
        int width = getWindowManager().getDefaultDisplay().getWidth();
        // Integer division runs first: a 1080-pixel display gives 1080 / 4 = 270, times 3 = 810
        // pixels wide.
        alertDialog.getWindow().setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Checks run in order, empty fields first, then privacy consent, and then login is called with
     * type 2 and the trimmed account and password.
     */
    public void loginButtonOnClicked(View v) {
        if (isLogin) {
            String st1 = accountEditText.getText().toString().trim();
            String st2 = passwordEditText.getText().toString().trim();
            if (TextUtils.isEmpty(st1) || TextUtils.isEmpty(st2)) {
                Tools.showToast(LoginActivity.this, "请填写完整登录信息");
            } else {
                if (!isPrivacySelected){
                    Tools.showToast(LoginActivity.this, "请确认已阅读并接受隐私条款");
                }else{
                    login(2, st1, st2);
                }
            }
        } else {
            Tools.showToast(LoginActivity.this, "点击了注册");
        }

    }

    /**
     * Opens the registration page in MainWebActivity with its title bar shown, passing the
     * organisation and app identity in the query string.
     */
    public void registButtonOnClicked(View v) {
        Intent toMainWeb = new Intent();
        toMainWeb.setClass(LoginActivity.this, MainWebActivity.class);
        toMainWeb.putExtra("hide", false);
        toMainWeb.putExtra("title", "注册");
        String url =  URLUtils.REGIST_SY;
        // vt uses the yyyyMMddHH pattern, a 10-digit hour stamp, so the URL changes once an hour;
        // uid and orgCode go through EncryptUtils.encodeToString, while fromSource and type are
        // sent as plain text.
        url += "?uid=" + EncryptUtils.encodeToString("0") +
                "&fromSource=" + "android_app" +
                "&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo) +
                "&type=" + URLUtils.APP_NAME +
                "&vt=" + Tools.formatCurrentTime("yyyyMMddHH");
        toMainWeb.putExtra("url", url);
        startActivity(toMainWeb);
    }

    // USB hub
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        this.isRegistUsbServer = true;
        idcardUsbReceiver = new USBReceiver();
        registerReceiver(idcardUsbReceiver, filter);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sends one asynchronous login request and handles the result on the callback; type is the
     * login mode (2 from the button) and st1/st2 are the account and the plain password.
     */
    public void login(int type, String st1, String st2) {

        System.out.println("st1 is " + st1);
        mDialog = LoadDialogUtils.createLoadingDialog(LoginActivity.this, "");


        String time = System.currentTimeMillis() + "";


        // The key is the first 16 characters of the MD5 of "0" + the current millisecond
        // timestamp, so every call gets a new key tied to the time string that is also passed to
        // loginV1.
        String key = "0" + time;
        key = EncryptUtils.md5(key);


        key = key.substring(0, 16);

        // A new Retrofit instance is built on every call because the converter factory is bound to
        // this call's key.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(key)).build();

        //创建请求实例
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> map = new HashMap<>();
        map.put("account", st1);
        map.put("smsCode","");
        map.put("type", type);
        // The password is never sent in plain form: its MD5 string is lowercased and placed in the
        // JSON before the whole body is encrypted with the key.
        map.put("pwd", EncryptUtils.md5(st2).toLowerCase());
        map.put("uid", 0);
        map.put("orgCode", URLUtils.orgNo);
        Gson gson = new Gson();
        String json = gson.toJson(map);
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),Tools.JsonToAesParams(json, key));

        // The same time string that seeded the key is passed to loginV1, together with the app
        // name, access key id, environment and version name.
        Call<LoginResult> call = request.loginV1("0", URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this), time, "0", body);
        //发送异步请求
        call.enqueue(new Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                LoadDialogUtils.closeDialog(mDialog);
                // Retrofit gives a null body for a non-successful HTTP status, and that case is
                // reported as a generic login failure here.
                if (response.body() == null) {
                    Tools.showToast(LoginActivity.this, "登录失败，请稍后重试");
                } else if (Integer.parseInt(response.body().getCode()) == 0) {
                    System.out.println("response is " + response.body().toString());
                    // The user is stored first because the following lines read the id back
                    // through Tools.getLoginUser.
                    Tools.setLoginUser(getApplicationContext(), response);
                    CrashReport.setUserId(Tools.getLoginUser(LoginActivity.this).getId());

                    // Releases the card reader before leaving the screen, using the same sequence
                    // as a USB detach.
                    if (URLUtils.NEED_USB_HUB){
                        // 释放身份证读卡器
                        if (idcardUsbReceiver != null && isRegistUsbServer){
                            try {
                                unregisterReceiver(idcardUsbReceiver);
                            }catch (Exception exp){
                    
                            }finally {
                                isRegistUsbServer = false;
                            }
                        }
                        // Clearing m_Auto ends the CPUThread loop, and the 1.5 s pause lets a pass
                        // already in progress (up to 1.3 s reading plus 0.6 s of sleep) finish
                        // before api is released under it.
                        if (m_Auto){
                            m_Auto = false;
                            SystemClock.sleep(1500);
                        }
                        if (api != null){
                            api.unInit();
                            api = null;
                        }
                        m_Con = false;
                    }
                    
                    //加一个极光推送Alias(JPush)
                    String alias = Tools.getLoginUser(LoginActivity.this).getId();
                    // Debug builds prefix the alias with "test_" so their push targets stay
                    // separate from release users with the same id.
                    if (BuildConfig.IS_DEBUG) {
                        alias = "test_" + Tools.getLoginUser(LoginActivity.this).getId();
                    }
                    
                    JPushInterface.setAlias(LoginActivity.this, 1, alias);

                    //跳转到主页面
                    Intent toMain = new Intent();
                    toMain.setClass(LoginActivity.this, MainActivity.class);
                    // This activity is not finished here, so it stays in the back stack beneath
                    // MainActivity.
                    startActivity(toMain);
                } else {
                    Tools.resultErrorMessage(response, LoginActivity.this);
                }
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {
                // Any network or conversion failure closes the loading dialog and shows the shared
                // connection-failure message.
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(LoginActivity.this);
            }
        });
    }

    /**
     * Flips the consent flag and swaps the checkbox image; privacy_radio is looked up only when
     * NEED_PRIVACY_POLICIES is set, because otherwise the privacy row is hidden.
     */
    public void mainPrivacyOnClicked(View view) {
        if (isPrivacySelected) {
            privacy_radio.setImageDrawable(getResources().getDrawable(R.drawable.regist_check_n));
            isPrivacySelected = false;
        } else {
            privacy_radio.setImageDrawable(getResources().getDrawable(R.drawable.regist_check_s));
            isPrivacySelected = true;
        }
    }

    //    Others
    public void backBtnClicked(View view) {
        this.finish();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Acts only on ACTION_DOWN, so a tap outside a focused text field hides the keyboard once
        // per gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (this.isShouldHideKeyboard(view, ev)) {
                this.hideKeyboard(view.getWindowToken());
            }

        }
        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Example: an EditText at (40, 300) sized 600x100 spans x 40..640 and y 300..400, so a tap at
     * (700, 350) is outside and returns true. Edge pixels count as outside because the comparisons
     * are inclusive; a null or non-EditText focus returns false.
     */
    private boolean isShouldHideKeyboard(View view, MotionEvent event) {
        if (view != null && view instanceof EditText) {
            int[] leftTop = new int[]{0, 0};
            view.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            return event.getX() <= (float) left || event.getX() >= (float) right || event.getY() <= (float) top || event.getY() >= (float) bottom;
        } else {
            return false;
        }
    }

    private void hideKeyboard(IBinder token) {
        // A null token means no focused view, in which case there is no keyboard to hide.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Requests an SMS code for the phone number, using the same per-call key scheme as login: the
     * key comes from "0" + the time, and the JSON holds the phone and uid 0.
     */
    private void getCode(String phone) {
        String time = System.currentTimeMillis() + "";

        String key = "0" + time;
        key = EncryptUtils.md5(key);
        key = key.substring(0, 16);

        Retrofit retrofit = new Retrofit.Builder().baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(key)).build();

        //创建请求实例
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("uid", 0);
        Gson gson = new Gson();
        String json = gson.toJson(map);
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),Tools.JsonToAesParams(json, key));

        Call<GetCodeResult> call = request.getCode("0", URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this), time, "0", body);
        //发送异步请求
        call.enqueue(new Callback<GetCodeResult>() {
            @Override
            public void onResponse(Call<GetCodeResult> call, Response<GetCodeResult> response) {
                // Unlike login, a null body here is reported as a connection failure.
                if (response.body() == null) {
                    Tools.connectFailure(LoginActivity.this);
                } else {
                    System.out.println("response.body().getData().getCode() is " + response.body().getData());
                    if (Integer.valueOf(response.body().getCode()) == 0) {
                        // Kept so the entered code can later be compared with it; on a non-zero
                        // code the field keeps its previous value.
                        verificationCode = response.body().getData().getCode();
                    } else {
                        Tools.resultErrorMessage(response, LoginActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(Call<GetCodeResult> call, Throwable t) {
                Tools.connectFailure(LoginActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler is always created in the same click as verificationTimer, so it is non-null
        // whenever the timer is; pending ticks are removed so none reach the button after destroy.
        if (verificationTimer != null) {
            verificationTimer.cancel();
            verificationTimer = null;
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void onVerificationCodeButtonClick(View view) {
        String phoneNumber = phone_number_text.getText().toString();

        // The pattern needs a 1 followed by exactly ten digits: 12345678901 passes, while
        // 02345678901 or a 10-digit string fails.
        if (!Pattern.matches("^[1]\\d{10}$", phoneNumber)) {
            Tools.showToast(LoginActivity.this, "请填写正确的手机号");
            return;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            Tools.showToast(LoginActivity.this, "请填写手机号");
            return;
        }

        System.out.println("-----------------------------注册时候的 验证码按钮");
        // A click during the countdown does nothing, so getCode runs at most once per 60-second
        // window.
        if (verificationButtonCanClick) {
            verificationButtonCanClick = false;
            getCode(phoneNumber);
            verificationNum = 60;

            // The task runs on the Timer's background thread and only posts a message, so every
            // view change happens in handler on the main thread.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            // handler must be assigned before schedule below, since timerTask reads the field on
            // each tick; the no-argument Handler binds to this click's thread, which is the main
            // thread.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        verificationNum--;
                        // From 60, the first tick after 1 s shows 59; the 60th tick, about 60 s
                        // in, reaches 0, stops the timer and task, restores the label and
                        // re-enables the button.
                        if (verificationNum > 0) {
                            regist_verification_code_button.setText(verificationNum + "");
                        } else {
                            verificationTimer.cancel();
                            verificationTimer.purge();
                            verificationTimer = null;
                            timerTask.cancel();
                            timerTask = null;
                            regist_verification_code_button.setText("发送验证码");
                            verificationButtonCanClick = true;
                        }
                    }
                }
            };
            // Timer(true) runs its thread as a daemon; the first tick comes after 1000 ms and each
            // later one every 1000 ms.
            verificationTimer = new Timer(true);
            verificationTimer.schedule(timerTask, 1000, 1000);
        }

    }
    /**
     * Warning dialog with one button that only closes it; it can also be dismissed by back or an
     * outside tap because it is cancelable.
     */
    public void showOSVersionDialog() {
        final AlertDialog alertDialog;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.one_btn_dialog_layout, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setView(dialogView);

        alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(true);

        ImageView dialogImage = dialogView.findViewById(R.id.dialog_image);
        dialogImage.setImageResource(R.drawable.download_failed_dialog_img);

        TextView alert_Title_text = dialogView.findViewById(R.id.alert_Title_text);
        String titleText = "为保证考试顺利建议更换安卓10及以上设备或iPhone-iOS系统14及以上系统设备进行考试";
        alert_Title_text.setText(titleText);
        alert_Title_text.setTextColor(getResources().getColor(R.color.red));

        TextView btn_save = dialogView.findViewById(R.id.btn_agree_high_opion);
        btn_save.setText("返回");
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();


        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;

        // Integer division first: 1080 / 7 = 154, times 6 = 924 pixels.
        int dialogWidth = width / 7 * 6;

        alertDialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // usb-------------------------------------------
    private TextView usb_status_text;
    /**
     * Shared between the main thread and CPUThread; volatile so the polling loop sees a
     * replacement or a null set on the main thread.
     */
    volatile HsOtgApi api = null;
    /**
     * Run flag for CPUThread; volatile so setting it false on the main thread ends the loop on its
     * next check.
     */
    volatile boolean m_Auto = false;

    /**
     * Polling loop for the card reader: each pass authenticates and reads a card, then reports
     * through h.
     */
    public class CPUThread extends Thread {
        @Override
        public void run() {
            super.run();

            while (m_Auto) {
                // api is copied into a local once per pass so that a null set concurrently on the
                // main thread cannot change the reference in the middle of a pass.
                HsOtgApi cardApi = api;
                if (cardApi == null) {
                    break;
                }
                // A return value other than 1 means no card could be authenticated; the -10
                // message makes h show a place-card toast, once per pass while no card is present.
                if (cardApi.NotAuthenticate(200, 200) != 1) {
                    Message msg = Message.obtain();
                    msg.what = -10;
                    h.sendMessage(msg);
                } else {
                    HSIDCardInfo HSIDCardInfo12 = new HSIDCardInfo();
                    // On a successful read the filled HSIDCardInfo travels to the main thread as
                    // msg.obj with what == 10.
                    if (cardApi.ReadCard(HSIDCardInfo12, 200, 1300) == 1) {
                        Message msg = Message.obtain();
                        msg.obj = HSIDCardInfo12;
                        msg.what = 10;
                        h.sendMessage(msg);
                    }
                }
                // The two sleeps give a 600 ms pause between passes, on top of the read timeouts
                // passed above.
                SystemClock.sleep(300);
                SystemClock.sleep(300);
            }
        }
    }

    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs there. It
     * is also given to HsOtgApi, which is the only source of the 1, -99, 99 and 100 messages, as
     * this class sends only -10 and 10.
     */
    Handler h = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Starts polling once the reader reports a SAM ID, setting the same flags as the
            // successful init path in onStart.
            if (msg.what == 1) {
                if (api.GetSAMID() != null) {
                    usb_status_text.setText("连接成功 " + api.GetSAMID());
                    m_Con = true;
                    m_Auto = true;
                    new Thread(new CPUThread()).start();
                }
            }
            if (msg.what == -99) {
                usb_status_text.setText("连接失败 ");
            }
            if (msg.what == -10) {
                Tools.showToast(LoginActivity.this, "请放卡...");
            }
            // For these codes obj is expected to be a String and is shown as-is.
            if ((msg.what == 99 || msg.what == 100)) {
                Tools.showToast(LoginActivity.this, (String) msg.obj);
                m_Con = false;
            }
            if (msg.what == 10) {
                HSIDCardInfo HSIDCardInfo12 = (HSIDCardInfo) msg.obj;

                // 获取指纹信息
                HSIDCardInfo12.getFpDate();
                // Each of the three certificate types is handled the same way: the account becomes
                // the card number and the password becomes its last six characters, so an
                // 18-character number fills the password with substring(12, 18).
                if (" ".equals(HSIDCardInfo12.getcertType())){
                    accountEditText.setText(HSIDCardInfo12.getIDCard());
                    passwordEditText.setText(HSIDCardInfo12.getIDCard().substring(HSIDCardInfo12.getIDCard().length() - 6 ,HSIDCardInfo12.getIDCard().length()));

                }else if ("J".equals(HSIDCardInfo12.getcertType())){
                    accountEditText.setText(HSIDCardInfo12.getIDCard());
                    passwordEditText.setText(HSIDCardInfo12.getIDCard().substring(HSIDCardInfo12.getIDCard().length() - 6 ,HSIDCardInfo12.getIDCard().length()));

                }else if ("I".equals(HSIDCardInfo12.getcertType())){
                    accountEditText.setText(HSIDCardInfo12.getIDCard());
                    passwordEditText.setText(HSIDCardInfo12.getIDCard().substring(HSIDCardInfo12.getIDCard().length() - 6 ,HSIDCardInfo12.getIDCard().length()));
                }

                try {
                    // The encoded photo is unpacked into a fixed buffer, decoded as a Bitmap,
                    // saved as usbUserPhoto.jpg under SAVEPATH and stored on MyApplication; a
                    // failed unpack or any exception shows the same decode-failed toast.
                    byte[] wlt = new byte[38862];
                    if (api.unpack(HSIDCardInfo12.getwltdata(), wlt, "") != 1) {
                        Tools.showToast(LoginActivity.this, "头像解码失败");
                    } else {
                        Bitmap bitmap4 = null;
                         bitmap4 = BitmapFactory.decodeByteArray(
                                wlt, 0, wlt.length);
                        BitmapUtils.saveBitmap(bitmap4, URLUtils.SAVEPATH + "/usbUserPhoto.jpg");
                        MyApplication.getInstance().setUSB_USER_PHOTO_BITMAP(bitmap4);
                        Tools.showToast(LoginActivity.this, "读卡成功");
                    }
                } catch (Exception e) {
                    Tools.showToast(LoginActivity.this, "头像解码失败");
                }
            }
        }
    };


    boolean m_Con = false;


    /**
     * Tracks USB plug events while the login screen has the receiver registered, connecting or
     * releasing the card reader.
     */
    private class USBReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            switch (intent.getAction()) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
                    usb_status_text.setText("已插入USB设备");
                    WebSocketService.sendMessage(WebSocketService.HEART, "MyService ACTION_USB_DEVICE_ATTACHED", null, -1);
                    // Only a device with this product ID is treated as the card reader; any other
                    // attach only changes the status text and sends the heartbeat.
                    if (usbDevice.getProductId() == 50010){
                        if (api == null)
                            api = new HsOtgApi(h, LoginActivity.this);
                        // A successful init does not start polling here; polling starts when h
                        // receives what == 1 or on the next onStart.
                        if (api.init() == 1) {
                            m_Con = true;
                        } else {
                            usb_status_text.setText("连接失败");
                            m_Con = false;
                        }
                    }
                    break;
                }
                case UsbManager.ACTION_USB_DEVICE_DETACHED: {
                    usb_status_text.setText("未连接USB设备");
                    // Same release order as after login: stop the loop, wait for the current pass,
                    // then unInit and drop api so no later code uses a released reader.
                    if (m_Auto){
                        m_Auto = false;
                        SystemClock.sleep(1500);
                    }
                    if (api != null ){
                        api.unInit();
                        api = null;
                    }
                    m_Con = false;
                    WebSocketService.sendMessage(WebSocketService.HEART, "MyService ACTION_USB_DEVICE_DETACHED", null, -1);
                    break;
                }
            }
        }
    }
}
