/*
 * Shows a waiting screen after an Alipay mini program payment returns to the app. It counts down
 * ten seconds, then shows the result and enables a button that opens the matching order page. A
 * Timer thread posts tick messages to a main-thread Handler. Message 1 redraws the remaining
 * seconds. Message 2 stops the timer, shows the errCode/errStr from the launch Uri, enables the
 * button and may go back to the H5 payment page. countDown and countDownTimer are shared between
 * the timer thread and the main thread. onNewIntent resets them under a lock on the activity, so a
 * repeated callback restarts the countdown.
 */
package com.aldetia.artplatform.ui.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.home.MainWebActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AlipayMiniProgramCallbackActivity extends AppCompatActivity {

    /**
     * Maps each errCode from the callback Uri to display text, filled in onCreate by
     * initPayResultCode and read only through getResultMsg.
     */
    HashMap<String, String> payResultCode = new HashMap<>();
    TextView tv;
    private Timer countDownTimer;
    /**
     * Seconds left, starting at 10. The timer thread lowers it, the Handler reads it on the main
     * thread, and both onNewIntent and the finishing message set it back to 10.
     */
    private int countDown = 10;
    TextView countdown_text;
    TextView pay_finished_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipay_mini_program_callback);
        tv = (TextView) findViewById(R.id.tv);
        tv.setText("报名订单处理中，请等待倒计时结束后查看订单");
        countdown_text = findViewById(R.id.countdown_text);
        initPayResultCode();
        syncPayment();
        setCountDownTimerTask();
        pay_finished_button = findViewById(R.id.pay_finished_button);
        // Stays disabled until Handler message 2 arrives, so the order page cannot open before the
        // countdown ends.
        pay_finished_button.setEnabled(false);
        pay_finished_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AlipayMiniProgramCallbackActivity.this, MainWebActivity.class);
                intent.putExtra("hide", true);
                intent.putExtra("title", "注册");
                intent.putExtra("toHome", true);

                // 没有对应的订单页时返回原支付页面
                String witchPay = MyApplication.getInstance().getWitchPay();
                // Null when no pay kind is stored or the kind has no order page, and then the user
                // goes back to the H5 page instead.
                String url = resolveOrderUrl(witchPay);
                if (url == null) {
                    returnToH5();
                    return;
                }

                // Appends the login identity to the order URL: uid, orgCode and secretKey go
                // through EncryptUtils, only secretKey has "=" removed, and vt is the current time
                // to the hour.
                String params = "?uid=" + EncryptUtils.encodeToString(Tools.getLoginUser(AlipayMiniProgramCallbackActivity.this).getId()) +
                        "&fromSource=android_app" +
                        "&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo) +
                        "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(AlipayMiniProgramCallbackActivity.this).getSecretKey()).replace("=", "") +
                        "&type=" + URLUtils.APP_NAME +
                        "&vt=" + Tools.formatCurrentTime("yyyyMMddHH");
                url += params;
                intent.putExtra("url", url);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Matches case-insensitively, using Locale.ROOT so lowercasing does not depend on the device
     * language. Several aliases share one URL, for example "Training" and "shizipeixun" both give
     * TRAINING_ORDER_SY. Returns null for null or any unlisted kind.
     */
    static String resolveOrderUrl(String witchPay) {
        if (witchPay == null) {
            return null;
        }
        switch (witchPay.toLowerCase(Locale.ROOT)) {
            case "exam":
                return URLUtils.ORDER_SY;
            case "training":
            case "shizipeixun":
                return URLUtils.TRAINING_ORDER_SY;
            case "performance":
                return URLUtils.PERFORMANCE_ORDER_SY;
            case "offlinetraining":
            case "yuelipeixun":
                return URLUtils.OFFLINE_TRAINING_ORDER_SY;
            case "performance_tuanti":
                return URLUtils.OFFLINE_SIGNIN_ZHANYAN_TUANTI_SY;

            case "hechangtuanpeixun":
                return URLUtils.HECHANG_SY;
            case "yinyueliaoyu":
            case "liaoyu":
                return URLUtils.YINYUELIAOYU_ORDER_SY;
            default:
                return null;
        }
    }

    private boolean isPayRequestAccepted() {
        Uri uri = getIntent() == null ? null : getIntent().getData();
        // errCode "0000" means only that the pay request was sent, and a missing intent, Uri or
        // parameter counts as not accepted.
        return uri != null && "0000".equals(uri.getQueryParameter("errCode"));
    }

    private void returnToH5() {
        // The accepted flag is passed on to the H5 return. When returnToPage reports false, the
        // text tells the user to check the order list instead.
        if (!PaymentH5Return.returnToPage(this, isPayRequestAccepted())) {
            tv.setText("原支付页面已关闭，请返回订单列表确认支付结果");
        }
    }

    private void syncPayment() {
        // Syncs only when a pay model is stored, using its pay number.
        if (MyApplication.getInstance().getPayModel() != null) {
            Tools.synPay(AlipayMiniProgramCallbackActivity.this, MyApplication.getInstance().getPayModel().getPayNum());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes showMsg and isPayRequestAccepted read the new callback Uri
        // instead of the first one.
        setIntent(intent);
        // Drops ticks queued by the previous timer so they cannot show stale numbers or end the
        // new countdown early.
        // The lock keeps a tick of the previous timer from running between these steps.
        synchronized (this) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            // Passing null removes every pending tick and finish message, including any posted
            // just before the lock was taken.
            cameraActionHandler.removeCallbacksAndMessages(null);
            countDown = 10;
        }
        countdown_text.setText("");
        tv.setText("报名订单处理中，请等待倒计时结束后查看订单");
        pay_finished_button.setEnabled(false);
        syncPayment();
        setCountDownTimerTask();
    }

    @Override
    protected void onDestroy() {
        // Pending messages are cleared first, so the Handler cannot update views or reuse the
        // timer after the activity is gone.
        cameraActionHandler.removeCallbacksAndMessages(null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    private void setCountDownTimerTask() {
        if (countDownTimer == null) {
            countDownTimer = new Timer();
        } else {
            countDownTimer.cancel();
            countDownTimer.purge();
            countDownTimer = null;
            countDownTimer = new Timer();
        }
        // Each tick compares this captured timer with the current field under the lock and does
        // nothing if a newer timer has replaced it.
        final Timer timer = countDownTimer;
        // First tick after 100 ms, then one every 1000 ms. From 10 the ticks show 9 down to 1, and
        // the tenth tick reaches 0 and sends message 2, about 9.1 seconds after the start.
        countDownTimer.schedule(new TimerTask() {
            public void run() {
                synchronized (AlipayMiniProgramCallbackActivity.this) {
                    if (countDownTimer != timer) {
                        return;
                    }
                    countDown--;
                    // Uses <= 0 so the countdown still finishes if the count is already at or
                    // below zero.
                    if (countDown <= 0) {
                        Message message = new Message();
                        message.what = 2;
                        cameraActionHandler.sendMessage(message);
                    } else {
                        Message message = new Message();
                        message.what = 1;
                        cameraActionHandler.sendMessage(message);
                    }
                }
            }
        }, 100, 1000);
    }


    // 更新倒计时
    private Handler cameraActionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reads countDown when the message is handled, so the text shows the latest count, not
            // the value at send time.
            if (msg.what == 1) {
                countdown_text.setText(countDown+"");
            }
            if (msg.what == 2) {
                countdown_text.setText("");
                countDown = 10;
                countDownTimer.cancel();
                countDownTimer.purge();
                countDownTimer = null;
                showMsg();
                pay_finished_button.setEnabled(true);
                // Goes back to the H5 page on its own when there is no order page or the request
                // was not accepted. Otherwise the user continues with the enabled button.
                if (resolveOrderUrl(MyApplication.getInstance().getWitchPay()) == null
                        || !isPayRequestAccepted()) {
                    returnToH5();
                }
            }
        }
    };

    private void initPayResultCode() {
        payResultCode.put("0000", "支付请求发送成功。商户订单是否成功支付应该以商户后台收到支付结果。");
        payResultCode.put("1000", "用户取消支付");
        payResultCode.put("1001", "参数错误");
        payResultCode.put("1002", "网络连接错误");
        payResultCode.put("1003", "支付客户端未安装");
        payResultCode.put("2001", "订单处理中，支付结果未知(有可能已经支付成功)，请通过后台接口查询订单状态");
        payResultCode.put("2002", "订单号重复");
        payResultCode.put("2003", "订单支付失败");
        payResultCode.put("9999", "其他支付错误");
    }

    /**
     * Trims the code before lookup, so " 1000 " finds the cancel text. A null, empty or unlisted
     * code gets the fixed fallback text.
     */
    private String getResultMsg(String status) {
        if (!TextUtils.isEmpty(status)) {
            status = status.trim();
        }

        String result = payResultCode.get(status);
        if (TextUtils.isEmpty(result)) {
            result = "状态不存在";
        }

        return result;
    }

    private void showMsg() {
        String status = "";
        String msg = "";
        if (getIntent() != null) {
            try {
                Uri uri = getIntent().getData();
                // With no data on the intent, uri is null, and the resulting exception is caught
                // below and its message shown in a dialog.
                String url = uri.toString();
                System.out.println("------------url is " + url);

                status = uri.getQueryParameter("errCode");
                msg = uri.getQueryParameter("errStr");

                // A non-empty errStr from the Uri is preferred over the table text for errCode.
                tv.setText(TextUtils.isEmpty(msg) ? getResultMsg(status) : msg);
            } catch (Exception e) {
                e.getStackTrace();
                showMsgDialog(e.getMessage());
            }
        } else {
            tv.setText("内容为空的");
        }
    }

    /**
     * 显示提示对话框
     */
    private void showMsgDialog(String msg) {
        // Posting to the UI thread lets this be called from any thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(AlipayMiniProgramCallbackActivity.this)
                        .setMessage(msg)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                // The dialog closes only through its button or back, not by touching outside it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * Short toast tied to this activity's context.
     */
    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
