/*
 * Checks that the guide card's PDF is downloaded into URLUtils.SAVEPATH and passed to the viewer,
 * whose loadedFile field is read by reflection. The saved bytes must match a fresh fetch of the
 * same URL, and the progress dialog must be closed. With the servers stopped, a second opening
 * must show the saved file during setup. A failed download must close the dialog, show "下载失败" and
 * leave nothing loaded.
 */
package com.aldetia.artplatform.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.home.MainPDFActivity;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.Servers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The guide card's PDF is downloaded once and handed to the viewer (Robolectric cannot render it). */
@RunWith(RobolectricTestRunner.class)
public class PdfViewTest {

    @Before
    public void setUp() {
        TestSupport.startServers();
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    private static File shown(Activity pdf) {
        // Null until the viewer has been given a file.
        return ReflectionHelpers.getField(pdf.findViewById(R.id.pdfView), "loadedFile");
    }

    @Test
    public void guidePdfIsDownloadedAndShown() throws Exception {
        Intent intent = HomeScreen.tap(HomeScreen.open(), R.id.corelist_layout, 3);
        String url = intent.getStringExtra("url");
        // The name is everything after the last "/", query included, so ".../guide.pdf?uid=X" is
        // saved as "guide.pdf?uid=X".
        File file = new File(URLUtils.SAVEPATH, url.substring(url.lastIndexOf("/") + 1));
        Activity pdf = Robolectric.buildActivity(MainPDFActivity.class, intent).setup().get();
        // The download runs in the background, so the test polls until a file is loaded.
        TestSupport.waitFor(() -> shown(pdf) != null);
        assertEquals(file.getCanonicalFile(), shown(pdf).getCanonicalFile());
        // A new fetch from the backend gives the bytes the saved copy must equal.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // a second opening shows the kept copy without asking the server again
        Servers.stop();
        Activity again = Robolectric.buildActivity(MainPDFActivity.class, intent).setup().get();
        // There is no wait here: the saved file must already be loaded when setup ends, and with
        // the server stopped a download could not succeed.
        assertEquals(file.getCanonicalFile(), shown(again).getCanonicalFile());
    }

    @Test
    public void failedDownloadClosesTheDialogAndSaysSo() {
        Servers.stop();
        // This URL has no saved copy, so the activity must download it, which fails because the
        // servers are stopped.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPDFActivity.class)
                .putExtra("url", Servers.BACKEND_URL + "/files/pdf/notice.pdf");
        Activity pdf = Robolectric.buildActivity(MainPDFActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Nothing is handed to the viewer after the failure.
        assertEquals(null, shown(pdf));
    }
}
