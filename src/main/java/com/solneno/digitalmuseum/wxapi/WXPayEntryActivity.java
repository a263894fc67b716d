/*
 * Receives WeChat payment callbacks; all behaviour comes from the DCloud base activity.
 */
package com.solneno.digitalmuseum.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
