/*
 * Fills a list of course papers. Each row shows the paper name and an expire icon, and only rows
 * with orderStatus "1" respond to taps, opening MyPracitceActivity with the order status and
 * lesson id. toPracitceView separately opens PracitceRecordListActivity for a sign-up paper.
 */
package com.aldetia.artplatform.ui.practice;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.result.MyCourseListResult;
import com.aldetia.artplatform.ui.result.MySignUpListResult;

import java.util.List;

/**
 * Raw ArrayAdapter, so items from getItem must be cast to PaperName.
 */
public class MyCourseAdapter extends ArrayAdapter {
    private final int resourceId;
    /**
     * Overwritten on each getView call. Click handlers read the row's tag instead, so each click
     * gets its own row's item.
     */
    private MyCourseListResult.Data.PaperName myExam;
    private final Context context;

    public MyCourseAdapter(Context context, int textViewResourceId, List<MyCourseListResult.Data.PaperName> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        myExam = (MyCourseListResult.Data.PaperName) getItem(position);
        // Inflates a new row on every call, with no parent, so each row has its own views and tag.
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);
        ImageView expire_icon = view.findViewById(R.id.expire_icon);
        // orderStatus "1" hides the expire icon and enables the click. Any other value shows the
        // icon and hides exam_button_layout.
        if (myExam.getOrderStatus().equalsIgnoreCase("1")) {
            expire_icon.setVisibility(View.INVISIBLE);
        } else {
            expire_icon.setVisibility(View.VISIBLE);
        }
        TextView exam_name_text = view.findViewById(R.id.exam_name_text);
        exam_name_text.setText(myExam.getName());
        RelativeLayout my_course_layout = view.findViewById(R.id.my_course_layout);
        my_course_layout.setTag(myExam);
        if (myExam.getOrderStatus().equalsIgnoreCase("1")) {
            my_course_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyCourseListResult.Data.PaperName bean = (MyCourseListResult.Data.PaperName) v.getTag();
                    Intent intent = new Intent(context, MyPracitceActivity.class);
                    intent.putExtra("orderStatus", bean.getOrderStatus());
                    intent.putExtra("lessonId", bean.getLessonId());
                    context.startActivity(intent);
                }
            });
        } else {
            RelativeLayout exam_button_layout = view.findViewById(R.id.exam_button_layout);
            exam_button_layout.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Passes paperName as the "paperName" extra, which the record list screen reads.
     */
    public void toPracitceView(MySignUpListResult.Data.PaperName paperName) {
        Intent intent = new Intent(context, PracitceRecordListActivity.class);
        intent.putExtra("paperName",paperName);
        context.startActivity(intent);
    }
}
