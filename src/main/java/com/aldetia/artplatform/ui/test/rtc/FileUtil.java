package com.aldetia.artplatform.ui.test.rtc;

import android.content.Context;

import java.io.File;

public class FileUtil {
    private static final String LOG_FOLDER_NAME = "log";
    private static final String LOG_FILE_NAME = "agora-rtc.log";

    /**
     * Returns the engine's log path in the app's external files folder, or in its internal files
     * folder when there is no external storage. The folder is created if missing.
     */
    public static String initializeLogFile(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File folder = new File(base, LOG_FOLDER_NAME);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, LOG_FILE_NAME).getAbsolutePath();
    }
}
