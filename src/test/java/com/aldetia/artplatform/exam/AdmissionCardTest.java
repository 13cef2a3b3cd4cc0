/*
 * Robolectric tests of the admission card for sign-up 30001. Before each test the stub servers
 * start, the candidate logs in and the sign-up is chosen in "exam" mode; the servers stop after
 * each test. One test checks the candidate fields and the memory line. It confirms with the isme
 * button, which writes a marker file named after the paper and sign-up and hides that button on
 * the next visit. Another shows that "not me" only opens a dialog and writes nothing. The last
 * shows the memory text turning from red to another color once free space is registered and the
 * card comes back to the foreground.
 */
package com.aldetia.artplatform.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.TestSupport;
import com.aldetia.artplatform.ui.exam.AdmissionCardActivity;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.stubs.Servers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** The admission card of the chosen exam, confirmed by the candidate. */
@RunWith(RobolectricTestRunner.class)
public class AdmissionCardTest {

    @Before
    public void setUp() {
        TestSupport.startServers();
        TestSupport.login("110101199001011234", "Art123456");
        TestSupport.chooseExam(Servers.backend().signUp("30001"), "exam");
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void cardShowsTheCandidateAndTheConfirmationIsKept() {
        // setup() takes the activity through create, start and resume, so the fields are filled
        // before they are read.
        Activity card = Robolectric.buildActivity(AdmissionCardActivity.class).setup().get();
        assertEquals("张三", text(card, R.id.admission_card_name));
        assertEquals("T30001", text(card, R.id.admission_card_admission_number));
        assertEquals("110101199001011234", text(card, R.id.admission_card_id_card));
        assertEquals("钢琴", text(card, R.id.admission_card_major));
        assertEquals("120分钟", text(card, R.id.admission_card_duration));
        // showMemory "1": needed space (30M per minute) over free space
        assertEquals(View.VISIBLE, card.findViewById(R.id.admission_card_memory_layout).getVisibility());
        // For 120 minutes at 30M a minute that is 3600M, and 3600 / 1024 = 3.515625, shown as
        // 3.52G before the slash.
        assertTrue(text(card, R.id.admission_card_memory), text(card, R.id.admission_card_memory).startsWith("3.52G/"));

        card.findViewById(R.id.isme_button).performClick();
        assertTrue(card.isFinishing());
        // The confirmation is kept as a file named paperId_userSignId.txt under SAVEPATH.
        assertTrue(new File(URLUtils.SAVEPATH, "9001_30001.txt").isFile());
        Activity again = Robolectric.buildActivity(AdmissionCardActivity.class).setup().get();
        // With the marker file present, the confirm button is hidden on a later visit.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.isme_button).getVisibility());
    }

    @Test
    public void notMeSendsTheCandidateToTheTeacher() {
        Activity card = Robolectric.buildActivity(AdmissionCardActivity.class).setup().get();
        card.findViewById(R.id.notme_button).performClick();
        assertEquals("请联系报考老师进行\n账号核对",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_Title_text)).getText().toString());
        assertFalse(card.isFinishing());
        // Declining leaves no marker, so the card would ask again.
        assertFalse(new File(URLUtils.SAVEPATH, "9001_30001.txt").exists());
    }

    @Test
    public void spaceShownRedOnOneVisitIsNoLongerRedOnceItIsFreed() {
        ActivityController<AdmissionCardActivity> card = Robolectric.buildActivity(AdmissionCardActivity.class).setup();
        TextView memory = card.get().findViewById(R.id.admission_card_memory);
        int red = card.get().getResources().getColor(R.color.red);
        // With no free space reported, the needed space exceeds it and the text is red.
        assertEquals(red, memory.getCurrentTextColor());
        // Robolectric reports no free space until stats are registered: now 10000000 free blocks
        ShadowStatFs.registerStats(URLUtils.SAVEPATH, 10000000, 10000000, 10000000);
        // The same TextView is checked after the stop-to-resume cycle, so the memory line must be
        // recomputed there without recreating the activity.
        card.pause().stop().restart().start().resume();
        assertNotEquals(red, memory.getCurrentTextColor());
    }
}
