/*
 * Builds a question-picker view for one paper. It first splits the paper's exams into runs of
 * consecutive questions that share a groupId. Each run gets a title row and then rows of numbered
 * cells, with the column count taken from the screen width. A cell's layout depends on its type
 * code and its timed display window, and the cell is marked when it matches the current exam. Its
 * progress bar is filled from matching practice scores, and a tap reports the cell's running index
 * through the callback. initView rebuilds ExamList and progressBarList on each call.
 */
package com.aldetia.artplatform.ui.practice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.progressbar.BGAProgressBar;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.model.PracitceModel;
import com.aldetia.artplatform.ui.newexam.NewExam;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PracitceRecordQuestionSelectView {

    private Context context;
    private String  dir;
    private MySignUpListResult.Data.PaperName myExam;
    /**
     * May be null, and then no cell is marked as selected.
     */
    private Exam exam;
    private PracitceRecordQuestionSelectCallback examQuestionSelectCallback;
    /**
     * Holds the NewExam groups built by initView, in question order.
     */
    private ArrayList ExamList;
    private ArrayList progressBarList;
    /**
     * Scores matched to cells by paper question id to fill each progress bar.
     */
    private ArrayList<PracitceModel> pracitceModels;

    public PracitceRecordQuestionSelectView(Context context,String dir, MySignUpListResult.Data.PaperName myExam, Exam exam,PracitceRecordQuestionSelectCallback examQuestionSelectCallback,ArrayList<PracitceModel> pracitceModels) {
        this.context = context;
        this.dir = dir;
        this.myExam = myExam;
        this.exam = exam;
        this.examQuestionSelectCallback = examQuestionSelectCallback;
        this.pracitceModels = pracitceModels;
    }

    /**
     * Grouping keeps the order of appearance. Ids 1,1,2,1 give three groups, [1,1], [2] and [1],
     * not two.
     */
    public View initView() {
        ExamList = new ArrayList();
        progressBarList = new ArrayList();
        ArrayList examModel= new ArrayList();
        // Starting at -1 makes the first question open a new run. A first groupId of "-1" joins
        // the empty run instead, with the same result.
        int groupId = -1;
        for(int i=0;i<myExam.getNewExam().getExams().size();i++) {
            // groupId is parsed as an int, so a non-numeric id throws.
            if(Integer.parseInt(myExam.getNewExam().getExams().get(i).getGroupId()) == groupId) {
                examModel.add(myExam.getNewExam().getExams().get(i));
            } else {
                if(examModel.size()>0) {
                    NewExam newExam = new NewExam();
                    // The finished run's label and id come from question i-1, the last member of
                    // that run.
                    newExam.setText(myExam.getNewExam().getExams().get(i-1).getGroupMsg());
                    newExam.setGroupId(myExam.getNewExam().getExams().get(i-1).getGroupId());
                    newExam.setExamNum(examModel.size());
                    newExam.setExamScore(0l);
                    newExam.setExams(examModel);
                    newExam.setAnswerCount(0);
                    ExamList.add(newExam);
                }
                examModel = new ArrayList();
                examModel.add(myExam.getNewExam().getExams().get(i));
                groupId = Integer.parseInt(myExam.getNewExam().getExams().get(i).getGroupId());
            }

            System.out.println("-------------------myExam.getNewExam() "+ myExam.getNewExam().getExams().get(i).getGroupMsg() );
        }

        // Flushes the last run after the loop. With no exams, ExamList stays empty and only the
        // container is returned.
        if(examModel.size()>0) {
            NewExam newExam = new NewExam();
            newExam.setText(myExam.getNewExam().getExams().get( (myExam.getNewExam().getExams().size()-1) ).getGroupMsg());
            newExam.setGroupId(myExam.getNewExam().getExams().get( (myExam.getNewExam().getExams().size()-1) ).getGroupId());
            newExam.setExamNum(examModel.size());
            newExam.setExamScore(0l);
            newExam.setExams(examModel);
            newExam.setAnswerCount(0);
            ExamList.add(newExam);
        }

        System.out.println("=========examModel=========== is "+ ExamList);
        View examQuestionSelectView = LayoutInflater.from(context).inflate(R.layout.exam_question_select_layout,null,false);
        LinearLayout linearLayout = (LinearLayout) examQuestionSelectView.findViewById(R.id.exam_question_layout);
        LinearLayout lineLayout = new LinearLayout(context);

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The column count must come out at least 1, or i%columnNumbers below divides by zero. For
        // example, if 70 dip is 210px on a 1080px-wide screen, 1080/210 = 5, and minus 1 gives 4
        // columns.
        int columnNumbers = screenWidth/ Tools.dip2px(context,70) - 1;
        // The index runs on across all groups, while the shown label i+1 restarts in each group.
        // With groups of 3 and 2, the second group's first cell shows "1" but reports 3.
        int number = 0;
        for(int eidx = 0;eidx < ExamList.size();eidx++) {

            System.out.println("=========ExamList=========== is "+ ExamList.get(eidx));
            NewExam rootNewExam = (NewExam)ExamList.get(eidx);
            View exam_question_title = (View) LayoutInflater.from(context).inflate(R.layout.exam_question_select_title, null, false);
            ((TextView)exam_question_title.findViewById(R.id.exam_question_title)).setText(((NewExam) ExamList.get(eidx)).getText());
            linearLayout.addView(exam_question_title);
            for (int i = 0;i < rootNewExam.getExams().size();i++) {
                // i restarts at 0 for each group, so every group begins on a fresh row under its
                // title.
                if(i%columnNumbers==0) {
                    lineLayout = new LinearLayout(context);
                    linearLayout.addView(lineLayout);
                }

                View item = (View) LayoutInflater.from(context).inflate(R.layout.pracitce_record_question_select_item, null, false);
                TextView examItem = (TextView) item.findViewById(R.id.exam_question_item_number);
                examItem.setText(((i+1))+"");
                //若时限题不在显示时段内，则使用未显示样式
                if(rootNewExam.getExams().get(i).getQuestionListModel().getShowStartSec() !=-1 && rootNewExam.getExams().get(i).getQuestionListModel().getShowEndSec() !=-1) {

                    // The window is measured from the start date of the application's current
                    // exam, not from myExam.
                    long examDate = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getExamStartDateVal(), "yyyy-MM-dd HH:mm:ss");
                    long showStartSec = rootNewExam.getExams().get(i).getQuestionListModel().getShowStartSec() * 1000;
                    // Offsets are seconds after that start. With a 10:00:00 start, showStartSec 60
                    // and showEndSec 300, the cell counts as shown from 10:01:00 to 10:05:00.
                    long showFinishTime = examDate + (rootNewExam.getExams().get(i).getQuestionListModel().getShowEndSec() * 1000);
                    long nowDate = System.currentTimeMillis();

                    if(nowDate < examDate + showStartSec || nowDate > showFinishTime) {
                        // Outside the window, type codes "140" and "80" swap in their own unshown
                        // layouts. Other types keep this generic unshown cell.
                        item = (View) LayoutInflater.from(context).inflate(R.layout.exam_question_select_item_unshow, null, false);
                        ((TextView)item.findViewById(R.id.exam_question_item_number)).setText((i+1)+"");

                        if(rootNewExam.getExams().get(i).getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140")) {
                            item = (View) LayoutInflater.from(context).inflate(R.layout.exam_question_select_item_guild_unshow, null, false);
                        } else if(rootNewExam.getExams().get(i).getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("80")) {
                            item = (View) LayoutInflater.from(context).inflate(R.layout.exam_question_select_item_live_unshow, null, false);
                        }
                    }
                } else {
                    // Inside the window, or for untimed questions, "140" and "80" get their own
                    // layouts and other types keep the default cell.
                    if(rootNewExam.getExams().get(i).getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140")) {
                        item = (View) LayoutInflater.from(context).inflate(R.layout.exam_question_select_item_guide, null, false);
                    } else if(rootNewExam.getExams().get(i).getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("80")) {
                        item = (View) LayoutInflater.from(context).inflate(R.layout.exam_question_select_item_live, null, false);
                    }
                }

                // Every layout chosen above must contain exam_question_selected and
                // exam_question_item_progressbar, since both are looked up unconditionally. The
                // view id is the index within the group, so ids repeat across groups.
                item.setId(i);
                if(exam != null) {
                    if (rootNewExam.getExams().get(i).getQuestionId().equalsIgnoreCase(exam.getQuestionId())) {
                        item.findViewById(R.id.exam_question_selected).setVisibility(View.VISIBLE);
                    } else {
                        item.findViewById(R.id.exam_question_selected).setVisibility(View.INVISIBLE);
                    }
                } else {
                    item.findViewById(R.id.exam_question_selected).setVisibility(View.INVISIBLE);
                }

                BGAProgressBar progressBar = (BGAProgressBar)item.findViewById(R.id.exam_question_item_progressbar);

                // A positive score fills the bar, so "0.5" counts. If several models match, the
                // last one wins, and with no match the bar is left untouched.
                for(int j = 0; j < pracitceModels.size(); j++) {
                    if(rootNewExam.getExams().get(i).getbId().equalsIgnoreCase(pracitceModels.get(j).getPaperQuestionId())) {
                        double score = Double.parseDouble(pracitceModels.get(j).getScore());
                        if(score>0) {
                            progressBar.setProgress(100);
                        } else {
                            progressBar.setProgress(0);
                        }
                    }
                }


                // The tag carries the running index for the click listener, together with the
                // question itself.
                Map map = new HashMap();
                map.put("number", number);
                number++;
                map.put("newExam", rootNewExam.getExams().get(i));

                progressBar.setTag(map);

                progressBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View examView) {

                        System.out.println("=====onclick======== is "+examView.getTag());

                            // A tap is reported only when the current exam's openQuestion is "1".
                            // Both branches make the same callback call.
                            if(MyApplication.getInstance().getMyExam().getOpenQuestion().equalsIgnoreCase("1")) {
                                if (context instanceof TestBGActivity) {

                                        examQuestionSelectCallback.onQuestionSelectCallback((Integer) ((Map) examView.getTag()).get("number"));

                                } else {
                                    examQuestionSelectCallback.onQuestionSelectCallback((Integer) ((Map) examView.getTag()).get("number"));
                                }
                            }
                    }
                });
                progressBarList.add(progressBar);
                // Weight 1.0 lets the cells and blank fillers share a row's width.
                item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                lineLayout.addView(item);
            }

            System.out.println("----------linearLayout.getChildCount() is "+lineLayout.getChildCount());
            //补齐空位
            for(int i=lineLayout.getChildCount();i<columnNumbers;i++) {
                System.out.println("-------补位 "+i);
                View blankView = (View) LayoutInflater.from(context).inflate(R.layout.exam_question_blank_item, null, false);
                blankView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                lineLayout.addView(blankView);


            }

        }
        return examQuestionSelectView;
    }

}
