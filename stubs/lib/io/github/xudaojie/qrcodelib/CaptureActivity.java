// Stand-in for CaptureActivity of qrcodelib (io.github.xudaojie.qrcodelib), the camera QR-code
// scanner, which no registry serves. It scans nothing: it tells the user and finishes at once
// with RESULT_CANCELED and no data, which the caller reports to its page as no result.
// Must be declared in the app's manifest.
package io.github.xudaojie.qrcodelib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "当前版本不支持扫码", Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
