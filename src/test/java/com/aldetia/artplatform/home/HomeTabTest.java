/*
 * Checks what the home tab shows from the backend's home page and which screen each news item,
 * banner page, card and tile starts. Each test starts the Servers stubs fresh and stops them
 * afterwards, and opens the tab through HomeScreen. opens() checks an intent's target class and,
 * optionally, its URL prefix, then returns the intent so a test can check its other extras.
 * headerLink() builds PerformanceActivity from a captured intent to show that the card and the
 * tile give that hub different header data.
 */
package com.aldetia.artplatform.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.home.MainPDFActivity;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.model.TopLinkModel;
import com.aldetia.artplatform.ui.offlineTraining.OfflineTrainingActivity;
import com.aldetia.artplatform.ui.perform.PerformanceActivity;
import com.aldetia.artplatform.ui.practice.PracitceLineSelectActivity;
import com.aldetia.artplatform.ui.training.TrainingActivity;
import com.aldetia.stubs.Servers;
import com.youth.banner.Banner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home tab shows the backend's home page; each card and tile opens what its type opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    /**
     * Prefix of the web pages the backend serves; page URLs are compared against it with
     * startsWith.
     */
    private static final String H5 = Servers.BACKEND_URL + "/h5/";

    @Before
    public void setUp() {
        TestSupport.startServers();
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    /**
     * A null urlStart skips the URL check, for screens started without a "url" extra.
     */
    private static Intent opens(Intent intent, Class<?> screen, String urlStart) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        if (urlStart != null) {
            // On failure the message shows the actual URL; only the prefix is compared, so the uid
            // value after "?uid=" is not checked.
            assertTrue(intent.getStringExtra("url"), intent.getStringExtra("url").startsWith(urlStart));
        }
        return intent;
    }

    @Test
    public void homePageShowsNewsBannerCardsAndTiles() {
        Activity main = HomeScreen.open();
        // The news line shows the first title from the backend.
        assertEquals("2024年考级报名通知", ((TextView) main.findViewById(R.id.message_text)).getText().toString());
        // The home page served by the backend gives five cards and three plus four tiles;
        // eachCardAndTileOpensWhatItsTypeOpens taps them by these positions.
        assertEquals(5, ((ViewGroup) main.findViewById(R.id.corelist_layout)).getChildCount());
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.expand_layout)).getChildCount());
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.expand_layout2)).getChildCount());
        main.findViewById(R.id.message_layout).performClick();
        opens(shadowOf(main).getNextStartedActivity(), MainWebActivity.class, H5 + "news-1?uid=");

        // The banner is checked through its adapter rather than by swiping.
        Banner<?, ?> banner = main.findViewById(R.id.main_header_image);
        assertEquals(2, banner.getRealCount());
        // The ViewPager2's first child is its RecyclerView; a holder for adapter position 1 is
        // created and bound by hand, and its view clicked, which must open banner-1.
        RecyclerView pages = (RecyclerView) banner.getViewPager2().getChildAt(0);
        RecyclerView.ViewHolder page = pages.getAdapter().createViewHolder(pages, pages.getAdapter().getItemViewType(1));
        pages.getAdapter().bindViewHolder(page, 1);
        page.itemView.performClick();
        opens(shadowOf(main).getNextStartedActivity(), MainWebActivity.class, H5 + "banner-1?uid=");
    }

    @Test
    public void eachCardAndTileOpensWhatItsTypeOpens() {
        Activity main = HomeScreen.open();
        // cards: 3 sign-up, 5 performance hub, 4 training hub, 2 guide (a PDF), 10 offline training
        assertEquals("报名", opens(HomeScreen.tap(main, R.id.corelist_layout, 0), MainWebActivity.class, H5 + "sign?uid=")
                .getStringExtra("title"));
        // Tapping the sign-up card also sets the application's pay target to "exam".
        assertEquals("exam", MyApplication.getInstance().getWitchPay());
        // The intent is kept and started later by headerLink, against the one from the tile.
        Intent hubFromCard = opens(HomeScreen.tap(main, R.id.corelist_layout, 1), PerformanceActivity.class, null);
        opens(HomeScreen.tap(main, R.id.corelist_layout, 2), TrainingActivity.class, null);
        opens(HomeScreen.tap(main, R.id.corelist_layout, 3), MainPDFActivity.class, Servers.BACKEND_URL + "/files/pdf/guide.pdf?uid=");
        opens(HomeScreen.tap(main, R.id.corelist_layout, 4), OfflineTrainingActivity.class, null);
        // tiles: 9 cloud lessons, 2 (no tile action), 11 and 12 pages | 5 performance hub, 10 offline training, 15 camera page
        opens(HomeScreen.tap(main, R.id.expand_layout, 0), PracitceLineSelectActivity.class, H5 + "cloud-lesson");
        // Tile type 2 has no tile action, so nothing starts and tap returns null.
        assertNull(HomeScreen.tap(main, R.id.expand_layout, 1));
        // The result page is opened with the "hide" extra set to true.
        assertTrue(opens(HomeScreen.tap(main, R.id.expand_layout, 2), MainWebActivity.class, H5 + "result?uid=")
                .getBooleanExtra("hide", false));
        opens(HomeScreen.tap(main, R.id.expand_layout2, 0), MainWebActivity.class, H5 + "cert?uid=");
        Intent hubFromTile = opens(HomeScreen.tap(main, R.id.expand_layout2, 1), PerformanceActivity.class, null);
        opens(HomeScreen.tap(main, R.id.expand_layout2, 2), OfflineTrainingActivity.class, null);
        // The camera page is opened with cameraType 2.
        assertEquals(2, opens(HomeScreen.tap(main, R.id.expand_layout2, 3), MainWebActivity.class, H5 + "photo?uid=")
                .getIntExtra("cameraType", 0));

        // the hub starts from either, its header showing the card's top link or the tile's banner list
        assertEquals(H5 + "perform-top.html", headerLink(hubFromCard));
        // The same hub started from the tile shows the tile's banner link instead.
        assertEquals(H5 + "perform-banner.html", headerLink(hubFromTile));
    }

    private static String headerLink(Intent intent) {
        // Building the hub from the captured intent shows which header data the card or tile
        // passed; the header must hold exactly one item.
        Activity hub = Robolectric.buildActivity(PerformanceActivity.class, intent).setup().get();
        Banner<?, ?> header = hub.findViewById(R.id.perform_header_image);
        assertEquals(1, header.getRealCount());
        // The banner adapter's real item 0 is a TopLinkModel whose URL identifies the page.
        return ((TopLinkModel) header.getAdapter().getRealData(0)).getUrl();
    }
}
