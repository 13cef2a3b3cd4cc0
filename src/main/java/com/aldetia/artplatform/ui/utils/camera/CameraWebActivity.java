package com.aldetia.artplatform.ui.utils.camera;

import android.content.Intent;

import com.aldetia.artplatform.ui.MyApplication;

/**
 * The camera the web pages offer in their file chooser. It takes the photo like CameraActivity;
 * settings missing from the extras are taken from what the page stored in MyApplication.
 */
public class CameraWebActivity extends CameraActivity {

    public enum MongolianLayerType {
        RENLIAN, IDCARD_POSITIVE, IDCARD_NEGATIVE, NULL
    }

    @Override
    protected void readSettings(Intent intent) {
        MyApplication app = MyApplication.getInstance();
        setSettings(app.getmMongolianLayerType() != null ? app.getmMongolianLayerType().name() : null,
                app.getCameraType(), app.getMaskUrl(), app.getCameraDefinition());
        super.readSettings(intent);
    }
}
