/*
 * Builds and runs a photo-answer question on an exam screen. It adds the question stem and an
 * answer area with one hidden image slot per allowed photo, opens the camera, and stores the
 * chosen file names locally as a comma-separated list. A new photo arrives through setResult,
 * which saves it with saveAnswers, reloads the list and redraws through the handler. setAnswer
 * redraws every slot from a stored list on a worker thread, and a delete runs removeAllImage,
 * deleteAnswers and then setAnswer. All view changes are numbered messages to one handler, which
 * also receives ticks from two one-second timers; createTakePhoneExam must run first because it
 * sets the context, exam, ids and slot lists every other method uses.
 */
package com.aldetia.artplatform.ui.test;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.result.BaseResult;
import com.aldetia.artplatform.ui.test.rtc.UserDataCenter;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.camera.CameraActivity;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.wuzy.photoviewex.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Holds the per-question view state and both timers, so one instance belongs to one question, and
 * its timers stay alive until closeTimer and closeRequestTimer are called.
 */
public class TakePhotoYangmeiExam {

    private Context context;

    public TestStemView testStemView;

    private RelativeLayout test_takephoto_button_layout;
    private RelativeLayout select_pic_answer_text_layout;
    private RelativeLayout test_takephoto_submit_layout;
    private TextView exam_answer_count_text;
    private long examId;
    //存储答案控件
    private ArrayList layoutList;
    /**
     * imageList and deleteList are filled in the same loop as layoutList, so index i in all three
     * lists is the same photo slot; the handler relies on this when it loads image i and then
     * shows layout i.
     */
    private ArrayList imageList;
    private ArrayList deleteList;
    /**
     * Source of the camera mask overlay; a non-empty value is replaced by its local file path each
     * time the take-photo button is pressed.
     */
    private String maskUrl;
    private String cameraType;
    private String cameraDefinition;
    /**
     * String form of the sign-up id; together with examId and the exam's group, b and question ids
     * it forms the key of every local store lookup in this class.
     */
    private String userSignId;


    private Exam exam;

    /**
     * Loading dialog created by setAnswer and closed when message 5 is handled.
     */
    private Dialog mDialog;

    /**
     * Polls the stored upload status once a second after submit is pressed, until the status reads
     * "1".
     */
    private Timer submitRequestTimer;
    private TimerTask submitRequestTask;

    /**
     * Checks once a second whether every photo slot is filled, to choose between the take-photo
     * and submit buttons.
     */
    private Timer submitButtonTimer;
    private TimerTask submitButtonTask;

    public void createTakePhoneExam(Context context, Exam exam, RelativeLayout questionLayout, LinearLayout answerLayout, String nextFlag, RelativeLayout nextBtnLayout){
        this.context = context;
        this.exam = exam;

        // The exam id used in store lookups is the paper id of the current exam, not the id of the
        // Exam argument.
        this.examId = MyApplication.getInstance().getMyExam().getPaperId();
        this.userSignId = MyApplication.getInstance().getMyExam().getId() + "" ;

        this.maskUrl = exam.getQuestionListModel().getMaskUrl();
        // When the question model gives no value, the camera type falls back to "2" and the
        // definition to "1"; both are passed unchanged to CameraActivity.
        this.cameraType = exam.getQuestionListModel().getCameraType() == null ? "2" : exam.getQuestionListModel().getCameraType();
        this.cameraDefinition = exam.getQuestionListModel().getCameraDefinition() == null ? "1" : exam.getQuestionListModel().getCameraDefinition();
        testStemView = new TestStemView(context,exam);
        View contentView5 = testStemView.initView();
        questionLayout.addView(contentView5);
        View contentView6 = LayoutInflater.from(context).inflate(R.layout.view_test_take_photo_answer, null);
        select_pic_answer_text_layout = contentView6.findViewById(R.id.select_pic_answer_text_layout);
        imageList = new ArrayList();
        deleteList = new ArrayList();
        layoutList = new ArrayList();
        // answerList has no initializer and stays null until first assigned; this guard keeps a
        // list already filled by an earlier assignment.
        if(answerList == null){
            answerList = new ArrayList();
        }
        LinearLayout imageLayout = contentView6.findViewById(R.id.exam_pic_layout);
        // Creates one slot per allowed photo, each INVISIBLE until an image is loaded into it, so
        // a question with fileNum 3 gets three slots laid out in order.
        for (int i = 0; i < exam.getQuestionListModel().getFileNum(); i++){
            View selectView = LayoutInflater.from(context).inflate(R.layout.exam_takephoto_item, null, false);
            selectView.setVisibility(View.INVISIBLE);
            layoutList.add(selectView);
            ImageView imageView = selectView.findViewById(R.id.select_pic_image);
            // Setting the id to the loop index lets the click handler use v.getId() as the slot
            // number; for example the second image has id 1 and opens answerList.get(1).
            imageView.setId(i);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, R.style.TransparentDialog);
                    View mViewLayout = LayoutInflater.from(context).inflate(R.layout.image_zoom_dialog, null,false);
                    TextView zoomDialogCancel  = (TextView)mViewLayout.findViewById(R.id.zoom_dialog_cancel);
                    RelativeLayout zoomDialogLayout  = (RelativeLayout)mViewLayout.findViewById(R.id.zoom_dialog_layout);
                    PhotoView zoomDialogImage = (PhotoView)mViewLayout.findViewById(R.id.zoom_dialog_image);
                    Glide.with(context)
                            .load(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/" + answerList.get(v.getId()))     // 加载工作
                            .into(zoomDialogImage);
                    builder.setView(mViewLayout);
                    final android.app.AlertDialog dialog = builder.create();

                    zoomDialogCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    zoomDialogLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // The context is cast to TestBGActivity here, so this view only works inside
                    // that activity. The window is resized after show() so the zoom dialog fills
                    // the whole display.
                    WindowManager m1 = ((TestBGActivity)context).getWindowManager();
                    Display d1 = m1.getDefaultDisplay();
                    WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
                    p.width = (int) (d1.getWidth());
                    p.height = (int) (d1.getHeight());
                    dialog.getWindow().setAttributes(p);
                }
            });
            imageList.add(imageView);
            TextView deleteText = selectView.findViewById(R.id.select_pic_image_delete);
            deleteText.setId(i);
            deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting clears every slot, removes the entry at this slot's index from the
                    // store, and then redraws from the stored list, so the remaining photos move
                    // up to fill the gap.
                    removeAllImage();
                    System.out.println("---------------delete--------------");
                    deleteAnswers(context, examId, exam, v.getId());
                    //update answer
                    ArrayList list = Tools.selectWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
                    // Assumes the store still holds a record for this question; its getStartTime()
                    // value is the comma-separated file list that setAnswer redraws.
                    setAnswer(((StatusModel)list.get(0)).getStartTime());
                }
            });
            deleteList.add(deleteText);
            imageLayout.addView(selectView);
        }
        test_takephoto_button_layout = contentView6.findViewById(R.id.test_takephoto_button_layout);
        test_takephoto_button_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new photo may only be taken while fewer names are stored than slots exist;
                // with fileNum 2 and two names, the toast is shown instead.
                if(answerList.size() < exam.getQuestionListModel().getFileNum()){
                    picAnswerClicked(v);
                }else{
                    Tools.showToast(context,"超过最大支持拍照数");
                }
            }
        });
        exam_answer_count_text = (TextView) contentView6.findViewById(R.id.exam_answer_count_text);
        String truth = "支持上传 " + exam.getQuestionListModel().getFileNum() + " 张照片";
        SpannableString spannableString = new SpannableString(truth);
        // The red span runs from just after the first space to length minus 3; for fileNum 4 the
        // text has length 10, giving span 5 to 7, which covers the digit and the space after it.
        int start = truth.indexOf(" ");
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), start + 1, truth.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        exam_answer_count_text.setText(spannableString);
        answerLayout.addView(contentView6);
        TextView test_takephoto_tips_text = contentView6.findViewById(R.id.test_takephoto_tips_text);
        // The tips text is shown only when four or more photos are allowed.
        if(exam.getQuestionListModel().getFileNum() >= 4){
            test_takephoto_tips_text.setVisibility(View.VISIBLE);
        }else{
            test_takephoto_tips_text.setVisibility(View.INVISIBLE);
        }
        test_takephoto_submit_layout = contentView6.findViewById(R.id.test_takephoto_submit_layout);
        // The submit button starts hidden; message 6 shows it once every slot is filled.
        test_takephoto_submit_layout.setVisibility(View.GONE);
        View contentView7 = null;
        AppCompatTextView test_button = null;
        // nextFlag "1" uses the two-button layout; "-1" uses the single-button layout with the
        // finish-exam text, and any other value uses the single button with the next-question
        // text.
        if (nextFlag.equalsIgnoreCase("1")) {
            contentView7 = LayoutInflater.from(context).inflate(R.layout.view_test_previos_btn_two, null);
            nextBtnLayout.addView(contentView7);
            test_button = (AppCompatTextView) contentView7.findViewById(R.id.test_button);
            test_button.setText("下一题");
        }else{
            contentView7 = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
            nextBtnLayout.addView(contentView7);
            if(nextFlag.equalsIgnoreCase("-1")){
                test_button = (AppCompatTextView) contentView7.findViewById(R.id.test_button);
                test_button.setText("完成考试");
            }else{
                test_button = (AppCompatTextView) contentView7.findViewById(R.id.test_button);
                test_button.setText("下一题");
            }
        }
        // The button carries the Exam as its tag so that code handling the button click can find
        // the question.
        test_button.setTag(exam);
        // The submit button and its timer are wired only when submitVerify is "1"; otherwise the
        // submit layout stays GONE.
        if(exam.getQuestionListModel().getSubmitVerify() != null && exam.getQuestionListModel().getSubmitVerify().equalsIgnoreCase("1")){
            test_takephoto_submit_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Polling starts before the dialog is built, so the status check begins at
                    // once and runs while the waiting dialog is up.
                    startSubmitRequestTimer();
                    // A one-element array, because the inner listener must change the count and
                    // Java lambdas and inner classes may only capture effectively final locals.
                    final  int[] clickCount = {0};
                    View mViewLayout = LayoutInflater.from(context).inflate(R.layout.one_btn_dialog_layout, null,false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(mViewLayout);
                    // The dialog and title are kept in fields so that closeWaitDialog can dismiss
                    // the dialog and message 8 can change the title text.
                    dialog = builder.create();
                    dialog.setCancelable(false);
                    ImageView dialogImage = (ImageView)mViewLayout.findViewById(R.id.dialog_image);
                    dialogImage.setImageDrawable(Tools.getThemeDrawable(context,R.attr.finishDialogImage));
                    alertTitleText = (TextView) mViewLayout.findViewById(R.id.alert_Title_text);
                    // ten taps on the title close the waiting dialog
                    alertTitleText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickCount[0] ++;
                            if(clickCount[0] >= 10){
                                dialog.dismiss();
                            }
                        }
                    });
                    alertTitleText.setText("请等待老师核对");
                    dialog.show();
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    int width = dm.widthPixels;
                    // The division happens before the multiplication, so a width of 1080 gives
                    // 1080/7 = 154, then 154*6 = 924 pixels.
                    dialog.getWindow().setLayout(width/7*6, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
            });
            // Starts the slot check as soon as the view is built, so the buttons reflect any
            // answers already loaded.
            startSubmitButtonTimer();
        }
        // A stored localVerify of "1" hides the delete buttons again when the question is rebuilt.
        if(exam.getQuestionListModel().getLocalVerify() != null && exam.getQuestionListModel().getLocalVerify().equalsIgnoreCase("1")){
            closeTakePhotoDelete();
        }

    }
    private AlertDialog dialog;
    private TextView alertTitleText;
    /**
     * Cancels any earlier polling first, so repeated submit taps restart a single timer instead of
     * stacking several. The first tick comes at once, then one tick every 1000 ms.
     */
    private void startSubmitRequestTimer() {
        closeRequestTimer();
        submitRequestTimer = new Timer();
        submitRequestTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                // The TimerTask runs on the timer's own thread, so it only posts message 8 and
                // leaves the store query and view updates to the handler.
                message.what = 8;
                handler.sendMessage(message);
            }
        };
        submitRequestTimer.schedule(submitRequestTask, 0, 1000);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is set to null and the next start
     * creates a new Timer.
     */
    public void closeRequestTimer() {
        if (submitRequestTimer != null) {
            submitRequestTimer.cancel();
            submitRequestTimer.purge();
            submitRequestTimer = null;
        }
        if(submitRequestTask != null){
            submitRequestTask = null;
        }
    }

    /**
     * Saves "1" as localVerify on the question model as well as hiding the buttons, so the locked
     * state survives a rebuild through createTakePhoneExam.
     */
    public void closeTakePhotoDelete(){
        exam.getQuestionListModel().setLocalVerify("1");
        if(deleteList != null){
            for(int i = 0; i < deleteList.size(); i++){
                TextView textView = (TextView)deleteList.get(i);
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reverses closeTakePhotoDelete: stores "0" as localVerify and shows every delete button
     * again.
     */
    public void openTakePhotoDelete(){
        exam.getQuestionListModel().setLocalVerify("0");
        if(deleteList != null){
            for(int i = 0; i < deleteList.size(); i++){
                TextView textView = (TextView)deleteList.get(i);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Setting the field to null makes repeated calls harmless, because the null check skips the
     * dismiss.
     */
    public void closeWaitDialog(){
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Stops the slot-check timer. startSubmitButtonTimer does not cancel an earlier timer itself,
     * so this must run before the view is dropped or rebuilt.
     */
    public void closeTimer() {
        if (submitButtonTimer != null) {
            submitButtonTimer.cancel();
            submitButtonTimer.purge();
            submitButtonTimer = null;
        }
        if(submitButtonTask != null){
            submitButtonTask = null;
        }
    }

    /**
     * Each tick compares the stored name count with fileNum; a question allowing 3 photos with 3
     * names posts 6, and with 2 names posts 7.
     */
    private void startSubmitButtonTimer() {
        submitButtonTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                if(answerList.size() >= exam.getQuestionListModel().getFileNum()){
                    message.what = 6;
                    handler.sendMessage(message);
                }else{
                    message.what = 7;
                    handler.sendMessage(message);
                }
            }
        };
        submitButtonTimer = new Timer();
        submitButtonTimer.schedule(submitButtonTask, 0, 1000);
    }

    //删除图片
    public void removeAllImage() {
        // Only the views are reset here; answerList and the store are left alone, so a caller must
        // redraw afterwards, as the delete handler does with setAnswer.
        ImageView imageView = null;
        for (int i = 0; i < imageList.size(); i++) {
            imageView = (ImageView) imageList.get(i);
            imageView.setImageBitmap(null);
            RelativeLayout relativeLayout = (RelativeLayout) layoutList.get(i);
            relativeLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void picAnswerClicked(View view) {
        // A non-empty mask opens the camera in MASK mode with the local copy of the mask; a null
        // or empty mask uses NULL mode without an overlay.
        if(maskUrl != null && (!maskUrl.equalsIgnoreCase(""))){
            System.out.println("--------------CameraActivity------ not null " + maskUrl);
            maskUrl = Tools.getLocalFilepath(context,maskUrl, MyApplication.getInstance().getMyExam().getDir());
            // The camera result goes back to the hosting activity under request code 1001.
            CameraActivity.startMe(
                    (Activity)context, 1001, CameraActivity.MongolianLayerType.MASK,
                    maskUrl,
                    cameraType, cameraDefinition
            );
        }else{
            System.out.println("--------------CameraActivity------ null");
            CameraActivity.startMe((Activity)context, 1001, CameraActivity.MongolianLayerType.NULL, cameraType,cameraDefinition);
        }
    }

    public void setResult(Context context,String url){
        System.out.println("-----url is " + url);
        // Only the last path segment is stored; for example "/x/y/p1.jpg" is saved as "p1.jpg",
        // and the full path is rebuilt later from SAVEPATH and the exam dir.
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        System.out.println("---fileName is " + fileName);
        //保存disk
        saveAnswers(context, examId, exam, fileName);
        //从数据库读取答案
        ArrayList list = Tools.selectWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
        // The list is read back from the store after saving, so answerList follows the stored
        // order and drops empty entries left by trailing commas.
        String answer = ((StatusModel)list.get(0)).getStartTime();
        //重新加载列表
        String[] tempList = answer.split(",");
        ArrayList ab = new ArrayList();
        for (int i = 0; i < tempList.length; i++){
            if(!tempList[i].equalsIgnoreCase("")){
                ab.add(tempList[i]);
            }
        }
        answerList = ab;
        Message message = new Message();
        message.what = 4;
        // The new photo is drawn into the last filled slot; with two stored names it goes into
        // slot 1. Message 5 then refreshes the count text and closes any loading dialog.
        message.arg1 = (answerList.size() - 1);
        message.obj = Uri.fromFile(new File(url));
        handler.sendMessage(message);
        Message message1 = new Message();
        message1.what = 5;
        handler.sendMessage(message1);
    }

    // 删除答案
    public void deleteAnswers(Context context,long id, Exam testId ,int number){
        //答案存入disk
        ArrayList list = Tools.selectWithExamIdAndTestId(context, id + "", testId.getGroupId(), testId.getbId(), testId.getQuestionId(), userSignId);
        if(list.size() > 0){
                System.out.println("更新了");
                String[] answerList = ((StatusModel)list.get(0)).getStartTime().split(",");
                ArrayList ab = new ArrayList();
                for (int i = 0; i < answerList.length; i ++){
                    if(!answerList[i].equalsIgnoreCase("")){
                        ab.add(answerList[i]);
                    }
                }
                String answerStr = "";
                // Rebuilds the list back to front, skipping the given index; "a,b,c" with number 1
                // becomes "a,c," with a trailing comma, which later readers drop when they filter
                // empty parts.
                for(int j = (ab.size() - 1); j >= 0; j--){
                    if(j != number){
                        answerStr = ab.get(j) + "," + answerStr;
                    }
                }
                answerStr.trim();
                System.out.println("delete str is " + answerStr);
                // Writes the shortened list back to the same record, together with the exam dir.
                Tools.updateNeedUploadWithExamIdAndTestId(context, id + "", testId.getGroupId(), testId.getbId(), testId.getQuestionId(), userSignId, answerStr, testId.getDir());
                //update status
                ArrayList statusList = Tools.selectWithExamIdQusetionId(context, id + "", userSignId, testId.getQuestionId());
                if(statusList.size() > 0){
                    StatusModel status = (StatusModel)statusList.get(0);
                    String[] answer = status.getAnswers().split(",");
                    String[] needAnswer = status.getStartTime().split(",");
                    answer = Tools.trimArray(answer);
                    needAnswer = Tools.trimArray(needAnswer);
                    String finalStr = "";
                    // Keeps each entry of getAnswers() that contains one of the remaining file
                    // names, appending it with a trailing comma, so entries for the deleted photo
                    // drop out.
                    for(int i = 0; i < answer.length; i++){
                        for(int j = 0; j < needAnswer.length; j++){
                            if(answer[i].contains(needAnswer[j])){
                                finalStr = finalStr + answer[i] + ",";
                            }
                        }
                    }
                    System.out.println("------finalStr is " + finalStr);
                    // The status is reset to "0" after a delete, so the submit polling waits until
                    // this status becomes "1" again.
                    Tools.updateStatusWithExamIdAndTestId(context, id + "", testId.getGroupId(), testId.getbId(), testId.getQuestionId(), userSignId, "0", finalStr);
                }
        }
    }

    //保存答案
    public void saveAnswers(Context context,long id, Exam testId ,String str){
        //答案存入disk
        ArrayList list = Tools.selectWithExamIdAndTestId(context, id + "", testId.getGroupId(), testId.getbId(), testId.getQuestionId(),userSignId);
        if(list.size() > 0){
            System.out.println("answers size is " + list.get(0));
            System.out.println("更新了");
            String answerStr = "";
            String answers = ((StatusModel)list.get(0)).getStartTime();
            if(answers != null){
                String[] answerList = Tools.trimArray(answers.split(","));
                // Rejoins the trimmed parts with a trailing comma so the new name can be appended
                // directly; stored "a,b" plus "c" gives "a,b,c", and a null value gives just "c".
                for(int i =(answerList.length - 1) ; i >= 0; i--){
                    answerStr = answerList[i] + "," + answerStr;
                }
            }
            Tools.updateNeedUploadWithExamIdAndTestId(context, id + "", testId.getGroupId(), testId.getbId(), testId.getQuestionId(), userSignId, answerStr + str, testId.getDir());
        }else{
            System.out.println("新增了");
            // A negative answer count is stored as "-1"; any other count is stored minus one, so a
            // count of 3 is stored as "2".
            Tools.insertNeedUploadAnswer(context, id + "", testId.getGroupId(), testId.getbId(), userSignId, testId.getQuestionId(), testId.getQuestionListModel().getQuestionVer(),
                    testId.getQuestionListModel().getQuestionDto().getTypeCode(), testId.getAnswerCount() < 0 ? "-1":(testId.getAnswerCount() - 1) + "", str, testId.getDir());
        }
    }

    public void setAnswer(String url){
        // A null list does nothing; otherwise the parsing runs on a new thread and every view
        // change is posted to the handler.
        if(url != null){
            // The dialog is kept in mDialog so that message 5, posted at the end of the worker,
            // can close it.
            mDialog = LoadDialogUtils.createLoadingDialog(this.context, "加载中");
            mDialog.setCancelable(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("----------- take photo ------------ url is " + url);
                    Message message = new Message();
                    // Message 3 shows the empty-answer text first; each message 4 hides it again,
                    // so it stays visible only when the list has no names.
                    message.what = 3;
                    handler.sendMessage(message);
                    ArrayList tempAnswers = new ArrayList();
                    answertempList = url.split(",");
                    for (int i = 0; i < answertempList.length; i++){
                        if(!answertempList[i].equalsIgnoreCase("")){
                            tempAnswers.add(answertempList[i]);
                        }
                    }
                    // answerList is replaced as a whole rather than edited, so a timer tick that
                    // reads it mid-update sees either the old list or the new one.
                    answerList = tempAnswers;
                    for(int i = 0; i < answerList.size(); i++){
                        if((String) answerList.get(i) != null && (!((String)answerList.get(i)).equalsIgnoreCase(""))){
                            String path = URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/" + answerList.get(i);
                            Uri uri = Uri.fromFile(new File(path));
                            Message message1 = new Message();
                            message1.what = 4;
                            // The slot index equals the position in the filtered list, so "a,,b"
                            // loads "a" into slot 0 and "b" into slot 1.
                            message1.arg1 = i;
                            message1.obj = uri;
                            handler.sendMessage(message1);
                        }
                    }
                    // Message 5 is posted after every image message, so the loading dialog closes
                    // only once all loads have been queued.
                    Message message1 = new Message();
                    message1.what = 5;
                    handler.sendMessage(message1);
                }
            }).start();
        }
    }

    /**
     * volatile, because this field is assigned on the setAnswer worker thread and read on the
     * timer threads and the UI thread.
     */
    private volatile ArrayList answerList;
    private String answertempList[];

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that builds this
     * object; that thread must be the UI thread for these view updates to be valid.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 3 shows the empty text, 4 loads image obj into slot arg1, 5 refreshes the count and
            // closes loading, 6 and 7 swap the take-photo and submit buttons, and 8 is one status
            // poll.
            switch (msg.what) {
                case 3:
                    select_pic_answer_text_layout.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    // Glide loads the file Uri into the slot's ImageView, and then the slot
                    // container is made visible.
                    select_pic_answer_text_layout.setVisibility(View.GONE);
                    Glide.with(context)
                            .load(msg.obj)     // 加载工作
                            .into((ImageView) imageList.get(msg.arg1));
                    RelativeLayout layout = (RelativeLayout) layoutList.get(msg.arg1);
                    layout.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    // The count text is built the same way as in createTakePhoneExam, so the red
                    // span covers the same positions.
                    String truth = "支持上传 " + exam.getQuestionListModel().getFileNum() + " 张照片";
                    SpannableString spannableString = new SpannableString(truth);
                    int start = truth.indexOf(" ");
                    spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), start + 1, truth.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    exam_answer_count_text.setText(spannableString);
                    if(mDialog != null){
                        LoadDialogUtils.closeDialog(mDialog);
                    }
                    break;
                case 6:
                    //submit可用
                    test_takephoto_button_layout.setVisibility(View.GONE);
                    // Message 6 arrives every second while the slots stay full, so the submit
                    // button stays shown and the take-photo button stays hidden.
                    test_takephoto_submit_layout.setVisibility(View.VISIBLE);

                    break;
                case 7:
                    // Shown again as soon as a delete drops the name count below fileNum.
                    test_takephoto_button_layout.setVisibility(View.VISIBLE);
                    test_takephoto_submit_layout.setVisibility(View.GONE);
                    break;
                case 8:
                    // Reads the record on the UI thread at each tick; if no record exists, the
                    // toast repeats every second because the timer keeps running.
                    ArrayList list = Tools.selectWithExamIdAndTestId(context, examId + "", exam.getGroupId(),
                            exam.getbId(), exam.getQuestionId(), userSignId);
                    if(list.size() > 0){
                        // Status "1" ends the polling before checkAnswer runs, so the answer is
                        // sent once; any other status waits for the next tick.
                        if(((StatusModel)list.get(0)).getStatus().equalsIgnoreCase("1")){
                            System.out.println("------------上传完成------------调用接口");
                            //1、停止轮训
                            closeRequestTimer();
                            System.out.println("--------------- answer is " + ((StatusModel)list.get(0)).getAnswers());
                            checkAnswer(list);
                            alertTitleText.setText("作品已提交，请等待老师核对");
                        }
                    }else{
                        Tools.showToast(context,"发生错误");
                    }
            }
        }
    };

    public void checkAnswer(ArrayList<StatusModel> list) {
        // The request is signed with the current millisecond time. The MD5 of token plus time, cut
        // to its first 16 characters, is the key for both the response converter and the AES body.
        String time = System.currentTimeMillis() + "";
        String security1 = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + time);
        String key  = security1.substring(0,16);
        // 生成Retrofit
        Retrofit retrofit = new Retrofit
                .Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory( CustomGsonConverterFactory.create(key))
                .build();
        // A new Retrofit client is built on every call, because the converter depends on the
        // per-call key.
        PostRequest_Interface request = retrofit .create(PostRequest_Interface.class);
        //body中的参数
        Map params = new HashMap<>();
        // Answers are sent as stored in getAnswers() of the first record, alongside the user,
        // paper, sign-up and question ids.
        params.put("uid", Tools.getLoginUser(context).getId());
        params.put("paperId", MyApplication.getInstance().getMyExam().getPaperId());
        params.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        params.put("paperQuestionId", exam.getbId());
        params.put("answerVal", list.get(0).getAnswers());
        //考试ID
        params.put("youxunExamId", UserDataCenter.getInstance().getExamData().getId());
        params.put("youxunPersonId", UserDataCenter.getInstance().getPersonData().getId());
        //转为JSON
        String jsonParams = new Gson().toJson(params);
        // Prints the JSON before encryption; only the AES form produced by JsonToAesParams goes
        // into the request body.
        System.out.println("-----------jsonParams is " + jsonParams);

        // The submit event goes over the WebSocket before the HTTP request is queued, so it is
        // sent even if the request fails.
        WebSocketService.sendMessage(WebSocketService.SEND_SUBMIT, " /api/app/paper/question/checkAnswer", exam, -1);
        // The signature uses the same time value as the key, so the server receives a matching
        // time header.
        String tempSignature = Tools.getSignature(context,time);
        // 创建RequestBody，传递参数JSON串
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonParams, key));
        Call<BaseResult> call1 = request.checkAnswer(
                Tools.getLoginUser(context).getToken(),
                URLUtils.APP_NAME,
                URLUtils.AccessKeyId,
                URLUtils.ENV,
                Tools.getVersionName(context),
                time,
                tempSignature,
                requestBody
        );
        // Both callbacks only send a HEART message over the WebSocket; the response body is not
        // read, and the waiting dialog stays open until closeWaitDialog or ten taps on its title.
        call1.enqueue(new retrofit2.Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, final Response<BaseResult> response) {
                System.out.println("-------------stepAdd");
                WebSocketService.sendMessage(WebSocketService.HEART, "/api/app/paper/question/checkAnswer success ", null, -1);
            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                WebSocketService.sendMessage(WebSocketService.HEART, "/api/app/paper/question/checkAnswer onFailure "+t, null, -1);
            }
        });
    }
}
