package com.aldetia.artplatform.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;

import org.robolectric.shadows.ShadowLooper;

/** The launcher's home tab, logged in as 110101199001011234, once the backend's home page shows; taps its cards and tiles. */
final class HomeScreen {

    private HomeScreen() {
    }

    static Activity open() {
        TestSupport.login("110101199001011234", "Art123456");
        Activity main = TestSupport.startApp().get();
        TestSupport.waitFor(() -> ((ViewGroup) main.findViewById(R.id.corelist_layout)).getChildCount() > 0
                && ((ViewGroup) main.findViewById(R.id.expand_layout)).getChildCount() > 0);
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Taps the index-th card (corelist_layout) or tile (expand_layout, expand_layout2); returns what it starts, or null. */
    static Intent tap(Activity main, int layout, int index) {
        ((ViewGroup) main.findViewById(layout)).getChildAt(index).findViewById(R.id.home_item_layout).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }
}
