/*
 * Shows the offline-course screen: it sets the title, reads the url and hide extras from the
 * intent, checks token expiry on every resume and closes on the back button.
 */
package com.aldetia.artplatform.ui.practice;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.Tools;

public class PracitceOfflineActivity extends BaseActivity {

    private RelativeLayout my_pracitce_layout;
    private RelativeLayout pracitce_music_theory_layout;
    private String url;
    private boolean hide;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pracitce_offline);

        Tools.getPersistentObject();
        TextView perform_title_text = (TextView) findViewById(R.id.perform_title_text);
        perform_title_text.setText("线下课程");
        // url is null when the extra is absent, and hide defaults to false.
        url = getIntent().getStringExtra("url");
        hide = getIntent().getBooleanExtra("hide", false);


        pracitce_music_theory_layout = (RelativeLayout) findViewById(R.id.pracitce_music_theory_layout);
        pracitce_music_theory_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        my_pracitce_layout = (RelativeLayout) findViewById(R.id.my_pracitce_layout);
        my_pracitce_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });



    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        // The token is checked on every return to the front, before super.onResume.
        Tools.checkTokenExpiry(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A public void method with one View parameter matches the signature Android requires for a
     * layout-declared onClick handler.
     */
    public void backBtnClicked(View v) {

        finish();
    }

}
