/*
 * Builds a grid of numbered question cells for one exam paper and keeps their upload progress bars
 * refreshed once a second. initView groups the paper's consecutive questions by group id and adds
 * a title per group. It picks each cell's layout from its show-time window, type code and stored
 * status record, and collects each cell's progress bar, then starts the Timer, which re-reads each
 * status record and recomputes upload progress. Tapping a bar passes the question's position in
 * the paper's flat list to the callback when the exam allows it. stopTimer must be called when the
 * grid goes away, because the Timer keeps polling on its own thread until cancelled.
 */
package com.aldetia.artplatform.ui.newexam;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.progressbar.BGAProgressBar;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ExamQuestionSelectView {

    private Context context;
    private String dir;
    private MySignUpListResult.Data.PaperName myExam;
    /**
     * Question currently open, or null; its question id decides which cell shows the selected
     * marker.
     */
    private Exam exam;
    /**
     * Filled by initView with one NewExam per run of consecutive same-group questions, in paper
     * order.
     */
    private ArrayList ExamList;

    /**
     * Final progress bar of every cell, in itemIdx order; the timer task walks this list and reads
     * each bar's tag.
     */
    private ArrayList progressBarList;

    /**
     * Holds only the most recently started Timer; stopTimer cancels and clears it.
     */
    Timer countDowntimer;

    private ExamQuestionSelectCallback examQuestionSelectCallback;

    public ExamQuestionSelectView(Context context, String dir, MySignUpListResult.Data.PaperName myExam, Exam exam, ExamQuestionSelectCallback examQuestionSelectCallback) {
        this.context = context;
        this.dir = dir;
        this.myExam = myExam;
        this.exam = exam;
        this.examQuestionSelectCallback = examQuestionSelectCallback;
    }

    /**
     * Rebuilds both lists and the whole view on each call, then starts a new timer, so each call
     * needs a matching stopTimer.
     */
    public View initView() {

        ExamList = new ArrayList();
        progressBarList = new ArrayList();

        // group consecutive exams with the same group id
        int groupId = -1;

        ArrayList examNewList = new ArrayList();
        // Only adjacent questions merge: group ids 1,1,2,1 give three groups [1,1], [2], [1].
        // Group ids must parse as integers, or Integer.parseInt throws.
        for(int x=0; x<myExam.getNewExam().getExams().size(); x++) {
            if (Integer.parseInt(myExam.getNewExam().getExams().get(x).getGroupId()) == groupId) {
                examNewList.add(myExam.getNewExam().getExams().get(x));
            } else {
                if (examNewList.size() > 0) {
                    NewExam newExam = new NewExam();
                    // A group is flushed when a different id appears; its title and id come from
                    // question x-1, which is the group's last member.
                    newExam.setText(myExam.getNewExam().getExams().get(x-1).getGroupMsg());
                    newExam.setGroupId(myExam.getNewExam().getExams().get(x-1).getGroupId());
                    newExam.setExamNum(examNewList.size());
                    newExam.setExamScore(0l);
                    newExam.setExams(examNewList);
                    newExam.setAnswerCount(0);

                    ExamList.add(newExam);
                }

                // new instance
                examNewList = new ArrayList();
                // add this exam
                examNewList.add(myExam.getNewExam().getExams().get(x));
                // assignment groupid
                groupId = Integer.parseInt(myExam.getNewExam().getExams().get(x).getGroupId());
            }

            System.out.println("-------------------myExam.getNewExam() " + myExam.getNewExam().getExams().get(x).getGroupMsg());
        }

        // 处理尾部数据
        if (examNewList.size() > 0) {
            // The last run never meets a different id inside the loop, so it is flushed here using
            // the final question's title and id.
            NewExam newExam = new NewExam();
            newExam.setText(myExam.getNewExam().getExams().get(myExam.getNewExam().getExams().size()-1).getGroupMsg());
            newExam.setGroupId(myExam.getNewExam().getExams().get(myExam.getNewExam().getExams().size()-1).getGroupId());
            newExam.setExamNum(examNewList.size());
            newExam.setExamScore(0l);
            newExam.setExams(examNewList);
            newExam.setAnswerCount(0);

            ExamList.add(newExam);

        }

        System.out.println("=========examModel=========== is " + ExamList);


        View view = LayoutInflater.from(context).inflate(R.layout.exam_question_select_layout, null, false);

        LinearLayout linearLayout = view.findViewById(R.id.exam_question_layout);

        // Placeholder only; it is replaced before use because each group's first cell starts a new
        // row.
        LinearLayout horLayout = new LinearLayout(context);

        // 每行的列数
        DisplayMetrics dm;
        dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // Columns per row are the screen width divided by a 70dp cell, minus one. Example: 1080 px
        // with dip2px(70) returning 210 gives 1080/210 = 5, so 4 columns. A screen narrower than
        // two cells gives 0, and the modulo below divides by zero.
        int width = screenWidth/Tools.dip2px(context, 70);
        width = width - 1;

        // Keeps counting across groups, and grouping keeps every question in order, so it equals
        // the question's index in the paper's flat list.
        int itemIdx = 0;
        for (int x=0; x < ExamList.size(); x++) {

            System.out.println("=========ExamList=========== is " + ExamList.get(x));

            NewExam exam = (NewExam) ExamList.get(x);

            View headView = LayoutInflater.from(context).inflate(R.layout.exam_question_select_title, null, false);
            ((TextView)headView.findViewById(R.id.exam_question_title)).setText(((NewExam) ExamList.get(x)).getText());
            linearLayout.addView(headView);

            // Exam
            for (int y=0; y < exam.getExams().size(); y++) {

                // width part
                int realIdx = y % width;
                // y restarts in each group, so every group begins on a new row below its title.
                if (realIdx == 0) {
                    horLayout = new LinearLayout(context);
                    linearLayout.addView(horLayout);
                }

                // normal default exam
                View itemView = LayoutInflater.from(context).inflate(R.layout.exam_question_select_item, null, false);
                ((TextView) itemView.findViewById(R.id.exam_question_item_number)).setText((y + 1) + "");

                // 当单个试卷的下发开始秒时间与下发结束秒时间都不为空的时候
                if ((exam.getExams().get(y).getQuestionListModel().getShowStartSec() != -1) && (exam.getExams().get(y).getQuestionListModel().getShowEndSec() != -1)) {

                    long end = 0;
                    long start = 0;
                    long currentTime = 0;

                    // The show window is in epoch millis: exam start plus the question's start and
                    // end offsets in seconds. Example: exam start 10:00:00 with offsets 60 and 300
                    // makes the cell active from 10:01:00 to 10:05:00; outside that window an
                    // unshow layout is used.
                    start = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamStartDateVal(), "yyyy-MM-dd HH:mm:ss");
                    start = start + (exam.getExams().get(y).getQuestionListModel().getShowStartSec()*1000);

                    end = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamStartDateVal(), "yyyy-MM-dd HH:mm:ss");
                    end = end + (exam.getExams().get(y).getQuestionListModel().getShowEndSec()*1000);

                    currentTime = System.currentTimeMillis();

                    // 没有在试卷下发开始和结束区间
                    if( (currentTime < start) || (currentTime > end) ) {

                        // The number text is set only on this generic unshow layout; type codes
                        // 140 and 80 then swap in their own unshow layouts.
                        itemView = LayoutInflater.from(context).inflate(R.layout.exam_question_select_item_unshow, null, false);
                        ((TextView) itemView.findViewById(R.id.exam_question_item_number)).setText((y + 1) + "");

                        // if guild exam
                        if (exam.getExams().get(y).getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140")) {

                            itemView = LayoutInflater.from(context).inflate(R.layout.exam_question_select_item_guild_unshow, null, false);

                        } else if (exam.getExams().get(y).getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("80")) {
                            // if live
                            itemView = LayoutInflater.from(context).inflate(R.layout.exam_question_select_item_live_unshow, null, false);
                        }

                    }
                } else {
                    // else 下发开始秒或结束秒未设置的时候

                    // if guild exam
                    if (exam.getExams().get(y).getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140")) {

                        // Without a complete window, codes 140 and 80 switch to their own layouts;
                        // other codes keep the default cell inflated above.
                        itemView = LayoutInflater.from(context).inflate(R.layout.exam_question_select_item_guide, null, false);

                    } else if (exam.getExams().get(y).getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("80")) {
                        // if live
                        itemView = LayoutInflater.from(context).inflate(R.layout.exam_question_select_item_live, null, false);
                    }

                }

                // The view id is the index within the group, so ids repeat across groups.
                itemView.setId(y);

                // if current exam
                if (this.exam != null) {
                    // Marks the cell whose question id matches the open question, ignoring case.
                    if (exam.getExams().get(y).getQuestionId().equalsIgnoreCase(this.exam.getQuestionId())) {
                        itemView.findViewById(R.id.exam_question_selected).setVisibility(View.VISIBLE);
                    } else {
                        itemView.findViewById(R.id.exam_question_selected).setVisibility(View.INVISIBLE);
                    }
                } else {
                    itemView.findViewById(R.id.exam_question_selected).setVisibility(View.INVISIBLE);
                }

                // This bar gets the tag, click listener and progress; if the cell is swapped
                // below, the reference is replaced too.
                BGAProgressBar progressBar = itemView.findViewById(R.id.exam_question_item_progressbar);

                //--------------------------------------------------------------------------------
                // progressbar
                //--------------------------------------------------------------------------------

                String paperId = String.valueOf(myExam.getPaperId());
                String paperUserId = String.valueOf(myExam.getId());
                String questionId = exam.getExams().get(y).getQuestionId();
                String questionVer = exam.getExams().get(y).getbId();

                // Looks up the stored status by paper id, the paper-user id from myExam.getId(),
                // the question id and the bId version; only the first match is used.
                ArrayList<StatusModel> statusModelArrayList = Tools.selectWithExamIdQusetionIdWithoutAnswer(context, paperId, paperUserId, questionId, questionVer);

                System.out.println("=========list size is " + statusModelArrayList.size());

                if (statusModelArrayList.size() > 0) {

                    StatusModel statusModel = statusModelArrayList.get(0);

                    if (statusModel.getAnswers() != null) {
                        System.out.println("------------- statusModel.getAnswers() is " + statusModel.toString());

                        // check question type, and then mark answered
                        if (statusModel.getQuestionType().equalsIgnoreCase("91")) {
                            // 分切题

                            if (!statusModel.getAnswers().equalsIgnoreCase("[]") && !statusModel.getAnswers().equalsIgnoreCase("")) {
                                // For type 91, "[]" counts as unanswered as well as the empty
                                // string; other types only need a non-empty string. A full bar
                                // relies on the default maximum of 100.
                                progressBar.setProgress(100);
                            }

                        } else {
                            // 非分切
                            if (!statusModel.getAnswers().equalsIgnoreCase("")) {
                                progressBar.setProgress(100);
                            }

                        }

                    }

                    // if start time is not empty
                    if (statusModel.getStartTime() != null) {
                        // A non-blank start-time list switches the cell to the upload layout,
                        // discarding the view and bar set above, including any full-bar progress.
                        if (!statusModel.getStartTime().trim().equalsIgnoreCase("")) {

                            // change to need to upload
                            itemView = LayoutInflater.from(context).inflate(R.layout.exam_question_select_item_need_upload, null, false);
                            itemView.setId(y);
                            ((TextView) itemView.findViewById(R.id.exam_question_item_number)).setText((y + 1) + "");

                            // if current exam
                            if (this.exam != null) {
                                if (exam.getExams().get(y).getQuestionId().equalsIgnoreCase(this.exam.getQuestionId())) {
                                    itemView.findViewById(R.id.exam_question_selected).setVisibility(View.VISIBLE);
                                } else {
                                    itemView.findViewById(R.id.exam_question_selected).setVisibility(View.INVISIBLE);
                                }
                            } else {
                                itemView.findViewById(R.id.exam_question_selected).setVisibility(View.INVISIBLE);
                            }

                            progressBar = itemView.findViewById(R.id.exam_question_item_progressbar);

                            // split to array and remove empty content
                            String[] answerArr = new String[0];
                            if(statusModel.getAnswers() != null) {
                                answerArr = Tools.trimArray(statusModel.getAnswers().split(","));
                            }

                            // The bar counts parts: the maximum is the number of non-empty
                            // comma-separated start times, and the progress is the number of
                            // answers. Example: start times "a,b,c" and answers "x,y" give 2 of 3.
                            progressBar.setMax(Tools.trimArray(statusModel.getStartTime().split(",")).length);
                            progressBar.setProgress(answerArr.length);

                        }
                    }


                }

                // The click callback reads the flat position from this tag, and the timer task
                // reads back the Exam object; both look them up by these keys.
                HashMap hashMap = new HashMap();
                hashMap.put("number", itemIdx);
                hashMap.put("newExam", exam.getExams().get(y));

                progressBar.setTag(hashMap);

                itemIdx++;

                // Only the progress bar is clickable, and a tap does nothing unless the exam's
                // openQuestion flag is "1".
                progressBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        System.out.println("=====onclick======== is " + view.getTag());
                        // 判断考试是否翻卷标识，如果是"1" 则可以翻卷
                        if (MyApplication.getInstance().getMyExam().getOpenQuestion().equalsIgnoreCase("1")) {

                            // 判断当前 Context 是否为 TestBGActivity ,if TestBGActivity cancel timer task
                            if (context instanceof TestBGActivity) {
                                // Inside TestBGActivity the timer is cancelled before the callback
                                // runs; in other contexts it keeps running.
                                stopTimer();
                                examQuestionSelectCallback.onQuestionSelectCallback((Integer) ((HashMap) view.getTag()).get("number"));
                            } else {
                                // 直接翻卷
                                examQuestionSelectCallback.onQuestionSelectCallback((Integer) ((HashMap) view.getTag()).get("number"));
                            }

                        }

                    }
                });

                // Added after any swap, so the timer updates the bar that is actually on screen.
                progressBarList.add(progressBar);

                // Weight 1 shares each row's width equally among its cells.
                itemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1));

                horLayout.addView(itemView);

            }

            // 补位
            System.out.println("----------linearLayout.getChildCount() is " + horLayout.getChildCount());
            // Pads only the group's last row with blank weighted cells up to the column count, so
            // those cells stay as wide as the ones in full rows. Example: 4 columns and 6
            // questions leave 2 in the last row, so 2 blanks are added.
            for (int z=horLayout.getChildCount(); z<width; z++) {
                System.out.println("-------补位 " + z);
                // empty
                View itemView1 = LayoutInflater.from(context).inflate(R.layout.exam_question_blank_item, null, false);
                itemView1.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1));

                horLayout.addView(itemView1);

            }

        }

        // Started after progressBarList is complete, since the first run fires at once.
        startTimer();

        return view;
    }

    //--------------------------------------------------------------------------------
    // timer
    //--------------------------------------------------------------------------------
    public void stopTimer() {
        System.out.println("!!!!!!!!!=========================stop timer =======================================");

        // clear timer resources
        if (countDowntimer != null) {
            // cancel stops future runs and purge drops cancelled tasks. Clearing the field makes a
            // second call do nothing.
            countDowntimer.cancel();
            countDowntimer.purge();
            countDowntimer = null;
        }
    }


    private void startTimer() {
        System.out.println("!!!!!!!!!=========================start timer =======================================");

        // Polls every 1000 ms starting immediately, on the Timer's own thread rather than the UI
        // thread.
        countDowntimer = new Timer();
        TimerTask task = new TimerTask(){
            @Override
            public void run() {

                for (int x=0; x<progressBarList.size(); x++) {

                    // Reads back the tag set in initView; the "newExam" entry is the Exam whose
                    // ids drive the lookup.
                    HashMap map = (HashMap) ((BGAProgressBar)progressBarList.get(x)).getTag();
                    Exam exam = (Exam) map.get("newExam");

                    String paperId = String.valueOf(myExam.getPaperId());
                    String paperUserId = String.valueOf(myExam.getId());
                    String questionId = exam.getQuestionId();
                    String questionVer = exam.getbId();

                    ArrayList<StatusModel> statusModelArrayList = Tools.selectWithExamIdQusetionIdWithoutAnswer(context, paperId, paperUserId, questionId, questionVer);

                    if (statusModelArrayList.size() > 0) {

                        StatusModel statusModel = statusModelArrayList.get(0);

                        if (statusModel.getStartTime() != null) {
                            // Only cells with a non-empty start-time list are updated; the others
                            // keep the progress set in initView.
                            if (!statusModel.getStartTime().equalsIgnoreCase("")) {
                                // split to array and remove empty content
                                String[] answerArr = new String[0];
                                if(statusModel.getAnswers() != null) {
                                    answerArr = Tools.trimArray(statusModel.getAnswers().split(","));
                                }

                                String[] startArr = Tools.trimArray(statusModel.getStartTime().split(","));

                                ((BGAProgressBar)progressBarList.get(x)).setMax(100);

                                // Progress is rescaled to 0–100: each part is worth 100/parts, and
                                // finished parts count in full. Example: 4 parts with 2 answers
                                // gives 50.
                                double value = (100.0 / startArr.length) * ( (answerArr.length)*1.0 );

                                float splitPro2 = 100.0f / startArr.length;

                                // add the upload progress of the current part
                                if(Long.parseLong(statusModel.getCurrentSize()) < Long.parseLong(statusModel.getTotalSize())) {
                                    // While the current part is still uploading, its fraction of
                                    // one part's share is added. Example: 50 of 200 with 4 parts
                                    // adds 0.25 × 25 = 6.25, truncated to 6, for 56. Sizes must be
                                    // numeric strings, or Long.parseLong throws, and an exception
                                    // escaping run() ends the Timer.
                                    float per = (Long.parseLong(statusModel.getCurrentSize())*1.0f) / (Long.parseLong(statusModel.getTotalSize())*1.0f);

                                    per = per * splitPro2;
                                    ((BGAProgressBar)progressBarList.get(x)).setProgress((int)Math.ceil(value) + (int)per );
                                } else {
                                    ((BGAProgressBar)progressBarList.get(x)).setProgress((int)Math.ceil(value) );
                                }

                            }
                        }


                    }


                }

            }
        };
        countDowntimer.schedule(task, 0, 1000);
    }
}
