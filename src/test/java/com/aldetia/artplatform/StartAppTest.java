/*
 * Launches the app through the manifest's launcher intent against freshly started stub servers,
 * then checks its bottom-navigation shell. The first test prints every visible text of the window,
 * and of any dialog that is showing. It also renders the decor view into a PNG under
 * target/screenshots, checks the tab ids in order, and checks the logged-out "my" tab. The second
 * test clicks each tab in turn and checks which fragment the navigation host resumes. setUp and
 * tearDown start and stop the servers around each test, so every test begins from the seed state.
 */
package com.aldetia.artplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.MyExamFragment;
import com.aldetia.artplatform.ui.home.HomeFragment;
import com.aldetia.artplatform.ui.offline.OfflineCheckInFragment;
import com.aldetia.artplatform.ui.offline.OfflineRecordFragment;
import com.aldetia.artplatform.ui.usercenter.LoginActivity;
import com.aldetia.artplatform.ui.usercenter.UserCenterFragment;
import com.aldetia.stubs.Servers;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The README's start command: the app as Android starts it, its first screen printed and saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartAppTest {

    /**
     * Menu ids in the exact order the bottom navigation must hold them; the first test compares
     * them position by position, so reordering the menu fails it.
     */
    private static final int[] TABS = {R.id.navigation_home, R.id.navigation_exam,
            R.id.navigation_offline_checkin, R.id.navigation_offline_record, R.id.navigation_my};
    /**
     * Expected fragment class for the TABS entry at the same index; both arrays must keep the same
     * length and order.
     */
    private static final Class<?>[] SCREENS = {HomeFragment.class, MyExamFragment.class,
            OfflineCheckInFragment.class, OfflineRecordFragment.class, UserCenterFragment.class};

    @Before
    public void setUp() {
        // Besides the servers, this sets the GMT+08:00 default time zone and the VM name that
        // Retrofit's Android platform needs, before any activity is built.
        TestSupport.startServers();
    }

    @After
    public void tearDown() {
        // Frees the fixed ports so that the next test's startServers can bind them again.
        Servers.stop();
    }

    @Test
    public void startShowsTheTabsLoggedOut() throws Exception {
        // Proves Robolectric built the manifest's application class, so its app-wide setup has run
        // before the launcher activity starts.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Activity main = TestSupport.startApp().get();
        View decor = main.getWindow().getDecorView();
        System.out.println("== first screen (" + main.getClass().getSimpleName() + ")");
        printTexts(decor);
        // getLatestDialog can return a dialog that was already dismissed, hence the isShowing
        // check before printing it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog on top");
            printTexts(dialog.getWindow().getDecorView());
        }
        File png = new File("target/screenshots/main.png");
        png.getParentFile().mkdirs();
        // The decor view already has its laid-out size from setup(); NATIVE graphics mode makes
        // draw() put real pixels into this bitmap.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect here.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png.getAbsolutePath());

        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        // The exact count fails on an added or removed tab even when the first five ids still
        // match.
        assertEquals(TABS.length, nav.getMenu().size());
        for (int i = 0; i < TABS.length; i++) {
            assertEquals(TABS[i], nav.getMenu().getItem(i).getItemId());
        }
        // logged out: the "my" tab hides the user block and its rows ask to log in
        TestSupport.showTab(main, R.id.navigation_my);
        // The user block is INVISIBLE rather than GONE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.login_layout).getVisibility());
        // When no user is stored, this row starts the login screen instead of its own page.
        main.findViewById(R.id.infomation_layout).performClick();
        // getNextStartedActivity consumes the intent, so a second call would return the next start
        // or null.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachTabShowsItsScreen() {
        // A single activity instance serves all five tab switches, so each check also covers
        // switching away from the previous tab.
        Activity main = TestSupport.startApp().get();
        for (int i = 0; i < TABS.length; i++) {
            // showTab throws if the clicked tab is not selected after the main looper idles.
            Fragment shown = TestSupport.showTab(main, TABS[i]);
            assertEquals(SCREENS[i], shown.getClass());
            // The class name is the failure message. isShown is true only if the view and all its
            // ancestors are visible.
            assertTrue(SCREENS[i].getSimpleName(), shown.isResumed() && shown.getView().isShown());
        }
    }

    /**
     * Depth-first walk that prints the non-empty text of each visible TextView, buttons included
     * since they extend TextView. A hidden view returns at once, which skips its whole subtree.
     */
    private static void printTexts(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
