/*
 * Click listener for the upload-materials row: opens UserCenterWebActivity with a fixed title and
 * "hide" false, unlike the performance-result and sign-in rows, which pass true. The URL targets
 * UPLOAD_YM and is built when the row is clicked.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.content.Intent;
import android.view.View;

import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;

class UploadYmListener implements View.OnClickListener {
    final UserCenterFragment fragment;
    UploadYmListener(UserCenterFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v) {
        //进入上传报考资料页面
        Intent intent = new Intent();
        intent.setClass(fragment.root.getContext(), UserCenterWebActivity.class);
        intent.putExtra("hide", false);
        intent.putExtra("title", "上传报考资料");

        String uid = Tools.getLoginUser(fragment.root.getContext()).getId();
        // Uid and secret key come from two separate Tools.getLoginUser calls at click time; '=' is
        // removed from the encoded key only, and vt uses yyyyMMddHH.
        intent.putExtra("url",URLUtils.UPLOAD_YM+"?uid=" + EncryptUtils.encodeToString(uid)
                +"&fromSource=android_app&orgCode="+EncryptUtils.encodeToString(URLUtils.orgNo)
                +"&secretKey="+EncryptUtils.encodeToString(Tools.getLoginUser(fragment.root.getContext()).getSecretKey()).replace("=","")
                +"&type="+URLUtils.APP_NAME+"&vt="+Tools.formatCurrentTime("yyyyMMddHH")
        );

        fragment.startActivity(intent);
    }
}
