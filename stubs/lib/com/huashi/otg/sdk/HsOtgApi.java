// Stand-in for the Huashi OTG ID-card reader SDK (com.huashi.otg.sdk, a vendor jar no registry
// serves). No reader driver is present, so the device never opens: init() and every read report
// failure (anything but 1), GetSAMID() gives null, and the login screen shows "连接失败".
package com.huashi.otg.sdk;

import android.content.Context;
import android.os.Handler;

public class HsOtgApi {

    /** Result code of every call: the reader is not available. */
    private static final int FAILURE = 0;

    public HsOtgApi(Handler handler, Context context) {
    }

    public int init() {
        return FAILURE;
    }

    public String GetSAMID() {
        return null;
    }

    public int NotAuthenticate(int findTimeout, int selectTimeout) {
        return FAILURE;
    }

    public int ReadCard(HSIDCardInfo info, int findTimeout, int readTimeout) {
        return FAILURE;
    }

    public int unpack(byte[] wltData, byte[] bmpData, String licensePath) {
        return FAILURE;
    }

    public void unInit() {
    }
}
