/*
 * Screen with one field for the courier number and a submit button; the field is prefilled from
 * the intent. A trimmed, non-empty number goes to sendPost, which builds the request body from
 * uid, userSignId and the number, and encrypts it with a key made for this request. On code 0 the
 * activity returns RESULT_OK and closes; any other result keeps it open and shows an error.
 * onResume checks the login token each time the screen comes back.
 */
package com.aldetia.artplatform.ui.exam;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.result.SendPostResult;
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

/**
 * Enters the courier number of a mailed paper. Extras: "candidateExpressNo" (the number already
 * given, may be null) and "userSignId". The number is sent with /api/app/paper/userSign/sendPost.
 */
public class PostNumberActivity extends AppCompatActivity {

    private EditText postNumberEdit;
    private String userSignId;
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_number);
        TextView title = findViewById(R.id.post_number_title_text);
        title.setText("上传快递单号");
        findViewById(R.id.post_number_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Passed on to the request as is; a missing extra is sent as null.
        userSignId = getIntent().getStringExtra("userSignId");
        String candidateExpressNo = getIntent().getStringExtra("candidateExpressNo");
        postNumberEdit = findViewById(R.id.post_number_edit);
        if (candidateExpressNo != null && !candidateExpressNo.trim().isEmpty()) {
            postNumberEdit.setText(candidateExpressNo);
            // Puts the cursor after the prefilled text so typing appends to it.
            postNumberEdit.setSelection(candidateExpressNo.length());
        }
        findViewById(R.id.post_number_submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = postNumberEdit.getText().toString().trim();
                // A blank entry only shows a toast, and no request is sent.
                if (number.isEmpty()) {
                    Tools.showToast(PostNumberActivity.this, "请输入快递单号");
                    return;
                }
                sendPost(number);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tools.checkTokenExpiry(this);
    }

    private void sendPost(String number) {
        // The loading dialog is closed in both callbacks, whatever the outcome.
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        // One millisecond timestamp feeds the key, the timestamp header and the signature, so all
        // three come from this same value.
        String timestamp = System.currentTimeMillis() + "";
        // The key is the first 16 characters of md5(token + timestamp); for timestamp "123", md5
        // is taken over the token followed by "123".
        String key = EncryptUtils.md5(Tools.getLoginUser(this).getToken() + timestamp).substring(0, 16);
        // A new Retrofit is built for each call because its converter is bound to this request's
        // key.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(key))
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> params = new HashMap<>();
        params.put("uid", Tools.getLoginUser(this).getId());
        params.put("userSignId", userSignId);
        params.put("candidateExpressNo", number);
        String json = new Gson().toJson(params);
        // The JSON of the three params is encrypted with the same key, and the body is whatever
        // JsonToAesParams returns.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json, key));
        Call<SendPostResult> call = request.sendPost(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId,
                URLUtils.ENV, Tools.getVersionName(this), timestamp, Tools.getSignature(this, timestamp), body);
        call.enqueue(new Callback<SendPostResult>() {
            @Override
            public void onResponse(Call<SendPostResult> call, Response<SendPostResult> response) {
                LoadDialogUtils.closeDialog(mDialog);
                // Retrofit leaves the body null for a non-2xx reply, which is handled the same as
                // a failed connection.
                if (response.body() == null) {
                    Tools.connectFailure(PostNumberActivity.this);
                } else if (Integer.parseInt(response.body().getCode()) == 0) {
                    Tools.showToast(PostNumberActivity.this, "快递单号已提交");
                    // RESULT_OK lets the screen that started this one know that the number was
                    // sent.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Tools.resultErrorMessage(response, PostNumberActivity.this);
                }
            }

            @Override
            public void onFailure(Call<SendPostResult> call, Throwable t) {
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(PostNumberActivity.this);
            }
        });
    }
}
