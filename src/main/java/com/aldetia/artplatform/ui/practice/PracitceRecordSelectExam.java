/*
 * Builds and drives the options of a single- or multiple-choice question when replaying a practice
 * record. createSelectExam must run first, because it fills the shared fields that the click
 * handlers, the save methods and setRightAnswer all read: context, exam, paper and candidate ids,
 * and option views and models. Each option view carries its SelectAnswerModel as a tag, so
 * handlers get the option's bId back from the clicked view. The radio and checkbox handlers only
 * restyle rows and track the selection in memory. saveAnswers and saveMutilpleAnswers write an
 * answer row through Tools, updating an existing row or inserting a new one.
 */
package com.aldetia.artplatform.ui.practice;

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
import com.aldetia.artplatform.ui.test.TestStemView;
import com.aldetia.artplatform.ui.utils.Tools;

import java.util.ArrayList;
import java.util.Map;

/**
 *
 * 单选和多选题
 */
public class PracitceRecordSelectExam {
    //当前选中view 单选时候存储
    private View nowSelected = null;

    //多选时候使用
    String selectStr;
    /**
     * Option views currently ticked, in the order they were clicked; checkboxButtonOnClicked
     * toggles membership and builds selectStr from this order.
     */
    private ArrayList checkboxs;
    /**
     * Every option view in display order, at the same index as its model in selectAnswerList;
     * setRightAnswer walks it to mark correct options.
     */
    private ArrayList selextViewList;//正确答案变色


    //当前 activity
    private Context context;

    //存储食考生主键Id
    private String userSignId;

    //试卷id
    private long examId;

    /**
     * Stem view created by createSelectExam and added to the stem holder before any option rows.
     */
    public TestStemView testStemView;
    //试题数据模型
    private Exam exam;

    //option 情况
    private ArrayList selectAnswerList;

    /**
     * Must be called before any other method, since it sets the fields they read. Paper id and
     * candidate id come from the application's current exam, and the candidate id is kept as a
     * string.
     */
    public void createSelectExam(Context ctx, Exam ex, RelativeLayout relativeStemLayoutHolder, LinearLayout option_container, String btnType, RelativeLayout option_btn_container){
        context = ctx;
        exam = ex;
        examId = MyApplication.getInstance().getMyExam().getPaperId();
        userSignId = MyApplication.getInstance().getMyExam().getId() + "";
        selectAnswerList = new ArrayList();
        checkboxs = new ArrayList();

        //题干
        testStemView = new TestStemView(context, ex);
        relativeStemLayoutHolder.addView(testStemView.initView());


        // Each entry of detailsList is one option map with bId, isAnswer and msg keys; the
        // unchecked cast means a value of another type fails only when it is read below.
        ArrayList<Map> detailList = (ArrayList<Map>)ex.getQuestionListModel().getQuestionDto().getDetailInfo().get("detailsList");
        selextViewList = new ArrayList();
        for(int i = 0; i < detailList.size(); i++){
            final Map map = detailList.get(i);
            System.out.println("map bId is " + map.get("bId"));
            final SelectAnswerModel selectAnswerModel = new SelectAnswerModel();
            // bId must arrive in the map as a Double and is truncated to int; any other type
            // throws ClassCastException here.
            selectAnswerModel.setbId(((Double)map.get("bId")).intValue());
            selectAnswerModel.setIsAnswer((String)map.get("isAnswer"));
            selectAnswerModel.setMsg((String)map.get("msg"));


            View view;

            // Type code "11" gets the checkbox row layout; every other code gets the radio row
            // layout. Both layouts must expose the view ids looked up below.
            if(ex.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11")){
                view = LayoutInflater.from(context).inflate(R.layout.view_test_checkbox_select_answer, null);
            }else{
                view = LayoutInflater.from(context).inflate(R.layout.view_test_radio_select_answer, null);
            }

            // The tag is how the click handlers, save methods and setRightAnswer get back to this
            // option's model.
            view.setTag(selectAnswerModel);
            TextView no_text = view.findViewById(R.id.select_text_select_text);
            TextView select_content_text = view.findViewById(R.id.select_text_select_content);
            final RelativeLayout select_text_select_text_layout = view.findViewById(R.id.select_text_select_text_layout);
            // The layout width is zero until the row has been laid out, so rendering the option
            // text and images waits for the first global layout pass.
            select_text_select_text_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the rendering runs once, even though later layout passes
                    // would fire the listener again.
                    select_text_select_text_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    System.out.println("-======-widthis " + select_text_select_text_layout.getWidth()); // Width is available now
                    System.out.println("-======-heightis " + select_text_select_text_layout.getHeight());

                    Tools.textViewStrAndImageAdapterForAnswer(selectAnswerModel, select_content_text, select_text_select_text_layout.getWidth() ,context, MyApplication.getInstance().getMyExam().getDir());
                }
            });



            int pix = Tools.dip2px(context, 110F);
            System.out.println("-======-pixis " + pix);
            // Ids run from 0 to n-1 in option order.
            view.setId(i);

            //记录view
            option_container.addView(view);
            // The view and the model are added at the same index, which keeps the two lists
            // aligned.
            selextViewList.add(view);
            selectAnswerList.add(selectAnswerModel);
        }
        AppCompatTextView nextButton;
        // When openLinkAnswer is "0", the two-button layout is added; btnType "1" labels its
        // button as next question and "2" as back to list. For any other btnType, a one-button
        // layout is added as well and its button is labelled instead: back to list for "-1", next
        // question otherwise.
        if(MyApplication.getInstance().getMyExam().getOpenLinkAnswer().equalsIgnoreCase("0")){
            View two = LayoutInflater.from(context).inflate(R.layout.view_test_previos_btn_two, null);
            option_btn_container.addView(two);
            if(btnType.equalsIgnoreCase("1")){

                 nextButton = two.findViewById(R.id.test_button);
                 nextButton.setText("下一题");
            }else if(btnType.equalsIgnoreCase("2")){

                nextButton = two.findViewById(R.id.test_button);
                nextButton.setText("返回列表");
            }else{
                View one = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
                option_btn_container.addView(one);
                if(btnType.equalsIgnoreCase("-1")){

                     nextButton = one.findViewById(R.id.test_button);
                     nextButton.setText("返回列表");
                }else{

                     nextButton = one.findViewById(R.id.test_button);
                     nextButton.setText("下一题");
                }

            }
        }else{

            // Otherwise only the one-button layout is used: btnType "2" or "-1" gives back to
            // list, while "1" or "0" gives next question.
            View one = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
            option_btn_container.addView(one);
            if(btnType.equalsIgnoreCase("-1") || btnType.equalsIgnoreCase("2") ){

                 nextButton = one.findViewById(R.id.test_button);
                nextButton.setText("返回列表");
            }else{
                nextButton = one.findViewById(R.id.test_button);
                nextButton.setText("下一题");

            }

        }
        // The labelled button is tagged with this exam; no click listener is attached here.
        nextButton.setTag(exam);

    }

    /**
     *  单选按钮触发事件
     * @param relativeLayout
     */
    public void radioButtonOnClicked(View relativeLayout){

       // Child 0 of the row is a RelativeLayout whose child 0 is the marker ImageView and whose
       // child 1 is the text container; these casts throw if the layout changes that shape. On the
       // first click, only the clicked row is highlighted.
       if(nowSelected == null){
           RelativeLayout rl = (RelativeLayout) relativeLayout;
           RelativeLayout imageContainer = (RelativeLayout) rl.getChildAt(0);
           View textContainer =  (ImageView) imageContainer.getChildAt(0);
           textContainer.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamSelected));

            imageContainer =  (RelativeLayout) rl.getChildAt(0);
           textContainer =  (RelativeLayout) imageContainer.getChildAt(1);
           textContainer.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamSelectedBG));

           nowSelected = relativeLayout;
       }else{
           //取消上一个被点击的选项
           RelativeLayout rl = (RelativeLayout) nowSelected;
           // Resets the previous row to the unselected marker and plain background before
           // highlighting the new one. Clicking the row that is already selected resets and
           // re-highlights it, so it stays selected.
           RelativeLayout imageContainer = (RelativeLayout) rl.getChildAt(0);


           View textContainer =  (ImageView) imageContainer.getChildAt(0);
           textContainer.setBackground(context.getResources().getDrawable(R.drawable.unselected));

            imageContainer =  (RelativeLayout) rl.getChildAt(0);
           textContainer =  (RelativeLayout) imageContainer.getChildAt(1);
           textContainer.setBackground(context.getResources().getDrawable(R.drawable.alpha_white_gray_shape));


           //选中当前点击项并更改 背景色
           rl = (RelativeLayout) relativeLayout;
           imageContainer = (RelativeLayout) rl.getChildAt(0);


            textContainer =  (ImageView) imageContainer.getChildAt(0);
           textContainer.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamSelected));

           imageContainer =  (RelativeLayout) rl.getChildAt(0);
           textContainer =  (RelativeLayout) imageContainer.getChildAt(1);
           textContainer.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamSelectedBG));

           nowSelected = relativeLayout;

       }

       // A record is reviewed read-only: the replayed choice is not saved as a live answer.


    }

    /**
     *  多选按钮触发事件
     * @param relativeLayout
     */
    public void checkboxButtonOnClicked(View relativeLayout){

        //读取相关数据库数据
         ArrayList existsDatas=  Tools.selectWithExamIdQusetionId(context, examId + "", userSignId,  exam.getQuestionId());

        int oldCheckConunt =  0;


        if(existsDatas.size() > 0){
            StatusModel existsData = (StatusModel)existsDatas.get(0);
            oldCheckConunt = (existsData.getAnswerCount() == null || existsData.getAnswerCount().trim().isEmpty()) ? 0 : Integer.parseInt(existsData.getAnswerCount().trim());
        }

        //选中当前点击项并更改 背景色
        if(checkboxs.size() == 0){
            RelativeLayout rl = (RelativeLayout) relativeLayout;
            RelativeLayout imageContainer = (RelativeLayout) rl.getChildAt(0);
            View textContainer =  (ImageView) imageContainer.getChildAt(0);
            textContainer.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamCheckBoxSelected));

            imageContainer =  (RelativeLayout) rl.getChildAt(0);
            textContainer =  (RelativeLayout) imageContainer.getChildAt(1);
            textContainer.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamSelectedBG));

        }else{
            // Each iteration before a match highlights the clicked row, and a match unhighlights
            // it and stops. Example: with ticked list [A, B], clicking B makes the A iteration
            // highlight B and the B iteration clear it, so B ends unticked. Clicking C makes both
            // iterations highlight C, so C ends ticked.
            for(int i = 0; i < checkboxs.size(); i++){

                if(((RelativeLayout)checkboxs.get(i)).equals(relativeLayout)){
                    //选中当前点击项并更改 背景色 为未选中
                    RelativeLayout rl = (RelativeLayout) relativeLayout;
                    RelativeLayout imageContainer = (RelativeLayout) rl.getChildAt(0);
                    View textContainer =  (ImageView) imageContainer.getChildAt(0);
                    textContainer.setBackground(context.getResources().getDrawable(R.drawable.regist_check_n));

                    imageContainer =  (RelativeLayout) rl.getChildAt(0);
                    textContainer =  (RelativeLayout) imageContainer.getChildAt(1);
                    textContainer.setBackground(context.getResources().getDrawable(R.drawable.alpha_white_gray_shape));


                    break;
                }else{
                    //选中当前点击项并更改 背景色
                    RelativeLayout rl = (RelativeLayout) relativeLayout;
                    RelativeLayout imageContainer = (RelativeLayout) rl.getChildAt(0);
                    View textContainer =  (ImageView) imageContainer.getChildAt(0);
                    textContainer.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamCheckBoxSelected));

                    imageContainer =  (RelativeLayout) rl.getChildAt(0);
                    textContainer =  (RelativeLayout) imageContainer.getChildAt(1);
                    textContainer.setBackground(Tools.getThemeDrawable(context,R.attr.selectExamSelectedBG));

                }


            }
        }



        // Membership toggles to match the styling above, so a second click on the same row removes
        // it.
        if(checkboxs.contains(relativeLayout)){
            checkboxs.remove(relativeLayout);
        }else{
            checkboxs.add(relativeLayout);
        }

        // Rebuilt from scratch on every click, with each bId prefixed by a comma in click order:
        // ticking bIds 5 then 3 gives ",5,3", and with nothing ticked it stays empty.
        selectStr = "";

        for(int i = 0; i < checkboxs.size(); i++){

            selectStr = selectStr + "," +((SelectAnswerModel)((RelativeLayout)checkboxs.get(i)).getTag()).getbId();

        }

        // A record is reviewed read-only: the replayed choices are not saved as live answers.



        System.out.println("selectStr  is " + selectStr);


    }

    /**
     * 保存单选试题 答案
     * @param ctx
     * @param exId
     * @param ex
     * @param view
     */
    public void saveAnswers(Context ctx, long exId, Exam ex, View view){

        //获取数据
        ArrayList answer = Tools.selectWithExamIdAndTestId(ctx, exId+ "", ex.getGroupId(), ex.getbId(), ex.getQuestionId(),userSignId);
        System.out.println("answers size is " + answer.size());
        // An existing row for this paper, group, bId, question and candidate is updated with the
        // chosen option's bId; otherwise a new row is inserted. userSignId is set by
        // createSelectExam, and view must be an option row tagged with a SelectAnswerModel.
        if(answer.size() > 0){
            System.out.println("更新了");
            Tools.updateAnswerWithExamIdAndTestId(ctx, exId+ "", ex.getGroupId(),ex.getbId(),ex.getQuestionId(), userSignId, ((SelectAnswerModel)view.getTag()).getbId() + "");
        }else{
            System.out.println("新增了");
            // The stored count is the exam's answer count minus one, but any negative count is
            // stored as "-1": 3 gives "2", 0 gives "-1", and -4 gives "-1".
            Tools.insertAnswer(ctx, exId + "", ex.getGroupId(), ex.getbId(), userSignId, ex.getQuestionId(), ex.getQuestionListModel().getQuestionVer(), ex.getQuestionListModel().getQuestionDto().getTypeCode(), ex.getAnswerCount() < 0 ? "-1" :  (ex.getAnswerCount() - 1)+"", ((SelectAnswerModel)view.getTag()).getbId()+"");
        }
    }

    /**
     * 保存多选答案
     * @param ctx
     * @param exId
     * @param ex
     * @param selectStr
     */
    public void saveMutilpleAnswers(Context ctx, long exId, Exam ex, String selectStr){
        //获取数据
        ArrayList answer = Tools.selectWithExamIdAndTestId(ctx, exId+ "", ex.getGroupId(), ex.getbId(), ex.getQuestionId(),userSignId);
        System.out.println("answers size is " + answer.size());
        // Same update-or-insert path as saveAnswers, but the stored answer is selectStr exactly as
        // passed, such as ",5,3" from checkboxButtonOnClicked; the parameter hides the field of
        // the same name.
        if(answer.size() > 0){
            System.out.println("更新了");
            Tools.updateAnswerWithExamIdAndTestId(ctx, exId+ "", ex.getGroupId(),ex.getbId(),ex.getQuestionId(), userSignId, selectStr);
        }else{
            System.out.println("新增了");
            // Same answer-count rule as saveAnswers: negative counts become "-1", and others are
            // decremented.
            Tools.insertAnswer(ctx, exId + "", ex.getGroupId(), ex.getbId(), userSignId, ex.getQuestionId(), ex.getQuestionListModel().getQuestionVer(), ex.getQuestionListModel().getQuestionDto().getTypeCode(), ex.getAnswerCount() < 0 ? "-1" :  (ex.getAnswerCount() - 1)+"", selectStr);
        }
    }

    /**
     * 设置正确答案显示
     * @param context
     * @param exam
     */
    public void setRightAnswer(Context context, Exam exam) {
        for(int i = 0; i < selextViewList.size(); i++){

            SelectAnswerModel selectAnswerModel = (SelectAnswerModel)((View)selextViewList.get(i)).getTag();
            System.out.println("-------------------selectAnswerModel is " + selectAnswerModel);

            // Only options whose isAnswer equals "1", in any case, get the right icon and green
            // background; other rows keep their current styling. A missing isAnswer throws here,
            // and the context argument is used rather than the stored one.
            if(selectAnswerModel.getIsAnswer().equalsIgnoreCase("1")){

                //正确答案选项更改 背景色
                RelativeLayout rl = (RelativeLayout)selextViewList.get(i) ;

                RelativeLayout imageContainer = (RelativeLayout) rl.getChildAt(0);


                View textContainer =  (ImageView) imageContainer.getChildAt(0);
                textContainer.setBackground(context.getResources().getDrawable(R.drawable.select_rigth_icon));


                imageContainer =  (RelativeLayout) rl.getChildAt(0);
                textContainer =  (RelativeLayout) imageContainer.getChildAt(1);
                textContainer.setBackground(context.getResources().getDrawable(R.drawable.white_green_shape));

            }

        }
    }

    /**
     * Null until the first radio click; after that, the row clicked most recently.
     */
    public View getNowSelected() {
        return nowSelected;
    }

    /**
     * Returns the list itself, in display order, not a copy.
     */
    public ArrayList getSelectAnswerList() {
        return selectAnswerList;
    }
}
