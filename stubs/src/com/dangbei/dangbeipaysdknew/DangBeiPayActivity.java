// Stand-in for the DangBei pay SDK's pay screen (a billing service, not served): always answers unpaid.
package com.dangbei.dangbeipaysdknew;

import android.app.Activity;
import android.os.Bundle;

public class DangBeiPayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
