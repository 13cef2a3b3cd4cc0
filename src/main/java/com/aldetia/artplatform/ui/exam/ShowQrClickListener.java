/*
 * Opens the adapter's QR dialog for a tapped view, taking exam and person numbers from the tagged
 * paper's live info and the id card number from the adapter's most recently bound row.
 */
package com.aldetia.artplatform.ui.exam;

import android.view.View;

import com.aldetia.artplatform.ui.result.MySignUpListResult;

class ShowQrClickListener implements View.OnClickListener{
    final MyExamAdapter adapter;

    ShowQrClickListener(MyExamAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        System.out.println("----------------------myExam.getLiveInfo() is "+((MySignUpListResult.Data.PaperName) v.getTag()).getLiveInfo());
        adapter.showQR(((MySignUpListResult.Data.PaperName) v.getTag()).getLiveInfo().getExamNum(), ((MySignUpListResult.Data.PaperName) v.getTag()).getLiveInfo().getPersonNum(), adapter.myExam.getIdCardNo());
    }
}
