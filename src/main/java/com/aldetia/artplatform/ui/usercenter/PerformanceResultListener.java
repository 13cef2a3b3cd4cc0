/*
 * Click listener for the performance-result row: opens UserCenterWebActivity with "hide" true, a
 * fixed title and a PERFORMANCE_RESULT_NY URL. The user is read from Tools at click time, so a
 * login after the view was built is reflected.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.content.Intent;
import android.view.View;

import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;

class PerformanceResultListener implements View.OnClickListener {
    final UserCenterFragment fragment;
    PerformanceResultListener(UserCenterFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v) {
        // 进入展演成绩结果
        Intent intent = new Intent();
        intent.setClass(fragment.root.getContext(), UserCenterWebActivity.class);
        intent.putExtra("hide", true);
        intent.putExtra("title", "展演活动结果");

        String uid = Tools.getLoginUser(fragment.root.getContext()).getId();
        // Same query shape as the other web rows, with no joinType; '=' is removed from the
        // encoded secret key only, and vt has hour resolution.
        intent.putExtra("url", URLUtils.PERFORMANCE_RESULT_NY + "?uid=" + EncryptUtils.encodeToString(uid) + "&fromSource=android_app&orgCode=" + EncryptUtils.encodeToString(URLUtils.orgNo) + "&secretKey=" + EncryptUtils.encodeToString(Tools.getLoginUser(fragment.root.getContext()).getSecretKey()).replace("=", "") + "&type=" + URLUtils.APP_NAME + "&vt=" + Tools.formatCurrentTime("yyyyMMddHH"));

        fragment.startActivity(intent);
    }
}
