package com.aldetia.artplatform;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.aldetia.stubs.Servers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout of src/main/res/layout inflates in an activity themed with the app's AppTheme. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @After
    public void tearDown() {
        Servers.stop();
    }

    @Test
    public void everyLayoutInflatesWithTheAppTheme() throws Exception {
        // the launcher activity (AppTheme in the manifest): activity_main's start fragment needs it as its host
        TestSupport.startServers();
        Activity activity = TestSupport.startApp().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<>();
        // R.layout also holds the libraries' layouts: only the app's own files are checked
        String[] files = new File("src/main/res/layout").list();
        for (String file : files) {
            Field layout = R.layout.class.getField(file.replace(".xml", ""));
            try {
                inflater.inflate(layout.getInt(null), new FrameLayout(activity), true);
            } catch (Throwable t) {
                Throwable cause = t;
                while (cause.getCause() != null && cause.getCause() != cause) {
                    cause = cause.getCause();
                }
                failed.add(layout.getName() + ": " + t + (cause != t ? " <- " + cause : ""));
            }
        }
        assertTrue(files.length > 100);
        assertTrue(failed.size() + " layouts fail:\n" + String.join("\n", failed), failed.isEmpty());
    }
}
