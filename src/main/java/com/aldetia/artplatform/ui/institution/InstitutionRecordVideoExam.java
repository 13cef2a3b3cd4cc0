/*
 * Builds and runs the answer area for a question answered by video: it shows the stem, limits how
 * many videos may be recorded, starts in-app recording or a gallery pick, copies a picked video
 * into the exam's save directory and keeps each file in a local status row. createRecordVideoExam
 * must run first, since it sets the context, exam, ids and views that every other method uses. A
 * stored answerCount holds the attempts left (-1 for no limit); the label shows the limit minus
 * that as used/total, and the same number is sent with WebSocketService. The row's toBeSelect
 * field lists the saved file names, and initSelectListView turns it into a list whose rows call
 * back through onSelectCallback to choose a file or onSelectPlayVideoCallback to play one.
 */
package com.aldetia.artplatform.ui.institution;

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
import com.aldetia.artplatform.ui.test.RecordCallback;
import com.aldetia.artplatform.ui.test.SelectAdapter;
import com.aldetia.artplatform.ui.test.SelectCallback;
import com.aldetia.artplatform.ui.test.SelectVideoPlayView;
import com.aldetia.artplatform.ui.test.TestStemView;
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
 * Implements both callback interfaces so SelectAdapter rows and the record flow can call back into
 * it; one instance serves one question.
 */
public class InstitutionRecordVideoExam implements RecordCallback, SelectCallback {
    private Context context;
    private Exam exam;
    /**
     * Id of the MyApplication exam as a string; together with examId, group id, bId and question
     * id it keys the local status row.
     */
    private String userSignId;
    private AppCompatTextView testRecordButton;
    private SimpleExoPlayer videoPlayer;
    private View view;
    /**
     * Paper id of the exam held by MyApplication, turned into a string for every Tools query of
     * the local status table.
     */
    private long examId;
    private RelativeLayout examStatusLayout;
    private RelativeLayout recordLayout;
    private TextView examAnswerCount;
    private RelativeLayout no_video_layout;//显示空白的布局
    public TestStemView testStemView;
    private String localFilePath;
    /**
     * Set by copy and read back by copyFile, so the copied file name and the name written to the
     * database share the same millisecond value.
     */
    private long selectVideoTime;//选择视频的时间
    private Dialog mDialog;
    private RecordCallback recordCallBack;//回调录制完成

    SelectAdapter adapter;
    AlertDialog videoDialog;
    /**
     * Raw list of file names split from the stored toBeSelect field; rebuilt on every
     * initSelectListView call.
     */
    List selectList;
    private ListView select_list;
    private SelectCallback selectCallback;

    public void createRecordVideoExam(final Context context, final Exam exam, RelativeLayout testStemLayout, LinearLayout testPartLayout, final String examStatus, RelativeLayout alertButtonLayout) {
        this.context = context;
        this.exam = exam;
        this.examId = MyApplication.getInstance().getMyExam().getPaperId();
        this.userSignId = MyApplication.getInstance().getMyExam().getId() + "";
        // The question's submitNum becomes the attempt limit; a negative value is treated below as
        // no limit, which hides the counter.
        exam.setAnswerCount(exam.getQuestionListModel().getSubmitNum());
        testStemView = new TestStemView(context, exam);
        testStemLayout.addView(testStemView.initView());
        view = LayoutInflater.from(context).inflate(R.layout.view_test_record_video_answer, null);
        select_list = view.findViewById(R.id.select_list);
        examStatusLayout = view.findViewById(R.id.exam_status_layout);
        examAnswerCount = view.findViewById(R.id.exam_answer_count_text);
        if (exam.getAnswerCount() < 0) {
            examAnswerCount.setVisibility(View.GONE);
        } else {
            String str1 = "最大支持录制";
            String str2 = "视频";
            // A fresh view starts at zero used, e.g. a limit of 3 shows 0/3; later refreshes
            // compute the used number from the database.
            String totalStr = str1 + " 0/" + exam.getAnswerCount() + str2;
            SpannableString stringSpan = new SpannableString(totalStr);
            examAnswerCount.setText(stringSpan);
        }
        no_video_layout = view.findViewById(R.id.no_video_layout);
        testPartLayout.addView(view);
        testRecordButton = view.findViewById(R.id.test_record_button);
        final RelativeLayout test_record_button_layout = view.findViewById(R.id.test_record_button_layout);
        test_record_button_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored answerCount is the number of attempts left, so a row at exactly 0
                // blocks recording; -1 (no limit) or no row at all lets the click through. The
                // value is parsed, so a non-numeric string would throw.
                ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);

                if (answers.size() > 0) {
                    if (Integer.parseInt(answers.get(0).getAnswerCount()) == 0) {
                        Tools.showToast(context, "该题答题次数已达上限");
                        return;
                    }
                }
                recordButtonOnClicked(v);
            }
        });
        /***选择显示下一题还是交卷必须根据链接数来判断*/
        AppCompatTextView alertButton;
        // With openLinkAnswer "0" the two-button layout is added; status "1" labels its button
        // next and "2" back, and any other status also adds the one-button layout, whose button
        // takes the label: back for "-1", next otherwise. In that last case both layouts sit in
        // alertButtonLayout.
        if (MyApplication.getInstance().getMyExam().getOpenLinkAnswer().equalsIgnoreCase("0")) {
            View view1 = LayoutInflater.from(context).inflate(R.layout.view_test_previos_btn_two, null);
            alertButtonLayout.addView(view1);
            if (examStatus.equalsIgnoreCase("1")) {
                alertButton = view1.findViewById(R.id.test_button);
                alertButton.setText("下一题");
            } else if (examStatus.equalsIgnoreCase("2")) {
                alertButton = view1.findViewById(R.id.test_button);
                alertButton.setText("返回");
            } else {
                View view2 = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
                alertButtonLayout.addView(view2);
                if (examStatus.equalsIgnoreCase("-1")) {
                    alertButton = view2.findViewById(R.id.test_button);
                    if (Tools.getSelectExamType(context) != null) {
                        alertButton.setText("返回");
                    } else {
                        alertButton.setText("返回");
                    }
                } else {
                    alertButton = view2.findViewById(R.id.test_button);
                    alertButton.setText("下一题");
                }

            }
        } else {
            // Any other openLinkAnswer value uses only the one-button layout: back for status "-1"
            // or "2", next for the rest.
            View view1 = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
            alertButtonLayout.addView(view1);
            if (examStatus.equalsIgnoreCase("-1") || examStatus.equalsIgnoreCase("2")) {
                alertButton = view1.findViewById(R.id.test_button);
                alertButton.setText("返回");
            } else {
                alertButton = view1.findViewById(R.id.test_button);
                alertButton.setText("下一题");
            }
        }
        // Only the Exam is attached as the tag here; no click listener is set on this button in
        // this class.
        alertButton.setTag(exam);

        // Requests the record count from the WebSocket service with an empty payload;
        // updateAnswerCount applies a count that names this question's bId.
        WebSocketService.sendMessage(WebSocketService.GET_RECORD_NUM, "", exam, -1);
    }

    /**
     * Pauses, rewinds and releases the player, then nulls the field so a second call does nothing.
     */
    public void stopPlayer() {
        if (videoPlayer != null) {
            videoPlayer.setPlayWhenReady(false);

            videoPlayer.seekTo(0);
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    /**
     * Marks the question as answered by relabelling the button, then, only for a non-blank answer
     * that is not the literal "null", hides the empty placeholder and refreshes the used/total
     * label from the database. initSelectListView runs in every case and reads the first stored
     * row, so a row must already exist.
     */
    public void setAnswer(String answer) {
        //答题后按钮改为重新录制
        testRecordButton.setText("重新录制");
        System.out.println("url is " + answer);
        if (answer != null) {
            if (!answer.trim().equalsIgnoreCase("null")) {
                if (!answer.trim().isEmpty()) {
                    no_video_layout.setVisibility(View.INVISIBLE);
                    ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
                    if (answers.size() > 0) {
                        // A negative remaining count means no limit, so the label is hidden
                        // instead. Otherwise used = limit - remaining: limit 3 with 1 left shows
                        // 2/3 and sends "2" as SEND_RECORD_NUM.
                        if (Integer.parseInt(answers.get(0).getAnswerCount()) >= 0) {
                            String str1 = "最大支持录制";
                            String str2 = "视频";
                            String totalStr = str1 + " " + (exam.getAnswerCount() - Integer.parseInt(answers.get(0).getAnswerCount())) + "/" + exam.getAnswerCount() + str2;
                            System.out.println("------------(exam.getAnswerCount()- Integer.parseInt(((StatusModel) answers.get(0)).getAnswerCount())) is " + (exam.getAnswerCount()- Integer.parseInt(answers.get(0).getAnswerCount())));
                            SpannableString stringSpan = new SpannableString(totalStr);
                            examAnswerCount.setText(stringSpan);
                            WebSocketService.sendMessage(WebSocketService.SEND_RECORD_NUM, (exam.getAnswerCount() - Integer.parseInt(answers.get(0).getAnswerCount())) + "", exam, -1);
                        } else {
                            examAnswerCount.setVisibility(View.GONE);

                        }
                    }
                }
            }
        }
        initSelectListView();

    }

    /**
     * Chooses by the question's fileSourceType: more than one comma-separated entry, e.g. "1,2",
     * asks the user; "1" records in-app; "2" picks from the gallery; any other single value does
     * nothing.
     */
    public void recordButtonOnClicked(View view) {
        /**根据文件来源类型选择答题方式*/

        if (exam.getQuestionListModel().getFileSourceType().split(",").length > 1) {

            /**弹出选择框*/

            openSelectAlert();

        } else if (exam.getQuestionListModel().getFileSourceType().equalsIgnoreCase("1")) {

            // 启动录制界面

            selectRecordVideo();

        } else if (exam.getQuestionListModel().getFileSourceType().equalsIgnoreCase("2")) {

            // 启动手机选择界面

            selectPhoneVideo();
        }


    }

    /**
     * Shows a choice dialog whose left button records and right button picks from the gallery;
     * each button dismisses the dialog after starting its flow. The context must be an
     * InstitutionBGActivity, as the width calculation casts it.
     */
    public void openSelectAlert() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.high_opinion_dialog_layout, null, false);
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(context).setView(dialogView).create();
        System.out.println("dialog.isShowing(); is " + dialog.isShowing());
        TextView alert_Title_text = (TextView) dialogView.findViewById(R.id.alert_Title_text);
        TextView alert_content_text = (TextView) dialogView.findViewById(R.id.alert_content_text);
        alert_Title_text.setText("提示");
        alert_content_text.setText("请选择答题方式");
        TextView btn_cancel_high_opion = (TextView) dialogView.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel_high_opion.setText("直接录制");
        TextView btn_agree_high_opion = (TextView) dialogView.findViewById(R.id.btn_agree_high_opion);
        btn_agree_high_opion.setText("相册选择");
        btn_cancel_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRecordVideo();
                dialog.dismiss();
            }
        });
        btn_agree_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhoneVideo();
                dialog.dismiss();
            }
        });
        dialog.show();
        // Sized after show, to three quarters of the screen width using integer division: 1080
        // pixels gives 1080 / 4 * 3 = 810.
        dialog.getWindow().setLayout((((InstitutionBGActivity) context).getWindowManager().getDefaultDisplay().getWidth()) / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Starts InstitutionRecordActivity for result with the Exam and a camera type, which defaults
     * to "2" when the question gives none; the host activity receives the result under request
     * code 9090.
     */
    public void selectRecordVideo() {
        Intent intent = new Intent(context, InstitutionRecordActivity.class);
        intent.putExtra("exam", exam);
        System.out.println("--------exam.getQuestionListModel().getCameraType() is " + exam.getQuestionListModel().getCameraType());
        intent.putExtra("cameraType", exam.getQuestionListModel().getCameraType() == null ? "2" : exam.getQuestionListModel().getCameraType());
        System.out.println("----------------------触发了几次");
        ((InstitutionBGActivity) context).startActivityForResult(intent, 9090);

    }

    /**
     * Opens the system picker over external video media; the chosen video comes back to the host
     * activity under request code 66.
     */
    public void selectPhoneVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        ((InstitutionBGActivity) context).startActivityForResult(intent, 66);
    }

    /**
     * Builds the path under SAVEPATH and the exam directory and, only when that file exists, stops
     * and releases the player; it loads nothing itself.
     */
    public void initVideo(String path) {
        String filePath = URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/" + path;
        System.out.println("----------filepath is " + filePath);
        if (Tools.fileIsExists(filePath)) {
            stopPlayer();
        }
    }

    /**
     * Refreshes the used/total label and sends SEND_RECORD_NUM as setAnswer does, then rebuilds
     * the file list, but only when a stored row exists; with no row nothing changes.
     */
    public void setVideoWhenRecordStop() {
        ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
        if (answers.size() > 0) {
            if (Integer.parseInt(answers.get(0).getAnswerCount()) >= 0) {
                String str1 = "最大支持录制";
                String str2 = "视频";
                String totalStr = str1 + " " + (exam.getAnswerCount() - Integer.parseInt(answers.get(0).getAnswerCount())) + "/" + exam.getAnswerCount() + str2;
                SpannableString stringSpan = new SpannableString(totalStr);
                examAnswerCount.setText(stringSpan);
                System.out.println("------------(exam.getAnswerCount()- Integer.parseInt(((StatusModel) answers.get(0)).getAnswerCount())) is " + (exam.getAnswerCount()- Integer.parseInt(answers.get(0).getAnswerCount())));
                WebSocketService.sendMessage(WebSocketService.SEND_RECORD_NUM, (exam.getAnswerCount() - Integer.parseInt(answers.get(0).getAnswerCount())) + "", exam, -1);
            } else {
                examAnswerCount.setVisibility(View.GONE);

            }
            initSelectListView();
        }
    }

    /**
     * Rebuilds the list from the first stored row's toBeSelect field, a comma-separated list of
     * file names, and requires that row to exist. The adapter also gets the row's startTime, which
     * copyFile and updateDb fill with the chosen file name.
     */
    private void initSelectListView() {

            ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
            selectList = new ArrayList();
            String[] select_temp;

                select_temp = Tools.trimArray(answers.get(0).getToBeSelect().split(","));

        // Any entry hides the empty placeholder; nothing here makes it visible again.
        if (select_temp.length > 0){
            no_video_layout.setVisibility(View.INVISIBLE);
        }
            for (int i = 0; i < select_temp.length; i++) {
                selectList.add(select_temp[i]);
            }
        adapter = new SelectAdapter(context, this, R.layout.activity_select_list_item, selectList, answers.get(0).getStartTime());
            select_list.setVisibility(View.VISIBLE);
            select_list.setAdapter(adapter);
        // Scrolls to the newest entry, since copyFile appends new names at the end; e.g. three
        // names select index 2.
        select_list.setSelection(selectList.size() - 1);

    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    /**
     * Names the copy after the current time in milliseconds, e.g. 123456 gives 123456.mp4 in the
     * exam's directory, and stores that time in selectVideoTime so copyFile records the same name.
     */
    public void copy(String url) {
        selectVideoTime = System.currentTimeMillis();
        String endTime = selectVideoTime + "";
        String inPath = url;

        String outPath = URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/" + endTime + ".mp4";
        copyFile(inPath, outPath);
    }

    /**
     * Copies the picked file and then records it in the local status table. The loading dialog is
     * closed in finally, so it closes on both success and failure.
     */
    public void copyFile(String oldPath, String newPath) {
        mDialog = LoadDialogUtils.createLoadingDialog(context, "");

        SimpleDateFormat df;
        String time;
        ArrayList<StatusModel> answers;
        StatusModel model;
        // Only an exception sets this; a missing source skips the copy without setting it, so the
        // database step still runs.
        boolean copyFailed = false;
        try {
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                // Copies in 1444-byte chunks; read returns -1 at end of file, and only byteread
                // bytes of the last chunk are written.
                byte[] buffer = new byte[1444];
                int i = 0;
                while ((byteread = inStream.read(buffer)) != -1) {
                    i++;
                    fs.write(buffer, 0, byteread);
                    // 进度消息，未发送
                    Message message = new Message();
                    message.what = 110;
                    message.arg1 = i;
                }
                inStream.close();
                fs.close();
                }
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
            copyFailed = true;
        } finally {
            LoadDialogUtils.closeDialog(mDialog);

            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
            // The timestamp is formatted in GMT+08 whatever the device zone is, as yyyy-MM-dd
            // HH:mm:ss.
            df.setTimeZone(TimeZone.getTimeZone("GMT+08"));
            time = df.format(new Date());

            answers = Tools.selectWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
            // Existing row: status "0", the new file as startTime, the timestamp as endTime, one
            // attempt consumed unless the count is "-1", and the name appended to toBeSelect, e.g.
            // remaining "3" becomes "2" and "a.mp4" becomes "a.mp4,123456.mp4". The subtraction
            // runs before the string concatenation.
            if (!copyFailed && answers.size() > 0) {

                model = answers.get(0);

                Tools.updateStatusAndTimesWithExamIdAndTestId40(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId, "0", "", selectVideoTime + ".mp4", time, model.getAnswerCount().equalsIgnoreCase("-1") ? "-1" : Integer.parseInt(model.getAnswerCount()) - 1 + "", exam.getDir(), model.getToBeSelect() + "," + selectVideoTime + ".mp4");
            } else if (!copyFailed) {
                // No row yet: inserts one with this file as both startTime and the only toBeSelect
                // entry, and the limit minus one left, e.g. limit 3 stores "2", or "-1" when there
                // is no limit.
                Tools.insertModelType40(context, examId + "", exam.getGroupId(), exam.getbId(), userSignId, exam.getQuestionId(), exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(), selectVideoTime + ".mp4", time, exam.getAnswerCount() >= 0 ? exam.getAnswerCount() -  1 + "" : "-1", exam.getDir(), selectVideoTime + ".mp4");
            }
        }

    }

    /**
     * Only logs; nothing else happens when this callback fires.
     */
    @Override
    public void onUsbRecordFinishedCallback() {
        /**录制文件回调*/
        System.out.println("--------------onUsbRecordFinishedCallback");
    }

    /**
     * Makes fileName the selected file by writing it as the first stored row's startTime, keeping
     * endTime, the remaining count (the - 0 leaves it unchanged) and toBeSelect, then redraws the
     * list so the adapter sees the new choice. Needs an existing row.
     */
    public void updateDb(String fileName) {
        /**数据更白后需要修改本地数据库*/
        ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
        StatusModel model = answers.get(0);
        Tools.updateStatusAndTimesWithExamIdAndTestId40(context, model.getExamId() + "", model.getGroupId(), model.getbId(), model.getQuestionId(), model.getUserSignId(), "0", "", fileName, model.getEndTime(), model.getAnswerCount().equalsIgnoreCase("-1") ? "-1" : Integer.parseInt(model.getAnswerCount()) - 0 + "", model.getDir(), model.getToBeSelect());
        initSelectListView();
    }

    /**
     * Applies a used-attempt count for the question whose bId equals exam_id; other ids and a num
     * of "-1" are ignored. The row's remaining count becomes limit - num, either updating the row
     * with its other fields kept or inserting one with empty file fields.
     */
    public void updateAnswerCount(String exam_id, String num) {
        System.out.println("--------------------questionId is " + exam_id + "  answerCount is " + num);
        System.out.println("--------------------exam.getbId() is " + exam.getbId());

        if (exam_id.equalsIgnoreCase(exam.getbId())) {
            System.out.println("--------------------questionId.equalsIgnoreCase(exam.getbId() ");
            if (!num.equalsIgnoreCase("-1")) {
                System.out.println("--------------------!answerCount.equalsIgnoreCase(\"-1\") ");
                ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
                System.out.println("----------------------updateAnswerCount list is " + answers.size());
                if (answers.size() > 0) {
                    StatusModel model = answers.get(0);
                    System.out.println("----------------------updateStatusAndTimesWithExamIdAndTestId40 list is " + answers.size());
                    Tools.updateStatusAndTimesWithExamIdAndTestId40(context, model.getExamId() + "", model.getGroupId(), model.getbId(), model.getQuestionId(), model.getUserSignId(), "0", model.getAnswers(), model.getStartTime(), model.getEndTime(), (exam.getAnswerCount() - Integer.parseInt(num)) + "", model.getDir(), model.getToBeSelect());
                } else {
                    System.out.println("----------------------insertModelType40 list is " + answers.size());
                    Tools.insertModelType40(context, examId + "", exam.getGroupId(), exam.getbId(), userSignId, exam.getQuestionId(), exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(), "", "", (exam.getAnswerCount() - Integer.parseInt(num)) + "", exam.getDir(), "");
                }

                // Reads the row back to redraw the label: used = limit - remaining, which equals
                // num, e.g. limit 5 and num 2 stores 3 and shows 2/5; the used count is also sent
                // as SEND_RECORD_NUM.
                ArrayList<StatusModel> answers2 = Tools.selectWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
                if (answers2.size() > 0) {
                    if (Integer.parseInt(answers2.get(0).getAnswerCount()) >= 0) {
                        String str1 = "最大支持录制";
                        String str2 = "视频";
                        String totalStr = str1 + " " + (exam.getAnswerCount() - Integer.parseInt(answers2.get(0).getAnswerCount())) + "/" + exam.getAnswerCount() + str2;
                        SpannableString stringSpan = new SpannableString(totalStr);
                        examAnswerCount.setText(stringSpan);
                        System.out.println("------------(exam.getAnswerCount()- Integer.parseInt(((StatusModel) answers.get(0)).getAnswerCount())) is " + (exam.getAnswerCount()- Integer.parseInt(answers2.get(0).getAnswerCount())));
                        WebSocketService.sendMessage(WebSocketService.SEND_RECORD_NUM, (exam.getAnswerCount() - Integer.parseInt(answers2.get(0).getAnswerCount())) + "", exam, -1);
                    } else {
                        examAnswerCount.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * updateDb rebuilds the adapter, which scrolls to the last item, so the tapped position is
     * selected again afterwards.
     */
    @Override
    public void onSelectCallback(String videoName, int position) {
        System.out.println("---------------position is " + position);
        updateDb(videoName);
        select_list.setSelection(position);
    }

    /**
     * Plays the file in a transparent dialog sized to full screen width and half screen height;
     * dismissing it stops playback through the SelectVideoPlayView, and the context must be an
     * Activity.
     */
    @Override
    public void onSelectPlayVideoCallback(String videoName) {
        System.out.println("-----------------onSelectPlayVideoCallback is " + videoName);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.TransparentDialog);
        final SelectVideoPlayView selectVideoPlayView = new SelectVideoPlayView(context, videoName);
        View playView = selectVideoPlayView.initView();
        playView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        videoDialog = builder.setView(playView).create();
        videoDialog.show();
        // 关闭弹窗时停止播放
        videoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                selectVideoPlayView.stopVideo();
            }
        });
        videoDialog.getWindow().setLayout(((Activity) context).getWindowManager().getDefaultDisplay().getWidth(), ((Activity) context).getWindowManager().getDefaultDisplay().getHeight() / 2);
    }

    /**
     * Empty; nothing happens here when recording stops.
     */
    @Override
    public void onRecordStopCallback() {
    }
}
