// Stand-in for the uni-app runtime's WeChat pay callback, a billing host not rebuilt here: it only
// closes and never reports a payment as made.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
