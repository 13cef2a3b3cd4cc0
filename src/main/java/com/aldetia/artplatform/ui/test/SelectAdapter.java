/*
 * Renders each take file name as a row showing its first video frame, take number, duration and
 * recording time, with a choose control and a play button. Choosing opens a confirmation dialog
 * that resets every indicator the adapter has built, marks the chosen one, and reports the file
 * name and position to the SelectCallback. Play passes the file name to the same callback. Files
 * are read from URLUtils.SAVEPATH under the current exam's dir, and each name minus ".mp4" must
 * parse as a long millisecond time.
 */
package com.aldetia.artplatform.ui.test;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectAdapter extends ArrayAdapter {

    private final int resourceId;
    /**
     * Holds every indicator ImageView built by getView. Each call appends one, so after rows are
     * rebuilt it can hold more entries than there are items, and the confirm loop resets all of
     * them.
     */
    private List selectList;
    private SelectCallback callback;
    private final Context context;
    /**
     * File name of the row built most recently; overwritten on each getView call.
     */
    private String select;
    /**
     * Take to mark as chosen when its row is built, compared ignoring case.
     */
    private String initSelect;

    public SelectAdapter(Context context, SelectCallback callback, int resource, List objects, String initSelect) {
        super(context, resource, objects);
        this.resourceId = resource;
        this.context = context;
        this.initSelect = initSelect;
        selectList = new ArrayList();
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        select = (String) getItem(position);

        System.out.println("------------select is " + select);

        // A new row is inflated on every call; convertView is not reused.
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);

        ImageView select_video_frame = view.findViewById(R.id.video_frame_image);
        String videoPath = URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/" + select;

        // frame(0) requests the frame at time 0, so the thumbnail is the video's first frame.
        Glide.with(context).setDefaultRequestOptions(new RequestOptions().frame(0)).load(videoPath).into(select_video_frame);


        TextView record_title_text = view.findViewById(R.id.record_title_text);
        // Positions start at 0, so position 0 shows take 1.
        record_title_text.setText("第 " + (position + 1) + " 次录制");
        String localVideoDuration = Tools.getLocalVideoDuration(videoPath);
        // Formatted only when non-empty; a null duration is shown as the text "null" by the
        // concatenation below.
        if(localVideoDuration != null && !localVideoDuration.equalsIgnoreCase("")) {
            localVideoDuration = Tools.formatDuring(localVideoDuration);
        }

        TextView record_duration_text = view.findViewById(R.id.record_duration_text);
        record_duration_text.setText("录制时长：" + localVideoDuration);
        TextView record_time_text = view.findViewById(R.id.record_time_text);
        // Long.parseLong throws NumberFormatException for any name that is not digits followed by
        // ".mp4".
        record_time_text.setText("录制时间：" + DateTools.longToString(Long.parseLong(select.replace(".mp4", "")), "yyyy/MM/dd HH:mm"));

        RelativeLayout select_video_select_layout = view.findViewById(R.id.select_video_select_layout);
        // The map tag carries this row's name and position to the confirm dialog, which reads them
        // from the clicked view instead of the shared field.
        Map map = new HashMap();
        map.put("select", select);
        map.put("position", position);
        select_video_select_layout.setTag(map);
        select_video_select_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout tag = (RelativeLayout) v;
                // The layout's first child is cast to ImageView and treated as the indicator to
                // mark, so that child must be an ImageView.
                ImageView childAt =  (ImageView) tag.getChildAt(0);

                showDialog(childAt,v);

            }
        });

        ImageView select_video_select = view.findViewById(R.id.select_video_select);
        select_video_select.setTag(select);

        if (initSelect.equalsIgnoreCase(select)) {
            select_video_select.setBackground(context.getResources().getDrawable(R.drawable.selected));
        }

        selectList.add(select_video_select);

        ImageView record_play_image = view.findViewById(R.id.record_play_image);
        record_play_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the name from the indicator's tag, not the field select, which by click
                // time holds whichever row was built last.
                callback.onSelectPlayVideoCallback((String) select_video_select.getTag());
            }
        });


        return view;
    }

    /**
     * On confirm, sets every tracked indicator to unselected and the given one to selected. It
     * then passes the name and position from v's map tag to the callback and closes the dialog.
     */
    private void showDialog(ImageView select_video_select,View v){
        View inflate1 = LayoutInflater.from(context).inflate(R.layout.one_btn_dialog_layout, null, false);

        AlertDialog dailog = new AlertDialog.Builder(context).setView(inflate1).create();

        TextView alert_Title_text = inflate1.findViewById(R.id.alert_Title_text);
        alert_Title_text.setText("选择本视频作为考试答案");

        TextView btn_agree_high_opion = inflate1.findViewById(R.id.btn_agree_high_opion);
        btn_agree_high_opion.setText("确定");

        btn_agree_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                for (int i = 0; i < selectList.size(); i++) {
                    ImageView select_video_select1 = (ImageView) selectList.get(i);
                    select_video_select1.setBackground(context.getResources().getDrawable(R.drawable.unselected));
                }
                select_video_select.setBackground(context.getResources().getDrawable(R.drawable.selected));

                callback.onSelectCallback((String) ((HashMap) v.getTag()).get("select"), (Integer) ((HashMap) v.getTag()).get("position"));

                dailog.dismiss();
            }
        });

        dailog.show();

        // Width is three quarters of the display, divided first: 1080 gives 270 * 3 = 810. The
        // context must be an Activity, or the cast throws.
        dailog.getWindow().setLayout((((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 4) * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
