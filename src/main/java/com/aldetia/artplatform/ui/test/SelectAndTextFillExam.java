/*
 * Builds a choice question whose options each carry a free-text remark, and stores the answer
 * locally each time the selection or a selected row's remark changes. createSelectAndTextFillExam
 * reads detailInfo, inflates one row per option and adds the bottom button. Clicks go to
 * radioButtonOnClicked or checkboxButtonOnClicked depending on the multiple flag. Single-choice
 * state is kept in nowSelected and multiple-choice state in checkboxs, while rows keeps option
 * order so that saveAnswers can build the answer string. The create method must run first, because
 * it sets the context, exam and ids that every later call reads.
 */
package com.aldetia.artplatform.ui.test;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.model.SelectAnswerModel;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.utils.Tools;

import java.util.ArrayList;
import java.util.Map;

/**
 * A choice question where each option carries a remark to fill in (type 160, a survey). Options
 * come from detailInfo "detailsList"; detailInfo "selectType" "2" allows several choices. Each
 * row is a RelativeLayout: child 0 the option, child 1 the remark EditText. The answer is
 * "id#@#remark", several choices joined by "##@@##", saved on every change.
 */
public class SelectAndTextFillExam {

    /**
     * Joins the parts of several chosen options, e.g. "3#@#red##@@##5#@#" for option 3 with remark
     * "red" and option 5 with no remark.
     */
    private static final String ITEM_SEPARATOR = "##@@##";
    /**
     * Separates an option's bId from its remark inside one part.
     */
    private static final String REMARK_SEPARATOR = "#@#";

    private Context context;
    private Exam exam;
    /**
     * With userSignId, the exam's groupId, bId and questionId, this identifies the stored answer
     * record that saveAnswers reads and writes.
     */
    private long examId;
    private String userSignId;
    /**
     * True only when selectType reads as "2"; it picks the checkbox icons, the click handler and
     * the multi-part answer format.
     */
    private boolean multiple;
    /**
     * The single selected row in single-choice mode; it stays null until the first click, and
     * saveAnswers then saves an empty answer.
     */
    private View nowSelected = null;
    /**
     * Checked rows in multiple mode, held in click order; saveAnswers walks rows instead, so the
     * saved order follows the options.
     */
    private final ArrayList<View> checkboxs = new ArrayList<>();
    /**
     * Every row in option order, parallel to selectAnswerList.
     */
    private final ArrayList<View> rows = new ArrayList<>();
    private final ArrayList<SelectAnswerModel> selectAnswerList = new ArrayList<>();
    private TestStemView testStemView;

    public void createSelectAndTextFillExam(final Context context, Exam exam, RelativeLayout relativeLayout,
                                            LinearLayout linearLayout, String upOrdown, RelativeLayout linearBotLayout) {
        this.context = context;
        this.exam = exam;
        this.examId = MyApplication.getInstance().getMyExam().getPaperId();
        this.userSignId = MyApplication.getInstance().getMyExam().getId() + "";
        Map detailInfo = exam.getQuestionListModel().getQuestionDto().getDetailInfo();
        // String.valueOf turns a missing value into "null", which leaves the question in
        // single-choice mode.
        multiple = "2".equals(String.valueOf(detailInfo.get("selectType")));

        testStemView = new TestStemView(context, exam);
        relativeLayout.addView(testStemView.initView());

        // A missing list yields no option rows, but the stem and bottom button are still built.
        ArrayList answerList = (ArrayList) detailInfo.get("detailsList");
        if (answerList == null) {
            answerList = new ArrayList();
        }
        for (int i = 0; i < answerList.size(); i++) {
            Map selectItem = (Map) answerList.get(i);
            final SelectAnswerModel selectAnswerModel = new SelectAnswerModel();
            // bId must be present: it arrives as a Double (how Gson parses numbers into a raw
            // Map), is unboxed and truncated to an int.
            selectAnswerModel.setbId(((Double) selectItem.get("bId")).intValue());
            selectAnswerModel.setIsAnswer((String) selectItem.get("isAnswer"));
            selectAnswerModel.setMsg((String) selectItem.get("msg"));

            final View view = LayoutInflater.from(context).inflate(R.layout.view_test_select_fill_answer, null);
            view.setTag(selectAnswerModel);
            // The view id is the option's index in detailsList.
            view.setId(i);
            // The row layout is read by position: child 0 is a header RelativeLayout whose child 0
            // is the icon; setRowSelected walks the same path.
            ImageView icon = (ImageView) ((RelativeLayout) ((RelativeLayout) view).getChildAt(0)).getChildAt(0);
            icon.setBackground(context.getResources().getDrawable(multiple ? R.drawable.regist_check_n : R.drawable.unselected));

            final TextView contentText = view.findViewById(R.id.select_text_select_content);
            final RelativeLayout textLayout = view.findViewById(R.id.select_text_select_text_layout);
            // The option text and its images are sized to the layout's width, which is only known
            // after layout; the listener removes itself so the rendering happens once.
            textLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    textLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    Tools.textViewStrAndImageAdapterForAnswer(selectAnswerModel, contentText, textLayout.getWidth(),
                            context, MyApplication.getInstance().getMyExam().getDir());
                }
            });

            ((RelativeLayout) view).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole header of the row, not only the icon, toggles the selection.
                    if (multiple) {
                        checkboxButtonOnClicked(view);
                    } else {
                        radioButtonOnClicked(view);
                    }
                }
            });
            // Child 1 of the row is the remark field that answerOf reads at save time.
            EditText fillText = (EditText) ((RelativeLayout) view).getChildAt(1);
            fillText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing in an unselected row saves nothing; its text is still picked up
                    // later, because answerOf reads the EditText when the row becomes selected.
                    if (view == nowSelected || checkboxs.contains(view)) {
                        saveAnswers();
                    }
                }
            });

            linearLayout.addView(view);
            rows.add(view);
            selectAnswerList.add(selectAnswerModel);
        }

        AppCompatTextView rightBtn;
        String lastButtonTitle = "完成考试";
        // With openLinkAnswer "0", the two-button layout is added; for upOrdown "1" or "2" its
        // button gets the title, and for any other value a single-button layout is added as well
        // and that button is used. For example, "-1" adds both layouts and shows lastButtonTitle
        // on the single button.
        if (MyApplication.getInstance().getMyExam().getOpenLinkAnswer().equalsIgnoreCase("0")) {
            View bottomView = LayoutInflater.from(context).inflate(R.layout.view_test_previos_btn_two, null);
            linearBotLayout.addView(bottomView);
            if (upOrdown.equalsIgnoreCase("1")) {
                rightBtn = bottomView.findViewById(R.id.test_button);
                rightBtn.setText("下一题");
            } else if (upOrdown.equalsIgnoreCase("2")) {
                rightBtn = bottomView.findViewById(R.id.test_button);
                rightBtn.setText(lastButtonTitle);
            } else {
                View bottomViewBtnOne = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
                linearBotLayout.addView(bottomViewBtnOne);
                rightBtn = bottomViewBtnOne.findViewById(R.id.test_button);
                rightBtn.setText(upOrdown.equalsIgnoreCase("-1") ? lastButtonTitle : "下一题");
            }
        } else {
            // Otherwise only the single-button layout is added; "-1" and "2" both mean the last
            // question.
            View bottomViewBtnOne = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
            linearBotLayout.addView(bottomViewBtnOne);
            rightBtn = bottomViewBtnOne.findViewById(R.id.test_button);
            rightBtn.setText(upOrdown.equalsIgnoreCase("-1") || upOrdown.equalsIgnoreCase("2") ? lastButtonTitle : "下一题");
        }
        // No click listener is set here; the button only gets its text and the Exam as its tag.
        rightBtn.setTag(exam);
    }

    /**
     * Clicking the row that is already selected keeps it selected and saves again; there is no way
     * to clear a single choice.
     */
    public void radioButtonOnClicked(View v) {
        if (nowSelected != null && nowSelected != v) {
            setRowSelected(nowSelected, false);
        }
        setRowSelected(v, true);
        nowSelected = v;
        saveAnswers();
    }

    /**
     * Saves after each toggle, so unchecking the last checked row stores an empty answer.
     */
    public void checkboxButtonOnClicked(View v) {
        if (checkboxs.contains(v)) {
            checkboxs.remove(v);
            setRowSelected(v, false);
        } else {
            checkboxs.add(v);
            setRowSelected(v, true);
        }
        saveAnswers();
    }

    /**
     * Selected looks come from theme attributes, unselected ones from fixed drawables, the same as
     * the icon set when the row is created.
     */
    private void setRowSelected(View row, boolean selected) {
        RelativeLayout header = (RelativeLayout) ((RelativeLayout) row).getChildAt(0);
        ImageView icon = (ImageView) header.getChildAt(0);
        RelativeLayout text = (RelativeLayout) header.getChildAt(1);
        if (selected) {
            icon.setBackground(Tools.getThemeDrawable(context, multiple ? R.attr.selectExamCheckBoxSelected : R.attr.selectExamSelected));
            text.setBackground(Tools.getThemeDrawable(context, R.attr.selectExamSelectedBG));
        } else {
            icon.setBackground(context.getResources().getDrawable(multiple ? R.drawable.regist_check_n : R.drawable.unselected));
            text.setBackground(context.getResources().getDrawable(R.drawable.alpha_white_gray_shape));
        }
    }

    /**
     * Example: bId 7 with remark " a#b " is trimmed to "a#b" and gives "7#@#a＃b".
     */
    private String answerOf(View row) {
        SelectAnswerModel model = (SelectAnswerModel) row.getTag();
        String remark = ((EditText) ((RelativeLayout) row).getChildAt(1)).getText().toString().trim();
        // The separators may not appear inside a remark.
        remark = remark.replace("#", "＃");
        return model.getbId() + REMARK_SEPARATOR + remark;
    }

    /**
     * Multiple choices are kept in option order.
     */
    private void saveAnswers() {
        // Stays empty when nothing is selected, and that empty answer still overwrites any stored
        // one.
        String answer = "";
        if (multiple) {
            StringBuilder builder = new StringBuilder();
            // Example: options with bIds 1, 2, 3, where option 3 was checked before option 1, give
            // "1#@#x##@@##3#@#y", in option order.
            for (View row : rows) {
                if (checkboxs.contains(row)) {
                    if (builder.length() > 0) {
                        builder.append(ITEM_SEPARATOR);
                    }
                    builder.append(answerOf(row));
                }
            }
            answer = builder.toString();
        } else if (nowSelected != null) {
            answer = answerOf(nowSelected);
        }
        // Updates the existing record for this question and candidate, or inserts the first one.
        ArrayList<StatusModel> list = Tools.selectWithExamIdAndTestId(context, "" + examId, exam.getGroupId(), exam.getbId(),
                exam.getQuestionId(), userSignId);
        if (list.size() > 0) {
            Tools.updateAnswerWithExamIdAndTestId(context, "" + examId, exam.getGroupId(), exam.getbId(), exam.getQuestionId(),
                    userSignId, answer);
        } else {
            Tools.insertAnswer(context, "" + examId, exam.getGroupId(), exam.getbId(), userSignId, exam.getQuestionId(),
                    exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(),
                    (exam.getAnswerCount() < 0) ? "-1" : "" + (exam.getAnswerCount() - 1), answer);
        }
    }

    public ArrayList<SelectAnswerModel> getSelectAnswerList() {
        return selectAnswerList;
    }
}
