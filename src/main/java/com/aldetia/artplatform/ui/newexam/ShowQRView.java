/*
 * Inflates the QR dialog view, which shows the candidate's ID card number, person number and exam
 * number beside a QR code. The QR code encodes the exam and person numbers as JSON. initView takes
 * these values from the UserDataCenter singleton, while initViewWithdata takes them as arguments
 * and also sets a colored instruction text.
 */
package com.aldetia.artplatform.ui.newexam;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.test.rtc.UserDataCenter;
import com.aldetia.artplatform.ui.utils.QRCodeUtil;
import com.google.gson.Gson;

import java.util.TreeMap;

public class ShowQRView {

    private Context context;

    public ShowQRView(Context context) {
        this.context = context;
    }

    public View initView() {

        View qrView = LayoutInflater.from(context).inflate(R.layout.show_qr_dialog, null, false);

        ((TextView)qrView.findViewById(R.id.qr_idcard_text)).setText(UserDataCenter.getInstance().getPersonData().getIdCard());
        ((TextView)qrView.findViewById(R.id.qr_personId_text)).setText(UserDataCenter.getInstance().getPersonData().getNum());
        ((TextView)qrView.findViewById(R.id.qr_exam_id_text)).setText(UserDataCenter.getInstance().getExamData().getNum());

        // TreeMap sorts its keys, so Gson writes examNum before personNum every time, for example
        // {"examNum":"E1","personNum":"P2"}. The 130 by 130 size is passed to QRCodeUtil.
        TreeMap treeMap = new TreeMap();
        treeMap.put("examNum", UserDataCenter.getInstance().getExamData().getNum());
        treeMap.put("personNum", UserDataCenter.getInstance().getPersonData().getNum());

        Bitmap mBitmap = QRCodeUtil.createQRCodeBitmap(new Gson().toJson(treeMap), 130, 130);
        ((ImageView)qrView.findViewById(R.id.qr_image)).setImageBitmap(mBitmap);

        return qrView;
    }

    public View initViewWithdata(String examId, String personId, String idCard) {

        View qrView = LayoutInflater.from(context).inflate(R.layout.show_qr_dialog, null, false);

        TextView qrText = (TextView) qrView.findViewById(R.id.qr_text);

        SpannableString spannableString= new SpannableString("请用[辅机位]手机打开“优巡”APP并登陆。\n• 方式一：点击“优巡”APP首页右上角的“扫码登录”扫描下方二维码，点击[进入考试]\n• 方式二：直接在“优巡”APP登录页面输入下图中的[准考证号]和[考试ID]，点击[进入考试]");

        // The spans use fixed character offsets 3–6 and 45–49 of the literal above, so editing the
        // text shifts which characters are colored.
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), 3, 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.light_bule_text)), 45, 49,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        qrText.setText(spannableString);

        ((TextView)qrView.findViewById(R.id.qr_idcard_text)).setText(idCard);
        ((TextView)qrView.findViewById(R.id.qr_personId_text)).setText( "" + personId);
        ((TextView)qrView.findViewById(R.id.qr_exam_id_text)).setText( "" +examId);

        // Same payload shape as initView, built from the arguments instead of UserDataCenter; the
        // "" + prefixes above show a null id as the text "null".
        TreeMap treeMap = new TreeMap();
        treeMap.put("examNum", examId);
        treeMap.put("personNum", personId);

        Bitmap mBitmap = QRCodeUtil.createQRCodeBitmap(new Gson().toJson(treeMap), 130, 130);
        ((ImageView)qrView.findViewById(R.id.qr_image)).setImageBitmap(mBitmap);


        return qrView;
    }


}
