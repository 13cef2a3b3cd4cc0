/*
 * Adapter for the pre-exam task list. Each row shows the task name and a status button, whose
 * text, background and text color come from isFinished, and both the row and the button open the
 * task. isFinished takes the current exam from MyApplication, derives the step-map file from the
 * last segment of the step JSON URL, and checks the task's step ids against that file. As a
 * result, the status is read from disk again on every getView call.
 */
package com.aldetia.artplatform.ui.exam;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.model.StepListModel;
import com.aldetia.artplatform.ui.model.StepModel;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One row per pre-exam task. A task is done when every one of its step ids is a key of the step
 * map kept in SAVEPATH/<step file>.txt. A tap opens the task in MissionActivity (extra "list").
 */
public class MissionListAdapter extends ArrayAdapter {

    /**
     * Layout id given to the constructor; it is inflated only for rows that have no recycled view.
     */
    private final int resource;

    public MissionListAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Because convertView is reused, both branches below set text, background and color so a
        // recycled row keeps nothing from its previous item.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        // The raw ArrayAdapter returns Object, so the list must hold only examBeginListModel items
        // or this cast throws ClassCastException.
        final StepModel.examBeginListModel item = (StepModel.examBeginListModel) getItem(position);
        TextView nameText = view.findViewById(R.id.mission_name_text);
        TextView statusText = view.findViewById(R.id.todo_button);
        nameText.setText(item.getName());

        if (isFinished(item)) {
            statusText.setText("已完成");
            statusText.setBackground(Tools.getThemeDrawable(getContext(), R.attr.missionListFinishButton));
            statusText.setTextColor(Tools.getThemeColor(getContext(), R.attr.missionListFinishTextColor));
        } else {
            statusText.setText("去完成");
            statusText.setBackgroundResource(R.drawable.button_blue_states);
            statusText.setTextColor(getContext().getResources().getColor(R.color.white));
        }

        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MissionActivity.class);
                // The item is put in the intent as Serializable, so its class must implement that
                // interface for this cast to succeed.
                intent.putExtra("list", (Serializable) item);
                getContext().startActivity(intent);
            }
        };
        view.setOnClickListener(open);
        statusText.setOnClickListener(open);
        return view;
    }

    private boolean isFinished(StepModel.examBeginListModel item) {
        if (MyApplication.getInstance().getMyExam() == null || MyApplication.getInstance().getMyExam().getStepJsonModel() == null
                || MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl() == null) {
            return false;
        }
        String url = MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl();
        // For example, a URL ending in /steps/abc.json gives SAVEPATH/abc.json.txt.
        String path = URLUtils.SAVEPATH + "/" + url.substring(url.lastIndexOf("/") + 1) + ".txt";
        if (!Tools.fileIsExists(path)) {
            return false;
        }
        // Gson reads the JSON object into a Map with string keys, so step id 12 must appear as the
        // key "12".
        Map stepMap = new Gson().fromJson(Tools.ReadTxtFile(path), Map.class);
        List steps = item.getStepList();
        // A missing map or a task with no steps counts as not finished rather than trivially done.
        if (stepMap == null || steps == null || steps.isEmpty()) {
            return false;
        }
        for (Object step : steps) {
            if (!stepMap.containsKey(((StepListModel) step).getId() + "")) {
                return false;
            }
        }
        return true;
    }
}
