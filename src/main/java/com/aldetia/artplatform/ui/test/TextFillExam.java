/*
 * Builds a fill-in-the-blank question screen: the stem view, one input per entry in the question's
 * "blankList", a trailing spacer view and a next or finish button chosen by flags. After every
 * edit, the text of all blanks is joined with "#@#" and stored through saveAnswers, which updates
 * the stored answer row or inserts a new one. setAnswer does the reverse, splitting a stored
 * string back into the inputs. createTextFillExam must run first, because it sets answerContent,
 * examId and userSignId, which the other methods read.
 */
package com.aldetia.artplatform.ui.test;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.utils.Tools;

import java.util.ArrayList;
import java.util.Map;

public class TextFillExam {

    private Context context;
    private ArrayList selectAnswerList;

    public TestStemView testStemView;
    private Exam exam;

    private long examId;
    private String userSignId;

    public void createTextFillExam(Context context, Exam exam, RelativeLayout stemLayout,
                                          LinearLayout answerContent, String questionFlag, RelativeLayout buttonLayout){
        this.context = context;
        this.selectAnswerList = new ArrayList();
        this.exam = exam;
        this.examId = MyApplication.getInstance().getMyExam().getPaperId();
        this.userSignId = MyApplication.getInstance().getMyExam().getId() + "";
        // Kept so the watchers and setAnswer can reach every blank by child index.
        this.answerContent = answerContent;

        testStemView = new TestStemView(context, exam);
        stemLayout.addView(testStemView.initView());


        Map detailMap = exam.getQuestionListModel().getQuestionDto().getDetailInfo();

        System.out.println("detailMap is " + detailMap);
        // Only the list's size is read; it decides how many inputs are created.
        ArrayList answerList = (ArrayList) detailMap.get("blankList");

        if (answerList != null) {
            for (int i = 0; i < answerList.size(); i++) {
                View view = LayoutInflater.from(context).inflate(R.layout.view_test_fill_answer, null);
                EditText editText = view.findViewById(R.id.select_text_fill_editText);
                editText.setHint("请输入答案" + (i+1));
                // The tag is the blank's index and is used only in the log output.
                editText.setTag(i);
                editText.addTextChangedListener(new TextWatcher(){

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        System.out.println("tag是++++: "  + editText.getTag());

                        String tempStr = "";
                        // Stops one short of the child count to skip the spacer view added after
                        // the loop; by the time any edit fires, that spacer is the last child.
                        for(int j = 0; j < (answerContent.getChildCount()-1); j++) {
                            String editText1 =  ((EditText) answerContent.getChildAt(j).findViewById(R.id.select_text_fill_editText)).getText().toString();
                            System.out.println("editText1 is " +editText1);
                            if(editText1.equalsIgnoreCase("")){
                                // An empty blank becomes a single space, so its slot stays in
                                // place when setAnswer splits the string.
                                tempStr = tempStr + " #@#";
                            }
                            else {
                                tempStr = tempStr + editText1 + "#@#";

                            }
                        }
                        System.out.println("tempStr is " + tempStr);
                        // Drops the trailing separator. Blanks "a" and "" give "a#@# #@#", which
                        // becomes "a#@# ".
                        tempStr = tempStr.substring(0, tempStr.length() - 3);
                        saveAnswers(context, examId, exam, tempStr);
                    }

                });
                answerContent.addView(view);
            }
        } else {
            Tools.showToast(context, "题目有问题");
        }


        System.out.println("answerList is " + selectAnswerList.toString());


        // Added after all blanks, so it is always the last child that the watcher loop leaves out.
        View view = LayoutInflater.from(context).inflate(R.layout.view_test_radio_select_blank, null);
        answerContent.addView(view);

        AppCompatTextView button;
        // When the flag is "0", a two-button layout is used: flag "1" labels its button next and
        // "2" labels it finish. Any other flag adds a one-button layout as well, labelled finish
        // for "-1" and next otherwise.
        if(MyApplication.getInstance().getMyExam().getOpenLinkAnswer().equalsIgnoreCase("0")) {
            View view2 = LayoutInflater.from(context).inflate(R.layout.view_test_previos_btn_two, null);
            buttonLayout.addView(view2);
            if(questionFlag.equalsIgnoreCase("1")){
                button = view2.findViewById(R.id.test_button);
                button.setText("下一题");
            }
            else if(questionFlag.equalsIgnoreCase("2")){
                button = view2.findViewById(R.id.test_button);
                button.setText("完成考试");
            }
            else{
                View view3 = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
                buttonLayout.addView(view3);
                if(questionFlag.equalsIgnoreCase("-1")){
                    button = view3.findViewById(R.id.test_button);
                    button.setText("完成考试");
                }
                else{
                    button = view3.findViewById(R.id.test_button);
                    button.setText("下一题");
                }
            }

        } else {
            // With any other setting, only the single-button layout is used, labelled finish for
            // flags "-1" and "2" and next otherwise.
            View view2 = LayoutInflater .from(context).inflate(R.layout.view_test_btn_one, null);
            buttonLayout.addView(view2);
            if(questionFlag.equalsIgnoreCase("-1") || questionFlag.equalsIgnoreCase("2")){
                button = view2.findViewById(R.id.test_button);
                button.setText("完成考试");
            }
            else{
                button = view2.findViewById(R.id.test_button);
                button.setText("下一题");
            }
        }
        // The chosen button carries the Exam as its tag.
        button.setTag(exam);
    }

    public void setAnswer(String answer){
        // "a#@# " splits into "a" and " ", and the space then clears the second input. The
        // children are read by position, so the string must not hold more segments than there are
        // inputs.
        String[] answerList = answer.split("#@#");
        System.out.println("answer size is " + answerList.length);
        for(int i = 0; i < answerList.length; i++) {
            EditText editText = answerContent.getChildAt(i).findViewById(R.id.select_text_fill_editText);
            if(answerList[i].equalsIgnoreCase(" ")) {

                editText.setText("");
            }
            else{
                editText.setText(answerList[i]);
            }
        }
    }

    private LinearLayout answerContent;

    public void saveAnswers(Context context, long examId, Exam exam, String answer) {


        // Looks up rows for this paper, group, b id, question and signed-in id; any match means
        // the answer already exists and is overwritten.
        ArrayList answers = Tools.selectWithExamIdAndTestId(context, examId + "",
                exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
        System.out.println("answers size is " + answers.size() );
        if(answers.size() > 0){
            System.out.println("更新了");
            Tools.updateAnswerWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(),
                    exam.getQuestionId(), userSignId, answer);
        }
        else{
            System.out.println("新增了");
            // For a new row, the stored value is the answer count minus one: 3 stores "2", while 0
            // and negative counts store "-1".
            Tools.insertAnswer(context, examId + "", exam.getGroupId(),
                    exam.getbId(), userSignId, exam.getQuestionId(),
                    exam.getQuestionListModel().getQuestionVer(),
                    exam.getQuestionListModel().getQuestionDto().getTypeCode(),
                ((exam.getAnswerCount() < 0) ? "-1" : exam.getAnswerCount() - 1 + ""), answer
            );
        }
    }
}
