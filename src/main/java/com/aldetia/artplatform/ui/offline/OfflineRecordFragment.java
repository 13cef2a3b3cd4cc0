/*
 * Shows the offline recording entry screen, where tapping the enroll layout opens
 * OfflineRecordActivity. Lifecycle steps send heartbeat messages through WebSocketService. Each
 * resume checks token expiry and, when a login user id exists, sends a home-page request whose
 * body and response share one key derived from the token and the current timestamp. The Context
 * for every call comes from the root view set in onCreateView, so that method must run before
 * onResume.
 */
package com.aldetia.artplatform.ui.offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.offline.recordVideo.OfflineRecordActivity;
import com.aldetia.artplatform.ui.result.HomePageResult;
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

public class OfflineRecordFragment extends Fragment {

  /**
   * Root of the inflated layout. onResume and getHomePage read the Context from it, so it is only
   * usable after onCreateView.
   */
  private View root;
  private RelativeLayout offline_check_in_layout;
  private RelativeLayout main_enroll_layout;
  private RelativeLayout home_block;

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
    WebSocketService.sendMessage(WebSocketService.HEART, "OfflineRecordFragment onCreate", null, -1);
    root = inflater.inflate(R.layout.fragment_offline_record, container, false);
    main_enroll_layout = root.findViewById(R.id.main_enroll_layout);
    // The click opens OfflineRecordActivity with no extras, from the root view's Context.
    main_enroll_layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        Intent intent = new Intent(root.getContext(), OfflineRecordActivity.class);
        startActivity(intent);

      }
    });
    return root;
  }

  @Override
  public void onResume() {
    WebSocketService.sendMessage(WebSocketService.HEART, "OfflineRecordFragment onResume", null, -1);
    // Expiry is checked first. The request then only goes out for a user whose id is non-null and
    // non-empty, so an empty id stops the network call.
    Tools.checkTokenExpiry(root.getContext());
    if (Tools.getLoginUser(root.getContext()).getId() != null && !Tools.getLoginUser(root.getContext()).getId().isEmpty()) {
      getHomePage();
    }

    super.onResume();
  }

  /**
   * Retrofit is rebuilt on every call because CustomGsonConverterFactory is created with a key
   * that depends on the timestamp taken here.
   */
  private void getHomePage() {
    // The same timestamp string is used for the key, the timestamp header and the signature,
    // keeping them consistent for this one request.
    String timestamp = System.currentTimeMillis() + "";
    // Response decryption key: first 16 hex chars of md5(token + timestamp)
    String key = EncryptUtils.md5(Tools.getLoginUser(root.getContext()).getToken() + timestamp).substring(0, 16);
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(URLUtils.UTIL_BASE_URL)
            .addConverterFactory(CustomGsonConverterFactory.create(key))
            .build();

    PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
    Map<String, String> params = new HashMap<>();
    params.put("uid", Tools.getLoginUser(root.getContext()).getId());
    params.put("orgNo", URLUtils.orgNo);
    String json = new Gson().toJson(params);
    // The JSON holding uid and orgNo is encrypted with the same key the response converter uses
    // before it becomes the request body.
    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json, key));
    System.out.println("--------------body is " + body.toString());
    retrofit2.Call<HomePageResult> call = request.homePage(Tools.getLoginUser(root.getContext()).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(root.getContext()), timestamp, Tools.getSignature(root.getContext(), timestamp), body);
    call.enqueue(new Callback<HomePageResult>() {
      @Override
      public void onResponse(Call<HomePageResult> call, Response<HomePageResult> response) {
        // The body and its data are both null-checked before getBannerList is reached, so an empty
        // or failed payload returns without touching the banner list.
        if (response.body() == null || response.body().getData() == null) {
          return;
        }
        response.body().getData().getBannerList();

      }

      @Override
      public void onFailure(Call<HomePageResult> call, Throwable t) {

      }
    });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    WebSocketService.sendMessage(WebSocketService.HEART, "OfflineRecordFragment onActivityCreated", null, -1);
    super.onActivityCreated(savedInstanceState);
  }
}
