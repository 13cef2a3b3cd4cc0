/*
 * onCreate wires the list to an adapter over orderList and sets up pull-to-refresh; onResume
 * checks the token and login, then loads page 1. loadOrders posts the JSON request through
 * Retrofit with a per-call key, and on success replaces orderList with one Order per returned
 * sign-up. Each callback path closes the loading dialog and ends the refresh animation. Tapping
 * any row opens the same account-wide order page, whichever row it is.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.gson.Gson;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The user's orders: every sign-up with its payment state. A row opens the order page, where an
 * unpaid sign-up is paid. Extra "view" names the screen that opened it ("examFragment").
 */
public class OrderActivity extends AppCompatActivity {

    /**
     * The adapter wraps this same list, so it is cleared and refilled in place, never reassigned,
     * and each change needs notifyDataSetChanged.
     */
    private List<Order> orderList = new ArrayList<>();
    private int page = 1;
    private RefreshLayout refreshLayout;
    private String witchView;
    private OrderAdapter adapter;
    private TextView emptyText;
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        witchView = getIntent().getStringExtra("view");

        TextView title = findViewById(R.id.order_title_text);
        title.setText("我的订单");
        findViewById(R.id.order_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        emptyText = findViewById(R.id.order_empty_text);

        ListView listView = findViewById(R.id.order_list);
        adapter = new OrderAdapter(this, orderList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openOrderPage();
            }
        });

        refreshLayout = (RefreshLayout) findViewById(R.id.order_refresh_layout);
        // Only pull-down refresh is wired; page is never raised, so only the first page is ever
        // fetched.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                page = 1;
                loadOrders();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tools.checkTokenExpiry(this);
        // With no user id, no request is sent, and any list already loaded stays under the login
        // hint.
        if (Tools.getLoginUser(this).getId() == null || Tools.getLoginUser(this).getId().isEmpty()) {
            emptyText.setText("请先登录");
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        // Loading in onResume as well means that returning from the order page refreshes each
        // order's paid state.
        page = 1;
        loadOrders();
    }

    private void openOrderPage() {
        String uid = Tools.getLoginUser(this).getId();
        Intent intent = new Intent(this, MainWebActivity.class);
        intent.putExtra("hide", true);
        intent.putExtra("title", "订单");
        intent.putExtra("toHome", false);
        // The uid, org code and secret key each go through EncryptUtils.encodeToString, and '=' is
        // stripped from the encoded secret key only; vt is the current time as yyyyMMddHH, so it
        // changes once an hour.
        intent.putExtra("url", URLUtils.ORDER_SY + "?uid=" + EncryptUtils.encodeToString(uid) + "&fromSource=android_app&orgCode="
                + EncryptUtils.encodeToString(URLUtils.orgNo) + "&secretKey="
                + EncryptUtils.encodeToString(Tools.getLoginUser(this).getSecretKey()).replace("=", "")
                + "&type=" + URLUtils.APP_NAME + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH"));
        startActivity(intent);
    }

    private void loadOrders() {
        // A new dialog is created per call; both callbacks close it.
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");
        String time = System.currentTimeMillis() + "";
        // The key is the first 16 characters of EncryptUtils.md5 over the token followed by this
        // time. The same time string goes into the call and the signature, and the same key goes
        // into the converter and the request body.
        String key = EncryptUtils.md5(Tools.getLoginUser(this).getToken() + time).substring(0, 16);
        // Built per call because the converter is bound to this call's key.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(key))
                .build();
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> maps = new HashMap<>();
        maps.put("uid", Tools.getLoginUser(this).getId());
        maps.put("pageNum", page);
        // With page always 1, at most 100 orders are listed.
        maps.put("pageSize", 100);
        String jsonString = new Gson().toJson(maps);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonString, key));
        Call<MySignUpListResult> call = request.mySignUplist(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId,
                URLUtils.ENV, Tools.getVersionName(this), time, Tools.getSignature(this, time), body);
        call.enqueue(new Callback<MySignUpListResult>() {
            @Override
            public void onResponse(Call<MySignUpListResult> call, Response<MySignUpListResult> response) {
                LoadDialogUtils.closeDialog(mDialog);
                // Retrofit gives a null body for non-2xx replies, so those are handled like a
                // network failure.
                if (response.body() == null) {
                    refreshLayout.finishRefresh(false);
                    Tools.connectFailure(OrderActivity.this);
                    return;
                }
                // getCode is parsed as an int, so a null or non-numeric code throws here; a
                // nonzero code shows the server error and keeps the old list.
                if (Integer.parseInt(response.body().getCode()) != 0) {
                    refreshLayout.finishRefresh(false);
                    Tools.resultErrorMessage(response, OrderActivity.this);
                    return;
                }
                refreshLayout.finishRefresh(true);
                // Cleared before refilling, so a null data or list leaves the screen empty with
                // the 暂无订单 text.
                orderList.clear();
                if (response.body().getData() != null && response.body().getData().getList() != null) {
                    for (MySignUpListResult.Data.PaperName sign : response.body().getData().getList()) {
                        orderList.add(new Order(sign));
                    }
                }
                adapter.notifyDataSetChanged();
                // Set on each success, so it replaces a login hint left by onResume.
                emptyText.setText("暂无订单");
                emptyText.setVisibility(orderList.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<MySignUpListResult> call, Throwable t) {
                LoadDialogUtils.closeDialog(mDialog);
                refreshLayout.finishRefresh(false);
                Tools.connectFailure(OrderActivity.this);
            }
        });
    }

    private static class OrderAdapter extends ArrayAdapter<Order> {

        OrderAdapter(Context context, List<Order> orders) {
            super(context, R.layout.activity_order_item, orders);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row is rebound in full, so every field below is set on each call.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.activity_order_item, parent, false);
            Order order = getItem(position);
            TextView name = view.findViewById(R.id.order_name_text);
            TextView info = view.findViewById(R.id.order_info_text);
            TextView status = view.findViewById(R.id.order_status_text);
            TextView cost = view.findViewById(R.id.order_cost_text);
            name.setText(order.getPaperName());
            String subject = order.getSubjectName() == null ? "" : order.getSubjectName();
            String level = order.getLevelName() == null ? "" : order.getLevelName();
            // Null parts become empty: subject A, level null and start S give A, three spaces,
            // then S.
            String start = order.getExamStartDateVal() == null ? "" : "  " + order.getExamStartDateVal();
            info.setText(subject + " " + level + start);
            status.setText(order.getStatusText());
            // A null or empty cost shows nothing rather than a bare ¥.
            cost.setText(order.getCost() == null || order.getCost().isEmpty() ? "" : "¥" + order.getCost());
            return view;
        }
    }
}
