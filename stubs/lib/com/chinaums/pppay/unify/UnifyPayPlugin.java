// Stand-in for the Chinaums unified payment SDK (com.chinaums.pppay.unify), which no registry
// serves. No payment app is reached and no payment ever succeeds: a request is answered at once
// as unpaid, through the same return link the real flow uses — `<appScheme>://unifypay?errCode=
// 1003&errStr=...` ("payment client not installed") to this app's own activity for the appScheme
// named in payData — or, when payData names none or nothing handles the link, with a toast.
package com.chinaums.pppay.unify;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

public class UnifyPayPlugin {

    private static final String TAG = "UnifyPayPlugin";
    private static final String ERR_CODE = "1003";
    private static final String ERR_STR = "支付客户端未安装";

    private final Context context;

    private UnifyPayPlugin(Context context) {
        this.context = context;
    }

    public static UnifyPayPlugin getInstance(Context context) {
        return new UnifyPayPlugin(context);
    }

    public void sendPayRequest(UnifyPayRequest request) {
        String scheme = appScheme(request == null ? null : request.payData);
        Log.w(TAG, "Payment not available; channel " + (request == null ? null : request.payChannel));
        if (scheme != null) {
            Uri uri = new Uri.Builder().scheme(scheme).authority("unifypay")
                    .appendQueryParameter("errCode", ERR_CODE)
                    .appendQueryParameter("errStr", ERR_STR)
                    .build();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(context.getPackageName());
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No activity for " + uri);
            }
        }
        Toast.makeText(context, ERR_STR, Toast.LENGTH_SHORT).show();
    }

    private static String appScheme(String payData) {
        if (payData == null) {
            return null;
        }
        try {
            String scheme = new JSONObject(payData).optString("appScheme", "").trim();
            return scheme.isEmpty() ? null : scheme;
        } catch (Exception e) {
            return null;
        }
    }
}
