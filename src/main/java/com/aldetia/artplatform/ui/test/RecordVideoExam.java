/*
 * Runs one exam question whose answer is a video, either recorded with the camera or picked from
 * the gallery. createRecordVideoExam builds the views and must run first, because it sets the
 * context, exam, ids and views that every later method reads. Camera and gallery results come back
 * through the hosting Activity, which calls setAnswer, setVideoWhenRecordStop or copy. Those
 * methods update a local status row through Tools and refresh the list of candidate videos. That
 * row holds the remaining attempts (-1 meaning no limit), a comma-separated list of candidate
 * files and the chosen file, and the used/total count is shown in a label and pushed out through
 * WebSocketService.
 */
package com.aldetia.artplatform.ui.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Handles RecordCallback and SelectCallback itself; the SelectCallback methods are reached through
 * the SelectAdapter, which is built with this as its callback in initSelectListView.
 */
public class RecordVideoExam implements RecordCallback,SelectCallback {
    private Context context;
    public TestStemView testStemView;
    private View view;
    private AppCompatTextView testRecordButton;
    private SimpleExoPlayer videoPlayer;
    private ListView select_list;
    private RecordCallback recordCallBack;
    /**
     * Raw list of candidate video file names, rebuilt from the stored comma-separated list on
     * every refresh.
     */
    List selectList;
    SelectAdapter adapter;
    private Exam exam;
    private String localFilePath;
    private long examId;
    private String userSignId;
    private RelativeLayout examStatusLayout;
    private TextView examAnswerCount;
    private RelativeLayout recordLayout;
    private SelectCallback selectCallback;
    private RelativeLayout no_video_layout;


    /**
     * Builds the question stem, the answer area and the bottom buttons. It then asks the socket
     * for the current record count. The context must be an Activity, because later dialogs and
     * activity launches cast it.
     */
    public void createRecordVideoExam(Context context, Exam exam, RelativeLayout testStemLayout, LinearLayout testAnswerLayout, String nextButtonStatus, RelativeLayout buttonLayout){
        this.context = context;
        this.exam = exam;
        // Paper id and sign id of the application's current exam; with the group id, bId and
        // question id they form the key of every status lookup in this class.
        examId = MyApplication.getInstance().getMyExam().getPaperId();
        userSignId =  MyApplication.getInstance().getMyExam().getId()+"";

        // The submit limit becomes the exam's answer count; a negative value means no limit, so
        // the count label is hidden below.
        exam.setAnswerCount(exam.getQuestionListModel().getSubmitNum());
        testStemView = new TestStemView(context,exam);
        testStemLayout.addView(testStemView.initView());

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.view_test_record_video_answer, null);
        select_list = view.findViewById(R.id.select_list);
        examStatusLayout = view.findViewById(R.id.exam_status_layout);
        examAnswerCount = view.findViewById(R.id.exam_answer_count_text);
        // Starts at 0 used; later refreshes replace this with total minus the stored remaining
        // attempts.
        if(exam.getAnswerCount()<0){
            examAnswerCount.setVisibility(View.GONE);
        }else{
            String text = "最大支持录制 0/"+exam.getAnswerCount()+"视频";
            SpannableString spannableString = new SpannableString(text);
            examAnswerCount.setText(spannableString);
        }
        no_video_layout = view.findViewById(R.id.no_video_layout);
        testAnswerLayout.addView(view);

        testRecordButton = view.findViewById(R.id.test_record_button);
        RelativeLayout testRecordButtonLayout = view.findViewById(R.id.test_record_button_layout);
        testRecordButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String examId = RecordVideoExam.this.examId + "";
                // Reads the stored row before launching anything, so the limit check uses the
                // latest remaining count.
                ArrayList answers = Tools.selectWithExamIdAndTestId(context, examId, exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
                if (answers.size() > 0) {
                    // The stored count is remaining attempts: 0 blocks recording, while -1 (no
                    // limit) or a missing row lets the click through.
                    if (Integer.parseInt(((StatusModel) answers.get(0)).getAnswerCount()) == 0) {
                        Tools.showToast(context,"该题答题次数已达上限");
                        return;
                    }
                }
                recordButtonOnClicked(v);
            }
        });

        AppCompatTextView nextButton;
        // When open-link answering is "0", a two-button bottom bar is inflated; otherwise only the
        // single-button bar is used.
        if(MyApplication.getInstance().getMyExam().getOpenLinkAnswer().equalsIgnoreCase("0")) {
            LayoutInflater bottomButtonsInflater = LayoutInflater.from(context);
            View bottomButtonsView = bottomButtonsInflater.inflate(R.layout.view_test_previos_btn_two, null);
            buttonLayout.addView(bottomButtonsView);

            // 根据参数更新按钮文字
            if (nextButtonStatus.equalsIgnoreCase("1")) {
                nextButton = bottomButtonsView.findViewById(R.id.test_button);
                nextButton.setText("下一题");
            } else if (nextButtonStatus.equalsIgnoreCase("2")) {
                nextButton = bottomButtonsView.findViewById(R.id.test_button);
                nextButton.setText("完成考试");
            } else {
                // The one-button bar is added in addition to the two-button bar already in
                // buttonLayout, and nextButton then points into this one-button view.
                LayoutInflater oneBottomButtonsInflater = LayoutInflater.from(context);
                View oneBottomButtonsView = oneBottomButtonsInflater.inflate(R.layout.view_test_btn_one, null);
                buttonLayout.addView(oneBottomButtonsView);
                if (nextButtonStatus.equalsIgnoreCase("-1")) {
                    nextButton = oneBottomButtonsView.findViewById(R.id.test_button);
                    // The finish label depends on the selected exam type: performance, training,
                    // or the plain exam wording when the type is null or anything else.
                    String examType = Tools.getSelectExamType(context);
                    if (examType != null) {
                        if (examType.equalsIgnoreCase("performance")) {
                            nextButton.setText("完成展演");
                        } else if (examType.equalsIgnoreCase("training")) {
                            nextButton.setText("完成考核");
                        } else {
                            nextButton.setText("完成考试");
                        }
                    } else {
                        nextButton.setText("完成考试");
                    }
                } else {
                    nextButton = oneBottomButtonsView.findViewById(R.id.test_button);
                    nextButton.setText("下一题");
                }

            }

        }else{
            LayoutInflater oneBottomButtonsInflater = LayoutInflater.from(context);
            View oneBottomButtonsView = oneBottomButtonsInflater.inflate(R.layout.view_test_btn_one, null);
            buttonLayout.addView(oneBottomButtonsView);
            // Here both "-1" and "2" mean the last question, so both get a finish label chosen by
            // exam type.
            if(nextButtonStatus.equalsIgnoreCase("-1") || nextButtonStatus.equalsIgnoreCase("2")) {
                nextButton = oneBottomButtonsView.findViewById(R.id.test_button);
                String  examType = Tools.getSelectExamType(context);
                if(examType.equalsIgnoreCase("performance")){
                    nextButton.setText("完成展演");
                }else if(examType.equalsIgnoreCase("training")){
                    nextButton.setText("完成考核");
                }else{
                    nextButton.setText("完成考试");
                }
            }else{
                nextButton = oneBottomButtonsView.findViewById(R.id.test_button);
                nextButton.setText("下一题");
            }
        }
        // The exam is stored as the button's tag so a click handler holding only the view can get
        // the question back.
        nextButton.setTag(exam);

        String recordNum = "";
        // Asks the socket service for the record count, sending an empty payload and -1.
        WebSocketService.sendMessage(WebSocketService.GET_RECORD_NUM,recordNum,exam,-1);

    }

    /**
     * Pauses, rewinds and releases the player, then clears the field so a second call does
     * nothing.
     */
    public void stopPlayer(){
        if(videoPlayer!=null){
            videoPlayer.setPlayWhenReady(false);
            videoPlayer.seekTo(0);
            videoPlayer.release();
            videoPlayer = null;
        }

    }
    public void setAnswer(String url){
        // Once an answer exists the record button offers re-recording.
        testRecordButton.setText("重新录制");
        System.out.println("url is "+url);
        // A null url, the literal text "null" or a blank string all count as no answer, so the
        // placeholder and count are left unchanged.
        if(url!=null&&!url.trim().equalsIgnoreCase("null")&&!url.trim().isEmpty()){

            no_video_layout.setVisibility(View.INVISIBLE);

            String examId = this.examId+"";
            ArrayList answers = Tools.selectWithExamIdAndTestId(context, examId, exam.getGroupId(),exam.getbId(),exam.getQuestionId(),userSignId);
            if(answers.size()>0){
                // Label shows used = total minus remaining, e.g. total 3 with 1 remaining gives
                // "2/3"; that used count is also sent over the socket.
                if(Integer.parseInt(((StatusModel)answers.get(0)).getAnswerCount())>=0){
                    String text = "最大支持录制 "+(exam.getAnswerCount()- Integer.parseInt(((StatusModel)answers.get(0)).getAnswerCount()))+"/"+exam.getAnswerCount()+"视频";
                    SpannableString spannableString = new SpannableString(text);
                    examAnswerCount.setText(spannableString);
                    System.out.println("------------(exam.getAnswerCount()- Integer.parseInt(((StatusModel) answers.get(0)).getAnswerCount())) is "+(exam.getAnswerCount()- Integer.parseInt(((StatusModel) answers.get(0)).getAnswerCount())));
                    WebSocketService.sendMessage(WebSocketService.SEND_RECORD_NUM,(exam.getAnswerCount()- Integer.parseInt(((StatusModel) answers.get(0)).getAnswerCount()))+"",exam,-1);

                }else{
                    examAnswerCount.setVisibility(View.GONE);
                }
            }
        }
        // The candidate list is rebuilt whether or not the url held an answer.
        initSelectListView();

    }

    /**
     * A file source type such as "1,2" holds both modes and asks the user; a single "1" records
     * with the camera, a single "2" picks from the gallery, and any other single value does
     * nothing.
     */
    public void recordButtonOnClicked(View view){
        String filterText =  exam.getQuestionListModel().getFileSourceType();
        String[] result = filterText.split(",");
        if(result.length>1){
            openSelectAlert();
        }else{
            if(exam.getQuestionListModel().getFileSourceType().equalsIgnoreCase("1")){
                selectRecordVideo();
            }else if(exam.getQuestionListModel().getFileSourceType().equalsIgnoreCase("2")){
                selectPhoneVideo();
            }
        }

    }
    public void openSelectAlert(){
        LayoutInflater alertInflater = LayoutInflater.from(context);
        View alertView = alertInflater.inflate(R.layout.high_opinion_dialog_layout,null,false);
        // Custom-layout dialog whose cancel button is relabeled to record directly and whose agree
        // button is relabeled to pick from the album.
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(context)
                .setView(alertView) //自定义布局
                .create();
        System.out.println("dialog.isShowing(); is "+dialog.isShowing());
        TextView alertTitle =  alertView.findViewById(R.id.alert_Title_text);
        TextView alertContent =  alertView.findViewById(R.id.alert_content_text);
        alertTitle.setText("提示");
        alertContent.setText("请选择答题方式");

        TextView cancelTest = alertView.findViewById(R.id.btn_cancel_high_opion);
        cancelTest.setText("直接录制");
        cancelTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRecordVideo();
                dialog.dismiss();
            }
        });

        TextView selectPhoneTest = alertView.findViewById(R.id.btn_agree_high_opion);
        selectPhoneTest.setText("相册选择");
        selectPhoneTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhoneVideo();
                dialog.dismiss();
            }
        });
        dialog.show();
        // The width is set after show() so it overrides the default window size; integer math
        // gives e.g. 1080/4*3 = 810 pixels.
        dialog.getWindow().setLayout(((Activity)context).getWindowManager().getDefaultDisplay().getWidth()/4*3,ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    public void selectRecordVideo(){
        Intent i = new Intent(context,RecordActivity.class);
        i.putExtra("exam",exam);
        System.out.println("--------exam.getQuestionListModel().getCameraType() is "+exam.getQuestionListModel().getCameraType());
        // A null camera type falls back to "2" before being passed to the recording activity.
        i.putExtra("cameraType",exam.getQuestionListModel().getCameraType()==null?"2":exam.getQuestionListModel().getCameraType());
        System.out.println("----------------------触发了几次");
        ((Activity)context).startActivityForResult(i,9090);
    }
    public void selectPhoneVideo(){
        // Lets the user pick an existing video from external media storage; request code 66
        // identifies this result.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        ((Activity)context).startActivityForResult(intent,66);
    }
    /**
     * Builds the saved path from the exam's directory and stops any player only when that file
     * exists.
     */
    public void initVideo(String fileName){
        String filepath = URLUtils.SAVEPATH+"/"+MyApplication.getInstance().getMyExam().getDir()+"/"+fileName;
        System.out.println("----------filepath is "+filepath);
        if(Tools.fileIsExists(filepath)){
            stopPlayer();
        }
    }
    /**
     * Refreshes the used/total label after a recording finishes; the candidate list is rebuilt
     * only when a status row exists.
     */
    public void setVideoWhenRecordStop(){
        ArrayList answers = Tools.selectWithExamIdAndTestId(context,examId+"", exam.getGroupId(),exam.getbId(),exam.getQuestionId(),userSignId);
        if(answers.size()>0){
            // Same arithmetic as setAnswer: total 3 and stored remaining 0 gives "3/3" and sends
            // 3.
            if(Integer.parseInt(((StatusModel)answers.get(0)).getAnswerCount())>=0){
                String text = "最大支持录制 "+(exam.getAnswerCount()- Integer.parseInt(((StatusModel)answers.get(0)).getAnswerCount()))+"/"+exam.getAnswerCount()+"视频";
                SpannableString spannableString = new SpannableString(text);
                examAnswerCount.setText(spannableString);
                System.out.println("------------(exam.getAnswerCount()- Integer.parseInt(((StatusModel) answers.get(0)).getAnswerCount())) is "+(exam.getAnswerCount()- Integer.parseInt(((StatusModel) answers.get(0)).getAnswerCount())));
                WebSocketService.sendMessage(WebSocketService.SEND_RECORD_NUM,(exam.getAnswerCount()- Integer.parseInt(((StatusModel) answers.get(0)).getAnswerCount()))+"",exam,-1);
            }else{
                examAnswerCount.setVisibility(View.GONE);
            }
            initSelectListView();
        }
    }
    /**
     * Rebuilds the candidate list from the stored comma-separated file names and passes the
     * adapter the stored chosen file, which is kept in the start-time field.
     */
    private void initSelectListView(){
        String examId = this.examId+"";
        ArrayList answers = Tools.selectWithExamIdAndTestId(context, examId, exam.getGroupId(),exam.getbId(),exam.getQuestionId(),userSignId);
        selectList = new ArrayList();
        // Reads the first matching row directly, so it expects the row to exist; callers reach
        // here after a row has been written or read.
        String list = ((StatusModel)answers.get(0)).getToBeSelect();
        String[] select = list.split(",");
        // Tools.trimArray cleans the split result before the count decides whether the empty
        // placeholder is hidden.
        select = Tools.trimArray(select);
        if(select.length>0){
            no_video_layout.setVisibility(View.INVISIBLE);
        }
        for(int i = 0;i<select.length;i++){
            selectList.add(select[i]);
        }
        adapter = new SelectAdapter(context,this, R.layout.activity_select_list_item,selectList,((StatusModel)answers.get(0)).getStartTime());
        select_list.setVisibility(View.VISIBLE);
        select_list.setAdapter(adapter);
        // Scrolls to the last entry, the newest file appended by copyFile.
        select_list.setSelection(selectList.size()-1);
    }

    public String getLocalFilePath() {
        return localFilePath;
    }
    /**
     * Loading dialog shown while copyFile runs and closed in its finally block.
     */
    private Dialog mDialog;
    /**
     * Timestamp set by copy and read again in copyFile's finally block to name the stored file, so
     * copyFile depends on copy having set it first.
     */
    private long selectVideoTime;
    /**
     * Copies a picked gallery video into the exam directory as <current millis>.mp4, e.g. 123.mp4,
     * so each pick gets its own name.
     */
    public void copy(String path){
        selectVideoTime = System.currentTimeMillis();
        String name = selectVideoTime+"";
        String des = URLUtils.SAVEPATH+"/"+MyApplication.getInstance().getMyExam().getDir()+"/"+name+".mp4";
        copyFile(path,des);
    }
    /**
     * 复制单个文件
     * @param oldPath String 原文件路径
     * @param newPath String 复制后路径
     */
    public void copyFile(final String oldPath, final String newPath)  {

        // Locals below are declared outside the try so the finally block can fill them when it
        // writes the status row.
        mDialog= LoadDialogUtils.createLoadingDialog(context, "");
        String endTime;
        StatusModel statusModel;
        Context mContext;
        String examId;
        String groupId;
        String bId;
        String userSignId;
        String questionId;
        String fileName;
        String answerCount;
        String dir;
        StringBuilder sb;
        boolean copyFailed = false;
        try {
            int byteread = 0;
            File oldfile = new File(oldPath);
            // If the source file does not exist nothing is copied and copyFailed stays false, so
            // the record update in finally still runs.
            if (oldfile.exists()) { //文件存在时
                try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    // Copies in 1444-byte chunks until read returns -1; try-with-resources closes
                    // both streams even when a write throws.
                    byte[] buffer = new byte[1444];
                    int progress = 0;
                    while ( (byteread = inStream.read(buffer)) != -1) {
                        progress++;
                        fs.write(buffer, 0, byteread);

                        Message msg = new Message();
                        msg.what=110;
                        msg.arg1 = progress;
                    }
                }
            }
        }
        catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
            copyFailed = true;

        } finally {
            // The dialog is closed on every path, and returning from finally after a failure skips
            // the status update.
            LoadDialogUtils.closeDialog(mDialog);
            if (copyFailed) return;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // End time is stamped as "yyyy-MM-dd HH:mm:ss" in GMT+08 whatever the device's time
            // zone is.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
            endTime = simpleDateFormat.format(new Date());
            ArrayList statuArrayList = Tools.selectWithExamIdAndTestId(context, RecordVideoExam.this.examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), RecordVideoExam.this.userSignId);
            if (statuArrayList.size() > 0) {
                statusModel = ((StatusModel) statuArrayList.get(0));
                mContext = context;
                examId = RecordVideoExam.this.examId + "";
                groupId = exam.getGroupId();
                bId = exam.getbId();
                questionId = exam.getQuestionId();
                userSignId = RecordVideoExam.this.userSignId;
                fileName = selectVideoTime + ".mp4";
                // Uses one attempt unless the count is "-1": "3" becomes "2", while "-1" stays
                // "-1".
                answerCount = !statusModel.getAnswerCount().equalsIgnoreCase("-1")? ((Integer.parseInt(statusModel.getAnswerCount()) - 1) + ""):"-1";
                dir = exam.getDir();
                sb = new StringBuilder();
                // Makes the new file the chosen answer (start-time field) and appends it to the
                // candidate list, e.g. "a.mp4" becomes "a.mp4,123.mp4".
                Tools.updateStatusAndTimesWithExamIdAndTestId40(mContext, examId, groupId, bId, questionId, userSignId, "0", "", fileName, endTime, answerCount, dir, sb.append(statusModel.getToBeSelect()).append(",").append(selectVideoTime).append(".mp4").toString());
            } else {
                // First answer for this question: inserts a row with total minus one remaining
                // (total 3 gives "2", a negative total gives "-1") and the new file as the only
                // candidate.
                Tools.insertModelType40(context, RecordVideoExam.this.examId + "", exam.getGroupId(), exam.getbId(), RecordVideoExam.this.userSignId, exam.getQuestionId(), exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(), selectVideoTime + ".mp4", endTime, exam.getAnswerCount()>=0?((exam.getAnswerCount() - 1) + ""):"-1",exam.getDir(), selectVideoTime + ".mp4");
            }
        }
    }

    @Override
    public void onUsbRecordFinishedCallback() {
        System.out.println("--------------onUsbRecordFinishedCallback");
    }

    /**
     * Marks videoName as the chosen answer in the start-time field, keeping end time, remaining
     * count, directory and candidate list, and clearing the answers field to "".
     */
    public void updateDb(String videoName){
        ArrayList statList = Tools.selectWithExamIdAndTestId(context, examId+"", exam.getGroupId(),exam.getbId(),exam.getQuestionId(),userSignId);
        StatusModel statusModel = ((StatusModel)statList.get(0));

        Tools.updateStatusAndTimesWithExamIdAndTestId40(context,statusModel.getExamId()+"",statusModel.getGroupId(),statusModel.getbId(),statusModel.getQuestionId(),statusModel.getUserSignId(),
                "0","",videoName,statusModel.getEndTime(), statusModel.getAnswerCount().equalsIgnoreCase("-1")? "-1":(Integer.parseInt(statusModel.getAnswerCount())+"")
        ,statusModel.getDir(),statusModel.getToBeSelect());

        initSelectListView();
    }

    /**
     * Applies a used count received for a question, matched against this exam's bId rather than
     * its question id.
     */
    public void updateAnswerCount(String questionId,String answerCount){
        System.out.println("--------------------questionId is "+questionId+"  answerCount is "+answerCount);
        System.out.println("--------------------exam.getbId() is "+exam.getbId());
        if(questionId.equalsIgnoreCase(exam.getbId())){
            System.out.println("--------------------questionId.equalsIgnoreCase(exam.getbId() ");
            // A count of "-1" is ignored, leaving the stored remaining attempts as they were.
            if(!answerCount.equalsIgnoreCase("-1")){
                System.out.println("--------------------!answerCount.equalsIgnoreCase(\"-1\") ");
                ArrayList list = Tools.selectWithExamIdAndTestId(context, ""+examId, exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
                System.out.println("----------------------updateAnswerCount list is "+list.size());
                if(list.size()>0){
                    StatusModel statusModel = ((StatusModel)list.get(0));
                    System.out.println("----------------------updateStatusAndTimesWithExamIdAndTestId40 list is "+list.size());
                    Tools.updateStatusAndTimesWithExamIdAndTestId40(context,statusModel.getExamId()+"",statusModel.getGroupId(),statusModel.getbId(),statusModel.getQuestionId(),statusModel.getUserSignId(),
                            "0",statusModel.getAnswers(), statusModel.getStartTime(), statusModel.getEndTime(),(exam.getAnswerCount()-Integer.parseInt(answerCount))+""
                            ,statusModel.getDir(), statusModel.getToBeSelect());
                }else{
                    System.out.println("----------------------insertModelType40 list is "+list.size());
                    // No row yet, so a new one is inserted with the same remaining count and no
                    // files.
                    Tools.insertModelType40(context, ""+examId, exam.getGroupId(), exam.getbId(), userSignId,
                            exam.getQuestionId(),exam.getQuestionListModel().getQuestionVer(),exam.getQuestionListModel().getQuestionDto().getTypeCode(),"","",(exam.getAnswerCount()-Integer.parseInt(answerCount))+"",exam.getDir(),"");
                }
                // Reads the row back so the label and the socket message come from what was just
                // stored.
                ArrayList answers = Tools.selectWithExamIdAndTestId(context, ""+examId, exam.getGroupId(),exam.getbId(),exam.getQuestionId(),userSignId);
                if(answers.size()>0){
                    if(Integer.parseInt(((StatusModel)answers.get(0)).getAnswerCount())>=0){
                        String text = "最大支持录制 "+(exam.getAnswerCount()- Integer.parseInt(((StatusModel)answers.get(0)).getAnswerCount()))+"/"+exam.getAnswerCount()+"视频";
                        SpannableString spannableString = new SpannableString(text);
                        examAnswerCount.setText(spannableString);
                        System.out.println("------------(exam.getAnswerCount()- Integer.parseInt(((StatusModel) answers.get(0)).getAnswerCount())) is "+(exam.getAnswerCount()- Integer.parseInt(((StatusModel) answers.get(0)).getAnswerCount())));
                        WebSocketService.sendMessage(WebSocketService.SEND_RECORD_NUM,(exam.getAnswerCount()- Integer.parseInt(((StatusModel) answers.get(0)).getAnswerCount()))+"",exam,-1);
                    }else{
                        examAnswerCount.setVisibility(View.GONE);
                    }
                }

            }

        }
    }
    @Override
    public void onRecordStopCallback() {
    }

    AlertDialog videoDialog;
    @Override
    public void onSelectCallback(String select,int position) {
        System.out.println("---------------position is "+position);
        updateDb(select);
        select_list.setSelection(position);
    }

    @Override
    public void onSelectPlayVideoCallback(String videoName) {
        System.out.println("-----------------onSelectPlayVideoCallback is "+videoName);
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.TransparentDialog);
        SelectVideoPlayView selectVideoPlayView = new SelectVideoPlayView(context,videoName);
        View view = selectVideoPlayView.initView();
        view.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        videoDialog = builder.setView(view).create();
        videoDialog.show();
        videoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                selectVideoPlayView.stopVideo();
            }
        });
        // Applied after show(), this sizes the player dialog to the full display width and half
        // its height.
        videoDialog.getWindow().setLayout(((Activity)context).getWindowManager().getDefaultDisplay().getWidth(), ((Activity)context).getWindowManager().getDefaultDisplay().getHeight()/2);
    }
}
