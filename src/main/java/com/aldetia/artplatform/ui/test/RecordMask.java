/*
 * Builds the mask step view. It loads a mask image from the exam's local folder, using a file name
 * taken from maskUrl, and shows it fixed, not zoomable. A button, shown unless maskAngle is "0",
 * switches the picture between the original and a left-right mirror on each click. The standby
 * button only passes control back through RecordMaskCallback.
 */
package com.aldetia.artplatform.ui.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.wuzy.photoviewex.PhotoView;

public class RecordMask {
    private Context context;
    private RecordMaskCallback callback;
    private String maskAngle;
    private String maskUrl;
    private TextView mask_angle_button;
    private boolean isHorizontal;

    public RecordMask(Context context,RecordMaskCallback callback,boolean isHorizontal,String maskAngle,String maskUrl){
        this.context=context;
        this.callback=callback;
        this.isHorizontal=isHorizontal;
        this.maskAngle=maskAngle;
        this.maskUrl=maskUrl;
    }

    /**
     * Chooses the landscape or portrait layout, sets the angle and standby buttons, and loads the
     * first, unmirrored image.
     */
    public View init(){

        View view;
        if(isHorizontal){
            view= LayoutInflater.from(context).inflate(R.layout.record_mask_horizontal, null);
        }else{
            view= LayoutInflater.from(context).inflate(R.layout.record_mask, null);
        }

        PhotoView record_mask_image=(PhotoView)view.findViewById(R.id.record_mask_image);
        record_mask_image.setZoomable(false);

        mask_angle_button=(TextView)view.findViewById(R.id.mask_angle_button);
        // maskAngle "0" hides the mirror toggle; any other value, and any letter case of "0" the
        // check accepts, decides the opposite.
        if(maskAngle.equalsIgnoreCase("0")){
            mask_angle_button.setVisibility(View.GONE);
        }else {
            mask_angle_button.setVisibility(View.VISIBLE);
        }

        String name= Tools.getFileName(context,maskUrl);
        // The file is expected under SAVEPATH, then the exam's dir, then the name
        // Tools.getFileName gets from maskUrl; nothing is downloaded here.
        String localFilePath=URLUtils.SAVEPATH+"/"+MyApplication.getInstance().getMyExam().getDir()+"/"+name;

        // toggles between the original and the horizontally mirrored mask
        boolean[] isScale = new boolean[1];
        // A one-element array, because the click listener can only capture an effectively final
        // local but still has to change this flag between clicks.
        isScale[0]=false;
        mask_angle_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The file is decoded again on every click, so each toggle starts from the
                // unchanged original and never mirrors an already mirrored image.
                Bitmap originBitmap = BitmapFactory.decodeFile(localFilePath);
                Bitmap bitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), originBitmap.getConfig());
                if(isScale[0]){
                    System.out.println("-------------------true");
                    isScale[0]=false;
                    Glide.with(context).load(originBitmap).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).format(DecodeFormat.PREFER_RGB_565).centerInside().into(record_mask_image);
                }else{
                    isScale[0]=true;
                    Canvas canvas = new Canvas(bitmap);
                    Matrix matrix = new Matrix();
                    // Scaling x by -1 and then moving right by the width maps a pixel back into
                    // the bitmap, e.g. with width 400, x=10 goes to -10 and then to 390.
                    matrix.setScale(-1, 1);
                    matrix.postTranslate(originBitmap.getWidth(), 0);

                    canvas.drawBitmap(originBitmap, matrix, new Paint());
                    Glide.with(context).load(bitmap).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).format(DecodeFormat.PREFER_RGB_565).centerInside().into(record_mask_image);
                }
            }
        });

        // The first image shown is the unmirrored file, which matches isScale starting as false.
        Bitmap maskBitmap = BitmapFactory.decodeFile(localFilePath);
        Glide.with(context).load(maskBitmap).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).format(DecodeFormat.PREFER_RGB_565).centerInside().into(record_mask_image);

        TextView mask_standby_button=(TextView)view.findViewById(R.id.mask_standby_button);
        mask_standby_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only calls the owner; this class does not move to a next step itself.
                callback.onMaskStandbyCallback();
            }
        });

        return view;
    }
}
