/*
 * Runs the photo-answer part of one exam question. createTakePhoneExam must be called first: it
 * stores the context, exam, ids and views that every other method reads, and it builds one hidden
 * thumbnail slot per allowed photo. Taken photos are kept as a comma-joined list of file names in
 * a local status row. That list is read back into answerList and drawn into slots 0..n-1 in stored
 * order. Timer threads and a loader thread only post numbered Messages, and one Handler makes all
 * the view changes. When the upload row reaches status "1", checkAnswer signs and posts the image
 * URLs to the remote status endpoint. A server verdict then arrives through closeTakePhotoDelete
 * or openTakePhotoDelete.
 */
package com.aldetia.artplatform.ui.test;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.result.ResultV2;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.MyActivityManager;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.YouxunCredentials;
import com.aldetia.artplatform.ui.utils.YouxunKeyStore;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamPlayer;
import com.aldetia.artplatform.ui.utils.camera.CameraActivity;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.wuzy.photoviewex.PhotoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Each instance serves one question. Its fields stay empty until createTakePhoneExam runs, and
 * later calls rely on them being set.
 */
public class TakePhotoExam {
    public TestStemView testStemView;
    private Exam exam;
    private Context context;
    private RelativeLayout test_takephoto_button_layout,test_takephoto_submit_layout;
    private TextView btn_agree_high_opion, btn_text, exam_answer_count_text, alertTitleText;
    private AlertDialog dialog;
    private TakePhotoCallback callback;
    private Dialog mDialog;
    /**
     * Only setAnswer's loader thread assigns this field. deleteAllImage and setResult declare
     * locals of the same name and leave it untouched.
     */
    private String[] answertempList;
    /**
     * imageList, deleteList and layoutList run in parallel: index i is slot i, and each holds
     * exactly fileNum entries. answerList holds the stored file names, so answerList[i] is the
     * photo shown in slot i.
     */
    private ArrayList imageList,deleteList, layoutList, answerList;
    private HorizontalScrollView exam_pic_scrollview;
    private long examId;
    /**
     * Passed unchanged to CameraActivity. createTakePhoneExam sets them to "2" and "1" when the
     * question model leaves them null.
     */
    private String cameraType, cameraDefinition;
    private MP3RadioStreamPlayer player;
    private RelativeLayout select_pic_answer_text_layout;
    /**
     * maskUrl is replaced by its local file path on the first camera launch. userSignId is the
     * registration id as text; with examId it keys every status-store query and the per-question
     * log file.
     */
    private String maskUrl, userSignId;
    private Timer resubmitTimer;
    private TimerTask resubmitTask;
    /**
     * Seconds left in the resend countdown. Handler case 9 decrements it once per tick, and
     * closeResubmit puts it back to 180.
     */
    private int resubmitCount = 180;

    /**
     * Three independent timers. submitRequestTimer polls upload progress every second,
     * submitRetryTimer raises the slow-network state every 120 s, and submitButtonTimer switches
     * between the take and submit buttons every 200 ms.
     */
    private Timer submitRequestTimer;
    private TimerTask submitRequestTask;
    private Timer submitRetryTimer;
    private TimerTask submitRetryTask;
    private Timer submitButtonTimer;
    private TimerTask submitButtonTask;

    /**
     * Views of the progress dialog built by createWaitingDialogWithoutMQTT. Handler cases 8, 11
     * and 12 use them, so those messages must only arrive after that dialog exists.
     */
    TextView btn_cancel_WaitingDialog, btn_agree_WaitingDialog, progress_text;
    ProgressBar waitingDialogProgress;
    View dialog_block;
    /**
     * Builds the stem view and the answer area and appends them to the given containers. It then
     * chooses the navigation buttons from tag and the exam's openLinkAnswer, or wires direct
     * submission when submitVerify is "1". A question already approved locally has its delete
     * buttons hidden at once. tag "-1" and "2" label the button as finishing the exam; any other
     * value labels it as going to the next question.
     */
    public void createTakePhoneExam(Context context, Exam exam,
                                    RelativeLayout exam_stem_view,
                                    LinearLayout exam_bottom_view,
                                    String tag, RelativeLayout exam_button_pannel,
                                    TakePhotoCallback callback) {
        this.context = context;
        this.callback = callback;
        this.exam = exam;
        // The paper id and the exam's own id are read from the application-wide exam, not from the
        // exam parameter.
        examId = MyApplication.getInstance().getMyExam().getPaperId();
        userSignId = MyApplication.getInstance().getMyExam().getId()+"";
        maskUrl = exam.getQuestionListModel().getMaskUrl();
        cameraType = exam.getQuestionListModel().getCameraType() == null ? "2":exam.getQuestionListModel().getCameraType();
        cameraDefinition = exam.getQuestionListModel().getCameraDefinition() == null ? "1" : exam.getQuestionListModel().getCameraDefinition();
        testStemView = new TestStemView(context, exam);
        exam_stem_view.addView(testStemView.initView());
        View view = LayoutInflater.from(context).inflate(R.layout.view_test_take_photo_answer, null);
        select_pic_answer_text_layout = (RelativeLayout) view.findViewById(R.id.select_pic_answer_text_layout);
        imageList = new ArrayList();
        deleteList = new ArrayList();
        layoutList = new ArrayList();
        // The list is created only when none exists, so a list loaded earlier on this instance
        // survives a rebuild of the views.
        if(answerList==null){
            answerList = new ArrayList();
        }
        exam_pic_scrollview = (HorizontalScrollView) view.findViewById(R.id.exam_pic_scrollview);
        exam_pic_scrollview.scrollTo(0, 0);
        RelativeLayout exam_pic_single_layout = (RelativeLayout) view.findViewById(R.id.exam_pic_single_layout);
        LinearLayout exam_pic_layout = (LinearLayout) view.findViewById(R.id.exam_pic_layout);
        // Makes fileNum slots, each hidden until the Handler shows it through case 4. A fileNum of
        // zero makes no slots, and the take button then always reports the limit as reached.
        for(int i = 0 ; i < exam.getQuestionListModel().getFileNum() ;i++){
            View oneView = LayoutInflater.from(context).inflate(R.layout.exam_takephoto_item, null, false);
            oneView.setVisibility(View.GONE);
            layoutList.add(oneView);
            ImageView select_pic_image = (ImageView) oneView.findViewById(R.id.select_pic_image);
            // The view id is set to the slot index, so the click handlers recover the slot from
            // v.getId(). The delete button gets the same id for the same reason.
            select_pic_image.setId(i);
            select_pic_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, R.style.TransparentDialog);
                    View builderView = LayoutInflater.from(context).inflate(R.layout.image_zoom_dialog, null, false);
                    TextView zoom_dialog_cancel = (TextView) builderView.findViewById(R.id.zoom_dialog_cancel);
                    RelativeLayout zoom_dialog_layout = (RelativeLayout) builderView.findViewById(R.id.zoom_dialog_layout);
                    PhotoView zoom_dialog_image = (PhotoView) builderView.findViewById(R.id.zoom_dialog_image);
                    // Opens a zoom dialog showing the file for this slot, read from
                    // SAVEPATH/dir/name. answerList must have an entry at this index, which holds
                    // whenever the slot is visible.
                    Glide.with(context).load(URLUtils.SAVEPATH+"/"+MyApplication.getInstance().getMyExam().getDir()+"/"+answerList.get(v.getId())).into(zoom_dialog_image);
                    builder.setView(builderView);
                    android.app.AlertDialog dialog = builder.create();
                    zoom_dialog_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    zoom_dialog_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // The dialog is sized to the full display, and context is cast to
                    // TestBGActivity. This slot can therefore only be used inside that activity.
                    dialog.getWindow().setLayout(((TestBGActivity)context).getWindowManager().getDefaultDisplay().getWidth(), ((TestBGActivity)context).getWindowManager().getDefaultDisplay().getHeight());
                }
            });
            imageList.add(select_pic_image);
            TextView select_pic_image_delete = (TextView) oneView.findViewById(R.id.select_pic_image_delete);
            select_pic_image_delete.setId(i);
            select_pic_image_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteClicked(v.getId());
                }
            });
            deleteList.add(select_pic_image_delete);
            // When more than one photo is allowed, the slots go into the scrolling row; a single
            // slot goes into the fixed layout instead.
            if(exam.getQuestionListModel().getFileNum() > 1){
                exam_pic_layout.addView(oneView);
            }else{
                exam_pic_single_layout.addView(oneView);
            }
        }
        test_takephoto_button_layout = (RelativeLayout) view.findViewById(R.id.test_takephoto_button_layout);
        test_takephoto_button_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the camera only while fewer than fileNum photos are stored. Otherwise it
                // shows a toast saying the maximum number of photos has been reached.
                if(answerList.size()<exam.getQuestionListModel().getFileNum()){
                    picAnswerClicked(v);
                }else{
                    Tools.showToast(context, "超过最大支持拍照数");
                }
            }
        });
        exam_answer_count_text = (TextView) view.findViewById(R.id.exam_answer_count_text);

        String msg = "支持上传 "+exam.getQuestionListModel().getFileNum()+" 张照片";
        SpannableString text = new SpannableString(msg);
        // Colours only the number. For N=3 the text is 10 characters long. The first space is at
        // index 4, so the span runs from 5 to 10-3=7, covering "3" and the space after it. For
        // N=12 the span runs from 5 to 8.
        int s = msg.indexOf(" ");
        text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), s + 1, msg.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        exam_answer_count_text.setText(text);
        exam_bottom_view.addView(view);

        TextView test_takephoto_tips_text = (TextView) view.findViewById(R.id.test_takephoto_tips_text);
        // The tip is shown only when four or more photos are allowed. INVISIBLE is used rather
        // than GONE, so the layout keeps its space.
        if(exam.getQuestionListModel().getFileNum()>=4){
            test_takephoto_tips_text.setVisibility(View.VISIBLE);
        }else{
            test_takephoto_tips_text.setVisibility(View.INVISIBLE);
        }

        test_takephoto_submit_layout = (RelativeLayout) view.findViewById(R.id.test_takephoto_submit_layout);
        // Starts hidden. Only Handler case 6 reveals it, and case 6 is posted only by
        // startSubmitButtonTimer.
        test_takephoto_submit_layout.setVisibility(View.GONE);
        // Navigation buttons are built only when submission does not need verification. When
        // openLinkAnswer is "0", tags "1" and "2" use the two-button layout. Any other tag also
        // adds the one-button layout, and that layout's button gets the label. The exam object is
        // stored as the button's tag.
        if(exam.getQuestionListModel().getSubmitVerify()==null||!exam.getQuestionListModel().getSubmitVerify().equalsIgnoreCase("1")){
            View oneBtnView = null;
            String one = MyApplication.getInstance().getMyExam().getOpenLinkAnswer();
            if (one.equalsIgnoreCase("0")) {
                View v = LayoutInflater.from(context).inflate(R.layout.view_test_previos_btn_two, null);
                exam_button_pannel.addView(v);
                if (tag.equalsIgnoreCase("1")) {
                    AppCompatTextView textView = (AppCompatTextView) v.findViewById(R.id.test_button);
                    textView.setText("下一题");
                    oneBtnView = textView;
                } else if (tag.equalsIgnoreCase("2")) {
                    AppCompatTextView textView = (AppCompatTextView) v.findViewById(R.id.test_button);
                    textView.setText("完成考试");
                    oneBtnView = textView;
                } else {
                    View oneBtn = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
                    exam_button_pannel.addView(oneBtn);
                    if (tag.equalsIgnoreCase("-1")) {
                        AppCompatTextView textView = (AppCompatTextView) oneBtn.findViewById(R.id.test_button);
                        textView.setText("完成考试");
                        oneBtnView = textView;
                    } else {
                        AppCompatTextView textView = (AppCompatTextView) oneBtn.findViewById(R.id.test_button);
                        textView.setText("下一题");
                        oneBtnView = textView;
                    }
                }

                oneBtnView.setTag(exam);
            } else {
                View oneBtn = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
                exam_button_pannel.addView(oneBtn);
                if (tag.equalsIgnoreCase("-1") || tag.equalsIgnoreCase("2")) {
                    AppCompatTextView textView = (AppCompatTextView) oneBtn.findViewById(R.id.test_button);
                    textView.setText("完成考试");
                    oneBtnView = textView;
                } else {
                    AppCompatTextView textView = (AppCompatTextView) oneBtn.findViewById(R.id.test_button);
                    textView.setText("下一题");
                    oneBtnView = textView;
                }

                oneBtnView.setTag(exam);
            }
        }

        // In verified mode, tapping submit starts progress polling every second and the 120 s
        // slow-network check, then opens the progress dialog. The 200 ms button timer starts at
        // once, so the submit button appears as soon as all photos exist.
        if(exam.getQuestionListModel().getSubmitVerify()!=null&&exam.getQuestionListModel().getSubmitVerify().equalsIgnoreCase("1")){
            //直接提交
            test_takephoto_submit_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSubmitRequestTimer();
                    startSubmitRetryTimer();
                    createWaitingDialogWithoutMQTT("图片上传中");
                }
            });
            startSubmitButtonTimer();
        }

        // A localVerify of "1" means the photos were already approved. Passing nulls skips the
        // audio and the log write, but still hides every delete button and stops the timers.
        if(exam.getQuestionListModel().getLocalVerify()!=null&&exam.getQuestionListModel().getLocalVerify().equalsIgnoreCase("1")){
            closeTakePhotoDelete(null, null);
        }
    }

    /**
     * Replaces any open dialog with a progress dialog. Its bar, percentage text, buttons and block
     * overlay start hidden; Handler cases 8, 11 and 12 reveal them. Ten taps on the title dismiss
     * the dialog and stop the resend countdown. That path does not clear the dialog field.
     */
    private void createWaitingDialogWithoutMQTT(String text){
        if(dialog!=null){
            dialog.dismiss();
            dialog = null;
        }
        // A one-element array lets the anonymous click listener change the counter. A captured
        // plain local would have to be effectively final.
        final int[] count = {0};

        View dialogView = LayoutInflater.from(context).inflate(R.layout.two_btn_progress_dialog_layout, null, false);
        dialog = new AlertDialog.Builder(context).setView(dialogView).create();
        dialog.setCancelable(false);
        ImageView dialogImage = (ImageView) dialogView.findViewById(R.id.dialog_image);

        dialogImage.setImageDrawable(Tools.getThemeDrawable(context, R.attr.downloadDialogImage));

        alertTitleText = (TextView) dialogView.findViewById(R.id.alert_Title_text);
        alertTitleText.setTextSize(14);
        waitingDialogProgress = (ProgressBar) dialogView.findViewById(R.id.progressBar1);
        waitingDialogProgress.setVisibility(View.GONE);
        progress_text = (TextView) dialogView.findViewById(R.id.progress_text);
        progress_text.setVisibility(View.GONE);
        progress_text.setText("0%");
        btn_cancel_WaitingDialog = (TextView) dialogView.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel_WaitingDialog.setText("重拍");
        btn_cancel_WaitingDialog.setVisibility(View.GONE);//先屏蔽
        btn_cancel_WaitingDialog.setOnClickListener(new  View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog = null;
            }
        });
        dialog_block = dialogView.findViewById(R.id.dialog_block);
        dialog_block.setVisibility(View.GONE);
        btn_agree_WaitingDialog = (TextView) dialogView.findViewById(R.id.btn_agree_high_opion);
        btn_agree_WaitingDialog.setVisibility(View.GONE);
        btn_agree_WaitingDialog.setText("提交");
        // Submit hands control to the callback first and only then closes and forgets the dialog.
        btn_agree_WaitingDialog.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                callback.onGoodCallbackWithoutMQTT();
                dialog.dismiss();
                dialog = null;
            }
        });

        alertTitleText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // 统计连续点击的数量
                count[0] = count[0] +1;
                if (count[0] >= 10) {
                    // 连续点击10次后关闭对话框
                    dialog.dismiss();
                    closeResubmit();
                }
            }
        });
        alertTitleText.setText(text);

        dialog.show();
        // Width is 6/7 of the screen, with integer division done first. For 1080 px: 1080/7=154,
        // and 154*6=924.
        dialog.getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * One-button waiting dialog. Its "再次审核" (review again) button starts disabled and grey, and
     * the 180-second countdown run by case 9 enables it. A tap posts message 10, which resends the
     * check and restarts the countdown. The dialog field is overwritten without dismissing any
     * dialog already open.
     */
    private void createWaitingDialog(String text){
        final int[] count = {0};

        View dialogView = LayoutInflater.from(context).inflate(R.layout.one_btn_dialog_layout, null, false);
        dialog = new AlertDialog.Builder(context).setView(dialogView).create();
        dialog.setCancelable(false);
        ImageView dialogImage = (ImageView) dialogView.findViewById(R.id.dialog_image);

        dialogImage.setImageDrawable(Tools.getThemeDrawable(context, R.attr.finishDialogImage));

        alertTitleText = (TextView) dialogView.findViewById(R.id.alert_Title_text);
        btn_agree_high_opion = (TextView) dialogView.findViewById(R.id.btn_agree_high_opion);
        btn_agree_high_opion.setEnabled(false);
        btn_agree_high_opion.setTextColor(context.getResources().getColor(R.color.black));
        btn_agree_high_opion.setBackground(context.getResources().getDrawable(R.drawable.gray_shape));
        btn_agree_high_opion.setText("再次审核");
        btn_agree_high_opion.setOnClickListener(new  View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = 10;
                handler.sendMessage(msg);
            }
        });
        btn_text = (TextView) dialogView.findViewById(R.id.btn_text);
        btn_text.setVisibility(View.VISIBLE);
        // Cancelling first and resetting the count to 180 ensures only one countdown timer ever
        // ticks. startResubmitTimer does not cancel an existing timer itself.
        closeResubmit();
        startResubmitTimer();
        alertTitleText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // 统计连续点击的数量
                count[0] = count[0] +1;
                if (count[0] >= 10) {
                    // 连续点击10次后关闭对话框
                    dialog.dismiss();
                    closeResubmit();
                }
            }
        });
        alertTitleText.setText(text);

        dialog.show();
        dialog.getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The first message 12 fires 120 s after the start. Case 12 calls closeRequestTimer, which
     * cancels this timer, so each start yields at most one slow-network prompt until the user
     * retries.
     */
    private void startSubmitRetryTimer() {
        if(submitRetryTimer!=null){
            submitRetryTimer.cancel();
        }
        submitRetryTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 12;
                handler.sendMessage(msg);
            }
        };
        submitRetryTimer = new Timer();
       // Delay and period are both 120000 ms, which is two minutes.
       submitRetryTimer.schedule(submitRetryTask, 120000, 120000);
    }

    /**
     * Posts message 8 at once and then every 1000 ms. Each tick reads upload progress from the
     * local store.
     */
    private void startSubmitRequestTimer() {
        if(submitRequestTimer!=null){
            submitRequestTimer.cancel();
        }
        submitRequestTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 8;
                handler.sendMessage(msg);
            }
        };
        // A fresh Timer is created on every start, because a cancelled java.util.Timer cannot
        // accept new tasks.
        submitRequestTimer = new Timer();
        submitRequestTimer.schedule(submitRequestTask, 0, 1000);
    }

    /**
     * Stops both the progress poll and the slow-network timer and drops the references. The next
     * start therefore builds new Timer objects.
     */
    public void closeRequestTimer(){
        if(submitRequestTimer!=null){
            submitRequestTimer.cancel();
            submitRequestTimer.purge();
            submitRequestTimer = null;
        }
        if(submitRequestTask!=null){
            submitRequestTask = null;
        }
        if(submitRetryTimer!=null){
            submitRetryTimer.cancel();
            submitRetryTimer.purge();
            submitRetryTimer = null;
        }
        if(submitRetryTask!=null){
            submitRetryTask = null;
        }
    }

    /**
     * Handles an approval verdict. It plays the optional audio and, when result is non-null,
     * writes a YHPAPERGOOD line to the file named bId_userSignId_server. It then stops all polling
     * and the countdown, marks the question approved and hides every delete button so approved
     * photos cannot be removed.
     */
    public void closeTakePhotoDelete(String result, String url) {
        if(url!=null){
            autoRead(url);
        }
        if(result!=null){
            Tools.writeFileData(context, exam.getbId()+"_"+userSignId+"_server",exam.getbId()+"_YHPAPERGOOD_"+result+"_"+url);
        }
        closeRequestTimer();
        closeResubmit();
        exam.getQuestionListModel().setLocalVerify("1");
        if(deleteList!=null){
            for(int i = 0 ; i < deleteList.size() ; i++){
                TextView t = (TextView)deleteList.get(i);
                t.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles a rejection verdict. Unlike approval, the YHPAPERERR log line is always written; a
     * null error or url becomes the text "null" in it. The question is marked "0" and every delete
     * button is shown so photos can be replaced.
     */
    public void openTakePhotoDelete(String error, String url) {
        System.out.println("------------------------audioUrl is "+url);
        if(url!=null){
            autoRead(url);
        }
        Tools.writeFileData(context, exam.getbId()+"_"+userSignId+"_server",exam.getbId()+"_YHPAPERERR_"+error+"_"+url);
        closeRequestTimer();
        closeResubmit();
        exam.getQuestionListModel().setLocalVerify("0");
        if(deleteList!=null){
            for(int i = 0 ; i < deleteList.size() ; i++){
                TextView t = (TextView)deleteList.get(i);
                t.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ticks message 9 every second, starting immediately. Callers run closeResubmit first so that
     * two countdowns never run together.
     */
    private void startResubmitTimer() {
        resubmitTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 9;
                handler.sendMessage(msg);
            }
        };
        resubmitTimer = new Timer();
        resubmitTimer.schedule(resubmitTask, 0, 1000);
    }

    /**
     * Also resets the countdown to 180, even when no timer is running.
     */
    public void closeResubmit() {
        resubmitCount = 180;
        if (resubmitTimer != null) {
            resubmitTimer.cancel();
            resubmitTimer.purge();
            resubmitTimer = null;
        }
        if (resubmitTask != null) {
            resubmitTask = null;
        }
    }

    public void closeWaitDialog(){
        if(dialog!=null){
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Stops only the 200 ms button-toggle timer. The upload timers are closed by closeRequestTimer
     * and closeResubmit.
     */
    public void closeTimer(){
        if(submitButtonTimer!=null){
            submitButtonTimer.cancel();
            submitButtonTimer.purge();
            submitButtonTimer = null;
        }
        if(submitButtonTask != null){
            submitButtonTask = null;
        }
    }

    /**
     * Runs on the timer thread and reads answerList, which other threads may replace in the
     * meantime. For fileNum 3 with two photos stored, it posts 7 and the take button stays. With
     * three photos it posts 6 and the submit button replaces it.
     */
    private void startSubmitButtonTimer() {
        submitButtonTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                if(answerList.size()>=exam.getQuestionListModel().getFileNum()){
                    msg.what = 6;
                    handler.sendMessage(msg);
                }else{
                    msg.what = 7;
                    handler.sendMessage(msg);
                }
            }
        };
        submitButtonTimer = new Timer();
        submitButtonTimer.schedule(submitButtonTask, 0, 200);
    }

    /**
     * Clears the bitmap of every slot and hides it, but leaves answerList and the store untouched.
     * deleteClicked then reloads the remaining photos.
     */
    public void removeAllImage(){
        for(int i = 0 ; i < imageList.size() ;i++){
            ImageView img = (ImageView)imageList.get(i);
            img.setImageBitmap(null);
            RelativeLayout img_layout = (RelativeLayout) layoutList.get(i);
            img_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears every slot, writes an empty file list and status "0" with no uploaded answers to the
     * store, then rebuilds answerList from the re-read row. answers.get(0) requires that a row
     * already exists.
     */
    public void deleteAllImage(){
        System.out.println("-----------------imageList is "+imageList.size());
        for(int i = 0 ; i < imageList.size() ;i ++){
            ImageView img = (ImageView)imageList.get(i);
            img.setImageBitmap(null);
            RelativeLayout img_layout = (RelativeLayout) layoutList.get(i);
            img_layout.setVisibility(View.GONE);
        }
        Tools.updateNeedUploadWithExamIdAndTestId(context, examId+"", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId, "", exam.getDir());
        Tools.updateStatusWithExamIdAndTestId(context, examId+"", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId, "0", "");
        ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context, examId+"", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
        String[] answertempList = answers.get(0).getStartTime().split(",");
        ArrayList answerList = new ArrayList();
        for(int i = 0 ; i < answertempList.length ; i++){
            if(!answertempList[i].equalsIgnoreCase("")){
                answerList.add(answertempList[i]);
            }
        }
        this.answerList  = answerList;
    }

    public void picAnswerClicked(View v) {
        // The permission request is asynchronous, so without camera permission this call only
        // requests it and the camera starts on a later tap. Request code 1001 is shared by the
        // permission request and the camera start.
        if(PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) || PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)){
            // 申请相机和存储权限
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.CAMERA);
            // From Android 13 (TIRAMISU) the image-read permission is requested instead of the
            // external-storage read permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            } else {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            ActivityCompat.requestPermissions(MyActivityManager.getInstance().getCurrentActivity(), permissions.toArray(new String[0]), 1001);
            if(PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)){
                return;
            }
        }

        // An empty or null mask opens the camera with no overlay. Otherwise the field is
        // overwritten with the local path Tools returns, and later taps pass that value in again.
        // context must be an Activity, because it is cast for startMe.
        if(maskUrl!=null&&!maskUrl.equalsIgnoreCase("")){
            System.out.println("--------------CameraActivity------ not null "+maskUrl);
            maskUrl = Tools.getLocalFilepath(context, maskUrl, MyApplication.getInstance().getMyExam().getDir());
            CameraActivity.startMe((Activity) context,1001, CameraActivity.MongolianLayerType.MASK, maskUrl, cameraType, cameraDefinition);
        }else{
            System.out.println("--------------CameraActivity------ null");
            CameraActivity.startMe((Activity) context,1001, CameraActivity.MongolianLayerType.NULL, cameraType, cameraDefinition);
        }
    }
    /**
     * Asks for confirmation before deleting the photo in slot id. On confirm, it hides all slots,
     * rewrites the stored list without that entry and reloads the rest. The remaining photos shift
     * left: deleting id 1 from a,b,c leaves a in slot 0 and c in slot 1.
     */
    public void deleteClicked(int id){
        View dialogView = LayoutInflater.from(context).inflate(R.layout.two_btn_dialog_layout, null, false);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogView).create();
        dialog.setCancelable(false);
        ImageView dialogImage = (ImageView) dialogView.findViewById(R.id.dialog_image);

        dialogImage.setVisibility(View.GONE);

        TextView alertTitleText = (TextView) dialogView.findViewById(R.id.alert_Title_text);
        alertTitleText.setText("是否删除该张照片");
        TextView btn_cancel = (TextView)dialogView.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel.setText("取消");
        TextView btn_agree = (TextView)dialogView.findViewById(R.id.btn_agree_high_opion);
        btn_agree.setText("确定");
        btn_cancel.setOnClickListener(new  View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_agree.setOnClickListener(new  View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                removeAllImage();
                System.out.println("---------------delete--------------");

                deleteAnswers(context, examId, exam, id);
                ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context,examId+"", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
                setAnswer(answers.get(0).getStartTime());
            }
        });
        dialog.show();
        // -2 is the value of ViewGroup.LayoutParams.WRAP_CONTENT, so the height fits the content
        // while the width is 6/7 of the display.
        dialog.getWindow().setLayout(((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 7 * 6, -2);
    }

    /**
     * Called with the full path of a newly taken photo. Only the text after the last '/' is
     * stored: "/x/dir/p1.jpg" gives "p1.jpg", and a path with no '/' is kept whole. The new photo
     * is drawn from the full path into the last slot, index size-1, and message 5 then closes any
     * loading dialog.
     */
    public void setResult(Context context, String result) {
        System.out.println("------------------------------------setResult");
        System.out.println("-----url is "+result);
        int i = result.lastIndexOf("/");
        String str = result.substring(i+1);
        System.out.println("---fileName is "+str);
        saveAnswers(context, examId, exam,  str);
        ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context, examId+"", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
        String[] answertempList = answers.get(0).getStartTime().split(",");
        ArrayList answerList = new ArrayList();
        for(int j = 0 ; j < answertempList.length ; j++){
            if(!answertempList[j].equalsIgnoreCase("")){
                answerList.add(answertempList[j]);
            }
        }
        this.answerList  = answerList;
        Message msg = new Message();
        msg.what = 4;
        msg.arg1 = answerList.size()-1;
        msg.obj = Uri.fromFile(new File(result));
        handler.sendMessage(msg);
        Message msg2 = new Message();
        msg2.what = 5;
        handler.sendMessage(msg2);

    }
    /**
     * startTiem is the slot index to drop. The kept names are prepended while walking backwards,
     * so their order is kept and each gets a trailing comma: from a,b,c, dropping 1 gives "c," and
     * then "a,c,". The uploaded list is then filtered to entries containing a kept name, and
     * status is reset to "0".
     */
    public void deleteAnswers(Context context, long examId, Exam exam , int startTiem) {
        ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context, examId+"", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
        if (answers.size() > 0) {
            System.out.println("更新了");
            String temp = "";
            String[] answertempList = answers.get(0).getStartTime().split(",");
            ArrayList answerList = new ArrayList();
            for(int j = 0 ; j < answertempList.length ; j++){
                if(!answertempList[j].equalsIgnoreCase("")){
                    answerList.add(answertempList[j]);
                }
            }
            for(int j = answerList.size()-1; j >=0 ; j--){
                if(j!=startTiem){
                    temp = answerList.get(j)+","+temp;
                }
            }
            // trim returns a new string and the result is not assigned, so temp is stored exactly
            // as built.
            temp.trim();
            System.out.println("delete str is "+temp);

            Tools.updateNeedUploadWithExamIdAndTestId(context, examId+"", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId, temp, exam.getDir());

            // A different query, keyed by exam, sign id and question. It holds the uploaded
            // answers, which are reconciled with the remaining local names.
            ArrayList<StatusModel> uploadStatus = Tools.selectWithExamIdQusetionId(context, examId+"", userSignId, exam.getQuestionId());
            if(uploadStatus.size()>0){
                StatusModel statusModel = uploadStatus.get(0);
                String[] answerStrs = statusModel.getAnswers().split(",");
                String[] startTimes = statusModel.getStartTime().split(",");
                answerStrs = Tools.trimArray(answerStrs);
                startTimes = Tools.trimArray(startTimes);
                String finalStr = "";
                for(int j = 0 ; j < answerStrs.length ; j++){
                    for(int k = 0 ; k < startTimes.length ; k++){
                        // Entries are kept by substring match. An uploaded entry containing two
                        // remaining names is appended once for each match.
                        if(answerStrs[j].contains(startTimes[k])){
                            finalStr+=(answerStrs[j]+",");
                        }
                    }
                }
                System.out.println("------finalStr is "+finalStr);
                Tools.updateStatusWithExamIdAndTestId(context, examId+"", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId, "0", finalStr);
            }
        }
    }
    /**
     * Appends one file name to the stored list. For an existing row "a,b", the entries are trimmed
     * by Tools.trimArray and rejoined as "a,b,", then the answer is added to give "a,b,c"; a null
     * list stores just the answer. With no row, a new one is inserted. Its answer index is "-1"
     * for a negative answer count, otherwise count-1.
     */
    public void saveAnswers(Context context, long examId, Exam exam, String answer) {
        ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context,examId+"", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
        if (answers.size() > 0) {
            System.out.println("answers size is " + answers.get(0));
            System.out.println("更新了");
            String temp = "";
            String startTime = answers.get(0).getStartTime();
            if(startTime!=null){
                String[] answertempList = Tools.trimArray(startTime.split(","));
                for(int j = answertempList.length-1; j >=0 ; j--){
                    temp = answertempList[j]+","+temp;
                }
            }
            Tools.updateNeedUploadWithExamIdAndTestId(context, examId+"", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId, temp+answer, exam.getDir());
        } else {
            System.out.println("新增了");
            Tools.insertNeedUploadAnswer(context, examId+"", exam.getGroupId(), exam.getbId(), userSignId, exam.getQuestionId(),
                    exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(), exam.getAnswerCount()<0?"-1":(exam.getAnswerCount()-1)+"", answer, exam.getDir());
        }
    }

    /**
     * A null value does nothing. Otherwise a loading dialog opens, and a worker thread replaces
     * answerList and posts one message 4 per non-empty name with its slot index. Message 5 ends
     * the run and closes the dialog. More names than fileNum would make case 4 index past the slot
     * lists.
     */
    public void setAnswer(String url) {
        System.out.println("------------------------------------setAnswer");
        if(url!=null){
            mDialog = LoadDialogUtils.createLoadingDialog(context, "加载中");
            mDialog.setCancelable(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("----------- take photo ------------ url is "+ url);
                    Message msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);
                    ArrayList loadedList = new ArrayList();
                    answertempList = url.split(",");
                    for(int i = 0 ; i < answertempList.length ; i++){
                        if(!answertempList[i].equalsIgnoreCase("")){
                            loadedList.add(answertempList[i]);
                        }
                    }
                    answerList = loadedList;
                    for(int i = 0 ; i < answerList.size(); i++){
                        if(!(answerList.get(i)==null||((String)(answerList.get(i))).equalsIgnoreCase(""))){
                            String resultPath = URLUtils.SAVEPATH+"/"+MyApplication.getInstance().getMyExam().getDir()+"/"+answerList.get(i);
                            Uri uri = Uri.fromFile(new File(resultPath));
                            Message msg2 = new Message();
                            msg2.what = 4;
                            msg2.arg1 = i;
                            msg2.obj = uri;
                            handler.sendMessage(msg2);
                        }
                    }
                    Message msg3 = new Message();
                    msg3.what = 5;
                    handler.sendMessage(msg3);
                }
            }).start();
        }
    }
    /**
     * new Handler() binds to the looper of the thread that constructs this object, so all posted
     * messages run there. Every view change from Timer threads, the loader thread and the network
     * callback goes through it.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // 3 shows the placeholder text while photos load. 4 hides it, draws msg.obj into
                // slot arg1 and makes that slot visible.
                case 3:
                    select_pic_answer_text_layout.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    select_pic_answer_text_layout.setVisibility(View.GONE);
                    Glide.with(context).load(msg.obj).into((ImageView) imageList.get(msg.arg1));
                    RelativeLayout img_layout = (RelativeLayout) layoutList.get(msg.arg1);
                    img_layout.setVisibility(View.VISIBLE);
                    break;
                // Redraws the same coloured count text as createTakePhoneExam and closes the
                // loading dialog if one was opened.
                case 5:
                    String msgstr = "支持上传 "+exam.getQuestionListModel().getFileNum()+" 张照片";
                    SpannableString text = new SpannableString(msgstr);
                    int s = msgstr.indexOf(" ");
                    text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), s + 1, msgstr.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    exam_answer_count_text.setText(text);
                    if(mDialog!=null){
                        LoadDialogUtils.closeDialog(mDialog);
                    }
                    break;
                case 6:
                    test_takephoto_button_layout.setVisibility(View.GONE);
                    test_takephoto_submit_layout.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    test_takephoto_button_layout.setVisibility(View.VISIBLE);
                    test_takephoto_submit_layout.setVisibility(View.GONE);
                    break;
                // Progress is currentSize/totalSize from the store: 30/120 gives 0.25, shown as
                // 25. The bar's maximum is 120, and the text stops at "80%" until case 11 sets
                // "100%". A total of 0 makes the float division yield NaN, which casts to 0, or
                // Infinity, which casts to Integer.MAX_VALUE. Status "1" ends polling and starts
                // the status request.
                case 8:
                    ArrayList<StatusModel> answers = Tools.selectWithExamIdAndTestId(context, examId+"", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
                    if (answers.size() > 0) {
                        System.out.println("------------正在上传------------"+answers.get(0).getCurrentSize());
                        float progress = (float)(Integer.parseInt(answers.get(0).getCurrentSize())*1.0f)/(float)(Integer.parseInt(answers.get(0).getTotalSize())*1.0f);
                        waitingDialogProgress.setVisibility(View.VISIBLE);
                        waitingDialogProgress.setProgress((int) (progress * 100));
                        waitingDialogProgress.setMax(120);
                        progress_text.setVisibility(View.VISIBLE);
                        if(((int) (progress * 100))>=50){
                            progress_text.setTextColor(context.getResources().getColor(R.color.white));
                        }else{
                            progress_text.setTextColor(context.getResources().getColor(R.color.black));
                        }
                        if(((int) (progress * 100))>=80){
                            progress_text.setText("80%");
                        }else{
                            progress_text.setText(((int) (progress * 100))+"%");
                        }
                        if(answers.get(0).getStatus().equalsIgnoreCase("1")){
                            System.out.println("------------上传完成------------调用接口");
                            closeRequestTimer();
                            System.out.println("--------------- answer is "+answers.get(0).getAnswers());
                            // checkAnswer posts message 11 only after the server confirms. Until
                            // then the dialog keeps showing the upload title.
                            checkAnswer(answers);
                            alertTitleText.setText("图片上传中");
                            Tools.writeFileData(context, exam.getbId()+"_"+userSignId+"_server",exam.getbId()+"_WAITING_作品已提交，请等待老师审核");
                        }
                    }else{
                        Tools.showToast(context, "发生错误");
                    }
                    break;
                // Counts the countdown down once per second. At zero it hides the text, enables
                // the button in the active style, and closeResubmit resets the count to 180 for
                // the next round.
                case 9:
                    resubmitCount--;
                    btn_text.setText(resubmitCount + "秒后没有进行审核可以再次申请");
                    if (resubmitCount <= 0) {
                        btn_text.setVisibility(View.GONE);
                        btn_agree_high_opion.setEnabled(true);
                        btn_agree_high_opion.setTextColor(context.getResources().getColor(R.color.white));
                        btn_agree_high_opion.setBackground(context.getResources().getDrawable(R.drawable.button_shape));
                        btn_agree_high_opion.setText("再次审核");
                        closeResubmit();
                    }
                    break;
                // The countdown restarts before AGAIN_CHECK is sent, so the button stays disabled
                // for another 180 seconds.
                case 10:
                    closeResubmit();
                    startResubmitTimer();//重新计时，计时期间不能反应
                    System.out.println("-------------------------send AGAIN_CHECK");
                    WebSocketService.sendMessage(WebSocketService.AGAIN_CHECK, "",null, -1);
                    btn_agree_high_opion.setEnabled(false);
                    btn_agree_high_opion.setTextColor(context.getResources().getColor(R.color.black));
                    btn_agree_high_opion.setBackground(context.getResources().getDrawable(R.drawable.gray_shape));
                    btn_agree_high_opion.setText("再次审核");
                    btn_text.setVisibility(View.VISIBLE);
                    break;
                // The upload and status request both succeeded. The bar is filled, the retake
                // button (which only closes the dialog) and the submit button are shown, and a
                // waiting-for-teacher line is logged.
                case 11:
                    //提交成功
                    closeRequestTimer();
                    waitingDialogProgress.setProgress(100);
                    waitingDialogProgress.setMax(100);
                    progress_text.setText("100%");
                    btn_cancel_WaitingDialog.setVisibility(View.VISIBLE);
                    btn_cancel_WaitingDialog.setText("重拍");
                    btn_cancel_WaitingDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        dialog.dismiss();
                        dialog = null;
                        }
                    });
                    btn_agree_WaitingDialog.setVisibility(View.VISIBLE);
                    dialog_block.setVisibility(View.VISIBLE);
                    alertTitleText.setText("如需重新拍照，请点击重拍。\n如已完成拍照，请点击提交。");
                    Tools.writeFileData(context, exam.getbId()+"_"+userSignId+"_server",exam.getbId()+"_WAITING_老师审核中，请耐心等候");
                    break;
                // The 120 s timer fired before the upload finished. Polling is stopped, and the
                // retry button restarts both timers and hides itself, so the prompt can come back
                // two minutes later.
                case 12:
                    //提交失败---网络问题
                    closeRequestTimer();
                    alertTitleText.setText("当前上传服务器慢，请切换网络\n切换网络过程中不会造成数据丢失");
                    btn_cancel_WaitingDialog.setText("重试");
                    btn_cancel_WaitingDialog.setVisibility(View.VISIBLE);
                    btn_cancel_WaitingDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startSubmitRetryTimer();
                            startSubmitRequestTimer();
                            alertTitleText.setText("图片上传中");
                            btn_cancel_WaitingDialog.setVisibility(View.GONE);
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Sends the upload's image URLs to the status endpoint. Missing credentials show a toast and
     * close the dialog, and nothing is sent. A Retrofit client is built per call from the exam's
     * server URL. The md5 of the JSON that includes authKey travels as the signature; authKey is
     * then removed, so the key itself is not in the body.
     */
    public void checkAnswer( ArrayList<StatusModel> answers ) {
        YouxunCredentials creds;
        try {
            creds = YouxunKeyStore.forExam(MyApplication.getInstance().getMyExam());
        } catch (IllegalArgumentException e) {
            Tools.showToast(context, "考试授权信息缺失或无效，请返回报名列表刷新后重试");
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            return;
        }
        Retrofit retrofit = new Retrofit.Builder().baseUrl(MyApplication.getInstance().getMyExam().getYouXunServerInfo().getUrl())
                .addConverterFactory(GsonConverterFactory.create()).build();
        // 创建实例
        PostRequest_Interface postRequest_Interface = retrofit.create(PostRequest_Interface.class);
        Map<String,Object> params_map = new HashMap<>();
        params_map.put("authKey", creds.getKey());
        params_map.put("examId", creds.getExamId());
        params_map.put("personId", creds.getPersonId());
        params_map.put("eventType", "youyi_submit_works");
        params_map.put("imgUrls", answers.get(0).getAnswers());
        // The timestamp is part of the signed map, so two calls never produce the same signature
        // input.
        params_map.put("timeStamp", System.currentTimeMillis());
        params_map.put("clientType", MyApplication.getInstance().getMyExam().getYouXunServerInfo().getClientType());
        Gson gson = new Gson();
        String md5Str = EncryptUtils.md5(gson.toJson(params_map));
        params_map.remove("authKey");
        String jsonParams = gson.toJson(params_map);
        System.out.println("-----------jsonParams is "+jsonParams);
        // SEND_SUBMIT goes out over the WebSocket before the HTTP request, whatever the request's
        // outcome.
        WebSocketService.sendMessage(WebSocketService.SEND_SUBMIT, "cm/app/v2/person/room/status", exam, -1);
        postRequest_Interface.status(md5Str, RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonParams))
                .enqueue(new retrofit2.Callback<ResultV2>() {
                    @Override
                    public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                        // Success requires a 2xx response, a body and a true code. Any other
                        // result shows a toast and closes the dialog; no message 11 is posted, and
                        // the polling stopped in case 8 does not restart.
                        if (!response.isSuccessful() || response.body() == null || !response.body().getCode()) {
                            System.out.println("-------------stepAdd error code is "+ response.code());
                            Tools.showToast(context, "网络请求失败，请重试");
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            return;
                        }
                        System.out.println("-------------stepAdd");
                        WebSocketService.sendMessage(WebSocketService.HEART, "cm/app/v2/person/room/status success ",null, -1);
                        Message msg = new Message();
                        msg.what = 11;
                        handler.sendMessage(msg);
                    }
                    @Override
                    public void onFailure(Call<ResultV2> call, Throwable t) {
                        System.out.println("-------------stepAdd onFailure Throwable is "+ t);
                        WebSocketService.sendMessage(WebSocketService.HEART, "cm/app/v1/person/room/status onFailure " + t,null, -1);
                        Tools.showToast(context, "网络请求失败，请重试");
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                });
    }

    /**
     * Null or empty urls are ignored. Any earlier player is stopped first, so only one clip plays.
     * An IOException from starting playback is printed and otherwise ignored.
     */
    public void autoRead(String url) {
        if(url!=null&&!url.equalsIgnoreCase("")){
            try {
                stopAutoRead();
                player = new MP3RadioStreamPlayer();
                player.setUrlString(url);
                player.play();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Stops and releases the current player and forgets it. Calling this with no player does
     * nothing.
     */
    public void stopAutoRead() {
        if(player!=null){
            player.stop();
            player.release();
            player = null;
        }
    }
}
