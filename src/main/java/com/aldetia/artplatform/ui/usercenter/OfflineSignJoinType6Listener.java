/*
 * Click listener for an offline sign-in row: opens TeacherSignWebActivity with "hide" true, an
 * empty title and an OFFLINE_SIGNIN_SY URL built from the logged-in user that Tools returns at
 * click time. It matches OfflineSignJoinType100Listener except that it sends joinType=6.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.content.Intent;
import android.view.View;

import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;

class OfflineSignJoinType6Listener implements View.OnClickListener {
    final UserCenterFragment fragment;
    OfflineSignJoinType6Listener(UserCenterFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v) {
        //线下签到
        Intent intent = new Intent();
        intent.setClass(fragment.root.getContext(), TeacherSignWebActivity.class);
        intent.putExtra("hide", true);
        intent.putExtra("title", "");

        String uid = Tools.getLoginUser(fragment.root.getContext()).getId();
        // Each of uid, org code and secret key is encoded; '=' is stripped from the encoded key
        // alone, and vt from yyyyMMddHH gives the hour of the click.
        intent.putExtra("url",URLUtils.OFFLINE_SIGNIN_SY+"?uid=" + EncryptUtils.encodeToString(uid)
                +"&fromSource=android_app&orgCode="+ EncryptUtils.encodeToString(URLUtils.orgNo)
                +"&secretKey="+EncryptUtils.encodeToString(Tools.getLoginUser(fragment.root.getContext()).getSecretKey()).replace("=","")
                +"&type="+URLUtils.APP_NAME+"&vt="+Tools.formatCurrentTime("yyyyMMddHH")+"&joinType=6"
        );

        fragment.startActivity(intent);
    }
}
