/*
 * Main screen: binds the bottom navigation bar to the navigation host fragment and asks the base
 * class to check permissions at start. As a FloatClickListener, it opens the customer-service web
 * page in MainWebActivity when the floating view is tapped.
 */
package com.aldetia.artplatform;

import android.content.Intent;
import android.os.Bundle;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.floatingview.FloatRootView;
import com.aldetia.artplatform.ui.utils.floatingview.listener.FloatClickListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends BaseActivity implements FloatClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navView = findViewById(R.id.nav_view);
        // findFragmentById can find the host fragment only after setContentView has inflated the
        // layout. The cast assumes the fragment at nav_host_fragment is a NavHostFragment.
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController navController = navHostFragment.getNavController();
        NavigationUI.setupWithNavController(navView, navController);

        checkPermission();
    }

    @Override
    public void onClick(FloatRootView rootView) {
        Intent it = new Intent();
        it.setClass(this, MainWebActivity.class);
        it.putExtra("hide", false);
        it.putExtra("title", "客服咨询");
        it.putExtra("toHome", false);
        // The URL comes from the module stored on MyApplication, which stays null until setModule
        // has been called, so a module must be set before this tap.
        it.putExtra("url", MyApplication.getInstance().getModule().getUrl());
        startActivity(it);
    }
}
