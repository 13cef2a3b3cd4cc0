/*
 * Dialog whose ticket number, room number, photo and button label must be set before it is first
 * shown, because onCreate reads them only once. onCreate inflates the layout, fills the labels,
 * loads the photo with Glide and wires the button to the listener from setNoOnclickListener.
 */
package com.aldetia.artplatform.ui.test.rtc;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.bumptech.glide.Glide;

/**
 * The candidate's card in the live room: photo, ticket number and room number, with one button
 * that hands the click to the caller.
 */
public class LiveDialog extends Dialog {
    private String examId;
    private String roomId;
    private String personImg;
    private String noStr;
    /**
     * May be null, in which case clicking the button does nothing.
     */
    private onNoOnclickListener noOnclickListener;

    public LiveDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setPersonImg(String personImg) {
        this.personImg = personImg;
    }

    /**
     * A null label keeps the previous one, but the listener is always replaced, even with null.
     */
    public void setNoOnclickListener(String str, onNoOnclickListener listener) {
        if (str != null) {
            noStr = str;
        }
        noOnclickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_person);
        // Touches outside the dialog do not close it; the back key keeps the Dialog default
        // behaviour.
        setCanceledOnTouchOutside(false);

        ((TextView) findViewById(R.id.live_dialog_exam_id)).setText("准考证号：" + (examId == null ? "" : examId));
        ((TextView) findViewById(R.id.live_dialog_room_id)).setText("考场号：" + (roomId == null ? "" : roomId));
        ImageView personImage = findViewById(R.id.live_dialog_person_image);
        // Skips Glide when no photo URL is set, leaving the ImageView as the layout defines it.
        if (!TextUtils.isEmpty(personImg)) {
            Glide.with(getContext()).load(personImg).into(personImage);
        }
        TextView noButton = findViewById(R.id.live_dialog_no_button);
        if (noStr != null) {
            noButton.setText(noStr);
        }
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
                }
            }
        });
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }
}
