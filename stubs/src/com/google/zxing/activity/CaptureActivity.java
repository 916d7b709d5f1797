/* Stand-in for the zxing camera scanner (not served by Maven Central; there is no camera here): a
 * plain activity that scans nothing and closes, cancelled. A scan's text comes back to the caller
 * as the result extra "qrcode_result". */
package com.google.zxing.activity;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
