/*
 * Adapter over the shared list of clip rows. Each row shows the clip size in megabytes and a 0 to
 * 100 upload bar, which is set from the reported progress or forced full when the file name is in
 * the uploaded record.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.model.UploadListModel;
import com.aldetia.artplatform.ui.utils.Tools;

import java.text.DecimalFormat;
import java.util.List;

public class UploadListV2Adapter extends ArrayAdapter {

    private final int resourceId;
    /**
     * Holds whichever row getView rendered last.
     */
    private UploadListModel uploadListModel;
    private Context context;

    public UploadListV2Adapter(Context context, int textViewResourceId, List<UploadListModel> objects){
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        uploadListModel = (UploadListModel) getItem(position);
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);

        TextView uploadSizeText = view.findViewById(R.id.upload_size_text);
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        // The #.00 pattern keeps two decimals but no leading zero, so 12.5 shows 12.50M and 0.5
        // shows .50M.
        uploadSizeText.setText(decimalFormat.format(uploadListModel.getSize())+"M");

        ProgressBar progressBar = view.findViewById(R.id.upload_progressBar);
        progressBar.setMax(100);
        // A negative full size marks a row with no progress. Otherwise 300 of 1200 gives 0.25 and
        // a bar of 25; a full size of 0 gives NaN, which the int cast turns into 0.
        if(uploadListModel.getFullSize() < 0){
            progressBar.setProgress(0);
        }else{
            float persent = (uploadListModel.getCurrentSize() / (uploadListModel.getFullSize() * 1.0f));
            System.out.println("------------ persent is "+persent);
            progressBar.setProgress((int) (persent*100));
        }

        // Files already recorded as uploaded show a full bar
        String allUploadModels = Tools.readAllUploadObject();
        if(allUploadModels.contains(uploadListModel.getFileUri().substring(uploadListModel.getFileUri().lastIndexOf("/")+1))){
            progressBar.setProgress(100);
        }

        return view;
    }
}
