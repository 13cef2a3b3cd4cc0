/*
 * Lists the recorded takes for one question so one can be picked as the answer, and plays a take
 * in a half-height dialog when asked. The StatusModel arrives as the "answers" intent extra. Its
 * comma-separated toBeSelect string becomes the list items, and its startTime is the take shown as
 * already chosen. Lifecycle steps and the back button are each reported as a HEART message through
 * WebSocketService.
 */
package com.aldetia.artplatform.ui.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class SelectActivity extends AppCompatActivity implements SelectCallback {

    /**
     * Take file names handed to the adapter, one per comma-separated entry.
     */
    List selectList;
    SelectAdapter adapter;
    private StatusModel statusModel;
    AlertDialog videoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebSocketService.sendMessage(WebSocketService.HEART, "SelectActivity onCreate", null,-1);
        setContentView(R.layout.activity_select);
        statusModel = (StatusModel) getIntent().getSerializableExtra("answers");
        System.out.println("---------------statusModel is " + statusModel);
        initSelectListView(statusModel);
    }

    private void initSelectListView(StatusModel statusModel){
        selectList = new ArrayList();
        // Splitting "a.mp4, b.mp4" on commas gives "a.mp4" and " b.mp4"; Tools.trimArray is
        // applied to the pieces before they become list items.
        String[] strings = Tools.trimArray(statusModel.getToBeSelect().split(","));
        for (int i = 0; i < strings.length; i++) {
            selectList.add(strings[i]);
        }

        adapter = new SelectAdapter(this, this, R.layout.activity_select_list_item, selectList, statusModel.getStartTime());
        ListView listView = findViewById(R.id.select_list);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
    }

    /**
     * Looks up the stored rows for this model's exam, group, b id, question and user sign id and
     * uses the first one. It writes that row back with status "0", the chosen take as select, and
     * the other fields copied; get(0) throws if no row matches.
     */
    public void updateDb(String select) {
        StatusModel infoModel = (StatusModel) Tools.selectWithExamIdAndTestId(this,statusModel.getExamId()+"",statusModel.getGroupId(), statusModel.getbId(),statusModel.getQuestionId(),statusModel.getUserSignId()).get(0);
        // An answerCount of "-1" in any case stays "-1"; any other value is parsed and written
        // back, so "3" stays "3" and a non-numeric value throws.
        Tools.updateStatusAndTimesWithExamIdAndTestId40(this, infoModel.getExamId() +"", infoModel.getGroupId(), infoModel.getbId(), infoModel.getQuestionId(), infoModel.getUserSignId(), "0", "", select, infoModel.getEndTime(), infoModel.getAnswerCount().equalsIgnoreCase("-1") ? "-1" : (Integer.parseInt(infoModel.getAnswerCount()) + "")
                , infoModel.getDir(), infoModel.getToBeSelect());
    }

    @Override
    public void onSelectCallback(String select, int position) {
    }

    @Override
    public void finish() {
        WebSocketService.sendMessage(WebSocketService.HEART, "SelectActivity finish", null,-1);
        super.finish();
    }

    @Override
    protected void onPause() {
        WebSocketService.sendMessage(WebSocketService.HEART, "SelectActivity onPause", null,-1);
        super.onPause();
    }

    public void backBtnClicked(View v) {
        WebSocketService.sendMessage(WebSocketService.HEART, "SelectActivity backBtn OnClick", null,-1);
        SelectActivity.this.finish();

    }

    @Override
    public void onSelectPlayVideoCallback(String url) {
        System.out.println("-----------------onSelectPlayVideoCallback is " + url);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.TransparentDialog);
        SelectVideoPlayView selectVideoPlayView = new SelectVideoPlayView(this, url);
        View inflate = selectVideoPlayView.initView();
        inflate.setBackgroundColor(getResources().getColor(R.color.transparent));
        videoDialog = builder.setView(inflate).create();
        videoDialog.show();
        // Playback is stopped on every dismiss so the video does not keep running after the dialog
        // is gone.
        videoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectVideoPlayView.stopVideo();

            }
        });

        // Sized after show(): the full display width and half its height, e.g. a 1080x2340 display
        // gives 1080x1170.
        videoDialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth(),getWindowManager().getDefaultDisplay().getHeight() / 2);

    }
}
