/*
 * Click listener for the institution exam row: starts InstitutionExamListActivity with no extras,
 * using the fragment's root view for the context and the fragment itself to launch it.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.content.Intent;
import android.view.View;

import com.aldetia.artplatform.ui.institution.InstitutionExamListActivity;

class InstitutionExamListListener implements View.OnClickListener {
    final UserCenterFragment fragment;
    InstitutionExamListListener(UserCenterFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v) {
        // 进入机构考试列表页面
        Intent intent = new Intent();
        intent.setClass(fragment.root.getContext(), InstitutionExamListActivity.class);

        fragment.startActivity(intent);
    }
}
