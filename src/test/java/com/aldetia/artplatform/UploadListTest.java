/*
 * Logs a seeded user in and drops three videos into URLUtils.SAVEPATH: a 400 KiB clip, an empty
 * clip and a web-page video. It then opens the upload list through the "my" tab's row and waits
 * for MyService to upload it. The test expects only the non-empty clip to be listed, the empty
 * clip to be deleted, and the list's refresh to survive a pause and resume until the object store
 * holds the file. The servers start inside the test method, not in a @Before.
 */
package com.aldetia.artplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetia.artplatform.ui.usercenter.UploadListV2Activity;
import com.aldetia.artplatform.ui.utils.MyService;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.Servers;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** The "my" tab's upload row lists the monitoring clips; MyService uploads them while the list refreshes. */
@RunWith(RobolectricTestRunner.class)
public class UploadListTest {
    /**
     * Service instance created for binding; kept so that tearDown can destroy it.
     */
    private MyService service;

    @After
    public void tearDown() {
        // The field is still null if the test failed before serveBinding ran.
        if (service != null) {
            service.onDestroy();
        }
    }

    @Test
    public void myTabRowListsClipsAndShowsThemUploaded() throws Exception {
        TestSupport.startServers();
        service = TestSupport.serveBinding(MyService.class);
        TestSupport.login("110101199001011234", "Art123456");
        // Only the size and name matter here: 400 KiB of zero bytes is enough for the clip to
        // count as non-empty.
        Files.write(new File(URLUtils.SAVEPATH, "1700000000000_youyi_first.mp4").toPath(), new byte[400 * 1024]);
        File empty = new File(URLUtils.SAVEPATH, "1700000001000_youyi_back.mp4");
        // A zero-length clip, which the list screen removes instead of listing (see the exists
        // check below).
        empty.createNewFile();
        // A video recorded for a web page is not a monitoring clip: neither listed nor uploaded.
        Files.write(new File(URLUtils.SAVEPATH, "1700000002000.mp4").toPath(), new byte[1024]);

        // setSelectedItemId switches the tab directly, and the idle lets the fragment's views
        // inflate before they are looked up.
        Activity main = TestSupport.startApp().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_my);
        ShadowLooper.idleMainLooper();
        View row = main.findViewById(R.id.upload_layout);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(UploadListV2Activity.class.getName(), open.getComponent().getClassName());

        ActivityController<UploadListV2Activity> list = Robolectric.buildActivity(UploadListV2Activity.class, open).setup();
        TextView status = list.get().findViewById(R.id.upload_status_text);
        // The count is 1 because the empty clip was deleted and the web-page video is not a clip.
        assertEquals("上传中，1个视频需上传", status.getText().toString());
        assertEquals(1, ((ListView) list.get().findViewById(R.id.upload_list_view)).getAdapter().getCount());
        assertFalse(empty.exists());
        // Leaving the screen for a moment must not stop its refresh.
        list.pause().resume();
        // The upload key is "app/" followed by the local file name.
        TestSupport.waitFor(() -> Servers.objectStore().keys().contains("app/1700000000000_youyi_first.mp4"));
        // Waits for the final status text, which follows the upload; this proves that the screen's
        // refresh kept running.
        TestSupport.waitFor(() -> "视频上传完毕".equals(status.getText().toString()));
    }
}
