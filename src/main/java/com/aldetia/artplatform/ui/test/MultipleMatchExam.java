/*
 * Builds and runs a matching question: it shows the stem, a clear row, and rows pairing left
 * options with right options, each with an optional sound view and a radio layout whose id is the
 * option's bId. Clicks on a left and a right radio fill leftRightMap, and sortLeftAndRightList
 * then commits the pair into the match list held on the MyApplication singleton, saves all pairs
 * as JSON and requests a redraw. dispatchDraw reads that same shared list and draws a red line
 * between each pair's radios. setAnswer replays saved JSON through the same commit path, so it
 * must run after construction.
 */
package com.aldetia.artplatform.ui.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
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
import com.aldetia.artplatform.ui.model.ExamModel;
import com.aldetia.artplatform.ui.model.SelectAnswerModel;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamDelegate;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamPlayer;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the sound and stream callbacks so its sound views can report back; only
 * onSoundPlayCallback(View) acts, the rest do nothing.
 */
public class MultipleMatchExam extends LinearLayout implements SoundPlayCallback, MP3RadioStreamDelegate, MultipleAnswerSoundPlayCallback {
    public TestStemView testStemView;
    /**
     * Rebuilt for each pair inside dispatchDraw as a red, anti-aliased, round-capped stroke 5 px
     * wide.
     */
    Paint mPaint;
    private View titleTextView;
    private View nowSelected = null;
    /**
     * True when the detail's selectType is any integer other than 1; sortLeftAndRightList uses it
     * to decide whether an option may sit in several pairs.
     */
    private boolean isMultiple = false;
    private int textViewHeight = 0;
    /**
     * The pair being built: key "left" and/or "right" maps to a clicked radio layout. After a
     * commit it is replaced, not cleared, because the committed map object itself is stored in the
     * shared match list.
     */
    public Map leftRightMap = new HashMap();
    public ArrayList leftRightList;
    private Context context;
    private Exam exam;
    private long examId;
    private ExamModel examModel;
    /**
     * Left radio layouts in row order; setAnswer searches them by view id to rebuild saved pairs.
     */
    private ArrayList leftArrayList;
    /**
     * Right radio layouts in row order, searched by answerId in setAnswer.
     */
    private ArrayList rightArrayList;
    private String userSignId;
    private LinearLayout answerContent;
    /**
     * Every sound view created for an option, left and right alike, in creation order; used to
     * stop them all at once.
     */
    public ArrayList answerSoundViewList;
    /**
     * Inflation constructor: it builds no content and leaves the lists that the other methods read
     * unset.
     */
    public MultipleMatchExam(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * Fills the given containers in order: the stem into content, then a clear row and one row per
     * option index into answerContent, then a navigation button into submitButton.
     */
    public MultipleMatchExam(Context context, int layoutId, final Exam exam, RelativeLayout content, final String dir, final LinearLayout answerContent, String isLast, RelativeLayout submitButton, int titleHeight, final long examId, final ExamModel examModel, String userSignId, RelativeLayout linearLayout, AttributeSet attrs) {
        super(context, attrs, 0);
        System.out.println("exam is " + exam.toString());
        // The match list lives on the application singleton and outlasts a single question, so it
        // is reset first; otherwise pairs from an earlier match question would be drawn and saved
        // here.
        MyApplication.getInstance().setMatchList(new ArrayList<Map>());
        // Vertical offset that dispatchDraw subtracts when turning window coordinates into line
        // positions.
        MyApplication.getInstance().setMatchTitleHeight(Tools.dip2px(context, 106.0F));
        // Clears the will-not-draw flag a LinearLayout sets by default, so this view's own drawing
        // callbacks are not skipped.
        setWillNotDraw(false);
        this.context = context;
        this.exam = exam;
        this.examId = examId;
        this.examModel = examModel;
        this.userSignId = userSignId;
        this.answerContent = answerContent;
        this.leftRightList = new ArrayList();
        leftArrayList = new ArrayList();
        rightArrayList = new ArrayList();
        testStemView = new TestStemView(context, exam, this);
        View stemView = testStemView.initView();
        content.addView(stemView);
        // dispatchDraw reads this view's visible rect on every draw, so it must be registered
        // before the first draw.
        MyApplication.getInstance().setMatchContentView(content);
        // The detail map must hold lists under "left" and "right"; a missing list fails at the
        // size comparison below.
        Map map = exam.getQuestionListModel().getQuestionDto().getDetailInfo();
        System.out.println("---------detailMap is " + map);
        String selectType = (String) map.get("selectType");
        // selectType arrives as a string: null or "1" gives single matching, any other integer
        // gives multiple, and a non-numeric value throws NumberFormatException in parseInt.
        if (selectType != null) {
            if (Integer.parseInt(selectType) == 1) {
                isMultiple = false;
            } else {
                isMultiple = true;
            }
        } else {
            isMultiple = false;
        }

        final ArrayList leftMap = (ArrayList) map.get("left");
        final ArrayList rightMap = (ArrayList) map.get("right");
        ArrayList longMap;
        // The longer side sets the row count: with 3 left and 5 right options there are 5 rows,
        // and rows 3 and 4 hide their left half.
        if (leftMap.size() >= rightMap.size()) {
            longMap = leftMap;
        } else {
            longMap = rightMap;
        }
        // The clear row is added before the option rows, so it sits above them in answerContent.
        View view = LayoutInflater.from(context).inflate(R.layout.view_test_match_clear_answer, null);
        // Undoes every committed pair: it resets both radios and both row backgrounds of each
        // pair, empties the shared list and the pending pair, stores an empty answer and requests
        // a redraw so the lines go away.
        view.findViewById(R.id.clear_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("---------------clear");
                MyApplication defaultvalue = MyApplication.getInstance();
                ArrayList list = defaultvalue.getMatchList();
                for (int index = 0; index < list.size(); index++) {
                    Map dict = (Map) list.get(index);
                    RelativeLayout view = (RelativeLayout) dict.get("right");
                    ImageView imageView = (ImageView) view.getChildAt(0);
                    imageView.setBackground(getContext().getResources().getDrawable(R.drawable.unselected));
                    RelativeLayout layout = (RelativeLayout) view.getParent();
                    layout.setBackground(getContext().getResources().getDrawable(R.drawable.white_shape4));
                    //------------------------------------------------------------------------------------------------------
                    RelativeLayout leftView = (RelativeLayout) dict.get("left");
                    ImageView leftRadioView = (ImageView) leftView.getChildAt(0);
                    leftRadioView.setBackground(getContext().getResources().getDrawable(R.drawable.unselected));
                    RelativeLayout leftLayout = (RelativeLayout) leftView.getParent();
                    leftLayout.setBackground(getContext().getResources().getDrawable(R.drawable.white_shape4));
                }
                defaultvalue.setMatchList(new ArrayList<Map>());
                // clear() is enough here because the shared list that held the committed maps was
                // just replaced.
                leftRightMap.clear();
                // An empty string is the stored form of "no pairs", the same value
                // sortLeftAndRightList uses in place of "[]".
                saveMutilpleAnswers(context, examId, exam, "");
                answerContent.invalidate();
            }
        });
        answerContent.addView(view);
        answerSoundViewList = new ArrayList();
        for (int index = 0; index < longMap.size(); index++) {
            // Each row holds one left and one right option; index picks the option from each side
            // that still has one.
            View view2 = LayoutInflater.from(context).inflate(R.layout.view_test_match_answer, null);
            if (index < leftMap.size()) {
                Map dict = (Map) leftMap.get(index);
                final SelectAnswerModel selectAnswerModel = new SelectAnswerModel();
                // bId must be a Double, since the cast unboxes it before narrowing; any other
                // type, such as Integer, throws ClassCastException, and a value like 12.0 becomes
                // 12.
                selectAnswerModel.setbId((int) (double) dict.get("bId"));
                selectAnswerModel.setMsg((String) dict.get("msg"));
                final TextView textView = (TextView) view2.findViewById(R.id.match_left_select_image);
                ViewTreeObserver observer = textView.getViewTreeObserver();
                // The text view has no width until it is laid out, so its content is filled in a
                // one-shot pre-draw listener that removes itself first and then uses the measured
                // width.
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        textView.getViewTreeObserver().removeOnPreDrawListener(this);
                        int width = textView.getWidth();
                        Tools.textViewStrAndImageAdapterForMatchAnswer(selectAnswerModel, textView, width, context, dir);
                        return true;
                    }
                });
                // Both the row's left layout and its radio layout take the option's bId as view
                // id; the radio layout's id is the one saved as selectId.
                RelativeLayout layout = (RelativeLayout) view2.findViewById(R.id.left_layout);
                layout.setId((int) (double) dict.get("bId"));
                RelativeLayout layout2 = (RelativeLayout) view2.findViewById(R.id.match_left_sound_layout);
                // A null from initView hides the sound slot and keeps the view out of
                // answerSoundViewList.
                TestMultipleMatchSoundView testMultipleMatchSoundView = new TestMultipleMatchSoundView(context, dict, this);
                View sView = testMultipleMatchSoundView.initView();
                if (sView != null) {
                    layout2.setVisibility(View.VISIBLE);
                    layout2.addView(sView);
                    answerSoundViewList.add(testMultipleMatchSoundView);
                } else {
                    layout2.setVisibility(View.GONE);
                }
                RelativeLayout layout3 = view2.findViewById(R.id.match_left_radio_layout);
                layout3.setId((int) (double) dict.get("bId"));
                // Clicks pass the radio layout itself, whose id is the option's bId, to
                // leftRadioButtonOnClicked.
                layout3.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leftRadioButtonOnClicked(v);
                    }
                });
                // Kept so setAnswer can find this layout by id.
                leftArrayList.add(layout3);
            } else {
                // Rows past the shorter side use INVISIBLE, which keeps the space, so the two
                // columns stay aligned.
                RelativeLayout layout = view2.findViewById(R.id.left_layout);
                layout.setVisibility(View.INVISIBLE);
            }
            // The right side mirrors the left, except that only its radio layout, not the whole
            // right layout, gets the bId as id.
            if (index < rightMap.size()) {
                Map dict = (Map) rightMap.get(index);
                final SelectAnswerModel rightModel = new SelectAnswerModel();
                rightModel.setbId((int) (double) dict.get("bId"));
                rightModel.setMsg((String) dict.get("msg"));
                final TextView textView = (TextView) view2.findViewById(R.id.match_right_select_image);
                ViewTreeObserver observer = textView.getViewTreeObserver();
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        textView.getViewTreeObserver().removeOnPreDrawListener(this);
                        int width = textView.getWidth();
                        Tools.textViewStrAndImageAdapterForMatchAnswer(rightModel, textView, width, context, dir);
                        return true;
                    }
                });
                RelativeLayout sLayout = (RelativeLayout) view2.findViewById(R.id.match_right_sound_layout);
                TestMultipleMatchSoundView testMultipleMatchSoundView = new TestMultipleMatchSoundView(context, dict, this);
                View sView = testMultipleMatchSoundView.initView();
                if (sView != null) {
                    sLayout.setVisibility(View.VISIBLE);
                    sLayout.addView(sView);
                    answerSoundViewList.add(testMultipleMatchSoundView);
                } else {
                    sLayout.setVisibility(View.GONE);
                }
                RelativeLayout layout3 = (RelativeLayout) view2.findViewById(R.id.match_right_radio_layout);
                // This id becomes answerId in the saved JSON.
                layout3.setId((int) (double) dict.get("bId"));
                layout3.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rightRadioButtonOnClicked(v);
                    }
                });
                rightArrayList.add(layout3);
            } else {
                RelativeLayout layout = (RelativeLayout) view2.findViewById(R.id.right_layout);
                layout.setVisibility(View.INVISIBLE);
            }

            answerContent.addView(view2);
        }
        AppCompatTextView btnView;
        // openLinkAnswer "0" inflates the two-button layout; any other value uses the
        // single-button layout. isLast picks the label: "2" and "-1" give 完成考试 (finish the exam),
        // other values give 下一题 (next question). With "0" and an isLast other than "1" or "2", the
        // single-button layout is added as well, and its button is the one that gets labeled.
        if (MyApplication.getInstance().getMyExam().getOpenLinkAnswer().equalsIgnoreCase("0")) {
            View view3 = LayoutInflater.from(context).inflate(R.layout.view_test_previos_btn_two, null);
            submitButton.addView(view3);
            if (isLast.equalsIgnoreCase("1")) {
                AppCompatTextView button = view3.findViewById(R.id.test_button);
                button.setText("下一题");
                btnView = button;
            } else if (isLast.equalsIgnoreCase("2")) {
                AppCompatTextView button = view3.findViewById(R.id.test_button);
                button.setText("完成考试");
                btnView = button;
            } else {
                View view4 = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
                submitButton.addView(view4);
                if (isLast.equalsIgnoreCase("-1")) {
                    AppCompatTextView button = view4.findViewById(R.id.test_button);
                    button.setText("完成考试");
                    btnView = button;
                } else {
                    AppCompatTextView button = view4.findViewById(R.id.test_button);
                    button.setText("下一题");
                    btnView = button;
                }
            }
        } else {
            View view3 = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
            submitButton.addView(view3);
            if (isLast.equalsIgnoreCase("-1") || isLast.equalsIgnoreCase("2")) {
                AppCompatTextView button = view3.findViewById(R.id.test_button);
                button.setText("完成考试");
                btnView = button;
            } else {
                AppCompatTextView button = view3.findViewById(R.id.test_button);
                button.setText("下一题");
                btnView = button;
            }
        }
        // Whichever button was labeled carries the Exam as its tag.
        btnView.setTag(exam);
    }

    public MultipleMatchExam(Context context) {
        super(context);
    }


    /**
     * Runs after the children are drawn, so the lines lie on top of the option rows. For each
     * committed pair in the shared list it repaints both radios as selected and draws one line
     * between them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        MyApplication defaultvalue = MyApplication.getInstance();
        Rect localRect = new Rect();
        // Visible part of the registered content view in its own coordinates; its bottom and
        // height feed the y offset below.
        defaultvalue.getMatchContentView().getLocalVisibleRect(localRect);
        if (defaultvalue.getMatchList() != null) {
            for (int index = 0; index < defaultvalue.getMatchList().size(); index++) {
                Map leftRightMap = (Map) defaultvalue.getMatchList().get(index);
                System.out.println("-------------leftRightMap is " + leftRightMap);
                RelativeLayout layout = (RelativeLayout) leftRightMap.get("left");
                //获取左边的单选按钮
                ImageView leftRadio = (ImageView) layout.getChildAt(0);
                //获取左边布局
                RelativeLayout leftLayout = (RelativeLayout) ((RelativeLayout) leftRadio.getParent()).getParent().getParent().getParent();
                int leftLayoutLocation[] = new int[2];
                leftLayout.getLocationInWindow(leftLayoutLocation);
                // Radios are repainted as selected on every draw, which restores pairs whose
                // radios were reset when sortLeftAndRightList removed an overlapping pair.
                leftRadio.setBackground(getContext().getResources().getDrawable(R.drawable.selected_full_sy));
                //获取leftRadioView的坐标
                int leftRadioXY[] = new int[2];
                leftRadio.getLocationInWindow(leftRadioXY);
                //-------------------------------------------------------------------------------------------------------------

                RelativeLayout layout2 = (RelativeLayout) leftRightMap.get("right");
                //获取右边的单选按钮
                ImageView rightRadio = (ImageView) layout2.getChildAt(0);
                rightRadio.setBackground(getContext().getResources().getDrawable(R.drawable.selected_full_sy));
                // When this pair is the one just formed, the red row highlights set on click are
                // removed and both ids go back to 0, so later draws skip this branch.
                if (defaultvalue.getMatchLeftId() == layout.getId() && defaultvalue.getMatchRightId() == layout2.getId()) {
                    ((RelativeLayout) layout2.getParent()).setBackground(null);
                    ((RelativeLayout) layout.getParent()).setBackground(null);
                    defaultvalue.setMatchLeftId((0));
                    defaultvalue.setMatchRightId((0));
                }

                //获取右边布局
                RelativeLayout rightLayout = (RelativeLayout) ((RelativeLayout) rightRadio.getParent()).getParent().getParent().getParent();
                int rightLayoutLocation[] = new int[2];
                rightLayout.getLocationInWindow(rightLayoutLocation);

                //获取右边的单选按钮的坐标
                int rightRadioXY[] = new int[2];
                rightRadio.getLocationInWindow(rightRadioXY);

                System.out.println("----------+++ leftRadio width  = " + leftRadio.getMeasuredWidth());
                System.out.println("----------+++ left x = " + leftRadioXY[0] + " y = " + leftRadioXY[1]);
                System.out.println("----------+++ right x = " + rightRadioXY[0] + " y = " + rightRadioXY[1]);
                System.out.println("----------+++ localRect is left is " + localRect.left + " top is " + localRect.top + " right is " + localRect.right + " bottom is " + localRect.bottom + " (localRect.bottom - localRect.top) is " + (localRect.bottom - localRect.top));
                mPaint = new Paint();
                mPaint.setColor(getContext().getResources().getColor(R.color.sy_red));
                //下面的这个设置是伴随paint设置进行的，会使图形更平滑
                //如果不加，会有棱角，不平滑
                mPaint.setAntiAlias(true);
                //设置线条端点为圆头形状
                mPaint.setStrokeCap(Paint.Cap.ROUND);
                mPaint.setStrokeWidth(5);
                float left;
                // When the visible bottom of the content view is at or above 0, that bottom value
                // is used as the offset; otherwise the visible height is used. left and left1 are
                // computed the same way.
                if (localRect.bottom <= 0) {
                    left = localRect.bottom;
                } else {
                    left = localRect.bottom - localRect.top;
                }
                float left1;
                if (localRect.bottom <= 0) {
                    left1 = localRect.bottom;
                } else {
                    left1 = localRect.bottom - localRect.top;
                }
                // y = window y of the row - offset - title height + half the row height, with
                // integer halving. Example: a row at window y 900, visible rect top 0 and bottom
                // 600, title height 200 and row height 121 give 900 - 600 - 200 + 60 = 160.
                float leftLineY = leftLayoutLocation[1] - (left) - defaultvalue.getMatchTitleHeight() + leftLayout.getMeasuredHeight() / 2;
                float rightRadioY = rightLayoutLocation[1] - (left1) - defaultvalue.getMatchTitleHeight() + rightLayout.getMeasuredHeight() / 2;
                RelativeLayout linearLayout = (RelativeLayout) leftRadio.getParent().getParent().getParent();
                int leftSelectViewHeight = linearLayout.getMeasuredHeight();
                linearLayout = (RelativeLayout) rightRadio.getParent().getParent().getParent();
                int rightSelectViewHeight = linearLayout.getMeasuredHeight();
                System.out.println("----------+++ left leftSelectViewHeight is " + leftSelectViewHeight);
                // Each end's x is the radio's window x plus half the left radio's width, so both
                // ends use the left radio's width, and no offset is subtracted from x.
                canvas.drawLine(leftRadioXY[0] + leftRadio.getMeasuredWidth() / 2, leftLineY,
                        rightRadioXY[0] + leftRadio.getMeasuredWidth() / 2, rightRadioY, mPaint);
                System.out.println("----------+++ leftLayoutLocation[1]- (localRect1.bottom - localRect1.top) is " + (leftLayoutLocation[1] - (localRect.bottom <= 0 ? localRect.bottom : localRect.bottom - localRect.top)));
            }

        }
    }

    /**
     * Stops every option sound. answerSoundViewList must be set, and only the full constructor
     * sets it.
     */
    public void stopAnswerSound() {
        for (int index = 0; index < answerSoundViewList.size(); index++) {
            TestMultipleMatchSoundView soundView = (TestMultipleMatchSoundView) answerSoundViewList.get(index);
            soundView.stopSoundOnClicked();
        }
    }

    /**
     * Adds nothing; the lines are drawn in dispatchDraw so that they cover the children.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Marks v as the pending left option and records its id in shared state for the highlight
     * reset in dispatchDraw. A left option that was already pending is un-highlighted first: if it
     * belongs to a committed pair its radio stays selected and only its box resets, otherwise the
     * radio resets too.
     */
    public void leftRadioButtonOnClicked(View v) {
        MyApplication defaultvalue = MyApplication.getInstance();
        defaultvalue.setMatchLeftId((v.getId()));
        System.out.println("left id is " + v.getId());
        RelativeLayout view = (RelativeLayout) v;
        if (leftRightMap.get("left") != null) {
            //-----------------------------------------------------------------------------------------------------------
            ArrayList list = defaultvalue.getMatchList();
            boolean isFind = false;
            for (int index = 0; index < list.size(); index++) {
                Map dict = (Map) list.get(index);
                // Every committed map has both keys, so get("left") is not null here; equals on
                // these layouts compares identity, since they do not override it.
                if (dict.get("left").equals(leftRightMap.get("left"))) {
                    isFind = true;
                }
            }
            if (isFind) {
                RelativeLayout leftView = (RelativeLayout) leftRightMap.get("left");
                RelativeLayout layout = (RelativeLayout) leftView.getParent();
                layout.setBackground(getContext().getResources().getDrawable(R.drawable.white_shape4));
            } else {
                RelativeLayout leftView = (RelativeLayout) leftRightMap.get("left");
                ImageView leftRadioView = (ImageView) leftView.getChildAt(0);
                leftRadioView.setBackground(getContext().getResources().getDrawable(R.drawable.unselected));
                RelativeLayout layout = (RelativeLayout) leftView.getParent();
                layout.setBackground(getContext().getResources().getDrawable(R.drawable.white_shape4));
            }
        }
        ImageView imageView = (ImageView) view.getChildAt(0);
        imageView.setBackground(getContext().getResources().getDrawable(R.drawable.selected_full_sy));
        leftRightMap.put("left", v);
        // The radio layout's parent is the option box; its red outline marks the pending choice
        // until the pair is drawn or replaced.
        RelativeLayout right_view = (RelativeLayout) view.getParent();
        right_view.setBackground(getContext().getResources().getDrawable(R.drawable.white_red_shape));

        // Commits only once both sides are set; with one side set it does nothing.
        sortLeftAndRightList();
    }

    /**
     * Mirrors the left handler for the right column, storing the id as the shared right id and
     * checking the pending right option against committed pairs.
     */
    public void rightRadioButtonOnClicked(View v) {
        MyApplication defaultvalue = MyApplication.getInstance();
        defaultvalue.setMatchRightId((v.getId()));
        System.out.println("right id is " + v.getId());
        RelativeLayout view = (RelativeLayout) v;
        if (leftRightMap.get("right") != null) {
            //-----------------------------------------------------------------------------------------------------------
            ArrayList list = defaultvalue.getMatchList();
            boolean isFind = false;
            for (int index = 0; index < list.size(); index++) {
                Map dict = (Map) list.get(index);
                if (dict.get("right").equals(leftRightMap.get("right"))) {
                    isFind = true;
                }
            }
            if (isFind) {
                RelativeLayout rightView = (RelativeLayout) leftRightMap.get("right");
                RelativeLayout layout = (RelativeLayout) rightView.getParent();
                layout.setBackground(getContext().getResources().getDrawable(R.drawable.white_shape4));
            } else {
                RelativeLayout rightView = (RelativeLayout) leftRightMap.get("right");
                ImageView rightRadioView = (ImageView) rightView.getChildAt(0);
                rightRadioView.setBackground(getContext().getResources().getDrawable(R.drawable.unselected));
                RelativeLayout layout = (RelativeLayout) rightView.getParent();
                layout.setBackground(getContext().getResources().getDrawable(R.drawable.white_shape4));
            }
        }
        ImageView imageView = (ImageView) view.getChildAt(0);
        imageView.setBackground(getContext().getResources().getDrawable(R.drawable.selected_full_sy));
        leftRightMap.put("right", v);
        RelativeLayout right_view = (RelativeLayout) view.getParent();
        right_view.setBackground(getContext().getResources().getDrawable(R.drawable.white_red_shape));

        sortLeftAndRightList();
    }

    /**
     * Commits leftRightMap once both sides are set. In multiple mode, choosing a pair that already
     * exists removes it, and any other pair is appended. In single mode, every pair sharing either
     * option is removed before the new pair is appended, so each option ends up in at most one
     * pair.
     */
    public void sortLeftAndRightList() {
        if (leftRightMap.get("left") != null && leftRightMap.get("right") != null) {
            MyApplication defaultvalue = MyApplication.getInstance();
            ArrayList list = defaultvalue.getMatchList();

            boolean isContainer = false;
            for (int index = 0; index < list.size(); index++) {
                Map dict = (Map) list.get(index);
                if (isMultiple) {
                    // isContainer blocks the append below, so choosing an existing pair again
                    // undoes it instead of adding a duplicate.
                    if (dict.get("left").equals(leftRightMap.get("left")) && dict.get("right").equals(leftRightMap.get("right"))) {
                        isContainer = true;
                        System.out.println("---------continue 了");
                    }
                    if (dict.get("left").equals(leftRightMap.get("left")) && dict.get("right").equals(leftRightMap.get("right"))) {
                        RelativeLayout rightView = (RelativeLayout) dict.get("right");
                        ImageView rightRadioView = (ImageView) rightView.getChildAt(0);
                        rightRadioView.setBackground(getContext().getResources().getDrawable(R.drawable.unselected));
                        RelativeLayout layout1 = (RelativeLayout) rightView.getParent();
                        layout1.setBackground(getContext().getResources().getDrawable(R.drawable.white_shape4));
                        //----------------------------------------------------------------------------
                        RelativeLayout leftView = (RelativeLayout) dict.get("left");
                        ImageView leftRadioView = (ImageView) leftView.getChildAt(0);
                        leftRadioView.setBackground(getContext().getResources().getDrawable(R.drawable.unselected));
                        RelativeLayout layout = (RelativeLayout) leftView.getParent();
                        layout.setBackground(getContext().getResources().getDrawable(R.drawable.white_shape4));
                        // index is stepped back after the removal so the element that slid into
                        // this slot is still checked.
                        list.remove(index);
                        index--;
                    }
                } else {
                    // Example: with pairs (A,1) and (B,2), choosing A then 2 removes both and
                    // leaves only (A,2).
                    if (dict.get("left").equals(leftRightMap.get("left")) || dict.get("right").equals(leftRightMap.get("right"))) {
                        RelativeLayout rightView = (RelativeLayout) dict.get("right");
                        ImageView rightRadioView = (ImageView) rightView.getChildAt(0);
                        rightRadioView.setBackground(getContext().getResources().getDrawable(R.drawable.unselected));
                        RelativeLayout layout1 = (RelativeLayout) rightView.getParent();
                        layout1.setBackground(getContext().getResources().getDrawable(R.drawable.white_shape4));
                        //----------------------------------------------------------------------------
                        RelativeLayout leftView = (RelativeLayout) dict.get("left");
                        ImageView leftRadioView = (ImageView) leftView.getChildAt(0);
                        leftRadioView.setBackground(getContext().getResources().getDrawable(R.drawable.unselected));
                        RelativeLayout layout = (RelativeLayout) leftView.getParent();
                        layout.setBackground(getContext().getResources().getDrawable(R.drawable.white_shape4));
                        list.remove(index);
                        index--;
                    }
                }
            }
            if (!isContainer) {
                list.add(leftRightMap);
            }
            // Each pair is saved by view id, the left radio id as selectId and the right radio id
            // as answerId, giving a JSON array such as [{"selectId":3,"answerId":7}].
            List saveList = new ArrayList();
            for (int index = 0; index < list.size(); index++) {
                Map dict = (Map) list.get(index);
                RelativeLayout leftLayout = (RelativeLayout) dict.get("left");
                RelativeLayout rightLayout = (RelativeLayout) dict.get("right");
                Map saveDict = new HashMap();
                saveDict.put("selectId", leftLayout.getId());
                saveDict.put("answerId", rightLayout.getId());
                saveList.add(saveDict);
            }
            Gson gson = new Gson();
            String selects = gson.toJson(saveList);
            // An empty list is stored as "" rather than "[]", the same value the clear row stores.
            if (selects.equalsIgnoreCase("[]")) {
                selects = "";
            }
            defaultvalue.setMatchList(list);
            // A fresh map, not clear(): the old map object now lives in the shared list and must
            // keep its views.
            leftRightMap = new HashMap();
            // Every commit rewrites the whole saved answer, not just the new pair.
            saveMutilpleAnswers(context, examId, exam, selects);
            answerContent.invalidate();
        }
    }

    /**
     * Updates the stored answer when a row for this exam, group, question and user exists, and
     * otherwise inserts one. On insert the answer count passed is one less than the exam's, or
     * "-1" when the count is negative: 3 gives "2", 0 gives "-1".
     */
    public void saveMutilpleAnswers(Context context, long examId, Exam exam, String selects) {
        ArrayList selectList = Tools.selectWithExamIdAndTestId(context, "" + examId, exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
        System.out.println("--------selects is " + selects);
        if (selectList.size() > 0) {
            System.out.println("更新了");
            Tools.updateAnswerWithExamIdAndTestId(context, "" + examId, exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId, selects);

        } else {
            System.out.println("新增了");
            Tools.insertAnswer(context, "" + examId, exam.getGroupId(), exam.getbId(), userSignId, exam.getQuestionId(), exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(), exam.getAnswerCount() < 0 ? "-1" : (exam.getAnswerCount() - 1) + "", selects);
        }
    }


    /**
     * Rebuilds pairs from saved JSON in the form sortLeftAndRightList stores. Null, empty or blank
     * input changes nothing. It looks options up in leftArrayList and rightArrayList, so it needs
     * the full constructor to have run.
     */
    public void setAnswer(String str) {

        System.out.println("-------------setAnswer is " + str);
        if (str != null && !str.trim().equalsIgnoreCase("") && !str.trim().isEmpty()) {

            Gson gson = new Gson();
            // Parsed into a raw ArrayList, Gson yields maps whose numbers are Doubles, hence the
            // casts below.
            ArrayList list1 = gson.fromJson(str, ArrayList.class);
            //其中一道题目中的多对多的配对选项
            MyApplication.getInstance().setMatchList(new ArrayList());

            for (int index = 0; index < list1.size(); index++) {
                // Each saved pair gets its own map; if either id matches no option, that side
                // stays unset, sortLeftAndRightList skips the pair and the next pass replaces the
                // map.
                leftRightMap = new HashMap();
                for (int left_index = 0; left_index < leftArrayList.size(); left_index++) {
                    // selectId must be a JSON number, which Gson gives as a Double; a quoted id
                    // would throw ClassCastException.
                    if (((Double) ((Map) list1.get(index)).get("selectId")).intValue() == ((RelativeLayout) leftArrayList.get(left_index)).getId()) {
                        leftRightMap.put("left", leftArrayList.get(left_index));
                        break;
                    }
                }
                for (int right_index = 0; right_index < rightArrayList.size(); right_index++) {
                    // answerId goes through its string form, so a number or a numeric string both
                    // work: 7.0 and "7" both give 7.
                    String right = "" + ((Map) list1.get(index)).get("answerId");
                    System.out.println("--------------------right is " + right);
                    if (Double.valueOf(Double.parseDouble(right)).intValue() == ((RelativeLayout) rightArrayList.get(right_index)).getId()) {
                        leftRightMap.put("right", rightArrayList.get(right_index));
                        break;
                    }
                }
                // Each restored pair goes through the normal commit, so single-mode removal
                // applies and the answer is saved again once per pair.
                sortLeftAndRightList();
            }

        }
    }

    /**
     * Does nothing; only the variant that takes a View reacts.
     */
    @Override
    public void onSoundPlayCallback() {

    }

    /**
     * When a sound view reports playback, every option sound in the list is stopped; the null
     * check skips empty entries.
     */
    @Override
    public void onSoundPlayCallback(View view) {
        for (int index = 0; index < answerSoundViewList.size(); index++) {
            TestMultipleMatchSoundView soundView = (TestMultipleMatchSoundView) answerSoundViewList.get(index);
            if (answerSoundViewList.get(index) != null) {
                soundView.stopSoundOnClicked();
            }
        }
    }

    /**
     * Does nothing here.
     */
    @Override
    public void onSoundStopCallback() {

    }

    @Override
    public void onSoundStopCallback(View view) {

    }

    /**
     * The stream player callbacks below do nothing here.
     */
    @Override
    public void onRadioPlayerPlaybackStarted(MP3RadioStreamPlayer mp3RadioStreamPlayer) {

    }

    @Override
    public void onRadioPlayerStopped(MP3RadioStreamPlayer mp3RadioStreamPlayer) {

    }

    @Override
    public void onRadioPlayerError(MP3RadioStreamPlayer mp3RadioStreamPlayer) {

    }

    @Override
    public void onRadioPlayerBuffering(MP3RadioStreamPlayer mp3RadioStreamPlayer) {

    }

    /**
     * Does nothing here.
     */
    @Override
    public void onPlaySoundOnClickedCallback(View view) {

    }
}
