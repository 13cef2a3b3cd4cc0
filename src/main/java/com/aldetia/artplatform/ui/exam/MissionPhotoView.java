/*
 * Builds a picture step into two containers given by the caller: the image goes into
 * mission_layout, and a single button, disabled at first, goes into mission_btn_layout. initView
 * is meant to be called once after construction. It sets the countdown and posts tick on a
 * main-thread Handler, which relabels the button each second until it enables it. This View
 * subclass is not itself added to a layout in initView; it only carries the state for that work.
 */
package com.aldetia.artplatform.ui.exam;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.model.StepListModel;
import com.aldetia.artplatform.ui.utils.Tools;
import com.bumptech.glide.Glide;

/**
 * A pre-exam step that shows a picture (the URL in stepMsg, else imgUrl). The button under it
 * ("我已阅读", onClick submit on MissionActivity) unlocks after the step's readSec.
 */
public class MissionPhotoView extends View {

    private final Context context;
    private final StepListModel stepListModel;
    private final RelativeLayout mission_layout;
    private final RelativeLayout mission_btn_layout;
    private AppCompatTextView test_button;
    private int countDown;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs at once and then every 1000 ms. It decrements before showing, so the label shows the
     * seconds left, and the button enables when the count reaches 0.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            countDown -= 1;
            if (countDown >= 1) {
                test_button.setText("(" + countDown + ") 我已阅读");
                handler.postDelayed(this, 1000);
            } else {
                test_button.setText("我已阅读");
                test_button.setEnabled(true);
            }
        }
    };

    public MissionPhotoView(Context context, StepListModel stepListModel, RelativeLayout mission_layout, RelativeLayout mission_btn_layout) {
        super(context);
        this.context = context;
        this.stepListModel = stepListModel;
        this.mission_layout = mission_layout;
        this.mission_btn_layout = mission_btn_layout;
    }

    public void initView() {
        // Inflated without a parent, so the layout params passed to addView below decide the size.
        View missionView = LayoutInflater.from(context).inflate(R.layout.view_mission_photo, null);
        ImageView photo = missionView.findViewById(R.id.mission_photo_image);
        String url = stepListModel.getStepMsg();
        // A null or blank stepMsg falls back to imgUrl, and if both are blank the image is left
        // empty.
        if (url == null || url.trim().isEmpty()) {
            url = stepListModel.getImgUrl();
        }
        if (url != null && !url.trim().isEmpty()) {
            Glide.with(context).load(url.trim()).into(photo);
        }
        mission_layout.addView(missionView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        View mission_btn_one = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
        mission_btn_layout.addView(mission_btn_one);
        test_button = mission_btn_one.findViewById(R.id.test_button);
        test_button.setBackground(Tools.getThemeDrawable(context, R.attr.missionPdfButton));
        // One more than readSec because tick decrements first. With readSec 3, the labels read
        // (3), (2) and (1) one second apart, and the button enables 3 seconds after initView; with
        // readSec 0 it enables on the first tick.
        countDown = stepListModel.getReadSec() + 1;
        test_button.setEnabled(false);
        handler.post(tick);
    }
}
