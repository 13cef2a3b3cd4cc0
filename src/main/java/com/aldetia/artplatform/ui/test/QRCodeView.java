/*
 * Builds a view showing a 200x200 QR code. The code encodes the current exam number and person
 * number from UserDataCenter, serialized as ScanResult JSON with Gson.
 */
package com.aldetia.artplatform.ui.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.result.ScanResult;
import com.aldetia.artplatform.ui.test.rtc.UserDataCenter;
import com.aldetia.artplatform.ui.utils.QRCodeUtil;
import com.google.gson.Gson;

public class QRCodeView {
    private Context context;

    public QRCodeView(Context context){
        this.context=context;
    }

    /**
     * Only delegates to initView, so each call inflates a new view and makes a new QR bitmap from
     * the UserDataCenter data at that moment.
     */
    public View init(){
        return  initView();
    }

    public View initView(){
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_qrcode, null,false);

        String examNum=UserDataCenter.getInstance().getExamData().getNum();
        String personNum=UserDataCenter.getInstance().getPersonData().getNum();
        ScanResult result=new ScanResult();
        result.setExamNum(examNum);
        result.setPersonNum(personNum);
        // The QR payload is this JSON text, so whoever reads the code must parse the ScanResult
        // field names as Gson writes them.
        String content=new Gson().toJson(result);

        Bitmap qrCodeBitmap=QRCodeUtil.createQRCodeBitmap(content,200,200);

        ImageView qrcodeImage=view.findViewById(R.id.qrcode_image);
        qrcodeImage.setImageBitmap(qrCodeBitmap);

        return view;
    }
}
