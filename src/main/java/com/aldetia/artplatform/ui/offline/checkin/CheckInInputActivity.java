/*
 * Starts the offline check-in: a button press sends one encrypted request for the logged-in user's
 * sign-up list, stores the first entry returned and opens the face-detector screen. mySignUplist
 * builds a fresh Retrofit client for each call, keyed by the user's token and the current time.
 * The same key encrypts the request body and is handed to the converter that parses the reply.
 * Touches outside a focused text field also hide the soft keyboard.
 */
package com.aldetia.artplatform.ui.offline.checkin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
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

public class CheckInInputActivity extends AppCompatActivity {

    private AppCompatTextView check_in_button;
    private Dialog mDialog;
    private TextView idcard_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in_input);
        Tools.setSelectExamType(this, "");
        idcard_text = findViewById(R.id.idcard_text);


        check_in_button = findViewById(R.id.check_in_button);
        check_in_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for page 1 of entries with exam status "2"; only pageNum and param go into
                // the request body.
                mySignUplist(1, "", "2");
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();

    }


    public void mySignUplist(int pageNum, String sort, String param) {
        Log.v("MyExamFragment", "mySignUplist");
        // Kept in a field so that onResponse and onFailure, which run later, can close the same
        // dialog.
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");

        String token = Tools.getLoginUser(this).getToken();

        // One millisecond timestamp feeds the key, the timestamp header and getSignature, so all
        // three agree for this request.
        String unixTime = System.currentTimeMillis() + "";
        String AESKey = EncryptUtils.md5(token + unixTime);
        // The key is the first 16 characters of the md5 result of token plus timestamp; a new key
        // is made on every call because the timestamp changes.
        AESKey = AESKey.substring(0, 16);

        String baseUrl = URLUtils.UTIL_BASE_URL;

        // The converter gets the same key that encrypts the body below, so request and reply use
        // one key per call.
        CustomGsonConverterFactory customGsonConverterFactory = CustomGsonConverterFactory.create(AESKey);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)//设置网络请求的Url地址
                .addConverterFactory(customGsonConverterFactory)//设置数据解析器
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> params = new HashMap<>();
        params.put("uid", Tools.getLoginUser(this).getId());
        params.put("pageNum", pageNum);
        // Page size is fixed at 100, so a single call covers up to 100 entries.
        params.put("pageSize", 100);
        params.put("examStatus", param);
        Gson gsonBody = new Gson();
        String jsonBody = gsonBody.toJson(params);
        // The map is turned into JSON first and then encrypted with the key, so the body sent is
        // the encrypted text, not plain JSON.
        jsonBody = Tools.JsonToAesParams(jsonBody, AESKey);
        MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(jsonMediaType, jsonBody);

        Call<MySignUpListResult> mCall = request.mySignUplist(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this), unixTime, Tools.getSignature(this, unixTime), requestBody);
        mCall.enqueue(new Callback<MySignUpListResult>() {
            @Override
            public void onResponse(Call<MySignUpListResult> call, Response<MySignUpListResult> response) {
                // The dialog is closed before any checks, so it also goes away when the body is
                // null or the list is empty.
                LoadDialogUtils.closeDialog(mDialog);
                if (response.body() != null) {
                    // The code arrives as a string and is parsed as an int; zero means success and
                    // any other number shows the error message.
                    if(Integer.parseInt(response.body().getCode()) == 0){
                        // With an empty list nothing else happens and the user stays on this
                        // screen.
                        if(response.body().getData().getList().size() > 0) {
                            MySignUpListResult.Data.PaperName paper = response.body().getData().getList().get(0);

                            Gson gson = new Gson();
                            String json = gson.toJson(paper);
                            // The chosen entry is stored as JSON before the face-detector activity
                            // is started.
                            Tools.persistentObject(CheckInInputActivity.this, json);

                            Intent mIntent = new Intent(CheckInInputActivity.this, CheckInFaceDetectorActivity.class);
                            startActivity(mIntent);
                        }
                    }else{
                        Tools.resultErrorMessage(response, CheckInInputActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(Call<MySignUpListResult> call, Throwable throwable) {
                LoadDialogUtils.closeDialog(mDialog);
                // Network or conversion failures close the dialog and show the connection-failure
                // message.
                Tools.connectFailure(CheckInInputActivity.this);
            }

        });
    }

    //返回按钮实现
    public void backBtnClicked(View view) {
        this.finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // The check runs only when a touch begins, and the event is always passed on to super
        // afterwards.
        if (ev.getAction() == MotionEvent.ACTION_DOWN){
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)){
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isShouldHideKeyboard(View v, MotionEvent event){
        if (v != null && (v instanceof EditText)){
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();

            // True when the touch lies outside the field; the bounds are strict, so for a field at
            // left 100, width 300, x must be strictly between 100 and 400, and a tap at exactly
            // x=400 hides the keyboard.
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        // A null focus or a focused view that is not an EditText never hides the keyboard.
        return false;
    }

    private void hideKeyboard(IBinder token){
        if (token != null){
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
