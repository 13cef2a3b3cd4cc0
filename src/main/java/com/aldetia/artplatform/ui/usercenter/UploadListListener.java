/*
 * Click listener for the upload row: starts UploadListV2Activity through the fragment, with the
 * root view's context and no extras; it reads no user data.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.content.Intent;
import android.view.View;

class UploadListListener implements View.OnClickListener {
    final UserCenterFragment fragment;
    UploadListListener(UserCenterFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v) {
        // 进入后台上传列表页面
        Intent intent = new Intent();
        intent.setClass(fragment.root.getContext(), UploadListV2Activity.class);
        fragment.startActivity(intent);
    }
}
