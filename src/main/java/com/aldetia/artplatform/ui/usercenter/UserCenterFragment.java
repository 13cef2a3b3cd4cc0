/*
 * Hosts the user-center tab: inflates a list of rows, wires each to an activity, and on every
 * resume refreshes what the rows show from the logged-in user that Tools returns. Fixed navigation
 * rows get listener objects once per view creation in onCreateView; the per-user rows are hidden,
 * then shown and rebound in onResume according to the user's menu flags. Most rows open a web
 * activity with a URL of one shape: encoded uid and org code, encoded secret key without '=', app
 * name and an hour stamp. getAuth sends an encrypted request whose result reaches the auth label
 * through newHandler.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.model.UserModel;
import com.aldetia.artplatform.ui.result.AuthResult;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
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

// user center
public class UserCenterFragment extends Fragment {

    /**
     * Block with the user's name and ID-card number; onResume shows it only when the stored user
     * has a non-empty id and otherwise makes it INVISIBLE, so it still keeps its space in the
     * layout.
     */
    private RelativeLayout loginLayout;
    /**
     * Assigned by newHandler when an auth result arrives; nothing in this class reads it before
     * that.
     */
    private TextView auth_text;

    /**
     * Package-private so the listener classes in this package can reach a context through it; it
     * is null until onCreateView runs, and onResume, getAuth and every click path depend on it.
     */
    View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.fragment_usercenter, container, false);
        loginLayout = root.findViewById(R.id.login_layout);
        // Each of these rows gets its listener once per view creation; the listener holds this
        // fragment and launches through fragment.startActivity.
        root.findViewById(R.id.upload_layout).setOnClickListener(new UploadListListener(this));
        root.findViewById(R.id.my_performance_result_layout).setOnClickListener(new PerformanceResultListener(this));
        root.findViewById(R.id.upload_ym_layout).setOnClickListener(new UploadYmListener(this));
        root.findViewById(R.id.jigou_sign_layout).setOnClickListener(new InstitutionExamListListener(this));
        // The two offline sign-in rows open the same base URL and differ only in the joinType they
        // send, 6 or 100.
        root.findViewById(R.id.offline_sign_join6_layout).setOnClickListener(new OfflineSignJoinType6Listener(this));
        root.findViewById(R.id.offline_sign_join100_layout).setOnClickListener(new OfflineSignJoinType100Listener(this));

        return root;
    }

    @Override
    public void onResume() {
        // check whether the token needs to be refreshed
        Tools.checkTokenExpiry(root.getContext());
        UserModel userModel = null;
        // The user is read after the expiry check; this one object then drives the login block and
        // the four menu-flag rows below, while each click handler reads the user again when
        // clicked.
        userModel = Tools.getLoginUser(getActivity().getApplicationContext());
        // An empty id is treated as logged out.
        if (userModel.getId().isEmpty()) {
            loginLayout.setVisibility(View.INVISIBLE);
        }else{
            TextView user_name_text = root.findViewById(R.id.user_name_text);
            user_name_text.setText("用户名：" + userModel.getName());

            TextView user_id_text = root.findViewById(R.id.user_id_text);
            user_id_text.setText("证件号：" + userModel.getIdCardNo());

            loginLayout.setVisibility(View.VISIBLE);
        }
        // 显示我的信息
        RelativeLayout infomationLayout = root.findViewById(R.id.infomation_layout);
        // 展演成绩结果
        RelativeLayout performanceResultLayout = root.findViewById(R.id.my_performance_result_layout);
        TextView infomationText = root.findViewById(R.id.infomation_text);
        infomationText.setText("我的信息");
        // Listeners set here are replaced on every resume, so the newest one runs; the click reads
        // the user again, so a login made after this resume is seen.
        infomationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 进入考生信息完善页面
                System.out.println("进入考生信息完善页面");

                UserModel userModel = Tools.getLoginUser(root.getContext());
                // Logged out: send the user to LoginActivity instead of building a URL with an
                // empty uid.
                if (userModel.getId().isEmpty()) {
                    needLogin();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(root.getContext(), UserCenterWebActivity.class);
                    intent.putExtra("hide", false);
                    intent.putExtra("title", "我的信息");

                    String uid = Tools.getLoginUser(root.getContext()).getId();
                    // Built at click time, so vt carries the hour of the click rather than the
                    // hour of the resume.
                    intent.putExtra("url", URLUtils.INFO_SY + "?uid=" + EncryptUtils.encodeToString(uid) + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo) + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(root.getContext()).getSecretKey()).replace("=", "") + "&type=" + URLUtils.APP_NAME + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH"));

                    startActivity(intent);
                }
            }
        });
        // 设置
        RelativeLayout settingLayout = root.findViewById(R.id.setting_layout);
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置
                UserModel userModel = Tools.getLoginUser(root.getContext());
                System.out.println("userModel is " + userModel);
                // Settings also require a logged-in user; otherwise needLogin opens LoginActivity.
                if (userModel.getId().isEmpty()) {
                    needLogin();
                } else {
                    Intent intent = new Intent(root.getContext(), SettingActivity.class);
                    startActivity(intent);
                }
            }
        });
        // 我的订单
        RelativeLayout myOrderLayout = root.findViewById(R.id.order_layout);
        // 我的考试结果
        RelativeLayout myExamResultLayout = root.findViewById(R.id.exam_result_layout);
        // The order and exam-result rows are always made visible and open MainWebActivity without
        // the empty-id check that the info and settings rows make.
        myOrderLayout.setVisibility(View.VISIBLE);
        myOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 进入订单列表页面
                Intent intent = new Intent();
                intent.setClass(root.getContext(), MainWebActivity.class);
                intent.putExtra("hide", true);
                intent.putExtra("title", "订单");

                String uid = Tools.getLoginUser(root.getContext()).getId();
                // Only the base constant and title differ from the exam-result row below.
                intent.putExtra("url", URLUtils.ORDER_SY + "?uid=" + EncryptUtils.encodeToString(uid) + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo) + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(root.getContext()).getSecretKey()).replace("=", "") + "&type=" + URLUtils.APP_NAME + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH"));

                startActivity(intent);
            }
        });
        myExamResultLayout.setVisibility(View.VISIBLE);
        myExamResultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 进入我的考试结果页面
                Intent intent = new Intent();
                intent.setClass(root.getContext(), MainWebActivity.class);
                intent.putExtra("hide", true);
                intent.putExtra("title", "考试结果");

                String uid = Tools.getLoginUser(root.getContext()).getId();
                // RESULT_SY with the same query shape as the order row; the user is read when the
                // row is clicked.
                intent.putExtra("url", URLUtils.RESULT_SY + "?uid=" + EncryptUtils.encodeToString(uid) + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo) + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(root.getContext()).getSecretKey()).replace("=", "") + "&type=" + URLUtils.APP_NAME + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH"));

                startActivity(intent);
            }
        });
        RelativeLayout upload_layout = (RelativeLayout) root.findViewById(R.id.upload_layout);

        //展演签到
        RelativeLayout teacher_sign_layout = (RelativeLayout) root.findViewById(R.id.teacher_sign_layout);
        // Each flag row is set GONE first and shown only when its flag equals "1", ignoring case;
        // without this reset, a row shown for an earlier user would stay visible after the flag
        // changed.
        teacher_sign_layout.setVisibility(View.GONE);
        // Performance sign-in row: its label is set in code and it opens OFFLINE_SIGNIN_ZHANYAN_SY
        // in TeacherSignWebActivity with no joinType.
        if(userModel.getZhanyanMenu().equalsIgnoreCase("1")){
            TextView teacher_sign_text = (TextView)root.findViewById(R.id.teacher_sign_text);
            teacher_sign_text.setText("展演签到");
            teacher_sign_layout.setVisibility(View.VISIBLE);
            teacher_sign_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //展演签到
                    Intent intent = new Intent();
                    intent.setClass(root.getContext(), TeacherSignWebActivity.class);
                    intent.putExtra("hide", true);
                    intent.putExtra("title", "");

                    String uid = Tools.getLoginUser(root.getContext()).getId();
                    intent.putExtra("url",URLUtils.OFFLINE_SIGNIN_ZHANYAN_SY+"?uid=" + EncryptUtils.encodeToString(uid)
                            +"&fromSource=android_app&orgCode="+ EncryptUtils.encodeToString(URLUtils.orgNo)
                            +"&secretKey="+EncryptUtils.encodeToString(Tools.getLoginUser(root.getContext()).getSecretKey()).replace("=","")
                            +"&type="+URLUtils.APP_NAME+"&vt="+Tools.formatCurrentTime("yyyyMMddHH")
                    );

                    startActivity(intent);
                }
            });
        }

        //展览预约签到
        RelativeLayout perform_sign_layout = (RelativeLayout) root.findViewById(R.id.perform_sign_layout);
        perform_sign_layout.setVisibility(View.GONE);
        // Reservation sign-in row, shown for the getDashikeMenu flag; its URL adds joinType=6 to
        // PERFORMANCE_RESERVATION_SIGN_SY.
        if(userModel.getDashikeMenu().equalsIgnoreCase("1")){
            TextView perform_sign_text = (TextView)root.findViewById(R.id.perform_sign_text);
            perform_sign_text.setText("展览预约签到");
            perform_sign_layout.setVisibility(View.VISIBLE);
            perform_sign_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //展览预约签到
                    Intent intent = new Intent();
                    intent.setClass(root.getContext(), TeacherSignWebActivity.class);
                    intent.putExtra("hide", true);
                    intent.putExtra("title", "");

                    String uid = Tools.getLoginUser(root.getContext()).getId();
                    intent.putExtra("url",URLUtils.PERFORMANCE_RESERVATION_SIGN_SY+"?uid=" + EncryptUtils.encodeToString(uid)
                            +"&fromSource=android_app&orgCode="+ EncryptUtils.encodeToString(URLUtils.orgNo)
                            +"&secretKey="+EncryptUtils.encodeToString(Tools.getLoginUser(root.getContext()).getSecretKey()).replace("=","")
                            +"&type="+URLUtils.APP_NAME+"&vt="+Tools.formatCurrentTime("yyyyMMddHH")
                            +"&joinType=6");

                    startActivity(intent);
                }
            });
        }

        //考级签到评分
        RelativeLayout kaoji_sign_layout = (RelativeLayout) root.findViewById(R.id.kaoji_sign_layout);
        kaoji_sign_layout.setVisibility(View.GONE);
        // Grading sign-in row, shown for the getKaojiMenu flag; it opens OFFLINE_SIGNIN_SY with no
        // joinType, while the two listener classes send 6 or 100 to the same base.
        if(userModel.getKaojiMenu().equalsIgnoreCase("1")){
            TextView kaoji_sign_text = (TextView)root.findViewById(R.id.kaoji_sign_text);
            kaoji_sign_text.setText("考级签到评分");
            kaoji_sign_layout.setVisibility(View.VISIBLE);
            kaoji_sign_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //考级签到评分
                    Intent intent = new Intent();
                    intent.setClass(root.getContext(), TeacherSignWebActivity.class);
                    intent.putExtra("hide", true);
                    intent.putExtra("title", "");

                    String uid = Tools.getLoginUser(root.getContext()).getId();
                    intent.putExtra("url",URLUtils.OFFLINE_SIGNIN_SY+"?uid=" + EncryptUtils.encodeToString(uid)
                            +"&fromSource=android_app&orgCode="+ EncryptUtils.encodeToString(URLUtils.orgNo)
                            +"&secretKey="+EncryptUtils.encodeToString(Tools.getLoginUser(root.getContext()).getSecretKey()).replace("=","")
                            +"&type="+URLUtils.APP_NAME+"&vt="+Tools.formatCurrentTime("yyyyMMddHH")
                    );

                    startActivity(intent);
                }
            });
        }

        //现场签到打分
        RelativeLayout offline_sign_layout = (RelativeLayout) root.findViewById(R.id.offline_sign_layout);
        offline_sign_layout.setVisibility(View.GONE);
        // On-site sign-in row, shown for the getXianxiaMenu flag; unlike the other flag rows its
        // label text is not set here, and its URL targets OFFLINE_SIGNIN_SY1 with joinType=5.
        if(userModel.getXianxiaMenu().equalsIgnoreCase("1")){
            offline_sign_layout.setVisibility(View.VISIBLE);
            offline_sign_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //现场签到打分
                    Intent intent = new Intent();
                    intent.setClass(root.getContext(), TeacherSignWebActivity.class);
                    intent.putExtra("hide", true);
                    intent.putExtra("title", "");

                    String uid = Tools.getLoginUser(root.getContext()).getId();
                    intent.putExtra("url",URLUtils.OFFLINE_SIGNIN_SY1+"?uid=" + EncryptUtils.encodeToString(uid)
                            +"&fromSource=android_app&orgCode="+ EncryptUtils.encodeToString(URLUtils.orgNo)
                            +"&secretKey="+EncryptUtils.encodeToString(Tools.getLoginUser(root.getContext()).getSecretKey()).replace("=","")
                            +"&type="+URLUtils.APP_NAME+"&vt="+Tools.formatCurrentTime("yyyyMMddHH")+"&joinType=5");

                    startActivity(intent);
                }
            });
        }

        Tools.appVersion(root.getContext());
        // 上传活动视频（管理员）
        RelativeLayout upload_video_layout = (RelativeLayout) root.findViewById(R.id.upload_video_layout);
        // The upload-video row is hidden on every resume and gets no listener in this class.
        upload_video_layout.setVisibility(View.GONE);

        // 机构签到/机构扫码
        RelativeLayout jigou_sign_layout = root.findViewById(R.id.jigou_sign_layout);
        // Always hidden; its listener is attached in onCreateView.
        jigou_sign_layout.setVisibility(View.GONE);
        // 最后调用父，在处理完自己后做一些通用的事情
        super.onResume();
    }

    /**
     * Fetches the user's authentication status and shows it in auth_text. One timestamp feeds the
     * AES key, the header argument and the signature, and the same key decrypts the response
     * through CustomGsonConverterFactory. The call is asynchronous: the result is stored in shared
     * preferences and then passed to newHandler.
     */
    public void getAuth() {
        Log.v("MyExamFragment", "getAccountInfo");

        // Taken once and reused for the key, the header and the signature, so all three match; the
        // key is the first 16 characters of the MD5 of the token plus this stamp, so it differs
        // per call.
        String timeStamp = "" + System.currentTimeMillis();
        // aesKey
        String aesKey = EncryptUtils.md5(Tools.getLoginUser(root.getContext()).getToken() + timeStamp).substring(0, 16);

        // 创建 retrofit 对象
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                // 创建自定义辅助解密工厂并添加
                .addConverterFactory(CustomGsonConverterFactory.create(aesKey))  // 添加解密
                .build();

        // 创建 网络请求接口 的实例
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        // 对 发送请求 进行封装
        Map<String, String> mapParams = new HashMap<>();

        // The payload is only the uid; Gson turns the map into JSON and Tools.JsonToAesParams
        // encrypts it with aesKey before it becomes the body.
        mapParams.put("uid", Tools.getLoginUser(root.getContext()).getId());

        Gson gson = new Gson();

        // 对 发送请求 进行封装(设置需要传递的参数)
        String jsonStr = gson.toJson(mapParams);
        // The body is the encrypted string, labelled with a UTF-8 JSON media type.
        RequestBody params = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                Tools.JsonToAesParams(jsonStr, aesKey));

        // Token, app name, access key id, environment, version name, stamp and signature go to
        // authinfo as separate arguments; the signature is computed from the same stamp.
        Call<AuthResult> call = request.authinfo(Tools.getLoginUser(root.getContext()).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(root.getContext()), timeStamp, Tools.getSignature(root.getContext(), timeStamp), params);

        // enqueue returns at once, so getAuth ends before any result arrives.
        call.enqueue(new Callback<AuthResult>() {
            @Override
            public void onResponse(Call<AuthResult> call, Response<AuthResult> response) {
                // 处理返回的数据结果
                System.out.println("response is " + String.valueOf(response.body()));
                // A null body is ignored and changes neither the stored value nor the label.
                if (response.body() != null) {
                    // The value is saved under "authentication" in the private "userData"
                    // preferences; commit writes synchronously, so it is stored before the UI
                    // message is sent.
                    String authentication = response.body().getData().getAuthentication();
                    // 创建保存数据的对象
                    SharedPreferences.Editor editor = root.getContext().getSharedPreferences("userData", root.getContext().MODE_PRIVATE).edit();

                    // 存入认证状态
                    editor.putString("authentication", authentication);

                    // 提交修改
                    editor.commit();

                    // Only "1", ignoring case, counts as authenticated and sends message 1; any
                    // other value sends message 2.
                    if(authentication.equalsIgnoreCase("1")){
                        Message message = new Message();
                        message.what = 1;
                        newHandler.sendMessage(message);
                    }else{
                        Message message = new Message();
                        message.what = 2;
                        newHandler.sendMessage(message);
                    }
                }
            }

            @Override
            public void onFailure(Call<AuthResult> call, Throwable t) {
                // Failure is only printed; the label and the stored value keep what they had.
                System.out.println("response is " + t.toString());
            }
        });
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the fragment; messages 1 and 2 from getAuth are handled there and change views.
     */
    private Handler newHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each case looks auth_text up again from root, makes it visible and sets text and
            // colour: 1 gives the authenticated label in light_green, 2 the unauthenticated label
            // in red; other codes do nothing.
            switch (msg.what) {
                case 1:
                    auth_text = (TextView) root.findViewById(R.id.auth_text);
                    auth_text.setVisibility(View.VISIBLE);
                    auth_text.setText("已认证");
                    auth_text.setTextColor(root.getContext().getResources().getColor(R.color.light_green));
                    break;
                case 2:
                    auth_text = (TextView) root.findViewById(R.id.auth_text);
                    auth_text.setVisibility(View.VISIBLE);
                    auth_text.setText("未认证");
                    auth_text.setTextColor(root.getContext().getResources().getColor(R.color.red));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Opens LoginActivity; the info and settings rows call it when the stored user id is empty.
     */
    public void needLogin() {
        Intent intent = new Intent(root.getContext(), LoginActivity.class);
        startActivity(intent);
    }
}
