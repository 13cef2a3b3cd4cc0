/*
 * Builds the answer area for one choice question and stores the learner's picks as they happen.
 * createSelectExam adds the stem view and one row per entry of the question's "detailsList". Each
 * row is tagged with its SelectAnswerModel and wired to radioButtonOnClicked or
 * checkboxButtonOnClicked, and a bottom button is tagged with the Exam. Each click restyles rows
 * and saves straight away through saveAnswers or saveMutilpleAnswers, which update a stored answer
 * if one matches and insert one otherwise. createSelectExam must run before any click, since it
 * sets the context, exam, examId, userSignId and lists that the handlers and savers read.
 */
package com.aldetia.artplatform.ui.test;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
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

public class SelectExam {

    private Context context;
    /**
     * The radio row currently highlighted; null until the first radio click, and it stays null for
     * checkbox questions.
     */
    private View nowSelected = null;
    private Exam exam;
    /**
     * Rows in detailsList order, filled in step with selectAnswerList so index i refers to the
     * same option in both.
     */
    private ArrayList selextViewList;
    private long examId;
    private String userSignId;
    private ArrayList selectAnswerList;
    /**
     * Rows currently ticked on a multiple-choice question, in the order they were ticked;
     * selectStr is rebuilt from this list on every click.
     */
    private ArrayList checkboxs;
    /**
     * Comma-led list of ticked bIds, for example ticking rows with bId 3 and then 7 gives ",3,7".
     */
    String selectStr;
    public TestStemView testStemView;
    public SelectExam(){}

    /**
     * upOrdown picks the bottom button text: "1" shows 下一题, "2" and "-1" show lastButtonTitle, and
     * any other value shows 下一题; openLinkAnswer decides which button layouts are inflated.
     */
    public void createSelectExam(final Context context, Exam exam, RelativeLayout relativeLayout
            , LinearLayout linearLayout, String upOrdown, RelativeLayout linearBotLayout
            , String lastButtonTitle){
        this.context = context;
        this.exam = exam;
        // examId is the paper id and userSignId the current exam's id as text; together they key
        // the stored answers read and written below.
        this.examId = MyApplication.getInstance().getMyExam().getPaperId();
        userSignId = MyApplication.getInstance().getMyExam().getId()+"";
        //存放selectAnswer的列表
        selectAnswerList = new ArrayList();
        checkboxs = new ArrayList();
        //题干
        testStemView = new TestStemView(context,exam);
        relativeLayout.addView(testStemView.initView());

        //答案部分
        ArrayList answerList = (ArrayList) exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("detailsList");
        //SelectAnswer列的列表
        selextViewList = new ArrayList();
        // Each detailsList entry is a Map, and bId is cast to Double and truncated, so 4.0 becomes
        // 4; a bId that is not a Double throws ClassCastException.
        for(int i=0;i<answerList.size();i++){
            Map selectItem = (Map)answerList.get(i);
            System.out.println("map bId is "+selectItem.get("bId"));
            View view = null;
            final SelectAnswerModel selectAnswerModel= new SelectAnswerModel();
            selectAnswerModel.setbId(((Double)selectItem.get("bId")).intValue());
            selectAnswerModel.setIsAnswer((String)selectItem.get("isAnswer"));
            selectAnswerModel.setMsg((String)selectItem.get("msg"));


            // Type code "11", compared ignoring case, gets the checkbox layout and every other
            // code the radio layout; the same test is repeated below for the click listener, so
            // layout and handler always match.
            if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11")){
                //多选题
                view = LayoutInflater.from(context).inflate(R.layout.view_test_checkbox_select_answer, null);
            }else{
                //单选
                view = LayoutInflater.from(context).inflate(R.layout.view_test_radio_select_answer, null);
            }
            // The tag carries the option model; the save methods and the selectStr loop read bId
            // back from it.
            view.setTag(selectAnswerModel);
            TextView textView =(TextView)view.findViewById(R.id.select_text_select_text);

            final TextView tv_textView =(TextView)view.findViewById(R.id.select_text_select_content);
            final RelativeLayout select_text_select_text_layout = (RelativeLayout)view.findViewById(R.id.select_text_select_text_layout);
            // The text layout has no width until the first layout pass, so the listener waits for
            // it, removes itself so it runs only once, and then passes the measured width to Tools
            // to render the option's text and images.
            select_text_select_text_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    select_text_select_text_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    System.out.println("-======-widthis "+ select_text_select_text_layout.getWidth());
                    System.out.println("-======-heightis "+ select_text_select_text_layout.getHeight());




                    Tools.textViewStrAndImageAdapterForAnswer(selectAnswerModel,
                            tv_textView,select_text_select_text_layout.getWidth(),
                            context,
                            MyApplication.getInstance().getMyExam().getDir());

                }
            });


            int pix = Tools.dip2px(context,110);
            System.out.println("-======-pixis "+ pix);


            //设置ID为选项序号i
            view.setId(i);
            //添加点击事件

                if(exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11")){

                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            checkboxButtonOnClicked(v);
                        }
                    });

                }else{
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            radioButtonOnClicked(v);
                        }
                    });

                }
            //把view添加进入布局
            linearLayout.addView(view);
            // Both lists grow together, one entry per option.
            selextViewList.add(view);
            selectAnswerList.add(selectAnswerModel);
        }

        AppCompatTextView rightBtn;
        // With openLinkAnswer "0" the two-button layout is added; for "1" or "2" its button is
        // used, otherwise a one-button layout is added below it and that button is used. Any other
        // openLinkAnswer value adds only the one-button layout.
        if(MyApplication.getInstance().getMyExam().getOpenLinkAnswer().equalsIgnoreCase("0")){
            final View bottomView = LayoutInflater.from(context).inflate(R.layout.view_test_previos_btn_two, null);
            //添加到底部布局
            linearBotLayout.addView(bottomView);
            //判断下一题还是交卷
            if(upOrdown.equalsIgnoreCase("1")){//下一题
                rightBtn = bottomView.findViewById(R.id.test_button);
                rightBtn.setText("下一题");
            }else if(upOrdown.equalsIgnoreCase("2")){ //交卷
                rightBtn = bottomView.findViewById(R.id.test_button);
                rightBtn.setText(lastButtonTitle);
            }else{//其余情况再添加单个按钮布局
                // In this case both the two-button and one-button layouts end up in
                // linearBotLayout.
                final View bottomView_btn_one = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
                linearBotLayout.addView(bottomView_btn_one);
                if(upOrdown.equalsIgnoreCase("-1")){
                    rightBtn = bottomView_btn_one.findViewById(R.id.test_button);
                    rightBtn.setText(lastButtonTitle);

                }else{
                    rightBtn = bottomView_btn_one.findViewById(R.id.test_button);
                    rightBtn.setText("下一题");
                }
            }

        }else{
            final View bottomView_btn_one = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
            linearBotLayout.addView(bottomView_btn_one);
            // Example: upOrdown "2" shows lastButtonTitle here, while "1" or "0" shows 下一题.
            if(upOrdown.equalsIgnoreCase("-1") || upOrdown.equalsIgnoreCase("2")){
                rightBtn = bottomView_btn_one.findViewById(R.id.test_button);
                rightBtn.setText(lastButtonTitle);

            }else{

                rightBtn = bottomView_btn_one.findViewById(R.id.test_button);
                rightBtn.setText("下一题");
            }
        }
        //按钮绑定当前题目
        rightBtn.setTag(exam);
    }


    /**
     * Each row's child 0 is a RelativeLayout whose child 0 is the marker ImageView and child 1 the
     * text frame; the casts depend on that structure. Clicking the already selected row resets it
     * and then highlights it again, so it stays selected and is saved again.
     */
    public void radioButtonOnClicked(View v) {
        if(nowSelected == null){
            //未点击过答案
            RelativeLayout viewgroup = (RelativeLayout) v;
            ImageView btnRadio = (ImageView) (((RelativeLayout) viewgroup.getChildAt(0)).getChildAt(0));
            btnRadio.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamSelected));
            RelativeLayout btnText = (RelativeLayout) (((RelativeLayout) viewgroup.getChildAt(0)).getChildAt(1));
            btnText.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamSelectedBG));

            nowSelected = v;
        }else{
            // The previous row goes back to the plain drawables before the new one is highlighted,
            // so only one row looks selected at a time.
            RelativeLayout viewgroupnowSelected = (RelativeLayout) nowSelected;
            ImageView btnRadio1 = (ImageView) (((RelativeLayout) viewgroupnowSelected.getChildAt(0)).getChildAt(0));

            btnRadio1.setBackground(context.getResources().getDrawable(R.drawable.unselected));
            RelativeLayout btnText1 = (RelativeLayout) (((RelativeLayout) viewgroupnowSelected.getChildAt(0)).getChildAt(1));
            btnText1.setBackground(context.getResources().getDrawable(R.drawable.alpha_white_gray_shape));


            RelativeLayout viewgroup = (RelativeLayout) v;
            ImageView btnRadio = (ImageView) (((RelativeLayout) viewgroup.getChildAt(0)).getChildAt(0));
            btnRadio.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamSelected));
            RelativeLayout btnText = (RelativeLayout) (((RelativeLayout) viewgroup.getChildAt(0)).getChildAt(1));
            btnText.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamSelectedBG));
            nowSelected = v;

        }
        //保存答案到本地
        saveAnswers(context, examId,exam,nowSelected);//保存answer到数据库
    }


    /**
     * Null before any radio click.
     */
    public View getNowSelected(){
        return nowSelected;
    }
    public void checkboxButtonOnClicked(View v) {

        // The stored status for this question is looked up; answerCount comes from the first
        // record, with a null or blank value giving 0.
        ArrayList list = Tools.selectWithExamIdQusetionId(context, "" + examId, userSignId,exam.getQuestionId());
        int answerCount = 0;
        int size = list.size();
        if (size > 0) {
            StatusModel statusModel = ((StatusModel) list.get(0));
            answerCount = (statusModel.getAnswerCount() == null || statusModel.getAnswerCount().trim().isEmpty()) ? 0 : Integer.parseInt(statusModel.getAnswerCount().trim());
        }

        //点击部分的样式变化
        if(checkboxs.size() != 0){
            // If v is already ticked, the loop reaches it, restyles it unchecked and breaks,
            // overriding any checked styling set on earlier non-matching passes. Example:
            // checkboxs [A,B], click B: pass 0 styles B checked, pass 1 styles B unchecked. If v
            // is absent it ends checked.
            for (int i = 0; i < checkboxs.size(); i++) {
                if(checkboxs.get(i).equals(v)){ //重复选择同一个答案，则取消选中
                    RelativeLayout viewgroup = (RelativeLayout) v;
                    ImageView btnBoxn = (ImageView) (((RelativeLayout) viewgroup.getChildAt(0)).getChildAt(0));
                    btnBoxn.setBackground(context.getResources().getDrawable(R.drawable.regist_check_n));
                    RelativeLayout btnBoxText = (RelativeLayout) (((RelativeLayout) viewgroup.getChildAt(0)).getChildAt(1));
                    btnBoxText.setBackground(context.getResources().getDrawable(R.drawable.alpha_white_gray_shape));
                    break;
                }else{
                    RelativeLayout viewgroup = (RelativeLayout) v;
                    ImageView btnBox = (ImageView) (((RelativeLayout) viewgroup.getChildAt(0)).getChildAt(0));
                    btnBox.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamCheckBoxSelected));
                    RelativeLayout btnBoxText = (RelativeLayout) (((RelativeLayout) viewgroup.getChildAt(0)).getChildAt(1));
                    btnBoxText.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamSelectedBG));

                }
            }
        }else{
            RelativeLayout viewgroup = (RelativeLayout) v;
            ImageView btnBox = (ImageView) (((RelativeLayout) viewgroup.getChildAt(0)).getChildAt(0));
            btnBox.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamCheckBoxSelected));
            RelativeLayout btnBoxText = (RelativeLayout) (((RelativeLayout) viewgroup.getChildAt(0)).getChildAt(1));
            btnBoxText.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamSelectedBG));
        }

        //更新已选列表
        if(checkboxs.contains(v)){
            checkboxs.remove(v);
        }else{
            checkboxs.add(v);
        }
        // Rebuilt from scratch on every click; unticking every row leaves "" and that empty string
        // is saved.
        selectStr = "";
        for(int i=0;i<checkboxs.size();i++){
            RelativeLayout viewgroup = (RelativeLayout) checkboxs.get(i);
            SelectAnswerModel selectAnswerModel = (SelectAnswerModel)viewgroup.getTag();
            selectStr +=","+selectAnswerModel.getbId();
        }

        saveMutilpleAnswers(context, examId,exam,selectStr);//保存answer到数据库

        System.out.println("selectStr  is "+selectStr);
    }
    /**
     * 保存单选答案到数据库
     * @param context 具体的activity
     * @param examId 试卷的id
     * @param exam 考试的模型
     * @param v 选中的答案view
     */
    public void saveAnswers(Context context, long examId, Exam exam,View v) {

        // A match is looked up by paper id, group id, bId, question id and user; any match is
        // updated with the row's bId, otherwise a new record is inserted.
        ArrayList list = Tools.selectWithExamIdAndTestId(context, "" + examId, exam.getGroupId(), exam.getbId(),exam.getQuestionId(), userSignId);

        System.out.println("answers size is " + list.size());
        if (list.size() > 0) {
            System.out.println("更新了");
            // v must be a row built by createSelectExam, since its tag is cast to
            // SelectAnswerModel.
            Tools.updateAnswerWithExamIdAndTestId(context, "" + examId, exam.getGroupId(), exam.getbId(),exam.getQuestionId(), userSignId, "" + ((SelectAnswerModel)v.getTag()).getbId());
        } else {
            System.out.println("新增了");
            // The stored answer count is "-1" when the exam's count is negative, otherwise one
            // less, for example 3 becomes "2".
            Tools.insertAnswer(context, "" + examId, exam.getGroupId(), exam.getbId(), userSignId, exam.getQuestionId(), exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(), (exam.getAnswerCount() < 0) ? "-1" : "" + (exam.getAnswerCount() - 1), "" + ((SelectAnswerModel)v.getTag()).getbId());
        }
    }

    /*
    * 保存多选题结果
    * @param context 具体的activity
    * @param examId 试卷的id
    * @param exam 考试的模型
    * @param str 多项结果的id组合
    *
    * */
    public void saveMutilpleAnswers(Context context, long examId, Exam exam,String str){
        // Uses the same keys as saveAnswers but stores the whole comma-joined string, so each
        // click replaces the earlier set.
        ArrayList list = Tools.selectWithExamIdAndTestId(context, "" + examId, exam.getGroupId(), exam.getbId(),exam.getQuestionId(), userSignId);

        System.out.println("answers size is " + list.size());
        if (list.size() > 0) {
            System.out.println("更新了");
            Tools.updateAnswerWithExamIdAndTestId(context, "" + examId, exam.getGroupId(), exam.getbId(),exam.getQuestionId(), userSignId, str);
        } else {
            System.out.println("新增了");
            Tools.insertAnswer(context, "" + examId, exam.getGroupId(), exam.getbId(), userSignId, exam.getQuestionId(), exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(), (exam.getAnswerCount() < 0) ? "-1" : "" + (exam.getAnswerCount() - 1), str);
        }
    }

    /**
     * 获取这道题目的所有答案模型
     * @return selectAnswerList
     */
    public ArrayList getSelectAnswerList(){
        // The list built by createSelectExam; null if that method has not run.
        return this.selectAnswerList;
    }

}
