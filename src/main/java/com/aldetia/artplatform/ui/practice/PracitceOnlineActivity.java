/*
 * Shows the online-course entry screen with two tappable rows. The first row opens MainWebActivity
 * with the "url" and "hide" extras this screen was started with, plus a fixed title and toHome set
 * to false. The second row opens MyCourseListActivity with no extras. The extras are stored in
 * fields during onCreate, and the first click listener reads them when it runs. onResume checks
 * token expiry before calling the superclass.
 */
package com.aldetia.artplatform.ui.practice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.Tools;

public class PracitceOnlineActivity extends BaseActivity {

    private RelativeLayout pracitce_music_theory_layout;
    private RelativeLayout my_pracitce_layout;
    private boolean hide;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pracitce_online);

        // Called only for its effect, since its return value is not kept.
        Tools.getPersistentObject();

        TextView pageTitle = (TextView) findViewById(R.id.perform_title_text);
        pageTitle.setText("线上课程");
        // Both extras are read once at creation and passed unchanged to MainWebActivity on every
        // tap. A missing "url" is forwarded as null, and a missing "hide" as false.
        url = getIntent().getStringExtra("url");
        hide = getIntent().getBooleanExtra("hide", false);
        pracitce_music_theory_layout = (RelativeLayout)findViewById(R.id.pracitce_music_theory_layout);
        pracitce_music_theory_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent courseIntent = new Intent();
                courseIntent.setClass(PracitceOnlineActivity.this,MainWebActivity.class);
                courseIntent.putExtra("hide", hide);
                courseIntent.putExtra("title", "乐理课程");
                courseIntent.putExtra("toHome", false);
                courseIntent.putExtra("url", url);
                startActivity(courseIntent);
            }
        });
        my_pracitce_layout = (RelativeLayout)findViewById(R.id.my_pracitce_layout);
        my_pracitce_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent listIntent = new Intent();
                listIntent.setClass(PracitceOnlineActivity.this,MyCourseListActivity.class);
                startActivity(listIntent);
            }
        });

    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        // Runs on every return to this screen, before the superclass resume.
        Tools.checkTokenExpiry(this);
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * The public void (View) signature is the form a layout android:onClick attribute needs. The
     * method only closes this screen.
     */
    public void backBtnClicked(View view) {
        finish();
    }

}
